/*
 * Exercises the caption table view, its segment panel and its cell renderers and editors against
 * the English track of the sample project. open(time, rows...) opens the 10-second sample and
 * focuses the caption table. It then selects the given rows in the caption column and sets the
 * player time, so that the view's actions have a selection and a time to use. type edits a cell
 * through its editor and commits it with stopEditing, and entries() rereads track 0 of the live
 * project on each call. Some tests build their own table, renderer or editor to check its
 * behaviour apart from the project.
 */
package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.text.StyleConstants;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.project.CaptionSegment;
import modelobjects.mediaframework.project.CaptionTrackEntry;

import org.junit.Test;

/**
 * The Captions menu and the caption table's jobs on the sample project's English track: row
 * 0 "Run <now> & hide!" 1.25-3.5, row 1 a comment, row 2 "Hello there world" 4.0-7.75 in two
 * segments.
 */
public class CaptionsTest extends CaptionatorFixture
{
    CaptionTrackView view() {
        return captionator.captionTrackView;
    }

    /**
     * Reads track 0 again on every call, so inserts and deletes made by the actions are always
     * seen.
     */
    List entries() {
        return captionator.getCurrentProject().getTracksArray()[0].getTrackEntries();
    }

    CaptionTrackEntry entry(int row) {
        return (CaptionTrackEntry)entries().get(row);
    }

    /** Opens the sample, selects the rows and puts the player at the time. */
    MediaController open(double time, int... rows) throws Exception {
        openProject(10);
        // Focus comes before the selection because the time actions act on the table that last had
        // the focus.
        focus(view().table);
        return onEdt(() -> {
            JTable table = view().table;
            // Clearing first matters because addRowSelectionInterval adds to any selection that is
            // already there. Passing no rows leaves nothing selected.
            table.clearSelection();
            for (int row : rows)
                table.addRowSelectionInterval(row, row);
            table.setColumnSelectionInterval(CaptionTrackView.CAPTION_COLUMN, CaptionTrackView.CAPTION_COLUMN);
            captionator.getMediaController().setTimeIndex(time);
            return captionator.getMediaController();
        });
    }

    void run(javax.swing.Action action) throws Exception {
        onEdt(() -> { action.actionPerformed(null); return null; });
    }

    /** Replaces the text of the cell through its editor. */
    void type(int row, int column, String text) throws Exception {
        onEdt(() -> {
            JTable table = view().table;
            table.setRowSelectionInterval(row, row);
            // editCellAt must succeed, or there is no editor to type into. The whole document is
            // then replaced, and stopEditing commits the text into the entry.
            assertTrue(table.editCellAt(row, column));
            Document doc = ((JTextComponent)table.getEditorComponent()).getDocument();
            doc.remove(0, doc.getLength());
            doc.insertString(0, text, null);
            captionator.stopEditing();
            return null;
        });
    }

    /**
     * The main window's set-end action writes the player time 2.75 into the selected row 0.
     */
    @Test
    public void setsEndTimeFromThePlayer() throws Exception {
        open(2.75, 0);
        run(captionator.setEndTimeAction);
        assertEquals(2.75, entry(0).getEndTime(), 0.001);
    }

    /**
     * Unsetting clears both times to negative values but leaves the caption text as it was.
     */
    @Test
    public void unsetsTimes() throws Exception {
        open(0, 0);
        run(view().unsetTimeAction);
        run(view().unsetEndTimeAction);
        assertTrue(entry(0).getStartTime() < 0 && entry(0).getEndTime() < 0);
        assertEquals("Run <now> & hide!", entry(0).getPlainTextCaption());
    }

    /**
     * Row 2 starts at 4.0, so going to its time moves the player from 0 to 4.0.
     */
    @Test
    public void goesToTheCaptionsTime() throws Exception {
        MediaController mc = open(0, 2);
        run(view().gotoTimeAction);
        assertEquals(4.0, mc.getTimeIndex(), 0.001);
    }

    /**
     * Time 4.5 lies inside row 2's span of 4.0 to 7.75, so finding the caption selects row 2 even
     * though row 0 was selected.
     */
    @Test
    public void findsTheCaptionAtTheMediaTime() throws Exception {
        open(4.5, 0);
        run(view().gotoCaptionAction);
        assertEquals(2, view().table.getSelectedRow());
    }

