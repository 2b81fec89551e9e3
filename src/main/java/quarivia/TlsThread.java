/*
 * Runs one TLS connection of the phone on its own thread. connect picks a socket strategy for each
 * retry and builds the socket with initSocket. On transport 5 it also opens an HTTP CONNECT tunnel
 * through proxyConnect and sendAndReceive. run then reads the stream until stopping is set, and
 * reconnects after end of stream or errors. send writes packets from other threads, XOR-masking
 * them on transports 4 and 5 when enabled, and leaves a pending target for run when it cannot
 * write. Incoming data is unmasked, split by parseReceived or by the HTTP parsers, and handed to
 * the SIP or RTP handlers.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Extends Thread so that run owns the blocking read loop. The public connect and send methods are
 * called from other threads and share the fields below; no method here is synchronized.
 */
public class TlsThread extends Thread {
    /**
     * Local port of the connected socket. It is 0 after closeConnection, -1 after a failed
     * domain-validated connect, and 8888 when the socket reports no port. isReady and send treat
     * any value below 1 as not connected.
     */
    public int localPort = 0;
    URL url = null;
    SSLSocket sslSocket = null;
    javax.net.ssl.SSLSocketFactory socketFactory = null;
    java.net.InetAddress address = null;
    /**
     * Value from phone.addressFamily for the peer. 0 means not yet known, and resolvePort returns
     * the value directly when it is 1 or 2.
     */
    int transportMode = 0;
    CallHandler2 endpoint = null;
    /**
     * Endpoint that binary payloads are handed to. setEndpoint replaces it only under the
     * call-state rule described there.
     */
    CallHandler2 lastRtpEndpoint = null;
    CallHandler callHandler = null;
    AccountSettings account = null;
    boolean connected = false;
    /**
     * Set by shutdown. The connect retry loop, the proxy authentication loop, the sendAndReceive
     * read loop and the run loop all check it to exit.
     */
    boolean stopping = false;
    boolean endpointMode = false;
    PhoneCore phone = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * Byte XORed over outgoing payloads on transports 4 and 5. Values below 1 count as unset and
     * are loaded from phone.sendKey.
     */
    byte xorKey = 0;
    /**
     * Key for incoming bytes, learned from the first byte of a server handshake in run. connect
     * resets both keys to 0, so each connection learns them again.
     */
    byte receiveXorKey = 0;
    /**
     * True until send has written the handshake that precedes the first masked payload on this
     * connection.
     */
    boolean firstPacketPending = true;
    /**
     * Set after any write and after any successful read. While it is false, failures mark the
     * remote host unreachable and connect may switch to an alternative address.
     */
    boolean wroteData = false;
    /**
     * Target of the current or last connect; run reconnects here after end of stream or errors.
     * The port starts at 1 until connect stores a real one.
     */
    String remoteAddress = "";
    int remotePort = 1;
    /**
     * Fallback target used when connect gets neither a host nor a port. connect records it only
     * while defaultPort is below 9, so the first real connect fixes it.
     */
    String defaultAddress = "";
    int defaultPort = 1;
    int connectFlags = 0;
    /**
     * Upper bound for one read, one send and one reassembled packet. It must stay declared above
     * the buffer fields, because Java runs field initializers in declaration order. If it were
     * moved below them, it would still be 0 when they are sized, giving 350-byte buffers instead
     * of 10350.
     */
    int maxPacketSize = 10000;
    static int instanceCount = 0;
    /**
     * Target that send asks the run loop to reconnect to when it cannot write; pendingPort 0 means
     * nothing is pending. pendingReturn is passed through as the third argument of connect.
     */
    String pendingAddress = "";
    int pendingPort = 0;
    int pendingReturn = 0;
    String domainAndPort = "";
    /**
     * Strategy used by the current attempt: 0 initSocket(Proxy.NO_PROXY), 1 initSocket(), 2
     * initSocket(host, port), -1 none. After a success it is copied to preferredMode, and later
     * connects use only that strategy.
     */
    int connectMode = -1;
    int preferredMode = -1;
    /**
     * Set when a connect attempt throws or when run reconnects after end of stream. The next
     * successful connect may re-register and then clears it.
     */
    boolean reconnecting = false;
    /**
     * Protocol name last passed to SSLContext. After a successful connect it is copied into
     * configuredProtocol, which then takes priority in initSocket and stops connect from toggling
     * between TLS and TLSv1.2.
     */
    String tlsProtocol = "";
    String configuredProtocol = "";
    /**
     * Name given to the labelled connect overload. It is used in logs and as the TLS peer name
     * when domain validation faces a plain IP.
     */
    String label = "";
    /**
     * Limits the reconnect warnings in send to one every 5 s. proxyAttempts is counted only when
     * such a warning is due.
     */
    long lastConnectTime = 0L;
    int proxyAttempts = 0;
    /**
     * Target, packet copy and options stored by initStartAndSend, for checkThreadedInit to use
     * once run starts.
     */
    String initHost = "";
    int initPort = 0;
    byte[] initData = null;
    int initLength = 0;
    CallHandler2 initEndpoint = null;
    boolean initIsText = false;
    int initType = 0;
    boolean threadInitialized = false;
    /**
     * Set on successful sends and on each SIP message handled. run uses it to leave low-power mode
     * and to enter keep-alive mode.
     */
    boolean sentSuccessfully = false;
    /**
     * readEof asks the end of the run loop to reconnect. readTimeouts counts consecutive read
     * timeouts and turns into readEof on the sixth.
     */
    boolean readEof = false;
    int readTimeouts = 0;
    /**
     * Reassembly buffer for stream data in parseReceived and parseHttpReceived. The 350 spare
     * bytes let the separator scan look up to five bytes past recvBufferLen and leave room for a
     * terminating zero.
     */
    byte[] recvBuffer = new byte[maxPacketSize + 350];
    int recvBufferLen = 0;
    /**
     * Holds one complete HTTP-framed message extracted by parseHttpPacket, with its length in
     * parsedLength.
     */
    byte[] parseBuffer = new byte[maxPacketSize + 350];
    int parsedLength = 0;
    /**
     * Holds one segment split out by parseReceived. Segments are copied only when shorter than
     * 3000 bytes, so 3200 bytes are enough for the raw copy.
     */
    byte[] packetBuffer = new byte[3200];
    int bufferedPackets = 0;
    /**
     * Time of the last parsed read. A gap of more than 8000 ms discards partial data in
     * recvBuffer.
     */
    long lastRecvTime = 0L;
    /**
     * Scratch buffer for phone.decodeInto output in parseInnerPacket and parseHttpPacket.
     */
    byte[] rtpBuffer = new byte[maxPacketSize + 350];

    /**
     * Endpoint-bound connection that takes the call handler and phone from the endpoint. A null
     * endpoint, or one without a phone and account, makes the constructor throw.
     */
    public TlsThread(CallHandler2 endpoint) {
        setName("TTLSep");
        this.localPort = 0;
        setEndpoint(endpoint);
        this.callHandler = endpoint.callHandler;
        this.connected = false;
        this.stopping = false;
        this.endpointMode = true;
        this.phone = endpoint.phone;
        this.account = this.phone.account;
        // Both constructors call init last, after phone and account are set, because init reads
        // the account fields.
        init();
    }

    /**
     * Main connection for the call handler. endpointMode is false, and there is no endpoint until
     * send supplies one through setEndpoint.
     */
    public TlsThread(CallHandler handler) {
        setName("TTLSmain");
        this.localPort = 0;
        this.callHandler = handler;
        this.connected = false;
        this.stopping = false;
        this.endpointMode = false;
        this.phone = handler.phone;
        this.account = this.phone.account;
        init();
    }

    /**
     * Copies the server domain into domainAndPort only when the server domain, server address and
     * proxy address are all set, and the proxy differs from the server by address (ignoring case)
     * or by port. Any exception, such as from a null account string, is logged at level 3 and
     * leaves domainAndPort empty.
     */
    public void init() {
        try {
            if (this.account.serverdomainandport.length() > 0 && this.account.serveraddr.length() > 0 && this.account.proxyaddr.length() > 0 && (!this.account.serveraddr.equalsIgnoreCase(this.account.proxyaddr) || this.account.serverport != this.account.proxyport)) {
                this.domainAndPort = this.account.serverdomainandport;
            }
        } catch (Throwable ex) {
            this.phone.logException(3, "tls Init0", ex);
        }
    }

    /**
     * stopping is set before closing, so loops blocked on the stream see it when the close makes
     * their read or write fail.
     */
    public void shutdown() {
        this.stopping = true;
        closeConnection();
    }

