/*
 * Tracks one caption line's slice of a caption as offsets into the full caption text. Both the
 * full caption and the slice are held either as HTML text or as editable StyledDocuments.
 * Documents are built lazily from the HTML, and the HTML is rebuilt lazily from the documents.
 * activate() builds both documents, and deactivate() writes them back to HTML and drops them. The
 * editing methods change the documents and shift the offsets, while split and joinToEnd rebuild
 * the full documents of two segments.
 */
package modelobjects.mediaframework.swing;

import java.awt.GridLayout;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.project.CaptionSegment;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.util.TagLanguageParser;

/**
 * Represents that portion of the caption that appears in the same caption line 
 * as specified by the startTime.  Thus it is either an entire CaptionEntry,
 * or a portion thereof.
 *
 * Note that internally, startTime and endTime are both represented as double.
 *
 * Two StyledDocument members track the changes made to a caption.  One tracks
 * the entire Caption, and the other tracks only the portion that appears in
 * the subject caption line, optionally with leading and trailing white space
 * trimmed.
 **/

public class SegmentEntry {

    // parent CaptionEntry
    private CaptionEntry captionEntry;

    // times are stored as seconds, in double format.
    private double startTime;      // start time of this caption segment
    private double endTime;        // end time of this caption segment

    /**
     * segmentStart and segmentEnd are a half-open range [start, end) in the full caption text; the
     * constructor builds it from a start and a length.
     */
    private int segmentStart;
    private int segmentEnd;
    /**
     * The same range after extractSegment trims surrounding whitespace; split takes its position
     * relative to displayStart.
     */
    private int displayStart;
    private int displayEnd;
    /**
     * When true, extractSegment strips leading and trailing whitespace. The editing methods turn
     * it off and rebuild the documents, so that segment-document offsets equal full offsets minus
     * segmentStart.
     */
    private boolean trimWhitespace;

    /**
     * A null document means the HTML field holds the current content; the getters rebuild the
     * document on demand.
     */
    private StyledDocument fullCaptionDocument;
    private StyledDocument captionSegmentDocument;
    /**
     * A null HTML value means it is stale and must be regenerated from the matching document by
     * getFullCaption or getCaptionSegment.
     */
    private StyledText fullCaptionHtmlSource;
    private StyledText captionSegmentHtmlSource;
    /**
     * In the shown code, only setEndTime sets this to true, and only when the value actually
     * changes.
     */
    private transient boolean modified;
    // The project's default caption styles, under the caption's own; set by the segment panel.
    private AttributeSet defaultStyles;

    /**
     * No document is built here; the first getFullCaptionDocument call parses the HTML. An endTime
     * of -1 means unset, and getEndTimeString shows it as an empty string. Example: segmentStart
     * 22 with length 13 gives segmentEnd 35.
     */
    public SegmentEntry(CaptionEntry captionEntry, double startTime, String fullCaptionHtmlSource, int segmentStart, int length) {
	this.captionEntry = captionEntry;
	this.startTime = startTime;
	this.endTime = -1;
	this.segmentStart = segmentStart;
	this.segmentEnd = segmentStart + length;
	this.displayStart = segmentStart;
	this.displayEnd = segmentEnd;
	this.trimWhitespace = true;
	this.fullCaptionHtmlSource = new StyledText(fullCaptionHtmlSource);
    }

    /**
     * setEndTime runs after the default of -1 is in place, so any real end time from the model
     * also marks the entry modified.
     */
    public SegmentEntry(CaptionEntry captionEntry, CaptionSegment modelSeg) {
	this(captionEntry, modelSeg.getStartTime(), modelSeg.getHtmlStyledCaption(), modelSeg.getStartTextOffset(), modelSeg.getEndTextOffset() - modelSeg.getStartTextOffset());
	setEndTime(modelSeg.getEndTime());
    }


