/*
 * Exercises the main window's project file handling, track management and playback through
 * Captionator's own actions. Each test either opens the 10-second sample project through the
 * fixture or starts a new project from a freshly written WAV. It then checks the project model,
 * the file on disk or the media controller. Modal choosers and message dialogs are started with
 * later and answered from the test thread.
 */
package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.TestMedia;
import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.MagpieProjectReader;
import modelobjects.mediaframework.project.ProjectTrack;

import org.junit.Test;

/**
 * The main window's File, Tracks and Playback jobs, through Captionator as main builds it.
 */
public class CaptionatorTest extends CaptionatorFixture
{
    /**
     * The caption cell of row 0 is still being edited when save runs. The reread file must
     * nevertheless hold "Quick! " in front of the old text, so the open edit is committed before
     * writing. The markup characters in the caption and speaker must also survive the round trip,
     * and all three tracks must be written.
     */
    @Test
    public void openChangeSaveAndReadBack() throws Exception {
        openProject(10);
        assertNotNull(captionator.mediaPlayer.getMediaController());
        onEdt(() -> {
            JTable table = captionator.captionTrackView.table;
            table.setRowSelectionInterval(0, 0);
            assertTrue(table.editCellAt(0, CaptionTrackView.CAPTION_COLUMN));
            ((JTextComponent)table.getEditorComponent()).getDocument().insertString(0, "Quick! ", null);
            captionator.saveAction.actionPerformed(null);
            return null;
        });
        assertFalse(captionator.isProjectModified());
        MagpieProject read = new MagpieProjectReader().readMagpieProject(
            new File(folder.getRoot(), "sample.magpie"));
        CaptionTrackEntry first = (CaptionTrackEntry)((CaptionTrack)read.getTracks().get(0))
            .getTrackEntries().get(0);
        assertEquals("Quick! Run <now> & hide!", first.getPlainTextCaption());
        assertEquals("Tom & \"Jerry\"", first.getPlainTextSpeaker());
        assertEquals(3, read.getTracks().size());
    }

    /**
     * The chosen path lies under an ordinary file, so it cannot be created. Each failed save must
     * show the error and keep the project file name and the modified flag.
     */
    @Test
    public void aProjectThatCannotBeWrittenStaysUnsaved() throws Exception {
        openProject(10);
        File notAFolder = folder.newFile("notes.txt");
        onEdt(() -> { captionator.setProjectModified(); return null; });
        later(() -> captionator.saveAsAction.actionPerformed(null));
        chooseFile(new File(notAFolder, "copy.magpie"));
        for (int disk = 0; disk < 2; disk++) {
            String message = (String)answerDialog(0);
            assertTrue(message, message.startsWith("The project could not be saved"));
            onEdt(() -> null);
            assertEquals("sample.magpie", captionator.getCurrentProject().getProjectFile().getName());
            // then a full disk, which PrintWriter tells only through checkError
            if (disk == 0) later(() -> captionator.saveContents(new File("/dev/full")));
        }
        onEdt(() -> null);
        assertTrue(captionator.isProjectModified());
    }

    /**
     * A new project takes the WAV's file name as its base media, the WAV's folder as its
     * directory, 2.5 as its duration and the WAV's URL as the player's media, and saving is
     * enabled at once.
     */
    @Test
    public void newProjectPlaysItsBaseMedia() throws Exception {
        File wav = TestMedia.writeWav(new File(folder.getRoot(), "talk.wav"), 2.5);
        onEdt(() -> { captionator.newProject(wav); return null; });
        MagpieProject project = captionator.getCurrentProject();
        assertEquals("talk.wav", project.getBaseMediaResourceName());
        assertEquals(folder.getRoot(), project.getProjectDirectory());
        assertEquals(2.5, captionator.baseMediaDurationSeconds, 0.001);
        assertEquals(wav.toURI().toURL(),
                     captionator.mediaPlayer.getMediaController().getMediaObject().getMediaURL());
        assertTrue(captionator.saveAction.isEnabled());
    }

