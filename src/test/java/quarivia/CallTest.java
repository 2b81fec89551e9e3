package quarivia;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubserver.SipServer;

public class CallTest {
  SipServer server;
  PhoneCore core;
  QuariVia applet;
  File dir;

  @Before
  public void start() throws Exception {
    dir = Files.createTempDirectory("call").toFile();
    server = new SipServer("tlsPort=0", "tcpPort=0", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
    int[] ports = server.start();
    int apiPort;
    try (ServerSocket s = new ServerSocket(0)) { apiPort = s.getLocalPort(); }
    applet = new QuariVia();
    String[] settings = {"serverAddress=127.0.0.1", "serverPort=" + ports[0], "serverDomain=quarivia.test", "username=alice", "password=secret",
        "apiPort=" + apiPort, "audioDevice=file", "logLevel=3", "micFile=" + new File(dir, "mic.wav"), "speakerFile=" + new File(dir, "out.wav"),
        "ringtoneFile=" + new File(dir, "ring.wav")};
    for (String s : settings) applet.parameters.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
    applet.AfterStart(false);
    core = applet.common;
    PhoneCore.exitOnShutdown = false;
    assertTrue(SipTest.waitFor(() -> core.registered));
  }

  @After
  public void stop() {
    PhoneCore.shutdown();
    server.stop();
  }

  void writeMic(int rate) throws Exception {
    byte[] tone = Signal.tone(440, rate, rate * 3, 10000);
    byte[] wav = new byte[44 + tone.length];
    System.arraycopy(AudioRecorder.wavHeader(rate, tone.length), 0, wav, 0, 44);
    System.arraycopy(tone, 0, wav, 44, tone.length);
    Files.write(new File(dir, "mic.wav").toPath(), wav);
  }

  String ask(BufferedReader in, Socket s, String cmd) throws Exception {
    s.getOutputStream().write((cmd + "\n").getBytes("UTF-8"));
    return in.readLine();
  }

  /** API_Call through the local API: the call is answered, the microphone's tone comes back from the RTP echo into the player's file. */
  @Test
  public void callThroughTheApiEchoesTheToneInEachCodec() throws Exception {
    for (String codec : new String[] {"PCMU", "OPUS"}) {
      core.codecs = codec;
      writeMic(codec.equals("OPUS") ? 16000 : 8000);
      try (Socket s = new Socket("127.0.0.1", core.apiPort)) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        assertEquals("OK,API_Call,1", ask(in, s, "API_Call,-1,500"));
        CallHandler2 call = core.callHandler.callOnLine(-1);
        assertTrue(SipTest.waitFor(() -> call.packetsReceived > 40));
        assertEquals(codec.equals("OPUS") ? 111 : 0, call.payload);
        assertEquals("OK,API_Hangup,1", ask(in, s, "API_Hangup,-1"));
        assertTrue(SipTest.waitFor(() -> server.log.contains("REQUEST BYE sip:500@quarivia.test SIP/2.0") && call.player.controller.state == 15));
        assertNull(core.callHandler.callOnLine(-1));
        byte[] out = Files.readAllBytes(new File(dir, "out.wav").toPath());
        int samples = (out.length - 44) / 2;
        byte[] pcm = new byte[out.length - 44];
        System.arraycopy(out, 44, pcm, 0, pcm.length);
        assertEquals(440.0, Signal.strongest(pcm, samples / 3, samples, call.sampleRate, 300, 440, 660, 1000), 0);
        server.log.clear();
      }
    }
  }

  @Test
  public void rejectedCallAndBadCommandsAreAnswered() throws Exception {
    WpApi api = applet.wpapi;
    assertEquals("ERROR,unknown command API_Dial", api.command("API_Dial,1,500"));
    assertEquals("ERROR,API_Call,no number", api.command("API_Call,-1,"));
    assertEquals("ERROR,API_Call,bad number", api.command("API_Call,x,500"));
    assertEquals("OK,API_Hangup,0", api.command("API_Hangup,-2"));
    assertEquals("OK,API_Call,1", api.command("API_Call,-1,4861"));
    CallHandler2 call = core.callHandler.callOnLine(-1);
    assertTrue(SipTest.waitFor(() -> call.callState == 15));
    assertEquals(-1, call.payload);
    assertNull(core.callHandler.callOnLine(-1));
    assertEquals("OK,API_Call,1", api.command("API_Call,-1,500"));
    assertEquals("OK,API_Call,2", api.command("API_Call,-1,501"));
    assertTrue(SipTest.waitFor(() -> core.activeCalls == 2 && core.callHandler.callOnLine(2).callState == 12));
    assertEquals("OK,API_Hangup,2", api.command("API_Hangup,-2"));
    assertEquals(0, core.activeCalls);
  }

  @Test
  public void stopAndExitThroughTheApi() throws Exception {
    assertEquals("OK,API_Stop", applet.wpapi.command("API_Stop,1"));
    assertTrue(SipTest.waitFor(() -> !core.callHandler.active && !core.registered));
    assertEquals(1, PhoneCore.apiStopMode);
    HelperTaskTest.run(new MAsyncTask(core, MAsyncTask.TASK_API_FULL_STOP, new SipStack(applet)));
    assertTrue(PhoneCore.fullStopped);
    assertEquals("OK,API_Exit", applet.wpapi.command("API_Exit"));
    assertTrue(SipTest.waitFor(() -> core.exiting && core.terminated));
  }

  @Test
  public void videoCallStartsAndStopsTheVideo() throws Exception {
    VideoTest.makeClip();
    writeMic(8000);
    core.codecs = "PCMU";
    core.videoCalls = true;
    core.videoTestMode = 1;
    core.videoReceivePort = HelperTaskTest.freePort();
    assertEquals("OK,API_Call,1", applet.wpapi.command("API_Call,-1,500"));
    assertTrue(SipTest.waitFor(() -> core.ffmpegState == 4 && core.videoEndpoint != null));
    assertEquals(core.callHandler.callOnLine(1).getVideoSendAddress(), "127.0.0.1:" + core.videoSendPort);
    Process p = core.ffmpegProcess;
    assertEquals("OK,API_Hangup,1", applet.wpapi.command("API_Hangup,1"));
    assertTrue(p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
    assertNull(core.videoEndpoint);
  }
}
