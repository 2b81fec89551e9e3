package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends Thread
{
PhoneCore phone=null;

//---------------------------------------------------------------------------

String url="";
String remotename="";
String localpath="";
int mode=0;
public static final int MODE_DOWNLOAD=0;
public static final int MODE_LOAD=1;

public FileDownloader(PhoneCore phone, String rawurl,String remotename, String localpath, int mode)
{
	this.phone=phone;
	url=rawurl;
	this.remotename=remotename;
	this.localpath=localpath;
	this.mode=mode;
}

public FileDownloader(String remotename, String localpath)
{
	phone=PhoneCore.getInstance();
	this.remotename=remotename;
	this.localpath=localpath;
}

//---------------------------------------------------------------------------

// hides the user info part of the url in log lines
private static String maskUrl(String link)
{
	int start=link.indexOf("://");
	if (start<0) { return link; }
	int end=link.indexOf('/',start+3);
	if (end<0) { end=link.length(); }
	int at=link.lastIndexOf('@',end);
	if (at<start+3) { return link; }
	return link.substring(0,start+3)+"***"+link.substring(at);
}

//---------------------------------------------------------------------------

public void run()
{
try
{
	  int state=0;
	  int dwbytes=0;
	  try
	  {
		state=1;
	  phone.registerThread("FTPDownload");
	  phone.checkpoint("ftp8");  
	  state=2;
		  if (remotename.length()<1)
		  {
		      if (url.length()>0)
		      {
		         int ispos=url.lastIndexOf(phone.separator);
		         if (ispos>=0)
		         {
		            remotename=url.substring(ispos+1);
		         }
		         else { remotename=url; };
		      } else { remotename=url; };
		  };
		  if (localpath.length()<1)
		  {
		      if (remotename.length()>0)
		      {
		         int isp1=remotename.lastIndexOf(phone.separator);
		         if (isp1>=0)
		         {
		            localpath=remotename.substring(isp1+1);
		         }
		         else { localpath=remotename; };
		      } else { localpath=remotename; };
		  };
		  if (url.length()<1) { url=phone.downloadUrl; };
		  if (url.length()<1)
		  {
		          if (phone.configLevel>=2)
		          {
							String IVK=phone.decrypt("encrypted__3__FiIQWVgCExRoAw8MVFYA");
		                 if (phone.configLevel>=2)
		                 {
		                    url=phone.decrypt("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==")+IVK+"@"+phone.getValue(phone.valueTable,27)+"/FILENAME";
		                 }
		           }
		  };
		  //check if templatemark is here
		  int isp3=url.indexOf("FILENAME");
		  if (isp3>0)
		  {
			 state=5;
		    url=url.substring(0,isp3)+remotename+url.substring(isp3+8);
		  }
		  else
		  {
		    if (url.length()>0) { url=url+"/"+remotename; } else { url=remotename; }
		  };
		  if (url.indexOf("type=")<1) { url=url+";type=i"; };
		  phone.log(phone.eventLogLevel,"EVENT, ftp download from: "+maskUrl(url)+" to file: "+localpath);
			state=6;
		  BufferedInputStream in = null;
		  FileOutputStream fout = null;
		  //-----------------------------------------------------------------
			try
			{
			  state=7;
		          URL urlX = new URL(url);
				state=8;
		          URLConnection urlC = urlX.openConnection();
			  state=9;
		      urlC.setConnectTimeout(10000);
	          urlC.setReadTimeout(10000);
			  //------------
			  urlC.setAllowUserInteraction(false);
				state=10;
			  //-------------
    		      in = new BufferedInputStream(urlC.getInputStream());
						state=11;
		          //------------
		              // in memory mode the data goes to downloadedText instead of a file
		              if ((phone.downloadToMemory==0))
					  { 
						 fout = new FileOutputStream(localpath );
					  };
					  state=12;
		          byte data[] = new byte[1024];
		          int count = 0;
		          while ((count = in.read(data, 0, 1024)) >= 0)
		          {
		            
				if (phone.downloadToMemory!=0)
				{
			           phone.downloadedText=phone.downloadedText+PhoneCore.bytesToStr(data,0,count);
				}
				else
				{
			           if (fout!=null) { fout.write(data, 0, count); }; 
		                };
		            dwbytes=dwbytes+count;
		          };
					state=13;
			} catch (Throwable e2) { phone.logError(2,"ftp dowload error A ("+PhoneCore.intToStr(state)+")",e2); dwbytes=0; };
		    try
		    {
		    	if(fout != null) { fout.close(); }  
			if(in != null) { in.close(); }  
		    } catch (Throwable e) { };
		  //-----------------------------------------------------------------
		  //-----------------------------------------------------------------
		  phone.downloadToMemory=0; //clear by default
			  if(dwbytes > 0) 
			  {
					phone.log(phone.eventLogLevel,"EVENT, ftp download finished successfully "+PhoneCore.intToStr(dwbytes)+" bytes from "+maskUrl(url)+" to file: "+localpath);
			  }
			  else
			  {
					phone.log(2,"WARNING, ftp download failed from "+maskUrl(url)+" to file: "+localpath);
			  }
		if ((dwbytes>0)&&(mode==MODE_LOAD))
		{
		  //loading file
		  phone.loadFile(false,localpath);
		}
	  } catch (Throwable e2) { phone.logError(2,"ftp dowload error B ("+PhoneCore.intToStr(state)+")",e2); };
	    try
	    {
	    	  phone.downloadToMemory=0; //clear by default
	    	  if (dwbytes<1)
	    	  {
	    	    phone.notifyError("ERROR: download failed",localpath);
	    	  };
	    } catch (Throwable e2) { phone.logError(2,"ftp dowload error BB ("+PhoneCore.intToStr(state)+")",e2); };
	  } catch (Throwable e) { PhoneCore.logFatal("FATALCATCH: hv99955aadsd"); };	  
}

}
