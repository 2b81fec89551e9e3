package quarivia;

/** Test signals: tones in 16-bit little-endian PCM and the strength of one frequency in them. */
public class Signal {
  public static byte[] tone(double freq, int rate, int samples, int amplitude) {
    byte[] b = new byte[samples * 2];
    for (int i = 0; i < samples; i++) ByteUtils.writeShort((short) (amplitude * Math.sin(2 * Math.PI * freq * i / rate)), b, 2 * i, false);
    return b;
  }

  /** Goertzel power of freq in the samples [from, to) of the PCM. */
  public static double power(byte[] pcm, int from, int to, double freq, int rate) {
    double w = 2 * Math.PI * freq / rate, c = 2 * Math.cos(w), s1 = 0, s2 = 0;
    for (int i = from; i < to; i++) {
      double s = ByteUtils.readShort(pcm, 2 * i, false) + c * s1 - s2;
      s2 = s1;
      s1 = s;
    }
    return (s1 * s1 + s2 * s2 - c * s1 * s2) / Math.max(1, to - from);
  }

  /** The frequency among the candidates with the most power. */
  public static double strongest(byte[] pcm, int from, int to, int rate, double... candidates) {
    double best = 0, bestPower = -1;
    for (double f : candidates) {
      double p = power(pcm, from, to, f, rate);
      if (p > bestPower) { bestPower = p; best = f; }
    }
    return best;
  }
}
