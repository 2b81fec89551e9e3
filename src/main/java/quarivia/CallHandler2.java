/*
 * Runs one outgoing call, from its INVITE through the SIP dialog and its audio and video media.
 * CallHandler.invite builds it and binds its UDP socket, and offer supplies the SDP. CallHandler
 * then passes the answers to provisional and finalAnswer. finalAnswer reads the SDP answer, picks
 * the payload type, may start video, and launches the media-start task. startMedia opens the
 * codec, the recorder, the play queue, the echo canceller and the sender, then starts the send and
 * receive threads. Both threads run only while callState is 12, and hangup or ended sets it to 15
 * and tears everything down through stopMedia.
 */
package quarivia;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * One call: its SIP dialog (with CallHandler), and its media: the recorder's frames pass the echo
 * canceller, are encoded with the negotiated codec and go out as RTP; received RTP is decoded,
 * handed to the echo canceller and queued for the player.
 */
public class CallHandler2 extends Engine {
  public CallHandler callHandler;
  /** 1 calling, 3 ringing, 7 answered, 12 media running, 15 ended. */
  public volatile int callState = 1;
  public int aecStatus = 0;
  public int endpointIndex;
  public String endpointName;
  public String callId;
  public int line;
  public String peerAddress = "";
  public String peerName = "";
  public MediaInfo mediaInfo = new MediaInfo();
  public VideoHandler videoHandler = null;
  String localTag = CallHandler.newId();
  String remoteTag = "";
  /** The INVITE's final answer code (its ACK goes in the INVITE's transaction when it is 300 or more). */
  int answerCode = 0;
  /**
   * Tone sample arrays that sendDtmf adds and dtmfFrame drains on the send thread; the concurrent
   * queue lets both threads share it.
   */
  final java.util.concurrent.ConcurrentLinkedQueue<short[]> dtmfQueue = new java.util.concurrent.ConcurrentLinkedQueue<short[]>();
  /**
   * The tone being inserted now and the next sample index in it; only dtmfFrame changes them, so a
   * tone longer than one frame carries on into the next.
   */
  short[] dtmfTone = null;
  int dtmfPos = 0;
  CallHandler.Request invite;
  String number;
  /**
   * The RTP payload type taken from the answer, -1 until finalAnswer finds a known one; while it
   * stays negative, startMedia does nothing.
   */
  int payload = -1;
  int sampleRate = 8000;
  AudioPlayer player;
  AudioRecorder recorder;
  AudioPlayQueue playQueue;
  AEC aec;
  Object encoder, decoder;
  /**
   * The RTP sequence number, kept to 16 bits: after 65535 it wraps to 0.
   */
  int sequence = 0;
  long rtpTimestamp = 0;
  int ssrc = (int) (Math.random() * Integer.MAX_VALUE);
  public int packetsSent = 0, packetsReceived = 0;

  public CallHandler2(CallHandler handler, int line, String number) {
    this.callHandler = handler;
    this.phone = handler.phone;
    this.line = line;
    this.endpointIndex = line;
    this.endpointName = "line" + PhoneCore.intToStr(line);
    this.number = number;
    this.peerName = number;
    this.callId = CallHandler.newId() + "@quarivia";
    try {
      socket = new DatagramSocket(new InetSocketAddress(phone.rtpPort > 0 ? phone.rtpPort + 2 * (line - 1) : 0));
    } catch (Throwable e) { phone.logException(2, "rtp socket", e); }
  }

  /** 1 TCP, 2 TLS, 4/5 framed: the transport the call's media takes besides UDP. */
  public int getTransportType() { return phone.transport; }

  /**
   * Each row holds the name as written in the codecs setting, the payload type and the rtpmap
   * text; G7221 and OPUS use the dynamic types 115 and 111.
   */
  static final String[][] AUDIO = {{"PCMU", "0", "PCMU/8000"}, {"PCMA", "8", "PCMA/8000"}, {"GSM", "3", "GSM/8000"},
      {"G7221", "115", "G7221/16000"}, {"OPUS", "111", "opus/48000/2"}};

