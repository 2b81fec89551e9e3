/*
 * Runs a background thread that sends queued strings one at a time through the phone core's
 * jsSend. Producers call enqueue, which appends to a synchronized list and wakes any waiter under
 * the list's lock. The run loop calls dequeue, which blocks on that lock until a string arrives,
 * then hands it to send. shutdown sets stopped and calls notifyQueue, which ends up adding the
 * CLOSEDATA98222 marker; dequeue returns that marker as an empty string, so the loop can see
 * stopped and exit.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class JsSenderThread extends Thread
{
 /**
  * Lock-wrapped list used as a FIFO: records are added at the tail and removed from index 0, and
  * its own monitor is used for wait and notify.
  */
 public List<String> queue=null;
 boolean stopped=false;
 PhoneCore phone=null;
 CallHandler sender=null;
 
 public JsSenderThread(PhoneCore phone)
 {
  this.phone=phone;
  queue=Collections.synchronizedList(new LinkedList<String>());
 }
 
 public void shutdown()
 {
  try
  {
   this.stopped=true;
   this.notifyQueue();
  }
  catch (Throwable ex)
  {
  }
 }
 
 public void notifyQueue()
 {
  try
  {
   if (this.queue==null)
   {
    return;
   }
   // This runs without holding the list's monitor, so Java throws IllegalMonitorStateException;
   // the catch then adds the close marker, whose enqueue notifies under the lock.
   this.queue.notifyAll();
  }
  catch(Throwable ex)
  {
   try
   {
    this.enqueue("CLOSEDATA98222");
   }
   catch(Throwable ex2)
   {
   }
  }
 }

 boolean send(String message)
 {
  try
  {
   if (message==null)
   {
    return(false);
   }
   phone.jsSend(message);
   return(true);
  }
  catch(Throwable ex)
  {
   phone.logException(2,"jssenderSend",ex);
  }
  return(false);
 }
 
 public boolean enqueue(String record)
 {
  if ((this.queue==null) || (record==null))
  {
   return(false);
  }
  synchronized(this.queue)
  {
   this.queue.add(record);
   this.queue.notifyAll();
  }
  return(true);
 }
 
 public String dequeue()
 {
  try
  {
   if (this.queue==null)
   {
    return("");
   }
   String result="";
   synchronized(this.queue)
   {
    // The loop exits only when the list is non-empty, because stopped is not checked here. It
    // re-checks every 2 s, or every 200 ms once the phone is closing.
    while((this.queue!=null) && (this.queue.isEmpty()))
    {
     if ((phone!=null) && (phone.closing==false))
     {
      this.queue.wait(2000L);
     }
     else
     {
      this.queue.wait(200L);
     }
    }
    if ((this.queue!=null) && (queue.isEmpty()==false))
    {
     result=this.queue.remove(0);
     if (result==null)
     {
      result="";
     }
     // The close marker is never sent; it only wakes this loop.
     if (result.equals("CLOSEDATA98222")==true)
     {
      result="";
     }
    }
   }
   return(result);
  }
  catch(Throwable ex)
  {
   if (phone.closing==false)
   {
    phone.logException(3,"JSSenderGetData",ex);
   }
  }
  // Null is returned only after an exception; an empty queue or the marker yields "".
  return(null);
 }
 
 public void run()
 {
  try
  {
   // step records how far the last pass got, so an exception log shows which call failed.
   int step=0;
   this.phone.registerThread("jssender");
   this.phone.log(5,"EVENT, start jssender thread");
   this.phone.traceMarker("jssender");
   
   while(this.stopped==false)
   {
    try
    {
     step=17;
     String message=this.dequeue();
     step=18;
     if ((message!=null) && (message.length()>0))
     {
      step=19;
      this.send(message);
     }
     else if (this.stopped==false)
     {
      // Empty or null results pause 10 ms before the next dequeue.
      this.phone.sleep(10L);
     }
     step=20;
    }
    catch(Throwable ex)
    {
     this.phone.logException(3,"jssenderthread " + PhoneCore.intToStr(step),ex);
     if (this.stopped==false)
     {
      PhoneCore.sleep(100L);
     }
    }
   }
   
   this.shutdown();
  }
  catch(Throwable ex)
  {
   PhoneCore.logFatal("FATALCATCH: yf5455wevt23");
  }
 }
 
}
