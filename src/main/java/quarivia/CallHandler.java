package quarivia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account's SIP side: registration, chat messages and the calls (CallHandler2), over the
 * TlsThread connection to the server. Transport 1 is SIP over TCP, 2 SIP over TLS, 4 and 5 the
 * framed transports (5 through an HTTPS proxy).
 */
public class CallHandler {
  public PhoneCore phone;
  public volatile boolean active = false;
  public TlsThread tls = null;
  public final List<CallHandler2> calls = new ArrayList<CallHandler2>();
  String localTag = newId();
  String registerCallId = newId() + "@quarivia";
  int cseq = 1;
  int registerExpires = 300;
  Thread reRegister = null;
  /** Set by preInit: the server has an address to register at. */
  volatile boolean serverKnown = false;
  /** The requests waiting for a final answer, by Call-ID and CSeq number. */
  final Map<String, Request> pending = new ConcurrentHashMap<String, Request>();

  static class Request {
    String method, uri, to, callId, fromTag, toTag = "", body, contentType, auth = "", branch = "";
    int cseq, authTries = 0;
    CallHandler2 call;
  }

  public CallHandler(PhoneCore phone) {
    this.phone = phone;
  }

  static String newId() {
    return Long.toHexString(Double.doubleToLongBits(Math.random()) ^ System.nanoTime());
  }

  /** Connects to the server named by the settings and registers. */
  public void start() {
    active = true;
    connect();
    register(phone.registerExpires);
    reRegister = new Thread("reregister") {
      public void run() {
        PhoneCore.registerThread("reregister");
        while (active && !phone.terminated) {
          PhoneCore.sleep(1000);
          if (active && phone.registered && PhoneCore.now() - phone.lastRegisterTime > registerExpires * 800L) {
            register(registerExpires);
          } else if (active && !phone.registered && phone.registering && PhoneCore.now() - phone.lastRegisterTime > 5000L) {
            phone.log(3, "WARNING,no answer to the register, trying again");
            register(registerExpires);
          }
        }
      }
    };
    reRegister.setDaemon(true);
    reRegister.start();
  }

  void connect() {
    if (phone.transport == 1) phone.sslContext = PlainTransport.context();
    tls = new TlsThread(this);
  }

  /** Ends the calls, unregisters and closes the connection. */
  public void stop() {
    if (!active) return;
    for (CallHandler2 c : new ArrayList<CallHandler2>(calls)) c.hangup();
    if (phone.registered) {
      register(0);
      for (int i = 0; i < 20 && phone.registered; i++) PhoneCore.sleep(50);
    }
    active = false;
    phone.registered = false;
    phone.online = false;
    if (tls != null) tls.shutdown();
  }

  public void restartSipStack(boolean force) {
    phone.log(2, "EVENT,restarting the sip stack");
    if (tls != null) tls.shutdown();
    phone.registered = false;
    connect();
    register(phone.registerExpires);
  }

  public void restart(int reason, CallHandler2 ep, int line, String param, String why) {
    phone.log(5, "EVENT,sip restart: " + why);
    register(registerExpires);
  }

  /**
   * Before the start: a server name is looked up, first the SRV record of the domain (_sips._tcp.
   * for TLS, else _sip._tcp.) whose target and port are taken, else the A record of the name.
   * serverKnown tells whether there is an address to register at.
   */
  public void preInit() {
    String name = phone.serverAddress.length() > 0 ? phone.serverAddress : phone.serverDomain;
    serverKnown = name.length() > 0;
    if (serverKnown && !phone.isIpAddress(name)) {
      String srv = lookup(MAsyncTask.TASK_DNSLOOKUP_SRV, (phone.transport == 2 ? "_sips._tcp." : "_sip._tcp.") + phone.serverDomain, 0);
      if (!phone.isValidAddress(srv) && phone.transport == 2) {
        srv = lookup(MAsyncTask.TASK_DNSLOOKUP_SRV, "_sip._tcp." + phone.serverDomain, 0);
      }
      if (phone.isValidAddress(srv)) {
        name = phone.getHostPart(srv);
        phone.serverPort = phone.getPortPart(srv, phone.serverPort);
        phone.account.serverport = phone.serverPort;
      }
      String a = lookup(MAsyncTask.TASK_DNSLOOKUP_A, name, phone.serverPort);
      serverKnown = phone.isValidAddress(a);
      if (!serverKnown) {
        phone.log(1, "ERROR,server name not found: " + name);
        phone.sendNotification("STATUS,DNSERROR," + name);
        return;
      }
      phone.account.serveraddr = a;
      phone.addressCache.put(name.toLowerCase(Locale.ROOT), phone.formatAddress(a, phone.serverPort));
    }
    phone.log(5, "EVENT,sip preinit, server " + phone.formatAddress(phone.account.serveraddr, phone.account.serverport));
  }

