/*
 * Wraps the native Opus encoder and decoder in a worker thread that loads the native library and
 * creates one codec handle. init() picks settings from the mode and the phone's overrides, then
 * starts the thread. run() calls initOnThread(), which, under phone.nativeLock, runs load() (web,
 * jar or system library, in a platform-dependent order) and then initInner() to create and
 * configure the handle. The state field moves from 1 (constructed) through 2 (init) and 3 (loaded)
 * to 4 (ready), or to -1 on failure, and to 5 once destroyed; encode and decode return 0 unless it
 * is 4. Repeated codec errors set needReinit, which the run loop polls every 200 ms to rebuild the
 * handle.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.PhoneCore;

   /**
    * One instance serves either as encoder or as decoder, as chosen by init's encoder flag, and
    * owns the matching native handle.
    */
   public class Opus extends Thread
   {
     /**
      * Bandwidth codes passed to encoder_set_bandwidth and matched against encoder_get_bandwidth
      * when logging.
      */
     public static final int BANDWIDTH_NARROWBAND = 1101;
     public static final int BANDWIDTH_MEDIUMBAND = 1102;
     public static final int BANDWIDTH_WIDEBAND = 1103;
     public static final int BANDWIDTH_SUPERWIDEBAND = 1104;
     public static final int BANDWIDTH_FULLBAND = 1105;
     public static final int OPUS_OK = 0;
     /**
      * Lets the encoder choose the bandwidth; initInner falls back to it for any bandwidth value
      * its switch does not list.
      */
     public static final int OPUS_AUTO = -1000;

     public static final int INVALID_PACKET = -4;
     /**
      * Passed to the native encode as the output capacity, so callers need an output array with at
      * least this many bytes.
      */
     public static final int MAX_PACKET = 1276;

     /**
      * Native decoder pointer; 0 means none exists, which initInner, decode and destroy all check
      * before use.
      */
     private long decoderHandle = 0;
     public int channels = 1;
     private long spareLong;
     private boolean spareFlag = false;
     private byte[] spareBuffer = null;
     private int spareCounter = 0;

     /**
      * Native encoder pointer with the same zero-means-none rule as decoderHandle.
      */
     private long encoderHandle = 0;
     private double frameSizeMs = 20;
     private int spareInt = 1;
     private int encoderBitrate;
     private boolean spareFlagA;
     private boolean spareFlagB;
     private int encoderBandwidth;

     PhoneCore phone = null;
     int complexity = 10;
     int fec = 0;
     boolean terminated = false;
     public boolean autoterminate = false;
     /**
      * 1 constructed, 2 initialising, 3 library loaded, 4 ready, -1 failed, 5 destroyed; only 4
      * lets encode and decode reach the native calls.
      */
     private int state = 0;

     public boolean isEncoder = false;
     public int sampleRate = 48000;

     /**
      * -1 matches no case in initInner's switch and so means automatic bandwidth; init overwrites
      * it in every mode.
      */
     public int bandwidth = -1;
     /**
      * Values below 1000 are taken as kbit/s and scaled in initInner, so 32 becomes 32000 bit/s.
      */
     public int bitrate = 32;
     public int dtx = 0;
     /**
      * -1 means encoder_set_vbr is never called and the native default stays.
      */
     public int vbr = -1;
     public int packetloss = 0;

     // too many consecutive encode/decode errors set this flag;
     // the thread loop then runs the init again
     boolean needReinit = false;
     /**
      * Never reset, so at most 10 reinit attempts happen over the object's life.
      */
     int reinitCount = 0;

     /**
      * Consecutive failures, shared by encode and decode and reset by any success or by a reinit.
      */
     int errorCount = 0;

     /**
      * Marks the object as constructed; nothing else is ready until the thread runs initInner.
      */
     public Opus()
     {
       state = 1;
     }

     // OpusEncoder
     public static native int encoder_get_size(int channels);
     /**
      * Returns 0 on failure, which initInner treats as a failed init.
      */
     public static native long encoder_create(int Fs, int channels);
     public static native void encoder_destroy(long encoder);
     public static native int encoder_set_bitrate(long handle, int bitrate);
     public static native int encoder_get_bitrate(long handle);
     public static native int encoder_set_bandwidth(long handle, int bandwidth);
     public static native int encoder_get_bandwidth(long handle);
     public static native int encoder_set_vbr(long handle, int vbr);
     public static native int encoder_get_vbr(long handle);
     public static native int encoder_set_vbr_constraint(long handle, int vbr_constraint);
     public static native int encoder_get_vbr_constraint(long handle);
     public static native int encoder_set_complexity(long handle, int complexity);
     public static native int encoder_set_inband_fec(long handle, int inband_fec);
     public static native int encoder_set_force_channels(long handle, int force_channels);
     public static native int encoder_set_dtx(long handle, int dtx);
     public static native int encoder_get_dtx(long handle);
     public static native int encoder_set_packet_loss_perc(long handle, int loss_perc);
     public static native int encoder_set_max_bandwidth(long handle, int max_bandwidth);
     /**
      * The Java wrapper passes offset 0, the 16-bit sample count as pcmLength and MAX_PACKET as
      * dataLength; a positive result is taken as the packet size in bytes.
      */
     public static native int encode(long handle, byte[] pcm, int pcmOffsetCount, int pcmLength, byte[] data, int dataLength);

     // OpusDecoder
     public static native int decoder_get_size(int channels);
     public static native long decoder_create(int Fs, int channels);
     public static native void decoder_destroy(long decoder);
     /**
      * The wrapper passes the decoded sample count times two as pcmLength and reads a positive
      * result as a sample count.
      */
     public static native int decode(long handle, byte[] data, int dataOffsetCount, int dataLength, byte[] pcm, int pcmLength, int decode_fec);

     // OpusPacket
     public static native int packet_get_bandwidth(byte[] data, int dataOffsetCount);
     public static native int packet_get_nb_channels(byte[] data, int dataOffsetCount);
     public static native int packet_get_nb_frames(byte[] data, int dataOffsetCount, int dataLength);
     /**
      * Used by decode to size the PCM output from the packet before decoding it.
      */
     public static native int decoder_get_nb_samples(long handle, byte[] data, int dataOffsetCount, int dataLength);
     // Misc
     public static native int get_version();

     /**
      * Runs on the worker thread; the outer catch also covers any throw from the logging in the
      * inner catch, so this method always returns instead of throwing.
      */
     private boolean initOnThread()
     {
       try
       {
       try
       {
         state = 2; // init

         phone.log(5,"EVENT,opus thread started");
         // Once any init has failed, opusFailed makes later attempts, including reinits, skip
         // loading entirely.
         if (phone.opusFailed) // a previous init already failed
         {
           phone.log(5,"WARNING,skip opus because init failed before");
         } else
         {
           // initStatus 0 is stamped with the current time while loading runs; afterwards it is
           // reset to 0 unless it holds 1, so a stamp such as 1700 also returns to 0.
           if (phone.initStatus == 0)
           {
             phone.initStatus = phone.now();
           }

           // The shared lock keeps library loading and handle creation from overlapping with other
           // native work guarded by the same lock.
           synchronized (phone.nativeLock)
           {
             if (load())
             {
               state = 3; // loaded
                 // Set as soon as the library is loaded, before initInner is known to succeed.
                 phone.audioCodec = 2; // opus
               if (initInner()) state = 4; // ok
               else state = -1; // fail
             }
             else state = -1; // fail
           } // end: synchronized

           if (phone.initStatus != 0 && phone.initStatus != 1) phone.initStatus = 0;
         }

         // Any end state other than 4, including -1 from a failed load, sets opusFailed so later
         // inits skip loading.
         if (state != 4)
         {
           phone.log(5, "WARNING,opus init failed");
           phone.opusFailed = true;
         }

         phone.log(5,"EVENT,opus thread init finished");
         if (state != 4) return false;
       } catch (Throwable e)
       {
         phone.opusFailed = true;
         phone.logException(3,"opus.run",e);
         return false;
       }//catch
       return true;
       }
       catch (Throwable e) { PhoneCore.logFatal("FATALCATCH: ggcr"); return false; }
     }

     /**
      * Called only from the run loop; it repeats the whole load and init path and restarts the
      * error count.
      */
     private void reinitialize()
     {
       // give up after too many reinits
       if (++reinitCount > 10) return;
       initOnThread(); // init
       errorCount = 0;
       needReinit = false;
     }

     /**
      * Thread body: init once, then poll for reinit requests until terminated is set, then free
      * the native handles.
      */
     @Override
     public void run()
     {
       try
       {
       try
       {
       initOnThread(); // init
       // Priority is lowered only after init, so the load and download run at the starting
       // priority.
       try { setPriority(Thread.MIN_PRIORITY); } catch(Throwable e) {}

       // With autoterminate the handles are freed right after init and the loop is skipped,
       // leaving state 5 so encode and decode return 0.
       if (autoterminate)
       {
         phone.log(5,"EVENT,opus thread autoterminated");
         destroy();
         terminated = true;
       }

       // Main thread loop
       while (!terminated)
       {
         // needReinit is set by encode or decode on other threads; clearing it first lets them
         // request another reinit while this one runs.
         if (needReinit)
         {
           needReinit = false;
           // Priority is raised for the reinit so the handle is rebuilt quickly, then lowered
           // again.
           try { setPriority(Thread.NORM_PRIORITY); } catch (Throwable e) {}
           reinitialize();
           try { setPriority(Thread.MIN_PRIORITY); } catch (Throwable e) {}
         }//if(needReinit)
         // This sleep sets how quickly a reinit request or termination is noticed, at most about
         // 200 ms later.
         phone.sleep(200);
       }//while(!terminated)

       } catch (Throwable e)
       {
         phone.opusFailed = true;
         phone.logException(3,"opus.run",e);
       }

       // Reached after the loop ends or after an exception; destroy skips zero handles, so running
       // it after an earlier destroy is harmless.
       try
       {
         phone.log(5,"EVENT,opus thread terminated");
         destroy();
         terminated = true;
       }//try2
       catch (Throwable e) {}

       }//try1
       catch (Throwable e) { PhoneCore.logFatal("FATALCATCH: ggcr"); }

     } //run()

     /**
      * @param libName library base name, like opx64
      * @return boolean
      */
     boolean loadLibFromWeb(String libName)
     {
       // Set to 1, 2, 510 to 520, 3 to 7, 66 or 77 as the steps proceed and logged by the outer
       // catch to show where a failure happened.
       int checkpoint = 0;   // a checkpoint counter used in error handling
        String libDir = "";
        // libDir is the local dir path or if that is empty this user's own folder in the tmp folder (java.io.tmpdir)
       try
       {
         phone.log(5,"EVENT,opus load from web starting...");
         checkpoint++; //1
         // The remote name uses fileReqExt when set, while the local plain file always keeps the
         // platform extension; with libName opx64 and fileReqExt jar the download is opx64.jar.
         String remoteFile = "";
         if (phone.fileReqExt.length()>0) remoteFile = libName + "." + phone.fileReqExt;
                   else remoteFile = libName + "." + phone.getLibExtension();
         String plainFile = libName + "." + phone.getLibExtension();
         String numberedFile = "";

         // Falls back to a private temp folder and ensures the directory ends with the file
         // separator before names are appended.
         libDir = phone.localTmpPath;
         if (libDir.length() < 1) libDir = PhoneCore.privateTmpFolder();
         if (libDir.length()>0 && libDir.charAt(libDir.length()-1)!=phone.fileSeparator.charAt(0)) libDir += phone.fileSeparator;

         // Cycles through slots 1 to 8, so after 8 comes 1 and each call uses the next numbered
         // cache name, such as opx643 for slot 3.
         if (++phone.fileExtCounter > 8) phone.fileExtCounter = 1;
         numberedFile = libName + phone.intToStr(phone.fileExtCounter) + "." + phone.getLibExtension();

         phone.log(5,"EVENT,opus load from web checking file cache1 " + libDir + numberedFile);
         // First cache: a numbered copy left by an earlier run is loaded directly if present and
         // not blocked.
         if (phone.fileExists(libDir + numberedFile,50000))
         {
           if (!phone.isFileBlocked(libDir + numberedFile))
           try
           {
             phone.log(5, "EVENT,opus load from web load from file cache1 " + libDir + numberedFile);
             System.load(libDir + numberedFile);/*load from tmp dir*/
             phone.log(5, "EVENT,opus loaded1 from " + libDir + numberedFile);
             return true;
           }
           catch (Throwable e) { phone.logException(3, "opusloadlib0 from " + libDir + numberedFile, e); }
         }

         phone.log(5, "EVENT,opus load from web checking file cache2 " + libDir + plainFile);
         // Second cache: the plain downloaded file is copied to the numbered name and loaded from
         // there, and if the copy or that load fails the plain file itself is loaded.
         if (phone.fileExists(libDir + plainFile,50000))
         {
           if (!phone.isFileBlocked(libDir + plainFile))
           {
             phone.log(5, "EVENT,opus load from web copy file cache2 " + libDir + plainFile);
             if (phone.copyFile(libDir + plainFile, libDir + numberedFile)) // rename or copy from cache2 to cache1
             {
               try
               {
                 phone.log(5, "EVENT,opus load from web load file cache2 " + libDir + plainFile);
                 System.load(libDir + numberedFile);/*already copied from plainFile*/
                 phone.log(5, "EVENT,opus loaded2 from " + libDir + numberedFile);
                 return true;
               }
               catch (Throwable e) { phone.logException(3, "loadlib1 from " + libDir + numberedFile, e); }
             }
             try // if rename fails, we will use the extension in the system load func (plainFile)
             {
               phone.log(5, "EVENT,opus load from web load file cache3 " + libDir + plainFile);
               System.load(libDir + plainFile);
               phone.log(5, "EVENT,opus loaded3 from " + libDir + plainFile);
               return true;
             }
             catch (Throwable e) { phone.logException(3, "loadlib2 from " + libDir + plainFile, e); }
           }
         }

         // Neither cache gave a loaded library, so the file is downloaded.
         checkpoint++;//2
         String url = "";
         InputStream input = null;
         DataInputStream dataInput = null;
         File file = null;

         phone.log(5, "EVENT,opus load from web 3");

           checkpoint = 510;
           String urlpath = phone.getProgramUrl();
           phone.log(5,"EVENT,opus load from web4  " + urlpath);
           // An empty program URL, or one starting with file, is replaced by the web server URL
           // because a local path cannot serve the download.
           if (urlpath.length() < 1 || urlpath.indexOf("file") == 0) urlpath = phone.webServerUrl + "/";// in case the jar was loaded by file://
           // A missing trailing separator is added, a backslash only when the path has backslashes
           // but no forward slash.
           if (urlpath.length() > 0 && urlpath.charAt(urlpath.length() - 1) != '/')
           {
             if (urlpath.indexOf("/") < 0 && urlpath.indexOf("\\") > 0) urlpath += "\\";
             else urlpath += "/";
           }
           url = urlpath + remoteFile;/*fromdir*/
           checkpoint = 511;URL libUrl = phone.toUrl(url);

           // The connect and read timeouts bound each download attempt to about 20 seconds.
           URLConnection connection = libUrl.openConnection();
           checkpoint = 512;connection.setAllowUserInteraction(false);
           connection.setConnectTimeout(6000);
           connection.setReadTimeout(14000); // 6s for connection, 14s for read
           checkpoint = 513;phone.log(5,"EVENT,opus load from web5");
           // A failure here is only logged and leaves input null, which triggers the retry below.
           try
           {
            checkpoint = 514;input = connection.getInputStream();
           } catch (Throwable e)
           {
             phone.logException(3, "loadlib from " + url, e);
           }

           checkpoint = 515;
           // Retries once from the web server URL unless the first URL already contains the host
           // name checked here; an exception in the retry goes to the outer catch and returns
           // false.
           if (input == null && url.indexOf("softphone-vendor.example") < 1)
           {
             phone.log(5,"EVENT,opus load from web6");
             checkpoint = 516;connection = null;input = null;dataInput = null;
             // retry from the web server url
             url = phone.webServerUrl + "/" + remoteFile;
             libUrl = phone.toUrl(url);
             checkpoint = 517;connection = libUrl.openConnection();
             connection.setConnectTimeout(6000);
             connection.setReadTimeout(14000); // 6s for connection, 14s for read
             checkpoint = 518;input = connection.getInputStream();
           }

         checkpoint = 519;
         if (input == null)
         {
           phone.log(3,"WARNING,opus cannot download " +  url);
           return false;
         }
         else phone.log(5,"EVENT,opus download from " + url);

         checkpoint = 520;
         dataInput = new DataInputStream(new BufferedInputStream(input));

         phone.log(5,"EVENT,opus load from web6");
         // The download overwrites the plain second-cache file, which is then copied to the
         // numbered name.
         checkpoint = 3;file = new File(libDir + plainFile);/*to dir*/
         checkpoint = 4;
         OutputStream output = new FileOutputStream(file);
         checkpoint = 5;
         byte buffer[] = new byte[1024];/*buff*/
         int count;
         // A read error closes both streams and rethrows, so the outer catch returns false and no
         // load is tried on a partial file.
         try
         {
           while ((count = dataInput.read(buffer)) > 0) output.write(buffer, 0, count);
         }
         catch (Throwable e)
         {
           output.close();
           dataInput.close();
           throw e;
         }

         // Close errors are ignored because the data has already been written.
         try
         {
          checkpoint = 6;dataInput.close();
          input.close();
          checkpoint = 66;output.close();
         } catch (Throwable e) {} ;

         checkpoint = 7;
         phone.log(5,"EVENT,opus load from web7 from " + libDir + plainFile + " to " + libDir + numberedFile);
         // first try to rename downloaded file
         if (phone.copyFile(libDir + plainFile, libDir + numberedFile))// rename or copy from cache2 to cache1
         try // if we could rename, try to use the renamed file first
         {
           // Reached only when the copy to the numbered name succeeded.
           phone.log(5,"EVENT,opus load from web8");
           System.load(libDir + numberedFile);/*from cache1*/
           phone.log(5,"EVENT,opus loaded5 from " + libDir + numberedFile);
           return true;
         }
         catch (Throwable e) { phone.logException(3, "loadlib5 from " + libDir + numberedFile, e); }

         try // if rename fails, we will use the internal downloaded filename
         {
           phone.log(5,"EVENT,opus load from web9");
           System.load(libDir + plainFile);/*from cache2*/
           phone.log(5,"EVENT,opus loaded6 from " + libDir + plainFile);
           return true;
         }
         catch (Throwable e)
         {
           phone.logException(3, "opusloadlib6 from " + libDir + plainFile, e);
           phone.log(5,"EVENT,opus load from web ready");
         }
         checkpoint = 77;
         return false;
       }// try
       catch (Throwable e)
       {
         // Failures are logged only when logLevel is above 3, so at lower levels a false return is
         // silent.
         if (phone.logLevel > 3) phone.logException(3, "loadlib from " + libDir + " ("+phone.intToStr(checkpoint)+")", e);
       }
       return false;
     } // loadLibFromWeb()

     /**
      * Loads the 32bit or 64bit opus native library.
      * @return boolean
      */
     boolean load()
     {
       // Logged on failure to show the last step reached, with 3456 marking a too slow load.
       int checkpoint = 0;
       try
       {
         phone.log(5, "EVENT,opus instance initx");
         checkpoint = 1;
         // Returns at once after an earlier failure so no download is tried again.
         if (phone.opusFailed)
         {
          return false; // a previous init already failed
         }

           String libName = "op";

           if (phone.verbose)
           {
               if  (phone.isMac())
                   phone.log(5, "EVENT,ismac: yes");
               else phone.log(5, "EVENT,ismac: no");
               if (phone.use32bitJniLib)
                   phone.log(5, "EVENT,use32bitjnlib: yes");
               else phone.log(5, "EVENT,use32bitjnlib: no");
           }
                           // The name gets x32 on a 32-bit JVM or on a Mac with use32bitJniLib,
                           // else x64; a 64-bit Linux JVM gives opx64.
                           libName += (PhoneCore.is32BitJvm() ||
                              (phone.isMac() && phone.use32bitJniLib))
                              ? "x32" : "x64";
           checkpoint = 2;

              long loadStart = phone.now();
              // Web sources try download first, then the jar, then the system library, stopping at
              // the first success.
              if (phone.isWebSource(phone.libSource))
              {
                 // download it from web
                 phone.log(5, "EVENT,opus load from web " + phone.libSource);
                 if (loadLibFromWeb(libName) || phone.loadLibFromJar(libName)
                     || phone.loadSystemLib(libName))
                 {
                 }
                 else
                 {
                   phone.log(5, "EVENT,opus  load from web failed");
                   return false;
                  }
           }else // load from system
           {

                 phone.log(5, "EVENT,opus load from system " + libName );
                   // Otherwise the jar comes first; on Linux ARM or Android the system library is
                   // tried next, then download, then the system library again.
                   if (!phone.loadLibFromJar(libName))
                   {
                         // on these platforms try the system library before the web
                         if (!((phone.isLinuxArm || phone.isAndroid) && phone.loadSystemLib(libName)))
                         {
                           if (!loadLibFromWeb(libName) && !phone.loadSystemLib(libName))
                           {
                             phone.log(5, "EVENT,opus load from system finished");
                             return false;
                           }
                         }
                   } // if can't load from jar

           } // if load from web

           // The library stays loaded in the JVM, but a load taking more than 10000 of phone.now()
           // is reported as failure, so initOnThread marks Opus failed.
           if (phone.now() - loadStart > 10000) // treat a too slow load as failure
           {
             checkpoint = 3456;
             phone.log(5,"WARNING,opus download took too much time to complete "+phone.longToStr(phone.now() - loadStart));
             return false;
           }

         checkpoint = 3;
         phone.log(5, "EVENT,opus load ready");
         return true;
       } // try 1
       catch (Throwable e)
       {
         if (phone.logLevel > 3) phone.logException(3, "opus Load " + phone.intToStr(checkpoint), e);
       }
       return false;
     } // load()

     /**
      * Runs on the caller's thread; it fixes all settings before start(), and a second call on the
      * same object makes start() throw, which the catch turns into opusFailed.
      */
     public void init(
       PhoneCore core,
       boolean encoder,
       int mode)
     {
       try
       {
         phone = core;
         isEncoder = encoder;

         if (isEncoder) phone.log(5, "EVENT,opus encoder preinit " + phone.intToStr(mode));
         else phone.log(5, "EVENT,opus decorder preinit " + phone.intToStr(mode));

         // Each mode sets a full preset; for example -1013 gives 48000 Hz, complexity 10, 40
         // kbit/s, full band and FEC on, and any unlisted mode gives 16000 Hz wideband.
         switch (mode)
         {
           case -109:
             sampleRate = 8000;
             complexity = 6;
             bitrate = 10;
             bandwidth = BANDWIDTH_NARROWBAND;
             fec = 0;
             break;
           case -1012:
             sampleRate = 24000;
             complexity = 10;
             bitrate = 20;
             bandwidth = BANDWIDTH_SUPERWIDEBAND;
             fec = 1;
             break;
           case -1013:
             sampleRate = 48000;
             complexity = 10;
             bitrate = 40;
             bandwidth = BANDWIDTH_FULLBAND;
             fec = 1;
             break;
           default:
             sampleRate = 16000;
             complexity = 8;
             bitrate = 20;
             bandwidth = BANDWIDTH_WIDEBAND;
             fec = 1;
             break;
         }

         // On a slow CPU the preset complexity drops by two, such as 8 to 6, unless opusComplexity
         // overrides it later.
         if (phone.getCpuPerformance() < 4000)
         complexity -= 2; // lower complexity on slow cpu

         // opusQuality above 0 asks for automatic bandwidth, but a non-negative opusBandwidth
         // below still wins.
         if (phone.opusQuality > 0)
         {
           bandwidth = OPUS_AUTO;
         }

         // Each phone override applies only when it is 0 or more, so -1 keeps the preset.
         if (phone.opusFec >= 0) fec = phone.opusFec;
         if (phone.opusDtx >= 0) dtx = phone.opusDtx;

         // Any non-zero opusDtx, including -1, together with a positive dtxThreshold forces DTX
         // on; opusDtx -1 and threshold 5 give dtx 1.
         if (phone.opusDtx != 0 &&
             phone.dtxThreshold > 0)
           dtx = 1;

         if (phone.opusVbr >= 0) vbr = phone.opusVbr;

         if (phone.opusSampleRate >= 0) sampleRate = phone.opusSampleRate;
         if (phone.opusBitrate >= 0) bitrate = phone.opusBitrate;
         if (phone.opusBandwidth >= 0) bandwidth = phone.opusBandwidth;
         if (phone.opusPacketLoss >= 0) packetloss = phone.opusPacketLoss;
         if (phone.opusComplexity >= 0) complexity = phone.opusComplexity;

         // Loading and handle creation happen on the new thread, so encode and decode return 0
         // until state reaches 4.
         start();
       } //try
       catch (Throwable e)
       {
         phone.opusFailed = true;
         phone.logException(3,"opus.init",e);
       }
     }

     /**
      * Creates the handle for the chosen role and applies settings; returns false on a zero handle
      * or any exception.
      */
     boolean initInner()
     {
       try
       {

         phone.log(5, "EVENT, opus initialising");
         if (isEncoder)  // True encoder, False decoder
         {
             // On a reinit the old encoder is freed before being replaced.
             if (encoderHandle != 0) encoder_destroy(encoderHandle); // a reinit replaces the encoder
             encoderHandle  = encoder_create(sampleRate, channels);
             if (encoderHandle == 0) return false;

             // set Bandwidth
             String bandwidthName = "auto";
             encoderBandwidth = OPUS_AUTO;
               // Accepts both the indices 0 to 4 and the bandwidth constants; any other value,
               // such as OPUS_AUTO or -1, leaves automatic bandwidth.
               switch (bandwidth)
               {
                 case 0:
                 case BANDWIDTH_NARROWBAND:
                   encoderBandwidth = BANDWIDTH_NARROWBAND;
                   bandwidthName = "NARROWBAND";
                   break;
                 case 1:
                 case BANDWIDTH_MEDIUMBAND:
                   encoderBandwidth = BANDWIDTH_MEDIUMBAND;
                   bandwidthName = "MEDIUMBAND";
                   break;
                 case 2:
                 case BANDWIDTH_WIDEBAND:
                   encoderBandwidth = BANDWIDTH_WIDEBAND;
                   bandwidthName = "WIDEBAND";
                   break;
                 case 3:
                 case BANDWIDTH_SUPERWIDEBAND:
                   encoderBandwidth = BANDWIDTH_SUPERWIDEBAND;
                   bandwidthName = "SUPERWIDEBAND";
                   break;
                 case 4:
                 case BANDWIDTH_FULLBAND:
                   encoderBandwidth = BANDWIDTH_FULLBAND;
                   bandwidthName = "FULLBAND";
                   break;
               } // set Bandwidth
               encoder_set_bandwidth(encoderHandle, encoderBandwidth);

               // set Bitrate target (values below 1000 are kbit/s)
               encoderBitrate = bitrate;
               // 20 becomes 20000, 0 is raised to 500, and 999 becomes 999000, which is then
               // capped at 512000.
               if (encoderBitrate < 1000) encoderBitrate *= 1000;
               if (encoderBitrate < 500) encoderBitrate = 500;
               if (encoderBitrate > 512000) encoderBitrate = 512000;
               int shownBitrate = encoderBitrate;
               // With opusQuality 2 or more and no explicit opusBitrate, no bitrate is set and the
               // log shows -9.
               if (phone.opusQuality >= 2 && phone.opusBitrate <= 0) // leave the bitrate to the encoder
                 { shownBitrate =-9; }
               else // set bitrate
                 { encoder_set_bitrate(encoderHandle, encoderBitrate); }

             // set other settings
               encoder_set_complexity(encoderHandle, complexity);
               encoder_set_inband_fec(encoderHandle, fec);
               encoder_set_packet_loss_perc(encoderHandle, packetloss);
               encoder_set_dtx(encoderHandle, dtx);
               if (vbr >= 0) encoder_set_vbr(encoderHandle, vbr); // > -1 means actively set!

               // Read back so the log shows both the requested and the encoder's actual bandwidth.
               int actualBandwidth = encoder_get_bandwidth(encoderHandle);
               String actualBandwidthName = "AUTO";
               switch (actualBandwidth)
               {
                 case BANDWIDTH_NARROWBAND:
                   actualBandwidthName = "NARROWBAND";
                   break;
                 case BANDWIDTH_MEDIUMBAND:
                   actualBandwidthName = "MEDIUMBAND";
                   break;
                 case BANDWIDTH_WIDEBAND:
                   actualBandwidthName = "WIDEBAND";
                   break;
                 case BANDWIDTH_SUPERWIDEBAND:
                   actualBandwidthName = "SUPERWIDEBAND";
                   break;
                 case BANDWIDTH_FULLBAND:
                   actualBandwidthName = "FULLBAND";
                   break;
               }

             String moreDetails = "";
               if (phone.verbose)
               {
                moreDetails =
                ", VBR: " + phone.intToStr(vbr)
                + ", DTX: " + phone.intToStr(dtx)
                + ", FEC: " + phone.intToStr(fec)
                + ", packetloss: " + phone.intToStr(packetloss)
                + ", complexity: " + phone.intToStr(complexity)
                + ", bitrate: " + phone.intToStr(shownBitrate);
               }
             // The log shows the unscaled bitrate field, not encoderBitrate.
             phone.log(5, "EVENT, opus encoder init with samplerate: " + phone.intToStr(sampleRate)
                             +",bandwidth: "+bandwidthName+" "+actualBandwidthName
                             + ", kbits: " + phone.intToStr(bitrate) + moreDetails);
             // The encoder path returns here, so the decoder log below runs only for decoders.
             return true;
         }
         else // decoder part
         {
           // On a reinit the old decoder is freed before being replaced.
           if (decoderHandle != 0) decoder_destroy(decoderHandle); // a reinit replaces the decoder
           decoderHandle = decoder_create(sampleRate, channels);
           if (decoderHandle == 0) return false;
         }
         phone.log(5, "EVENT, opus decoder init with samplerate: " + phone.intToStr(sampleRate) + ", channels: " + phone.intToStr(channels));

         return true;
       } // try
       catch (Throwable e)
       {
         phone.logException(3, "opus.InitInner", e);
       }//catch
       return false;
     }

     /**
      * Takes 16-bit PCM bytes and writes one Opus packet to output, returning its byte size, or 0
      * when not ready or on error.
      */
     public int encode(
     byte[] input,
     int length,
     byte[] output)
     {

       try
       {

         if (state != 4/*init success*/) return 0;

         // Bytes become 16-bit samples: 1920 bytes give 960 samples.
         int sampleCount = length / 2; // 16 bit samples

       // Encode
       if (length < 1) // most likely if we have only end-notify packet
       {
           phone.log(3,"ERROR,invalid opus packet length on encode " + phone.intToStr(length));
           return 0;
       }

       if (encoderHandle == 0) return 0;

       int result = encode(encoderHandle, input, 0, sampleCount, output, MAX_PACKET);
       // A zero result also counts as an error; the eleventh failure in a row requests a reinit,
       // and any success resets the count.
       if (result < 1)
       {
         if (++errorCount > 10) needReinit = true;
         phone.log(5,"ERROR, opus encode error " + phone.intToStr(result)+" for "+phone.intToStr(length)+" bytes");
         return 0;
       } else errorCount = 0;

       return result;
       } catch (Throwable e)
       {
         phone.logException(3,"opusencode",e);
         if (++errorCount > 10) needReinit = true;
         return 0;
       }//catch
     }//encode bytearray

     /**
      * Decodes one packet into 16-bit PCM and returns the output size in bytes, or 0 when not
      * ready or on error; decodeFec is passed through to the native decoder.
      */
     public int decode(
     byte[] input,
     int length,
     byte[] output,
     int decodeFec)
     {
       try
       {
         if (state != 4/*init success*/) return 0;

         if (length < 1) // most likely if we have only end-notify packet
         {
           phone.log(3,"ERROR,invalid opus packet length on decode " + phone.intToStr(length));
           return 0;
         }

         if (decoderHandle == 0) return 0;

         // The packet's own sample count sizes the output; 320 samples give 640, passed as
         // pcmLength.
         int sampleCount = decoder_get_nb_samples(decoderHandle, input, 0, length);
          int frameSize = sampleCount * 2;

          int result = decode(decoderHandle, input, 0, length, output, frameSize, decodeFec );
         // Native decode failures need more than 15 in a row before a reinit, whereas exceptions
         // use the threshold of 10 below.
         if (result < 1)
         {
             if (++errorCount > 15) needReinit = true;
             return 0;
         }
         else
         {
           // Counts successful decodes done with decodeFec set.
           if (decodeFec > 0) phone.fecDecodedCount++;
             errorCount = 0;
             // Samples become bytes: 320 decoded samples return 640.
             int outsize = result*2;//scale to standard 2 bytes
             return outsize;
         }
       }
       catch (Throwable e) { phone.logException(3,"opusdecode",e);}
       // Reached only after an exception, since every path in the try returns.
       if (++errorCount > 10) needReinit = true;
       return 0;
     }

     /**
      * Sets state 5 first so encode and decode stop using the handles, clears each field before
      * freeing it so no later call sees a freed pointer, and sets terminated to end the run loop.
      */
     public void destroy()
     {
       try {
       phone.log(5,"EVENT,opus destroy");
       state = 5;
       long tmp = 0;
       if (decoderHandle != 0)
       {
         tmp = decoderHandle;
         decoderHandle = 0;
         decoder_destroy(tmp);
       }
       if (encoderHandle != 0)
       {

         tmp = encoderHandle;
         encoderHandle = 0;
         encoder_destroy(tmp);
       }

       phone.log(5,"EVENT,opus destroy finished");
       terminated = true;
       } catch (Throwable e) { phone.logException(5,"opus.Destroy",e); }
     }//destroy

   } // class
