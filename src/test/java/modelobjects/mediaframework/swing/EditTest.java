/*
 * Drives the Edit menu's find-and-replace and spelling-check actions against a sample project
 * opened through the inherited fixture, then checks the caption and transcription text left in the
 * project model. UI steps run in blocks passed to onEdt, whose return value carries results such
 * as the replace count back to the test. Actions that open dialogs are started with later, so the
 * test can find, inspect or answer the dialog afterwards. The spelling tests build their own
 * settings folder and point the MAGPIE_HOME system property at it, and the @After method removes
 * that property after each test.
 */
package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import modelobjects.mediaframework.TestMedia;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionSegment;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.MagpieProjectReader;
import modelobjects.mediaframework.project.SampleProject;

import org.junit.After;
import org.junit.Test;

/**
 * Edit > Find and Replace and Edit > Check Spelling on the sample project's caption track.
 */
public class EditTest extends CaptionatorFixture
{
    /**
     * Looks up the entry in track 0 of the project that is currently open, so it sees edits made
     * through the UI rather than the project object built before opening.
     */
    CaptionTrackEntry entry(int row) {
        return (CaptionTrackEntry)captionator.getCurrentProject().getTracksArray()[0]
            .getTrackEntries().get(row);
    }

    @Test
    public void findsAndReplacesThroughTheCellEditor() throws Exception {
        openProject(10);
        // Menu item 3 carries the find-and-replace action; the cast fails if that item holds a
        // different action.
        FindAndReplaceAction find = (FindAndReplaceAction)captionator.editMenu.getItem(3).getAction();
        JTable table = captionator.captionTrackView.table;
        onEdt(() -> {
            find.findField.setText("world");
            find.replaceField.setText("earth");
            // row 0 is selected, so the search starts at row 1
            assertTrue(find.findNext());
            // A match is shown by putting row 2 into cell editing with the found word selected in
            // the editor component, so the replace below acts on the editor's text.
            assertEquals(2, table.getEditingRow());
            assertEquals("world", ((JTextComponent)table.getEditorComponent()).getSelectedText());
            find.replace();
            // Stopping the edit commits the editor's text back to the entry; the assertions after
            // this block read the model, so they depend on this step.
            captionator.stopEditing();
            return null;
        });
        assertEquals("Hello there earth", entry(2).getPlainTextCaption());
        // The caption is split into segments, and the replacement also reaches segment 1, whose
        // text is now "earth".
        assertEquals("earth", ((CaptionSegment)entry(2).getCaptionSegments().get(1)).getPlainTextCaption());
        assertTrue(captionator.isProjectModified());

        int replaced = onEdt(() -> {
            find.findField.setText("e");
            find.replaceField.setText("3");
            return find.replaceAll();
        });
        // Every "e" is counted once: 1 in row 0 ("hide"), 3 in row 1 ("note", "the", "editor") and
        // 4 in row 2 ("Hello", twice in "there", "earth"), which gives 8.
        assertEquals(8, replaced);
        assertEquals("Run <now> & hid3!", entry(0).getPlainTextCaption());
        assertEquals("a not3 for th3 3ditor", entry(1).getPlainTextCaption());
        assertEquals("H3llo th3r3 3arth", entry(2).getPlainTextCaption());

        onEdt(() -> {
            find.findField.setText("zebra");
            assertFalse(find.findNext());
            return null;
        });
        // The status label is read after the block returns, once the failed search has set its
        // message.
        assertEquals("\"zebra\" was not found.", find.statusLabel.getText());
    }

    @After
    public void clearMagpieHome() {
        // Removes the property that spellingSample sets, so a later test does not pick up this
        // test's settings folder.
        System.clearProperty("MAGPIE_HOME");
    }

    /** The sample project under the spelling settings folder that ships, in a folder of the test's own. */
    MagpieProject spellingSample() throws Exception {
        // The properties file is copied from the settings folder relative to the working
        // directory, so the test must run from the directory that holds it.
        File spellDir = folder.newFolder("home", "spellcheck");
        Files.copy(new File("settings/spellcheck/spellcheck.properties").toPath(),
                   new File(spellDir, "spellcheck.properties").toPath());
        // MAGPIE_HOME is set to the parent of spellcheck, the home folder, matching the
        // home/spellcheck layout created above.
        System.setProperty("MAGPIE_HOME", spellDir.getParent());
        // The WAV is written beside the project, so SampleProject.make can refer to it by name
        // alone.
        TestMedia.writeWav(new File(folder.getRoot(), "movie.wav"), 5);
        return SampleProject.make("movie.wav");
    }

