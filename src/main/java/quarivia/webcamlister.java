/*
 * Finds the available webcams on a background thread through a native library and stores their
 * names in phone.webcamNames. run holds phone.webcamLock while loadWebcam loads the "webcamenum"
 * library, either with System.loadLibrary or through loadFromWeb, which tries cached copies before
 * downloading the library from the server. It then calls the native getdevices to get a
 * line-separated name list and splits it into entries. Any run that does not finish enumeration
 * sets phone.webcamFailed, and later runs and loadWebcam then skip all work. The thread marks
 * itself stopped and ends after a single pass.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class webcamlister extends Thread
{
PhoneCore phone=null;
/**
 * Progress marker: 1 after construction, 3–4 during a successful enumeration, -1 when loading
 * fails and 5 after terminate; run uses it to decide whether to set webcamFailed.
 */
private int state=0;
/**
 * Set to true when the thread has finished; it is public so other code can read it.
 */
public boolean stopped=false;

public webcamlister(PhoneCore phone)
{
	this.phone=phone;
	this.state=1;
}

public void run()
{
 try
 {
  try
  {
	try
	{
	this.state=2;
	// A previous failure skips all loading, so a library that fails to load is tried only once
	// until webcamFailed is reset.
	phone.registerThread("webcamlister");
	phone.log(5,"EVENT,webcam thread started");
	if (phone.webcamFailed) { phone.log(5,"WARNING,skip webcam because init failed before"); }
	else
	{
	// A zero timestamp is set to the current time; a timestamp of 1 survives this pass, and any
	// other nonzero value is set back to 0 below.
	if (phone.webcamTimestamp==0) { phone.webcamTimestamp=this.phone.now(); };
	// The lock keeps library loading and the rewrite of webcamNames within one thread at a time.
	synchronized (phone.webcamLock)
	{
		if (loadWebcam())
		{
			state=3;
			phone.webcamState=2;
			
			// getdevices fills this 4500-byte buffer and returns the number of bytes used; a
			// negative result leaves webcamNames unchanged.
			byte[] names=new byte[1500*3];
			int namesLength=webcamlister.getdevices(names);
			phone.log(5,"EVENT,webcam count found "+phone.intToStr(namesLength));
			if (namesLength>=0)
			{
				// No devices still gives a one-entry list, "NoWebcamFound", so the list is never
				// left empty after a successful call.
				if (namesLength==0)
				{				
					if (phone.webcamNames==null) { phone.webcamNames=new LinkedList<String>(); } else { phone.webcamNames.clear(); };
					phone.webcamNames.add("NoWebcamFound");
				}
				else
				{
					if (phone.webcamNames==null) { phone.webcamNames=new LinkedList<String>(); } else { phone.webcamNames.clear(); };
					// the native call returns the device names separated by line breaks
					String nameList=phone.bytesToStr(names,0,namesLength);
					String currentName="";
					// Each CR or LF ends the current name, and empty names are skipped, so CRLF
					// pairs add no blank entries. For "Cam A\r\nCam B", "Cam A" is added at the
					// CR, the LF finds nothing to add, and "Cam B" is added after the loop.
					for (int i=0;i<nameList.length();i++)
					{
						if ((nameList.charAt(i)=='\r')||(nameList.charAt(i)=='\n'))
						{
							if (currentName.length()>0) 
							{ 
								String name=currentName.trim();
								phone.log(5,"EVENT,webcam name "+name);
								phone.webcamNames.add(name);
							}
							currentName="";
						}
						else
						{
							currentName=currentName+nameList.charAt(i);
						}
					}
					if (currentName.trim().length()>0)
					{
						phone.log(5,"EVENT,webcam name "+currentName.trim());
						phone.webcamNames.add(currentName.trim());
					}
				}
			}
			state=4;			
		}
		else
		{
			state=-1;
		}
	}
	if (phone.webcamTimestamp!=0)
	{
		if (phone.webcamTimestamp!=1) { phone.webcamTimestamp=0; };
	}
	}
	}
	catch (Throwable e)
	{
		phone.webcamFailed=true;
		phone.logException(3,"webcam.runinner",e);
	}
	// Reaching state 4 is the only way to avoid the failure flag, whether the library failed to
	// load or an exception ended the block early.
	if (state!=4) 
	{ 
		phone.webcamFailed=true; 
	};
	phone.log(5,"EVENT,webcam thread init finished");
	try { this.setPriority(MIN_PRIORITY); } catch (Throwable e) {};
	phone.log(5,"EVENT,webcam thread autoterminated");
	// terminate sets state 5 and stopped to true before the thread returns.
	terminate();
	stopped=true;
	while (!stopped)
	{
	phone.sleep(1000);
	};
  }
  catch (Throwable e)
  {
	phone.webcamFailed=true;
	phone.logException(3,"webcam.run",e);
  }
	  // Runs after both normal completion and the outer catch, so stopped ends up true either way.
	  try
	  {
	  	phone.log(5,"EVENT,webcam thread terminated");
	  	terminate();
	  	stopped=true;
	  } catch (Throwable e)
	  { };
 } catch (Throwable e) { PhoneCore.logFatal("FATALCATCH: h5vg3e4rcwrfq"); };
}


