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

   public class Opus extends Thread
   {
     public static final int BANDWIDTH_NARROWBAND = 1101;
     public static final int BANDWIDTH_MEDIUMBAND = 1102;
     public static final int BANDWIDTH_WIDEBAND = 1103;
     public static final int BANDWIDTH_SUPERWIDEBAND = 1104;
     public static final int BANDWIDTH_FULLBAND = 1105;
     public static final int OPUS_OK = 0;
     public static final int OPUS_AUTO = -1000;

     public static final int INVALID_PACKET = -4;
     public static final int MAX_PACKET = 1276;

     private long decoderHandle = 0;
     public int channels = 1;
     private long spareLong;
     private boolean spareFlag = false;
     private byte[] spareBuffer = null;
     private int spareCounter = 0;

     private long encoderHandle = 0;
     private double frameSizeMs = 20;
     private int spareInt = 1;
     private int encoderBitrate;
     private boolean spareFlagA;
     private boolean spareFlagB;
     private int encoderBandwidth;

     PhoneCore phone = null;
     int complexity = 10;
     int FEC = 0;
     boolean terminated = false;
     public boolean autoterminate = false;
     private int state = 0;

     public boolean isencoder = false;
     public int sampleRate = 48000;

     public int bandwidth = -1;
     public int bitrate = 32;
     public int DTX = 0;
     public int VBR = -1;
     public int packetloss = 0;

     // too many consecutive encode/decode errors set this flag;
     // the thread loop then runs the init again
     boolean needreinit = false;
     int reinitcount = 0;

     int subserrors = 0;

     public Opus()
     {
       state = 1;
     }

     // OpusEncoder
     public static native int encoder_get_size(int channels);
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
     public static native int encode(long handle, byte[] pcm, int pcmOffsetCount, int pcmLength, byte[] data, int dataLength);

     // OpusDecoder
     public static native int decoder_get_size(int channels);
     public static native long decoder_create(int Fs, int channels);
     public static native void decoder_destroy(long decoder);
     public static native int decode(long handle, byte[] data, int dataOffsetCount, int dataLength, byte[] pcm, int pcmLength, int decode_fec);

     // OpusPacket
     public static native int packet_get_bandwidth(byte[] data, int dataOffsetCount);
     public static native int packet_get_nb_channels(byte[] data, int dataOffsetCount);
     public static native int packet_get_nb_frames(byte[] data, int dataOffsetCount, int dataLength);
     public static native int decoder_get_nb_samples(long handle, byte[] data, int dataOffsetCount, int dataLength);
     // Misc
     public static native int get_version();

     private boolean initOnThread()
     {
       try
       {
       try
       {
         state = 2; // init

         phone.log(5,"EVENT,opus thread started");
         if (phone.opusFailed) // a previous init already failed
         {
           phone.log(5,"WARNING,skip opus because init failed before");
         } else
         {
           if (phone.initStatus == 0)
           {
             phone.initStatus = phone.currentTime();
           }

           synchronized (phone.nativeLock)
           {
             if (Load())
             {
               state = 3; // loaded
                 phone.audioCodec = 2; // opus
               if (InitInner()) state = 4; // ok
               else state = -1; // fail
             }
             else state = -1; // fail
           } // end: synchronized

           if (phone.initStatus != 0 && phone.initStatus != 1) phone.initStatus = 0;
         }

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

     private void reinitialize()
     {
       // give up after too many reinits
       if (++reinitcount > 10) return;
       initOnThread(); // init
       subserrors = 0;
       needreinit = false;
     }

     @Override
     public void run()
     {
       try
       {
       try
       {
       initOnThread(); // init
       try { setPriority(Thread.MIN_PRIORITY); } catch(Throwable e) {}

       if (autoterminate)
       {
         phone.log(5,"EVENT,opus thread autoterminated");
         Destroy();
         terminated = true;
       }

       // Main thread loop
       while (!terminated)
       {
         if (needreinit)
         {
           needreinit = false;
           try { setPriority(Thread.NORM_PRIORITY); } catch (Throwable e) {}
           reinitialize();
           try { setPriority(Thread.MIN_PRIORITY); } catch (Throwable e) {}
         }//if(needreinit)
         phone.sleep(200);
       }//while(!terminated)

       } catch (Throwable e)
       {
         phone.opusFailed = true;
         phone.logException(3,"opus.run",e);
       }

       try
       {
         phone.log(5,"EVENT,opus thread terminated");
         Destroy();
         terminated = true;
       }//try2
       catch (Throwable e) {}

       }//try1
       catch (Throwable e) { PhoneCore.logFatal("FATALCATCH: ggcr"); }

     } //run()

     /**
      * @param liba library base name, like opx64
      * @return boolean
      */
     boolean loadLibFromWeb(String liba)
     {
       int cp = 0;   // cp is a checkpoint counter used in error handling
        String ldp = "";
        // ldp is the local dir path or if that is empty this user's own folder in the tmp folder (java.io.tmpdir)
       try
       {
         phone.log(5,"EVENT,opus load from web starting...");
         cp++; //1

         String externa = liba;
         String libfe = "";
         if (phone.fileReqExt.length()>0) libfe = liba + "." + phone.fileReqExt;
                   else libfe = liba + "." + phone.getJarExt();
         String libfe2 = liba + "." + phone.getJarExt();
         String libfn = "";

         ldp = phone.localTmpPath;
         if (ldp.length() < 1) ldp = PhoneCore.privateTmpFolder();
         if (ldp.length()>0 && ldp.charAt(ldp.length()-1)!=phone.fileSeparator.charAt(0)) ldp += phone.fileSeparator;

         if (++phone.fileExtCounter > 8) phone.fileExtCounter = 1;
         libfn = externa + phone.intToString(phone.fileExtCounter) + "." + phone.getJarExt();

         phone.log(5,"EVENT,opus load from web checking file cache1 " + ldp + libfn);
         if (phone.checkFile(ldp + libfn,50000))
         {
           if (!phone.isUnusableLib(ldp + libfn))
           try
           {
             phone.log(5, "EVENT,opus load from web load from file cache1 " + ldp + libfn);
             System.load(ldp + libfn);/*load from tmp dir*/
             phone.log(5, "EVENT,opus loaded1 from " + ldp + libfn);
             return true;
           }
           catch (Throwable e) { phone.logError(3, "opusloadlib0 from " + ldp + libfn, e); }
         }

         phone.log(5, "EVENT,opus load from web checking file cache2 " + ldp + libfe2);
         if (phone.checkFile(ldp + libfe2,50000))
         {
           if (!phone.isUnusableLib(ldp + libfe2))
           {
             phone.log(5, "EVENT,opus load from web copy file cache2 " + ldp + libfe2);
             if (phone.copyFile(ldp + libfe2, ldp + libfn)) // rename or copy from cache2 to cache1
             {
               try
               {
                 phone.log(5, "EVENT,opus load from web load file cache2 " + ldp + libfe2);
                 System.load(ldp + libfn);/*already copied from libfe2*/
                 phone.log(5, "EVENT,opus loaded2 from " + ldp + libfn);
                 return true;
               }
               catch (Throwable e) { phone.logError(3, "loadlib1 from " + ldp + libfn, e); }
             }
             try // if rename fails, we will use the extension in the system load func (libfe2)
             {
               phone.log(5, "EVENT,opus load from web load file cache3 " + ldp + libfe2);
               System.load(ldp + libfe2);
               phone.log(5, "EVENT,opus loaded3 from " + ldp + libfe2);
               return true;
             }
             catch (Throwable e) { phone.logError(3, "loadlib2 from " + ldp + libfe2, e); }
           }
         }

         cp++;//2
         String url = "";
         InputStream is = null;
         DataInputStream dis = null;
         File fi = null;

         phone.log(5, "EVENT,opus load from web 3");

           cp = 510;
           String urlpath = phone.getProgramUrl();
           phone.log(5,"EVENT,opus load from web4  " + urlpath);
           if (urlpath.length() < 1 || urlpath.indexOf("file") == 0) urlpath = phone.webServerUrl + "/";// in case the jar was loaded by file://
           if (urlpath.length() > 0 && urlpath.charAt(urlpath.length() - 1) != '/')
           {
             if (urlpath.indexOf("/") < 0 && urlpath.indexOf("\\") > 0) urlpath += "\\";
             else urlpath += "/";
           }
           url = urlpath + libfe;/*fromdir*/
           cp = 511;URL u = phone.toUrl(url);

           URLConnection uc = u.openConnection();
           cp = 512;uc.setAllowUserInteraction(false);
           uc.setConnectTimeout(6000);
           uc.setReadTimeout(14000); // 6s for connection, 14s for read
           cp = 513;phone.log(5,"EVENT,opus load from web5");
           try
           {
            cp = 514;is = uc.getInputStream();
           } catch (Throwable e)
           {
             phone.logError(3, "loadlib from " + url, e);
           }

           cp = 515;
           if (is == null && url.indexOf("softphone-vendor.example") < 1)
           {
             phone.log(5,"EVENT,opus load from web6");
             cp = 516;uc = null;is = null;dis = null;
             // retry from the web server url
             url = phone.webServerUrl + "/" + libfe;
             u = phone.toUrl(url);
             cp = 517;uc = u.openConnection();
             uc.setConnectTimeout(6000);
             uc.setReadTimeout(14000); // 6s for connection, 14s for read
             cp = 518;is = uc.getInputStream();
           }

         cp = 519;
         if (is == null)
         {
           phone.log(3,"WARNING,opus cannot download " +  url);
           return false;
         }
         else phone.log(5,"EVENT,opus download from " + url);

         cp = 520;
         dis = new DataInputStream(new BufferedInputStream(is));

         phone.log(5,"EVENT,opus load from web6");
         cp = 3;fi = new File(ldp + libfe2);/*to dir*/
         cp = 4;
         OutputStream os = new FileOutputStream(fi);
         cp = 5;
         byte b[] = new byte[1024];/*buff*/
         int i;
         try
         {
           while ((i = dis.read(b)) > 0) os.write(b, 0, i);
         }
         catch (Throwable e)
         {
           os.close();
           dis.close();
           throw e;
         }

         try
         {
          cp = 6;dis.close();
          is.close();
          cp = 66;os.close();
         } catch (Throwable e) {} ;

         cp = 7;
         phone.log(5,"EVENT,opus load from web7 from " + ldp + libfe2 + " to " + ldp + libfn);
         // first try to rename downloaded file
         if (phone.copyFile(ldp + libfe2, ldp + libfn))// rename or copy from cache2 to cache1
         try // if we could rename, try to use the renamed file first
         {
           phone.log(5,"EVENT,opus load from web8");
           System.load(ldp + libfn);/*from cache1*/
           phone.log(5,"EVENT,opus loaded5 from " + ldp + libfn);
           return true;
         }
         catch (Throwable e) { phone.logError(3, "loadlib5 from " + ldp + libfn, e); }

         try // if rename fails, we will use the internal downloaded filename
         {
           phone.log(5,"EVENT,opus load from web9");
           System.load(ldp + libfe2);/*from cache2*/
           phone.log(5,"EVENT,opus loaded6 from " + ldp + libfe2);
           return true;
         }
         catch (Throwable e)
         {
           phone.logError(3, "opusloadlib6 from " + ldp + libfe2, e);
           phone.log(5,"EVENT,opus load from web ready");
         }
         cp = 77;
         return false;
       }// try
       catch (Throwable e)
       {
         if (phone.logLevel > 3) phone.logError(3, "loadlib from " + ldp + " ("+phone.intToString(cp)+")", e);
       }
       return false;
     } // loadLibFromWeb()

     /**
      * Loads the 32bit or 64bit opus native library.
      * @return boolean
      */
     boolean Load()
     {
       int cp = 0;
       try
       {
         phone.log(5, "EVENT,opus instance initx");
         cp = 1;
         if (phone.opusFailed)
         {
          return false; // a previous init already failed
         }

           String liba = "op";

           if (phone.verbose)
           {
               if  (phone.isMac())
                   phone.log(5, "EVENT,ismac: yes");
               else phone.log(5, "EVENT,ismac: no");
               if (phone.use32bitJniLib)
                   phone.log(5, "EVENT,use32bitjnlib: yes");
               else phone.log(5, "EVENT,use32bitjnlib: no");
           }
                           liba += (phone.is32bit() ||
                              (phone.isMac() && phone.use32bitJniLib))
                              ? "x32" : "x64";

           String jarlibname = liba;
           cp = 2;

              long lastchdt = phone.currentTime();
              if (phone.isWebSource(phone.libSource))
              {
                 // download it from web
                 phone.log(5, "EVENT,opus load from web " + phone.libSource);
                 if (loadLibFromWeb(jarlibname) || phone.loadLibFromJar(jarlibname)
                     || phone.loadSystemLib(jarlibname))
                 {
                 }
                 else
                 {
                   phone.log(5, "EVENT,opus  load from web failed");
                   return false;
                  }
           }else // load from system
           {

                 phone.log(5, "EVENT,opus load from system " + jarlibname );
                   if (!phone.loadLibFromJar(jarlibname))
                   {
                         // on these platforms try the system library before the web
                         if (!((phone.isLinuxArm || phone.isAndroid) && phone.loadSystemLib(jarlibname)))
                         {
                           if (!loadLibFromWeb(jarlibname) && !phone.loadSystemLib(jarlibname))
                           {
                             phone.log(5, "EVENT,opus load from system finished");
                             return false;
                           }
                         }
                   } // if can't load from jar

           } // if load from web

           if (phone.currentTime() - lastchdt > 10000) // treat a too slow load as failure
           {
             cp = 3456;
             phone.log(5,"WARNING,opus download took too much time to complete "+phone.longToString(phone.currentTime() - lastchdt));
             return false;
           }

         cp = 3;
         phone.log(5, "EVENT,opus load ready");
         return true;
       } // try 1
       catch (Throwable e)
       {
         if (phone.logLevel > 3) phone.logException(3, "opus Load " + phone.intToString(cp), e);
       }
       return false;
     } // load()

     public void Init(
       PhoneCore initphone,
       boolean true_encoder_false_decoder,
       int opusmode)
     {
       try
       {
         phone = initphone;
         isencoder = true_encoder_false_decoder;

         if (isencoder) phone.log(5, "EVENT,opus encoder preinit " + phone.intToString(opusmode));
         else phone.log(5, "EVENT,opus decorder preinit " + phone.intToString(opusmode));

         switch (opusmode)
         {
           case -109:
             sampleRate = 8000;
             complexity = 6;
             bitrate = 10;
             bandwidth = BANDWIDTH_NARROWBAND;
             FEC = 0;
             break;
           case -1012:
             sampleRate = 24000;
             complexity = 10;
             bitrate = 20;
             bandwidth = BANDWIDTH_SUPERWIDEBAND;
             FEC = 1;
             break;
           case -1013:
             sampleRate = 48000;
             complexity = 10;
             bitrate = 40;
             bandwidth = BANDWIDTH_FULLBAND;
             FEC = 1;
             break;
           default:
             sampleRate = 16000;
             complexity = 8;
             bitrate = 20;
             bandwidth = BANDWIDTH_WIDEBAND;
             FEC = 1;
             break;
         }

         if (phone.getCpuPerformance() < 4000)
         complexity -= 2; // lower complexity on slow cpu

         if (phone.opusQuality > 0)
         {
           bandwidth = OPUS_AUTO;
         }

         if (phone.opusFec >= 0) FEC = phone.opusFec;
         if (phone.opusDtx >= 0) DTX = phone.opusDtx;

         if (phone.opusDtx != 0 &&
             phone.dtxThreshold > 0)
           DTX = 1;

         if (phone.opusVbr >= 0) VBR = phone.opusVbr;

         if (phone.opusSampleRate >= 0) sampleRate = phone.opusSampleRate;
         if (phone.opusBitrate >= 0) bitrate = phone.opusBitrate;
         if (phone.opusBandwidth >= 0) bandwidth = phone.opusBandwidth;
         if (phone.opusPacketLoss >= 0) packetloss = phone.opusPacketLoss;
         if (phone.opusComplexity >= 0) complexity = phone.opusComplexity;

         start();
       } //try
       catch (Throwable e)
       {
         phone.opusFailed = true;
         phone.logException(3,"opus.init",e);
       }
     }

     boolean InitInner()
     {
       try
       {

         phone.log(5, "EVENT, opus initialising");
         if (isencoder)  // True encoder, False decoder
         {
             if (encoderHandle != 0) encoder_destroy(encoderHandle); // a reinit replaces the encoder
             encoderHandle  = encoder_create(sampleRate, channels);
             if (encoderHandle == 0) return false;

             // set Bandwidth
             String encoderTypeName = "auto";
             encoderBandwidth = OPUS_AUTO;
               switch (bandwidth)
               {
                 case 0:
                 case BANDWIDTH_NARROWBAND:
                   encoderBandwidth = BANDWIDTH_NARROWBAND;
                   encoderTypeName = "NARROWBAND";
                   break;
                 case 1:
                 case BANDWIDTH_MEDIUMBAND:
                   encoderBandwidth = BANDWIDTH_MEDIUMBAND;
                   encoderTypeName = "MEDIUMBAND";
                   break;
                 case 2:
                 case BANDWIDTH_WIDEBAND:
                   encoderBandwidth = BANDWIDTH_WIDEBAND;
                   encoderTypeName = "WIDEBAND";
                   break;
                 case 3:
                 case BANDWIDTH_SUPERWIDEBAND:
                   encoderBandwidth = BANDWIDTH_SUPERWIDEBAND;
                   encoderTypeName = "SUPERWIDEBAND";
                   break;
                 case 4:
                 case BANDWIDTH_FULLBAND:
                   encoderBandwidth = BANDWIDTH_FULLBAND;
                   encoderTypeName = "FULLBAND";
                   break;
               } // set Bandwidth
               encoder_set_bandwidth(encoderHandle, encoderBandwidth);

               // set Bitrate target (values below 1000 are kbit/s)
               encoderBitrate = bitrate;
               if (encoderBitrate < 1000) encoderBitrate *= 1000;
               if (encoderBitrate < 500) encoderBitrate = 500;
               if (encoderBitrate > 512000) encoderBitrate = 512000;
               int shown_encoderBitrate = encoderBitrate;
               if (phone.opusQuality >= 2 && phone.opusBitrate <= 0) // leave the bitrate to the encoder
                 { shown_encoderBitrate =-9; }
               else // set bitrate
                 { encoder_set_bitrate(encoderHandle, encoderBitrate); }

             // set other settings
               encoder_set_complexity(encoderHandle, complexity);
               encoder_set_inband_fec(encoderHandle, FEC);
               encoder_set_packet_loss_perc(encoderHandle, packetloss);
               encoder_set_dtx(encoderHandle, DTX);
               if (VBR >= 0) encoder_set_vbr(encoderHandle, VBR); // > -1 means actively set!

               int encoderBandwidthget = encoder_get_bandwidth(encoderHandle);
               String real_encoderTypeName = "auto";
               String real_encoderBandwidth = "AUTO";
               switch (encoderBandwidthget)
               {
                 case BANDWIDTH_NARROWBAND:
                   real_encoderBandwidth = "NARROWBAND";
                   break;
                 case BANDWIDTH_MEDIUMBAND:
                   real_encoderBandwidth = "MEDIUMBAND";
                   break;
                 case BANDWIDTH_WIDEBAND:
                   real_encoderBandwidth = "WIDEBAND";
                   break;
                 case BANDWIDTH_SUPERWIDEBAND:
                   real_encoderBandwidth = "SUPERWIDEBAND";
                   break;
                 case BANDWIDTH_FULLBAND:
                   real_encoderBandwidth = "FULLBAND";
                   break;
               }

             String morestring = "";
               if (phone.verbose)
               {
                morestring =
                ", VBR: " + phone.intToString(VBR)
                + ", DTX: " + phone.intToString(DTX)
                + ", FEC: " + phone.intToString(FEC)
                + ", packetloss: " + phone.intToString(packetloss)
                + ", complexity: " + phone.intToString(complexity)
                + ", bitrate: " + phone.intToString(shown_encoderBitrate);
               }
             phone.log(5, "EVENT, opus encoder init with samplerate: " + phone.intToString(sampleRate)
                             +",bandwidth: "+encoderTypeName+" "+real_encoderBandwidth
                             + ", kbits: " + phone.intToString(bitrate) + morestring);
             return true;
         }
         else // decoder part
         {
           if (decoderHandle != 0) decoder_destroy(decoderHandle); // a reinit replaces the decoder
           decoderHandle = decoder_create(sampleRate, channels);
           if (decoderHandle == 0) return false;
         }
         phone.log(5, "EVENT, opus decoder init with samplerate: " + phone.intToString(sampleRate) + ", channels: " + phone.intToString(channels));

         return true;
       } // try
       catch (Throwable e)
       {
         phone.logException(3, "opus.InitInner", e);
       }//catch
       return false;
     }

     public int encode(
     byte[] Input,
     int length,
     byte[] Output)
     {

       try
       {

         if (state != 4/*init success*/) return 0;

         int eLength = length / 2; // 16 bit samples

       // Encode
       if (length < 1) // most likely if we have only end-notify packet
       {
           phone.log(3,"ERROR,invalid opus packet length on encode " + phone.intToString(length));
           return 0;
       }

       if (encoderHandle == 0) return 0;

       int Result = encode(encoderHandle, Input, 0, eLength, Output, MAX_PACKET);
       if (Result < 1)
       {
         if (++subserrors > 10) needreinit = true;
         phone.log(5,"ERROR, opus encode error " + phone.intToString(Result)+" for "+phone.intToString(length)+" bytes");
         return 0;
       } else subserrors = 0;

       return Result;
       } catch (Throwable e)
       {
         phone.logException(3,"opusencode",e);
         if (++subserrors > 10) needreinit = true;
         return 0;
       }//catch
     }//encode bytearray

     public int decode(
     byte[] input,
     int length,
     byte[] output,
     int decodefec)
     {
       try
       {
         if (state != 4/*init success*/) return 0;

         if (length < 1) // most likely if we have only end-notify packet
         {
           phone.log(3,"ERROR,invalid opus packet length on decode " + phone.intToString(length));
           return 0;
         }

         if (decoderHandle == 0) return 0;

         int actsamp = decoder_get_nb_samples(decoderHandle, input, 0, length);
          int frame_size = actsamp * 2;

          int Result = decode(decoderHandle, input, 0, length, output, frame_size, decodefec );
         if (Result < 1)
         {
             if (++subserrors > 15) needreinit = true;
             return 0;
         }
         else
         {
           if (decodefec > 0) phone.fecDecodedCount++;
             subserrors = 0;
             int outsize = Result*2;//scale to standard 2 bytes
             return outsize;
         }
       }
       catch (Throwable e) { phone.logException(3,"opusdecode",e);}
       if (++subserrors > 10) needreinit = true;
       return 0;
     }

     public void Destroy()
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
