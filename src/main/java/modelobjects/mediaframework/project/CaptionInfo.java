package modelobjects.mediaframework.project;

import java.util.List;
import java.util.Map;

import modelobjects.mediaframework.FrameworkUtils;

/**
 * An annotated object that logically represents information contained in a caption.
 * The CaptionInfo object has an XML element name, start time, end time, speaker and plain
 * and html text caption strings.  The speaker, plain, and html text strings are not
 * guaranteed to be non-null in subclasses, but will initially be set to empty
 * strings if created as an instance of just CaptionInfo.
 */

public class CaptionInfo extends AnnotatedObject {

    /**
     * The time offset within the track that corresponds to the caption's start.
     * Negative if unset.
     */
    private double startTime = -1;

    /**
     * The optional end time offset within the track that corresponds to the
     * caption's end.  If <code> -1 </code> then no end time is set.
     */
    private double endTime = -1;
    
    /**
     * Caption speaker - text form. Used for searching
     * and should <em>not</em> contain styling information.
     */
    private String plainTextSpeaker;

    /**
     * Caption speaker - HTML form.
     */
    private String htmlStyledSpeaker;

    /**
     * Indicates whether this caption is to be inserted as an annotation 
     * or a normal caption.
     */
    private boolean isComment = false;

    /**
     * Caption text - text form. Used for searching
     * and should <em>not</em> contain styling information.
     */
    private String plainTextCaption;

    /**
     * Caption text - HTML form.
     */
    private String htmlStyledCaption;
    
    
    /**
     * Constructs a CaptionInfo element.
     * @param elementName the XML element name
     */
    public CaptionInfo(String elementName) {
        // Text fields start as "" and HTML fields as "<html></html>". The times start at -1
        // (unset).
        super(elementName);
        // Sanity
        plainTextSpeaker = "";
        htmlStyledSpeaker = "<html></html>";
        plainTextCaption = "";
        htmlStyledCaption = "<html></html>";
    }

    /**
     * Gets this speaker's plain text form. The plain-text speaker can be
     * used for searching.
     */
    public String getPlainTextSpeaker() {
        return plainTextSpeaker;
    }

    /**
     * Sets speaker's plain text form. The plain-text speaker can be
     * used for searching.
     * @param plainTextSpeaker the plain text form of the speaker.
     * (May be "", but must not contain style information.)
     */
    public void setPlainTextSpeaker(String plainTextSpeaker) {
        this.plainTextSpeaker = plainTextSpeaker;
    }

    /**
     * Gets the HTML version of this speaker (if any).
     *
     * @return the HTML equivalent of this speaker (contained
     * in an <html> element), or <html></html> if none is set
     */
    public String getHtmlStyledSpeaker() {
        return htmlStyledSpeaker;
    }

    /**
     * Sets the HTML version of this speaker.
     *
     * @param htmlStyledSpeaker an HTML form of this speaker
     * (must be contained in an <html> element).
     */
    public void setHtmlStyledSpeaker(String htmlStyledSpeaker) {
        this.htmlStyledSpeaker = htmlStyledSpeaker;
    }

    /**
     * Gets the time offset within the track that corresponds to the caption's start.
     * @return the time offset within the track that corresponds to the
     * caption's start, or a negative value if unset.
     */
    public double getStartTime() {
        return startTime;
    }

    /**
     * Sets the start time of the caption.
     * @param startTime a time offset within the track.
     */
    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    /**
     * Gets the time offset within the track that corresponds to the caption's end.
     * @return end time offset within the track that corresponds to the
     * caption's end. 
     */
    public double getEndTime() {
        return endTime;
    }

