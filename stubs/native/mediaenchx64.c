// JNI stand-in for the audio enhancer library the program loads as "mediaenchx64": the echo
// canceller natives of quarivia.AEC (MizuSpeex*) and of quarivia.Mediaench, over Debian's
// speexdsp (echo canceller and preprocessor: denoise, AGC, VAD).
// libs: -lspeexdsp -lpthread
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define SLOTS 16
typedef struct {
  int used, rate, block, echo, denoise, agc, silence;
  float volume;
  SpeexEchoState *es;
  SpeexPreprocessState *pp;
} Slot;
static Slot slots[SLOTS];
static pthread_mutex_t locks[SLOTS] = {[0 ... SLOTS - 1] = PTHREAD_MUTEX_INITIALIZER};

static void release(Slot *s) {
  if (s->es) speex_echo_state_destroy(s->es);
  if (s->pp) speex_preprocess_state_destroy(s->pp);
  s->es = NULL;
  s->pp = NULL;
}

static void build(Slot *s, int block) {
  release(s);
  s->block = block;
  if (s->echo > 0) {
    s->es = speex_echo_state_init(block, s->rate / 5);
    speex_echo_ctl(s->es, SPEEX_ECHO_SET_SAMPLING_RATE, &s->rate);
  }
  s->pp = speex_preprocess_state_init(block, s->rate);
  int on = 1, off = 0;
  speex_preprocess_ctl(s->pp, SPEEX_PREPROCESS_SET_DENOISE, s->denoise > 0 ? &on : &off);
  if (s->denoise > 0) {
    int db = -s->denoise > -60 ? -s->denoise : -60;
    speex_preprocess_ctl(s->pp, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &db);
  }
  speex_preprocess_ctl(s->pp, SPEEX_PREPROCESS_SET_AGC, s->agc > 0 ? &on : &off);
  if (s->agc > 0) {
    float level = s->agc > 100 ? 24000.0f : 8000.0f + s->agc * 160.0f;
    speex_preprocess_ctl(s->pp, SPEEX_PREPROCESS_SET_AGC_LEVEL, &level);
  }
  if (s->silence > 0) speex_preprocess_ctl(s->pp, SPEEX_PREPROCESS_SET_VAD, &on);
  if (s->es) speex_preprocess_ctl(s->pp, SPEEX_PREPROCESS_SET_ECHO_STATE, s->es);
}

static jint init(int index, int playback, int denoise, int agc, int echo, int silence, float volume, int rate, int frame) {
  if (index < 0 || index >= SLOTS || rate < 8000) return -1;
  pthread_mutex_lock(&locks[index]);
  Slot *s = &slots[index];
  release(s);
  s->used = 1;
  s->rate = rate;
  s->echo = echo;
  s->denoise = denoise;
  s->agc = agc;
  s->silence = silence;
  s->volume = volume > 0 ? volume : 1.0f;
  build(s, rate / 100);
  pthread_mutex_unlock(&locks[index]);
  return 1;
}

// Processes rec in place (play: the reference, len2 0 for none); bytes valid, 0 for silence, <0 error.
static jint process(JNIEnv *e, int index, jbyteArray rec, int len, jbyteArray play, int len2) {
  if (index < 0 || index >= SLOTS || len < 2 || len > (*e)->GetArrayLength(e, rec)) return -1;
  pthread_mutex_lock(&locks[index]);
  Slot *s = &slots[index];
  if (!s->used) { pthread_mutex_unlock(&locks[index]); return -2; }
  int samples = len / 2, block = s->rate / 100;
  if (samples % block) block = samples;
  if (block != s->block) build(s, block);
  jbyte *r = (*e)->GetByteArrayElements(e, rec, NULL);
  jbyte *p = len2 >= len && play ? (*e)->GetByteArrayElements(e, play, NULL) : NULL;
  spx_int16_t *mic = (spx_int16_t *)r, *ref = (spx_int16_t *)p;
  spx_int16_t *out = malloc(block * sizeof(spx_int16_t));
  int speech = 0;
  for (int i = 0; i + block <= samples; i += block) {
    if (s->volume != 1.0f)
      for (int k = 0; k < block; k++) {
        float v = mic[i + k] * s->volume;
        mic[i + k] = v > 32767 ? 32767 : v < -32768 ? -32768 : (spx_int16_t)v;
      }
    if (s->es && ref) {
      speex_echo_cancellation(s->es, mic + i, ref + i, out);
      memcpy(mic + i, out, block * sizeof(spx_int16_t));
    }
    speech |= speex_preprocess_run(s->pp, mic + i);
  }
  free(out);
  if (p) (*e)->ReleaseByteArrayElements(e, play, p, JNI_ABORT);
  (*e)->ReleaseByteArrayElements(e, rec, r, 0);
  pthread_mutex_unlock(&locks[index]);
  return s->silence > 0 && !speech ? 0 : len;
}

static jint destroy(int index) {
  if (index < 0 || index >= SLOTS) return 0;
  pthread_mutex_lock(&locks[index]);
  int was = slots[index].used;
  release(&slots[index]);
  slots[index].used = 0;
  pthread_mutex_unlock(&locks[index]);
  return was;
}

JNIEXPORT jint JNICALL Java_quarivia_AEC_MizuSpeexInit(JNIEnv *e, jobject o, jint i, jint pl, jint dn, jint agc, jint ec, jint si, jfloat v, jint rate, jint frame) {
  return init(i, pl, dn, agc, ec, si, v, rate, frame);
}
JNIEXPORT jint JNICALL Java_quarivia_AEC_MizuSpeexProcess(JNIEnv *e, jobject o, jint i, jbyteArray rec, jint len, jbyteArray play, jint len2) {
  return process(e, i, rec, len, play, len2);
}
JNIEXPORT jint JNICALL Java_quarivia_AEC_MizuSpeexDestroy(JNIEnv *e, jobject o, jint i) { return destroy(i); }
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_nativeInit(JNIEnv *e, jobject o, jint i, jint pl, jint dn, jint agc, jint ec, jint si, jfloat v, jint rate, jint frame) {
  return init(i, pl, dn, agc, ec, si, v, rate, frame);
}
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_nativeProcess(JNIEnv *e, jobject o, jint i, jbyteArray rec, jint len, jbyteArray play, jint len2) {
  return process(e, i, rec, len, play, len2);
}
JNIEXPORT jint JNICALL Java_quarivia_Mediaench_nativeDestroy(JNIEnv *e, jobject o, jint i) { return destroy(i); }
