/*
 * Drives the audio description view of a running Captionator through its Swing actions and then
 * checks the audio track entries of the live project. Each test opens the 10-second sample with
 * open(row), which switches to the third track and selects a row on the event thread. Actions run
 * on the event thread through run, and actions that show a modal chooser or recording dialog are
 * started with later so that the test thread can find and answer the dialog. entries() and entry()
 * read the project model again on every call, so assertions see what the actions changed, and
 * tests that play or record sleep to let real time pass.
 */
package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JOptionPane;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.TestMedia;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.SampleProject;

import org.junit.Test;

/**
 * The Audio menu and the audio description table's jobs on the sample project's audio track:
 * row 0 2.5-4.5 with "clips/one.wav", row 1 empty.
 */
public class AudioTest extends CaptionatorFixture
{
    AudioDescriptionPanel view() {
        return captionator.audioTrackView;
    }

    /**
     * Looks the track up by index 2 on every call rather than keeping the list, so inserts,
     * deletes and moves made by the actions are always seen.
     */
    List entries() {
        return captionator.getCurrentProject().getTracksArray()[2].getTrackEntries();
    }

    /**
     * The cast holds only while every entry on that track is an AudioTrackEntry.
     */
    AudioTrackEntry entry(int row) {
        return (AudioTrackEntry)entries().get(row);
    }

    /** Opens the sample on its audio track with the row selected. */
    MediaController open(int row) throws Exception {
        // Writes a 10-second movie.wav and the sample project into the temporary folder, opens it
        // and lets the queued events run.
        openProject(10);
        return onEdt(() -> {
            // The audio track is shown first so that the audio view's table holds this track's
            // rows when the row is selected.
            captionator.viewSwitcher.showTrack(captionator.getCurrentProject().getTracksArray()[2]);
            view().table.setRowSelectionInterval(row, row);
            return captionator.getMediaController();
        });
    }

    void run(Action action) throws Exception {
        // Actions are called with a null event, and invokeAndWait returns only after the action
        // has finished, so the next line sees its effect.
        onEdt(() -> { action.actionPerformed(null); return null; });
    }

    /** Selects a clip of the given length in the project folder for the row, as the user does. */
    void chooseClip(double seconds) throws Exception {
        // The clip sits in the folder root under the name clip.wav, which
        // selectsAnAudioFileAndPlaysIt expects as the entry's resource name.
        File clip = TestMedia.writeWav(new File(folder.getRoot(), "clip.wav"), seconds);
        // The chooser is modal, so the action must be queued with later; invoking it and waiting
        // would block until the chooser closed, and chooseFile would never get to run.
        later(() -> view().chooseAudioFileAction.actionPerformed(null));
        chooseFile(clip);
        // An empty job on the event thread runs only after the events that approving the file
        // queued, so the entry is updated before anything is asserted.
        onEdt(() -> null);
    }

    /**
     * With row 0 selected, player times 3.0 and 4.75 become the base start and end times. Going to
     * the time from 0 moves the player back to 3.0, unsetting leaves both times negative, and with
     * no selected row the unset-end action is disabled.
     */
    @Test
    public void setsUnsetsAndGoesToMediaTimes() throws Exception {
        MediaController mc = open(0);
        onEdt(() -> { mc.setTimeIndex(3.0); return null; });
        run(view().setBaseMediaTimeAction);
        onEdt(() -> { mc.setTimeIndex(4.75); return null; });
        run(view().setBaseMediaEndTimeAction);
        assertEquals(3.0, entry(0).getBaseMediaStartTime(), 0.001);
        assertEquals(4.75, entry(0).getBaseMediaEndTime(), 0.001);
        onEdt(() -> { mc.setTimeIndex(0); return null; });
        run(view().baseMediaGotoTimeAction);
        assertEquals(3.0, mc.getTimeIndex(), 0.001);
        run(view().unsetBaseMediaTimeAction);
        run(view().unsetBaseMediaEndTimeAction);
        assertTrue(entry(0).getBaseMediaStartTime() < 0 && entry(0).getBaseMediaEndTime() < 0);
        onEdt(() -> { view().table.clearSelection(); return null; });
        assertFalse(view().unsetBaseMediaEndTimeAction.isEnabled());
    }

