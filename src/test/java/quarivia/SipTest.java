/*
 * Runs the program's SIP client against the stub SIP server over TLS and TCP. It covers
 * registration after answering the server's challenge, chat both ways, a wrong password, finding
 * the server by a DNS SRV and then A lookup, and retrying registration with settings fetched over
 * FTP. startServer gives each test a fresh server and stopServer stops it. phone() builds a
 * configured core directly, while startProgram goes through QuariVia's own start. waitFor and
 * logged poll the server's log, and HelperTaskTest reuses waitFor.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubserver.SipServer;

public class SipTest {
  SipServer server;
  /**
   * ports[0] is the TLS port and ports[1] the TCP port, as phone() uses them.
   */
  int[] ports;

  @Before
  public void startServer() throws Exception {
    server = new SipServer("tlsPort=0", "tcpPort=0", "users=alice:secret", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
    ports = server.start();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  static boolean waitFor(java.util.function.BooleanSupplier c) throws Exception {
    // Polls up to 100 times, 50 ms apart (about 5 s). The final call decides the result, so a
    // condition that turns true at the last moment still passes.
    for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
    return c.getAsBoolean();
  }

  boolean logged(String s) {
    synchronized (server.log) {
      return server.log.stream().anyMatch(l -> l.contains(s));
    }
  }

  PhoneCore phone(int transport, String password) {
    PhoneCore core = new PhoneCore();
    core.serverAddress = "127.0.0.1";
    // Transport 1 uses the TCP port; any other value uses the TLS port.
    core.serverPort = transport == 1 ? ports[1] : ports[0];
    core.serverDomain = "quarivia.test";
    core.username = "alice";
    core.password = password;
    core.transport = transport;
    core.applySettings();
    core.callHandler = new CallHandler(core);
    return core;
  }

  /** Registration answering the challenge, a chat message out from the window and one in, over the transport. */
  void registerAndChat(int transport) throws Exception {
    PhoneCore core = phone(transport, "secret");
    QuariVia applet = new QuariVia();
    applet.usr_username = "alice";
    applet.callHandler = core.callHandler;
    core.chatFrame = new ChatFrame(core, applet);
    core.callHandler.start();
    assertTrue(waitFor(() -> core.registered));
    assertTrue(logged("REQUEST REGISTER sip:quarivia.test SIP/2.0 (authorized)"));
    core.chatFrame.recipients.addItem("bob");
    // A blank message is sent first. The single MESSAGE request counted below shows that only the
    // real text went out.
    core.chatFrame.outgoing.setText("  ");
    core.chatFrame.send(null);
    core.chatFrame.outgoing.setText("hello bob");
    core.chatFrame.send(null);
    assertTrue(waitFor(() -> logged("REQUEST MESSAGE sip:bob@quarivia.test SIP/2.0 TEXT hello bob")));
    assertEquals(1, server.log.stream().filter(l -> l.startsWith("REQUEST MESSAGE")).count());
    assertTrue(core.chatFrame.incoming.getText().contains("alice: hello bob"));
    // The server's msg command pushes a message to alice, which must appear in the chat window as
    // coming from server.
    assertEquals("SENT alice", server.command("msg alice hi alice"));
    assertTrue(waitFor(() -> core.chatFrame.incoming.getText().contains("server: hi alice")));
    core.callHandler.stop();
    // registered is false right after stop returns, and by then the server must have logged at
    // least three REGISTER requests.
    assertFalse(core.registered);
    assertTrue(server.log.stream().filter(l -> l.startsWith("REQUEST REGISTER")).count() >= 3);
    core.chatFrame.dispose();
  }

  @Test
  public void tlsRegistersAndChats() throws Exception {
    registerAndChat(2);
  }

  @Test
  public void tcpRegistersAndChats() throws Exception {
    registerAndChat(1);
  }

  /** The program's own start with these settings; its core. */
  static PhoneCore startProgram(String... settings) {
    QuariVia applet = new QuariVia();
    // Each setting is split at its first '=', so a value may itself contain '='.
    for (String s : settings) applet.parameters.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
    applet.AfterStart(false);
    PhoneCore.exitOnShutdown = false;
    return applet.phone;
  }

  /** The start looks up the domain's SRV record, then the target's A record, and registers there; an unknown name is not registered. */
  @Test
  public void startFindsTheServerBySrvThenA() throws Exception {
    int port = HelperTaskTest.freePort();
    java.util.List<String> dns = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    // --log-queries makes dnsmasq print every query, so the SRV and A lookups can be checked in
    // dns. The SRV record points at the stub server's TLS port.
    Process dnsmasq = new HelperTaskTest().server(dns, "started", "/usr/sbin/dnsmasq", "--no-daemon", "--log-queries", "--port=" + port, "--listen-address=127.0.0.1",
        "--bind-interfaces", "--no-resolv", "--no-hosts", "--user=root", "--srv-host=_sip._tcp.quarivia.test,sip.quarivia.test," + ports[0] + ",0,0",
        "--host-record=sip.quarivia.test,127.0.0.1");
    try {
      // Only the domain is given, and registration must end on the port found through SRV.
      PhoneCore core = startProgram("serverDomain=quarivia.test", "dnsServer=127.0.0.1:" + port, "username=alice", "password=secret", "logLevel=3");
      assertTrue(waitFor(() -> core.registered));
      assertEquals(ports[0], core.account.serverport);
      assertTrue(dns.stream().anyMatch(l -> l.contains("query[SRV] _sip._tcp.quarivia.test")));
      assertTrue(dns.stream().anyMatch(l -> l.contains("query[A] sip.quarivia.test")));
      PhoneCore.shutdown();
      // A server name with no record leaves the call handler inactive after 3 s.
      PhoneCore other = startProgram("serverAddress=nothing.quarivia.test", "dnsServer=127.0.0.1:" + port, "username=alice", "password=secret", "logLevel=3");
      Thread.sleep(3000);
      assertFalse(other.callHandler.active);
      PhoneCore.shutdown();
    } finally {
      dnsmasq.destroyForcibly();
    }
  }

  /** A server that is not there at the start gets the register once it is; the address and name come from the remote settings. */
  @Test
  public void registerIsRetriedAndRemoteSettingsComeFirst() throws Exception {
    java.io.File dir = java.nio.file.Files.createTempDirectory("remote").toFile();
    int sipPort = HelperTaskTest.freePort(), ftpPort = HelperTaskTest.freePort();
    // The remote file points at sipPort, where nothing listens yet, and replaces the start's
    // address 127.0.0.9.
    java.nio.file.Files.write(new java.io.File(dir, "remote.cfg").toPath(), ("serverAddress=127.0.0.1\nserverPort=" + sipPort + "\ndisplayName=Remote Alice\n").getBytes("UTF-8"));
    Process ftpd = new HelperTaskTest().server(new java.util.ArrayList<String>(), ":" + ftpPort, "/usr/bin/python3", "-m", "pyftpdlib", "-p", "" + ftpPort, "-i", "127.0.0.1",
        "-d", dir.getPath());
    // The server started before the test is stopped, so no SIP server runs until one is started on
    // sipPort.
    server.stop();
    try {
      PhoneCore core = startProgram("serverAddress=127.0.0.9", "serverDomain=quarivia.test", "username=alice", "password=secret", "logLevel=3",
          "remoteSettings=remote.cfg", "downloadUrl=ftp://127.0.0.1:" + ftpPort + "/FILENAME");
      // The remote settings are already applied when the start returns, before any registration.
      assertEquals("127.0.0.1", core.account.serveraddr);
      assertEquals("Remote Alice", core.displayName);
      Thread.sleep(3000);
      assertFalse(core.registered);
      // The new server is stored in the field, so stopServer stops it and logged reads its log.
      server = new SipServer("tlsPort=" + sipPort, "tcpPort=0", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
      server.start();
      // Up to four rounds of waitFor, about 20 s, leave room for the client's retry.
      for (int i = 0; i < 4 && !core.registered; i++) waitFor(() -> core.registered);
      assertTrue(core.registered);
      assertTrue(logged("REQUEST REGISTER sip:quarivia.test SIP/2.0 (authorized)"));
      PhoneCore.shutdown();
    } finally {
      ftpd.destroyForcibly();
      // Removes a remote.cfg left in the working directory.
      new java.io.File("remote.cfg").delete();
    }
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    PhoneCore core = phone(2, "wrong");
    core.callHandler.start();
    assertTrue(waitFor(() -> logged("REGISTER-REFUSED alice")));
    // The short pause gives the client time to handle the refusal before registered is checked.
    Thread.sleep(200);
    assertFalse(core.registered);
    core.callHandler.stop();
  }
}
