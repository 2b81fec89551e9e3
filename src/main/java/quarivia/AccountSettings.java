package quarivia;

/** The SIP account, filled from the settings by PhoneCore.applySettings. */
public class AccountSettings {
  public String serveraddr = "";
  public int serverport = 0;
  public String serverdomainandport = "";
  public String proxyaddr = "";
  public int proxyport = 0;
  /** Proxy credentials asked of the user: 1 ask, 3 given, 4 cancelled, 0 error. */
  public volatile int asyncneedproxyauthui = 0;
}
