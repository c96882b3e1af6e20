/*
 * Builds a Swing panel that lists an audio track's entries as table rows, lets the user edit each
 * row's media times, audio clip times, audio resource and transcription text, and plays the
 * selected row's audio in a playback panel under the table. Two parallel lists are kept in step by
 * index: the table model's AudioTableEntry rows and the AudioTrack's track entries. The editing
 * actions change a row, write it back into the track at the same index and mark the project
 * modified. The actions are built once in createTablePopupMenu and shared by the right-click menu,
 * the Audio menu and key bindings. A selection listener re-enables them and passes the single
 * selected row to the playback panel, and Enter in the transcription editor can split a row in two
 * or add a new one.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.export.PlainTextImporter;
import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.AudioTrackEntry;

/**
 * Graphical object to display/edit audio description tracks.
 * 
 */

public class AudioDescriptionPanel extends JPanel {

    /* Column assignments for the audio description table */
    static final int ROW_NUMBER_COLUMN = 0;
    /**
     * The six property names given to the model in makeTableModel line up, in order, with indexes
     * 1 to 6, leaving index 0 for ROW_NUMBER_COLUMN. START_INDEX_COLUMN and END_INDEX_COLUMN hold
     * the media times, while START_TIME_COLUMN and END_TIME_COLUMN hold the audio clip times.
     */
    static final int START_INDEX_COLUMN = 1;
    static final int END_INDEX_COLUMN = 2;
    static final int AUDIO_CLIP_COLUMN = 3;
    static final int START_TIME_COLUMN = 4;
    static final int END_TIME_COLUMN = 5;
    static final int TRANSCRIPTION_COLUMN = 6;
    
    // TODO: put MONOSPACE_FONT in some collected resources
    static final Font MONOSPACE_FONT = AudioDescriptionTable.MONOSPACE_FONT;

    /**
     * Supplies the media controller, main window, project and current directories, the shared
     * start/end time actions and the project-modified and delete-on-quit/save bookkeeping used
     * throughout the panel.
     */
    protected Captionator captionator;
    /**
     * Set only by loadAudioTrack. The editing actions write to its entry list at the same index as
     * the table row they change, so a track has to be loaded before they run.
     */
    protected AudioTrack audioTrack;
    protected MediaController mediaController;
    /**
     * Receives the selected row from SelectionHandler and supplies the audio controller that the
     * audio-time actions and enableRowActions read.
     */
    protected AudioPlaybackPanel playbackPanel;
    
    // the component for displaying/editing audio descriptions
    protected AudioDescriptionTable table;
    /**
     * Rows are AudioTableEntry beans. Row i corresponds to element i of
     * audioTrack.getTrackEntries(), and every insert, delete or move below is done on both lists
     * at the same index.
     */
    protected BeanListTableModel tableModel;

    // right-click floating menu
    protected JPopupMenu tablePopupMenu;

    // for file-choosers
    protected String audioResourceDirectory;
    
    /**
     * Unlike most actions, this one is not switched on or off by enableRowActions, and neither are
     * audioGotoTimeAction, the two unset-audio actions, importEntriesAction and
     * setBaseMediaEndTimeAction.
     */
    protected Action recordAudioAction;
    
    // actions for tablePopupMenu
    protected Action setBaseMediaTimeAction;
    protected Action unsetBaseMediaTimeAction;
    protected Action setBaseMediaEndTimeAction;
    protected Action unsetBaseMediaEndTimeAction;
    protected Action baseMediaGotoTimeAction;
    protected Action chooseAudioFileAction;
    protected Action setAudioStartTimeAction;
    protected Action setAudioEndTimeAction;
    protected Action unsetAudioStartTimeAction;
    protected Action unsetAudioEndTimeAction;
    protected Action audioGotoTimeAction;
    protected Action importEntriesAction;
    protected Action insertRowAction;
    protected Action deleteRowsAction;
    protected Action moveRowUpAction;
    protected Action moveRowDownAction;
    /**
     * Created by addSpecialKeyBindings while makeTableModel runs, so it exists before any of the
     * popup actions.
     */
    protected Action maybeSplitRowAction;
    

    /**
     * The order of steps matters: the model must exist before the table that shows it, and the
     * actions must exist before addKeyBindings stores insertRowAction in the table's action map.
     */
    public AudioDescriptionPanel(Captionator captionator) {
        this.captionator = captionator;
        this.tableModel = makeTableModel();
        this.table
            = new AudioDescriptionTable(
                    captionator, this,
                    tableModel, tableModel.getTableColumnModel());
        // Creates every row action and assigns the action fields, so it has to run before
        // addKeyBindings; run later, Shift+Enter would be bound to a null action.
        this.tablePopupMenu = createTablePopupMenu();

        // Selection changes drive enableRowActions and the playback panel through
        // SelectionHandler.
        table.getSelectionModel().addListSelectionListener(new SelectionHandler());

        addKeyBindings();
        
        setLayout(new BorderLayout());
        // Wrapping the table makes a viewport its parent, which addNotify uses so that clicks
        // below the last row also open the popup.
        JScrollPane tableScroller = new JScrollPane(table);
        tableScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        add(tableScroller, BorderLayout.CENTER);
        
        // add the audio player panel
        playbackPanel = new AudioPlaybackPanel(captionator, this);
        add(playbackPanel, BorderLayout.SOUTH);
    }

    /**
     * Returning true makes keyboard focus traversal cycle among this panel's components instead of
     * moving on past them.
     */
    public boolean isFocusCycleRoot() {
        return true;
    }


