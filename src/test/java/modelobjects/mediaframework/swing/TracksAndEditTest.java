/*
 * Tests Tracks > Copy timecodes, switching tracks by tab and by menu, editing track properties,
 * and the Edit menu inside a caption cell. editFrenchTrack prepares its own sample project: a
 * French (France) second track, a 10 s WAV, a save, and then the Track Properties dialog, left
 * open once its language list has loaded. applyAndSave presses OK, saves, and reads the second
 * track back from the file. The two language tests chain these helpers, and the rest use the
 * fixture's opened project. State is read through track, which indexes the current project's
 * tracks.
 */
package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import modelobjects.mediaframework.TestMedia;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.MagpieProjectReader;
import modelobjects.mediaframework.project.ProjectTrack;
import modelobjects.mediaframework.project.SampleProject;

import org.junit.Test;

/**
 * Tracks > Copy timecodes, switching tracks, and the Edit menu's clipboard and music note.
 */
public class TracksAndEditTest extends CaptionatorFixture
{
    ProjectTrack track(int i) {
        return captionator.getCurrentProject().getTracksArray()[i];
    }

    /**
     * Opens the sample with its French track as fr_FR, saves it, and opens Tracks > Track
     * Properties on that track once its languages have loaded.
     */
    NewTrackDialog editFrenchTrack() throws Exception {
        MagpieProject project = SampleProject.make("movie.wav");
        // The locale is set before writing, so the project file already carries fr_FR.
        project.getTracksArray()[1].setLocale(Locale.FRANCE);
        // The sample project refers to movie.wav, so the WAV is written under that name.
        TestMedia.writeWav(new File(folder.getRoot(), "movie.wav"), 10);
        openProject(SampleProject.write(project, new File(folder.getRoot(), "sample.magpie")));
        onEdt(() -> {
            // The dialog edits the current track, so track 1 is shown first; saving gives the
            // later rewrite a file to compare against.
            captionator.viewSwitcher.showTrack(track(1));
            captionator.saveAction.actionPerformed(null);
            return null;
        });
        Locale.getAvailableLocales();   // listed once already, as by an earlier track dialog
        // This is posted with later because the dialog stays open while the test goes on.
        later(() -> captionator.trackPropertiesAction.actionPerformed(null));
        NewTrackDialog dialog = window(NewTrackDialog.class);
        // The selection turns into a LocaleWrapper once the languages have loaded; this waits up
        // to 5 s (50 × 100 ms).
        for (int tries = 0; tries < 50 &&
                 !(dialog.localeField.getSelectedItem() instanceof NewTrackDialog.LocaleWrapper); tries++)
            Thread.sleep(100);
        // An empty event-thread task drains the events queued before it.
        onEdt(() -> null);
        return dialog;
    }

    /** Presses the dialog's OK, then File > Save, and reads the French track back. */
    ProjectTrack applyAndSave(NewTrackDialog dialog) throws Exception {
        onEdt(() -> { findButton(dialog.getContentPane(), "OK").doClick(); return null; });
        onEdt(() -> { captionator.saveAction.actionPerformed(null); return null; });
        // The track is read back from disk, so the assertions see what was written.
        return new MagpieProjectReader().readMagpieProject(new File(folder.getRoot(), "sample.magpie"))
            .getTracksArray()[1];
    }

    @Test
    public void renamingATrackKeepsItsLanguage() throws Exception {
        NewTrackDialog dialog = editFrenchTrack();
        // "Français" tests a name with a non-ASCII letter.
        onEdt(() -> { dialog.trackNameField.setText("Fran\u00e7ais"); return null; });
        ProjectTrack saved = applyAndSave(dialog);
        assertEquals("Fran\u00e7ais", saved.getTrackName());
        assertEquals(Locale.FRANCE, saved.getLocale());
    }

