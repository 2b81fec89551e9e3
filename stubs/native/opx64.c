// JNI stand-in for the Opus library the program loads as "opx64": the static natives of
// org.jitsi.impl.neomedia.codec.audio.opus.Opus over Debian's libopus.
// libs: -lopus
#include <jni.h>
#include <opus/opus.h>
#include <stdlib.h>
#include <stdio.h>

#define P(name) Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name
#define ENC(h) ((OpusEncoder *)(intptr_t)(h))
#define DEC(h) ((OpusDecoder *)(intptr_t)(h))

JNIEXPORT jint JNICALL P(encoder_1get_1size)(JNIEnv *e, jclass c, jint ch) { return opus_encoder_get_size(ch); }
JNIEXPORT jint JNICALL P(decoder_1get_1size)(JNIEnv *e, jclass c, jint ch) { return opus_decoder_get_size(ch); }

JNIEXPORT jlong JNICALL P(encoder_1create)(JNIEnv *e, jclass c, jint fs, jint ch) {
  int err = 0;
  OpusEncoder *enc = opus_encoder_create(fs, ch, OPUS_APPLICATION_VOIP, &err);
  return err == OPUS_OK ? (jlong)(intptr_t)enc : 0;
}
JNIEXPORT jlong JNICALL P(decoder_1create)(JNIEnv *e, jclass c, jint fs, jint ch) {
  int err = 0;
  OpusDecoder *dec = opus_decoder_create(fs, ch, &err);
  return err == OPUS_OK ? (jlong)(intptr_t)dec : 0;
}
JNIEXPORT void JNICALL P(encoder_1destroy)(JNIEnv *e, jclass c, jlong h) { if (h) opus_encoder_destroy(ENC(h)); }
JNIEXPORT void JNICALL P(decoder_1destroy)(JNIEnv *e, jclass c, jlong h) { if (h) opus_decoder_destroy(DEC(h)); }