    /**
     * Sets the end time of the caption.
     * @param endTime a time offset within the track. 
     */
    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }
    
    /**
     * Un-sets the start time of the caption.
     */
    public void unsetStartTime() {
        startTime = -1;
    }

    /**
     * Un-sets the end time of the caption.
     */
    public void unsetEndTime() {
        endTime = -1;
    }
    
    /**
     * Get whether this Caption is a comment
     *
     * @return boolean representing whether the caption is a comment (false is the
     * default).
     */
    public boolean getIsComment() {
        return isComment;
    }

    /**
     * Set whether this Caption is a comment
     * @param isComment a boolean representing whether the caption is a comment
     * (false is default).
     */
    public void setIsComment(boolean isComment) {
        this.isComment = isComment;
    }

    /**
     * Gets this caption's plain text form. The plain-text caption string can be
     * used for searching.
     */
    public String getPlainTextCaption() {
        return plainTextCaption;
    }

    /**
     * Sets this caption's plain text form. The plain-text caption string can be
     * used for searching.
     * @param plainTextCaption the plain text form of the caption.
     * (May be "", but must not contain style information.)
     */
    public void setPlainTextCaption(String plainTextCaption) {
        this.plainTextCaption = plainTextCaption;
    }

    /**
     * Gets the HTML version of this caption (if any).
     *
     * @return the HTML equivalent of this caption's text (contained
     * in an <html> element), or <html></html> if none is set
     */
    public String getHtmlStyledCaption() {
        return htmlStyledCaption;
    }


    /**
     * Sets the HTML version of this caption.
     *
     * @param htmlStyledCaption an HTML form of this caption
     * (must be contained in an <html> element).
     */
    public void setHtmlStyledCaption(String htmlStyledCaption) {
        this.htmlStyledCaption = htmlStyledCaption;
    }

    /**
     * Returns the attributes of the element corresponding
     * to this object.
     */
    public Map getAttributes() {
        // A time is written only when it is non-negative, so an unset start or end time produces
        // no attribute.
        if (startTime >= 0)        // might be unset...
            setAttribute("startTime",
                         FrameworkUtils.getHighPrecisionTimeString(startTime));
        if (endTime >= 0)        // might be unset...
            setAttribute("endTime",
                         FrameworkUtils.getHighPrecisionTimeString(endTime));
        // The speaker attribute is always written, even when it is empty.
        setAttribute("speaker", plainTextSpeaker);
        // The flag is boxed because attribute values are passed as objects.
        setAttribute("isComment", new Boolean(isComment));
        
        return super.getAttributes();
    }
    
     /**
      * Returns the children of the CaptionInfo element.  Besides the inherited
      * children, these are the plain-text and html-styled caption and the
      * plain-text and html-styled speaker.
      */
    public List getChildren() {
        List children = super.getChildren();
        // Values are read through the getters so that subclasses can supply their own.
        // CaptionSegment derives its plain text from its parent here.
        String plainTextCaption = getPlainTextCaption();
        String htmlStyledCaption = getHtmlStyledCaption();
        String htmlStyledSpeaker = getHtmlStyledSpeaker();

        // This checks the field itself, not a local, so a null speaker is replaced in the object,
        // not just in the output.
        if (plainTextSpeaker == null)
            plainTextSpeaker = "";
        if (plainTextCaption == null)
            plainTextCaption = "";
        if (htmlStyledCaption == null)
            htmlStyledCaption = "<html></html>";
        if (htmlStyledSpeaker == null)
            htmlStyledSpeaker = "<html></html>";

        // Children follow the inherited ones in this order: PlainTextCaption, HtmlStyledCaption,
        // PlainTextSpeaker, HtmlStyledSpeaker. Only the HTML ones pass true.
        XmlWritable plainTextChild = XmlWritable.makePCDataElement("PlainTextCaption",
                                                                   plainTextCaption, false);
        children.add(plainTextChild);
        XmlWritable htmlStyledChild = XmlWritable.makePCDataElement("HtmlStyledCaption",
                                                                    htmlStyledCaption, true);
        children.add(htmlStyledChild);

        plainTextChild = XmlWritable.makePCDataElement("PlainTextSpeaker",
                                                       plainTextSpeaker, false);
        children.add(plainTextChild);
        htmlStyledChild = XmlWritable.makePCDataElement("HtmlStyledSpeaker",
                                                        htmlStyledSpeaker, true);
        children.add(htmlStyledChild);

        return children;
    }
}
