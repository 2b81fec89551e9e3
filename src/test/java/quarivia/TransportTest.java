package quarivia;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import stubserver.ConnectProxy;
import stubserver.SipServer;

public class TransportTest {
  /**
   * These lists are filled from other threads (the handlers and the core's logger), so each is a
   * synchronized list, and any code that iterates one holds its lock, as logged does.
   */
  final List<String> sip = Collections.synchronizedList(new ArrayList<String>());
  final List<String> rtp = Collections.synchronizedList(new ArrayList<String>());
  final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
  SipServer server;
  ConnectProxy proxy;
  /**
   * Set by tunnelCore, so that stop() can halt its call handler and tunnel sender.
   */
  PhoneCore core;

  @After
  public void stop() {
    if (core != null && core.callHandler != null) core.callHandler.stop();
    if (core != null && core.tunnelSender != null) core.tunnelSender.requestStop();
    if (server != null) server.stop();
    if (proxy != null) proxy.stop();
    // These are static and shared by every core, so they go back to 0 after each test; otherwise
    // the framed test's values would carry into the tests that follow it.
    PhoneCore.obfuscation = 0;
    PhoneCore.headerVersion = 0;
  }

  /**
   * A PhoneCore that also keeps each log message in logs, so a test can wait for a particular
   * warning or event line.
   */
  PhoneCore newCore() {
    return new PhoneCore() {
      public void log(int level, String msg) {
        logs.add(msg);
        super.log(level, msg);
      }
    };
  }

  /** A TlsThread whose received SIP and RTP are recorded. */
  TlsThread receiver(PhoneCore c) {
    c.transport = 4;
    // handleSip records the decoded text and reports the message as handled, so every SIP frame
    // that parseReceived delivers shows up in sip.
    c.callHandler = new CallHandler(c) {
      public boolean handleSip(String a, int p, byte[] d, int len, int lp, int k, Object x, Object y, TlsThread t) {
        sip.add(PhoneCore.decode(d, 0, len));
        return true;
      }
    };
    TlsThread t = new TlsThread(c.callHandler);
    // The endpoint the thread hands RTP to records each packet, so RTP frames reach rtp without a
    // real call.
    t.lastRtpEndpoint = new CallHandler2(c.callHandler, 1, "x") {
      public boolean handleRtp(String a, int p, byte[] d, int len, int x, Object y, boolean f) {
        rtp.add(PhoneCore.bytesToStr(d, 0, len));
        return true;
      }
    };
    return t;
  }

  /**
   * Concatenates the first length bytes of each frame, in order. The first pass sizes the array
   * and the second copies into it.
   */
  static byte[] join(SockData... frames) {
    int n = 0;
    for (SockData f : frames) n += f.length;
    byte[] b = new byte[n];
    n = 0;
    for (SockData f : frames) {
      System.arraycopy(f.buffer, 0, b, n, f.length);
      n += f.length;
    }
    return b;
  }

  @Test
  public void framesRoundTripAndBrokenOnesAreRejected() {
    PhoneCore c = newCore();
    c.defaultTransport = 4;
    TlsThread t = receiver(c);
    // The same pair of frames is tried with each header version; headerVersion is static, and
    // stop() sets it back.
    for (int version : new int[] {0, 1}) {
      PhoneCore.headerVersion = version;
      sip.clear();
      rtp.clear();
      byte[] rtpData = {(byte) 0x80, 0, 1, 2, 'D', 'a', '6', 0, 0, 0, 0, 9, 1};
      // A SIP frame and an RTP frame back to back in one buffer, as a single read could return
      // them. 21 is the length of the SIP text, and 17 below is the length of the BYE line.
      byte[] b = join(new SockData(c, "h", 1, PhoneCore.toBytes("MESSAGE sip:a SIP/2.0"), 21, null, false),
          new SockData(c, "h", 1, rtpData, rtpData.length, null, true));
      assertTrue(t.parseReceived(b, b.length));
      assertEquals(List.of("MESSAGE sip:a SIP/2.0"), sip);
      SockData broken = new SockData(c, "h", 1, PhoneCore.toBytes("BYE sip:a SIP/2.0"), 17, null, false);
      // Flips one bit of a byte inside the BYE frame, at an offset that depends on the header
      // version. That frame is expected to be rejected, so sip stays at the one MESSAGE.
      broken.buffer[version == 1 ? 12 : 10] ^= 0x20;
      t.parseReceived(broken.buffer, broken.length);
      assertEquals(1, sip.size());
    }
    // rtp is cleared at the start of each pass, so this checks only the version-1 pass: its single
    // RTP frame must have arrived exactly once.
    assertEquals(1, rtp.size());
  }