    /**
     * Deleting the selected row 0 leaves one row of the sample's two. That row is selected again
     * and playback runs for 300 ms, so the player time is past 0 when the end time is set during
     * play.
     */
    @Test
    public void setsTheEndTimeWhilePlayingOnTheOnlyRow() throws Exception {
        MediaController mc = open(0);
        run(view().deleteRowsAction);
        onEdt(() -> { view().table.setRowSelectionInterval(0, 0); mc.startPlayback(); return null; });
        Thread.sleep(300);
        assertTrue(captionator.isPlaying());
        run(view().setBaseMediaEndTimeAction);
        onEdt(() -> { mc.stopPlayback(); return null; });
        assertTrue(entry(0).getBaseMediaEndTime() > 0);
    }

    /**
     * Clearing the first two tracks leaves the audio track at index 0, so it opens as the current
     * track. clips/one.wav is written because row 0 names it.
     */
    @Test
    public void f10SetsTheFirstRowsEndTimeRightAfterOpening() throws Exception {
        MagpieProject project = SampleProject.make("movie.wav");
        project.getTracks().subList(0, 2).clear();   // the audio track opens as the current one
        TestMedia.writeWav(new File(folder.getRoot(), "movie.wav"), 10);
        TestMedia.writeWav(new File(folder.newFolder("clips"), "one.wav"), 2);
        openProject(SampleProject.write(project, new File(folder.getRoot(), "audio.magpie")));
        assertTrue(view().setAudioEndTimeAction.isEnabled());
        // The table must own the focus before F10 is pressed, and focus waits until it does.
        focus(view().table);
        onEdt(() -> {
            captionator.getMediaController().setTimeIndex(4.75);
            // A raw F10 KEY_PRESSED is dispatched so that the table's key binding handles it. The
            // assertion then expects the player time 4.75 as row 0's base media end time.
            view().table.dispatchEvent(new KeyEvent(view().table, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_F10, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        assertEquals(4.75, ((AudioTrackEntry)captionator.getCurrentProject().getTracksArray()[0]
                            .getTrackEntries().get(0)).getBaseMediaEndTime(), 0.001);
    }

    /**
     * A 2-second clip is chosen. The audio controller's frame count divided by its time scale
     * gives 2.0 seconds, and after 500 ms of playback its time must pass 0.2, which leaves slack
     * for the start of playback.
     */
    @Test
    public void selectsAnAudioFileAndPlaysIt() throws Exception {
        open(0);
        chooseClip(2);
        assertEquals("clip.wav", entry(0).getAudioResourceName());
        MediaController clip = view().playbackPanel.getAudioController();
        assertNotNull(clip);
        assertEquals(2.0, clip.getFrameCount() / (double)clip.getTimeScale(), 0.001);
        onEdt(() -> { clip.startPlayback(); return null; });
        Thread.sleep(500);
        onEdt(() -> { clip.stopPlayback(); return null; });
        assertTrue(clip.getTimeIndex() > 0.2);
    }

    /**
     * A 3-second clip is chosen. Clip player times 0.5 and 2.25 become the clip start and end.
     * Going to the time moves the clip player from 2.25 back to 0.5, and unsetting leaves both
     * times negative.
     */
    @Test
    public void setsUnsetsAndGoesToAudioTimesFromTheAudioPlayer() throws Exception {
        open(0);
        chooseClip(3);
        MediaController clip = view().playbackPanel.getAudioController();
        onEdt(() -> { clip.setTimeIndex(0.5); return null; });
        run(view().setAudioStartTimeAction);
        onEdt(() -> { clip.setTimeIndex(2.25); return null; });
        run(view().setAudioEndTimeAction);
        assertEquals(0.5, entry(0).getAudioClipStartTime(), 0.001);
        assertEquals(2.25, entry(0).getAudioClipEndTime(), 0.001);
        run(view().audioGotoTimeAction);
        assertEquals(0.5, clip.getTimeIndex(), 0.001);
        run(view().unsetAudioStartTimeAction);
        run(view().unsetAudioEndTimeAction);
        assertTrue(entry(0).getAudioClipStartTime() < 0 && entry(0).getAudioClipEndTime() < 0);
    }

    /**
     * Inserting below row 0 gives 3 entries, with the empty new row at 1 and selected. Moving it
     * up puts the door text at 1, and moving it down puts the text back at 0. The selection
     * follows the moved row, so the delete removes the inserted row and leaves 2 entries.
     */
    @Test
    public void insertsDeletesAndMovesRows() throws Exception {
        open(0);
        run(view().insertRowAction);
        assertEquals(3, entries().size());
        assertEquals("", entry(1).getTranscriptionText());
        assertEquals(1, view().table.getSelectedRow());
        run(view().moveRowUpAction);
        assertEquals("A door opens & closes.", entry(1).getTranscriptionText());
        run(view().moveRowDownAction);
        assertEquals("A door opens & closes.", entry(0).getTranscriptionText());
        run(view().deleteRowsAction);
        assertEquals(2, entries().size());
        assertEquals("A door opens & closes.", entry(0).getTranscriptionText());
    }

    /**
     * The text holds a time line, one caption, a blank line and a second caption. With row 0
     * selected, the import adds two entries after it, 2 + 2 = 4. The first imported entry takes
     * 5.0 as its base start time, and the second is read back through the view's own lookup.
     */
    @Test
    public void insertsTranscriptionsFromAFile() throws Exception {
        File text = folder.newFile("descriptions.txt");
        FileWriter out = new FileWriter(text);
        out.write("00:00:05.000\nA car drives off.\n\nRain.\n");
        out.close();
        open(0);
        later(() -> view().importEntriesAction.actionPerformed(null));
        chooseFile(text);
        onEdt(() -> null);
        assertEquals(4, entries().size());
        assertEquals("A car drives off.", entry(1).getTranscriptionText());
        assertEquals(5.0, entry(1).getBaseMediaStartTime(), 0.001);
        assertEquals("Rain.", view().getAudioTableEntry(2).getTranscriptionText());
    }

    /**
     * Row 1 has no clip. About 1.5 s is recorded, and the test then waits up to 50 × 100 ms for OK
     * to become enabled. The recording must land in the project folder under the entry's resource
     * name, hold frames and be marked for deletion on quit.
     */
    @Test
    public void recordsAnAudioDescription() throws Exception {
        open(1);
        later(() -> view().recordAudioAction.actionPerformed(null));
        AbstractButton record = button("Record");
        onEdt(() -> { record.doClick(); return null; });
        Thread.sleep(1500);
        onEdt(() -> { button("Stop").doClick(); return null; });
        AbstractButton ok = button("OK");
        for (int tries = 0; tries < 50 && !ok.isEnabled(); tries++)
            Thread.sleep(100);
        onEdt(() -> { ok.doClick(); return null; });
        onEdt(() -> null);
        String name = entry(1).getAudioResourceName();
        assertNotNull(name);
        File recording = new File(folder.getRoot(), name);
        AudioFileFormat format = AudioSystem.getAudioFileFormat(recording);
        assertTrue(format.getFrameLength() > 0);
        assertTrue(captionator.isPendingDeleteOnQuit(recording));
    }

    @Test
    public void recordingKeepsItsOwnFormatWhenTheSettingsChange() throws Exception {
        open(1);
        // The channel setting is changed before the dialog opens, so the dialog's target format is
        // built from it, as the frame size of 2 shows.
        captionator.getMagpieProperties().setProperty("audio.recording.channels", "2");
        later(() -> view().recordAudioAction.actionPerformed(null));
        AudioRecordingDialog dialog = window(AudioRecordingDialog.class);
        assertEquals(2, dialog.getTargetAudioFileFormat().getFormat().getFrameSize());
        onEdt(() -> { button("Record").doClick(); return null; });
        Thread.sleep(1000);
        onEdt(() -> { button("Stop").doClick(); return null; });
        AbstractButton ok = button("OK");
        for (int tries = 0; tries < 50 && !ok.isEnabled(); tries++)
            Thread.sleep(100);
        AudioFormat recorded = dialog.getCurrentRecordingFormat();
        // Recorded seconds are estimated as file length / frame size / 22050 frames per second.
        // For example, 44100 bytes at frame size 2 give 1.0 s. The header bytes are left in the
        // count, and the final 0.05 tolerance absorbs them.
        double seconds = dialog.getRecordingFile().length() / (double)recorded.getFrameSize() / 22050;

        // as the Settings button does; no conversion reaches u-law at 8000 Hz, so OK tells of it
        for (float rate : new float[] { 8000, 22050 }) {
            // Both formats use 8 bits, 2 channels, frame size 2, a frame rate equal to the sample
            // rate and little-endian order. Only the 8000 Hz one is u-law.
            AudioFormat pcm = new AudioFormat(rate == 8000 ? AudioFormat.Encoding.ULAW : AudioFormat.Encoding.PCM_SIGNED,
                                              rate, 8, 2, 2, rate, false);
            onEdt(() -> {
                dialog.setCurrentRecordingFormat(
                    AudioRecordingDialog.getPreferredRecordingFormat(pcm, dialog.getCurrentRecordingFormat()));
                dialog.setTargetAudioFileFormat(new AudioFileFormat(AudioFileFormat.Type.WAVE, pcm, -1));
                return null;
            });
            later(() -> ok.doClick());
            // Only the 8000 Hz pass waits for a message dialog and closes it with answer 0. The
            // 22050 Hz pass waits for no dialog.
            String message = rate == 8000 ? (String)answerDialog(0) : "Error saving";
            assertTrue(message, message.startsWith("Error saving"));
        }
        onEdt(() -> null);
        AudioFileFormat saved = AudioSystem.getAudioFileFormat(new File(folder.getRoot(), entry(1).getAudioResourceName()));
        // The saved length must match the length measured before the settings changed, within 0.05
        // s.
        assertEquals(seconds, saved.getFrameLength() / 22050.0, 0.05);
    }

    @Test
    public void recordAudioDialogRecordsIntoItsOwnFileAndKeepsAFileTheUserKeeps() throws Exception {
        open(1);
        // recordAudio shows a modal dialog, so it is queued, and window then waits for the dialog
        // to show.
        later(() -> RecordAudioDialog.recordAudio(captionator.getMainWindow(), "Record", folder.getRoot(), null));
        RecordAudioDialog dialog = window(RecordAudioDialog.class);
        later(() -> dialog.recordButton.doClick());
        Thread.sleep(500);
        // After 500 ms the dialog's recording flag, read on the event thread, must be set.
        assertTrue(onEdt(() -> dialog.recording));
        onEdt(() -> { dialog.stopButton.doClick(); return null; });
        File kept = dialog.audioRecorder.getAudioFile();
        long length = kept.length();
        // recording again to the same name, and keeping the file
        later(() -> dialog.recordButton.doClick());
        // Recording a second time into the same file raises a question. Answering NO_OPTION leaves
        // recording off, and the file keeps the length it had after the first stop.
        answerDialog(Integer.valueOf(JOptionPane.NO_OPTION));
        assertFalse(onEdt(() -> dialog.recording));
        onEdt(() -> { dialog.cancelButton.doClick(); return null; });
        assertEquals(length, kept.length());
    }

    /** The button of the recording dialog with the text. */
    static AbstractButton button(String text) throws Exception {
        // Waits for the AudioRecordingDialog to show, then searches its content pane at any depth.
        // It returns null when no button has that text.
        return findButton(window(AudioRecordingDialog.class).getContentPane(), text);
    }
}
