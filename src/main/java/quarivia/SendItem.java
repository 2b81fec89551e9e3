package quarivia;

/** One packet waiting in a send queue (TunnelSender, SockSender); the data is copied. */
public class SendItem {
  public Engine engine;
  public int type;
  public int kind;
  public byte[] data;
  public int length;
  public long timestamp;
  public long time;

  public SendItem(Engine engine, int type, byte[] data, int length) {
    this.engine = engine;
    this.type = type;
    this.kind = type;
    if (data != null) {
      this.data = new byte[Math.max(length, 0)];
      System.arraycopy(data, 0, this.data, 0, this.data.length);
    }
    this.length = length;
    this.timestamp = PhoneCore.now();
    this.time = this.timestamp;
  }
}
