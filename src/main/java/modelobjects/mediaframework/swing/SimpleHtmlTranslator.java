/*
 * Converts a small subset of HTML into a Swing StyledDocument. translateHtml resets the
 * per-document state and feeds each character to the inherited tag parser. The inner tag handlers
 * registered in addCustomTagHandlers react to tags, and processTextContent inserts the text
 * between them. Styles nest through styleStack: the opening B, I, U and FONT handlers push a copy
 * of the top entry's attributes with one change, the matching end tags pop an entry, and inserted
 * text takes the top entry's attributes. The inBody flag, set by HTML or BODY and cleared by their
 * end tags, decides whether text is kept at all, and main shows the result in a window for manual
 * testing.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.StyleSheet;

import modelobjects.util.TagLanguageParser;

/**
 * This is a simple parser to convert HTML text to Swing Text documents.
 * The following HTML features are supported:
 *
 *  - html, body, and paragraph tags
 *  - font tags with face, color, and bgcolor, and relative size attributes
 *  - bold, italic, and underline tags
 */
public class SimpleHtmlTranslator extends TagLanguageParser {
	/**
	 * Read once when the class loads, so setting the system property later has no effect on the
	 * debug printing.
	 */
	static final  boolean	DEBUG = "true".equals(System.getProperty("DEBUG_TAG_LANG_PARSER")); 
	/**
	 * Text is inserted only while this is true; HTML and BODY set it and their end tags clear it,
	 * so text before the first of these tags, or after a closing one, is dropped.
	 */
	boolean	inBody;
	

/**
 * Manual test: translates the first argument, or all of standard input when there is none, then
 * shows the styled result above a label holding the raw input.
 */
public static void	main(String [] args) throws Exception {
    SimpleHtmlTranslator	self = new SimpleHtmlTranslator(); 
    String					input = null;
    
    if (args.length > 0) {
    	input = args[0];
    } else {
    	StringBuffer		buf = new StringBuffer();
    	int 				c;
    	
    	// Each byte read becomes one char with no charset decoding, so only single-byte text comes
    	// through as written.
    	while ((c=System.in.read()) != -1) {
    		buf.append((char)c);
    	}
    	input = buf.toString();
    }
    
    // The cast holds because initialize always stores a DefaultStyledDocument in the document
    // field that translateHtml returns.
    DefaultStyledDocument	doc = (DefaultStyledDocument) self.translateHtml(input);
    JFrame		frm = new JFrame("SimpleHtmlTranslator Test");
    
    frm.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
    JTextPane	textPane = new JTextPane();
    textPane.setDocument(doc);
    JLabel		label = new JLabel(input);
    label.setHorizontalAlignment(JLabel.CENTER);
    frm.getContentPane().add(textPane, BorderLayout.NORTH);
    frm.getContentPane().add(label, BorderLayout.SOUTH);
    frm.setBounds(100,100,750,500);
    // Making the frame displayable before validate lets the layout give the text pane a real size
    // before the initial size is printed.
    frm.addNotify();
    frm.validate();
    frm.setVisible(true);
    
    System.out.println("time = " + System.currentTimeMillis() + ", Initial size = " 
    		            + textPane.getSize());
    // Each later resize is printed with a timestamp so it can be compared with the initial size
    // printed above.
    textPane.addComponentListener(new ComponentAdapter() 
    { 
       public void componentResized(ComponentEvent evt) { 
          System.out.println("time = " + System.currentTimeMillis() 
          		            + ", Resized to " + evt.getComponent().getSize()); 
       } 
    }); 
   }
   
/**
 * Synchronized because document, styleStack and inBody are per-instance fields that one
 * translation mutates throughout; two concurrent calls on one instance would mix their output.
 */
public synchronized StyledDocument translateHtml(String htmlDocument) throws IOException, TagFormatException {
    SimpleAttributeSet initialAttributes = new SimpleAttributeSet();

    // 14pt is also what FONT SIZE=3 maps to, so the base size sits in the middle of the FONT size
    // table.
    StyleConstants.setFontSize(initialAttributes, 14);
    StyleConstants.setFontFamily(initialAttributes, "SansSerif");
    styleStack.push(new StyleEntry(initialAttributes, ""));
    return translateHtml(htmlDocument, initialAttributes);
}

public synchronized StyledDocument translateHtml(String htmlDocument, AttributeSet initialAttributes) 
throws IOException, TagFormatException {
    SimpleAttributeSet attrs = new SimpleAttributeSet(initialAttributes);
    
    StyleConstants.setBold(attrs, false);
    StyleConstants.setItalic(attrs, false);
    StyleConstants.setUnderline(attrs, false);
    initialize(attrs);

    int		n = htmlDocument.length();
    
    // The inherited parser consumes the input one character at a time; the tag handlers and
    // processTextContent below are how it reports what it found.
    for (int i = 0; i < n; i++) {
        processCharacter(htmlDocument.charAt(i));
    }
    
    // Skipped outside the body, where processTextContent(String) would discard the text anyway.
    if (inBody) {
        processTextContent();
    }
    
    // Taken before any later call, which replaces the document field with a new document rather
    // than altering this one.
    StyledDocument result = document;
    try {
    	if (DEBUG) {
	        System.out.println(result.getText(0, result.getLength()));
    	}
    } catch (BadLocationException badLoc) {
        System.err.println(badLoc);
    }
    return result;
}

void	initialize(AttributeSet initialAttributes) {
    // Each call starts outside BODY and outside any tag, whatever the last document left open.
    initialize();
    inBody = false;
    document = new DefaultStyledDocument();
    document.setCharacterAttributes(0, 1, initialAttributes, false);
    styleStack.setSize(0);
    // The base entry's empty tag never matches an end tag, and an end tag with nothing open
    // leaves it in place.
    styleStack.push(new StyleEntry(initialAttributes, ""));
}

/**
 * The stack is never empty after initialize, because popStyleEntry leaves the base entry in place,
 * so peek cannot fail here.
 */
AttributeSet getCurrentAttributes() {
   return ((StyleEntry)styleStack.peek()).attrSet; 
}

/**
 * Pops the top entry for an end tag, but never the base entry, so a stray end tag cannot empty
 * the stack; the base entry is then returned.
 */
StyleEntry	popStyleEntry() {
    return (StyleEntry) (styleStack.size() > 1 ? styleStack.pop() : styleStack.peek());
}

/**
 * Reads a color: an HTML name such as "red" (DFXP's "magenta" and "cyan" too), or a number that
 * Integer.decode takes, such as "#FF0000", which Color(int) reads as opaque RGB.
 */
public static Color decodeColor(String value) {
    Color	named = colorNames.stringToColor
        (value.equals("magenta") ? "fuchsia" : value.equals("cyan") ? "aqua" : value);
    return (named != null) ? named : new Color(Integer.decode(value).intValue());
}

/**
 * Used only for its CSS color-name lookup; one static instance serves every translator.
 */
private static final StyleSheet	colorNames = new StyleSheet();

SimpleAttributeSet	makeStyleAttributeSet() {
    AttributeSet 	parent = getCurrentAttributes();
    
    return new SimpleAttributeSet(parent);
}

/**
 * Each tag start that begins with another handler's start is added before that shorter one: <BODY
 * and <BR come before <B, and </BODY before </B.
 */
protected void addCustomTagHandlers() {
    // Order matters here...
    addTagHandler(new HtmlTagHandler());
    addTagHandler(new EndHtmlTagHandler());
    addTagHandler(new BodyTagHandler());
    addTagHandler(new EndBodyTagHandler());
    addTagHandler(new ParagraphTagHandler());
    addTagHandler(new EndParagraphTagHandler());
    addTagHandler(new FontTagHandler());
    addTagHandler(new EndFontTagHandler());
    addTagHandler(new BreakTagHandler());
    addTagHandler(new BoldTagHandler());
    addTagHandler(new EndBoldTagHandler());
    addTagHandler(new ItalicTagHandler());
    addTagHandler(new EndItalicTagHandler());
    addTagHandler(new UnderlineTagHandler());
    addTagHandler(new EndUnderlineTagHandler());
}

/**
 * Whitespace is kept as typed rather than collapsed as a browser would, except carriage returns,
 * which are dropped so that "a\r\nb" is inserted as "a\nb".
 */
protected void processTextContent(String content) {
    if (inBody) {
        try {
        	// With returnDelims true, each delimiter comes back as its own one-character token, so
        	// checking only the first char tells whitespace from words, and tokens are never
        	// empty.
        	StringTokenizer		toks = new StringTokenizer(content, " \t\n\r", true);
        	StringBuffer		textBuffer = new StringBuffer();
        	
        	while (toks.hasMoreTokens()) {
        		String		tok = toks.nextToken();
        		char		firstChar = tok.charAt(0);
        		
        		if (firstChar == ' ' 
        			|| firstChar=='\t'
        			|| firstChar=='\n')
        		{
        			textBuffer.append(firstChar);
        		} else if (firstChar == '\r') {
        			// Skip this
        		} else {
        			if (tok.indexOf('&') >= 0) {
        				tok = translateEntities(tok);
        			}
        			textBuffer.append(tok);
        		}
        	}
        	
        	String		text = textBuffer.toString();
        	
        	if (DEBUG) {
        		System.out.println("Inserting text '" + text + "'");
        	}
            AttributeSet		currentAttrs = getCurrentAttributes();
            // The whole run is appended at the end of the document in one insert, using whatever
            // style entry is on top when the text ends.
            document.insertString(document.getLength(), text, currentAttrs);
        } catch (BadLocationException badLoc) {
            System.err.println(badLoc);
        }
    }
}

static String	translateEntities(String text) {
    // Entities are not translated yet; the text is returned unchanged
    return text;
}

/**
 * Replaced with a fresh document by each initialize call and filled by the handlers and
 * processTextContent.
 */
DefaultStyledDocument	document = null;
/**
 * Holds StyleEntry objects; the bottom one is the base entry pushed by initialize, and each B, I,
 * U or FONT start tag pushes one more.
 */
Stack					styleStack = new Stack();

/**
 * One nesting level: the attributes to apply and the name of the tag that opened it, which end-tag
 * handlers compare to report mismatches.
 */
static class StyleEntry {
    AttributeSet		attrSet;
    String				tag;
    