    /**
     * Call this method to ensure that if there's an active cell edit underway,
     * that the editor is "blurred", and the value is committed to the table
     * model.  Otherwise, the edit may not be properly recorded.
     */
    public EditState stopEditing() {
        // The result stays null when no cell is being edited or the editor is not a text
        // component. The row, column and caret position are captured first because they are lost
        // once editing stops.
        EditState result = null;
        TableCellEditor editor = table.getCellEditor();
        if (editor != null) {
            Component editComp = table.getEditorComponent();
            if (editComp instanceof JTextComponent) {
                int row = table.getEditingRow();
                int col = table.getEditingColumn();
                int pos = ((JTextComponent) editComp).getCaretPosition();
                result = new EditState(table, row, col, pos);
            }
            // If the editor refuses to stop (for example because its value does not validate), the
            // edit is cancelled instead. Either way the table leaves edit mode, but a cancelled
            // value is dropped. Callers in this panel ignore the returned EditState.
            if (!editor.stopCellEditing())
                editor.cancelCellEditing();
        }
        return result;
    }
    
    AudioTableEntry getAudioTableEntry(int row) {
        // Row indexes passed here are also used as indexes into audioTrack.getTrackEntries(), so
        // both lists must stay the same length and in the same order.
        return (AudioTableEntry)tableModel.getRowModel(row);
    }

    BeanListTableModel makeTableModel() {
        // Builds a bean-backed model over AudioTableEntry properties, then sets up alignment,
        // widths, renderers and editors column by column. On IntrospectionException it prints the
        // trace and returns null.
        BeanListTableModel tableModel = null;
        try {
            // The property and header arrays pair up by position: basePresentationStartTimeString
            // shows under "Media Start", and so on through transcriptionText under "Audio
            // Transcription". The empty list is the starting row set.
            tableModel =
                new BeanListTableModel(
                        AudioTableEntry.class,
                        true,
                        new String[] {
                                "basePresentationStartTimeString",
                                "basePresentationEndTimeString",
                                "audioResourceName",
                                "audioClipStartTimeString",
                                "audioClipEndTimeString",
                                "transcriptionText" },
                        new String[] {
                                "Media Start",
                                "Media End",
                                "Audio Resource",
                                "Audio Start",
                                "Audio End",
                                "Audio Transcription" },
                        new ArrayList());
        } catch (IntrospectionException ie) {
            ie.printStackTrace();
            return null;
        }
        // The casts rely on the default renderers being JLabel subclasses, as
        // DefaultTableCellRenderer is. The row number and all four time columns are right-aligned,
        // while the audio resource and transcription columns keep the default alignment.
        TableColumnModel tcm = tableModel.getTableColumnModel();
        ((JLabel)tcm.getColumn(ROW_NUMBER_COLUMN).getCellRenderer())
            .setHorizontalAlignment(SwingConstants.RIGHT);
        ((JLabel)tcm.getColumn(START_INDEX_COLUMN).getCellRenderer())
            .setHorizontalAlignment(SwingConstants.RIGHT);
        ((JLabel)tcm.getColumn(END_INDEX_COLUMN).getCellRenderer())
            .setHorizontalAlignment(SwingConstants.RIGHT);
        ((JLabel)tcm.getColumn(START_TIME_COLUMN).getCellRenderer())
            .setHorizontalAlignment(SwingConstants.RIGHT);
        ((JLabel)tcm.getColumn(END_TIME_COLUMN).getCellRenderer())
            .setHorizontalAlignment(SwingConstants.RIGHT);
        
        // Widths are in pixels. For example, the row-number column starts at 40 and can be dragged
        // only between 20 and 60.
        tcm.getColumn(ROW_NUMBER_COLUMN).setPreferredWidth(40);
        tcm.getColumn(ROW_NUMBER_COLUMN).setMinWidth(20);
        tcm.getColumn(ROW_NUMBER_COLUMN).setMaxWidth(60);

        tcm.getColumn(START_INDEX_COLUMN).setPreferredWidth(80);
        tcm.getColumn(START_INDEX_COLUMN).setMinWidth(65);
        tcm.getColumn(START_INDEX_COLUMN).setMaxWidth(120);
        // All four time columns, both media and audio, use a time-code editor in the shared
        // monospaced font.
        tcm.getColumn(START_INDEX_COLUMN).setCellEditor(
                TimeCodeCellEditor.makeInstance(MONOSPACE_FONT));

        tcm.getColumn(END_INDEX_COLUMN).setPreferredWidth(80);
        tcm.getColumn(END_INDEX_COLUMN).setMinWidth(65);
        tcm.getColumn(END_INDEX_COLUMN).setMaxWidth(120);
        tcm.getColumn(END_INDEX_COLUMN).setCellEditor(
                TimeCodeCellEditor.makeInstance(MONOSPACE_FONT));

        tcm.getColumn(START_TIME_COLUMN).setPreferredWidth(80);
        tcm.getColumn(START_TIME_COLUMN).setMinWidth(20);
        tcm.getColumn(START_TIME_COLUMN).setMaxWidth(120);
        tcm.getColumn(START_TIME_COLUMN).setCellEditor(
                TimeCodeCellEditor.makeInstance(MONOSPACE_FONT));

        tcm.getColumn(END_TIME_COLUMN).setPreferredWidth(80);
        tcm.getColumn(END_TIME_COLUMN).setMinWidth(20);
        tcm.getColumn(END_TIME_COLUMN).setMaxWidth(120);
        tcm.getColumn(END_TIME_COLUMN).setCellEditor(
                TimeCodeCellEditor.makeInstance(MONOSPACE_FONT));

        tcm.getColumn(AUDIO_CLIP_COLUMN).setPreferredWidth(150);
        tcm.getColumn(AUDIO_CLIP_COLUMN).setMinWidth(40);
        tcm.getColumn(AUDIO_CLIP_COLUMN).setMaxWidth(200);
        
        // Shows only the last path component of the stored resource name (see
        // MediaResourceRenderer).
        tcm.getColumn(AUDIO_CLIP_COLUMN).setCellRenderer(new MediaResourceRenderer());
        DefaultCellEditor clipFileCellEditor =
            (DefaultCellEditor)tcm.getColumn(AUDIO_CLIP_COLUMN).getCellEditor();
        // TODO: is there any good reason to make this editable?

        tcm.getColumn(TRANSCRIPTION_COLUMN).setPreferredWidth(400);
        tcm.getColumn(TRANSCRIPTION_COLUMN).setMinWidth(40);
        tcm.getColumn(TRANSCRIPTION_COLUMN).setMaxWidth(800);
        tcm.getColumn(TRANSCRIPTION_COLUMN)
            .setCellRenderer(new AudioTranscriptionCellRenderer());
        // The transcription column gets its own editor, and its text pane receives the Enter
        // handling set up in addSpecialKeyBindings.
        AudioTranscriptionCellEditor transcriptionEditor =
            new AudioTranscriptionCellEditor();
        tableModel.setColumnCellEditor(TRANSCRIPTION_COLUMN,
                transcriptionEditor);
        // Replaces plain Enter in the transcription editor with MaybeSplitRowAction. This runs
        // before the table exists, which is harmless because the action only reads panel.table
        // when it fires.
        addSpecialKeyBindings(transcriptionEditor.getJTextPane());
        return tableModel;
    }
    
