package quarivia;

import javax.swing.JFrame;

/** Builds the main window around the applet and adds its closing listener. */
class MainWindow implements Runnable {
  QuariVia applet;

  MainWindow(QuariVia applet) {
    this.applet = applet;
  }

  public void run() {
    JFrame f = new JFrame("QuariVia");
    f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    f.getContentPane().add(applet);
    f.setSize(320, 120);
    f.setLocation(40, 40);
    f.addWindowListener(new MainWindowListener(this));
    quarivia_2.mainApplet = applet;
    quarivia_2.mainframe = f;
    f.setVisible(true);
  }
}
