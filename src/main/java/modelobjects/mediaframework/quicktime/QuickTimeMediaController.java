/*
 * Adapts a QuickTime MovieController to the MediaController interface. Positions are kept in the
 * movie's time-scale units (the "frame index"), and a time index in seconds is that value divided
 * by the time scale. Seek, play and stop calls go straight to the movie controller. The
 * CustomActionFilter installed in the constructor observes play actions and turns them into
 * started, stopped, rate-changed and finished events. It also starts and stops a Swing Timer that
 * polls the position every 200 ms and fires update events. lastFrameIndex and lastTimeIndex are
 * shared among the seek methods, the timer and the filter, which reports the last recorded
 * position rather than querying the controller.
 */
package modelobjects.mediaframework.quicktime;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.MediaObject;
import modelobjects.mediaframework.MediaRuntimeException;
import modelobjects.mediaframework.PlaybackEventSupport;
import modelobjects.mediaframework.PlaybackListener;

import quicktime.std.StdQTConstants;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.ActionFilter;
import quicktime.std.movies.MovieController;

public class QuickTimeMediaController implements MediaController
{
    /**
     * Polling period of the update timer; the action filter also treats less than this much
     * remaining play time as reaching the end.
     */
    private static final int UPDATE_INTERVAL_MILLIS = 200;

    private MovieController movieController;
    private long movieDuration;
    private int timeScale;
    private double playbackRate;
    private QuickTimeMediaObject mediaObject;
    private Timer playbackUpdateTimer;
    private PlaybackEventSupport playbackEventSupport;
    /**
     * Position recorded by the latest seek or timer tick, in time-scale units; the action filter
     * reports this rather than the live position.
     */
    private long lastFrameIndex;
    private double lastTimeIndex;

    /**
     * The time scale and duration are read once here, so later changes to the movie are not
     * reflected. Any failure is rethrown as MediaRuntimeException.
     */
    public QuickTimeMediaController(MovieController movieController)
        throws MediaRuntimeException
    {
        this.movieController = movieController;
        playbackRate = 1.0;
        playbackEventSupport = new PlaybackEventSupport(this);
        try {
            timeScale = movieController.getTimeScale();
            movieController.setActionFilter(new CustomActionFilter(this));
            movieDuration = movieController.getMovie().getDuration();
        }
        catch (Exception e) {
            throw new MediaRuntimeException(e);
        }
        // The timer is only created here; the action filter restarts it when playback starts and
        // stops it when playback stops.
        playbackUpdateTimer = new Timer(UPDATE_INTERVAL_MILLIS, new UpdateListener());
        playbackUpdateTimer.setRepeats(true);
        playbackUpdateTimer.setCoalesce(true);
    }

    public int getTimeScale() throws MediaRuntimeException {
        return timeScale;
    }

    /**
     * Returns the duration read at construction, in time-scale units rather than video frames.
     */
    public long getFrameCount() throws MediaRuntimeException {
        return movieDuration;
    }

    public long getFrameIndex() throws MediaRuntimeException {
        try {
            return movieController.getCurrentTime();
        }
        catch (Exception e) {
            throw new MediaRuntimeException(e);
        }
    }

    /**
     * The index is in time-scale units. For example, index 1500 with scale 600 is 2.5 seconds, and
     * both values are recorded as the last position before the set-position event fires.
     */
    public void setFrameIndex(long frameIndex) throws MediaRuntimeException
    {
        try {
            int scale = getTimeScale();
            movieController.goToTime(new TimeRecord(scale, frameIndex));

            double timeIndex = (double)frameIndex / scale;
            lastFrameIndex = frameIndex;
            lastTimeIndex = timeIndex;

            playbackEventSupport.firePlaybackSetPosition(frameIndex, timeIndex);
        }
        catch (Exception e) {
            throw new MediaRuntimeException(e);
        }
    }

    public double getTimeIndex() throws MediaRuntimeException {
        try {
            return (double)getFrameIndex() / getTimeScale();
        }
        catch (Exception e) {
            throw new MediaRuntimeException(e);
        }
    }

    public void setTimeIndex(double timeIndex) throws MediaRuntimeException
    {
        try {
            int scale = getTimeScale();
            // Rounds to the nearest unit for non-negative times. For example, 2.5 s at scale 600
            // gives (long)(1500 + 0.5) = 1500.
            long frameIndex = (long)(timeIndex * scale + 0.5);

            lastFrameIndex = frameIndex;
            lastTimeIndex = timeIndex;

            movieController.goToTime(new TimeRecord(scale, frameIndex));

            playbackEventSupport.firePlaybackSetPosition(frameIndex, timeIndex);
        }
        catch (Exception e) {
            throw new MediaRuntimeException(e);
        }
    }

    public boolean supportsVariablePlaybackRates() {
        return true;
    }

    public double getPlaybackRate() throws MediaRuntimeException {
        return playbackRate;
    }

