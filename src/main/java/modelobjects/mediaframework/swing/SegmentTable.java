/*
 * A JTable for caption segments that starts editing on Enter, refuses edits while several rows are
 * selected, styles cells by model column and resizes caption rows to fit what they render. It
 * listens for focus on itself and on each editor component it prepares, swapping the enclosing
 * scroll pane's border and setting the CaptionTrackView's segment and caption focus flags.
 * Removing an editor commits a pending SegmentCellEditor edit, then repaints the track view's
 * table and updates the segment panel, so setSegmentPanel must run before any edit ends. insertRow
 * and deleteRow pass straight to the BeanListTableModel.
 */
package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class SegmentTable extends JTable implements FocusListener {
//-----------------------------------------------------------------------------
	static final int ROW_NUMBER_COLUMN = 0;
	static final int TIME_INDEX_COLUMN = 1;
	static final int END_TIME_COLUMN = 2;
	static final int SPEAKER_COLUMN = 3;
	static final int CAPTION_COLUMN = 4;

	static final Font MONOSPACE_FONT = CaptionTrackView.MONOSPACE_FONT;
	static Color NORMAL_BACKGROUND_COLOR = new Color(0xFFFFD0);

    protected CaptionTrackView captionTrackView;
    protected BeanListTableModel tableModel;
    protected SegmentPanel segmentPanel;

	protected Border focusBorder = BorderFactory.createLineBorder(Color.black, 2);
	protected Border nonFocusBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);

    /**
     * Editor components that already carry this focus listener; the contains check in
     * prepareEditor keeps a reused editor component from being registered twice.
     */
    protected ArrayList focusableComponents = new ArrayList();

//-----------------------------------------------------------------------------
    public SegmentTable (CaptionTrackView captionTrackView, BeanListTableModel tableModel, TableColumnModel columnModel) {

        super (tableModel, columnModel);
        this.captionTrackView = captionTrackView;
        this.tableModel = tableModel;

        setIntercellSpacing (new Dimension (3, 3));
        // Adds 4 pixels to the default row height; per-row heights set later in prepareRenderer
        // take precedence for caption rows.
        setRowHeight (getRowHeight ()+4);

		// Enter is bound in the focused-table input map to edit the selected cell; with no
		// selection the row is -1 and JTable.editCellAt returns false, so nothing happens.
		final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		final Action action = new AbstractAction() {
		    public void actionPerformed(ActionEvent event) {
				editCellAt(getSelectedRow(), getSelectedColumn());
		    }
		};
		getInputMap().put(key, "startEditing");
		getActionMap().put("startEditing", action);

	 	addFocusListener(this);
    }

//-----------------------------------------------------------------------------
	@Override
	public boolean isManagingFocus() {
		return false;
	}

//-----------------------------------------------------------------------------
    @Override
    public boolean isCellEditable(int index, int columnIndex) {

		// For example, with two rows selected every cell reports not editable, even those the
		// model would allow.
		return getSelectedRowCount() == 1 && super.isCellEditable (index, columnIndex);	// No editing while multiple rows are selected
	}

//-----------------------------------------------------------------------------
	@Override
	public void removeEditor() {
		// Commit a pending segment edit before the editor is removed
		if (isEditing()) {
			TableCellEditor cellEditor = getCellEditor();
			if (cellEditor instanceof SegmentCellEditor) {
				SegmentCellEditor segmentCellEditor = (SegmentCellEditor)cellEditor;
				// The pending edit is committed only when the editor holds a segment document;
				// otherwise the editor is just removed.
				if (segmentCellEditor.segmentDoc != null)
					segmentCellEditor.stopCellEditing();
			}
		}
		super.removeEditor();
		// Runs after the editor is gone so the repaint and the caption track entry reflect the
		// committed value.
		captionTrackView.table.repaint();
		segmentPanel.updateCaptionTrackEntry();
	}

//-----------------------------------------------------------------------------
	@Override
	public Component prepareEditor(TableCellEditor editor, int row, int column) {

        // Register each new editor component so its focus changes are tracked

	    final Component comp = super.prepareEditor(editor, row, column);
        if (!focusableComponents.contains(comp)) {
            focusableComponents.add(comp);
            comp.addFocusListener(this);
        }
	    return comp;
	}

