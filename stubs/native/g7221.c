// Plain stand-in for the G.722.1 codec library "g7221": no served package does G.722.1, so this
// packs each 20 ms PCM frame (16-bit, 320 samples at 16 kHz or 640 at 32 kHz) into a frame of the
// bitrate's size (bitrate/400 bytes) and back. Each coded byte holds one 8-bit mu-law sample of
// the frame decimated to fit, so the decoded audio keeps the input's low frequencies.
// libs: -lm
#include <jni.h>
#include <math.h>
#include <string.h>

#define HANDLES 16
static struct { int used, enc, bitrate, rate; } h[HANDLES];

static unsigned char ulaw(int s) {
  int sign = s < 0 ? 0x80 : 0;
  if (s < 0) s = -s;
  if (s > 32635) s = 32635;
  s += 0x84;
  int exp = 7;
  for (int m = 0x4000; !(s & m) && exp > 0; m >>= 1) exp--;
  return ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0F));
}
static int unulaw(unsigned char u) {
  u = ~u;
  int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
  return u & 0x80 ? 0x84 - t : t - 0x84;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Init(JNIEnv *e, jobject o, jint handle, jint enc, jint bitrate, jint rate) {
  if (handle < 0 || handle >= HANDLES || (rate != 16000 && rate != 32000) || bitrate < 16000 || bitrate > 48000) return 0;
  h[handle].used = 1;
  h[handle].enc = enc;
  h[handle].bitrate = bitrate;
  h[handle].rate = rate;
  return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Destroy(JNIEnv *e, jobject o, jint handle) {
  if (handle < 0 || handle >= HANDLES || !h[handle].used) return 0;
  h[handle].used = 0;
  return 1;
}

// Whole frames of PCM in, frames of bitrate/400 bytes out; the bytes written.
JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Encode(JNIEnv *e, jobject o, jint handle, jbyteArray in, jint len, jbyteArray out) {
  if (handle < 0 || handle >= HANDLES || !h[handle].used || !h[handle].enc) return -1;
  int frameBytes = h[handle].rate / 50 * 2, coded = h[handle].bitrate / 400, samples = frameBytes / 2;
  int frames = len / frameBytes;
  if (frames < 1 || len > (*e)->GetArrayLength(e, in) || frames * coded > (*e)->GetArrayLength(e, out)) return -1;
  jbyte *pcm = (*e)->GetByteArrayElements(e, in, NULL);
  jbyte *dst = (*e)->GetByteArrayElements(e, out, NULL);
  for (int f = 0; f < frames; f++) {
    short *s = (short *)(pcm + f * frameBytes);
    for (int k = 0; k < coded; k++) {
      int a = k * samples / coded, b = (k + 1) * samples / coded;
      long sum = 0;
      for (int i = a; i < b; i++) sum += s[i];
      dst[f * coded + k] = (jbyte)ulaw((int)(sum / (b - a)));
    }
  }
  (*e)->ReleaseByteArrayElements(e, in, pcm, JNI_ABORT);
  (*e)->ReleaseByteArrayElements(e, out, dst, 0);
  return frames * coded;
}

// Frames of bitrate/400 bytes in, 20 ms of PCM each out; the bytes written.
JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Decode(JNIEnv *e, jobject o, jint handle, jbyteArray in, jint len, jbyteArray out) {
  if (handle < 0 || handle >= HANDLES || !h[handle].used || h[handle].enc) return -1;
  int frameBytes = h[handle].rate / 50 * 2, coded = h[handle].bitrate / 400, samples = frameBytes / 2;
  int frames = len / coded;
  if (frames < 1 || len % coded || len > (*e)->GetArrayLength(e, in) || frames * frameBytes > (*e)->GetArrayLength(e, out)) return -1;
  jbyte *src = (*e)->GetByteArrayElements(e, in, NULL);
  jbyte *pcm = (*e)->GetByteArrayElements(e, out, NULL);
  for (int f = 0; f < frames; f++) {
    short *s = (short *)(pcm + f * frameBytes);
    for (int i = 0; i < samples; i++) {
      double x = (i + 0.5) * coded / samples - 0.5;
      int k = (int)floor(x);
      double t = x - k;
      int k0 = k < 0 ? 0 : k, k1 = k + 1 >= coded ? coded - 1 : k + 1;
      s[i] = (short)((1 - t) * unulaw((unsigned char)src[f * coded + k0]) + t * unulaw((unsigned char)src[f * coded + k1]));
    }
  }
  (*e)->ReleaseByteArrayElements(e, in, src, JNI_ABORT);
  (*e)->ReleaseByteArrayElements(e, out, pcm, 0);
  return frames * frameBytes;
}
