package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.swing.text.AbstractWriter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * An HTML Writer that translates a StyledDocument into a plain HTML subset:
 * paragraph alignment, font family, font size, foreground and background
 * colors, bold, italic and underline.
 *
 * This Writer assumes:
 * <p>
 * <ol>
 * <li> That the font families used will be available on systems that import
 * this code.
 * <li> That a hex convention is used for color specification, e.g. a color with
 * RGB=0,128,128 is written as "#008080".
 * </ol>
 * See the javadocs for <code>CaptionHtmlWriter</code>'s superclass
 * (<code>javax.swing.text.AbstractWriter</code>) for more information about writers and
 * writer-callback semantics in general.
 *
 */

public class CaptionHtmlWriter extends AbstractWriter {

    static final AttributeSet EMPTY_ATTRS = new SimpleAttributeSet();

    private StyledDocument doc;
    private Writer writer;

    /**
     * Static wrapper for writing out a StyledDocument as HTML. Errors are printed
     * and whatever was written so far is returned.
     */

    public static String writeDocument(StyledDocument doc) {
        // Errors only print a stack trace; the caller gets whatever HTML was written before the
        // failure.
        StringWriter collector = new StringWriter();
        try {
            CaptionHtmlWriter writer = new CaptionHtmlWriter(collector,doc);
            writer.write();
        } catch (BadLocationException badLoc) {
            badLoc.printStackTrace();
        } catch (IOException ioe) {
            //Shouln't Happen!
            ioe.printStackTrace();
            }
        return collector.toString();
    }

    /**
     * Instantiates Writer to dump out a given StyledDocument. This writer expects the document's
     * paragraph elements to be held by a single containing element one level down from the root
     * of the Document's tree.
     *
     * For purpose of this CaptionHtmlWriter, this element must  be named "section" in order to
     * process properly; nothing before it is written.
     */

    public CaptionHtmlWriter(Writer writer, StyledDocument doc) {
        this(writer,doc,(AttributeSet)null);
    }

    public CaptionHtmlWriter(Writer writer, StyledDocument doc, AttributeSet initialAttrs) {
        super(writer,doc);
        this.doc = doc;
        this.writer = writer;

        // Newlines written through AbstractWriter use this separator, so output is the same on
        // every platform.
        setLineSeparator("\n");
        TextStyle initialStyle;
        if (initialAttrs==null)
            initialStyle = new TextStyle();
        else
            initialStyle = TextStyle.fromAttributeSet(initialAttrs);

        //Add the Default Char Attrs Once the rest of the work is settled
        try {
            if (initialAttrs!=null)
                doc.insertString(0,"",initialAttrs);
        } catch(BadLocationException notPossible) {
            System.out.println("Yikes!! : "+notPossible);
        }
        // The base entry has no size, family or colors and no flags; pop loops and
        // unwindStyleStack leave it at index 0, and peek() relies on it being there.
        styleStack = new Stack();
        styleStack.push(new TextStyle());
    }

    /**
     * Scans a Stack (argument) to determine if closing of a font's tag is necessary,
     * writing the end tags of the styles popped off the stack.
     */

    void checkForEndFont(Stack styleStack, Writer out, Integer fontSize, String fontFamily, Color foreground, Color background) throws IOException {
        // Stays -1 when no lower entry already holds a requested value; then nothing is popped and
        // write() opens a new tag on top.
        int targetIndex = -1;
        // beware of specialized boolean logic ahead //
        int top = styleStack.size()-1;
        TextStyle lastStyle = (TextStyle)(styleStack.get(top));
        boolean changeFontSize = fontSize != null && !fontSize.equals(lastStyle.fontSize);
        boolean changeFontFamily = fontFamily != null && !fontFamily.equals(lastStyle.fontFamily);
        boolean changeForeground = foreground != null && !foreground.equals(lastStyle.foreground);
        boolean changeBackground = background != null && !background.equals(lastStyle.background);
        if (changeFontSize || changeFontFamily || changeForeground || changeBackground ) {
            // The scan runs downward and a later match overwrites, so targetIndex ends at the
            // lowest entry holding any requested value. Example: with stack [base, family A,
            // family B] and family A requested, target is 1, and only the family B entry is
            // popped, writing one "</font>".
            for (int i=top-1; i>=0; i--) {
                TextStyle s = (TextStyle)(styleStack.get(i));
                if (changeFontSize && fontSize.equals(s.fontSize))
                    targetIndex = i;
                if (changeFontFamily && fontFamily.equals(s.fontFamily))
                    targetIndex = i;
                if (changeForeground && foreground.equals(s.foreground))
                    targetIndex = i;
                if (changeBackground && background.equals(s.background))
                    targetIndex = i;
            }
            if (targetIndex != -1) {
                // Pops every entry above the target, writing its end tag, so the earlier value is
                // back in effect without opening a new tag.
                for (int i=top; i>targetIndex; i--) {
                    TextStyle s = (TextStyle)styleStack.pop();
                    out.write(s.endTags);
                }
            }
        }
    }

