package quarivia;

import java.io.RandomAccessFile;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays 16-bit little-endian mono PCM on the sound card. Where no output line opens (or the
 * audioDevice setting is "file"), a device stand-in writes the audio to the WAV file named by the
 * speakerFile setting.
 */
public class AudioPlayer {
  public PhoneCore phone;
  public Controller controller = new Controller();
  public long lastDropTime = 0;
  public long lastRestartTime = 0;
  public byte[] secondaryBuffer = null;
  SourceDataLine line = null;
  RandomAccessFile wav = null;
  int rate = 0;
  long written = 0;

  /** The output's state: 0 closed, 12 playing, 15 closed after use. */
  public static class Controller {
    public volatile int state = 0;
  }

  String file;

  public AudioPlayer(PhoneCore phone) {
    this(phone, phone.speakerFile);
  }

  /** A player whose stand-in device writes the given file. */
  public AudioPlayer(PhoneCore phone, String file) {
    this.phone = phone;
    this.file = file;
  }

  synchronized void open(int sampleRate) throws Exception {
    rate = sampleRate;
    AudioFormat f = new AudioFormat(sampleRate, 16, 1, true, false);
    if (!phone.audioDevice.equalsIgnoreCase("file")) {
      try {
        line = AudioSystem.getSourceDataLine(f);
        line.open(f, sampleRate / 5 * 2);
        line.start();
      } catch (Throwable e) {
        line = null;
        phone.log(4, "EVENT,no audio output line (" + e + "), writing " + file);
      }
    }
    if (line == null) {
      wav = new RandomAccessFile(file, "rw");
      wav.setLength(0);
      wav.write(AudioRecorder.wavHeader(sampleRate, 0));
    }
    phone.lastAudioStartTime = PhoneCore.now();
    lastRestartTime = PhoneCore.now();
    controller.state = 12;
  }

  public synchronized boolean play(byte[] data, int length, int codec, int sampleRate, int channels, long timestamp, int sequence) {
    try {
      if (controller.state == 15) return false;
      if (line == null && wav == null) open(sampleRate);
      if (line != null) line.write(data, 0, length);
      else {
        wav.write(data, 0, length);
        written += length;
      }
      return true;
    } catch (Throwable e) { phone.logException(3, "AudioPlayer play", e); }
    return false;
  }

  /** Closes the output (after playing what it holds when drain is set); the WAV file gets its sizes. */
  public synchronized void close(boolean drain) {
    try {
      if (line != null) {
        if (drain) line.drain();
        line.close();
        line = null;
      }
      if (wav != null) {
        wav.seek(0);
        wav.write(AudioRecorder.wavHeader(rate, written));
        wav.close();
        wav = null;
      }
    } catch (Throwable e) { phone.logException(3, "AudioPlayer close", e); }
    controller.state = 15;
  }
}
