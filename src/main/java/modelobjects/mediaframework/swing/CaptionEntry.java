/*
 * Holds one caption row for the table: start and end times, speaker and caption as StyledText, a
 * comment flag and a list of SegmentEntry. One constructor builds it from a CaptionTrackEntry and
 * toCaptionTrackEntry builds a new one back, segments included. Setters mark the entry modified
 * only when the value really changes, comparing StyledText by identity. isModified also looks at
 * the segments, and resetModified clears both levels. Comment entries show blank times and have
 * their speaker cleared.
 */
package modelobjects.mediaframework.swing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.project.CaptionSegment;
import modelobjects.mediaframework.project.CaptionTrackEntry;

/**
 * Represents a single caption entry in this Java application.
 */
public class CaptionEntry {
    
    /** 
     * possible value to use for speaker field, if caption should look like a comment.
     */
    public static final String COMMENT_SPEAKER = "*comment*";
    
    /**
     * When true, both time strings show a single space and turning it on clears the speaker.
     */
    private boolean isComment;

    private double time;

    private StyledText speaker;

    private StyledText caption;
    
    /**
     * -1.0 means no end time; any negative value is shown as an empty string.
     */
    private double endTime;

    /**
     * Raw list of SegmentEntry; it may be null, and every method that loops over it checks for
     * that.
     */
    private ArrayList segments;  // of SegmentEntrys

    /**
     * Only this entry's own flag; segment changes are found by isModified asking each segment.
     */
    private boolean modified;
    
    //==================================================================
    
    /** Constructor to start making a caption from scratch. */
    public CaptionEntry(double time, StyledText speaker, String htmlSource) {
        // A new entry has no end time and no segments, and a null speaker becomes empty HTML, so
        // speaker is never null in toCaptionTrackEntry.
        this.time = time;
        endTime = -1.0;
        if (speaker == null) {
            speaker = new StyledText("<html></html>");
        }
        this.speaker = speaker;
        caption = new StyledText(htmlSource);
        isComment = false;
    }
    
    /**
     * Create a CaptionEntry to wrap a CaptionTrackEntry, using the same
     * HTML-formatted speaker and caption strings as the CaptionTrackEntry.
     */
    public CaptionEntry(CaptionTrackEntry captionTrackEntry) {
        this(  captionTrackEntry.getStartTime(),
               new StyledText(captionTrackEntry.getHtmlStyledSpeaker()),
               captionTrackEntry.getHtmlStyledCaption());
        // Fields are set directly rather than through setters, so a freshly wrapped entry does not
        // start out modified.
        this.endTime = captionTrackEntry.getEndTime();
        this.isComment = captionTrackEntry.getIsComment();
        // Make a SegmentEntry for each CaptionSegment.
        List modelSegs = captionTrackEntry.getCaptionSegments();
        // Each SegmentEntry gets this entry as its parent; a null or empty list leaves segments
        // null.
        if (modelSegs != null && modelSegs.size() > 0) {
            ArrayList segTableEntries = new ArrayList();
            Iterator modelSegIter = modelSegs.iterator();
            while (modelSegIter.hasNext()) {
                CaptionSegment modelSeg = (CaptionSegment) modelSegIter.next();
                segTableEntries.add(new SegmentEntry(this, modelSeg));
            }
            setSegments(segTableEntries);
        }
    }

    /**
     * Convert this to a CaptionTrackEntry.
     * Does NOT associate the CaptionEntry with the CaptionTrackEntry.
     */
    public CaptionTrackEntry toCaptionTrackEntry() {
        // The local variable has the same value as the caption field, read through the getter.
        StyledText caption = getCaption();
        CaptionTrackEntry result = new CaptionTrackEntry();
        result.setStartTime(time);
        result.setEndTime(endTime);
        result.setPlainTextSpeaker(speaker.asPlainText());
        result.setHtmlStyledSpeaker(speaker.asHtmlSource());
        result.setIsComment(isComment);
        result.setPlainTextCaption(caption.asPlainText());
        result.setHtmlStyledCaption(caption.asHtmlSource());
        if (segments != null && segments.size() > 0) {
            Iterator viewSegs = segments.iterator();
            while (viewSegs.hasNext()) {
                SegmentEntry viewSeg = (SegmentEntry) viewSegs.next();
                // Each segment is converted with the new track entry as its parent, keeping the
                // order of the list.
                result.addCaptionSegment(viewSeg.toCaptionSegment(result));
            }
        }
        return result;
    }
    