    /**
     * getFullCaption serializes the current full document if its HTML cache is null; the speaker
     * comes from the parent entry.
     */
    public CaptionSegment toCaptionSegment(CaptionTrackEntry captionTrackEntry) {
	CaptionSegment result = new CaptionSegment(captionTrackEntry);
	StyledText fullCaption = getFullCaption();
	StyledText speaker = getSpeaker();
	result.setStartTime(startTime);
	result.setEndTime(endTime);
	result.setPlainTextSpeaker(speaker.asPlainText());
	result.setHtmlStyledSpeaker(speaker.asHtmlSource());
	result.setIsComment(captionTrackEntry.getIsComment());
	result.setPlainTextCaption(fullCaption.asPlainText());
	result.setHtmlStyledCaption(fullCaption.asHtmlSource());
	result.setStartTextOffset(getSegmentStart());
	result.setEndTextOffset(getSegmentEnd());
	return result;
    }

    /***********************************************************************
     * split() splits this segment into two new segments, and:
     *
     * returns the second segment;
     * restructures the caption element accordingly;
     * modifies the two output SegmentEntry objects (one in place, and one returned)
     **/
    public synchronized SegmentEntry split(int pos) {
	// pos counts within the trimmed display text and must fall strictly inside it.
	if (pos <= 0 || pos >= (getDisplayLength()))
	    throw new IllegalArgumentException("Cannot split at " + pos);

	String fullHtml = getFullCaption().asHtmlSource();
	// Converts pos to an offset from segmentStart by adding the trimmed leading whitespace.
	// Example: segmentStart 10, displayStart 12, pos 3 becomes 5, so the split falls at full
	// offset 15.
	pos += (displayStart - segmentStart);

	// Text outside each new range is taken from the parent caption's document; text inside it
	// comes from this segment's edited document.
	StyledDocument captionSource = captionEntry.getCaption().asStyledDocument();
	StyledDocument segmentSource = getFullCaptionDocument();

	int length = captionSource.getLength();

	// Both temporaries parse the same HTML with trimming on, so their activate() computes the
	// display ranges used below; their start time is -1.
	SegmentEntry frag1 = new SegmentEntry(captionEntry, -1, fullHtml, segmentStart, pos);
	SegmentEntry frag2 = new SegmentEntry(captionEntry, -1, fullHtml, segmentStart + pos,
	    segmentEnd - (segmentStart + pos));
	frag1.defaultStyles = frag2.defaultStyles = defaultStyles;
	frag1.activate();
	frag2.activate();
	// Each part is built as: parent text before the fragment's display range, then this segment's
	// text inside it, then parent text after it.
	StyledDocument part1 = new DefaultStyledDocument();
	if (0 < frag1.displayStart)
	    SegmentEntry.copyRange(captionSource, 0, frag1.displayStart, part1);
	if (frag1.displayStart < frag1.displayEnd)
	    SegmentEntry.copyRange(segmentSource, frag1.displayStart, frag1.displayEnd, part1);
	if (frag1.displayEnd < length)
	    SegmentEntry.copyRange(captionSource, frag1.displayEnd, length, part1);
	StyledDocument part2 = new DefaultStyledDocument();
	if (0 < frag2.displayStart)
	    SegmentEntry.copyRange(captionSource, 0, frag2.displayStart, part2);
	if (frag2.displayStart < frag2.displayEnd)
	    SegmentEntry.copyRange(segmentSource, frag2.displayStart, frag2.displayEnd, part2);
	if (frag2.displayEnd < length)
	    SegmentEntry.copyRange(captionSource, frag2.displayEnd, length, part2);

	// copyRange carries only character attributes, so the parent's first-paragraph attributes,
	// such as alignment, are laid over each whole part.
	Element para = captionSource.getParagraphElement(0);
	int len1 = part1.getLength();
	part1.setParagraphAttributes(0, len1, para.getAttributes(), false);
	int len2 = part2.getLength();
	part2.setParagraphAttributes(0, len2, para.getAttributes(), false);

	// This object keeps the first half. Nulling the caches and the segment document makes
	// activate() extract a new segment document from part1. frag2 is returned with start time -1.
	segmentEnd = segmentStart + pos;
	displayEnd = displayStart + pos;
	fullCaptionDocument = part1;
	captionSegmentDocument = null;
	captionSegmentHtmlSource = null;
	fullCaptionHtmlSource = null;
	frag2.fullCaptionDocument = part2;
	frag2.captionSegmentDocument = null;
	frag2.captionSegmentHtmlSource = null;
	frag2.fullCaptionHtmlSource = null;
	activate();
	frag2.activate();
	return frag2;
    }

