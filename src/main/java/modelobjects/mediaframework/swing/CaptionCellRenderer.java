/*
 * Paints caption or speaker cells with a single JTextPane that is reconfigured for every cell.
 * Each call takes a StyledDocument value as it is, or translates a StyledText's HTML with project
 * default styles, and installs the result. The background is set to the project's caption color
 * whenever a project exists, by overriding setBackground. A focused cell gets a border in the
 * project's caret color, rebuilt only when that color changes. The last painted row and column
 * feed the accessible description.
 */
package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.util.TagLanguageParser;

/**
 * A CellRenderer for caption tables which supports multi-line captions, and
 * text formatting and other various styles
 */

public class CaptionCellRenderer extends JTextPane implements TableCellRenderer {
    
    /**
     * Source of the current project; it may be null, and getProject then returns null.
     */
    private Captionator captionator;
    
    /**
     * Chooses between the caption default styles and the speaker default styles for translation.
     */
    private boolean forCaptions;

    // cell components
    private SimpleHtmlTranslator htmlTranslator;

    //==================================================================

    public CaptionCellRenderer(Captionator captionator, boolean forCaptions) {
        super();
        this.captionator = captionator;
        this.forCaptions = forCaptions;
        setEditorKit(new StyledEditorKit());
        htmlTranslator = new SimpleHtmlTranslator();
    }

    //----------------------------------------------------------

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Position of the cell being painted now, because this one component paints every cell.
        this.lastRow = row;
        this.lastCol = column;
        MagpieProject project = getProject();

        // set color of background and selection.
        Color foreground = isSelected ? table.getSelectionForeground() : table.getForeground();
        Color background = isSelected ? table.getSelectionBackground() : table.getBackground();
        
        // Use the project's caption background color, not the table's background.
        background = project.getCaptionBackgroundColor();

        // Selection still changes the foreground, but the background is the project's caption
        // color whether or not the cell is selected.
        setForeground(foreground);
        setBackground(background);
        setFont(table.getFont());

        // Use the project's caption editor's caret color for the focus border.
        if (hasFocus) {
            Color caretColor =  project.getCaptionEditorCaretColor();
            // The focus border is rebuilt only when the caret color differs from the color it was
            // last built with; repeated focus with the same color reuses the cached border.
            if (! caretColor.equals(borderColor)) {
                borderColor = caretColor;
                focusBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(caretColor, 2),
                                                        BorderFactory.createEmptyBorder(2, 2, 2, 2));
            }
            setBorder(focusBorder);
        }
        else {
            // The 4-pixel empty border matches the focus border's 2-pixel line plus 2-pixel
            // padding, so text does not shift when focus moves.
            setBorder(noFocusBorder);
        }

        StyledDocument doc = null;

        // If we're called to render a styled document use that;
        if (value instanceof StyledDocument) {
            // A document is shown as it is, with no translation and no default styles.
            doc = (StyledDocument)value;
        }

        // If we're called to render a StyledText, use that to make a new doc
        else if (value instanceof StyledText) {
            String htmlSource = (value == null) ? null
                                : ((StyledText)value).asHtmlSource();
            try {
                // Default styles come from getDefaultStyles, so the same HTML is styled
                // differently for caption and speaker columns.
                doc = (htmlSource == null) ? new DefaultStyledDocument()
                        : htmlTranslator.translateHtml(htmlSource, getDefaultStyles());
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
            catch (TagLanguageParser.TagFormatException tfe) {
                tfe.printStackTrace();
            }
        }
        // A null value, any other value type, or a failed translation is rendered as empty text,
        // in a document of its own rather than the previous cell's.
        if (doc != null) {
            // A document is set on every call, because the previous cell's document would
            // otherwise still be painted.
            setDocument(doc);
        } else {
            if (value != null)
                System.out.println("Got no document from " + value + "!!");
            setDocument(new DefaultStyledDocument());
        }
        return this;
    }
    
    //--------------------------------------------------------------

    protected AttributeSet getDefaultStyles() {
        if (forCaptions)
            return getProject().getDefaultCaptionStyles();
        else
            return getProject().getDefaultSpeakerStyles();
    }

    /**
     * When a project is available, any requested color is replaced by the project's caption
     * background, so calls from the table or look and feel cannot change it. Without a captionator
     * or project, c is used as given.
     */
    public void setBackground(Color c) {
        MagpieProject project = getProject();
        Color b = (project == null) ? c : project.getCaptionBackgroundColor();
        super.setBackground(b);
    }

    MagpieProject getProject() {
        return (captionator == null) ? null : captionator.currentProject;
    }

    //--------------------------------------------------------------
    
    private static Border noFocusBorder = new EmptyBorder(4, 4, 4, 4);
    /**
     * Cached focus border, valid for the color held in borderColor.
     */
    private Border focusBorder;
    private Color borderColor;

    //----------------------------------------------------------

    private AccessibleContext accessibleContext;
    
    /**
     * Created on first request and reused afterwards.
     */
    public AccessibleContext getAccessibleContext() {
        if (accessibleContext == null) {
            accessibleContext = new AccessibleCaptionCellRenderer(this);
        }
        return accessibleContext;
    }

    protected static class AccessibleCaptionCellRenderer
    extends JEditorPane.AccessibleJEditorPane {
        private final CaptionCellRenderer renderer;

        protected AccessibleCaptionCellRenderer(CaptionCellRenderer renderer) {
            // Calls the inner-class constructor on this renderer as its enclosing JEditorPane.
            renderer.super();
            this.renderer = renderer;
        }

        // overridden from AccessibleJTextComponent
        // (actually from AccessibleJComponent)
        public String getAccessibleName()
        {
            String r = renderer.getText();
            if (r == null || r.equals(""))
                r = "no value";
            return r;
        }

        // Report the renderer as a label.
        public AccessibleRole getAccessibleRole() {
            // Reported as a label, since this pane only displays a cell and is not edited.
            return AccessibleRole.LABEL;
        }

        // overridden from AccessibleJEditorPane
        public String getAccessibleDescription() {
            // One-based position of the cell painted last.
            return "row " + (renderer.lastRow+1)
                    + ", column " + (renderer.lastCol+1);
        }
    }
    
    // position of this renderer
    private int lastRow;
    /**
     * Updated on every render call, so it always describes the most recently painted cell.
     */
    private int lastCol;
}
