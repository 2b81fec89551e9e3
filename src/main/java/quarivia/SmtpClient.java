/*
 * Sends one plain-text mail over a raw SMTP socket, either directly through sendMessage or as a
 * thread after setMessage has stored the fields for run. Empty sender, login name, recipient, host
 * and port are filled with defaults built from the phone's serverDomain. The exchange reads the
 * greeting, sends HELO and an optional AUTH LOGIN with a Base64 name and password, then MAIL FROM,
 * RCPT TO, DATA, the headers, the body and the closing dot. Those last four steps go through
 * expect, which throws when the reply code does not match. Any exception is logged together with
 * the last step number, and the method returns false.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class SmtpClient extends Thread
{
 BufferedReader reader;
 PrintWriter writer;
 PhoneCore phone=null;
 String subject="";
 String body="";
 String to="";
 String from="";
 String name="";
 String password="";
 String host="";
 int port=-1;
 
 public SmtpClient()
 {
  setName("SMTPClient");
 }
 
 private void sendCommand(String cmd) throws IOException
 {
  sendCommand(cmd,cmd);
 }

 // sends cmd; a reply that does not start with code refuses the mail
 private void expect(String cmd,String code) throws IOException
 {
  String reply=sendCommand(cmd,cmd);
  if ((reply==null) || (!reply.startsWith(code)))
  {
   throw new IOException("SMTP refused: " + reply);
  }
 }
 
 // logText is written to the log instead of the command itself
 private String sendCommand(String cmd,String logText) throws IOException
 {
  if (this.phone!=null)
  {
   this.phone.log(5,"EVENT, SMTP send: " + logText);
  }
  if (cmd!=null)
  {
   writer.print(cmd + "\r\n");
   writer.flush();
  }
  String reply=reader.readLine();
  if (this.phone!=null)
  {
   this.phone.log(5,"EVENT, SMTP rec: " + reply);
  }
  return(reply);
 }
 
 /**
  * Only stores the fields and does not send. The empty strings and port -1 make sendMessage apply
  * all of its defaults when run executes.
  */
 public boolean sendMail(String subject,String body,String to)
 {
  return(this.setMessage(subject,body,to,"","","","",-1));
 }
 
 public boolean setMessage(String subject,String body,String to,String from,String name,String password,String host,int port)
 {
  this.subject=subject;
  this.body=body;
  this.to=to;
  this.from=from;
  this.name=name;
  this.password=password;
  this.host=host;
  this.port=port;
  return(true);
 }
 
 public void run()
 {
  sendMessage(this.subject,this.body,this.to,this.from,this.name,this.password,this.host,this.port);
 }
 
 public boolean sendMessage(String subject,String body,String to,String from,String name,String password,String host,int port)
 {
  int step=0;
  Socket socket=null;
  try
  {
   step=2;
   if (this.phone==null)
   {
    this.phone=PhoneCore.getInstance();
   }
   this.phone.registerThread("SMTPClient");
   this.phone.traceMarker("ftp9");
   if (this.phone==null)
   {
    return(false);
   }
   if ((subject.length()<1) && (body.length()<1))
   {
    this.phone.log(5,"WARNING, SMTP no subjecjt ");
    return(false);
   }
   step=3;
   this.phone.log(5,"EVENT, SMTP begin");
   // Defaults, for example: with from and name both empty, both become cmailer@ plus serverDomain
   // and the built-in password is used. With only from set to a@b, name becomes a@b.
   if ((from.length()<1) && (name.length()<1))
   {
    step=4;
    from="cmailer@" + this.phone.serverDomain;
    name="cmailer@" + this.phone.serverDomain;
    password="SMTP_PASSWORD_PLACEHOLDER";
   }
   step=5;
   if (name.length()<1)
   {
    name=from;
   }
   if (from.length()<1)
   {
    from=name;
   }
   if ((password.length()<1) && (name.equals("cmailer@" + this.phone.serverDomain)==true))
   {
    password="SMTP_PASSWORD_PLACEHOLDER";
   }
   
   if (to.length()<1)
   {
    to="support@" + this.phone.serverDomain;
   }
   // An empty host means the phone's own server on port 2025. A host given with port below 1 falls
   // back to 25.
   if (host.length()<1)
   {
    host=this.phone.serverDomain;
    port=2025;
   }
   if (port<1)
   {
    port=25;
   }
   
   step=6;
   socket=new Socket(host,port);
   step=7;
   // Any reply that takes longer than 5 s makes readLine throw, and the catch below logs it and
   // closes the socket.
   socket.setSoTimeout(5000);
   step=71;
   writer=new PrintWriter(socket.getOutputStream());
   step=8;
   reader=new BufferedReader(new InputStreamReader(socket.getInputStream()));
   step=9;
   if ((this.writer==null) || (this.reader==null))
   {
    phone.log(5,"WARNING, SMTP cannot get connection");
    return(false);
   }

   step=10;
   phone.log(5,"EVENT, SMTP start to sent");
   step=11;
   sendCommand(null);
   step=12;
   phone.traceMarker("touch");
   String localName="";
   try
   {
    localName=InetAddress.getLocalHost().getHostName();
   }
   catch(Throwable ex3)
   {
   }

   step=13;
   localName="mail." + this.phone.serverDomain;
   sendCommand("HELO " + localName);
   if (password.length()>0)
   {
    step=14;
    sendCommand("AUTH LOGIN");
    sendCommand(Base64Util.encode(name));
    sendCommand(Base64Util.encode(password),"***");
   }
   
   step=15;
   expect("MAIL FROM: " + from,"250");
   // The prefix "25" accepts both 250 and 251 replies to RCPT.
   expect("RCPT TO: " + to,"25");
   expect("DATA","354");
   step=16;
   phone.log(6,"EVENT, SMTP send: Subject: " + subject);
   // The header lines and the blank separator line are only buffered here; they leave with the
   // body when the dot command flushes.
   writer.print("Subject:" + subject + "\r\n");
   writer.print("From:" + from + "\r\n");
   writer.print("To:" + to + "\r\n");
   writer.print("Content-Type: text/plain" + "\r\n");
   writer.print("" + "\r\n");
   step=17;
   // A body longer than 15 characters is logged as only its first 10 characters.
   if (body.length()>15)
   {
    phone.log(6,"EVENT, SMTP send body: " + body.substring(0, 10)+"...");
   }
   else
   {
    phone.log(6,"EVENT, SMTP send body: " + body);
   }
   //MUST CR-LF before dot line!
   writer.print(body + "\r\n");
   expect(".","250");
   step=18;
   socket.close();
   step=19;
   phone.log(5,"EVENT, SMTP finished");
   return(true);
  }
  catch(Throwable ex)
  {
   PhoneCore.getInstance().logException(5,"EVENT, SMTP send (" + PhoneCore.intToStr(step) + ") ",ex);
   try
   {
    if (socket!=null)
    {
     socket.close();
    }
   }
   catch(Throwable ex2)
   {
   }
  }
  return(false);
 }

}
