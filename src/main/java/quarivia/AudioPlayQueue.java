/*
 * Runs as a playback thread that drains a queue of audio packets and hands each one to the player
 * in arrival order. Producers call enqueue, which appends under the list's monitor and wakes the
 * thread blocked in dequeue. run then passes each packet through send to player.play. flush,
 * skipOne and stopQueue only set flags, and flush and stopQueue also notify the monitor, so the
 * loop reacts on its next pass: a flush clears everything queued, a skip drops the next dequeued
 * packet, and a stop ends the loop.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioPlayQueue extends Thread {
  public List<AudioPacket> packets = null;
  boolean stopped = false;
  PhoneCore phone = null;
  boolean running = false;
  AudioPlayer player = null;
  int queueId = 0;
  /**
   * Shared by all queues, so each new queue gets the next id (1, 2, 3 and so on), which is used
   * only in log lines.
   */
  static int queueCount = 0;
  /**
   * Set by flush and cleared by run; a flush seen after dequeue has returned also discards the
   * packet just taken.
   */
  boolean flushRequested = false;
  boolean skipNext = false;

  public AudioPlayQueue(AudioPlayer player) {
    this.player = player;
    phone = player.phone;

    packets = Collections.
             synchronizedList(new LinkedList<AudioPacket>());

    queueId = ++queueCount;
    phone.log(5, "EVENT, create new audio queue " + PhoneCore.intToStr(queueId));
  }

  public void stopQueue() {
    try {
      stopped = true;
      wakeWaiters();
    } catch (Throwable e) {}
  }

  // flushes the queue if it doesn't need to play at the momement
  public void flush() {
    try {
      flushRequested = true;
      wakeWaiters();
    } catch (Throwable e) {}
  }

  public void skipOne() {
    skipNext = true;
  }

  /**
   * Falls back to 1 if reading the list size throws.
   */
  public int size() {
    int s = 1;
    try {
      s = packets.size();
    } catch (Throwable e) {}
    return s;
  }

  public void wakeWaiters() {
    try {
      if (packets != null) {
        synchronized (packets) {
          packets.notifyAll();
        }
      }
    } catch (Throwable e) {}
  }

  /**
   * Returns false without playing when there is no player or the queue is stopped; otherwise
   * returns what player.play reports, or false if it throws. A play call that takes over 800 ms is
   * logged as a warning when debugLevel is above 3.
   */
  boolean send(AudioPacket p) {
    try {
      if (player == null || stopped) {
        return false;}

      long start = PhoneCore.now();
      boolean played = player.play(p.data,p.length,p.codec,p.sampleRate,p.channels,
                            p.timestamp,p.sequence);
      if (phone.debugLevel>3 && PhoneCore.now()-start>800)
        phone.log(4,"WARNING, AudioPlayQueue send took "+
                     PhoneCore.longToStr(PhoneCore.now()-start)+
                     " msec for "+PhoneCore.intToStr(p.length)+" bytes");
      return played;
    } catch (Throwable e) {
      phone.logException(3,"AudioPlayQueuePlay",e);
    }
    return false;
  }

  public boolean enqueue(AudioPacket p) {
    if (packets == null) {
      return false;
    }
    synchronized(packets) {
      packets.add(p);
      packets.notifyAll();
    }
    return true;
  }

  /**
   * Blocks until a packet is queued or the queue is stopped, re-checking after each notify, so a
   * flush wake-up on an empty list just waits again. Returns null only when stopped with nothing
   * queued, or on an exception.
   */
  public AudioPacket dequeue() {
    try {
      if (packets == null) {
        return null;
      }
      AudioPacket p = null;
      synchronized (packets) {
        while (packets != null && packets.isEmpty() && !stopped) {
          packets.wait();
        }

        if (packets != null && !packets.isEmpty()) {
          p = packets.remove(0);
        }
      }
      return p;
    } catch (Throwable e) {
      if (!phone.exiting)
        phone.logException(3,"AudioPlayQueueGetData",e);
    }
    return null;
  }

  @Override
  public void run() {
    try {
      // Records the last point reached, so a caught exception logs where in the loop it happened.
      int step = 0;
      AudioPacket packet = null;
      phone.registerThread("AudioPlayQueue");
      phone.log(5, "EVENT, start audio playback queue");
      AudioEnvironment.prepare();

       int markerState = 0;
    phone.traceMarker("playerqueue1");

      running = true;
      while (!stopped) {
        try {
          step = 17;
          if (flushRequested) {
            flushRequested = false;
            step = 101;
            // Clearing happens on this thread between dequeues, so packets enqueued after the
            // flush request but before this point are dropped too.
            if (!packets.isEmpty()) {
              step = 102;
              synchronized(packets) {
                packets.clear();
              }
            }
            if (stopped)
              break;
          }

          packet = dequeue();
          step = 18;

          if (skipNext || flushRequested) {
            skipNext = false;
          }
          else {
            if (packet != null) {
            if (stopped)
              break;
            // markerState makes the trace marker fire once per thread, the first time the controller
            // state is within 12..14.
            if (markerState!=3 && player!=null && player.controller!=null &&
                ( player.controller.state>=12 &&  player.controller.state<15
                ))
            {
              markerState = 3;
              step = 104;
              phone.traceMarker("playerqueue2");
            }

              step = 19;
              send(packet);
            }
          }
          step = 20;
        }
        catch (Throwable e) {
          phone.logException(3,"AudioPlayQueuethread "+PhoneCore.intToStr(step),e);
          // The short pause keeps a repeating failure from spinning the loop at full speed.
          if (!stopped) PhoneCore.sleep(20);
        }
      }
      if (!phone.exiting)
        phone.log(5, "EVENT, stop audio playback queue " + PhoneCore.intToStr(queueId));
      // make sure the queue is marked stopped and any waiters are woken
      stopQueue();
    } catch (Throwable e) {
      PhoneCore.logFatal("FATALCATCH: gh45fff");
    }

    running = false;
  }

  /** A 16-bit sample; bigEndian false reads it little-endian. */
  public static short readShort(byte[] b, int off, boolean bigEndian) {
    return ByteUtils.readShort(b, off, bigEndian);
  }

  public static void writeShort(short v, byte[] b, int off, boolean bigEndian) {
    ByteUtils.writeShort(v, b, off, bigEndian);
  }
}
