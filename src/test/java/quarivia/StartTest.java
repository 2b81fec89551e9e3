/*
 * Starts the whole program through quarivia_2.main, waits by polling and by flushing the Swing
 * event queue until start-up is done, then checks the resulting state and shuts it down with a
 * synthetic window-closing event.
 */
package quarivia;

import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class StartTest {
  /** The program's own start: main, the window, AfterStart once, the start-up tasks; closing the window ends it. */
  @Test
  public void startsOnceAndStopsOnClose() throws Exception {
    quarivia_2.main(new String[] {"username=alice", "contacts=bob,carol", "logLevel=5", "displayName=Al\"ice"});
    // Set to false before the window is closed, because the assertions after the close need the
    // test's process still running.
    PhoneCore.exitOnShutdown = false;
    QuariVia applet = quarivia_2.mainApplet;
    // Polls up to 200 times at 50 ms each (10 s) until inittimerdone reaches 3, the finished value
    // asserted below.
    for (int i = 0; i < 200 && applet.inittimerdone != 3; i++) Thread.sleep(50);
    // Posts an empty task to the event thread and waits for it, so everything start-up queued
    // there has already run.
    SwingUtilities.invokeAndWait(() -> { });
    PhoneCore core = applet.phone;
    assertNotNull(core);
    assertEquals(3, applet.inittimerdone);
    assertFalse(applet.AfterStart(false));
    assertEquals("alice", applet.usr_username);
    assertTrue(quarivia_2.mainframe.isVisible());
    assertTrue(core.chatFrame.isVisible());
    // The quote inside the displayName argument is expected to be dropped: Al"ice gives Alice.
    assertEquals("Alice", core.displayName);
    for (int i = 0; i < 100 && core.chatFrame.recipients.getItemCount() < 2; i++) Thread.sleep(50);
    assertEquals("bob", core.chatFrame.recipients.getItemAt(0));
    assertTrue(core.jsSender.isAlive());
    SwingUtilities.invokeAndWait(() -> quarivia_2.mainframe.dispatchEvent(new WindowEvent(quarivia_2.mainframe, WindowEvent.WINDOW_CLOSING)));
    assertTrue(core.exiting);
    assertEquals(2, quarivia_2.stopfromapi);
    assertNull(quarivia_2.mainframe);
    assertFalse(core.jsSender.isAlive());
    assertFalse(core.chatFrame.isDisplayable());
  }
}
