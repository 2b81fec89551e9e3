/*
 * Holds one engine object per run (each constructor replaces the static instance that getInstance
 * returns) together with static helpers. Settings are public fields: loadFile reads name=value
 * lines and hands each to setSetting, which finds the field by reflection, and applySettings must
 * run afterwards to derive defaults and copy the server into the account. Name lookups share
 * addressCache, keyed "srv:name", "a:name" or the bare lower-case name, so resolveAddress,
 * alternativeAddress and addressFamily read what lookupSrv and lookupA stored. Threads join the
 * static registry through registerThread or nameThread; shutdown runs stopAll, then interrupts and
 * joins every registered thread but its own.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.SSLContext;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.JComponent;

/**
 * The engine of the softphone: its settings, the helpers every part calls, the state the parts
 * share, and the start and stop of the threads. A setting given as name=value on the command line
 * (or as an applet parameter) sets the field of the same name (see setSetting).
 */
public class PhoneCore {
  /**
   * The last PhoneCore built; static helpers such as isWinAudioPlatform and Mediaench.isUsable
   * read it, so they see null before the first constructor runs.
   */
  static PhoneCore instance = null;
  /**
   * Fixed when the class is loaded, so getRunTime counts from then rather than from construction.
   */
  static final long startTime = System.currentTimeMillis();
  /**
   * A synchronized list, but iteration still needs the list's own lock, which registerThread and
   * shutdown take explicitly.
   */
  static final List<Thread> threads = java.util.Collections.synchronizedList(new ArrayList<Thread>());
  /** The standalone program ends the process once shutdown() has ended the threads. */
  public static boolean exitOnShutdown = false;

  // ---- settings: account and server ----
  public String serverAddress = "";
  /**
   * applySettings appends this port to the domain when it is above 0.
   */
  public int serverPort = 5061;
  public String serverDomain = "";
  public String username = "";
  public String password = "";
  public String displayName = "";
  public String authUsername = "";
  /**
   * Copied to defaultTransport by applySettings; with 1, setupHttps leaves sslContext alone.
   */
  public int transport = 2;
  public int defaultTransport = 2;
  public int registerExpires = 300;
  public int logLevel = 5;
  public String logFile = "";
  public String contacts = "";
  public String chatTo = "";
  public int apiPort = 0;
  public String apiHost = "127.0.0.1";
  public int apiMode = 2;
  public String apiKeystore = "";
  public String apiKeystorePassword = "";
  public String dnsServer = "";
  public String googleHost = "";
  public String remoteSettings = "";
  public String licenseServerUrl = "";
  public String licenseKey = "";
  public String geoUrl = "";
  public String certUrl = "";
  public String apiUrl = "";
  public String trustStoreFile = "";
  /**
   * Used both to open and to write the trust store file (setupHttps, downloadTlsCert).
   */
  public String trustStorePassword = "changeit";
  public String proxyTestTarget = "203.0.113.10:9200";
  public String proxyTestSocks = "192.168.154.132:1080";
  public boolean proxyTest = false;
  public String micFile = "mic.wav";
  public String speakerFile = "speaker.wav";
  /**
   * A comma-separated list of codec names.
   */
  public String codecs = "PCMU,GSM,G7221,OPUS";
  public int rtpPort = 0;
  public String ringtoneFile = "ringtone.wav";
  public String audioDevice = "auto";
  public String apiRemote = "";
  public String smtpHost = "";
  public int smtpPort = 0;

  // ---- shared state ----
  public AccountSettings account = new AccountSettings();
  public QuariVia quarivia = null;
  public CallHandler callHandler = null;
  public Connection connection = null;
  public TunnelSender tunnelSender = null;
  public JsSenderThread jsSender = null;
  public ChatFrame chatFrame = null;
  /**
   * Set by stopAll together with exiting and closing; Connection.sendPacket stops its retry loop
   * once it is true.
   */
  public volatile boolean terminated = false;
  public volatile boolean exiting = false;
  public volatile boolean closing = false;
  public volatile boolean stopRequested = false;
  public volatile boolean exitRequested = false;
  public boolean displayNameCheckPending = false;
  public volatile boolean registered = false;
  public volatile boolean registering = false;
  public volatile boolean online = false;
  /**
   * isInCall reports a call while this count is above 0.
   */
  public int activeCalls = 0;
  public long lastRegisterTime = 0;
  public long lastReceiveTime = 0;
  public int lastLocalPort = 0;
  public long connectStartTime = 0;
  public int connectPhase = 0;
  public int networkUnreachable = 0;
  public int sendFailState = 0;
  public int tlsFailScore = 0;
  public int reconnectReason = 0;
  public boolean reregisterOnReconnect = true;
  public boolean suppressErrors = false;
  public int allowMultiple = 0;
  public int apiLevel = 0;
  public int configLevel = 0;
  public int eventLogLevel = 5;
  public int debugLevel = 0;
  public int traceLevel = 0;
  public long lastStamp = 0;
  public static int chatState = -1;
  public static int platformType = 0;
  public static int apiStopMode = 0;
  public static volatile boolean fullStopped = false;
  public static volatile boolean serverAddressChanged = false;
  public static boolean permissionDenied = false;
  public static Locale locale = Locale.ROOT;
  public static long totalSent = 0;
  /**
   * Shared by randomInt (and so buildHandshake) and by the digest cnonce.
   */
  public Random random = new Random();

  // ---- TLS, proxy ----
  public int tlsVerifyLevel = 1;
  public String tlsProtocolName = "";
  public String clientCertFile = "";
  public String clientCertPassword = "";
  public String keyStoreType = "";
  public SSLContext sslContext = null;
  /** The trust store's context for HTTPS; sslContext is TlsThread's (PlainTransport's for transport 1). */
  public SSLContext httpsContext = null;
  public int tcpNoDelay = 1;
  public int receiveBuffer = 65536;
  public int sendBuffer = 65536;
  public int trafficClass = 0;
  public boolean randomizeTrafficClass = false;
  public int forcedTlsPort = 0;
  public Proxy proxy = null;
  public String proxyAddress = "";
  public String defaultProxyHost = "";
  public int defaultProxyPort = 0;
  public boolean useSystemProxy = false;
  public boolean proxyFirst = false;
  public String proxyAuthorization = "";
  public String proxyUsername = "";
  public String proxyPassword = "";
  public String socksProxy = "";
  public int proxyAuthUi = 0;
  /**
   * Kept with a leading and trailing comma, like ",h1,h2,", so that contains(",h1,") matches whole
   * entries only; markUnreachable appends "h,".
   */
  public String unreachableHosts = ",";
  /**
   * Same comma-wrapped form as unreachableHosts; isKnownAddress tests ",host:port,".
   */
  public String knownAddresses = ",";

  // ---- framed transports ----
  public static int obfuscation = 0;
  public static int headerVersion = 0;
  public static int keyShift = 7;
  public byte headerMarker = 46;
  public byte headerKey1 = 0x15, headerKey2 = 0x2A, headerKey3 = 0x33, headerKey4 = 0x4C;
  public byte sepByte = 46;
  public byte sepKey1 = 0x15, sepKey2 = 0x2A, sepKey3 = 0x33, sepKey4 = 0x4C;
  public byte sendKey = 0x5A;
  public boolean encV2 = false;
  public int transportFlag = 0;
  /**
   * Connection.maxSize reports this value.
   */
  public int maxPacketSize = 1400;
  public int queueThreshold = 40;
  public int doubleSend = 0;
  public int sendPenalty = 1;
  public long lastWarn = 0;
  public long lastDelayTime = 0;
  public boolean tunnelReady = false;
  public boolean fastPoll = false;
  public int linkState = 0;

  // ---- native libraries, codecs, AEC ----
  public Object nativeLock = new Object();
  public Object codecLock = new Object();
  public Object aecLock = new Object();
  public G7221 g7221 = null;
  public int audioCodec = 0;
  public long initStatus = 0;
  public boolean opusFailed = false;
  public int opusBandwidth = -1, opusBitrate = -1, opusComplexity = -1, opusDtx = -1, opusFec = -1;
  public int opusPacketLoss = -1, opusSampleRate = -1, opusVbr = -1, opusQuality = 0, dtxThreshold = 0;
  public int fecDecodedCount = 0;
  public int fileExtCounter = 0;
  public String fileReqExt = "";
  public String libSource = "";
  public String localTmpPath = "";
  public String webServerUrl = "";
  public String programUrl = "";
  public String codeBase = "";
  public boolean isAndroid = false;
  public boolean isLinuxArm = false;
  public boolean use32bitJniLib = false;
  public boolean verbose = false;
  public int aecBlockSize = 1920;
  public int aecBufferMultiplier = 3;
  public boolean aecDisabled = false;
  public int aecErrorCount = 0;
  public long aecInitStart = 0;
  public int aecInstanceCounter = 0;
  public String aecLoadFromWeb = "false";
  public int aecPauseMode = 0;
  public long aecPauseUntil = 0;
  public int aecState = 0;
  public String aecSummary = "";
  public int aecEngine = 0;
  public String customLibExtension = "";
  public int downloadFallback = 0;
  public String downloadUrl = "";
  public String fileSeparator = File.separator;
  public long lastAudioStartTime = 0;
  public String libFolder = "";
  public int libVersion = 1;
  public int osLevel = 3;
  public static int libDownloadCounter = 0;

  // ---- files, download, mail, webcam ----
  public String separator = "/";
  public String dirSeparator = File.separator;
  public String workingDir = System.getProperty("user.dir");
  public int downloadToMemory = 0;
  public String downloadedText = "";
  /**
   * getValue reads it and gives "" for an index outside 0..31 or an empty slot.
   */
  public String[] valueTable = new String[32];
  /**
   * Starts as "," for the same comma-wrapped lookup as unreachableHosts.
   */
  public String pendingFileWrites = ",";
  public MAsyncTask fileWriteTask = null;
  public String cacheDir = "";
  public String serverUrl = "";
  public String baseUrl = "";
  public int libCopyIndex = 0;
  public String webcamFromWeb = "false";
  public boolean webcamFailed = false;
  public long webcamTimestamp = 0;
  public Object webcamLock = new Object();
  public int webcamState = 0;
  public LinkedList<String> webcamNames = new LinkedList<String>();
  /**
   * isFileBlocked matches a path only as a whole comma-wrapped entry.
   */
  public String blockedFiles = ",";

