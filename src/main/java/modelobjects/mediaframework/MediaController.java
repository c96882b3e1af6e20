package modelobjects.mediaframework;

/**
 * Controls the playback of one MediaObject. Frame indexes are in units of the time scale, so
 * seconds = frame index / time scale.
 */
public interface MediaController
{
    int getTimeScale();

    /**
     * The duration, in time-scale units.
     */
    long getFrameCount();

    long getFrameIndex();

    void setFrameIndex(long frameIndex);

    /**
     * The current position, in seconds.
     */
    double getTimeIndex();

    void setTimeIndex(double timeIndex);

    boolean supportsVariablePlaybackRates();

    double getPlaybackRate();

    void setPlaybackRate(double playbackRate);

    void startPlayback();

    void stopPlayback();

    void addPlaybackListener(PlaybackListener listener);

    void removePlaybackListener(PlaybackListener listener);

    MediaObject getMediaObject();

    void setMediaObject(MediaObject mediaObject);
}
