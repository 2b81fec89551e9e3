package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

//THREADED
class SockSender extends Thread
{
    public List pending = null;
    public List sendBuffer = null;  //buffered items
    boolean running = false;
    boolean stopping = false;
    boolean finished = false;
    Engine engine = null;
    PhoneCore utils = null;
    CallHandler settings = null;
    Connection connection = null;
    long lastSendTime = 0;
    long oldestItemTime = 0;

    //
    public SockSender(Engine owner)
    {
        engine = owner;
        utils = engine.core;
        settings = utils.callHandler;
        connection = utils.connection;
        // Both lists are synchronized. Compound steps in run() also hold the pending lock.
        pending = Collections.synchronizedList(new LinkedList());
        sendBuffer = Collections.synchronizedList(new LinkedList());
    } //end public

    public void shutdown()
    { //SHUTDOWN
        try
        { //catch
            stopping = true;
            wake();
        } //catch
        catch (Throwable ignore)
        {}
    }

    public void wake()
    { //WAKE
        try
        { //Critical Section

            if (pending == null)
            {
                return;
            }
            pending.notifyAll();

        } //Critical Section
        catch (Throwable ignore)
        {
            // When notifyAll throws, a marker item of kind 98222 is queued instead. enqueue takes
            // the lock and notifies, the non-empty queue ends the wait loop in run(), and run()
            // skips kind 98222 without sending it.
            try
            {
                //fall back to waking the sender with a marker item
                enqueue(new SendItem(null, 98222, null, 0));
            }
            catch (Throwable ig)
            {
            }
        }
    } //end public

    boolean sendBytes(int type, byte[] data, int length)
    {  // SEND BYTES

        lastSendTime = PhoneCore.currentTime();
        boolean result = engine.sendPacket(engine.getRemoteAddress(), engine.getRemotePort(), data, 0, length, type);
        if (utils.debugLevel > 3)
        { //watch
            // The log divides by 1000 to print seconds, so a 2500 delay prints as 2.
            if (PhoneCore.currentTime() - lastSendTime > 900)
            { //delay warning
                utils.lastDelayTime = PhoneCore.currentTime();
                utils.log(4, "WARNING, sock sender send took " + PhoneCore.longToString((PhoneCore.currentTime() - lastSendTime) / 1000) + " sec for " + PhoneCore.intToString(data.length) + " bytes");
            } //delay warning
        } //endwatch
        // Restamped after the send, so lastSendTime marks the end of the last send.
        lastSendTime = PhoneCore.currentTime();
        return result;
    } //end private

    public boolean enqueue(SendItem item)
    { //enqueue
        // Returns false only when there is no queue; the item is then not sent.
        if (pending == null)
        {
            return false;
        }
        synchronized (pending)
        { //LOCK
            pending.add(item);
            pending.notifyAll();
        } //LOCK

        return true;
    }


    void reset()
    { //catch
        try
        { //c
            // Zeroed before and after clearing, so getStallLevel reports 0 afterwards.
            oldestItemTime = 0;
            if (!pending.isEmpty())
            {
                utils.log(5, "EVENT, socksender reset a");
                synchronized (pending)
                {
                    pending.clear();
                }
            }
            if (!sendBuffer.isEmpty())
            {
                utils.log(5, "EVENT, socksender reset b");
                sendBuffer.clear();
            }
            oldestItemTime = 0;
        } //c
        catch (Throwable e)
        {
            utils.logException(3, "SockSenderReset", e);
        }
    }

    int getCacheSize()
    { //count
        int size = 0;
        try
        { //safe
            if (sendBuffer != null && !sendBuffer.isEmpty())
            {
                // A concurrent clear can make get(j) throw. The exception is logged and the
                // partial total is returned.
                int n = sendBuffer.size();
                for (int j = 0; j < n; j++)
                {
                    size += ((SendItem) sendBuffer.get(j)).length;
                }
            }
            if (pending != null && !pending.isEmpty())
            {
                int n = pending.size();
                for (int j = 0; j < n; j++)
                {
                    size += ((SendItem) pending.get(j)).length;
                }
            }
        }
        catch (Throwable t)
        {
            utils.logException(3, "SockSender.GetCacheSize", t);
        }
        return size;
    }

