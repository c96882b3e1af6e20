package modelobjects.mediaframework.project;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import modelobjects.mediaframework.swing.FontInfo;

import org.xml.sax.SAXException;

/**
 *  This class represents all of the media-related information for captioning a
 *  media file.  It knows the base media file that is being captioned, in addition
 *  to the media elements that will be added to it.  There can be different media
 *  elements for different locales.
 */
public class MagpieProject extends AnnotatedObject {
    private File projectXmlFile = null;
    private File projectDirectory;
    private String baseMediaResourceName;
    private Date lastModified = new Date();
    private List/*ProjectTrack*/ tracks;

    private Color captionBackgroundColor, captionCaretColor;
    private Font defaultCaptionFont;
    private Font defaultSpeakerFont;
    private AttributeSet defaultCaptionStyles, defaultSpeakerStyles, defaultSegmentStyle;

    public MagpieProject() {
        super("MagpieProject");
        baseMediaResourceName = null;
        tracks = new ArrayList();

        // set up defaults:
        String defaultFont = FontInfo.getNativeFontFamily("SansSerif");
        // These defaults are stored as strings in the property list. The style getters parse them
        // later, so a family and size exist even before any project file is read.
        setProperty("caption.fontFamily", defaultFont);
        setProperty("caption.fontSize", "12");
        setProperty("speaker.fontFamily", defaultFont);
        setProperty("speaker.fontSize", "12");
    }

    /**
     * Record the XML file this MagpieProject is read from.
     */
    public void readFromXml(File projectXmlFile)
            throws IOException, SAXException {
        // This only records the file. Unlike setProjectFile, it leaves projectDirectory unchanged.
        this.projectXmlFile = projectXmlFile;
    }

    /**
     * Get the File on the file system where this project was serialized.
     */
    public File getProjectFile() {
        return projectXmlFile;
    }

    /**
     * Set the File on the file system that corresponds to this MagpieProject,
     * and, if it is not null, the project directory that contains it.
     * @param projectXmlFile    the File on the file system where this project was
     *                          serialized
     */
    public void setProjectFile(File projectXmlFile) {
        this.projectXmlFile = projectXmlFile;
        if (projectXmlFile != null)
            projectDirectory = new File(projectXmlFile.getAbsolutePath()).getParentFile();
    }

    public File getProjectDirectory() {
        return projectDirectory;
    }

    public void setProjectDirectory(File projectDirectory) {
        this.projectDirectory = projectDirectory;
    }

    public String getBaseMediaResourceName() {
        return baseMediaResourceName;
    }

    public void setBaseMediaResourceName(String baseMediaName) {
        baseMediaResourceName = baseMediaName;
    }

    public List/*ProjectTrack*/ getTracks() {
        // This returns the live list. Adding or removing entries here changes the project's tracks
        // and what getChildren serializes.
        return tracks;
    }

    public ProjectTrack[] getTracksArray() {
        // The array is a copy. Storing a non-ProjectTrack element through getTracks() makes
        // toArray throw ArrayStoreException.
        ProjectTrack[] result = new ProjectTrack[tracks.size()];
        tracks.toArray(result);
        return result;
    }

    /**
     * Add a new caption track to this MagpieProject.  This creates a new
     * CaptionTrack instance, attaches it to the MagpieProject, and returns it.
     */
    public CaptionTrack addCaptionTrack(String trackName, Locale locale) {
        CaptionTrack captionTrack = new CaptionTrack(trackName, locale);
        tracks.add(captionTrack);
        return captionTrack;
    }

    public AudioTrack addAudioTrack(String trackName, Locale locale) {
        AudioTrack audioTrack = new AudioTrack(trackName, locale);
        tracks.add(audioTrack);
        return audioTrack;
    }

    public void addTrack(ProjectTrack track) {
        tracks.add(track);
    }

    /////// Convenience methods for getting and setting values in this
    ///////   object's property list.

    public String getAuthorInfo() {
        return (String)getProperty("authorInfo");
    }

    public void setAuthorInfo(String authorInfo) {
        setProperty("authorInfo", authorInfo);
    }

    //////// Controller gets and sets for default styles /////////

    public void decacheDefaultStyles() {
        // The getters below build their results from properties once and then cache them. Call
        // this after changing any caption., speaker., segment. or captionArea.background property
        // so the next call rebuilds them. The caret color is cleared too because it is derived
        // from the background color.
        defaultCaptionStyles = null;
        defaultSpeakerStyles = null;
        defaultSegmentStyle = null;
        defaultCaptionFont = null;
        defaultSpeakerFont = null;
        captionBackgroundColor = null;
        captionCaretColor = null;
    }

