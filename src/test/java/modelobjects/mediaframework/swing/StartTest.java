/*
 * Tests the static entry points: Captionator.main with look-and-feel flags and a project path,
 * AudioDescriptionPanel.main, and a scaffold start set through Captionator.SCAFFOLD_TEST. Each
 * test checks the visible frames by title using showing. closeWindows runs after each test,
 * resetting the static scaffold flag and disposing every frame so that no window or mode leaks
 * into the next test.
 */
package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.UIManager;

import modelobjects.mediaframework.TestMedia;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.SampleProject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Captionator's start flags: the look and feel, a project file argument and -Dscaffold=true.
 */
public class StartTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        // The flag is static, so leaving it set would start later Captionators in scaffold mode.
        Captionator.SCAFFOLD_TEST = false;
        CaptionatorFixture.onEdt(() -> {
            for (Frame f : Frame.getFrames()) f.dispose();
            return null;
        });
    }

    /**
     * A frame counts only if it is showing and its title matches exactly, so disposed frames that
     * are still listed by getFrames are ignored.
     */
    static boolean showing(String title) {
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f.getTitle().equals(title)) return true;
        return false;
    }

    @Test
    public void mainTakesTheLookAndFeelAndAProjectFile() throws Exception {
        TestMedia.writeWav(new File(folder.getRoot(), "movie.wav"), 3);
        File file = SampleProject.write(SampleProject.make("movie.wav"),
                                        new File(folder.getRoot(), "sample.magpie"));
        // "-native" selects the system look and feel, and the path opens that project along with
        // its media player window.
        Captionator.main(new String[] { "-native", file.getPath() });
        assertEquals(UIManager.getSystemLookAndFeelClassName(),
                     UIManager.getLookAndFeel().getClass().getName());
        assertTrue(showing("MAGpie - sample.magpie"));
        assertTrue(showing("MAGpie Media Player - movie.wav"));
        // Closing here lets the second start be checked without the first one's frames.
        closeWindows();
        Captionator.main(new String[] { "-metal" });
        assertEquals("Metal", UIManager.getLookAndFeel().getName());
        // With no project argument, the main window's title is plain "MAGpie".
        assertTrue(showing("MAGpie"));
    }

    @Test
    public void audioDescriptionPanelMainShowsItsSampleRows() throws Exception {
        CaptionatorFixture.onEdt(() -> { AudioDescriptionPanel.main(new String[0]); return null; });
        assertTrue(showing("AudioDescriptionPanel unit test"));
        // Only the frame with the test title is checked; its table is expected to hold 50 sample
        // rows.
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals("AudioDescriptionPanel unit test"))
                assertEquals(50, CaptionatorFixture.find(JTable.class, ((JFrame)f).getContentPane())
                             .getRowCount());
    }

    @Test
    public void scaffoldStartsWithAGeneratedProjectAndNoPlayer() throws Exception {
        // The flag is set before the Captionator is built so that run takes the scaffold path.
        Captionator.SCAFFOLD_TEST = true;
        Captionator captionator = CaptionatorFixture.onEdt(() -> {
            Captionator c = new Captionator();
            c.readMagpieProperties();
            // Properties are read before run; the about dialog has no owner.
            c.run(new AboutDialog(null, false));
            return c;
        });
        MagpieProject project = captionator.getCurrentProject();
        assertEquals("English1", project.getTracksArray()[0].getTrackName());
        assertEquals(2000, project.getTracksArray()[1].getTrackEntries().size());
        assertEquals(200, project.getTracksArray()[2].getTrackEntries().size());
        // A scaffold start creates no media player.
        assertNull(captionator.mediaPlayer);
        // The caption view's table is expected to show 200 rows.
        assertEquals(200, captionator.captionTrackView.table.getRowCount());
    }
}