    @Test
    public void aLanguageWithNoCountrySavesNoCountry() throws Exception {
        NewTrackDialog dialog = editFrenchTrack();
        onEdt(() -> {
            // Spanish is given with no country.
            dialog.localeField.setSelectedItem(new NewTrackDialog.LocaleWrapper(new Locale("es")));
            return null;
        });
        ProjectTrack saved = applyAndSave(dialog);
        assertEquals(new Locale("es"), saved.getLocale());
        // A locale with no country should leave out the country-name property altogether.
        assertEquals(null, saved.getProperty("country-name"));
    }

    @Test
    public void copiesTimecodesBetweenTracks() throws Exception {
        openProject(10);
        // Item 4 of the Tracks menu is Copy timecodes, posted without waiting because it opens a
        // dialog.
        later(() -> captionator.tracksMenu.getItem(4).getAction().actionPerformed(null));
        // the source is the first track; the target, second in the dialog, becomes the French one
        answerDialog(pane -> ((JComboBox)find(JComboBox.class, pane).getParent().getComponent(3))
                     .setSelectedItem(track(1)), Integer.valueOf(JOptionPane.OK_OPTION));
        onEdt(() -> null);
        CaptionTrackEntry bonjour = (CaptionTrackEntry)track(1).getTrackEntries().get(0);
        CaptionTrackEntry auRevoir = (CaptionTrackEntry)track(1).getTrackEntries().get(1);
        // The times are expected to be those of the first track's entries, now copied to the
        // French entries.
        assertEquals(1.25, bonjour.getStartTime(), 0.001);
        assertEquals(3.5, bonjour.getEndTime(), 0.001);
        assertEquals(4.0, auRevoir.getStartTime(), 0.001);
        assertEquals(7.75, auRevoir.getEndTime(), 0.001);
        // After the copy the view shows the target track, and the project is marked modified.
        assertEquals(track(1), captionator.viewSwitcher.getCurrentTrack());
        assertTrue(captionator.isProjectModified());
    }

    @Test
    public void switchesTracksByTabAndByMenu() throws Exception {
        openProject(10);
        onEdt(() -> { captionator.viewSwitcher.trackTabbedPane.setSelectedIndex(1); return null; });
        assertEquals(track(1), captionator.viewSwitcher.getCurrentTrack());
        // The first row of the French track reads "Bonjour".
        assertEquals("Bonjour", captionator.captionTrackView.getCaptionEntry(0).getCaption().asPlainText());
        JMenu tracks = captionator.tracksMenu;
        // Track items follow the menu's fixed items, so base size + 2 selects track 2.
        onEdt(() -> { tracks.getItem(captionator.getTrackMenuBaseSize() + 2).doClick(); return null; });
        assertEquals(track(2), captionator.viewSwitcher.getCurrentTrack());
        // Selecting track 2 enables the audio track menu and disables the caption track menu.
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
            // "<now> & hide!" remains; the caret goes to its end so the paste appends "Run ".
            editor.setCaretPosition(editor.getDocument().getLength());
            edit.getItem(2).getAction().actionPerformed(event);       // Paste
            editor.select(0, 5);                                      // "<now>"
            edit.getItem(0).getAction().actionPerformed(event);       // Copy
            editor.setCaretPosition(0);
            // This gives "<now><now> & hide!Run " with the caret after the first "<now>", which is
            // where the note goes.
            edit.getItem(2).getAction().actionPerformed(event);       // Paste
            edit.getItem(5).getAction().actionPerformed(event);       // Insert Music Note
            return null;
        });
        CaptionTrackEntry entry = (CaptionTrackEntry)track(0).getTrackEntries().get(0);
        // The saved plain text is expected with the note inside and with no trailing space.
        assertEquals("<now>\u266A<now> & hide!Run", entry.getPlainTextCaption());
        // After these actions the cell is expected to be out of edit mode, with its text already
        // in the entry.
        assertTrue(!table.isEditing());
    }
}
