/*
 * Passes one action event on to the applet's post-start handling and a pending display-name check,
 * and ignores every later event.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InitTimerListener implements ActionListener {
    private QuariVia applet;

    InitTimerListener( QuariVia applet ) {
        this.applet = applet;
    }

    public void actionPerformed( ActionEvent event ) {
        // inittimerdone is a field of the applet, so a value above 2 stops every listener, not
        // just this one.
        if (applet.inittimerdone > 2)
            return;

        applet.inittimerdone = 3;
        applet.AfterStart( false );

        if( applet == null )
            return;
        if( applet.phone.displayNameCheckPending == true ) {
            applet.phone.displayNameCheckPending = false;
            applet.checkdisplayname();
        }
    }
}
