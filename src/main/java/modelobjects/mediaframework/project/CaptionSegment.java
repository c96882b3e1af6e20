package modelobjects.mediaframework.project;

import java.util.Map;

/**
 * Part of a CaptionTrackEntry, identified by character offsets into the parent's plain-text
 * caption.
 */
public class CaptionSegment extends CaptionInfo {

    /**
     * The reference to the parent caption
     */
    private CaptionTrackEntry captionTrackEntry;

    /**
     * The offset within captionTrackEntry's getPlainTextCaption()
     * string at which this segment begins.
     */
    private int startTextOffset;

    /**
     * The offset within the owning captionTrackEntry's getPlainTextCaption()
     * string where this segment ends.
     */
    private int endTextOffset;

    
    /**
     * Constructs a CaptionSegment within an owning CaptionTrackEntry.  The
     * CaptionSegment inherits its parent's startTime as well
     * as its parent's htmlText, indication of a comment caption, and speaker
     * information.
     * @param captionTrackEntry the parent caption of this segment
     */
    public CaptionSegment(CaptionTrackEntry captionTrackEntry) {
        // The parent must not be null; it is dereferenced at once.
        super("CaptionSegment");
        this.captionTrackEntry = captionTrackEntry;
    
        // copy the caption's startTime
        setStartTime(captionTrackEntry.getStartTime());
        // inherit the caption's comment status
        setIsComment(captionTrackEntry.getIsComment());
        // the plain text is defined by the offsets of the 
        // plain caption relative to the parent caption's plain text field
        setPlainTextCaption(null);
        // caption's htmlCaption
        setHtmlStyledCaption(captionTrackEntry.getHtmlStyledCaption());
        // caption's text speaker
        setPlainTextSpeaker(captionTrackEntry.getPlainTextSpeaker());
        // caption's HTML speaker
        setHtmlStyledSpeaker(captionTrackEntry.getHtmlStyledSpeaker());

    }

    /**
     * Start offset (inclusive) within the parent's plain text. It is 0 until set.
     */
    public int getStartTextOffset() {
        return startTextOffset;
    }

    /**
     * Set the offset within the owning captionTrackEntry's getPlainTextCaption()
     * string at which this CaptionSegment begins.
     */
    public void setStartTextOffset(int startTextOffset) {
        this.startTextOffset = startTextOffset;
    }

    /**
     * End offset (exclusive) within the parent's plain text. It is 0 until set.
     */
    public int getEndTextOffset() {
        return endTextOffset;
    }

    /**
     * Set the offset within the owning captionTrackEntry's getPlainTextCaption()
     * string at which this CaptionSegment ends.
     */
    public void setEndTextOffset(int endTextOffset) {
        this.endTextOffset = endTextOffset;
    }

    /**
     * Get the associated caption's plain text caption substring of this segment.
     */

    public String getPlainTextCaption() {
        // The text is read live from the parent, so the offsets must satisfy 0 <= start <= end <=
        // length, or substring throws. For example, "Hello world" with offsets 6 and 11 gives
        // "world". A new segment (0, 0) gives "".
        String fullCaption = captionTrackEntry.getPlainTextCaption();
        return fullCaption.substring(startTextOffset, endTextOffset);
    }

    /**
     * Returns the attributes of a CaptionSegment element corresponding to
     * this object.
     */
    public Map getAttributes() {
        // The offsets are written so the segment's text can be rebuilt from the parent caption.
        setAttribute("startTextOffset", new Integer(startTextOffset));
        setAttribute("endTextOffset", new Integer(endTextOffset));
        return super.getAttributes();
    }
}
