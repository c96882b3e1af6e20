/*
 * Edits one caption table cell in a styled JTextPane. getTableCellEditorComponent turns the cell's
 * StyledText HTML into a StyledDocument, installs it in the pane and tells the CaptionTrackView
 * that editing has started. While the edit runs, DocSizeWatcher listens to that document: it marks
 * the edit modified, gives an empty document the project's default styles and resizes the editing
 * row on the event thread after each change. getCellEditorValue writes the document back to HTML
 * only when something changed. Stopping or cancelling the edit tells the track view that editing
 * ended. The pane subclass turns Tab into committing the edit and moving focus, and reports the
 * edited row and column to accessibility clients.
 */
package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;

import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.util.TagLanguageParser;

/**
 * A CellEditor for caption tables which supports multi-line captions, and
 * text formatting and other various styles.
 */

public class CaptionCellEditor extends AbstractCellEditor implements TableCellEditor {
    
    /**
     * Supplies the project through its captionator, and is notified when an edit starts and ends
     * and when style editing is turned on or off.
     */
    protected CaptionTrackView captionTrackView;
    
    /**
     * Set on each call to getTableCellEditorComponent and null before the first edit, which is why
     * adjustRowHeight checks it.
     */
    protected JTable table;
    protected JTextPane textPane;
    /**
     * Minimum number of mouse clicks that isCellEditable requires; with 1, a single click starts
     * editing.
     */
    protected int clickCountToStart = 1;

    // cell components
    protected SimpleHtmlTranslator htmlTranslator;
    /**
     * One watcher serves every edit; its setDocument moves the listeners from one cell's document
     * to the next.
     */
    protected DocSizeWatcher docSizeWatcher;
    /**
     * Stays null when the editor is built without a style bar, and DocSizeWatcher checks for that
     * before adding or removing it as a document listener.
     */
    protected StyleBar.StyleWatcher styleWatcher;
    /**
     * The cell value as it was when editing began; it is returned unchanged when nothing was
     * edited or when writing the HTML fails.
     */
    protected transient StyledText editedValue;
    protected transient boolean modified;  // true iff editedValue is modified

    /**
     * Besides holding the color, a non-null value marks that the border has already been
     * installed.
     */
    protected transient Color borderColor;

    /** the row of the table being edited */
    protected int lastRow;
    
    /** the col of the table being edited */
    protected int lastCol;
    
    //==================================================================

    public CaptionCellEditor(CaptionTrackView captionTrackView, StyleBar stylebar) {
        this.captionTrackView = captionTrackView;
        // The pane keeps a reference back to this editor so that its Tab handling can stop the
        // edit and reach the table.
        textPane = new CaptionCellEditorJTextPane(this);
        textPane.setEditorKit(new StyledEditorKit());
        textPane.setCaret(new VisibleCaret());
        htmlTranslator = new SimpleHtmlTranslator();
        // Created after the pane exists, because the watcher applies default styles and caret
        // moves through this pane.
        docSizeWatcher = new DocSizeWatcher(textPane);
        if (stylebar != null) {
            stylebar.addActionKeymapBindings(textPane);
            // The style watcher follows caret and focus changes here, and document changes once
            // DocSizeWatcher attaches it to each document.
            styleWatcher = stylebar.new StyleWatcher(textPane);
            textPane.addCaretListener(styleWatcher);
            textPane.addFocusListener(styleWatcher);
        }
    }
    
    MagpieProject getProject() {
        // The project is read fresh on every call, so default styles and colors follow whatever
        // project the track view currently holds.
        return captionTrackView.captionator.currentProject;
    }

    void setModified() {
        modified = true;
    }

    //--------------------------------------------------------------

    // The CellEditor is not necessarily the same size as the
    // caption value it will contain,
    // so while editing we reset the row height to fit the JTextPane.

    protected void adjustRowHeight() {
        // The target height is the pane's preferred height plus 2, but never less than the table's
        // default row height, and it is applied only when it differs from the current height by
        // more than 2. For example, a current height of 40 with a target of 41 stays at 40, while
        // a target of 50 sets 50.
        if (table != null && table.isEditing()) {
            int row = table.getEditingRow();
            int currentRowHeight = table.getRowHeight(row);
            int preferredHeight = Math.max(table.getRowHeight(), textPane.getPreferredSize().height + 2);
            if (Math.abs(currentRowHeight - preferredHeight) > 2) {
                table.setRowHeight(row, preferredHeight);
            }
        }
    }

