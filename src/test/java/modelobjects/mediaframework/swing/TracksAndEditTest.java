package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.ProjectTrack;

import org.junit.Test;

/**
 * Tracks > Copy timecodes, switching tracks, and the Edit menu's clipboard and music note.
 */
public class TracksAndEditTest extends CaptionatorFixture
{
    ProjectTrack track(int i) {
        return captionator.getCurrentProject().getTracksArray()[i];
    }

    @Test
    public void copiesTimecodesBetweenTracks() throws Exception {
        openProject(10);
        later(() -> captionator.tracksMenu.getItem(4).getAction().actionPerformed(null));
        // the source is the first track; the target, second in the dialog, becomes the French one
        answerDialog(pane -> ((JComboBox)find(JComboBox.class, pane).getParent().getComponent(3))
                     .setSelectedItem(track(1)), Integer.valueOf(JOptionPane.OK_OPTION));
        onEdt(() -> null);
        CaptionTrackEntry bonjour = (CaptionTrackEntry)track(1).getTrackEntries().get(0);
        CaptionTrackEntry auRevoir = (CaptionTrackEntry)track(1).getTrackEntries().get(1);
        assertEquals(1.25, bonjour.getStartTime(), 0.001);
        assertEquals(3.5, bonjour.getEndTime(), 0.001);
        assertEquals(4.0, auRevoir.getStartTime(), 0.001);
        assertEquals(7.75, auRevoir.getEndTime(), 0.001);
        assertEquals(track(1), captionator.viewSwitcher.getCurrentTrack());
        assertTrue(captionator.isProjectModified());
    }

    @Test
    public void switchesTracksByTabAndByMenu() throws Exception {
        openProject(10);
        onEdt(() -> { captionator.viewSwitcher.trackTabbedPane.setSelectedIndex(1); return null; });
        assertEquals(track(1), captionator.viewSwitcher.getCurrentTrack());
        assertEquals("Bonjour", captionator.captionTrackView.getCaptionEntry(0).getCaption().asPlainText());
        JMenu tracks = captionator.tracksMenu;
        onEdt(() -> { tracks.getItem(captionator.getTrackMenuBaseSize() + 2).doClick(); return null; });
        assertEquals(track(2), captionator.viewSwitcher.getCurrentTrack());
        assertTrue(captionator.audioTrackMenu.isEnabled() && !captionator.captionTrackMenu.isEnabled());
    }

    @Test
    public void copiesCutsPastesAndInsertsAMusicNoteInACaptionCell() throws Exception {
        openProject(10);
        JTable table = captionator.captionTrackView.table;
        JMenu edit = captionator.editMenu;
        onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            table.editCellAt(0, CaptionTrackView.CAPTION_COLUMN);
            JTextComponent editor = (JTextComponent)table.getEditorComponent();
            ActionEvent event = new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "");
            editor.select(0, 4);                                      // "Run "
            edit.getItem(1).getAction().actionPerformed(event);       // Cut
            editor.setCaretPosition(editor.getDocument().getLength());
            edit.getItem(2).getAction().actionPerformed(event);       // Paste
            editor.select(0, 5);                                      // "<now>"
            edit.getItem(0).getAction().actionPerformed(event);       // Copy
            editor.setCaretPosition(0);
            edit.getItem(2).getAction().actionPerformed(event);       // Paste
            edit.getItem(5).getAction().actionPerformed(event);       // Insert Music Note
            return null;
        });
        CaptionTrackEntry entry = (CaptionTrackEntry)track(0).getTrackEntries().get(0);
        assertEquals("<now>\u266A<now> & hide!Run", entry.getPlainTextCaption());
        assertTrue(!table.isEditing());
    }
}
