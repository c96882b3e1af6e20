/*
 * Edits one caption track as a Swing table in which each row is a CaptionEntry built from a
 * CaptionTrackEntry of the project model. Most edits run through Action objects reached from the
 * popup menu, the Captions menu or key bindings. Those that change captions update the table model
 * row, write a fresh CaptionTrackEntry into captionTrack's entry list at the same index, and mark
 * the project modified, so table rows and track entries must stay index-aligned. Row selection
 * drives enableRowActions and loads the selected entry into the SegmentPanel, while a
 * ReplayListener forwards edits made in the caption editor's document to that panel.
 * loadCaptionTrack must run before any action that touches captionTrack.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleTable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.StyledDocument;
import javax.swing.text.TextAction;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.export.PlainTextImporter;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;

/**
 * Panel holding a style bar above a vertical split pane whose top half is the scrolling caption
 * table; the focus flags below decide whether the shared set-time actions act on caption rows or
 * on segment rows.
 */
public class CaptionTrackView extends JPanel {

  /**
   * Column indexes in the table's column model: column 0 shows the row number and columns 1 to 4
   * follow, in order, the four bean properties given to the table model in initialize.
   */
  final static int ROW_NUMBER_COLUMN = 0;
  final static int TIME_INDEX_COLUMN = 1;
  final static int END_TIME_COLUMN   = 2;
  final static int SPEAKER_COLUMN    = 3;
  final static int CAPTION_COLUMN    = 4;

  /**
   * Built-in speaker names that loadCaptionTrack puts back into the speaker list each time a track
   * is loaded.
   */
  final static String BLANK_SPEAKER   = "";
  final static String COMMENT_SPEAKER = "*comment*";
  final static String NARRATOR_SPEAKER = "*Narrator*";

  final static Font MONOSPACE_FONT =
    new Font("Monospaced", Font.BOLD, 12);

  /**
   * Backgrounds that prepareRenderer gives unselected speaker and time cells, grey for comment
   * rows and pale yellow otherwise; they are not final, so other code can reassign them.
   */
  static Color COMMENT_BACKGROUND_COLOR = new Color(0xd0, 0xd0, 0xd0);
  static Color NORMAL_BACKGROUND_COLOR  = new Color(0xff, 0xff, 0xd0);

  protected static String[] fontFamilyNames = null;

  protected Captionator captionator;
  /**
   * Null until loadCaptionTrack runs; its entry list holds one CaptionTrackEntry per table row, at
   * the same index.
   */
  protected CaptionTrack captionTrack;
  protected JSplitPane splitPane;
  protected StyleBar stylebar;
  /**
   * Moved onto the caption editor's document by startEditingCaption and detached by
   * startEditingSegment.
   */
  protected ReplayListener replayListener;

  /**
   * Row actions, created in createTablePopupMenu and shared by the popup, the Captions menu and
   * key bindings; maybeSplitRowAction is created in addKeymapBindings instead.
   */
  protected Action setTimeAction;
  protected Action setEndTimeAction;
  protected Action unsetTimeAction;
  protected Action unsetEndTimeAction;
  protected Action gotoTimeAction;
  protected Action gotoCaptionAction;
  protected Action insertRowAction;
  protected Action maybeSplitRowAction;
  protected Action deleteRowsAction;
  protected Action moveRowUpAction;
  protected Action moveRowDownAction;
  protected Action offsetTimeIndexAction;
  protected Action toggleCommentAction;
  protected Action addNewSpeakerAction;
  protected Action importEntriesAction;

  protected Action segmentManuallyAction;
  protected Action segmentBySentenceAction;
  protected Action segmentByLineAction;
  protected Action segmentByWordAction;
  protected Action discardSegmentsAction;

  /**
   * Front-end actions that commit any edit and then run the caption or the segment version of set
   * start or end time, depending on which table last had focus.
   */
  protected Action commonSetTimeAction;
  protected Action commonSetEndTimeAction;

  protected CaptionTable table;
  protected BeanListTableModel tableModel;
  protected JPopupMenu tablePopupMenu;

  /**
   * Sorted list backing speakersComboBox; insertSpeaker keeps it ordered ignoring case.
   */
  protected Vector speakersVector;
  protected JComboBox speakersComboBox;

  /**
   * Set by CaptionTable's focus listener and read by the common set-time actions and selectNextRow
   * to choose which table to act on.
   */
  protected boolean captionTableHasFocus;
  protected boolean segmentTableHasFocus;

  protected SegmentPanel segmentPanel;

  /**
   * Codes passed to segmentCurrentCaption; SEGMENT_MANUALLY leaves a single segment covering the
   * whole caption.
   */
  protected static final int SEGMENT_MANUALLY = 1;
  protected static final int SEGMENT_BY_SENTENCE = 2;
  protected static final int SEGMENT_BY_LINE = 3;
  protected static final int SEGMENT_BY_WORD = 4;

  /**
   * Font that ChooseFontAction or setDefaultFont replaces.
   */
  protected Font defaultFont =
    new Font(FontInfo.getNativeFontFamily("SansSerif"), Font.PLAIN, 14);

  /**
   * initialize may throw IntrospectionException while building the bean table model; the error is
   * printed and construction goes on.
   */
  public CaptionTrackView(Captionator captionator) {
    this.captionator = captionator;
    try {
      initialize();
      }
    catch (IntrospectionException e) {
      System.out.println("ERROR: " + e);
      }
    }

  /**
   * Writes the current width of each of the five columns into props under the
   * captions.column-width keys; getColumn works by view position, so if columns have been dragged,
   * the widths are stored in view order.
   */
  void collectColumnWidths(Properties props) {
    TableColumnModel tcm = tableModel.getTableColumnModel();
    int c1 = tcm.getColumn(0).getWidth(),
        c2 = tcm.getColumn(1).getWidth(),
        c3 = tcm.getColumn(2).getWidth(),
        c4 = tcm.getColumn(3).getWidth(),
        c5 = tcm.getColumn(4).getWidth();

    String prefix = "captions.column-width.";
    props.setProperty(prefix + "row-number", Integer.toString(c1));
    props.setProperty(prefix + "start-time", Integer.toString(c2));
    props.setProperty(prefix + "end-time",   Integer.toString(c3));
    props.setProperty(prefix + "speaker",    Integer.toString(c4));
    props.setProperty(prefix + "caption",    Integer.toString(c5));
    }

  /**
   * Applies widths saved by collectColumnWidths and then lets the segment panel restore its own.
   */
  void setColumnWidths(Properties props) {
    TableColumnModel tcm = tableModel.getTableColumnModel();
    String prefix = "captions.column-width.";
    try {
      // All five values are parsed before any width is applied, so one missing or non-numeric key
      // makes parseInt throw, the catch swallows it, and every column keeps its current width.
      int c1 = Integer.parseInt(props.getProperty(prefix + "row-number")),
          c2 = Integer.parseInt(props.getProperty(prefix + "start-time")),
          c3 = Integer.parseInt(props.getProperty(prefix + "end-time")),
          c4 = Integer.parseInt(props.getProperty(prefix + "speaker")),
          c5 = Integer.parseInt(props.getProperty(prefix + "caption"));

      tcm.getColumn(0).setWidth(c1);
      tcm.getColumn(1).setWidth(c2);
      tcm.getColumn(2).setWidth(c3);
      tcm.getColumn(3).setWidth(c4);
      tcm.getColumn(4).setWidth(c5);

      // The preferred width is set as well as the width so the next layout pass keeps the restored
      // size instead of going back to the defaults from initialize.
      tcm.getColumn(0).setPreferredWidth(c1);
      tcm.getColumn(1).setPreferredWidth(c2);
      tcm.getColumn(2).setPreferredWidth(c3);
      tcm.getColumn(3).setPreferredWidth(c4);
      tcm.getColumn(4).setPreferredWidth(c5);
      }
    catch (Exception e) { }

    segmentPanel.setColumnWidths(props);
    }

  /**
   * Makes the panel a focus cycle root, so focus traversal keys cycle among components inside this
   * view.
   */
  public boolean isFocusCycleRoot() {
    return true;
    }

  /**
   * Commits whichever cell edit is active so actions read current text. With a caption table edit
   * open, the row, column and caret position are captured into an EditState before the editor is
   * stopped; the result stays null if that editor is not a text component. With no table edit, the
   * segment panel is asked to stop editing and its state is returned.
   */
  public EditState stopEditing() {

    EditState result = null;

   TableCellEditor editor = table.getCellEditor();
    if (editor != null) {
      Component editComp = table.getEditorComponent();
      if (editComp instanceof JTextComponent) {
        int row = table.getEditingRow(),
            col = table.getEditingColumn(),
            pos = ((JTextComponent)editComp).getCaretPosition();
        result = new EditState(table, row, col, pos);
        }
      editor.stopCellEditing();
      }

    // try to stop cell editor in segmentPanel as well

    else
      result = segmentPanel.stopEditing();
    return result;
    }