  /** The SDP offer: the codecs of the codecs setting that this program encodes and decodes. */
  String offer() {
    String ip = phone.getHostPart(callHandler.localAddress());
    // A colon in the local host marks an IPv6 address, and the address type affects both the o=
    // and c= lines.
    String family = ip.indexOf(':') >= 0 ? "IP6 " : "IP4 ";
    StringBuilder pts = new StringBuilder(), attrs = new StringBuilder();
    // Payload types follow the order of the codecs setting, and names not in AUDIO are dropped, so
    // "PCMA, opus" gives " 8 111".
    for (String c : phone.codecs.split(",")) {
      for (String[] a : AUDIO) {
        if (!a[0].equalsIgnoreCase(c.trim())) continue;
        pts.append(' ').append(a[1]);
        attrs.append("a=rtpmap:").append(a[1]).append(' ').append(a[2]).append("\r\n");
        // The 24000 bitrate matches the rate that openCodec gives both G.722.1 codec objects.
        if (a[0].equals("G7221")) attrs.append("a=fmtp:115 bitrate=24000\r\n");
      }
    }
    int port = socket == null ? 0 : socket.getLocalPort();
    String video = "";
    if (phone.videoCalls) {
      // A video receive port below 6 counts as unset, and a free even port is picked once and then
      // kept on phone.
      if (phone.videoReceivePort < 6) {
        phone.videoReceivePort = freeEvenPort();
      }
      int pt = phone.getVideoCodecId(phone.videoReceiveCodecs);
      String codec = phone.getCodecName(phone.getVideoCodecType(phone.videoReceiveCodecs)).toUpperCase();
      video = "m=video " + PhoneCore.intToStr(phone.videoReceivePort) + " RTP/AVP " + pt + "\r\na=rtpmap:" + pt + " " + codec + "/90000\r\n"
          + (codec.equals("H264") ? "a=fmtp:" + pt + " profile-level-id=42e01f;packetization-mode=1\r\n" : "");
    }
    return "v=0\r\no=- " + PhoneCore.longToStr(PhoneCore.now()) + " 1 IN " + family + ip + "\r\ns=" + phone.getAppTitle() + "\r\nc=IN " + family + ip
        + "\r\nt=0 0\r\nm=audio " + PhoneCore.intToStr(port) + " RTP/AVP" + pts + "\r\n" + attrs + "a=sendrecv\r\n" + video;
  }

  /** An even UDP port in 15020..16000 that nothing holds now, as MAsyncTask picks the video send port. */
  int freeEvenPort() {
    for (int i = 0; i < 100; i++) {
      // Clearing the low bit makes the port even, so 15317 becomes 15316.
      int p = phone.randomInt(15020, 16000) & ~1;
      try {
        // Binding and closing at once only shows the port was free at that moment.
        new DatagramSocket(p).close();
        return p;
      } catch (Throwable e) {
        phone.log(5, "EVENT,video port " + PhoneCore.intToStr(p) + " taken");
      }
    }
    // 0 after 100 ports in a row turned out to be taken.
    return 0;
  }

  /** The SDP that ffplay reads for the video the peer sends: its address, our receive port, the answer's formats. */
  void writeReceiveSdp() {
    // The o= and c= lines carry the peer's video address, while the m= line carries our receive
    // port.
    StringBuilder sb = new StringBuilder("v=0\r\no=- 0 0 IN IP4 " + mediaInfo.videoAddress + "\r\ns=" + phone.getAppTitle() + "\r\nc=IN IP4 "
        + mediaInfo.videoAddress + "\r\nt=0 0\r\nm=video " + PhoneCore.intToStr(phone.videoReceivePort) + " RTP/AVP");
    for (int pt : mediaInfo.videoPayloads) {
      sb.append(' ').append(PhoneCore.intToStr(pt));
    }
    sb.append("\r\n");
    for (int pt : mediaInfo.videoPayloads) {
      // rtpmap and fmtp lines appear only for payloads that the answer described.
      if (mediaInfo.names.containsKey(pt)) {
        sb.append("a=rtpmap:").append(PhoneCore.intToStr(pt)).append(' ').append(mediaInfo.names.get(pt)).append("\r\n");
      }
      if (mediaInfo.fmtps.containsKey(pt)) {
        sb.append("a=fmtp:").append(PhoneCore.intToStr(pt)).append(' ').append(mediaInfo.fmtps.get(pt)).append("\r\n");
      }
    }
    phone.writeTextFile(sb.toString(), phone.workingDir + phone.dirSeparator + phone.sdpFileName, false);
  }

