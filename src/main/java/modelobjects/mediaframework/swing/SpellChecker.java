package modelobjects.mediaframework.swing;

import com.wintertree.ssce.LicenseKey;
import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.StringWordParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.ProjectTrack;

/**
 * Provides spell checking and other similar functions for the
 * transcript data in a MagpieProject.
 */
public class SpellChecker
{

    /**
     * Begin a spell check session.
     */
    public void checkCurrentTrack()
    {
        // Any track that is not a CaptionTrack is cast to AudioTrack, so the current track must be
        // one of those two kinds.
        ProjectTrack track = 
            captionator.viewSwitcher.getCurrentTrack();
        if ( track instanceof CaptionTrack )
            checkCaptionTrack
                ( (CaptionTrack) track,
                  captionator.captionTrackView.table );
        else
            checkAudioTrack
                ( (AudioTrack) track,
                  captionator.audioTrackView.table );
    }

    
    //////////////////////////////////////////////////////////////////

    /**
     * Check spelling in a caption track, or in the transcriptions of an audio track.
     */
    public void checkCaptionTrack( ProjectTrack captionTrack,
                                   JTable captionTable )
    {
        // The enumeration already looks for the first problem row in its constructor, so
        // hasMoreElements is meaningful at once. An empty track, or one with no problems, shows
        // the message instead of the dialog.
        Enumeration rowsToFix = new CaptionTrackSpellCheckEnumeration
            ( captionTrack, captionTable );
        if ( rowsToFix.hasMoreElements() )
        {
            // Each call to nextElement selects its own problem row, so any earlier selection is
            // cleared first.
            captionTable.clearSelection();
            showSpellCheckDialog( rowsToFix );
        }
        else
        {
            JOptionPane.showMessageDialog
                ( captionator.getMainWindow(),
                  "No spelling problems found." );
        }
    }

    
    /**
     * Show the spell-check dialog.
     */
    void showSpellCheckDialog( Enumeration rowsToFix )
    {
        // Only one dialog is built here. Once spellCheckDialog is set, later calls do nothing and
        // their enumeration is ignored.
        if ( spellCheckDialog == null )
        {
            spellCheckDialog = new SpellCheckDialog
                ( captionator.getMainWindow(), spellingSession,
                  rowsToFix,
                  spellingSession.comparator,
                  spellingSession.userLexicons );
            // The replay listener is attached to both the document and the caret of the dialog's
            // text area. Edits and selection moves made there are then repeated in the table's
            // cell editor.
            JTextArea editArea = spellCheckDialog.getTextArea();
            editArea.getDocument().
                addDocumentListener( correctionReplayListener );
            editArea.addCaretListener( correctionReplayListener );
            
            // The listeners are registered before the dialog is shown, so the first user edit is
            // already replayed.
            spellCheckDialog.setVisible( true );
        }
    }
    
    
    /**
     * Check spelling in an audio track.
     */
    void checkAudioTrack( AudioTrack audioTrack,
                          JTable captionTable )
    {
        checkCaptionTrack( audioTrack, captionTable );
    }
    

    //////////////////////////////////////////////////////////////////

    /**
     * Enumeration which searches over the caption cells in
     * a caption track (the transcription cells in an audio track),
     * returning the text of the next row it finds with a spelling
     * problem.
     */
    class CaptionTrackSpellCheckEnumeration implements Enumeration
    {

        /**
         * Construct an enumeration starting at the beginning
         * of a caption track.
         *
         * @param captionTrack the caption track to scan
         * @param captionTable the table used to edit the data
         */
        CaptionTrackSpellCheckEnumeration( ProjectTrack captionTrack,
                                           JTable captionTable )
        {
            track = captionTrack;
            column = track instanceof CaptionTrack
                ? CaptionTrackView.CAPTION_COLUMN : AudioDescriptionPanel.TRANSCRIPTION_COLUMN;
            table = captionTable;
            entries = track.getTrackEntries();
            replacementBuffer = new StringBuffer();
            // The enumeration stays one row ahead: nextRow is found before a row is handed out,
            // and -1 marks the end. Starting currentRow at -1 makes the first scan begin at row 0.
            currentRow = -1;
            nextRow = scanForNextRow();
        }

        /**
         * Are there more elements???
         */
        public boolean hasMoreElements()
            { return nextRow != -1; }