  /** The first answer of a DNS lookup task, "-" for none. */
  String lookup(int task, String name, int port) {
    MAsyncTask t = new MAsyncTask(phone, task, name, "forced", port);
    try { t.join(20000); } catch (InterruptedException e) { return "-"; }
    return phone.firstToken(t.lastAnswer, ",", true);
  }

  public void handleEvent(int event, CallHandler2 ep, int line, String a, String b) {
    phone.log(5, "EVENT,sip event " + PhoneCore.intToStr(event));
    if (event == 27) phone.sendNotification("EVENT,CONTACTS," + phone.existingContacts);
  }

  // ---- sending ----

  String domain() { return phone.serverDomain; }
  String transportName() { return phone.transport == 1 ? "TCP" : "TLS"; }
  /** This side's address on the connection to the server. */
  String localAddress() {
    String ip = "127.0.0.1";
    try {
      if (tls != null && tls.sslSocket != null && tls.sslSocket.getLocalAddress() != null) ip = tls.sslSocket.getLocalAddress().getHostAddress();
    } catch (Throwable e) { }
    return phone.formatAddress(ip, tls != null && tls.localPort > 0 ? tls.localPort : 5060);
  }
  String uriOf(String to) {
    if (to.startsWith("sip:") || to.startsWith("sips:")) return to;
    return "sip:" + (to.indexOf('@') < 0 ? to + "@" + domain() : to);
  }

  public void register(int expires) {
    registerExpires = expires > 0 ? expires : registerExpires;
    if (expires > 0 && phone.registered && phone.dnsServer.length() > 0 && !phone.isIpAddress(phone.serverAddress))
      new MAsyncTask(phone, MAsyncTask.TASK_DNSLOOKUP_G, phone.serverAddress, "a", phone.serverPort);
    phone.registering = expires > 0;
    phone.lastRegisterTime = PhoneCore.now();
    Request r = new Request();
    r.method = "REGISTER";
    r.uri = "sip:" + domain();
    r.to = "sip:" + phone.username + "@" + domain();
    r.callId = registerCallId;
    r.fromTag = localTag;
    r.body = "";
    r.contentType = "Expires: " + PhoneCore.intToStr(expires);
    send(r);
  }

  /** A MESSAGE with the text to the recipient. */
  public boolean sendChat(int mode, CallHandler2 ep, int line, String to, String text) {
    Request r = new Request();
    r.method = "MESSAGE";
    r.uri = uriOf(to.trim());
    r.to = r.uri;
    r.callId = newId() + "@quarivia";
    r.fromTag = newId();
    r.body = text;
    r.contentType = "Content-Type: text/plain;charset=UTF-8";
    phone.log(5, "EVENT,chat to " + r.uri);
    return send(r);
  }

  boolean send(Request r) {
    if (!r.method.equals("CANCEL")) {
      r.cseq = cseq++;
      r.branch = "z9hG4bK" + newId();
    }
    pending.put(r.callId + " " + r.cseq + " " + r.method, r);
    String via = "SIP/2.0/" + transportName() + " " + localAddress() + ";branch=" + r.branch + ";rport";
    String contact = "<sip:" + phone.username + "@" + localAddress() + ";transport=" + transportName().toLowerCase(Locale.ROOT) + ">";
    String msg = r.method + " " + r.uri + " SIP/2.0\r\nVia: " + via + "\r\nMax-Forwards: 70\r\n"
        + "From: \"" + phone.displayName + "\" <sip:" + phone.username + "@" + domain() + ">;tag=" + r.fromTag + "\r\n"
        + "To: <" + r.to + ">" + (r.toTag.length() > 0 ? ";tag=" + r.toTag : "") + "\r\n"
        + "Call-ID: " + r.callId + "\r\nCSeq: " + PhoneCore.intToStr(r.cseq) + " " + r.method + "\r\n"
        + "Contact: " + contact + "\r\n" + (r.auth.length() > 0 ? r.auth + "\r\n" : "")
        + (r.contentType.length() > 0 ? r.contentType + "\r\n" : "") + "User-Agent: " + phone.getAppTitle() + "\r\n";
    return sendText(msg, r.body);
  }

