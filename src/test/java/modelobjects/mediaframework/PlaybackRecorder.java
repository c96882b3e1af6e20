/*
 * Records playback events in two parallel lists, under the recorder's own lock, so a test thread
 * can wait for events delivered on another thread. note appends and wakes any waiter in await.
 * last and toString read the lists under the same lock. Tests also read the public lists directly.
 */
package modelobjects.mediaframework;

import java.util.ArrayList;
import java.util.List;

/**
 * Test listener that notes every playback event it is told, as "kind frame time".
 */
public class PlaybackRecorder implements PlaybackListener
{
    /**
     * Entry i of kinds and entry i of events describe the same event.
     */
    public final List kinds = new ArrayList();
    public final List events = new ArrayList();

    synchronized void note(String kind, PlaybackEvent e) {
        kinds.add(kind);
        events.add(e);
        // Wakes every thread blocked in await so each one checks its kind again.
        notifyAll();
    }

    public void playbackStarted(PlaybackEvent e) { note("started", e); }
    public void playbackStopped(PlaybackEvent e) { note("stopped", e); }
    public void playbackFinished(PlaybackEvent e) { note("finished", e); }
    public void playbackUpdate(PlaybackEvent e) { note("update", e); }
    public void playbackRateChanged(PlaybackEvent e) { note("rate", e); }
    public void playbackSetPosition(PlaybackEvent e) { note("position", e); }

    /** Waits until an event of the kind arrives; false after timeoutMillis. */
    public synchronized boolean await(String kind, long timeoutMillis) throws InterruptedException {
        // Each pass waits only for the time left until a fixed deadline, so events of other kinds
        // and spurious wakeups shorten no wait. Example: with 5000 ms and an update arriving at
        // 1200 ms, the next wait is about 3800 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        // An event that arrived before the call counts, and then the method returns true without
        // waiting.
        while (!kinds.contains(kind)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    public synchronized PlaybackEvent last(String kind) {
        // lastIndexOf picks the most recent event of the kind. The method returns null if there is
        // none.
        int i = kinds.lastIndexOf(kind);
        return i < 0 ? null : (PlaybackEvent)events.get(i);
    }

    public synchronized String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < kinds.size(); i++) {
            PlaybackEvent e = (PlaybackEvent)events.get(i);
            // The separator goes only between entries, so an empty recorder prints "".
            buf.append(i == 0 ? "" : ", ").append(kinds.get(i)).append(' ')
               .append(e.getFrameIndex()).append(' ').append(e.getTimeIndex());
        }
        return buf.toString();
    }
}