        /**
         * Return the next element in the enumeration.
         *
         * @throws NoSuchElementException if there are
         *         no more problems to fix.
         */
        public Object nextElement()
        {
            if ( nextRow == -1 )
                throw new NoSuchElementException();

            // Handing out a row has side effects. It selects and scrolls to the row and starts
            // editing it. It also records the cell in the outer editTable, editRow and editCol, so
            // the replay listener can restart editing later.
            int row = nextRow;
            table.setRowSelectionInterval( row, row );
            table.scrollRectToVisible
                ( table.getCellRect( row, 0, true ) );
            // The edited cell is the caption (or transcription) model column, converted to a view
            // index so the right cell is still edited after columns are moved.
            int col = table.convertColumnIndexToView( column );
            table.editCellAt( row, col );
            editTable = table;
            editRow = row;
            editCol = col;
            // This is fetched after editCellAt, because the editor component exists only while a
            // cell is being edited. It must be a JTextPane or the cast fails.
            correctionReplayListener.setEditor 
                ( (JTextPane) table.getEditorComponent() );
            currentRow = row;
            // The look-ahead starts after the row just handed out and uses the track's text as it
            // stands now.
            nextRow = scanForNextRow();

            // The returned text comes from the track entry, not from the table cell.
            return getText( row );
        }

        String getText( int row )
        {
            Object entry = entries.get( row );
            return entry instanceof CaptionTrackEntry
                ? ( ( CaptionTrackEntry ) entry ).getPlainTextCaption()
                : ( ( AudioTrackEntry ) entry ).getTranscriptionText();
        }
                
        //////////////////////////////////////////////////////////

        /**
         * Starting at currentRow+1, scan forward until
         * a row with spelling errors is found.
         *
         * @return the next row containing a spelling error,
         *         or -1 if no more errors are found
         */
        int scanForNextRow()
        {
            for ( int i = currentRow+1, n = entries.size();
                  i < n;  ++i )
            {
                String captionText = getText( i );
                // An entry with no plain-text caption is treated as having no spelling problem.
                if ( captionText != null )
                {
                    StringWordParser captionParser = 
                        new StringWordParser( captionText, false );
                    // One buffer is reused for every row and emptied before each check.
                    replacementBuffer.setLength( 0 );
                    int result = spellingSession.check
                        ( captionParser, replacementBuffer );
                    // The row has a problem unless result bit 8 is set
                    if ( ( result & 8 ) == 0 )
                    {
                        // The entry index is used directly as the table row, so the table's row
                        // order must match the entry list.
                        return i;
                    }
                }
            }
            
            return -1;
        }

        ProjectTrack track;
        List entries;
        StringBuffer replacementBuffer;
        JTable table;
        int column, currentRow, nextRow;

    }
    
    //////////////////////////////////////////////////////////////////

    /**
     * Build a spelling session from the spellcheck.properties
     * file in the spellcheck directory.
     */
    PropSpellingSession makeSpellingSession()
    {
        LicenseKey.setKey( LICENSE_KEY );

        Properties properties = new Properties();
        // The MAGPIE_HOME system property takes precedence. Otherwise the directory of the current
        // project file is used, and without one the working directory.
        String MAGPIE_HOME = System.getProperty( "MAGPIE_HOME" );
        if ( ( MAGPIE_HOME == null ) &&
             ( captionator.getCurrentProject() != null ) &&
             ( captionator.getCurrentProject().getProjectFile() != null ) )
        {
            MAGPIE_HOME = 
                captionator.getCurrentProject().getProjectFile().getParent();
        }
        File magpieHomeDir = new File( ( MAGPIE_HOME == null ) ? "." : MAGPIE_HOME );
        File spellDir = new File( magpieHomeDir, "spellcheck" );
        // If the properties file cannot be read, the error is printed. The session is then built
        // from whatever was loaded, possibly nothing.
        try
        {
            File spellcheckPropsFile = new File
                ( spellDir, "spellcheck.properties" );
            properties.load
                ( new FileInputStream( spellcheckPropsFile ) );
            for ( Enumeration keys = properties.keys();
                  keys.hasMoreElements(); )
            {
                String key = ( String ) keys.nextElement();
                String val = (String) properties.get( key );
                // A value ending in ",file" names a file before its first comma. A relative path
                // is rebased onto spellDir and the rest of the value is kept. For example,
                // "dict/main.lex,file" becomes spellDir's path + "/dict/main.lex,file". Absolute
                // paths are left unchanged, and a path cannot contain a comma.
                if ( val.endsWith( ",file" ) )
                {
                    int commaPos = val.indexOf( ',' );
                    File f = new File( val.substring( 0, commaPos ) );
                    if ( !f.isAbsolute() )
                    {
                        f = new File( spellDir, f.getPath() );
                        // Only the value of an existing key is replaced, so the key enumeration
                        // still visits the same keys.
                        properties.put
                            ( key, f.getPath() + val.substring( commaPos ) );
                    }
                }
            }
        }
        catch ( IOException ioe )
        {
            System.err.println( "SpellChecker: "+ioe.toString() );
        }

        return new PropSpellingSession( properties );
    }

