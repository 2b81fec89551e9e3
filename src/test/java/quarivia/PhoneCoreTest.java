package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class PhoneCoreTest {
  PhoneCore core = new PhoneCore();

  @Test
  public void conversionsRoundTrip() {
    assertEquals("-12", PhoneCore.intToStr(-12));
    assertEquals("12", PhoneCore.intStr((byte) 12));
    assertEquals("true", PhoneCore.boolToStr(true));
    assertEquals(42, PhoneCore.toInt(" 42abc"));
    assertEquals(0, PhoneCore.toInt("x1"));
    assertEquals(7, PhoneCore.parseInt("seven", 7));
    byte[] raw = {(byte) 0xFF, 0, 65};
    assertArrayEquals(raw, PhoneCore.toRawBytes(PhoneCore.bytesToStr(raw, 0, 3)));
    byte[] text = PhoneCore.toBytes("grüß");
    assertEquals("grüß", PhoneCore.decode(text, 0, text.length));
    assertEquals("", PhoneCore.bytesToStr(raw, 0, 0));
  }

  @Test
  public void tokensAndReplacing() {
    assertEquals("", core.firstToken(",a,b,", ",", false));
    assertEquals("a,b,", core.skipFirstToken(",a,b,", ",", false));
    assertEquals("cam1", core.firstToken("cam1", "\r\n", true));
    assertEquals("", core.firstToken("cam1", "\r\n", false));
    assertEquals("", core.skipFirstToken("cam1", ",", false));
    assertEquals("::1", core.between("[::1]", "[", "]"));
    assertEquals("host", core.between("host", "[", "]"));
    assertEquals("a-b-c", core.replaceString("a,b,c", ",", "-"));
    assertEquals("a-b,c", core.replaceSubstring("a,b,c", ",", "-", false));
    assertArrayEquals(new String[] {"-vf", "scale='min(1,iw)':-2", "-i", "video=My Cam", ""},
        core.splitArgs("-vf \"scale='min(1,iw)':-2\"  -i video=\"My Cam\" \"\""));
  }

  @Test
  public void addresses() {
    assertTrue(core.isIpAddress("10.1.2.3"));
    assertFalse(core.isIpAddress("10.1.2.300"));
    assertFalse(core.isIpAddress("example.org"));
    assertTrue(core.isIpAddress("::1"));
    assertTrue(core.isPrivateAddress("127.0.0.1"));
    assertTrue(core.isPrivateAddress("192.168.1.1"));
    assertTrue(core.isPrivateAddress("172.20.0.1"));
    assertFalse(core.isPrivateAddress("172.32.0.1"));
    assertFalse(core.isPrivateAddress("8.8.8.8"));
    assertEquals("[::1]:5061", core.formatAddress("::1", 5061));
    assertEquals("h", core.formatAddress("h", 0));
    assertEquals("::1", core.getHostPart("[::1]:5061"));
    assertEquals(5061, core.getPortPart("[::1]:5061", 1));
    assertEquals("h", core.getHostPart("h:80"));
    assertEquals(80, core.getPortPart("h:80", 1));
    assertEquals(1, core.getPortPart("h", 1));
    assertEquals(9, core.getPortPart("fe80::1", 9));
    assertEquals(2, core.addressFamily("::1", 0));
    assertEquals(1, core.addressFamily("1.2.3.4", 0));
    assertEquals(5, core.addressFamily("unknown.name", 5));
  }

  @Test
  public void randomStaysInItsInclusiveRange() {
    boolean low = false, high = false;
    for (int i = 0; i < 2000; i++) {
      int r = core.randomInt(3, 6);
      assertTrue(r >= 3 && r <= 6);
      low |= r == 3;
      high |= r == 6;
    }
    assertTrue(low && high);
    assertEquals(4, core.randomInt(4, 4));
  }

  @Test
  public void filesAndSettings() throws Exception {
    File dir = Files.createTempDirectory("pc").toFile();
    String a = new File(dir, "a.txt").getPath(), b = new File(dir, "b.txt").getPath();
    assertTrue(core.writeTextFile("one", a, false));
    assertTrue(core.writeTextFile("two", a, true));
    assertTrue(core.copyFile(a, a));
    assertEquals("onetwo", new String(Files.readAllBytes(new File(a).toPath()), "UTF-8"));
    assertTrue(core.copyFile(a, b));
    assertTrue(core.fileExists(b, 6));
    assertFalse(core.fileExists(b, 7));
    assertTrue(core.writeBinaryFile(new byte[] {1, 2, 3, 4}, 2, b));
    assertEquals(2, new File(b).length());
    assertTrue(core.deleteFile(b));
    assertFalse(core.fileExists(b));
    assertEquals(dir.getPath() + File.separator, core.normalizeDir(dir.getPath()));
    core.writeTextFile("# comment\nserverPort=6000\nuserName=bob\nlogLevel=x\nnoSuchSetting=1\n", a, false);
    assertTrue(core.loadFile(true, a));
    assertEquals(6000, core.serverPort);
    assertEquals("bob", core.username);
    assertEquals(5, core.logLevel);
    assertFalse(core.loadFile(true, new File(dir, "missing").getPath()));
    assertEquals("", core.decrypt("encrypted__3__FiIQWVgCExRoAw8MVFYA"));
  }
}