    /**
     * Copies [start, end) one character run at a time, appending each run to dest with that run's
     * attributes. Example: runs [0,5) and [5,12), copying 3 to 9, inserts 3..5 and then 5..9. At
     * start 9 the run is empty, so the loop stops. A BadLocationException is logged and the copy
     * continues.
     */
    static void copyRange(StyledDocument src, int start, int end, StyledDocument dest) {
	int to;
	while (start <= end) {
	    Element elem = src.getCharacterElement(start);
	    int from = Math.max(start, elem.getStartOffset());
	    to = Math.min(end, elem.getEndOffset());
	    if (from >= to)
		break;
	    try {
		String text = src.getText(from, to-from);
		dest.insertString(dest.getLength(), text, elem.getAttributes());
	    } catch (BadLocationException badLoc) {
		System.err.println("error in copyRange: " + badLoc);
	    }
	    start = to;
	}
    }
	
	

    /**
     * merge this segment with a succeeding segment, retaining the beginning start time
     * and speaker of this segment.  Throws an IllegalStateException if segments are not
     * adjacent.
     **/
    public synchronized void joinToEnd(SegmentEntry segment2)  {
	// Requires this.segmentEnd to equal segment2's segmentStart. This segment's start time and
	// speaker are kept.
	int segmentStart2 = segment2.getSegmentStart();
	int segmentEnd2 = segment2.getSegmentEnd();

	if (this.segmentEnd != segmentStart2)
	    throw new IllegalStateException("Cannot join non-adjacent segments");

	try {
	    StyledDocument part2 = segment2.getFullCaptionDocument();
	    // Untrimmed text 0..segmentEnd of this caption is followed by segment2's caption text from
	    // the same offset onward. These extractSegment calls overwrite this object's display
	    // range.
	    StyledDocument part1 = extractSegment(getFullCaptionDocument(), 0, this.segmentEnd, false);
	    part2 = extractSegment(part2, this.segmentEnd, part2.getLength(), false);
	    int offset = 0;
	    int part2Length = part2.getLength();
	    // Appends part2 to part1 run by run, keeping each run's character attributes.
	    while (offset < part2Length) {
		Element elem = part2.getCharacterElement(offset);
		int elemStart = elem.getStartOffset();
		int elemEnd = elem.getEndOffset();
		offset = elemEnd;
		String text = part2.getText(elemStart, elemEnd - elemStart);
		part1.insertString(part1.getLength(), text, elem.getAttributes());
	    }  
	    this.fullCaptionDocument = part1;
	}  catch (BadLocationException badLoc) {
	    System.err.println(badLoc);
	}
	this.segmentEnd = segmentEnd2;
	this.captionSegmentDocument = null;
	this.captionSegmentHtmlSource = null;
	this.fullCaptionHtmlSource = null;
	// Rebuilds the segment document for the joined range, which also resets displayStart and
	// displayEnd that the extractSegment calls above overwrote.
	getCaptionSegmentDocument();
    }