/* ---------------------------------------------------------------------------- */

public void terminate()
{
 try
 {
	phone.log(5,"EVENT,webcam destroy");
	this.state=5;
	stopped=true;
 }
 catch (Throwable e)
 {
	 phone.logException(5,"webcam.Destroy",e);
 }
}

/* ---------------------------------------------------------------------------- */

boolean loadFromWeb(String libname)
{

        // state is local and shadows the field; it only tags the exception logged at the end.
        int state=0;
        String dir="";
	try
	{
        phone.log(5,"EVENT,webcam load from web starting...");
        state=1;
        String fname=libname;
        // The remote file uses phone.remoteLibExtension while local files use
        // phone.getLibExtension, so the two names can differ.
        String remoteName=fname+"."+phone.remoteLibExtension();
        String localName=fname+"."+phone.getLibExtension();
        dir = phone.cacheDir; if (dir.length()<1) { dir=PhoneCore.privateTmpFolder(); };
        dir=phone.normalizeDir(dir);
        // Copy numbers cycle from 1 to 8; from 8 the counter goes to 9 and is reset to 1, giving
        // names such as "webcamenum1.<ext>".
        phone.libCopyIndex++; if (phone.libCopyIndex>8) phone.libCopyIndex=1;
        String localCopyName=fname+phone.intToStr(phone.libCopyIndex)+"."+phone.getLibExtension();
        // first try the numbered copy in the cache, then the plain cached file, then download
        phone.log(5,"EVENT,webcam load from web checking file cache1 "+dir+localCopyName);
        // Order: load the numbered copy if it exists and is not blocked, then copy the plain
        // cached file to that name and load it, then load the plain file itself, and only then
        // download.
        if (phone.fileExists(dir+localCopyName, 50000)&&(!phone.isFileBlocked(dir+localCopyName)))
        {
          try
          {
          		phone.log(5,"EVENT,webcam load from web load from file cache1 "+dir+localCopyName);
                System.load(dir+localCopyName);
                phone.log(5,"EVENT,webcam loaded1 from "+dir+localCopyName);
                return true;
          } catch (Throwable e)
          {
          phone.logException(3,"webcamloadlib0 from "+dir+localCopyName,e);
          }
        }
        phone.log(5,"EVENT,webcam load from web checking file cache2 "+dir+localName);	
        if (phone.fileExists(dir+localName, 50000)&&(!phone.isFileBlocked(dir+localName)))
        {
          phone.log(5,"EVENT,webcam load from web copy file cache2 "+dir+localName);	
          if (phone.copyFile(dir+localName,dir+localCopyName))
          {
          try
          {
                  phone.log(5,"EVENT,webcam load from web load file cache2 "+dir+localName);
                  System.load(dir+localCopyName);
                  phone.log(5,"EVENT,webcam loaded2 from "+dir+localCopyName);
                  return true;
          } catch (Throwable e)
          {
                phone.logException(3,"loadlib1 from "+dir+localCopyName,e);
          }
          };

                // Reached when copying fails or the copy will not load; the plain cached file is
                // loaded directly.
                try
                {
                        phone.log(5,"EVENT,webcam load from web load file cache3 "+dir+localName);
                        System.load(dir+localName);
                        phone.log(5,"EVENT,webcam loaded3 from "+dir+localName);
                        return true;
                } catch (Throwable e)
                {
                phone.logException(3,"loadlib2 from "+dir+localName,e);
                }
        }
        state=2;
        phone.log(5,"EVENT,webcam load from web 3");

            state=510;
            String fullUrl=phone.getBaseUrl();
            phone.log(5,"EVENT,webcam load from web4  "+fullUrl);
            // Base URLs shorter than 3 characters, starting with "file", or with ':' as the second
            // character (a drive path such as "C:\app") are replaced by the server URL.
            if ((fullUrl.length()<3)||(fullUrl.indexOf("file")==0)||(fullUrl.charAt(1)==':'))
            {
                    fullUrl=phone.serverUrl+"/";
            };
            if (fullUrl.length()>0) { if (fullUrl.charAt(fullUrl.length()-1)!='/'){ fullUrl=fullUrl+"/"; };};
			URL url=null;
            fullUrl=fullUrl+remoteName;
            state=511;
            url=phone.toUrl(fullUrl);
            URLConnection conn=null;
            conn=url.openConnection();
            state=512;
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(14000);
            state=513;
            InputStream inStream=null;	
            phone.log(5,"EVENT,webcam load from web5");
            // A failed connection is only logged here, leaving inStream null so that the fallback
            // below can run.
            try
            {
            	state=514;
             	inStream = conn.getInputStream();
            } catch (Throwable e) 
        	{ 
            	phone.logException(3,"loadlib from "+fullUrl,e);
            }
            state=515;
            if (inStream==null)
            {
               // The fallback to phone.serverUrl is used only when the first URL does not contain
               // this host string after index 0; exceptions in the fallback go to the outer catch
               // and return false.
               if (fullUrl.indexOf("vendor-site.example")<1)
               {  		
                   //DOWNLOAD FROM LOCAL SITE	
            	   phone.log(5,"EVENT,webcam load from web6");
                   state=516;
                   inStream=null;
                   DataInputStream dataStream=null;
                   fullUrl=phone.serverUrl;
                   fullUrl=fullUrl+"/"+remoteName;
                   url=phone.toUrl(fullUrl);
                   state=517;
                   conn=url.openConnection();
                   conn.setConnectTimeout(6000);
 				   conn.setReadTimeout(14000);
                   state=518;
                   inStream = conn.getInputStream();
               };
            };
            state=519;
            if (inStream==null) 
    		{ 
    	 		phone.log(3,"WARNING,webcam cannot download "+fullUrl);  
    	 		return false; 
			};
            phone.log(5,"EVENT,webcam download from "+fullUrl);
            
            state=520;
            
            DataInputStream dataStream= new DataInputStream(  
                            new BufferedInputStream(inStream)); 


            
            
            
            phone.log(5,"EVENT,webcam load from web6"); 
            state=3;
        	// The download overwrites the plain cached file, which is then copied to the numbered
        	// name as in the cache path.
        	File file=new File(dir+localName);
            state=4;
            OutputStream outputStream = new FileOutputStream(file);
            state=5;
            byte data[] = new byte[1024];
            int count;
            try
            {
            // Reads until read returns 0 or -1; on a read error both streams are closed and the
            // error is rethrown, so the method returns false.
            while((count = dataStream.read(data)) > 0)
            {
                outputStream.write(data, 0, count);
            };
            } catch (Throwable e3)
            {
                outputStream.close();
                dataStream.close();
                throw e3;
            }
    		//------------
    		try
    		{

            	state=6;
                dataStream.close();
                inStream.close();
                conn=null; url=null;
                state=66;
                outputStream.close();
    		} catch (Throwable e2) { };
			//------------
            state=7;
            phone.log(5,"EVENT,webcam load from web7 from "+dir+localName+" to "+dir+localCopyName);
            // After the download, the numbered copy is tried first and the plain file second;
            // false is returned only if both fail to load.
            if (phone.copyFile(dir+localName,dir+localCopyName))
            {
                try
                {
                    phone.log(5,"EVENT,webcam load from web8");
                    System.load(dir+localCopyName);
                    phone.log(5,"EVENT,webcam loaded5 from "+dir+localCopyName);
                    return true;
                } catch (Throwable e) { phone.logException(3,"loadlib5 from "+dir+localCopyName,e); };
            };

            try
            {
                phone.log(5,"EVENT,webcam load from web9");
                System.load(dir+localName);
                phone.log(5,"EVENT,webcam loaded6 from "+dir+localName);
                return true;
            } catch (Throwable e)
            {
                	phone.logException(3,"webcamloadlib6 from "+dir+localName,e);
            };
            phone.log(5,"EVENT,webcam load from web ready"); 
            state=77;





            return false;
	} catch (Throwable e) {   

   
    	// Exceptions are logged only when logLevel is above 3; the caller sees just the false
    	// result.
    	if (phone.logLevel>3) { phone.logException(3,"loadlib from "+dir+" ("+phone.intToStr(state)+")",e); };
    	return false;   
	}
}

