package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InitTimerListener implements ActionListener {
    private QuariVia wp;

    InitTimerListener( QuariVia wp0 ) {
        wp = wp0;
    }

    public void actionPerformed( ActionEvent actionevent ) {
        // Start-up work runs once; setting inittimerdone to 3 makes later timer events return
        // here.
        if (wp.inittimerdone > 2)
            return;

        wp.inittimerdone = 3;
        wp.AfterStart( false );

        if( wp == null )
            return;
        // A display name check postponed until start-up completed runs now.
        if( wp.common.displayNameCheckPending == true ) {
            wp.common.displayNameCheckPending = false;
            wp.checkdisplayname();
        }
    }
}
