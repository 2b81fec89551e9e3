/*
 * Checks TabRecord's tab-separated line form: a record written by toLine reads back equal, and
 * parseLine returns false for lines with fewer than three fields while still filling in what they
 * hold.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;

public class TabRecordTest {
  @Test
  public void lineRoundTrip() {
    TabRecord r = new TabRecord((PhoneCore) null);
    r.title = "t";
    r.address = "sip:bob@x";
    r.location = "home";
    r.flags = 17;
    TabRecord back = new TabRecord(r.toLine());
    assertEquals("t", back.title);
    assertEquals("sip:bob@x", back.address);
    assertEquals("home", back.location);
    assertEquals(17, back.flags);
    assertEquals(r.toLine(), back.toLine());
  }

  @Test
  public void shortAndPartialLines() {
    TabRecord r = new TabRecord((PhoneCore) null);
    // One field followed by a tab leaves the title at its default, Unknown.
    assertFalse(r.parseLine("a\t"));
    assertEquals("Unknown", r.title);
    assertFalse(r.parseLine("A\tB"));
    assertEquals("A", r.title);
    assertEquals("", r.subtitle);
    assertTrue(r.parseLine("A\tB\tC\tignored"));
    assertEquals("C", r.address);
    assertEquals("", r.host);
  }
}