    /**
     * Converts a point size into the 0-7 integer scale used by HTML's font size.
     */

    int translateFontSize(Integer fontSizeWrapper) {
        // The argument must not be null. Examples: 12pt gives 2, 16pt gives 4, 40pt gives 7.
        int fontSize = fontSizeWrapper.intValue();
        // Each point size maps to the smallest HTML size step that covers it.
        if (fontSize <= 8)  return 0;
        else if (fontSize <= 10) return 1;
        else if (fontSize <= 12) return 2;
        else if (fontSize <= 14) return 3;
        else if (fontSize <= 18) return 4;
        else if (fontSize <= 24) return 5;
        else if (fontSize <= 36) return 6;
        else return 7;
    }

    /**
     * A static method translating a color into that color's equivalent in RGB hex for presentation by the
     * HTML text color and html background color tags.
     */

    public static String translateColor(Color color) {
        char[] h = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'}; // hex lookup table
        // Each channel is 0..255, so /16 and %16 give its two hex digits: a channel of 128 gives 8
        // and 0, so RGB 0,128,128 becomes "#008080".
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        return "#"+h[r / 16]+h[r % 16]+h[g / 16]+h[g % 16]+h[b / 16]+h[b % 16];
    }

    /**
     * Line wrapping is disabled for this writer.
     */

    protected boolean getCanWrapLines() {
        // Returning false stops AbstractWriter from inserting line breaks into long text.
        return false;
    }

    /**
     * An overridable method controlling whether the output is enclosed in
     * &lt;html&gt;&lt;body&gt; marks. When false, do not enclose it.
     */
    protected boolean includeHtmlTags() {
        return true;
    }

    /**
     * Notices paragraph alignment changes and converts them to HTML. When a paragraph's
     * alignment differs from lastAlignment, any open paragraph is closed (after unwinding
     * the style stack) and a new <P> block with the matching ALIGN value is opened.
     *
     * hasParagraphTag is true whenever a <P> block is open and needs to be closed.
     */
    protected int lastAlignment = StyleConstants.ALIGN_LEFT;
    protected boolean hasParagraphTag = false;

    protected void processParagraph(Writer out, int pos,int alignment) throws IOException{
        // Because lastAlignment starts as ALIGN_LEFT, a left-aligned first paragraph writes no
        // <p> tag at all.
        if (alignment != lastAlignment) {
            String alignmentString = "\"left\"";
            if (alignment == StyleConstants.ALIGN_CENTER)
                alignmentString = "\"center\"";
            else if (alignment == StyleConstants.ALIGN_RIGHT)
                alignmentString = "\"right\"";
            if (hasParagraphTag) {
                // Open style tags are closed first so they do not cross the </p>.
                unwindStyleStack(out);
                out.write("</p>");
            }
            out.write("<p align="+alignmentString+">");
            hasParagraphTag = true;
            lastAlignment = alignment;
        }
    }

    /**
     * Closes the open paragraph tag, if any.
     */

    protected void processParagraphEnd(Writer out) throws IOException {
        if (hasParagraphTag)
            out.write("</p>");
    }

    /**
     * Whether open style tags are closed at the end of write().
     */

    protected boolean unwindStyleStackAtEnd() {
        return true;
    }

   /**
    * Unwind the style stack
    */

    public void unwindStyleStack(Writer out) throws IOException {
        int i=styleStack.size()-1;
        try {
            // Stops at index 0 so the base entry stays on the stack.
            while (i>0) {
                TextStyle s = (TextStyle)styleStack.pop();
                out.write(s.endTags);
                i--;
            }
        } catch (EmptyStackException e) {
            System.out.println("Stack underflow!");
        }
    }

    /**
     * A family of overridable methods generating the start and end tags
     * written around text for each typographic property.
     */

    protected String getFontFamilyTag(String fontFamily) {
        return "<font face=\""+fontFamily+"\">";
    }

   /**
    * Returns html for end of font family.
    */

    protected String getEndFontFamilyTag() {
        return "</font>";
    }

   /**
    * Returns html for font size tags. Values are the 0-7 integer range for <font size=<value>>,
    * and not point sizes. See CaptionHtmlWriter.translateFontSize() for details.
    */

    protected String getFontSizeTag(Integer pointSize) {
        return "<font size=\""+translateFontSize(pointSize)+"\">";
    }

   /**
    * Returns html for end of font size.
    */

    protected String getEndFontSizeTag() {
        return "</font>";
    }

   /**
    * Returns html for begin of font color.
    */

    protected String getFontColorTag(Color color) {
        return "<font color=\""+translateColor(color)+"\">";
    }

