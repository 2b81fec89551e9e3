package quarivia;

import java.io.File;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Records 16-bit little-endian mono PCM from the sound card. Where no input line opens (or the
 * audioDevice setting is "file"), a device stand-in reads the WAV file named by the micFile
 * setting at the pace of real time, and gives silence after its end.
 */
public class AudioRecorder {
  PhoneCore phone;
  TargetDataLine line = null;
  InputStream file = null;
  int rate = 8000;
  long nextFrameTime = 0;
  boolean closed = false;

  public AudioRecorder(PhoneCore phone) {
    this.phone = phone;
  }

  static byte[] wavHeader(int rate, long dataBytes) {
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    b.put(PhoneCore.toBytes("RIFF")).putInt((int) (36 + dataBytes)).put(PhoneCore.toBytes("WAVEfmt "));
    b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
    b.put(PhoneCore.toBytes("data")).putInt((int) dataBytes);
    return b.array();
  }

  public boolean open(int sampleRate) {
    rate = sampleRate;
    AudioFormat f = new AudioFormat(sampleRate, 16, 1, true, false);
    if (!phone.audioDevice.equalsIgnoreCase("file")) {
      try {
        line = AudioSystem.getTargetDataLine(f);
        line.open(f);
        line.start();
        return true;
      } catch (Throwable e) {
        line = null;
        phone.log(4, "EVENT,no audio input line (" + e + "), reading " + phone.micFile);
      }
    }
    try {
      if (new File(phone.micFile).isFile())
        file = AudioSystem.getAudioInputStream(f, AudioSystem.getAudioInputStream(new File(phone.micFile)));
    } catch (Throwable e) { phone.logException(3, "AudioRecorder " + phone.micFile, e); }
    nextFrameTime = PhoneCore.now();
    return true;
  }

  /** Fills buf with len bytes of audio; -1 once closed. */
  public int read(byte[] buf, int len) {
    try {
      if (closed) return -1;
      if (line != null) return line.read(buf, 0, len);
      nextFrameTime += len * 1000L / (rate * 2);
      long wait = nextFrameTime - PhoneCore.now();
      if (wait > 0) PhoneCore.sleep(wait);
      int n = file == null ? -1 : file.readNBytes(buf, 0, len);
      for (int i = Math.max(n, 0); i < len; i++) buf[i] = 0;
      return closed ? -1 : len;
    } catch (Throwable e) { if (!closed) phone.logException(3, "AudioRecorder read", e); }
    return -1;
  }

  public void close(boolean flag) {
    closed = true;
    try {
      if (line != null) line.close();
      if (file != null) file.close();
    } catch (Throwable e) { phone.logException(4, "AudioRecorder close", e); }
  }
}
