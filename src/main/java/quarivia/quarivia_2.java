package quarivia;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The standalone program: name=value arguments become the applet's parameters, MainWindow
 * builds the main window around the applet, then the applet starts.
 */
public class quarivia_2 {
  public static JFrame mainframe = null;
  public static QuariVia mainApplet = null;
  public static int stopfromapi = 0;

  public static void main(String[] args) throws Exception {
    PhoneCore.exitOnShutdown = true;
    QuariVia applet = new QuariVia();
    for (String a : args) {
      int eq = a.indexOf('=');
      if (eq > 0) applet.parameters.put(a.substring(0, eq).trim(), a.substring(eq + 1));
    }
    SwingUtilities.invokeAndWait(new MainWindow(applet));
    applet.init();
    applet.start();
  }
}
