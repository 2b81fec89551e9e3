package quarivia;

public class Base64Util {
  /** The text's UTF-8 bytes in standard Base64, on one line. */
  public static String encode(String s) {
    return java.util.Base64.getEncoder().encodeToString(PhoneCore.toBytes(s));
  }
}
