/*
 * Callbacks invoked by PlaybackEventSupport, one per event kind, each given a PlaybackEvent
 * holding the frame and time index at which it happened.
 */
package modelobjects.mediaframework;

import java.util.EventListener;

/**
 * Told of the playback events of a MediaController.
 */
public interface PlaybackListener extends EventListener
{
    void playbackStarted(PlaybackEvent event);

    void playbackStopped(PlaybackEvent event);

    void playbackFinished(PlaybackEvent event);

    void playbackUpdate(PlaybackEvent event);

    void playbackRateChanged(PlaybackEvent event);

    void playbackSetPosition(PlaybackEvent event);
}
