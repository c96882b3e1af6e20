package modelobjects.mediaframework.project;

import java.util.List;
import java.util.Locale;

/**
 * A track in a MagpieProject that contains an ordered list of AudioTrackEntries.
 */
public class AudioTrack extends ProjectTrack {

    /**
     * Identifies this ProjectTrack as an audio track.
     */
    public final static String TRACK_TYPE = "Audio";
    /**
     * Null until set. Nothing in this class uses it when building captions.
     */
    private String audioResourceBaseDirectory;

    
    /**
     * Constructs a new AudioTrack.
     * @param trackName the name of this track.
     * @param locale the project's locale
     */
    public AudioTrack(String trackName, Locale locale) {
        super("AudioTrack", TRACK_TYPE, trackName, locale);
    }

    /**
     * Adds an AudioTrackEntry to the end of the list.
     * @param entry the AudioTrackEntry to add
     */
    public void addAudioTrackEntry(AudioTrackEntry entry) {
        addTrackEntry(entry);
    }

    /**
     * Adds an AudioTrackEntry at a specific index in the list.
     * @param entry the AudioTrackEntry to add
     * @param position the index where to insert the entry, where 0 represents
     * the beginning of the list. 
     */
    public void addAudioTrackEntry(AudioTrackEntry entry, int position) {
        addTrackEntry(entry, position);
    }


    /**
     * Gets the base directory for audio resources for this track.
     * @return The base directory for audio resources for this track.
     */
    public String getAudioResourceBaseDirectory() {
        return audioResourceBaseDirectory;
    }
    
    public void setAudioResourceBaseDirectory(String audioResourceBaseDirectory) {
        this.audioResourceBaseDirectory = audioResourceBaseDirectory;
    }
    
    
    /**
     * Creates a detached CaptionTrack based on this AudioTrack, with one
     * caption for each entry that has a start time and a non-empty transcription.
     * @param project the project whose "caption.textColor" property
     * colors the HTML captions
     */
    public CaptionTrack makeCaptionTrackFromTranscriptions(MagpieProject project) {
        // The new track is named after this one plus "-AD", so a track "Main" gives "Main-AD". It
        // is marked detached.
        CaptionTrack captionTrack = new CaptionTrack(getTrackName() + "-AD", 
                                                     getLocale());
        captionTrack.setDetached(true);
        
        // If the project has no "caption.textColor", this is null and the HTML caption gets no
        // color of its own.
        String foregroundString = (String)project.getProperty("caption.textColor");
        
        List audioTrackEntries = getTrackEntries();
        int n = audioTrackEntries.size();
        
        for (int i = 0; i < n; i++) {
            // Every entry of an audio track must be an AudioTrackEntry, or this cast throws
            // ClassCastException.
            AudioTrackEntry audioEntry = (AudioTrackEntry)audioTrackEntries.get(i);
            
            // Check for media times and if transcription is non-empty
            double startTime = audioEntry.getBaseMediaStartTime();
            String transcription = audioEntry.getTranscriptionText();
            // Entries with an unset (negative) start time or an empty transcription produce no
            // caption. A null check is kept even though the entry's setter never stores null.
            if (startTime < 0 || transcription == null || 
                transcription.length() == 0) {
                continue;
            }
            
            // Make caption to hold transcription
            CaptionTrackEntry captionEntry = new CaptionTrackEntry();
            captionEntry.setStartTime(startTime);
            // The end time is copied even when negative, so the caption's end stays unset. For
            // example, start 2.5 and end -1 give a caption at 2.5 with no end.
            captionEntry.setEndTime(audioEntry.getBaseMediaEndTime());
            captionEntry.setPlainTextCaption(transcription);
            // Set the HTML caption too
            captionEntry.setHtmlStyledCaption((foregroundString == null)
                                              ? "<html>" + transcription + "</html>"
                                              : "<html><font color =\"" +
                                               foregroundString + "\">" +
                                               transcription + "</font></html>"); 
            
            // Captions keep the order of their audio entries, and skipped entries leave no gap.
            captionTrack.addCaptionTrackEntry(captionEntry);
        }
     
        return captionTrack;
    }
}
