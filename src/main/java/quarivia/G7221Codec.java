/*
 * Wraps one shared G7221 object, kept in phone.g7221, so that each codec instance works through
 * its own handle on it. init must succeed before encode or decode will do any work. It creates the
 * shared object on first use, takes a handle and initializes it as encoder or decoder. encode and
 * decode check the state, role and buffer lengths and return a byte count, with 0 meaning failure.
 * destroy releases the handle.
 */
package quarivia;

public class G7221Codec {
  /**
   * Stays -1 until init succeeds; encode needs a value of 1 or more, while decode refuses only the
   * value 1.
   */
  int encoder = -1;
  PhoneCore phone = null;
  static int instanceCount = 0;
  int handle = 0;
  /**
   * Holds 0 before init and after destroy, 2 while init runs or after it fails, and 1 once the
   * handle is initialized.
   */
  int state = 0;

  public G7221Codec(PhoneCore core) {
    phone = core;
  }

  /**
   * Synchronized on this instance only; the shared object is guarded by codecLock and the handle
   * counter by the class lock.
   */
  public synchronized boolean init(int isencoder, int bitrate, int samplerate) {
  try {
    // get the instance and save the handle
    state = 2;

    // codecLock keeps concurrent inits from creating two shared objects. A failed init still
    // leaves the object in place with initState other than 1, so later inits also return false and
    // nothing is recreated.
    synchronized (phone.codecLock) {
    // if not existing, create single one for both decodier and encoder,
     if (phone.g7221 == null) {
      if (phone.logLevel>=5) phone.log(5,"EVENT,G7221Codec create global instance");
      phone.g7221 = new G7221(phone);
      if (phone.g7221.init()) {
        if (phone.logLevel>=5) phone.log(5,"EVENT,G7221Codec global instance initialized "+PhoneCore.intToStr(phone.g7221.initState));
      }
      else {
        if (phone.logLevel>=5) phone.log(5,"EVENT,G7221Codec global instance initialization failed "+PhoneCore.intToStr(phone.g7221.initState));
      }
     }
    }

    if (phone.g7221.initState!=1) {
      if (phone.logLevel>=5) phone.log(5,"EVENT,G7221Codec global instance init failed "+PhoneCore.intToStr(phone.g7221.initState));
      return false;
    }

    // The counter wraps, so handles cycle from 1 through 9: when the count goes from 9 to 10 it is
    // reset to 1.
    synchronized (G7221Codec.class) {
      instanceCount ++;
      if (instanceCount>=10) instanceCount = 1;
      handle = instanceCount;
    }
    int r = -1;
    // initialize the instance
    if (phone.logLevel>=5) phone.log(5,"EVENT,G7221Codec init: isencoder: "+
                PhoneCore.intToStr(isencoder)+", bitrate: "+PhoneCore.intToStr(bitrate)+", samplerate: "+
                PhoneCore.intToStr(samplerate));
    r = phone.g7221.G7221Init(handle,isencoder,bitrate,samplerate);
    // Only a positive result from G7221Init marks the instance ready; otherwise state stays 2 and
    // false is returned.
    if (r>0) {
      if (phone.logLevel>=3) phone.log(3,"EVENT,G7221Codec initialized ok. isencoder: "+
                   PhoneCore.intToStr(isencoder)+", bitrate: "+PhoneCore.intToStr(bitrate)+", samplerate: "+
                   PhoneCore.intToStr(samplerate));
        encoder = isencoder;
        state = 1;
      return true;
    }
    phone.log(2,"ERROR,G7221Codec init failed");
  }
    catch (Throwable e) { phone.logException(3,"G7221Codec",e); }
    return false;
  }

  public synchronized boolean destroy() {
    try {
      if (state != 1) return false;
      // State drops to 0 before the checks, so a second destroy returns false without touching the
      // shared object.
      state = 0;
      // initialized ?
      if (phone.g7221.initState != 1) {
        return false;
      }
      // destroy instance
      if (phone.g7221.G7221Destroy(handle)>0) {
        return true;
      }
    } catch (Throwable e) { phone.logException(3,"G7221Codec destroy",e); }
    return false;
  }

  public int encode(byte[] indata, int len, byte[] outdata) {
    try {
      if (state != 1) {
        if (phone.logLevel>=3) phone.log(3,"ERROR,G7221 using unitialized codec on encode");
        return 0;
      }

      if (encoder < 1) {
        if (phone.logLevel>=3) phone.log(3,"ERROR,G7221 using encoder on decoder codec");
        return 0;
      }

      // PCM input must be 320 to 9000 bytes and the encoded result 32 to 9000 bytes; anything
      // outside either range returns 0.
      if (len < 320 || len > 9000) {
        if (phone.logLevel>=3) phone.log(3,"ERROR,invalid pcm to G7221 packet length "+PhoneCore.intToStr(len));
        return 0;
      }

      int size = phone.g7221.G7221Encode(handle, indata, len, outdata);
      if (size < 32 || size > 9000) {
        if (outdata != null) {
          if (phone.logLevel>=3) phone.log(3,"ERROR,invalid pcm to G7221 packet length2 " +PhoneCore.intToStr(size)+" "+PhoneCore.intToStr(outdata.length));
        }
        else if (phone.logLevel>=3) phone.log(3,"ERROR,invalid pcm to G7221 packet length2 " +PhoneCore.intToStr(size));
        return 0;
      }
      return size;
    } catch (Throwable e) {
      phone.logException(3,"g7221encode",e);
    }
    return 0;
  }

  public int decode(byte[] indata, int len, byte[] outdata) {
    try {
      if (state != 1) {
        if (phone.logLevel>=3) phone.log(3,"ERROR,G7221 using unitialized codec on decode");
        return 0;
      }

      if (encoder == 1) {
        if (phone.logLevel>=3) phone.log(3,"ERROR,G7221 using decoder on encoder codec");
        return 0;
      }

      // Encoded input must be 32 to 3000 bytes and the decoded PCM 320 to 9000 bytes; anything
      // outside either range returns 0.
      if (len < 32 || len > 3000) {
        if (phone.logLevel>=3) phone.log(3,"ERROR,invalid G7221 to pcm packet length "+PhoneCore.intToStr(len));
        return 0;
      }

      int size = phone.g7221.G7221Decode(handle, indata, len, outdata);
      if (size < 320 || size > 9000) {
        if (outdata != null) {
          if (phone.logLevel>=3) phone.log(3,"ERROR,invalid G7221 to pcm packet length 2 " +PhoneCore.intToStr(size)+" "+PhoneCore.intToStr(outdata.length));
        }
        else if (phone.logLevel>=3) phone.log(3,"ERROR,invalid G7221 to pcm packet length 2 " +PhoneCore.intToStr(size));
        return 0;
      }
      return size;
    } catch (Throwable e) {
      phone.logException(3,"g7221decode",e);
    }
    return 0;
  }
}