  /**
   * Points a new core at the stub server on the given port, sets its fields, and only then calls
   * applySettings. For transports 4 and up it also creates the connection and starts the tunnel
   * sender, which stop() ends.
   */
  PhoneCore tunnelCore(int transport, int port) {
    core = newCore();
    core.serverAddress = "127.0.0.1";
    core.serverPort = port;
    core.serverDomain = "quarivia.test";
    core.username = "alice";
    core.password = "secret";
    core.transport = transport;
    core.applySettings();
    core.callHandler = new CallHandler(core);
    if (transport >= 4) {
      core.connection = new Connection(core);
      core.tunnelSender = new TunnelSender(core);
      core.tunnelSender.start();
    }
    return core;
  }

  boolean logged(List<String> l, String s) {
    // Iterating a synchronized list requires its lock, because server and logger threads may add
    // to it at the same time.
    synchronized (l) { return l.stream().anyMatch(x -> x.contains(s)); }
  }

  /** Registration and ten chat messages, which must reach the server in their order. */
  void registerAndChatInOrder() throws Exception {
    core.callHandler.start();
    assertTrue(SipTest.waitFor(() -> core.registered));
    // Ten chats are sent back to back. Waiting for the last one and then reading the server log in
    // order shows that none was lost or reordered.
    for (int i = 0; i < 10; i++) core.callHandler.sendChat(1, null, -1, "bob", "m" + i);
    assertTrue(SipTest.waitFor(() -> logged(server.log, "TEXT m9")));
    List<String> texts = new ArrayList<String>();
    // Keeps the text after TEXT on each logged MESSAGE; for example, a line ending in TEXT m3
    // gives m3.
    synchronized (server.log) { for (String l : server.log) if (l.contains("TEXT m")) texts.add(l.substring(l.indexOf("TEXT ") + 5)); }
    assertEquals(List.of("m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9"), texts);
  }