    /**
     * inserts given text at the offset the appropriate number of characters into
     * the current caption.  Offsets of this and subsequent segments are adjusted
     **/
    public synchronized void insertText(int offset, String text, AttributeSet attrs, boolean isLastSegment) {
	// Writes the trimmed documents back to HTML and rebuilds them untrimmed, so the segment
	// document lines up with offset - segmentStart.
	if (trimWhitespace) {
	    trimWhitespace = false;
	    deactivate();
	    activate();
	}
	try {
	    StyledDocument fullDoc = getFullCaptionDocument();
	    fullDoc.getLength();
	    // An insert before the segment shifts it. Example: segment 10..20 with "ab" inserted at 5
	    // becomes 12..22. An insert inside it, or anywhere when isLastSegment is true, grows it. A
	    // later insert changes only the full document.
	    if (offset < segmentStart) {
		segmentEnd += text.length();
		segmentStart += text.length();
	    } else if (offset < segmentEnd || isLastSegment) {
		StyledDocument captionDoc = getCaptionSegmentDocument();
		captionDoc.insertString(offset - segmentStart, text, attrs);
		segmentEnd += text.length();
	    }
	    fullDoc.insertString(offset, text, attrs);
	} catch (BadLocationException badLoc) {
	    badLoc.printStackTrace();
	}
    }

    /**
     * delete specified text from the current caption.  Offsets of this and subsequent
     * segments are adjusted
     **/
    public synchronized void deleteText(int offset, int length) {
	// Like insertText, switches to untrimmed documents before touching offsets.
	if (trimWhitespace) {
	    trimWhitespace = false;
	    deactivate();
	    activate();
	}
	try {
	    StyledDocument captionDoc = getCaptionSegmentDocument();
	    StyledDocument fullDoc = getFullCaptionDocument();
	    fullDoc.remove(offset, length);
	    // The deleted range is [offset, offset+length). A range ending exactly at segmentStart is
	    // not caught here; it reaches the left-side case with fragLen 0.
	    if (offset + length < segmentStart) {
		this.segmentStart -= length;
		this.segmentEnd -= length;
	    } else if (offset < segmentEnd) {
		// full containment case
		if (offset <= segmentStart && offset + length >= segmentEnd) {
		    captionDoc.remove(0, segmentEnd - segmentStart);
		    segmentStart = offset;
		    segmentEnd = offset;
		// inner case
		} else if (offset >= segmentStart && offset + length <= segmentEnd) {
		    captionDoc.remove(offset - segmentStart, length);
		    segmentEnd -= length;
		// left side case
		} else if (offset < segmentStart && offset + length <= segmentEnd) {
		    int fragLen = offset + length - segmentStart;
		    captionDoc.remove(0, fragLen);
		    segmentStart = offset;
		    segmentEnd -= length;
		// right side case
		} else if (offset < segmentEnd && offset + length > segmentEnd) {
		    captionDoc.remove(offset - segmentStart, segmentEnd - offset);
		    segmentEnd = offset;
		} else
		    System.out.println("This appears to be an unhandled case of delete!");
	    }
	} catch (BadLocationException badLoc) {
	    badLoc.printStackTrace();
	}
    }
    
    /** 
     * change the formatting of the caption segment
     **/
    public synchronized void applyStyleChanges(int offset, int length, AttributeSet attrs) {
	// Offsets are full-caption offsets. Passing false merges attrs into the existing character
	// attributes instead of replacing them.
	if (trimWhitespace) {
	    trimWhitespace = false;
	    deactivate();
	    activate();
	}
	StyledDocument fullDoc = getFullCaptionDocument();

	fullDoc.setCharacterAttributes(offset, length, attrs, false);
    }

    /**
     * set/change the alignment of the caption segment
     **/
    public synchronized void applyAlignmentChanges(AttributeSet attrs) {
	// Merges the paragraph attributes over the whole full document, without the untrimmed rebuild
	// the other edits perform.
	StyledDocument doc = getFullCaptionDocument();
	doc.setParagraphAttributes(0, doc.getLength(), attrs, false);
    }


