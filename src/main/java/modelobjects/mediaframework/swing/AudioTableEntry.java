package modelobjects.mediaframework.swing;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.project.AudioTrackEntry;

/**
 * This is a somewhat unified audio-transcription / audio-description 
 * record class: one row of an audio table, holding the base-presentation 
 * times, the audio resource, the audio clip times and the transcription text.
 */

public class AudioTableEntry 
{
    /**
     * Instantiate a blank table entry.
     */
    public AudioTableEntry () { }
    
    /**
     * Construct this presentation entry out of the given audio track entry.
     * @param te
     */
    public AudioTableEntry (AudioTrackEntry te) {
	// Copies field by field; te must not be null.
	this(
	     te.getBaseMediaStartTime(), 
	     te.getBaseMediaEndTime(), 
	     te.getAudioResourceName(), 
	     te.getAudioClipStartTime(), 
	     te.getAudioClipEndTime(), 
	     te.getTranscriptionText() 
	);
    }

    /**
     * Construct this presentation entry with the supplied values
     * @param baseStartTime
     * @param baseEndTime
     * @param audioResource
     * @param audioStart
     * @param audioEnd
     * @param transcription
     */
    public AudioTableEntry (
	double baseStartTime,
	double baseEndTime,
	String audioResource,
	double audioStart,
	double audioEnd,
	String transcription
    ) {
	basePresentationStartTime = baseStartTime;
	basePresentationEndTime = baseEndTime;
	audioResourceName = audioResource;
	audioClipStartTime = audioStart;
	audioClipEndTime = audioEnd;
	transcriptionText = transcription; 
    }

    /**
     * Construct and return an AudioTrackEntry from this.
     * @return The converted AudioTrackEntry
     */
    public AudioTrackEntry toAudioTrackEntry () {
	// Inverse of the AudioTrackEntry constructor, so converting there and back keeps all six
	// values.
	AudioTrackEntry te = new AudioTrackEntry();
	te.setBaseMediaStartTime(getBasePresentationStartTime());
	te.setBaseMediaEndTime(getBasePresentationEndTime());
	te.setAudioResourceName(getAudioResourceName());
	te.setAudioClipStartTime(getAudioClipStartTime());
	te.setAudioClipEndTime(getAudioClipEndTime());
	te.setTranscriptionText(getTranscriptionText());
	return te;
    }

    // Accessors
    
    /**
     * Return the double value of this audio's base-presentation start time, where negative = not set.
     * @return The double field value
     */
    public double getBasePresentationStartTime() {
	return basePresentationStartTime;
    }
    
    /**
     * Set this audio's base-presentation start time from the specified double value, where negative = not set.
     * No parameter checking.
     */
    public void setBasePresentationStartTime(double basePresentationStartTime) {
	this.basePresentationStartTime = basePresentationStartTime;
    }
    
    /**
     * Return the string representation of this audio's base-presentation start time, 
     * where "" = not set.
     * @return The String field value
     */
    public String getBasePresentationStartTimeString() {
	// Only a strictly negative value counts as not set: 0.0 is a real time and is formatted, while
	// -1.0 gives "".
	if (basePresentationStartTime < 0) 
	    return "";
	else 
	    return FrameworkUtils.getTimeString(basePresentationStartTime);
    }

    /**
     * Set this audio's base-presentation start time from the specified string value.
     * No parameter checking.
     */
    public void setBasePresentationStartTimeString(String timeString) {
	// Whatever parseTimeIndex returns is stored unchecked; whether an unparseable string ends up
	// as not set depends on that value being negative.
	setBasePresentationStartTime(FrameworkUtils.parseTimeIndex(timeString));
    }

    /**
     * Return the double value of this audio's base-presentation end time, where negative = not set.
     * @return The double field value
     */
    public double getBasePresentationEndTime() {
	return basePresentationEndTime;
    }
    
    /**
     * Set this audio's base-presentation end time from the specified double value, where negative = not set.
     * No parameter checking.
     */
    public void setBasePresentationEndTime(double basePresentationEndTime) {
	this.basePresentationEndTime = basePresentationEndTime;
    }
    
