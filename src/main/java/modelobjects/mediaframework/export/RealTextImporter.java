package modelobjects.mediaframework.export;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.swing.CaptionHtmlWriter;
import modelobjects.util.TagLanguageParser;

/**
 * Parses RealText
 *
 * RealText is similar to HTML in its format
 * but it specifies times at which captions appear in a video.
 * A caption without an end-timestamp is ended by a following empty caption.
 *
 * Partial Spec for TIME tag:
 *  The format has <TIME> tags with begin and/or end attributes
 *  and each must contain a time in the format: sec.msecs
 */
public class RealTextImporter extends TagLanguageParser {

    static final boolean DEBUG = false;

    /**
     * For Testing
     */
    public static void main(String[] args) {
      try {
        // Expects the RealText file path as the first argument.
        File realTextFile = new File(args[0]);
        List captionTrackEntries = importRealText(realTextFile);

        // Add the caption track entries to the caption-track
        CaptionTrack track = new CaptionTrack("", Locale.getDefault());
        for (int i = 0, n = captionTrackEntries.size(); i < n; i++) {
          CaptionTrackEntry entry = (CaptionTrackEntry) captionTrackEntries.get(i);
          track.addCaptionTrackEntry(entry);
        }

        // Now write the caption-track as xml
        System.out.println("Collected caption-track:");
        System.out.flush();
        track.writeAsXML(new PrintWriter(System.out));
        System.out.flush();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } // end method

    //region Main Invocation Methods -----------------------------------------------------------------------------------
    /**
     * Translates the given File and returns a list of CaptionTrackEntry objects.
     */
    public static List importRealText(File realTextFile) throws IOException {
        try {
            FileReader reader = new FileReader(realTextFile);

            // FileReader decodes with the platform default charset; the whole file is read into
            // memory before parsing.
            StringWriter collector = new StringWriter();
            try {
                int c;
                while ((c = reader.read()) != -1) {
                    collector.write((char) c);
                }
            } finally {
                reader.close();
            }
            String realTextSource = collector.toString();

            RealTextImporter importer = new RealTextImporter();
            return importer.translateRealText(realTextSource);
        } catch (TagFormatException badFormat) {
            // Format errors reach callers as IOException carrying the exception's text.
            throw new IOException(badFormat.toString());
        }
    }

    /**
     * The TagLanguageParser entry point
     * NOTE that the real parsing is done using the abstract methods of the TagLanguageParser class
     *
     * @param realTextSource String containing all the RealText source
     * @return list of CaptionTrackEntry objects
     */
    public synchronized List translateRealText(String realTextSource) throws IOException, TagFormatException {
        //default attributes
        SimpleAttributeSet initialAttributes = new SimpleAttributeSet();
        // Defaults are white SansSerif 12 on black; the other overload then forces bold, italic
        // and underline off.
        StyleConstants.setFontSize(initialAttributes, 12);
        StyleConstants.setFontFamily(initialAttributes, "SansSerif");
        StyleConstants.setForeground(initialAttributes, Color.white);
        StyleConstants.setBackground(initialAttributes, Color.black);
        styleStack.push(new StyleEntry(initialAttributes, ""));

        return translateRealText(realTextSource, initialAttributes);
    }

    /**
     * The TagLanguageParser entry point
     * NOTE that the real parsing is done using the abstract methods of the TagLanguageParser class
     *
     * @param realTextSource String containing all the RealText source
     * @param initialAttributes Base-Attributes for the document
     * @return list of CaptionTrackEntry objects
     */
    public synchronized List translateRealText(String realTextSource, AttributeSet initialAttributes) throws IOException, TagFormatException {
        // Copies the caller's set before changing it, then forces bold, italic and underline off
        // in the base style.
        SimpleAttributeSet attrs = new SimpleAttributeSet(initialAttributes);
        StyleConstants.setBold(attrs, false);
        StyleConstants.setItalic(attrs, false);
        StyleConstants.setUnderline(attrs, false);

        initialize(attrs);

        for (int i = 0, n = realTextSource.length(); i < n; i++) {
            processCharacter(realTextSource.charAt(i));
        }
        // process any remaining text content, and the caption it belongs to
        processTextContent();
        timeTagHandler.processCollectedCaption();
        currentCaption = null;
        // The same list is returned on every call and is never cleared, so a reused importer
        // appends to its earlier results.
        return captionTrackEntries;
    }
    //endregion



    //region Initialization Methods ------------------------------------------------------------------------------------
    void initialize(AttributeSet initialAttributes) {
        document = new DefaultStyledDocument();
        document.setCharacterAttributes(0, 1, initialAttributes, false);

        // Empties the stack so the base style is its only entry; every style tag copies from the
        // entry on top.
        styleStack.setSize(0);
        styleStack.push(new StyleEntry(initialAttributes, ""));

        colorTranslation.put("white", "#FFFFFF");
        colorTranslation.put("silver", "#C0C0C0");
        colorTranslation.put("gray", "#808080");
        colorTranslation.put("black", "#000000");

        colorTranslation.put("yellow", "#FFFF00");
        colorTranslation.put("fushia", "#FF00FF");

        colorTranslation.put("red", "#FF0000");
        colorTranslation.put("maroon", "#800000");

        colorTranslation.put("lime", "#00FF00");
        colorTranslation.put("olive", "#808000");

        colorTranslation.put("green", "#008000");
        colorTranslation.put("purple", "#800080");

        colorTranslation.put("aqua", "#00FFFF");
        colorTranslation.put("teal", "#008080");

        colorTranslation.put("blue", "#0000FF");
        colorTranslation.put("navy", "#000080");

        //For Some reason, this isn't supported
        colorTranslation.put("transparent", "#000000");
    }

    String translateColorName(String colorName) {
        // Values starting with '#' pass through unchanged. Names are looked up with their exact
        // case, so "Red" is not found and falls back to black.
        if (colorName.startsWith("#")) {
            return colorName;
        }

        String val = (String) colorTranslation.get(colorName);
        return (val != null) ? val : "#000000";
    }
    //endregion



    //region Utility Methods --------------------------------------------------------------------------------------------
    AttributeSet getCurrentAttributes() {
        // The style stack holds at least the base entry pushed by initialize; peek on an empty
        // Stack throws EmptyStackException.
        return ((StyleEntry) styleStack.peek()).attrSet;
    }

    /**
     * Pops the top entry for an end tag, but never the base entry, so a stray end tag cannot empty
     * the stack; the base entry is then returned.
     */
    StyleEntry popStyleEntry() {
        return (StyleEntry) (styleStack.size() > 1 ? styleStack.pop() : styleStack.peek());
    }

    /**
     * Copies the current top so nested tags combine, e.g. <B><I> gives bold italic text.
     */
    SimpleAttributeSet makeStyleAttributeSet() {
        AttributeSet parent = getCurrentAttributes();
        return new SimpleAttributeSet(parent);
    }
    //endregion



    //region Abstract Method Implementations ---------------------------------------------------------------------------
    protected void addCustomTagHandlers() {
        addTagHandler(timeTagHandler = new TimeTagHandler());

        addTagHandler(new ClearTagHandler());
        addTagHandler(new BreakTagHandler("BR", true));    // Consider line-breaks as potential speaker-indicators
        addTagHandler(new BreakTagHandler("P", false));    // Do not consider line-breaks as potential speaker-indicators
        addTagHandler(new BreakTagHandler("LI", false));   // Do not consider line-breaks as potential speaker-indicators

        addTagHandler(new CenterTagHandler());
        addTagHandler(new EndCenterTagHandler());

        addTagHandler(new FontTagHandler());
        addTagHandler(new EndFontTagHandler());

        addTagHandler(new BoldTagHandler());
        addTagHandler(new EndBoldTagHandler());

        addTagHandler(new ItalicTagHandler());
        addTagHandler(new EndItalicTagHandler());

        addTagHandler(new UnderlineTagHandler());
        addTagHandler(new EndUnderlineTagHandler());
    }

    /**
     * Called from the parent class when line-breaks, spaces, and tabs should be processed
     * <p>
     * For RealText, it just converts remaining white-space into single spaces.
     */
    protected void processTextContent(String content) {
        //remove double spaces, tabs, and newlines
        try {

            // First remove all the whitespace, replacing each set to a single space
            StringTokenizer toks = new StringTokenizer(content, " \t\n\r", true);
            StringBuffer textBuffer = new StringBuffer();
            boolean inWhitespace = false;
            while (toks.hasMoreTokens()) {
                String tok = toks.nextToken();
                // Delimiters are returned as one-character tokens, so a token is never empty and a
                // whitespace token is exactly one character.
                char first = tok.charAt(0);
                if (first == ' ' || first == '\t' || first == '\n' || first == '\r') {
                    if (!inWhitespace) {
                        // Whitespace is dropped when nothing has been written yet. A run of
                        // whitespace becomes one space: "  a \n b" into an empty document gives "a
                        // b".
                        if ((document.getLength() > 0) || (textBuffer.length() > 0)) {
                            textBuffer.append(' ');
                        }
                        inWhitespace = true;
                    }
                } else {
                    inWhitespace = false;

                    // At this point, translate any entities that should be converted to 'real' characters
                    // e.g. '&nbsp;' cannot be handled directly as styled text
                    if (tok.indexOf('&') >= 0) {
                        // Entities are translated after whitespace collapsing, so the space
                        // produced by &nbsp; is kept even next to other spaces.
                        tok = translateEntities(tok);
                    }

                    textBuffer.append(tok);
                }
            }

            //insert text
            String text = textBuffer.toString();
            AttributeSet currentAttrs = getCurrentAttributes();
            // Text is always appended at the end with the style on top of the stack.
            document.insertString(document.getLength(), text, currentAttrs);
        } catch (BadLocationException badLoc) {
            System.err.println(badLoc);
        }
    }

    /**
     * Replaces the named entities and decimal references with their characters. An '&' that starts
     * none of them is copied and scanning resumes one character later, so "a&lt;b&x" becomes
     * "a<b&x".
     */
    static String translateEntities(String source) {
        StringBuffer buf = new StringBuffer();
        int start = 0;
        int index;
        for (;;) {
            index = source.indexOf('&', start);
            if (index == -1) {
                break;
            }
            buf.append(source.substring(start, index));
            String rest = source.substring(index);

            if (rest.startsWith("&nbsp;")) {
                buf.append(" ");
                // Each advance equals the entity's length, e.g. 6 for "&nbsp;".
                start = index + 6;
            } else if (rest.startsWith("&lt;")) {
                buf.append("<");
                start = index + 4;
            } else if (rest.startsWith("&gt;")) {
                buf.append(">");
                start = index + 4;
            } else if (rest.startsWith("&amp;")) {
                buf.append("&");
                start = index + 5;
            } else if (rest.startsWith("&quot;")) {
                buf.append("\"");
                start = index + 6;
            } else if (rest.startsWith("&apos;")) {
                buf.append("'");
                start = index + 6;
            } else if (rest.startsWith("&#") && (rest.indexOf(';') > 2)) {
                int semi = rest.indexOf(';');
                String num = rest.substring(2, semi);
                try {
                    buf.append((char) Integer.parseInt(num));
                    start = index + semi + 1;
                } catch (NumberFormatException badNumber) {
                    // Not a decimal character reference
                    buf.append("&");
                    start = index + 1;
                }
            } else {
                // Didn't match a valid entity
                buf.append("&");
                start = index + 1;
            }
        }
        buf.append(source.substring(start));

        return buf.toString();
    }

    // LOCAL MEMBER VARIABLES ------------------------------------------------------------------------------------------
    /**
     * Set while the superclass constructor adds the handlers, so it takes no initializer.
     */
    TimeTagHandler timeTagHandler;
    DefaultStyledDocument document = null;
    Stack styleStack = new Stack();

    /**
     * Index into fontSizeMap, 3 to start (14pt). It is not restored by </FONT>, so a relative SIZE
     * builds on the last SIZE seen anywhere earlier.
     */
    int fontSize = 3;
    /**
     * Remembered so CLEAR can reapply it after emptying the document.
     */
    int alignment = StyleConstants.ALIGN_LEFT;

    /**
     * The caption now collecting text; null until the first TIME tag with a begin attribute.
     */
    CaptionTrackEntry currentCaption = null;
    /**
     * The caption added last; a blank caption that follows may set its end time.
     */
    CaptionTrackEntry previousCaption = null;
    List captionTrackEntries = new ArrayList();

    HashMap colorTranslation = new HashMap();
    //endregion




    //region Custom Tag Handlers ---------------------------------------------------------------------------------------
    static class StyleEntry {
        StyleEntry(AttributeSet attrSet, String tag) {
            this.attrSet = attrSet;
            this.tag = tag;
        }

        AttributeSet attrSet;
        String tag;
    }

    // ACTUAL TAG HANDLERS

    /**
     * Declares a timetag for this program by supporting begin
     * and end attributes
     */
    public class TimeTagHandler extends AttributeParsingTagHandler {
        private char[] tagStart = "<TIME".toCharArray();
        private char[] beginAttr = "begin".toCharArray();
        private char[] endAttr = "end".toCharArray();

        public String getHandledTagName() {
            return "time";
        }

        public TimeTagHandler() {
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            String attr = getAttributeValue(beginAttr);
            if (attr != null) {
                // This must run before currentCaption is replaced: the text collected so far
                // belongs to the caption that started at the previous begin time.
                processCollectedCaption();

                // Create a new caption-track entry and set its time
                currentCaption = new CaptionTrackEntry();
                currentCaption.setStartTime(FrameworkUtils.parseTimeIndex(attr));
            }

            // An end attribute applies to the caption just created by this tag or, without begin,
            // to the one still collecting. An end seen before any begin is ignored.
            attr = getAttributeValue(endAttr);
            if ((attr != null) && (currentCaption != null)) {
                currentCaption.setEndTime(FrameworkUtils.parseTimeIndex(attr));
            }
        }

        void processCollectedCaption() {
            if (currentCaption != null) {
                try {
                    // The document is not emptied here, so collected text carries over into the
                    // next caption until a CLEAR tag removes it.
                    String plainText = document.getText(0, document.getLength());

                    // If the collected caption is empty, use it to end the PREVIOUS caption
                    if ((previousCaption != null)
                            && (previousCaption.getEndTime() < 0)
                            && (plainText.trim().length() == 0)) {
                        // process end-time
                        previousCaption.setEndTime(currentCaption.getStartTime());
                    }

                    // Otherwise add the generated caption
                    else {
                        String htmlSource = CaptionHtmlWriter.writeDocument(document);
                        currentCaption.setHtmlStyledCaption(htmlSource);
                        currentCaption.setPlainTextCaption(plainText);

                        // Add the current caption
                        captionTrackEntries.add(currentCaption);

                        // Set the previous caption
                        previousCaption = currentCaption;
                    }

                } catch (BadLocationException badLoc) {
                    // Don't process
                }
            }
        }
    }

    /**
     * Clears the collected text and reapplies the current alignment.
     * An empty caption that follows is used (as you'll see above) for the timing of the previous caption
     */
    public class ClearTagHandler extends DefaultTagHandler {
        private char[] tagStart = "<CLEAR".toCharArray();

        public String getHandledTagName() {
            return "clear";
        }

        public ClearTagHandler() {
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            //clear text
            try {
                // Removes all collected text, then applies the remembered alignment at offset 0 so
                // text after CLEAR keeps the CENTER state.
                document.remove(0, document.getLength());

                // Realign
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                attrs.addAttribute(StyleConstants.Alignment, new Integer(alignment));
                document.setParagraphAttributes(0, 0, attrs, false);
            } catch (BadLocationException badLoc) {
                System.err.println(badLoc);
            }
        }
    }


    /**
     * Inserts a paragraph or line break
     */
    public class BreakTagHandler extends DefaultTagHandler {
        private boolean checkForSpeaker = false;
        private final char[] tagStart;

        public String getHandledTagName() {
            return "break";
        }

        public BreakTagHandler(String tagName, boolean checkForSpeaker) {
            // Builds the tag prefix from the name, e.g. "<BR".
            tagStart = new StringBuffer().append("<").append(tagName).toString().toCharArray();
            this.checkForSpeaker = checkForSpeaker;
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            //use end of line
            try {

                String plainText = document.getText(0, document.getLength());

                // Special Case: determine whether a speaker has been found
                if ((checkForSpeaker) && (currentCaption != null) && (currentCaption.getPlainTextSpeaker().length() == 0) && isProbablySpeaker(plainText)) {
                    String htmlSource = CaptionHtmlWriter.writeDocument(document);
                    currentCaption.setHtmlStyledSpeaker(htmlSource);
                    currentCaption.setPlainTextSpeaker(plainText);

                    document.remove(0, document.getLength());
                }

                // Otherwise do a regular break
                else {
                    AttributeSet currentAttrs = getCurrentAttributes();
                    document.insertString(document.getLength(), "\n", currentAttrs);
                }
            } catch (BadLocationException badLoc) {
                System.err.println(badLoc);
            }
        }

        /**
         * Accepts only strings ending strictly in ':'
         */
        boolean isProbablySpeaker(String text) {
            return text.trim().endsWith(":");
        }
    }


    /**
     * Centers the alignment of the text
     */
    public class CenterTagHandler extends DefaultTagHandler {
        private char[] tagStart = "<CENTER".toCharArray();

        public String getHandledTagName() {
            return "center";
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            alignment = StyleConstants.ALIGN_CENTER;
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            attrs.addAttribute(StyleConstants.Alignment, new Integer(alignment));
            // A zero-length range at the end of the document affects the paragraph being written,
            // not earlier ones.
            document.setParagraphAttributes(document.getLength(), 0, attrs, false);
        }
    }

    public class EndCenterTagHandler extends DefaultTagHandler {
        private char[] tagStart = "</CENTER".toCharArray();

        public String getHandledTagName() {
            return "end-center";
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            alignment = StyleConstants.ALIGN_LEFT;
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            attrs.addAttribute(StyleConstants.Alignment, new Integer(alignment));
            document.setParagraphAttributes(document.getLength(), 0, attrs, false);
        }
    }

    /**
     * Pushes a style with the font face, size and colors given by the tag's attributes
     */
    public class FontTagHandler extends AttributeParsingTagHandler {
        private int[] fontSizeMap = {8, 10, 12, 14, 18, 24, 36, 48};
        private char[] tagStart = "<FONT".toCharArray();
        private char[] faceAttr = "FACE".toCharArray();
        private char[] sizeAttr = "SIZE".toCharArray();
        private char[] colorAttr = "COLOR".toCharArray();
        private char[] bgColorAttr = "BGCOLOR".toCharArray();

        public String getHandledTagName() {
            return "font";
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            SimpleAttributeSet attrs = makeStyleAttributeSet();

            String faceValue = getAttributeValue(faceAttr);
            if (faceValue != null) {
                StyleConstants.setFontFamily(attrs, faceValue);
            }

            String sizeValue = getAttributeValue(sizeAttr);
            if (sizeValue != null) {
                // Increment
                if (sizeValue.startsWith("+")) {
                    fontSize += Integer.decode(sizeValue.substring(1)).intValue();
                }
                // Decrement
                else if (sizeValue.startsWith("-")) {
                    fontSize -= Integer.decode(sizeValue.substring(1)).intValue();
                }
                // Assume an absolute value
                else {
                    fontSize = Integer.decode(sizeValue).intValue();
                }
                // Clamped to 0..7 so the value always indexes fontSizeMap. From the starting value
                // 3, SIZE="+1" gives 4 (18pt), and SIZE="+9" gives 12, clamped to 7 (48pt).
                fontSize = Math.min(7, Math.max(0, fontSize));
                StyleConstants.setFontSize(attrs, fontSizeMap[fontSize]);
            }

            String colorValue = getAttributeValue(colorAttr);
            if (colorValue != null) {
                // translateColorName always yields a "#RRGGBB" form, which Integer.decode reads as
                // hex: "#FF0000" gives 16711680, red. Color(int) ignores the top byte, so the
                // color is opaque.
                Integer val = Integer.decode(translateColorName(colorValue));
                StyleConstants.setForeground(attrs, new Color(val.intValue()));
            }

            String bgValue = getAttributeValue(bgColorAttr);
            if (bgValue != null) {
                Integer val = Integer.decode(translateColorName(bgValue));
                StyleConstants.setBackground(attrs, new Color(val.intValue()));
            }

            styleStack.push(new StyleEntry(attrs, "FONT"));
        }
    }

    public class EndFontTagHandler extends DefaultTagHandler {
        private char[] tagStart = "</FONT".toCharArray();

        public String getHandledTagName() {
            return "end-font";
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            // The top entry is popped even when its tag doesn't match; a mismatch is only
            // reported.
            StyleEntry top = popStyleEntry();
            if (!"FONT".equals(top.tag)) {
                System.out.println("Mismatched </FONT> tag");
            }
        }
    }

    /**
     * Sets whether the text should be bold
     */
    public class BoldTagHandler extends DefaultTagHandler {
        private char[] tagStart = "<B".toCharArray();

        public String getHandledTagName() {
            return "bold";
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            SimpleAttributeSet attrs = makeStyleAttributeSet();
            StyleConstants.setBold(attrs, true);
            styleStack.push(new StyleEntry(attrs, "B"));
        }
    }

    public class EndBoldTagHandler extends DefaultTagHandler {
        private char[] tagStart = "</B".toCharArray();

        public String getHandledTagName() {
            return "end-bold";
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            StyleEntry top = popStyleEntry();
            if (!"B".equals(top.tag)) {
                System.out.println("Mismatched </B> tag");
            }
        }
    }

    /**
     * Sets whether the text should be italic
     */
    public class ItalicTagHandler extends DefaultTagHandler {
        private char[] tagStart = "<I".toCharArray();

        public String getHandledTagName() {
            return "italic";
        }

        public ItalicTagHandler() {
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            SimpleAttributeSet attrs = makeStyleAttributeSet();
            StyleConstants.setItalic(attrs, true);
            styleStack.push(new StyleEntry(attrs, "I"));
        }
    }

    public class EndItalicTagHandler extends DefaultTagHandler {
        private char[] tagStart = "</I".toCharArray();

        public String getHandledTagName() {
            return "end-italic";
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            StyleEntry top = popStyleEntry();
            if (!"I".equals(top.tag)) {
                System.out.println("Mismatched </I> tag");
            }
        }
    }

    /**
     * Sets whether the text should be underlined
     */
    public class UnderlineTagHandler extends DefaultTagHandler {
        private char[] tagStart = "<U".toCharArray();

        public String getHandledTagName() {
            return "underline";
        }

        public UnderlineTagHandler() {
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            SimpleAttributeSet attrs = makeStyleAttributeSet();
            StyleConstants.setUnderline(attrs, true);
            styleStack.push(new StyleEntry(attrs, "U"));
        }
    }

    public class EndUnderlineTagHandler extends DefaultTagHandler {
        private char[] tagStart = "</U".toCharArray();

        public String getHandledTagName() {
            return "end-underline";
        }

        public char[] getTagStart() {
            return tagStart;
        }

        public void processTag() {
            StyleEntry top = popStyleEntry();
            if (!"U".equals(top.tag)) {
                System.out.println("Mismatched </U> tag");
            }
        }
    }
    //endregion
}