    public Font getDefaultCaptionFont() {
        if (defaultCaptionFont == null) {
            AttributeSet attrs = getDefaultCaptionStyles();
            String family = StyleConstants.getFontFamily(attrs);
            if (family == null)
                family = FontInfo.getNativeFontFamily("SansSerif");
            int size = StyleConstants.getFontSize(attrs);
            int styles = 0;
            if (StyleConstants.isBold(attrs))
                styles |= Font.BOLD;
            if (StyleConstants.isItalic(attrs))
                styles |= Font.ITALIC;
            // StyleConstants supplies its own default size when the attribute set has none, and
            // the constructor stores "12" for both fonts.
            defaultCaptionFont = new Font(family, styles, size);
        }
        return defaultCaptionFont;
    }

    public Font getDefaultSpeakerFont() {
        if (defaultSpeakerFont == null) {
            AttributeSet attrs = getDefaultSpeakerStyles();
            String family = StyleConstants.getFontFamily(attrs);
            if (family == null)
                family = FontInfo.getNativeFontFamily("SansSerif");
            int size = StyleConstants.getFontSize(attrs);
            int styles = 0;
            if (StyleConstants.isBold(attrs))
                styles |= Font.BOLD;
            if (StyleConstants.isItalic(attrs))
                styles |= Font.ITALIC;
            defaultSpeakerFont = new Font(family, styles, size);
        }
        return defaultSpeakerFont;
    }

    /**
     * Fetch an AttributeSet that specifies the caption style attributes.
     * This allows for getting and setting values using StyledText library methods.
     */
    public AttributeSet getDefaultCaptionStyles() {
        if (defaultCaptionStyles == null) {
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            String propVal = null;
            if ((propVal = (String)getProperty("caption.fontFamily")) != null)
                StyleConstants.setFontFamily(attrs, propVal);
            if ((propVal = (String)getProperty("caption.fontSize")) != null)
                StyleConstants.setFontSize(attrs, Integer.parseInt(propVal));
            if ((propVal = (String)getProperty("caption.textColor")) != null)
                StyleConstants.setForeground(attrs, Color.decode(propVal));
            if ((propVal = (String)getProperty("caption.textBackground")) != null)
                StyleConstants.setBackground(attrs, Color.decode(propVal));
            if ((propVal = (String)getProperty("caption.bold")) != null)
                StyleConstants.setBold(attrs, "true".equals(propVal));
            if ((propVal = (String)getProperty("caption.italic")) != null)
                StyleConstants.setItalic(attrs, "true".equals(propVal));
            if ((propVal = (String)getProperty("caption.underline")) != null)
                StyleConstants.setUnderline(attrs, "true".equals(propVal));
            if ((propVal = (String)getProperty("caption.alignment")) != null) {
                // Anything other than "right" or "center", including a misspelling, becomes left
                // alignment.
                int alignment = (propVal.equals("right")) ? StyleConstants.ALIGN_RIGHT :
                                    (propVal.equals("center")) ? StyleConstants.ALIGN_CENTER :
                                        StyleConstants.ALIGN_LEFT;
                StyleConstants.setAlignment(attrs, alignment);
            }
            defaultCaptionStyles = attrs;
        }
        return defaultCaptionStyles;
    }

    /**
     * Fetch an AttributeSet that specifies the speaker style attributes.
     * This allows for getting and setting values using StyledText library methods.
     */
    public AttributeSet getDefaultSpeakerStyles() {
        if (defaultSpeakerStyles == null) {
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            String propVal = null;
            if ((propVal = (String)getProperty("speaker.fontFamily")) != null)
                StyleConstants.setFontFamily(attrs, propVal);
            if ((propVal = (String)getProperty("speaker.fontSize")) != null)
                StyleConstants.setFontSize(attrs, Integer.parseInt(propVal));
            if ((propVal = (String)getProperty("speaker.textColor")) != null)
                StyleConstants.setForeground(attrs, Color.decode(propVal));
            if ((propVal = (String)getProperty("speaker.textBackground")) != null)
                StyleConstants.setBackground(attrs, Color.decode(propVal));
            if ((propVal = (String)getProperty("speaker.bold")) != null)
                StyleConstants.setBold(attrs, "true".equals(propVal));
            if ((propVal = (String)getProperty("speaker.italic")) != null)
                StyleConstants.setItalic(attrs, "true".equals(propVal));
            if ((propVal = (String)getProperty("speaker.underline")) != null)
                StyleConstants.setUnderline(attrs, "true".equals(propVal));
            if ((propVal = (String)getProperty("speaker.alignment")) != null) {
                int alignment = (propVal.equals("right")) ? StyleConstants.ALIGN_RIGHT :
                                    (propVal.equals("center")) ? StyleConstants.ALIGN_CENTER :
                                        StyleConstants.ALIGN_LEFT;
                StyleConstants.setAlignment(attrs, alignment);
            }
            defaultSpeakerStyles = attrs;
        }
        return defaultSpeakerStyles;
    }

