package modelobjects.mediaframework.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A track whose entries are CaptionTrackEntry objects. It also keeps an optional list of speaker
 * names.
 */
public class CaptionTrack extends ProjectTrack {
    
    /**
     * Identifies this ProjectTrack as a caption track
     */
    public final static String TRACK_TYPE = "Caption";

    /**
     * A list of speaker names for the current track.
     */
    private List speakers;

    /**
     * Constructs a new CaptionTrack.
     * @param trackName the name of this track.
     * @param locale the project's locale
     */
    public CaptionTrack(String trackName, Locale locale) {
        super("CaptionTrack", TRACK_TYPE, trackName, locale);
    }


    /**
     * Adds a CaptionTrackEntry to the end of the list.
     * @param entry the CaptionTrackEntry to add
     */
    public void addCaptionTrackEntry(CaptionTrackEntry entry) {
        addTrackEntry(entry);
    }

    
    /**
     * Adds a CaptionTrackEntry at a specific index in the list.
     * @param entry the CaptionTrackEntry to add
     * @param position the index where to insert the entry, where 0 represents
     * the beginning of the list. 
     */
    public void addCaptionTrackEntry(CaptionTrackEntry entry, int position) {
        addTrackEntry(entry, position);
    }

   
    /**
     * Gets the current list of speakers of this track, or null if none.
     */
    public List getSpeakers () { return speakers; }

    
    /**
     * Sets the current list of speakers of this track. 
     */
    public void setSpeakers (List speakers) { this.speakers = speakers; }
    
    /**
     * Adds a speaker to the current list of speakers of this track,
     * unless already present.
     */
    public void addSpeaker (String speaker) {
        // The list is created on first add. Until then getSpeakers returns null.
        if (speakers == null) speakers = new ArrayList();
        // Duplicate check uses equals with a linear scan, so each name appears once in the order
        // first added.
        if (!speakers.contains(speaker)) 
            speakers.add(speaker);
    }
}