  void provisional(int code, String msg) {
    // Only the first 180 or 183 while still calling moves the call to ringing and starts the
    // ringtone; later ones change nothing.
    if ((code == 180 || code == 183) && callState < 3) {
      callState = 3;
      phone.sendNotification("CALL,RINGING," + PhoneCore.intToStr(line) + "," + number);
      MAsyncTask t = new MAsyncTask(phone);
      t.playbackFlag = true;
      t.intParam1 = line;
      t.stringParam2 = "outgoingcall";
      t.launch(phone, MAsyncTask.TASK_PLAY_RINGTONE);
    }
  }

  void stopRingtone() {
    MAsyncTask t = new MAsyncTask(phone);
    t.playbackFlag = false;
    t.intParam1 = line;
    t.stringParam2 = "outgoingcall";
    t.launch(phone, MAsyncTask.TASK_PLAY_RINGTONE);
  }

  void finalAnswer(CallHandler.Request r, int code, String msg) {
    if (!r.method.equals("INVITE")) {
      if (r.method.equals("BYE") || r.method.equals("CANCEL")) ended("hangup");
      return;
    }
    remoteTag = CallHandler.tagOf(CallHandler.header(msg, "To"));
    answerCode = code;
    // Every final answer is ACKed, failures included, before the call state is checked.
    callHandler.sendInDialog(this, "ACK");
    // A call hung up before its answer still gets a dialog from a 2xx, so a BYE is sent to close
    // it.
    if (callState >= 15) {
      if (code < 300) {
        callHandler.sendInDialog(this, "BYE");
      }
      return;
    }
    if (callState == 3) stopRingtone();
    if (code >= 300) {
      // The log keeps the response's status line, cut to at most 60 characters.
      phone.log(2, "EVENT,call to " + number + " failed: " + msg.substring(0, Math.min(msg.indexOf('\r') > 0 ? msg.indexOf('\r') : msg.length(), 60)));
      phone.sendNotification("CALL,ERROR," + PhoneCore.intToStr(line) + "," + PhoneCore.intToStr(code));
      ended("error " + PhoneCore.intToStr(code));
      return;
    }
    mediaInfo = MediaInfo.parse(CallHandler.body(msg));
    remoteAddress = mediaInfo.audioAddress;
    remotePort = mediaInfo.audioPort;
    peerAddress = phone.formatAddress(remoteAddress, remotePort);
    // The first payload type in the answer's order that AUDIO knows wins, because the payload < 0
    // check blocks later matches; if none is known, payload stays -1.
    for (int p : mediaInfo.audioPayloads) {
      for (String[] a : AUDIO) if (PhoneCore.parseInt(a[1], -2) == p && payload < 0) payload = p;
    }
    callState = 7;
    phone.log(2, "EVENT,call answered on line " + PhoneCore.intToStr(line) + ", codec " + mediaInfo.getCodecDescription(payload));
    phone.sendNotification("CALL,CONNECTED," + PhoneCore.intToStr(line) + "," + number + "," + mediaInfo.getCodecDescription(payload));
    // Video starts only when video calls are on and the answer has a video port.
    if (phone.videoCalls && mediaInfo.videoPort > 0) {
      phone.videoEndpoint = this;
      phone.videoRemoteIp = mediaInfo.videoAddress;
      phone.videoSendPort = mediaInfo.videoPort;
      phone.videoPeer = number;
      writeReceiveSdp();
      videoHandler = new VideoHandler(phone, this);
      videoHandler.start();
    }
    // The media starts through a task, so this SIP receive path does not open audio devices
    // itself.
    MAsyncTask t = new MAsyncTask(phone);
    t.mediaSession = this;
    t.intParam1 = line;
    t.launch(phone, MAsyncTask.TASK_START_MEDIA);
  }

  /** BYE when answered, CANCEL before. */
  public void hangup() {
    // A second hangup after the end does nothing.
    if (callState >= 15) return;
    // A call that was answered (state 7 or more) gets a BYE; one still calling or ringing gets a
    // CANCEL.
    callHandler.sendInDialog(this, callState >= 7 ? "BYE" : "CANCEL");
    ended("hangup");
  }

