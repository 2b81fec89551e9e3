package quarivia;

/** Per-thread audio set-up: audio threads run at the highest priority. */
public class AudioEnvironment {
  public static void prepare() {
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
  }
}
