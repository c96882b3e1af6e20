package modelobjects.mediaframework.project;

import java.util.List;
import java.util.Map;

import modelobjects.mediaframework.FrameworkUtils;

/**
 * A track entry of an AudioTrack that represents a single audio resource 
 * that starts at a specific time.
 */
public class AudioTrackEntry extends AnnotatedObject {


    /**
     * The time offset in the base media that corresponds to the audio's start.
     * Negative if unset.
     */
    private double baseMediaStartTime = -1;

    /**
     * The time offset in the base media that corresponds to the audio's end.
     * Negative if unset.
     */
    private double baseMediaEndTime = -1;
    
    /**
     * The name of the audio resource for this entry, or null if unset.
     */
    private String audioResourceName;
    
    /**
     * The start time within the audio resource where play should start.
     * Negative if unset.
     */
    private double audioClipStartTime = -1;
    
    /**
     * The end time within the audio resource where play should end.
     * Negative if unset.
     */
    private double audioClipEndTime = -1;
    
    /**
     * The transcription for this audio entry. Non-null, possibly empty.
     */
    private String transcriptionText;
    
    
    /**
     * Constructs an empty AudioTrackEntry with an empty transcription.
     */
    public AudioTrackEntry() {
        // Written as an "AudioDescription" element. All four times start at -1, meaning unset.
        super("AudioDescription");
        audioResourceName = null;   // Sanity
        // Starts empty, and the setter maps null to "", so this is never null.
        transcriptionText = "";
    }
      
    
    /**
     * Gets the time offset in the base media that corresponds to the audio's start.
     * @return the time offset in the base media that corresponds to the audio's
     * start, or a negative value if unset.
     */
    public double getBaseMediaStartTime() {
        return baseMediaStartTime;
    }
    
    /**
     * Sets the base media start time of the audio.
     * @param baseMediaStartTime a time offset within the base media.
     */
    public void setBaseMediaStartTime(double baseMediaStartTime) {
        this.baseMediaStartTime = baseMediaStartTime;
    }


    /**
     * Gets the (optional) end time of the audio. 
     * @return the end time of the audio, or a negative value
     * if there is no specified end time.
     */
    public double getBaseMediaEndTime() {
        return baseMediaEndTime;
    }
    
    /**
     * Sets the (optional) end time of the audio. 
     * @param baseMediaEndTime the end time; if < 0, the end time is unset.
     */
    public void setBaseMediaEndTime(double baseMediaEndTime) {
        this.baseMediaEndTime = baseMediaEndTime;
    }


    /**
     * Gets the name of the audio resource for this entry.
     * @return the name of the audio resource for this entry, or null
     * if none has been set.
     */
    public String getAudioResourceName() {
        return audioResourceName;
    }
    
    /**
     * Sets the audio resource name for this entry.
     * @param audioResourceName the name of an audio resource; an empty
     * name unsets it.
     */
    public void setAudioResourceName(String audioResourceName) {
        // An empty name is stored as null, so no empty "audioResource" attribute is ever written.
        if ("".equals(audioResourceName))
            audioResourceName = null;
        this.audioResourceName = audioResourceName;
    }


    /**
     * Gets the start time within the audio resource where play should start.
     * @return the start time within the audio resource where play should start,
     * or a negative value if unset.
     */
    public double getAudioClipStartTime() {
        return audioClipStartTime;
    }

    /**
     * Sets the start time within the audio resource where play should start.
     * @param audioClipStartTime the time offset within the audio resource where
     * play should begin.
     */
    public void setAudioClipStartTime(double audioClipStartTime) {
        this.audioClipStartTime = audioClipStartTime;
    }


    /**
     * Gets the (optional) end time within the audio resource where play 
     * should end. 
     * @return the end time within the audio resource where play should end.
     * If < 0, then end time is unset.
     */
    public double getAudioClipEndTime() {
        return audioClipEndTime;
    }

    /**
     * Sets the (optional) end time within the audio resource where play 
     * should end. 
     * @param audioClipEndTime the end time within the audio resource where
     * play should end. If < 0, then end time is unset.
     */
    public void setAudioClipEndTime(double audioClipEndTime) {
        this.audioClipEndTime = audioClipEndTime;
    }


    /**
     * Gets the text that corresponds to this resource's spoken speech.
     * @return the possibly empty transcription text of this resource.
     */
    public String getTranscriptionText() {
        return transcriptionText;
    }

    /**
     * Sets the text that corresponds to this resource's spoken speech.
     * @param transcriptionText the text of this resource's spoken speech;
     * null is stored as an empty string.
     */
    public void setTranscriptionText(String transcriptionText) {
        // Null becomes "" so getChildren can always write the transcription.
        if (transcriptionText == null)
            transcriptionText = "";
        this.transcriptionText = transcriptionText;
    }

    
    /**
     * Returns the attributes of an <AudioDescription> element corresponding
     * to this object. 
     */
    public Map getAttributes() {
        // Only non-negative times are written. Zero is a valid time and is written; -1 (unset) is
        // left out.
        if (baseMediaStartTime >= 0)        // might be unset...
            setAttribute("baseMediaStartTime", 
                         FrameworkUtils.getHighPrecisionTimeString(baseMediaStartTime));
        if (baseMediaEndTime >= 0)          // might be unset...
            setAttribute("baseMediaEndTime", 
                         FrameworkUtils.getHighPrecisionTimeString(baseMediaEndTime));
        
        if (audioResourceName != null)        // might be unset...
            setAttribute("audioResource", audioResourceName);
        
        if (audioClipStartTime >= 0)          // might be unset...
            setAttribute("audioStartTime", 
                         FrameworkUtils.getHighPrecisionTimeString(audioClipStartTime));
        if (audioClipEndTime >= 0)            // might be unset...
            setAttribute("audioEndTime", 
                         FrameworkUtils.getHighPrecisionTimeString(audioClipEndTime));
        
        return super.getAttributes();
    }
    
    /**
     * Returns the children of this audio entry. These children include
     * the transcription.
     */
    public List getChildren() {
        // The transcription comes after the inherited description and property children. It is
        // written even when empty.
        List children = super.getChildren();
        
        // Create and add the transcription element
        XmlWritable transcriptionElement = XmlWritable.makePCDataElement( 
            "Transcription", transcriptionText, true);
        children.add(transcriptionElement);
        return children;
    }

}
