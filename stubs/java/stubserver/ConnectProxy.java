// Stand-in HTTPS proxy for runs and tests on this machine (loopback only), for the framed
// transport 5: clients speak TLS to it and send "CONNECT host:port" inside; it asks for Basic
// credentials (proxyUsers setting) with a 407, then relays the plain bytes to the target over TCP.
// It logs each CONNECT on standard output.
// Start: java -cp target/classes stubserver.ConnectProxy port=3129 proxyUsers=proxyuser:proxypass
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ConnectProxy {
  public final List<String> log = java.util.Collections.synchronizedList(new ArrayList<String>());
  final SipServer settingsHolder;
  ServerSocket server;

  public ConnectProxy(String... args) {
    settingsHolder = new SipServer(args);
    settingsHolder.settings.putIfAbsent("port", "3129");
    settingsHolder.settings.put("users", settingsHolder.settings.getOrDefault("proxyUsers", "proxyuser:proxypass"));
  }

  void note(String s) {
    log.add(s);
    System.out.println(s);
    System.out.flush();
  }

  public static void main(String[] args) throws Exception {
    new ConnectProxy(args).start();
    while (true) Thread.sleep(60000);
  }

  public int start() throws Exception {
    server = settingsHolder.tlsContext().getServerSocketFactory().createServerSocket(settingsHolder.num("port"), 20, InetAddress.getByName("127.0.0.1"));
    SipServer.thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          SipServer.thread(() -> serve(s));
        } catch (Exception e) { }
      }
    });
    note("LISTENING proxy=" + server.getLocalPort());
    return server.getLocalPort();
  }

  public void stop() {
    try { server.close(); } catch (Exception e) { }
  }

  void serve(Socket client) {
    try {
      InputStream in = client.getInputStream();
      OutputStream out = client.getOutputStream();
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
        int c = in.read();
        if (c < 0) return;
        head.write(c);
      }
      String req = head.toString(StandardCharsets.ISO_8859_1);
      // Any method is handled as CONNECT here: the second word of the request line is taken as
      // host:port, whereas a standard HTTP proxy would treat GET and other methods by their own
      // rules rather than tunnel them.
      String target = req.split(" ")[1];
      String auth = SipServer.header(req, "Proxy-Authorization");
      boolean ok = false;
      for (String u : settingsHolder.settings.get("users").split(","))
        ok |= auth.equals("Basic " + Base64.getEncoder().encodeToString(u.getBytes(StandardCharsets.UTF_8)));
      if (!ok) {
        note("CONNECT " + target + (auth.isEmpty() ? " challenged" : " refused"));
        out.write("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        client.close();
        return;
      }
      int colon = target.lastIndexOf(':');
      Socket up = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
      note("CONNECT " + target + " established");
      out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      SipServer.thread(() -> pump(up, client));
      pump(client, up);
    } catch (Exception e) {
      note("PROXY-ERROR " + e);
    }
  }

  static void pump(Socket from, Socket to) {
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      byte[] b = new byte[16384];
      for (int n; (n = in.read(b)) > 0;) {
        out.write(b, 0, n);
        out.flush();
      }
    } catch (Exception e) { }
    try { from.close(); to.close(); } catch (Exception e) { }
  }
}
