package modelobjects.mediaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlaybackEventSupportTest
{
    @Test
    public void deliversEachKindToEachListener() {
        MediaController source = new FrameworkUtilsTest.Scale(600);
        PlaybackEventSupport support = new PlaybackEventSupport(source);
        Recorder first = new Recorder(), second = new Recorder(), removed = new Recorder();
        support.addPlaybackListener(first);
        support.addPlaybackListener(second);
        support.addPlaybackListener(removed);
        support.removePlaybackListener(removed);

        support.firePlaybackStarted(1, 0.5);
        support.firePlaybackStopped(2, 1.0);
        support.firePlaybackFinished(3, 1.5);
        support.firePlaybackUpdate(4, 2.0);
        support.firePlaybackRateChanged(5, 2.5);
        support.firePlaybackSetPosition(6, 3.0);

        String expected = "started 1 0.5, stopped 2 1.0, finished 3 1.5, update 4 2.0, "
            + "rate 5 2.5, position 6 3.0";
        assertEquals(expected, first.toString());
        assertEquals(expected, second.toString());
        assertEquals("", removed.toString());
        assertSame(source, first.lastEvent.getSource());
    }

    static class Recorder implements PlaybackListener
    {
        List seen = new ArrayList();
        PlaybackEvent lastEvent;

        void note(String kind, PlaybackEvent e) {
            lastEvent = e;
            seen.add(kind + " " + e.getFrameIndex() + " " + e.getTimeIndex());
        }
        public void playbackStarted(PlaybackEvent e) { note("started", e); }
        public void playbackStopped(PlaybackEvent e) { note("stopped", e); }
        public void playbackFinished(PlaybackEvent e) { note("finished", e); }
        public void playbackUpdate(PlaybackEvent e) { note("update", e); }
        public void playbackRateChanged(PlaybackEvent e) { note("rate", e); }
        public void playbackSetPosition(PlaybackEvent e) { note("position", e); }
        public String toString() {
            String s = seen.toString();
            return s.substring(1, s.length() - 1);
        }
    }
}
