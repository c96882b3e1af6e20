package modelobjects.mediaframework.project;

import java.util.ArrayList;
import java.util.List;

/**
 * A CaptionInfo object specific to a caption. The CaptionTrackEntry contains optional
 * CaptionSegments which define each part of the caption text.
 */
public class CaptionTrackEntry extends CaptionInfo {
    
    /**
     * The optional list of CaptionSegments that define each part of the
     * caption.
     */
    private List captionSegments;

    
    
    /**
     * Constructs an empty CaptionTrackEntry. The start time is
     * initially unset and the text fields are empty.
     */
    public CaptionTrackEntry() {
        // Written as a "Caption" element. The segment list stays null until a segment is added or
        // set.
        super("Caption");
    }
    
    /**
     * Returns the live list, or null if no segment was ever added or set.
     */
    public List getCaptionSegments() {
        return captionSegments;
    }
    
    /**
     * Stores the given list itself; null removes all segments.
     */
    public void setCaptionSegments(List captionSegments) {
        this.captionSegments = captionSegments;
    }
    
    /**
     * Adds a new CaptionSegment at the end of the list, creating the
     * list if needed.
     *
     * @param captionSegment the new segment.
     */
    public void addCaptionSegment(CaptionSegment captionSegment) {
        // The list is created lazily, so getCaptionSegments may return null.
        if (captionSegments == null)
            captionSegments = new ArrayList();
        captionSegments.add(captionSegment);
    }
    
    
    /**
     * Removes a CaptionSegment from the list, if there is one.
     *
     * @param captionSegment the segment to remove.
     */
    public void removeCaptionSegment(CaptionSegment captionSegment) {
        // Removes the first element equal to the given segment; nothing happens if there is no
        // list.
        if (captionSegments != null)
            captionSegments.remove(captionSegment);
    }

    /**
     * Returns the children of this caption element. These children include
     * the caption's segments.
     */
    public List getChildren() {
        // Segments are written after the caption and speaker children, in list order.
        List children = super.getChildren();  
        
        // Add the caption segment elements
        if (captionSegments != null)
            children.addAll(captionSegments);
        
        return children;
    }
}