/* ---------------------------------------------------------------------------- */

boolean loadWebcam()
{
	int state=0;
	try
	{
		phone.log(5,"EVENT,webcam instance initx");
  	state=1;
    // Earlier failures are final for this session; no load is tried while webcamFailed is set.
    if (phone.webcamFailed) { return false; }; 
    String libname="webcamenum";
    state=2;
    long loadStart=PhoneCore.now();
    if (phone.isEnabled(phone.webcamFromWeb))
    {
    	phone.log(5,"EVENT,webcam load from web "+phone.webcamFromWeb);
    	if (!loadFromWeb(libname))
    	{
    		phone.log(5,"EVENT,webcam  load from web failed");
    		return false;
    	}
    }
    else
    {
    	phone.log(5,"EVENT,webcam load from system "+libname);
        // System.loadLibrary looks the name up in java.library.path after mapping it to the
        // platform's library file name.
        System.loadLibrary(libname);
    	phone.log(5,"EVENT,webcam load from system finished");
    }
    // a load that took too long counts as failed
    long loadTime=PhoneCore.now()-loadStart;
  	// A load that took longer than 10*1000 as measured by PhoneCore.now returns false even though
  	// the library is already loaded, so run then sets webcamFailed.
  	if (loadTime>10*1000)
  	{
  		state=3456;
  		phone.log(5,"WARNING,webcam download took too much time to complete "+phone.longToStr(PhoneCore.now()-loadStart));
    	return false;
  	}
    state=3;
	phone.log(5,"EVENT,webcam load ready");
    return true;
	}
	catch (Throwable e)
	{
		// Any load error, including UnsatisfiedLinkError from System.loadLibrary, ends here and
		// returns false; it is logged only when logLevel is above 3.
		if (phone.logLevel>3) { phone.logException(3,"webcam Load "+phone.intToStr(state),e); };
		return false;
	}
}

/* ---------------------------------------------------------------------------- */

public native static int getdevices(byte[] buf);



}
