/*
 * Checks that each audio codec the program uses carries a 440 Hz tone through encoding and
 * decoding, and turns away input of the wrong size or shape. The codecs are Opus, GSM, G.722.1 and
 * both G.711 laws through CallHandler2. roundTrip drives any codec through the small Coder
 * interface, so each test only adapts its codec's own encode and decode signatures. opus() first
 * builds an encoder and decoder pair and warms it up. All tests use the core field; the Opus test
 * also checks its failure flag afterwards, and the webcam test checks the lister's results in it.
 */
package quarivia;

import static org.junit.Assert.*;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.junit.Test;

public class CodecTest {
  /**
   * JUnit makes a new instance for each test method, so every test gets its own fresh PhoneCore.
   */
  PhoneCore core = new PhoneCore();

  /** Encodes 1 s of a 440 Hz tone frame by frame and decodes it; the strongest of a few frequencies in the result. */
  interface Coder { int encode(byte[] pcm, int len, byte[] out); int decode(byte[] in, int len, byte[] pcm); }

  /**
   * The tone lasts one second, because its sample count equals the rate, and it is cut into whole
   * frames. For example, at 16000 Hz with 640-byte frames, 32000 bytes give 50 frames of 20 ms
   * each. Trailing bytes that don't fill a frame would be skipped.
   */
  static double roundTrip(Coder c, int rate, int frameBytes) {
    byte[] tone = Signal.tone(440, rate, rate, 12000);
    byte[] result = new byte[tone.length * 2];
    int outLen = 0;
    // pcm holds six frames, so a decoder that returns more than one frame is caught by the
    // assertEquals below instead of overrunning the buffer.
    byte[] frame = new byte[frameBytes], coded = new byte[4000], pcm = new byte[frameBytes * 6];
    for (int off = 0; off + frameBytes <= tone.length; off += frameBytes) {
      System.arraycopy(tone, off, frame, 0, frameBytes);
      int n = c.encode(frame, frameBytes, coded);
      // A positive length smaller than the frame shows the codec really compressed the frame; 0 is
      // the codecs' failure result.
      assertTrue("encoded " + n, n > 0 && n < frameBytes);
      int m = c.decode(coded, n, pcm);
      assertEquals(frameBytes, m);
      System.arraycopy(pcm, 0, result, outLen, m);
      outLen += m;
    }
    // from and to are sample indices, and outLen bytes are outLen/2 samples, so only the second
    // half of the decoded audio is judged. With 32000 bytes that is samples 8000 to 16000, which
    // leaves out any start-up transient of the codec.
    return Signal.strongest(result, outLen / 4, outLen / 2, rate, 300, 440, 660, 1000);
  }

  /**
   * Each loop polls up to 100 times, 50 ms apart (about 5 s), until encode and then decode return
   * a positive length. The test frame is 20 ms of silence: rate/50 samples at 2 bytes each, so 640
   * bytes at 16000 Hz. n keeps the last packet, which is what the decoder is warmed with; if it
   * never succeeds, the loops just end.
   */
  static Opus[] opus(PhoneCore core, int mode, int rate) throws Exception {
    Opus e = new Opus(), d = new Opus();
    e.init(core, true, mode);
    d.init(core, false, mode);
    byte[] out = new byte[1276];
    int n = 0;
    for (int i = 0; i < 100 && (n = e.encode(new byte[rate / 50 * 2], rate / 50 * 2, out)) < 1; i++) Thread.sleep(50);
    for (int i = 0; i < 100 && d.decode(out, n, new byte[4000], 0) < 1; i++) Thread.sleep(50);
    return new Opus[] {e, d};
  }

  @Test
  public void opusKeepsTheToneAndRefusesBrokenInput() throws Exception {
    Opus[] o = opus(core, 0, 16000);
    assertEquals(440.0, roundTrip(new Coder() {
      public int encode(byte[] p, int l, byte[] out) { return o[0].encode(p, l, out); }
      public int decode(byte[] in, int l, byte[] p) { return o[1].decode(in, l, p, 0); }
    }, 16000, 640), 0);
    assertFalse(core.opusFailed);
    // An empty packet and a two-byte packet of 0xFF must both decode to 0 bytes rather than throw.
    assertEquals(0, o[1].decode(new byte[40], 0, new byte[4000], 0));
    assertEquals(0, o[1].decode(new byte[] {(byte) 0xFF, (byte) 0xFF}, 2, new byte[4000], 0));
    o[0].destroy();
    o[1].destroy();
  }