  // ---- helper task state ----
  public String dnsLookupList = ";";
  public int dnsResolverMode = 0;
  public volatile int pendingSrvLookups = 0, pendingALookups = 0, pendingLocalAddrLookups = 0;
  public String lastSrvDomain = "", lastSrvResult = "", lastADomain = "", lastAResult = "";
  public volatile int srvResultReady = 0, aResultReady = 0;
  public String pendingGLookups = ",";
  public String resolvedGDomains = "";
  public long serverChangeCount = 0;
  public long lastServerChangeTime = 0;
  public String localAddressFromGoogle = "";
  public boolean ringtoneMuted = false;
  public String existingContacts = "";
  public String missingContacts = "";
  public boolean pushEnabled = false;
  public String pushToken = "";
  /**
   * Values are comma lists under "srv:" and "a:" keys and a single host:port under the bare name;
   * a ConcurrentHashMap allows puts and reads from several threads without a lock.
   */
  public Map<String, String> addressCache = new ConcurrentHashMap<String, String>();
  public String licenseState = "";
  public String geoAnswer = "";
  public String mixerNames = "";
  public String appTitle = "QuariVia";

  // ---- video ----
  public Process ffmpegProcess = null;
  public BufferedReader ffmpegStdout = null, ffmpegStderr = null;
  public int ffmpegState = 0;
  public boolean ffmpegQuitSent = false;
  public boolean videoRecordingActive = false;
  public Process previewProcess = null, audioPreviewProcess = null, remoteVideoProcess = null;
  public BufferedReader previewStdout = null, previewStderr = null, audioPreviewStdout = null;
  public BufferedReader audioPreviewStderr = null, remoteVideoStdout = null, remoteVideoStderr = null;
  public int previewState = 0, audioPreviewState = 0, remoteVideoState = 0;
  public boolean previewQuitSent = false, audioPreviewQuitSent = false, remoteVideoQuitSent = false;
  public boolean previewActive = false, audioPreviewActive = false, remoteVideoActive = false;
  public int ffplayDefaultType = 2;
  public String ffmpegCameraCmd = "", ffmpegScreenCmd = "", ffplayPreviewCmd = "", ffplayRemoteCmd = "";
  public String ffmpegPath = "";
  public String videoSendCodecs = "H264";
  public String videoReceiveCodecs = "H264";
  public boolean videoCalls = false;
  public int videoSendPort = 0, videoPortSetting = 0, videoDefaultPort = 0, videoReceivePort = 0;
  public int videoSource = 3;
  public String videoDeviceName = "";
  public String videoRemoteIp = "127.0.0.1";
  public String videoPeer = "";
  public String remoteDisplayName = "";
  public int videoMode = 0;
  public int videoEndpointMode = 1;
  public int videoTestMode = 0;
  public CallHandler2 videoEndpoint = null;
  public int videoWidth = 0, videoHeight = 0;
  public int videoQuality = 0;
  public int h264ProfileMode = 0;
  public String h264Profile = "", h264PixelFormat = "", h264Level = "";
  public String parsedProfile = "", parsedPixelFormat = "", parsedLevel = "", parsedLevelExtra = "";
  /**
   * handleVideoRequest writes this file in the working folder, overwriting it each time.
   */
  public String sdpFileName = "video_play.sdp";
  public MAsyncTask videoDevicesTask = null;
  public String videoDevices = "";

  /**
   * Every construction replaces the static instance.
   */
  public PhoneCore() {
    instance = this;
  }

  /**
   * The applet form; stopAll later closes the applet's API server through this reference.
   */
  public PhoneCore(QuariVia q) {
    this();
    quarivia = q;
  }

  public static PhoneCore getInstance() {
    return instance;
  }

  // ---- settings ----

  /** Sets the field named like the setting (case does not matter); false when there is none. */
  public boolean setSetting(String name, String value) {
    // getFields lists public fields only, static ones included, so private state can't be set this
    // way.
    try {
      for (Field f : PhoneCore.class.getFields()) {
        // The name is trimmed and compared without case, so " LogLevel " sets logLevel; final
        // fields are passed over.
        if (!f.getName().equalsIgnoreCase(name.trim()) || Modifier.isFinal(f.getModifiers())) continue;
        // A static field is set with a null target; an instance field on this object.
        Object target = Modifier.isStatic(f.getModifiers()) ? null : this;
        Class<?> t = f.getType();
        String v = value.trim();
        // Values are trimmed; a number that does not parse leaves an int, long or byte field
        // unchanged, though the call still counts as a success.
        if (t == String.class) f.set(target, v);
        else if (t == int.class) f.setInt(target, parseInt(v, f.getInt(target)));
        else if (t == long.class) f.setLong(target, parseLong(v, f.getLong(target)));
        else if (t == byte.class) f.setByte(target, (byte) parseInt(v, f.getByte(target)));
        else if (t == boolean.class) f.setBoolean(target, parseBoolean(v));
        else return false;
        // The first matching field ends the search; a field of any other type, such as a Proxy,
        // gives false.
        return true;
      }
    } catch (Throwable e) { logException(3, "setSetting " + name, e); }
    // Reached when no public field has that name or the reflective set threw.
    return false;
  }

  /** Reads a settings file of name=value lines (# starts a comment); false if it can't be read. */
  public boolean loadFile(boolean quiet, String path) {
    try {
      // Reads the whole file as UTF-8 before any setting is applied.
      List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
      int n = 0;
      for (String line : lines) {
        int eq = line.indexOf('=');
        // Lines starting with "#" and lines with no "=" or "=" first are skipped; a "#" later in a
        // line is kept as part of the value.
        if (line.trim().startsWith("#") || eq < 1) continue;
        // The value is everything after the first "=", so "x=a=b" sets x to "a=b".
        if (setSetting(line.substring(0, eq), line.substring(eq + 1))) n++;
      }
      // The count holds only lines that matched a field.
      if (!quiet) log(5, "EVENT,settings loaded from " + path + ": " + intToStr(n));
      // True once the file was read, even if no line matched.
      return true;
    } catch (Throwable e) { logException(3, "loadFile " + path, e); }
    return false;
  }

