/*
 * Tests HTML caption text both ways: SimpleHtmlTranslator reads it into a styled document, and
 * CaptionHtmlWriter writes a document out so it can be read back and compared. The assertions look
 * at character and paragraph attributes through StyleConstants. The last test applies a
 * HighlightTextAction directly to a text pane.
 */
package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

/**
 * Caption rich text: the HTML that captions are stored in, read into styled documents by
 * SimpleHtmlTranslator and written back by CaptionHtmlWriter.
 */
public class RichTextTest
{
    /**
     * One translator is shared by the read helper; JUnit gives each test method a new instance.
     */
    SimpleHtmlTranslator translator = new SimpleHtmlTranslator();

    StyledDocument read(String html) throws Exception {
        return translator.translateHtml(html);
    }

    static String text(StyledDocument doc) throws Exception {
        // This is the whole document text, including newlines between paragraphs.
        return doc.getText(0, doc.getLength());
    }

    @Test
    public void fontTagsTakeColourNamesAndRelativeSizes() throws Exception {
        StyledDocument doc = read("<html><body><font color=\"red\" bgcolor=\"navy\">a</font>"
                                  + "<font size=\"+1\">b</font><font size=\"-1\">c</font></body></html>");
        assertEquals(Color.red, StyleConstants.getForeground(doc.getCharacterElement(0).getAttributes()));
        // The colour name "navy" is expected to become (0, 0, 128).
        assertEquals(new Color(0, 0, 128), StyleConstants.getBackground(doc.getCharacterElement(0).getAttributes()));
        // A relative size of +1 is expected to give 18 points, and -1 to give 12.
        assertEquals(18, StyleConstants.getFontSize(doc.getCharacterElement(1).getAttributes()));
        assertEquals(12, StyleConstants.getFontSize(doc.getCharacterElement(2).getAttributes()));
    }

    @Test
    public void looseMarkupKeepsItsText() throws Exception {
        // The stray end tags are dropped while the text on both sides is kept.
        assertEquals("ab", text(read("<html><body>a</b></font>b</body></html>")));
        // CDATA content stays as literal text and the comment disappears, but the space between
        // them survives.
        assertEquals("x<y plain", text(read("<html><body><![CDATA[x<y]]> <!--a>b-->plain</body></html>")));
    }

    @Test
    public void aLaterParagraphKeepsItsAlignment() throws Exception {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        doc.insertString(0, "left\ncentred", null);
        SimpleAttributeSet centre = new SimpleAttributeSet();
        StyleConstants.setAlignment(centre, StyleConstants.ALIGN_CENTER);
        // Offset 5 skips "left\n", and the length of 7 covers "centred".
        doc.setParagraphAttributes(5, 7, centre, false);
        StyledDocument back = read(CaptionHtmlWriter.writeDocument(doc));
        assertEquals("left\ncentred", text(back));
        assertEquals(StyleConstants.ALIGN_LEFT, StyleConstants.getAlignment(back.getParagraphElement(0).getAttributes()));
        // Offset 6 lies inside the second paragraph.
        assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(back.getParagraphElement(6).getAttributes()));
    }

    @Test
    public void highlightFromAKeyWithNoCommandUsesItsOwnColour() throws Exception {
        JTextPane editor = new JTextPane();
        editor.setText("word");
        editor.selectAll();
        // The action gets an event with a null command, so it has to fall back to the colour it
        // was built with.
        new HighlightTextAction("Highlight", Color.yellow).actionPerformed(
            new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, null));
        assertEquals(Color.yellow, StyleConstants.getForeground(
            editor.getStyledDocument().getCharacterElement(0).getAttributes()));
    }
}
