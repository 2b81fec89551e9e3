/*
 * Hosts the softphone inside an applet. init copies matching parameters into its public String
 * fields and starts a timer. AfterStart then builds the PhoneCore engine, call handling and chat
 * window, and launches the background tasks that finish start-up. The API_ methods forward calls,
 * hang-ups, stop and exit to CallHandler and PhoneCore once these exist. A ring tone thread
 * follows the volatile ringing flag that PlayRingToneInner sets and clears, while stop and destroy
 * only raise the engine's stop flag and halt the timer.
 */
package quarivia;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The softphone as an applet: its parameters are the settings, init() starts the timer whose
 * first tick runs AfterStart, and its API_ methods are what the local API and the tasks call.
 */
public class QuariVia extends Applet {
  public PhoneCore phone = null;
  public int inittimerdone = 0;
  public CallHandler callHandler = null;
  public WpApi wpapi = null;
  public String usr_username = "";
  public String color_background = "";
  public String color_label_background = "";
  public String color_label_foreground = "";
  public String color_edit_background = "";
  public String color_edit_foreground = "";
  public String color_buton_background = "";
  public String color_buton_foreground = "";
  /**
   * Insertion order is kept, so getParameter and the settings pass in AfterStart see parameters in
   * the order they were added.
   */
  public Map<String, String> parameters = new LinkedHashMap<String, String>();
  javax.swing.Timer timer = null;
  /**
   * Written by the caller of PlayRingToneInner and read by the ring thread's loop, hence volatile.
   */
  volatile boolean ringing = false;
  Thread ringThread = null;

