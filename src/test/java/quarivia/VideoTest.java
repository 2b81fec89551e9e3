/*
 * Exercises the ffmpeg and ffplay video tasks: how the encoder command is built from the quality
 * tier and the SDP, a real send and play of a test clip, start failures, device listing at program
 * start, and missing video programs. The core field records log and jsSend lines in logs, and the
 * tests read the logged commands and VIDEO events back from there.
 */
package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class VideoTest {
  final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
  /**
   * JUnit creates a new instance for each test, so each test gets its own core and logs.
   */
  final PhoneCore core = new PhoneCore() {
    public void log(int level, String msg) {
      logs.add(msg);
      super.log(level, msg);
    }
    // jsSend output goes only into logs and does not reach the base class.
    public void jsSend(String msg) { logs.add(msg); }
  };

  /** The test clip that test mode sends: 3 s of ffmpeg's test pattern, in the working folder. */
  @BeforeClass
  public static void makeClip() throws Exception {
    // The clip is made only when the file is missing, so later runs reuse it; waitFor keeps the
    // tests from starting before ffmpeg has finished.
    if (!new File("movie.mkv").isFile())
      new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "3", "-c:v", "libx264", "movie.mkv")
          .inheritIO().start().waitFor();
  }

  String command() {
    synchronized (logs) {
      // Returns the first logged command with its 24-character prefix removed, or an empty string
      // if none was logged.
      for (String l : logs) if (l.startsWith("EVENT,ffmpeg video cmd: ")) return l.substring(24);
    }
    return "";
  }

  /**
   * Clears the log and sets video mode 3 with the given tier. A non-null fmtp gives the core a
   * video endpoint with an H264 offer on payload 96, which stays set for later calls in the same
   * test. Then it runs the start task and returns the command it logged.
   */
  String buildCommand(int quality, String fmtp) throws Exception {
    logs.clear();
    core.videoMode = 3;
    core.videoQuality = quality;
    if (fmtp != null) {
      core.videoEndpoint = new CallHandler2(new CallHandler(core), 1, "x");
      core.videoEndpoint.mediaInfo = MediaInfo.parse("m=video 5000 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 " + fmtp + "\r\n");
    }
    HelperTaskTest.run(new MAsyncTask(core, MAsyncTask.TASK_START_FFMPEG, 1));
    return command();
  }

  @Test
  public void commandFollowsTheTierAndTheProfileLevelId() throws Exception {
    String low = buildCommand(3, null);
    // Tier 3 is expected to give the baseline profile at level 1.2, 10 fps and at most 320 wide;
    // tier 11 gives high, 30 fps, up to 1920 wide and a 5000k maximum rate.
    assertTrue(low, low.contains("-profile:v baseline") && low.contains("-level:v 1.2") && low.contains("-framerate 10") && low.contains("min(320,iw)"));
    String high = buildCommand(11, null);
    assertTrue(high, high.contains("-profile:v high") && high.contains("-framerate 30") && high.contains("min(1920,iw)") && high.contains("-maxrate 5000k"));
    String sdp = buildCommand(11, "profile-level-id=4d001f;packetization-mode=0");
    // The SDP overrides the tier. In H.264's profile-level-id, 4d is the main profile and 1f is
    // level 3.1, and packetization-mode 0 maps to h264_mode0.
    assertTrue(sdp, sdp.contains("-profile:v main") && sdp.contains("-level:v 3.1") && sdp.contains("-rtpflags h264_mode0") && sdp.contains("-payload_type 96"));
    assertTrue(logs.stream().anyMatch(l -> l.startsWith("VIDEO,START,3,1,")));
  }

  @Test
  public void ffplayPlaysTheSdpStreamAndStops() throws Exception {
    // Test mode sends the clip; the send port is one found free, and the working folder is where
    // makeClip put movie.mkv.
    core.videoTestMode = 1;
    core.videoRemoteIp = "127.0.0.1";
    core.videoSendPort = HelperTaskTest.freePort();
    core.workingDir = new File(".").getAbsolutePath();
    core.logLevel = 5;
    assertTrue(core.handleVideoRequest(null, 2, "", "play_selfcamera"));
    HelperTaskTest.run(new MAsyncTask(core, MAsyncTask.TASK_START_FFPLAY, 1, 2));
    // 4 is the state a started player is expected to report.
    assertEquals(4, core.remoteVideoState);
    Process p = core.remoteVideoProcess;
    core.videoMode = 0;
    HelperTaskTest.run(new MAsyncTask(core, MAsyncTask.TASK_START_FFMPEG, 1));
    // The sender runs for 1.5 s, and the player must still be alive after that.
    Thread.sleep(1500);
    assertTrue(p.isAlive());
    HelperTaskTest.run(new MAsyncTask(core, MAsyncTask.TASK_STOP_FFPLAY, 1, 2));
    HelperTaskTest.run(new MAsyncTask(core, MAsyncTask.TASK_STOP_FFMPEG, 1));
    // Once both tasks are stopped, the player process must end within 8 s and a VIDEO,STOP line
    // must be logged for it.
    assertTrue(p.waitFor(8, java.util.concurrent.TimeUnit.SECONDS));
    assertTrue(logs.contains("VIDEO,STOP,2,1,,"));
  }

  @Test
  public void ffplayStartsThatCannotPlayFail() throws Exception {
    // A working folder that does not exist leaves nothing for ffplay to play, so the state is
    // expected to become 2 and the task not to stay running; the kind-6 start must fail the same
    // way.
    core.workingDir = "/nonexistent";
    MAsyncTask t = HelperTaskTest.run(new MAsyncTask(core, MAsyncTask.TASK_START_FFPLAY, 1, 2));
    assertEquals("no sdp", 2, core.remoteVideoState);
    assertFalse(t.running);
    HelperTaskTest.run(new MAsyncTask(core, MAsyncTask.TASK_START_FFPLAY, 1, 6));
    assertEquals("no audio preview command", 2, core.audioPreviewState);
  }

  /** The start posts the audio and mixer tasks, and with video calls the ffmpeg check and the device listing (ffmpeg's and the webcam lister's). */
  @Test
  public void devicesAreListedFromTheStart() throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    java.io.PrintStream stdout = System.out;
    // Start-up writes its lines to standard output, so that output is captured here; finally
    // restores it and shuts the program down even when a check fails.
    System.setOut(new java.io.PrintStream(out, true));
    try {
      PhoneCore started = SipTest.startProgram("username=alice", "videoCalls=true", "logLevel=3");
      assertTrue(SipTest.waitFor(() -> out.toString().contains("VIDEODEVICES,|NoWebcamFound")));
      // The number after AUDIOCFG must equal the mixer count that the Java sound system reports.
      assertTrue(out.toString().contains("AUDIOCFG," + javax.sound.sampled.AudioSystem.getMixerInfo().length + ","));
      assertTrue(out.toString().contains("MIXERS," + started.mixerNames));
    } finally {
      System.setOut(stdout);
      PhoneCore.shutdown();
    }
  }

  /** Without its program a video task is not started: VIDEO,ERROR and no VIDEO,START. */
  @Test
  public void absentFfmpegIsReported() throws Exception {
    core.ffmpegPath = "/nonexistent/ffmpeg";
    // ffmpegPath points to no file, and the handler gets 0.5 s to log both errors.
    new VideoHandler(core, new CallHandler2(new CallHandler(core), 1, "x")).start();
    Thread.sleep(500);
    assertTrue(logs.contains("VIDEO,ERROR,no ffmpeg") && logs.contains("VIDEO,ERROR,no ffplay"));
    assertFalse(logs.stream().anyMatch(l -> l.startsWith("VIDEO,START")));
  }
}