    int getCacheCount()
    { //count
        int count = 0;
        try
        { //safe
            if (pending != null && !pending.isEmpty())
            {
                // Every pending item counts here, markers included. Only unsent items in
                // sendBuffer are counted below.
                count = pending.size();
            }
            if (sendBuffer != null && !sendBuffer.isEmpty())
            {
                int n = sendBuffer.size();
                for (int j = 0; j < n; j++)
                {
                    if (((SendItem) sendBuffer.get(j)).length > 0)
                    {
                        count++;
                    }
                }
            }
        }
        catch (Throwable t)
        {
            utils.logException(3, "SockSender.GetCacheCount", t);
        }
        return count;
    }

    int getStallLevel()
    { //WARNING LEVEL
        // No item in flight, or a timestamp ahead of now, counts as no stall. An item 700 old
        // gives level 2, and one 7000 old gives level 3.
        if (oldestItemTime == 0 || oldestItemTime > PhoneCore.currentTime())
        {
            return 0;
        }
        if (PhoneCore.currentTime() - oldestItemTime > 60)
        {
            if (PhoneCore.currentTime() - oldestItemTime > 600)
            { //warning light
                if (PhoneCore.currentTime() - oldestItemTime > 6000)
                { //warning light
                    return 3;
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    //THREADED
    public void run()
    { //RUN

        try
        {
            PhoneCore.registerThread("socksender");
            setName("socksender");
            int step = 1;

            running = true;

            int netstat = 0;
            long gatime = 0;
            oldestItemTime = 0;

            while (!finished)
            { //until finished
                try
                { //catch

                    //see if we shut down
                    if (stopping)
                    {
                        finished = true;
                        if (pending.isEmpty())
                        {
                            break;
                        }

                    }
                    step = 2;

                    // netstat remembers the last mode (1 active, 2 idle, 3 sleep), so each enter
                    // call runs only when the mode changes.
                    if (netstat != 1 && utils.isActive() && !utils.isSleeping())
                    {
                        netstat = 1;
                        utils.enterActiveMode("tss1");
                    }
                    else if (netstat != 3 && utils.isSleeping())
                    {
                        netstat = 3;
                        utils.enterSleepMode("tss2");
                    }
                    else if (netstat != 2 && !utils.isActive() && !utils.isSleeping())
                    {
                        netstat = 2;
                        utils.enterIdleMode("tss3");
                    }

                    if (!stopping || !pending.isEmpty())
                    {

                        //get next itm
                        SendItem itm = null;
                        PhoneCore.currentTime();
                        long time = 0;
                        synchronized (pending)
                        { //LOCK
                            step = 6;
                            // Stopping is not rechecked inside this loop, so after shutdown the
                            // thread leaves only when an item arrives, such as the marker queued
                            // by wake().
                            while (pending.isEmpty())
                            {
                                oldestItemTime = 0;
                                // The wait is 2000 normally and 400 when stopping or fastPoll is
                                // set, which bounds how long a missed notify can delay the loop.
                                if (!stopping && utils != null && utils.fastPoll == false)
                                {
                                    pending.wait((long) 2000);
                                }
                                else
                                {
                                    pending.wait((long) 400);
                                }
                            }
                            if (pending.isEmpty())
                            {
                                PhoneCore.pause(10);
                                continue;
                            }
                            step = 2501;

                            gatime = PhoneCore.currentTime();

                            // The batch is moved to sendBuffer and pending is cleared under the
                            // lock, so slow sends happen outside it and enqueue is not held up.
                            sendBuffer.clear();
                            for (int j = 0; j < pending.size(); j++)
                            { //foritem
                                itm = (SendItem) pending.get(j);
                                sendBuffer.add(itm);
                            }
                            step = 2502;
                            pending.clear();
                        }
                        // This measures only the copy under the lock, after the wait; over 400 is
                        // logged.
                        time = PhoneCore.currentTime() - gatime;

                        if (time > 400)
                        { //time
                            utils.lastDelayTime = PhoneCore.currentTime();
                            if (utils.logLevel >= 5)
                            {
                                utils.log(5, "WARNING,delayed oop socksender synchronized list get2 " + PhoneCore.longToString((PhoneCore.currentTime() - gatime)));
                            }
                        } //time
                        /////////////////////////////
                        int gsize = 0;
                        boolean droprtp = false;
                        gsize = sendBuffer.size();
                        step = 2503;
                        for (int j = 0; j < gsize; j++)
                        { //j


                            step = 8;

                            itm = (SendItem) sendBuffer.get(j);
                            step = 8001;
                            if (itm != null && itm.kind != 98222)
                            { //item
                                step = 8002;
                                // Once a batch holds more than 15 items and one of them is over
                                // 2000 old, every later kind 5 item in the batch is skipped while
                                // other kinds still go out. With 20 items where the 8th is 2500
                                // old, kind 5 items 8 to 20 are dropped and items 1 to 7 were
                                // already sent.
                                if (droprtp == false && gsize > 15 && PhoneCore.currentTime() - itm.time > 2000)
                                { //foritem

                                    step = 8019;
                                    utils.lastDelayTime = PhoneCore.currentTime();
                                    droprtp = true;
                                    if (utils.logLevel >= 5)
                                    {
                                        utils.log(5, "WARNING,delayed oop for socksender buff item r " + PhoneCore.longToString((PhoneCore.currentTime() - itm.time)) + " " + PhoneCore.intToString(gsize) + ". drop all rtp");

                                    }
                                } //foritem
                                // Stall level tracks the age of the item now being sent. It
                                // returns to 0 only when the wait loop finds the queue empty.
                                oldestItemTime = itm.time;
                                if (droprtp == false || itm.kind != 5)
                                {
                                    sendBytes(itm.kind, itm.data, itm.length);
                                }
                                // A length of 0 marks the item as handled, so getCacheSize and
                                // getCacheCount no longer count it.
                                itm.length = 0;
                                if (PhoneCore.currentTime() - itm.time > 900)
                                { //delay warning
                                    step = 8011;
                                    utils.lastDelayTime = PhoneCore.currentTime();
                                    if (utils.logLevel >= 5)
                                    {
                                        utils.log(5, "WARNING,delayed oop for socksender buff item a " + PhoneCore.longToString((PhoneCore.currentTime() - itm.time)) + " " + PhoneCore.intToString(gsize));
                                    }

                                } //delay warning
                            } //item
                            else
                            { //catchnull
                                step = 9;
                                if (utils.logLevel >= 4)
                                {
                                    utils.log(4, "WARNING, socksender buff null");
                                }
                            } //catchnull

                        } //j
                        step = 8018;
                        sendBuffer.clear();

                        /////////////////////////////

                        step = 16;
                        continue;

                    }
                } //catch
                catch (Throwable e)
                { //funeral
                    // The step number locates where the failure happened. reset() then drops every
                    // queued item, and the loop carries on.
                    utils.logException(3, "tsocksenderthread " + PhoneCore.intToString(step), e);
                    if (!stopping)
                    {
                        PhoneCore.pause(20);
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
                } //funeral  
                // Reached only when stopping with nothing queued, because the send block and the catch both continue.
                break;

            } //until finished
            // Sets stopping and wakes any other thread waiting on pending.
            shutdown(); //runshutdown

        } //try
        catch (Throwable e)
        {
            PhoneCore.printError("FATALCATCH: jhf5fdssd56gf");
        } //catch 
        // Cleared even after a fatal error, so running is false whenever the thread has ended.
        running = false;
    } //end public

    ////////////////////
} //endclass
