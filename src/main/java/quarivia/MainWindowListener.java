/*
 * Closes the program when the main window's close box is used; MainWindow builds the frame with
 * DO_NOTHING_ON_CLOSE, so this listener alone does it. It hides frame and applet, sets the phone's
 * stop and exit flags, stops and destroys the applet, disposes the frame, clears the shared
 * quarivia_2 references and ends with PhoneCore.shutdown(). Each step has its own catch, so one
 * failing step does not skip the ones after it.
 */
package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainWindowListener extends WindowAdapter
{
	MainWindow parent;
	MainWindowListener(MainWindow parent)
	{
		this.parent=parent;
	}
	@Override
    public void windowClosing(WindowEvent event)
    {
       quarivia_2.stopfromapi=2;
       try
       {
        if (quarivia_2.mainframe!=null)
        {
          try
          {
        	quarivia_2.mainframe.setVisible(false);
          } catch (Throwable e1) { };
        };
        if (quarivia_2.mainApplet!=null)
        {
          try
          {
            parent.applet.setVisible(false);
          } catch (Throwable e1) { };
          if (parent.applet.phone!=null)
          {
          try
          {
            parent.applet.phone.stopRequested=true;
            if (parent.applet.phone!=null) { parent.applet.phone.exitRequested=true; };
          } catch (Throwable e1) { };
          };
          try
          {
            parent.applet.stop();
          } catch (Throwable e1) { };
          try
          {
            parent.applet.destroy();
          } catch (Throwable e1) { };
        };
       } catch (Throwable e) { };
       try
       { 
		if (quarivia_2.mainframe!=null) { quarivia_2.mainframe.dispose(); };
       } 
       catch (Throwable e) {};
       try 
	   {
			quarivia_2.mainApplet=null;
			quarivia_2.mainframe=null;
	   } 
	   catch (Throwable e) {};
       try
       {
		// Runs last, after the window is gone; with exitOnShutdown set it ends the process as
		// well.
		PhoneCore.shutdown();
       } catch (Throwable e) {};
    }
	}