    /**
     * Save on a project that has never been saved opens a chooser in the media's folder. The name
     * "show" is given without an extension and must be saved as show.magpie.
     */
    @Test
    public void saveAfterNewProjectOffersTheMediasFolder() throws Exception {
        File media = folder.newFolder("media");
        File wav = TestMedia.writeWav(new File(media, "show.wav"), 2);
        onEdt(() -> { captionator.newProject(wav); return null; });
        later(() -> captionator.saveAction.actionPerformed(null));
        assertEquals(media, find(JFileChooser.class).getCurrentDirectory());
        chooseFile(new File(media, "show"));
        onEdt(() -> null);
        assertTrue(new File(media, "show.magpie").exists());
    }

    /**
     * The last added track becomes current. Deleting removes the current track, which here is the
     * audio track, leaving the caption track current with one tab.
     */
    @Test
    public void createsAndDeletesTracks() throws Exception {
        File wav = TestMedia.writeWav(new File(folder.getRoot(), "talk.wav"), 2);
        CaptionTrack captions = new CaptionTrack("English", Locale.US);
        captions.addTrackEntry(new CaptionTrackEntry());
        AudioTrack audio = new AudioTrack("Descriptions", Locale.US);
        onEdt(() -> {
            captionator.newProject(wav);
            captionator.addTracks(new ProjectTrack[] { captions });
            captionator.addTracks(new ProjectTrack[] { audio });
            return null;
        });
        assertEquals(audio, captionator.viewSwitcher.getCurrentTrack());
        assertEquals(2, captionator.getCurrentProject().getTracks().size());
        assertTrue(captionator.isProjectModified());
        onEdt(() -> { captionator.deleteTrackAction.actionPerformed(null); return null; });
        assertEquals(1, captionator.getCurrentProject().getTracks().size());
        assertEquals(captions, captionator.viewSwitcher.getCurrentTrack());
        assertEquals(1, captionator.viewSwitcher.trackTabbedPane.getTabCount());
    }

    /**
     * About 700 ms of play must give a paused time between 0.4 and 2, which allows for start-up
     * lag and timer slack. A further 300 ms must not move it, which shows the second press paused
     * playback.
     */
    @Test
    public void playThenPauseMovesThePlayersTime() throws Exception {
        openProject(10);
        MediaController mc = captionator.getMediaController();
        onEdt(() -> { captionator.playOrPauseAction.actionPerformed(null); return null; });
        Thread.sleep(700);
        onEdt(() -> { captionator.playOrPauseAction.actionPerformed(null); return null; });
        assertFalse(captionator.isPlaying());
        double paused = mc.getTimeIndex();
        assertTrue("time " + paused, paused > 0.4 && paused < 2);
        Thread.sleep(300);
        assertEquals(paused, mc.getTimeIndex(), 0.001);
    }

    @Test
    public void setStartTimeWritesThePlayersTime() throws Exception {
        openProject(10);
        // The focus is set first because the Playback time actions act on the table that last had
        // it.
        focus(captionator.captionTrackView.table);
        onEdt(() -> {
            captionator.getMediaController().setTimeIndex(2.25);
            captionator.captionTrackView.table.setRowSelectionInterval(2, 2);
            return null;
        });
        onEdt(() -> { captionator.setStartTimeAction.actionPerformed(null); return null; });
        CaptionTrackEntry entry = (CaptionTrackEntry)captionator.getCurrentProject().getTracksArray()[0]
            .getTrackEntries().get(2);
        assertEquals(2.25, entry.getStartTime(), 0.001);
        assertTrue(captionator.isProjectModified());
    }

    /**
     * With the player at 5 s, exporting writes temp.qt.smil and the en_US text track into the
     * project folder and loads the review into the player. The player then lands at 3.0, and the
     * frame count is 10 * 600 for the 10-second media.
     */
    @Test
    public void exportChangesNowWritesTheReviewAndPlaysIt() throws Exception {
        openProject(10);
        onEdt(() -> {
            captionator.getMediaController().setTimeIndex(5);
            captionator.playProjectAction.actionPerformed(null);
            return null;
        });
        File review = new File(folder.getRoot(), "temp.qt.smil");
        assertTrue(review.exists());
        assertTrue(new File(folder.getRoot(), "temp.en_US.qt.txt").exists());
        MediaController mc = captionator.getMediaController();
        assertEquals(review.toURI().toURL(), mc.getMediaObject().getMediaURL());
        assertEquals(3.0, mc.getTimeIndex(), 0.01);
        assertEquals(10 * 600, mc.getFrameCount());
    }
}
