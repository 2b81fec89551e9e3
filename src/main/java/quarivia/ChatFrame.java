/*
 * Shows a chat window that sends typed messages through a CallHandler and keeps a plain-text
 * history of both directions. The Send button is wired to a ChatSendListener built with this
 * frame. send validates the message and recipient, picks the handler, calls sendChat, then echoes
 * the line under the applet's username and clears the input. setIncomingMessageText appends
 * received lines, so both paths write to the same read-only history pane.
 */
package quarivia;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Fixed-size chat window with the history pane on top and the recipient box and message box below.
 * Each color setting from QuariVia is applied only when it is non-empty.
 */
public class ChatFrame extends JFrame {
  XYLayout xyLayout = new XYLayout();
  JLabel toLabel = new JLabel();
  JEditorPane incoming = new JEditorPane();
  JEditorPane outgoing = new JEditorPane();
  JButton sendButton = new JButton();
  JComboBox recipients = new JComboBox();
  public QuariVia applet = null;
  /**
   * When this is set and holds a callHandler, send uses that handler; the call itself is passed to
   * sendChat either way.
   */
  public CallHandler2 call = null;
  JScrollPane incomingScroll = new JScrollPane();
  JScrollPane outgoingScroll = new JScrollPane();
  PhoneCore phone = null;

  public ChatFrame(PhoneCore phone, QuariVia applet) {
    try {
      this.phone = phone;
      this.applet = applet;

      // A negative chatState is raised to 1 here and again in send; any value of zero or above is
      // left as it is.
      if (PhoneCore.chatState<0) PhoneCore.chatState = 1;

      jbInit();
      phone.applyStyle(toLabel);
      phone.applyStyle(sendButton);

      // Colors are applied after jbInit so they override the defaults it sets, such as the light
      // history background and the dark gray label text.
      if (applet.color_background.length()>0) {
        setBackground(phone.parseColor(applet.color_background,getBackground()));
      getContentPane().setBackground(phone.parseColor(applet.color_background,getBackground()));
      }

      if (applet.color_label_background.length()>0) {
        toLabel.setBackground(phone.parseColor(applet.color_label_background,toLabel.getBackground()));
      }
      if (applet.color_label_foreground.length()>0) {
        toLabel.setForeground(phone.parseColor(applet.color_label_foreground,toLabel.getForeground()));
      }
      if (applet.color_edit_background.length()>0) {
        recipients.setBackground(phone.parseColor(applet.color_edit_background,recipients.getBackground()));
        incoming.setBackground(phone.parseColor(applet.color_edit_background,incoming.getBackground()));
        outgoing.setBackground(phone.parseColor(applet.color_edit_background,outgoing.getBackground()));
      }
      if (applet.color_edit_foreground.length()>0) {
        recipients.setForeground(phone.parseColor(applet.color_edit_foreground,recipients.getForeground()));
        incoming.setForeground(phone.parseColor(applet.color_edit_foreground,incoming.getForeground()));
        outgoing.setForeground(phone.parseColor(applet.color_edit_foreground,outgoing.getForeground()));
      }
      if (applet.color_buton_background.length()>0) {
        sendButton.setBackground(phone.parseColor(applet.color_buton_background,sendButton.getBackground()));
      }
      if (applet.color_buton_foreground.length()>0) {
        sendButton.setForeground(phone.parseColor(applet.color_buton_foreground,sendButton.getForeground()));
      }
    }
    catch (Throwable e) {phone.logException(1,"chatjbinit",e); }
  }

  /**
   * Places every component at fixed pixel positions in a 371 by 228 area: the history pane across
   * the top, the recipient row at about y 150, and the message box along the bottom with the Send
   * button to its right. The frame is made non-resizable because these positions do not follow the
   * window size.
   */
  private void jbInit() throws Throwable {
    getContentPane().setLayout(xyLayout);
    toLabel.setForeground(Color.darkGray);
    toLabel.setText("Send to: ");
    sendButton.setToolTipText("Send message");
    sendButton.setSelectedIcon(null);
    sendButton.setText("Send");
    sendButton.addActionListener(new ChatSendListener(this));
    xyLayout.setWidth(371);
    xyLayout.setHeight(228);
    incoming.setBackground(new Color(249, 249, 255));
    incoming.setEditable(false);

    // The bold Tahoma font is skipped only when platformType is 9.
    if (PhoneCore.platformType!=9)
      outgoing.setFont(new Font("Tahoma", Font.BOLD, 11));
    outgoing.setToolTipText("");

    this.setResizable(false);

    // Editable so a recipient can be typed in as well as picked; the typed text becomes the
    // selected item that send reads.
    recipients.setEditable(true);
    outgoingScroll.getViewport().add(outgoing);
    incomingScroll.getViewport().add(incoming);
    getContentPane().add(toLabel,    new XYConstraints(5, 153, 71, -1));
    getContentPane().add(recipients,   new XYConstraints(76, 150, 169, -1));
    getContentPane().add(incomingScroll,    new XYConstraints(6, 7, 357, 139));
    getContentPane().add(sendButton,   new XYConstraints(293, 174, 70, 46));
    getContentPane().add(outgoingScroll,    new XYConstraints(2, 175, 291, 46));
  }

  /**
   * A blank message or an empty recipient aborts without sending. The message goes through
   * call.callHandler when present, otherwise through applet.callHandler.
   */
  public void send(ActionEvent e) {
    try {
      if (outgoing.getText().trim().length() < 1) return;
      String target = "";
      if (recipients.getSelectedItem() != null) {
        target = (String) recipients.getSelectedItem();
      }
      target = target.trim();
      if (target.length() < 1) {
        phone.log(1,"ERROR,No target found");
        return;
      }

    CallHandler ch = null;

    if (call!=null && call.callHandler!=null) {
      ch = call.callHandler;
    }
    else if (applet!=null && applet.callHandler!=null) {
      ch = applet.callHandler;
    }
    if (ch == null) {
      phone.log(1,"ERROR,No phone instance found");
      return;
    }

if (PhoneCore.chatState<0) PhoneCore.chatState = 1;


      // If sendChat throws, the catch below logs it and the typed text stays in the box, because
      // clearing only happens after this call returns.
      ch.sendChat(1, call,
      -1,target,outgoing.getText());

    // The echoed line uses the untrimmed text, so leading and trailing spaces are kept.
    incoming.setText(incoming.getText()+
           applet.usr_username+": "+
           outgoing.getText()+"\r\n"
         );
    outgoing.setText("");
    outgoing.requestFocus();
  }
  catch (Throwable ex) {phone.logException(1,"SendChat",ex);}
  }

  /**
   * Makes sure each message starts on its own line. For example, a history of "Ann: hi" plus the
   * message "yo" from "Bob" becomes "Ann: hi\r\nBob: yo\r\n". An empty text gets no line end here;
   * the next incoming call adds one before appending.
   */
  public void setIncomingMessageText(String from, String text) {
    try {
      String existingText = incoming.getText();
      if (existingText.length()>0 && existingText.charAt(existingText.length()-1) != '\n')
        existingText += "\r\n";
      if (text.length()>0 && text.charAt(text.length()-1) != '\n')
        text += "\r\n";

      // set incoming message text field text
      incoming.setText(  existingText +
                         from +": "+
                         text);
    }
    catch (Throwable e) { phone.logException(1,"SetIncomingMessageText",e);}
  }
}
