package quarivia;

public class ByteUtils {
  /** A 16-bit sample at off; bigEndian false reads it little-endian. */
  public static short readShort(byte[] b, int off, boolean bigEndian) {
    if (bigEndian) return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
    return (short) ((b[off + 1] << 8) | (b[off] & 0xFF));
  }

  public static void writeShort(short v, byte[] b, int off, boolean bigEndian) {
    b[off + (bigEndian ? 0 : 1)] = (byte) (v >> 8);
    b[off + (bigEndian ? 1 : 0)] = (byte) v;
  }
}
