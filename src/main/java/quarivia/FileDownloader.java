/*
 * Downloads one file on its own thread, mostly over FTP-style URLs, and either saves it to a local
 * file or appends its text to phone.downloadedText. run first fills in any missing remote name,
 * local path or URL from one another and from PhoneCore settings, then inserts the remote name
 * into the URL and opens a URLConnection. It streams the data in 1024-byte chunks and counts the
 * bytes; a byte count of zero, including after any exception, counts as failure and is reported
 * through phone.notifyError. In MODE_LOAD a successful download is then handed to phone.loadFile.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends Thread
{
/**
 * Shared core object that supplies settings, logging and the memory-mode buffer; the constructors
 * set it, and run dereferences it throughout.
 */
PhoneCore phone=null;

//---------------------------------------------------------------------------

String url="";
/**
 * An empty remoteName, localPath or url is derived inside run before use, so callers may leave
 * them blank.
 */
String remoteName="";
String localPath="";
/**
 * MODE_DOWNLOAD only saves the file; MODE_LOAD also calls phone.loadFile after a download that
 * received bytes.
 */
int mode=0;
public static final int MODE_DOWNLOAD=0;
public static final int MODE_LOAD=1;

public FileDownloader(PhoneCore phone, String url,String remoteName, String localPath, int mode)
{
	this.phone=phone;
	this.url=url;
	this.remoteName=remoteName;
	this.localPath=localPath;
	this.mode=mode;
}

/**
 * Leaves url empty and mode at MODE_DOWNLOAD, so run takes the URL from phone.downloadUrl or the
 * built-in default.
 */
public FileDownloader(String remoteName, String localPath)
{
	phone=PhoneCore.getInstance();
	this.remoteName=remoteName;
	this.localPath=localPath;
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
	  // state records how far run got and is added to each exception message, so a logged error
	  // shows which step failed.
	  int state=0;
	  int byteCount=0;
	  try
	  {
		state=1;
	  phone.registerThread("FTPDownload");
	  phone.traceMarker("ftp8");  
	  state=2;
		  // With no remote name, the part of the URL after the last phone.separator is used; if
		  // there is no separator, the whole URL is used.
		  if (remoteName.length()<1)
		  {
		      if (url.length()>0)
		      {
		         int separatorPos=url.lastIndexOf(phone.separator);
		         if (separatorPos>=0)
		         {
		            remoteName=url.substring(separatorPos+1);
		         }
		         else { remoteName=url; };
		      } else { remoteName=url; };
		  };
		  // With no local path, the last segment of the remote name is used in the same way, so
		  // the file lands in the working directory under that name.
		  if (localPath.length()<1)
		  {
		      if (remoteName.length()>0)
		      {
		         int separatorPos=remoteName.lastIndexOf(phone.separator);
		         if (separatorPos>=0)
		         {
		            localPath=remoteName.substring(separatorPos+1);
		         }
		         else { localPath=remoteName; };
		      } else { localPath=remoteName; };
		  };
		  if (url.length()<1) { url=phone.downloadUrl; };
		  if (url.length()<1)
		  {
		          // A default URL is assembled from decrypted pieces and valueTable entry 27,
		          // ending in the FILENAME placeholder that is replaced below.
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
		  int placeholderPos=url.indexOf("FILENAME");
		  if (placeholderPos>0)
		  {
			 state=5;
		    url=url.substring(0,placeholderPos)+remoteName+url.substring(placeholderPos+8);
		  }
		  else
		  {
		    if (url.length()>0) { url=url+"/"+remoteName; } else { url=remoteName; }
		  };
		  // Adds the FTP URL type code for binary (image) transfer unless "type=" already appears
		  // after the first character.
		  if (url.indexOf("type=")<1) { url=url+";type=i"; };
		  phone.log(phone.eventLogLevel,"EVENT, ftp download from: "+maskUrl(url)+" to file: "+localPath);
			state=6;
		  BufferedInputStream in = null;
		  FileOutputStream fileOut = null;
		  //-----------------------------------------------------------------
			try
			{
			  state=7;
		          URL fileUrl = new URL(url);
				state=8;
		          URLConnection urlConnection = fileUrl.openConnection();
			  state=9;
		      // Both timeouts are 10000 ms, so a stalled server ends in the catch below instead of
		      // hanging the thread.
		      urlConnection.setConnectTimeout(10000);
	          urlConnection.setReadTimeout(10000);
			  //------------
			  urlConnection.setAllowUserInteraction(false);
				state=10;
			  //-------------
    		      in = new BufferedInputStream(urlConnection.getInputStream());
						state=11;
		          //------------
		              // in memory mode the data goes to downloadedText instead of a file
		              if ((phone.downloadToMemory==0))
					  { 
						 fileOut = new FileOutputStream(localPath );
					  };
					  state=12;
		          byte data[] = new byte[1024];
		          int count = 0;
		          // read returns -1 only at end of stream, so the loop keeps going on zero-length
		          // reads; byteCount sums every chunk.
		          while ((count = in.read(data, 0, 1024)) >= 0)
		          {
		            
				if (phone.downloadToMemory!=0)
				{
			           // Each chunk is converted on its own and appended to the shared text.
			           phone.downloadedText=phone.downloadedText+PhoneCore.bytesToStr(data,0,count);
				}
				else
				{
			           if (fileOut!=null) { fileOut.write(data, 0, count); }; 
		                };
		            byteCount=byteCount+count;
		          };
					state=13;
			} catch (Throwable e2) { phone.logException(2,"ftp dowload error A ("+PhoneCore.intToStr(state)+")",e2); byteCount=0; };
		    try
		    {
		    	if(fileOut != null) { fileOut.close(); }  
			if(in != null) { in.close(); }  
		    } catch (Throwable e) { };
		  //-----------------------------------------------------------------
		  //-----------------------------------------------------------------
		  phone.downloadToMemory=0; //clear by default
			  if(byteCount > 0) 
			  {
					phone.log(phone.eventLogLevel,"EVENT, ftp download finished successfully "+PhoneCore.intToStr(byteCount)+" bytes from "+maskUrl(url)+" to file: "+localPath);
			  }
			  else
			  {
					phone.log(2,"WARNING, ftp download failed from "+maskUrl(url)+" to file: "+localPath);
			  }
		if ((byteCount>0)&&(mode==MODE_LOAD))
		{
		  //loading file
		  phone.loadFile(false,localPath);
		}
	  } catch (Throwable e2) { phone.logException(2,"ftp dowload error B ("+PhoneCore.intToStr(state)+")",e2); };
	    try
	    {
	    	  phone.downloadToMemory=0; //clear by default
	    	  if (byteCount<1)
	    	  {
	    	    // Called whenever no bytes arrived, including after error B, so every failed run
	    	    // reports an error to the caller.
	    	    phone.notifyError("ERROR: download failed",localPath);
	    	  };
	    } catch (Throwable e2) { phone.logException(2,"ftp dowload error BB ("+PhoneCore.intToStr(state)+")",e2); };
	  } catch (Throwable e) { PhoneCore.logFatal("FATALCATCH: hv99955aadsd"); };	  
}

}