    // =========================================================

    public String getTimeString() {
        // The comment check comes first, so a comment shows " " even when it has a valid time, and
        // a negative time shows "".
        if (isComment) {
            return " ";
        }
        if (time < 0)
            return "";
        return FrameworkUtils.getTimeString(time);
    }
    public void setTimeString(String timeString) {
        // Goes through setTime, so a parsed change marks the entry modified and moves the first
        // segment as well.
        setTime(FrameworkUtils.parseTimeIndex(timeString));
    }

    public String getEndTimeString() {
        if (isComment) {
            return " ";
        }
        if (endTime < 0)
            return "";
        return FrameworkUtils.getTimeString(endTime);
    }
    // bean methods to set the fields
    public void setEndTimeString(String endTimeString) {
        setEndTime(FrameworkUtils.parseTimeIndex(endTimeString));
    }
    
    // =========================================================

    public double getTime() {
        return time;
    }
    public void setTime(double time) {
        // Exact double comparison, so an unchanged time touches neither the flag nor the segments.
        // Otherwise the first segment's start follows the entry, for example setting 12.5 also
        // sets segments[0] to start at 12.5.
        if (this.time == time)
            return;
        setModified(true);
        this.time = time;
        if (segments != null && segments.size() > 0) {
            SegmentEntry firstSeg = (SegmentEntry) segments.get(0);
            firstSeg.setStartTime(time);
        }
    }

    public double getEndTime() {
        return endTime;
    }
    public void setEndTime(double endTime) {
        // The end time is not passed on to any segment.
        if (this.endTime == endTime)
            return;
        setModified(true);
        this.endTime = endTime;
    }

    public StyledText getSpeaker() {
        return speaker;
    }
    public void setSpeaker(StyledText speaker) {
        // Identity comparison, so a new StyledText with the same content still marks the entry
        // modified.
        if (this.speaker == speaker)
            return;
        setModified(true);
        this.speaker = speaker;
    }

    public StyledText getCaption() {
        return caption;
    }
    public void setCaption(StyledText caption) {
        // Identity comparison: the same instance returned by the cell editor after an unedited
        // session leaves the flag alone.
        if (this.caption != caption) {
            setModified(true);
            this.caption = caption;
        }
    }
    
    // bean method to set the caption from the HTML source
    public void setCaptionSource(String htmlSource) {
        // A new StyledText is built every time, so this always marks the entry modified.
        setCaption(new StyledText(htmlSource));
    }

    public boolean getIsComment() {
        return isComment;
    }
    public void setIsComment(boolean isComment) {
        if (this.isComment == isComment) {
            return;
        }
        setModified(true);
        this.isComment = isComment;
        // Turning comment on replaces the speaker with empty HTML directly; turning it off keeps
        // that empty speaker.
        if (isComment) {
            speaker = new StyledText("<html></html>");
        }
    }

    // =========================================================

    public ArrayList getSegments() {
        return segments;
    }
    public void setSegments(ArrayList segments) {
        // The list is stored as given, and the modified flag is not touched.
        this.segments = segments;
    }

    /**
     * Returns true if this CaptionEntry or any of its SegmentEntries have been modified.
     */
    public boolean isModified() {
        // True if this entry's own flag is set or any segment reports itself modified; with no
        // segments only the own flag counts.
        if (modified)
            return true;
        if (segments != null) {
            int n = segments.size();
            for (int i = 0; i < n; i++) {
                if (((SegmentEntry) segments.get(i)).isModified()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * setModified(false) clears only this entry's flag; resetModified also clears the segments.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** Clears the modified flag of this entry and of all its segments. */
    public void resetModified() {
        this.modified = false;
        if (segments != null) {
            int n = segments.size();
            for (int i = 0; i < n; i++) {
                ((SegmentEntry) segments.get(i)).resetModified();
            }
        }
    }
    
    // =========================================================

    public String toString() {
        // Uses getTimeString, so a comment entry shows a blank time here too.
        return   "time=" + getTimeString() + ",\t" +
                 "speaker=" + getSpeaker() + ",\t" +
                 "caption=" + getCaption();
    }
    
    // =========================================================
}
