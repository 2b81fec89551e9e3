/*
 * Checks that a SOCKS proxy can reach a target by opening a socket through it, sending one line
 * and logging the first reply. The host and port of both ends come from PhoneCore settings, and
 * each step is logged at level 5. The socket and streams are held in fields only for the duration
 * of one testProxy call.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

// sends a test request through a SOCKS proxy and logs the answer
public class ProxyTester {
	Socket socket = null;
	InputStream inStream = null;
	OutputStream outStream = null;

	PhoneCore phone = null;

	public ProxyTester( PhoneCore phone ) {
		this.phone = phone;
	}

	/**
	 * Connects through the SOCKS proxy of the proxyTestSocks setting to proxyTestTarget, sends one line and logs the first reply; errors
	 * are logged rather than thrown.
	 */
	public void testProxy() {
        try{
        	phone.log(5, "EVENT,proxytest...");
            String remoteHost = phone.getHostPart(phone.proxyTestTarget);
            int remotePort = phone.getPortPart(phone.proxyTestTarget, 9200);
            String msg = "request_text\r\n";
            String proxyAddr = phone.getHostPart(phone.proxyTestSocks);
            int proxyPort = phone.getPortPart(phone.proxyTestSocks, 1080);

            InetSocketAddress proxyAddress = new InetSocketAddress( proxyAddr, proxyPort);
            Proxy proxy;

    		phone.log(5, "EVENT,create proxy...");
            proxy = new Proxy( Proxy.Type.SOCKS, proxyAddress );

    		phone.log(5, "EVENT,create socket...");
            socket = new Socket( proxy );
      		phone.log(5, "EVENT,connect...");
            // Times out after 10 seconds if the connection through the proxy is not made.
            socket.connect( new InetSocketAddress(remoteHost, remotePort), 1000*10 );
      		phone.log(5, "EVENT,get input stream...");
            inStream = socket.getInputStream();

      		phone.log(5, "EVENT,get output stream...");
            outStream = socket.getOutputStream();

      		phone.log(5, "EVENT,write...");
            // The message is ASCII, so its length in chars equals its byte count.
            outStream.write( msg.getBytes(), 0, msg.length() );

      		phone.log(5, "EVENT,read...");
            byte[] data = new byte[1024];
            // A single read of at most 1000 bytes, so a longer or split reply is logged only in
            // part.
            int count = inStream.read(data, 0, 1000);
            if(count > 0) {
            	phone.log(5, "EVENT,read " + new String( data, 0, count ));
            } else {
        		phone.log(5, "EVENT,no answer");
            }

  		} catch( Throwable e) {
            phone.logException( 3, "ttunnelinit", e );
  		}
    	// Cleanup runs after success or failure. Close errors are ignored, and the fields are
    	// cleared so the next call starts fresh.
    	if( inStream != null )
        	try { inStream.close(); } catch( Throwable x) {};
    	if( outStream != null )
        	try { outStream.close(); } catch( Throwable x) {};
    	if( socket != null )
        	try { socket.close(); } catch( Throwable x) {};
    	socket = null;
    	inStream = null;
    	outStream = null;
	}
}
