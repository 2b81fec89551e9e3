/*
 * Checks that DtmfTone's key "5" yields its row and column frequencies after a quiet gap, and that
 * an unknown key falls back to the pound key's pair.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;

public class DtmfToneTest {
  @Test
  public void keyGivesItsTwoFrequenciesBetweenGaps() {
    // 1920 samples at 8000 Hz is 240 ms. Samples 360 to 1560 are judged as the tone, and the first
    // 300 must hold under a thousandth of its 770 Hz power.
    short[] s = new DtmfTone(new PhoneCore(), "5").generate(8000, 16);
    assertEquals(1920, s.length);
    byte[] pcm = new byte[s.length * 2];
    // Signal reads 16-bit little-endian PCM, so the shorts are written out that way.
    for (int i = 0; i < s.length; i++) ByteUtils.writeShort(s[i], pcm, 2 * i, false);
    assertEquals(770.0, Signal.strongest(pcm, 360, 1560, 8000, 697, 770, 852, 941), 0);
    assertEquals(1336.0, Signal.strongest(pcm, 360, 1560, 8000, 1209, 1336, 1477, 1633), 0);
    assertTrue(Signal.power(pcm, 0, 300, 770, 8000) < Signal.power(pcm, 360, 1560, 770, 8000) / 1000);
  }

  @Test
  public void unknownSymbolIsPound() {
    DtmfTone t = new DtmfTone(new PhoneCore(), "x");
    assertEquals(941.0, t.getLowFreq(), 0);
    assertEquals(1477.0, t.getHighFreq(), 0);
  }
}