  /** Fills the account from the settings. */
  public void applySettings() {
    // Empty names default from others: the domain from the server address, the auth name and
    // display name from the user name.
    if (serverDomain.length() < 1) serverDomain = serverAddress;
    if (authUsername.length() < 1) authUsername = username;
    if (displayName.length() < 1) displayName = username;
    defaultTransport = transport;
    account.serveraddr = serverAddress;
    account.serverport = serverPort;
    // For example domain "d" with port 5061 gives "d:5061"; a port of 0 gives just "d".
    account.serverdomainandport = serverPort > 0 ? serverDomain + ":" + intToStr(serverPort) : serverDomain;
    // A SOCKS proxy setting without a port uses 1080.
    if (socksProxy.length() > 0)
      proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(getHostPart(socksProxy), getPortPart(socksProxy, 1080)));
  }

  public boolean parseBoolean(String s) {
    if (s == null) return false;
    s = s.trim();
    // Only true, 1, yes and on count, case aside; anything else, null included, is false.
    return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on");
  }

  public boolean isEnabled(String flag) {
    return parseBoolean(flag);
  }

  public String getValue(String[] table, int index) {
    // Null table, negative or too large index and null entry all give "".
    if (table == null || index < 0 || index >= table.length || table[index] == null) return "";
    return table[index];
  }

  // ---- conversions ----

  public static String intToStr(int v) { return Integer.toString(v); }
  public static String longToStr(long v) { return Long.toString(v); }
  public static String boolToStr(boolean v) { return v ? "true" : "false"; }
  public static String floatToString(float v) { return Float.toString(v); }

  /** Bytes to text, one character a byte, so that it may be applied chunk by chunk. */
  public static String bytesToStr(byte[] b, int off, int len) {
    // ISO-8859-1 maps each byte to one char 0..255, so toRawBytes restores the exact bytes; len is
    // cut to what the array holds after off.
    if (b == null || len < 1) return "";
    return new String(b, off, Math.min(len, b.length - off), StandardCharsets.ISO_8859_1);
  }
  /** Text bytes (UTF-8) back to text; the inverse of toBytes. */
  public static String decode(byte[] b, int off, int len) {
    if (b == null || len < 1) return "";
    // Len is cut to the bytes present after off, so callers may pass Integer.MAX_VALUE to mean the
    // rest.
    return new String(b, off, Math.min(len, b.length - off), StandardCharsets.UTF_8);
  }
  /** Text (SIP, HTTP) to bytes. */
  public static byte[] toBytes(String s) { return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8); }
  /** Binary data held one byte a character to bytes; the inverse of bytesToStr. */
  public static byte[] toRawBytes(String s) { return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1); }

  public static int parseInt(String s, int def) {
    // Catching Throwable also covers a null text; " 42 " gives 42, "4x" the default.
    try { return Integer.parseInt(s.trim()); } catch (Throwable e) { return def; }
  }
  public static long parseLong(String s, long def) {
    try { return Long.parseLong(s.trim()); } catch (Throwable e) { return def; }
  }
  /** Lenient: leading sign and digits count, anything else gives 0. */
  public static int toInt(String s) {
    // Reads only the leading sign and digits: "12ab" gives 12, "-" and "ab" give 0.
    if (s == null) return 0;
    s = s.trim();
    int i = 0;
    if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
    while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
    // parseInt turns an empty or sign-only prefix into 0.
    return parseInt(s.substring(0, i), 0);
  }

  // ---- time ----

  public static long now() { return System.currentTimeMillis(); }
  public long getRunTime() { return now() - startTime; }

  public static void sleep(long ms) {
    // A negative time is treated as 0; an interrupt ends the sleep early and sets the thread's
    // flag again so loops that check it still see it.
    try { Thread.sleep(Math.max(0, ms)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  // ---- logging ----

  public void log(int level, String msg) {
    // Lower levels are more important: with the default logLevel 5 only levels 0..5 are written.
    if (level > logLevel) return;
    // A new formatter on each call, since SimpleDateFormat can't be shared between threads.
    String line = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new java.util.Date()) + " " + level + " " + msg;
    System.err.println(line);
    if (logFile.length() > 0) {
      // Serializes appends to the log file from several threads; standard error is written outside
      // the lock.
      synchronized (this) {
        // Opens the file in append mode for each line and ignores any write error.
        try (FileOutputStream f = new FileOutputStream(logFile, true)) {
          f.write(toBytes(line + "\n"));
        } catch (Throwable e) { }
      }
    }
  }

  public void logException(int level, String where, Throwable e) {
    try {
      // While exiting only level 1 and lower get through.
      if (exiting && level > 1) return;
      log(level, "ERROR," + where + ": " + e);
      // Stack traces appear only at logLevel 9 or higher.
      if (logLevel >= 9) e.printStackTrace();
    } catch (Throwable e2) { }
  }
  /**
   * The suppressErrors setting drops these reports entirely.
   */
  public void traceException(int level, String where, Throwable e) { if (!suppressErrors) logException(level, where, e); }

  public static void logFatal(String msg) { System.err.println(msg); }

  /** Diagnostic markers that threads leave as they pass a point. */
  public void traceMarker(String marker) { log(9, "EVENT,marker " + marker + " " + Thread.currentThread().getName()); }

  // ---- threads ----

  /** Adds the current thread to the registry that shutdown() ends. */
  public static void registerThread(String name) {
    // Registers the calling thread itself, so each thread must call this from its own run.
    Thread t = Thread.currentThread();
    // Holds the list lock across pruning and adding, since shutdown copies the list under the same
    // lock.
    synchronized (threads) {
      for (java.util.Iterator<Thread> i = threads.iterator(); i.hasNext();) {
        // Dead threads are pruned on each registration, which keeps the list from growing.
        if (!i.next().isAlive()) {
          i.remove();
        }
      }
      // A thread already listed is not added twice.
      if (!threads.contains(t)) threads.add(t);
    }
  }
  /**
   * Renames the calling thread and registers it in one step.
   */
  public void nameThread(String name) { Thread.currentThread().setName(name); registerThread(name); }

  // ---- files ----

  public boolean fileExists(String path) { return fileExists(path, 0); }
  /** A file of at least minSize bytes. */
  public boolean fileExists(String path, int minSize) {
    try {
      File f = new File(path);
      // A directory is never a file here; with minSize 0 an empty file counts.
      return f.isFile() && f.length() >= minSize;
    } catch (Throwable e) { return false; }
  }
  /**
   * Whole entries only, as in unreachableHosts.
   */
  public boolean isFileBlocked(String path) { return blockedFiles.contains("," + path + ","); }

  /** Copies a file over another; a copy onto itself does nothing. */
  public boolean copyFile(String from, String to) {
    try {
      File a = new File(from), b = new File(to);
      // Canonical paths make different spellings of the same file, such as "./a" and "a", count as
      // one, which is reported as done.
      if (a.getCanonicalPath().equals(b.getCanonicalPath())) return true;
      // An existing target is overwritten.
      Files.copy(a.toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (Throwable e) { logException(4, "copyFile " + from, e); }
    return false;
  }

  public boolean deleteFile(String path) {
    // False when the file is missing or could not be deleted.
    try { return new File(path).delete(); } catch (Throwable e) { return false; }
  }

  public boolean writeTextFile(String text, String name, boolean append) {
    // Text goes out as UTF-8; append adds to an existing file instead of replacing it.
    try (FileOutputStream f = new FileOutputStream(name, append)) {
      f.write(toBytes(text));
      return true;
    } catch (Throwable e) { logException(3, "writeTextFile " + name, e); }
    return false;
  }

  public boolean writeBinaryFile(byte[] data, int len, String name) {
    try (FileOutputStream f = new FileOutputStream(name)) {
      // Writes at most the array's length; a negative len throws and gives false.
      f.write(data, 0, Math.min(len, data.length));
      return true;
    } catch (Throwable e) { logException(3, "writeBinaryFile " + name, e); }
    return false;
  }

  /** Adds the trailing separator. */
  public String normalizeDir(String dir) {
    if (dir == null || dir.length() < 1) return "";
    // Either "/" or the platform separator counts as already there.
    return dir.endsWith("/") || dir.endsWith(File.separator) ? dir : dir + File.separator;
  }

  // ---- system ----

  static String osName() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT); }
  public static boolean isLinux() { return osName().contains("linux"); }
  public static boolean isWindows() { return osName().contains("windows"); }
  public static boolean isMac() { return osName().contains("mac"); }
  public static boolean isAndroid() { return System.getProperty("java.vendor", "").toLowerCase(Locale.ROOT).contains("android"); }
  /**
   * Either a 32-bit data model or an os.arch that matches as a whole: "i386" or "x86" count,
   * "amd64" and "aarch64" do not.
   */
  public static boolean is32BitJvm() { return "32".equals(System.getProperty("sun.arch.data.model")) || System.getProperty("os.arch", "").matches("i.86|x86|arm"); }
  /** The native echo canceller (Mediaench): Windows, or the aecEngine setting 1. */
  public static boolean isWinAudioPlatform() { return isWindows() || (instance != null && instance.aecEngine > 0); }
  /**
   * Linux, Windows and macOS, judged by os.name.
   */
  public boolean isAecSupportedOs() { return isLinux() || isWindows() || isMac(); }
  public static String getSystemProperty(String name) {
    // Any failure, such as a security refusal, gives "" as a missing property does.
    try { String v = System.getProperty(name); return v == null ? "" : v; } catch (Throwable e) { return ""; }
  }
  /**
   * Processors times 2500: 8 processors give 20000.
   */
  public int getCpuPerformance() { return Runtime.getRuntime().availableProcessors() * 2500; }
  /** The extension of a native library, without the dot. */
  public String getLibExtension() { return isWindows() ? "dll" : isMac() ? "dylib" : "so"; }
  /**
   * The customLibExtension setting wins over the platform's own extension.
   */
  public String remoteLibExtension() { return customLibExtension.length() > 0 ? customLibExtension : getLibExtension(); }

  public boolean loadSystemLib(String name) {
    try {
      // Searches java.library.path; an UnsatisfiedLinkError is caught as a Throwable, logged at
      // level 4 and gives false.
      System.loadLibrary(name);
      log(5, "EVENT,library loaded: " + name);
      return true;
    } catch (Throwable e) { logException(4, "loadSystemLib " + name, e); }
    return false;
  }

  /** Loads lib<name> from the library folder setting or the working folder. */
  public boolean loadLocalLibrary(String name) {
    // Folders are tried in this order and the first library that loads wins; a failed load goes on
    // to the next folder.
    for (String dir : new String[] {libFolder, localTmpPath, workingDir}) {
      // mapLibraryName adds the platform's prefix and suffix, for example "g7221" becomes
      // "libg7221.so" on Linux and "g7221.dll" on Windows.
      String path = normalizeDir(dir) + System.mapLibraryName(name);
      // Checked after building the path, so an empty setting is skipped rather than looked up as a
      // bare file name.
      if (dir.length() < 1 || !fileExists(path)) continue;
      try {
        System.load(new File(path).getAbsolutePath());
        return true;
      } catch (Throwable e) { logException(4, "loadLocalLibrary " + path, e); }
    }
    return false;
  }

  /**
   * The cache folder of downloaded native libraries when none is set: java.io.tmpdir/quarivia-USER, which
   * only this user may write; a new private folder when that name is another's.
   */
  public static String privateTmpFolder() {
    try {
      // The folder name depends on user.name, so each user has a separate folder.
      Path p = Paths.get(System.getProperty("java.io.tmpdir"), "quarivia-" + System.getProperty("user.name"));
      // NOFOLLOW_LINKS makes a symbolic link at that name not count as the folder; creating the
      // folder then fails and the catch below answers.
      if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
        Files.createDirectory(p, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
      }
      // Kept only when owned by the current user and the permission text ends in six dashes, as
      // "rwx------" does.
      if (Files.getOwner(p, LinkOption.NOFOLLOW_LINKS).getName().equals(System.getProperty("user.name"))
          && PosixFilePermissions.toString(Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS)).endsWith("------")) {
        return p + File.separator;
      }
      // Otherwise each call makes a fresh, randomly named folder.
      return Files.createTempDirectory("quarivia") + File.separator;
    } catch (Throwable e) { return System.getProperty("java.io.tmpdir") + File.separator; }
  }

  /** Loads a library packed in the jar as /quarivia/name.ext; false when it holds none. */
  public boolean loadLibFromJar(String name) {
    // The resource name takes the platform's extension, so one jar may hold a library for each
    // platform.
    try (InputStream in = PhoneCore.class.getResourceAsStream("/quarivia/" + name + "." + getLibExtension())) {
      if (in == null) return false;
      // A temporary file with a random name is needed because System.load wants a file path, not a
      // jar entry.
      File f = File.createTempFile(name, "." + getLibExtension());
      // The copy is removed when the JVM exits normally.
      f.deleteOnExit();
      Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      System.load(f.getAbsolutePath());
      return true;
    } catch (Throwable e) { logException(4, "loadLibFromJar " + name, e); }
    return false;
  }

  public boolean isWebSource(String source) {
    return source != null && (source.equalsIgnoreCase("web") || source.startsWith("http"));
  }

  // ---- URLs ----

  public URL toUrl(String s) throws Exception { return new URL(s); }
  public String getCodeBase() { return codeBase; }
  public String getProgramUrl() { return programUrl; }
  public String getBaseUrl() { return baseUrl; }

  /** HTTPS connections trust what the trust store setting holds (or the JVM's default). */
  public void setupHttps() {
    try {
      // Built once: only while httpsContext is empty and a trust store file is set, which is why
      // downloadTlsCert clears it before calling again.
      if (httpsContext == null && trustStoreFile.length() > 0) {
        // The store is read with the JVM's default key store type and the trustStorePassword
        // setting.
        java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        try (InputStream in = new java.io.FileInputStream(trustStoreFile)) { ks.load(in, trustStorePassword.toCharArray()); }
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext c = SSLContext.getInstance("TLS");
        // No key managers are given, so this context presents no client certificate.
        c.init(null, tmf.getTrustManagers(), null);
        httpsContext = c;
        // For every transport but 1 the same context also becomes sslContext.
        if (transport != 1) {
          sslContext = c;
        }
      }
      if (httpsContext != null) {
        // Becomes the default for HttpsURLConnection instances created afterwards, httpRequest's
        // among them.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(httpsContext.getSocketFactory());
      }
    } catch (Throwable e) { logException(3, "setupHttps", e); }
  }
  /** Nothing to prepare: TlsThread asks its SSLContext for the tlsProtocolName setting's version itself. */
  public void prepareTls() { }

  // ---- random ----

  /** Uniform in lo..hi, both ends included. */
  public int randomInt(int lo, int hi) {
    // An empty or reversed range gives lo.
    if (hi <= lo) return lo;
    // nextInt's bound is the count of values, so 32..126 draws from 95.
    return lo + random.nextInt(hi - lo + 1);
  }

  // ---- tokens ----

  /** The text before the first separator; without one, the whole text if whole is set, else "". */
  public String firstToken(String s, String sep, boolean whole) {
    if (s == null) return "";
    int i = s.indexOf(sep);
    // For example "a,b" with "," gives "a"; "a" gives "a" only with whole set.
    if (i < 0) return whole ? s : "";
    return s.substring(0, i);
  }
  /** The text after the first separator; "" without one. */
  public String skipFirstToken(String s, String sep, boolean whole) {
    if (s == null) return "";
    int i = s.indexOf(sep);
    if (i < 0) return "";
    // "a,b,c" with "," gives "b,c".
    return s.substring(i + sep.length());
  }
  /** The text between open and the following close; the text itself if open is not in it. */
  public String between(String s, String open, String close) {
    if (s == null) return "";
    int a = s.indexOf(open);
    // Without open the whole text comes back, so getHostPart("[::1]") and text without brackets
    // both work.
    if (a < 0) return s;
    a += open.length();
    int b = s.indexOf(close, a);
    // A missing close takes the rest of the text: "[::1" gives "::1".
    return b < 0 ? s.substring(a) : s.substring(a, b);
  }

  public String replaceString(String s, String what, String with) {
    // An empty search text leaves s as it is; String.replace with "" would put the replacement
    // between every char.
    if (s == null || what == null || what.length() < 1) return s;
    return s.replace(what, with);
  }
  public String replaceSubstring(String s, String what, String with, boolean all) {
    if (all) return replaceString(s, what, with);
    if (s == null || what == null || what.length() < 1) return s;
    int i = s.indexOf(what);
    // Only the first occurrence is replaced.
    return i < 0 ? s : s.substring(0, i) + with + s.substring(i + what.length());
  }

  /** Splits a command line at blanks; double quotes hold blanks together and are dropped. */
  public String[] splitArgs(String cmd) {
    List<String> out = new ArrayList<String>();
    StringBuilder cur = new StringBuilder();
    // any marks that a token has started, so a pair of quotes alone still gives an empty argument.
    boolean quoted = false, any = false;
    for (char c : cmd.toCharArray()) {
      // Quotes only switch the mode and are dropped: x"y z" gives the single argument "xy z".
      if (c == '"') { quoted = !quoted; any = true; }
      else if (Character.isWhitespace(c) && !quoted) {
        // Runs of blanks give no empty arguments, since nothing is added until a token has
        // started.
        if (any) out.add(cur.toString());
        cur.setLength(0);
        any = false;
      } else { cur.append(c); any = true; }
    }
    // The last token is added at the end; an unmatched quote keeps the rest of the line as one
    // argument.
    if (any) out.add(cur.toString());
    return out.toArray(new String[0]);
  }

  // ---- addresses ----

  public boolean isIpAddress(String s) {
    if (s == null || s.length() < 2) return false;
    if (s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
      for (String p : s.split("\\.")) if (Integer.parseInt(p) > 255) return false;
      return true;
    }
    // Any text of hex digits, colons and dots that holds a colon counts as IPv6, for example
    // "::1".
    return s.indexOf(':') >= 0 && s.matches("[0-9a-fA-F:.]+");
  }

  /** Loopback, private ranges (10/8, 172.16/12, 192.168/16), link-local and IPv6 local. */
  public boolean isPrivateAddress(String s) {
    try {
      // Names are turned away before getByName, so no DNS lookup happens here.
      if (!isIpAddress(s)) return false;
      InetAddress a = InetAddress.getByName(s);
      // The last test catches fc00::/7, whose first byte is 0xFC or 0xFD.
      return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress()
          || (a.getAddress().length == 16 && (a.getAddress()[0] & 0xFE) == 0xFC);
    } catch (Throwable e) { return false; }
  }

  /** host:port, an IPv6 host in brackets; the host alone when the port is below 1. */
  public String formatAddress(String host, int port) {
    if (host == null) host = "";
    // "::1" with 5060 gives "[::1]:5060"; a host already in brackets is left as it is.
    if (host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
    return port > 0 ? host + ":" + intToStr(port) : host;
  }

  public String getHostPart(String hostPort) {
    if (hostPort == null) return "";
    hostPort = hostPort.trim();
    // "[::1]:5060" gives "::1".
    if (hostPort.startsWith("[")) return between(hostPort, "[", "]");
    int i = hostPort.indexOf(':');
    // Two or more colons without brackets mean a bare IPv6 address, which is returned whole.
    if (i >= 0 && hostPort.indexOf(':', i + 1) >= 0) return hostPort;
    // "h:80" gives "h"; text without a colon is returned as it is.
    return i < 0 ? hostPort : hostPort.substring(0, i);
  }

  public int getPortPart(String hostPort, int def) {
    if (hostPort == null) return def;
    hostPort = hostPort.trim();
    // For "[::1]:5060" the index of "]:" is 4, so i is 5 and the port text starts at 6; without
    // "]:" i becomes 0.
    int i = hostPort.startsWith("[") ? hostPort.indexOf("]:") + 1 : hostPort.indexOf(':');
    // No colon, a colon first, or a bare IPv6 address with several colons all give the default.
    if (i < 1 || (!hostPort.startsWith("[") && hostPort.indexOf(':', i + 1) >= 0)) return def;
    return parseInt(hostPort.substring(i + 1), def);
  }

  /**
   * getHostString gives the name or literal as given, without a reverse lookup.
   */
  public String hostOf(InetSocketAddress a) { return a == null ? "" : a.getHostString(); }

  /** 2 for an IPv6 address, 1 for IPv4, else the current family. */
  public int addressFamily(String host, int current) {
    // An empty host keeps the current family.
    if (host == null || host.length() < 1) return current;
    if (isIpAddress(host)) return host.indexOf(':') >= 0 ? 2 : 1;
    // Only the bare-name cache entry (host:port from resolveAddress or updateServerAddress) is
    // consulted, not the "a:" lists.
    String cached = addressCache.get(host.toLowerCase(Locale.ROOT));
    // For example a cached "h1:5061" whose host is an IPv4 literal gives 1.
    if (cached != null && isIpAddress(getHostPart(cached))) return getHostPart(cached).indexOf(':') >= 0 ? 2 : 1;
    return current;
  }

  public void markUnreachable(String host) {
    // Added once; a host already in the list is not repeated.
    if (host != null && !unreachableHosts.contains("," + host + ",")) unreachableHosts += host + ",";
  }
  /** Another address of the server after this one failed; "" when there is none. */
  public String alternativeAddress(String host) {
    // Only a host already marked unreachable gets an alternative.
    if (host == null || !unreachableHosts.contains("," + host + ",")) return "";
    for (Map.Entry<String, String> e : addressCache.entrySet()) {
      String[] list = e.getValue().split(",");
      int at = java.util.Arrays.asList(list).indexOf(host);
      // Considers the "a:" lists that hold the host or that belong to the host's own name.
      if (!e.getKey().startsWith("a:") || (at < 0 && !e.getKey().equals("a:" + host.toLowerCase(Locale.ROOT)))) {
        continue;
      }
      // Walks the list round from the entry after the host; when the list belongs to the name (at
      // -1) the walk starts at index 0. For "h1,h2,h3" with h2 and h3 marked, i 1 reaches h3 and i
      // 2 reaches (1+2)%3 = 0, giving h1.
      for (int i = 1; i <= list.length; i++) {
        String h = list[(at + i) % list.length];
        if (h.length() > 0 && !h.equals(host) && !unreachableHosts.contains("," + h + ",")) {
          return h;
        }
      }
    }
    // Every other address is marked, or none is cached.
    return "";
  }
  public boolean isKnownAddress(String hostPort) { return knownAddresses.contains("," + hostPort + ","); }
  public boolean shortConnectTimeout() { return false; }
  /**
   * The server domain only when it is a name, not an IP literal.
   */
  public String domainForPort(int port) { return serverDomain.length() > 0 && !isIpAddress(serverDomain) ? serverDomain : ""; }
  /**
   * A setting of 0 or below gives 65536.
   */
  public int receiveBufferSize() { return receiveBuffer > 0 ? receiveBuffer : 65536; }
  public int sendBufferSize() { return sendBuffer > 0 ? sendBuffer : 65536; }

  // ---- network and power state ----

  public int networkErrors = 0;
  public boolean isRegistered() { return registered; }
  public boolean isInCall() { return activeCalls > 0; }
  public boolean isLowPower() { return false; }
  public boolean canKeepAlive() { return true; }
  public boolean hasVpn() { return false; }
  /** 2: a wired or wireless LAN, which is all a desktop has. */
  public int networkType() { return 2; }
  /**
   * Counts and logs each network error; nothing else changes.
   */
  public void networkError() { networkErrors++; log(6, "EVENT,network error " + intToStr(networkErrors)); }
  public void setPowerState(String mode) { log(9, "EVENT,power " + mode); }
  public void setLowPower(String mode) { setPowerState(mode); }
  public void setKeepAlivePower(String mode) { setPowerState(mode); }
  public void setNormalPower(String mode) { setPowerState(mode); }
  /** The link is up while the signalling connection is. */
  public boolean isLinked() { return online; }
  /**
   * 1 active, 2 sleep, 3 idle, as the three helpers below set it.
   */
  public void setLinkState(int state, String label) { linkState = state; log(9, "EVENT,link state " + label); }
  public void enterActiveMode(String label) { setLinkState(1, label); }
  public void enterSleepMode(String label) { setLinkState(2, label); }
  public void enterIdleMode(String label) { setLinkState(3, label); }
  /**
   * 0 when there is no tunnel sender or it has no item list yet.
   */
  public int getQueueSize() { return tunnelSender == null || tunnelSender.pendingItems == null ? 0 : tunnelSender.pendingItems.size(); }

  // ---- notifications ----

  /** The applet hands notifications to its page; the standalone program writes them to standard output. */
  public void jsSend(String msg) {
    // PrintStream methods lock the stream itself, so holding that lock keeps this line and its
    // flush together; the flush lets a reader on a pipe see the line at once.
    synchronized (System.out) {
      System.out.println(msg);
      System.out.flush();
    }
  }

  public void sendNotification(String msg) {
    // Goes through the jsSender queue only while that thread is alive; otherwise, after shutdown
    // for example, the message is printed at once.
    if (jsSender != null && jsSender.isAlive()) jsSender.enqueue(msg);
    else jsSend(msg);
  }

  public void notifyError(String msg, String detail) {
    // Logged at level 2 and notified as "msg,detail".
    log(2, msg + " " + detail);
    sendNotification(msg + "," + detail);
  }

  /** Hidden strings stay hidden: nothing is decoded here. */
  public String decrypt(String s) { return ""; }

  // ---- HTTP ----

  /** GET, or POST of the given body; the answer's text, "" on failure. */
  public String httpRequest(String url, String post) {
    try {
      HttpURLConnection c = (HttpURLConnection) toUrl(url).openConnection();
      // 6 s to connect and 14 s to read; past those the request counts as failed.
      c.setConnectTimeout(6000);
      c.setReadTimeout(14000);
      // A POST only for a non-empty body; otherwise a GET.
      if (post != null && post.length() > 0) {
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(toBytes(post)); }
      }
      // At status 400 or above the error body is read, so the server's error text comes back
      // instead of an exception; with no body the answer is "".
      InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in == null) return "";
      // decode cuts the huge length to what was read; the text is trimmed.
      try (InputStream i = in) { return decode(i.readAllBytes(), 0, Integer.MAX_VALUE).trim(); }
    } catch (Throwable e) { logException(3, "httpRequest " + url, e); }
    // Callers can't tell a failure from an empty answer: both give "".
    return "";
  }

  /** Asks the server's API (the apiUrl setting) with the query. */
  public String apiRequest(String query) {
    if (apiUrl.length() < 1) return "";
    // Uses "?" or "&" depending on whether the URL already has a query; the query is passed on as
    // given.
    return httpRequest(apiUrl + (apiUrl.indexOf('?') < 0 ? "?" : "&") + query, "");
  }

  public void checkGeo(boolean force) {
    // Asks once: a stored answer is reused unless force is set, and an empty answer leaves the
    // next call free to ask again.
    if (geoUrl.length() < 1 || (geoAnswer.length() > 0 && !force)) return;
    geoAnswer = httpRequest(geoUrl, "");
    log(5, "EVENT,geo: " + geoAnswer);
    sendNotification("GEO," + geoAnswer);
  }

  /** Fetches the server's certificate (PEM or DER) from certUrl into the trust store TlsThread uses. */
  public void downloadTlsCert(boolean force) {
    try {
      if (certUrl.length() < 1) return;
      java.security.cert.Certificate cert;
      try (InputStream in = toUrl(certUrl).openStream()) {
        // generateCertificate reads one X.509 certificate, PEM or DER.
        cert = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
      java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
      // Without a trust store setting the store is workingDir/truststore.p12.
      String file = trustStoreFile.length() > 0 ? trustStoreFile : workingDir + File.separator + "truststore.p12";
      if (fileExists(file)) {
        try (InputStream in = new java.io.FileInputStream(file)) { ks.load(in, trustStorePassword.toCharArray()); }
      } else ks.load(null, null);
      // The alias numbers entries by the store's size, so each call adds one: a store with 2
      // entries gets "server2".
      ks.setCertificateEntry("server" + intToStr(ks.size()), cert);
      try (OutputStream o = new FileOutputStream(file)) { ks.store(o, trustStorePassword.toCharArray()); }
      // The setting now names the file, so later setupHttps calls build from it.
      trustStoreFile = file;
      // Cleared so that setupHttps builds a new context that holds the added certificate.
      httpsContext = null;
      setupHttps();
      log(5, "EVENT,tls certificate stored in " + file);
    } catch (Throwable e) { logException(2, "downloadTlsCert", e); }
  }

  // ---- licence ----

  /** Asks the licence server; anything but its acceptance is a refusal, logged, notified and shown. */
  public void checkLicense(String key) {
    String answer = "";
    if (licenseServerUrl.length() > 0)
      answer = httpRequest(licenseServerUrl + (licenseServerUrl.indexOf('?') < 0 ? "?" : "&") + "key=" + java.net.URLEncoder.encode(key == null ? "" : key, StandardCharsets.UTF_8), "");
    // Only an answer starting with LICENSE_VALID is acceptance; with no licence server set the
    // answer is "", which counts as a refusal.
    if (answer.startsWith("LICENSE_VALID")) {
      licenseState = "valid";
      log(2, "EVENT,licence accepted");
      return;
    }
    licenseState = answer.length() > 0 ? answer : "no answer from the licence server";
    log(1, "ERROR,licence refused: " + licenseState);
    sendNotification("LICENSE,REFUSED," + licenseState);
    // The error dialog is left to an MAsyncTask of the error-display kind.
    new MAsyncTask(this, MAsyncTask.TASK_LCC_ERR_DISPLAY);
  }

  public void handleLicenseKeyInput(String key) {
    // Null becomes ""; the key is trimmed and kept in the licenseKey setting before it is checked.
    licenseKey = key == null ? "" : key.trim();
    checkLicense(licenseKey);
  }

  /** Shows the refusal with a field for a licence key; a key confirmed there is checked again. */
  public void displayLccError() {
    log(1, "ERROR,licence check failed: " + licenseState);
    try {
      javax.swing.JTextField key = new javax.swing.JTextField(licenseKey, 24);
      // A modal dialog, so the calling thread waits for the answer; without a display it throws
      // and the catch logs it.
      int r = javax.swing.JOptionPane.showConfirmDialog(null, new Object[] {"Licence check failed: " + licenseState, "Licence key", key}, getAppTitle(),
          javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.ERROR_MESSAGE);
      if (r == javax.swing.JOptionPane.OK_OPTION && key.getText().trim().length() > 0) {
        // A confirmed key is checked on an MAsyncTask, not here.
        new MAsyncTask(this, MAsyncTask.TASK_USER_LICENSE_KEY_INPUT, key.getText());
      }
    } catch (Throwable e) { logException(4, "displayLccError", e); }
  }

  // ---- start-up tasks ----

  /** Second start-up stage: the chat window's recipients and the API server's notification. */
  public void commonInit2() {
    if (chatFrame != null) {
      // contacts is a comma list; blank entries are skipped and names trimmed.
      for (String c : contacts.split(",")) if (c.trim().length() > 0) chatFrame.recipients.addItem(c.trim());
      if (chatTo.length() > 0) chatFrame.recipients.setSelectedItem(chatTo);
    }
    // "STATUS,STARTED,user" tells listeners the start-up is done.
    sendNotification("STATUS,STARTED," + username);
  }

  // ---- DNS ----

  Attributes dnsQuery(String name, String type) throws Exception {
    Hashtable<String, String> env = new Hashtable<String, String>();
    // Uses the JNDI DNS provider, which asks the servers directly rather than the system resolver.
    env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
    // With no DNS server set, "dns:" lets the provider use the system's configured servers.
    env.put("java.naming.provider.url", dnsServer.length() > 0 ? "dns://" + dnsServer : "dns:");
    // 2 s for the first try and 2 retries.
    env.put("com.sun.jndi.dns.timeout.initial", "2000");
    env.put("com.sun.jndi.dns.timeout.retries", "2");
    // A new context for every query.
    return new InitialDirContext(env).getAttributes(name, new String[] {type});
  }

  String dnsValues(String name, String type) throws Exception {
    // get gives null when the name has no records of the type, and the loop then yields "".
    Attribute a = dnsQuery(name, type).get(type);
    StringBuilder sb = new StringBuilder();
    // Each record is trimmed and joined with commas; an SRV record reads "priority weight port
    // target".
    for (int i = 0; a != null && i < a.size(); i++) sb.append(sb.length() > 0 ? "," : "").append(a.get(i).toString().trim());
    return sb.toString();
  }

  /** host:port list of the SRV records, lowest priority first (a name without "_" gets _sip._tcp.). */
  public String lookupSrv(String domain, boolean forced, int p) {
    String key = "srv:" + domain.toLowerCase(Locale.ROOT);
    // An unforced call returns what is cached, even an empty list.
    if (!forced && addressCache.containsKey(key)) return addressCache.get(key);
    try {
      // A name already starting with "_" is used as given.
      String name = domain.startsWith("_") ? domain : "_sip._tcp." + domain;
      List<String[]> recs = new ArrayList<String[]>();
      // Records with fewer than four fields are dropped.
      for (String r : dnsValues(name, "SRV").split(",")) if (r.split(" ").length >= 4) recs.add(r.split(" "));
      // Only priority orders the list; List.sort is stable, so equal priorities keep the DNS
      // order.
      recs.sort(new java.util.Comparator<String[]>() {
        public int compare(String[] x, String[] y) { return Integer.compare(parseInt(x[0], 0), parseInt(y[0], 0)); }
      });
      StringBuilder sb = new StringBuilder();
      for (String[] r : recs) {
        // The target's trailing dot is cut: "10 5 5061 h." gives "h:5061".
        String host = r[3].endsWith(".") ? r[3].substring(0, r[3].length() - 1) : r[3];
        sb.append(sb.length() > 0 ? "," : "").append(formatAddress(host, parseInt(r[2], 0)));
      }
      // An empty result is cached too; a failed query is not.
      addressCache.put(key, sb.toString());
      return sb.toString();
    } catch (Throwable e) { logException(4, "lookupSrv " + domain, e); }
    return "";
  }

  /** The addresses of the name, comma separated: from the DNS server setting, else the system's resolver. */
  public String lookupA(String domain, boolean forced, int p) {
    // A DNS server setting sends the lookup to lookupAAlt, which shares the same cache key.
    if (dnsServer.length() > 0) return lookupAAlt(domain, forced, p);
    String key = "a:" + domain.toLowerCase(Locale.ROOT);
    if (!forced && addressCache.containsKey(key)) return addressCache.get(key);
    try {
      StringBuilder sb = new StringBuilder();
      // The system resolver may give IPv6 addresses as well as IPv4.
      for (InetAddress a : InetAddress.getAllByName(domain)) sb.append(sb.length() > 0 ? "," : "").append(a.getHostAddress());
      addressCache.put(key, sb.toString());
      return sb.toString();
    } catch (Throwable e) { logException(4, "lookupA " + domain, e); }
    return "";
  }

  /** A records asked of the DNS server directly. */
  public String lookupAAlt(String domain, boolean forced, int p) {
    String key = "a:" + domain.toLowerCase(Locale.ROOT);
    if (!forced && addressCache.containsKey(key)) return addressCache.get(key);
    try {
      // Asks for A records only, so IPv4 addresses alone.
      String r = dnsValues(domain, "A");
      addressCache.put(key, r);
      return r;
    } catch (Throwable e) { logException(4, "lookupAAlt " + domain, e); }
    return "";
  }

  /** 2 SRV, 3 NAPTR, 1 A. */
  public int toLookupType(String name) {
    if (name == null) return 1;
    if (name.equalsIgnoreCase("srv")) return 2;
    if (name.equalsIgnoreCase("naptr")) return 3;
    // Any other name, null included, is A.
    return 1;
  }

  /** The first address (host:port for SRV, ip:port for A with a port) of the name, stored in the cache when asked. */
  public String resolveAddress(String domain, int port, int type, boolean store) {
    // Both lookups are forced, bypassing the cache, and only the first entry is used; NAPTR (3) is
    // treated as an A lookup here.
    String r = type == 2 ? firstToken(lookupSrv(domain, true, port), ",", true) : firstToken(lookupA(domain, true, port), ",", true);
    // A records gain the port: "ip1,ip2" with 5061 gives "ip1:5061"; SRV entries already carry
    // theirs.
    if (r.length() > 0 && type != 2 && port > 0) r = formatAddress(r, port);
    // Stored under the bare lower-case name, the key addressFamily and getCachedAddress read.
    if (store && r.length() > 0) addressCache.put(domain.toLowerCase(Locale.ROOT), r);
    return r;
  }

  public String getCachedAddress(String domain, boolean any) {
    // Only the bare-name entry is read; "" when none.
    String r = addressCache.get(domain.toLowerCase(Locale.ROOT));
    return r == null ? "" : r;
  }

  /**
   * Null, one-char text and "-" are not addresses.
   */
  public boolean isValidAddress(String s) { return s != null && s.length() > 1 && !s.equals("-"); }

  public boolean isServerDomain(String d) {
    // Either the domain or the address setting matches, case aside.
    return d != null && (d.equalsIgnoreCase(serverDomain) || d.equalsIgnoreCase(serverAddress));
  }

  /** The server's name now stands for addr: the account connects there. */
  public void updateServerAddress(String domain, String addr, boolean store) {
    // Names other than the server's own are left alone.
    if (!isServerDomain(domain)) return;
    account.serveraddr = getHostPart(addr);
    // An address without a port keeps the account's current port: "h:5062" sets both, "h" only the
    // host.
    account.serverport = getPortPart(addr, account.serverport);
    if (store) addressCache.put(domain.toLowerCase(Locale.ROOT), addr);
  }

  public void onServerAddressChange() {
    // Reset to "," so hosts marked against the old address start unmarked and the comma form
    // holds.
    unreachableHosts = ",";
    log(2, "EVENT,server address now " + formatAddress(account.serveraddr, account.serverport));
    sendNotification("STATUS,SERVERCHANGE," + formatAddress(account.serveraddr, account.serverport));
  }

  /** The local address this machine uses towards the googleHost setting (nothing is sent). */
  public String getLocalAddressFromGoogle() {
    if (googleHost.length() < 1) return "";
    // Connecting a UDP socket sends no packet; it only makes the system choose a route and so a
    // local address.
    try (DatagramSocket s = new DatagramSocket()) {
      // A googleHost setting without a port uses 53.
      s.connect(new InetSocketAddress(getHostPart(googleHost), getPortPart(googleHost, 53)));
      return s.getLocalAddress().getHostAddress();
    } catch (Throwable e) { logException(4, "getLocalAddressFromGoogle", e); }
    return "";
  }

  // ---- framed transports: handshake and payload coding ----

  static final int HANDSHAKE_LENGTH = 16;

  /** key, 0x01 0x02, type 1, twelve random bytes of which the last is the sum of the others. */
  public int buildHandshake(byte[] buf, byte key, boolean a, boolean b, boolean c) {
    // Byte 0 carries the key, then the fixed markers 1 and 2 and the type 1.
    buf[0] = key;
    buf[1] = 1;
    buf[2] = 2;
    buf[3] = 1;
    int sum = 0;
    // Bytes 4..14 are random printable values 32..126.
    for (int i = 4; i < HANDSHAKE_LENGTH - 1; i++) buf[i] = (byte) randomInt(32, 126);
    for (int i = 0; i < HANDSHAKE_LENGTH - 1; i++) sum += buf[i];
    // The check byte is the sum of bytes 0..14 cut to 8 bits: a sum of 1290 stores 1290 - 5*256 =
    // 10.
    buf[HANDSHAKE_LENGTH - 1] = (byte) sum;
    return HANDSHAKE_LENGTH;
  }

  /** 0 for anything but a handshake, else its type (3: the key is shifted by keyShift). */
  public int handshakeType(byte[] buf, int len) {
    // Exactly 16 bytes, markers 1 and 2 and type 1 or 3; the key byte is not tested.
    if (buf == null || len != HANDSHAKE_LENGTH || buf[1] != 1 || buf[2] != 2 || (buf[3] != 1 && buf[3] != 3)) return 0;
    int sum = 0;
    for (int i = 0; i < HANDSHAKE_LENGTH - 1; i++) sum += buf[i];
    // Both sides are compared as bytes, so the wrapped sum built by buildHandshake matches.
    return (byte) sum == buf[HANDSHAKE_LENGTH - 1] ? buf[3] : 0;
  }

  static final byte PAYLOAD_MARK = 1;

  /** Writes 0x01, the length (2 bytes), the payload and a check byte; returns the bytes written. */
  public int encodePayload(byte[] dst, int off, byte[] src, int len, boolean flag) {
    // dst needs len + 4 bytes from off.
    dst[off] = PAYLOAD_MARK;
    // The length is two bytes, high first, so a payload must fit in 16 bits.
    dst[off + 1] = (byte) (len >> 8);
    dst[off + 2] = (byte) len;
    int sum = 0;
    for (int i = 0; i < len; i++) {
      dst[off + 3 + i] = src[i];
      sum += src[i];
    }
    // For {1,2,3} the frame is 01 00 03 01 02 03 06 and 7 is returned.
    dst[off + 3 + len] = (byte) sum;
    return len + 4;
  }

  /**
   * Appends src to dst at dstLen and returns the new length: an encoded payload is unpacked (and
   * a damaged one gives -1); anything else, such as a raw chunk of frames, is copied as it is.
   */
  public int decodeInto(byte[] dst, int dstLen, byte[] src, int srcLen) {
    // A frame is recognised only when its length field equals srcLen - 4; raw data that starts
    // with 1 but has another length passes through unchanged.
    if (srcLen >= 4 && src[0] == PAYLOAD_MARK) {
      int len = ((src[1] & 0xFF) << 8) | (src[2] & 0xFF);
      if (len == srcLen - 4) {
        int sum = 0;
        for (int i = 0; i < len; i++) sum += src[3 + i];
        // A checksum mismatch gives -1 and copies nothing.
        if ((byte) sum != src[3 + len]) {
          log(3, "WARNING,damaged frame of " + intToStr(len) + " bytes rejected");
          return -1;
        }
        System.arraycopy(src, 3, dst, dstLen, len);
        return dstLen + len;
      }
    }
    // A negative length gives -1 instead of an arraycopy exception.
    if (srcLen < 0) return -1;
    // dst must have room for srcLen more bytes after dstLen.
    System.arraycopy(src, 0, dst, dstLen, srcLen);
    return dstLen + srcLen;
  }

  // ---- proxies and authorization ----

  public String proxyHost(String fallback, String dest) { return defaultProxyHost.length() > 0 ? defaultProxyHost : fallback; }
  /**
   * The defaultProxyPort setting wins when above 0.
   */
  public int proxyPortOf(int fallback, String dest) { return defaultProxyPort > 0 ? defaultProxyPort : fallback; }
  /** With the proxyAuthUi setting and a display, a dialog asks for the proxy's credentials once TlsThread sets asyncneedproxyauthui to 1. */
  public boolean canAskProxyAuth() {
    // No dialog without the setting or without a display.
    if (proxyAuthUi < 1 || java.awt.GraphicsEnvironment.isHeadless()) return false;
    Thread t = new Thread("proxyauthui") {
      public void run() { askProxyAuth(); }
    };
    // A daemon thread, so a dialog still open does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
    // True as soon as the dialog thread starts; the answer comes later through
    // asyncneedproxyauthui.
    return true;
  }

  /** Sets asyncneedproxyauthui to 3 with the credentials given, 4 when cancelled, 0 on failure. */
  void askProxyAuth() {
    // Waits at most 50 times 100 ms, 5 s, for the request, then shows the dialog anyway.
    for (int i = 0; i < 50 && account.asyncneedproxyauthui != 1; i++) sleep(100);
    try {
      javax.swing.JTextField user = new javax.swing.JTextField(proxyUsername);
      javax.swing.JPasswordField pass = new javax.swing.JPasswordField();
      int r = javax.swing.JOptionPane.showConfirmDialog(null, new Object[] {"Proxy user", user, "Password", pass}, getAppTitle() + " proxy",
          javax.swing.JOptionPane.OK_CANCEL_OPTION);
      if (r == javax.swing.JOptionPane.OK_OPTION) {
        proxyUsername = user.getText();
        proxyPassword = new String(pass.getPassword());
        // 3 means credentials are ready, even an empty user name; the dialog's other outcomes give
        // 4.
        account.asyncneedproxyauthui = 3;
      } else account.asyncneedproxyauthui = 4;
    } catch (Throwable e) {
      logException(3, "proxy credentials", e);
      // 0 when the dialog could not be shown.
      account.asyncneedproxyauthui = 0;
    }
  }

  static String headerFor(String challenge) {
    // A WWW-Authenticate line, case aside, is answered with Authorization; any other, such as
    // Proxy-Authenticate, with Proxy-Authorization.
    return challenge.trim().toLowerCase(Locale.ROOT).startsWith("www-authenticate") ? "Authorization: " : "Proxy-Authorization: ";
  }

  public String basicAuthorization(String challenge, String user, String pass) {
    if (user == null || user.length() < 1) return "";
    // "user:pass" is Base64-encoded after "Basic "; an empty user gives "".
    return headerFor(challenge) + "Basic " + Base64Util.encode(user + ":" + pass);
  }

  /** A value of the challenge line, quoted or not ("" when absent). */
  public String challengeValue(String challenge, String name) {
    // The leading blank lets a name at the very start match the [\s,] guard, and the guard keeps
    // "nonce" from matching inside "cnonce". For Digest realm="r", nonce=abc, realm gives r and
    // nonce gives abc; the name goes into the pattern as given.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[\\s,]" + name + "=(\"([^\"]*)\"|([^,\\s]*))").matcher(" " + challenge);
    return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : "";
  }

  static String md5(String s) throws Exception {
    StringBuilder sb = new StringBuilder();
    // 32 lower-case hex digits.
    for (byte b : MessageDigest.getInstance("MD5").digest(toBytes(s))) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  /** RFC 2617 digest answer to the challenge line ("" on failure); qop auth is used when offered. */
  public String digestAuthorization(String challenge, String uri, String method, String user, String pass) {
    try {
      String realm = challengeValue(challenge, "realm"), nonce = challengeValue(challenge, "nonce");
      String opaque = challengeValue(challenge, "opaque"), qop = challengeValue(challenge, "qop");
      // No nonce or no user gives "".
      if (nonce.length() < 1 || user == null || user.length() < 1) return "";
      // HA1 is MD5 of user:realm:password and HA2 of method:uri.
      String ha1 = md5(user + ":" + realm + ":" + pass), ha2 = md5(method + ":" + uri);
      String h = headerFor(challenge) + "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
      // Any qop containing "auth", such as "auth,auth-int", gets the auth form.
      if (qop.toLowerCase(Locale.ROOT).contains("auth")) {
        // The client nonce is up to 8 hex digits from 32 random bits; the count stays 00000001.
        String cnonce = Long.toHexString(random.nextLong() & 0xffffffffL);
        h += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\"" + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
      } else h += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
      // The opaque value is echoed only when the challenge had one.
      if (opaque.length() > 0) h += ", opaque=\"" + opaque + "\"";
      return h + ", algorithm=MD5";
    } catch (Throwable e) { logException(3, "digestAuthorization", e); }
    return "";
  }

  // ---- look ----

  public void applyStyle(JComponent c) {
    // Platform type 9 keeps the component's own font.
    if (platformType != 9) c.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
  }

  /** #rrggbb, rrggbb, r,g,b or a colour name such as red; the fallback otherwise. */
  public java.awt.Color parseColor(String spec, java.awt.Color fallback) {
    try {
      String s = spec.trim();
      // The r,g,b form needs three parts; a missing part or a value outside 0..255 throws and
      // gives the fallback.
      if (s.indexOf(',') > 0) {
        String[] p = s.split(",");
        return new java.awt.Color(parseInt(p[0], 0), parseInt(p[1], 0), parseInt(p[2], 0));
      }
      // "#ff8000" and "ff8000" both read as hex RGB.
      if (s.matches("#?[0-9a-fA-F]{6}")) return new java.awt.Color(Integer.parseInt(s.replace("#", ""), 16));
      // Names are lower-cased and looked up as Color's public fields, so "RED" gives Color.red; an
      // unknown name gives the fallback.
      Field f = java.awt.Color.class.getField(s.toLowerCase(Locale.ROOT));
      return (java.awt.Color) f.get(null);
    } catch (Throwable e) { return fallback; }
  }

  public String getAppTitle() { return appTitle; }

  // ---- video ----

  static final String[] VIDEO_CODECS = {"H264", "H265", "VP8", "VP9", "H263", "H261", "THEORA", "MPEG4", "MPEG2"};
  /**
   * Index-aligned with VIDEO_CODECS: entry i of each array belongs to the same codec, so the three
   * must keep one order.
   */
  static final int[] VIDEO_TYPES = {-1020, -1029, -1025, -1028, -1022, -1023, -1024, -1021, -1027};
  static final int[] VIDEO_PAYLOADS = {96, 100, 97, 98, 34, 31, 101, 102, 32};

  int videoCodecIndex(String codecs) {
    // Only the first name of the list counts, trimmed and upper-cased.
    String first = firstToken(codecs == null ? "" : codecs.trim(), ",", true).trim().toUpperCase(Locale.ROOT);
    for (int i = 0; i < VIDEO_CODECS.length; i++) if (VIDEO_CODECS[i].equals(first)) return i;
    // An unknown name falls back to index 0, H264; "vp8,h264" gives index 2, so payload 97 and
    // type -1025.
    return 0;
  }
  /** The RTP payload number: the one the call's SDP gave for the codec, else its usual number. */
  public int getVideoCodecId(String codecs) {
    int i = videoCodecIndex(codecs);
    // A payload number the call's SDP gave for the codec wins over the usual one.
    if (videoEndpoint != null && videoEndpoint.mediaInfo != null) {
      int pt = videoEndpoint.mediaInfo.payloadFor(VIDEO_CODECS[i]);
      if (pt >= 0) return pt;
    }
    return VIDEO_PAYLOADS[i];
  }
  public int getVideoCodecType(String codecs) { return VIDEO_TYPES[videoCodecIndex(codecs)]; }
  public String getCodecName(int type) {
    // The reverse of getVideoCodecType, giving the lower-case name or "unknown".
    for (int i = 0; i < VIDEO_TYPES.length; i++) if (VIDEO_TYPES[i] == type) return VIDEO_CODECS[i].toLowerCase(Locale.ROOT);
    return "unknown";
  }
  /**
   * The videoQuality setting, for every endpoint and codec.
   */
  public int getVideoQuality(CallHandler2 ep, int codec) { return videoQuality; }
  /** The fmtp line the call's SDP gave for the payload ("" without one). */
  public String getFmtp(CallHandler2 ep, int codec) {
    // "" without an endpoint, without SDP or without an fmtp line for the payload.
    return ep == null || ep.mediaInfo == null ? "" : ep.mediaInfo.fmtp(codec);
  }
  /**
   * Semicolons become commas so challengeValue can split the fmtp: "a=1;packetization-mode=1"
   * gives "1" for packetization-mode.
   */
  public String fmtpValue(CallHandler2 ep, int codec, String name) { return challengeValue(getFmtp(ep, codec).replace(';', ','), name); }
  public String getProfileLevelId(CallHandler2 ep, int codec, boolean local) { return fmtpValue(ep, codec, "profile-level-id"); }
  public String getPacketizationMode(CallHandler2 ep, int codec) { return fmtpValue(ep, codec, "packetization-mode"); }
  /**
   * 0 when no max-fr value is given.
   */
  public int getMaxVideoFps(CallHandler2 ep, int codec) { return parseInt(fmtpValue(ep, codec, "max-fr"), 0); }
  /** kbit/s from the video b=AS line of the call's SDP, 0 for none. */
  public int getMaxVideoBandwidth(CallHandler2 ep, int codec) { return ep == null || ep.mediaInfo == null ? 0 : ep.mediaInfo.videoBandwidth; }

  /** Reads an H.264 profile-level-id (6 hex digits) into parsedProfile, parsedPixelFormat, parsedLevel and parsedLevelExtra. */
  public boolean parseProfileLevelId(String plid) {
    // Exactly six hex digits; anything else gives false and leaves the parsed fields as they were.
    if (plid == null || !plid.trim().matches("[0-9a-fA-F]{6}")) return false;
    int v = Integer.parseInt(plid.trim(), 16);
    // "42e01f" splits into profile 0x42, constraints 0xE0 and level 0x1F, which is 31.
    int profileIdc = v >> 16, constraints = (v >> 8) & 0xFF, levelIdc = v & 0xFF;
    switch (profileIdc) {
      case 0x42: parsedProfile = "baseline"; break;
      case 0x4D: parsedProfile = "main"; break;
      case 0x58: parsedProfile = "extended"; break;
      case 0x64: parsedProfile = "high"; break;
      case 0x6E: parsedProfile = "high10"; break;
      case 0x7A: parsedProfile = "high422"; break;
      case 0xF4: parsedProfile = "high444"; break;
      // An unknown profile gives false after no field was changed.
      default: return false;
    }
    // 4:2:2 and 4:4:4 profiles and 10-bit high have their own formats; the rest use yuv420p.
    parsedPixelFormat = profileIdc == 0x7A ? "yuv422p" : profileIdc == 0xF4 ? "yuv444p" : profileIdc == 0x6E ? "yuv420p10le" : "yuv420p";
    parsedLevelExtra = "";
    // Level 11 with constraint bit 0x10 on baseline is level 1b.
    if (levelIdc == 11 && (constraints & 0x10) != 0 && profileIdc == 0x42) {
      parsedLevel = "1b";
      parsedLevelExtra = "b";
    } else parsedLevel = (levelIdc / 10) + "." + (levelIdc % 10);
    // A whole level drops ".0": 30 gives "3".
    if (parsedLevel.endsWith(".0")) parsedLevel = parsedLevel.substring(0, parsedLevel.length() - 2);
    return true;
  }

  /** "play_selfcamera": writes the SDP file that ffplay reads for the video this side sends. */
  public boolean handleVideoRequest(CallHandler2 ep, int op, String arg, String cmd) {
    if (!cmd.equals("play_selfcamera")) return false;
    // The payload number is the one the SDP gave when there is a video endpoint, so the file
    // matches the stream.
    int pt = getVideoCodecId(videoSendCodecs);
    String codec = VIDEO_CODECS[videoCodecIndex(videoSendCodecs)];
    // An empty videoRemoteIp setting falls back to loopback.
    String ip = videoRemoteIp.length() > 0 ? videoRemoteIp : "127.0.0.1";
    // An SDP with one video line at videoSendPort, RTP/AVP and a 90000 Hz clock.
    String sdp = "v=0\r\no=- 0 0 IN IP4 " + ip + "\r\ns=" + getAppTitle() + "\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=video "
        + intToStr(videoSendPort) + " RTP/AVP " + intToStr(pt) + "\r\na=rtpmap:" + intToStr(pt) + " " + codec + "/90000\r\n";
    // Overwrites workingDir + sdpFileName each time.
    return writeTextFile(sdp, workingDir + dirSeparator + sdpFileName, false);
  }

  /** The ffmpeg (or ffplay) program: the ffmpegPath setting (ffplay beside it), else from PATH; "" when absent. */
  public String getFfmpegPath(boolean ffmpeg, boolean quiet) {
    // Windows names end in ".exe".
    String name = (ffmpeg ? "ffmpeg" : "ffplay") + (isWindows() ? ".exe" : "");
    if (ffmpegPath.length() > 0) {
      File f = new File(ffmpegPath);
      // The setting names the ffmpeg program itself; ffplay is looked for in the same folder.
      String p = ffmpeg ? f.getPath() : new File(f.getAbsoluteFile().getParentFile(), name).getPath();
      // With the setting given, PATH is not searched even when the file isn't executable.
      if (new File(p).canExecute()) return p;
    } else {
      // Otherwise each PATH folder in turn; the first executable match wins.
      for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
        File f = new File(dir, name);
        if (f.canExecute()) return f.getPath();
      }
    }
    log(2, "ERROR," + name + " not found");
    // Every miss is logged and notified as "VIDEO,ERROR,no name".
    sendNotification("VIDEO,ERROR,no " + name);
    return "";
  }

  public boolean isProcessAlive(Process p) { return p != null && p.isAlive(); }

  public void killProcess(Process p) {
    try {
      // Null processes are passed over, so callers may pass fields that were never started.
      if (p == null) return;
      p.destroyForcibly();
      // Waits up to 2 s for the process to end.
      p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS);
    } catch (Throwable e) { logException(4, "killProcess", e); }
  }

  /** Ends the processes of that name which this program started, and no others. */
  public void killProcessesByName(String name) {
    // descendants covers children and their children, so only processes started from this JVM are
    // seen.
    for (java.util.Iterator<ProcessHandle> i = ProcessHandle.current().descendants().iterator(); i.hasNext();) {
      ProcessHandle h = i.next();
      // A process whose command can't be read gives "" and so never matches.
      String c = h.info().command().orElse("");
      // Matches "/name", "\name.exe" or the bare name: "ffplay" matches ".../bin/ffplay" and
      // "...\ffplay.exe".
      if (c.endsWith("/" + name) || c.endsWith("\\" + name + ".exe") || c.equals(name)) {
        h.destroyForcibly();
      }
    }
  }

  public String getFfplayTypeName(int kind) {
    // 5 preview, 6 audio preview, 2 remote; any other kind is "unknown".
    return kind == 5 ? "preview" : kind == 6 ? "audiopreview" : kind == 2 ? "remote" : "unknown";
  }

  /** The video devices ffmpeg reports, one a line (CRLF). */
  public String listVideoDevices(int mode, boolean quiet) {
    String ff = getFfmpegPath(true, true);
    // Nothing is listed without an ffmpeg program.
    if (ff.length() < 1) return "";
    StringBuilder sb = new StringBuilder();
    try {
      // Windows asks DirectShow for its devices; other systems use -sources with avfoundation on
      // macOS, else v4l2.
      String[] cmd = isWindows() ? new String[] {ff, "-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy"}
          : new String[] {ff, "-hide_banner", "-sources", isMac() ? "avfoundation" : "v4l2"};
      // Merging standard error matters since the device list may be printed there, as DirectShow's
      // is.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      // All output is read before waitFor, so the process can't stall on a full pipe.
      for (String line : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
        // Matches lines naming a device in quotes followed by "(video)".
        java.util.regex.Matcher dshow = java.util.regex.Pattern.compile("\"([^\"]+)\" \\(video\\)").matcher(line);
        // Matches -sources lines of the form "* name [description]" or "  name [description]".
        java.util.regex.Matcher src = java.util.regex.Pattern.compile("^[ *] +(\\S+) \\[(.*)\\]").matcher(line);
        if (dshow.find()) sb.append(dshow.group(1)).append("\r\n");
        else if (src.find()) sb.append(src.group(1)).append("\r\n");
      }
      // Waits at most 10 s for the process to exit.
      p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
    } catch (Throwable e) { logException(3, "listVideoDevices", e); }
    return sb.toString();
  }

  /** The webcams the native lister finds (webcamNames) and the devices ffmpeg reports (videoDevices). */
  public void loadVideoDevices() {
    try {
      webcamlister w = new webcamlister(this);
      // The native lister runs on its own thread and is waited on for at most 15 s.
      w.start();
      w.join(15000);
    } catch (Throwable e) { logException(3, "webcamlister", e); }
    videoDevices = listVideoDevices(1, false);
    String webcams = String.join(",", webcamNames);
    log(5, "EVENT,video devices: " + replaceString(videoDevices, "\r\n", ",") + " webcams: " + webcams);
    // Sent as "VIDEODEVICES,devices|webcams", each part comma-separated.
    sendNotification("VIDEODEVICES," + replaceString(videoDevices, "\r\n", ",") + "|" + webcams);
  }

  // ---- audio devices ----

  /** The mixers javax.sound reports with what lines they have; returns their count. */
  public int getAudioConfig() {
    Mixer.Info[] infos = AudioSystem.getMixerInfo();
    int rec = 0, play = 0;
    for (Mixer.Info i : infos) {
      Mixer m = AudioSystem.getMixer(i);
      // In javax.sound a target line captures and a source line plays, so targets count as
      // recording.
      if (m.getTargetLineInfo().length > 0) rec++;
      if (m.getSourceLineInfo().length > 0) play++;
    }
    log(5, "EVENT,audio config: " + intToStr(infos.length) + " mixers, " + intToStr(rec) + " for recording, " + intToStr(play) + " for playback");
    // Sent as "AUDIOCFG,mixers,recording,playback".
    sendNotification("AUDIOCFG," + intToStr(infos.length) + "," + intToStr(rec) + "," + intToStr(play));
    return infos.length;
  }

  /** The mixers' names, comma separated. */
  public String refreshMixers() {
    StringBuilder sb = new StringBuilder();
    for (Mixer.Info i : AudioSystem.getMixerInfo()) sb.append(sb.length() > 0 ? "," : "").append(i.getName());
    // The names are also kept in mixerNames.
    mixerNames = sb.toString();
    return mixerNames;
  }

  public int getMixerInfo() {
    Mixer.Info[] infos = AudioSystem.getMixerInfo();
    for (Mixer.Info i : infos) log(5, "EVENT,mixer: " + i.getName() + " (" + i.getVendor() + ", " + i.getDescription() + ")");
    // The list goes out as "MIXERS,name1,name2".
    sendNotification("MIXERS," + refreshMixers());
    return infos.length;
  }

  // ---- stop ----

  /** Ends every thread this program started; the standalone program then exits. */
  public static void shutdown() {
    PhoneCore p = instance;
    try {
      // Components are stopped first so that they see their flags before their threads are
      // interrupted.
      if (p != null) p.stopAll();
    } catch (Throwable e) { logFatal("shutdown: " + e); }
    Thread self = Thread.currentThread();
    Thread[] list;
    // A copy taken under the list lock, as synchronizedList needs for iteration; threads that
    // register later are not ended.
    synchronized (threads) { list = threads.toArray(new Thread[0]); }
    // The calling thread is skipped: joining itself would only wait out the timeout.
    for (Thread t : list) if (t != self && t.isAlive()) t.interrupt();
    for (Thread t : list) {
      // Each thread gets up to 2 s after all have been interrupted, so the waits add up at most to
      // 2 s per thread.
      try { if (t != self) t.join(2000); } catch (Throwable e) { }
    }
    if (p != null) p.log(5, "EVENT,shutdown done");
    // The standalone program ends the process here.
    if (exitOnShutdown) System.exit(0);
  }

  void stopAll() {
    // exiting makes a second call return at once.
    if (exiting) return;
    exiting = true;
    closing = true;
    // Flags are set before anything is stopped so that loops testing them end.
    terminated = true;
    log(5, "EVENT,stopping");
    // Each stop has its own catch so that one failure does not skip the rest.
    try { if (callHandler != null) callHandler.stop(); } catch (Throwable e) { logException(4, "stop sip", e); }
    try { if (quarivia != null && quarivia.wpapi != null) quarivia.wpapi.close(); } catch (Throwable e) { logException(4, "stop api", e); }
    try { if (tunnelSender != null) tunnelSender.requestStop(); } catch (Throwable e) { }
    try { if (jsSender != null) jsSender.shutdown(); } catch (Throwable e) { }
    // killProcess passes over processes that were never started.
    for (Process pr : new Process[] {ffmpegProcess, previewProcess, audioPreviewProcess, remoteVideoProcess}) killProcess(pr);
    try { if (chatFrame != null) chatFrame.dispose(); } catch (Throwable e) { }
  }
}
