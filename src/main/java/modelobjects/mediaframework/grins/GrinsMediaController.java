/*
 * Adapts a GRiNS SMIL controller to the framework's MediaController, giving positions both in
 * seconds and in frames at a fixed 100 frames per second. The constructor reads the document
 * duration, creates the event support and registers an inner listener on the GRiNS controller;
 * from then on, GRiNS position and state callbacks are turned into playback update, started and
 * stopped events. Seek and rate setters forward to the GRiNS controller and then fire a
 * set-position event themselves, so listeners hear about explicit moves without waiting for a
 * GRiNS callback.
 */
package modelobjects.mediaframework.grins;

import grins.SMILController;
import grins.SMILDocument;
import grins.SMILListener;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.MediaObject;
import modelobjects.mediaframework.MediaRuntimeException;
import modelobjects.mediaframework.PlaybackEventSupport;
import modelobjects.mediaframework.PlaybackListener;

public class GrinsMediaController implements MediaController {

    /**
     * Frames per second used for every seconds-to-frames conversion, e.g. 2.5 s becomes frame 250.
     */
    static final int STANDARD_TIME_SCALE = 100;


    public GrinsMediaController(SMILDocument smilDocument,
                                SMILController smilController) {
        this.smilDocument = smilDocument;
        this.smilController = smilController;
        // The duration, in seconds, bounds setTimeIndex and, through getFrameCount, setFrameIndex.
        this.duration = smilDocument.getDuration();
        if (duration <= 0) {
            // unknown duration: fall back to one hour
            duration = 3600;
        }
        playbackEventSupport = new PlaybackEventSupport(this);
        smilController.addListener(new GrinsEventListener());
    }

    public int getTimeScale() throws MediaRuntimeException {
        return STANDARD_TIME_SCALE;
    }

    /**
     * For example, a duration of 12.347 s gives 1234.7, reported as 1234 frames.
     */
    public long getFrameCount() throws MediaRuntimeException {
	// note use of implicit rounding-down...
        return (long) (duration * STANDARD_TIME_SCALE);
    }

    public long getFrameIndex() throws MediaRuntimeException {
	// note use of implicit rounding-down...
        return (long) (smilController.getTime() * STANDARD_TIME_SCALE);
    }

    /**
     * Clamps the frame to 0..getFrameCount() and converts it to seconds, then delegates to
     * setTimeIndex, which clamps again and fires the event; e.g. with duration 12.347, frame 5000
     * becomes 1234 and time 12.34, and frame -5 becomes 0.
     */
    public void setFrameIndex(long frameIndex)
    throws MediaRuntimeException {
        System.out.flush();
        frameIndex = Math.max(0, frameIndex);
        frameIndex = Math.min(frameIndex, getFrameCount());
        double timeIndex = (double)frameIndex / STANDARD_TIME_SCALE;
        setTimeIndex(timeIndex);
    }

    public double getTimeIndex() throws MediaRuntimeException {
        return smilController.getTime();
    }

    /**
     * Clamps to 0..duration before seeking, so GRiNS only receives times inside the document, then
     * reports the clamped position to listeners as a set-position event.
     */
    public void setTimeIndex(double timeIndex)
    throws MediaRuntimeException {
        timeIndex = Math.max(0, timeIndex);
        timeIndex = Math.min(timeIndex, duration);
        smilController.setTime(timeIndex);
        long frameIndex =
            (long)(timeIndex * STANDARD_TIME_SCALE);
        playbackEventSupport.firePlaybackSetPosition(frameIndex, timeIndex);
    }

    public boolean supportsVariablePlaybackRates() {
        return false;
    }

    public double getPlaybackRate() throws MediaRuntimeException {
        return smilController.getSpeed();
    }

    /**
     * After changing speed, reports the current position as a set-position event, so listeners
     * receive the point at which the rate changed.
     */
    public void setPlaybackRate(double rate)
    throws MediaRuntimeException {
        smilController.setSpeed(rate);
        double timeIndex = smilController.getTime();
        long frameIndex =
            (long)(timeIndex * STANDARD_TIME_SCALE);
        playbackEventSupport.firePlaybackSetPosition(frameIndex, timeIndex);
    }

    /**
     * Fires no event itself; started and stopped events come from the listener's setState or from
     * the notify methods below.
     */
    public void startPlayback() throws MediaRuntimeException {
        smilController.play();
        playing = true;
    }

    public void stopPlayback() throws MediaRuntimeException {
        smilController.pause();
        playing = false;
    }

    public void addPlaybackListener(PlaybackListener listener) {
        playbackEventSupport.addPlaybackListener(listener);
    }

    public void removePlaybackListener(PlaybackListener listener) {
        playbackEventSupport.removePlaybackListener(listener);
    }

    /**
     * Package-level hooks that fire stopped or started at the controller's current time,
     * independently of the GRiNS callbacks.
     */
    void notifyPlaybackStopped() {
        double timeIndex = smilController.getTime();
        long frameIndex =
            (long)(timeIndex * STANDARD_TIME_SCALE);
        playbackEventSupport.firePlaybackStopped(frameIndex, timeIndex);
    }

    void notifyPlaybackStarted() {
        double timeIndex = smilController.getTime();
        long frameIndex =
            (long)(timeIndex * STANDARD_TIME_SCALE);
        playbackEventSupport.firePlaybackStarted(frameIndex, timeIndex);
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    /**
     * Closes any previously attached media object before replacing it, so a controller holds at
     * most one; the cast throws ClassCastException for media objects from another toolkit.
     */
    public void setMediaObject(MediaObject obj) {
        if (mediaObject != null) {
            mediaObject.close();
        }
        mediaObject = (GrinsMediaObject)obj;
    }


    // inner class
    class GrinsEventListener implements SMILListener {
        /**
         * Both start at -1 and let the listener drop a callback that repeats the previous state or
         * time.
         */
        int lastState = -1;
        double lastTime = -1;

        /**
         * Fires an update only when the time differs exactly from the last one seen, converting it
         * to a truncated frame.
         */
        public void setPos(double time) {
            if (lastTime != time) {
                lastTime = time;
                long frame = (long) (time * STANDARD_TIME_SCALE);
                playbackEventSupport.firePlaybackUpdate(frame, time);
            }
        }

        /**
         * State 0 fires stopped and clears playing, 1 fires stopped without touching playing, 2
         * fires started and sets playing; any other value is recorded but fires nothing.
         */
        public void setState(int state) {
            if (lastState == state) {
                return; // avoid multiple stop, start events
            }
            lastState = state;
            double time = getTimeIndex();
            long frame = (long) (time * STANDARD_TIME_SCALE);
            // Recording the time here stops a following setPos with the same time from firing a
            // duplicate update.
            lastTime = time;
            switch (state) {
            case 0:
                playbackEventSupport.firePlaybackStopped(frame, time);
                playing = false;
                break;
            case 1:
                playbackEventSupport.firePlaybackStopped(frame, time);
                break;
            case 2:
                playbackEventSupport.firePlaybackStarted(frame, time);
                playing = true;
                break;
            }
        }

        public void updateViewports() {

        }
    }

    private SMILDocument smilDocument;
    private SMILController smilController;
    private GrinsMediaObject mediaObject;
    private PlaybackEventSupport playbackEventSupport;
    /**
     * Written by startPlayback, stopPlayback and the listener's state changes.
     */
    private boolean playing;
    private double duration;
}