    /**
     * Inserting below row 0 gives 4 entries. The new row 1 has an empty caption and copies row 0's
     * speaker, and the old row 2 moves to 3.
     */
    @Test
    public void insertsARowBelowTheSelection() throws Exception {
        open(0, 0);
        run(view().insertRowAction);
        onEdt(() -> captionator.stopEditing());
        assertEquals(4, entries().size());
        assertEquals("", entry(1).getPlainTextCaption());
        assertEquals("Tom & \"Jerry\"", entry(1).getPlainTextSpeaker());
        assertEquals("Hello there world", entry(3).getPlainTextCaption());
    }

    /**
     * Deleting rows 0 and 1 together leaves only the old row 2, in both the model and the table.
     */
    @Test
    public void deletesTheSelectedRows() throws Exception {
        open(0, 0, 1);
        run(view().deleteRowsAction);
        assertEquals(1, entries().size());
        assertEquals("Hello there world", entry(0).getPlainTextCaption());
        assertEquals(1, view().table.getRowCount());
    }

    /**
     * The selection follows the moved row. Moving row 2 up twice and down once leaves it at 1 with
     * its two segments still attached.
     */
    @Test
    public void movesRowsUpAndDown() throws Exception {
        open(0, 2);
        run(view().moveRowUpAction);
        assertEquals("Hello there world", entry(1).getPlainTextCaption());
        assertEquals(1, view().table.getSelectedRow());
        run(view().moveRowUpAction);
        run(view().moveRowDownAction);
        assertEquals("Run <now> & hide!", entry(0).getPlainTextCaption());
        assertEquals("Hello there world", entry(1).getPlainTextCaption());
        assertEquals(2, view().getCaptionEntry(1).getSegments().size());
    }

    /**
     * Rows 0 and 1 are both toggled, and row 1 starts as a comment. One toggle flips each selected
     * row, so row 0 becomes a comment and row 1 stops being one, and a second toggle turns row 0
     * back.
     */
    @Test
    public void commentsAndUncomments() throws Exception {
        open(0, 0, 1);
        run(view().toggleCommentAction);
        assertTrue(entry(0).getIsComment());
        assertTrue(!entry(1).getIsComment());
        run(view().toggleCommentAction);
        assertTrue(!entry(0).getIsComment());
    }

    /**
     * The file holds a timed cue with a ">>" line and "First", then a blank line and "Second". The
     * import inserts two entries after row 0, 3 + 2 = 5. "First" starts at 2.0 with the ">>" line
     * kept out of its text, and the import marks the project modified.
     */
    @Test
    public void insertsCaptionsFromAFile() throws Exception {
        File text = folder.newFile("more.txt");
        FileWriter out = new FileWriter(text);
        out.write("00:00:02.000 --> 00:00:02.500\n>> Ann\nFirst\n\nSecond\n");
        out.close();
        open(0, 0);
        later(() -> view().importEntriesAction.actionPerformed(null));
        chooseFile(text);
        onEdt(() -> null);
        assertEquals(5, entries().size());
        assertEquals("First", entry(1).getPlainTextCaption());
        assertEquals(2.0, entry(1).getStartTime(), 0.001);
        assertEquals("Second", view().getCaptionEntry(2).getCaption().asPlainText());
        assertTrue(captionator.isProjectModified());
    }

    @Test
    public void offsetsTheTimesOfTheSelectedRows() throws Exception {
        open(0, 0, 2);
        later(() -> view().offsetTimeIndexAction.actionPerformed(null));
        // the first selected row moves from 1.25 to 2.25
        answerDialog(pane -> {
            JTextField newTime = (JTextField)find(JTextField.class, pane).getParent().getComponent(4);
            newTime.setText("00:00:02.250");
        }, Integer.valueOf(javax.swing.JOptionPane.OK_OPTION));
        onEdt(() -> null);
        // Moving the first selected row from 1.25 to 2.25 is an offset of +1.0. That changes row
        // 0's end from 3.5 to 4.5, row 2's start from 4.0 to 5.0 and its second segment from 5.5
        // to 6.5. The unselected comment row 1 keeps -1.
        assertEquals(2.25, entry(0).getStartTime(), 0.001);
        assertEquals(4.5, entry(0).getEndTime(), 0.001);
        assertEquals(5.0, entry(2).getStartTime(), 0.001);
        assertEquals(6.5, ((CaptionSegment)entry(2).getCaptionSegments().get(1)).getStartTime(), 0.001);
        assertEquals(-1, entry(1).getStartTime(), 0);
    }

