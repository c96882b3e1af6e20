package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;

/**
 * The action for handling text highlighting. This highlights text 
 * in a JEditorPane by changing the foreground color of the selection.
 * To remove the highlight, the foreground color is set to black.
 * @see StyledEditorKit.StyledTextAction
 * @see JEditorPane
 */
public class HighlightTextAction extends StyledEditorKit.StyledTextAction
{
    /**
     * Creates a new highlight action
     * @param name The hightlight name and text
     * @param fg The highlight color
     */
    public HighlightTextAction(String name, Color fg)
    {
        super(name);
        // Although the field is named bg, the color is applied as the text's foreground.
        this.bg = fg;
    }

    /**
     * The actionPerformed method for the highlight text action. This sets 
     * the highlight color as the text color of the selection. If the event 
     * comes from the editor and its action command decodes as a color, 
     * that color is used as the highlight color. If the selected text is 
     * already highlighted, the text color is set to black instead, 
     * effectively removing the highlight.
     */
    public void actionPerformed(ActionEvent e)
    {
        JEditorPane editor = getEditor(e);
        if (editor != null)
        {
            Color fg = this.bg;
            // The action command is parsed as a color only when the editor itself fired the event
            // with one. If it doesn't decode, the constructor's color is kept.
            if ((e != null) && (e.getSource() == editor) && (e.getActionCommand() != null))
            {
                String fgAsString = e.getActionCommand();
                try {
                    fg = Color.decode(fgAsString);
                } catch (NumberFormatException nfe) {}
            }
            // Only null when the action was built with a null color and no command decoded.
            if (fg != null)
            {
                StyledEditorKit kit = getStyledEditorKit(editor);
                // Whether to toggle is decided from the kit's input attributes, not by scanning
                // the selection.
                MutableAttributeSet attrs = kit.getInputAttributes();
                boolean isHighlighted = isHighlighted(attrs, fg);
                if (isHighlighted)
                {
                    // the text is not returned to its original color, 
                    // but changed to a neutral color
                    fg = Color.black;
                }

                StyleConstants.setForeground(attrs, fg);
                // false merges the attributes, so other character attributes of the selection are
                // kept.
                setCharacterAttributes(editor, attrs, false);
            }
            else
                Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Returns true if attrs give text the color highlightColor, either 
     * directly or through the color of an HTML font tag.
     */
    public static boolean isHighlighted(AttributeSet attrs, Color highlightColor)
    {
        Color bgcolor = null;
        Object highlightStyle = StyleConstants.Foreground;
        Object fontHighlightStyle = HTML.Attribute.COLOR;
        // A foreground set directly to white or black counts as not highlighted, and the font tag
        // is then not checked. Other foregrounds fall through to the font tag.
        if (attrs.isDefined(highlightStyle))
        {
            bgcolor = StyleConstants.getForeground(attrs);
            if (highlightColor.equals(bgcolor))
                return true;
            if (Color.white.equals(bgcolor) || Color.black.equals(bgcolor))
                return false;
        }

        if (attrs.isDefined(HTML.Tag.FONT))
        {
            Object font = attrs.getAttribute(HTML.Tag.FONT);
            if (font instanceof AttributeSet)
            {
                // An HTML font tag keeps its color as a string. If the color is missing or doesn't
                // decode, the text counts as not highlighted.
                String bg = (String) ((AttributeSet) font)
                    .getAttribute(fontHighlightStyle);
                if (bg == null)
                    return false;
                try {
                    bgcolor = Color.decode(bg);
                } catch (NumberFormatException nfe) {
                    return false;
                }
                boolean lit = highlightColor.equals(bgcolor);
                return lit;
            }
        }
        return false;

    }

    // the highlight color, applied as the text color
    private Color bg;

    
    public static final boolean COLOR_BACKGROUND = false;

}
