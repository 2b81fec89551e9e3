/*
 * Checks PhoneCore's host and port helpers for IPv4, IPv6 and plain names, and its settings-file
 * loader on a small file with a comment, a bad value and an unknown key.
 */
package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class PhoneCoreTest {
  PhoneCore core = new PhoneCore();

  @Test
  public void addresses() {
    assertTrue(core.isIpAddress("10.1.2.3"));
    // An octet above 255 is rejected, names are rejected, and IPv6 is accepted.
    assertFalse(core.isIpAddress("10.1.2.300"));
    assertFalse(core.isIpAddress("example.org"));
    assertTrue(core.isIpAddress("::1"));
    // IPv6 is bracketed when a port is added, and port 0 gives the host alone.
    assertEquals("[::1]:5061", core.formatAddress("::1", 5061));
    assertEquals("h", core.formatAddress("h", 0));
    assertEquals("::1", core.getHostPart("[::1]:5061"));
    assertEquals(5061, core.getPortPart("[::1]:5061", 1));
    assertEquals("h", core.getHostPart("h:80"));
    assertEquals(80, core.getPortPart("h:80", 1));
    // Without a port the default comes back. An unbracketed IPv6 address is not split at its
    // colons, so fe80::1 gets the default 9.
    assertEquals(1, core.getPortPart("h", 1));
    assertEquals(9, core.getPortPart("fe80::1", 9));
  }

  @Test
  public void settingsFile() throws Exception {
    File a = File.createTempFile("settings", ".cfg");
    // The userName key fills username. The unparsable logLevel ends as 5, and the unknown key is
    // ignored; loading still returns true. A missing file returns false.
    Files.write(a.toPath(), "# comment\nserverPort=6000\nuserName=bob\nlogLevel=x\nnoSuchSetting=1\n".getBytes("UTF-8"));
    assertTrue(core.loadFile(true, a.getPath()));
    assertEquals(6000, core.serverPort);
    assertEquals("bob", core.username);
    assertEquals(5, core.logLevel);
    assertFalse(core.loadFile(true, a.getPath() + ".missing"));
  }
}