    /**
     * For "One. Two.\nThree" the expected counts are 1 segment manually, 3 by sentence, 2 by line
     * and 3 by word. Discarding leaves null segments rather than an empty list.
     */
    @Test
    public void segmentsAndDiscardsSegments() throws Exception {
        open(0, 0);
        type(0, CaptionTrackView.CAPTION_COLUMN, "One. Two.\nThree");
        assertEquals("One. Two.\nThree", entry(0).getPlainTextCaption());
        int[] expected = { 1, 3, 2, 3 };
        javax.swing.Action[] actions = { view().segmentManuallyAction, view().segmentBySentenceAction,
                                         view().segmentByLineAction, view().segmentByWordAction };
        for (int i = 0; i < actions.length; i++) {
            run(actions[i]);
            assertEquals(expected[i], entry(0).getCaptionSegments().size());
            run(view().discardSegmentsAction);
            assertNull(entry(0).getCaptionSegments());
        }
        run(view().segmentByLineAction);
        List segments = entry(0).getCaptionSegments();
        assertEquals("One. Two.", ((CaptionSegment)segments.get(0)).getPlainTextCaption());
        // Splitting by line keeps the line break at the start of the second segment, not at the
        // end of the first.
        assertEquals("\nThree", ((CaptionSegment)segments.get(1)).getPlainTextCaption());
    }

    @Test
    public void editsTheSpeakerAndTimeCells() throws Exception {
        open(0, 0);
        type(0, CaptionTrackView.SPEAKER_COLUMN, "Narrator");
        type(0, CaptionTrackView.TIME_INDEX_COLUMN, "00:00:02.000");
        // The time cells accept both the full form and the short form "1:03.5", which is 1 × 60 +
        // 3.5 = 63.5 seconds.
        type(0, CaptionTrackView.END_TIME_COLUMN, "1:03.5");
        assertEquals("Narrator", entry(0).getPlainTextSpeaker());
        assertEquals(2.0, entry(0).getStartTime(), 0.001);
        assertEquals(63.5, entry(0).getEndTime(), 0.001);
        later(() -> view().addNewSpeakerAction.actionPerformed(null));
        // The input dialog is filled with "Zoe" before OK is given, and the name must then appear
        // in the view's speaker list.
        answerDialog(pane -> pane.setInputValue("Zoe"), Integer.valueOf(javax.swing.JOptionPane.OK_OPTION));
        onEdt(() -> null);
        assertTrue(view().speakersVector.contains("Zoe"));
    }

    /**
     * The first character of row 2's second segment must be drawn in yellow, the project's caption
     * colour.
     */
    @Test
    public void segmentTextHasTheProjectsCaptionColour() throws Exception {
        open(0, 2);
        SegmentEntry second = view().segmentPanel.getSegmentEntry(1);
        assertEquals(Color.yellow, StyleConstants.getForeground(
            second.getCaptionSegmentDocument().getCharacterElement(0).getAttributes()));
    }

