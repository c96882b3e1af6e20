/*
 * Writes a small SMIL file with a 410x315 root layout and an optional duration, then drives
 * GrinsMediaToolkit through making the media object, renderer and controller. The tests check the
 * renderer size, the 100-unit time scale, frame counts, a position event, playback to the end, the
 * one-hour fallback and a missing file.
 */
package modelobjects.mediaframework.grins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.io.File;
import java.io.FileWriter;

import javax.swing.SwingUtilities;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.MediaObject;
import modelobjects.mediaframework.MediaRenderer;
import modelobjects.mediaframework.MediaRuntimeException;
import modelobjects.mediaframework.PlaybackRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GrinsMediaTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    GrinsMediaToolkit toolkit = GrinsMediaToolkit.getToolkit();

    /**
     * dur is inserted into the par tag as raw attribute text with its leading space, and an empty
     * string leaves the par without a duration. Each test calls this method once, for the fixed
     * file name.
     */
    File smil(String dur) throws Exception {
        File file = folder.newFile("show.smil");
        FileWriter out = new FileWriter(file);
        out.write("<smil><head><layout><root-layout width=\"410\" height=\"315\"/></layout></head>"
                  + "<body><par" + dur + "><video src=\"a.mov\"/></par></body></smil>");
        out.close();
        return file;
    }

    @Test
    public void playsToTheEndAndStops() throws Exception {
        MediaObject media = toolkit.makeMediaObject(smil(" dur=\"00:00:01.000\""));
        MediaRenderer renderer = toolkit.makeMediaRenderer();
        toolkit.prepareMedia(media, renderer);
        assertEquals(new Dimension(410, 315), renderer.getComponent().getPreferredSize());

        final MediaController mc = toolkit.makeMediaController(media);
        assertEquals(100, mc.getTimeScale());
        // 1 s at a time scale of 100 gives 100 frames.
        assertEquals(100, mc.getFrameCount());
        PlaybackRecorder recorder = new PlaybackRecorder();
        mc.addPlaybackListener(recorder);
        mc.setTimeIndex(0.5);
        // 0.5 s at scale 100 is frame 50, reported as a single position event.
        assertEquals("position 50 0.5", recorder.toString());

        // Playback is started on the Swing event thread, and invokeAndWait blocks until
        // startPlayback returns.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { mc.startPlayback(); }
        });
        assertTrue(recorder.toString(), recorder.await("stopped", 5000));
        // Index 1, because the position event from setTimeIndex is at index 0.
        assertEquals("started", recorder.kinds.get(1));
        assertTrue(recorder.toString(), recorder.kinds.contains("update"));
        // Playback must stop exactly at the one-second duration.
        assertEquals(1.0, recorder.last("stopped").getTimeIndex(), 0);
    }

    @Test
    public void unknownDurationFallsBackToAnHour() throws Exception {
        MediaController mc = toolkit.makeMediaController(toolkit.makeMediaObject(smil("")));
        // Without a duration the frame count is 360000, which is 3600 s at scale 100.
        assertEquals(360000, mc.getFrameCount());
    }

    @Test
    public void missingFileFails() throws Exception {
        try {
            toolkit.makeMediaObject(new File(folder.getRoot(), "none.smil"));
            fail();
        }
        catch (MediaRuntimeException expected) {
        }
    }
}