#define SETTER(jname, ctl) JNIEXPORT jint JNICALL P(jname)(JNIEnv *e, jclass c, jlong h, jint v) { return opus_encoder_ctl(ENC(h), ctl(v)); }
#define GETTER(jname, ctl) JNIEXPORT jint JNICALL P(jname)(JNIEnv *e, jclass c, jlong h) { opus_int32 v = 0; int r = opus_encoder_ctl(ENC(h), ctl(&v)); return r == OPUS_OK ? v : r; }
SETTER(encoder_1set_1bitrate, OPUS_SET_BITRATE)
GETTER(encoder_1get_1bitrate, OPUS_GET_BITRATE)
SETTER(encoder_1set_1bandwidth, OPUS_SET_BANDWIDTH)
GETTER(encoder_1get_1bandwidth, OPUS_GET_BANDWIDTH)
SETTER(encoder_1set_1vbr, OPUS_SET_VBR)
GETTER(encoder_1get_1vbr, OPUS_GET_VBR)
SETTER(encoder_1set_1vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
GETTER(encoder_1get_1vbr_1constraint, OPUS_GET_VBR_CONSTRAINT)
SETTER(encoder_1set_1complexity, OPUS_SET_COMPLEXITY)
SETTER(encoder_1set_1inband_1fec, OPUS_SET_INBAND_FEC)
SETTER(encoder_1set_1force_1channels, OPUS_SET_FORCE_CHANNELS)
SETTER(encoder_1set_1dtx, OPUS_SET_DTX)
GETTER(encoder_1get_1dtx, OPUS_GET_DTX)
SETTER(encoder_1set_1packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
SETTER(encoder_1set_1max_1bandwidth, OPUS_SET_MAX_BANDWIDTH)

// pcmLength: samples per channel of 16-bit PCM; the result: packet bytes or a negative error.
JNIEXPORT jint JNICALL P(encode)(JNIEnv *e, jclass c, jlong h, jbyteArray pcm, jint off, jint pcmLength, jbyteArray data, jint dataLength) {
  jsize pcmBytes = (*e)->GetArrayLength(e, pcm), outBytes = (*e)->GetArrayLength(e, data);
  if (!h || off < 0 || pcmLength < 1 || off + pcmLength * 2 > pcmBytes) return OPUS_BAD_ARG;
  if (dataLength > outBytes) dataLength = outBytes;
  jbyte *in = (*e)->GetByteArrayElements(e, pcm, NULL);
  jbyte *out = (*e)->GetByteArrayElements(e, data, NULL);
  int r = opus_encode(ENC(h), (const opus_int16 *)(in + off), pcmLength, (unsigned char *)out, dataLength);
  (*e)->ReleaseByteArrayElements(e, pcm, in, JNI_ABORT);
  (*e)->ReleaseByteArrayElements(e, data, out, 0);
  return r;
}

// pcmLength: bytes of room in pcm (mono 16-bit); the result: samples per channel or a negative error.
JNIEXPORT jint JNICALL P(decode)(JNIEnv *e, jclass c, jlong h, jbyteArray data, jint off, jint len, jbyteArray pcm, jint pcmLength, jint fec) {
  jsize room = (*e)->GetArrayLength(e, pcm);
  if (!h || pcmLength < 2) return OPUS_BAD_ARG;
  if (pcmLength > room) pcmLength = room;
  jbyte *in = NULL;
  if (data != NULL && len > 0) {
    if (off < 0 || off + len > (*e)->GetArrayLength(e, data)) return OPUS_BAD_ARG;
    in = (*e)->GetByteArrayElements(e, data, NULL);
  }
  jbyte *out = (*e)->GetByteArrayElements(e, pcm, NULL);
  int r = opus_decode(DEC(h), in ? (const unsigned char *)(in + off) : NULL, in ? len : 0, (opus_int16 *)out, pcmLength / 2, fec);
  if (in) (*e)->ReleaseByteArrayElements(e, data, in, JNI_ABORT);
  (*e)->ReleaseByteArrayElements(e, pcm, out, 0);
  return r;
}

static jint with_packet(JNIEnv *e, jbyteArray data, jint off, jint len, int what, jlong h) {
  jsize n = (*e)->GetArrayLength(e, data);
  if (off < 0 || off >= n) return OPUS_BAD_ARG;
  if (len < 0 || off + len > n) len = n - off;
  jbyte *b = (*e)->GetByteArrayElements(e, data, NULL);
  const unsigned char *p = (const unsigned char *)(b + off);
  int r = what == 0 ? opus_packet_get_bandwidth(p) : what == 1 ? opus_packet_get_nb_channels(p)
        : what == 2 ? opus_packet_get_nb_frames(p, len) : opus_decoder_get_nb_samples(DEC(h), p, len);
  (*e)->ReleaseByteArrayElements(e, data, b, JNI_ABORT);
  return r;
}
JNIEXPORT jint JNICALL P(packet_1get_1bandwidth)(JNIEnv *e, jclass c, jbyteArray d, jint off) { return with_packet(e, d, off, 1, 0, 0); }
JNIEXPORT jint JNICALL P(packet_1get_1nb_1channels)(JNIEnv *e, jclass c, jbyteArray d, jint off) { return with_packet(e, d, off, 1, 1, 0); }
JNIEXPORT jint JNICALL P(packet_1get_1nb_1frames)(JNIEnv *e, jclass c, jbyteArray d, jint off, jint len) { return with_packet(e, d, off, len, 2, 0); }
JNIEXPORT jint JNICALL P(decoder_1get_1nb_1samples)(JNIEnv *e, jclass c, jlong h, jbyteArray d, jint off, jint len) {
  if (!h || len < 1) return OPUS_BAD_ARG;
  return with_packet(e, d, off, len, 3, h);
}

JNIEXPORT jint JNICALL P(get_1version)(JNIEnv *e, jclass c) {
  int a = 0, b = 0, d = 0;
  sscanf(opus_get_version_string(), "libopus %d.%d.%d", &a, &b, &d);
  return a * 10000 + b * 100 + d;
}