    /**
     * A rate of 0 only stops playback and leaves the stored rate unchanged, so the next
     * startPlayback resumes at the previous rate.
     */
    public void setPlaybackRate(double playbackRate)
        throws MediaRuntimeException
    {
        if (playbackRate == 0.0) {
            stopPlayback();
        }
        else {
            // Stored before playback restarts. When the filter later sees the play action at this
            // rate, the values match and no second rate-changed event fires.
            double oldPlaybackRate = this.playbackRate;
            this.playbackRate = playbackRate;
            if (oldPlaybackRate != playbackRate) {
                long frameIndex = getFrameIndex();
                double timeIndex = getTimeIndex();
                playbackEventSupport.firePlaybackRateChanged(frameIndex, timeIndex);
            }
            try {
                // Applies the new rate immediately only if the movie is currently playing;
                // otherwise it takes effect on the next startPlayback.
                if (movieController.getPlayRate() != 0.0f) {
                    startPlayback();
                }
            }
            catch (Exception e) {
                throw new MediaRuntimeException(e);
            }
        }
    }

    public void startPlayback() throws MediaRuntimeException {
        try {
            movieController.play((float)playbackRate);
        }
        catch (Exception e) {
            throw new MediaRuntimeException(e);
        }
    }

    /**
     * Stopping is a play at rate 0, which the action filter reports as a stop.
     */
    public void stopPlayback() throws MediaRuntimeException {
        try {
            movieController.play(0f);
        }
        catch (Exception e) {
            throw new MediaRuntimeException(e);
        }
    }

    public void addPlaybackListener(PlaybackListener listener) {
        playbackEventSupport.addPlaybackListener(listener);
    }

    public void removePlaybackListener(PlaybackListener listener) {
        playbackEventSupport.removePlaybackListener(listener);
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    /**
     * Closes the previous media object before replacing it. The argument must be a
     * QuickTimeMediaObject or null, or the cast throws ClassCastException.
     */
    public void setMediaObject(MediaObject obj) {
        if (mediaObject != null) {
            mediaObject.close();
        }
        mediaObject = (QuickTimeMediaObject)obj;
    }

    double frameIndexToTimeIndex(long frameIndex) {
        try {
            return (double)frameIndex / getTimeScale();
        }
        catch (Exception e) {
            throw new MediaRuntimeException(e);
        }
    }

    /**
     * Runs on the Swing event thread on each timer tick, recording the current position and firing
     * an update with it.
     */
    class UpdateListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event) {
            lastFrameIndex = getFrameIndex();
            lastTimeIndex = getTimeIndex();
            playbackEventSupport.firePlaybackUpdate(lastFrameIndex, lastTimeIndex);
        }
    }

    static class CustomActionFilter extends ActionFilter
        implements StdQTConstants
    {
        private final QuickTimeMediaController controller;

        CustomActionFilter(QuickTimeMediaController controller) {
            this.controller = controller;
        }

        /**
         * Only play actions are handled. A value of 0 means playback stopped and any other value
         * is the rate playback started at.
         */
        public boolean execute(MovieController mc, int action, float value) {
            switch (action) {
              // play and play-selection actions
              case 8:
              case 55: {
                  long frameIndex = controller.lastFrameIndex;
                  double timeIndex = controller.lastTimeIndex;
                  if (value == 0) {
                      // If less than one update interval of playing remained at the last tick,
                      // the stop is treated as reaching the end. For example, scale 600, duration
                      // 6000 and last 5940 leave 100 ms at 1x (25 ms at 4x), so the position
                      // snaps to 6000 and "finished" fires.
                      if (value != controller.playbackRate) {
                          // Remaining playing time in seconds: the units left, converted to
                          // seconds and divided by the rate's magnitude.
                          double timeLeft = controller.
                              frameIndexToTimeIndex(controller.movieDuration - controller.lastFrameIndex)
                              / Math.abs(controller.playbackRate);
                          if ((timeLeft * 1000.0) < UPDATE_INTERVAL_MILLIS) {
                              frameIndex = controller.lastFrameIndex = controller.movieDuration;
                              timeIndex = controller.lastTimeIndex = controller.frameIndexToTimeIndex(controller.movieDuration);
                          }
                      }
                      // stopped playback..
                      controller.playbackUpdateTimer.stop();
                      controller.playbackEventSupport.firePlaybackStopped(frameIndex, timeIndex);
                      // Fires "finished" after "stopped" only when the reported position has
                      // reached the duration, whether recorded by a tick or snapped above.
                      if (frameIndex >= controller.movieDuration) {
                          controller.playbackEventSupport.firePlaybackFinished(frameIndex, timeIndex);
                      }
                  }
                  else {
                      // started playing; check whether the playback
                      // rate has changed since last time, at the float
                      // precision that play() was given...
                      if (value != (float) controller.playbackRate) {
                          // The rate QuickTime reports wins, so a rate set directly on the movie
                          // controller is adopted and announced.
                          controller.playbackRate = value;
                          controller.playbackEventSupport.firePlaybackRateChanged(frameIndex, timeIndex);
                      }
                      controller.playbackEventSupport.firePlaybackStarted(frameIndex, timeIndex);
                      // Restarting the timer resets its delay, so the first update comes one full
                      // interval after playback starts.
                      controller.playbackUpdateTimer.restart();
                  }
              }
            }
            // Returning false lets the movie controller carry out the action.
            return false; // still need to pass event to other components
        }
    }
}