    StyleEntry (AttributeSet attrSet, String tag) {
        this.attrSet = attrSet;
        this.tag = tag;
    }
}


public class HtmlTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "<HTML".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "html"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing a HTML tag"); 
        }
        
        // Setting inBody on HTML as well means a document with no BODY tag still has its text
        // kept.
        inBody = true;
    }
}

public class EndHtmlTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "</HTML".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "end-html"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing an END-HTML tag"); 
        }
        
        inBody = false;
    }
}

public class BodyTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "<BODY".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "body"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing a BODY tag"); 
        }
        
        inBody = true;
        try {
            // Everything inserted before BODY, such as text right after an HTML tag, is removed so
            // the document holds only body content.
            document.remove(0, document.getLength());
        } catch (BadLocationException badLoc) {
            System.err.println(badLoc);
        }
    }
}

public class EndBodyTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "</BODY".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "end-body"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing an END-BODY tag"); 
        }
        
        inBody = false;
    }
}

public class BoldTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "<B".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "bold"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing a BOLD tag"); 
        }
        
        SimpleAttributeSet		attrs = makeStyleAttributeSet();
        
        StyleConstants.setBold(attrs, true);
        styleStack.push(new StyleEntry(attrs, "B"));
    }
}

public class EndBoldTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "</B".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "end-bold"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing an END-BOLD tag"); 
        }
        
        // The top entry is popped whatever it is, so with "<B><I>x</B>" the italic entry is
        // removed, bold stays in effect and the mismatch message is printed.
        StyleEntry		top = popStyleEntry();
        
        if (! "B".equals(top.tag)) {
            System.out.println("Mismatched </B> tag");
        }
	}
}

