/*
 * Holds one decoded PCM frame together with its codec, sample rate, channel count, arrival time
 * and RTP sequence number, as CallHandler2.handleRtp builds it for the play queue.
 */
package quarivia;

/** Decoded audio waiting in the AudioPlayQueue: 16-bit PCM, little-endian. */
public class AudioPacket {
  public byte[] data;
  public int length;
  public int codec;
  public int sampleRate;
  public int channels;
  public long timestamp;
  public int sequence;

  public AudioPacket(byte[] data, int length, int codec, int sampleRate, int channels, long timestamp, int sequence) {
    this.data = data;
    this.length = length;
    this.codec = codec;
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.timestamp = timestamp;
    this.sequence = sequence;
  }
}
