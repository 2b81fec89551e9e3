/*
 * Wraps the native enhancer library: the static load step loads the 32-bit or 64-bit library once
 * for the whole process, and init, process and destroy pass straight to the native methods with an
 * instance id. The library must be loaded (checkLoaded or isUsable) before the native calls are
 * made.
 */
package quarivia;

/** The native audio enhancer (echo canceller and preprocessor) of the mediaench library. */
public class Mediaench {
  /** 0 not tried, 1 loaded, -1 failed. */
  public static int loadState = 0;
  PhoneCore phone;
  int instanceId;

  public Mediaench(PhoneCore phone, int instanceId, boolean flag) {
    this.phone = phone;
    this.instanceId = instanceId;
  }

  /**
   * Synchronized so that only one thread tries the load; the outcome, success or failure, is kept
   * for good.
   */
  static synchronized boolean load(PhoneCore phone) {
    if (loadState == 0) {
      String lib = PhoneCore.is32BitJvm() ? "mediaench" : "mediaenchx64";
      // Called with no PhoneCore (getInstance before any was built) the load counts as failed and
      // is not tried again.
      loadState = phone != null && (phone.loadSystemLib(lib) || phone.loadLocalLibrary(lib)) ? 1 : -1;
    }
    return loadState > 0;
  }

  public static boolean isUsable() {
    return load(PhoneCore.getInstance());
  }

  /** 1 when the library is loaded. */
  public int checkLoaded() {
    return load(phone) ? 1 : 0;
  }

  public int init(int id, int playbackLevel, int denoiseLevel, int agcLevel, int echoLevel, int silenceLevel, float volumeIn, int rate, int frame) {
    return nativeInit(id, playbackLevel, denoiseLevel, agcLevel, echoLevel, silenceLevel, volumeIn, rate, frame);
  }

  public int process(int id, byte[] rec, int len, byte[] play, int len2) {
    return nativeProcess(id, rec, len, play, len2);
  }

  public int destroy(int id) {
    return nativeDestroy(id);
  }

  native int nativeInit(int id, int playbackLevel, int denoiseLevel, int agcLevel, int echoLevel, int silenceLevel, float volumeIn, int rate, int frame);
  native int nativeProcess(int id, byte[] rec, int len, byte[] play, int len2);
  native int nativeDestroy(int id);
}
