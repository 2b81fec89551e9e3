// Stand-in SIP server for runs and tests on this machine (loopback only). It listens for SIP over
// TLS (with a self-signed certificate it makes with keytool) and over TCP, challenges the first
// REGISTER of each client with a digest and accepts the right answer, answers MESSAGE, INVITE,
// ACK, BYE and CANCEL, logs each request on standard output, sends a MESSAGE to a registered user
// when told ("msg USER TEXT" on standard input or on the control port), and sends every RTP
// packet it gets back to its sender (at rtpPort, 0 = any). An INVITE rings for ringTime ms before
// its 200; a CANCEL with the INVITE's CSeq number and branch ends it (200, then 487 for the INVITE),
// any other CANCEL gets 481. With framed=1 it speaks the framed transport 4 instead, with "Da6A" or
// the keyed 6-byte separators (headerVersion=1), answering in the kind the client sent
// (obfuscation=1 adds the key handshake and the XOR).
// Start: java -cp target/classes stubserver.SipServer tlsPort=5061 tcpPort=5060 users=alice:secret
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SipServer {
  public final Map<String, String> settings = new HashMap<String, String>();
  public final List<String> log = java.util.Collections.synchronizedList(new ArrayList<String>());
  final Map<String, Conn> registered = new ConcurrentHashMap<String, Conn>();
  final List<ServerSocket> servers = new ArrayList<ServerSocket>();
  DatagramSocket rtp;
  volatile boolean stopped = false;
  String nonce = Long.toHexString(System.nanoTime());

  public SipServer(String... args) {
    String[][] defaults = {{"tlsPort", "5061"}, {"tcpPort", "5060"}, {"controlPort", "0"}, {"users", "alice:secret"}, {"realm", "quarivia.test"},
        {"reject", "486"}, {"framed", "0"}, {"obfuscation", "0"}, {"keystore", "sipserver.p12"}, {"sendKey", "51"}, {"host", "127.0.0.1"},
        {"rtpPort", "0"}, {"ringTime", "300"}};
    for (String[] d : defaults) settings.put(d[0], d[1]);
    for (String a : args) if (a.indexOf('=') > 0) settings.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
  }

  int num(String name) { return Integer.parseInt(settings.get(name)); }

  public static void main(String[] args) throws Exception {
    SipServer s = new SipServer(args);
    s.start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null;) System.out.println(s.command(line));
    while (true) Thread.sleep(60000);
  }

  void note(String s) {
    log.add(s);
    System.out.println(s);
    System.out.flush();
  }

  /** The listening ports, in the order TLS, TCP, RTP. */
  public int[] start() throws Exception {
    InetAddress host = InetAddress.getByName(settings.get("host"));
    rtp = new DatagramSocket(new InetSocketAddress(host, num("rtpPort")));
    thread(() -> echoRtp());
    ServerSocket tls = tlsContext().getServerSocketFactory().createServerSocket(num("tlsPort"), 20, host);
    ServerSocket tcp = new ServerSocket(num("tcpPort"), 20, host);
    servers.add(tls);
    servers.add(tcp);
    for (ServerSocket ss : new ArrayList<ServerSocket>(servers)) thread(() -> accept(ss));
    if (num("controlPort") > 0) {
      ServerSocket control = new ServerSocket(num("controlPort"), 5, host);
      servers.add(control);
      thread(() -> control(control));
    }
    note("LISTENING tls=" + tls.getLocalPort() + " tcp=" + tcp.getLocalPort() + " rtp=" + rtp.getLocalPort());
    return new int[] {tls.getLocalPort(), tcp.getLocalPort(), rtp.getLocalPort()};
  }

  public void stop() {
    stopped = true;
    for (ServerSocket s : servers) try { s.close(); } catch (Exception e) { }
    for (Conn c : registered.values()) try { c.socket.close(); } catch (Exception e) { }
    rtp.close();
  }

  static void thread(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  SSLContext tlsContext() throws Exception {
    File ks = new File(settings.get("keystore"));
    if (!ks.isFile()) {
      String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
      new ProcessBuilder(keytool, "-genkeypair", "-alias", "sip", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
          "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
    }
    KeyStore k = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(ks)) { k.load(in, "changeit".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(k, "changeit".toCharArray());
    SSLContext c = SSLContext.getInstance("TLS");
    c.init(kmf.getKeyManagers(), null, null);
    return c;
  }

  void accept(ServerSocket ss) {
    while (!stopped) {
      try {
        Socket s = ss.accept();
        thread(new Conn(s));
      } catch (Exception e) { if (!stopped) note("ACCEPT-ERROR " + e); }
    }
  }

  void control(ServerSocket ss) {
    while (!stopped) {
      try (Socket s = ss.accept()) {
        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        s.getOutputStream().write((command(line) + "\n").getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) { if (!stopped) note("CONTROL-ERROR " + e); }
    }
  }

  void echoRtp() {
    byte[] buf = new byte[4000];
    while (!stopped) {
      try {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        rtp.receive(p);
        rtp.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
      } catch (Exception e) { if (!stopped) note("RTP-ERROR " + e); }
    }
  }

  /** "msg USER TEXT": a MESSAGE to the registered user. */
  public String command(String line) {
    String[] p = line.trim().split(" ", 3);
    if (p.length == 3 && p[0].equals("msg")) {
      Conn c = registered.get(p[1]);
      if (c == null) return "NOT-REGISTERED " + p[1];
      String body = p[2];
      c.send("MESSAGE sip:" + p[1] + "@" + settings.get("realm") + " SIP/2.0\r\nVia: SIP/2.0/TLS 127.0.0.1;branch=z9hG4bK" + System.nanoTime()
          + "\r\nFrom: <sip:server@" + settings.get("realm") + ">;tag=s" + System.nanoTime() + "\r\nTo: <sip:" + p[1] + "@" + settings.get("realm")
          + ">\r\nCall-ID: m" + System.nanoTime() + "\r\nCSeq: 1 MESSAGE\r\nContent-Type: text/plain\r\nContent-Length: "
          + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
      return "SENT " + p[1];
    }
    return "UNKNOWN " + line;
  }

  static String header(String msg, String name) {
    for (String l : msg.split("\r\n")) {
      int c = l.indexOf(':');
      if (l.isEmpty()) break;
      if (c > 0 && l.substring(0, c).trim().equalsIgnoreCase(name)) return l.substring(c + 1).trim();
    }
    return "";
  }

  static String param(String h, String name) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("[\\s,]" + name + "=\"?([^\",]*)\"?").matcher(" " + h);
    return m.find() ? m.group(1) : "";
  }

  static String md5(String s) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  /** The keyed separator's first byte and keys, as the client's defaults (headerMarker, headerKey1..4). */
  static final byte[] SEP_KEYS = {46, 0x15, 0x2A, 0x33, 0x4C};

  static boolean keyedSeparator(byte[] b, int i) {
    if (i + 6 > b.length || b[i] != SEP_KEYS[0]) return false;
    for (int k = 1; k < 5; k++) if (b[i + 1 + k] != (byte) (b[i + 1] ^ SEP_KEYS[k])) return false;
    return true;
  }

  static String branch(String msg) {
    return param(header(msg, "Via").replace(';', ','), "branch");
  }

  static String user(String h) {
    String u = h.replaceAll(".*<sips?:", "").replaceAll("^sips?:", "");
    return u.replaceAll("[@>;].*", "");
  }

  /** One client connection. */
  class Conn implements Runnable {
    Socket socket;
    OutputStream out;
    boolean challenged = false, keyed = false;
    /** The INVITEs still ringing, by Call-ID. */
    final Map<String, String> ringing = new ConcurrentHashMap<String, String>();
    byte receiveKey = 0, sendKey = 0;
    ByteArrayOutputStream pending = new ByteArrayOutputStream();

    Conn(Socket s) { socket = s; }

    public void run() {
      try {
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[20000];
        for (int n; (n = in.read(buf)) > 0;) {
          if (num("framed") > 0) framedChunk(buf, n);
          else {
            pending.write(buf, 0, n);
            for (String m; (m = nextMessage()) != null;) handle(m);
          }
        }
      } catch (Exception e) { if (!stopped) note("CONNECTION-END " + e); }
    }

    /** One message of Content-Length framing off the pending bytes, or null. */
    String nextMessage() {
      String s = new String(pending.toByteArray(), StandardCharsets.ISO_8859_1);
      int end = s.indexOf("\r\n\r\n");
      if (end < 0) return null;
      int len = Integer.parseInt(("0" + header(s.substring(0, end + 2), "Content-Length")).trim());
      if (s.length() < end + 4 + len) return null;
      byte[] all = pending.toByteArray();
      pending.reset();
      pending.write(all, end + 4 + len, all.length - end - 4 - len);
      return new String(all, 0, end + 4 + len, StandardCharsets.UTF_8);
    }

    void framedChunk(byte[] b, int n) throws Exception {
      if (n == 16 && b[1] == 1 && b[2] == 2 && (b[3] == 1 || b[3] == 3)) {
        int sum = 0;
        for (int i = 0; i < 15; i++) sum += b[i];
        if ((byte) sum == b[15]) {
          if (receiveKey == 0) {
            receiveKey = b[3] == 3 ? (byte) (b[0] + 7) : b[0];
            sendKey = (byte) num("sendKey");
            byte[] h = new byte[16];
            h[0] = sendKey; h[1] = 1; h[2] = 2; h[3] = 1;
            int s2 = 0;
            for (int i = 4; i < 15; i++) h[i] = (byte) (65 + i);
            for (int i = 0; i < 15; i++) s2 += h[i];
            h[15] = (byte) s2;
            synchronized (this) { out.write(h); out.flush(); }
            Thread.sleep(50);
            note("HANDSHAKE key=" + receiveKey);
          }
          return;
        }
      }
      for (int i = 0; i < n && receiveKey != 0; i++) b[i] ^= receiveKey;
      pending.write(b, 0, n);
      byte[] all = pending.toByteArray();
      int start = -1, i = 0;
      while (i + 4 <= all.length) {
        int sep = all[i] == 'D' && all[i + 1] == 'a' && all[i + 2] == '6' && all[i + 3] == 'A' ? 4 : keyedSeparator(all, i) ? 6 : 0;
        if (sep > 0) {
          keyed = sep == 6;
          if (start >= 0 && i - start > 1) segment(all, start, i - start);
          start = i + sep;
          i += sep;
        } else i++;
      }
      pending.reset();
      if (start >= 0 && start < all.length) pending.write(all, start, all.length - start);
      else if (start < 0) pending.write(all, 0, all.length);
    }

    void segment(byte[] b, int off, int len) throws Exception {
      boolean binary = b[off] == 'g';
      if (binary) { off++; len--; }
      byte[] p = new byte[len];
      System.arraycopy(b, off, p, 0, len);
      if (len >= 4 && p[0] == 1 && ((p[1] & 0xFF) << 8 | (p[2] & 0xFF)) == len - 4) {
        int sum = 0;
        for (int i = 0; i < len - 4; i++) sum += p[3 + i];
        if ((byte) sum != p[len - 1]) { note("BAD-FRAME"); return; }
        byte[] q = new byte[len - 4];
        System.arraycopy(p, 3, q, 0, q.length);
        p = q;
      }
      if (binary) {
        for (byte[] part : split(p)) sendFrame(part, true);
        return;
      }
      for (String m : new String(p, StandardCharsets.UTF_8).split("\u0002\u001e")) if (m.trim().length() > 0) handle(m);
    }

    /** The packets the client's tunnel queue joined with 0x02 0x1E. */
    List<byte[]> split(byte[] p) {
      List<byte[]> parts = new ArrayList<byte[]>();
      int start = 0;
      for (int i = 0; i + 1 < p.length; i++) {
        if (p[i] == 2 && p[i + 1] == 0x1e) {
          parts.add(java.util.Arrays.copyOfRange(p, start, i));
          start = i + 2;
        }
      }
      parts.add(java.util.Arrays.copyOfRange(p, start, p.length));
      return parts;
    }

    void separator(ByteArrayOutputStream f) {
      if (!keyed) {
        f.writeBytes("Da6A".getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      int r = 1 + (int) (Math.random() * 126);
      f.write(SEP_KEYS[0]);
      f.write(r);
      for (int k = 1; k < 5; k++) f.write(r ^ SEP_KEYS[k]);
    }

    void sendFrame(byte[] payload, boolean binary) {
      ByteArrayOutputStream f = new ByteArrayOutputStream();
      separator(f);
      if (binary) f.write('g');
      int sum = 0;
      f.write(1); f.write(payload.length >> 8); f.write(payload.length);
      for (byte x : payload) sum += x;
      f.writeBytes(payload);
      f.write(sum);
      separator(f);
      byte[] w = f.toByteArray();
      for (int i = 0; i < w.length && sendKey != 0; i++) w[i] ^= sendKey;
      try { synchronized (this) { out.write(w); out.flush(); } } catch (Exception e) { note("SEND-ERROR " + e); }
    }

    void send(String msg) {
      byte[] b = msg.getBytes(StandardCharsets.UTF_8);
      if (num("framed") > 0) { sendFrame(b, false); return; }
      try { synchronized (this) { out.write(b); out.flush(); } } catch (Exception e) { note("SEND-ERROR " + e); }
    }

    void reply(String req, int code, String reason, String extra, String body) {
      String to = header(req, "To");
      if (!to.contains(";tag=")) to += ";tag=srv" + Integer.toHexString(to.hashCode());
      send("SIP/2.0 " + code + " " + reason + "\r\nVia: " + header(req, "Via") + "\r\nFrom: " + header(req, "From") + "\r\nTo: " + to
          + "\r\nCall-ID: " + header(req, "Call-ID") + "\r\nCSeq: " + header(req, "CSeq") + "\r\n" + extra
          + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
    }

    void handle(String msg) throws Exception {
      String first = msg.substring(0, msg.indexOf("\r\n"));
      if (first.startsWith("SIP/2.0")) { note("RESPONSE " + first); return; }
      String method = first.split(" ")[0];
      String body = msg.substring(msg.indexOf("\r\n\r\n") + 4);
      note("REQUEST " + first + (header(msg, "Authorization").length() > 0 ? " (authorized)" : "") + (method.equals("MESSAGE") ? " TEXT " + body : "")
          + (method.matches("INVITE|CANCEL|ACK") ? " CSEQ " + header(msg, "CSeq").split(" ")[0] + " BRANCH " + branch(msg) : ""));
      String from = user(header(msg, "From"));
      if (method.equals("REGISTER")) {
        String auth = header(msg, "Authorization");
        if (auth.isEmpty()) {
          reply(msg, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + settings.get("realm") + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5\r\n", "");
          return;
        }
        if (!authorized(auth, "REGISTER")) { reply(msg, 403, "Forbidden", "", ""); note("REGISTER-REFUSED " + from); return; }
        if (header(msg, "Expires").equals("0")) registered.remove(from);
        else registered.put(from, this);
        reply(msg, 200, "OK", "Expires: " + ("0".equals(header(msg, "Expires")) ? "0" : "300") + "\r\n", "");
      } else if (method.equals("CANCEL")) {
        String invite = ringing.get(header(msg, "Call-ID"));
        if (invite == null || !header(invite, "CSeq").split(" ")[0].equals(header(msg, "CSeq").split(" ")[0]) || !branch(invite).equals(branch(msg))) {
          reply(msg, 481, "Call/Transaction Does Not Exist", "", "");
          return;
        }
        ringing.remove(header(msg, "Call-ID"));
        reply(msg, 200, "OK", "", "");
        reply(invite, 487, "Request Terminated", "", "");
        note("CANCELLED " + header(msg, "Call-ID") + " 487");
      } else if (method.equals("MESSAGE") || method.equals("BYE") || method.equals("OPTIONS")) {
        reply(msg, 200, "OK", "", "");
      } else if (method.equals("INVITE")) {
        String number = user(first.split(" ")[1]);
        if (number.startsWith(settings.get("reject"))) { reply(msg, 486, "Busy Here", "", ""); return; }
        reply(msg, 100, "Trying", "", "");
        reply(msg, 180, "Ringing", "", "");
        ringing.put(header(msg, "Call-ID"), msg);
        thread(() -> {
          try { Thread.sleep(num("ringTime")); } catch (InterruptedException e) { return; }
          if (ringing.remove(header(msg, "Call-ID")) != null) {
            reply(msg, 200, "OK", "Contact: <sip:" + number + "@127.0.0.1>\r\nContent-Type: application/sdp\r\n", answer(body));
          }
        });
      } else if (!method.equals("ACK")) reply(msg, 405, "Method Not Allowed", "", "");
    }

    boolean authorized(String auth, String method) throws Exception {
      String u = param(auth, "username"), pass = null;
      for (String up : settings.get("users").split(",")) if (up.startsWith(u + ":")) pass = up.substring(u.length() + 1);
      if (pass == null || !param(auth, "nonce").equals(nonce)) return false;
      String ha1 = md5(u + ":" + param(auth, "realm") + ":" + pass), ha2 = md5(method + ":" + param(auth, "uri"));
      String expect = param(auth, "qop").isEmpty() ? md5(ha1 + ":" + nonce + ":" + ha2)
          : md5(ha1 + ":" + nonce + ":" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":" + param(auth, "qop") + ":" + ha2);
      return expect.equals(param(auth, "response"));
    }

    /** The SDP answer: the first offered audio payload, at the echo socket. */
    String answer(String offer) {
      String pt = "0", map = "";
      for (String l : offer.split("\r\n")) {
        if (l.startsWith("m=audio")) pt = l.split(" ")[3];
      }
      for (String l : offer.split("\r\n")) if (l.startsWith("a=rtpmap:" + pt + " ") || l.startsWith("a=fmtp:" + pt + " ")) map += l + "\r\n";
      String video = "";
      for (String l : offer.split("\r\n")) {
        if (l.startsWith("m=video")) video = "m=video " + rtp.getLocalPort() + " RTP/AVP " + l.split(" ")[3] + "\r\n";
        else if (!video.isEmpty() && (l.startsWith("a=rtpmap:") || l.startsWith("a=fmtp:"))) video += l + "\r\n";
      }
      return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=stand-in\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP " + pt + "\r\n" + map + video;
    }
  }
}