   /**
    * Returns html for end of font color.
    */

    protected String getEndFontColorTag() {
        return "</font>";
    }

   /**
    * Returns html for beginning script background color.
    */

    protected String getFontBackgroundTag(Color color) {
        return "<font bgcolor=\""+translateColor(color)+"\">";
    }

   /**
    * Returns html for end of script background color.
    */

    protected String getEndFontBackgroundTag() {
        return "</font>";
    }

    /**
     * A style entry of the CaptionHtmlWriter's style stack.
     * Tracks bold, italic, underline, font size, font family and colors, plus the end tag to write
     * when the entry is popped.
     */
    public static class TextStyle implements Cloneable {

        boolean bold;
        boolean italic;
        boolean underline;
        Integer fontSize;
        String fontFamily;
        Color foreground;
        Color background;
        String endTags;

        public TextStyle() {
            this(false,false,false,null,null,null,null);
        }

        public TextStyle(boolean bold, boolean italic, boolean underline, Integer fontSize, String fontFamily, Color foreground, Color background) {
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.fontSize = fontSize;
            this.fontFamily = fontFamily;
            this.foreground = foreground;
            this.background = background;
            endTags = "";
        }

        public static TextStyle fromAttributeSet(AttributeSet attrs) {
            //Initialize default style values from CharacterAttributeSet
            Integer baseFontSize = new Integer(StyleConstants.getFontSize(attrs));
            String baseFontFamily = FontInfo.getNativeFontFamily(StyleConstants.getFontFamily(attrs), true);
            Color baseForeground = StyleConstants.getForeground(attrs);
            Color baseBackground = StyleConstants.getBackground(attrs);
            boolean bold = StyleConstants.isBold(attrs);
            boolean italic = StyleConstants.isItalic(attrs);
            boolean underline = StyleConstants.isUnderline(attrs);
            TextStyle style = new TextStyle(bold, italic, underline, baseFontSize, baseFontFamily, baseForeground, baseBackground);
            return style;
        }