  public void setEditingStyles(boolean editing) {
    // The style bar starts disabled in initialize and is switched on while a styled text cell is
    // being edited.
    stylebar.setEnabled(editing);
    }

  void initialize() throws IntrospectionException {

    // Construction order matters: the table model must exist before the editors and the table,
    // insertRowAction must exist before addTableKeyBindings binds it, and segmentPanel must exist
    // before createCommonActions and enableRowActions read its actions.
    setLayout(new BorderLayout());

    stylebar = new StyleBar();

    add(stylebar, "North");

    // The model starts empty; loadCaptionTrack fills it with CaptionEntry rows.
    tableModel =
      new BeanListTableModel(
          CaptionEntry.class,
          true,
          new String[] { "timeString", "endTimeString", "speaker", "caption"},
          new String[] { "Start Time", "End Time", "Speaker", "Caption"},
          Collections.EMPTY_LIST);

    // The default renderers are JLabels, so the row-number and time columns can be right-aligned
    // by casting.
    TableColumnModel tcm = tableModel.getTableColumnModel();
    ((JLabel)tcm.getColumn(ROW_NUMBER_COLUMN).getCellRenderer()).
      setHorizontalAlignment(JLabel.RIGHT);
    ((JLabel)tcm.getColumn(END_TIME_COLUMN).getCellRenderer()).
      setHorizontalAlignment(JLabel.RIGHT);
    ((JLabel)tcm.getColumn(TIME_INDEX_COLUMN).getCellRenderer()).
      setHorizontalAlignment(JLabel.RIGHT);

    tcm.getColumn(ROW_NUMBER_COLUMN).setPreferredWidth(40);
    tcm.getColumn(ROW_NUMBER_COLUMN).setMinWidth(30);
    tcm.getColumn(ROW_NUMBER_COLUMN).setMaxWidth(60);

    tcm.getColumn(TIME_INDEX_COLUMN).setPreferredWidth(90);
    tcm.getColumn(TIME_INDEX_COLUMN).setMinWidth(40);
    tcm.getColumn(TIME_INDEX_COLUMN).setMaxWidth(120);
    // Both time columns edit through TimeCodeCellEditor, using the same bold monospaced font that
    // prepareRenderer gives them when drawn.
    tcm.getColumn(TIME_INDEX_COLUMN).setCellEditor(
        TimeCodeCellEditor.makeInstance(MONOSPACE_FONT));

    tcm.getColumn(END_TIME_COLUMN).setPreferredWidth(90);
    tcm.getColumn(END_TIME_COLUMN).setMinWidth(40);
    tcm.getColumn(END_TIME_COLUMN).setMaxWidth(120);
    tcm.getColumn(END_TIME_COLUMN).setCellEditor(
        TimeCodeCellEditor.makeInstance(MONOSPACE_FONT));

    // The boolean tells CaptionCellRenderer whether it is drawing the caption column (true) or the
    // speaker column (false).
    tcm.getColumn(SPEAKER_COLUMN).setCellRenderer(
        new CaptionCellRenderer(captionator, false));
    tcm.getColumn(SPEAKER_COLUMN).setPreferredWidth(100);
    tcm.getColumn(SPEAKER_COLUMN).setMinWidth(50);
    tcm.getColumn(SPEAKER_COLUMN).setMaxWidth(200);

    tcm.getColumn(CAPTION_COLUMN).setCellRenderer(
        new CaptionCellRenderer(captionator, true));
    tcm.getColumn(CAPTION_COLUMN).setPreferredWidth(450);
    tcm.getColumn(CAPTION_COLUMN).setMinWidth(100);
    tcm.getColumn(CAPTION_COLUMN).setMaxWidth(2000);

    speakersVector = new Vector();
    // JComboBox built on a Vector uses that Vector as its model data, so names added by
    // insertSpeaker appear in the combo box without further calls.
    speakersComboBox = new JComboBox(speakersVector);

    CaptionCellEditor captionEditor =
      new CaptionCellEditor(this, stylebar);
    tableModel.setColumnCellEditor(4, captionEditor);

    SpeakerCellEditor speakerEditor =
      new SpeakerCellEditor(this, stylebar);
    tableModel.setColumnCellEditor(3, speakerEditor);
    
    // In the speaker editor, both Enter and Shift+Enter finish editing.
    addKeymapBindings(speakerEditor.getJTextPane(), false);

    table = new CaptionTable(this, tableModel, tableModel.getTableColumnModel());

    // In the caption editor, Shift+Enter finishes editing and plain Enter goes to EnterKeyHandler,
    // which may insert or split rows.
    addKeymapBindings(captionEditor.getJTextPane(), true);

    tablePopupMenu = createTablePopupMenu();

    // Each selection change re-enables actions and reloads the segment panel through
    // SelectionHandler.
    table.getSelectionModel().addListSelectionListener(new SelectionHandler());

    addTableKeyBindings();

    segmentPanel = new SegmentPanel(captionator, this);

    createCommonActions();

    replayListener = new ReplayListener();

    setEditingStyles(false);

    // The bottom component of the split pane is left null here, with the divider starting 300
    // pixels from the top.
    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
        new JScrollPane(table), null);
    splitPane.setDividerLocation(300);
    splitPane.setOneTouchExpandable(true);