  /** Sends a message with its body; the framed transports go through the tunnel queue. */
  synchronized boolean sendText(String head, String body) {
    byte[] b = PhoneCore.toBytes(body == null ? "" : body);
    byte[] data = PhoneCore.toBytes(head + "Content-Length: " + PhoneCore.intToStr(b.length) + "\r\n\r\n" + (body == null ? "" : body));
    phone.log(6, "EVENT,sip send\r\n" + PhoneCore.decode(data, 0, data.length));
    String host = phone.account.serveraddr;
    int port = phone.account.serverport;
    if ((phone.transport == 4 || phone.transport == 5) && phone.tunnelSender != null)
      return phone.tunnelSender.enqueue(new SendItem(null, 1, data, data.length));
    if (!tls.isAlive() && tls.getState() == Thread.State.NEW)
      return tls.initStartAndSend(host, port, data, data.length, null, true, 0);
    for (int i = 0; i < 100 && active; i++) {
      if (tls.send(host, port, data, data.length, null, true)) return true;
      PhoneCore.sleep(100);
    }
    phone.log(2, "ERROR,sip send failed");
    return false;
  }

  // ---- receiving ----

  /** A header's value (long or compact name), "" when absent. */
  static String header(String msg, String name) {
    String compact = name.equalsIgnoreCase("from") ? "f" : name.equalsIgnoreCase("to") ? "t" : name.equalsIgnoreCase("call-id") ? "i"
        : name.equalsIgnoreCase("via") ? "v" : name.equalsIgnoreCase("contact") ? "m" : name.equalsIgnoreCase("content-type") ? "c" : "";
    int end = msg.indexOf("\r\n\r\n");
    for (String line : (end < 0 ? msg : msg.substring(0, end)).split("\r\n")) {
      int c = line.indexOf(':');
      if (c < 1) continue;
      String n = line.substring(0, c).trim();
      if (n.equalsIgnoreCase(name) || n.equalsIgnoreCase(compact)) return line.substring(c + 1).trim();
    }
    return "";
  }

  static String body(String msg) {
    int end = msg.indexOf("\r\n\r\n");
    return end < 0 ? "" : msg.substring(end + 4);
  }

  static String tagOf(String h) {
    int i = h.indexOf(";tag=");
    return i < 0 ? "" : h.substring(i + 5).split(";")[0].trim();
  }

  /** The user part of a From or To value. */
  static String userOf(String h) {
    String u = h.indexOf('<') >= 0 ? h.substring(h.indexOf('<') + 1, Math.max(h.indexOf('>'), h.indexOf('<') + 1)) : h.split(";")[0];
    u = u.replaceFirst("^sips?:", "");
    return u.indexOf('@') >= 0 ? u.substring(0, u.indexOf('@')) : u;
  }

  public boolean handleSip(String addr, int port, byte[] data, int len, int localPort, int kind, Object a, Object b, TlsThread conn) {
    try {
      String all = PhoneCore.decode(data, 0, len);
      boolean handled = false;
      // the tunnel queue may join messages with 0x02 0x1E
      for (String msg : all.split("\u0002\u001e")) {
        if (msg.trim().length() < 1) continue;
        phone.log(6, "EVENT,sip received\r\n" + msg);
        handled |= msg.startsWith("SIP/2.0") ? handleResponse(msg) : handleRequest(msg);
      }
      return handled;
    } catch (Throwable e) { phone.logException(2, "handleSip", e); }
    return false;
  }

  boolean handleResponse(String msg) {
    int code = PhoneCore.parseInt(msg.substring(8, Math.min(11, msg.length())), 0);
    String[] cs = header(msg, "CSeq").split(" ");
    String key = header(msg, "Call-ID") + " " + cs[0] + " " + (cs.length > 1 ? cs[1] : "");
    Request r = pending.get(key);
    if (r == null) return false;
    if (code < 200) {
      if (r.call != null) r.call.provisional(code, msg);
      return true;
    }
    pending.remove(key);
    if ((code == 401 || code == 407) && r.authTries < 2) {
      String challenge = (code == 401 ? "WWW-Authenticate: " + header(msg, "WWW-Authenticate") : "Proxy-Authenticate: " + header(msg, "Proxy-Authenticate"));
      r.authTries++;
      r.auth = phone.digestAuthorization(challenge, r.uri, r.method, phone.authUsername, phone.password);
      send(r);
      return true;
    }
    if (r.method.equals("REGISTER")) {
      phone.registering = false;
      boolean unregister = r.contentType.equals("Expires: 0");
      phone.registered = code < 300 && !unregister;
      phone.online = code < 300;
      phone.tunnelReady = phone.registered && phone.tunnelSender != null;
      phone.lastRegisterTime = PhoneCore.now();
      phone.log(2, "EVENT,register " + (code < 300 ? (unregister ? "ended" : "ok") : "failed " + PhoneCore.intToStr(code)));
      phone.sendNotification("STATUS," + (phone.registered ? "REGISTERED" : "UNREGISTERED") + "," + PhoneCore.intToStr(code));
      if (phone.quarivia != null) phone.quarivia.repaint();
    } else if (r.method.equals("MESSAGE")) {
      phone.log(code < 300 ? 5 : 2, "EVENT,chat answer " + PhoneCore.intToStr(code));
      if (code >= 300) phone.sendNotification("CHAT,ERROR," + PhoneCore.intToStr(code));
    } else if (r.call != null) r.call.finalAnswer(r, code, msg);
    return true;
  }

