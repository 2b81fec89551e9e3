package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

// sends a test request through a SOCKS proxy and logs the answer
public class ProxyTester {
	Socket t = null;
	InputStream inStream = null;
	OutputStream outStream = null;

	PhoneCore host = null;

	public ProxyTester( PhoneCore p ) {
		host = p;
	}

	/**
	 * Connects through the SOCKS proxy of the proxyTestSocks setting to proxyTestTarget, sends one line and logs the first reply; errors
	 * are logged rather than thrown.
	 */
	public void testProxy() {
        try{
        	host.log(5, "EVENT,proxytest...");
            String remoteHost = host.getHostPart(host.proxyTestTarget);
            int remotePort = host.getPortPart(host.proxyTestTarget, 9200);
            String msg = "request_text\r\n";
            String proxyAddr = host.getHostPart(host.proxyTestSocks);
            int proxyPort = host.getPortPart(host.proxyTestSocks, 1080);

            InetSocketAddress proxyAddress = new InetSocketAddress( proxyAddr, proxyPort);
            Proxy proxy;

    		host.log(5, "EVENT,create proxy...");
            proxy = new Proxy( Proxy.Type.SOCKS, proxyAddress );

    		host.log(5, "EVENT,create socket...");
            t = new java.net.Socket( proxy );
      		host.log(5, "EVENT,connect...");
            // The connect waits at most 10 seconds.
            t.connect( new InetSocketAddress(remoteHost, remotePort), 1000*10 );
      		host.log(5, "EVENT,get input stream...");
            inStream = t.getInputStream();

      		host.log(5, "EVENT,get output stream...");
            outStream = t.getOutputStream();

      		host.log(5, "EVENT,write...");
            // Using msg.length() as the byte count works only because the text is ASCII.
            outStream.write( msg.getBytes(), 0, msg.length() );

      		host.log(5, "EVENT,read...");
            byte[] data = new byte[1024];
            // A single read, so a reply arriving in parts is only partly logged.
            int count = inStream.read(data, 0, 1000);
            if(count > 0) {
            	host.log(5, "EVENT,read " + new String( data, 0, count ));
            } else {
        		host.log(5, "EVENT,no answer");
            }

  		} catch( Throwable nn) {
            host.logException( 3, "ttunnelinit", nn );
  		}
    	// Streams and socket are closed on every path and the fields cleared, so the method can
    	// run again.
    	if( inStream != null )
        	try { inStream.close(); } catch( Throwable x) {};
    	if( outStream != null )
        	try { outStream.close(); } catch( Throwable x) {};
    	if( t != null )
        	try { t.close(); } catch( Throwable x) {};
    	t = null;
    	inStream = null;
    	outStream = null;
	}
}
