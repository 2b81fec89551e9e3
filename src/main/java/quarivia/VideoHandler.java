package quarivia;

/** The video of a call: the ffmpeg sender and the ffplay player, started and stopped as tasks. */
public class VideoHandler {
  PhoneCore phone;
  int line;

  public VideoHandler(PhoneCore phone, int line) {
    this.phone = phone;
    this.line = line;
  }

  public void start() {
    new MAsyncTask(phone, MAsyncTask.TASK_START_FFMPEG, line);
    new MAsyncTask(phone, MAsyncTask.TASK_START_FFPLAY, line, 2);
  }

  public void stop() {
    new MAsyncTask(phone, MAsyncTask.TASK_STOP_FFMPEG, line);
    new MAsyncTask(phone, MAsyncTask.TASK_STOP_FFPLAY, line, 2);
  }
}
