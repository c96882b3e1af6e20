package modelobjects.mediaframework;

import java.util.EventObject;

/**
 * A playback event from a MediaController, with the position at which it happened.
 */
public class PlaybackEvent extends EventObject
{
    private final long frameIndex;
    private final double timeIndex;

    PlaybackEvent(MediaController source, long frameIndex, double timeIndex) {
        super(source);
        this.frameIndex = frameIndex;
        this.timeIndex = timeIndex;
    }

    public long getFrameIndex() {
        return frameIndex;
    }

    public double getTimeIndex() {
        return timeIndex;
    }
}