    /**
     * Return the string representation of this audio's base-presentation end time, 
     * where "" = not set.
     * @return The String field value
     */
    public String getBasePresentationEndTimeString() {
	// Same rule as the start time: below zero gives "", zero and above are formatted.
	if (basePresentationEndTime < 0) 
	    return "";
	else 
	    return FrameworkUtils.getTimeString(basePresentationEndTime);
    }

    /**
     * Set this audio's base-presentation end time from the specified string value.
     * No parameter checking.
     */
    public void setBasePresentationEndTimeString(String timeString) {
	setBasePresentationEndTime(FrameworkUtils.parseTimeIndex(timeString));
    }

    /**
     * Return this audio's audio-resource name.
     * @return The String field value
     */
    public String getAudioResourceName() {
	return audioResourceName;
    }

    /**
     * Set this audio's audio-resource name.
     * No parameter checking.
     */
    public void setAudioResourceName (String audioResourceName) {
	this.audioResourceName = audioResourceName;
    }
    
    /**
     * Return the double value of this audio's audio clip-start value, where negative = not set.
     * @return The double field value
     */
    public double getAudioClipStartTime() {
	return audioClipStartTime;
    }

    /**
     * Return the formatted time string representation of this audio's audio clip-start value, where 
     * "" = not set.
     * @return The string field value
     */
    public String getAudioClipStartTimeString () {
	// Same not-set rule as the presentation times: below zero gives "".
	if (audioClipStartTime < 0)
	    return "";
	else
	    return FrameworkUtils.getTimeString(audioClipStartTime);
    }

    /**
     * Set this audio's audio clip-start value from the specified time string value.
     * No parameter checking.
     * @param timeString
     */
    public void setAudioClipStartTimeString (String timeString) {
	// Stored unchecked, like the other string setters; nothing compares the clip start with the
	// clip end.
	setAudioClipStartTime(FrameworkUtils.parseTimeIndex(timeString));
    }
    
    /**
     * Set this audio's audio clip-start value from the specified double value, where negative = not set.
     * No parameter checking.
     * @param audioClipStartTime
     */
    public void setAudioClipStartTime (double audioClipStartTime) {
	this.audioClipStartTime = audioClipStartTime;
    }

    /**
     * Return the double value of this audio's audio clip-end value, where negative = not set.
     * @return The double field value
     */
    public double getAudioClipEndTime() {
	return audioClipEndTime;
    }

    /**
     * Return the formatted time string representation of this audio's audio clip-end value, where 
     * "" = not set.
     * @return The string field value
     */
    public String getAudioClipEndTimeString () {
	if (audioClipEndTime < 0)
	    return "";
	else
	    return FrameworkUtils.getTimeString(audioClipEndTime);
    }

    /**
     * Set this audio's audio clip-end value from the specified time string value.
     * No parameter checking.
     * @param timeString
     */
    public void setAudioClipEndTimeString (String timeString) {
	// Stored unchecked; an end earlier than the start is accepted.
	setAudioClipEndTime(FrameworkUtils.parseTimeIndex(timeString));
    }
    
    /**
     * Set this audio's audio clip-end value from the specified double value, where negative = not set.
     * No parameter checking.
     * @param audioClipEndTime
     */
    public void setAudioClipEndTime (double audioClipEndTime) {
	this.audioClipEndTime = audioClipEndTime;
    }

    /**
     * Return this audio's transcription text.
     * @return The String field value
     */
    public String getTranscriptionText() {
	return transcriptionText;
    }

    /**
     * Set this audio's transcription text: no parameter checking.
     * @param transcriptionText
     */
    public void setTranscriptionText (String transcriptionText) {
	this.transcriptionText = transcriptionText;
    }
    
    /**
     * With the blank constructor every time is 0.0, which reads as set, not as unset; the strings
     * start as null.
     */
    private double basePresentationStartTime;
    private double basePresentationEndTime;
    private String audioResourceName;
    private double audioClipStartTime;
    private double audioClipEndTime;
    private String transcriptionText;
}
