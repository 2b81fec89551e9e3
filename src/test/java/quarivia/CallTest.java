/*
 * End-to-end checks that run a real QuariVia against a stub SIP server on localhost. Each one
 * drives the phone through WpApi, either over its socket or by calling command directly, then
 * looks at the server's log, at captured standard output and at the WAV files that file audio
 * writes. start registers alice on a fresh API port before each case, and stop shuts down the
 * phone and the server. The helpers write the microphone tone, send one command and read its
 * answer line, count log lines by prefix, and find DTMF keys in recorded PCM.
 */
package quarivia;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
    // Port 0 lets the server pick its own ports. ports[0] becomes the phone's serverPort.
    server = new SipServer("tlsPort=0", "tcpPort=0", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
    int[] ports = server.start();
    int apiPort;
    // A free port is found by binding and closing a socket on port 0.
    try (ServerSocket s = new ServerSocket(0)) { apiPort = s.getLocalPort(); }
    applet = new QuariVia();
    // With audioDevice=file, the microphone is read from mic.wav and the received audio ends up in
    // out.wav, which the call checks read back.
    String[] settings = {"serverAddress=127.0.0.1", "serverPort=" + ports[0], "serverDomain=quarivia.test", "username=alice", "password=secret",
        "apiPort=" + apiPort, "audioDevice=file", "logLevel=3", "micFile=" + new File(dir, "mic.wav"), "speakerFile=" + new File(dir, "out.wav"),
        "ringtoneFile=" + new File(dir, "ring.wav")};
    // The split is at the first '=', so values may themselves contain '='.
    for (String s : settings) applet.parameters.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
    applet.AfterStart(false);
    core = applet.phone;
    // This is set false here, whereas the standalone main sets it true.
    PhoneCore.exitOnShutdown = false;
    assertTrue(SipTest.waitFor(() -> core.registered));
  }

  @After
  public void stop() {
    PhoneCore.shutdown();
    server.stop();
  }

  void writeMic(int rate) throws Exception {
    // The WAV consists of the 44-byte header from wavHeader followed by the tone's bytes.
    byte[] tone = Signal.tone(440, rate, rate * 3, 10000);
    byte[] wav = new byte[44 + tone.length];
    System.arraycopy(AudioRecorder.wavHeader(rate, tone.length), 0, wav, 0, 44);
    System.arraycopy(tone, 0, wav, 44, tone.length);
    Files.write(new File(dir, "mic.wav").toPath(), wav);
  }

  String ask(BufferedReader in, Socket s, String cmd) throws Exception {
    // This relies on each non-blank command getting exactly one answer line, which readLine then
    // returns.
    s.getOutputStream().write((cmd + "\n").getBytes("UTF-8"));
    return in.readLine();
  }

  /** API_Call through the local API: the call is answered, the microphone's tone comes back from the RTP echo into the player's file. */
  @Test
  public void callThroughTheApiEchoesTheToneInEachCodec() throws Exception {
    // Both codecs use the same registered phone. codecs is set before each call, and the
    // microphone rate follows it: 16000 for OPUS, 8000 for PCMU.
    for (String codec : new String[] {"PCMU", "OPUS"}) {
      core.codecs = codec;
      writeMic(codec.equals("OPUS") ? 16000 : 8000);
      try (Socket s = new Socket("127.0.0.1", core.apiPort)) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        assertEquals("OK,API_Call,1", ask(in, s, "API_Call,-1,500"));
        CallHandler2 call = core.callHandler.callOnLine(-1);
        // Waiting for more than 40 received packets makes sure audio is flowing before the payload
        // and the sound are checked.
        assertTrue(SipTest.waitFor(() -> call.packetsReceived > 40));
        // 111 is the dynamic payload type used for Opus, and 0 is the static RTP type of PCMU.
        assertEquals(codec.equals("OPUS") ? 111 : 0, call.payload);
        if (codec.equals("PCMU")) {
          // "1x" is refused as a whole because of the x, and "159#" is then sent. The 1.5 s pause
          // lets the tones play before the hang-up.
          assertEquals("ERROR,API_Dtmf,bad digit", ask(in, s, "API_Dtmf,-1,1x"));
          assertEquals("OK,API_Dtmf,1", ask(in, s, "API_Dtmf,-1,159#"));
          Thread.sleep(1500);
        }
        assertEquals("OK,API_Hangup,1", ask(in, s, "API_Hangup,-1"));
        // This waits both for the BYE at the server and for the player to reach state 15, so
        // out.wav is complete before it is read.
        assertTrue(SipTest.waitFor(() -> server.log.contains("REQUEST BYE sip:500@quarivia.test SIP/2.0") && call.player.controller.state == 15));
        assertNull(core.callHandler.callOnLine(-1));
        byte[] out = Files.readAllBytes(new File(dir, "out.wav").toPath());
        // The sample count excludes the 44-byte header, at 2 bytes per sample.
        int samples = (out.length - 44) / 2;
        byte[] pcm = new byte[out.length - 44];
        System.arraycopy(out, 44, pcm, 0, pcm.length);
        // Over the last two thirds, 440 Hz must be the strongest of 300, 440, 660 and 1000 Hz.
        assertEquals(440.0, Signal.strongest(pcm, samples / 3, samples, call.sampleRate, 300, 440, 660, 1000), 0);
        // Keys are sent only on the PCMU pass. The OPUS pass must show none.
        assertEquals(codec.equals("PCMU") ? "159#" : "", dtmfDigits(pcm, samples, call.sampleRate));
        // The log is cleared so the next codec's waits do not count this call's lines.
        server.log.clear();
      }
    }
  }

  /** The DTMF keys heard in the PCM, in order: a key for three 40 ms windows in a row whose strongest low and high tones are its pair rather than the 440 Hz tone or silence. */
  static String dtmfDigits(byte[] pcm, int samples, int rate) {
    // 440 Hz sits at index 0 of both tables, so the microphone tone competes with the key tones. A
    // key needs both indexes above 0.
    double[] low = {440, 697, 770, 852, 941}, high = {440, 1209, 1336, 1477, 1633};
    StringBuilder keys = new StringBuilder();
    String last = "";
    int run = 0;
    // The windows are rate / 25 samples (40 ms) long and step rate / 50 (20 ms), so neighbouring
    // windows overlap by half. At 8000 Hz that is a 320-sample window stepping by 160.
    for (int at = 0; at + rate / 25 <= samples; at += rate / 50) {
      double l = Signal.strongest(pcm, at, at + rate / 25, rate, low), h = Signal.strongest(pcm, at, at + rate / 25, rate, high);
      // binarySearch works because both arrays are sorted and strongest returns one of their
      // values.
      int li = java.util.Arrays.binarySearch(low, l), hi = java.util.Arrays.binarySearch(high, h);
      // The key sits at row li-1 times 4 plus column hi-1. For example, 770 Hz (li 2) with 1477 Hz
      // (hi 3) gives index 4 + 2 = 6, which is "6".
      String key = li > 0 && hi > 0 ? "123A456B789C*0#D".substring(4 * (li - 1) + hi - 1, 4 * (li - 1) + hi) : "";
      // A key is appended once, when its run first reaches 3. A repeated key therefore needs a
      // different window, such as silence or the 440 Hz tone, in between. Empty keys add nothing.
      run = key.equals(last) ? run + 1 : 1;
      last = key;
      if (run == 3) {
        keys.append(key);
      }
    }
    return keys.toString();
  }

  @Test
  public void rejectedCallAndBadCommandsAreAnswered() throws Exception {
    WpApi api = applet.wpapi;
    // API_Dial does not match the regex of known commands.
    assertEquals("ERROR,unknown command API_Dial", api.command("API_Dial,1,500"));
    assertEquals("ERROR,API_Call,no number", api.command("API_Call,-1,"));
    // A line of "x" fails to parse and is answered "bad number" before any call starts.
    assertEquals("ERROR,API_Call,bad number", api.command("API_Call,x,500"));
    // With no calls up, the hang-up still answers OK, with the number 0.
    assertEquals("OK,API_Hangup,0", api.command("API_Hangup,-2"));
    assertEquals("OK,API_Call,1", api.command("API_Call,-1,4861"));
    // The call to 4861 is accepted by the API yet ends on its own. The check waits for exactly one
    // ACK to it and for no active calls.
    assertTrue(SipTest.waitFor(() -> count("REQUEST ACK sip:4861@") == 1 && core.activeCalls == 0));
    assertNull(core.callHandler.callOnLine(-1));
    assertEquals("OK,API_Call,1", api.command("API_Call,-1,500"));
    assertEquals("OK,API_Call,2", api.command("API_Call,-1,501"));
    assertTrue(SipTest.waitFor(() -> core.activeCalls == 2 && core.callHandler.callOnLine(2).callState == 12));
    // -2 ends both calls. The answer names 2 and activeCalls is already 0 when command returns.
    assertEquals("OK,API_Hangup,2", api.command("API_Hangup,-2"));
    assertEquals(0, core.activeCalls);

    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    java.io.PrintStream stdout = System.out;
    // Standard output is captured to read the CALL notes printed there.
    System.setOut(new java.io.PrintStream(out, true));
    try {
      // ringTime keeps 502 ringing long enough to hang up while the call is in state 3.
      server.settings.put("ringTime", "20000");
      assertEquals("OK,API_Call,1", api.command("API_Call,-1,502"));
      CallHandler2 ringing = core.callHandler.callOnLine(-1);
      assertTrue(SipTest.waitFor(() -> ringing.callState == 3));
      assertEquals("OK,API_Hangup,1", api.command("API_Hangup,-1"));
      // The transaction is identified by the INVITE's CSeq and branch as logged by the server.
      String transaction = " sip:502@quarivia.test SIP/2.0 CSEQ " + ringing.invite.cseq + " BRANCH " + ringing.invite.branch;
      assertTrue(SipTest.waitFor(() -> count("REQUEST ACK" + transaction) == 1));
      // The three counts must add up to 3.
      assertEquals(1, count("REQUEST INVITE" + transaction) + count("REQUEST CANCEL" + transaction) + count("CANCELLED ") - 2);
      Thread.sleep(300);
      // After 300 ms the ringing call must record 487 as its answer code.
      assertEquals(487, ringing.answerCode);
      String notes = out.toString();
      // After the CALL,ENDED,1,hangup note, no further CALL note may appear. The +5 skips past the
      // "CALL," of that note itself.
      assertFalse(notes, notes.substring(notes.lastIndexOf("CALL,ENDED,1,hangup") + 5).contains("CALL,"));
    } finally {
      System.setOut(stdout);
    }
  }

  @Test
  public void stopAndExitThroughTheApi() throws Exception {
    // Mode 1 is kept in apiStopMode. The stop unregisters the phone and deactivates the call
    // handler.
    assertEquals("OK,API_Stop", applet.wpapi.command("API_Stop,1"));
    assertTrue(SipTest.waitFor(() -> !core.callHandler.active && !core.registered));
    assertEquals(1, PhoneCore.apiStopMode);
    // The stop commands run in this order: Stop, FullStop, Exit, each awaited before the next.
    assertEquals("OK,API_FullStop", applet.wpapi.command("API_FullStop"));
    assertTrue(SipTest.waitFor(() -> PhoneCore.fullStopped));
    assertEquals("OK,API_Exit", applet.wpapi.command("API_Exit"));
    assertTrue(SipTest.waitFor(() -> core.exiting && core.terminated));
  }

  /** The helper tasks the page started: HTTP, files, mail, download and the test calls, each through its API command. */
  @Test
  public void helperCommandsThroughTheApi() throws Exception {
    WpApi api = applet.wpapi;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    java.io.PrintStream stdout = System.out;
    System.setOut(new java.io.PrintStream(out, true));
    List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
    http.createContext("/", x -> {
      requests.add(x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
      x.sendResponseHeaders(200, 4);
      x.getResponseBody().write("pong".getBytes());
      x.close();
    });
    http.start();
    Process smtp = null, ftpd = null;
    try {
      String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/q";
      // The post body "a=1,b=2" keeps its comma thanks to the split limit of 3, and the server
      // must see it as a POST.
      assertEquals("OK,API_HttpReq", api.command("API_HttpReq," + url + ",a=1,b=2"));
      assertTrue(SipTest.waitFor(() -> out.toString().contains("ANSWER,RESULT:pong, REQUEST:" + url + ",EOFANSWER")));
      assertEquals("[POST a=1,b=2]", requests.toString());
      File text = new File(dir, "a.txt"), bin = new File(dir, "b.bin");
      assertEquals("OK,API_WriteFile," + text, api.command("API_WriteFile," + text + ",hello, world"));
      assertEquals("OK,API_WriteBinaryFile," + bin, api.command("API_WriteBinaryFile," + bin + ",AAEC"));
      // This waits for the 3-byte binary file and for the pending list to return to ",".
      assertTrue(SipTest.waitFor(() -> bin.length() == 3 && core.pendingFileWrites.equals(",")));
      assertEquals("hello, world", new String(Files.readAllBytes(text.toPath()), "UTF-8"));
      assertArrayEquals(new byte[] {0, 1, 2}, Files.readAllBytes(bin.toPath()));
      // "*" is not valid base64, so the answer is "bad base64".
      assertEquals("ERROR,API_WriteBinaryFile,bad base64", api.command("API_WriteBinaryFile,c.bin,*"));
      assertEquals("ERROR,API_WriteFile,missing argument", api.command("API_WriteFile,a.txt"));
      assertEquals("ERROR,API_HttpReq,missing argument", api.command("API_HttpReq"));

      List<String> mail = Collections.synchronizedList(new ArrayList<String>());
      core.smtpHost = "127.0.0.1";
      core.smtpPort = HelperTaskTest.freePort();
      // A Python aiosmtpd debugging server prints each mail, and its output lines are collected
      // into mail.
      smtp = new HelperTaskTest().server(mail, ":" + core.smtpPort, "/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + core.smtpPort, "-c",
          "aiosmtpd.handlers.Debugging", "stdout");
      assertEquals("OK,API_SendMail,bob@quarivia.test", api.command("API_SendMail,bob@quarivia.test,Report|Hello Bob"));
      assertTrue(SipTest.waitFor(() -> mail.contains("Hello Bob")));
      assertTrue(mail.contains("Subject:Report"));

      File ftp = Files.createTempDirectory("ftp").toFile();
      Files.write(new File(ftp, "x.cfg").toPath(), "k=v\n".getBytes("UTF-8"));
      int ftpPort = HelperTaskTest.freePort();
      ftpd = new HelperTaskTest().server(new ArrayList<String>(), ":" + ftpPort, "/usr/bin/python3", "-m", "pyftpdlib", "-p", "" + ftpPort, "-i", "127.0.0.1", "-d", ftp.getPath());
      // FILENAME in downloadUrl is replaced by the requested name: API_Download,x.cfg fetches
      // x.cfg into the working directory.
      core.downloadUrl = "ftp://127.0.0.1:" + ftpPort + "/FILENAME";
      File copy = new File("x.cfg");
      copy.delete();
      assertEquals("OK,API_Download,x.cfg", api.command("API_Download,x.cfg"));
      // A missing file still answers OK because the download runs in the background. The failure
      // shows up later on standard output.
      assertEquals("OK,API_Download,missing.cfg", api.command("API_Download,missing.cfg"));
      assertTrue(SipTest.waitFor(() -> copy.length() == 4 && out.toString().contains("ERROR: download failed,missing.cfg")));
      copy.delete();

      writeMic(8000);
      core.codecs = "PCMU";
      assertEquals("OK,API_Test", api.command("API_Test"));
      // The test calls need more time than waitFor allows, so the sleep comes first. Then 10
      // INVITEs and 10 BYEs to testivr3 are expected.
      Thread.sleep(14000);
      assertTrue(SipTest.waitFor(() -> count("REQUEST INVITE sip:testivr3@") == 10 && count("REQUEST BYE sip:testivr3@") == 10 && core.activeCalls == 0));
    } finally {
      System.setOut(stdout);
      http.stop(0);
      for (Process p : new Process[] {smtp, ftpd}) {
        if (p != null) {
          p.destroyForcibly();
        }
      }
    }
  }

  int count(String prefix) {
    int n = 0;
    // The server appends to its log from its own threads, so the log is read under its lock.
    synchronized (server.log) {
      for (String l : server.log) {
        if (l.startsWith(prefix)) {
          n++;
        }
      }
    }
    return n;
  }

  /** A video call: a free even receive port is offered, ffplay plays the answer's SDP at it, both programs run until the hang-up; in the external module's mode 3 the call's video is stopped only at its end. */
  @Test
  public void videoCallStartsAndStopsTheVideo() throws Exception {
    VideoTest.makeClip();
    writeMic(8000);
    core.codecs = "PCMU";
    core.videoCalls = true;
    // The SDP file for ffplay is written in workingDir, which is set to the temporary directory.
    core.videoTestMode = 1;
    core.workingDir = dir.getPath();
    assertEquals("OK,API_Call,1", applet.wpapi.command("API_Call,-1,500"));
    assertTrue(SipTest.waitFor(() -> core.ffmpegState == 4 && core.remoteVideoState == 4));
    // RTP ports are even, so the offered receive port must be even.
    assertTrue(core.videoReceivePort > 0 && core.videoReceivePort % 2 == 0);
    CallHandler2 call = core.callHandler.callOnLine(1);
    assertEquals(call.getVideoSendAddress(), "127.0.0.1:" + core.videoSendPort);
    String sdp = new String(Files.readAllBytes(new File(dir, core.sdpFileName).toPath()), "UTF-8");
    assertTrue(sdp, sdp.contains("c=IN IP4 127.0.0.1\r\n") && sdp.contains("m=video " + core.videoReceivePort + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"));
    Process ffmpeg = core.ffmpegProcess, ffplay = core.remoteVideoProcess;
    Thread.sleep(1000);
    assertTrue(ffmpeg.isAlive() && ffplay.isAlive());
    assertEquals("OK,API_Hangup,1", applet.wpapi.command("API_Hangup,1"));
    // Both external programs must exit within 10 s of the hang-up.
    assertTrue(ffmpeg.waitFor(10, java.util.concurrent.TimeUnit.SECONDS) && ffplay.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
    assertNull(core.videoEndpoint);

    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    java.io.PrintStream stdout = System.out;
    System.setOut(new java.io.PrintStream(out, true));
    try {
      // VideoHandler.stop acts only when callState is 15 or more and videoEndpoint is the call
      // itself. So no VIDEO,STOP may appear while the call is up, only after the hang-up.
      core.videoMode = 3;
      core.videoEndpointMode = 0;
      assertEquals("OK,API_Call,1", applet.wpapi.command("API_Call,-1,501"));
      assertTrue(SipTest.waitFor(() -> out.toString().contains("VIDEO,START,2,1,501")));
      Thread.sleep(1000);
      assertFalse(out.toString().contains("VIDEO,STOP"));
      assertSame(core.callHandler.callOnLine(1), core.videoEndpoint);
      assertEquals("OK,API_Hangup,1", applet.wpapi.command("API_Hangup,1"));
      assertTrue(SipTest.waitFor(() -> out.toString().contains("VIDEO,STOP,2,1,501") && core.videoEndpoint == null));
    } finally {
      System.setOut(stdout);
    }
  }
}