    public Color getCaptionBackgroundColor() {
        if (captionBackgroundColor == null) {
            String propVal = (String)getProperty("captionArea.background");
            if (propVal != null)
                captionBackgroundColor = Color.decode(propVal);
            else
                captionBackgroundColor = Color.black;
        }
        return captionBackgroundColor;

    }

    /**
     * Determine the Color to use for the caret in the Caption Editor.
     * This is white on a dark Caption Background Color and black otherwise.
     */
    public Color getCaptionEditorCaretColor() {
        if (captionCaretColor == null) {
            Color c = getCaptionBackgroundColor();
            // Only red and blue are summed and green is ignored. A black background gives 0 and a
            // white caret, while #FF00FF gives 510 and a black caret. Pure green (0,255,0) also
            // sums to 0, so its caret is white.
            int rb = c.getRed() + c.getBlue();
            captionCaretColor = (rb < 200) ? Color.white : Color.black;
        }
        return captionCaretColor;
    }

    /**
     * Fetch an AttributeSet that specifies the Default style for Segment elements.
     * This allows for getting and setting values using StyledText library methods.
     */
    public AttributeSet getDefaultSegmentStyle() {
        if (defaultSegmentStyle == null) {
            SimpleAttributeSet attrs = new SimpleAttributeSet();

            // segment.defaultStyle can be foreground, background,
            // or underline, indicating the attribute for the default style.
            String propVal = null;
            // Only one kind of default segment style applies. If "foreground" or "background" is
            // chosen but its color property is missing, the style stays empty. An unknown value
            // also leaves it empty.
            if ((propVal = (String)getProperty("segment.defaultStyle")) != null) {
                if (propVal.equals("underline"))
                    StyleConstants.setUnderline(attrs, true);
                else if (propVal.equals("foreground")) {
                    if ((propVal = (String)getProperty("segment.foreground")) != null) {
                        StyleConstants.setForeground(attrs, Color.decode(propVal));
                    }
                }
                else if (propVal.equals("background")) {
                    if ((propVal = (String)getProperty("segment.background")) != null) {
                        StyleConstants.setBackground(attrs, Color.decode(propVal));
                    }
                }
            }
            defaultSegmentStyle = attrs;
        }
        return defaultSegmentStyle;
    }

    //////// Convenience methods for setting default Media Framework configs ////////

    public int getVideoAreaWidth() {
        String prop = (String)getProperty("videoArea.width");
        // An unset width defaults to 320 and an unset height to 240. A stored value that is not a
        // number throws NumberFormatException.
        return (prop == null) ? 320 : Integer.parseInt(prop);
    }

    public void setVideoAreaWidth(int val) {
        setProperty("videoArea.width", Integer.toString(val));
    }

    public int getVideoAreaHeight() {
        String prop = (String)getProperty("videoArea.height");
        return (prop == null) ? 240 : Integer.parseInt(prop);
    }

    public void setVideoAreaHeight(int val) {
        setProperty("videoArea.height", Integer.toString(val));
    }

    public int getCaptionAreaWidth() {
        String prop = (String)getProperty("captionArea.width");
        return (prop == null) ? 320 : Integer.parseInt(prop);
    }

    public void setCaptionAreaWidth(int val) {
        setProperty("captionArea.width", Integer.toString(val));
    }

    public int getCaptionAreaHeight() {
        String prop = (String)getProperty("captionArea.height");
        // An unset caption area defaults to 80 pixels high, beneath a 320-wide video area.
        return (prop == null) ? 80 : Integer.parseInt(prop);
    }

    public void setCaptionAreaHeight(int val) {
        setProperty("captionArea.height", Integer.toString(val));
    }

    public String getMediaToolkitName() {
        String prop = (String)getProperty("media.toolkit");
        // When no toolkit has been set, the default is "quicktime".
        return (prop == null) ? "quicktime" : prop;
    }

    public void setMediaToolkitName(String toolkitName) {
        setProperty("media.toolkit", toolkitName);
    }
    //////// Serialization support methods ////////

    public Map getAttributes() {
        // The base media name is copied into the attributes only when it is non-null.
        if (baseMediaResourceName != null)
            setAttribute("baseMedia", baseMediaResourceName);
        return super.getAttributes();
    }

    public List getChildren() {
        // These properties are written before super.getChildren() so they are in the property list
        // when it is gathered. "created" is written only when absent, so a project that already
        // has it keeps its first value.
        if (projectXmlFile != null)
            setProperty("projectFile", projectXmlFile.getPath());
        // lastModified is fixed when the object is constructed, so every save of this instance
        // writes that same time.
        setProperty("lastModified", lastModified.toString());
        if (getProperty("created") == null)
            setProperty("created", lastModified.toString());
        List children = super.getChildren();
        if (tracks != null)
            children.addAll(tracks);
        return children;
    }

}
