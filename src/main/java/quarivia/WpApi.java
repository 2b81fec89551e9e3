/*
 * Turns text command lines from a local socket into applet calls or background tasks, and answers
 * each line with one line that starts with OK or ERROR. startServer accepts TCP or TLS connections
 * and gives each accepted socket to a separately launched task. startTcpClient dials out and
 * serves that single connection on the calling thread. startTcpUdp answers datagrams one at a
 * time. All three paths end in command, which parses the line, starts the work and returns at
 * once, so most answers only confirm that a task was posted. close shuts whichever sockets were
 * opened, and that breaks the blocking loops.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The local API: commands one a line (API_Call,line,number; API_Hangup,line; API_Stop,mode;
 * API_Exit; API_ExitEx; API_FullStop; API_Test; API_HttpReq,url[,post]; API_Download,name;
 * API_WriteFile,name,text; API_WriteBinaryFile,name,base64; API_SendMail,to,subject|body;
 * API_RefreshMixers; API_GetVideoDevices; API_Preview,type; API_PreviewStop,type; API_Dtmf,line,digits), each
 * answered with a line "OK,..." or "ERROR,...". It listens on the
 * apiHost:apiPort setting (TCP, or TLS with the apiKeystore setting), or connects to the apiRemote
 * setting (TCP client), or takes datagrams there (UDP).
 */
public class WpApi {
  QuariVia applet;
  PhoneCore phone;
  /**
   * Each socket is kept in a field so that close can reach it from another thread.
   */
  ServerSocket server = null;
  DatagramSocket udp = null;
  Socket client = null;
  /**
   * Numbers the accepted connections for the log. It is pre-incremented, so the first client is 1;
   * id 0 is left for the outgoing client connection.
   */
  int clients = 0;

  public WpApi(QuariVia applet) {
    this.applet = applet;
    this.phone = applet.phone;
  }

  /** Accepts clients until closed; mode 2 TCP, 4 TLS. */
  public void startServer(int mode) {
    try {
      // An apiPort below 1 turns the listening server off. startTcpUdp does not stop here; it
      // clamps the port to 0 instead.
      if (phone.apiPort < 1) {
        phone.log(5, "EVENT,api server off (no apiPort)");
        return;
      }
      InetAddress bind = InetAddress.getByName(phone.apiHost);
      if (mode == 4) {
        // The PKCS12 keystore is opened and its key is unlocked with the same apiKeystorePassword.
        // Only key managers are set, so trust managers and the random source keep their defaults.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(phone.apiKeystore)) { ks.load(in, phone.apiKeystorePassword.toCharArray()); }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, phone.apiKeystorePassword.toCharArray());
        javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        // Both the TLS and the plain socket use a backlog of 10 and bind to apiHost.
        server = c.getServerSocketFactory().createServerSocket(phone.apiPort, 10, bind);
      } else server = new ServerSocket(phone.apiPort, 10, bind);
      phone.log(2, "EVENT,api server listening on " + phone.formatAddress(phone.apiHost, server.getLocalPort()) + (mode == 4 ? " (tls)" : ""));
      // accept blocks, so terminated is only looked at after the next connection arrives. close
      // unblocks it by throwing, which ends the loop through the catch.
      while (!phone.terminated && !server.isClosed()) {
        Socket s = server.accept();
        MAsyncTask t = new MAsyncTask(phone);
        t.socket = s;
        // The client number goes to the task in intParam1 and the socket in socket. Both must be
        // set before launch, because the task reads them on its own thread.
        t.intParam1 = ++clients;
        t.launch(phone, MAsyncTask.TASK_WPAPI_SRV_TCP_CLIENT);
      }
    } catch (Throwable e) {
      // Exceptions raised during shutdown come from the socket being closed, so only failures
      // while the phone is still running are logged.
      if (!phone.terminated) phone.logException(2, "api server", e);
    }
  }

  /** Connects to the apiRemote setting and takes commands from there. */
  public void startTcpClient() {
    try {
      client = new Socket();
      // The connect gives up after 10000 ms. handleClient then runs on this thread with no task
      // and id 0, so the loop ends only on terminated or end of stream.
      client.connect(new InetSocketAddress(phone.getHostPart(phone.apiRemote), phone.getPortPart(phone.apiRemote, 0)), 10000);
      handleClient(null, 0, client);
    } catch (Throwable e) { phone.logException(2, "api tcp client", e); }
  }