//-----------------------------------------------------------------------------
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {

        // Prepare the component by telling it what to show, whether
        // it's selected, etc., then return it.

        Component comp = super.prepareRenderer(renderer, row, column);

		int modelColumn = convertColumnIndexToModel(column);

		// Row numbers and both time columns use a monospace font so their digits line up from row
		// to row.
		if (modelColumn == ROW_NUMBER_COLUMN || modelColumn == TIME_INDEX_COLUMN || modelColumn == END_TIME_COLUMN)
			comp.setFont (MONOSPACE_FONT);

		// Selected rows keep the selection colours from super; unselected row-number cells copy
		// the header look.
		if (!isRowSelected(row)){
			if (modelColumn == ROW_NUMBER_COLUMN) {
				comp.setForeground (Color.black);
				comp.setBackground (getTableHeader().getBackground());
			}
			else
				comp.setBackground (NORMAL_BACKGROUND_COLOR);
		}

		// The component is sized to its cell before measuring, so a wrapping component reports its
		// height for the column's current width.
		comp.setBounds(getCellRect(row,column,true));
		try {
	        int prefHeight = (int)comp.getPreferredSize().getHeight() + 2;
	        int currHeight = getRowHeight (row);
	        // The row being edited is skipped so it does not resize mid-typing. Example: a current
	        // height of 30 and a preferred height of 16 shrinks the row to 16, because 16 < 18; a
	        // preferred height of 20 falls inside the 12-pixel band and leaves the row unchanged.
	        if (getEditingRow() != row && modelColumn == CAPTION_COLUMN &&
        			(prefHeight > currHeight || prefHeight < currHeight-12))	// Allow rows to shrink
	           	setRowHeight (row, prefHeight);

	        return comp;
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
		        	"An error has occurred preparing segments area.\n"+
					"Please click out of cell editor and then try again",
		 			"Runtime Error in Cell Editor", JOptionPane.ERROR_MESSAGE);
			JLabel label = new JLabel("");
			return label;
		}
    }

//-----------------------------------------------------------------------------
	@Override
	public boolean editCellAt(int index, int columnIndex, EventObject e) {

		boolean doEdit = super.editCellAt(index, columnIndex, e);
		// The track view is told only when an edit actually started, not on every attempt.
		if (doEdit && captionTrackView != null)
			captionTrackView.startEditingSegment();

		return doEdit;
	}

//-----------------------------------------------------------------------------
	void insertRow (SegmentEntry segmentEntry, int insertRow) {

		tableModel.insertRow (segmentEntry, insertRow);
	}

	void deleteRow (int deleteRow) {

		tableModel.deleteRow (deleteRow);
	}

//-----------------------------------------------------------------------------
    @Override
    public void addNotify() {
        super.addNotify();
        // Runs once the table joins a displayable hierarchy; it expects a JScrollPane ancestor to
        // carry the focus border.
        JScrollPane scroller = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        scroller.setBorder(nonFocusBorder);
    }

//-----------------------------------------------------------------------------
	public void focusGained(FocusEvent e) {
        JScrollPane scroller = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        scroller.setBorder(focusBorder);
        // The two flags are kept opposite, marking this table, not the caption table, as focused.
        captionTrackView.segmentTableHasFocus = true;
        captionTrackView.captionTableHasFocus = false;
	}

//-----------------------------------------------------------------------------
	public void focusLost(FocusEvent e) {
        final JScrollPane scroller = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        scroller.setBorder(nonFocusBorder);
        
		// Focus may have moved to an editor component inside the table, so the check is deferred
		// until the new focus owner is settled; if focus is within the table, the border and flags
		// are restored.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				// If focus moved to a component inside the table, keep the focus border
				Component comp = SwingUtilities.findFocusOwner(SegmentTable.this);
					if (comp != null) {
						scroller.setBorder(focusBorder);
						captionTrackView.segmentTableHasFocus = true;
						captionTrackView.captionTableHasFocus = false;
                    }
			}
		});
	}

//-----------------------------------------------------------------------------
	protected void setSegmentPanel(SegmentPanel sp) {segmentPanel = sp;}
	
}