    /**
     * Always rebuilds the documents untrimmed first. The alignment is a StyleConstants alignment
     * value, merged over the whole full document.
     */
    public synchronized void setParagraphAlignment(int alignment) {
	trimWhitespace = false;
	deactivate();
	activate();
	SimpleAttributeSet attrs = new SimpleAttributeSet();
	StyleConstants.setAlignment(attrs, alignment);
	int len = getFullCaptionDocument().getLength();
	getFullCaptionDocument().setParagraphAttributes(0, len, attrs, false);
    }


    /**
     * Takes effect on the next parse of HTML into a document; an already-built document keeps its
     * styles.
     */
    void setDefaultStyles(AttributeSet defaultStyles) {
	this.defaultStyles = defaultStyles;
    }

    /**
     * The full document must exist first, because the segment document, and with it the display
     * range, is extracted from it.
     */
    synchronized void activate() {
	getFullCaptionDocument();
	getCaptionSegmentDocument();
    }

    /**
     * If no document exists, the HTML is left as is. Otherwise the caches are cleared so that
     * serialization captures edits, and then the documents are dropped.
     */
    synchronized void deactivate() {
	if (fullCaptionDocument == null)
	    return;
	fullCaptionHtmlSource = null;
	captionSegmentHtmlSource = null;
	getFullCaption();
	getCaptionSegment();
	fullCaptionDocument = null;
	captionSegmentDocument = null;
    }


    // Convert times between captiontrackentry-relative and caption-relative
    // (negative times are left unchanged)

    double relativeStartTime(double time) {
	// A negative time, for either the argument or the caption's time, counts as unset and passes
	// through unchanged. Example: caption time 10.0 and time 12.5 give 2.5.
	if (time < 0 || captionEntry.getTime() < 0)
	    return time;
	return time - captionEntry.getTime();
    }

    double absoluteStartTime(double time) {
	if (time < 0 || captionEntry.getTime() < 0)
	    return time;
	return time + captionEntry.getTime();
    }


    // startTime-related methods

    public String getStartTimeString() {
	if (startTime < 0)
	    return "";
	return FrameworkUtils.getTimeString(startTime);
    }

    public void setStartTimeString(String timeString) {
	setStartTime(FrameworkUtils.parseTimeIndex(timeString));
    }


    public double getStartTime() {
	return startTime;
    }

    /**
     * The parent entry's time follows the start time of its first segment. Unlike setEndTime, this
     * does not mark the entry modified.
     */
    public void setStartTime(double startTime) {
	if (this.startTime == startTime)
	    return;
	this.startTime = startTime;
	if ((captionEntry.getSegments()).get(0) == this)
	    captionEntry.setTime(startTime);
    }
    
    // endTime-related methods

    public String getEndTimeString() {
	if (endTime < 0)
	    return "";
	return FrameworkUtils.getTimeString(endTime);
    }

    public void setEndTimeString(String endTimeString) {
	setEndTime(FrameworkUtils.parseTimeIndex(endTimeString));
    }


    public double getEndTime() {
	return endTime;
    }

    /**
     * Marks the entry modified only when the value actually changes.
     */
    public void setEndTime(double endTime) {
	if (this.endTime == endTime)
	    return;
	this.setModified(true);
	this.endTime = endTime;
    }

    // speaker-related methods

    public StyledText getSpeaker() {
	return captionEntry.getSpeaker();
    }

    // Caption-related methods

    public int getSegmentStart() {
	return segmentStart;
    }

    /**
     * Sets the offset only; the documents and the display range are not touched.
     */
    public void setSegmentStart(int segmentStart) {
	this.segmentStart = segmentStart;
    }

    public int getSegmentEnd() {
	return segmentEnd;
    }

    public void setSegmentEnd(int segmentEnd) {
	this.segmentEnd = segmentEnd;
    }

    public int getSegmentLength() {
	return segmentEnd - segmentStart;
    }


    public int getDisplayStart() {
	return displayStart;
    }

    public int getDisplayEnd() {
	return displayEnd;
    }

    /**
     * The trimmed length, which bounds split's pos.
     */
    public int getDisplayLength() {
	return displayEnd - displayStart;
    }