    @Test
    public void enterAtTheEndOfALaterSegmentSplitsNothing() throws Exception {
        open(0, 2);
        JTable segments = view().segmentPanel.table;
        onEdt(() -> {
            segments.setRowSelectionInterval(1, 1);
            assertTrue(segments.editCellAt(1, SegmentPanel.CAPTION_COLUMN));
            JTextPane editor = (JTextPane)segments.getEditorComponent();
            editor.setCaretPosition(editor.getDocument().getLength());
            editor.getKeymap().getAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
                .actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "\n"));
            return null;
        });
        assertEquals(2, segments.getRowCount());
        assertEquals(2, entry(2).getCaptionSegments().size());
    }

    @Test
    public void cellsShowAndKeepTheirOwnContent() throws Exception {
        open(0, 0);
        String unreadable = "<html><body><font color=\"red\" <b>x</body></html>";
        onEdt(() -> {
            JTable table = view().table;
            int column = CaptionTrackView.CAPTION_COLUMN;
            // an empty cell after a full one
            CaptionCellRenderer cell = (CaptionCellRenderer)table.getCellRenderer(0, column);
            cell.getTableCellRendererComponent(table, view().getCaptionEntry(0).getCaption(), false, false, 0, column);
            cell.getTableCellRendererComponent(table, null, false, false, 1, column);
            assertEquals("", cell.getText());
            // a plain row after a comment row
            CaptionPropertyCellRenderer property = new CaptionPropertyCellRenderer();
            property.getTableCellRendererComponent(table, "", false, false, 1, 1);
            assertTrue(!Color.lightGray.equals(
                property.getTableCellRendererComponent(table, "", false, false, 0, 1).getBackground()));
            // editing a caption that cannot be read, after another one
            view().getCaptionEntry(2).setCaption(new StyledText(unreadable));
            assertTrue(table.editCellAt(0, column));
            assertTrue(table.editCellAt(2, column));
            captionator.stopEditing();
            return null;
        });
        assertEquals("Run <now> & hide!", view().getCaptionEntry(0).getCaption().asPlainText());
        assertEquals(unreadable, view().getCaptionEntry(2).getCaption().asHtmlSource());
    }

    @Test
    public void tableModelNamesItsRowsAndColumns() throws Exception {
        open(0, 0);
        BeanListTableModel model = view().tableModel;
        List<TableModelEvent> inserts = new ArrayList<>();
        model.addTableModelListener(e -> { if (e.getType() == TableModelEvent.INSERT) inserts.add(e); });
        onEdt(() -> { model.setContents(model.getContents()); return null; });
        assertEquals(2, inserts.get(0).getLastRow());
        assertEquals(Integer.class, model.getColumnClass(0));
    }

    @Test
    public void aWrappedEditorThatStopsItselfEndsTheEdit() throws Exception {
        JTextField field = new JTextField();
        JTable table = new JTable(new Object[][] { { "a" } }, new Object[] { "x" });
        table.setDefaultEditor(Object.class, new NorthGravityCellEditor(new DefaultCellEditor(field)));
        onEdt(() -> {
            assertTrue(table.editCellAt(0, 0));
            field.setText("b");
            field.postActionEvent();   // Enter
            return null;
        });
        assertTrue(!table.isEditing());
        assertEquals("b", table.getValueAt(0, 0));
    }

    /**
     * "1:ab" has letters and "1:99999999999" has an oversized field, and both must be marked
     * invalid, while "1:02:03.5" is valid. The edit is cancelled so that nothing is written back.
     */
    @Test
    public void timeFieldMarksWhatIsNoTime() throws Exception {
        open(0, 0);
        TimeCodeCellEditor editor = (TimeCodeCellEditor)view().table.getCellEditor(0, CaptionTrackView.TIME_INDEX_COLUMN);
        onEdt(() -> {
            JTextField field = (JTextField)editor.getTableCellEditorComponent(view().table, "", true, 0, 1);
            for (String text : new String[] { "1:ab", "1:99999999999" }) {
                field.setText(text);
                assertTrue(text, !editor.hasValidTimeString());
            }
            field.setText("1:02:03.5");
            assertTrue(editor.hasValidTimeString());
            editor.cancelCellEditing();
            return null;
        });
    }

    /**
     * Deleting all three rows leaves an empty track, on which the set-time actions must leave the
     * entry count at 0.
     */
    @Test
    public void setTimesOnAnEmptyTrackChangeNothing() throws Exception {
        open(2.0, 0, 1, 2);
        run(view().deleteRowsAction);
        run(view().setTimeAction);
        run(view().setEndTimeAction);
        assertEquals(0, entries().size());
    }

    /**
     * With row 2's first segment selected, setting its end time during play from 0.5 leaves row
     * 0's end at 3.5. It gives the comment row 1, which is the caption just before row 2, an end
     * time past 0.5.
     */
    @Test
    public void segmentEndTimeWhilePlayingEndsThePreviousCaption() throws Exception {
        MediaController mc = open(0.5, 2);
        SegmentPanel segments = view().segmentPanel;
        onEdt(() -> { segments.table.setRowSelectionInterval(0, 0); mc.startPlayback(); return null; });
        Thread.sleep(300);
        assertTrue(captionator.isPlaying());
        run(segments.setEndTimeAction);
        onEdt(() -> { mc.stopPlayback(); return null; });
        assertEquals(3.5, entry(0).getEndTime(), 0.001);
        assertTrue(entry(1).getEndTime() > 0.5);
    }

    @Test
    public void segmentPanelSetsUnsetsAndGoesToTimes() throws Exception {
        MediaController mc = open(6.0, 2);
        SegmentPanel segments = view().segmentPanel;
        onEdt(() -> { segments.table.setRowSelectionInterval(1, 1); return null; });
        run(segments.setTimeAction);
        CaptionSegment second = (CaptionSegment)entry(2).getCaptionSegments().get(1);
        assertEquals(6.0, second.getStartTime(), 0.001);
        onEdt(() -> { mc.setTimeIndex(0); return null; });
        run(segments.gotoTimeAction);
        assertEquals(6.0, mc.getTimeIndex(), 0.001);
        run(segments.unsetTimeAction);
        assertTrue(((CaptionSegment)entry(2).getCaptionSegments().get(1)).getStartTime() < 0);
    }
}
