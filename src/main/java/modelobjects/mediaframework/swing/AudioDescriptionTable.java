/*
 * Edits an audio track's description entries in a table backed by a BeanListTableModel. Cells are
 * drawn and edited in a monospaced font, and rows in the transcription column grow or shrink to
 * fit their text. When an edit ends, removeEditor copies the row's entry back into the panel's
 * AudioTrack and marks the project modified. Focus is shown by switching the enclosing scroll
 * pane's border; after focus is lost, a 100 ms one-shot timer checks again and restores the
 * focused border if focus has only moved into a cell editor.
 */
package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import modelobjects.mediaframework.project.AudioTrack;

public class AudioDescriptionTable extends JTable implements FocusListener, ActionListener {
  
    
  
  
  public AudioDescriptionTable(Captionator captionator, AudioDescriptionPanel audioPanel, BeanListTableModel tableModel, TableColumnModel columnModel) {
    super(tableModel, columnModel);
    this.captionator = captionator;
    this.audioPanel = audioPanel;
    this.tableModel = tableModel;
    setIntercellSpacing(new Dimension(3,3));
    setRowHeight(getRowHeight() + 4);
    
    // -- ENTER starts editing the selected cell
    KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    Action action = new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        editCellAt(getSelectedRow(), getSelectedColumn());
      }
    };
    // Binding ENTER in the table's focused input map replaces JTable's default move-to-next-row
    // action with opening an editor on the selected cell.
    getInputMap().put(key, "startEditing");
    getActionMap().put("startEditing", action);
    
    // One-shot so each focus loss triggers a single recheck; restart() in focusLost resets the
    // delay when losses come in quick succession.
    focusTimer = new Timer(100, this);
    focusTimer.setRepeats(false);
    addFocusListener(this);
  }
  
  
  public Component prepareEditor(TableCellEditor editor, int row, int column) {
    Component comp = super.prepareEditor(editor, row, column);
    // Applies the same monospaced font as the renderer so the text does not change width when a
    // cell switches into editing.
    comp.setFont(MONOSPACE_FONT);
    return comp;
  }
  
  
  
  
  public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
    Component comp = super.prepareRenderer(renderer, row, column);
    // Converted to the model index so the column checks below still hold after the user drags
    // columns into a new order.
    int modelColumn = convertColumnIndexToModel(column);
    comp.setFont(MONOSPACE_FONT);
    
    // Selected rows keep the selection colours; other rows get the header colour in the row-number
    // column and the pale yellow background in the rest.
    if (!isRowSelected(row)) {
      if (modelColumn == ROW_NUMBER_COLUMN) {
        comp.setForeground(Color.black);
        comp.setBackground(getTableHeader().getBackground());
      } 
      else
        comp.setBackground(NORMAL_BACKGROUND_COLOR);
    }
    
    // --- make row taller if necessary
    
    comp.setBounds(getCellRect(row, column, true));
    // Setting the bounds first lets a renderer whose height depends on its width measure against
    // the real cell; the table's default height is the floor.
    int prefHeight = Math.max((int)comp.getPreferredSize().getHeight(), getRowHeight());
    int currHeight = getRowHeight(row);
    
    // Resizes only for the transcription column and never for the row being edited; the 8-pixel
    // band stops flicker. Example: with a current height of 40, a preferred 35 keeps 40, while a
    // preferred 30 shrinks the row to 30.
    if (getEditingRow() != row && modelColumn == TRANSCRIPTION_COLUMN
      && (prefHeight > currHeight || prefHeight < currHeight - 8)) {
      setRowHeight(row, prefHeight);
    }

    return comp;
  }
  
    
  void insertRow(SegmentEntry segmentEntry, int row) {
    // Changes only the table model; nothing here writes the new row into the audio track.
    tableModel.insertRow(segmentEntry, row);
  }
  
  
  void deleteRow(int row) {
    tableModel.deleteRow(row);
  }
  
  
  
  // ======== override focus-related JTable behavior ========
  
  

  /** Don't manage focus, so TAB moves focus to the next component. */
  public boolean isManagingFocus() {
    return false;
  }
  

  public void removeEditor() {
    // -- if we're editing a cell, save the new value
    if (isEditing()) {
      // JTable's editingStopped stores the edited value in the model before calling removeEditor,
      // so the row entry read here already holds the edit.
      int row = getEditingRow();
      
      AudioTableEntry entry = (AudioTableEntry)tableModel.getRowModel(row);
      // -- copy the edited entry back into the audio track
      AudioTrack audioTrack = audioPanel.getAudioTrack();
      // The same row index is used for the table model and the track's entry list, so the two must
      // list entries in the same order.
      audioTrack.getTrackEntries().set(row, entry.toAudioTrackEntry());
      captionator.setProjectModified();
    }
    // -- continue on
    super.removeEditor();
  }
  
  
  public void addNotify() {
    super.addNotify();
    
    // The table must be inside a JScrollPane before it is shown, because the result of this lookup
    // is used without a null check.
    JScrollPane scroller =  (JScrollPane)SwingUtilities.getAncestorOfClass(
      JScrollPane.class,
      this);
    scroller.setBorder(nonFocusBorder);
  }
  
  
  
  // ======== implements FocusListener ========
  
  
  public void focusGained(FocusEvent event) {
    JScrollPane scroller =  (JScrollPane)SwingUtilities.getAncestorOfClass(
      JScrollPane.class,
      this);
    scroller.setBorder(focusBorder);
  }
  
  
  public void focusLost(FocusEvent event) {
    JScrollPane scroller =  (JScrollPane)SwingUtilities.getAncestorOfClass(
      JScrollPane.class,
      this);
    scroller.setBorder(nonFocusBorder);
    
    // -- check the focus again when the timer fires
    focusTimer.restart();
  }
  
  
  
  // ======== implements ActionListener ========
  
  
  public void actionPerformed(ActionEvent event) {
    
    // --- focus timer finished
    
    // -- if focus is still within this table..
    Component comp = SwingUtilities.findFocusOwner(this);
    // findFocusOwner(this) is non-null when focus is on the table or a child such as an active
    // cell editor, so editing a cell keeps the focused border.
    if (comp != null) {
      // -- set border color to focused color
      JScrollPane scroller =  (JScrollPane)SwingUtilities.getAncestorOfClass(
        JScrollPane.class,
        this);
      scroller.setBorder(focusBorder);
    }
    else {
      // -- focus not on this table, but maybe none on window either
      
      // -- if the window's focus owner is this table, fire focus gained for table
      comp = SwingUtilities.findFocusOwner(captionator.getMainWindow());
      // Focus is reported as belonging to the table even though no focus-gained event arrived, so
      // one is dispatched to run focusGained and restore the border.
      if (comp == this) {
        FocusEvent focusGained = new FocusEvent(this, FocusEvent.FOCUS_GAINED);
        dispatchEvent(focusGained);
      }
    }
  }
  
  // ======== private variables ========
  

  protected Timer focusTimer;
  protected Captionator captionator;
  protected BeanListTableModel tableModel;
  protected AudioDescriptionPanel audioPanel;
  
  Border focusBorder = BorderFactory.createLineBorder(Color.black, 2);
  Border nonFocusBorder = BorderFactory.createEmptyBorder(2,2,2,2);

  /**
   * Model column indices; prepareRenderer compares them after converting the view index, so they
   * must match the column order in the table model.
   */
  static final int ROW_NUMBER_COLUMN = 0;
  static final int START_INDEX_COLUMN = 1;
  static final int END_INDEX_COLUMN = 2;
  static final int AUDIO_CLIP_COLUMN = 3;
  static final int START_TIME_COLUMN = 4;
  static final int END_TIME_COLUMN = 5;
  static final int TRANSCRIPTION_COLUMN = 6;
  
  static final Font MONOSPACE_FONT = new Font("Monospaced", Font.PLAIN, 12);
  static Color NORMAL_BACKGROUND_COLOR = new Color(255, 255, 208);
  
}
