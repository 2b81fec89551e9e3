package quarivia;

/**
 * The signalling connection seen as a tunnel: TunnelSender and the media endpoints hand it
 * packets, which go out framed (SockData) on the TlsThread of the account.
 */
public class Connection {
  PhoneCore phone;
  public volatile boolean quiet = false;
  public int sendQuality = 2;
  public int sendState = 0;
  public int tier = 0;
  public int lossLevel = 0;

  public Connection(PhoneCore phone) {
    this.phone = phone;
  }

  TlsThread tls() { return phone.callHandler == null ? null : phone.callHandler.tls; }

  /** The bytes to send of data[0..length); nothing is added here. */
  public int fillBuffer(byte[] data, int length, int offset) { return length; }

  public boolean isWritable() {
    TlsThread t = tls();
    return t != null && t.isReady();
  }

  public int maxSize() { return phone.maxPacketSize; }

  /** One frame now: type 5 (RTP) is marked as binary, anything else is SIP text. */
  public boolean sendPacket(Engine engine, int type, byte[] data, int length) {
    TlsThread t = tls();
    if (t == null) return false;
    CallHandler2 ep = engine instanceof CallHandler2 ? (CallHandler2) engine : null;
    String host = phone.account.serveraddr;
    int port = phone.account.serverport;
    SockData frame = new SockData(phone, host, port, data, length, ep, type == 5);
    if (t.getState() == Thread.State.NEW) return t.initStartAndSend(host, port, frame.buffer, frame.length, ep, type != 5, 0);
    for (int i = 0; i < 100 && !phone.terminated; i++) {
      if (t.send(host, port, frame.buffer, frame.length, ep, type != 5)) return true;
      if (type == 5) return false;
      quiet = true;
      PhoneCore.sleep(100);
    }
    return false;
  }
}
