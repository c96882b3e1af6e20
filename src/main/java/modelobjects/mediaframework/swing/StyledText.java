/*
 * Holds a caption's HTML source and derives other forms from it on demand: each call to
 * asStyledDocument translates the HTML afresh, and plain text is read out of that document. Any
 * failure in translation or reading gives null instead of an exception.
 */
package modelobjects.mediaframework.swing;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class StyledText
{
    public StyledText( String htmlSource )
        { this.htmlSource = htmlSource; }

    public String asHtmlSource()
        { return htmlSource; }

    public String asPlainText()
        { return toString(); }
    
    public String toString()
    {
        StyledDocument doc = asStyledDocument();
        if ( doc == null )
            return null;
        try
        {
            return doc.getText( 0, doc.getLength() );
        }
        catch ( BadLocationException badLoc )
        {
            return null;
        }
    }

    public StyledDocument asStyledDocument()
    {
        try
        {
            return htmlTranslator.translateHtml( htmlSource );
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    static SimpleHtmlTranslator getHtmlTranslator()
        { return htmlTranslator; }

    private String htmlSource;


    /**
     * One translator is shared by every instance and is handed out by getHtmlTranslator.
     */
    private static SimpleHtmlTranslator htmlTranslator =
        new SimpleHtmlTranslator();
}
