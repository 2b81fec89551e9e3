package quarivia;

/** The video of a call: the ffmpeg sender and the ffplay player, started and stopped as tasks. */
public class VideoHandler {
  PhoneCore phone;
  CallHandler2 call;

  public VideoHandler(PhoneCore phone, CallHandler2 call) {
    this.phone = phone;
    this.call = call;
  }

  /** Each task only when its program is there (getFfmpegPath reports a missing one as VIDEO,ERROR). */
  public void start() {
    if (phone.getFfmpegPath(true, false).length() > 0) {
      new MAsyncTask(phone, MAsyncTask.TASK_START_FFMPEG, call.line);
    }
    if (phone.getFfmpegPath(false, false).length() > 0) {
      new MAsyncTask(phone, MAsyncTask.TASK_START_FFPLAY, call.line, 2);
    }
  }

  /** Stops the call's own video once the call has ended; another call's video, or one handed on while the call runs, stays. */
  public void stop() {
    if (call.callState < 15 || phone.videoEndpoint != call) {
      return;
    }
    new MAsyncTask(phone, MAsyncTask.TASK_STOP_FFMPEG, call.line);
    new MAsyncTask(phone, MAsyncTask.TASK_STOP_FFPLAY, call.line, 2);
  }
}