  @Test
  public void gsmKeepsTheToneAndRefusesBrokenInput() {
    // At 8000 Hz a 320-byte frame is 160 samples, or 20 ms.
    GsmCodec e = new GsmCodec(core), d = new GsmCodec(core);
    assertEquals(440.0, roundTrip(new Coder() {
      public int encode(byte[] p, int l, byte[] out) { return e.encode(p, l, out); }
      public int decode(byte[] in, int l, byte[] p) { return d.decode(in, l, p); }
    }, 8000, 320), 0);
    // A frame that isn't the full 320 bytes is refused with 0 on both sides.
    assertEquals(0, e.encode(new byte[100], 100, new byte[40]));
    assertEquals(0, d.decode(new byte[10], 10, new byte[320]));
  }

  @Test
  public void g7221KeepsTheToneAndChecksItsUse() {
    G7221Codec e = new G7221Codec(core), d = new G7221Codec(core);
    // Encoding before init returns 0. The first init argument is 1 for the encoder and 0 for the
    // decoder; both get the same other two arguments.
    assertEquals(0, e.encode(new byte[640], 640, new byte[200]));
    assertTrue(e.init(1, 24000, 16000));
    assertTrue(d.init(0, 24000, 16000));
    assertEquals(440.0, roundTrip(new Coder() {
      public int encode(byte[] p, int l, byte[] out) { return e.encode(p, l, out); }
      public int decode(byte[] in, int l, byte[] p) { return d.decode(in, l, p); }
    }, 16000, 640), 0);
    // Each instance refuses wrong frame sizes and the direction it wasn't set up for: the encoder
    // won't decode and the decoder won't encode.
    assertEquals(0, e.encode(new byte[100], 100, new byte[200]));
    assertEquals(0, e.decode(new byte[60], 60, new byte[640]));
    assertEquals(0, d.encode(new byte[640], 640, new byte[200]));
    assertEquals(0, d.decode(new byte[61], 61, new byte[640]));
    assertTrue(e.destroy());
    assertTrue(d.destroy());
  }

  @Test
  public void g711BothLawsKeepTheTone() {
    CallHandler2 call = new CallHandler2(new CallHandler(core), 1, "x");
    // 0 and 8 are the static RTP payload types for μ-law and A-law, so one CallHandler2 is tested
    // under both laws.
    for (int pt : new int[] {0, 8}) {
      call.payload = pt;
      assertEquals(440.0, roundTrip(new Coder() {
        public int encode(byte[] p, int l, byte[] out) { return call.encode(p, l, out); }
        public int decode(byte[] in, int l, byte[] p) { return call.decode(in, 0, l, p); }
      }, 8000, 320), 0);
    }
    byte[] out = new byte[2];
    // Bytes 0xE8,3 read little-endian at offset 0 and bytes 3,0xE8 read big-endian at offset 2
    // give the same sample, which the message names as 1000. Both calls must therefore write the
    // same A-law byte.
    ALawEncoder.encodeBlock(new byte[] {(byte) 0xE8, 3, 3, (byte) 0xE8}, 0, out, 0, 1, true);
    ALawEncoder.encodeBlock(new byte[] {(byte) 0xE8, 3, 3, (byte) 0xE8}, 2, out, 1, 1, false);
    assertArrayEquals("1000 little- and big-endian", new byte[] {(byte) 0xFA, (byte) 0xFA}, out);
  }

  @Test
  public void webcamListerEndsWithNoWebcam() throws Exception {
    // The lister runs on its own thread; join waits at most 10 s. Without a camera the only name
    // recorded must be NoWebcamFound, and the failure flag must stay false.
    webcamlister w = new webcamlister(core);
    w.start();
    w.join(10000);
    assertFalse(core.webcamFailed);
    assertEquals("[NoWebcamFound]", core.webcamNames.toString());
  }
}
