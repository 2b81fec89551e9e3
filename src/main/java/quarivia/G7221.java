package quarivia;

/** The G.722.1 codec library (native, "g7221"), shared by every G7221Codec of the program. */
public class G7221 {
  PhoneCore phone;
  /** 1 once the library is loaded. */
  public int initState = 0;

  public G7221(PhoneCore phone) {
    this.phone = phone;
  }

  public boolean init() {
    if (initState != 1 && (phone.loadSystemLib("g7221") || phone.loadLocalLibrary("g7221"))) initState = 1;
    return initState == 1;
  }

  public native int G7221Init(int handle, int isEncoder, int bitrate, int sampleRate);
  public native int G7221Encode(int handle, byte[] in, int len, byte[] out);
  public native int G7221Decode(int handle, byte[] in, int len, byte[] out);
  public native int G7221Destroy(int handle);
}