  void ended(String why) {
    // Guards against a double end, for example a local hangup crossing a remote BYE.
    if (callState == 15) return;
    if (callState == 3) stopRingtone();
    callState = 15;
    // The call leaves the list before the media stops, so findCall no longer matches its Call-ID.
    callHandler.removeCall(this);
    stopMedia();
    phone.log(2, "EVENT,call ended on line " + PhoneCore.intToStr(line) + ": " + why);
    phone.sendNotification("CALL,ENDED," + PhoneCore.intToStr(line) + "," + why);
  }

  // ---- media ----

  int frameBytes() { return sampleRate / 50 * 2; }

  /** Opens the audio, the codec and the echo canceller and starts the send and receive loops; 1 when started. */
  public int startMedia(int lineNumber, String param) {
    try {
      // Returns 0 without a usable payload type, or when the call has already ended.
      if (payload < 0 || callState >= 15) return 0;
      sampleRate = payload == 115 || payload == 111 ? 16000 : 8000;
      openCodec();
      player = new AudioPlayer(phone);
      recorder = new AudioRecorder(phone);
      recorder.open(sampleRate);
      playQueue = new AudioPlayQueue(player);
      playQueue.start();
      aec = new AEC(this, phone, "call");
      aec.configure(0, 0, 0, 1, 0, 1.0f, sampleRate, frameBytes());
      aec.start();
      // For transports 4 and 5 no SockSender starts; sendLoop then sends through
      // phone.tunnelSender.
      if (phone.transport != 4 && phone.transport != 5) {
        sender = new SockSender(this);
        sender.start();
      }
      // The state is set before the threads start because both loops leave as soon as callState is
      // not 12.
      callState = 12;
      Thread rx = new Thread("rtprx") {
        public void run() { receiveLoop(); }
      };
      rx.start();
      Thread tx = new Thread("rtptx") {
        public void run() { sendLoop(); }
      };
      tx.start();
      return 1;
    } catch (Throwable e) { phone.logException(2, "startMedia", e); }
    return 0;
  }

  void openCodec() {
    // PCMU and PCMA need no codec object; for G.722.1, init gets 1 for the encoder and 0 for the
    // decoder, and for Opus true and false.
    if (payload == 3) { encoder = new GsmCodec(phone); decoder = new GsmCodec(phone); }
    else if (payload == 115) {
      G7221Codec e = new G7221Codec(phone), d = new G7221Codec(phone);
      e.init(1, 24000, 16000);
      d.init(0, 24000, 16000);
      encoder = e;
      decoder = d;
    } else if (payload == 111) {
      Opus e = new Opus(), d = new Opus();
      e.init(phone, true, 0);
      d.init(phone, false, 0);
      encoder = e;
      decoder = d;
    }
  }

  /** Encodes one frame of PCM with the call's codec; the coded bytes' count. */
  int encode(byte[] pcm, int len, byte[] out) {
    if (payload == 0) return g711(pcm, len, out, AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.ULAW);
    if (payload == 8) {
      // Each 16-bit little-endian sample becomes one A-law byte, so a 320-byte frame gives 160
      // bytes.
      ALawEncoder.encodeBlock(pcm, 0, out, 0, len / 2, true);
      return len / 2;
    }
    if (payload == 3) return ((GsmCodec) encoder).encode(pcm, len, out);
    if (payload == 115) return ((G7221Codec) encoder).encode(pcm, len, out);
    if (payload == 111) return ((Opus) encoder).encode(pcm, len, out);
    // An unknown payload type yields 0, and sendLoop then skips the frame.
    return 0;
  }

  int decode(byte[] data, int off, int len, byte[] pcm) {
    // The copy hands the decoders an array holding exactly the payload, starting at 0.
    byte[] in = new byte[len];
    System.arraycopy(data, off, in, 0, len);
    try {
      if (payload == 0) return g711(in, len, pcm, AudioFormat.Encoding.ULAW, AudioFormat.Encoding.PCM_SIGNED);
      if (payload == 8) {
        // Reverses the bit order of each byte, using the low 8 bits of Integer.reverse, before
        // LawDecodeStream decodes up to len*2 bytes.
        for (int i = 0; i < len; i++) in[i] = (byte) (Integer.reverse(in[i] & 0xFF) >>> 24);
        return new LawDecodeStream(new ByteArrayInputStream(in), true).read(pcm, 0, len * 2);
      }
      if (payload == 3) return ((GsmCodec) decoder).decode(in, len, pcm);
      if (payload == 115) return ((G7221Codec) decoder).decode(in, len, pcm);
      if (payload == 111) return ((Opus) decoder).decode(in, len, pcm, 0);
    } catch (Throwable e) { phone.logException(3, "decode", e); }
    // 0 on an exception or an unknown type, and handleRtp then drops the packet.
    return 0;
  }

