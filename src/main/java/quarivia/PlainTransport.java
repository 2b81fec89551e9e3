/*
 * Supplies an SSLContext whose socket factory hands out sockets that do no TLS, so code written
 * against SSLSocket runs unchanged over plain TCP. context() wraps Spi, whose only working part is
 * the client socket factory. Factory either connects a fresh PlainSocket itself or wraps an
 * already connected socket in Layered. PlainSocket answers every TLS query with fixed values and
 * makes the handshake a no-op, and its Session stays valid while the socket is connected and open.
 * Server sockets and SSLEngine are not available from this context.
 */
package quarivia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The TCP transport: TlsThread takes its sockets from PhoneCore.sslContext, and this context
 * hands it sockets that speak plain TCP (an SSLSocket whose own connection is never layered).
 */
public class PlainTransport {
  /**
   * The anonymous subclass is needed because the SSLContext constructor is protected; the provider
   * is null and the protocol name is reported as TCP. Each call builds a new context, and init on
   * it does nothing.
   */
  public static SSLContext context() {
    return new SSLContext(new Spi(), null, "TCP") { };
  }

  /**
   * Reads and writes go through the ordinary Socket implementation, so bytes travel as plain TCP.
   * TLS settings are accepted and dropped, and queries report no cipher suites, the single
   * protocol TCP and client mode. Because startHandshake returns at once, callers that handshake
   * before sending carry straight on.
   */
  static class PlainSocket extends SSLSocket {
    public String[] getSupportedCipherSuites() { return new String[0]; }
    public String[] getEnabledCipherSuites() { return new String[0]; }
    public void setEnabledCipherSuites(String[] s) { }
    public String[] getSupportedProtocols() { return new String[] {"TCP"}; }
    public String[] getEnabledProtocols() { return new String[] {"TCP"}; }
    public void setEnabledProtocols(String[] p) { }
    /**
     * A new Session is made on each call, so its creation time is the time of that call rather
     * than of the connection.
     */
    public SSLSession getSession() { return new Session(this); }
    public void addHandshakeCompletedListener(HandshakeCompletedListener l) { }
    public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { }
    public void startHandshake() { }
    public void setUseClientMode(boolean b) { }
    public boolean getUseClientMode() { return true; }
    public void setNeedClientAuth(boolean b) { }
    public boolean getNeedClientAuth() { return false; }
    public void setWantClientAuth(boolean b) { }
    public boolean getWantClientAuth() { return false; }
    public void setEnableSessionCreation(boolean b) { }
    public boolean getEnableSessionCreation() { return false; }
  }

  /** A plain socket over one that is already connected (through a proxy): everything goes to that socket. */
  static class Layered extends PlainSocket {
    final Socket inner;
    Layered(Socket inner) { this.inner = inner; }
    public java.io.InputStream getInputStream() throws IOException { return inner.getInputStream(); }
    public java.io.OutputStream getOutputStream() throws IOException { return inner.getOutputStream(); }
    public void close() throws IOException { inner.close(); }
    public boolean isConnected() { return inner.isConnected(); }
    public boolean isClosed() { return inner.isClosed(); }
    public InetAddress getInetAddress() { return inner.getInetAddress(); }
    public int getPort() { return inner.getPort(); }
    public InetAddress getLocalAddress() { return inner.getLocalAddress(); }
    public int getLocalPort() { return inner.getLocalPort(); }
    public void setSoTimeout(int t) throws java.net.SocketException { inner.setSoTimeout(t); }
    public void setTcpNoDelay(boolean b) throws java.net.SocketException { inner.setTcpNoDelay(b); }
    public void setTrafficClass(int c) throws java.net.SocketException { inner.setTrafficClass(c); }
    public void setSendBufferSize(int n) throws java.net.SocketException { inner.setSendBufferSize(n); }
    public void setReceiveBufferSize(int n) throws java.net.SocketException { inner.setReceiveBufferSize(n); }
  }

