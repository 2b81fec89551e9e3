/*
 * Runs a background thread that drains a queue of outgoing SendItems and passes each to
 * Engine.sendPacket, aimed at the engine's current remote address and port. Producers call
 * enqueue, which appends under the pending list's lock and notifies. run() waits on that same
 * lock, moves the whole batch into sendBuffer, then sends outside the lock so enqueue is not held
 * up by network sends. While draining, run() also switches the phone between active, idle and
 * sleep modes and drops kind 5 items from badly delayed large batches. It records the time of the
 * item in flight for getStallLevel, and after shutdown it sends at most one more batch before
 * exiting.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class SockSender extends Thread
{
    /**
     * Items waiting to be sent; every producer and the sender thread synchronize and wait on this
     * list's own monitor.
     */
    public List<SendItem> pending = null;
    /**
     * Batch copied out of pending, read by run() without holding the lock; items already sent in
     * the current batch have length 0.
     */
    public List<SendItem> sendBuffer = null;  //buffered items
    boolean running = false;
    /**
     * Set by shutdown; run() turns it into finished on its next pass.
     */
    boolean stopping = false;
    boolean finished = false;
    Engine engine = null;
    PhoneCore phone = null;
    CallHandler callHandler = null;
    Connection connection = null;
    long lastSendTime = 0;
    /**
     * time of the item currently being sent, or 0 when the queue is idle; getStallLevel measures
     * stalls from it.
     */
    long oldestItemTime = 0;

    /**
     * Requires owner.phone to be set already, since its fields are read here before any other use.
     */
    public SockSender(Engine owner)
    {
        engine = owner;
        phone = engine.phone;
        callHandler = phone.callHandler;
        connection = phone.connection;
        pending = Collections.synchronizedList(new LinkedList<SendItem>());
        sendBuffer = Collections.synchronizedList(new LinkedList<SendItem>());
    }

    public void shutdown()
    {
        try
        {
            stopping = true;
            wake();
        }
        catch (Throwable ignore)
        {}
    }

    /**
     * pending.notifyAll() needs the caller to hold pending's monitor; without it Java throws
     * IllegalMonitorStateException. The catch then enqueues a marker of kind 98222, and enqueue
     * notifies under the lock, which wakes run(). run() logs that marker but never sends it.
     */
    public void wake()
    {
        try
        {

            if (pending == null)
            {
                return;
            }
            pending.notifyAll();

        }
        catch (Throwable ignore)
        {
            try
            {
                //fall back to waking the sender with a marker item
                enqueue(new SendItem(null, 98222, null, 0));
            }
            catch (Throwable ig)
            {
            }
        }
    }

    /**
     * Sends the first length bytes of data. lastSendTime is set before the call to time it, and
     * again after so it reflects the end of the send.
     */
    boolean sendBytes(int type, byte[] data, int length)
    {

        lastSendTime = PhoneCore.now();
        boolean result = engine.sendPacket(engine.getRemoteAddress(), engine.getRemotePort(), data, 0, length, type);
        if (phone.debugLevel > 3)
        {
            // Only at debugLevel above 3; the elapsed time is divided by 1000 for the seconds
            // shown in the log.
            if (PhoneCore.now() - lastSendTime > 900)
            {
                phone.lastDelayTime = PhoneCore.now();
                phone.log(4, "WARNING, sock sender send took " + PhoneCore.longToStr((PhoneCore.now() - lastSendTime) / 1000) + " sec for " + PhoneCore.intToStr(data.length) + " bytes");
            }
        }
        lastSendTime = PhoneCore.now();
        return result;
    }

    /**
     * Returns false only if pending is null, which the constructor rules out; adding and notifying
     * under the lock is what lets run() wake from wait.
     */
    public boolean enqueue(SendItem item)
    {
        if (pending == null)
        {
            return false;
        }
        synchronized (pending)
        {
            pending.add(item);
            pending.notifyAll();
        }

        return true;
    }


    /**
     * Discards every queued and buffered item without sending it; run() calls this after any
     * exception in its loop.
     */
    void reset()
    {
        try
        {
            oldestItemTime = 0;
            if (!pending.isEmpty())
            {
                phone.log(5, "EVENT, socksender reset a");
                synchronized (pending)
                {
                    pending.clear();
                }
            }
            if (!sendBuffer.isEmpty())
            {
                phone.log(5, "EVENT, socksender reset b");
                sendBuffer.clear();
            }
            oldestItemTime = 0;
        }
        catch (Throwable e)
        {
            phone.logException(3, "SockSenderReset", e);
        }
    }

    /**
     * Sums the lengths in both lists. Sent items in sendBuffer count 0. If a list shrinks between
     * size() and get(j), the exception is logged and the partial total is returned.
     */
    int getCacheSize()
    {
        int size = 0;
        try
        {
            if (sendBuffer != null && !sendBuffer.isEmpty())
            {
                int n = sendBuffer.size();
                for (int j = 0; j < n; j++)
                {
                    size += sendBuffer.get(j).length;
                }
            }
            if (pending != null && !pending.isEmpty())
            {
                int n = pending.size();
                for (int j = 0; j < n; j++)
                {
                    size += pending.get(j).length;
                }
            }
        }
        catch (Throwable t)
        {
            phone.logException(3, "SockSender.GetCacheSize", t);
        }
        return size;
    }

    /**
     * Counts every pending item but only unsent sendBuffer items (length > 0). For example, 3
     * pending items plus a 10-item batch with 4 sent gives 3 + 6 = 9.
     */
    int getCacheCount()
    {
        int count = 0;
        try
        {
            if (pending != null && !pending.isEmpty())
            {
                count = pending.size();
            }
            if (sendBuffer != null && !sendBuffer.isEmpty())
            {
                int n = sendBuffer.size();
                for (int j = 0; j < n; j++)
                {
                    if (sendBuffer.get(j).length > 0)
                    {
                        count++;
                    }
                }
            }
        }
        catch (Throwable t)
        {
            phone.logException(3, "SockSender.GetCacheCount", t);
        }
        return count;
    }

    /**
     * Maps how long the in-flight item has waited onto 0–3. An age of over 60 gives 1, over 600
     * gives 2 and over 6000 gives 3; for example, an age of 700 gives 2. An oldestItemTime of 0,
     * or one in the future, gives 0.
     */
    int getStallLevel()
    {
        if (oldestItemTime == 0 || oldestItemTime > PhoneCore.now())
        {
            return 0;
        }
        if (PhoneCore.now() - oldestItemTime > 60)
        {
            if (PhoneCore.now() - oldestItemTime > 600)
            {
                if (PhoneCore.now() - oldestItemTime > 6000)
                {
                    return 3;
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    public void run()
    {

        try
        {
            PhoneCore.registerThread("socksender");
            setName("socksender");
            int step = 1;

            running = true;

            int powerMode = 0;
            long copyStart = 0;
            oldestItemTime = 0;

            while (!finished)
            {
                try
                {

                    //see if we shut down
                    if (stopping)
                    {
                        // finished ends the while loop at its next test, so a non-empty queue
                        // still gets this one last batch sent.
                        finished = true;
                        if (pending.isEmpty())
                        {
                            break;
                        }

                    }
                    step = 2;

                    // powerMode remembers the last mode (1 active, 2 idle, 3 sleep), so each enter
                    // call runs only when the mode changes.
                    if (powerMode != 1 && phone.isLinked() && !phone.isLowPower())
                    {
                        powerMode = 1;
                        phone.enterActiveMode("tss1");
                    }
                    else if (powerMode != 3 && phone.isLowPower())
                    {
                        powerMode = 3;
                        phone.enterSleepMode("tss2");
                    }
                    else if (powerMode != 2 && !phone.isLinked() && !phone.isLowPower())
                    {
                        powerMode = 2;
                        phone.enterIdleMode("tss3");
                    }

                    // Skipped only when stopping with an empty queue, which falls through to the
                    // break below.
                    if (!stopping || !pending.isEmpty())
                    {

                        //get next item
                        SendItem item = null;
                        long time = 0;
                        synchronized (pending)
                        {
                            step = 6;
                            // Loops until something is queued, waking every 2000 when idle and
                            // every 400 when stopping or when phone.fastPoll is set. A stopping
                            // thread therefore still waits here until an item, such as the marker
                            // from wake, arrives.
                            while (pending.isEmpty())
                            {
                                oldestItemTime = 0;
                                if (!stopping && phone != null && phone.fastPoll == false)
                                {
                                    pending.wait(2000);
                                }
                                else
                                {
                                    pending.wait(400);
                                }
                            }
                            if (pending.isEmpty())
                            {
                                PhoneCore.sleep(10);
                                continue;
                            }
                            step = 2501;

                            copyStart = PhoneCore.now();

                            // The whole queue moves to sendBuffer and pending is cleared in one
                            // locked step, so new items queued during sending land in the next
                            // batch.
                            sendBuffer.clear();
                            for (int j = 0; j < pending.size(); j++)
                            {
                                item = pending.get(j);
                                sendBuffer.add(item);
                            }
                            step = 2502;
                            pending.clear();
                        }
                        time = PhoneCore.now() - copyStart;

                        // time measures only the locked copy; over 400 marks phone.lastDelayTime
                        // even when the log line is suppressed.
                        if (time > 400)
                        {
                            phone.lastDelayTime = PhoneCore.now();
                            if (phone.logLevel >= 5)
                            {
                                phone.log(5, "WARNING,delayed oop socksender synchronized list get2 " + PhoneCore.longToStr((PhoneCore.now() - copyStart)));
                            }
                        }
                        int batchSize = 0;
                        boolean dropRtp = false;
                        batchSize = sendBuffer.size();
                        step = 2503;
                        for (int j = 0; j < batchSize; j++)
                        {


                            step = 8;

                            item = sendBuffer.get(j);
                            step = 8001;
                            // Null entries and the kind 98222 wake marker take the else branch and
                            // are never sent.
                            if (item != null && item.kind != 98222)
                            {
                                step = 8002;
                                // Triggers at most once per batch, and only when the batch has
                                // more than 15 items and this item is over 2000 old. From then on,
                                // every kind 5 item in the rest of the batch is skipped, including
                                // this one.
                                if (dropRtp == false && batchSize > 15 && PhoneCore.now() - item.time > 2000)
                                {

                                    step = 8019;
                                    phone.lastDelayTime = PhoneCore.now();
                                    dropRtp = true;
                                    if (phone.logLevel >= 5)
                                    {
                                        phone.log(5, "WARNING,delayed oop for socksender buff item r " + PhoneCore.longToStr((PhoneCore.now() - item.time)) + " " + PhoneCore.intToStr(batchSize) + ". drop all rtp");

                                    }
                                }
                                // Tracks the item being sent so getStallLevel reflects a send that
                                // blocks.
                                oldestItemTime = item.time;
                                if (dropRtp == false || item.kind != 5)
                                {
                                    sendBytes(item.kind, item.data, item.length);
                                }
                                // Zeroing length marks the item as done for getCacheSize and
                                // getCacheCount, even when it was dropped rather than sent.
                                item.length = 0;
                                if (PhoneCore.now() - item.time > 900)
                                {
                                    step = 8011;
                                    phone.lastDelayTime = PhoneCore.now();
                                    if (phone.logLevel >= 5)
                                    {
                                        phone.log(5, "WARNING,delayed oop for socksender buff item a " + PhoneCore.longToStr((PhoneCore.now() - item.time)) + " " + PhoneCore.intToStr(batchSize));
                                    }

                                }
                            }
                            else
                            {
                                step = 9;
                                if (phone.logLevel >= 4)
                                {
                                    phone.log(4, "WARNING, socksender buff null");
                                }
                            }

                        }
                        step = 8018;
                        sendBuffer.clear();


                        step = 16;
                        continue;

                    }
                }
                catch (Throwable e)
                {
                    // step names the last stage reached, so the log shows where the failure
                    // happened. The whole queue is then discarded by reset and the loop carries
                    // on.
                    phone.logException(3, "tsocksenderthread " + PhoneCore.intToStr(step), e);
                    if (!stopping)
                    {
                        PhoneCore.sleep(20);
                    }
                    reset();

                    try
                    {
                        sendBuffer.clear();
                    }
                    catch (Throwable ignore)
                    {
                    }
                    continue;
                }
                // Reached only when stopping with nothing queued, because the send block and the catch both continue.
                break;

            }
            // Sets stopping and wakes any waiter, also on the path where the loop ended through
            // finished.
            shutdown();

        }
        catch (Throwable e)
        {
            PhoneCore.logFatal("FATALCATCH: jhf5fdssd56gf");
        }
        // Cleared even after the fatal catch, so running is false whenever the thread has left
        // run().
        running = false;
    }

}
