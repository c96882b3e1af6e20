/*
 * Edits a transcription cell in a styled text pane, binds copy, cut and paste to the platform
 * shortcut modifier, and binds Shift-Enter to finish editing. getTableCellEditorComponent loads
 * the value, records the table, and points the document watcher at the pane's document. Each
 * document change then schedules adjustRowHeight on the event thread, which resizes the edited row
 * only while the recorded table is editing. The finish action reads that recorded table field, so
 * it relies on getTableCellEditorComponent having run first.
 */
package modelobjects.mediaframework.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Keymap;
import javax.swing.text.StyledEditorKit;

import modelobjects.mediaframework.Platform;

/**
 * Table cell editor for audio transcription text.  Edits the text in a 
 * JTextPane and grows the edited row's height to fit the text.
 * Shift-Enter finishes editing.
 */

public class AudioTranscriptionCellEditor extends AbstractCellEditor
    implements TableCellEditor 
{
    /**
     * Uses the meta modifier when Platform.isMacintosh() is true and the control modifier
     * otherwise.
     */
    static int CTRL_OR_META = Platform.isMacintosh() ? KeyEvent.META_MASK : KeyEvent.CTRL_MASK;
    
    public AudioTranscriptionCellEditor() {
	super();
	textPane = new JTextPane();
	textPane.setCaret(new CaptionCellEditor.VisibleCaret());
	textPane.setEditorKit(new StyledEditorKit());
	addKeymapBindings(textPane);
	docSizeWatcher = new DocSizeWatcher(textPane);
    }

    protected void addKeymapBindings (JTextPane textPane) {
	// The new keymap takes the pane's current keymap as its parent, so any key not bound below
	// keeps its existing behavior.
	Keymap keymap = JTextPane.addKeymap("NewBindings", textPane.getKeymap());
	
	Action action = new DefaultEditorKit.CopyAction();
	KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_C, CTRL_OR_META);
	keymap.addActionForKeyStroke(key, action);
	
	action = new DefaultEditorKit.CutAction();
	key = KeyStroke.getKeyStroke(KeyEvent.VK_X, CTRL_OR_META);
	keymap.addActionForKeyStroke(key, action);
	
	action = new DefaultEditorKit.PasteAction();
	key = KeyStroke.getKeyStroke(KeyEvent.VK_V, CTRL_OR_META);
	keymap.addActionForKeyStroke(key, action);
	
	action = new FinishEditingAction(this);
	// Only Shift-Enter ends editing; plain Enter is not rebound here and falls through to the
	// parent keymap.
	key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK);
	keymap.addActionForKeyStroke(key, action);
	
	textPane.setKeymap(keymap);
    }

    public JTextPane getJTextPane() {
	return textPane;
    }

    public Object getCellEditorValue () {
	return textPane.getText();
    }

    public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column) {
	this.table = table;
	// A null value shows as an empty pane; any other value is cast to String, so a non-String
	// value throws ClassCastException.
	textPane.setText(value == null ? "" : (String)value);
	Document doc = textPane.getDocument();
	textPane.setDocument(doc); // tricky: causes the row and doc-listener to initialize
	// Moves the listener off the previous document first, so only the current document triggers
	// row resizing.
	docSizeWatcher.setDocument(doc);
	
	// Focus is requested later, after the table has installed the returned component.
	SwingUtilities.invokeLater(
	    new Runnable() { 
		public void run() { 
		    textPane.requestFocus(); 
		    textPane.repaint();
		}
	    });
	
	return textPane;
    }

    public boolean isCellEditable(EventObject anEvent) {
	if (anEvent instanceof MouseEvent) {
	    // A mouse event starts editing only after clickCountToStart clicks, which defaults to 1;
	    // any other event always starts it.
	    return ((MouseEvent)anEvent).getClickCount() >= clickCountToStart;
	}
	return true;
    }

    void adjustRowHeight () {
	if (table != null && table.isEditing()) {
	    int row = table.getEditingRow();
	    int currentRowHeight = table.getRowHeight(row);
	    // Uses the table's default row height as the floor: with a default of 16, a pane wanting
	    // 50 gives 50, and a pane wanting 10 gives 16.
	    int preferredHeight = Math.max(table.getRowHeight(), textPane.getPreferredSize().height);
	    // Changes of 2 pixels or less are ignored, so a current height of 48 against 50 stays,
	    // while 47 becomes 50.
	    if (Math.abs(currentRowHeight - preferredHeight) > 2) {
		table.setRowHeight(row, preferredHeight);
	    }
	}
    }

    class DocSizeWatcher implements DocumentListener, Runnable {
	
	DocSizeWatcher (JTextPane textPane) {
	    this.textPane = textPane;
	}

	public void setDocument (Document doc) {
	    if (this.doc != null) {
		this.doc.removeDocumentListener(this);
	    }
	    this.doc = doc;
	    if (this.doc != null) {
		this.doc.addDocumentListener(this);
	    }
	}
	
	public void run() {
	    adjustRowHeight();
	}
	
	public void changedUpdate (DocumentEvent e) {
	    // Resizing is deferred, so the pane is measured after the document event has finished.
	    SwingUtilities.invokeLater(this);
	}
	
	public void removeUpdate (DocumentEvent e) {
	    SwingUtilities.invokeLater(this);
	}
	
	public void insertUpdate (DocumentEvent e) {
	    SwingUtilities.invokeLater(this);
	}
	
	private JTextPane textPane;
	private Document doc;
    }

    static class FinishEditingAction extends AbstractAction {
	FinishEditingAction(AudioTranscriptionCellEditor editor) {
	    this.editor = editor;
	}

	public void actionPerformed(ActionEvent event) {
	    // Stops whichever editor the table currently has active, not necessarily this instance.
	    TableCellEditor editor = this.editor.table.getCellEditor();
	    if (editor != null)
		editor.stopCellEditing();
	}

	private final AudioTranscriptionCellEditor editor;
    }

    protected int clickCountToStart = 1;
    protected JTextPane textPane;
    protected JTable table;
    protected DocSizeWatcher docSizeWatcher;
}
