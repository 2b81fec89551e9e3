// Stand-in licence server for runs and tests on this machine (loopback only): an HTTP server that
// answers every licence check with a refusal and logs the request. It never accepts a key.
// Start: java -cp target/classes stubserver.LicenceServer 8090
package stubserver;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
  public static HttpServer start(int port) throws Exception {
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
    s.createContext("/", x -> {
      System.out.println("LICENCE-REQUEST " + x.getRequestURI());
      byte[] b = "LICENSE_REFUSED: unknown key".getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(403, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    s.start();
    return s;
  }

  public static void main(String[] args) throws Exception {
    HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    System.out.println("LISTENING " + s.getAddress().getPort());
  }
}