  /** G.711 mu-law through javax.sound's converter. */
  static int g711(byte[] in, int len, byte[] out, AudioFormat.Encoding from, AudioFormat.Encoding to) {
    try {
      boolean pcm = from == AudioFormat.Encoding.PCM_SIGNED;
      // Uses 8000 Hz mono in both directions: 16-bit signed little-endian PCM or 8-bit mu-law,
      // with the frame count taken as len divided by the source frame size.
      AudioFormat f = pcm ? new AudioFormat(8000, 16, 1, true, false) : new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
      AudioFormat t = pcm ? new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false) : new AudioFormat(8000, 16, 1, true, false);
      AudioInputStream s = AudioSystem.getAudioInputStream(t, new AudioInputStream(new ByteArrayInputStream(in, 0, len), f, len / f.getFrameSize()));
      return s.readNBytes(out, 0, out.length);
    } catch (Throwable e) { return 0; }
  }

  void sendLoop() {
    PhoneCore.registerThread("rtptx");
    byte[] pcm = new byte[frameBytes()];
    byte[] coded = new byte[2000];
    // The packet buffer is 12 bytes of RTP header plus the 2000-byte coded buffer.
    byte[] packet = new byte[2012];
    while (callState == 12 && !phone.terminated) {
      try {
        if (recorder.read(pcm, pcm.length) < 0) break;
        // The echo canceller may return fewer bytes or none; a frame of 0 bytes is skipped, but
        // the timestamp has already moved on.
        int n = aec.started ? aec.processRecordedAudio(pcm, pcm.length) : pcm.length;
        // Opus advances 960 per frame, that is 20 ms on a 48000 clock; the other codecs advance by
        // samples per frame, for example 160 at 8000 Hz.
        rtpTimestamp += payload == 111 ? 960 : pcm.length / 2;
        if (n <= 0) continue;
        // DTMF replaces the audio after echo cancelling and before encoding.
        dtmfFrame(pcm, n);
        int len = encode(pcm, n, coded);
        if (len < 1) continue;
        // 0x80 means version 2 with no padding, no extension and no CSRC; the second byte is the
        // payload type with the marker bit clear.
        packet[0] = (byte) 0x80;
        packet[1] = (byte) payload;
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        // The timestamp and the SSRC go out big-endian, most significant byte first.
        for (int i = 0; i < 4; i++) {
          packet[4 + i] = (byte) (rtpTimestamp >> (24 - 8 * i));
          packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(coded, 0, packet, 12, len);
        sequence = (sequence + 1) & 0xFFFF;
        packetsSent++;
        if (sender != null) sender.enqueue(new SendItem(this, 5, packet, len + 12));
        else if (phone.tunnelSender != null) phone.tunnelSender.enqueue(new SendItem(this, 5, packet, len + 12));
      } catch (Throwable e) { phone.logException(3, "rtp send", e); }
    }
  }

  void receiveLoop() {
    PhoneCore.registerThread("rtprx");
    byte[] buf = new byte[4000];
    // Closing the socket in stopMedia makes receive throw and ends the loop; the error is logged
    // only while the call is still running.
    while (callState == 12 && socket != null && !socket.isClosed()) {
      try {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.receive(p);
        handleRtp(p.getAddress().getHostAddress(), p.getPort(), buf, p.getLength(), -1, null, false);
      } catch (Throwable e) {
        if (callState == 12) phone.logException(4, "rtp receive", e);
      }
    }
  }

  /** A received RTP packet: decoded, given to the echo canceller and queued for playing. */
  public boolean handleRtp(String addr, int port, byte[] data, int len, int x, Object y, boolean flag) {
    // A packet needs version 2 and at least 13 bytes, that is a 12-byte header and one payload
    // byte.
    if (len < 13 || (data[0] & 0xC0) != 0x80 || callState != 12) return false;
    int pt = data[1] & 0x7F;
    if (pt != payload) return false;
    // Each CSRC adds 4 bytes to the header, so a first byte of 0x82 gives a 20-byte header.
    int head = 12 + 4 * (data[0] & 0x0F);
    // The buffer holds six 20 ms frames, which is 1920 bytes at 8000 Hz.
    byte[] pcm = new byte[sampleRate / 50 * 2 * 6];
    int n = decode(data, head, len - head, pcm);
    if (n < 1) return false;
    packetsReceived++;
    // The decoded far-end audio also feeds the echo canceller as its reference.
    if (aec != null && aec.started) aec.storeReceivedAudio(pcm, n, player);
    int seq = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    // The packet carries the arrival time rather than the RTP timestamp, and always 1 channel.
    return playQueue.enqueue(new AudioPacket(pcm, n, pt, sampleRate, 1, PhoneCore.now(), seq));
  }

  void stopMedia() {
    try {
      // The socket closes first, which unblocks receiveLoop.
      if (socket != null) socket.close();
      if (sender != null) sender.shutdown();
      if (aec != null) aec.stopEngine();
      if (playQueue != null) playQueue.stopQueue();
      if (recorder != null) {
        // The recorder and the player close through tasks, off this thread.
        MAsyncTask t = new MAsyncTask(phone);
        t.audioRecorder = recorder;
        t.launch(phone, MAsyncTask.TASK_AUDIO_CLOSE_RECORDER);
      }
      if (player != null) {
        MAsyncTask t = new MAsyncTask(phone);
        t.audioPlayer = player;
        t.launch(phone, MAsyncTask.TASK_AUDIO_CLOSE_PLAYER);
      }
      // a handler handed on in videoMode 3 is gone, but the call's video is still to be stopped
      if (videoHandler == null) {
        videoHandler = new VideoHandler(phone, this);
      }
      videoHandler.stop();
      videoHandler = null;
      stopVideo();
      // Only the Opus and G.722.1 codec objects are destroyed; the GSM codec has no such step
      // here.
      if (encoder instanceof Opus) ((Opus) encoder).destroy();
      if (decoder instanceof Opus) ((Opus) decoder).destroy();
      if (encoder instanceof G7221Codec) ((G7221Codec) encoder).destroy();
      if (decoder instanceof G7221Codec) ((G7221Codec) decoder).destroy();
    } catch (Throwable e) { phone.logException(3, "stopMedia", e); }
  }

  // ---- video ----

  public String getVideoSendAddress() { return phone.formatAddress(mediaInfo.videoAddress, mediaInfo.videoPort); }
  public String getVideoReceiveAddress() { return phone.formatAddress("127.0.0.1", phone.videoReceivePort); }
  /** The call's video is let go when the call has ended; a running call keeps its endpoint. */
  public void stopVideo() {
    // The endpoint is released only once the call has ended, which is already the case when ended
    // runs stopMedia.
    if (phone.videoEndpoint == this && callState >= 15) {
      phone.videoEndpoint = null;
    }
  }

  /** In-band DTMF: each digit's samples at the call's rate go out in place of the microphone's; false for an unknown digit. */
  public boolean sendDtmf(String digits) {
    // Every digit is checked before any tone is queued, so one bad digit queues nothing.
    for (int i = 0; i < digits.length(); i++) {
      if ("0123456789*#ABCD".indexOf(digits.charAt(i)) < 0) {
        return false;
      }
    }
    for (int i = 0; i < digits.length(); i++) {
      // Each tone is generated at the call's current sample rate with 16-bit samples.
      dtmfQueue.add(new DtmfTone(phone, digits.substring(i, i + 1)).generate(sampleRate, 16));
    }
    phone.log(5, "EVENT,dtmf " + digits + " on line " + PhoneCore.intToStr(line));
    return true;
  }

  /** Puts the waiting DTMF samples (16-bit little-endian) in place of the frame's. */
  void dtmfFrame(byte[] pcm, int n) {
    // Takes the next queued tone whenever the current one runs out; once the queue is empty, the
    // rest of the frame keeps the microphone audio.
    for (int i = 0; i + 1 < n; i += 2) {
      if (dtmfTone == null || dtmfPos >= dtmfTone.length) {
        dtmfTone = dtmfQueue.poll();
        dtmfPos = 0;
        if (dtmfTone == null) {
          return;
        }
      }
      short v = dtmfTone[dtmfPos++];
      // The low byte is written first, matching the recorder's little-endian samples.
      pcm[i] = (byte) v;
      pcm[i + 1] = (byte) (v >> 8);
    }
  }
}
