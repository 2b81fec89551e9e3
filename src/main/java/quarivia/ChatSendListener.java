/*
 * Passes every action event it receives on to the ChatFrame's send method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatSendListener implements ActionListener {
  ChatFrame frame;

  ChatSendListener(ChatFrame frame) {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e) {
    frame.send(e);
  }
}