        /**
         * TextStyle implements Cloneable, so the catch is not reached. The copy is shallow,
         * sharing Integer, String and Color values, and callers replace endTags after cloning.
         */
        public TextStyle cloneStyle() {
            try {
                return (TextStyle)clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Two nulls count as equal; one null does not.
         */
        static boolean equiv(Object obj1, Object obj2) {
            if (obj1==obj2) return true;
            if (obj1==null || obj2==null) return false;
            return obj1.equals(obj2);
        }

        boolean equiv(TextStyle that) {
            return this.bold == that.bold &&
                    this.italic == that.italic &&
                    this.underline == that.underline &&
                    this.fontSize.equals(that.fontSize) &&
                    this.fontFamily.equals(that.fontFamily) &&
                      equiv(this.foreground, that.foreground) &&
                      equiv(this.background, that.background);
        }

    }

    //SCANNING AND WRITE-DRIVING METHOD
    /**
     * Main method for writing out HTML from StyledDocument.
     */

    public void write() throws IOException, BadLocationException {

        writer.flush();

        int docLength = doc.getLength();
        // strip extra newline which are appended by document
        String allText = doc.getText(0,docLength);
        // Trailing whitespace is removed from the document itself, not only from the output.
        // Example: "Hi \n" (length 4) leaves lastWhite at 2 and removes 2 chars. Text that is all
        // whitespace is removed entirely.
        int lastWhite = docLength;
        for (int i=docLength-1; i>=0; i--) {
            char c = allText.charAt(i);
            if (Character.isWhitespace(c))
                lastWhite = i;
            else
                break;
        }
        if (lastWhite<docLength) {
            doc.remove(lastWhite,docLength-lastWhite);
            docLength = doc.getLength();
        }


        Writer out = writer;

        if (includeHtmlTags()) {
            out.write("<html><body>");
        }

        Element element = null;
        AttributeSet attrs;
        ElementIterator iter = new ElementIterator(doc);

        int start,end;
        String elemName;

        boolean inBody = false; // write nothing but within this
        while ((element = iter.next()) != null) {
            attrs = element.getAttributes();
            start = element.getStartOffset();
            // Clamped so the last element cannot reach past the trimmed text.
            end = Math.min(docLength,element.getEndOffset());
            // Elements starting at or past the trimmed length hold only removed text, so the scan
            // stops there.
            if (start>=docLength) break;

            elemName = element.getName();

            // Nothing is written until the first "section" element, and the section itself writes
            // nothing.
            if (elemName.equals("section")) {
                inBody = true;
                }
            if (!inBody) continue;
            if (elemName.equals("section")) continue;

            if (elemName.equals("paragraph")) {
                //Determine if Alignment Tag
                int alignment = StyleConstants.getAlignment(attrs);
                processParagraph(out,start,alignment);
            } else if (elemName.equals("content")) {

                //Handle boolean style elements (bold,italic,underlining)

                //Other properties -- colors, font's family and point sizes
                boolean isBold = StyleConstants.isBold(attrs);
                boolean isItal = StyleConstants.isItalic(attrs);
                boolean isUnder = StyleConstants.isUnderline(attrs);
                // Raw attribute lookups give null when the attribute is absent; null means no
                // change is requested, and both checkForEndFont and the push steps below skip it.
                Integer fontSize = (Integer)attrs.getAttribute(StyleConstants.FontSize);
                String fontFamily = (String)attrs.getAttribute(StyleConstants.FontFamily);
                Color foreground = (Color)attrs.getAttribute(StyleConstants.Foreground);
                Color background = (Color)attrs.getAttribute(StyleConstants.Background);

                // map the font's family to its native family name
                if (fontFamily!=null) {
                    fontFamily = FontInfo.getNativeFontFamily(fontFamily, true);
                }

                //If we're to 'remove' any attribute, we remove everything added afterwards.
                // i.e.: the case here is "we're turning off bold, and should remove non-bold attributes"
                TextStyle style = (TextStyle)(styleStack.peek());

                // Pops while the top entry carries bold, italic or underline that this content
                // lacks. The base entry has all three false, so this loop never pops it.
                while (true) {
                    boolean done = true;
                    // if currently in bold mode and the bold attribute is NOT expected (INVERTED LOGIC)...
                    if ((!isBold && style.bold) || (!isItal && style.italic) || (!isUnder && style.underline)) {
                        out.write(style.endTags);
                        styleStack.pop();
                        // pop to the latest style so far
                        style = (TextStyle)(styleStack.peek());
                        done = false;
                    }
                    if (done) break;
                }
                // we need to make sure we don't store "</font>" for default font changes
                checkForEndFont(styleStack, out, fontSize, fontFamily, foreground, background);
                style = (TextStyle)(styleStack.peek());

                // add tag, set associated end tag and push if there was a change in the
                // property associated with the tag.
                if (fontFamily != null && !fontFamily.equals(style.fontFamily)) {
                    out.write(getFontFamilyTag(fontFamily));
                    style = style.cloneStyle();
                    style.fontFamily = fontFamily;
                    style.endTags = getEndFontFamilyTag();
                    styleStack.push(style);
                }
                if (fontSize != null && !fontSize.equals(style.fontSize) ) {
                    out.write(getFontSizeTag(fontSize));
                    style = style.cloneStyle();
                    style.fontSize = fontSize;
                    style.endTags = getEndFontSizeTag();
                    styleStack.push(style);
                }
                //(Foreground text color)
                if (foreground != null &&  !foreground.equals(style.foreground)) {
                    out.write(getFontColorTag(foreground));
                    style = style.cloneStyle();
                    style.foreground=foreground;
                    style.endTags = getEndFontColorTag();
                    styleStack.push(style);
                }
                // (background color)
                if (background != null && !background.equals(style.background)) {
                    out.write(getFontBackgroundTag(background));
                    style = style.cloneStyle();
                    style.background = background;
                    style.endTags = getEndFontBackgroundTag();
                    styleStack.push(style);
                }
                // (boolean attributes)
                if (isBold && !style.bold) {
                    out.write("<b>");
                    style = style.cloneStyle();
                    style.bold = true;
                    style.endTags = "</b>";
                    styleStack.push(style);
                }
                if (isItal && !style.italic) {
                    out.write("<i>");
                    style = style.cloneStyle();
                    style.italic = true;
                    style.endTags = "</i>";
                    styleStack.push(style);
                }
                if (isUnder && !style.underline) {
                    out.write("<u>");
                    style = style.cloneStyle();
                    style.underline = true;
                    style.endTags = "</u>";
                    styleStack.push(style);
                }
                String content = doc.getText(start,end-start);
                writeWithCharacterTranslation(content);
            } else {
                System.out.println("Rogue element named '"+elemName+"' !");
            }
        }
        if (unwindStyleStackAtEnd()) {
            unwindStyleStack(out);
        }
        // Called after unwinding so style tags close inside the paragraph.
        processParagraphEnd(out);
        if (includeHtmlTags()) {
            out.write("</body></html>");
        }
        out.flush();
    }

    protected void writeWithCharacterTranslation(String content) throws IOException {
        int n =content.length();
        for (int i=0; i<n; i++) {
            char c = content.charAt(i);
            // Only <, > and & are escaped; every other character, quotes included, is written as
            // is.
            if (c=='<') write("&lt;");
            else if (c=='>') write("&gt;");
            else if (c=='&') write("&amp;");
            else write(c);
        }
    }

    // ---- member variables ---------------------------------------

    protected Stack styleStack;

}
