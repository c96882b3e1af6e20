/*
 * Shows a modal OK/Cancel dialog with a read-only old time and an editable new time, each held in
 * a time-code editor. getTimeIndexOffset clamps the starting time, builds the panel, fills both
 * fields with that time, and returns the new time only when OK is chosen and the text passes the
 * editor's time-code check. The old-time field is disabled, so only the new time can be changed.
 */
package modelobjects.mediaframework.swing;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import modelobjects.util.swing.FormPanel;

/**
 * Permits a user to change a time index.
 */
public class TimeIndexOffsetPanel extends FormPanel
{

    /**
     * Pop up to get a new time; returns null if the user
     * cancels or the entered time is not valid.
     */
    public static Double getTimeIndexOffset( Component comp,
                                             double oldTime )
    {
        // Negative times are shown as zero, so both fields start at zero or later.
        if ( oldTime < 0 )
            oldTime = 0;
        TimeIndexOffsetPanel editPanel =
            new TimeIndexOffsetPanel();
        editPanel.setOldTime( oldTime );
        editPanel.setBorder
            ( BorderFactory.createCompoundBorder
              ( BorderFactory.createEmptyBorder( 16, 16, 16, 16 ),
                BorderFactory.createCompoundBorder
                ( BorderFactory.createEtchedBorder(),
                  BorderFactory.createEmptyBorder( 16, 16, 16, 16 ) ) ) );
        int result = JOptionPane.showConfirmDialog
            ( comp, editPanel, "Change Caption Times", 
              JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE );
        // Cancel, closing the dialog, or text that fails the time-code check all give null; for
        // example "1:75" is rejected even after OK is pressed.
        if ( ( result == JOptionPane.OK_OPTION ) &&
             editPanel.newTimeEditor.hasValidTimeString() )
        {
            return new Double( editPanel.newTimeEditor.getTime() );
        }
        else
            return null;
    }

    /////////////////////////////////////////////////////////////////

    private TimeIndexOffsetPanel()
    {
        super( 2 );
        setItemInsets( new Insets( 4, 4, 4, 4 ) );
        Font timeFont = Captionator.MONOSPACE_FONT;
        oldTimeEditor = TimeCodeCellEditor.makeInstance( timeFont );
        newTimeEditor = TimeCodeCellEditor.makeInstance( timeFont );
        addElement( new JLabel
                    ( "Select new time for selected rows",
                      SwingConstants.CENTER ),
                    0, 2, true, true );
        addElement( new JLabel
                    ( "Old time:", SwingConstants.RIGHT ),
                    0, 1, false, true );
        addElement( oldTimeEditor.getTextField(), 1, 1, true, true );
        addElement( new JLabel
                    ( "New time:", SwingConstants.RIGHT ),
                    0, 1, false, true );
        addElement( newTimeEditor.getTextField(), 1, 1, true, true );
        // Disabling only the old field keeps it visible for comparison while the user edits the
        // new one.
        oldTimeEditor.getTextField().setEnabled( false );
    }

    /**
     * Both fields start with the same value, so pressing OK without edits returns the old time
     * unchanged.
     */
    public void setOldTime( double time )
    {
        oldTimeEditor.setTime( time );
        newTimeEditor.setTime( time );
    }

    public double getOldTime() { return oldTimeEditor.getTime(); }

    public double getNewTime() { return newTimeEditor.getTime(); }

    /**
     * Opens an empty window, asks for a new time starting from 75.12, and prints the dialog's
     * result, which is null on cancel or invalid input.
     */
    public static void main( String args[] )
    {
        JFrame window = new JFrame
            ( "TimeCodeCellEditor Stand-Alone Test" );
        window.setDefaultCloseOperation
            ( JFrame.EXIT_ON_CLOSE );
        window.setBounds( 100, 100, 400, 200 );
        window.setVisible( true );

        Double val = TimeIndexOffsetPanel.getTimeIndexOffset
            ( window, 75.12 );
        System.out.println( "value = "+val );
    }

    /////////////////////////////////////////////////////////////////

    private TimeCodeCellEditor oldTimeEditor;
    private TimeCodeCellEditor newTimeEditor;

}