  /** What TlsThread reads of a plain TCP connection's session: it is valid while the socket is open. */
  static class Session implements SSLSession {
    final Socket socket;
    /**
     * Taken when the Session is built; getLastAccessedTime reports the same value because nothing
     * updates it.
     */
    final long created = System.currentTimeMillis();
    Session(Socket socket) { this.socket = socket; }
    /**
     * A socket never connected reads as invalid, and so does one that was connected and later
     * closed.
     */
    public boolean isValid() { return socket.isConnected() && !socket.isClosed(); }
    public byte[] getId() { return new byte[0]; }
    public SSLSessionContext getSessionContext() { return null; }
    public long getCreationTime() { return created; }
    public long getLastAccessedTime() { return created; }
    public void invalidate() { }
    public void putValue(String name, Object value) { }
    public Object getValue(String name) { return null; }
    public void removeValue(String name) { }
    public String[] getValueNames() { return new String[0]; }
    /**
     * Plain TCP carries no certificates, so the peer can never be verified and this always throws.
     */
    public java.security.cert.Certificate[] getPeerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException {
      throw new javax.net.ssl.SSLPeerUnverifiedException("plain TCP");
    }
    public java.security.cert.Certificate[] getLocalCertificates() { return null; }
    public java.security.Principal getPeerPrincipal() throws javax.net.ssl.SSLPeerUnverifiedException {
      throw new javax.net.ssl.SSLPeerUnverifiedException("plain TCP");
    }
    public java.security.Principal getLocalPrincipal() { return null; }
    public String getCipherSuite() { return "NONE"; }
    public String getProtocol() { return "TCP"; }
    /**
     * Gives the peer's numeric address text, or null while the socket has no remote address.
     */
    public String getPeerHost() { return socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress(); }
    public int getPeerPort() { return socket.getPort(); }
    /**
     * Both sizes are fixed at 65536 bytes whatever the socket.
     */
    public int getPacketBufferSize() { return 65536; }
    public int getApplicationBufferSize() { return 65536; }
  }

  static class Factory extends SSLSocketFactory {
    public Socket createSocket() { return new PlainSocket(); }
    /**
     * Used when a proxy has already opened the connection: the given socket is wrapped rather than
     * a new one opened, and host, port and autoClose are not used.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) { return new Layered(s); }
    public Socket createSocket(String host, int port) throws IOException { return connected(host, port); }
    /**
     * The local address and port arguments are not passed on, so the socket connects from whatever
     * local endpoint the system picks.
     */
    public Socket createSocket(String host, int port, InetAddress la, int lp) throws IOException { return connected(host, port); }
    public Socket createSocket(InetAddress host, int port) throws IOException { return connected(host.getHostAddress(), port); }
    public Socket createSocket(InetAddress host, int port, InetAddress la, int lp) throws IOException { return connected(host.getHostAddress(), port); }
    public String[] getDefaultCipherSuites() { return new String[0]; }
    public String[] getSupportedCipherSuites() { return new String[0]; }
    /**
     * Connects with no timeout, so the call blocks until the connect succeeds or fails. An unknown
     * host or refused connection comes out as an IOException from connect.
     */
    static Socket connected(String host, int port) throws IOException {
      Socket s = new PlainSocket();
      s.connect(new java.net.InetSocketAddress(host, port));
      return s;
    }
  }

  static class Spi extends SSLContextSpi {
    /**
     * Key managers, trust managers and the random source are ignored, so init accepts anything,
     * including nulls.
     */
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException { }
    protected SSLSocketFactory engineGetSocketFactory() { return new Factory(); }
    /**
     * Only client sockets exist in this transport; asking for a server factory or an engine
     * throws.
     */
    protected SSLServerSocketFactory engineGetServerSocketFactory() { throw new UnsupportedOperationException(); }
    protected SSLEngine engineCreateSSLEngine() { throw new UnsupportedOperationException(); }
    protected SSLEngine engineCreateSSLEngine(String host, int port) { throw new UnsupportedOperationException(); }
    /**
     * No session caching exists, so both session contexts are null.
     */
    protected SSLSessionContext engineGetServerSessionContext() { return null; }
    protected SSLSessionContext engineGetClientSessionContext() { return null; }
  }
}
