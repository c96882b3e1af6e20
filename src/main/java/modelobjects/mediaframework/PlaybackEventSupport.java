/*
 * Each public fire method passes a kind code to fire, which copies the listener list under this
 * object's lock, builds one PlaybackEvent from the fixed source and the given position, and calls
 * the matching listener method on each copied listener outside the lock.
 */
package modelobjects.mediaframework;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the PlaybackListeners of a MediaController and delivers its events to them,
 * synchronously on the calling thread, in the order they were added.
 */
public class PlaybackEventSupport
{
    /**
     * Set once, and given as the source of every event fired.
     */
    private final MediaController source;
    /**
     * Raw list of PlaybackListener, read and changed only while holding this object's lock.
     */
    private final List listeners = new ArrayList();

    public PlaybackEventSupport(MediaController source) {
        this.source = source;
    }

    public synchronized void addPlaybackListener(PlaybackListener listener) {
        // A listener already present (by equals) is not added again, so it is told once per event
        // and a single remove takes it out.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removePlaybackListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    public void firePlaybackStarted(long frameIndex, double timeIndex) {
        fire(STARTED, frameIndex, timeIndex);
    }

    public void firePlaybackStopped(long frameIndex, double timeIndex) {
        fire(STOPPED, frameIndex, timeIndex);
    }

    public void firePlaybackFinished(long frameIndex, double timeIndex) {
        fire(FINISHED, frameIndex, timeIndex);
    }

    public void firePlaybackUpdate(long frameIndex, double timeIndex) {
        fire(UPDATE, frameIndex, timeIndex);
    }

    public void firePlaybackRateChanged(long frameIndex, double timeIndex) {
        fire(RATE_CHANGED, frameIndex, timeIndex);
    }

    public void firePlaybackSetPosition(long frameIndex, double timeIndex) {
        fire(SET_POSITION, frameIndex, timeIndex);
    }

    /**
     * Kind codes passed to fire; the switch sends any code other than the first five to
     * playbackSetPosition.
     */
    private static final int STARTED = 0, STOPPED = 1, FINISHED = 2, UPDATE = 3,
        RATE_CHANGED = 4, SET_POSITION = 5;

    /**
     * Works on a copy of the list, so a listener may add or remove listeners while it is told.
     */
    private void fire(int kind, long frameIndex, double timeIndex) {
        PlaybackListener[] targets;
        // The copy is taken first, so a listener removed by another listener during delivery still
        // receives this event.
        synchronized (this) {
            if (listeners.isEmpty()) {
                return;
            }
            targets = (PlaybackListener[])listeners.toArray(new PlaybackListener[listeners.size()]);
        }
        PlaybackEvent event = new PlaybackEvent(source, frameIndex, timeIndex);
        for (int i = 0; i < targets.length; i++) {
            PlaybackListener listener = targets[i];
            switch (kind) {
              case STARTED: listener.playbackStarted(event); break;
              case STOPPED: listener.playbackStopped(event); break;
              case FINISHED: listener.playbackFinished(event); break;
              case UPDATE: listener.playbackUpdate(event); break;
              case RATE_CHANGED: listener.playbackRateChanged(event); break;
              default: listener.playbackSetPosition(event); break;
            }
        }
    }
}