    add(splitPane, "Center");
    }

  /**
   * Popup listeners go on the table and on its parent, the scroll pane's viewport, so a
   * right-click below the last row also opens the menu. The parent exists only once the table sits
   * in the scroll pane. enableRowActions is deferred to this point because it needs every action
   * and the segment panel to exist.
   */
  public void addNotify() {
    super.addNotify();
    table.addMouseListener(new PopupMenuShower(table, tablePopupMenu));
    table.getParent().addMouseListener(new PopupMenuShower(table, tablePopupMenu));
    enableRowActions();
    }

  JSplitPane getSplitPane() { return splitPane; }

  void addTableKeyBindings() {
    // Shift+Enter on the table when no cell is being edited runs insertRowAction.
    String doInsert = "DO_INSERT";
    KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,InputEvent.SHIFT_MASK);
    table.getInputMap().put(key, doInsert);
    table.getActionMap().put(doInsert, insertRowAction);
    }

    /*
     * show input map for debugging
     */

    void showTableInputMap() {
      // Debugging aid that prints every key binding in the table's own input map and then in the
      // look-and-feel's shared table ancestor input map.
      System.out.println("Caption Table Input Map:");
      InputMap imap = table.getInputMap();
      KeyStroke[] keys = imap.allKeys();
      for (int i = 0, n = keys.length; i < n; i++)
        System.out.println("\t" + keys[i] + "\t" + imap.get(keys[i]));
      System.out.println("Standard Table Input Map:");
      imap = (InputMap)UIManager.get("Table.ancestorInputMap");
      keys = imap.allKeys();
      for (int i = 0, n = keys.length; i < n; i++)
        System.out.println("\t" + keys[i] + "\t" + imap.get(keys[i]));
      }

    /**
     * Installs a child keymap whose parent is the pane's current keymap, so keys not bound here
     * keep their normal text-editing behaviour.
     */
    protected void addKeymapBindings(JTextPane textPane, boolean forCaption) {

      Keymap keymap =
        JTextPane.addKeymap("MyStyleBindings", textPane.getKeymap());

      // Add mappings for the actions that you want to override.

      Action finishEditAction = new FinishEditingAction(this);

      KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK);

      keymap.addActionForKeyStroke(key, finishEditAction);

      if (forCaption) {
        key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // maybeSplitRowAction is assigned only when the caption editor's keymap is built.
        maybeSplitRowAction = new EnterKeyHandler(this);
        keymap.addActionForKeyStroke(key, maybeSplitRowAction);
        }

      else {
        key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        keymap.addActionForKeyStroke(key, finishEditAction);
        }

      // Set the new keymap.
       
      textPane.setKeymap(keymap);
      }

  void createCommonActions() {
    // Commits any edit first so the target row reads current values, and does nothing if neither
    // table has reported focus.
    commonSetTimeAction = new AbstractAction("Set Start Time") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        if (captionTableHasFocus) {
          if (setTimeAction.isEnabled())
            setTimeAction.actionPerformed(null);
          }
        else if (segmentTableHasFocus) {
          if (segmentPanel.setTimeAction.isEnabled())
            segmentPanel.setTimeAction.actionPerformed(null);
          }
        } // actionPerformed
      };
    commonSetTimeAction.putValue(Action.SHORT_DESCRIPTION,
      "Set time from media player");
    // getIcon returns null when the image is not on the classpath, leaving the action without an
    // icon.
    commonSetTimeAction.putValue(Action.SMALL_ICON,
      getIcon("general/Import16.gif"));
    commonSetEndTimeAction = new AbstractAction("Set End Time") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        if (captionTableHasFocus) {
          if (setEndTimeAction.isEnabled())
            setEndTimeAction.actionPerformed(null);
          }
        else if (segmentTableHasFocus) {
          if (segmentPanel.setTimeAction.isEnabled())
            segmentPanel.setEndTimeAction.actionPerformed(null);
          }
        } // actionPerformed
      };
    commonSetEndTimeAction.putValue(Action.SHORT_DESCRIPTION,
      "Set end time from media player");
    commonSetEndTimeAction.putValue(Action.SMALL_ICON,
      getIcon("general/Import16.gif"));
    } // createCommonActions

  /**
   * Moves the selection to the following caption row. If the last row is selected, an empty row is
   * first appended to both the table model and the track. With an empty table and no selection,
   * row is -1 and numRows - 1 is -1, so a first row is created at index 0. Comment rows are
   * skipped by calling this method again, which appends a fresh row when the comment is last. If
   * the new row has segments, focus moves to its first segment.
   */
  void selectNextRow() {

    if (captionTableHasFocus) {

      int numRows = table.getRowCount();
      int row = table.getSelectedRow();

      if (row == numRows - 1) {
        // A time of -1 marks a time as unset throughout this class.
        CaptionEntry emptyEntry =
          new CaptionEntry(-1, null, "<html></html>");
        CaptionTrackEntry trackEntry =
          emptyEntry.toCaptionTrackEntry();
        tableModel.insertRow(emptyEntry, row + 1);
        captionTrack.getTrackEntries().add(row + 1, trackEntry);
        captionator.setProjectModified();
        }

      table.setRowSelectionInterval(row + 1, row + 1);
      CaptionEntry entry = getCaptionEntry(row + 1);
      if (entry.getIsComment()) {
        selectNextRow();
        }
      else if (entry.getSegments() != null &&
               entry.getSegments().size() > 0) {
        segmentPanel.table.setRowSelectionInterval(0, 0);
        segmentPanel.table.requestFocus();
        }
      }

    else if (segmentTableHasFocus) {
      segmentPanel.selectNextRow();
      }

    } // selectNextRow

  protected JPopupMenu createTablePopupMenu() {
    // Creates every row action and stores each in its field for use by the Captions menu, key
    // bindings and enableRowActions, then builds and returns the right-click menu from them.
    JPopupMenu popup = new JPopupMenu();
    popup.setBorder(BorderFactory.createRaisedBevelBorder());

    // Enabled only when exactly one row is selected or the table is empty; in the empty case
    // selectedRow is -1, so the new row goes in at index 0.
    insertRowAction = new AbstractAction("Insert new row below selected row") {

      public void actionPerformed(ActionEvent evt) {

        stopEditing();

        int selectedRow = table.getSelectedRow();

        if (selectedRow != -1 || table.getRowCount() == 0) {
          captionator.getMediaController();
          // The new row keeps the selected row's speaker so consecutive lines by one speaker need
          // no re-entry.
          StyledText speaker =
            (selectedRow == -1)
              ? null
              : getCaptionEntry(selectedRow).getSpeaker();
          CaptionEntry emptyEntry =
            new CaptionEntry(-1, speaker, "<html></html>");
          tableModel.insertRow(emptyEntry, selectedRow + 1);
          table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);

          int row = table.getSelectedRow();
          int col = table.getSelectedColumn();
          // Editing starts on the new row in whichever column is selected, if that cell is
          // editable.
          if (table.isCellEditable(row, col)) {
            table.editCellAt(row, col);
            }

          // Insert a blank track entry into the document-model

          captionTrack.getTrackEntries().add(selectedRow + 1,
              emptyEntry.toCaptionTrackEntry());
          captionator.setProjectModified();
          }
        } // actionPerformed
      };

    // Enabled when at least one row is selected.
    deleteRowsAction = new AbstractAction("Delete selected row(s) from table") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        int[] selectedRows = table.getSelectedRows();

        // Work from last to first so indexes remain correct

        for (int i = selectedRows.length - 1; i >= 0; i--) {
          // Deleting from the highest index down keeps lower indexes valid: with rows 2 and 5
          // selected, row 5 goes first, whereas removing 2 first would make index 5 point at the
          // old row 6.
          tableModel.deleteRow(selectedRows[i]);
          captionTrack.getTrackEntries().remove(selectedRows[i]);
          }
        captionator.setProjectModified();
        } // actionPerformed
      };

    // Copies the media player's current time into the row's start time.
    setTimeAction = new AbstractAction("Set caption time from media player") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        int row = table.getSelectedRow();
        // With no selected row, the start time goes to row 0, if there is one.
        if (row == -1 && table.getRowCount() > 0) row = 0;
        System.out.println("CaptionTrackView.setTimeAction: row = " + row);
        if (row != -1) {
          MediaController mediaController = captionator.getMediaController();
          CaptionEntry entry = getCaptionEntry(row);
          if (mediaController != null) {
            double time = mediaController.getTimeIndex();
            entry.setTime(time);
            List segments = entry.getSegments();
            int numSegs = (segments == null) ? 0 : segments.size();
            // A segmented caption has its first segment's start time moved too, so segment 0
            // starts with the caption.
            if (numSegs > 0) {
              SegmentEntry segEntry = (SegmentEntry)segments.get(0);
              segmentPanel.tableModel.rowChanged(0);
              segEntry.setStartTime(time);
              }
            }
          // The track entry is rewritten and the project marked modified even when there is no
          // media controller and the time did not change.
          captionTrack.getTrackEntries().set(row, entry.toCaptionTrackEntry());
          captionator.setProjectModified();
          enableRowActions();
          tableModel.rowChanged(row);
          } // if row selected
        }
      };

    setEndTimeAction =
      new AbstractAction("Set end time from media player") {
        // Copies the media time into a row's end time, and into its last segment's end time,
        // through setRowEndTime.
        public void actionPerformed(ActionEvent evt) {
          stopEditing();
          int row = table.getSelectedRow();
          if (row == -1 && table.getRowCount() > 0) row = 0;
          System.out.println("CaptionTrackView.setEndTimeAction: row = " + row);
          // While playing back, set the end time of the previous row
          if (row != -1) {
            if (captionator.isPlaying())
              row = Math.max(0, row - 1);
            MediaController mediaController = captionator.getMediaController();
            if (mediaController != null) {
              setRowEndTime(row, mediaController.getTimeIndex(), true);
              }
            }
          }
        };

    // Sets the selected row's start time to -1, the unset marker; enableRowActions then disables
    // this action and the go-to-time action for that row.
    unsetTimeAction = new AbstractAction("Unset caption time") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        int row = table.getSelectedRow();
        if (row != -1) {
          CaptionEntry entry = getCaptionEntry(row);
          entry.setTime(-1);
          enableRowActions();
          tableModel.rowChanged(row);
          captionTrack.getTrackEntries().set(row, entry.toCaptionTrackEntry());
          captionator.setProjectModified();
          }
        } // actionPerformed
      };

    // Sets the selected row's end time to -1, the unset marker.
    unsetEndTimeAction = new AbstractAction("Unset caption end time") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        int row = table.getSelectedRow();
        if (row != -1) {
          CaptionEntry entry = getCaptionEntry(row);
          entry.setEndTime(-1);
          enableRowActions();
          tableModel.rowChanged(row);
          captionTrack.getTrackEntries().set(row, entry.toCaptionTrackEntry());
          captionator.setProjectModified();
          }
        } // actionPerformed
      };

    // Seeks the media to the selected row's start time, clamped into the range 0 to frameCount /
    // timeScale. For example, with 3000 frames at scale 30 the limit is 100.0, so a row time of
    // 120.0 seeks to 100.0.
    gotoTimeAction = new AbstractAction("Go to caption time in media") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        int row = table.getSelectedRow();
        if (row != -1) {
          MediaController mediaController = captionator.getMediaController();
          CaptionEntry entry = getCaptionEntry(row);
          if (mediaController != null) {
            double maxTime =
              (double)mediaController.getFrameCount() / mediaController.getTimeScale();
            double rowTime = entry.getTime();
            double newTime = Math.max(0.0, Math.min(rowTime, maxTime));
            mediaController.setTimeIndex(newTime);
            }
          }
        } // actionPerformed
      };

    // Selects the caption showing at the current media time, taken as the last non-comment row
    // whose time is set and not later than the media time. The scan stops at the first row later
    // than the media time, so it expects rows in time order, while unset (-1) and comment rows are
    // passed over without stopping it. With times 0, 5, -1, 12 and media time 10, the result is
    // row 1.
    gotoCaptionAction = new AbstractAction("Find caption from media time") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        // The controller is not checked for null here; enableRowActions enables this action only
        // when one exists.
        MediaController mediaController = captionator.getMediaController();
        double mediaTime = mediaController.getTimeIndex();
        List rows = tableModel.getContents();
        int bestRow = -1;
        for (int i = 0, n = rows.size(); i < n; i++) {
          CaptionEntry entry = (CaptionEntry)rows.get(i);
          double entryTime = entry.getTime();
          boolean isComment = entry.getIsComment();
          if (entryTime > mediaTime)
            break;
          if (entryTime >= 0.0 && entryTime <= mediaTime && !isComment)
            bestRow = i;
          }
        if (bestRow != -1) {
          // The visible rectangle is widened by three rows above and three below the found row so
          // it appears with surrounding context.
          Rectangle rect = table.getCellRect(bestRow, 0, true);
          rect.y = Math.max(0, rect.y - table.getRowHeight() * 3);
          rect.height += table.getRowHeight() * 6;
          table.setRowSelectionInterval(bestRow, bestRow);
          table.scrollRectToVisible(rect);
          }
        } // actionPerformed
      };

    // Flips the comment flag of every selected row and writes each changed row back to the track.
    toggleCommentAction = new AbstractAction("Comment/Uncomment selected captions") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        int[] rows = table.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) {
          int row = rows[i];
          CaptionEntry entry = getCaptionEntry(row);
          entry.setIsComment(!entry.getIsComment());
          tableModel.fireTableRowsUpdated(row, row);
          captionTrack.getTrackEntries().set(row, entry.toCaptionTrackEntry());
          captionator.setProjectModified();
          }
        } // actionPerformed
      };

    // Reads captions from a plain-text file chosen by the user and inserts them after the selected
    // row.
    importEntriesAction = new AbstractAction("Insert captions from file...") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        String dir = captionator.getCurrentDirectory();
        JFileChooser fileChooser = new JFileChooser(dir);
        int rc = fileChooser.showOpenDialog(captionator.getMainWindow());
        if (rc == JFileChooser.APPROVE_OPTION) {
          File importFile = fileChooser.getSelectedFile();
          // With no selection getSelectedRow is -1, so the entries go in at index 0.
          int offset = table.getSelectedRow() + 1;
          try {
            // The whole file is read before anything is inserted, so an IOException leaves both
            // the table and the track unchanged.
            List entries = PlainTextImporter.importCaptionTrack(importFile);
            int n = entries.size();
            for (int i = 0; i < n; i++) {
              CaptionTrackEntry trackEntry = (CaptionTrackEntry)entries.get(i);
              // Track and table receive each entry at offset + i, keeping the file's order and the
              // index alignment.
              captionTrack.addCaptionTrackEntry(trackEntry, offset + i);
              CaptionEntry tableEntry = new CaptionEntry(trackEntry);
              tableModel.insertRow(tableEntry, offset + i);
              }
            captionator.setProjectModified();
            }
          catch (IOException ioe) {
            JOptionPane.showMessageDialog(
              captionator.getMainWindow(),
              "Error importing captions: \n" + ioe.getMessage(),
              "Import Captions Error", JOptionPane.ERROR_MESSAGE);
            }
          }
        } // actionPerformed
      };

    // Shifts the times of all selected rows by one delta, computed from a new time the user picks
    // for the first selected row: if that row starts at 10.0 and the user enters 12.5, every
    // selected row moves by +2.5.
    offsetTimeIndexAction = new AbstractAction("Offset times of selected rows") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        int[] rows = table.getSelectedRows();
        if (rows.length > 0) {
          CaptionEntry entry = getCaptionEntry(rows[0]);
          double oldTime = entry.getTime();
          // Nothing happens when the first selected row has no start time, since no delta can be
          // computed from -1.
          if (oldTime >= 0.0) {
            Double newTime =
              TimeIndexOffsetPanel.getTimeIndexOffset(
                CaptionTrackView.this, oldTime);
            if (newTime != null)
              adjustCaptionTimes(rows, newTime.doubleValue() - oldTime);
            }
          }
        }

      // Unset (-1) start and end times stay unset; only times at or above zero are shifted.
      void adjustCaptionTimes(int[] rows, double timeDelta) {
        for (int i = 0, n = rows.length; i < n; i++) {
          int row = rows[i];
          CaptionEntry entry = getCaptionEntry(row);

          adjustSegmentTimes(entry.getSegments(), timeDelta);

          double oldStartTime = entry.getTime();
          if (oldStartTime >= 0.0)
            entry.setTime(oldStartTime + timeDelta);
          double oldEndTime = entry.getEndTime();
          if (oldEndTime >= 0.0)
            entry.setEndTime(oldEndTime + timeDelta);
          tableModel.fireTableRowsUpdated(row, row);
          captionTrack.getTrackEntries().set(row, entry.toCaptionTrackEntry());
          captionator.setProjectModified();
          }
        }

      // Shifts segment times by the same delta, except the start time of segment 0, which is left
      // as it is; end times move for every segment whose end is set.
      void adjustSegmentTimes(ArrayList segments, double timeDelta) {
        int num = ((segments == null) ? 0 : segments.size());

        for (int i = 0; i < num; i++) {
          SegmentEntry seg = (SegmentEntry)segments.get(i);
          double oldStartTime = seg.getStartTime();
          if (i > 0 && oldStartTime >= 0.0)
            seg.setStartTime(oldStartTime + timeDelta);
          double oldEndTime = seg.getEndTime();
          if (oldEndTime >= 0.0)
            seg.setEndTime(oldEndTime + timeDelta);
          }
        } // adjustSegmentTimes

      };

    // Prompts for a speaker name, adds it to the sorted speaker list and selects it in the combo
    // box.
    addNewSpeakerAction = new AbstractAction("Add a new speaker") {
      public void actionPerformed(ActionEvent evt) {

        stopEditing();
        String message = "Enter a new speaker name";
        JFrame mainWindow = captionator.getMainWindow();
        // showInputDialog returns null on cancel, so nothing is added then, though the project is
        // still marked modified.
        String newSpeaker = JOptionPane.showInputDialog(mainWindow, message);
        table.repaint();
        if (newSpeaker != null) {
          insertSpeaker(newSpeaker);
          speakersComboBox.setSelectedItem(newSpeaker);
          }
        captionator.setProjectModified();
        }
      };

    // Swaps the selected row with the one above by removing and reinserting it, in both the table
    // model and the track list, and keeps the moved row selected.
    moveRowUpAction = new AbstractAction("Move selected row up") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        int row = table.getSelectedRow();
        if (row > 0) {
          CaptionEntry entry = getCaptionEntry(row);
          tableModel.deleteRow(row);
          tableModel.insertRow(entry, row - 1);
          tableModel.fireTableRowsUpdated(row - 1, row);
          table.setRowSelectionInterval(row - 1, row - 1);

          Object obj = captionTrack.getTrackEntries().remove(row);
          captionTrack.getTrackEntries().add(row - 1, obj);
          }
        captionator.setProjectModified();
        enableRowActions();
        } // actionPerformed
      };

    // Moves the selected row down one place the same way, guarded so the last row cannot move past
    // the end.
    moveRowDownAction = new AbstractAction("Move selected row down") {
      public void actionPerformed(ActionEvent evt) {
        stopEditing();
        int row = table.getSelectedRow();
        if (row + 1 < table.getRowCount()) {
          CaptionEntry entry = getCaptionEntry(row);
          tableModel.deleteRow(row);
          tableModel.insertRow(entry, row + 1);
          tableModel.fireTableRowsUpdated(row, row + 1);
          table.setRowSelectionInterval(row + 1, row + 1);

          Object obj = captionTrack.getTrackEntries().remove(row);
          captionTrack.getTrackEntries().add(row + 1, obj);
          }
        captionator.setProjectModified();
        enableRowActions();
        } // actionPerformed
      };

    // Each segmentation action commits edits and then rebuilds the selected caption's segments in
    // one of the styles declared above; enableRowActions enables them only for a single selected
    // row that has no segments.
    segmentManuallyAction =
      new AbstractAction("Segment manually") {
        public void actionPerformed(ActionEvent evt) {
          stopEditing();
          segmentCurrentCaption(SEGMENT_MANUALLY);
          }
        };

    segmentBySentenceAction =
      new AbstractAction("Segment by sentence") {
        public void actionPerformed(ActionEvent evt) {
          stopEditing();
          segmentCurrentCaption(SEGMENT_BY_SENTENCE);
          }
        };

    segmentByLineAction =
      new AbstractAction("Segment by line") {
        public void actionPerformed(ActionEvent evt) {
          stopEditing();
          segmentCurrentCaption(SEGMENT_BY_LINE);
          }
        };

    segmentByWordAction =
      new AbstractAction("Segment by word") {
        public void actionPerformed(ActionEvent evt) {
          stopEditing();
          segmentCurrentCaption(SEGMENT_BY_WORD);
          }
        };

    // Removes all segments from the selected caption.
    discardSegmentsAction =
      new AbstractAction("Discard segments") {
        public void actionPerformed(ActionEvent evt) {
          stopEditing();
          unsegmentCurrentCaption();
          }
        };

    // Start and end time entries come from the captionator's own actions; offsetTimeIndexAction
    // appears in the Captions menu but not in this popup.
    popup.add(captionator.setStartTimeAction);
    popup.add(captionator.setEndTimeAction);
    popup.add(unsetTimeAction);
    popup.add(unsetEndTimeAction);
    popup.add(gotoTimeAction);
    popup.add(gotoCaptionAction);
    popup.addSeparator();
    popup.add(insertRowAction);
    popup.add(deleteRowsAction);
    popup.add(moveRowUpAction);
    popup.add(moveRowDownAction);
    popup.addSeparator();
    popup.add(toggleCommentAction);
    popup.add(importEntriesAction);
    popup.addSeparator();
    popup.add(segmentManuallyAction);
    popup.add(segmentBySentenceAction);
    popup.add(segmentByLineAction);
    popup.add(segmentByWordAction);
    popup.add(discardSegmentsAction);

    return popup;
    }

  /**
   * Sets a row's end time while leaving its segments untouched.
   */
  void setRowEndTime(int row, double time) {
    setRowEndTime(row, time, false);
    }

  /**
   * The end time, and with updateSegments the last segment's end time, change only when a media
   * controller exists. The track entry is rewritten and the project marked modified in every case.
   */
  final void setRowEndTime(int row, double time, boolean updateSegments) {
    CaptionEntry entry = getCaptionEntry(row);
    MediaController mediaController = captionator.getMediaController();
    if (mediaController != null) {
      entry.setEndTime(time);
      if (updateSegments) {
        List segments = entry.getSegments();
        int numSegs = (segments == null) ? 0 : segments.size();
        if (numSegs > 0) {
          SegmentEntry segEntry = (SegmentEntry)segments.get(numSegs - 1);
          segmentPanel.tableModel.rowChanged(numSegs - 1);
          segEntry.setEndTime(time);
          }
        }
      }
    captionTrack.getTrackEntries().set(row, entry.toCaptionTrackEntry());
    captionator.setProjectModified();
    enableRowActions();
    tableModel.rowChanged(row);
    } // setRowEndTime

  /**
   * Create a menu to be added to the edit menu or whatever main
   * application menu.
   */

  protected JMenu createTableRowsMenu() {
    // Menu of the row actions, with F9 and F10 as accelerators for setting start and end times.
    JMenu menu = new JMenu("Captions");

    menu.setMnemonic('c');


    JMenuItem item = menu.add(captionator.setStartTimeAction);
    item.setMnemonic('s');
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));

    item = menu.add(captionator.setEndTimeAction);
    item.setMnemonic('e');
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));

    menu.add(unsetTimeAction).setMnemonic('u');

    menu.add(gotoTimeAction).setMnemonic('g');

    menu.add(gotoCaptionAction).setMnemonic('c');

    menu.addSeparator();

    menu.add(insertRowAction).setMnemonic('i');
    menu.add(deleteRowsAction).setMnemonic('d');
    menu.add(moveRowUpAction).setMnemonic('p');
    menu.add(moveRowDownAction).setMnemonic('w');

    menu.addSeparator();

    menu.add(toggleCommentAction).setMnemonic('m');
    menu.add(importEntriesAction).setMnemonic('f');
    menu.add(offsetTimeIndexAction).setMnemonic('o');

    menu.addSeparator();

    menu.add(segmentManuallyAction);
    menu.add(segmentBySentenceAction);
    menu.add(segmentByLineAction);
    menu.add(segmentByWordAction);
    menu.add(discardSegmentsAction);

    return menu;
    }

  protected JMenu createStyleMenu() {
    return stylebar.createStyleMenu();
    }

  /**
   * Replaces the selected caption's segments. It first builds one segment over the whole plain
   * text, from 0 to its length, with the caption's start time. For the line, sentence and word
   * styles it then repeatedly splits the newest segment; split takes an offset relative to that
   * segment's start (start - segmentStart) and returns the new tail segment.
   */
  void segmentCurrentCaption(int segmentationStyle) {

    int row = table.getSelectedRow();
    if (row != -1) {
      captionator.setProjectModified();

      CaptionEntry entry = getCaptionEntry(row);

      ArrayList segments = new ArrayList();

      String plainText = entry.getCaption().toString();
      int plainTextLength = plainText.length();
      SegmentEntry segmentEntry =
        new SegmentEntry(entry, entry.getTime(), entry.getCaption().asHtmlSource(), 0, plainTextLength);

      // When a project is open, its default segment style is applied to the whole first segment;
      // later segments come from splitting it.
      MagpieProject project = getProject();
      if (project != null) {
        AttributeSet attrs = project.getDefaultSegmentStyle();
        segmentEntry.activate();
        segmentEntry.applyStyleChanges(0, plainTextLength, attrs);
        segmentEntry.deactivate();
      }
      segments.add(segmentEntry);
      // Each newline that begins a non-blank line starts a new segment at the newline itself. For
      // "ab\n\ncd", as in "ab\ncd\n\nef", the first split is at 2 and the second at offset 6 - 2 =
      // 4 in the tail, giving segments [0,2), [2,6) and [6,9); the lone "\n" at 5 does not split.
      if (segmentationStyle == SEGMENT_BY_LINE) {
        int start = plainText.indexOf('\n', 0);
        for (int segmentStart = 0; start != -1;) {
          int end = plainText.indexOf('\n', start + 1);
          String segString =
            plainText.substring(start, (end == -1) ? plainTextLength : end);
          if (segString.trim().length() > 0) {
            segmentEntry = segmentEntry.split(start - segmentStart);
            segments.add(segmentEntry);
            segmentStart = start;
          }
          start = end;
        }
      }
      else if (segmentationStyle == SEGMENT_BY_SENTENCE ||
               segmentationStyle == SEGMENT_BY_WORD) {
        // Word and sentence breaks share one loop over consecutive break boundaries.
        BreakIterator breakIter =
          (segmentationStyle == SEGMENT_BY_WORD)
            ? BreakIterator.getWordInstance()
            : BreakIterator.getSentenceInstance();

        breakIter.setText(plainText);

        // The first segment already starts at offset 0
        breakIter.first();
        // start and end bound the piece after the first boundary; the loop ends when next returns
        // BreakIterator.DONE, which is -1.
        int start = breakIter.next(), end = breakIter.next();
        for (int segmentStart = 0; end != -1;) {
          String segString = plainText.substring(start, end);
          // Pieces that do not begin with a letter or digit, such as spaces or punctuation, stay
          // attached to the previous segment. In "Hi, you" the word boundaries are 0, 2, 3, 4 and
          // 7: "," and " " are skipped, so the only split is at 4, giving "Hi, " and "you".
          if (!Character.isLetterOrDigit(segString.charAt(0))) {
            start = end;
            end = breakIter.next();
            continue;
          }
          segmentEntry = segmentEntry.split(start - segmentStart);
          segments.add(segmentEntry);
          segmentStart = start;
          start = end;
          end = breakIter.next();
        }
      }

      // Attach the list of segments to the caption entry

      entry.setSegments(segments);

      // Clear the segment table and redraw to force flush of the (always)
      // invalid segment selection

        segmentPanel.setCaptionEntry(null);
        segmentPanel.setCaptionEntry(entry);

      // Update the records in the table and the underlying document
      // model

      captionTrack.getTrackEntries().set(row, entry.toCaptionTrackEntry());
      captionator.setProjectModified();
      }

    enableRowActions();

    } // segmentCurrentCaption

  /**
   * Removes the selected caption's segments and refreshes the segment panel.
   */
  void unsegmentCurrentCaption() {

    int row = table.getSelectedRow();
    if (row != -1) {
      captionator.setProjectModified();
      CaptionEntry entry = getCaptionEntry(row);

      // Segments become null rather than an empty list, since enableRowActions treats null as the
      // sign that a caption can be segmented again.
      entry.setSegments(null);
 
      // Clear the segment table and redraw to force flush of the (always)
      // invalid segment selection

      segmentPanel.setCaptionEntry(null);
      segmentPanel.setCaptionEntry(entry);

      // Update the records in the table and the underlying document
      // model

      captionTrack.getTrackEntries().set(row, entry.toCaptionTrackEntry());
      captionator.setProjectModified();
      }

    enableRowActions();

    } // unsegmentCurrentCaption

  /**
   * Returns the CaptionEntry backing the given table row.
   */
  CaptionEntry getCaptionEntry(int row) {
    return (CaptionEntry)tableModel.getRowModel(row);
    }

  /**
   * Returns null when there is no captionator; otherwise returns whatever project the captionator
   * currently holds, which may itself be null.
   */
  MagpieProject getProject() {
    return (captionator == null) ? null : captionator.currentProject;
    }

  /**
   * Recomputes the enabled state of every row action from the row count, the selection and whether
   * a media controller exists.
   */
  void enableRowActions() {
    int numRows = table.getRowCount();
    int numSelectedRows = table.getSelectedRowCount();
    MediaController mediaController = captionator.getMediaController();
    // entry is non-null only when exactly one row is selected.
    CaptionEntry entry =
      (numSelectedRows == 1)
        ? getCaptionEntry(table.getSelectedRow())
        : null;

    setTimeAction.setEnabled(mediaController != null && numSelectedRows <= 1);
    setEndTimeAction.setEnabled(mediaController != null && numSelectedRows <= 1);
    toggleCommentAction.setEnabled(numSelectedRows >= 1);
    insertRowAction.setEnabled(numSelectedRows == 1 || numRows == 0);
    deleteRowsAction.setEnabled(numSelectedRows >= 1);
    moveRowUpAction.setEnabled(numSelectedRows == 1 && numRows > 0 && table.getSelectedRow() > 0);
    moveRowDownAction.setEnabled(numSelectedRows == 1 && numRows > 0 && table.getSelectedRow() + 1 < numRows);
    // These checks test numSelectedRows == 1 before entry, so entry is never read when it is null.
    unsetTimeAction.setEnabled(numSelectedRows == 1 && entry.getTime() >= 0.0);
    unsetEndTimeAction.setEnabled(numSelectedRows == 1 && entry.getEndTime() >= 0.0);
    gotoTimeAction.setEnabled(mediaController != null && numSelectedRows == 1 && entry.getTime() >= 0.0);
    offsetTimeIndexAction.setEnabled(numSelectedRows >= 1);
    gotoCaptionAction.setEnabled(mediaController != null);
    // The common actions are enabled if either the caption table's or the segment panel's version
    // could run.
    commonSetTimeAction.setEnabled(
      mediaController != null &&
      (setTimeAction.isEnabled() ||
       segmentPanel.setTimeAction.isEnabled()));
    commonSetEndTimeAction.setEnabled(
      mediaController != null &&
      (setEndTimeAction.isEnabled() ||
       segmentPanel.setEndTimeAction.isEnabled()));

    // The captionator's start-time action follows commonSetTimeAction; its end-time action is not
    // changed here.
    if (captionator.setStartTimeAction != null)
      captionator.setStartTimeAction.setEnabled(commonSetTimeAction.isEnabled());
    // Segmenting needs one selected caption with null segments, and discarding needs one selected
    // caption that has segments, so the two sets of actions are never enabled together.
    boolean canSegment =
      (entry == null) ? false : (entry.getSegments() == null);

    if (captionator.mainPlaybackMenu != null)
      captionator.mainPlaybackMenu.setEnabled(mediaController != null);

    segmentManuallyAction.setEnabled(canSegment);
    segmentBySentenceAction.setEnabled(canSegment);
    segmentByLineAction.setEnabled(canSegment);
    segmentByWordAction.setEnabled(canSegment);
    discardSegmentsAction.setEnabled(entry != null && !canSegment);
    }

  /**
   * Loads the selected caption into the segment panel, or clears the panel when zero or several
   * rows are selected, after committing any edit in the segment panel.
   */
  void initializeSegmentPanel() {
    int numSelectedRows = table.getSelectedRowCount();
    CaptionEntry entry =
      (numSelectedRows == 1)
        ? getCaptionEntry(table.getSelectedRow())
        : null;

    segmentPanel.stopEditing();
    segmentPanel.setCaptionEntry(entry);

    // scroll the selected cell into view once pending updates are done

    if (entry != null) {
      int row = table.getSelectedRow();
      // A selected row can have no selected column (-1), so column 0 is used for the rectangle
      // then.
      int col = Math.max(0, table.getSelectedColumn());
      final Rectangle cellRect = table.getCellRect(row, col, true);
      SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            table.scrollRectToVisible(cellRect);
            }
          });
      }
    } // initializeSegmentPanel

  /**
   * Binary search with a case-insensitive comparison keeps speakersVector sorted and refuses names
   * that differ only in case. With "", "*comment*" and "*Narrator*" present, "bob" compares
   * greater than each, lo ends at 3 and it is appended; "*NARRATOR*" matches index 2 and is not
   * added.
   */
  void insertSpeaker(String speaker) {
    Vector speakers = speakersVector;

    int lo = 0, hi = speakers.size() - 1, mid;
    while (hi >= lo) {
      mid = (lo + hi) / 2;
      int cmp = speaker.compareToIgnoreCase((String)speakers.get(mid));
      if (cmp > 0)
        lo = mid + 1;
      else if (cmp < 0)
        hi = mid - 1;
      else
        return; // already there
      }
    int index = lo; // insert before this guy
    speakers.add(index, speaker);
    }

  /**
   * Loads an image from the toolbarButtonGraphics folder on the classpath, returning null if it is
   * absent.
   */
  Icon getIcon(String name) {
    URL imageURL = getClass().getResource("/toolbarButtonGraphics/" + name);
    return (imageURL == null) ? null : new ImageIcon(imageURL);
    }

  public List getTableContents() {
    return tableModel.getContents();
    }

  /**
   * Wraps each track entry in a CaptionEntry in list order, which sets up the index alignment
   * between table rows and track entries.
   */
  List createTableContents(CaptionTrack captionTrack) {
    List tableContents = new ArrayList();
    List trackEntries = captionTrack.getTrackEntries();

    for (Iterator iter = trackEntries.iterator(); iter.hasNext();) {
      CaptionEntry captionEntry = new CaptionEntry((CaptionTrackEntry)iter.next());
      tableContents.add(captionEntry);
      }

    return tableContents;
    }

  /**
   * A null track is accepted and leaves the table empty. The segment panel is cleared before the
   * table contents change, so it never shows an entry from the previous track.
   */
  public void loadCaptionTrack(CaptionTrack captionTrack) {
    fixKeyboardBindings();
    this.captionTrack = captionTrack;
    List tableContents
      = (captionTrack == null)
          ? Collections.EMPTY_LIST
          : createTableContents(captionTrack);

    segmentPanel.setCaptionEntry(null);
    tableModel.setContents(tableContents);

    // The speaker list is reset to the three built-in names; speakers used in the loaded entries
    // are not added here.
    speakersVector.clear();

    insertSpeaker(BLANK_SPEAKER);
    insertSpeaker(NARRATOR_SPEAKER);
    insertSpeaker(COMMENT_SPEAKER);

    // For a non-empty track, row 0's caption cell is selected and the table takes focus so typing
    // can begin at once.
    if (captionTrack != null && tableContents.size() > 0) {
      table.setRowSelectionInterval(0, 0);
      table.setColumnSelectionInterval(4, 4);
      table.requestFocus();
      }
    }

  CaptionTrack getCaptionTrack() { return captionTrack; }

  int getSelectedCaptionRow() {
    return table.getSelectedRow();
    }

  /**
   * Runs when a caption table cell starts editing: segment editing is committed first so only one
   * editor is active. Only caption-column edits are tracked by the replay listener, which passes
   * each change and the caption's HTML source to the segment panel; a speaker edit detaches it.
   */
  void startEditingCaption(
      StyledDocument styledDoc, String htmlSource,
      boolean editingCaptionColumn) {

    segmentPanel.stopEditing();
    if (editingCaptionColumn) {
      replayListener.setDocument(styledDoc, htmlSource);
      }
    else {
      replayListener.setDocument(null, null);
      }
    }

  /**
   * Counterpart for a segment edit: the caption edit is committed and the table's editor removed,
   * and the replay listener is detached so segment edits are not reported back.
   */
  void startEditingSegment() {
    if (table.isEditing()) {
      table.getCellEditor().stopCellEditing();
      table.removeEditor();
      }
    replayListener.setDocument(null, null);
    }

  /**
   * True if any row's entry reports a modification; false when the model has not been built.
   */
  public boolean isTrackModified() {

    if (tableModel == null)
      return false;

    List entries = tableModel.getContents();
    for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
      CaptionEntry entry = (CaptionEntry)iter.next();
      if (entry.isModified())
        return true;
      }

    return false;
    }

  /**
   * Clears the modified flag on every row entry; pairs with isTrackModified.
   */
  public void resetTrackModified() {

    if (tableModel == null)
      return;

    List entries = tableModel.getContents();
    for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
      CaptionEntry entry = (CaptionEntry)iter.next();
      entry.resetModified();
      }
    }

  /**
   * Removes the F6 and F8 bindings from the split pane's focused-ancestor input map and from every
   * parent map up the chain, so those keys no longer act on the split pane.
   */
  void fixKeyboardBindings() {

    KeyStroke F6 = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
              F8 = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);

    InputMap im = splitPane.getInputMap(JSplitPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    while (im != null) {
      im.get(F6);
      im.get(F8);

      // disable these bindings

      im.remove(F6);
      im.remove(F8);

      im = im.getParent();
      }
    }

  /**
   * Get the default font.
   */

  public Font getDefaultFont() { return defaultFont; }

  /**
   * Set the default font.
   */

  public void setDefaultFont(Font defaultFont) {
    // The new font is stored as given; a null value is accepted.
    this.defaultFont = defaultFont;
    }

  /**
   * Asks the user for a font and makes it the view's default; a null result, as on cancel, keeps
   * the current font.
   */
  static class ChooseFontAction extends TextAction {

    private final CaptionTrackView trackView;

    ChooseFontAction(CaptionTrackView trackView) {
      super("Select default font...");
      this.trackView = trackView;
      }

    public void actionPerformed(ActionEvent evt) {
      Font font = FontDialog.getFont(trackView.captionator.getMainWindow());
      if (font != null)
        trackView.defaultFont = font;
      }

    }

  /**
   * Runs on every selection event, including those still adjusting: it hides any open popup,
   * re-enables actions and reloads the segment panel.
   */
  class SelectionHandler implements ListSelectionListener {

    public void valueChanged(ListSelectionEvent evt) {
      if (tablePopupMenu != null)
        tablePopupMenu.setVisible(false);
      enableRowActions();
      initializeSegmentPanel();
      }
    }

  /**
   * Follows at most one caption editor document and forwards each insert, delete and style change,
   * together with the caption's HTML source, to the segment panel.
   */
  class ReplayListener implements DocumentListener {

    private StyledDocument doc;
    private String htmlSource;

    /**
     * Detaching from the previous document before attaching to the new one means events arrive
     * from only one document at a time.
     */
    public void setDocument(StyledDocument doc, String htmlSource) {
      if (this.doc != null)
        this.doc.removeDocumentListener(this);
      this.doc = doc;
      this.htmlSource = htmlSource;
      if (this.doc != null)
        this.doc.addDocumentListener(this);
      }

    public void changedUpdate(DocumentEvent e) {
      segmentPanel.propagateStyleEdit(e, doc, htmlSource);
      }
    public void insertUpdate(DocumentEvent e) {
      segmentPanel.propagateTextInsert(e, doc, htmlSource);
      }
    public void removeUpdate(DocumentEvent e) {
      segmentPanel.propagateTextDelete(e, doc, htmlSource);
      }
    }

  /**
   * JTable that marks focus with a border on its scroll pane, reports focus to the view's flags,
   * refuses edits in some cases, sizes caption rows to their content and writes finished edits
   * back to the track.
   */
  static class CaptionTable extends JTable implements FocusListener {

    /**
     * True only while processKeyBinding is inside its super call with Alt, Ctrl or Meta held,
     * making editCellAt refuse to start an edit.
     */
    private boolean cellEditInhibited;
    /**
     * Set during removeEditor's forced stopCellEditing; stopping an edit normally brings JTable
     * back into removeEditor, and the flag keeps that nested call from stopping the edit again.
     */
    private boolean overridingCancelledEdit;
    Border focusBorder, nonFocusBorder;
    /**
     * Editor components that already have this table as focus listener, so each is registered
     * once.
     */
    ArrayList focusableComponents;
    final CaptionTrackView trackView;

    public CaptionTable(
        CaptionTrackView trackView,
        TableModel tableModel,
        TableColumnModel columnModel) {

      super(tableModel, columnModel);
      this.trackView = trackView;

      overridingCancelledEdit = false;
      focusBorder = BorderFactory.createLineBorder(Color.black, 2);
      nonFocusBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
      focusableComponents = new ArrayList();

      // Three pixels of spacing between cells, with row height increased by four to leave room for
      // it.
      setIntercellSpacing(new Dimension(3, 3));
      setRowHeight(getRowHeight() + 4);

      // Enter starts editing the selected cell instead of JTable's usual move to the next row.
      KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
      Action action =
        new AbstractAction() {
          public void actionPerformed(ActionEvent evt) {
            editCellAt(getSelectedRow(), getSelectedColumn());
            }
          };

      getInputMap().put(key, "startEditing");
      getActionMap().put("startEditing", action);

      addFocusListener(this);
      }

    /**
     * Debugging aid that prints, for every cell, the accessible context and its name, description
     * and text.
     */
    void displayAccessibleChildren() {
      AccessibleContext axsContext = getAccessibleContext();
      AccessibleTable axsTable = axsContext.getAccessibleTable();

      int numRows = getRowCount(), numCols = getColumnCount();

      for (int r = 0; r < numRows; r++) {
        for (int c = 0; c < numCols; c++) {
          Accessible cell = axsTable.getAccessibleAt(r, c);
          AccessibleContext axc = cell.getAccessibleContext();
          System.out.println("Accessible[" + r + "," + c + "]=" + axc);
          System.out.println("  name = " + axc.getAccessibleName());
          System.out.println("  desc = " + axc.getAccessibleDescription());
          System.out.println("  text = " +
            (axc.getAccessibleText() == null ? null : axc.getAccessibleText().getAtIndex(3, 0)));
          }
        }

      }

    /**
     * Reports that the table does not manage focus traversal itself.
     */
    public boolean isManagingFocus() { return false; }

    /**
     * Cells are editable only while exactly one row is selected, and comment rows allow editing of
     * the caption column alone.
     */
    public boolean isCellEditable(int row, int column) {
      if (getSelectedRowCount() != 1)
        return false;
      CaptionEntry entry = trackView.getCaptionEntry(row);
      if (entry.getIsComment() && column != CAPTION_COLUMN)
        return false;
      return super.isCellEditable(row, column);
      }

    /**
     * Assumes the table sits in a JScrollPane. The empty border is 2 pixels on each side, matching
     * the 2-pixel focus line, so swapping borders does not shift the layout.
     */
    public void addNotify() {
      super.addNotify();
      JScrollPane scroller = (JScrollPane)
          SwingUtilities.getAncestorOfClass(
              JScrollPane.class,
          this);
      scroller.setBorder(nonFocusBorder);
      }

    /**
     * Editor components also carry this listener, so focus going into a cell editor marks the
     * caption table as focused too.
     */
    public void focusGained(FocusEvent evt) {
      JScrollPane scroller = (JScrollPane)
          SwingUtilities.getAncestorOfClass(
              JScrollPane.class,
          this);
      scroller.setBorder(focusBorder);
      trackView.captionTableHasFocus = true;
      trackView.segmentTableHasFocus = false;
      }

    /**
     * Focus often leaves the table for its own cell editor, so the border is cleared at once and
     * then restored after pending events if the focus owner turns out to be the table or one of
     * its descendants.
     */
    public void focusLost(FocusEvent evt) {
      final JScrollPane scroller = (JScrollPane)
          SwingUtilities.getAncestorOfClass(
              JScrollPane.class,
          this);
      scroller.setBorder(nonFocusBorder);

      // restore the focus border if focus moved to a component inside the table

      SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {

            Component comp = SwingUtilities.findFocusOwner(CaptionTable.this);
            if (comp != null) {
              scroller.setBorder(focusBorder);
              trackView.captionTableHasFocus = true;
              trackView.segmentTableHasFocus = false;
              }
            }
          });
      }

    /**
     * Adds the table as focus listener to each editor component the first time that component is
     * prepared.
     */
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
      Component comp = super.prepareEditor(editor, row, column);

      // track focus of each editor component, registering it only once

      if (!focusableComponents.contains(comp)) {
        focusableComponents.add(comp);
        comp.addFocusListener(this);
        }
      return comp;
      }

    /**
     * Sets fonts and backgrounds for each cell and adjusts caption row heights as cells are
     * rendered.
     */
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
      Component comp = super.prepareRenderer(renderer, row, column);

      // Force fixed-width font for time index columns

      int modelColumn =  convertColumnIndexToModel(column);
      if (modelColumn == ROW_NUMBER_COLUMN ||
          modelColumn == TIME_INDEX_COLUMN ||
          modelColumn == END_TIME_COLUMN)
        comp.setFont(MONOSPACE_FONT);

      // Set custom background color for default background of
      // caption column

      if (!isRowSelected(row))
        if (modelColumn == ROW_NUMBER_COLUMN) {
          comp.setForeground(Color.black);
          comp.setBackground(getTableHeader().getBackground());
          }

        else if (modelColumn == CAPTION_COLUMN) {
          MagpieProject project = trackView.getProject();
          if (project != null)
            comp.setBackground(project.getCaptionBackgroundColor());
          }

        else {
          CaptionEntry captionEntry = trackView.getCaptionEntry(row);
          if (captionEntry != null && captionEntry.getIsComment())
            comp.setBackground(COMMENT_BACKGROUND_COLOR);
          else
            comp.setBackground(NORMAL_BACKGROUND_COLOR);
          }

      // Giving the renderer the cell's bounds first makes its preferred height reflect the
      // column's real width, which matters for wrapped caption text.
      comp.setBounds(getCellRect(row, column, true));

      int prefHeight = (int)comp.getPreferredSize().getHeight() + 2;
      int currHeight = getRowHeight(row);

      // The caption row's height is left alone while that row is being edited. Otherwise it grows
      // whenever preferred height + 2 exceeds it, and shrinks only when more than 12 pixels too
      // tall: at height 40, a preferred height of 26 gives 28 and no change, while 25 gives 27 and
      // the row shrinks to 27.
      if (getEditingRow() != row
          && modelColumn == CAPTION_COLUMN) {
        if (prefHeight > currHeight
            || prefHeight < currHeight - 12)
          setRowHeight(row, prefHeight);
        }
      return comp;
      }

    /**
     * Refuses to start editing while modifier keys are held or when the triggering input event was
     * already consumed, and otherwise defers to JTable.
     */
    public boolean editCellAt(int row, int column, EventObject event) {

      if (cellEditInhibited)
        return false; // inhibit key events if ctrl, alt, command pressed

      if (event instanceof InputEvent && ((InputEvent)event).isConsumed())
        return false;

      if (event instanceof KeyEvent) {
        KeyEvent ke = (KeyEvent)event;
        if (ke.isAltDown() || ke.isControlDown() || ke.isMetaDown())
          return false;
        }

      boolean doEdit = super.editCellAt(row, column, event);
     
      return doEdit;
      }

    /**
     * Stopping the editor before JTable removes it commits the editor's value even when the edit
     * was cancelled. The edited row is then written to the track, so captionTrack must be loaded.
     */
    public void removeEditor() {

      if (isEditing()) {

        int row = getEditingRow();

        TableCellEditor editor = getCellEditor();
        if (editor != null && !overridingCancelledEdit) {
          overridingCancelledEdit = true;
          editor.stopCellEditing();
          overridingCancelledEdit = false;
          }

        // Force segment pane to repaint in case caption text has changed or
        // length of caption has shrunk

        trackView.segmentPanel.repaint();
        CaptionEntry entry = trackView.getCaptionEntry(row);
        trackView.captionTrack.getTrackEntries().set(row, entry.toCaptionTrackEntry());
        trackView.captionator.setProjectModified();
        }

      super.removeEditor();
      }

    // supress keyboard /shorcut actions if alt, ctrl, or meta pressed

    protected boolean processKeyBinding(
        KeyStroke ks, KeyEvent e, int condition, boolean pressed) {

      // The inhibit flag is set only around the super call, so any edit JTable tries to start from
      // this keystroke is refused while Alt, Ctrl or Meta is held.
      this.cellEditInhibited = e.isAltDown() || e.isControlDown() || e.isMetaDown();

      boolean handled = super.processKeyBinding(ks, e, condition, pressed);
      this.cellEditInhibited = false;

      if (handled)
          return true;

      // A key press not handled by any binding, with the table focused and no editor open, starts
      // editing the anchor cell, except for presses of the modifier keys themselves. The result
      // says whether an editor component now exists.
      if (condition == WHEN_ANCESTOR_OF_FOCUSED_COMPONENT && hasFocus()) {
          Component editorComponent = getEditorComponent();
          if (editorComponent == null) {

            if (e == null || e.getID() != KeyEvent.KEY_PRESSED )
              return false;

            int code = e.getKeyCode();

            if (code == KeyEvent.VK_SHIFT ||
                code == KeyEvent.VK_CONTROL ||
                code == KeyEvent.VK_ALT || 
                code == KeyEvent.VK_META)

              return false;

            int anchorRow = getSelectionModel().getAnchorSelectionIndex();
            int anchorColumn = getColumnModel().getSelectionModel().getAnchorSelectionIndex();
            if (anchorRow != -1 && anchorColumn != -1 && !isEditing()) {
                if (!editCellAt(anchorRow, anchorColumn, e)) {
                    return false;
                    }
                }
            return (getEditorComponent() != null);
            }
        }

      return false;
      } // processKeyBinding

    } // CaptionTable

  /**
   * Listens to the speaker combo box: a typed name that is not in the list gives selected index -1
   * and is inserted in sorted order; an action event also commits the cell edit.
   */
  class SpeakerAdder implements ActionListener, ItemListener {

    TableCellEditor cellEditor;

    SpeakerAdder(TableCellEditor cellEditor) {
      this.cellEditor = cellEditor;
      }

    public void itemStateChanged(ItemEvent evt) {
      JComboBox comboBox = (JComboBox)evt.getSource();
      String item = (String)comboBox.getSelectedItem();
      int selectedIndex = comboBox.getSelectedIndex();
      if (selectedIndex == -1) {
        insertSpeaker(item);
        }
      }

    public void actionPerformed(ActionEvent evt) {
      JComboBox comboBox = (JComboBox)evt.getSource();
      String item = (String)comboBox.getSelectedItem();
      int selectedIndex = comboBox.getSelectedIndex();
      if (selectedIndex == -1) {
        insertSpeaker(item);
        }
      cellEditor.stopCellEditing();
      }

    }

  /**
   * Handles Enter in the caption editor. With a selection, or when the character before the caret
   * is not a newline, it simply inserts a newline. After a newline, or at offset 0, Enter adds an
   * empty row below if the caret is at the end of the text or just before a final newline, and
   * otherwise splits the row at the caret. So "abc\n" with the caret at 4 adds a row, while
   * "abc\ndef" with the caret at 4 splits into "abc\n" and "def".
   */
  protected static class EnterKeyHandler extends TextAction {

    final private CaptionTrackView trackView;

    EnterKeyHandler(CaptionTrackView trackView) {
      super("Enter-Key-Handler");
      this.trackView = trackView;
      }

    public void actionPerformed(ActionEvent evt) {

      JTextComponent textComp = getTextComponent(evt);
      if (textComp instanceof JTextPane) {

        JTextPane comp = (JTextPane)textComp;

        Caret caret = comp.getCaret();

        int caretPos = caret.getDot();
        int mark = caret.getMark();

        if (caretPos != mark) {
          comp.replaceSelection("\n");
          return;
          }

        String text = fixNewlines(comp.getText());

        char c;

        c = (caretPos == 0) ? '\n' : text.charAt(caretPos - 1);

        if (c == '\n') {
          if (caretPos == text.length())
            insertNewRow();
          else if (caretPos == text.length() - 1
                   && text.charAt(caretPos) == '\n')
            insertNewRow();
          else
            splitRow(text, caretPos);
          }

        else
          comp.replaceSelection("\n");

        }
      }

    /**
     * Removes every carriage return; text without one is returned unchanged.
     */
    String fixNewlines(String text) {

      // strip carriage returns

      if (text.indexOf('\r') == -1)
        return text;

      StringBuffer buf = new StringBuffer();
      StringTokenizer toks = new StringTokenizer(text, "\r");
      while (toks.hasMoreTokens())
        buf.append(toks.nextToken());
      return buf.toString();
      }

    void insertNewRow() {
      // This just inserts a new empty row below...

      trackView.insertRowAction.actionPerformed(null);
      }

    /**
     * Splits the selected caption at caretPos: the current row keeps the text before it and a new
     * row below gets the text from it on.
     */
    void splitRow(String text, int caretPos) {

      // The text after the caret moves into a new row below this one.

      trackView.stopEditing();

      // Scan forward for next whitespace offset, and don't include leading
      // whitespace on next line...

      int textLength = text.length();
      // Spaces after the caret are moved into the current row. In "abc\n  def" with the caret at
      // 4, caretPos moves to 6, so the new row starts at "def" and the two spaces stay in the
      // first row.
      for (int pos = caretPos; pos < textLength; pos++) {
        char c = text.charAt(pos);
        if (!Character.isWhitespace(c))
          break;
        if (c == ' ' || pos > caretPos)
          caretPos++;
        }

      int row = trackView.table.getSelectedRow();
      if (row != -1) {

        // The new row starts as a full copy of this entry, taken through a CaptionTrackEntry round
        // trip, with both times set to -1 (unset).
        CaptionEntry tableEntry1 = trackView.getCaptionEntry(row);
        CaptionTrackEntry trackEntry = tableEntry1.toCaptionTrackEntry();
        CaptionEntry tableEntry2 = new CaptionEntry(trackEntry);
        tableEntry2.setTime(-1);
        tableEntry2.setEndTime(-1);

        // Edit this row in place

        trackView.table.editCellAt(row, CAPTION_COLUMN);
        JTextPane editor =
          (JTextPane)trackView.table.getEditorComponent();

        // Keep only the text before the caret in this row

        editor.setSelectionStart(caretPos);
        editor.setSelectionEnd(text.length());
        editor.replaceSelection("");
        // Committing runs CaptionTable.removeEditor, which writes the shortened caption back into
        // the track.
        trackView.stopEditing();

        trackView.tableModel.insertRow(tableEntry2, ++row); // +1
        trackView.table.setRowSelectionInterval(row, row); // +1
        trackEntry = tableEntry2.toCaptionTrackEntry();
        // The track entry added here still holds the full text; the edit below and its commit
        // through removeEditor replace it with the trimmed text.
        trackView.captionTrack.getTrackEntries().add(row, trackEntry); // +1

        // In the new row, keep only the text after the caret

        trackView.table.editCellAt(trackView.table.getSelectedRow(), CAPTION_COLUMN);
        editor = (JTextPane)trackView.table.getEditorComponent();
        editor.setSelectionStart(0);
        editor.setSelectionEnd(caretPos);
        editor.replaceSelection("");
        trackView.stopEditing();

        trackView.captionator.setProjectModified();
        }
      }

    } // EnterKeyHandler

  /**
   * Commits the caption table's current cell edit, if any; bound to Shift+Enter, and for the
   * speaker editor to Enter as well.
   */
  static class FinishEditingAction extends AbstractAction {
    final private CaptionTrackView trackView;

    FinishEditingAction(CaptionTrackView trackView) {
      this.trackView = trackView;
      }

    public void actionPerformed(ActionEvent evt) {
      TableCellEditor editor = trackView.table.getCellEditor();
      if (editor != null)
        editor.stopCellEditing();
      }

    } // FinishEditingAction

}