    /**
     * Enable (or disable) the set of right-click floating menu entries that
     * depend on the current state of the table row.
     */
    void enableRowActions() {
        // An entry is fetched only when exactly one row is selected. Every condition below that
        // calls a method on entry tests numSelectedRows == 1 first, so short-circuit evaluation
        // keeps it from being used while null.
        int numSelectedRows = table.getSelectedRowCount();
        AudioTableEntry entry =
            (numSelectedRows == 1)
                ? getAudioTableEntry(table.getSelectedRow())
                : null;
        MediaController mediaController = captionator.getMediaController();
        MediaController audioController = playbackPanel.getAudioController();
        
        // Enabled with zero or one selected rows, so selecting two rows disables it. The action
        // itself does nothing when no row is selected.
        setBaseMediaTimeAction.setEnabled(
                mediaController != null && numSelectedRows <= 1);
        // also adjust this flag for a main menu action
        if (captionator.setStartTimeAction != null)
            captionator.setStartTimeAction.setEnabled(
                 setBaseMediaTimeAction.isEnabled());
        if (captionator.setEndTimeAction != null)
            captionator.setEndTimeAction.setEnabled(
               setBaseMediaTimeAction.isEnabled());
            
        // A time below zero means unset (the unset actions write -1), so there is nothing to unset
        // and the action is disabled.
        unsetBaseMediaTimeAction.setEnabled(
                (numSelectedRows == 1)
                    && entry.getBasePresentationStartTime() >= 0);
        unsetBaseMediaEndTimeAction.setEnabled(
                (numSelectedRows == 1)
                    && entry.getBasePresentationEndTime() >= 0);
        // Going to a row's media time needs a player and a start time that is set, because an
        // unset -1 would clamp to 0.
        baseMediaGotoTimeAction.setEnabled(
                mediaController != null &&
                (numSelectedRows == 1) && entry.getBasePresentationStartTime() >= 0);

        chooseAudioFileAction.setEnabled(entry != null);

        // Both audio clip setters depend on the playback panel's audio controller, not the main
        // media controller.
        setAudioStartTimeAction.setEnabled(
                audioController != null && numSelectedRows <= 1);
        setAudioEndTimeAction.setEnabled(
                audioController != null && numSelectedRows <= 1);

        // On an empty table getSelectedRow is -1, so the insert action places the new row at index
        // 0.
        insertRowAction.setEnabled(
                numSelectedRows == 1 || table.getRowCount() == 0);
        deleteRowsAction.setEnabled(numSelectedRows >= 1);
        // Moving up needs a row above it. Moving down needs a row below: with 5 rows and row 4
        // selected, 4 + 1 < 5 is false, so it is disabled.
        moveRowUpAction.setEnabled(
                numSelectedRows == 1 && table.getSelectedRow() > 0);
        moveRowDownAction.setEnabled(
                numSelectedRows == 1
                && table.getSelectedRow() + 1 < table.getRowCount());
    }

    public void addNotify() {
        // Listeners are attached once the panel becomes displayable, when the table already sits
        // inside its viewport.
        super.addNotify();
        table.addMouseListener(new PopupMenuShower(table, tablePopupMenu));
        
        // Let's make the scroller's right-click menu work, too!
        // The JScrollPane consumes the right click, so it won't propagate
        // to the panel or to the table; bind a listener on the scroller itself.
        table.getParent().addMouseListener(new PopupMenuShower(
                table, tablePopupMenu));
    }

    /**
     * Returns the path of the project directory, used as the starting
     * directory for file choosers.
     */
    String getAudioResourceDirectory() {
        // Read again on each call, so each chooser starts in whatever the project directory is at
        // that moment.
        return captionator.getProjectDirectory().getAbsolutePath();
    }
    
    protected JPopupMenu createTablePopupMenu() {
        // Every action created here first calls stopEditing, so a cell edit in progress is
        // committed before the selected row is read or changed. The editing actions then update
        // the AudioTableEntry, refresh the row, write toAudioTrackEntry() back into the track at
        // the same index and mark the project modified.
        JPopupMenu popup = new JPopupMenu();
        popup.setBorder(BorderFactory.createRaisedBevelBorder());

        setBaseMediaTimeAction =
            new AbstractAction("Set media start time from player") {
                public void actionPerformed(ActionEvent event) {
                    // Without committing first, the pending cell text would be lost or would
                    // overwrite the time set below.
                    stopEditing();
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        AudioTableEntry entry = getAudioTableEntry(row);
                        MediaController mediaController =
                            captionator.getMediaController();
                        if (mediaController != null) {
                            entry.setBasePresentationStartTime(
                                    mediaController.getTimeIndex());
                        }
                        // Re-evaluated before the row refresh so that unset and go-to reflect the
                        // new start time.
                        enableRowActions();
                        tableModel.rowChanged(row);
                        // Keeps the track's entry at this index in step with the edited table row.
                        audioTrack.getTrackEntries().set(
                                row, entry.toAudioTrackEntry());
                        captionator.setProjectModified();
                    }
                }
            };