  /**
   * Keys compare without case, and the first match in insertion order wins; an absent name gives
   * null.
   */
  public String getParameter(String name) {
    for (Map.Entry<String, String> e : parameters.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
    return null;
  }

  /** Reads the parameters into the applet's own settings and starts the start-up timer. */
  public void init() {
    for (Map.Entry<String, String> e : parameters.entrySet()) {
      for (Field f : QuariVia.class.getFields()) {
        // Only public String fields take part. A parameter named username sets usr_username
        // through the usr_ prefix match, and a failed set is skipped silently.
        if (f.getType() == String.class && (f.getName().equalsIgnoreCase(e.getKey()) || f.getName().equalsIgnoreCase("usr_" + e.getKey()))) {
          try { f.set(this, e.getValue()); } catch (Throwable ex) { }
        }
      }
    }
    timer = new javax.swing.Timer(300, new InitTimerListener(this));
    timer.start();
  }

  /** Once: the engine from the settings, the SIP side, the chat window and the start-up tasks. */
  public boolean AfterStart(boolean again) {
    // A second call returns false and does nothing, so start-up runs once.
    if (phone != null) return false;
    phone = new PhoneCore(this);
    String file = getParameter("settings");
    // Settings layer in order: the settings file, then every parameter on top of it, then remote
    // settings, and only after all of them applySettings.
    if (file != null) phone.loadFile(false, file);
    for (Map.Entry<String, String> e : parameters.entrySet()) phone.setSetting(e.getKey(), e.getValue());
    if (phone.remoteSettings.length() > 0) {
      FileDownloader d = new FileDownloader(phone, "", phone.remoteSettings, phone.remoteSettings, FileDownloader.MODE_LOAD);
      d.start();
      // Waits at most 30 seconds for the download; after that, start-up goes on with whatever
      // settings are loaded.
      try { d.join(30000); } catch (Throwable e) { phone.logException(3, "remote settings", e); }
    }
    phone.applySettings();
    phone.log(5, "EVENT,AfterStart");
    phone.jsSender = new JsSenderThread(phone);
    phone.jsSender.start();
    callHandler = new CallHandler(phone);
    phone.callHandler = callHandler;
    // A Connection and a TunnelSender are made only for transports 4 and 5.
    if (phone.transport == 4 || phone.transport == 5) {
      phone.connection = new Connection(phone);
      phone.tunnelSender = new TunnelSender(phone);
      phone.tunnelSender.start();
    }
    wpapi = new WpApi(this);
    try {
      ChatFrame c = new ChatFrame(phone, this);
      c.setTitle(phone.getAppTitle() + " chat");
      c.pack();
      c.setLocation(40, 300);
      c.setVisible(true);
      phone.chatFrame = c;
    } catch (Throwable e) { phone.logException(2, "chat window", e); }
    new MAsyncTask(phone, MAsyncTask.TASK_CHECK_LICENSE, phone.licenseKey);
    final MAsyncTask preInit = new MAsyncTask(phone, MAsyncTask.TASK_MAIN_LOGIC_PREINIT);
    // Runs on its own thread so the certificate step (up to 30 seconds) and the wait for the
    // pre-init task (up to 60 seconds) don't hold up AfterStart.
    new Thread("sipstart") {
      public void run() {
        PhoneCore.registerThread("sipstart");
        try {
          if (phone.certUrl.length() > 0) {
            new MAsyncTask(phone, MAsyncTask.TASK_TLS_CERT_DOWNLOAD).join(30000);
          } else {
            phone.setupHttps();
          }
          preInit.join(60000);
          // The SIP side starts only if the server became known and the engine was not terminated
          // meanwhile; otherwise this thread never starts callHandler.
          if (callHandler.serverKnown && !phone.terminated) {
            callHandler.start();
          }
        } catch (Throwable e) { phone.logException(2, "sip start", e); }
      }
    }.start();
    new MAsyncTask(phone, MAsyncTask.TASK_COMMON_INIT2);
    new MAsyncTask(phone, MAsyncTask.TASK_GET_AUDIO_CFG);
    new MAsyncTask(phone, MAsyncTask.TASK_GET_MIXER_INFO);
    if (phone.videoCalls) {
      new MAsyncTask(phone, MAsyncTask.TASK_CHECK_FFMPEG_BIN);
      new MAsyncTask(phone, MAsyncTask.TASK_GET_VIDEO_DEVICES);
    }
    new MAsyncTask(phone, MAsyncTask.TASK_DELAYED_STARTUP_TASKS);
    // apiMode 1 and 3 pick their own task regardless of apiPort. For other modes a server starts
    // only with a positive apiPort: TLS for mode 4, TCP otherwise.
    if (phone.apiMode == 1) {
      new MAsyncTask(phone, MAsyncTask.TASK_WPAPI_TCP_CLIENT);
    } else if (phone.apiMode == 3) {
      new MAsyncTask(phone, MAsyncTask.TASK_WPAPI_TCP_UDP);
    } else if (phone.apiPort > 0) {
      new MAsyncTask(phone, phone.apiMode == 4 ? MAsyncTask.TASK_WPAPI_TLS_SERVER : MAsyncTask.TASK_WPAPI_TCP_SERVER);
    }
    if (phone.googleHost.length() > 0) new MAsyncTask(phone, MAsyncTask.TASK_LOCAL_IP_FROM_GOOGLE);
    if (phone.geoUrl.length() > 0) new MAsyncTask(phone, MAsyncTask.TASK_CHECK_GEO);
    // The contacts are URL-encoded as UTF-8 so they form a single value after contacts=.
    if (phone.apiUrl.length() > 0) new MAsyncTask(phone, MAsyncTask.TASK_API_REQ, "contacts=" + java.net.URLEncoder.encode(phone.contacts, java.nio.charset.StandardCharsets.UTF_8));
    if (phone.proxyTest) {
      new Thread("proxytest") {
        public void run() { new ProxyTester(phone).testProxy(); }
      }.start();
    }
    phone.displayNameCheckPending = true;
    repaint();
    return true;
  }

  /** The display name goes into SIP headers: quotes and line breaks are taken out, and an empty one becomes the username. */
  public void checkdisplayname() {
    // Removes double quotes, CR, LF and angle brackets, then trims; for example "Ann" <x> becomes
    // Ann x.
    String d = phone.displayName.replaceAll("[\"\\r\\n<>]", "").trim();
    if (d.length() < 1) d = phone.username;
    if (!d.equals(phone.displayName)) {
      phone.log(3, "WARNING,display name changed to " + d);
      phone.displayName = d;
      // A changed name is sent out only when registered, by registering again with the current
      // expiry.
      if (phone.registered) callHandler.register(phone.registerExpires);
    }
  }

  public void paint(Graphics g) {
    // Before the engine exists, the applet paints the text starting in gray.
    g.setColor(phone == null ? Color.gray : phone.parseColor(color_label_foreground, Color.darkGray));
    g.drawString(phone == null ? "starting" : phone.getAppTitle() + " " + phone.username + "@" + phone.serverDomain, 10, 20);
    if (phone != null) g.drawString(phone.registered ? "registered" : "not registered", 10, 40);
  }

  /** Calls the number; line -1 takes a free line. The call's line, or -1. */
  public int API_Call(int line, String number) {
    // Gives -1 while the call handler is missing or not active.
    if (callHandler == null || !callHandler.active) return -1;
    phone.log(5, "EVENT,API_Call " + number);
    return callHandler.invite(line, number).line;
  }

  /** Hangs up the line; -1 the current call, -2 every call. The number of calls ended. */
  public int API_Hangup(int line) {
    if (callHandler == null) return 0;
    int n = 0;
    // For -2 the first lookup uses -1, and each later pass asks for -1 again after the previous
    // call was hung up. With three calls up, this ends all three and returns 3; any other line
    // ends at most one call.
    CallHandler2 c = callHandler.callOnLine(line == -2 ? -1 : line);
    while (c != null) {
      c.hangup();
      n++;
      if (line != -2) {
        break;
      }
      c = callHandler.callOnLine(-1);
    }
    return n;
  }

  /** Unregisters and closes the connections and calls. */
  public void API_Stop(int mode) {
    // The mode is only logged here; the stopping itself is left to CallHandler.stop.
    if (callHandler != null) callHandler.stop();
    phone.log(2, "EVENT,API_Stop " + PhoneCore.intToStr(mode));
    repaint();
  }

  /** Stops and ends the program. */
  public void API_Exit() {
    API_Stop(PhoneCore.apiStopMode);
    if (quarivia_2.mainframe != null) quarivia_2.mainframe.dispose();
    PhoneCore.shutdown();
  }

  public void API_ExitEx() {
    // Set before API_Exit so the shutdown it triggers sees the flag.
    PhoneCore.exitOnShutdown = true;
    API_Exit();
  }

  /** A ring tone (425 Hz, 1 s on, 3 s off) while an outgoing call rings. */
  public void PlayRingToneInner(boolean start, int line, boolean outgoingCall) {
    if (!start) {
      ringing = false;
      return;
    }
    // A start while ringing is already on does nothing.
    if (ringing) return;
    ringing = true;
    ringThread = new Thread("ringtone") {
      public void run() {
        PhoneCore.registerThread("ringtone");
        AudioPlayer p = new AudioPlayer(phone, phone.ringtoneFile);
        // 16000 bytes hold 8000 16-bit samples. With the sine stepped at i/8000.0, that is one
        // second of a 425 Hz wave at amplitude 8000.
        byte[] tone = new byte[16000];
        for (int i = 0; i < 8000; i++) ByteUtils.writeShort((short) (8000 * Math.sin(2 * Math.PI * 425 * i / 8000.0)), tone, 2 * i, false);
        phone.log(5, "EVENT,ringtone on line " + PhoneCore.intToStr(line));
        // k cycles from 0 to 3: at 0 the tone plays, and at 1, 2 and 3 the thread sleeps a second
        // each, giving the 1 s on, 3 s off cadence. ringing is checked before each step, so
        // clearing it ends the loop after the current step.
        for (int k = 0; ringing; k = (k + 1) % 4) {
          if (k == 0) p.play(tone, tone.length, 0, 8000, 1, 0, 0);
          else PhoneCore.sleep(1000);
        }
        p.close(false);
        phone.log(5, "EVENT,ringtone stopped");
      }
    };
    ringThread.start();
  }

  public void stop() {
    // Only raises the engine's stop flag, and does nothing if the engine was never built.
    if (phone != null) phone.stopRequested = true;
  }

  public void destroy() {
    // Halts the start-up timer; the engine and its threads are not touched here.
    if (timer != null) timer.stop();
  }
}