    //--------------------------------------------------------------

    public JTextPane getJTextPane() {
        return textPane;
    }

    void displayTextPaneActions() {
        // Prints every action of the pane, sorted by its NAME value, as "name : class" on its own
        // line.
        Comparator actionComparator = new Comparator() {
            public int compare(Object a1, Object a2) {
                String s1 = (String) ((Action) a1).getValue(Action.NAME);
                String s2 = (String) ((Action) a2).getValue(Action.NAME);
                return s1.compareTo(s2);
            }
        };
        Action[] textPaneActions = textPane.getActions();
        Arrays.sort(textPaneActions, actionComparator);
        int n = textPaneActions.length;
        for (int i = 0; i < n; i++) {
            Action a = textPaneActions[i];
            System.out.print(a.getValue(Action.NAME));
            System.out.print(" : ");
            System.out.print(a.getClass().getName());
            System.out.println();
        }
    }

    public Object getCellEditorValue() {
        // When nothing was edited, the original StyledText object is returned.
        // CaptionEntry.setCaption compares by identity, so it sees no change and does not mark the
        // entry modified.
        if (! modified)
            return editedValue;
        try {
            // Serializes the pane's current document to HTML through CaptionHtmlWriter and wraps
            // the result in a new StyledText.
            StyledDocument doc = textPane.getStyledDocument();
            StringWriter stringWriter = new StringWriter();
            CaptionHtmlWriter writer = new CaptionHtmlWriter(stringWriter, doc);
            writer.write();
            return new StyledText(stringWriter.toString());
        }
        catch (Exception e) {
            // The caption keeps its value from before the edit.
            System.out.println(e);
            return editedValue;
        }
    }

