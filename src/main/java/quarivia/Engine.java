package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A media endpoint: its UDP socket, the remote media address and its SockSender queue. Over the
 * framed transports its packets go through the signalling connection instead.
 */
public class Engine {
  public PhoneCore core;
  DatagramSocket socket = null;
  SockSender sender = null;
  String remoteAddress = "";
  int remotePort = 0;

  public String getRemoteAddress() { return remoteAddress; }
  public int getRemotePort() { return remotePort; }

  /** Sends one packet now: as UDP, or as a frame on the connection for the framed transports. */
  public boolean sendPacket(String addr, int port, byte[] data, int off, int len, int type) {
    try {
      if ((core.transport == 4 || core.transport == 5) && core.connection != null) {
        byte[] b = data;
        if (off != 0) {
          b = new byte[len];
          System.arraycopy(data, off, b, 0, len);
        }
        return core.connection.sendPacket(this, type, b, len);
      }
      if (socket == null || port < 1) return false;
      socket.send(new DatagramPacket(data, off, len, InetAddress.getByName(addr), port));
      return true;
    } catch (Throwable e) { core.logException(3, "engine send", e); }
    return false;
  }
}
