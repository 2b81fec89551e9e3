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
private int state=0;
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
	phone.registerThread("webcamlister");
	phone.log(5,"EVENT,webcam thread started");
	if (phone.webcamFailed) { phone.log(5,"WARNING,skip webcam because init failed before"); }
	else
	{
	if (phone.webcamTimestamp==0) { phone.webcamTimestamp=this.phone.now(); };
	synchronized (phone.webcamLock)
	{
		if (loadWebcam())
		{
			state=3;
			phone.webcamState=2;
			
			byte[] names=new byte[1500*3];
			int cils=webcamlister.getdevices(names);
			phone.log(5,"EVENT,webcam count found "+phone.intToStr(cils));
			if (cils>=0)
			{
				if (cils==0)
				{				
					if (phone.webcamNames==null) { phone.webcamNames=new LinkedList<String>(); } else { phone.webcamNames.clear(); };
					phone.webcamNames.add("NoWebcamFound");
				}
				else
				{
					if (phone.webcamNames==null) { phone.webcamNames=new LinkedList<String>(); } else { phone.webcamNames.clear(); };
					// the native call returns the device names separated by line breaks
					String webname=phone.bytesToStr(names,0,cils);
					String webcnam="";
					for (int i=0;i<webname.length();i++)
					{
						if ((webname.charAt(i)=='\r')||(webname.charAt(i)=='\n'))
						{
							if (webcnam.length()>0) 
							{ 
								String nams=webcnam.trim();
								phone.log(5,"EVENT,webcam name "+nams);
								phone.webcamNames.add(nams);
							}
							webcnam="";
						}
						else
						{
							webcnam=webcnam+webname.charAt(i);
						}
					}
					if (webcnam.trim().length()>0)
					{
						phone.log(5,"EVENT,webcam name "+webcnam.trim());
						phone.webcamNames.add(webcnam.trim());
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
		phone.logError(3,"webcam.runinner",e);
	}
	if (state!=4) 
	{ 
		phone.webcamFailed=true; 
	};
	phone.log(5,"EVENT,webcam thread init finished");
	try { this.setPriority(MIN_PRIORITY); } catch (Throwable e) {};
	phone.log(5,"EVENT,webcam thread autoterminated");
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
	phone.logError(3,"webcam.run",e);
  }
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
	 phone.logError(5,"webcam.Destroy",e);
 }
}

/* ---------------------------------------------------------------------------- */

boolean loadFromWeb(String libname)
{

        int state=0;
        String dir="";
	try
	{
        phone.log(5,"EVENT,webcam load from web starting...");
        state=1;
        String fname=libname;
        String dllname=fname+"."+phone.remoteLibExtension();
        String nlname=fname+"."+phone.localLibExtension();
        dir = phone.cacheDir; if (dir.length()<1) { dir=PhoneCore.privateTmpFolder(); };
        dir=phone.normalizeDir(dir);
        phone.libCopyIndex++; if (phone.libCopyIndex>8) phone.libCopyIndex=1;
        String nlcname=fname+phone.intToStr(phone.libCopyIndex)+"."+phone.localLibExtension();
        // first try the numbered copy in the cache, then the plain cached file, then download
        phone.log(5,"EVENT,webcam load from web checking file cache1 "+dir+nlcname);
        if (phone.fileExists(dir+nlcname, 50000)&&(!phone.isFileBlocked(dir+nlcname)))
        {
          try
          {
          		phone.log(5,"EVENT,webcam load from web load from file cache1 "+dir+nlcname);
                System.load(dir+nlcname);
                phone.log(5,"EVENT,webcam loaded1 from "+dir+nlcname);
                return true;
          } catch (Throwable e)
          {
          phone.reportError(3,"webcamloadlib0 from "+dir+nlcname,e);
          }
        }
        phone.log(5,"EVENT,webcam load from web checking file cache2 "+dir+nlname);	
        if (phone.fileExists(dir+nlname, 50000)&&(!phone.isFileBlocked(dir+nlname)))
        {
          phone.log(5,"EVENT,webcam load from web copy file cache2 "+dir+nlname);	
          if (phone.copyFile(dir+nlname,dir+nlcname))
          {
          try
          {
                  phone.log(5,"EVENT,webcam load from web load file cache2 "+dir+nlname);
                  System.load(dir+nlcname);
                  phone.log(5,"EVENT,webcam loaded2 from "+dir+nlcname);
                  return true;
          } catch (Throwable e)
          {
                phone.reportError(3,"loadlib1 from "+dir+nlcname,e);
          }
          };

                try
                {
                        phone.log(5,"EVENT,webcam load from web load file cache3 "+dir+nlname);
                        System.load(dir+nlname);
                        phone.log(5,"EVENT,webcam loaded3 from "+dir+nlname);
                        return true;
                } catch (Throwable e)
                {
                phone.reportError(3,"loadlib2 from "+dir+nlname,e);
                }
        }
        state=2;
        phone.log(5,"EVENT,webcam load from web 3");

            state=510;
            String fulurl=phone.getBaseUrl();
            phone.log(5,"EVENT,webcam load from web4  "+fulurl);
            if ((fulurl.length()<3)||(fulurl.indexOf("file")==0)||(fulurl.charAt(1)==':'))
            {
                    fulurl=phone.serverUrl+"/";
            };
            if (fulurl.length()>0) { if (fulurl.charAt(fulurl.length()-1)!='/'){ fulurl=fulurl+"/"; };};
			URL url=null;
            fulurl=fulurl+dllname;
            state=511;
            url=phone.toUrl(fulurl);
            URLConnection conn=null;
            conn=url.openConnection();
            state=512;
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(14000);
            state=513;
            InputStream inStream=null;	
            phone.log(5,"EVENT,webcam load from web5");
            try
            {
            	state=514;
             	inStream = conn.getInputStream();
            } catch (Throwable e) 
        	{ 
            	phone.reportException(3,"loadlib from "+fulurl,e);
            }
            state=515;
            if (inStream==null)
            {
               if (fulurl.indexOf("vendor-site.example")<1)
               {  		
                   //DOWNLOAD FROM LOCAL SITE	
            	   phone.log(5,"EVENT,webcam load from web6");
                   state=516;
                   inStream=null;
                   DataInputStream dataStream=null;
                   fulurl=phone.serverUrl;
                   fulurl=fulurl+"/"+dllname;
                   url=phone.toUrl(fulurl);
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
    	 		phone.log(3,"WARNING,webcam cannot download "+fulurl);  
    	 		return false; 
			};
            phone.log(5,"EVENT,webcam download from "+fulurl);
            
            state=520;
            
            DataInputStream dataStream= new DataInputStream(  
                            new BufferedInputStream(inStream)); 


            
            
            
            phone.log(5,"EVENT,webcam load from web6"); 
            state=3;
        	File file=new File(dir+nlname);
            state=4;
            OutputStream outputStream = new FileOutputStream(file);
            state=5;
            byte data[] = new byte[1024];
            int count;
            try
            {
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
            phone.log(5,"EVENT,webcam load from web7 from "+dir+nlname+" to "+dir+nlcname);
            if (phone.copyFile(dir+nlname,dir+nlcname))
            {
                try
                {
                    phone.log(5,"EVENT,webcam load from web8");
                    System.load(dir+nlcname);
                    phone.log(5,"EVENT,webcam loaded5 from "+dir+nlcname);
                    return true;
                } catch (Throwable e) { phone.reportException(3,"loadlib5 from "+dir+nlcname,e); };
            };

            try
            {
                phone.log(5,"EVENT,webcam load from web9");
                System.load(dir+nlname);
                phone.log(5,"EVENT,webcam loaded6 from "+dir+nlname);
                return true;
            } catch (Throwable e)
            {
                	phone.reportException(3,"webcamloadlib6 from "+dir+nlname,e);
            };
            phone.log(5,"EVENT,webcam load from web ready"); 
            state=77;





            return false;
	} catch (Throwable e) {   

   
    	if (phone.logLevel>3) { phone.logError(3,"loadlib from "+dir+" ("+phone.intToStr(state)+")",e); };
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
    if (phone.webcamFailed) { return false; }; 
    String libname="webcamenum";
    state=2;
    long l=PhoneCore.now();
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
        System.loadLibrary(libname);
    	phone.log(5,"EVENT,webcam load from system finished");
    }
    // a load that took too long counts as failed
    long l2=PhoneCore.now()-l;
  	if (l2>10*1000)
  	{
  		state=3456;
  		phone.log(5,"WARNING,webcam download took too much time to complete "+phone.longToStr(PhoneCore.now()-l));
    	return false;
  	}
    state=3;
	phone.log(5,"EVENT,webcam load ready");
    return true;
	}
	catch (Throwable e)
	{
		if (phone.logLevel>3) { phone.logError(3,"webcam Load "+phone.intToStr(state),e); };
		return false;
	}
}

/* ---------------------------------------------------------------------------- */

public native static int getdevices(byte[] buf);



}