        unsetBaseMediaTimeAction =
            new AbstractAction("Unset media start time") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    int row = table.getSelectedRow();
                    AudioTableEntry entry = getAudioTableEntry(row);
                    // Writing -1 marks the start time unset, and the enableRowActions call that
                    // follows then disables unset and go-to for this row.
                    entry.setBasePresentationStartTime(-1);
                    enableRowActions();
                    tableModel.rowChanged(row);
                    audioTrack.getTrackEntries().set(
                            row, entry.toAudioTrackEntry());
                    captionator.setProjectModified();
                }
            };

        setBaseMediaEndTimeAction =
            new AbstractAction("Set media end time from player") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        // Without a controller timeIndex stays 0, but the guard below then skips
                        // the write, so only the row choice happens.
                        double timeIndex = 0;
                        MediaController mediaController =
                            captionator.getMediaController();
                        if (mediaController != null)
                            timeIndex = mediaController.getTimeIndex();
                        // While playing, the selection has usually moved on to the next row, so
                        // the end time is written to the row before it. At 12.0 with row 3 of 5
                        // selected, row 2 gets the end time. On the last row the write stays put
                        // if that row started before 12.0 (say 10.0), and falls back one row if
                        // its start is unset (-1) or at or after 12.0. A selected row 0 stays row
                        // 0 through Math.max, on the last row too.
                        if (captionator.isPlaying()) {
                            int rowCount = table.getRowCount();
                            if (rowCount > 0 && row == rowCount - 1) {
                                // while playing on the last row, set the end
                                // time of the previous row unless this row
                                // already started before the current time
                                AudioTableEntry lastEntry = getAudioTableEntry(row);
                                double startTime = lastEntry.getBasePresentationStartTime();
                                if (startTime < 0 || startTime >= timeIndex)
                                    row = Math.max(0, row - 1);
                            } else {
                                row = Math.max(0, row - 1);
                            }
                        }
                        // The entry is read after the row has possibly been shifted back, so it
                        // may differ from the selected row.
                        AudioTableEntry entry = getAudioTableEntry(row);
                        if (mediaController != null)
                            entry.setBasePresentationEndTime(timeIndex);
                        enableRowActions();
                        tableModel.rowChanged(row);
                        audioTrack.getTrackEntries().set(
                                row, entry.toAudioTrackEntry());
                        captionator.setProjectModified();
                    }
                }
            };

        unsetBaseMediaEndTimeAction =
            new AbstractAction("Unset media end time") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    int row = table.getSelectedRow();
                    AudioTableEntry entry = getAudioTableEntry(row);
                    entry.setBasePresentationEndTime(-1);
                    enableRowActions();
                    tableModel.rowChanged(row);
                    audioTrack.getTrackEntries().set(
                            row, entry.toAudioTrackEntry());
                    captionator.setProjectModified();
                }
            };

        baseMediaGotoTimeAction =
            new AbstractAction("Go to media time in player") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    int row = table.getSelectedRow();
                    AudioTableEntry entry = getAudioTableEntry(row);
                    MediaController mediaController =
                        captionator.getMediaController();
                    if (mediaController != null) {
                        // The media end in time-index units. The cast makes the division
                        // floating-point. For example, 3000 frames at a time scale of 30 gives
                        // 100.0, so a row time of 120.0 clamps to 100.0 and an unset -1 clamps to
                        // 0.
                        double maxTime =
                            (double)mediaController.getFrameCount() /
                            mediaController.getTimeScale();
                        double rowTime =
                            entry.getBasePresentationStartTime();
                        double newTime =
                            Math.max(0, Math.min(rowTime, maxTime));
                        mediaController.setTimeIndex(newTime);
                    }
                }
            };

        chooseAudioFileAction = new AbstractAction("Select audio file...") {
            public void actionPerformed(ActionEvent event) {
                stopEditing();
                int row = table.getSelectedRow();
                AudioTableEntry entry = getAudioTableEntry(row);
                String dir = getAudioResourceDirectory();
                JFileChooser fileChooser = new JFileChooser(dir);
                JFrame mainWindow = captionator.getMainWindow();
                int chooserStatus = fileChooser.showOpenDialog(mainWindow);
                if (chooserStatus == JFileChooser.APPROVE_OPTION) {
                    File audioFile = fileChooser.getSelectedFile();
                    // Only the file's name is stored, not its directory, so a file picked outside
                    // the project directory is recorded by name alone.
                    entry.setAudioResourceName(audioFile.getName());
                    // Refreshes the player so that it uses the newly chosen file right away.
                    playbackPanel.setAudioTableEntry(entry);
                    audioTrack.getTrackEntries().set(
                            row, entry.toAudioTrackEntry());
                    captionator.setProjectModified();
                }
                // These run even when the chooser is cancelled, so the row is redrawn either way.
                enableRowActions();
                tableModel.rowChanged(row);
                repaint();
            }
        };
        
        recordAudioAction = new AbstractAction("Record audio description...") {
            public void actionPerformed(ActionEvent event) {
                stopEditing();
                int row = table.getSelectedRow();
                AudioTableEntry entry = getAudioTableEntry(row);
                JFrame mainWindow = captionator.getMainWindow();
                File projectDirectory = captionator.getProjectDirectory();
                String fileName = entry.getAudioResourceName();
                Properties magpieProperties =
                    captionator.getMagpieProperties();
                // turn off audio playing so the copied audio
                // file can be deleted if necessary
                playbackPanel.playAudioFile(null);
                // A null result leaves the row as it was apart from the refresh below.
                File audioFile =
                    AudioRecordingDialog.recordAudio(
                            mainWindow, projectDirectory, fileName, magpieProperties);
                System.out.println("audioFile = " + audioFile);
                if (audioFile != null) {
                    // Must run before the name is replaced, because it reads the entry's current
                    // resource name to handle the recording being discarded.
                    noteAudioResourceDeleted(entry);
                    // Flags the new recording for deletion on quit. noteAudioResourceDeleted
                    // consults this flag if the recording is later replaced or its row deleted.
                    captionator.setDeleteOnQuit(audioFile, true);
                    entry.setAudioResourceName(audioFile.getName());
                    playbackPanel.setAudioTableEntry(entry);
                    audioTrack.getTrackEntries().set(
                            row, entry.toAudioTrackEntry());
                    captionator.setProjectModified();
                }
                enableRowActions();
                tableModel.rowChanged(row);
                repaint();
            }
        };
        
        setAudioStartTimeAction =
            new AbstractAction("Set audio start time from audio player") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    MediaController audioController = playbackPanel.getAudioController();
                    int row = table.getSelectedRow();
                    // With no audio controller nothing changes, but the row is still refreshed.
                    if (audioController != null) {
                        AudioTableEntry entry = getAudioTableEntry(row);
                        // Uses the audio player's position, so this sets where playback starts
                        // within the clip, not where it falls in the main media.
                        entry.setAudioClipStartTime(audioController.getTimeIndex());
                        audioTrack.getTrackEntries().set(row, entry.toAudioTrackEntry());
                        captionator.setProjectModified();
                    }
                    enableRowActions();
                    tableModel.rowChanged(row);
                }
            };

        setAudioEndTimeAction =
            new AbstractAction("Set audio end time from audio player") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    MediaController audioController = playbackPanel.getAudioController();
                    int row = table.getSelectedRow();
                    if (audioController != null) {
                        AudioTableEntry entry = getAudioTableEntry(row);
                        entry.setAudioClipEndTime(audioController.getTimeIndex());
                        audioTrack.getTrackEntries().set(row, entry.toAudioTrackEntry());
                        captionator.setProjectModified();
                    }
                    enableRowActions();
                    tableModel.rowChanged(row);
                }
            };

        unsetAudioStartTimeAction =
            new AbstractAction("Unset audio start time") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    MediaController audioController = playbackPanel.getAudioController();
                    int row = table.getSelectedRow();
                    if (audioController != null) {
                        AudioTableEntry entry = getAudioTableEntry(row);
                        // -1 marks the clip start unset, as elsewhere in this panel.
                        entry.setAudioClipStartTime(-1);
                        audioTrack.getTrackEntries().set(row, entry.toAudioTrackEntry());
                        captionator.setProjectModified();
                    }
                    enableRowActions();
                    tableModel.rowChanged(row);
                }
            };

        unsetAudioEndTimeAction =
            new AbstractAction("Unset audio end time") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    MediaController audioController = playbackPanel.getAudioController();
                    int row = table.getSelectedRow();
                    if (audioController != null) {
                        AudioTableEntry entry = getAudioTableEntry(row);
                        entry.setAudioClipEndTime(-1);
                        audioTrack.getTrackEntries().set(row, entry.toAudioTrackEntry());
                        captionator.setProjectModified();
                    }
                    enableRowActions();
                    tableModel.rowChanged(row);
                }
            };

        audioGotoTimeAction =
            new AbstractAction("Go to audio start time in audio player") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    int row = table.getSelectedRow();
                    AudioTableEntry entry = getAudioTableEntry(row);
                    MediaController audioController = playbackPanel.getAudioController();
                    if (audioController != null) {
                        // Same clamp as the media go-to, but bounded by the audio clip's own
                        // length.
                        double maxTime =
                            (double)audioController.getFrameCount() /
                            audioController.getTimeScale();
                        double rowTime = entry.getAudioClipStartTime();
                        double newTime = Math.max(0, Math.min(rowTime, maxTime));
                        audioController.setTimeIndex(newTime);
                    }
                }
            };

        insertRowAction =
            new AbstractAction("Insert new row below selected row") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    int selectedRow = table.getSelectedRow();
                    // With no selection, a row can be added only to an empty table, where
                    // selectedRow + 1 is 0. With row 2 selected, the new row goes to index 3 in
                    // both lists and becomes the selection.
                    if (selectedRow != -1 || table.getRowCount() == 0) {
                        // Every time is -1 and the resource is null, so the new row starts with
                        // all values unset.
                        AudioTableEntry emptyEntry =
                            new AudioTableEntry(
                                    -1, -1, null, -1, -1, "");
                        tableModel.insertRow(emptyEntry, selectedRow + 1);
                        // The row is selected before the track entry is added. SelectionHandler
                        // only reads the table model, which already holds the row.
                        table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
                        AudioTrackEntry trackEntry = emptyEntry.toAudioTrackEntry();
                        audioTrack.getTrackEntries().add(selectedRow + 1, trackEntry);
                        captionator.setProjectModified();
                    }
                }
            };

        deleteRowsAction =
            new AbstractAction("Delete selected row(s) from table") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    int[] selectedRows = table.getSelectedRows();
                    // iterate backwards, so deletions don't shift the
                    // remaining row indices
                    for (int i = selectedRows.length - 1; i >= 0; i--) {
                        int row = selectedRows[i];
                        AudioTableEntry entry = getAudioTableEntry(row);
                        // Handles the row's generated recording before the row disappears from
                        // both lists.
                        noteAudioResourceDeleted(entry);
                        tableModel.deleteRow(row);
                        audioTrack.getTrackEntries().remove(row);
                    }
                    captionator.setProjectModified();
                }
            };

        moveRowUpAction =
            new AbstractAction("Move selected row up") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    int row = table.getSelectedRow();
                    if (row > 0) {
                        AudioTableEntry entry = getAudioTableEntry(row);
                        // The row is removed and reinserted one index higher. The two-row update
                        // repaints both rows, and the selection follows the moved row, so row 3
                        // becomes row 2.
                        tableModel.deleteRow(row);
                        tableModel.insertRow(entry, row - 1);
                        tableModel.fireTableRowsUpdated(row - 1, row);
                        table.setRowSelectionInterval(row - 1, row - 1);
                        // The same track entry object moves in the track list, with no new
                        // conversion from the table row.
                        Object obj = audioTrack.getTrackEntries().remove(row);
                        audioTrack.getTrackEntries().add(row - 1, obj);
                        captionator.setProjectModified();
                    }
                    enableRowActions();
                }
            };

        moveRowDownAction =
            new AbstractAction("Move selected row down") {
                public void actionPerformed(ActionEvent event) {
                    stopEditing();
                    int row = table.getSelectedRow();
                    if (row + 1 < table.getRowCount()) {
                        AudioTableEntry entry = getAudioTableEntry(row);
                        tableModel.deleteRow(row);
                        // Mirror of moving up: row 2 becomes row 3, and the track entry moves with
                        // it.
                        tableModel.insertRow(entry, row + 1);
                        tableModel.fireTableRowsUpdated(row, row + 1);
                        table.setRowSelectionInterval(row + 1, row + 1);
                        Object obj = audioTrack.getTrackEntries().remove(row);
                        audioTrack.getTrackEntries().add(row + 1, obj);
                        captionator.setProjectModified();
                    }
                    enableRowActions();
                }
            };

        importEntriesAction =
            new AbstractAction("Insert audio transcriptions from from file...") {
                public void actionPerformed(ActionEvent e) {
                    stopEditing();
                    // Starts from the captionator's current directory, unlike the audio chooser,
                    // which starts in the project directory.
                    String dir = captionator.getCurrentDirectory();
                    JFileChooser fileChooser = new JFileChooser(dir);
                    int rc = fileChooser.showOpenDialog(captionator.getMainWindow());
                    if (rc == JFileChooser.APPROVE_OPTION) {
                        File importFile = fileChooser.getSelectedFile();
                        // Imported rows go below the selection, or at the top when nothing is
                        // selected. With row 4 selected, three imported entries land at indexes 5,
                        // 6 and 7.
                        int offset = table.getSelectedRow() + 1;
                        try {
                            // The import runs before anything is inserted, so if it throws an
                            // IOException neither list has changed.
                            List entries =
                                PlainTextImporter.importAudioTrack(importFile);
                            int n = entries.size();
                            for (int i = 0; i < n; i++) {
                                AudioTrackEntry trackEntry =
                                    (AudioTrackEntry)entries.get(i);
                                // Each entry goes into the track and the table at the same index,
                                // keeping the two lists in step.
                                audioTrack.addAudioTrackEntry(trackEntry, offset + i);
                                AudioTableEntry tableEntry =
                                    new AudioTableEntry(trackEntry);
                                tableModel.insertRow(tableEntry, offset + i);
                            }
                            captionator.setProjectModified();
                        } catch (IOException ioe) {
                            JOptionPane.showMessageDialog(
                                    captionator.getMainWindow(),
                                    "Error importing transcriptions: \n" +
                                    ioe.getMessage(),
                                    "Import Audio Transcriptions Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            };

        // The first two entries are the captionator's shared start/end actions, whose enabled
        // state enableRowActions ties to setBaseMediaTimeAction.
        popup.add(captionator.setStartTimeAction);
        popup.add(captionator.setEndTimeAction);
        popup.add(baseMediaGotoTimeAction);
        popup.add(unsetBaseMediaTimeAction);
        popup.add(unsetBaseMediaEndTimeAction);
        popup.addSeparator();
        popup.add(this.recordAudioAction);
        popup.add(chooseAudioFileAction);
        popup.add(setAudioStartTimeAction);
        popup.add(setAudioEndTimeAction);
        popup.add(audioGotoTimeAction);
        popup.add(unsetAudioStartTimeAction);
        popup.add(unsetAudioEndTimeAction);
        popup.addSeparator();
        popup.add(importEntriesAction);
        popup.add(insertRowAction);
        popup.add(deleteRowsAction);
        popup.add(moveRowUpAction);
        popup.add(moveRowDownAction);
        return popup;
    }
    
    /**
     * A method centralizing the bookkeeping for generated audio resources
     * that are no longer referenced by a row.  This method should be called
     * whenever a row is deleted, or whenever the audio resource of a row
     * is replaced.
     */
    void noteAudioResourceDeleted(AudioTableEntry entry) {
        // A null resource name means there is nothing to account for. Only the last path component
        // is tested, so a directory in the stored name does not affect the check.
        String prevAudioFilename = entry.getAudioResourceName();
        if (prevAudioFilename != null) {
            File prevAudioFile = new File(prevAudioFilename);
            String name = prevAudioFile.getName();
            // only generated recordings are managed here
            if (RecordAudioDialog.isGeneratedAudioFileName(name)) { 
                // A recording still flagged delete-on-quit has that flag turned off. Otherwise,
                // when the project deletes unused files, the recording is scheduled for deletion
                // on save.
                if (captionator.isPendingDeleteOnQuit(prevAudioFile)) {
                    captionator.setDeleteOnQuit(prevAudioFile, false);
                }
                else if (captionator.getDeleteUnusedFiles()) {
                    captionator.setDeleteOnSave(prevAudioFile, true);
                }
            }
        }
    }

    public void loadAudioTrack(AudioTrack audioTrack) {
        // A null track gives an empty table, with audioTrack left null.
        this.audioTrack = audioTrack;
        List tableContents =
            audioTrack == null
                ? Collections.EMPTY_LIST
                : createTableContents(audioTrack);
        tableModel.setContents(tableContents);
        // On a non-empty track, the first row and its Media Start column (index 1) are selected
        // and the table takes focus, which fires SelectionHandler and loads row 0 into the player.
        if (tableContents.size() > 0) {
            table.setRowSelectionInterval(0, 0);
            table.setColumnSelectionInterval(1, 1);
            table.requestFocus();
        }
    }

    AudioTrack getAudioTrack() {
        return audioTrack;
    }

    List getTableContents() {
        return tableModel.getContents();
    }

    List createTableContents(AudioTrack audioTrack) {
        // Builds one table entry per track entry, in the same order, which sets up the index match
        // that every action relies on.
        List tableContents = new ArrayList();
        List trackEntries = audioTrack.getTrackEntries();
        Iterator iter = trackEntries.iterator();
        while (iter.hasNext()) {
            tableContents.add(
                    new AudioTableEntry((AudioTrackEntry)iter.next()));
        }
        return tableContents;
    }

    void addKeyBindings() {
        final String DO_INSERT = "DO_INSERT";

        // Shift+Enter goes into the table's focused-component input map. Plain Enter inside the
        // transcription editor is handled separately by MaybeSplitRowAction.
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                KeyEvent.SHIFT_MASK);
        table.getInputMap().put(key, DO_INSERT);
        table.getActionMap().put(DO_INSERT, insertRowAction);
    }
    
    void addSpecialKeyBindings(JTextPane textPane) {
        // The new keymap's parent is the pane's current keymap, so only the bound key is
        // overridden and every other key resolves as before.
        Keymap keymap = JTextPane.addKeymap(
                "MyStyleBindings", textPane.getKeymap());
        maybeSplitRowAction = new MaybeSplitRowAction(this);
        // A modifier mask of 0 means plain Enter only, so shifted Enter keeps its usual text-pane
        // behavior.
        KeyStroke key = KeyStroke.getKeyStroke(
                KeyEvent.VK_ENTER, 0);
        keymap.addActionForKeyStroke(key, maybeSplitRowAction);
        textPane.setKeymap(keymap);
    }
    

    JMenu createAudioTrackMenu() {
        // Uses the same action objects as the popup, so enabling or disabling one affects both
        // menus. F9 and F10 give keyboard access to setting the media start and end times.
        JMenu menu = new JMenu("Audio");
        menu.setMnemonic('A');
        JMenuItem item = menu.add(captionator.setStartTimeAction);
        item.setMnemonic('s');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));

        item = menu.add(captionator.setEndTimeAction);
        item.setMnemonic('e');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));

        menu.add(baseMediaGotoTimeAction).setMnemonic('g');
        menu.add(unsetBaseMediaTimeAction).setMnemonic('u');
        menu.add(unsetBaseMediaEndTimeAction).setMnemonic('n');

        menu.addSeparator();

        menu.add(recordAudioAction).setMnemonic('r');
        menu.add(chooseAudioFileAction).setMnemonic('a');
        menu.add(setAudioStartTimeAction);
        menu.add(setAudioEndTimeAction);
        menu.add(audioGotoTimeAction);
        menu.add(unsetAudioStartTimeAction);
        menu.add(unsetAudioEndTimeAction);

        menu.addSeparator();
        menu.add(importEntriesAction).setMnemonic('f');
        menu.add(insertRowAction).setMnemonic('i');
        menu.add(deleteRowsAction).setMnemonic('d');
        menu.add(moveRowUpAction).setMnemonic('p');
        menu.add(moveRowDownAction).setMnemonic('w');
        return menu;
    }

    /**
     * Advance the selection to the next row, if there is one.
     */
    void selectNextRow() {
        // With no selection, row is -1, so the first row is selected if the table has any rows. On
        // the last row the selection stays put.
        int numRows = table.getRowCount();
        int row = table.getSelectedRow();
        // have we reached the end?
        if (row < numRows - 1) {
            table.setRowSelectionInterval(row + 1, row + 1);
        }
    }

    public static void main(String[] args) {
        // Standalone harness: it fills only the table model with sample rows and loads no
        // AudioTrack.
        JFrame window = new JFrame("AudioDescriptionPanel unit test");
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Captionator captionator = new Captionator();
        captionator.mainWindow = window;
        AudioDescriptionPanel adp = new AudioDescriptionPanel(captionator);
        window.getContentPane().add(adp, BorderLayout.CENTER);
        window.setBounds(100, 100, 800, 400);
        window.setVisible(true);
        
        adp.tableModel.setContents(makeSampleContents());
    }

    private static List makeSampleContents() {
        // Builds 50 rows with back-to-back media spans, each up to 10 long, where each row's end
        // is the next row's start. Clip starts are 0 and clip ends fall below 80.
        ArrayList contents = new ArrayList();
        Random random = new Random();
        double baseTime = 0;
        for (int i = 0; i < 50; i++) {
            String audioResource = "/clips/clip-" + (i + 1) + ".wav";
            String transcription =
                "fill this in later";
            double endTime = baseTime + random.nextDouble() * 10;
            contents.add(new AudioTableEntry(
                    baseTime, endTime, audioResource, 0, random.nextDouble() * 80,
                    transcription));
            baseTime = endTime;
        }
        return contents;
    }

    /**
     * Handles plain Enter in the transcription editor. A first Enter inserts a newline, and an
     * Enter right after a newline either adds a new row or splits the current row at the caret.
     */
    static class MaybeSplitRowAction extends TextAction {
        
        private final AudioDescriptionPanel panel;

        MaybeSplitRowAction(AudioDescriptionPanel panel) {
            super("Enter-Key-Handler");
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent event) {
            // The event source is the editor's text pane, which addSpecialKeyBindings installed
            // this action on.
            JTextPane comp = (JTextPane)getTextComponent(event);
            Caret caret = comp.getCaret();
            int caretPos = caret.getDot();
            int mark = caret.getMark();
            // A non-empty selection is simply replaced by a newline, as a normal Enter would do.
            if (caretPos != mark) {
                comp.replaceSelection("\n");
            } else {
                // Carriage returns are removed so that indexes into text line up with caret
                // offsets in the document.
                String text = fixNewlines(comp.getText());
                // The very start of the text counts as following a newline. For example, Enter at
                // position 0 of non-empty text splits there and moves all the text to a new row.
                char c =
                    caretPos == 0
                        ? '\n'  // close enough
                        : text.charAt(caretPos-1);
                // For example, with "abc\n" and the caret at 4 (the end), the text is trimmed to
                // "abc" and a new row is inserted. With "abc\ndef" and the caret at 4, the row is
                // split into "abc" and "def".
                if (c == '\n') {
                    // do the deed
                    if (caretPos == text.length() || 
                            (caretPos == text.length() - 1
                             && text.charAt(caretPos) == '\n')) {
                        // the user probably added a newline to the end -- delete
                        comp.setText(text.trim());
                        insertNewRow();
                    } else {
                        // OK, we are actually going to split.
                        // Terminate editing first, so edits get applied.
                        splitRow(text, caretPos);
                    }
                } else {
                    comp.replaceSelection("\n");
                }
            }
        }
        
        /**
         * Removes carriage return characters from the text.
         */
        String fixNewlines(String text) {
            // Returns the input unchanged when it has no carriage return. Otherwise the tokenizer
            // treats each one as a delimiter and the pieces are joined without them.
            if (text.indexOf('\r') == -1)
                return text;
            StringBuffer buf = new StringBuffer();
            StringTokenizer toks = new StringTokenizer(text, "\r");
            while (toks.hasMoreTokens())
                buf.append(toks.nextToken());
            return buf.toString();
        }
        
        void insertNewRow() {
            // insertRowAction never reads its event, so passing null is enough.
            panel.insertRowAction.actionPerformed(null);
        }

        void splitRow(String text, int caretPos) {
            // Commits the pane's current text to the row before the row is copied below.
            panel.stopEditing();
            int textLength = text.length();
            // right trim whitespace before the split
            for (int pos = caretPos - 1; pos > 0; pos--) {
                char c = text.charAt(pos);
                if (Character.isWhitespace(c))
                    caretPos--;
                else
                    break;
            }
            int row = panel.table.getSelectedRow();
            if (row == -1) {
                // nothing selected, nothing to split
            } else {
                // we will duplicate the current row.
                // The current row keeps the left half, the copy gets the
                // right half, with its media and clip times unset.
                
                AudioTableEntry tableEntry1 = panel.getAudioTableEntry(row);
                // The copy is made before the text is cut, so it starts with the full text and
                // keeps the original's audio resource name.
                AudioTrackEntry trackEntry = tableEntry1.toAudioTrackEntry();
                AudioTableEntry tableEntry2 = new AudioTableEntry(trackEntry);
                tableEntry2.setBasePresentationStartTime(-1);
                tableEntry2.setBasePresentationEndTime(-1);
                tableEntry2.setAudioClipStartTime(-1);
                tableEntry2.setAudioClipEndTime(-1);

                // first, we edit the current cell, so that it keeps only
                // the text up to the insertion point.
                panel.table.editCellAt(row, TRANSCRIPTION_COLUMN);
                JTextPane editor =
                    (JTextPane)panel.table.getEditorComponent();
                editor.setSelectionStart(caretPos);
                editor.setSelectionEnd(text.length());
                editor.replaceSelection("");
                panel.stopEditing();
                
                // skip whitespace after the split
                for (int pos = caretPos; pos < textLength; pos++) {
                    char c = text.charAt(pos);
                    if (Character.isWhitespace(c))
                        caretPos++;
                    else
                        break;
                }

                // insert the new row/text region
                panel.tableModel.insertRow(tableEntry2, ++row);
                panel.table.setRowSelectionInterval(row, row);
                trackEntry = tableEntry2.toAudioTrackEntry();
                panel.audioTrack.getTrackEntries().add(row, trackEntry);
                
                /*
                 * Edit the new row, removing the text up to the insertion
                 * point so it keeps only the text after it.
                 */
                panel.table.editCellAt(
                    panel.table.getSelectedRow(), TRANSCRIPTION_COLUMN);
                editor = (JTextPane)panel.table.getEditorComponent();
                editor.setSelectionStart(0);
                editor.setSelectionEnd(caretPos);
                editor.replaceSelection("");
                panel.stopEditing();
                
                // The table grabs the change here with a stopEditing call,
                // but maybe we should get the value directly instead.
                panel.captionator.setProjectModified();
            }
        }
    }
    
    class SelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // For now, we ignore adjusts, at the end of the drag
            // we will get a final notification anyway.
            if (e.getValueIsAdjusting()) {
                return;
            }
            // Hide popup menu
            if (tablePopupMenu != null) {
                // The popup's actions were chosen for the old selection, so it is closed.
                tablePopupMenu.setVisible(false);
            }
            // Enable/disable menu options, depending on the current
            // row selection
            enableRowActions();
            
            // Get the row -- if there's only one selected, then send
            // it off to the playback panel
            int numSelectedRows = table.getSelectedRowCount();
            // Only a single selected row is sent to the player. With none or several selected, the
            // player is cleared.
            if (numSelectedRows == 1) {
                int row = table.getSelectedRow();
                playbackPanel.setAudioTableEntry(getAudioTableEntry(row));
            } else {
                playbackPanel.setAudioTableEntry(null);
            }
        }
    }

    static class MediaResourceRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
            
            // Affects only what is displayed, not the stored value. A null value is drawn as the
            // default renderer draws it.
            if (value != null) {
                // Strip away everything before the last separator char,
                // or forward slash, whichever comes later
                String path = (String)value;
                int lastDir = path.lastIndexOf(File.separatorChar);
                // Where the separator is a backslash, forward slashes are also checked, so
                // "C:\clips\a.wav" and "/clips/clip-3.wav" show as "a.wav" and "clip-3.wav".
                if (File.separatorChar != '/')
                    lastDir = Math.max(lastDir, path.lastIndexOf('/'));
                // A name with no separator is shown unchanged.
                if (lastDir != -1)
                    value = path.substring(lastDir + 1);
            }
            return
                super.getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);
        }       
    }
}