    /**
     * Full reset. Each close is attempted separately so one failure does not leave the others
     * open. connected and localPort are then cleared, so isReady and send report not connected
     * until connect succeeds again.
     */
    public void closeConnection() {
        try {
            this.localPort = 0;
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (Throwable th) {
                }
            }
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (Throwable th2) {
                }
            }
            if (this.sslSocket != null) {
                try {
                    this.sslSocket.close();
                } catch (Throwable th3) {
                }
            }
            this.connected = false;
            this.url = null;
            this.sslSocket = null;
            this.socketFactory = null;
            this.inputStream = null;
            this.outputStream = null;
            this.connected = false;
        } catch (Throwable ex) {
            this.phone.logException(3, "tls destroy", ex);
        }
    }

    /**
     * Lighter close used between retries and around the proxy handshake. It drops the socket,
     * streams and factory but leaves connected and localPort untouched.
     */
    void closeStreams() {
        try {
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (Throwable th) {
                }
            }
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (Throwable th2) {
                }
            }
            if (this.sslSocket != null) {
                try {
                    this.sslSocket.close();
                } catch (Throwable th3) {
                }
            }
            this.inputStream = null;
            this.outputStream = null;
            this.sslSocket = null;
            this.socketFactory = null;
        } catch (Throwable th4) {
        }
    }

    /**
     * Writes a plain text request over the TLS socket and collects the reply as a string;
     * proxyConnect uses it for the CONNECT exchange. It opens a socket first if none is usable. It
     * returns whatever was read, possibly empty, and catches all exceptions; an empty reply is
     * reported to phone.networkError.
     */
    String sendAndReceive(String domainName, int port, String request, int timeoutMsec) {
        String answer = "";
        try {
            byte[] requestBytes = PhoneCore.toBytes(request);
            boolean closeRequested = false;
            try {
                if (this.phone.logLevel > 3) {
                    // the headers may carry proxy credentials, so only the request line is logged
                    int lineEnd = request.indexOf("\r\n");
                    String requestLine = lineEnd >= 0 ? request.substring(0, lineEnd) : request;
                    this.phone.log(4, "EVENT, tls tls req " + PhoneCore.intToStr(request.length()) + " bytes\r\n" + requestLine);
                }
                // Each read takes at most the buffer length minus 3 bytes, so the terminating zero
                // written after the data always fits.
                byte[] readBuffer = new byte[9000];
                // A fresh socket is made only when the current one is missing, lacks streams or is
                // unconnected. A tunnel left open by a previous call is reused.
                if (this.sslSocket == null || this.inputStream == null || this.outputStream == null || !this.sslSocket.isConnected()) {
                    // Ports below 7 are treated as unset and replaced by 5061.
                    if (port < 7) {
                        port = 5061;
                    }
                    // With an empty host, initSocket falls back to remoteAddress and remotePort.
                    // Below verification level 4 it returns an unconnected socket, and the connect
                    // below goes to domainName. At level 4 and above, initSocket has already
                    // connected to the remote target, so the isConnected check skips that connect.
                    initSocket(Proxy.NO_PROXY);
                    try {
                        // The read timeout set here is replaced by 60000 ms in the option block
                        // below. The loop's own elapsed-time check is what applies timeoutMsec to
                        // the reply.
                        this.sslSocket.setSoTimeout(timeoutMsec);
                    } catch (Throwable th) {
                    }
                    if (this.phone.logLevel >= 5) {
                        this.phone.log(5, "EVENT,tls connecting to " + this.phone.formatAddress(domainName, port) + " " + this.label + " (allowmultiple: " + PhoneCore.intToStr(this.phone.allowMultiple) + ")");
                    }
                    if (!this.sslSocket.isConnected()) {
                        this.sslSocket.connect(new InetSocketAddress(domainName, port), timeoutMsec);
                    }
                    this.inputStream = this.sslSocket.getInputStream();
                    this.outputStream = this.sslSocket.getOutputStream();
                    if (this.phone.logLevel >= 5) {
                        this.phone.log(5, "EVENT,tls connected");
                    }
                    // Same option block as in initSocket. On transports 3 and above, the traffic
                    // class is set unless randomizeTrafficClass is on and randomInt(0, 100)
                    // returns 15 or less. Otherwise the configured trafficClass decides it.
                    if (this.phone.transport >= 3) {
                        if (!this.phone.randomizeTrafficClass || this.phone.randomInt(0, 100) > 15) {
                            this.sslSocket.setTrafficClass(16);
                        }
                    } else if (this.phone.trafficClass == 1) {
                        this.sslSocket.setTrafficClass(4);
                    } else if (this.phone.trafficClass > 1) {
                        this.sslSocket.setTrafficClass(this.phone.trafficClass);
                    }
                    this.sslSocket.setPerformancePreferences(1, 5, 1);
                    if (this.phone.tcpNoDelay != 0) {
                        this.sslSocket.setTcpNoDelay(true);
                    }
                    this.sslSocket.setSoTimeout(60000);
                    this.sslSocket.setReceiveBufferSize(this.phone.receiveBufferSize());
                    this.sslSocket.setSendBufferSize(this.phone.sendBufferSize());
                }
                if (this.inputStream == null || this.outputStream == null) {
                    this.phone.log(4, "WARNING, tls tls no input/output");
                    this.phone.networkError();
                    closeStreams();
                    return "";
                }
                // wroteData is set right after the write, so later failures no longer count the
                // peer as never reached.
                this.outputStream.write(requestBytes, 0, requestBytes.length);
                this.wroteData = true;
                if (this.transportMode == 0) {
                    this.transportMode = this.phone.addressFamily(domainName, this.transportMode);
                }
                long ts = PhoneCore.now();
                int loops = 0;
                // Collects the reply in chunks, reading at most 100 times. It stops at end of
                // stream, when no more bytes are available 100 ms after a read, when timeoutMsec
                // has passed, or on the read after a Connection: close header was seen. With the
                // 7000 ms from proxyConnect, the elapsed check ends it within about 70 rounds.
                while (true) {
                    if (loops >= 100 || this.stopping) {
                        break;
                    }
                    int bytesRead = this.inputStream.read(readBuffer, 0, readBuffer.length - 3);
                    if (bytesRead == -1) {
                        this.phone.log(4, "EVENT, tls tcp read eof j");
                        break;
                    }
                    if (bytesRead <= 0) {
                        if (answer.length() < 1) {
                            this.phone.log(4, "EVENT, tls tls read eof");
                        }
                        break;
                    }
                    // Zero-terminates the chunk; the space reserved in the read length keeps this
                    // index in range.
                    readBuffer[bytesRead] = 0;
                    // Any received data counts as network activity for the phone and clears its
                    // unreachable flag.
                    this.phone.lastReceiveTime = PhoneCore.now();
                    this.phone.networkUnreachable = 0;
                    answer = answer + PhoneCore.decode(readBuffer, 0, bytesRead);
                    if (closeRequested) {
                        this.phone.log(4, "EVENT, tls tls close request2");
                        break;
                    }
                    // The flag is checked only on the next round, so one more read is made after
                    // the header before the loop breaks.
                    if (answer.indexOf("Connection: close") > 0) {
                        closeRequested = true;
                    }
                    PhoneCore.sleep(100L);
                    // No bytes available after the 100 ms pause is taken as the end of the reply.
                    if (this.inputStream.available() < 1) {
                        this.phone.log(4, "EVENT, tls tls close request1");
                        break;
                    }
                    if (PhoneCore.now() - ts > timeoutMsec) {
                        if (answer.length() < 1) {
                            this.phone.log(4, "EVENT, tls tls read timeout");
                        }
                        break;
                    }
                    loops++;
                }
            } catch (Throwable th2) {
                this.phone.logException(4, "TTLSTLSRequest1", th2);
            }
            // An empty reply is reported as a network error. A requested close drops the socket,
            // so the next call opens a new one.
            if (answer.length() < 1) {
                this.phone.networkError();
            }
            if (closeRequested) {
                closeStreams();
            }
            if (this.phone.logLevel > 3) {
                if (answer.length() < 1) {
                    this.phone.log(4, "EVENT, tls tls nothing received");
                    return answer;
                }
                this.phone.log(4, "EVENT, tls tls rec " + PhoneCore.intToStr(answer.length()) + " bytes\r\n" + answer);
            }
            return answer;
        } catch (Throwable ex) {
            this.phone.logException(3, "TLSTLSRequest2", ex);
            return answer;
        }
    }

    /**
     * Asks the HTTP proxy to open a CONNECT tunnel to remoteAddress:remotePort and returns true
     * once it answers with status 200 or 202. Without that it tries up to three authentication
     * rounds, each on a new connection, and on failure closes the streams and returns false. A
     * header that succeeded is kept in phone.proxyAuthorization and sent up front on later calls.
     */
    boolean proxyConnect() {
        try {
            // 7000 ms bounds each request and reply exchange through sendAndReceive.
            int timeout = 7000;
            String destAddr = this.phone.formatAddress(this.remoteAddress, this.remotePort);
            String header = "";
            String proxyAddr = this.phone.proxyHost(header, destAddr);
            int proxyPort = this.phone.proxyPortOf(0, destAddr);
            // A port below 1 or a host shorter than 2 characters means no proxy applies to this
            // destination.
            if (proxyPort < 1 || proxyAddr.length() < 2) {
                this.phone.log(5, "EVENT,tls proxyconnect no proxy address found");
                return false;
            }
            // The request is the CONNECT line, the stored authorization header if there is one, a
            // User-agent line, and a blank line that ends the headers.
            String header2 = ((header + "CONNECT ") + destAddr + " HTTP/1.0\r\n") + (this.phone.proxyAuthorization.length() > 0 ? this.phone.proxyAuthorization + "\r\n" : "");
            String header3 = header2 + "User-agent: httpswebphone\r\n";
            String request = header3 + "\r\n";
            int success = 0;
            String answer = sendAndReceive(proxyAddr, proxyPort, request, timeout);
            // A status is accepted only when it starts within the first six characters of the
            // reply, so the same text later in the body does not count. For example, "HTTP/1.1 200
            // Connection established" at the start gives p = 0.
            int p = answer.indexOf("HTTP/1.0 200");
            if (p < 0 || p > 5) {
                p = answer.indexOf("HTTP/1.1 200");
            }
            if (p < 0 || p > 5) {
                p = answer.indexOf("HTTP/1.0 202");
            }
            if (p < 0 || p > 5) {
                p = answer.indexOf("HTTP/1.1 202");
            }
            if (p < 0 || p > 5) {
                p = answer.indexOf("HTTP/1.0 200");
            }
            if (p >= 0 && p <= 5) {
                success = 1;
                // connectPhase is capped at 10 on success and never raised here.
                if (this.phone.connectPhase > 10) {
                    this.phone.connectPhase = 10;
                }
                this.phone.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth");
            }
            int idx = 0;
            if (success == 0) {
                // Up to three rounds. A round ends early on stopping, on success, or on any
                // failure that cannot be retried.
                for (int i = 0; i < 3 && !this.stopping; i++) {
                    // The challenge header must follow a newline, so its index is at least 1. A
                    // value below 1 means neither challenge was found and there is nothing to
                    // answer.
                    int authIndex = answer.toLowerCase(PhoneCore.locale).indexOf("\nproxy-authenticate:");
                    if (authIndex < 1) {
                        authIndex = answer.toLowerCase(PhoneCore.locale).indexOf("\nwww-authenticate:");
                    }
                    if (authIndex < 1) {
                        this.phone.log(3, "WARNING,tls proxyconnect no ok and no auth request");
                        break;
                    }
                    this.phone.log(3, "WARNING,tls proxyconnect auth try");
                    // The UI is asked when credentials are missing or when a previous round failed
                    // (idx is set after each failure), provided canAskProxyAuth allows it.
                    if ((idx != 0 || this.phone.proxyPassword.length() < 1 || this.phone.proxyUsername.length() < 1) && this.phone.canAskProxyAuth()) {
                        if (this.phone.connectPhase > 18) {
                            this.phone.connectPhase = 18;
                        }
                        // wait up to about 280 seconds for the user to enter the proxy credentials
                        this.account.asyncneedproxyauthui = 1;
                        // States 0, 3 and 4 of account.asyncneedproxyauthui end the wait; any
                        // other value keeps polling every 100 ms.
                        for (int waited = 0; waited < 2800; waited++) {
                            PhoneCore.sleep(100L);
                            if (this.account.asyncneedproxyauthui == 0) {
                                this.phone.log(3, "WARNING,tls proxyconnect auth ui err");
                                break;
                            }
                            if (this.account.asyncneedproxyauthui == 3) {
                                this.phone.log(3, "WARNING,tls proxyconnect auth done");
                                break;
                            }
                            if (this.account.asyncneedproxyauthui == 4) {
                                this.phone.log(3, "WARNING,tls proxyconnect auth canceled");
                                break;
                            }
                        }
                    }
                    // Credentials are checked again after the UI, so a canceled or failed dialog
                    // ends the rounds.
                    if (this.phone.proxyPassword.length() < 1 || this.phone.proxyUsername.length() < 1) {
                        this.phone.log(3, "WARNING,tls proxyconnect auth done but no result");
                        break;
                    }
                    // Takes the challenge from just after the newline up to the next carriage
                    // return, searched from ten characters on. If no carriage return follows,
                    // substring throws and the outer catch returns false.
                    String authline = answer.substring(authIndex + 1, answer.indexOf(13, authIndex + 10)).trim();
                    String authstr = "";
                    // Digest is used if the challenge names it anywhere, otherwise basic. An empty
                    // result ends the rounds.
                    if (authline.toLowerCase(PhoneCore.locale).indexOf("digest") >= 0) {
                        authstr = this.phone.digestAuthorization(authline, "", "CONNECT", this.phone.proxyUsername, this.phone.proxyPassword);
                    } else {
                        authstr = this.phone.basicAuthorization(authline, this.phone.proxyUsername, this.phone.proxyPassword);
                    }
                    if (authstr.length() <= 0) {
                        this.phone.log(3, "WARNING,tls proxyconnect auth alg ret null");
                        break;
                    }
                    // The retry request carries the freshly computed header instead of the stored
                    // one.
                    String header4 = (("") + "CONNECT ") + destAddr + " HTTP/1.0\r\n";
                    String header5 = (header4 + authstr + "\r\n") + "User-agent: httpswebphone\r\n";
                    String request2 = header5 + "\r\n";
                    // The old connection is dropped, so sendAndReceive opens a new one to the
                    // proxy for this round.
                    closeStreams();
                    answer = sendAndReceive(proxyAddr, proxyPort, request2, timeout);
                    int p2 = answer.indexOf("HTTP/1.0 200");
                    if (p2 < 0 || p2 > 5) {
                        p2 = answer.indexOf("HTTP/1.1 200");
                    }
                    if (p2 < 0 || p2 > 5) {
                        p2 = answer.indexOf("HTTP/1.0 202");
                    }
                    if (p2 < 0 || p2 > 5) {
                        p2 = answer.indexOf("HTTP/1.1 202");
                    }
                    if (p2 < 0 || p2 > 5) {
                        p2 = answer.indexOf("HTTP/1.0 200");
                    }
                    if (p2 >= 0 && p2 <= 5) {
                        this.phone.proxyAuthorization = authstr;
                        if (this.phone.connectPhase > 10) {
                            this.phone.connectPhase = 10;
                        }
                        this.phone.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth");
                        success = 1;
                        break;
                    }
                    this.phone.log(3, "WARNING,tls proxyconnect auth failed " + PhoneCore.intToStr(i));
                    idx = 1;
                }
            }
            // On failure the streams are closed before returning false, so no half-open tunnel
            // remains.
            if (success == 0) {
                closeStreams();
                this.phone.log(3, "WARNING,tls proxyconnect connect not connected");
                return false;
            }
            this.phone.log(3, "EVENT,tls proxyconnect connect succeed");
            return true;
        } catch (Throwable ex) {
            this.phone.logException(3, "TCPProxyConnectDetect", ex);
            closeStreams();
            return false;
        }
    }

    /**
     * Defaults to no proxy and to the remote address and port.
     */
    boolean initSocket() {
        return initSocket((Proxy) null, "", 0);
    }

    boolean initSocket(Proxy proxy) {
        return initSocket(proxy, "", 0);
    }

    /**
     * Explicit host and port with no proxy. Below level 4 the socket stays unconnected, and the
     * host only feeds the log and addressFamily.
     */
    boolean initSocket(String domain, int port) {
        return initSocket((Proxy) null, domain, port);
    }

    /**
     * Builds a fresh SSLSocket in sslSocket and returns true when setup completed. Below
     * verification level 4 with no real proxy, the socket comes back unconnected and the caller
     * connects it. Otherwise it is a TLS layer over an already connected plain socket. step
     * records progress for the exception log.
     */
    boolean initSocket(Proxy proxy, String host, int port) {
        int step = 0;
        try {
            step = 1;
            if (this.sslSocket != null) {
                try {
                    this.sslSocket.close();
                } catch (Throwable th) {
                }
            }
            this.sslSocket = null;
            this.socketFactory = null;
            step = 2;
            // A bracketed host is reduced to the text between the brackets before use.
            if (host != null && host.length() > 1 && host.charAt(0) == '[') {
                host = this.phone.between(host, "[", "]");
            }
            // A missing host or port falls back to the stored remote target. Both are replaced
            // together, even when only one is missing.
            if (host.length() < 1 || port < 1) {
                step = 3;
                host = this.remoteAddress;
                port = this.remotePort;
            }
            if (this.phone.logLevel >= 5) {
                this.phone.log(5, "EVENT, TLS connect to " + this.phone.formatAddress(host, port) + " " + this.label);
            }
            step = 5;
            KeyManager[] managers = null;
            // A configured client certificate file is loaded as a key store. A failure at any step
            // is logged with its step number, and setup continues without client keys.
            if (this.phone.clientCertFile.length() > 0) {
                step = 410;
                try {
                    step = 411;
                    // An empty store type takes the platform default, and pkcs12 if that is empty
                    // too. The chosen type is written back to the phone for later calls.
                    if (this.phone.keyStoreType.length() < 1) {
                        step = 4111;
                        this.phone.keyStoreType = KeyStore.getDefaultType();
                        if (this.phone.keyStoreType.length() < 1) {
                            this.phone.keyStoreType = "pkcs12";
                        }
                    }
                    step = 4112;
                    KeyStore keyStore = KeyStore.getInstance(this.phone.keyStoreType);
                    step = 412;
                    keyStore.load(new FileInputStream(this.phone.clientCertFile), this.phone.clientCertPassword.toCharArray());
                    step = 413;
                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    step = 414;
                    keyManagerFactory.init(keyStore, this.phone.clientCertPassword.toCharArray());
                    step = 415;
                    managers = keyManagerFactory.getKeyManagers();
                } catch (Throwable ex) {
                    this.phone.logException(5, "Cannot load specified TLS client certificate (" + PhoneCore.intToStr(step) + ")", ex);
                    this.socketFactory = null;
                }
            }
            step = 416;
            // The phone's shared context is used as it is, with prepareTls run first below level
            // 2. A failure here leaves the factory null, so the fallbacks below apply.
            if (this.phone.sslContext != null) {
                try {
                    if (this.phone.tlsVerifyLevel < 2) {
                        this.phone.prepareTls();
                    }
                    step = 417;
                    this.socketFactory = this.phone.sslContext.getSocketFactory();
                } catch (Throwable ex) {
                    this.phone.logException(5, "SSLInstallTrustedCert0", ex);
                    this.socketFactory = null;
                }
            }
            step = 418;
            // The accept-all context is tried only when the shared context gave no factory and the
            // level is below 3.
            if (this.socketFactory == null && this.phone.tlsVerifyLevel < 3) {
                step = 419;
                TrustManager[] trustManagers = null;
                try {
                    this.phone.prepareTls();
                    try {
                        // accepts any server certificate; only used below verification level 3
                        trustManagers = new TrustManager[]{new X509TrustManager() {
                            public X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }

                            public void checkClientTrusted(X509Certificate[] certificates, String authType) {
                            }

                            public void checkServerTrusted(X509Certificate[] certificates, String authType) {
                            }
                        }};
                    } catch (Throwable ex) {
                        this.phone.logException(5, "GettrustAllCerts", ex);
                    }
                    step = 420;
                    try {
                        // Protocol priority: the one pinned by an earlier successful connect, then
                        // the phone's configured name, then the current value, then "TLS". For
                        // example, with all three empty the result is "TLS".
                        if (this.configuredProtocol.length() > 0) {
                            this.tlsProtocol = this.configuredProtocol;
                        } else if (this.phone.tlsProtocolName.length() > 0) {
                            this.tlsProtocol = this.phone.tlsProtocolName;
                        } else if (this.tlsProtocol.length() < 1) {
                            this.tlsProtocol = "TLS";
                        }
                        SSLContext context = SSLContext.getInstance(this.tlsProtocol);
                        context.init(managers, trustManagers, new SecureRandom());
                        this.socketFactory = context.getSocketFactory();
                    } catch (Throwable ex) {
                        this.phone.logException(5, "SSLInstallTrustedCert1", ex);
                        this.socketFactory = null;
                    }
                    // If that context fails, the other of TLS and TLSv1.2 is tried once. A null
                    // SecureRandom makes init use the default source.
                    if (this.socketFactory == null && (this.phone.tlsVerifyLevel < 3 || this.phone.tlsProtocolName.length() < 1)) {
                        try {
                            if (this.tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
                                this.tlsProtocol = "TLS";
                            } else {
                                this.tlsProtocol = "TLSv1.2";
                            }
                            SSLContext context = SSLContext.getInstance(this.tlsProtocol);
                            context.init(managers, trustManagers, null);
                            this.socketFactory = context.getSocketFactory();
                        } catch (Throwable ex) {
                            this.phone.logException(5, "SSLInstallTrustedCert1b", ex);
                            this.socketFactory = null;
                        }
                    }
                } catch (Throwable ex) {
                    this.phone.logException(5, "SSLInstallTrustedCert2", ex);
                }
            }
            step = 10;
            // Still no factory: with a configured protocol name and a level below 3, contexts with
            // null trust managers, which means the installed default trust managers, are tried.
            // The chosen protocol comes first, then the other of TLS and TLSv1.2.
            if (this.socketFactory == null) {
                if (this.phone.tlsProtocolName.length() > 0 && this.phone.tlsVerifyLevel < 3) {
                    try {
                        if (this.configuredProtocol.length() > 0) {
                            this.tlsProtocol = this.configuredProtocol;
                        } else if (this.phone.tlsProtocolName.length() > 0) {
                            this.tlsProtocol = this.phone.tlsProtocolName;
                        } else if (this.tlsProtocol.length() < 1) {
                            this.tlsProtocol = "TLS";
                        }
                        SSLContext context = SSLContext.getInstance(this.tlsProtocol);
                        context.init(managers, null, new SecureRandom());
                        this.socketFactory = context.getSocketFactory();
                    } catch (Throwable ex) {
                        this.socketFactory = null;
                        this.phone.logException(5, "SSLInstallTrustedCert2x1", ex);
                    }
                    if (this.socketFactory == null) {
                        try {
                            if (this.tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
                                this.tlsProtocol = "TLS";
                            } else {
                                this.tlsProtocol = "TLSv1.2";
                            }
                            SSLContext context = SSLContext.getInstance(this.tlsProtocol);
                            context.init(managers, null, null);
                            this.socketFactory = context.getSocketFactory();
                        } catch (Throwable ex) {
                            this.socketFactory = null;
                            this.phone.logException(5, "SSLInstallTrustedCert2x2", ex);
                        }
                    }
                    // A last attempt also drops the client key managers; it runs only when keys
                    // had been loaded.
                    if (this.socketFactory == null && managers != null && this.phone.tlsVerifyLevel < 3) {
                        try {
                            SSLContext context = SSLContext.getInstance("TLS");
                            context.init(null, null, null);
                            this.socketFactory = context.getSocketFactory();
                        } catch (Throwable ex) {
                            this.socketFactory = null;
                            this.phone.logException(5, "SSLInstallTrustedCert2x3", ex);
                        }
                    }
                }
                // The platform default factory is the final fallback, so socketFactory is set from
                // here on.
                if (this.socketFactory == null) {
                    this.socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                }
            }
            step = 11;
            Socket socket = null;
            // Below level 4 with no real proxy, the factory makes an unconnected socket. connect
            // or sendAndReceive connects it later.
            if (this.phone.tlsVerifyLevel < 4 && (proxy == null || proxy == Proxy.NO_PROXY)) {
                step = 1111;
                this.sslSocket = (SSLSocket) this.socketFactory.createSocket();
            } else {
                step = 1112;
                // Otherwise a plain socket is connected first and TLS is layered over it with
                // autoClose true, so closing sslSocket also closes the plain socket. peerHost is
                // the name handed to that layer.
                String peerHost = host;
                int peerPort = port;
                if (proxy != null && proxy != Proxy.NO_PROXY) {
                    this.phone.log(5, "EVENT, TLS using proxy for " + this.phone.formatAddress(host, port));
                    step = 1113;
                    socket = new Socket(proxy);
                    // the TLS peer is the server behind the proxy, so SNI and the host check take its name
                } else {
                    this.phone.log(5, "EVENT, TLS using domain validation for " + this.phone.formatAddress(host, port) + " (" + this.label + ")");
                    socket = new Socket();
                    // domain validation needs a host name instead of a plain IP
                    if (this.phone.isIpAddress(peerHost)) {
                        String ipHost = peerHost;
                        if (this.label.length() > 0) {
                            peerHost = this.label;
                        }
                        if (this.phone.isIpAddress(peerHost) && !this.phone.isPrivateAddress(peerHost)) {
                            peerHost = this.phone.domainForPort(443);
                            if (this.phone.isIpAddress(peerHost)) {
                                peerHost = ipHost;
                            }
                        }
                    }
                }
                // The connect timeout is random, between 6000 and 25000 ms.
                socket.connect(new InetSocketAddress(host, port), this.phone.randomInt(6000, 25000));
                this.sslSocket = (SSLSocket) this.socketFactory.createSocket(socket, peerHost, peerPort, true);
            }
            // At level 4 and above the socket is always the layered one from the branch above.
            // HTTPS endpoint identification makes the handshake check the certificate against
            // peerHost. The methods are looked up by reflection, so a platform without them ends
            // in the catch, which closes both sockets and returns false.
            if (this.phone.tlsVerifyLevel >= 4) {
                try {
                    this.phone.log(5, "EVENT, domain validation init");
                    step = 3410;
                    Class paramsClass = Class.forName("javax.net.ssl.SSLParameters");
                    step = 3411;
                    Object params = paramsClass.newInstance();
                    step = 3412;
                    Class[] stringArgs = {new String().getClass()};
                    step = 3413;
                    Method setAlgorithm = paramsClass.getDeclaredMethod("setEndpointIdentificationAlgorithm", stringArgs);
                    step = 3414;
                    Object[] algorithmArgs = {"HTTPS"};
                    step = 3415;
                    setAlgorithm.invoke(params, algorithmArgs);
                    step = 3416;
                    Class socketClass = Class.forName("javax.net.ssl.SSLSocket");
                    step = 3417;
                    Class[] paramsArgs = {paramsClass};
                    step = 3418;
                    Method setParams = socketClass.getDeclaredMethod("setSSLParameters", paramsArgs);
                    step = 3419;
                    Object[] paramsValues = {params};
                    step = 3420;
                    setParams.invoke(this.sslSocket, paramsValues);
                    step = 3421;
                    this.phone.log(5, "EVENT, domain validation successfully set");
                } catch (Throwable ex) {
                    step = 3427;
                    this.phone.logException(3, "tlssetdomainverify (" + PhoneCore.intToStr(step) + ")", ex);
                    step = 3428;
                    try {
                        this.sslSocket.close();
                    } catch (Throwable th) {
                    }
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                        return false;
                    } catch (Throwable th) {
                        return false;
                    }
                }
            }
            // Client mode with session creation, and no client authentication is demanded. An
            // error while setting any option is logged, and the socket is still used.
            try {
                step = 51141;
                this.sslSocket.setUseClientMode(true);
                step = 51142;
                this.sslSocket.setNeedClientAuth(false);
                step = 51143;
                this.sslSocket.setWantClientAuth(false);
                step = 51144;
                this.sslSocket.setEnableSessionCreation(true);
                step = 51145;
                if (this.phone.transport >= 3) {
                    step = 51146;
                    if (!this.phone.randomizeTrafficClass || this.phone.randomInt(0, 100) > 15) {
                        this.sslSocket.setTrafficClass(16);
                    }
                } else if (this.phone.trafficClass == 1) {
                    this.sslSocket.setTrafficClass(4);
                } else if (this.phone.trafficClass > 1) {
                    this.sslSocket.setTrafficClass(this.phone.trafficClass);
                }
                step = 51147;
                this.sslSocket.setPerformancePreferences(1, 5, 1);
                step = 51148;
                if (this.phone.tcpNoDelay != 0) {
                    step = 51149;
                    this.sslSocket.setTcpNoDelay(true);
                }
                step = 51150;
                // 60000 ms read timeout. run counts these timeouts and reconnects on the sixth in
                // a row.
                this.sslSocket.setSoTimeout(60000);
                step = 51151;
                this.sslSocket.setReceiveBufferSize(this.phone.receiveBufferSize());
                step = 51152;
                this.sslSocket.setSendBufferSize(this.phone.sendBufferSize());
                step = 51153;
            } catch (Throwable ex) {
                this.phone.logException(3, "tlssetparams (" + PhoneCore.intToStr(step) + ")", ex);
            }
            step = 51190;
            // Only the layered socket is connected at this point, so only it handshakes here. An
            // unconnected socket handshakes after the caller connects it.
            if (this.sslSocket.isConnected()) {
                step = 51191;
                this.sslSocket.startHandshake();
                step = 51192;
            }
            step = 12;
            // Records the peer's address family while the host is known.
            this.transportMode = this.phone.addressFamily(host, this.transportMode);
            return true;
        } catch (Throwable ex) {
            this.phone.logException(3, "InitTLSSocket (" + PhoneCore.intToStr(step) + ")", ex);
            return false;
        }
    }

    public int connect(String host, int port, int flags) {
        return connect(host, port, flags, 0);
    }

    /**
     * Stores the label first so initSocket can use it as the TLS peer name.
     */
    public int connect(String host, int port, int flags, String label) {
        this.label = label;
        return connect(host, port, flags, 0);
    }

    /**
     * Tears down the current connection, resolves the target, and makes up to 30 attempts. Each
     * attempt builds a socket with the strategy picked for that retry count, connects it, checks
     * the TLS session and, on transport 5, opens a proxy tunnel. Returns the local port (above 0)
     * on success and -1 on failure. A domain-validation failure at level 4 or above returns -1 at
     * once, without further retries.
     */
    public int connect(String host, int port, int flags, int mode) {
        closeConnection();
        // forcedTlsPort overrides any port on transports 4 and 5. Both send methods apply the same
        // rule.
        if (this.phone.forcedTlsPort > 0 && (this.phone.transport == 4 || this.phone.transport == 5)) {
            port = this.phone.forcedTlsPort;
        }
        // Records the start time of the first connect only. Handling incoming SIP later sets it to
        // 1.
        if (this.phone.connectStartTime == 0L) {
            this.phone.connectStartTime = PhoneCore.now();
        }
        int startIndex = 0;
        if (host != null && host.length() > 1 && host.charAt(0) == '[') {
            host = this.phone.between(host, "[", "]");
        }
        // Resolution order is the argument, then the stored remote target, then the default
        // target; ports below 1 and empty hosts count as missing. For example, connect("", 0, 0)
        // after a connect to host A port 5061 goes to A:5061 again.
        if (port < 1) {
            port = this.remotePort;
        }
        if (host.length() < 1) {
            host = this.remoteAddress;
        }
        if (port < 1) {
            port = this.defaultPort;
        }
        if (host.length() < 1) {
            host = this.defaultAddress;
        }
        this.remoteAddress = host;
        this.remotePort = port;
        if (!this.wroteData && this.connected) {
            String altHost = this.phone.alternativeAddress(host);
            if (altHost.length() > 0) {
                this.phone.log(3, "EVENT,change connect ip from " + host + " to " + altHost);
                host = altHost;
            }
        }
        // defaultPort starts at 1, so the first connect records its target as the default. Later
        // connects keep it unless that port was below 9.
        if (this.defaultPort < 9) {
            this.defaultAddress = host;
            this.defaultPort = port;
        }
        this.connectFlags = startIndex;
        this.pendingPort = 0;
        int retry = 0;
        // The keys, the handshake flag and the end-of-stream flag belong to one connection and
        // start over here.
        this.xorKey = 0;
        this.receiveXorKey = 0;
        this.firstPacketPending = true;
        this.readEof = false;
        String connectHost = this.remoteAddress;
        int connectPort = this.remotePort;
        int step = 101;
        // On transport 5 the socket goes to the proxy for this destination. If no proxy is found,
        // the remote target is used directly.
        if (this.phone.transport == 5) {
            step = 102;
            connectHost = this.phone.proxyHost(this.phone.defaultProxyHost, this.remoteAddress);
            connectPort = this.phone.proxyPortOf(this.phone.defaultProxyPort, this.remoteAddress);
            if (connectPort < 1 || connectHost.length() < 1) {
                connectHost = this.remoteAddress;
                connectPort = this.remotePort;
            }
        }
        step = 103;
        int proxyChoice = 0;
        // attempt steps by 2 from 0 to below 60, so there are 30 attempts and retry counts 1 to
        // 30.
        for (int attempt = startIndex; attempt < startIndex + 60; attempt += 2) {
            try {
                step = 104;
                retry++;
                if (this.stopping) {
                    break;
                }
                // Before anything was ever sent or received, even retries try the phone's
                // alternative address for the host, if one exists.
                if (!this.wroteData && retry > 1 && retry % 2 == 0) {
                    String altHost = this.phone.alternativeAddress(connectHost);
                    if (altHost.length() > 0) {
                        connectHost = altHost;
                    }
                }
                // When no protocol is pinned, retries 3, 6, 9 and so on switch between TLSv1.2 and
                // TLS.
                if (this.configuredProtocol.length() < 1 && retry > 1 && retry % 3 == 0 && (this.phone.tlsVerifyLevel < 3 || this.phone.tlsProtocolName.length() < 1)) {
                    if (this.tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
                        this.tlsProtocol = "TLS";
                    } else {
                        this.tlsProtocol = "TLSv1.2";
                    }
                }
                // Transport 5 gives up on the proxy at the third retry and switches the whole
                // phone to transport 4 with the direct target.
                if (this.phone.transport == 5 && retry == 3) {
                    step = 105;
                    this.phone.log(3, "EVENT,tls proxy switch to direct tls");
                    this.phone.transport = 4;
                    connectHost = this.remoteAddress;
                    connectPort = this.remotePort;
                }
                step = 106;
                closeStreams();
                // Ports below 7 are treated as unset and become 5061.
                if (connectPort < 7) {
                    if (this.phone.logLevel >= 5) {
                        this.phone.log(5, "EVENT,auto set tls port to 5061");
                    }
                    connectPort = 5061;
                }
                if (this.phone.logLevel >= 5) {
                    this.phone.log(3, "EVENT,tls connecting to " + this.phone.formatAddress(connectHost, connectPort) + " " + this.label + " from " + PhoneCore.intToStr(startIndex) + " (retry: " + PhoneCore.intToStr(retry) + ", allowmultiple: " + PhoneCore.intToStr(this.phone.allowMultiple) + ")");
                }
                step = 107;
                this.connectMode = -1;
                boolean initOk = false;
                // choose between direct, system proxy and explicit address depending on the retry count
                if (this.preferredMode == 0) {
                    proxyChoice = 51;
                    initOk = initSocket(Proxy.NO_PROXY);
                } else if (this.preferredMode == 1) {
                    proxyChoice = 52;
                    initOk = initSocket();
                } else if (this.preferredMode == 2) {
                    proxyChoice = 53;
                    initOk = initSocket(connectHost, connectPort);
                } else if (this.phone.transport == 5 && retry % 2 == 0) {
                    proxyChoice = 1;
                    initOk = initSocket(Proxy.NO_PROXY);
                    this.connectMode = 0;
                } else if (startIndex > 0) {
                    if (!this.phone.proxyFirst && retry < 2) {
                        proxyChoice = 2;
                        initOk = initSocket(Proxy.NO_PROXY);
                        this.connectMode = 0;
                    } else if (retry == 3) {
                        proxyChoice = 3;
                        initOk = initSocket(Proxy.NO_PROXY);
                        this.connectMode = 0;
                    } else if (retry >= 5 && retry <= 10 || retry >= 13) {
                        if (retry > 13 && retry < 16) {
                            proxyChoice = 5;
                            initOk = initSocket(connectHost, connectPort);
                            this.connectMode = 2;
                        } else if (retry > 30 && retry % 7 == 0) {
                            proxyChoice = 27;
                            initOk = initSocket(connectHost, connectPort);
                            this.connectMode = 2;
                        } else if (retry > 20 && retry % 5 == 0) {
                            proxyChoice = 25;
                            initOk = initSocket(Proxy.NO_PROXY);
                            this.connectMode = 0;
                        } else if (retry > 20 && retry % 4 == 0) {
                            proxyChoice = 26;
                            initOk = initSocket();
                            this.connectMode = 1;
                        } else {
                            proxyChoice = 6;
                            initOk = initSocket();
                            this.connectMode = 1;
                        }
                    } else {
                        proxyChoice = 4;
                        initOk = initSocket(connectHost, connectPort);
                        this.connectMode = 2;
                    }
                } else if (!this.phone.useSystemProxy && this.phone.proxyAddress.length() <= 0 && this.phone.proxy == null) {
                    if (!this.phone.proxyFirst && retry < 2) {
                        proxyChoice = 14;
                        initOk = initSocket(Proxy.NO_PROXY);
                        this.connectMode = 0;
                    } else if (retry == 3) {
                        proxyChoice = 15;
                        initOk = initSocket(Proxy.NO_PROXY);
                        this.connectMode = 0;
                    } else if (retry >= 5 && retry <= 10 || retry >= 13) {
                        if (retry > 14 && retry < 17) {
                            proxyChoice = 17;
                            initOk = initSocket(connectHost, connectPort);
                            this.connectMode = 2;
                        } else if (retry > 30 && retry % 7 == 0) {
                            proxyChoice = 41;
                            initOk = initSocket(connectHost, connectPort);
                            this.connectMode = 2;
                        } else if (retry > 20 && retry % 5 == 0) {
                            proxyChoice = 21;
                            initOk = initSocket(Proxy.NO_PROXY);
                            this.connectMode = 0;
                        } else if (retry > 20 && retry % 3 == 0) {
                            proxyChoice = 20;
                            initOk = initSocket();
                            this.connectMode = 1;
                        } else {
                            proxyChoice = 18;
                            initOk = initSocket(connectHost, connectPort);
                            this.connectMode = 2;
                        }
                    } else {
                        proxyChoice = 16;
                        initOk = initSocket();
                        this.connectMode = 1;
                    }
                } else if (retry < 2) {
                    if (this.phone.proxy != null) {
                        proxyChoice = 7;
                        initOk = initSocket(this.phone.proxy);
                    } else if (this.phone.proxyAddress.length() > 0) {
                        proxyChoice = 8;
                        initOk = initSocket();
                        this.connectMode = 1;
                    } else {
                        proxyChoice = 9;
                    }
                } else if (retry == 3) {
                    proxyChoice = 10;
                    initOk = initSocket(Proxy.NO_PROXY);
                    this.connectMode = 0;
                } else if (retry >= 5 && retry <= 10 || retry >= 13) {
                    if (retry > 13 && retry < 16) {
                        proxyChoice = 12;
                        initOk = initSocket(connectHost, connectPort);
                        this.connectMode = 2;
                    } else if (retry > 25 && retry % 5 == 0) {
                        proxyChoice = 30;
                        initOk = initSocket(connectHost, connectPort);
                        this.connectMode = 2;
                    } else if (retry > 20 && retry % 5 == 0) {
                        proxyChoice = 23;
                        initOk = initSocket(Proxy.NO_PROXY);
                        this.connectMode = 0;
                    } else if (retry > 20 && retry % 4 == 0) {
                        proxyChoice = 24;
                        initOk = initSocket();
                        this.connectMode = 1;
                    } else {
                        proxyChoice = 13;
                        initOk = initSocket(connectHost, connectPort);
                        this.connectMode = 2;
                    }
                } else {
                    proxyChoice = 11;
                    initOk = initSocket();
                    this.connectMode = 1;
                }
                step = 108;
                // No socket was made, as in proxy choice 9, so the next attempt follows without a
                // pause.
                if (this.sslSocket == null) {
                    continue;
                }
                // At level 4 and above a failed setup is final: the host is marked unreachable and
                // localPort is set to -1.
                if (!initOk && this.phone.tlsVerifyLevel >= 4) {
                    this.phone.log(1, "ERROR,tls failed to init with domain validation to " + this.phone.formatAddress(connectHost, connectPort) + " (" + PhoneCore.intToStr(this.preferredMode) + " " + PhoneCore.intToStr(proxyChoice) + ")");
                    this.localPort = -1;
                    this.phone.markUnreachable(connectHost);
                    return -1;
                }
                // A layered socket is already connected; an unconnected one is connected below.
                if (this.sslSocket.isConnected()) {
                    if (!initOk) {
                        this.phone.log(4, "EVENT,tls socket connected with noinit to " + this.phone.formatAddress(connectHost, connectPort) + " (" + PhoneCore.intToStr(this.preferredMode) + ")");
                    }
                } else {
                    if (this.phone.tlsVerifyLevel >= 4) {
                        this.phone.log(1, "ERROR,tls failed to connect with domain validation to " + this.phone.formatAddress(connectHost, connectPort) + " (" + PhoneCore.intToStr(this.preferredMode) + " " + PhoneCore.intToStr(proxyChoice) + ")");
                        this.localPort = -1;
                        this.phone.markUnreachable(connectHost);
                        return -1;
                    }
                    step = 109;
                    // 12000 ms normally, or 4500 ms when the phone asks for short timeouts and the
                    // address is not yet known.
                    int connectTimeout = 12000;
                    if (this.phone.shortConnectTimeout() && !this.phone.isKnownAddress(this.phone.formatAddress(connectHost, connectPort))) {
                        connectTimeout = 4500;
                    }
                    this.phone.log(4, "EVENT,tls socket connecting to " + this.phone.formatAddress(connectHost, connectPort) + " " + PhoneCore.boolToStr(initOk) + " " + PhoneCore.intToStr(connectTimeout) + "...");
                    this.sslSocket.connect(new InetSocketAddress(connectHost, connectPort), connectTimeout);
                    step = 110;
                    if (!this.sslSocket.isConnected()) {
                        this.phone.log(5, "WARNING,tls failed to connect to " + this.phone.formatAddress(connectHost, connectPort) + " (" + PhoneCore.intToStr(this.preferredMode) + " " + PhoneCore.intToStr(proxyChoice) + ")");
                        this.phone.networkError();
                        continue;
                    }
                }
                step = 104520;
                this.phone.log(4, "EVENT,tls socket connected to " + this.phone.formatAddress(connectHost, connectPort) + " (proxy: " + PhoneCore.intToStr(proxyChoice) + " " + PhoneCore.intToStr(this.preferredMode) + " " + PhoneCore.intToStr(this.connectMode) + " " + PhoneCore.intToStr(this.phone.transport) + ")");
                // getSession runs the handshake if it has not happened, and returns an invalid
                // session rather than throwing when the handshake fails. At level 2 and above, an
                // invalid session closes the socket and returns -1. At level 1 and below nothing
                // is checked, and the handshake happens on the first read or write.
                if (this.phone.tlsVerifyLevel > 1) {
                    step = 104521;
                    SSLSession session = this.sslSocket.getSession();
                    step = 104522;
                    if (session.isValid()) {
                        this.phone.log(4, "EVENT,tls session is secured");
                    } else {
                        if (this.phone.tlsVerifyLevel >= 2) {
                            this.phone.log(2, "ERROR,TLS session securing failed");
                            step = 104523;
                            this.localPort = -1;
                            this.sslSocket.close();
                            this.phone.markUnreachable(connectHost);
                            return -1;
                        }
                        this.phone.log(4, "WARNING,TLS session securing failed");
                    }
                }
                step = 111;
                this.inputStream = this.sslSocket.getInputStream();
                step = 1111;
                this.outputStream = this.sslSocket.getOutputStream();
                step = 112;
                // On transport 5 the TLS connection goes to the proxy, and proxyConnect opens the
                // tunnel over it. During authentication proxyConnect may replace sslSocket and the
                // streams with a new connection, so they are checked again below.
                if (this.phone.transport == 5) {
                    step = 113;
                    if (!proxyConnect() || this.sslSocket == null) {
                        this.phone.markUnreachable(connectHost);
                        continue;
                    }
                }
                if (this.inputStream == null || this.outputStream == null) {
                    this.phone.markUnreachable(connectHost);
                    continue;
                }
                step = 114;
                // 8888 is used when the socket reports no port, which keeps the return value
                // positive.
                this.localPort = this.sslSocket.getLocalPort();
                if (this.localPort < 1) {
                    this.localPort = 8888;
                }
                this.transportMode = this.phone.addressFamily(host, this.transportMode);
                this.xorKey = 0;
                this.receiveXorKey = 0;
                // Pins the protocol that worked, so later initSocket calls start with it and
                // connect stops switching.
                if (this.tlsProtocol.length() > 0) {
                    this.configuredProtocol = this.tlsProtocol;
                }
                this.firstPacketPending = true;
                this.connected = true;
                this.pendingPort = 0;
                step = 11435;
                // Remembers the strategy that worked, for use by every later connect.
                if (this.connectMode >= 0) {
                    this.preferredMode = this.connectMode;
                }
                step = 11436;
                // After a reconnect, re-registration is requested only when reregisterOnReconnect
                // is set and the last registration is more than 6 s old. The phone must also be
                // registered, the handler active, and no call in progress.
                if (this.reconnecting && this.callHandler != null && this.phone.reregisterOnReconnect && PhoneCore.now() - this.phone.lastRegisterTime > 6000L && this.phone.isRegistered() && this.callHandler.active && this.phone.activeCalls < 1) {
                    step = 11437;
                    this.callHandler.restart(5, null, -2, "", "tls reconnect");
                }
                this.reconnecting = false;
                step = 115;
                if (this.phone.logLevel >= 5) {
                    this.phone.log(5, "EVENT,tls connected and initialized ok");
                }
                return this.localPort;
            } catch (Throwable ex) {
                this.phone.logException(3, "tls init (proxy: " + PhoneCore.intToStr(proxyChoice) + " " + PhoneCore.intToStr(this.preferredMode) + " " + PhoneCore.intToStr(this.connectMode) + " " + PhoneCore.intToStr(this.phone.transport) + " oop: " + PhoneCore.intToStr(step) + " rtry: " + PhoneCore.intToStr(retry) + ")", ex);
                this.phone.markUnreachable(connectHost);
                this.reconnecting = true;
                try {
                    step = 116;
                    if (this.stopping) {
                        break;
                    }
                    // networkError is reported on the first retry and on every fifth.
                    if (retry < 2 || retry % 5 == 0) {
                        this.phone.networkError();
                    }
                    if (retry > 30) {
                        sleep(12000L);
                        continue;
                    }
                    if (retry > 15) {
                        PhoneCore.sleep(retry * 100);
                        continue;
                    }
                    if (retry > 7) {
                        sleep(0L, 1);
                    }
                } catch (Throwable ex2) {
                    this.phone.logException(3, "tls init sleep (" + PhoneCore.intToStr(step) + ")", ex2);
                }
            }
        }
        // Reached when all attempts failed or stopping was set.
        this.phone.log(1, "ERROR,tls cannot connect to " + this.phone.formatAddress(host, port) + " from " + PhoneCore.intToStr(startIndex));
        this.pendingPort = 0;
        return -1;
    }

    /**
     * Converts the packet with PhoneCore.toBytes for text or toRawBytes for binary, then sends it.
     * A success sets sentSuccessfully, and a failure moves phone.sendFailState from 1 to 2.
     */
    public boolean send(String host, int port, String packet, CallHandler2 callEndpoint, boolean isText) {
        try {
            if (this.phone.forcedTlsPort > 0 && (this.phone.transport == 4 || this.phone.transport == 5)) {
                port = this.phone.forcedTlsPort;
            }
            byte[] packetBytes;
            if (isText) {
                packetBytes = PhoneCore.toBytes(packet);
            } else {
                packetBytes = PhoneCore.toRawBytes(packet);
            }
            boolean sent = send(host, port, packetBytes, packetBytes.length, callEndpoint, isText);
            if (!sent && this.phone.logLevel > 4) {
                this.phone.log(5, "WARNING,tls send failed");
            }
            if (sent) {
                this.sentSuccessfully = true;
            } else if (this.phone.sendFailState == 1) {
                this.phone.sendFailState = 2;
            }
            return sent;
        } catch (Throwable ex) {
            this.phone.logException(3, "tls send string", ex);
            return false;
        }
    }

    /**
     * endpoint always follows the latest caller. lastRtpEndpoint, which receives binary payloads,
     * switches only when none is set or the new endpoint's callState is from 7 to 14. A null
     * endpoint is ignored.
     */
    void setEndpoint(CallHandler2 c) {
        if (c == null) {
            return;
        }
        if (this.endpoint != c) {
            this.endpoint = c;
        }
        if (this.lastRtpEndpoint == null || (this.lastRtpEndpoint != c && c.callState >= 7 && c.callState < 15)) {
            this.lastRtpEndpoint = c;
        }
    }

    /**
     * Stores the first target and a copy of the packet, then starts the thread; run connects and
     * sends them through checkThreadedInit. A packetLength of 0 leaves initData unset, so only a
     * connect happens. On a thread that was already started, start throws, which is logged, and
     * the method returns false.
     */
    public boolean initStartAndSend(String domain, int port, byte[] packet, int packetLength, CallHandler2 callEndpoint, boolean isText, int flags) {
        try {
            this.initHost = domain;
            this.initPort = port;
            if (packetLength > 0) {
                // The copy gets 256 spare bytes, and the caller's array is not kept.
                this.initData = new byte[packetLength + 256];
                System.arraycopy(packet, 0, this.initData, 0, packetLength);
                this.initLength = packetLength;
            }
            this.initEndpoint = callEndpoint;
            this.initIsText = isText;
            this.initType = flags;
            start();
            return true;
        } catch (Throwable ex) {
            this.phone.logException(2, "tls InitStartAndSend", ex);
            return false;
        }
    }

    /**
     * Performs the stored first connect and send on this thread and adjusts phone.tlsFailScore. It
     * adds 1 when connect or send fails, subtracts 1 when only a connect was needed, and subtracts
     * 3 when a connect and a send both worked. Returns false without a target or once stopping is
     * set.
     */
    boolean checkThreadedInit() {
        try {
            if (this.stopping) {
                return false;
            }
            if (this.phone.logLevel > 5) {
                this.phone.log(5, "EVENT, tls init from thread");
            }
            if (this.initPort <= 0 && this.initHost.length() <= 0) {
                return false;
            }
            // connect returns the local port, so 0 or -1 means failure.
            if (connect(this.initHost, this.initPort, this.initType) <= 0) {
                this.phone.tlsFailScore++;
                return false;
            }
            if (this.stopping) {
                return false;
            }
            if (this.initLength < 1) {
                this.phone.tlsFailScore--;
                return true;
            }
            // When masking applies, send XORs initData in place, so the stored copy holds masked
            // bytes afterwards.
            if (!send(this.initHost, this.initPort, this.initData, this.initLength, this.initEndpoint, this.initIsText)) {
                this.phone.tlsFailScore++;
                return false;
            }
            this.phone.tlsFailScore -= 3;
            return true;
        } catch (Throwable ex) {
            this.phone.logException(2, "tls CheckThreadedInit", ex);
            return false;
        }
    }

    /**
     * All four conditions must hold. After closeStreams the socket is null, so the check fails
     * even though connected is still true.
     */
    public boolean isReady() {
        if (this.localPort > 0 && this.sslSocket != null && this.connected && this.sslSocket.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Writes one packet on the current connection and returns whether the write happened. When not
     * connected, or when the packet is for another target, it stores that target as pending for
     * the run loop and returns false instead of connecting itself. On transports 4 and 5 with
     * masking enabled, a handshake goes out before the first packet and each payload byte is XORed
     * with xorKey.
     */
    public boolean send(String host, int port, byte[] packet, int packetLength, CallHandler2 callEndpoint, boolean isText) {
        int step = 0;
        try {
            step = 1;
            if (this.phone.forcedTlsPort > 0 && (this.phone.transport == 4 || this.phone.transport == 5)) {
                port = this.phone.forcedTlsPort;
            }
            // Valid packets are 1 to maxPacketSize bytes with a port of at least 1. Anything else
            // is refused without touching the connection.
            if (packetLength < 1 || packetLength > this.maxPacketSize || packet == null || port < 1) {
                this.phone.log(3, "WARNING,invalid tls packet on send");
                return false;
            }
            if (host != null && host.length() > 1 && host.charAt(0) == '[') {
                host = this.phone.between(host, "[", "]");
            }
            // Not connected: the target is stored for the run loop, and the warning is written at
            // most once every 5 s.
            if (this.localPort < 1 || !this.connected || this.sslSocket == null) {
                step = 2888;
                if (this.lastConnectTime == 0L || PhoneCore.now() - this.lastConnectTime > 5000L) {
                    this.lastConnectTime = PhoneCore.now();
                    this.phone.log(3, "WARNING,tls need first connect from " + this.phone.formatAddress(this.remoteAddress, this.remotePort) + " to " + this.phone.formatAddress(host, port));
                }
                // A binary packet to a port below 7 is sent to port 5061, the same rule connect
                // applies.
                if (port < 7 && !isText) {
                    port = 5061;
                }
                if (port > 0 && host != null && host.length() > 0) {
                    this.pendingAddress = host;
                    this.pendingPort = port;
                }
                this.pendingReturn = this.localPort;
                return false;
            }
            // Outside transport 5, a packet for another target asks for a reconnect in two cases.
            // The first is a phone that is offline, with fewer than 5 such requests, on a
            // transport other than 3. The second is a binary packet to another host on transport
            // 3; && binds tighter than ||, which forms these two cases. Otherwise the packet goes
            // out on the current connection, and a differing target is only logged.
            if (this.phone.transport != 5 && port > 0 && host != null && host.length() > 0) {
                if (this.proxyAttempts < 5 && !this.phone.online && (port != this.remotePort || !host.equals(this.remoteAddress)) && this.phone.transport != 3 || !host.equals(this.remoteAddress) && this.phone.transport == 3 && !isText) {
                    step = 2;
                    if (this.lastConnectTime == 0L || PhoneCore.now() - this.lastConnectTime > 5000L) {
                        this.proxyAttempts++;
                        this.lastConnectTime = PhoneCore.now();
                        this.phone.log(3, "WARNING,tls need to connect from " + this.phone.formatAddress(this.remoteAddress, this.remotePort) + " to " + this.phone.formatAddress(host, port) + " old addr: " + host + ", old port: " + PhoneCore.intToStr(port));
                    }
                    this.pendingAddress = host;
                    this.pendingPort = port;
                    this.pendingReturn = this.localPort;
                    return false;
                }
                if (this.phone.logLevel >= 5 && this.phone.transport != 3 && !isText && (port != this.remotePort || !host.equals(this.remoteAddress))) {
                    this.phone.log(5, "EVENT,(warn) tls should connect from " + this.phone.formatAddress(this.remoteAddress, this.remotePort) + " to " + this.phone.formatAddress(host, port) + " old addr: " + host + ", old port: " + PhoneCore.intToStr(port) + " " + PhoneCore.intToStr(this.proxyAttempts) + " " + PhoneCore.boolToStr(this.phone.online));
                }
            }
            step = 3;
            setEndpoint(callEndpoint);
            if ((this.phone.transport == 4 || this.phone.transport == 5) && PhoneCore.obfuscation >= 1) {
                // xorKey below 1 counts as unset and is loaded from phone.sendKey.
                if (this.xorKey < 1) {
                    this.xorKey = this.phone.sendKey;
                    this.phone.log(5, "EVENT,sendk0 " + PhoneCore.intToStr(this.xorKey));
                }
                // buildHandshake output is written and flushed once per connection, before the
                // first masked payload. connect sets firstPacketPending again, so each new
                // connection repeats it.
                if (this.firstPacketPending) {
                    this.firstPacketPending = false;
                    byte[] handshake = new byte[1024];
                    int handshakeLen = this.phone.buildHandshake(handshake, this.phone.sendKey, false, false, true);
                    this.phone.log(5, "EVENT,tls send first packet " + PhoneCore.intToStr(handshakeLen));
                    this.outputStream.write(handshake, 0, handshakeLen);
                    this.wroteData = true;
                    this.outputStream.flush();
                    PhoneCore.sleep(0L);
                    PhoneCore.sleep(1L);
                }
                // obfuscate the outgoing bytes with the send key
                for (int i = 0; i < packetLength; i++) {
                    // The XOR changes the caller's array in place, so the packet holds masked
                    // bytes after the call; XOR with the same key restores it. For example, byte
                    // 0x41 with key 0x05 becomes 0x44.
                    packet[i] ^= this.xorKey;
                }
            }
            step = 14;
            this.outputStream.write(packet, 0, packetLength);
            step = 15;
            this.wroteData = true;
            // Records the address family on the first write if connect did not already do so.
            if (this.transportMode == 0) {
                this.transportMode = this.phone.addressFamily(host, this.transportMode);
            }
            if (this.phone.logLevel > 7) {
                this.phone.log(8, "EVENT,tls write " + PhoneCore.intToStr(packetLength));
            }
            return true;
        } catch (Throwable ex) {
            // A failed write marks the remote unreachable only when nothing was ever exchanged on
            // the connection. The exception text is matched without its first letter, so both
            // capitalisations match. An unreachable network sets phone.networkUnreachable. An
            // operation-not-permitted error on apiLevel 26 or higher, outside network type 2 and
            // without a VPN, sets PhoneCore.permissionDenied.
            this.phone.logException(2, "tls send buff (" + PhoneCore.intToStr(packetLength) + ") to " + this.phone.formatAddress(host, port) + "  " + PhoneCore.intToStr(step), ex);
            if (!this.wroteData && host.equalsIgnoreCase(this.remoteAddress)) {
                this.phone.markUnreachable(this.remoteAddress);
            }
            if (this.phone.sendFailState == 1) {
                this.phone.sendFailState = 2;
            }
            String message = "";
            if (ex != null && ex.getMessage() != null) {
                message = ex.getMessage();
            }
            if (!message.contains("etwork is unreachable") && !message.contains("ENETUNREACH")) {
                if (!PhoneCore.permissionDenied && this.phone.apiLevel >= 26 && (message.contains("peration not permitte") || message.contains("EPERM")) && this.phone.networkType() != 2 && !this.phone.hasVpn()) {
                    PhoneCore.permissionDenied = true;
                }
            } else if (this.phone.networkUnreachable < 1) {
                this.phone.networkUnreachable = 1;
            }
            try {
                this.phone.log(4, "WARNING, tls need reconnect because cannot send");
                this.phone.networkError();
                // The current target is stored as pending and the phone is informed; the return
                // value stays false.
                this.pendingAddress = this.remoteAddress;
                this.pendingPort = this.remotePort;
                this.pendingReturn = this.phone.lastLocalPort;
            } catch (Throwable ex2) {
                this.phone.logException(2, "tls reconnect", ex2);
            }
            return false;
        }
    }

    /**
     * Thread body. After the stored first connect, it loops until stopping, reconnecting when
     * disconnected or when send left a different pending target, and otherwise blocking on the
     * stream. Each read is checked for a server handshake and unmasked. Short keep-alive patterns
     * are answered directly; other reads go to the HTTP parser or the separator parser. End of
     * stream, errors and repeated timeouts set readEof, and the end of the loop reconnects with a
     * backoff.
     */
    @Override
    public void run() {
        try {
            if (this.stopping) {
                return;
            }
            this.phone.registerThread("TTLS");
            // Read buffer sized like recvBuffer; each read takes at most maxPacketSize bytes.
            byte[] newData = new byte[this.maxPacketSize + 350];
            // Counts consecutive reconnect rounds for the backoff, and is reset once data is
            // processed.
            int nameRetries = 0;
            // 0 at start, 1 in low power, 2 back to normal, 3 keep-alive. A change is made only
            // when the state differs from the target state.
            int powerState = 0;
            this.phone.setNormalPower("tcp333");
            checkThreadedInit();
            while (!this.stopping) {
                try {
                    if (!this.connected) {
                        if (this.phone.logLevel > 4) {
                            this.phone.log(4, "WARNING, tls need init " + PhoneCore.intToStr(nameRetries));
                        }
                        sleep(0L, 1);
                        // Backoff: no pause for the first two rounds, then nameRetries times 100
                        // ms, capped at 40 rounds (4000 ms). For example, the fifth round waits
                        // 500 ms.
                        if (++nameRetries > 2) {
                            if (nameRetries > 40) {
                                nameRetries = 40;
                            }
                            PhoneCore.sleep(nameRetries * 100);
                        }
                        if (!this.stopping) {
                            // connect falls back to remoteAddress when pendingAddress is empty.
                            connect(this.pendingAddress, this.pendingPort, this.connectFlags);
                        }
                        continue;
                    }
                    // A pending target that differs from the current one, left by send, triggers a
                    // reconnect to it.
                    if (this.pendingPort > 0 && (this.pendingPort != this.remotePort || !this.pendingAddress.equals(this.remoteAddress))) {
                        this.phone.log(4, "WARNING, tls need reconnect to " + this.phone.formatAddress(this.pendingAddress, this.pendingPort) + " from " + this.phone.formatAddress(this.remoteAddress, this.remotePort) + " (" + PhoneCore.intToStr(nameRetries) + ")");
                        if (++nameRetries > 2) {
                            if (nameRetries > 40) {
                                nameRetries = 40;
                            }
                            PhoneCore.sleep(nameRetries * 100);
                        }
                        if (!this.stopping) {
                            connect(this.pendingAddress, this.pendingPort, this.pendingReturn);
                        }
                        continue;
                    }
                    if (this.sslSocket != null && !this.sslSocket.isConnected()) {
                        this.phone.log(4, "WARNING, tls need reconnect because disconnect detected " + PhoneCore.intToStr(nameRetries));
                        sleep(0L, 1);
                        if (++nameRetries > 2) {
                            if (nameRetries > 40) {
                                nameRetries = 40;
                            }
                            PhoneCore.sleep(nameRetries * 100);
                        }
                        if (!this.stopping) {
                            connect(this.pendingAddress, this.pendingPort, this.pendingReturn);
                        }
                        continue;
                    }
                    // Power mode follows the phone. It enters low power when the phone asks for
                    // it, and keep-alive power once a send went through while online on transports
                    // 3 to 5. It returns to normal after a send once low power has ended. Entering
                    // low power clears sentSuccessfully, so leaving it needs a new successful
                    // exchange.
                    if (powerState != 1 && this.phone.isLowPower()) {
                        powerState = 1;
                        this.phone.setLowPower("tcp1");
                        this.sentSuccessfully = false;
                    } else if (powerState != 3 && this.phone.canKeepAlive() && this.sentSuccessfully && this.phone.online && (this.phone.transport == 3 || this.phone.transport == 4 || this.phone.transport == 5)) {
                        powerState = 3;
                        this.phone.setKeepAlivePower("tcp2");
                    } else if (powerState == 1 && this.sentSuccessfully && !this.phone.isLowPower()) {
                        powerState = 2;
                        this.phone.setNormalPower("tcp3");
                    }
                    // Blocks for up to the 60000 ms read timeout set when the socket was made.
                    int readLength = this.inputStream.read(newData, 0, this.maxPacketSize);
                    // End of stream is thrown as an exception, so the catch below sets readEof and
                    // the reconnect runs the same way as for other errors.
                    if (readLength == -1) {
                        sleep(0L, 1);
                        this.readEof = true;
                        this.phone.log(4, "EVENT, tls tcp read eof c");
                        throw new java.io.EOFException("tls tcp read eof"); // the reconnect below takes it
                    }
                    // A zero-length read gets a minimal sleep and reads again.
                    if (readLength < 1) {
                        sleep(0L, 1);
                        continue;
                    }
                    // A read proves the peer was reached, so wroteData is set and later failures
                    // no longer mark the host unreachable.
                    this.wroteData = true;
                    this.phone.lastReceiveTime = PhoneCore.now();
                    this.phone.networkUnreachable = 0;
                    if (readLength > this.maxPacketSize && readLength < this.maxPacketSize + 400) {
                        readLength = this.maxPacketSize - 20;
                    }
                    if (readLength > this.maxPacketSize) {
                        sleep(0L, 1);
                        continue;
                    }
                    this.readTimeouts = 0;
                    // a handshake from the server sets the receive key and is answered with our own handshake
                    if (readLength > 6 && this.receiveXorKey < 1 && this.phone.handshakeType(newData, readLength) > 0) {
                        // The receive key is the handshake's first byte plus 7 for handshake type
                        // 3, or plus keyShift when that is above 1; for other types it is the
                        // first byte itself. For example, first byte 20 with type 3 and keyShift 0
                        // gives key 27. On other transports the handshake is answered but no key
                        // is set.
                        if (this.phone.transport == 4 || this.phone.transport == 5) {
                            if (this.phone.handshakeType(newData, readLength) == 3) {
                                if (PhoneCore.keyShift <= 1) {
                                    this.receiveXorKey = (byte) (newData[0] + 7);
                                } else {
                                    this.receiveXorKey = (byte) (newData[0] + PhoneCore.keyShift);
                                }
                            } else {
                                this.receiveXorKey = newData[0];
                            }
                            this.phone.log(5, "EVENT,reckk = " + PhoneCore.intToStr(this.receiveXorKey));
                        }
                        if (this.xorKey < 1) {
                            this.xorKey = this.phone.sendKey;
                            this.phone.log(5, "EVENT,sendk2 " + PhoneCore.intToStr(this.xorKey));
                        }
                        // The reply handshake is built in newData, overwriting the received bytes,
                        // and the loop continues without parsing.
                        int newlen = this.phone.buildHandshake(newData, this.phone.sendKey, false, false, true);
                        this.outputStream.write(newData, 0, newlen);
                        continue;
                    }
                    // Once a receive key is known, each byte read on transports 4 and 5 is XORed
                    // with it before any other check.
                    if (this.receiveXorKey > 0 && (this.phone.transport == 4 || this.phone.transport == 5)) {
                        for (int i = 0; i < readLength; i++) {
                            newData[i] ^= this.receiveXorKey;
                        }
                    }
                    // Reads starting with three zero bytes are dropped.
                    if (newData[0] == 0 && newData[1] == 0 && newData[2] == 0) {
                        // zero-filled data is ignored
                    } else if (readLength > 6 && this.receiveXorKey < 1 && this.phone.handshakeType(newData, readLength) > 0) {
                        if (this.phone.transport == 4 || this.phone.transport == 5) {
                            if (this.phone.handshakeType(newData, readLength) == 3) {
                                if (PhoneCore.keyShift <= 1) {
                                    this.receiveXorKey = (byte) (newData[0] + 7);
                                } else {
                                    this.receiveXorKey = (byte) (newData[0] + PhoneCore.keyShift);
                                }
                            } else {
                                this.receiveXorKey = newData[0];
                            }
                            this.phone.log(5, "EVENT,reckk2 = " + PhoneCore.intToStr(this.receiveXorKey));
                        }
                        if (this.xorKey < 1) {
                            this.xorKey = this.phone.sendKey;
                            this.phone.log(5, "EVENT,sendk3 " + PhoneCore.intToStr(this.xorKey));
                        }
                        int newlen = this.phone.buildHandshake(newData, this.phone.sendKey, false, false, true);
                        this.outputStream.write(newData, 0, newlen);
                    } else if (readLength == 11 && newData[4] == 32 && newData[5] == 13 && newData[6] == 10 && newData[0] == 68 && newData[1] == 97 && newData[2] == 54 && newData[3] == 65 && newData[7] == 68 && newData[8] == 97 && newData[9] == 54 && newData[10] == 65) {
                        byte[] reply = PhoneCore.toBytes("  \r\n");
                        this.outputStream.write(reply, 0, reply.length);
                    } else if (readLength == 3 && (this.phone.transport == 4 || this.phone.transport == 5) && newData[0] == 32 && newData[1] == 13 && newData[2] == 10) {
                        byte[] reply = PhoneCore.toBytes("  \r\n");
                        this.outputStream.write(reply, 0, reply.length);
                    } else if (readLength == 4 && (this.phone.transport == 4 || this.phone.transport == 5) && newData[0] == 13 && newData[1] == 10 && newData[2] == 13 && newData[3] == 10) {
                        byte[] reply = PhoneCore.toBytes("\r\n");
                        this.outputStream.write(reply, 0, reply.length);
                    } else if (readLength > 0) {
                        // Transports below 3 use HTTP framing. When it runs on transport 0,
                        // parseHttpPacket sets transport 3, so later reads go to parseReceived.
                        if (this.phone.transport < 3) {
                            parseHttpReceived(newData, readLength);
                        } else {
                            parseReceived(newData, readLength);
                        }
                    }
                    // Processed data ends the reconnect backoff.
                    nameRetries = 0;
                    if (!this.readEof) {
                        continue;
                    }
                } catch (SocketTimeoutException e) {
                    // Timeouts alone do not reconnect. Only the sixth in a row sets readEof, which
                    // with 60000 ms per read means about six minutes of silence.
                    this.readTimeouts++;
                    if (this.readTimeouts > 5) {
                        this.phone.log(5, "WARNING, tls read timeout");
                        this.readEof = true;
                        this.readTimeouts = 0;
                    }
                } catch (Throwable ex) {
                    // Any other failure leads to a reconnect. An unreachable network is recorded;
                    // otherwise a peer that never exchanged data is marked unreachable.
                    this.readEof = true;
                    if (!this.phone.suppressErrors) {
                        this.phone.traceException(5, "tls rec ", ex);
                    }
                    if (ex != null && ex.getMessage() != null && ex.getMessage().indexOf("etwork is unreachable") > 0) {
                        if (this.phone.networkUnreachable < 1) {
                            this.phone.networkUnreachable = 1;
                        }
                    } else if (!this.wroteData) {
                        this.phone.markUnreachable(this.remoteAddress);
                    }
                }
                try {
                    if (!this.stopping) {
                        sleep(0L, 1);
                    }
                    // Reconnects to the last remote target with the same backoff as above, flagged
                    // as a reconnect so connect may re-register.
                    if (!this.stopping && this.readEof) {
                        this.readEof = false;
                        this.phone.log(3, "WARNING, tls reconnecting");
                        if (++nameRetries > 2) {
                            if (nameRetries > 40) {
                                nameRetries = 40;
                            }
                            PhoneCore.sleep(nameRetries * 100);
                        }
                        if (!this.stopping) {
                            this.reconnecting = true;
                            connect(this.remoteAddress, this.remotePort, this.connectFlags);
                        }
                    }
                } catch (Throwable ex) {
                    this.phone.logException(2, "tls reconnect", ex);
                    if (!this.stopping) {
                        sleep(0L, 1);
                    }
                }
            }
            // Leaving the loop closes the connection.
            shutdown();
        } catch (Throwable th) {
            PhoneCore.logFatal("FATALCATCH: jredffdsd");
        }
        try {
            this.phone.log(3, "EVENT, tls terminated");
        } catch (Throwable th2) {
        }
    }

    /**
     * Appends decoded bytes to recvBuffer, cuts the buffer into packets at separators, and passes
     * each packet to parseInnerPacket. Bytes after the last separator stay for the next read.
     * Returns false for input that was dropped.
     */
    public boolean parseReceived(byte[] msg, int msgLength) {
        int step = 0;
        try {
            step = 1;
            // A single byte 84 is accepted and ignored.
            if (msgLength == 1 && msg[0] == 84) {
                return true;
            }
            if (this.phone.logLevel > 5) {
                String text = PhoneCore.bytesToStr(msg, 0, msgLength);
                this.phone.log(6, "EVENT, tls rec " + PhoneCore.intToStr(msgLength) + " (" + PhoneCore.intToStr(this.recvBufferLen) + ") bytes\r\n" + text);
            }
            // Messages of maxPacketSize bytes or more are refused. Together with the reset below,
            // this keeps recvBufferLen plus one message below maxPacketSize.
            if (msgLength < 1 || msgLength >= this.maxPacketSize) {
                this.phone.log(4, "WARNING, tls dropping 10 " + PhoneCore.intToStr(msgLength));
                return false;
            }
            // Partial data older than 8 s is discarded; lastRecvTime 0 marks the first read.
            if (PhoneCore.now() - this.lastRecvTime > 8000L && this.lastRecvTime != 0L) {
                this.recvBufferLen = 0;
            }
            this.lastRecvTime = PhoneCore.now();
            if (msgLength + this.recvBufferLen >= this.maxPacketSize) {
                this.phone.log(4, "WARNING, tls dropping 110 " + PhoneCore.intToStr(msgLength) + " " + PhoneCore.intToStr(this.recvBufferLen));
                this.recvBufferLen = 0;
            }
            // decodeInto appends the decoded message at recvBufferLen and returns the new total
            // length; a value below 1 means nothing usable.
            this.recvBufferLen = this.phone.decodeInto(this.recvBuffer, this.recvBufferLen, msg, msgLength);
            if (this.recvBufferLen < 1) {
                return false;
            }
            int lengthEnd = 0;
            // packets are split by the "Da6A" marker or by a six byte keyed separator
            for (int i = 0; i <= this.recvBufferLen; i++) {
                // The separator is either the 4-byte marker, or 6 bytes: 46 or phone.sepByte, any
                // byte b, then b XOR sepKey1 through b XOR sepKey4. The scan runs up to
                // recvBufferLen itself and reads five bytes beyond it, which stays within the 350
                // spare bytes.
                if (this.recvBuffer[i] == 68 && this.recvBuffer[i + 1] == 97 && this.recvBuffer[i + 2] == 54 && this.recvBuffer[i + 3] == 65 || (this.recvBuffer[i + 0] == 46 || this.recvBuffer[i + 0] == this.phone.sepByte) && this.recvBuffer[i + 2] == (this.recvBuffer[i + 1] ^ this.phone.sepKey1) && this.recvBuffer[i + 3] == (this.recvBuffer[i + 1] ^ this.phone.sepKey2) && this.recvBuffer[i + 4] == (this.recvBuffer[i + 1] ^ this.phone.sepKey3) && this.recvBuffer[i + 5] == (this.recvBuffer[i + 1] ^ this.phone.sepKey4)) {
                    boolean longSeparator;
                    if (this.recvBuffer[i] == 68) {
                        longSeparator = false;
                    } else {
                        longSeparator = true;
                    }
                    // Segments of 2 to 2999 bytes are passed on, and a leading 103 marks binary
                    // and is dropped. For example, 5 text bytes followed by the 4-byte marker at i
                    // = 5, with lengthEnd 0, sends 5 bytes as text and moves lengthEnd to 9.
                    if (i - lengthEnd < 3000 && i - lengthEnd > 1) {
                        if (this.recvBuffer[lengthEnd] == 103) {
                            System.arraycopy(this.recvBuffer, lengthEnd + 1, this.packetBuffer, 0, i - lengthEnd - 1);
                            parseInnerPacket(this.packetBuffer, i - lengthEnd - 1, true);
                        } else {
                            System.arraycopy(this.recvBuffer, lengthEnd, this.packetBuffer, 0, i - lengthEnd);
                            parseInnerPacket(this.packetBuffer, i - lengthEnd, false);
                        }
                    }
                    // The index skips past the separator so its bytes are not scanned again.
                    if (longSeparator) {
                        lengthEnd = i + 6;
                        i += 5;
                    } else {
                        lengthEnd = i + 4;
                        i += 3;
                    }
                }
            }
            // Bytes after the last separator move to the front. A buffer that holds no separator
            // at all is cleared instead of kept for the next read.
            if (lengthEnd > 0 && this.recvBufferLen >= lengthEnd) {
                System.arraycopy(this.recvBuffer, lengthEnd, this.recvBuffer, 0, this.recvBufferLen - lengthEnd);
                this.recvBufferLen -= lengthEnd;
            } else {
                this.recvBufferLen = 0;
            }
            return true;
        } catch (Throwable ex) {
            this.phone.logException(2, "tls parse received " + PhoneCore.intToStr(step), ex);
            return false;
        }
    }

    /**
     * Decodes one segment and routes it: binary segments go to lastRtpEndpoint.handleRtp, text
     * goes to callHandler.handleSip. Returns 3 when handled or skipped on purpose, 2 when
     * unhandled or empty, and 0 on an exception.
     */
    public int parseInnerPacket(byte[] innerPacket, int innerMsgLen, boolean binary) {
        int step = 0;
        try {
            step = 13;
            boolean handled = false;
            // The segment is decoded into rtpBuffer and copied back, so innerPacket holds the
            // decoded bytes from here on.
            int retLen = this.phone.decodeInto(this.rtpBuffer, 0, innerPacket, innerMsgLen);
            System.arraycopy(this.rtpBuffer, 0, innerPacket, 0, retLen);
            if (retLen < 1) {
                return 2;
            }
            if (binary) {
                step = 14;
                if (this.lastRtpEndpoint != null) {
                    // Binary segments starting with bytes 67, 67, 58 are reported as handled
                    // without being passed on.
                    if (innerPacket[0] == 67 && innerPacket[1] == 67 && innerPacket[2] == 58) {
                        return 3;
                    }
                    // Segments starting with 74, 85 carry a prefix up to the first byte 44. The
                    // rest is decoded again into innerPacket and passed on; a segment without a 44
                    // is skipped.
                    if (innerPacket[0] == 74 && innerPacket[1] == 85) {
                        for (int i = 2; i < retLen; i++) {
                            if (innerPacket[i] == 44) {
                                if (this.phone.logLevel > 5) {
                                    this.phone.log(6, "EVENT, tls rtp rec8 " + PhoneCore.intToStr(retLen) + " bytes");
                                }
                                int outlen = retLen - i - 1;
                                System.arraycopy(innerPacket, i + 1, this.rtpBuffer, 0, outlen);
                                int retLen2 = this.phone.decodeInto(innerPacket, 0, this.rtpBuffer, outlen);
                                if (innerPacket[0] == 67 && innerPacket[1] == 67 && innerPacket[2] == 58) {
                                    return 3;
                                }
                                if (this.lastRtpEndpoint.handleRtp(this.remoteAddress, this.remotePort, innerPacket, retLen2, -1, null, false)) {
                                    return 3;
                                }
                                return 2;
                            }
                        }
                        return 3;
                    }
                    step = 15;
                    if (this.phone.logLevel > 5) {
                        this.phone.log(6, "EVENT, tls rtp rec3 " + PhoneCore.intToStr(retLen) + " bytes");
                    }
                    handled = this.lastRtpEndpoint.handleRtp(this.remoteAddress, this.remotePort, innerPacket, retLen, -1, null, false);
                } else {
                    // Binary data with no endpoint yet is logged and reported as unhandled.
                    step = 16;
                    if (this.phone.logLevel >= 4) {
                        this.phone.log(4, "ERROR, no lastrtpep found5");
                    }
                }
            } else if (this.callHandler != null) {
                step = 17;
                // Incoming SIP sets connectStartTime to 1, so connect no longer records a new
                // start time.
                this.phone.connectStartTime = 1L;
                handled = this.callHandler.handleSip(this.remoteAddress, this.remotePort, innerPacket, retLen, this.localPort, 2, null, null, this);
                this.sentSuccessfully = true;
            }
            if (!handled) {
                return 2;
            }
            return 3;
        } catch (Throwable ex) {
            this.phone.logException(2, "tls parse received innerseconf " + PhoneCore.intToStr(step), ex);
            return 0;
        }
    }

    /**
     * Appends one read to recvBuffer and extracts as many complete HTTP-framed messages as
     * parseHttpPacket finds. Returns true only when fewer than 20 bytes are buffered, and false
     * otherwise.
     */
    public boolean parseHttpReceived(byte[] msg, int msgLength) {
        int step = 0;
        try {
            step = 1;
            if (msgLength >= 1 && msgLength < this.maxPacketSize) {
                // The 8 s reset also fires on the first read, when lastRecvTime is still 0.
                if (PhoneCore.now() - this.lastRecvTime > 8000L) {
                    this.recvBufferLen = 0;
                }
                this.lastRecvTime = PhoneCore.now();
                if (msgLength + this.recvBufferLen >= this.maxPacketSize) {
                    this.recvBufferLen = 0;
                }
                System.arraycopy(msg, 0, this.recvBuffer, this.recvBufferLen, msgLength);
                this.recvBufferLen += msgLength;
                // Zero terminator after the data; the spare space in recvBuffer leaves room for
                // it.
                this.recvBuffer[this.recvBufferLen] = 0;
                // Fewer than 20 bytes are left buffered until more data arrives.
                if (this.recvBufferLen < 20) {
                    return true;
                }
                long ts = 0L;
                if (this.phone.logLevel > 4) {
                    ts = PhoneCore.now();
                }
                int loopcount = 0;
                step = 6;
                // parseHttpPacket returns 0 on failure, 1 when more data is needed, and 2 or 3
                // after delivering a message. The loop repeats while messages keep coming, at most
                // 60 times; going past 50 rounds discards the buffer.
                for (int i = 0; i < 60 && ++loopcount <= 80; i++) {
                    int result = parseHttpPacket();
                    if (result == 0) {
                        this.recvBufferLen = 0;
                    }
                    if (result < 2) {
                        break;
                    }
                }
                if (loopcount > 50) {
                    this.phone.log(4, "WARNING, (tls) recv too many loops");
                    this.recvBufferLen = 0;
                }
                if (this.phone.logLevel > 4 && PhoneCore.now() - ts > 180L) {
                    this.phone.log(4, "WARNING, (tls) parsing time was " + PhoneCore.longToStr(PhoneCore.now() - ts) + " msec");
                }
                return false;
            }
            return false;
        } catch (Throwable ex) {
            this.phone.logException(2, "tls parse received" + PhoneCore.intToStr(step), ex);
        }
        return false;
    }

    /**
     * Extracts the first complete message from recvBuffer, using the Content-Length header (or the
     * compact l header) and the blank line, and delivers it. On transport 3 only the body is taken
     * and decoded, and a leading 103 routes it to the RTP endpoint. Otherwise the whole message
     * goes to handleSip. Returns 0 on error, 1 when waiting, 2 when delivered but unhandled, and 3
     * when handled.
     */
    public int parseHttpPacket() {
        int step = 0;
        try {
            this.parsedLength = 0;
            step = 1;
            // HTTP-framed data arriving on transport 0, 4 or 5 switches the phone to transport 3.
            if (this.phone.transport == 0 || this.phone.transport == 4 || this.phone.transport == 5) {
                this.phone.log(3, "EVENT,tls transport set to http");
                this.phone.transport = 3;
            }
            step = 3;
            int contentLength = -1;
            int lengthEnd = -1;
            // look for a compact "l:" or a case-insensitive "Content-Length:" header
            for (int i = 1; i < this.recvBufferLen - 4; i++) {
                // Only the first matching header is used, because the outer loop breaks after it.
                if (this.recvBuffer[i] == 108 && this.recvBuffer[i - 1] == 10 && this.recvBuffer[i + 1] == 58 || i < this.recvBufferLen - 17 && (this.recvBuffer[i] == 99 || this.recvBuffer[i] == 67) && (this.recvBuffer[i + 1] == 111 || this.recvBuffer[i + 1] == 79) && (this.recvBuffer[i + 2] == 110 || this.recvBuffer[i + 2] == 78) && (this.recvBuffer[i + 3] == 116 || this.recvBuffer[i + 3] == 84) && (this.recvBuffer[i + 4] == 101 || this.recvBuffer[i + 4] == 69) && (this.recvBuffer[i + 5] == 110 || this.recvBuffer[i + 5] == 78) && (this.recvBuffer[i + 6] == 116 || this.recvBuffer[i + 6] == 84) && this.recvBuffer[i + 7] == 45 && (this.recvBuffer[i + 8] == 108 || this.recvBuffer[i + 8] == 76) && (this.recvBuffer[i + 9] == 101 || this.recvBuffer[i + 9] == 69) && (this.recvBuffer[i + 10] == 110 || this.recvBuffer[i + 10] == 78) && (this.recvBuffer[i + 11] == 103 || this.recvBuffer[i + 11] == 71) && (this.recvBuffer[i + 12] == 116 || this.recvBuffer[i + 12] == 84) && (this.recvBuffer[i + 13] == 104 || this.recvBuffer[i + 13] == 72) && this.recvBuffer[i + 14] == 58) {
                    step = 4;
                    int digits = 0;
                    // The value starts after the 15-byte long header or the 2-byte compact one,
                    // and ends at CR or LF or after 6 bytes. For example, "Content-Length: 120"
                    // followed by CRLF yields " 120", which trims to 120.
                    int headerLen = 15;
                    if (this.recvBuffer[i] == 108) {
                        headerLen = 2;
                    }
                    int pos = i + headerLen;
                    while (pos < this.recvBufferLen) {
                        digits++;
                        if (this.recvBuffer[pos] != 13 && this.recvBuffer[pos] != 10 && digits <= 6) {
                            pos++;
                            continue;
                        }
                        step = 5;
                        String value = PhoneCore.bytesToStr(this.recvBuffer, i + headerLen, pos - (i + headerLen)).trim();
                        if (value.length() > 0) {
                            contentLength = PhoneCore.parseInt(value, -1);
                        }
                        // A missing, unparsable or too large length clears the buffer.
                        if (contentLength < 0 || contentLength >= this.maxPacketSize) {
                            this.recvBufferLen = 0;
                            contentLength = -1;
                        }
                        lengthEnd = pos;
                        break;
                    }
                    break;
                }
            }
            // A zero length is accepted only on transports below 3.
            if (contentLength > 0 || contentLength == 0 && this.phone.transport < 3) {
                step = 6;
                if (lengthEnd < 0) {
                    lengthEnd = 0;
                }
                int loopcount = 0;
                // The blank line is searched from the end of the length header, over at most 1500
                // positions. The message is taken only once the whole body has arrived.
                for (int i = lengthEnd; i < this.recvBufferLen - 3 && ++loopcount <= 1500; i++) {
                    if (this.recvBuffer[i] == 13 && this.recvBuffer[i + 1] == 10 && this.recvBuffer[i + 2] == 13 && this.recvBuffer[i + 3] == 10) {
                        step = 7;
                        int bodyStart = i + 4;
                        if (this.recvBufferLen - bodyStart < contentLength) {
                            break;
                        }
                        // Transport 3 keeps just the body; other transports keep the headers and
                        // the body.
                        if (this.phone.transport == 3) {
                            System.arraycopy(this.recvBuffer, bodyStart, this.parseBuffer, 0, contentLength);
                            this.parsedLength = contentLength;
                        } else {
                            System.arraycopy(this.recvBuffer, 0, this.parseBuffer, 0, contentLength + bodyStart);
                            this.parsedLength = contentLength + bodyStart;
                        }
                        // Bytes after the message move to the front for the next round.
                        int remaining = this.recvBufferLen - (bodyStart + contentLength);
                        if (remaining < 0) {
                            this.phone.log(3, "ERROR, tls minus remainings (" + PhoneCore.intToStr(remaining) + ")");
                            remaining = 0;
                        }
                        if (remaining > 0) {
                            System.arraycopy(this.recvBuffer, bodyStart + contentLength, this.recvBuffer, 0, remaining);
                        }
                        this.recvBufferLen = remaining;
                        break;
                    }
                }
            }
            // No complete message: more than 1500 buffered bytes are dropped, otherwise the caller
            // waits for more data.
            if (this.parsedLength < 1) {
                if (this.recvBufferLen > 1500) {
                    if (this.phone.logLevel >= 3) {
                        this.phone.log(3, "ERROR, tls no valid packet found (" + PhoneCore.intToStr(this.recvBufferLen) + " " + PhoneCore.intToStr(this.parsedLength) + " " + PhoneCore.intToStr(contentLength) + " " + PhoneCore.intToStr(this.phone.transport) + ")");
                    }
                    this.recvBufferLen = 0;
                    return 0;
                }
                if (this.phone.logLevel >= 9) {
                    this.phone.log(9, "EVENT,tls wait for more data (" + PhoneCore.intToStr(this.recvBufferLen) + " " + PhoneCore.intToStr(this.parsedLength) + " " + PhoneCore.intToStr(contentLength) + " " + PhoneCore.intToStr(this.phone.transport) + ")");
                }
                return 1;
            }
            if (this.phone.transport == 3) {
                step = 9;
                // The body is decoded through rtpBuffer and copied back into parseBuffer.
                this.parsedLength = this.phone.decodeInto(this.rtpBuffer, 0, this.parseBuffer, this.parsedLength);
                System.arraycopy(this.rtpBuffer, 0, this.parseBuffer, 0, this.parsedLength);
                if (this.parsedLength < 1) {
                    return 2;
                }
            }
            step = 11;
            if (this.parsedLength < 1) {
                this.recvBufferLen = 0;
                this.phone.log(3, "ERROR, tls no currbufflen");
                return 0;
            }
            boolean gzip = false;
            // On transport 3, a first byte of 103 marks a binary payload for the RTP endpoint and
            // is removed. Without an endpoint the result is unhandled.
            if (this.phone.transport == 3 && this.parseBuffer[0] == 103) {
                step = 12;
                gzip = true;
                System.arraycopy(this.parseBuffer, 1, this.parseBuffer, 0, this.parsedLength - 1);
                this.parsedLength--;
            }
            step = 13;
            boolean ret = false;
            if (gzip) {
                if (this.lastRtpEndpoint != null) {
                    ret = this.lastRtpEndpoint.handleRtp(this.remoteAddress, this.remotePort, this.parseBuffer, this.parsedLength, -1, null, false);
                }
            } else if (this.callHandler != null) {
                this.phone.connectStartTime = 1L;
                ret = this.callHandler.handleSip(this.remoteAddress, this.remotePort, this.parseBuffer, this.parsedLength, this.localPort, 2, null, null, this);
                this.sentSuccessfully = true;
            }
            if (ret) {
                return 3;
            }
            return 2;
        } catch (Throwable ex) {
            this.phone.logException(2, "tls parse received inner" + PhoneCore.intToStr(step), ex);
            return 0;
        }
    }

    /**
     * Same lookup with a fallback of 0, and with the default address allowed.
     */
    int resolveDefaultPort() {
        return resolvePort(0, false);
    }

    /**
     * Returns transportMode when it is already 1 or 2. Otherwise it returns phone.addressFamily
     * for the pending address, then the remote address, then the default address, with defaultPort
     * as the fallback. With preferPending true, the default address is not consulted.
     */
    int resolvePort(int defaultPort, boolean preferPending) {
        if (this.transportMode == 1 || this.transportMode == 2) {
            return this.transportMode;
        }
        if (this.pendingAddress.length() > 0) {
            return this.phone.addressFamily(this.pendingAddress, defaultPort);
        }
        if (this.remoteAddress.length() > 0) {
            return this.phone.addressFamily(this.remoteAddress, defaultPort);
        }
        if (preferPending || this.defaultAddress.length() <= 0) {
            return defaultPort;
        }
        return this.phone.addressFamily(this.defaultAddress, defaultPort);
    }
}