    @Test
    public void spellingCheckReachesTheMisspeltRowAndItsCorrectionClearsIt() throws Exception {
        MagpieProject project = spellingSample();
        CaptionTrackEntry misspelt = (CaptionTrackEntry)project.getTracksArray()[0].getTrackEntries().get(2);
        // Both the plain and the HTML forms of row 2 are changed, so they agree on the misspelling
        // "wrold".
        misspelt.setPlainTextCaption("Hello there wrold");
        misspelt.setHtmlStyledCaption("<html><body>Hello there wrold</body></html>");
        // The project is written to disk and reopened, so the check runs on the project as the
        // application loads it.
        File file = SampleProject.write(project, new File(folder.getRoot(), "sample.magpie"));
        openProject(file);

        Action check = captionator.editMenu.getItem(4).getAction();
        // The check leaves its dialog open, and window then finds that SpellCheckDialog.
        onEdt(() -> { check.actionPerformed(null); return null; });
        SpellCheckDialog dialog = window(SpellCheckDialog.class);
        JTable table = captionator.captionTrackView.table;
        // Reaching the problem moves the table selection to row 2 and selects the misspelt word in
        // the dialog's text area.
        assertEquals(2, table.getSelectedRow());
        assertEquals("wrold", dialog.getTextArea().getSelectedText());

        SpellCheckDialog shown = dialog;
        onEdt(() -> {
            // Change applies the suggested word, close dismisses the dialog, and stopEditing
            // commits the corrected text to the entry before it is read.
            shown.changeButton.doClick();
            shown.closeButton.doClick();
            captionator.stopEditing();
            return null;
        });
        assertEquals("Hello there world", entry(2).getPlainTextCaption());
        // With nothing left to fix, a second check reports through a message dialog; starting it
        // with later lets answerDialog press OK and return the message.
        later(() -> check.actionPerformed(null));
        assertEquals("No spelling problems found.", answerDialog(Integer.valueOf(JOptionPane.OK_OPTION)));
    }

    @Test
    public void spellingOfAnUnsavedProjectNeedsNoSettingsFolder() throws Exception {
        File wav = TestMedia.writeWav(new File(folder.getRoot(), "talk.wav"), 2);
        // Building a SpellChecker for a project that was never saved must not throw, even though
        // no settings folder is set up here; the test passes as long as the block completes.
        onEdt(() -> { captionator.newProject(wav); return new SpellChecker(captionator); });
    }

    @Test
    public void spellingCheckCorrectsAnAudioTranscription() throws Exception {
        MagpieProject project = spellingSample();
        ((AudioTrackEntry)project.getTracksArray()[2].getTrackEntries().get(0))
            .setTranscriptionText("A door opens on a wrold.");
        openProject(SampleProject.write(project, new File(folder.getRoot(), "sample.magpie")));
        onEdt(() -> {
            // Track 2 is the audio track, and showing it makes the spelling action check its
            // transcription instead of the captions.
            captionator.viewSwitcher.showTrack(captionator.getCurrentProject().getTracksArray()[2]);
            captionator.editMenu.getItem(4).getAction().actionPerformed(null);
            return null;
        });
        SpellCheckDialog dialog = window(SpellCheckDialog.class);
        assertEquals("wrold", dialog.getTextArea().getSelectedText());
        onEdt(() -> {
            dialog.changeButton.doClick();
            dialog.closeButton.doClick();
            // Saving writes the corrected transcription to sample.magpie, and a fresh reader then
            // confirms that the change reached the file.
            captionator.saveAction.actionPerformed(null);
            return null;
        });
        AudioTrackEntry saved = (AudioTrackEntry)new MagpieProjectReader().readMagpieProject(
            new File(folder.getRoot(), "sample.magpie")).getTracksArray()[2].getTrackEntries().get(0);
        assertEquals("A door opens on a world.", saved.getTranscriptionText());
    }
}
