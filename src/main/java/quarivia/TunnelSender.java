/*
 * Runs a background thread that drains a shared queue of outgoing items, merges consecutive items
 * with the same engine and type into one buffer, and hands each merged packet to the connection.
 * Producers call enqueue, which appends under the pending list's monitor and notifies. run waits
 * on that monitor, moves all pending items into batchItems, and then either keeps the batch so
 * more can build up or walks it, flushing the buffer whenever engine, type or size forces a break.
 * Each send is timed, and a slow send or stale item marks the batch as delayed, after which RTP
 * items of type 5 or 6 are dropped. requestStop sets closing, the loop drains what is pending, and
 * running goes false at the end.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TunnelSender extends Thread {
   /**
    * Producer queue and also the monitor that run waits on and enqueue notifies; every access that
    * must be atomic with a wait or notify takes this list's lock.
    */
   public List<SendItem> pendingItems = null;
   /**
    * Items taken from pendingItems for the current pass; when run decides to keep a batch, they
    * stay here and the next pass appends to them.
    */
   public List<SendItem> batchItems = null;
   /**
    * Set by requestStop; run reacts by setting stopped and finishing at most one more pass.
    */
   boolean closing = false;
   boolean stopped = false;
   PhoneCore phone = null;
   CallHandler callHandler = null;
   Connection connection = null;
   /**
    * Set by sendTimed both before and after each send; run treats a value under 10 ms old as a
    * sign that sends are flowing back to back.
    */
   long lastSendTime = 0L;
   /**
    * Size limit for a merged packet once connection.sendState is 2 or more.
    */
   int blockSize = 2176;
   int chunkSize = 1024;
   boolean running = false;
   /**
    * Merge buffer of 2176 + 3 * 1024 = 5248 bytes; item data and 2-byte separators are copied in
    * until a flush resets the fill length.
    */
   byte[] workBuffer = new byte[blockSize + chunkSize * 3];
   byte[] spareBuffer = new byte[blockSize + chunkSize * 3];
   byte[] packetBuffer = new byte[blockSize + chunkSize];
   /**
    * Counts passes that found the connection not writable; halved on each pass that does not wait,
    * and it scales the step count in waitForSendWindow.
    */
   int waitCount = 0;
   /**
    * Incremented on every waitForSendWindow call and never reset in this class, so wait lengths
    * only shrink over the thread's life.
    */
   int retryCount = 0;

   /**
    * Copies the call handler and connection references from phone once, so later changes to those
    * phone fields are not picked up here.
    */
   public TunnelSender(PhoneCore phone) {
      this.phone = phone;
      this.callHandler = this.phone.callHandler;
      this.connection = this.phone.connection;
      this.pendingItems = Collections.synchronizedList(new LinkedList<SendItem>());
      this.batchItems = Collections.synchronizedList(new LinkedList<SendItem>());
   }

   /**
    * Sets the closing flag and then wakes the sender so that a run loop blocked in wait re-checks
    * it; every exception is swallowed.
    */
   public void requestStop() {
      try {
         this.closing = true;
         this.wakeSender();
      } catch (Throwable e) {
      }
   }

   /**
    * Object.notifyAll throws IllegalMonitorStateException unless the caller holds the list's
    * monitor, so a caller without the lock reaches the catch and enqueues a type 98222 marker,
    * which run skips when sending.
    */
   public void wakeSender() {
      try {
         if (this.pendingItems == null) {
            return;
         }

         this.pendingItems.notifyAll();
      } catch (Throwable e) {
         // not holding the list monitor: enqueue a marker item, which notifies under the lock
         try {
            this.enqueue(new SendItem(null, 98222, null, 0));
         } catch (Throwable e1) {
         }
      }

   }

   /**
    * Wraps sendBytes with timing; at trace level above 3 a send taking over 900 ms is logged in
    * whole seconds (1500 ms shows as 1) with data.length, not length, as the byte count.
    */
   boolean sendTimed(Engine engine, int type, byte[] data, int length) {
      this.lastSendTime = PhoneCore.now();
      boolean sent = this.sendBytes(engine, type, data, length);
      // PhoneCore.now() is read again after the send, so the elapsed time covers fillBuffer and
      // sendPacket together.
      if (this.phone.traceLevel > 3 && PhoneCore.now() - this.lastSendTime > 900L && !this.connection.quiet) {
         this.phone.lastWarn = PhoneCore.now();
         this.phone.log(4, "WARNING, tunnel sender send took " + PhoneCore.longToStr((PhoneCore.now() - this.lastSendTime) / 1000L) + " sec for " + PhoneCore.intToStr(data.length) + " bytes");
      }

      this.lastSendTime = PhoneCore.now();
      return sent;
   }

   /**
    * Returns false for null data, when fillBuffer reports fewer than 1 byte, or when an exception
    * is thrown; otherwise returns sendPacket's result for the filled byte count.
    */
   boolean sendBytes(Engine engine, int type, byte[] data, int length) {
      boolean sent = false;

      try {
         if (data == null) {
            return false;
         }

         long start = PhoneCore.now();
         // Clears connection.quiet before sending; the delay warning below and elsewhere is
         // suppressed while quiet is set.
         this.connection.quiet = false;
         int filled = this.connection.fillBuffer(data, length, 0);
         if (filled < 1) {
            return false;
         }

         sent = this.connection.sendPacket(engine, type, data, filled);
         if (PhoneCore.now() - start > 400L && !this.connection.quiet) {
            this.phone.lastWarn = PhoneCore.now();
            this.phone.log(5, "WARNING,delayed oop SendEx " + PhoneCore.longToStr(PhoneCore.now() - start));
         }
      } catch (Throwable e) {
         this.phone.logException(2, "tsenderSend", e);
      }

      return sent;
   }

   /**
    * Adds under the list lock and notifies in the same block, so a waiting run thread wakes only
    * after the item is visible; returns false only when the list is null.
    */
   public boolean enqueue(SendItem item) {
      if (this.pendingItems == null) {
         return false;
      } else {
         synchronized(this.pendingItems) {
            this.pendingItems.add(item);
            this.pendingItems.notifyAll();
            return true;
         }
      }
   }

   /**
    * Empties both queues and discards their items; run calls this after any exception in a pass,
    * so queued data is lost rather than retried.
    */
   void resetQueues() {
      try {
         if (!this.pendingItems.isEmpty()) {
            this.phone.log(5, "EVENT, tunnelsender reset a");
            synchronized(this.pendingItems) {
               this.pendingItems.clear();
            }
         }

         if (!this.batchItems.isEmpty()) {
            this.phone.log(5, "EVENT, tunnelsender reset b");
            this.batchItems.clear();
         }
      } catch (Throwable e) {
         this.phone.logException(3, "SenderReset", e);
      }

   }

   /**
    * Sums the length field of every batched and pending item. run zeroes an item's length once it
    * is copied into the buffer, so only uncopied data counts; for example batch lengths 100, 0 and
    * pending 200 give 300.
    */
   int getCacheSize() {
      int total = 0;

      try {
         if (this.batchItems != null && !this.batchItems.isEmpty()) {
            int size = this.batchItems.size();
            for(int index = 0; index < size; ++index) {
               total += this.batchItems.get(index).length;
            }
         }

         if (this.pendingItems != null && !this.pendingItems.isEmpty()) {
            int size = this.pendingItems.size();
            for(int index = 0; index < size; ++index) {
               total += this.pendingItems.get(index).length;
            }
         }
      } catch (Throwable e) {
         this.phone.logException(3, "Sender.GetCacheSize", e);
      }

      return total;
   }

   /**
    * Delegates with a cap of 9000 steps; the computed step count never exceeds 100, so this cap
    * never lowers it.
    */
   boolean waitForSend() {
      return this.waitForSendWindow(9000);
   }

   /**
    * Polls the connection every 10 ms for up to a computed number of steps and returns true as
    * soon as it is writable. It returns false when the pending backlog exceeds batch size plus 50,
    * when steps run out, or on interruption.
    */
   boolean waitForSendWindow(int maxSteps) {
      try {
         ++this.retryCount;
         int steps;
         // Base steps fall with retryCount: 30 on the first call, 10 on calls 2 to 3, 2 on calls 4
         // to 10, and 1 after that.
         if (this.retryCount < 2) {
            steps = 30;
         } else if (this.retryCount < 4) {
            steps = 10;
         } else if (this.retryCount > 10) {
            steps = 1;
         } else {
            steps = 2;
         }

         // waitCount below 2 triples the base, capped at 100; above 10 it halves it. Example:
         // first call with waitCount 0 gives 30 * 3 = 90 steps (about 900 ms); retryCount 11 with
         // waitCount 12 gives 1 / 2 = 0, raised to 1 below.
         if (this.waitCount < 2) {
            steps *= 3;
            if (steps > 100) {
               steps = 100;
            }
         } else if (this.waitCount > 10) {
            steps /= 2;
         }

         if (steps < 1) {
            steps = 1;
         }

         // Only a positive maxSteps caps the count; since steps are at most 100, the caps of 200
         // and 400 used by run do not lower it.
         if (maxSteps > 0 && steps > maxSteps) {
            steps = maxSteps;
         }

         int step;
         for(step = 0; step < steps; ++step) {
            sleep(10L);
            if (this.connection.isWritable()) {
               if (step > 60) {
                  this.phone.log(5, "EVENT,wait for send a took more then 600 msec " + PhoneCore.intToStr(step));
                  this.phone.lastWarn = PhoneCore.now();
               }

               return true;
            }

            // Gives up early when producers have queued more than 50 items beyond the current
            // batch, so the sender can go back and drain them.
            if (this.pendingItems.size() > 50 + this.batchItems.size()) {
               if (step > 60) {
                  this.phone.log(5, "WARNING,wait for send b took more then 600 msec " + PhoneCore.intToStr(step));
                  this.phone.lastWarn = PhoneCore.now();
               }

               return false;
            }
         }

         // More than 60 steps is possible only in the 90- or 100-step case, i.e. about 600 ms of
         // polling without success.
         if (step > 60) {
            this.phone.log(5, "WARNING,wait for send c took more then 600 msec " + PhoneCore.intToStr(step));
            this.phone.lastWarn = PhoneCore.now();
         }

         return false;
      } catch (Throwable e) {
      }

      return false;
   }

   @Override
   public void run() {
      try {
         this.phone.nameThread("tunnelsender");
         // Records the phase reached in a pass; the exception handler logs it so a failure can be
         // traced to a section of the loop.
         int step = 1;
         this.running = true;
         Engine currentEngine = null;
         int currentType = 15;
         // Byte budget for holding RTP batches back, chosen once per thread in the range 800 to
         // 1300.
         int cacheLimit = this.phone.randomInt(800, 1300);
         int linkState = 0;
         int fakeCounter = 0;
         // Number of qualifying RTP sends between filler packets; it is counted down by
         // fakeCounter and redrawn after each filler.
         int fakeInterval = this.phone.randomInt(1, 300);
         byte[] fakePacket = new byte[this.blockSize + this.chunkSize];

         // Pre-fills the first 1500 bytes with random values; filler lengths reach at most 1450 +
         // 5 = 1455 bytes, so every sent filler byte past the fixed header is initialised.
         for(int index = 0; index < 1500; ++index) {
            fakePacket[index] = (byte)this.phone.random.nextInt();
         }

         fakePacket[0] = 2;
         fakePacket[1] = 31;
         fakePacket[2] = 67;
         fakePacket[3] = 81;
         fakePacket[4] = 70;
         // Whether the next pass starts from an empty batch; it becomes false when a batch is kept
         // back to accumulate.
         boolean clearBatch = true;

         while(!this.stopped) {
            try {
               // Once closing is seen, stopped ends the loop after this pass, and an empty queue
               // ends it at once; otherwise the pending items are still drained.
               if (this.closing) {
                  this.stopped = true;
                  if (this.pendingItems.isEmpty()) {
                     break;
                  }
               }

               step = 2;
               // Calls a phone mode method only when the derived state changes: 1 when linked and
               // not in low power, 3 in low power, 2 when unlinked and not in low power.
               if (linkState != 1 && this.phone.isLinked() && !this.phone.isLowPower()) {
                  linkState = 1;
                  this.phone.enterActiveMode("ts1");
               } else if (linkState != 3 && this.phone.isLowPower()) {
                  linkState = 3;
                  this.phone.enterSleepMode("ts2");
               } else if (linkState != 2 && !this.phone.isLinked() && !this.phone.isLowPower()) {
                  linkState = 2;
                  this.phone.enterIdleMode("ts3");
               }

               // Reset each pass, so dropping late RTP items applies only within the batch that
               // saw the delay.
               int bigDelay = 0;
               if (!this.closing) {
                  long waitStart = PhoneCore.now();
                  long batchStart;
                  // -1: nothing yet, 0: only non-rtp, 1: mixed, 2: only rtp (type 5)
                  int batchKind;
                  synchronized(this.pendingItems) {
                     // Measures how long taking the pending lock took, which shows contention with
                     // producers.
                     if (PhoneCore.now() - waitStart > 400L && !this.connection.quiet && this.phone.logLevel >= 5) {
                        this.phone.log(5, "WARNING,delayed oop synchronized list get1 " + PhoneCore.longToStr(PhoneCore.now() - waitStart));
                     }

                     step = 6;

                     // The wait loop exits only when an item is present; a stop request wakes it
                     // through the marker item that wakeSender enqueues. The timeout is 2000 ms
                     // while the tunnel is not ready and the thread is not closing, otherwise 400
                     // ms.
                     while(this.pendingItems.isEmpty()) {
                        if (!this.closing && this.phone != null && !this.phone.tunnelReady) {
                           this.pendingItems.wait(2000L);
                        } else {
                           this.pendingItems.wait(400L);
                        }
                     }

                     if (this.pendingItems.isEmpty()) {
                        PhoneCore.sleep(10L);
                        continue;
                     }

                     batchStart = PhoneCore.now();
                     step = 2501;
                     // When the previous pass kept its batch, new items are appended after the
                     // kept ones so order is preserved.
                     if (clearBatch) {
                        this.batchItems.clear();
                     }

                     // Batch kind is folded over item types; for types 5, 5, 3 it goes -1 to 2,
                     // stays 2, then becomes 1 (mixed).
                     batchKind = -1;

                     for(int index = 0; index < this.pendingItems.size(); ++index) {
                        SendItem item = this.pendingItems.get(index);
                        if (item.type == 5) {
                           if (batchKind == -1) {
                              batchKind = 2;
                           } else if (batchKind == 0) {
                              batchKind = 1;
                           }
                        } else if (batchKind == -1) {
                           batchKind = 0;
                        } else if (batchKind == 2) {
                           batchKind = 1;
                        }

                        this.batchItems.add(item);
                     }

                     step = 2502;
                     // Pending is emptied while the lock is still held, so each item moves into
                     // the batch exactly once.
                     this.pendingItems.clear();
                  }

                  // Time spent in the locked section; beyond 800 ms the whole batch is treated as
                  // delayed and RTP items are dropped.
                  if (PhoneCore.now() - batchStart > 400L && !this.connection.quiet) {
                     if (bigDelay == 0 && PhoneCore.now() - batchStart > 800L) {
                        bigDelay = 1;
                     }

                     this.phone.lastWarn = PhoneCore.now();
                     if (this.phone.logLevel >= 5) {
                        this.phone.log(5, "WARNING,delayed oop synchronized list get2 " + PhoneCore.longToStr(PhoneCore.now() - batchStart));
                     }
                  }

                  int batchSize = this.batchItems.size();
                  if (batchSize < 1) {
                     batchKind = 0;
                  }

                  step = 2503;
                  // Waiting is skipped when waitCount has reached 50, the connection is writable,
                  // or the batch holds 30 or more items; the result of the wait is ignored and the
                  // batch is sent anyway.
                  if (this.waitCount >= 50 || this.connection.isWritable() || this.batchItems.size() >= 30) {
                     if (this.waitCount > 0) {
                        this.waitCount /= 2;
                     }
                  } else {
                     step = 2504;
                     if (this.phone.logLevel >= 5) {
                        this.phone.log(5, "WARNING, waiting for tunnel send state");
                     }

                     ++this.waitCount;
                     // Batches of only RTP get a 200-step cap, mixed batches 400, others 9000,
                     // though the computed count never goes above 100.
                     if (batchKind == 2) {
                        this.waitForSendWindow(200);
                     } else if (batchKind == 1) {
                        this.waitForSendWindow(400);
                     } else {
                        this.waitForSend();
                     }
                  }

                  step = 2505;
                  // The batch is held back only when the phone queue is at its threshold, the
                  // batch holds 20 or fewer items, all RTP, a send ended within the last 10 ms,
                  // cached bytes are under cacheLimit, and no warning occurred in the last 60 s. A
                  // negative age counts as expired, which covers the clock going backwards.
                  if (this.phone.getQueueSize() >= this.phone.queueThreshold && batchKind >= 2 && batchSize <= 20 && this.lastSendTime != 0L && PhoneCore.now() - this.lastSendTime < 10L && PhoneCore.now() - this.lastSendTime >= 0L && this.getCacheSize() < cacheLimit && (this.phone.lastWarn == 0L || PhoneCore.now() - this.phone.lastWarn >= 60000L || PhoneCore.now() - this.phone.lastWarn < 0L)) {
                     // keep the batch and let more items accumulate before sending
                     step = 2506;
                     clearBatch = false;
                     if (this.phone.logLevel >= 9) {
                        this.phone.log(9, "EVENT, kkkkkk caching on send " + PhoneCore.intToStr(this.getCacheSize()));
                     }

                     // Loops again after 3 ms without clearing batchItems, so the next pass adds
                     // new items to this batch.
                     PhoneCore.sleep(3L);
                  } else {
                     step = 7;
                     int packetLength = 0;
                     clearBatch = true;
                     // Set by any mid-batch flush; the extra copies after the final send are only
                     // tried when the whole batch went out as one packet.
                     boolean flushed = false;

                     for(int index = 0; index < batchSize; ++index) {
                        step = 8;
                        SendItem item = this.batchItems.get(index);
                        step = 8001;
                        // Null entries and the type 98222 wake-up marker are never copied; both
                        // reach the else branch and log the same warning.
                        if (item != null && item.type != 98222) {
                           step = 8002;
                           // Once bigDelay is set, RTP (5/6) items are dropped rather than sent
                           // late; other items still go out.
                           if (bigDelay != 0 && (item.type == 5 || item.type == 6)) {
                              if (this.phone.logLevel >= 9) {
                                 this.phone.log(9, "WARNING, skip rtp on bigdelay");
                              }
                           } else {
                              step = 8003;
                              // The buffered packet is flushed before the item is added when any
                              // of these is true: the engine or type changes, double send is on
                              // for RTP (each RTP item then goes out alone), or the size limit
                              // would be passed. With sendState below 2 the limit is item +
                              // buffered + 8 > maxPacketSize. From 2 on it is item + buffered + 12 >
                              // blockSize (2176).
                              if (packetLength > 0 && (currentEngine != item.engine || currentType != item.type || this.phone.doubleSend > 0 && currentType == 5 || this.connection.sendState < 2 && item.length + packetLength + 8 > this.phone.maxPacketSize || this.connection.sendState >= 2 && item.length + packetLength + 12 > this.blockSize)) {
                                 step = 8004;
                                 long sendStart = PhoneCore.now();
                                 // sendTimed's result is ignored here; totalSent below grows by
                                 // the buffered length even when the send failed.
                                 flushed = true;
                                 this.sendTimed(currentEngine, currentType, this.workBuffer, packetLength);
                                 if (PhoneCore.now() - sendStart > 400L && !this.connection.quiet) {
                                    if (bigDelay == 0 && PhoneCore.now() - sendStart > 800L) {
                                       bigDelay = 1;
                                    }

                                    this.phone.lastWarn = PhoneCore.now();
                                    if (this.phone.logLevel >= 5) {
                                       this.phone.log(5, "WARNING,delayed oop sender Send1 " + PhoneCore.longToStr(PhoneCore.now() - sendStart));
                                    }
                                 }

                                 PhoneCore.totalSent += packetLength;
                                 step = 8005;
                                 // With doubleSend on, a small RTP packet of 21 to 610 bytes is
                                 // sent a second time from the same buffer, unless a warning was
                                 // logged within the last 60 s.
                                 if (this.phone.doubleSend > 0 && currentType == 5 && packetLength > 20 && packetLength < 611 && (this.phone.lastWarn == 0L || PhoneCore.now() - this.phone.lastWarn > 60000L || PhoneCore.now() - this.phone.lastWarn < 0L)) {
                                    step = 8006;
                                    long repeatStart = PhoneCore.now();
                                    if (this.phone.traceLevel >= 10) {
                                       this.phone.log(9, "EVENT,tttttuuuuu double send b");
                                    }

                                    this.sendTimed(currentEngine, currentType, this.workBuffer, packetLength);
                                    if (PhoneCore.now() - repeatStart > 400L && !this.connection.quiet) {
                                       if (bigDelay == 0 && PhoneCore.now() - repeatStart > 800L) {
                                          bigDelay = 1;
                                       }

                                       this.phone.lastWarn = PhoneCore.now();
                                       if (this.phone.logLevel >= 5) {
                                          this.phone.log(5, "WARNING,delayed oop sender Send2 " + PhoneCore.longToStr(PhoneCore.now() - repeatStart));
                                       }
                                    }
                                 } else if (this.phone.doubleSend < 1 && this.connection.tier >= 100 && this.phone.sendPenalty < 1 && currentType == 5 && packetLength > 20 && packetLength < 611 && this.connection.sendState <= 5 && this.connection.sendQuality > 0 && this.connection.maxSize() > 1400 && (this.phone.randomInt(0, 100) > 93 || this.connection.sendQuality > 1 && this.phone.randomInt(0, 100) > 85) && (this.phone.lastWarn == 0L || PhoneCore.now() - this.phone.lastWarn > 60000L || PhoneCore.now() - this.phone.lastWarn < 0L) && this.pendingItems.isEmpty()) {
                                    step = 8007;
                                    long repeatStart = PhoneCore.now();
                                    if (this.phone.traceLevel >= 10) {
                                       this.phone.log(9, "EVENT,tttttuuuuu double send c");
                                    }

                                    this.sendTimed(currentEngine, currentType, this.workBuffer, packetLength);
                                    if (PhoneCore.now() - repeatStart > 400L && !this.connection.quiet) {
                                       if (bigDelay == 0 && PhoneCore.now() - repeatStart > 800L) {
                                          bigDelay = 1;
                                       }

                                       this.phone.lastWarn = PhoneCore.now();
                                       if (this.phone.logLevel >= 5) {
                                          this.phone.log(5, "WARNING,delayed oop sender Send2 " + PhoneCore.longToStr(PhoneCore.now() - repeatStart));
                                       }
                                    }
                                 }

                                 // Resetting the fill length starts a new packet; the current item
                                 // is then copied at offset 0.
                                 packetLength = 0;
                              }

                              step = 8008;
                              // Engine and type are taken from the item after any flush, so the
                              // flush above used the previous item's values.
                              currentEngine = item.engine;
                              currentType = item.type;
                              if (packetLength > 0) {
                                 // separator between merged items
                                 step = 8009;
                                 this.workBuffer[packetLength++] = 2;
                                 this.workBuffer[packetLength++] = 30;
                              }

                              step = 8010;
                              System.arraycopy(item.data, 0, this.workBuffer, packetLength, item.length);
                              packetLength += item.length;
                              // Zeroing the length marks the item as consumed, so getCacheSize no
                              // longer counts it.
                              item.length = 0;
                              // An item older than 900 ms when copied marks the batch delayed; it
                              // is already in the buffer, but the final flush below drops it if
                              // the buffer's type is 5 or 6.
                              if (bigDelay == 0 && PhoneCore.now() - item.timestamp > 900L) {
                                 step = 8011;
                                 bigDelay = 1;
                                 this.phone.lastWarn = PhoneCore.now();
                                 if (this.phone.logLevel >= 5) {
                                    this.phone.log(5, "WARNING,delayed oop for buff item a " + PhoneCore.longToStr(PhoneCore.now() - item.timestamp) + " " + PhoneCore.intToStr(batchSize));
                                 }
                              }
                           }
                        } else {
                           step = 9;
                           if (this.phone.logLevel >= 4) {
                              this.phone.log(4, "WARNING, sender buff null");
                           }
                        }
                     }

                     step = 8012;
                     // A buffer left at the end of the batch is sent unless the batch is delayed
                     // and its type is 5 or 6, in which case that RTP data is discarded.
                     if (packetLength > 0 && (bigDelay == 0 || currentType != 5 && currentType != 6)) {
                        step = 8013;
                        long sendStart = PhoneCore.now();
                        this.sendTimed(currentEngine, currentType, this.workBuffer, packetLength);
                        if (PhoneCore.now() - sendStart > 400L && !this.connection.quiet) {
                           if (bigDelay == 0 && PhoneCore.now() - sendStart > 800L) {
                              bigDelay = 1;
                           }

                           this.phone.lastWarn = PhoneCore.now();
                           if (this.phone.logLevel >= 5) {
                              this.phone.log(5, "WARNING,delayed oop sender Send3 " + PhoneCore.longToStr(PhoneCore.now() - sendStart));
                           }
                        }

                        PhoneCore.totalSent += packetLength;
                        // Same duplicate rule as the mid-batch flush, applied only when no
                        // mid-batch flush happened.
                        if (!flushed && this.phone.doubleSend > 0 && currentType == 5 && packetLength > 20 && packetLength < 611 && (this.phone.lastWarn == 0L || PhoneCore.now() - this.phone.lastWarn > 60000L || PhoneCore.now() - this.phone.lastWarn < 0L)) {
                           step = 8014;
                           long repeatStart = PhoneCore.now();
                           if (this.phone.traceLevel >= 10) {
                              this.phone.log(9, "EVENT,tttttuuuuu double send e");
                           }

                           this.sendTimed(currentEngine, currentType, this.workBuffer, packetLength);
                           if (PhoneCore.now() - repeatStart > 400L && !this.connection.quiet) {
                              if (bigDelay == 0 && PhoneCore.now() - repeatStart > 800L) {
                                 bigDelay = 1;
                              }

                              this.phone.lastWarn = PhoneCore.now();
                              if (this.phone.logLevel >= 5) {
                                 this.phone.log(5, "WARNING,delayed oop sender Send2 " + PhoneCore.longToStr(PhoneCore.now() - repeatStart));
                              }
                           }
                        } else if (!flushed && this.phone.doubleSend < 1 && this.connection.tier >= 100 && this.phone.sendPenalty < 1 && currentType == 5 && packetLength > 20 && packetLength < 611 && this.connection.sendState <= 5 && this.connection.sendQuality > 0 && this.connection.maxSize() > 1400 && (this.phone.randomInt(0, 100) > 93 || this.connection.sendQuality > 1 && this.phone.randomInt(0, 100) > 85) && (this.phone.lastWarn == 0L || PhoneCore.now() - this.phone.lastWarn > 60000L || PhoneCore.now() - this.phone.lastWarn < 0L) && this.pendingItems.isEmpty()) {
                           step = 8015;
                           long repeatStart = PhoneCore.now();
                           if (this.phone.traceLevel >= 10) {
                              this.phone.log(10, "EVENT,tttttuuuuu double send f");
                           }

                           this.sendTimed(currentEngine, currentType, this.workBuffer, packetLength);
                           if (PhoneCore.now() - repeatStart > 400L && !this.connection.quiet) {
                              if (bigDelay == 0 && PhoneCore.now() - repeatStart > 800L) {
                                 bigDelay = 1;
                              }

                              this.phone.lastWarn = PhoneCore.now();
                              if (this.phone.logLevel >= 5) {
                                 this.phone.log(5, "WARNING,delayed oop sender Send2 " + PhoneCore.longToStr(PhoneCore.now() - repeatStart));
                              }
                           }
                        } else if (currentType == 5 && bigDelay == 0 && this.connection.tier >= 70 && (this.phone.lastWarn == 0L || PhoneCore.now() - this.phone.lastWarn > 60000L || PhoneCore.now() - this.phone.lastWarn < 0L) && this.pendingItems.isEmpty()) {
                           // from time to time send a filler packet of random size (type 15)
                           step = 8016;
                           // Counts final RTP sends that got no duplicate; a filler goes out when
                           // the count reaches fakeInterval. Example: tier 105 and sendQuality 1
                           // give randomInt(1, 14) * 3, so a draw of 5 gives an interval of 15.
                           ++fakeCounter;
                           if (fakeCounter == fakeInterval) {
                              step = 8400;
                              fakeCounter = 0;
                              if (this.connection.tier >= 110) {
                                 fakeInterval = this.phone.randomInt(1, 8);
                              } else if (this.connection.tier >= 100) {
                                 fakeInterval = this.phone.randomInt(1, 14);
                              } else if (this.connection.tier >= 85) {
                                 fakeInterval = this.phone.randomInt(1, 20);
                              } else {
                                 fakeInterval = this.phone.randomInt(1, 30);
                              }

                              // Lower send quality spaces fillers further apart: times 6 below 1,
                              // times 3 below 2.
                              if (this.connection.sendQuality < 1) {
                                 fakeInterval *= 6;
                              } else if (this.connection.sendQuality < 2) {
                                 fakeInterval *= 3;
                              }

                              step = 8401;
                              // Roll above 95 picks 1 to 1450 bytes, 79 to 95 picks 690 to 1450,
                              // below 4 picks 1 to 100, and the rest picks 1 to 14.
                              int roll = this.phone.randomInt(1, 100);
                              int fakeLength;
                              if (roll > 95) {
                                 fakeLength = this.phone.randomInt(1, 1450);
                              } else if (roll > 78) {
                                 fakeLength = this.phone.randomInt(690, 1450);
                              } else if (roll < 4) {
                                 fakeLength = this.phone.randomInt(1, 100);
                              } else {
                                 fakeLength = this.phone.randomInt(1, 14);
                              }

                              step = 8402;
                              // Any nonzero sendState forces a short filler of 1 to 14 bytes and
                              // an interval of 1 to 80, replacing the quality-scaled interval.
                              if (this.connection.sendState != 0) {
                                 fakeLength = this.phone.randomInt(1, 14);
                                 fakeInterval = this.phone.randomInt(1, 80);
                              }

                              // Under loss level above 1, with a random draw, sendState below 2
                              // and no queued items, the filler is preceded by a 1 ms or a
                              // zero-length sleep.
                              if (this.connection.lossLevel > 1 && this.phone.randomInt(0, 100) > 84 && this.connection.sendState < 2 && this.pendingItems.isEmpty()) {
                                 step = 8403;
                                 if (this.phone.randomInt(0, 100) > 50) {
                                    if (this.phone.traceLevel >= 9) {
                                       this.phone.log(10, "EVENT,tttttuuuuu send fk packet delayed 1 " + PhoneCore.intToStr(fakeLength));
                                    }

                                    sleep(1L);
                                 } else {
                                    if (this.phone.traceLevel >= 9) {
                                       this.phone.log(10, "EVENT,tttttuuuuu send fk packet delayed 0 " + PhoneCore.intToStr(fakeLength));
                                    }

                                    sleep(0L);
                                 }
                              } else if (this.phone.traceLevel >= 9) {
                                 this.phone.log(10, "EVENT,tttttuuuuu send fk packet " + PhoneCore.intToStr(fakeLength));
                              }

                              step = 807;
                              long repeatStart = PhoneCore.now();
                              // Refreshes only every fillStep-th byte from a random start of 6 to
                              // 10, so the fixed header bytes 0 to 4 are never overwritten.
                              int fillStart = this.phone.randomInt(6, 10);
                              int fillStep = this.phone.randomInt(1, 20);

                              for(int fillIndex = fillStart; fillIndex < fakeLength; fillIndex += fillStep) {
                                 fakePacket[fillIndex] = (byte)this.phone.random.nextInt();
                              }

                              // Adds the 5 header bytes to the drawn length, so a drawn length of
                              // 14 sends 19 bytes as type 15.
                              fakeLength += 5;
                              this.sendTimed(currentEngine, 15, fakePacket, fakeLength);
                              step = 8405;
                              if (PhoneCore.now() - repeatStart > 400L && !this.connection.quiet) {
                                 step = 8407;
                                 if (bigDelay == 0 && PhoneCore.now() - repeatStart > 800L) {
                                    bigDelay = 1;
                                 }

                                 this.phone.lastWarn = PhoneCore.now();
                                 if (this.phone.logLevel >= 5) {
                                    this.phone.log(5, "WARNING,delayed oop sender Send5 " + PhoneCore.longToStr(PhoneCore.now() - repeatStart));
                                 }
                              }
                           }
                        }
                     }

                     step = 8018;
                     // Clearing here together with clearBatch set to true means the next pass
                     // starts from an empty batch.
                     this.batchItems.clear();
                     step = 16;
                  }
               }
            } catch (Throwable e) {
               // A failure anywhere in a pass is logged with the step reached, then pauses 20 ms
               // unless closing, so a repeating error does not spin.
               this.phone.logException(3, "tsenderthread " + PhoneCore.intToStr(step), e);
               if (!this.closing) {
                  PhoneCore.sleep(20L);
               }

               // Both queues are emptied after a failure, so the items of the failed pass and any
               // queued items are dropped.
               this.resetQueues();

               try {
                  this.batchItems.clear();
               } catch (Throwable e1) {
               }
            }
         }

         // Reached when the loop ends; it sets closing again and wakes any other waiter on the
         // pending list.
         this.requestStop();
      } catch (Throwable e) {
         PhoneCore.logFatal("FATALCATCH: jhfsd56gf");
      }

      // Cleared both after a normal exit and after the outer catch, so it stays true only while
      // the loop runs.
      this.running = false;
   }
}
