/*
 * Shows the segments of the caption selected in the caption track view as a table in the bottom
 * half of the split pane, and keeps those segments in step with edits to the caption.
 * setCaptionEntry switches the active caption: it deactivates the old segments, saves the divider
 * position, adds or removes this panel as the split pane's bottom component, and rebuilds both the
 * table model and a reference styled document translated from the caption's HTML. The propagate
 * methods take document events from the caption editor and apply the same insert, delete or style
 * change to referenceDoc and to every segment row, then redraw all rows. After edits,
 * updateCaptionTrackEntry writes the selected caption back into the track and marks the project
 * modified. A popup menu of time actions works on the selected row, and enableRowActions
 * recomputes which of them are enabled on each selection change.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.IntrospectionException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.util.TagLanguageParser;

public class SegmentPanel extends JPanel
{
	// Table column numbers
	
	static final int		ROW_NUMBER_COLUMN = 0;
	/**
	 * Indexes into the table column model; the four property names passed in makeTableModel fill
	 * columns 1 to 4, after the row-number column.
	 */
	static final int		TIME_INDEX_COLUMN = 1;
	static final int		END_TIME_COLUMN = 2;
	static final int		SPEAKER_COLUMN = 3;
	static final int		CAPTION_COLUMN = 4;
	
	/**
	 * Split pane divider position saved while a caption with segments was shown; it is reused when
	 * segments are shown again, unless it lies outside 10% to 90% of the pane height.
	 */
	protected int				lastRealDividerLocation;

	protected Captionator					captionator;
	protected CaptionTrackView				captionTrackView;
	protected SimpleHtmlTranslator			htmlTranslator;
	protected SegmentTable					table;
	protected BeanListTableModel			tableModel;
	protected JPopupMenu					tablePopupMenu;
	/**
	 * Caption whose segments the table shows; null when no caption is selected.
	 */
	protected CaptionEntry					activeCaptionEntry;
	/**
	 * HTML source of the active caption, from which referenceDoc is translated; null when no
	 * caption is active.
	 */
	protected String						captionHtml;
	/**
	 * Styled copy of the whole caption text whose offsets match the editor's document, so event
	 * offsets apply to it directly; null when the active caption has no segments or there is no
	 * active caption.
	 */
	protected StyledDocument				referenceDoc;
	protected SegmentCellEditor				segmentEditor;
	
	protected Action			setTimeAction;
	protected Action			unsetTimeAction;
	protected Action			setEndTimeAction;
	protected Action			unsetEndTimeAction;
	protected Action			gotoTimeAction;
	
	public
	SegmentPanel(final Captionator captionator, final CaptionTrackView captionTrackView)
	{
		this.captionator = captionator;
		this.captionTrackView = captionTrackView;
		
		htmlTranslator = new SimpleHtmlTranslator();
		// makeTableModel reads captionTrackView and captionator, so both fields must be assigned
		// above; it returns null if SegmentEntry cannot be introspected.
		tableModel = makeTableModel();
		table = new SegmentTable(captionTrackView, tableModel, tableModel.getTableColumnModel());
		table.getSelectionModel().addListSelectionListener(new SelectionHandler());
		table.setSegmentPanel(this);
		
		tablePopupMenu = createTablePopupMenu();
		
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}
	
	public CaptionEntry
	getCaptionEntry()
	{ return activeCaptionEntry; }
	
	/**
	 * Reads five integer widths from the captions.column-width.* keys and applies each as both the
	 * current and the preferred width. All five are parsed before any width is set, so a missing
	 * or non-numeric value makes parseInt throw and leaves every width unchanged.
	 */
	void
	setColumnWidths(Properties props)
	{
		TableColumnModel		tcm = tableModel.getTableColumnModel();
		String					prefix = "captions.column-width.";
		
		try
		{
			int 	c1 = Integer.parseInt(props.getProperty(prefix + "row-number"));
			int 	c2 = Integer.parseInt(props.getProperty(prefix + "start-time"));
			int 	c3 = Integer.parseInt(props.getProperty(prefix + "end-time"));
			int 	c4 = Integer.parseInt(props.getProperty(prefix + "speaker"));
			int 	c5 = Integer.parseInt(props.getProperty(prefix + "caption"));
			
			tcm.getColumn(ROW_NUMBER_COLUMN).setWidth(c1);
			tcm.getColumn(TIME_INDEX_COLUMN).setWidth(c2);
			tcm.getColumn(END_TIME_COLUMN).setWidth(c3);
			tcm.getColumn(SPEAKER_COLUMN).setWidth(c4);
			tcm.getColumn(CAPTION_COLUMN).setWidth(c5);

			tcm.getColumn(ROW_NUMBER_COLUMN).setPreferredWidth(c1);
			tcm.getColumn(TIME_INDEX_COLUMN).setPreferredWidth(c2);
			tcm.getColumn(END_TIME_COLUMN).setPreferredWidth(c3);
			tcm.getColumn(SPEAKER_COLUMN).setPreferredWidth(c4);
			tcm.getColumn(CAPTION_COLUMN).setPreferredWidth(c5);
		}
		catch (Exception e) { }
	}
	
	/**
	 * Walks the segments backwards so that deleting row i does not shift the rows still to visit;
	 * e.g. with segment lengths 5, 0, 0 it deletes row 2 and then row 1, leaving row 0. Empty
	 * segments are removed, and any segment with whitespace trimming off is reactivated with
	 * trimming on. The caption is then written back to the track.
	 */
	void
	captionEditFinished()
	{
		if(activeCaptionEntry != null)
		{
			ArrayList	segments = activeCaptionEntry.getSegments();
			boolean		changed = false;
			int			numSegments = segments == null ? 0 : segments.size();
			
			for(int i = numSegments-1; i >= 0 ; i--)
			{
				SegmentEntry	segEntry = (SegmentEntry) segments.get(i);
				if(segEntry.getSegmentLength() == 0)
				{
					tableModel.deleteRow(i);
					changed = true;
				}
				else if(!segEntry.getTrimWhitespace())
				{
					segEntry.deactivate();
					segEntry.setTrimWhitespace(true);
					segEntry.activate();
					changed = true;
				}
			}
			
			if(changed)
			{ tableModel.fireTableRowsUpdated(0, segments.size()); }
			
			updateCaptionTrackEntry();
		}
	}
	
	/**
	 * Needs a selected caption row, because that row index goes straight into the track entry
	 * list; the stored entry there is replaced by one rebuilt from the CaptionEntry.
	 */
	void
	updateCaptionTrackEntry()
	{
		CaptionTrack	captionTrack = captionTrackView.getCaptionTrack();
		int			row = captionTrackView.getSelectedCaptionRow();
		CaptionEntry	captionEntry = captionTrackView.getCaptionEntry(row);		
		captionTrack.getTrackEntries().set(row, captionEntry.toCaptionTrackEntry());
		captionator.setProjectModified();
	}
	
	public void
	setCaptionEntry(final CaptionEntry captionEntry)
	{
		// Reselecting the same caption keeps the current segment state and the divider where it
		// is.
		if(captionEntry == activeCaptionEntry)
		{ return; }
		
		final JSplitPane	splitPane = captionTrackView.getSplitPane();
		
		//
		// First clean up the previous caption, if any
		//
		
		if(activeCaptionEntry != null)
		{
			ArrayList	segments = activeCaptionEntry.getSegments();
			int		numSegs = segments == null ? 0 : segments.size();
		
			for(int i = 0; i < numSegs; i++)
			{
				// Leaving a caption deactivates each of its segments and turns whitespace trimming
				// back on.
				SegmentEntry	segEntry = (SegmentEntry) segments.get(i);
				segEntry.deactivate();
				segEntry.setTrimWhitespace(true);
			}
		
			//
			// Set aside the current divider location to set after we've collapsed 
			// the table again
			//
	
			if(numSegs > 0)
			{ lastRealDividerLocation = splitPane.getDividerLocation(); }
		}
		
		activeCaptionEntry = captionEntry;
		
		//
		// Calculate the active caption entry's segments
		//
		
		ArrayList	segments = captionEntry == null ? null : captionEntry.getSegments();
		
		//
		// Set or unset the splitPane's bottom component as appropriate
		//
		
		if(segments == null)
		{
			// With no segments the panel is removed from the split pane, so only the top component
			// is shown.
			splitPane.setBottomComponent(null);
			splitPane.revalidate();
		}
		else
		{
			splitPane.setBottomComponent(this);
			// The divider is placed from a later event, after this panel has been added as the
			// bottom component.
			SwingUtilities.invokeLater(new Runnable()
				{
					public void
					run()
					{
						int	divLoc = lastRealDividerLocation;
						int	height = splitPane.getHeight();
				
						// A saved location within 10% to 90% of the height is reused; otherwise
						// the divider goes to 60%. E.g. at height 500, a saved 30 is below 50, so
						// the divider moves to 300 and 300 is saved; a saved 350 is kept.
						if((divLoc < height * 0.1) || (divLoc > height * 0.9))
						{
							int newLoc = (int) (height * 0.6);
							splitPane.setDividerLocation(newLoc);
					
							lastRealDividerLocation = newLoc;
						}
						else
						{
							splitPane.setDividerLocation(divLoc);
						}
				
						splitPane.revalidate();
					}
				});
		}
		
		//
		// Rebuild the table model
		//

		if(captionEntry != null)
		{
			// captionHtml is set even for a caption without segments, but referenceDoc is built
			// only when segments exist, so the propagate methods return at once for such a
			// caption.
			captionHtml = captionEntry.getCaption().asHtmlSource();

			if(segments != null)
			{
				// The same default styles go to each segment and to the HTML translation of the
				// whole caption.
				AttributeSet	defaultStyles = captionator.getCurrentProject().getDefaultCaptionStyles();
				for(int i = 0; i < segments.size(); i++)
				{ ((SegmentEntry) segments.get(i)).setDefaultStyles(defaultStyles); }
				// If translation throws, the stack trace is printed and referenceDoc is not
				// assigned by this call.
				try
				{ referenceDoc = htmlTranslator.translateHtml(captionHtml, defaultStyles); }
				catch (IOException ioe)
				{ ioe.printStackTrace(); }
				catch(TagLanguageParser.TagFormatException tfe)
				{ tfe.printStackTrace(); }
			}
			else
			{ referenceDoc = null; }
			
			// The table always gets a list, which is empty when the caption has no segments.
			tableModel.setContents(segments != null ? segments : Collections.EMPTY_LIST);
		}
		else
		{
			tableModel.setContents(Collections.EMPTY_LIST);
			captionHtml = null;
			referenceDoc = null;
		}
	}
	
	SegmentTable
	getSegmentTable()
	{ return table; }
	
	/**
	 * The row is a model row; the cast relies on the model being built over SegmentEntry in
	 * makeTableModel.
	 */
	SegmentEntry
	getSegmentEntry(int row)
	{ return (SegmentEntry) tableModel.getRowModel(row); }
	
	TableCellEditor
	getTableCellEditor()
	{ return segmentEditor; }

	public MediaController
	getMediaController()
	{ return captionator.getMediaController(); }
	
	/**
	 * Ends any cell edit; for a text editor it returns the row, column and caret position so the
	 * edit can be resumed. It returns null when nothing was being edited or the editor is not a
	 * text component.
	 */
	EditState
	stopEditing()
	{
		EditState	result = null;
		
		if(table.isEditing())
		{
			Component	editComp = table.getEditorComponent();
			
			if(editComp instanceof JTextComponent)
			{
				int	row = table.getEditingRow();
				int	col = table.getEditingColumn();
				int	pos = ((JTextComponent) editComp).getCaretPosition();
				
				result = new EditState(table, row, col, pos);
			}
			
			// removeEditor discards the editor without asking it to commit; the track entry is
			// then rebuilt from the caption entry as it stands.
			table.removeEditor();
			updateCaptionTrackEntry();
		}
		
		return result;
	}

	/**
	 * Listens on the table and on its parent viewport, so a click in the empty area below the rows
	 * can also show the popup menu.
	 */
	public void
	addNotify()
	{
		super.addNotify();
		
		table.addMouseListener(new PopupMenuShower(table, tablePopupMenu));
		table.getParent().addMouseListener(new PopupMenuShower(table, tablePopupMenu));
	}
	
	/**
	 * Builds a model over SegmentEntry beans from four properties, then right-aligns the first
	 * four columns and sets width ranges, renderers and editors. The casts assume the default
	 * renderers are JLabels.
	 */
	BeanListTableModel
	makeTableModel()
	{
		BeanListTableModel	tableModel = null;
		
		try
		{
			tableModel = new BeanListTableModel(SegmentEntry.class,
												   true,
												   new String[] { "startTimeString", "endTimeString", "speaker", "captionSegmentDocument" },
												   new String[] { "Start Time", "End Time", "Speaker", "Caption Segment" },
												   new ArrayList());
		}
		catch(IntrospectionException e)
		{
			e.printStackTrace();
			return null;
		}
		
		TableColumnModel	tcm = tableModel.getTableColumnModel();
		
		((JLabel) tcm.getColumn(ROW_NUMBER_COLUMN).getCellRenderer()).setHorizontalAlignment(JLabel.RIGHT);
		((JLabel) tcm.getColumn(TIME_INDEX_COLUMN).getCellRenderer()).setHorizontalAlignment(JLabel.RIGHT);
		((JLabel) tcm.getColumn(END_TIME_COLUMN).getCellRenderer()).setHorizontalAlignment(JLabel.RIGHT);
		((JLabel) tcm.getColumn(SPEAKER_COLUMN).getCellRenderer()).setHorizontalAlignment(JLabel.RIGHT);
		
		tcm.getColumn(ROW_NUMBER_COLUMN).setPreferredWidth(40);
		tcm.getColumn(ROW_NUMBER_COLUMN).setMinWidth(30);
		tcm.getColumn(ROW_NUMBER_COLUMN).setMaxWidth(60);
		
		tcm.getColumn(TIME_INDEX_COLUMN).setPreferredWidth(90);
		tcm.getColumn(TIME_INDEX_COLUMN).setMinWidth(40);
		tcm.getColumn(TIME_INDEX_COLUMN).setMaxWidth(120);
		tcm.getColumn(TIME_INDEX_COLUMN).setCellEditor(TimeCodeCellEditor.makeInstance(CaptionTrackView.MONOSPACE_FONT));

		tcm.getColumn(END_TIME_COLUMN).setPreferredWidth(90);
		tcm.getColumn(END_TIME_COLUMN).setMinWidth(40);
		tcm.getColumn(END_TIME_COLUMN).setMaxWidth(120);
		tcm.getColumn(END_TIME_COLUMN).setCellEditor(TimeCodeCellEditor.makeInstance(CaptionTrackView.MONOSPACE_FONT));

		tcm.getColumn(SPEAKER_COLUMN).setCellRenderer(new CaptionCellRenderer(captionator, false));
		tcm.getColumn(SPEAKER_COLUMN).setPreferredWidth(100);
		tcm.getColumn(SPEAKER_COLUMN).setMinWidth(50);
		tcm.getColumn(SPEAKER_COLUMN).setMaxWidth(200);

		tcm.getColumn(CAPTION_COLUMN).setCellRenderer(new CaptionCellRenderer(captionator, true));
		tcm.getColumn(CAPTION_COLUMN).setPreferredWidth(450);
		tcm.getColumn(CAPTION_COLUMN).setMinWidth(100);
		tcm.getColumn(CAPTION_COLUMN).setMaxWidth(2000);
	
		// captionTrackView must already be assigned, as the constructor does before calling this
		// method; the editor gets this panel before construction ends.
		StyleBar	stylebar = captionTrackView.stylebar;
		segmentEditor = new SegmentCellEditor(captionTrackView, stylebar);		
		segmentEditor.setSegmentPanel(this);
		tableModel.setColumnCellEditor(CAPTION_COLUMN, segmentEditor);
		
		return tableModel;
	}
	
	/**
	 * The five actions are kept in fields so that enableRowActions can switch them; they are added
	 * to the menu in display order.
	 */
	protected JPopupMenu
	createTablePopupMenu()
	{
		JPopupMenu popup = new JPopupMenu();
				
		popup.setBorder(BorderFactory.createRaisedBevelBorder());
		
		setTimeAction = new SetTimeAction(this, "Set caption time from media player");
		setEndTimeAction = new SetEndTimeAction(this, "Set end time from media player");
		unsetTimeAction = new UnsetTimeAction(this, "Unset caption time");
		unsetEndTimeAction = new UnsetEndTimeAction(this, "Unset caption time");
		gotoTimeAction = new GotoTimeAction(this, "Go to caption time in media");
		
		popup.add(setTimeAction);
		popup.add(setEndTimeAction);
		popup.add(unsetTimeAction);
		popup.add(unsetEndTimeAction);
		popup.add(gotoTimeAction);
		
		return popup;
	}
	
	/**
	 * Moves down within the segment table; from the last row, or when the table has no rows, it
	 * focuses the caption table and selects the next caption there. E.g. with 3 rows, row 1 goes
	 * to row 2, row 2 passes on to the caption track, and no selection (-1) selects row 0.
	 */
	void
	selectNextRow()
	{
		int	numRows = table.getRowCount();
		int	row = table.getSelectedRow();
		
		if(row < numRows - 1)
		{ table.setRowSelectionInterval(row+1, row+1); }
		else
		{
			captionTrackView.table.requestFocus();
			captionTrackView.selectNextRow();
		}
	}
	
	/**
	 * The set-time actions need a media controller and at most one selected row. The unset actions
	 * need exactly one row whose time is 0 or more, with -1 meaning unset, and go-to needs both
	 * conditions. The && checks ensure that entry is dereferenced only when exactly one row is
	 * selected.
	 */
	void
	enableRowActions()
	{
		int				numSelectedRows = table.getSelectedRowCount();
		MediaController	mediaController = getMediaController();
		SegmentEntry	entry = numSelectedRows == 1 ? getSegmentEntry(table.getSelectedRow()) : null;
		
		setTimeAction.setEnabled(mediaController != null && numSelectedRows <= 1);
		setEndTimeAction.setEnabled(mediaController != null && numSelectedRows <= 1);
		unsetTimeAction.setEnabled(numSelectedRows == 1 && entry.getStartTime() >= 0.0);
		unsetEndTimeAction.setEnabled(numSelectedRows == 1 && entry.getEndTime() >= 0.0);
		gotoTimeAction.setEnabled(mediaController != null && numSelectedRows == 1 && entry.getStartTime() >= 0.0);
	}

	//
	// Methods to handle on-the-fly caption changes.
	//	
	
	void
	propagateStyleEdit(DocumentEvent event, StyledDocument captionDoc, String originalHtmlSource)
	{
		// Event offsets are applied to referenceDoc unchanged, which only lines up while both
		// documents have the same length, so on a mismatch the lengths are printed and the edit is
		// skipped.
		if(referenceDoc == null)
		{ return; }
		
		if(referenceDoc.getLength() != captionDoc.getLength())
		{
			System.out.println("Reference document is the wrong length!!");
			System.out.println("Caption doc length    = " + captionDoc.getLength());
			System.out.println("Reference doc length  = " + referenceDoc.getLength());
			return;
		}
		
		int			offset = event.getOffset();
		int			length = event.getLength();
		int			numRows = tableModel.getRowCount();
		// Attributes are sampled only at the event's start offset, and the result is applied to
		// the whole range. E.g. bolding offsets 4 to 9 finds bold differing at 4, then sets bold
		// on 4 to 9 of referenceDoc and of each segment.
		AttributeSet	a1 = captionDoc.getCharacterElement(offset).getAttributes();
		AttributeSet	a2 = referenceDoc.getCharacterElement(offset).getAttributes();
		SimpleAttributeSet	changes = new SimpleAttributeSet();
		
		if(StyleConstants.isBold(a1) != StyleConstants.isBold(a2))
		{ StyleConstants.setBold(changes, StyleConstants.isBold(a1)); }
		
		if(StyleConstants.isItalic(a1) != StyleConstants.isItalic(a2))
		{ StyleConstants.setItalic(changes, StyleConstants.isItalic(a1)); }
		
		if(StyleConstants.isUnderline(a1) != StyleConstants.isUnderline(a2))
		{ StyleConstants.setUnderline(changes, StyleConstants.isUnderline(a1)); }
		
		if(StyleConstants.getFontSize(a1) != StyleConstants.getFontSize(a2))
		{ StyleConstants.setFontSize(changes, StyleConstants.getFontSize(a1)); }
		
		if(!StyleConstants.getFontFamily(a1).equals(StyleConstants.getFontFamily(a2)))
		{ StyleConstants.setFontFamily(changes, StyleConstants.getFontFamily(a1)); }
		
		if(!StyleConstants.getForeground(a1).equals(StyleConstants.getForeground(a2)))
		{ StyleConstants.setForeground(changes, StyleConstants.getForeground(a1)); }
		
		if(!StyleConstants.getBackground(a1).equals(StyleConstants.getBackground(a2)))
		{ StyleConstants.setBackground(changes, StyleConstants.getBackground(a1)); }
		
		// The false argument merges changes into the existing attributes, so other styles in the
		// range are kept.
		if(changes.getAttributeCount() > 0)
		{
			referenceDoc.setCharacterAttributes(offset, length, changes, false);
			
			for(int i = 0; i < numRows; i++)
			{
				SegmentEntry	segEntry = getSegmentEntry(i);
				segEntry.applyStyleChanges(offset, length, changes);
			}
		}
		
		// Alignment is read from the first paragraph only, then applied to the whole reference
		// document and to each segment.
		a1 = captionDoc.getParagraphElement(0).getAttributes();
		a2 = referenceDoc.getParagraphElement(0).getAttributes();
		
		if(StyleConstants.getAlignment(a1) != StyleConstants.getAlignment(a2))
		{
			changes = new SimpleAttributeSet();
			
			StyleConstants.setAlignment(changes, StyleConstants.getAlignment(a1));
			
			referenceDoc.setParagraphAttributes(0, referenceDoc.getLength(), changes, false);
			
			for(int i = 0; i < numRows; i++)
			{
				SegmentEntry	segEntry = getSegmentEntry(i);
				segEntry.applyAlignmentChanges(changes);
			}
		}
		
		tableModel.fireTableRowsUpdated(0, numRows);
	}
	
	/**
	 * Mirrors an insertion into the caption editor: the inserted text and its attributes are
	 * copied into referenceDoc at the same offset and passed to every segment, with the last
	 * argument true only for the last row.
	 */
	void
	propagateTextInsert(DocumentEvent event, StyledDocument doc, String originalHtmlSource)
	{
		if(referenceDoc == null)
		{ return; }
		
		int			offset = event.getOffset();
		int			length = event.getLength();
		int			numRows = tableModel.getRowCount();

		try
		{
			String			text = doc.getText(offset, length);
			int				docLength = doc.getLength();
			// If the offset equals the document length and the document is longer than 1,
			// attributes come from the previous character; e.g. length 10 at offset 10 reads
			// offset 9, otherwise the offset itself is used.
			int				attrsOffset = docLength > 1 && offset == docLength ? offset - 1 : offset;
			AttributeSet	attrs = doc.getCharacterElement(attrsOffset).getAttributes();

			referenceDoc.insertString(offset, text, attrs);

			for(int i = 0; i < numRows; i++)
			{
				SegmentEntry	segEntry = getSegmentEntry(i);
				segEntry.insertText(offset, text, attrs, i == numRows-1);
			}

		}
		catch(BadLocationException badLoc)
		{ System.err.println(badLoc); }

		// Rows are redrawn even when copying the text failed.
		tableModel.fireTableRowsUpdated(0, numRows);
	}
	
	/**
	 * Removes the same offset and length from referenceDoc and from each segment, keeping
	 * referenceDoc the same length as the editor's document.
	 */
	void
	propagateTextDelete(DocumentEvent event, StyledDocument doc, String originalHtmlSource)
	{
		if(referenceDoc == null)
		{ return; }
		
		int			offset = event.getOffset();
		int			length = event.getLength();
		int			numRows = tableModel.getRowCount();
		
		try
		{
			referenceDoc.remove(offset, length);
			
			for(int i = 0; i < numRows; i++)
			{
				SegmentEntry	segEntry = getSegmentEntry(i);
				segEntry.deleteText(offset, length);
			}
		}
		catch(BadLocationException badLoc)
		{ System.err.println(badLoc); }
		
		tableModel.fireTableRowsUpdated(0, numRows);
	}
	
	/**
	 * On each selection change the popup is hidden and action enablement is recomputed for the new
	 * selection.
	 */
	class
	SelectionHandler implements ListSelectionListener
	{
		public void
		valueChanged(ListSelectionEvent e)
		{
			if(tablePopupMenu != null)
			{ tablePopupMenu.setVisible(false); }
			
			enableRowActions();
		}
	}
}