  /** Says HELLO to the apiRemote setting over UDP and answers each datagram's command to its sender. */
  public void startTcpUdp() {
    try {
      // A negative apiPort becomes 0 here, so the system picks any free port. apiHost is the local
      // address to bind.
      udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(phone.apiHost), Math.max(phone.apiPort, 0)));
      // HELLO with the username announces this phone, and it is sent only when apiRemote is set.
      // Later answers go to whoever sent each datagram.
      byte[] hello = PhoneCore.toBytes("HELLO," + phone.username + "\r\n");
      if (phone.apiRemote.length() > 0)
        udp.send(new DatagramPacket(hello, hello.length, new InetSocketAddress(phone.getHostPart(phone.apiRemote), phone.getPortPart(phone.apiRemote, 0))));
      // One 2000-byte buffer is reused for every datagram. decode reads only p.getLength() bytes,
      // so bytes left over from an earlier, longer datagram are ignored. A datagram longer than
      // the buffer is cut short.
      byte[] buf = new byte[2000];
      while (!phone.terminated && !udp.isClosed()) {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        udp.receive(p);
        byte[] a = PhoneCore.toBytes(command(PhoneCore.decode(buf, 0, p.getLength()).trim()) + "\r\n");
        udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
      }
    } catch (Throwable e) {
      if (!phone.terminated) phone.logException(2, "api udp", e);
    }
  }

  /** Serves one connection: a command a line, an answer a line, until it closes or the task is stopped. */
  public void handleClient(MAsyncTask task, int id, Socket s) {
    // try-with-resources closes the socket however the loop ends.
    try (Socket sock = s) {
      phone.log(5, "EVENT,api client " + PhoneCore.intToStr(id) + " from " + sock.getRemoteSocketAddress());
      BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
      OutputStream out = sock.getOutputStream();
      String line;
      // readLine blocks, so stopRequested and terminated are only checked between lines.
      while ((task == null || !task.stopRequested) && !phone.terminated && (line = in.readLine()) != null) {
        // Blank lines get no answer at all. A client that waits for one after sending a blank line
        // will hang.
        if (line.trim().length() < 1) continue;
        // The answer is flushed right away with CRLF, so the client can read one answer line for
        // each command it sent.
        out.write(PhoneCore.toBytes(command(line.trim()) + "\r\n"));
        out.flush();
      }
    } catch (Throwable e) {
      if (!phone.terminated) phone.logException(4, "api client " + PhoneCore.intToStr(id), e);
    }
  }

  /** Runs one command on the applet and gives the answer line. */
  public String command(String line) {
    // The split limit of 3 keeps commas in the third field. For example,
    // "API_WriteFile,a.txt,hello, world" gives p[2] = "hello, world", and a post body "a=1,b=2"
    // survives whole.
    String[] p = line.split(",", 3);
    String cmd = p[0].trim();
    phone.log(5, "EVENT,api command " + line);
    try {
      // A missing or blank number is rejected before parsing. Both "API_Call,-1," and
      // "API_Call,-1" answer "no number".
      if (cmd.equals("API_Call") && (p.length < 3 || p[2].trim().length() < 1)) return "ERROR,API_Call,no number";
      if (cmd.equals("API_Call")) {
        // A non-numeric line throws NumberFormatException, which is answered as "bad number". A
        // result of 0 or below is reported as "not registered".
        int l = applet.API_Call(Integer.parseInt(p[1].trim()), p[2].trim());
        return l > 0 ? "OK,API_Call," + PhoneCore.intToStr(l) : "ERROR,API_Call,not registered";
      }
      // The answer is OK with whatever number API_Hangup returns, even 0. A bare "API_Hangup"
      // falls through to the regex below and is answered "missing argument".
      if (cmd.equals("API_Hangup") && p.length >= 2) return "OK,API_Hangup," + PhoneCore.intToStr(applet.API_Hangup(Integer.parseInt(p[1].trim())));
      SipStack stack = new SipStack(applet);
      if (cmd.equals("API_Stop")) {
        // The static apiStopMode is set before the task is posted, so the task can read it. A
        // missing mode means 0, and a non-numeric one fails here before any task starts.
        PhoneCore.apiStopMode = p.length >= 2 ? Integer.parseInt(p[1].trim()) : 0;
        new MAsyncTask(phone, MAsyncTask.TASK_API_STOP, stack);
        return "OK,API_Stop";
      }
      // the commands without an argument: each posts its task
      String[] plain = {"API_Exit", "API_ExitEx", "API_FullStop", "API_Test", "API_RefreshMixers", "API_GetVideoDevices"};
      // This array runs parallel to plain by index. A new command must be added at the same
      // position in both arrays.
      int[] tasks = {MAsyncTask.TASK_API_EXIT, MAsyncTask.TASK_API_EXIT_EX, MAsyncTask.TASK_API_FULL_STOP, MAsyncTask.TASK_TEST,
          MAsyncTask.TASK_REFRESH_MIXERS, MAsyncTask.TASK_GET_VIDEO_DEVICES};
      for (int i = 0; i < plain.length; i++) {
        if (cmd.equals(plain[i])) {
          new MAsyncTask(phone, tasks[i], stack);
          return "OK," + cmd;
        }
      }
      // The regex lists the commands that need an argument, and it must match the whole name. Any
      // other name is answered "unknown".
      if (!cmd.matches("API_(Hangup|HttpReq|Download|WriteFile|WriteBinaryFile|SendMail|Preview|PreviewStop|Dtmf)")) {
        return "ERROR,unknown command " + cmd;
      }
      if (p.length < 2 || p[1].trim().length() < 1) {
        return "ERROR," + cmd + ",missing argument";
      }
      String arg = p[1].trim();
      if (cmd.equals("API_HttpReq")) {
        // The post body is taken untrimmed and is empty when absent.
        new MAsyncTask(phone, MAsyncTask.TASK_HTTP_REQ, arg, p.length >= 3 ? p[2] : "");
        return "OK,API_HttpReq";
      }
      if (cmd.equals("API_Download")) {
        // The download runs on its own thread, so OK only means it was started. A missing file is
        // reported later.
        new FileDownloader(phone, "", arg, "", FileDownloader.MODE_DOWNLOAD).start();
        return "OK,API_Download," + arg;
      }
      if (cmd.equals("API_Preview") || cmd.equals("API_PreviewStop")) {
        int type = Integer.parseInt(arg);
        if (type != 5 && type != 6) {
          return "ERROR," + cmd + ",bad type";
        }
        new MAsyncTask(phone, cmd.equals("API_Preview") ? MAsyncTask.TASK_START_FFPLAY : MAsyncTask.TASK_STOP_FFPLAY, 0, type);
        return "OK," + cmd + "," + arg;
      }
      // The commands still left (Dtmf, WriteFile, WriteBinaryFile, SendMail) all need a third
      // field.
      if (p.length < 3) {
        return "ERROR," + cmd + ",missing argument";
      }
      if (cmd.equals("API_Dtmf")) {
        // callHandler may be null. Digits are sent only to a call in state 12. The answer names
        // call.line, so a request for line -1 answers with the call's real line number.
        CallHandler2 call = phone.callHandler == null ? null : phone.callHandler.callOnLine(Integer.parseInt(arg));
        if (call == null || call.callState != 12) {
          return "ERROR,API_Dtmf,no call";
        }
        return call.sendDtmf(p[2].trim()) ? "OK,API_Dtmf," + PhoneCore.intToStr(call.line) : "ERROR,API_Dtmf,bad digit";
      }
      if (cmd.equals("API_WriteFile") || cmd.equals("API_WriteBinaryFile")) {
        // The base64 is decoded before anything is recorded. Bad input throws
        // IllegalArgumentException and leaves no pending entry.
        byte[] data = cmd.equals("API_WriteFile") ? null : java.util.Base64.getDecoder().decode(p[2].trim());
        synchronized (phone) {
          // Each name is appended as ",name," to the shared pending list. This happens under the
          // phone's lock because the write tasks run on other threads.
          phone.pendingFileWrites = phone.pendingFileWrites + "," + arg + ",";
        }
        if (data == null) {
          // The text is passed untrimmed, so spaces at its edges are kept.
          new MAsyncTask(phone, MAsyncTask.TASK_WRITE_TEXT_FILE, p[2], arg);
        } else {
          MAsyncTask t = new MAsyncTask(phone);
          t.data = data;
          t.intParam1 = data.length;
          t.stringParam1 = arg;
          t.launch(phone, MAsyncTask.TASK_WRITE_BINARY_FILE);
        }
        return "OK," + cmd + "," + arg;
      }
      if (cmd.equals("API_SendMail")) {
        SmtpClient mail = new SmtpClient();
        mail.phone = phone;
        // p[2] is split at its first "|" into subject and body, and arg is the recipient. For
        // example, "Report|Hello Bob" gives subject "Report" and body "Hello Bob".
        mail.setMessage(phone.firstToken(p[2], "|", true), phone.skipFirstToken(p[2], "|", false), arg, "", "", "", phone.smtpHost, phone.smtpPort);
        mail.start();
        return "OK,API_SendMail," + arg;
      }
    } catch (NumberFormatException e) {
      return "ERROR," + cmd + ",bad number";
    } catch (IllegalArgumentException e) {
      return "ERROR," + cmd + ",bad base64";
    }
    return "ERROR,unknown command " + cmd;
  }

  public void close() {
    try {
      // Closing makes the blocked accept, receive or read in the loops above throw, which ends
      // them.
      if (server != null) server.close();
      if (udp != null) udp.close();
      if (client != null) client.close();
    } catch (Throwable e) { }
  }
}
