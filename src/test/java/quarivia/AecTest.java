/*
 * Checks the echo canceller on generated audio. echoReduction plays Gaussian noise as the far end
 * and feeds the canceller a microphone that carries a halved, 30 ms late copy of it, frame by
 * frame. It returns how many dB of echo energy remain removed once the canceller has had half the
 * run to adapt. The Java engine, with two block sizes, and the native engine must each reach 10
 * dB. The last case turns the echo part off and checks that the native engine still scales an
 * alternating ±8000 signal by the 0.5 factor passed to configure.
 */
package quarivia;

import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

public class AecTest {
  /** Far-end noise played, and a microphone that hears it 30 ms later at half level: dB of echo removed in the second half. */
  static double echoReduction(int engine, int rate, int blockSize) throws Exception {
    PhoneCore core = new PhoneCore();
    core.aecEngine = engine;
    core.aecBlockSize = blockSize;
    core.logLevel = 1;
    AEC aec = new AEC(null, core, "call");
    // This is the byte size of 20 ms of 16-bit samples: 8000 / 50 * 2 = 320.
    int frame = rate / 50 * 2;
    aec.configure(0, 0, 0, 1, 0, 1.0f, rate, frame);
    aec.start();
    // The engine starts asynchronously, so the loop polls for up to 100 × 50 ms = 5 s.
    for (int i = 0; i < 100 && !aec.started; i++) Thread.sleep(50);
    assertTrue("started", aec.started);
    AudioPlayer player = new AudioPlayer(core);
    Random r = new Random(1);
    // At 8000 Hz the delay is 240 samples. far is made that much longer so that n + delay stays in
    // range.
    int delay = rate * 30 / 1000, frames = 500;
    short[] far = new short[frames * frame / 2 + delay];
    for (int i = 0; i < far.length; i++) far[i] = (short) (r.nextGaussian() * 3000);
    double in = 0, out = 0;
    for (int f = 0; f < frames; f++) {
      byte[] play = new byte[frame], mic = new byte[frame];
      for (int i = 0; i < frame / 2; i++) {
        int n = f * frame / 2 + i;
        // The speaker gets sample n + delay while the microphone hears sample n. The microphone
        // therefore hears what was played 240 samples earlier.
        ByteUtils.writeShort(far[n + delay], play, 2 * i, false);
        ByteUtils.writeShort((short) (far[n] / 2), mic, 2 * i, false);
      }
      aec.storeReceivedAudio(play, frame, player);
      int got = aec.processRecordedAudio(mic, frame);
      // The first 250 frames let the filter converge, and only the second half is measured.
      if (f < frames / 2) continue;
      for (int i = 0; i < frame / 2; i++) in += Math.pow(far[f * frame / 2 + i] / 2.0, 2);
      // processRecordedAudio works in place, so mic now holds the residue, and got gives its byte
      // count.
      for (int i = 0; i < got / 2; i++) out += Math.pow(ByteUtils.readShort(mic, 2 * i, false), 2);
    }
    aec.stopEngine();
    // Math.max(out, 1) avoids a division by zero. A 10 dB result means ten times less energy.
    return 10 * Math.log10(in / Math.max(out, 1));
  }

  @Test
  public void javaEngineRemovesTheEcho() throws Exception {
    assertTrue(echoReduction(0, 8000, 1920) >= 10);
    assertTrue("a longer filter", echoReduction(0, 8000, 3840) >= 10);
  }

  @Test
  public void nativeEngineRemovesTheEcho() throws Exception {
    assertTrue(echoReduction(1, 8000, 1920) >= 10);
  }

  @Test
  public void nativeEngineWithoutEchoLevelKeepsItsVolumeProcessing() throws Exception {
    PhoneCore core = new PhoneCore();
    core.aecEngine = 1;
    core.logLevel = 1;
    AEC aec = new AEC(null, core, "call");
    aec.configure(0, 0, 0, 0, 0, 0.5f, 8000, 320);
    aec.start();
    for (int i = 0; i < 100 && !aec.started; i++) Thread.sleep(50);
    byte[] mic = new byte[320];
    for (int f = 0; f < 10; f++) {
      for (int i = 0; i < 160; i++) ByteUtils.writeShort((short) (i % 2 == 0 ? 8000 : -8000), mic, 2 * i, false);
      assertEquals(320, aec.processRecordedAudio(mic, 320));
    }
    aec.stopEngine();
    // Byte 100 is sample 50, an even sample that was written as +8000. A tolerance of 400 is
    // allowed.
    assertEquals(4000, Math.abs(ByteUtils.readShort(mic, 100, false)), 400);
  }
}
