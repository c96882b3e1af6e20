package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.mediaframework.FrameworkUtils;

/**
 * Provides a spreadsheet cell editor for time codes.
 */
public class TimeCodeCellEditor extends DefaultCellEditor
{

    /**
     * Make an instance.
     */
    static public TimeCodeCellEditor makeInstance( Font font )
    {
        // The constructor is private, so every editor gets its key screener and validator from
        // here.
        JTextField textField = new JTextField( 12 );
        textField.setHorizontalAlignment( SwingConstants.RIGHT );
        textField.addKeyListener( new KeyScreener() );
        textField.setFont( font );
        TimeCodeCellEditor timeEditor = 
            new TimeCodeCellEditor( textField );
        // The validator is set before the listener is attached, so hasValidTimeString works as
        // soon as the editor is returned.
        timeEditor.fieldValidator = new FieldValidator( textField );
        textField.getDocument().addDocumentListener
            ( timeEditor.fieldValidator );
        return timeEditor;
    }

    /**
     * Do we currently have a valid time string in the
     * local text field?
     */
    public boolean hasValidTimeString()
        { return fieldValidator.checkText( textField.getText() ); }

    /**
     * Get the current value of the time text.
     *
     * @see hasValidTimeString()
     */
    public double getTime()
        { return FrameworkUtils.translateTimeString( textField.getText() ); }

    /**
     * Set the current value of the time text.
     */
    public void setTime( double time )
    {
        textField.setText( FrameworkUtils.getTimeString( time ) );
        // The caret is placed at the end of the new text.
        textField.setCaretPosition(textField.getText().length());
    }

    /**
     * Get the local text field.
     */
    public JTextField getTextField()
        { return textField;}

    /////////////////////////////////////////////////////////////////

    /**
     * Hide the constructor, so that instances must be
     * created via makeInstance();
     */
    private TimeCodeCellEditor( JTextField textField )
    {
        super( textField );
        this.textField = textField;
        // Editing starts on a single click.
        setClickCountToStart( 1 );
    }

    private JTextField textField;
    private FieldValidator fieldValidator;

    //////////////////////////////////////////////////////////////

    /**
     * Key events which definitely cannot be in a numeric
     * time string don't get through the keyboard "screen".
     */
    static class KeyScreener implements KeyListener
    {

        public void keyPressed( KeyEvent e ) { checkEvent( e ); }

        public void keyReleased( KeyEvent e ) { checkEvent( e ); }

        public void keyTyped( KeyEvent e ) { checkEvent( e ); }

        void checkEvent( KeyEvent e )
        {
            // Keys with Alt, Control or Meta held pass through, so shortcuts such as paste still
            // work. Pasted text is not screened; FieldValidator still marks it.
            if ( e.isAltDown() || e.isControlDown() || e.isMetaDown() )
                return;
            char c = e.getKeyChar();
            // Key presses and releases of non-character keys such as arrows report CHAR_UNDEFINED,
            // so they pass.
            if ( ( c == KeyEvent.CHAR_UNDEFINED ) ||
                 Character.isISOControl( c ) ||    // allows backspace, del, etc.
                 Character.isDigit( c ) ||
                 ( c == ':' ) ||
                 ( c == '.' ) )
            {
                return;
            }
            e.consume();
        }
    }

    /////////////////////////////////////////////////////////////////

    /**
     * Gives the time entry field a red background whenever
     * the text does not represent a valid time code.
     */
    static class FieldValidator implements DocumentListener
    {

        FieldValidator( JTextField textField )
            { this.textField = textField; }

        void checkDoc()
        {
            // The colors are compared by identity with the GOOD and BAD instances. The background
            // is set only when it actually changes.
            Color background = textField.getBackground();
            if ( checkText( textField.getText() ) )
            {
                if ( background != GOOD )
                    textField.setBackground( GOOD );
            }
            else if ( background != BAD )
            {
                textField.setBackground( BAD );
            }
        }

        /**
         * Returns true if text will evaluate to a
         * valid time code.
         */
        boolean checkText( String text )
        {
            // Delimiters come back as tokens. Valid text is numbers of digits separated by at most
            // two colons and one dot, with the dot after all colons and never two separators in a
            // row. A number after a colon and before any dot must be at most 59. For example,
            // "1:02:03.5" and "75" pass, while "1:75", "1..2", "1:ab" and ":5" fail. Empty text and
            // a trailing separator such as "1:" pass.
            StringTokenizer toks = new StringTokenizer( text, ":.", true );
            int numCount = 0;
            int colonCount = 0;
            int dotCount = 0;
            char lastType = 0;
            while ( toks.hasMoreTokens() )
            {
                String tok = toks.nextToken();
                char firstChar = tok.charAt( 0 );

                // Encountered a colon
                if ( firstChar == ':' )
                {
                    if ( lastType != NUM )
                        return false;
                    else if ( ( dotCount > 0 ) || ( colonCount > 1 ) )
                        return false;
                    else
                    {
                        ++colonCount;
                        lastType = _COLON;
                    }
                }

                // Encountered a dot
                else if ( firstChar == '.' )
                {
                    if ( lastType != NUM )
                        return false;
                    else if ( dotCount > 0 )
                        return false;
                    else
                    {
                        ++dotCount;
                        lastType = _DOT;
                    }
                }

                // Encountered a number
                else
                {
                    if ( lastType == NUM )
                        return false;
                    else if ( numCount > 4 )
                        return false;
                    else if ( !tok.matches( "\\d+" ) )
                        return false;
                    else if ( ( colonCount > 0 ) && ( dotCount == 0 ) && 
                              ( ( tok.length() > 9 ) || ( Integer.parseInt( tok ) > 59 ) ) )
                        return false;
                    ++numCount;
                    lastType = NUM;
                }
            }
            return true;
        }

        public void changedUpdate( DocumentEvent event ) { }

        public void insertUpdate( DocumentEvent event) { checkDoc(); }

        public void removeUpdate(DocumentEvent event) { checkDoc(); }

        private JTextField textField;

    }

    /**
     * Constants.
     */
    private static final char NUM = '1', _COLON = ':', _DOT = '.';
    private static Color GOOD = Color.white;
    private static Color BAD = new Color( 255, 160, 160 );

    /**
     * A small test program.
     */
    public static void main( String args[] )
    {
        JFrame window = new JFrame
            ( "TimeCodeCellEditor Stand-Alone Test" );
        window.setDefaultCloseOperation
            ( JFrame.EXIT_ON_CLOSE );

        Font textFont = new Font( "Monospaced", Font.PLAIN, 12 );

        TimeCodeCellEditor timeEditor = makeInstance(textFont);
        timeEditor.setTime(0);
        JTextField textField = timeEditor.getTextField();
        window.getContentPane().setLayout( new FlowLayout() );
        window.getContentPane().add( textField );

        window.setBounds( 100, 100, 400, 200 );
        window.setVisible( true );
    }
}
