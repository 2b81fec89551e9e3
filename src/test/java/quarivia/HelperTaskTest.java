/*
 * Runs background helpers against real local servers and checks what they leave on PhoneCore and
 * what the core reports through jsSend. The helpers are MAsyncTask jobs, FileDownloader and
 * SmtpClient. The servers are an in-process HttpServer, dnsmasq, pyftpdlib, aiosmtpd and the stub
 * SIP and licence servers. The core subclass records every jsSend message in notes. server()
 * starts an outside program, waits until it is ready and records it in servers, and stopServers
 * kills each one after every test. freePort picks ports for those programs, and run() waits for a
 * task before its results are asserted.
 */
package quarivia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class HelperTaskTest {
  /**
   * The list is synchronized because jsSend is called from task threads while the test thread
   * reads it.
   */
  final List<String> notes = Collections.synchronizedList(new ArrayList<String>());
  final PhoneCore core = new PhoneCore() {
    public void jsSend(String msg) { notes.add(msg); }
  };
  final List<Process> servers = new ArrayList<Process>();

  @After
  public void stopServers() {
    for (Process p : servers) p.destroyForcibly();
  }

  static int freePort() throws Exception {
    // Binding port 0 lets the system pick a free port. The socket closes on return, so the
    // caller's server can bind the port, although another process could take it in between.
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  /** A Debian server program on loopback; its output is kept in out. */
  Process server(List<String> out, String ready, String... cmd) throws Exception {
    // Merging stderr into stdout lets one reader thread see all output, whichever stream a ready
    // line comes on.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    servers.add(p);
    // The thread keeps draining the output so the child can't block on a full pipe. It is a
    // daemon, so it never holds the JVM open, and a read failure just ends it.
    Thread t = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        for (String l; (l = r.readLine()) != null;) out.add(l);
      } catch (Exception e) { }
    });
    t.setDaemon(true);
    t.start();
    // A ready value of ":port" waits until that port accepts a TCP connection; any other value
    // waits for an output line containing it. waitFor polls for about 5 s.
    assertTrue(SipTest.waitFor(() -> ready.startsWith(":") ? connects(Integer.parseInt(ready.substring(1))) : out.stream().anyMatch(l -> l.contains(ready))));
    return p;
  }

  static boolean connects(int port) {
    return connects("127.0.0.1", port);
  }

  static boolean connects(String host, int port) {
    // Any exception, such as a refused connection or an unknown host, counts as not connecting.
    try (java.net.Socket s = new java.net.Socket(host, port)) { return true; } catch (Exception e) { return false; }
  }

  static MAsyncTask run(MAsyncTask t) throws Exception {
    // The wait is at most 20 s. The task comes back even if it is still running, so the following
    // asserts then see whatever state it has reached.
    t.join(20000);
    return t;
  }

  @Test
  public void httpGetPostAndServerContacts() throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
    // The handler echoes method, body and query, for example "POST:a=1:null". A "contacts=" query
    // instead gets a fixed list that includes a 100-character name, and the query "slow" delays
    // the reply by 500 ms.
    http.createContext("/page", x -> {
      byte[] in = x.getRequestBody().readAllBytes();
      String q = x.getRequestURI().getQuery();
      if ("slow".equals(q)) try { Thread.sleep(500); } catch (InterruptedException e) { }
      byte[] b = (q != null && q.startsWith("contacts=") ? "alice:1,bob:0," + "x".repeat(100) + ":0,dave:1" : x.getRequestMethod() + ":" + new String(in, StandardCharsets.UTF_8) + ":" + q).getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    http.start();
    try {
      String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/page";
      // An empty second argument makes a GET and a non-empty one a POST that carries it as the
      // body.
      assertEquals("GET::null", run(new MAsyncTask(core, MAsyncTask.TASK_HTTP_REQ, url, "")).lastAnswer);
      assertEquals("POST:a=1:null", run(new MAsyncTask(core, MAsyncTask.TASK_HTTP_REQ, url, "a=1")).lastAnswer);
      assertTrue(notes.contains("ANSWER,RESULT:POST:a=1:null, REQUEST:" + url + ",EOFANSWER"));
      // The .invalid top-level domain never resolves, so this request must end in the task's error
      // answer.
      assertEquals("ERROR: no answers", run(new MAsyncTask(core, MAsyncTask.TASK_HTTP_REQ, "http://no-such-host.invalid/", "")).lastAnswer);
      core.apiUrl = url;
      core.contacts = "carol,alice,dave";
      // The server lists alice and dave with 1, and bob and the long name with 0; carol is not in
      // the answer at all.
      run(new MAsyncTask(core, MAsyncTask.TASK_API_REQ, "contacts=carol,alice,dave"));
      assertTrue(notes.contains("SERVERCONTACTS:alice:1,bob:0," + "x".repeat(100) + ":0,dave:1"));
      // Results are wrapped in commas. carol, absent from the answer, lands in missingContacts.
      // dave, who comes right after the 100-character entry, must still reach existingContacts
      // with alice.
      assertEquals(",carol,", core.missingContacts);
      assertEquals("a contact past 100 characters", ",alice,dave,", core.existingContacts);
      // waitFor blocks the test thread for up to 5 s while the 500 ms request runs; once the task
      // is over, running must be false.
      MAsyncTask slow = new MAsyncTask(core, MAsyncTask.TASK_HTTP_REQ, url + "?slow", "");
      slow.waitFor(5000);
      run(slow);
      assertFalse("ended while another thread waited", slow.running);
      // With no API URL the task answers noneexists without contacting anything.
      core.apiUrl = "";
      assertEquals("noneexists", run(new MAsyncTask(core, MAsyncTask.TASK_API_REQ, "x")).lastAnswer);
    } finally {
      http.stop(0);
    }
  }

  @Test
  public void dnsAnswersFromDnsmasqAndServerChange() throws Exception {
    int port = freePort();
    List<String> out = Collections.synchronizedList(new ArrayList<String>());
    // dnsmasq answers only for its own records: an SRV record for _sip._tcp.quarivia.test pointing
    // at sip.quarivia.test port 5061, and an A record of 127.0.0.2. The test waits for the word
    // "started" in its output.
    server(out, "started", "/usr/sbin/dnsmasq", "--no-daemon", "--port=" + port, "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts",
        "--user=root", "--srv-host=_sip._tcp.quarivia.test,sip.quarivia.test,5061,0,0", "--host-record=sip.quarivia.test,127.0.0.2");
    core.dnsServer = "127.0.0.1:" + port;
    // The SRV lookup answers with "target:port" and marks srvResultReady as 1.
    assertEquals("sip.quarivia.test:5061", run(new MAsyncTask(core, MAsyncTask.TASK_DNSLOOKUP_SRV, "quarivia.test", "forced", 0)).lastAnswer);
    assertEquals(1, core.srvResultReady);
    assertEquals("127.0.0.2", run(new MAsyncTask(core, MAsyncTask.TASK_DNSLOOKUP_A, "sip.quarivia.test", "", 0)).lastAnswer);
    // A name with no A record answers "-". After both A lookups the pending count is back to 0.
    assertEquals("-", run(new MAsyncTask(core, MAsyncTask.TASK_DNSLOOKUP_A, "nothing.quarivia.test", "forced", 0)).lastAnswer);
    assertEquals(0, core.pendingALookups);
    int[] restarts = {0};
    core.serverAddress = "sip.quarivia.test";
    core.registered = true;
    // Restarts are counted instead of performed.
    core.callHandler = new CallHandler(core) {
      public void restartSipStack(boolean force) { restarts[0]++; }
    };
    core.addressCache.put("sip.quarivia.test", "127.0.0.9:5061");
    assertEquals("127.0.0.2:5061", run(new MAsyncTask(core, MAsyncTask.TASK_DNSLOOKUP_G, "sip.quarivia.test", "a", 5061)).lastAnswer);
    assertEquals("127.0.0.2", core.account.serveraddr);
    assertEquals(1, restarts[0]);
    run(new MAsyncTask(core, MAsyncTask.TASK_DNSLOOKUP_G, "sip.quarivia.test", "a", 5061));
    assertEquals(1, restarts[0]);
  }

  @Test
  public void licenceIsRefusedAndShown() throws Exception {
    // The key is stored trimmed. The stub server's refusal text ends up both in licenseState and
    // in a LICENSE,REFUSED note.
    HttpServer licence = stubserver.LicenceServer.start(0);
    try {
      core.licenseServerUrl = "http://127.0.0.1:" + licence.getAddress().getPort() + "/check";
      run(new MAsyncTask(core, MAsyncTask.TASK_USER_LICENSE_KEY_INPUT, " KEY-1 "));
      assertEquals("KEY-1", core.licenseKey);
      assertTrue(core.licenseState.startsWith("LICENSE_REFUSED"));
      assertTrue(notes.contains("LICENSE,REFUSED,LICENSE_REFUSED: unknown key"));
      // Nothing listens on a fresh free port, so the check ends with the no-answer state.
      core.licenseServerUrl = "http://127.0.0.1:" + freePort() + "/";
      run(new MAsyncTask(core, MAsyncTask.TASK_CHECK_LICENSE, "KEY-1"));
      assertEquals("no answer from the licence server", core.licenseState);
    } finally {
      licence.stop(0);
    }
  }

  @Test
  public void filesAreWrittenAndStartupLogsRemoved() throws Exception {
    File dir = Files.createTempDirectory("files").toFile();
    String text = new File(dir, "t.txt").getPath(), bin = new File(dir, "b.bin").getPath();
    // The path is listed comma-wrapped as a pending write; the list must be empty once both writes
    // finish.
    core.pendingFileWrites = "," + text + ",";
    run(new MAsyncTask(core, MAsyncTask.TASK_WRITE_TEXT_FILE, "line1\n", text));
    // This task is built field by field and then launched. playbackFlag makes the second write
    // append, as the expected "line1\nline2\n" shows.
    MAsyncTask append = new MAsyncTask(core);
    append.stringParam1 = "line2\n";
    append.stringParam2 = text;
    append.playbackFlag = true;
    append.launch(core, MAsyncTask.TASK_WRITE_TEXT_FILE);
    run(append);
    assertEquals("line1\nline2\n", new String(Files.readAllBytes(new File(text).toPath()), StandardCharsets.UTF_8));
    assertEquals("", core.pendingFileWrites);
    MAsyncTask b = new MAsyncTask(core);
    b.data = new byte[] {9, 8, 7, 6};
    // intParam1 limits the write to the first 3 of the 4 bytes.
    b.intParam1 = 3;
    b.stringParam1 = bin;
    b.launch(core, MAsyncTask.TASK_WRITE_BINARY_FILE);
    run(b);
    assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(new File(bin).toPath()));
    // A file with this name is created in the working directory; the delayed startup task must
    // delete it and report result 2.
    File log = new File("quarivia_lin64.bin.stderr.log");
    Files.write(log.toPath(), new byte[] {1});
    assertEquals(2, run(new MAsyncTask(core, MAsyncTask.TASK_DELAYED_STARTUP_TASKS)).result);
    assertFalse(log.exists());
  }

  @Test
  public void downloadToFileToMemoryAsSettingsAndFailure() throws Exception {
    File dir = Files.createTempDirectory("ftp").toFile();
    Files.write(new File(dir, "remote.cfg").toPath(), "serverPort=7777\nusername=dave\n".getBytes(StandardCharsets.UTF_8));
    int port = freePort();
    List<String> out = Collections.synchronizedList(new ArrayList<String>());
    // pyftpdlib serves the temporary directory and counts as ready once its port accepts
    // connections.
    server(out, ":" + port, "/usr/bin/python3", "-m", "pyftpdlib", "-p", "" + port, "-i", "127.0.0.1", "-d", dir.getPath());
    String local = new File(dir, "copy.cfg").getPath();
    // FILENAME in downloadUrl is the slot for the file name. With an empty base argument, the file
    // is fetched through this URL and copied byte for byte to local.
    core.downloadUrl = "ftp://127.0.0.1:" + port + "/FILENAME";
    FileDownloader d = new FileDownloader(core, "", "remote.cfg", local, FileDownloader.MODE_DOWNLOAD);
    d.start();
    d.join(20000);
    assertEquals("serverPort=7777\nusername=dave\n", new String(Files.readAllBytes(new File(local).toPath()), StandardCharsets.UTF_8));
    // With downloadToMemory at 1, the text is kept in downloadedText and the flag is reset to 0
    // afterwards.
    core.downloadToMemory = 1;
    d = new FileDownloader(core, "ftp://127.0.0.1:" + port, "remote.cfg", local + "2", FileDownloader.MODE_DOWNLOAD);
    d.start();
    d.join(20000);
    assertEquals("serverPort=7777\nusername=dave\n", core.downloadedText);
    assertEquals(0, core.downloadToMemory);
    // Load mode applies the file as settings.
    d = new FileDownloader(core, "", "remote.cfg", local, FileDownloader.MODE_LOAD);
    d.start();
    d.join(20000);
    assertEquals(7777, core.serverPort);
    assertEquals("dave", core.username);
    // A missing remote file is reported as a note naming the local path.
    d = new FileDownloader(core, "", "missing.cfg", new File(dir, "m").getPath(), FileDownloader.MODE_DOWNLOAD);
    d.start();
    d.join(20000);
    assertTrue(notes.contains("ERROR: download failed," + new File(dir, "m").getPath()));
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
    // The reply promises 1000 bytes, sends 16, stalls for 12 s and then closes. join's 20 s covers
    // the stall. The cut file's serverPort=8888 must not be applied, and the failure is reported.
    http.createContext("/", x -> {
      x.sendResponseHeaders(200, 1000);
      x.getResponseBody().write("serverPort=8888\n".getBytes(StandardCharsets.UTF_8));
      x.getResponseBody().flush();
      try { Thread.sleep(12000); } catch (InterruptedException e) { }
      x.close();
    });
    http.start();
    try {
      d = new FileDownloader(core, "http://127.0.0.1:" + http.getAddress().getPort(), "cut.cfg", new File(dir, "cut").getPath(), FileDownloader.MODE_LOAD);
      d.start();
      d.join(20000);
      assertEquals("a cut download is not loaded", 7777, core.serverPort);
      assertTrue(notes.contains("ERROR: download failed," + new File(dir, "cut").getPath()));
    } finally {
      http.stop(0);
    }
  }

  @Test
  public void mailReachesTheSmtpServer() throws Exception {
    int port = freePort();
    List<String> out = Collections.synchronizedList(new ArrayList<String>());
    // -u keeps Python's output unbuffered, so the debug handler's printed message reaches out
    // promptly.
    server(out, ":" + port, "/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + port, "-c", "aiosmtpd.handlers.Debugging", "stdout");
    SmtpClient mail = new SmtpClient();
    mail.phone = core;
    core.serverDomain = "quarivia.test";
    // Called with an empty subject and body (the first two arguments, in the same order as
    // setMessage), sendMessage returns false.
    assertFalse(mail.sendMessage("", "", "bob@quarivia.test", "alice@quarivia.test", "", "", "127.0.0.1", port));
    // setMessage stores the message and start sends it on the SmtpClient's own thread.
    mail.setMessage("Test subject", "Mail body", "bob@quarivia.test", "alice@quarivia.test", "", "", "127.0.0.1", port);
    mail.start();
    mail.join(20000);
    assertTrue(SipTest.waitFor(() -> out.contains("Mail body")));
    assertTrue(out.contains("Subject:Test subject"));
    assertTrue(out.contains("To:bob@quarivia.test"));
    // A hand-written SMTP peer on loopback greets with 220, rejects every RCPT with 550, answers
    // DATA with 354 and everything else with 250. sendMessage must then return false.
    try (java.net.ServerSocket refusing = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
      Thread t = new Thread(() -> {
        try (java.net.Socket c = refusing.accept()) {
          java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream()));
          java.io.PrintWriter w = new java.io.PrintWriter(c.getOutputStream(), true);
          w.print("220 ready\r\n");
          w.flush();
          for (String l; (l = r.readLine()) != null;) {
            w.print((l.startsWith("RCPT") ? "550 no such user" : l.equals("DATA") ? "354 go on" : "250 ok") + "\r\n");
            w.flush();
          }
        } catch (Exception e) { }
      });
      t.start();
      assertFalse("a refused recipient", mail.sendMessage("s", "b", "nobody@quarivia.test", "alice@quarivia.test", "", "", "127.0.0.1", refusing.getLocalPort()));
    }
  }

  @Test
  public void geoLocalAddressAndServerCertificate() throws Exception {
    // The stub SIP server picks its own TLS and TCP ports and writes its keystore to the temp
    // directory. The certificate under alias sip is read back and served as PEM at every path
    // except /geo.
    stubserver.SipServer sip = new stubserver.SipServer("tlsPort=0", "tcpPort=0", "keystore=" + System.getProperty("java.io.tmpdir") + "/sipserver-test.p12");
    int[] ports = sip.start();
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("java.io.tmpdir") + "/sipserver-test.p12")) { ks.load(in, "changeit".toCharArray()); }
    byte[] pem = ("-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(ks.getCertificate("sip").getEncoded())
        + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
    http.createContext("/", x -> {
      byte[] b = x.getRequestURI().getPath().equals("/geo") ? "DE".getBytes(StandardCharsets.UTF_8) : pem;
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    http.start();
    try {
      String base = "http://127.0.0.1:" + http.getAddress().getPort();
      core.geoUrl = base + "/geo";
      run(new MAsyncTask(core, MAsyncTask.TASK_CHECK_GEO));
      assertTrue(notes.contains("GEO,DE"));
      // With the host set to loopback, the local address the task finds is loopback too.
      core.googleHost = "127.0.0.1";
      assertEquals("127.0.0.1", run(new MAsyncTask(core, MAsyncTask.TASK_LOCAL_IP_FROM_GOOGLE)).lastAnswer);
      core.certUrl = base + "/cert.pem";
      core.workingDir = Files.createTempDirectory("cert").toString();
      // The certificate is downloaded into a trust store under the temporary working directory.
      // With tlsVerifyLevel 3, registration over TLS must then succeed against that same server.
      run(new MAsyncTask(core, MAsyncTask.TASK_TLS_CERT_DOWNLOAD));
      assertTrue(core.fileExists(core.trustStoreFile));
      core.tlsVerifyLevel = 3;
      core.serverAddress = "127.0.0.1";
      core.serverPort = ports[0];
      core.serverDomain = "quarivia.test";
      core.username = "alice";
      core.password = "secret";
      // Settings are applied before the CallHandler is built, in the same order SipTest.phone
      // uses.
      core.applySettings();
      core.callHandler = new CallHandler(core);
      core.callHandler.start();
      assertTrue(SipTest.waitFor(() -> core.registered));
      core.callHandler.stop();
    } finally {
      http.stop(0);
      sip.stop();
    }
  }
}
