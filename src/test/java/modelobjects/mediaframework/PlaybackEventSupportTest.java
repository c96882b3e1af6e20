/*
 * Registers three recorders on a PlaybackEventSupport, removes one, then fires each of the six
 * event kinds once. Both remaining recorders must hold all six, in order, with their frame and
 * time. The removed recorder must hold nothing, and each event's source must be the controller
 * given to the support.
 */
package modelobjects.mediaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PlaybackEventSupportTest
{
    @Test
    public void deliversEachKindToEachListener() {
        MediaController source = new FrameworkUtilsTest.Scale(600);
        PlaybackEventSupport support = new PlaybackEventSupport(source);
        PlaybackRecorder first = new PlaybackRecorder(), second = new PlaybackRecorder();
        PlaybackRecorder removed = new PlaybackRecorder();
        support.addPlaybackListener(first);
        support.addPlaybackListener(second);
        support.addPlaybackListener(removed);
        // Removed before any event is fired, so it must record nothing.
        support.removePlaybackListener(removed);

        support.firePlaybackStarted(1, 0.5);
        support.firePlaybackStopped(2, 1.0);
        support.firePlaybackFinished(3, 1.5);
        support.firePlaybackUpdate(4, 2.0);
        support.firePlaybackRateChanged(5, 2.5);
        support.firePlaybackSetPosition(6, 3.0);

        // Each entry follows PlaybackRecorder.toString, as kind, frame and time, and the doubles
        // print as, for example, "1.0".
        String expected = "started 1 0.5, stopped 2 1.0, finished 3 1.5, update 4 2.0, "
            + "rate 5 2.5, position 6 3.0";
        assertEquals(expected, first.toString());
        assertEquals(expected, second.toString());
        assertEquals("", removed.toString());
        assertSame(source, first.last("position").getSource());
    }
}
