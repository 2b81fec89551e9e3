package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** A media endpoint: its UDP socket, the remote media address and its SockSender queue. */
public class Engine {
  public PhoneCore phone;
  DatagramSocket socket = null;
  SockSender sender = null;
  String remoteAddress = "";
  int remotePort = 0;

  public String getRemoteAddress() { return remoteAddress; }
  public int getRemotePort() { return remotePort; }

  /** Sends one UDP packet now. */
  public boolean sendPacket(String addr, int port, byte[] data, int off, int len, int type) {
    try {
      if (socket == null || port < 1) return false;
      socket.send(new DatagramPacket(data, off, len, InetAddress.getByName(addr), port));
      return true;
    } catch (Throwable e) { phone.logException(3, "engine send", e); }
    return false;
  }
}