    // Convert Document to StyledText 
    public synchronized StyledText getFullCaption() {
	// Serializes the full document through CaptionHtmlWriter only when the cache is empty. If
	// writing fails, whatever was already written is cached.
	if (fullCaptionHtmlSource == null) {
	    StringWriter collector = new StringWriter();
	    StyledDocument doc = fullCaptionDocument;
	    try {
		CaptionHtmlWriter writer = new CaptionHtmlWriter(collector, doc);
		writer.write();
	    } catch (BadLocationException badLoc) {
		badLoc.printStackTrace();
	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    }
	    fullCaptionHtmlSource = new StyledText(collector.toString());
	}
	return fullCaptionHtmlSource;
    }

    // Convert Document to StyledText 
    public synchronized StyledText getCaptionSegment() {
	// Same as getFullCaption, but serializes the segment document.
	if (captionSegmentHtmlSource == null) {
	    StringWriter collector = new StringWriter();
	    StyledDocument doc = captionSegmentDocument;
	    try {
		CaptionHtmlWriter writer = new CaptionHtmlWriter(collector, doc);
		writer.write();
	    } catch (BadLocationException badLoc) {
		badLoc.printStackTrace();
	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    }
	    captionSegmentHtmlSource = new StyledText(collector.toString());
	}
	return captionSegmentHtmlSource;
    }
	    
    /**
     * Drops the documents without writing them back, so the next access reparses the cached HTML
     * and document-only edits are lost.
     */
    synchronized void cancelEdits() {
	fullCaptionDocument = null;
	captionSegmentDocument = null;
    }


    boolean getTrimWhitespace() {
	return trimWhitespace;
    }

    void setTrimWhitespace(boolean val) {
	trimWhitespace = val;
    }


    /**
     * Parses the HTML cache, with defaultStyles beneath the caption's own styles when they are
     * set. If parsing fails, the field stays null and null is returned.
     */
    public synchronized StyledDocument getFullCaptionDocument() {
	if (fullCaptionDocument == null) {
	    String fullCaption = fullCaptionHtmlSource.asHtmlSource();
	    try {
		fullCaptionDocument = defaultStyles == null
		    ? StyledText.getHtmlTranslator().translateHtml(fullCaption)
		    : StyledText.getHtmlTranslator().translateHtml(fullCaption, defaultStyles);
	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    } catch (TagLanguageParser.TagFormatException tfe) {
		tfe.printStackTrace();
	    }
	}
	return fullCaptionDocument;
    }

    public synchronized StyledDocument getCaptionSegmentDocument() {

	// Extracting also recomputes displayStart and displayEnd for the current trim setting.
	if (captionSegmentDocument == null) {
	    captionSegmentDocument = extractSegment(
		    getFullCaptionDocument(), segmentStart, segmentEnd, trimWhitespace);
	}
	return captionSegmentDocument;
    }
    public void setCaptionSegmentDocument(StyledDocument doc) {
	// do nothing
    }


    public boolean isModified() {
	return modified;
    }

    public void setModified(boolean modified) {
	this.modified = modified;
    }

    public void resetModified() {
	this.modified = false;
    }

    /**
     * May serialize the segment document as a side effect of building the string.
     */
    public String toString() {
	return "startTime=" + getStartTimeString() + ",\tspeaker=" + 
	    getSpeaker() + ",\tcaption=" + (getCaptionSegment()).
	    asHtmlSource();
    }

