package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class quarivia_2$2$1 extends WindowAdapter
{
	quarivia_2$2 parent;
	quarivia_2$2$1(quarivia_2$2 parent)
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
        if (quarivia_2.appletx!=null)
        {
          try
          {
            parent.this$0.setVisible(false);
          } catch (Throwable e1) { };
          if (parent.this$0.common!=null)
          {
          try
          {
            parent.this$0.common.stopRequested=true;
            if (parent.this$0.common!=null) { parent.this$0.common.exitRequested=true; };
          } catch (Throwable e1) { };
          };
          try
          {
            parent.this$0.stop();
          } catch (Throwable e1) { };
          try
          {
            parent.this$0.destroy();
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
			quarivia_2.appletx=null;
			quarivia_2.mainframe=null;
	   } 
	   catch (Throwable e) {};
       try
       {
		PhoneCore.shutdown();
       } catch (Throwable e) {};
    }
	}