  @Test
  public void framedTransportWithObfuscationKeepsTheOrder() throws Exception {
    // framed=1 makes the stub server expect the framed transport; ports[0] is its TLS port. Every
    // test uses the same keystore path in the temp folder, so the stub's certificate is generated
    // only when that file is missing.
    server = new SipServer("tlsPort=0", "tcpPort=0", "framed=1", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
    int[] ports = server.start();
    // Both statics are switched on for this test only; stop() sets them back to 0.
    PhoneCore.obfuscation = 1;
    PhoneCore.headerVersion = 1;
    tunnelCore(4, ports[0]);
    registerAndChatInOrder();
    // The server logs the key it took from the client's handshake, and that key must equal the
    // core's sendKey.
    assertTrue(logged(server.log, "HANDSHAKE key=" + core.sendKey));
    core.tunnelSender.requestStop();
    // Waits at most 5 s for the sender thread to end after requestStop.
    core.tunnelSender.join(5000);
    assertFalse(core.tunnelSender.isAlive());
  }

  @Test
  public void tlsReconnectsAfterTheServerClosed() throws Exception {
    // Without framed, the stub speaks plain SIP over TLS; transport 2 uses its TLS port.
    server = new SipServer("tlsPort=0", "tcpPort=0", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
    int[] ports = server.start();
    tunnelCore(2, ports[0]);
    core.callHandler.start();
    assertTrue(SipTest.waitFor(() -> core.registered));
    // Stopping the server also closes the registered client connections. A new server then starts
    // on the same TLS port, so the client can only continue by reconnecting.
    server.stop();
    server = new SipServer("tlsPort=" + ports[0], "tcpPort=0", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
    server.start();
    // The core is expected to log this warning when it reconnects, and the chat sent afterwards
    // must reach the new server.
    assertTrue(SipTest.waitFor(() -> logged(logs, "WARNING, tls reconnecting")));
    core.callHandler.sendChat(1, null, -1, "bob", "again");
    assertTrue(SipTest.waitFor(() -> logged(server.log, "TEXT again")));
  }

  @Test
  public void sendersKeepWhatTheyMustSend() throws Exception {
    try (java.net.DatagramSocket rx = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
      Engine engine = new Engine();
      engine.phone = newCore();
      engine.socket = new java.net.DatagramSocket();
      engine.remoteAddress = "127.0.0.1";
      engine.remotePort = rx.getLocalPort();
      SockSender s = new SockSender(engine);
      // Three one-byte datagrams are queued and shutdown is called before the thread even starts.
      // All three must still arrive on rx, in queue order.
      for (int i = 0; i < 3; i++) s.enqueue(new SendItem(engine, 5, new byte[] {(byte) i}, 1));
      s.shutdown();
      s.start();
      // A 3 s receive limit makes a lost datagram fail the test instead of hanging it.
      rx.setSoTimeout(3000);
      for (int i = 0; i < 3; i++) {
        java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[10], 10);
        rx.receive(p);
        assertEquals("queued before the shutdown", i, p.getData()[0]);
      }
    }
    PhoneCore c = newCore();
    c.connection = new Connection(c);
    List<Integer> sent = Collections.synchronizedList(new ArrayList<Integer>());
    for (int state : new int[] {2, 0}) {
      c.connection.sendState = state;
      sent.clear();
      TunnelSender t = new TunnelSender(c) {
        // Each send is recorded as type * 100000 + length; for example, type 1 with 1000 bytes
        // gives 101000. The check splits these back apart with / and %.
        boolean sendBytes(Engine e, int type, byte[] data, int length) { sent.add(type * 100000 + length); return true; }
      };
      SendItem late = new SendItem(null, 5, new byte[100], 100);
      // This type-5 item is dated 2 s back, and it is queued ahead of the backlog only in the
      // sendState 0 pass.
      late.timestamp -= 2000;
      if (state == 0) t.enqueue(late);
      for (int i = 0; i < 30; i++) t.enqueue(new SendItem(null, 1, new byte[1000], 1000));
      t.start();
      // In both passes all thirty 1000-byte type-1 items must be sent, 30 000 bytes in total.
      assertTrue("sendState " + state, SipTest.waitFor(() -> {
        int n = 0;
        synchronized (sent) { for (int x : sent) if (x / 100000 == 1) n += x % 100000; }
        return n >= 30 * 1000;
      }));
      t.requestStop();
    }
  }

  @Test
  public void connectProxyAsksThenRelays() throws Exception {
    server = new SipServer("tlsPort=0", "tcpPort=0", "framed=1", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
    int[] ports = server.start();
    proxy = new ConnectProxy("port=0", "proxyUsers=pu:pp", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
    int proxyPort = proxy.start();
    tunnelCore(5, ports[1]);
    core.defaultProxyHost = "127.0.0.1";
    core.defaultProxyPort = proxyPort;
    core.proxyUsername = "pu";
    core.proxyPassword = "pp";
    registerAndChatInOrder();
    // The first CONNECT, sent without credentials, is expected to be challenged, and a later one
    // with the Basic header to be established.
    assertTrue(logged(proxy.log, "CONNECT 127.0.0.1:" + ports[1] + " challenged"));
    assertTrue(logged(proxy.log, "CONNECT 127.0.0.1:" + ports[1] + " established"));
    assertTrue(core.proxyAuthorization.startsWith("Proxy-Authorization: Basic "));
  }

  @Test
  public void wrongProxyPasswordIsRefused() throws Exception {
    proxy = new ConnectProxy("port=0", "proxyUsers=pu:pp", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
    int proxyPort = proxy.start();
    // Port 9 is only the CONNECT target; the stub proxy refuses before it opens any connection to
    // it.
    tunnelCore(5, 9);
    core.defaultProxyHost = "127.0.0.1";
    core.defaultProxyPort = proxyPort;
    core.proxyUsername = "pu";
    core.proxyPassword = "wrong";
    core.callHandler.start();
    // The Proxy-Authorization header is present but wrong, so the proxy logs refused rather than
    // challenged, and no tunnel is ever established.
    assertTrue(SipTest.waitFor(() -> logged(proxy.log, "CONNECT 127.0.0.1:9 refused")));
    assertTrue(logged(logs, "WARNING,tls proxyconnect auth try"));
    assertFalse(logged(proxy.log, "established"));
  }

  Process microsocks(List<String> out, String host, int port) throws Exception {
    // Runs the external microsocks SOCKS server on host and port, with its error output merged
    // into standard output.
    Process p = new ProcessBuilder("microsocks", "-i", host, "-p", "" + port).redirectErrorStream(true).start();
    // Copies microsocks' output lines into out. The thread is a daemon so it never keeps the JVM
    // alive, and the caller must destroy the process.
    Thread t = new Thread(() -> {
      try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()))) {
        for (String l; (l = r.readLine()) != null;) out.add(l);
      } catch (Exception e) { }
    });
    t.setDaemon(true);
    t.start();
    // Returns only once a TCP connection to the SOCKS port succeeds.
    assertTrue(SipTest.waitFor(() -> HelperTaskTest.connects(host, port)));
    return p;
  }

  @Test
  public void socksProxyCarriesSipAndTheProxyTest() throws Exception {
    // Three runs through one SOCKS proxy: transport 2 to the TLS port followed by a proxy test,
    // transport 1 to the TCP port, and transport 2 with certificate checks against a server
    // reached by name.
    int socks = HelperTaskTest.freePort();
    List<String> out = Collections.synchronizedList(new ArrayList<String>());
    Process p = microsocks(out, "127.0.0.1", socks);
    try (ServerSocket listener = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
      server = new SipServer("tlsPort=0", "tcpPort=0", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
      int[] ports = server.start();
      tunnelCore(2, ports[0]);
      core.socksProxy = "127.0.0.1:" + socks;
      core.applySettings();
      registerAndChatInOrder();
      // microsocks logs each target it connects to, which shows the SIP traffic really went
      // through it.
      assertTrue(logged(out, "connected to 127.0.0.1:" + ports[0]));
      // Answers the proxy test by reading one request and writing back pong plus its trimmed text,
      // for example request_text gives pong request_text. The socket stays open 200 ms after the
      // reply.
      Thread answer = new Thread(() -> {
        try (Socket s = listener.accept()) {
          InputStream in = s.getInputStream();
          byte[] b = new byte[100];
          int n = in.read(b);
          s.getOutputStream().write(("pong " + new String(b, 0, n).trim()).getBytes());
          Thread.sleep(200);
        } catch (Exception e) { }
      });
      answer.start();
      core.proxyTestSocks = "127.0.0.1:" + socks;
      core.proxyTestTarget = "127.0.0.1:" + listener.getLocalPort();
      new ProxyTester(core).testProxy();
      assertTrue(logged(logs, "EVENT,read pong request_text"));

      core.callHandler.stop();
      // The second core uses transport 1 on the server's TCP port; once it registers, its
      // tls.sslSocket is expected to be a PlainTransport.Layered.
      tunnelCore(1, ports[1]);
      core.socksProxy = "127.0.0.1:" + socks;
      core.tlsVerifyLevel = 2;
      core.applySettings();
      core.callHandler.start();
      assertTrue(SipTest.waitFor(() -> core.registered));
      assertTrue(logged(out, "connected to 127.0.0.1:" + ports[1]));
      assertTrue(core.callHandler.tls.sslSocket instanceof PlainTransport.Layered);

      core.callHandler.stop();
      Process p2 = microsocks(out, "127.0.0.2", socks);
      try {
        // Reads the stub server's self-signed certificate from the shared keystore and writes it
        // out as DER, so the client can download it from a file URL.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(System.getProperty("java.io.tmpdir") + "/sipserver-test.p12")) { ks.load(in, "changeit".toCharArray()); }
        java.io.File der = java.io.File.createTempFile("sip", ".der");
        java.nio.file.Files.write(der.toPath(), ks.getCertificate("sip").getEncoded());
        tunnelCore(2, ports[0]);
        // The server is addressed as localhost, a name its certificate lists, while the proxy sits
        // at 127.0.0.2.
        core.serverAddress = "localhost";
        core.socksProxy = "127.0.0.2:" + socks;
        core.tlsVerifyLevel = 4;
        core.applySettings();
        core.certUrl = der.toURI().toString();
        core.trustStoreFile = der.getPath() + ".p12";
        core.downloadTlsCert(false);
        core.callHandler.start();
        assertTrue("the server's name is checked, not the proxy's", SipTest.waitFor(() -> core.registered));
      } finally {
        // Both microsocks processes are killed in finally blocks, so a failed check does not leave
        // them running.
        p2.destroyForcibly();
      }
    } finally {
      p.destroyForcibly();
    }
  }
}
