/*
 * Tests drive the Playback menu and the controller toolbar of a project the fixture has opened,
 * then check the media controller's time index, the toolbar's text field and slider, the player
 * window's owner and the media URL after auto-export. Menu clicks, seeks and slider moves go
 * through onEdt so that Swing state changes on the event thread. playFor is the shared step: it
 * seeks to 5 s, clicks one menu item, lets it run on the wall clock, pauses with item 1 and
 * returns the signed distance moved. Because of that, each call starts again from 5 s.
 */
package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.PlaybackRecorder;

import org.junit.Test;

/**
 * The Playback menu and toolbar on the sample project's 10 second base media.
 */
public class PlaybackTest extends CaptionatorFixture
{
    /** Plays from 5 s through the Playback menu item for 0.4 s, pauses, and returns the time. */
    double playFor(int item) throws Exception {
        MediaController mc = captionator.getMediaController();
        JMenu playback = captionator.mainPlaybackMenu;
        // The seek and the click run in one event-thread task, so playback always starts from
        // exactly 5 s.
        onEdt(() -> { mc.setTimeIndex(5); playback.getItem(item).doClick(); return null; });
        // This is real elapsed time, so the callers' tolerances have to absorb timer and thread
        // jitter.
        Thread.sleep(400);
        onEdt(() -> { playback.getItem(1).doClick(); return null; });   // Pause
        assertTrue(!captionator.isPlaying());
        // The result is signed, so a reverse item gives a negative offset.
        return mc.getTimeIndex() - 5;
    }

    @Test
    public void playsForwardAndBackAtEachSpeed() throws Exception {
        openProject(10);
        // The calls are independent because each one seeks back to 5 s; the items are normal,
        // reverse, fast, fast back, slow and slow back.
        double normal = playFor(0), reverse = playFor(2), fast = playFor(7), fastBack = playFor(8),
            slow = playFor(10), slowBack = playFor(11);
        assertEquals(0.4, normal, 0.15);
        assertEquals(-0.4, reverse, 0.15);
        // At 4x, 0.4 s of play moves the time by 1.6 s, and the tolerance scales with it.
        assertEquals(1.6, fast, 0.5);
        assertEquals(-1.6, fastBack, 0.5);
        // 0.1 s from 0.4 s of play means the slow items run at a quarter of normal speed.
        assertEquals(0.1, slow, 0.05);
        assertEquals(-0.1, slowBack, 0.05);
    }

    @Test
    public void fastForwardPlaysToTheEnd() throws Exception {
        openProject(2);
        MediaController mc = captionator.getMediaController();
        PlaybackRecorder recorder = new PlaybackRecorder();
        onEdt(() -> {
            mc.setTimeIndex(0);
            mc.addPlaybackListener(recorder);
            captionator.mainPlaybackMenu.getItem(7).doClick();   // Fast forward, 4x
            return null;
        });
        // The 2 s media at 4x should finish in about 0.5 s, so 3000 ms leaves margin; on failure
        // the message lists what the recorder saw.
        assertTrue(recorder.toString(), recorder.await("finished", 3000));
        // The finished event is expected exactly at the end of the media, with zero tolerance.
        assertEquals(2.0, recorder.last("finished").getTimeIndex(), 0);
    }

    @Test
    public void stepsAndShowsTheTimeInTheFieldAndSlider() throws Exception {
        openProject(10);
        MediaController mc = captionator.getMediaController();
        JMenu playback = captionator.mainPlaybackMenu;
        JTextField field = find(JTextField.class, captionator.controllerToolbar);
        JSlider slider = find(JSlider.class, captionator.controllerToolbar);
        onEdt(() -> {
            mc.setTimeIndex(5);
            playback.getItem(4).doClick();   // Step forward
            playback.getItem(4).doClick();
            playback.getItem(5).doClick();   // Step backward
            return null;
        });
        // one step is 1/30 s in whole units of the review's time scale
        assertEquals(5 + 1 / 30.0, mc.getTimeIndex(), 1e-9);
        // 5.0333 s is shown to hundredths.
        assertEquals("00:00:05.03", field.getText());
        // The slider maps 50 units to a second, so 5.0333 s gives 251.67.
        assertEquals(252, slider.getValue());   // 251.67 rounded
        onEdt(() -> { slider.setValue(100); return null; });
        // Going the other way, 100 slider units give 2.0 s.
        assertEquals(2.0, mc.getTimeIndex(), 0.001);
        assertEquals("00:00:02.00", field.getText());
    }

    @Test
    public void keepsThePlayerWindowOnTop() throws Exception {
        openProject(10);
        onEdt(() -> { captionator.playerOnTopMenuItem.doClick(); return null; });
        assertTrue(captionator.playbackWindowOnTop);
        assertTrue(captionator.playerWindow instanceof JDialog);
        // When on top is turned on, the player window is rebuilt as a dialog owned by the main
        // window.
        assertEquals(captionator.getMainWindow(), captionator.playerWindow.getOwner());
        assertTrue(captionator.getMediaController() != null);
    }

    @Test
    public void exportsChangesOnPlayback() throws Exception {
        openProject(10);
        onEdt(() -> {
            captionator.autoExportMenuItem.doClick();
            captionator.playBaseMedia();
            captionator.getMediaController().setTimeIndex(6);
            captionator.setProjectModified();
            // The toggle comes after the project is marked modified, which is what makes
            // auto-export write the temporary SMIL.
            captionator.playOrPauseAction.actionPerformed(null);
            return null;
        });
        MediaController mc = captionator.getMediaController();
        assertEquals(new File(folder.getRoot(), "temp.qt.smil").toURI().toURL(),
                     mc.getMediaObject().getMediaURL());
        assertTrue(captionator.isPlaying());
        // After the export the time is expected between 4 s and 5 s, not at the 6 s seeked to
        // before.
        assertTrue(mc.getTimeIndex() >= 4 && mc.getTimeIndex() < 5);
    }
}