public class ItalicTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "<I".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "italic"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing a ITALIC tag"); 
        }
        
        SimpleAttributeSet		attrs = makeStyleAttributeSet();
        
        StyleConstants.setItalic(attrs, true);
        styleStack.push(new StyleEntry(attrs, "I"));
    }
}

public class EndItalicTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "</I".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "end-italic"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing an END-ITALIC tag"); 
        }
        
        StyleEntry		top = popStyleEntry();
        
        if (! "I".equals(top.tag)) {
            System.out.println("Mismatched </I> tag");
        }
    }
}

public class UnderlineTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "<U".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "underline"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing an UNDERLINE tag"); 
        }
        
        SimpleAttributeSet		attrs = makeStyleAttributeSet();
        
        StyleConstants.setUnderline(attrs, true);
        styleStack.push(new StyleEntry(attrs, "U"));
    }
}

public class EndUnderlineTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "</U".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "end-underline"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing an END-UNDERLINE tag"); 
        }
        
        StyleEntry		top = popStyleEntry();
        
        if (! "U".equals(top.tag)) {
            System.out.println("Mismatched </U> tag");
        }
    }
}

public class ParagraphTagHandler extends AttributeParsingTagHandler {
    private char[]	tagStart = "<P".toCharArray();
    private char[]	alignAttr = "ALIGN".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "paragraph"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing a PARAGRAPH tag"); 
        }
        
        // The value is compared ignoring case; any value other than left, center or right leaves
        // alignment at 0, which is StyleConstants.ALIGN_LEFT.
        String		alignmentString = getAttributeValue(alignAttr);
        
        if (DEBUG) {
        	System.out.println("alignment attribute = " + alignmentString);
        }
        if (alignmentString != null) {
        	int		alignment = 0;
        	
        	if (alignmentString.equalsIgnoreCase("left")) {
        		alignment = StyleConstants.ALIGN_LEFT;
        	} else if (alignmentString.equalsIgnoreCase("center")) {
        		alignment = StyleConstants.ALIGN_CENTER;
        	} else if (alignmentString.equalsIgnoreCase("right")) {
        		alignment = StyleConstants.ALIGN_RIGHT;
        	}
        	
        	if (DEBUG) {
        		System.out.println("Setting paragraph alignment to " + alignment);
        	}
        	
            SimpleAttributeSet		attrs = new SimpleAttributeSet();
            
            attrs.addAttribute(StyleConstants.Alignment, new Integer(alignment));
            // A zero-length range at the end of the document changes the paragraph that text will
            // be appended to; <P> itself inserts no line break.
            document.setParagraphAttributes(document.getLength(), 0, attrs, false);
        }
    }
}

