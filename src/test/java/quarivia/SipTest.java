package quarivia;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubserver.SipServer;

public class SipTest {
  SipServer server;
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
    applet.mainthread = core.callHandler;
    core.chatFrame = new ChatFrame(core, applet);
    core.callHandler.start();
    assertTrue(waitFor(() -> core.registered));
    assertTrue(logged("REQUEST REGISTER sip:quarivia.test SIP/2.0 (authorized)"));
    core.chatFrame.recipients.addItem("bob");
    core.chatFrame.outgoing.setText("  ");
    core.chatFrame.send(null);
    core.chatFrame.outgoing.setText("hello bob");
    core.chatFrame.send(null);
    assertTrue(waitFor(() -> logged("REQUEST MESSAGE sip:bob@quarivia.test SIP/2.0 TEXT hello bob")));
    assertEquals(1, server.log.stream().filter(l -> l.startsWith("REQUEST MESSAGE")).count());
    assertTrue(core.chatFrame.incoming.getText().contains("alice: hello bob"));
    assertEquals("SENT alice", server.command("msg alice hi alice"));
    assertTrue(waitFor(() -> core.chatFrame.incoming.getText().contains("server: hi alice")));
    core.callHandler.stop();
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

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    PhoneCore core = phone(2, "wrong");
    core.callHandler.start();
    assertTrue(waitFor(() -> logged("REGISTER-REFUSED alice")));
    Thread.sleep(200);
    assertFalse(core.registered);
    core.callHandler.stop();
  }
}