    protected AttributeSet getDefaultStyles() {
        return getProject().getDefaultCaptionStyles();
    }
    protected Font getDefaultFont() {
        return getProject().getDefaultCaptionFont();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The table and position are recorded before anything that can fail, so adjustRowHeight
        // and the accessible description still work if translation throws.
        this.table = table;
        this.lastRow = row;
        this.lastCol = column;
        try {
            modified = false;
            // The cell value must be a StyledText or null, or this cast throws.
            editedValue = (StyledText)value;
            MagpieProject project = getProject();
            // A null value gives an empty DefaultStyledDocument; otherwise the HTML is translated
            // on top of the project's default caption styles.
            String htmlSource = (editedValue == null) ? null
                                    : (editedValue).asHtmlSource();
            StyledDocument doc = (htmlSource == null) ? new DefaultStyledDocument()
                        : htmlTranslator.translateHtml(htmlSource, getDefaultStyles());
            textPane.setDocument(doc);
            // Runs after the pane has the new document, because handleEmptyDoc applies the
            // defaults through the pane to whatever document it holds.
            docSizeWatcher.setDocument(doc);
            // The last argument tells the track view whether the edited column is the caption
            // column.
            captionTrackView.startEditingCaption(doc, htmlSource, (column == CaptionTrackView.CAPTION_COLUMN));
            textPane.setBackground(project.getCaptionBackgroundColor());
            Color caretColor =  project.getCaptionEditorCaretColor();
            textPane.setCaretColor(caretColor);
            if (borderColor == null) {  // only set the border once
                borderColor = Color.green;
                textPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor, 3),
                                                        BorderFactory.createEmptyBorder(1, 1, 1, 1)));
            }
        }
        // The error is shown in a document of its own, since the previous cell's document is still
        // watched and would take it as an edit.
        catch (IOException ioe) {
            textPane.setDocument(new DefaultStyledDocument());
            textPane.setText(ioe.toString());
        }
        catch (TagLanguageParser.TagFormatException tfe) {
            textPane.setDocument(new DefaultStyledDocument());
            textPane.setText(tfe.toString());
        }
        // Deferred to the event queue, so that focus, repaint and style editing happen after the
        // table has placed the returned component.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                textPane.requestFocus();
                textPane.repaint();
                captionTrackView.setEditingStyles(true);
            }
        });
        return textPane;
    }

    public boolean stopCellEditing() {
        // The superclass stop runs first; the track view is then notified and style editing turned
        // off whatever result it returned.
        boolean result = super.stopCellEditing();
        captionTrackView.segmentPanel.captionEditFinished();
        captionTrackView.setEditingStyles(false);
        return result;
    }
    public void cancelCellEditing() {
        super.cancelCellEditing();
        captionTrackView.segmentPanel.captionEditFinished();
        captionTrackView.setEditingStyles(false);
    }
    /**
     * A mouse event starts editing only after clickCountToStart clicks; keyboard and all other
     * events always start it.
     */
    public boolean isCellEditable(EventObject anEvent) {
        if (anEvent instanceof MouseEvent) {
                return ((MouseEvent)anEvent).getClickCount() >= clickCountToStart;
        }
        return true;
    }

    /**
     * Prints the prefix, then each attribute of the set as name=value, all on one line.
     */
    void displayAttrs(AttributeSet attrs, String prefix) {
        System.out.print(prefix);
        for (Enumeration names = attrs.getAttributeNames(); names.hasMoreElements(); ) {
            Object attrName = names.nextElement();
            Object attrVal = attrs.getAttribute(attrName);
            System.out.print(" " + attrName + "=" + attrVal);
        }
        System.out.println();
    }

    //==================================================================

    class DocSizeWatcher implements DocumentListener, Runnable {
        JTextPane textPane;
        /**
         * The document currently watched; each DocumentEvent handled below refers to it.
         */
        StyledDocument doc;
        /**
         * Reset for each new document, so default styles are applied at most once per document.
         */
        boolean defaultsApplied;

        DocSizeWatcher(JTextPane textPane) {
            this.textPane = textPane;
        }
        public void setDocument(StyledDocument doc) {
            // The old document is detached before the new one is attached, so later changes to a
            // previous cell's document no longer mark this editor modified or resize the row.
            if (this.doc != null) {
                this.doc.removeDocumentListener(this);
                if (styleWatcher != null)
                    this.doc.removeDocumentListener(styleWatcher);
            }
            this.doc = doc;
            if (this.doc != null) {
                this.doc.addDocumentListener(this);
                if (styleWatcher != null)
                    this.doc.addDocumentListener(styleWatcher);
            }
            // Defaults are tried now and again from run on the event queue, along with the first
            // row resize.
            defaultsApplied = false;
            handleEmptyDoc();
            SwingUtilities.invokeLater(this);
        }
        void handleEmptyDoc() {
            // Only a document that is still empty gets defaults: everything is selected, the
            // default character and paragraph attributes are merged in, the pane font is set and
            // the caret goes back to 0. A translated document with text keeps its own styles.
            if (! defaultsApplied && doc.getLength() == 0) {
                AttributeSet attrs = getDefaultStyles();
                textPane.selectAll();
                textPane.setCharacterAttributes(attrs, false);
                textPane.setParagraphAttributes(attrs, false);
                textPane.setFont(getDefaultFont());
                textPane.setCaretPosition(0);
                defaultsApplied = true;
            }
        }
        /**
         * Runs on the event thread after each change, once the pane's preferred size reflects the
         * new text.
         */
        public void run() {
            handleEmptyDoc();
            adjustRowHeight();
        }
        public void changedUpdate(DocumentEvent e) {
            setModified();
            // The resize is queued rather than done inside the notification, because the document
            // is still being changed at this point.
            SwingUtilities.invokeLater(DocSizeWatcher.this);
        }
        public void removeUpdate(DocumentEvent e) {
            setModified();
            SwingUtilities.invokeLater(DocSizeWatcher.this);
        }
        public void insertUpdate(DocumentEvent e) {
            setModified();
            try {
                int docLen = doc.getLength();
                int length = e.getLength();
                int offset = e.getOffset();
                // This matches one character inserted at the very end of a document that already
                // had text. For example, typing Enter after "Hi" gives docLen 3, offset 2 and
                // length 1, and the attributes are taken from position docLen-2 = 1, the 'i'. The
                // check docLen > 1 excludes a newline typed into an empty document.
                if (length == 1 && docLen > 1 && offset == (docLen-1)) {
                    char c = doc.getText(offset, 1).charAt(0);
                    if (c == '\n') {
                        // A newline typed at the end of the text takes the
                        // character attributes of the text before it.
                        Element prevElem = doc.getCharacterElement(docLen-2);
                        AttributeSet attrs = prevElem.getAttributes();
                        // Swing documents refuse to be changed from inside their own change
                        // notification, so the restyling is queued. It restyles the newline and
                        // the position after it, and it sets the pane's input attributes so that
                        // the following typing continues in the same style.
                        SwingUtilities.invokeLater(new Runnable() { public void run() {
                            doc.setCharacterAttributes(offset, length+1, attrs, false);
                            textPane.setCharacterAttributes(attrs, false);
                        } } );
                    }
                }
            }
            catch (BadLocationException badLoc) {
                System.out.println(badLoc);
            }
            SwingUtilities.invokeLater(DocSizeWatcher.this);
        }
    }

    //==================================================================

    /** Caret that keeps the selection visible when focus is lost. */
    public static class VisibleCaret extends DefaultCaret {
        /**
         * The caret shows only while focused, but the selection stays visible even when focus
         * moves away, for example to the style bar.
         */
        public void focusGained(FocusEvent e) {
            setVisible(true);
            setSelectionVisible(true);
        }
        public void focusLost(FocusEvent e) {
            setVisible(false);
            setSelectionVisible(true);
        }
    }

    //==================================================================

    protected static class CaptionCellEditorJTextPane extends JTextPane {

        /**
         * Created on first request by getAccessibleContext and reused afterwards.
         */
        private AccessibleContext accessibleContext;
        private final CaptionCellEditor editor;

        protected CaptionCellEditorJTextPane(CaptionCellEditor editor) {
            super();
            this.editor = editor;
        }

        // Tab moves focus out of the editor instead of inserting a tab character.
        public boolean isManagingFocus() {
            return true;
            }

        // Only handle mouse motion while the editor is showing.
        protected void processMouseMotionEvent(MouseEvent event) {
            if (isShowing()) {
                super.processMouseMotionEvent(event);
            }
        }

        /**
         * Tab is consumed, the edit is committed through stopCellEditing, and focus then moves
         * from the table to the next component, or to the previous one when Shift is held. It also
         * prints a line to standard output.
         */
        protected void processKeyEvent(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_TAB) {
                System.out.println("It's a real TAB - keycode = " + e.getKeyCode());
                e.consume();
                editor.stopCellEditing();
                FocusManager fm = FocusManager.getCurrentManager();
                if (e.isShiftDown()) {
                    fm.focusPreviousComponent(editor.table);
                }
                else {
                    fm.focusNextComponent(editor.table);
                }
            }
            if (! e.isConsumed()) {
                super.processKeyEvent(e);
            }
        }
        protected void processComponentKeyEvent(KeyEvent e) {
            // Both the key code and the typed character are checked, because KEY_TYPED events
            // carry the tab as a character and have no key code. Either way the event never
            // reaches JTextPane, so no tab is inserted.
            if (e.getKeyCode() == KeyEvent.VK_TAB
            || e.getKeyChar() == '\t') {
                ;  // intercept these from JTextPane handling in superclass (at lower level)
            }
            else
                super.processComponentKeyEvent(e);
        }

        //----------------------------------------------------------

        public AccessibleContext getAccessibleContext() {
            if (accessibleContext == null)
                accessibleContext = new AccessibleCaptionCellEditor(this);
            return accessibleContext;
        }

        //----------------------------------------------------------

        protected static class AccessibleCaptionCellEditor
        extends JEditorPane.AccessibleJEditorPane {
            private final CaptionCellEditorJTextPane pane;

            protected AccessibleCaptionCellEditor(CaptionCellEditorJTextPane pane) {
                // AccessibleJEditorPane is an inner class of JEditorPane, so its constructor has
                // to be called on an enclosing pane instance.
                pane.super();
                this.pane = pane;
                }

            // overridden from AccessibleJTextComponent
            // (actually from AccessibleJComponent)
            public String getAccessibleName()
            {
                // The whole text of the pane serves as the name, and empty text is reported as "no
                // value".
                String r = pane.getText();
                if (r == null || r.equals(""))
                    r = "no value";
                return r;
                }

            // overridden from AccessibleJEditorPane
            public String getAccessibleDescription() {
                // Converts the zero-based position of the last edited cell to one-based numbers,
                // for example row 0 and column 2 become "row 1, column 3".
                return "row " + (pane.editor.lastRow+1)
                        + ", column " + (pane.editor.lastCol+1);
            }
        }
    }
}