public class EndParagraphTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "</P".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "end-paragraph"; }
    
    /**
     * Leaves both the document and the style stack unchanged; new lines come only from BR tags or
     * newlines in the text.
     */
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing an END-PARAGRAPH tag"); 
        }
    }
}

public class BreakTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "<BR".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "break"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing a BREAK tag"); 
        }
        
        AttributeSet		currentAttrs = getCurrentAttributes();
        
        try {
            // The newline starts a new paragraph in the styled document and takes the current
            // style, like any inserted text.
            document.insertString(document.getLength(), "\n", currentAttrs);
        } catch (BadLocationException badLoc) {
            System.err.println(badLoc);
        }
    }
}


public class FontTagHandler extends AttributeParsingTagHandler {
    /**
     * Indexed by the SIZE attribute after adjustment, valid indexes 0 to 7.
     */
    private int[]	fontSizeMap = { 8, 10, 12, 14, 18, 24, 36, 48 };
    private char[]	tagStart = "<FONT".toCharArray();
    private char[]	faceAttr = "FACE".toCharArray();
    private char[]	sizeAttr = "SIZE".toCharArray();
    private char[]	colorAttr = "COLOR".toCharArray();
    private char[]	bgColorAttr = "BGCOLOR".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "font"; }
    
    public void		processTag() {
    	if (DEBUG) {
    		System.out.println("Processing a FONT tag");
    	}
        SimpleAttributeSet		attrs = makeStyleAttributeSet();
        String					faceName = getAttributeValue(faceAttr);
        
        if (DEBUG) {
        	System.out.println("face attribute = " + faceName);
        }
        if (faceName != null) {
        	StyleConstants.setFontFamily(attrs, faceName);
        }
        
        String					sizeName = getAttributeValue(sizeAttr);
        
        if (DEBUG) {
        	System.out.println("size attribute = " + sizeName);
        }
        if (sizeName != null) {
        	// Integer.decode also reads a leading zero as octal and a leading "#" or "0x" as hex;
        	// a value it cannot parse throws NumberFormatException out of this handler.
        	int		sizeIndex = Integer.decode(sizeName).intValue();
        	
        	// SIZE is an index into fontSizeMap: SIZE=3 gives 14pt. A signed SIZE is relative to
        	// the base size 3, so "+1" gives 18pt and "-1" 12pt. Out-of-range values keep the
        	// inherited size.
        	if (sizeName.startsWith("+") || sizeName.startsWith("-")) {
        		sizeIndex += 3;
        	}
        	if (sizeIndex>=0 && sizeIndex<=7) {
        		StyleConstants.setFontSize(attrs, fontSizeMap[sizeIndex]);
        	}
        }
        
        String					colorName = getAttributeValue(colorAttr);
        
        if (DEBUG) {
        	System.out.println("color attribute = " + colorName);
        }
        if (colorName != null) {
        	// "#FF0000" and "red" both give red.
        	StyleConstants.setForeground(attrs, decodeColor(colorName));
        }
        
        String					bgColorName = getAttributeValue(bgColorAttr);
        
        if (DEBUG) {
        	System.out.println("bgcolor attribute = " + bgColorName);
        }
        if (bgColorName != null) {
        	// Sets the text's background color; an unparsable value throws the same way as COLOR.
        	StyleConstants.setBackground(attrs, decodeColor(bgColorName));
        }
        
        // The entry is pushed even when no attribute was recognized, so every FONT start tag has
        // one entry for its </FONT> to pop.
        styleStack.push(new StyleEntry(attrs, "FONT"));
    }
}

public class EndFontTagHandler extends DefaultTagHandler {
    private char[]	tagStart = "</FONT".toCharArray();

    public char[]	getTagStart() { return tagStart; }

    public String	getHandledTagName() { return "end-font"; }
    
    public void		processTag() {
        if (DEBUG) {
            System.out.println("Processing an END-FONT tag"); 
        }
        
        StyleEntry		top = popStyleEntry();
        
        if (! "FONT".equals(top.tag)) {
            System.out.println("Mismatched </FONT> tag");
        }
    }
}
}
