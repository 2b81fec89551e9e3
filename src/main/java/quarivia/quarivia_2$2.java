package quarivia;

import javax.swing.JFrame;

/** Builds the main window around the applet and adds its closing listener. */
class quarivia_2$2 implements Runnable {
  QuariVia this$0;

  quarivia_2$2(QuariVia applet) {
    this$0 = applet;
  }

  public void run() {
    JFrame f = new JFrame("QuariVia");
    f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    f.getContentPane().add(this$0);
    f.setSize(320, 120);
    f.setLocation(40, 40);
    f.addWindowListener(new quarivia_2$2$1(this));
    quarivia_2.appletx = this$0;
    quarivia_2.mainframe = f;
    f.setVisible(true);
  }
}
