/*
 * Runs QuickTimeMediaToolkit on WAV files written by TestMedia. The tests check the time scale and
 * frame count, the position event from setTimeIndex, forward playback to a finish with rising
 * update times, and reverse playback at rate -2 that stops at the start without finishing. They
 * also check the exception for a missing file and the length of a recorded take. open starts the
 * toolkit before making the media object and its controller.
 */
package modelobjects.mediaframework.quicktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.SwingUtilities;

import modelobjects.mediaframework.AudioRecorder;
import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.MediaException;
import modelobjects.mediaframework.MediaToolkit;
import modelobjects.mediaframework.PlaybackEvent;
import modelobjects.mediaframework.PlaybackRecorder;
import modelobjects.mediaframework.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuickTimeMediaTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MediaToolkit toolkit = QuickTimeMediaToolkit.getToolkit();

    /**
     * Each test that opens a file starts the toolkit first, through this method.
     */
    MediaController open(File file) throws Exception {
        toolkit.toolkitStartup();
        return toolkit.makeMediaController(toolkit.makeMediaObject(file));
    }

    @Test
    public void wavHasItsLengthAndTimeScale() throws Exception {
        MediaController mc = open(TestMedia.writeWav(folder.newFile("a.wav"), 1.5));
        assertEquals(8000, mc.getTimeScale());
        // The time scale is the WAV's 8000 frames a second, so 1.5 s is 12000 frames.
        assertEquals(12000, mc.getFrameCount());
    }

    @Test
    public void setTimeIndexFiresSetPosition() throws Exception {
        MediaController mc = open(TestMedia.writeWav(folder.newFile("a.wav"), 2));
        PlaybackRecorder recorder = new PlaybackRecorder();
        mc.addPlaybackListener(recorder);
        mc.setTimeIndex(1.25);
        // 1.25 s × 8000 gives frame 10000, reported as a single position event.
        assertEquals("position 10000 1.25", recorder.toString());
        assertEquals(1.25, mc.getTimeIndex(), 0.001);
    }

    @Test
    public void playsToTheEndAndStops() throws Exception {
        final MediaController mc = open(TestMedia.writeWav(folder.newFile("a.wav"), 1));
        PlaybackRecorder recorder = new PlaybackRecorder();
        mc.addPlaybackListener(recorder);
        // Playback is started on the Swing event thread, and invokeAndWait returns once
        // startPlayback has.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { mc.startPlayback(); }
        });
        assertTrue(recorder.toString(), recorder.await("finished", 5000));
        // Index 0, because no event comes before playback here.
        assertEquals("started", recorder.kinds.get(0));
        double last = -1;
        int updates = 0;
        // Walks the events and checks that the update times rise strictly from one update to the
        // next.
        for (int i = 0; i < recorder.kinds.size(); i++) {
            if (recorder.kinds.get(i).equals("update")) {
                double t = ((PlaybackEvent)recorder.events.get(i)).getTimeIndex();
                assertTrue(recorder.toString(), t > last);
                last = t;
                updates++;
            }
        }
        // At least two updates are needed for the rising order to mean anything.
        assertTrue(recorder.toString(), updates >= 2);
        // The end of a one-second file at 8000 frames a second is frame 8000. Both the stop event
        // and the controller's own position must show it.
        assertEquals(8000, recorder.last("stopped").getFrameIndex());
        assertEquals(1.0, recorder.last("finished").getTimeIndex(), 0);
        assertEquals(8000, mc.getFrameIndex());
    }

    @Test
    public void playsBackwardsToTheStart() throws Exception {
        final MediaController mc = open(TestMedia.writeWav(folder.newFile("a.wav"), 5));
        // The position is set before the recorder is added, so this setTimeIndex call is not
        // recorded.
        mc.setTimeIndex(0.5);
        PlaybackRecorder recorder = new PlaybackRecorder();
        mc.addPlaybackListener(recorder);
        SwingUtilities.invokeAndWait(new Runnable() {
            // At rate -2, starting from 0.5 s, the start should be reached after about 0.25 s,
            // well inside the 3000 ms wait.
            public void run() { mc.setPlaybackRate(-2); mc.startPlayback(); }
        });
        assertTrue(recorder.toString(), recorder.await("stopped", 3000));
        assertEquals(0, mc.getFrameIndex());
        // Reaching the start while playing backwards must give a stop without a finish.
        assertTrue(recorder.toString(), !recorder.kinds.contains("finished"));
    }

    @Test
    public void missingFileIsAMediaException() throws Exception {
        try {
            toolkit.makeMediaObject(new File(folder.getRoot(), "none.mov"));
            fail();
        }
        catch (MediaException expected) {
        }
    }

    @Test
    public void recordsAFileOfTheRecordedLength() throws Exception {
        // Only a path is made here. The file itself is written by the recorder.
        File file = new File(folder.getRoot(), "take.mov");
        AudioRecorder recorder = toolkit.makeAudioRecorder(file);
        recorder.startRecording();
        Thread.sleep(1500);
        recorder.stopRecording();
        AudioFileFormat format = AudioSystem.getAudioFileFormat(recorder.getAudioFile());
        // The length in seconds is the frame count divided by the frame rate. The 0.35 s tolerance
        // covers the delay in starting and stopping around the 1500 ms sleep.
        double seconds = format.getFrameLength() / format.getFormat().getFrameRate();
        assertEquals(1.5, seconds, 0.35);
    }
}