    //////////////////////////////////////////////////////////////////

    /**
     * Replays user changes onto the original text table;
     * replays a single textual underlying edit.
     */
    class CorrectionReplayListener 
        implements DocumentListener, CaretListener
    {

        /**
         * Stays null until nextElement supplies the editor of the row being fixed. Until then,
         * inserts are ignored.
         */
        void setEditor( JTextPane editor )
            { this.editor = editor; }

        /**
         * If the table is no longer editing, editing of the cell recorded by nextElement is
         * restarted before the editor is touched.
         */
        void ensureEditorRunning()
        {
            if ( !editTable.isEditing() )
                editTable.editCellAt( editRow, editCol );
        }

        public void caretUpdate( CaretEvent e )
        {
            ensureEditorRunning();
            // Caret offsets come from the dialog's document, which may be longer than the
            // editor's. Such offsets are logged and clamped to the editor's length.
            int docLen = editor.getDocument().getLength();
            int dot = e.getDot();
            int mark = e.getMark();
            if ( ( dot > docLen ) ||
                 ( mark > docLen ) )
                System.out.println
                    ( "Bad Caret update: dot = "+dot+", mark = "+
                      mark+", docLen = "+docLen );
            // The bounds are ordered and clamped. For example, dot 12, mark 5 and docLen 10 give a
            // selection of 5..10.
            int p1 = Math.min( Math.min( dot, mark ), docLen );
            int p2 = Math.min( Math.max( dot, mark ), docLen );
            // The order is start, end, then start again. Setting one bound can move the other when
            // the new range crosses the old one, and the final call pins the start at p1.
            editor.setSelectionStart( p1 );
            editor.setSelectionEnd( p2 );
            editor.setSelectionStart( p1 );
        }
        
        /**
         * A replacement arrives as a removal followed by an insertion at the same offset. Only
         * then is the editor's removed range replaced by the inserted text. For example, removing
         * 10..13 and then inserting "the" at 10 replaces 10..13 in the editor with "the". Offsets
         * in both documents are assumed to line up.
         */
        public void insertUpdate( DocumentEvent event )
        {
            if ( editor == null )
                return;
            Document doc = event.getDocument();
            int offset = event.getOffset();
            int length = event.getLength();
            int docLength = doc.getLength();
            if ( offset == removedTextStartOffset )
            {
                try
                {
                    String newText = doc.getText( offset, length );
                    editor.setSelectionStart( removedTextStartOffset );
                    editor.setSelectionEnd( removedTextEndOffset );
                    editor.setSelectionStart( removedTextStartOffset );
                    editor.replaceSelection( newText );
                    // The pending range is cleared so that one removal is replayed only once.
                    removedTextStartOffset = -1;
                    removedTextEndOffset = -1;
                }
                catch( BadLocationException badLoc )
                {
                    System.out.println( badLoc );
                }
            }
            else
            {
                System.out.println
                    ( "ALERT: mismatch in spell-check events!" );
                System.out.println
                    ( "removeOffset = "+removedTextStartOffset+
                      ", insertOffset = "+offset+
                      ", insertLength = "+length+
                      ", docLength = "+docLength );
            }
        }

        /**
         * The removal is not applied to the editor yet; it waits for the matching insert. A second
         * removal before that overwrites the pending range.
         */
        public void removeUpdate( DocumentEvent event )
        {
            removedTextStartOffset = event.getOffset();
            removedTextEndOffset = event.getOffset() + event.getLength();
        }
        
        public void changedUpdate( DocumentEvent event )
        {
            // Do nothing on style change events
        }

        /**
         * -1 means no removal is waiting to be replayed.
         */
        int removedTextStartOffset = -1;
        int removedTextEndOffset = -1;
        JTextPane editor = null;
    }
    
    /////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public SpellChecker( Captionator captionator )
    {
        this.captionator = captionator;
        // captionator must be set first, because makeSpellingSession reads the current project
        // from it.
        spellingSession = makeSpellingSession();
        // Must exist before the first nextElement, which hands it the cell editor.
        correctionReplayListener = new CorrectionReplayListener();
    }
    
    Captionator captionator;
    PropSpellingSession spellingSession;
    SpellCheckDialog spellCheckDialog;
    JTextPane spellCheckDialogTextPane;
    CorrectionReplayListener correctionReplayListener;
    JTable editTable;
    int editRow, editCol;

    static private final int LICENSE_KEY = 0;
}
