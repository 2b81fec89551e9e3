/*
 * Reads the remote SDP text line by line into addresses, ports, payload lists, rtpmap names and
 * fmtp lines, tracking which m= section each line falls in. Only audio and video sections are
 * kept. The lookup methods then answer from the maps, falling back to static payload names or to
 * "".
 */
package quarivia;

import java.util.LinkedHashMap;
import java.util.Map;

/** What the remote SDP of a call says: addresses, payload names and fmtp lines. */
public class MediaInfo {
  public String details = "";
  public String audioAddress = "";
  public int audioPort = 0;
  public String videoAddress = "";
  public int videoPort = 0;
  public int videoBandwidth = 0;
  public final Map<Integer, String> names = new LinkedHashMap<Integer, String>();
  public final Map<Integer, String> fmtps = new LinkedHashMap<Integer, String>();
  public final java.util.List<Integer> audioPayloads = new java.util.ArrayList<Integer>();
  public final java.util.List<Integer> videoPayloads = new java.util.ArrayList<Integer>();

  public static MediaInfo parse(String sdp) {
    MediaInfo m = new MediaInfo();
    String conn = "", media = "";
    // Accepts both CRLF and bare LF line ends; each line is trimmed before its prefix is tested.
    for (String line : sdp.split("\r?\n")) {
      line = line.trim();
      if (line.startsWith("c=")) {
        String[] p = line.substring(2).split(" ");
        // The address is the last field with any "/ttl" suffix cut, so "c=IN IP4 h/127" gives "h";
        // a c= line before any m= line is held as the session address.
        String a = p[p.length - 1].split("/")[0];
        if (media.equals("video")) m.videoAddress = a;
        else if (media.equals("audio")) m.audioAddress = a;
        else conn = a;
      } else if (line.startsWith("m=")) {
        String[] p = line.substring(2).split(" ");
        media = p[0];
        if (media.equals("audio")) {
          m.audioPort = PhoneCore.parseInt(p[1], 0);
          // Payload numbers start at the fourth field of the m= line; one that is not a number is
          // stored as -1.
          for (int i = 3; i < p.length; i++) m.audioPayloads.add(PhoneCore.parseInt(p[i], -1));
        } else if (media.equals("video")) {
          m.videoPort = PhoneCore.parseInt(p[1], 0);
          for (int i = 3; i < p.length; i++) m.videoPayloads.add(PhoneCore.parseInt(p[i], -1));
        }
      } else if (line.startsWith("a=rtpmap:")) {
        // The limit of 2 keeps any blanks inside the name or fmtp text, such as "opus/48000/2".
        String[] p = line.substring(9).split(" ", 2);
        if (p.length == 2) m.names.put(PhoneCore.parseInt(p[0], -1), p[1]);
      } else if (line.startsWith("a=fmtp:")) {
        String[] p = line.substring(7).split(" ", 2);
        if (p.length == 2) m.fmtps.put(PhoneCore.parseInt(p[0], -1), p[1]);
      } else if (line.startsWith("b=AS:") && media.equals("video")) m.videoBandwidth = PhoneCore.parseInt(line.substring(5), 0);
    }
    // A section without its own c= line takes the session address.
    if (m.audioAddress.length() < 1) m.audioAddress = conn;
    if (m.videoAddress.length() < 1) m.videoAddress = conn;
    // For example "audio h:4000 video h:4002"; the video part appears only when a video port above
    // 0 was given.
    m.details = "audio " + m.audioAddress + ":" + m.audioPort + (m.videoPort > 0 ? " video " + m.videoAddress + ":" + m.videoPort : "");
    return m;
  }

  /** The rtpmap text of the payload, or its static name. */
  public String getCodecDescription(int payload) {
    String n = names.get(payload);
    if (n != null) return n;
    // Static payload names used when the SDP has no rtpmap for the number; any other number gives
    // "".
    return payload == 0 ? "PCMU/8000" : payload == 3 ? "GSM/8000" : payload == 8 ? "PCMA/8000" : payload == 34 ? "H263/90000" : "";
  }

  /** The payload number the SDP gives the codec name, -1 if none. */
  public int payloadFor(String codec) {
    // Case does not matter and the name must be followed by "/", so "h264" matches "H264/90000";
    // the first match in SDP order wins.
    for (Map.Entry<Integer, String> e : names.entrySet()) if (e.getValue().toUpperCase().startsWith(codec.toUpperCase() + "/")) return e.getKey();
    return -1;
  }

  public String fmtp(int payload) {
    String f = fmtps.get(payload);
    return f == null ? "" : f;
  }
}