    // Pull out an equiv of the desired portion of the full caption seg.
    StyledDocument extractSegment(StyledDocument fullDoc, int start, int end, boolean trimWhitespace)  {
	// Sets this object's displayStart and displayEnd whatever document is passed. Elements are
	// walked depth-first; non-content elements count as zero-length and add no text.
	DefaultStyledDocument segment = new DefaultStyledDocument();
	displayStart = start;
	displayEnd = end;

	try {
	    int docLen = fullDoc.getLength();
	    int offset = 0; 
	    ElementIterator elemIter = new ElementIterator(fullDoc);
	    while (offset < end) {
		Element elem = elemIter.next();
		if (elem == null)
		    break;
		String elemName = elem.getName();
		boolean isContent = elemName.equals("content");
		int elemStart = elem.getStartOffset();
		int elemEnd = isContent ? elem.getEndOffset() : elemStart;
		offset = elemEnd;
		// Example: with range 22..35, a run 20..30 contributes its characters 22..30, and a run
		// 30..40 contributes its characters 30..35.
		if (elemEnd < start)
		    continue;
		// A DefaultStyledDocument ends with an implicit newline at docLen, and any element
		// starting there is excluded.
		if (elemStart >= docLen)
		    break;
		String text = isContent ?
		    fullDoc.getText(elemStart, elemEnd - elemStart) : "";
		AttributeSet attrs = elem.getAttributes();
		if (elemStart >= start && elemEnd <= end) 
		    segment.insertString(segment.getLength(), text, attrs);
		else if (elemStart < start && elemEnd > end) {
		    String substring = text.substring(start - elemStart, end - elemStart);
		    segment.insertString(segment.getLength(), substring, attrs);
		}
		else if (elemStart < start) {
		    String substring = text.substring(start - elemStart);
		    segment.insertString(segment.getLength(), substring, attrs);
		}
		else if (elemEnd > end) {
		    String substring = text.substring(0, end - elemStart);
		    segment.insertString(segment.getLength(), substring, attrs);
		}
		else
		    System.err.println("I messed up!");
	    }
	    // Example: "  hi " trims to "hi". trimStart is 2, so displayStart moves up 2 and 2
	    // characters are removed; then 1 trailing character is removed and displayEnd moves down
	    // 1. Text that is all whitespace trims to nothing.
	    if (trimWhitespace) {
		String segmentText = segment.getText(0, segment.getLength());
		String trimmed = segmentText.trim();
		int trimStart = segmentText.indexOf(trimmed);
		if (trimStart > 0) {
		    this.displayStart += trimStart;
		    segment.remove(0, trimStart);
		}
		int trimEnd = trimmed.length(); 
		if (trimEnd < segment.getLength()) {
		    int whiteLen = segment.getLength() - trimEnd;
		    this.displayEnd -= whiteLen;
		    segment.remove(trimEnd, whiteLen);
		}
	    }
	} catch (BadLocationException badLoc) {
	    badLoc.printStackTrace();
	} catch (RuntimeException e) {
	    e.printStackTrace();
	}
	int len = segment.getLength();
	// Copies the full document's first-paragraph attributes, such as alignment, over the whole
	// extracted segment.
	Element para = fullDoc.getParagraphElement(0);
	segment.setParagraphAttributes(0, len, para.getAttributes(), false);
	
	return segment;
    }

    public static void main(String[] args) {
	JFrame window = new JFrame("SegmentEntry Test");
	window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

	JTextPane fullCaptionPane = new JTextPane();
	JTextPane captionSegmentPane = new JTextPane();

	String htmlSource =
	    "<html><body>This is supposed to be<br>" +
	    "<font color='#0000ff'>highlighted text with <i><b>some</b> italics! </i></font><br>" +
	    "And this part makes it <b>longer.</b></body></html>";
	// A null parent entry works here because the methods called below never touch captionEntry.
	// Offsets 22 and 13 select characters 22..35 of the parsed text.
	SegmentEntry segmentEntry = new SegmentEntry(null, -1, htmlSource, 22, 13);

	fullCaptionPane.setDocument(segmentEntry.getFullCaptionDocument());
	captionSegmentPane.setDocument(segmentEntry.getCaptionSegmentDocument());

	window.setBounds(100, 100, 400, 200);
	window.getContentPane().setLayout(new GridLayout(2, 1, 4, 4));
	window.getContentPane().add(fullCaptionPane);
	window.getContentPane().add(captionSegmentPane);
	window.setVisible(true);
    }
}
