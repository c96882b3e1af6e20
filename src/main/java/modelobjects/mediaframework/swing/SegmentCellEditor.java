package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TextAction;

import modelobjects.mediaframework.project.MagpieProject;

/**
 * Implements a cell editor for a track view
 */
public class SegmentCellEditor extends CaptionCellEditor
	implements DocumentListener, Runnable {

	/** pointer back to view that created this object */
	protected CaptionTrackView captionTrackView;
	
	/** pointer back to the entry that is being edited */
	protected SegmentEntry segmentEntry;
	
	/**
	 * pointer to the document for the caption segment; we listen
	 * to this document for changes and copy them into the full caption
	 */
	protected StyledDocument segmentDoc;
	
	/** pointer to the document for the full caption */
	protected StyledDocument captionDoc;
	
	/** offset into caption where segmentDoc starts */
	protected int segOffset;
	
	/** action for split command */
	protected Action splitAction;
	
	/** action for join command */
	protected Action joinAction;
	
	protected SegmentPanel segmentPanel;
	
	protected transient Color  borderColor;
	
	public SegmentCellEditor(
		CaptionTrackView captionTrackView, StyleBar stylebar) {
			
			super(captionTrackView, stylebar);
		
			this.captionTrackView = captionTrackView;
			
			JTextPane textPane = getJTextPane();
			textPane.setOpaque(true);
			textPane.setBackground(Color.white);
			
			addKeymapBindings(textPane);
			textPane.setEditable(false);
			
			textPane.setCaret(new VisibleCaret());
	}
	
	/**
	 * The editing row has to be read before super.stopCellEditing(), because JTable clears it once
	 * editing stops. Removing this listener first means later changes to the segment document are
	 * no longer copied into the caption.
	 */
	public boolean stopCellEditing() {
		if (segmentPanel != null && this.table != null) {
			SegmentTable segTable = (SegmentTable)this.table;
			int rowNum = segTable.getEditingRow();
			SegmentEntry entry = segmentPanel.getSegmentEntry(rowNum);
			entry.deactivate();
		}
		
		if (segmentDoc != null) {
			segmentDoc.removeDocumentListener(this);
			segmentDoc = null;
			captionDoc = null;
		}
		return super.stopCellEditing();
	}
	
	/**
	* This method ends the cell editing without saving the current value.
	* SegmentCellEditor overrides this method to roll back any edits
	* made to the segment.
	*/
	public void cancelCellEditing() {

		/*
		* We just roll back any edits for now.
		*/
		System.out.println("Cancelling cell edits!");
		if (segmentPanel != null && this.table != null) {
			SegmentTable segTable = (SegmentTable)this.table;
			int rowNum = segTable.getEditingRow();
			SegmentEntry entry = segmentPanel.getSegmentEntry(rowNum);
			entry.cancelEdits();
		}

		if (segmentDoc != null) {
			segmentDoc.removeDocumentListener(this);
			segmentDoc = null;
			captionDoc = null;
		}

		// update displays to reflect the change
		segmentPanel.updateCaptionTrackEntry();
		super.cancelCellEditing();
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value,
		boolean isSelected, final int row, int column) {

			this.table = table;
		
			// The object passed in here is the column data (only) not the row data
			// so we can't really use it as the attribute set (though we may want
			// to do something with the contents of the first column here...)
			
			SegmentEntry entry = segmentPanel.getSegmentEntry(row);
			this.setSegmentEntry(entry);
			
			JTextPane textPane = getJTextPane();
			textPane.setDocument(segmentDoc);
			
			// Focus is requested later so that it happens after the table has installed and shown
			// the returned editor component.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					textPane.requestFocus();
					textPane.repaint();
					captionTrackView.setEditingStyles(true);
				}
			});
			
			MagpieProject project = getProject();
			textPane.setBackground(project.getCaptionBackgroundColor());
			
			Color caretColor = project.getCaptionEditorCaretColor();
			textPane.setCaretColor(caretColor);
			
			// borderColor is transient, so it is null on the first edit and again after
			// deserialization. The border is built only then, not on every edit.
			if (borderColor == null) {
				borderColor = Color.green;
				textPane.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(borderColor, 3),
					BorderFactory.createEmptyBorder(1, 1, 1, 1)));
			}

			return textPane;
	}

	/**
	 * Convenience method to set the entry for this editor,
	 * so that it can use the caption segment document
	 */
	void setSegmentEntry(SegmentEntry entry) {
		// This attaches this editor as a listener on every call. stopCellEditing or
		// cancelCellEditing must detach it before another entry is set, or one edit would be
		// copied twice.
		this.segmentEntry = entry;
		this.segmentDoc = entry.getCaptionSegmentDocument();
		this.captionDoc = entry.getFullCaptionDocument();
		// Segment offsets map to caption offsets by adding segOffset. For example, with a display
		// start of 10, a change at segment offset 3 lands at caption offset 13.
		this.segOffset = entry.getDisplayStart();
		segmentDoc.addDocumentListener(this);
	}

	/**
	 * This is overridden to return the value of the segment;
	 * the value of the table row is inferred by the listener from
	 * this change
	 */
	public Object getCellEditorValue() {
		// This returns the pane's live document itself, not a snapshot of its text.
		return getJTextPane().getStyledDocument();
	}
	
	/**
	 * Utility for invokeLater
	 */
	public void run() {
		adjustRowHeight();
	}

	//*****************************************************************
	// DocumentListener
	//******************************************************************

	/**
	 * Gives notification that a portion of the document has had its
	 * attributes changed.
	 *
	 * @param e the document event (a DefaultDocumentEvent)
	 */
	public void changedUpdate(DocumentEvent e)  {
		segmentEntry.setModified(true);
		int offset = e.getOffset();
		int length = e.getLength();
		
		AttributeSet segmentAttrs =
			segmentDoc.getCharacterElement(offset).getAttributes();
		AttributeSet captionAttrs =
			captionDoc.getCharacterElement(offset + segOffset).getAttributes();

		// Only attributes that differ from the caption are put into changes. The final false
		// merges them into the caption's existing attributes instead of replacing them.
		SimpleAttributeSet changes = new SimpleAttributeSet();
		
		if (StyleConstants.isBold(segmentAttrs) !=
			StyleConstants.isBold(captionAttrs)) {
				
			StyleConstants.setBold(changes, StyleConstants.isBold(segmentAttrs));
		}
		
		if (StyleConstants.isItalic(segmentAttrs) !=
			StyleConstants.isItalic(captionAttrs)) {
				
			StyleConstants.setItalic(changes, StyleConstants.isItalic(segmentAttrs));
		}
		
		if (StyleConstants.isUnderline(segmentAttrs) !=
			StyleConstants.isUnderline(captionAttrs)) {
				
			StyleConstants.setUnderline(
				changes, StyleConstants.isUnderline(segmentAttrs));
		}
		
		// Font sizes are ints, so != is a value comparison here.
		if (StyleConstants.getFontSize(segmentAttrs) !=
			StyleConstants.getFontSize(captionAttrs)) {
			StyleConstants.setFontSize(
				changes, StyleConstants.getFontSize(segmentAttrs));
		}
		
		if (! StyleConstants.getFontFamily(segmentAttrs).equals(
			StyleConstants.getFontFamily(captionAttrs))) {
				
			StyleConstants.setFontFamily(
				changes, StyleConstants.getFontFamily(segmentAttrs));
		}
		
		if (! StyleConstants.getForeground(
			segmentAttrs).equals(StyleConstants.getForeground(captionAttrs))) {
				
			StyleConstants.setForeground(
				changes, StyleConstants.getForeground(segmentAttrs));
		}
		
		if (! StyleConstants.getBackground(
			segmentAttrs).equals(StyleConstants.getBackground(captionAttrs))) {
				
			StyleConstants.setBackground(
				changes, StyleConstants.getBackground(segmentAttrs));
		}

		captionDoc.setCharacterAttributes(offset + segOffset, length, changes, false);

		// Alignment is compared only on the first paragraph of each document. A difference is
		// applied to the whole caption, not just this segment's range.
		segmentAttrs = segmentDoc.getParagraphElement(0).getAttributes();
		captionAttrs = captionDoc.getParagraphElement(0).getAttributes();
		
		if (StyleConstants.getAlignment(segmentAttrs) !=
			StyleConstants.getAlignment(captionAttrs)) {

			changes = new SimpleAttributeSet();
			StyleConstants.setAlignment(
				changes, StyleConstants.getAlignment(segmentAttrs));
			captionDoc.setParagraphAttributes(
				0, captionDoc.getLength(), changes, false);
		}
		
		// adjustRowHeight runs after this document event has finished, so the height reflects the
		// updated text.
		SwingUtilities.invokeLater(this);
	}

	/**
	 * Gives notification that there was an insert into the document.  The
	 * range given by the DocumentEvent bounds the freshly inserted region.
	 *
	 * @param e the document event
	 */
	public void insertUpdate(DocumentEvent e) {
		segmentEntry.setModified(true);
		int offset = e.getOffset();
		int length = e.getLength();
		
		try {
			String text = segmentDoc.getText(offset, length);
			// The inserted text takes the attributes of the character at the start of the insert.
			// A run with mixed styles is copied with one style.
			AttributeSet attrs = segmentDoc.getCharacterElement(offset).getAttributes();
			captionDoc.insertString(offset + segOffset, text, attrs);
		} catch (BadLocationException badLoc) {
			System.err.println(badLoc);
		}
		
		SwingUtilities.invokeLater(this);
	}

	/**
	 * Gives notification that a portion of the document has been
	 * removed.  The range is given in terms of what the view last
	 * saw (that is, before updating sticky positions).
	 *
	 * @param e the document event
	 */
	public void removeUpdate(DocumentEvent e) {
		segmentEntry.setModified(true);
		int offset = e.getOffset();
		int length = e.getLength();
		
		try {
			// The segment text is already gone at this point, so only the offset and length are
			// carried over to the caption.
			captionDoc.remove(offset + segOffset, length);
		} catch (BadLocationException badLoc) {
			System.err.println(badLoc);
		}
		
		SwingUtilities.invokeLater(this);
	}

	/**
	* The attachment of new key bindings to the JTextPane of the editor.
	*/
	protected void addKeymapBindings(JTextPane textPane) {
		Keymap parent = textPane.getKeymap();
		// Keys not bound here fall back to the parent keymap.
		Keymap juiced = JTextPane.addKeymap("StyleBindings", parent);
		Action action;
		KeyStroke key;

		action = new SplitSegmentAction(this);
		action.putValue(Action.NAME, "Split");
		// Enter splits the segment, so it never inserts a line break.
		key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		juiced.addActionForKeyStroke(key, action);
		splitAction = action;

		action = new JoinSegmentsAction(this);
		action.putValue(Action.NAME, "Join");
		key = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
		
		//bind delete-previous to nothing so as to allow the join command
		textPane.getActionMap().remove("delete-previous");
		juiced.addActionForKeyStroke(key, action);
		joinAction = action;
		
		textPane.setKeymap(juiced);
	}
	
	Icon getIcon(String name) {
		URL imageURL = 
			getClass().getResource("/toolbarButtonGraphics/" + name); //NOI18N
		// A missing image resource gives a null icon instead of an exception.
		return (imageURL == null) ? null : new ImageIcon(imageURL);
	}
	
	void setSegmentPanel(SegmentPanel panel) {
		this.segmentPanel = panel;
	}
	
	/**
	 * Split command on the segmentEditor
	 */
	static class SplitSegmentAction extends TextAction {

		/** segmentEditor that we're splitting */
		private final SegmentCellEditor cellEditor;

		SplitSegmentAction(SegmentCellEditor editor) {
			super("SplitSegment");
			this.cellEditor = editor;
		}
		
		/**
		 * Splitting at position 0 or at or past the segment's displayed length would leave an
		 * empty segment, so those positions are refused.
		 */
		public void actionPerformed(ActionEvent event) {
			if (cellEditor.segmentPanel == null) {
				return;
			}
			
			JTextPane comp = (JTextPane) getTextComponent(event);
			int splitPos = comp.getCaretPosition();
			
			// first, can't split at 0
			if (splitPos <= 0) {
				System.out.println("Cannot Split at " + splitPos);
				return;
			}
			
			SegmentTable segTable = cellEditor.segmentPanel.getSegmentTable();
			int rowNum = segTable.getEditingRow();
			SegmentEntry currentEntry =
				cellEditor.segmentPanel.getSegmentEntry(rowNum);
			
			if (splitPos >= currentEntry.getDisplayLength()) {
				System.out.println("Cannot Split at end of segment:" + splitPos);
				return;
			}
			
			cellEditor.segmentEntry.setModified(true);
			// Editing stops before the split so the listener is detached and the split's document
			// changes are not mirrored again. rowNum was read while editing was still active.
			cellEditor.stopCellEditing();
			
			SegmentEntry newEntry = currentEntry.split(splitPos);
			segTable.insertRow(newEntry, rowNum + 1);
			// The new second half is selected.
			segTable.setRowSelectionInterval(rowNum + 1, rowNum + 1);
			
			cellEditor.segmentPanel.updateCaptionTrackEntry();
		}	
	}
	
	/**
	 * join the segment's text onto the end of the previous segment
	 */
	static class JoinSegmentsAction  extends TextAction {
		/** segmentEditor that we're joining */
		private final SegmentCellEditor cellEditor;

		JoinSegmentsAction(SegmentCellEditor editor) {
			super("JoinSegments");
			this.cellEditor = editor;
		}
		
		/**
		 * Backspace away from the start moves the caret to position 0. Only a second backspace at
		 * position 0 joins, so the first press never deletes text.
		 */
		public void actionPerformed(ActionEvent event) {
			JTextComponent comp = getTextComponent(event);
			int caretPos = comp.getCaretPosition();
			
			SegmentTable segTable = cellEditor.segmentPanel.getSegmentTable();
			int rowNum = segTable.getEditingRow();
			
			// what row am I on?  if 0, then I cannot join at all
			if (rowNum == 0) {
				System.out.println("Cannot join row 0 (no previous row)");
				return;
			}
			
			//if not at start of document, just move the caret to the start
			if (caretPos > 0) {
				comp.setCaretPosition(0);
				return;
			}
			
			cellEditor.segmentEntry.setModified(true);
			// Editing stops before the join for the same reason as in split. rowNum is still the
			// row that was being edited.
			cellEditor.stopCellEditing();
			
			//get segment one row up, and the segment in this row
			SegmentEntry previousEntry =
				cellEditor.segmentPanel.getSegmentEntry(rowNum - 1);
			SegmentEntry currentEntry =
				cellEditor.segmentPanel.getSegmentEntry(rowNum);
			previousEntry.joinToEnd(currentEntry);
			
			// After the current row is deleted, the previous row now holds the joined text and is
			// selected.
			segTable.deleteRow(rowNum);
			segTable.setRowSelectionInterval(rowNum - 1, rowNum - 1);
			
			cellEditor.segmentPanel.updateCaptionTrackEntry();
		}
	}
}