  boolean handleRequest(String msg) {
    String method = msg.substring(0, Math.max(0, msg.indexOf(' ')));
    CallHandler2 call = findCall(header(msg, "Call-ID"));
    if (method.equals("ACK")) return true;
    if (method.equals("MESSAGE")) {
      String from = userOf(header(msg, "From"));
      String text = body(msg);
      reply(msg, 200, "OK");
      phone.log(5, "EVENT,chat from " + from);
      if (phone.chatFrame != null) phone.chatFrame.setIncomingMessageText(from, text);
      phone.sendNotification("CHAT," + from + "," + text);
    } else if (method.equals("BYE") || method.equals("CANCEL")) {
      reply(msg, call == null ? 481 : 200, call == null ? "Call Does Not Exist" : "OK");
      if (call != null) call.ended("remote " + method);
    } else if (method.equals("OPTIONS")) {
      reply(msg, 200, "OK");
    } else if (method.equals("INVITE") && call == null) {
      reply(msg, 486, "Busy Here");
    } else if (method.equals("INVITE")) {
      reply(msg, 200, "OK");
    } else {
      reply(msg, 405, "Method Not Allowed");
    }
    return true;
  }

  void reply(String req, int code, String reason) {
    String to = header(req, "To");
    if (tagOf(to).length() < 1) to += ";tag=" + localTag;
    sendText("SIP/2.0 " + PhoneCore.intToStr(code) + " " + reason + "\r\nVia: " + header(req, "Via") + "\r\nFrom: " + header(req, "From")
        + "\r\nTo: " + to + "\r\nCall-ID: " + header(req, "Call-ID") + "\r\nCSeq: " + header(req, "CSeq") + "\r\n", "");
  }

  // ---- calls ----

  CallHandler2 findCall(String callId) {
    synchronized (calls) {
      for (CallHandler2 c : calls) if (c.callId.equals(callId)) return c;
    }
    return null;
  }

  /** The call on that line; -1 the newest. */
  public CallHandler2 callOnLine(int line) {
    synchronized (calls) {
      for (int i = calls.size() - 1; i >= 0; i--) if (line < 0 || calls.get(i).line == line) return calls.get(i);
    }
    return null;
  }

  /** Starts a call: an INVITE with the SDP offer to the number at the server. */
  public CallHandler2 invite(int line, String number) {
    CallHandler2 c = new CallHandler2(this, line < 1 ? nextLine() : line, number);
    synchronized (calls) { calls.add(c); }
    phone.activeCalls = calls.size();
    Request r = new Request();
    r.method = "INVITE";
    r.uri = uriOf(number);
    r.to = r.uri;
    r.callId = c.callId;
    r.fromTag = c.localTag;
    r.body = c.offer();
    r.contentType = "Content-Type: application/sdp";
    r.call = c;
    c.invite = r;
    send(r);
    return c;
  }

  int nextLine() {
    int n = 1;
    synchronized (calls) {
      for (CallHandler2 c : calls) n = Math.max(n, c.line + 1);
    }
    return n;
  }

  /** ACK, BYE or CANCEL within the call's dialog; the CANCEL, and the ACK of a failed INVITE, take the INVITE's CSeq number and branch. */
  void sendInDialog(CallHandler2 c, String method) {
    Request r = new Request();
    r.method = method;
    r.uri = c.invite.uri;
    r.to = c.invite.to;
    r.toTag = method.equals("CANCEL") ? "" : c.remoteTag;
    r.callId = c.callId;
    r.fromTag = c.localTag;
    r.body = "";
    r.contentType = "";
    r.call = c;
    r.cseq = c.invite.cseq;
    r.branch = c.invite.branch;
    if (method.equals("ACK")) {
      sendText("ACK " + r.uri + " SIP/2.0\r\nVia: SIP/2.0/" + transportName() + " " + localAddress() + ";branch=" + (c.answerCode < 300 ? "z9hG4bK" + newId() : r.branch)
          + "\r\nMax-Forwards: 70\r\nFrom: <sip:" + phone.username + "@" + domain() + ">;tag=" + r.fromTag + "\r\nTo: <" + r.to + ">;tag=" + r.toTag
          + "\r\nCall-ID: " + r.callId + "\r\nCSeq: " + PhoneCore.intToStr(r.cseq) + " ACK\r\n" + (c.invite.auth.length() > 0 ? c.invite.auth + "\r\n" : ""), "");
    } else send(r);
  }

  void removeCall(CallHandler2 c) {
    synchronized (calls) { calls.remove(c); }
    phone.activeCalls = calls.size();
  }
}
