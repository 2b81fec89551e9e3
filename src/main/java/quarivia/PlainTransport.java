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
  public static SSLContext context() {
    return new SSLContext(new Spi(), null, "TCP") { };
  }

  static class PlainSocket extends SSLSocket {
    public String[] getSupportedCipherSuites() { return new String[0]; }
    public String[] getEnabledCipherSuites() { return new String[0]; }
    public void setEnabledCipherSuites(String[] s) { }
    public String[] getSupportedProtocols() { return new String[] {"TCP"}; }
    public String[] getEnabledProtocols() { return new String[] {"TCP"}; }
    public void setEnabledProtocols(String[] p) { }
    public SSLSession getSession() { return null; }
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

  static class Factory extends SSLSocketFactory {
    public Socket createSocket() { return new PlainSocket(); }
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
      throw new IOException("plain TCP is not layered on another socket");
    }
    public Socket createSocket(String host, int port) throws IOException { return connected(host, port); }
    public Socket createSocket(String host, int port, InetAddress la, int lp) throws IOException { return connected(host, port); }
    public Socket createSocket(InetAddress host, int port) throws IOException { return connected(host.getHostAddress(), port); }
    public Socket createSocket(InetAddress host, int port, InetAddress la, int lp) throws IOException { return connected(host.getHostAddress(), port); }
    public String[] getDefaultCipherSuites() { return new String[0]; }
    public String[] getSupportedCipherSuites() { return new String[0]; }
    static Socket connected(String host, int port) throws IOException {
      Socket s = new PlainSocket();
      s.connect(new java.net.InetSocketAddress(host, port));
      return s;
    }
  }

  static class Spi extends SSLContextSpi {
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException { }
    protected SSLSocketFactory engineGetSocketFactory() { return new Factory(); }
    protected SSLServerSocketFactory engineGetServerSocketFactory() { throw new UnsupportedOperationException(); }
    protected SSLEngine engineCreateSSLEngine() { throw new UnsupportedOperationException(); }
    protected SSLEngine engineCreateSSLEngine(String host, int port) { throw new UnsupportedOperationException(); }
    protected SSLSessionContext engineGetServerSessionContext() { return null; }
    protected SSLSessionContext engineGetClientSessionContext() { return null; }
  }
}
