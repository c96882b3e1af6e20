/*
 * A Swing editor for closed captions and audio descriptions. main picks a look and feel, shows a
 * splash dialog, and reads saved settings; run then builds the main frame with its menus and
 * playback toolbar, and main opens a .magpie file if one is given on the command line. The nested
 * action classes keep a reference back to this object and work through its package methods. State
 * lives in fields that all of them share: the current project, the two modified flags, the player
 * window, the media controller and the lists of files to delete. After any change to the project
 * or the player window, enableProjectActions must run so that menu enablement matches the new
 * state.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.MediaToolkit;
import modelobjects.mediaframework.OutOfOrderException;
import modelobjects.mediaframework.Platform;
import modelobjects.mediaframework.ProjectExporter;
import modelobjects.mediaframework.export.DFXPExporter;
import modelobjects.mediaframework.export.PlainTextExporter;
import modelobjects.mediaframework.export.QuickTimeSmilExporter;
import modelobjects.mediaframework.export.RealPlayerSmilExporter;
import modelobjects.mediaframework.export.SamiExporter;
import modelobjects.mediaframework.grins.GrinsMediaToolkit;
import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionSegment;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.MagpieProjectReader;
import modelobjects.mediaframework.project.ProjectTrack;

/**
 *  <code>Captionator</code> is the starting point for the
 *  Media Access Generator.  It allows the user to author
 *  closed captions and audio descriptions for a
 *  digital video.  Other Magpie classes start up a media
 *  player application to display the video while the captions
 *  are authored.
 *
 **/
public class Captionator
{
    /**
     *  When 'true' (set with -Dscaffold=true on the command line),
     *  an artificial, randomly-generated project is created
     *  at startup.
     */
    public static boolean SCAFFOLD_TEST = "true".equals(System.getProperty("scaffold"));

    static final Font MONOSPACE_FONT = new Font("Monospaced", Font.BOLD, 14);

    // Menu shortcut modifier: META_MASK on the Mac, CTRL_MASK elsewhere
    static int CTRL_OR_META = Platform.isMacintosh() ? 4 : 2;

    /**
     *  Main entry point when run from the command line.
     */
    public static void main (String args[])
    {
        // argPos counts the leading options used up; only args[0] is checked for a look-and-feel
        // flag. With "-native talk.magpie", argPos becomes 1 and the project path is args[1]. With
        // just "talk.magpie", Metal is the default and the path is args[0].
        int argPos = 0;
        String lafArg = "-metal";
        if( args.length > 0 &&
                (args[0].equals("-metal") || args[0].equals("-native")) )
        {
            lafArg = args[0];
            argPos++;
        }
        try
        {
            // A failure while installing either look and feel is only printed below, so the
            // default look and feel stays and startup goes on.
            if( lafArg.startsWith("-native") )
            {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            else if( lafArg.equalsIgnoreCase("-metal") )
            {
                installLookAndFeel("Metal");
            }
        }
        catch( Exception noGood )
        {
            System.out.println("Error: " + noGood);
        }

        // The about dialog acts as a splash screen while the UI is built; run closes it just
        // before the main window is shown.
        AboutDialog aboutDialog = new AboutDialog();
        aboutDialog.setVisible(true);

        Captionator captionator = new Captionator();
        // readMagpieProperties must run before run, which reads playWindow.onTop, auto-export, the
        // window bounds and the column widths from magpieProperties. Until it is loaded that field
        // is null, so any getProperty call on it would throw.
        try
        {
            captionator.readMagpieProperties();
            captionator.run(aboutDialog);
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        // A trailing argument is opened only when it ends in .magpie and the file exists; any
        // other argument is ignored without a message. It is opened after run, so the view
        // switcher, the actions and the player already exist.
        if( args.length > argPos )
        {
            String proj = args[argPos];
            File projFile = new File(proj);
            if( proj.endsWith(".magpie") && projFile.exists() )
            {
                captionator.openProject(projFile);
                captionator.setCurrentDirectory(projFile.getParent());
                captionator.enableProjectActions();
            }
        }
    }

    /**
     * Watchdog that ExitAction starts just before System.exit. If the JVM is still alive after the
     * 2-second sleep, it halts the JVM. If the thread is interrupted during the sleep, it prints a
     * message and ends without halting.
     */
    static class VMKiller extends Thread
    {
        public void run()
        {
            try
            {
                Thread.sleep( 2000L );
            }
            catch( InterruptedException urp )
            {
                System.out.println("fail-save-exit thread exiting normally");
                return;
            }
            catch( Exception e )
            {
                // Ignore exceptions
            }
            // Runtime.halt stops the JVM at once and does not run shutdown hooks, unlike
            // System.exit.
            System.out.println("HALTing the JVM (failed to exit gracefully!)");
            Runtime.getRuntime().halt(0);
        }
    }

    /**
     * The build order matters. createFileMenu creates the action objects (track, playback and
     * project actions) that createTrackMenu, setupPlaybackKeys and the playback menu then read
     * from fields. Any of those called first would receive null actions. The method ends by
     * showing the frame and removing F9 and F10 from the menu bar's input maps.
     */
    void run(AboutDialog aboutDialog) throws Exception
    {
        // The colour of the selected tab is taken from the table selection colour; white is used
        // when the look and feel defines none.
        Color selectedColor = UIManager.getColor("Table.selectionBackground");
        if( selectedColor == null )
            selectedColor = Color.white;
        UIManager.put("TabbedPane.selected", selectedColor);

        mainWindow = new JFrame("MAGpie");
        JMenu fileMenu = createFileMenu();
        // The Edit menu is kept in a field so that enableProjectActions can disable it while no
        // project is open.
        editMenu = createEditMenu();
        captionTrackView = new CaptionTrackView(this);
        audioTrackView = new AudioDescriptionPanel(this);
        // The ViewSwitcher receives both panels. Later, this class goes through it for track
        // loading, the current track, ending edits and setting start and end times.
        viewSwitcher = new ViewSwitcher(this, captionTrackView, audioTrackView);

        mainWindow.addWindowListener(new MainWindowListener(this));

        JMenu styleMenu = captionTrackView.createStyleMenu();
        tracksMenu = createTrackMenu();
        exportProjectMenu = makeExportProjectMenu();
        captionTrackMenu = captionTrackView.createTableRowsMenu();
        audioTrackMenu = audioTrackView.createAudioTrackMenu();

        JMenuBar mb = new JMenuBar();
        mb.add(fileMenu);
        mb.add(tracksMenu);
        mb.add(editMenu);
        mb.add(styleMenu);
        mb.add(captionTrackMenu);
        mb.add(audioTrackMenu);
        mb.add(exportProjectMenu);
        mainWindow.setJMenuBar(mb);

        // The playback hook lets each play request first export a review copy of the changes
        // (PlaybackExportHook) and decide whether playback should go ahead.
        controllerToolbar = new PlaybackController(mainWindow, true, false, true);
        controllerToolbar.setPlaybackHook(new PlaybackExportHook());
        // The same play and time keys are bound again on each player window's content pane in
        // playMediaFile, so they work from either window.
        setupPlaybackKeys(controllerToolbar, (JComponent)mainWindow.getContentPane());

        mainPlaybackMenu = controllerToolbar.makeJMenu("Playback", 'p');
        mainPlaybackMenu.addSeparator();
        showPlayerAction = new ShowPlayerAction(this, "Show player");
        JMenuItem item = mainPlaybackMenu.add(showPlayerAction);
        item.setMnemonic('h');
        hidePlayerAction = new HidePlayerAction(this, "Hide player");
        item = mainPlaybackMenu.add(hidePlayerAction);
        item.setMnemonic('i');
        playerOnTopMenuItem = new JCheckBoxMenuItem("Player window on top");
        playerOnTopMenuItem.setMnemonic('t');
        playerOnTopMenuItem.addItemListener(new ItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                // The state is compared with the current field so that nothing happens when the
                // value is unchanged. At startup the field is set to true before setState(true)
                // fires this listener, so no player is rebuilt there. That matters because
                // playProjectAction is still null at that point.
                if( playbackWindowOnTop != (e.getStateChange() == ItemEvent.SELECTED) )
                {
                    playbackWindowOnTop = e.getStateChange() == ItemEvent.SELECTED;
                    // Switching the mode rebuilds the player. The old window is closed, a new
                    // MediaPlayer is built with the negated on-top flag, and the review is
                    // replayed through ExportChangesNowAction, which returns early when there is
                    // no project, media or track.
                    closePlayerWindow();
                    mediaPlayer = new MediaPlayer(mainWindow, !playbackWindowOnTop);
                    mediaPlayer.setCaptionator(Captionator.this);
                    playProjectAction.actionPerformed(null);
                }
            } });
        // The saved playWindow.onTop setting is applied before the first MediaPlayer is built
        // below, so the first player already uses the saved mode.
        if( "true".equals(magpieProperties.getProperty("playWindow.onTop")) )
        {
            playbackWindowOnTop = true;
            playerOnTopMenuItem.setState(true);
        }
        mainPlaybackMenu.add(playerOnTopMenuItem);
        autoExportMenuItem = new JCheckBoxMenuItem(
            "Export changes on playback", getIcon("general/Export16.gif"));
        autoExportMenuItem.setMnemonic('x');
        autoExportMenuItem.addItemListener(new ItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                exportChangesOnPlayback = e.getStateChange() == ItemEvent.SELECTED;
            } });
        // setState(true) fires the item listener above, and that listener is what sets
        // exportChangesOnPlayback from the saved auto-export value.
        if( "true".equals(magpieProperties.getProperty("auto-export")) )
            autoExportMenuItem.setState(true);
        mainPlaybackMenu.add(autoExportMenuItem);

        // This Export changes now action is also what the on-top listener and openProject run to
        // play the current track's review.
        playProjectAction = new ExportChangesNowAction(this, "Export changes now");
        item = mainPlaybackMenu.add(playProjectAction);
        item.setMnemonic('n');
        // The F6, F7, F9 and F10 accelerators match the input-map bindings made by
        // setupPlaybackKeys, except F7, which is bound only here through the menu item.
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
        item = mainPlaybackMenu.add(playOrPauseAction);
        item.setMnemonic('y');
        item.setAccelerator(key);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
        item = mainPlaybackMenu.add(stopPlaybackAction);
        item.setAccelerator(key);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);
        item = mainPlaybackMenu.add(setStartTimeAction);
        item.setMnemonic('m');
        item.setAccelerator(key);
        key = KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0);
        item = mainPlaybackMenu.add(setEndTimeAction);
        item.setMnemonic('e');
        item.setAccelerator(key);
        mainPlaybackMenu.setEnabled(false);

        mb.add(mainPlaybackMenu);
        mb.add(makeHelpMenu());

        // Border that marks the toolbar when it has the focus
        Border focusBorder = BorderFactory.createLineBorder(
                Color.black, 2);
        // The empty border has the same 2-pixel inset on every side as the focus line border, so
        // either border takes the same space around the toolbar.
        Border nonFocusBorder = BorderFactory.createEmptyBorder( 2, 2, 2, 2 );
        JPanel compositeToolBar = new FocusPanel(focusBorder, nonFocusBorder);
        compositeToolBar.setLayout(new BorderLayout());

        compositeToolBar.add(controllerToolbar, BorderLayout.NORTH);
        controllerToolbar.setFloatable(false);
        mainWindow.getContentPane().add(compositeToolBar,BorderLayout.NORTH);

        // In scaffold mode no MediaPlayer is made, so mediaPlayer stays null. Every path that
        // checks it, such as new project, playMediaFile, isPlaying and opening a project, then
        // skips the player.
        if( !SCAFFOLD_TEST )
        {
            mediaPlayer = new MediaPlayer(mainWindow, !playbackWindowOnTop);
            mediaPlayer.setCaptionator(this);
        }

        currentProject = null;
        if( SCAFFOLD_TEST )
        {
            currentProject = generateTestProject();
        }
        // loadProject is called even with a null project, and enableProjectActions then disables
        // the actions and menus that need a project.
        viewSwitcher.loadProject(currentProject);
        enableProjectActions();

        mainWindow.getContentPane().add(viewSwitcher, BorderLayout.CENTER);
        // The saved bounds are used only when all four keys parse; otherwise the frame gets the
        // default of 100,100 with a size of 700 by 600.
        if( !positionMainWindowFromProperties() )
            mainWindow.setBounds(100, 100, 700, 600);

        // The frame is made displayable and laid out before the saved table column widths are
        // applied and before it is shown.
        mainWindow.addNotify();
        mainWindow.validate();
        captionTrackView.setColumnWidths(magpieProperties);
        if( aboutDialog.isVisible() )
            aboutDialog.closeDialog();
        mainWindow.setVisible(true);
        fixKeyboardBindings();
    }

    /**
     * The review format follows the base media toolkit: a GrinsMediaToolkit gives a
     * RealPlayerSmilExporter, and anything else, including a toolkit not yet chosen (null), gives
     * a QuickTimeSmilExporter.
     */
    ProjectExporter getProjectReviewExporter()
    {
        if( baseMediaToolkit instanceof GrinsMediaToolkit )
            return new RealPlayerSmilExporter(this);
        return new QuickTimeSmilExporter(this);
    }

    // Keep the menu bar from swallowing F9/F10, which set caption times
    void fixKeyboardBindings()
    {
        // Each of the three input-map conditions is walked up its parent chain, because default
        // bindings from the look and feel sit in parent maps. Removing the keys only from the top
        // map would leave inherited F9 or F10 bindings in place.
        KeyStroke F9 = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);
        KeyStroke F10 = KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0);

        JMenuBar mb = mainWindow.getJMenuBar();
        InputMap im;
        im = mb.getInputMap(JComponent.WHEN_FOCUSED);
        while( im != null )
        {
            im.remove(F9);
            im.remove(F10);
            im = im.getParent();
        }

        im = mb.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        while( im != null )
        {
            im.remove(F9);
            im.remove(F10);
            im = im.getParent();
        }

        im = mb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        while( im != null )
        {
            im.remove(F9);
            im.remove(F10);
            im = im.getParent();
        }
    }

    /**
     * Closing and closed events are sent to the window so that its own listeners react as if the
     * user had closed it; PlayerWindowWatcher nulls the field as well. Afterwards the show and
     * hide actions are swapped through enableProjectActions.
     */
    void closePlayerWindow()
    {
        if( playerWindow != null )
        {
            Window w = playerWindow;
            WindowEvent e1 = new WindowEvent(w, WindowEvent.WINDOW_CLOSING);
            WindowEvent e2 = new WindowEvent(w, WindowEvent.WINDOW_CLOSED);

            w.dispatchEvent(e1);
            w.dispatchEvent(e2);
            playerWindow = null;    // a closed window's position is not saved

            enableProjectActions();
        }
    }

    /**
     * Clears playerWindow when the user closes the player, so that writeMagpieProperties stops
     * saving its bounds. A new watcher is added each time playMediaFile or ShowPlayerAction shows
     * a window.
     */
    static class PlayerWindowWatcher extends WindowAdapter
    {
        private final Captionator captionator;

        PlayerWindowWatcher(Captionator captionator)
        {
            this.captionator = captionator;
        }

        public void windowClosing(WindowEvent e)
        {
            captionator.playerWindow = null;
        }
    }

    /**
     * Used only when SCAFFOLD_TEST is set, in place of reading a project from disk.
     */
    MagpieProject generateTestProject()
    {
        return new ScaffoldedProject();
    }

    /* ---- Captionator state ------------------
    **
    ** This is the state maintained by Captionator itself,
    ** as opposed to the state maintained by the separate
    ** Swing component/subpanel objects.
    **
    */

    // Currently visible 'panels'
    protected CaptionTrackView captionTrackView;
    protected AudioDescriptionPanel audioTrackView;
    protected ViewSwitcher viewSwitcher;

    // Data model and other state maintained outside any particular Swing
    // sub-component
    protected MagpieProject currentProject;
    /**
     * Null until readMagpieProperties runs; after that it is never null, even when no file could
     * be loaded. writeMagpieProperties writes its values back into this same object.
     */
    protected Properties magpieProperties;  // stored in $MAGPIE_HOME
    /**
     * Null means no directory is known yet; getCurrentDirectory then falls back to the user.dir
     * system property.
     */
    protected String currentDirectory;
    FileFilter magpieProjectFileFilter = new MagpieProjectFileFilter(this);
    /**
     * 0 means unknown. playBaseMedia sets it from the player's frame count divided by its time
     * scale, and every export passes it to the exporter.
     */
    protected double baseMediaDurationSeconds;
    /**
     * Drives the save prompts; it is cleared only by a successful save, a new project or a
     * successful open.
     */
    protected boolean projectModified;
    /**
     * Drives auto-export on playback. It is set together with projectModified, but playback also
     * clears it on its own, so a project can be modified yet unchanged since the last play.
     */
    protected boolean projectModifiedSincePlay;
    /**
     * Mirrors the Export changes on playback check box through its item listener.
     */
    protected boolean exportChangesOnPlayback;
    /**
     * MediaPlayer is built with the negation of this flag.
     */
    protected boolean playbackWindowOnTop;
    protected JCheckBoxMenuItem playerOnTopMenuItem;
    protected JCheckBoxMenuItem autoExportMenuItem;
    /**
     * Saved to the properties file as delete-unused-files and otherwise only read and set through
     * its getter and setter.
     */
    protected boolean deleteUnusedFiles;
    /**
     * Both lists are created on first use, and null means nothing is pending.
     * processPendingFileDeletes sets both back to null.
     */
    protected Vector deleteOnSaveFiles;
    protected Vector deleteOnQuitFiles;


    // Menus and menu items with state that must be enabled/disabled
    protected JMenu editMenu;
    protected JMenu tracksMenu;
    protected JMenu captionTrackMenu;
    protected JMenu audioTrackMenu;
    protected JMenu exportProjectMenu;
    protected JMenu mainPlaybackMenu;
    protected JMenu audioPlaybackMenu;
    /**
     * The number of fixed items at the top of the Tracks menu. createTrackMenu adds five actions
     * and one separator, so the value is 6.
     */
    protected int trackMenuBaseSize;

    // Actions that are enabled/disabled by enableProjectActions()
    protected Action newProjectAction;
    protected Action openAction;
    protected Action displayBaseMediaAction;
    protected Action newTrackAction;
    protected Action importTrackAction;
    protected Action projectPropertiesAction;
    protected Action trackPropertiesAction;
    protected Action deleteTrackAction;
    protected Action saveAction;
    protected Action saveAsAction;
    protected Action exitAction;
    protected Action playOrPauseAction;
    protected Action stopPlaybackAction;
    protected Action setStartTimeAction;
    protected Action setEndTimeAction;
    protected Action playProjectAction;
    protected Action exportAsPlainTextAction;
    protected Action exportAsQtSmilAction;
    protected Action exportAsRealPlayerSmilAction;
    protected Action exportAsRealPlayerSmil2Action;
    protected Action exportAsSamiAction;
    protected Action exportAsDFXPAction;
    protected Action showPlayerAction;
    protected Action hidePlayerAction;
    protected UndoAction undoAction;
    protected RedoAction redoAction;

    /**
     * Besides the actions shown in this menu, this method creates the track, playback and time
     * actions that createTrackMenu, setupPlaybackKeys and run place elsewhere, so it must run
     * before them.
     */
    protected JMenu createFileMenu()
    {
        JMenu menu = new JMenu("File");
        menu.setMnemonic('f');

        newProjectAction = new NewProjectAction(this, "New project...");
        openAction = new OpenProjectAction(this, "Open project...");
        displayBaseMediaAction = new DisplayBaseMediaAction(this, "Display Base Media Player");
        playOrPauseAction = new PlayOrPauseAction(this, "Play or Pause");
        stopPlaybackAction = new StopPlaybackAction(this, "Stop Playback");
        setStartTimeAction = new SetStartTimeAction(this, "Set start time from media player");
        setEndTimeAction = new SetEndTimeAction(this, "Set end time from media player");
        saveAction = new SaveAction(this, "Save");
        projectPropertiesAction = new ProjectPropertiesAction(this, "Properties...");
        newTrackAction = new NewTrackAction(this, "Create New Track...");
        importTrackAction = new ImportTrackAction(this, "Import Track...");
        deleteTrackAction = new DeleteTrackAction(this, "Delete Current Track");
        trackPropertiesAction = new TrackPropertiesAction(this, "Track Properties...");
        saveAsAction = new SaveAsAction(this, "Save As...");
        exitAction = new ExitAction(this, "Exit");

        JMenuItem item;
        item = menu.add(newProjectAction);
        item.setMnemonic('n');
        item.setIcon(getIcon("general/New16.gif"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, CTRL_OR_META));

        item = menu.add(openAction);
        item.setMnemonic('o');
        item.setIcon(getIcon("general/Open16.gif"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, CTRL_OR_META));

        menu.addSeparator();
        item = menu.add(saveAction);
        item.setMnemonic('s');
        item.setIcon(getIcon("general/Save16.gif"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, CTRL_OR_META));
        item = menu.add(saveAsAction);
        item.setMnemonic('a');
        item.setIcon(getIcon("general/SaveAs16.gif"));
        item = menu.add(projectPropertiesAction);
        item.setIcon(getIcon("general/Preferences16.gif"));
        item.setMnemonic('p');

        menu.addSeparator();
        item = menu.add(exitAction);
        item.setMnemonic('x');
        item.setIcon(getIcon("general/Stop16.gif"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, CTRL_OR_META));

        return menu;
    }


    int getTrackMenuBaseSize()
    {
        return trackMenuBaseSize;
    }

     /**
      * This method relies on createFileMenu having already created the four track actions it adds.
      */
     JMenu createTrackMenu()
    {
        JMenu menu = new JMenu("Tracks");
        menu.setMnemonic('t');
        menu.add(newTrackAction).setMnemonic('c');
        menu.add(importTrackAction).setMnemonic('i');
        menu.add(deleteTrackAction).setMnemonic('d');
        menu.add(trackPropertiesAction).setMnemonic('p');
        menu.add(TimecodesCopier.makeTimecodesCopierAction(this)).setMnemonic('o');
        menu.addSeparator();
        // Taken after the separator, so it counts every fixed item; anything past this count comes
        // after the fixed part.
        trackMenuBaseSize = menu.getItemCount();

        return menu;
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes the keys fire whichever child of the window has the focus. Two
     * keys can share one action name: F6 and Ctrl/Cmd-P both play or pause, F9 and Ctrl/Cmd-T both
     * set the start time, and F10 sets the end time.
     */
    void setupPlaybackKeys(PlaybackController playbackController,
        JComponent component)
    {
        int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
        String playOrPause = "PLAY_OR_PAUSE";
        String setStartTime = "SET_START_TIME";
        String setEndTime = "SET_END_TIME";
        JComponent c = component;

        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
        c.getInputMap(condition).put(key, playOrPause);
        c.getActionMap().put(playOrPause, playOrPauseAction);

        key = KeyStroke.getKeyStroke(KeyEvent.VK_P, CTRL_OR_META);
        c.getInputMap(condition).put(key, playOrPause);

        key = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);
        c.getInputMap(condition).put(key, setStartTime);
        c.getActionMap().put(setStartTime, setStartTimeAction);

        key = KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0);
        c.getInputMap(condition).put(key, setEndTime);
        c.getActionMap().put(setEndTime, setEndTimeAction);

        // For convenience, the t key also
        // taps the start time button.
        key = KeyStroke.getKeyStroke(KeyEvent.VK_T, CTRL_OR_META);
        c.getInputMap(condition).put(key, setStartTime);
    }


     /**
      * Returns a JOptionPane constant. With a null event only Yes and No are offered, and closing
      * the dialog counts as NO. With an event a Cancel button is added, and closing counts as
      * CANCEL. The menu actions pass their event, so Exit from the menu shows three buttons.
      */
     int promptForSaveChanges(String title, ActionEvent event)
    {
        if( title == null ) title = "Save Changes to Project" ;
        int options = event == null ? JOptionPane.YES_NO_OPTION : JOptionPane.YES_NO_CANCEL_OPTION;

        JOptionPane optionPane = new JOptionPane(
            "Do you want to save your changes to the current project?",
            JOptionPane.WARNING_MESSAGE, options);

        // Hack to make buttons have icons
        JButton yesButton =
            new JButton("Yes, Save changes", getIcon("general/Save16.gif"));
        JButton noButton =
            new JButton("No, Discard changes", getIcon("general/Undo16.gif"));
        JButton cancelButton =
            new JButton("Cancel - Don't Exit", getIcon("general/Stop16.gif"));

        yesButton.setMnemonic('y');
        noButton.setMnemonic('n');
        cancelButton.setMnemonic('c');

        // Each custom button sets the pane's value to itself. The dialog from createDialog closes
        // when that value changes, and the value is then compared with the buttons below.
        ActionListener buttonHandler = new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
                { optionPane.setValue(event.getSource()); }
        };
        yesButton.addActionListener(buttonHandler);
        noButton.addActionListener(buttonHandler);
        cancelButton.addActionListener(buttonHandler);

        // Custom buttons replace the pane's default option buttons, so the labels and icons above
        // are what the user sees.
        Object[] controls =
            new Object[]{yesButton, noButton};
        if( event != null )
            controls = new Object[]{yesButton, noButton, cancelButton};
        optionPane.setOptions(controls);

        // Because the dialog is modal, setVisible blocks until a button is pressed or the dialog
        // is closed.
        JDialog dialog = optionPane.createDialog(getMainWindow(), title);
        dialog.setModal(true);
        dialog.setVisible(true);

        // If the window is closed, the value is neither button, so the result depends only on
        // whether an event was given.
        Object selection = optionPane.getValue();
        if( selection == yesButton )
            return JOptionPane.YES_OPTION;
        if( selection == noButton )
            return JOptionPane.NO_OPTION;
        // CANCEL takes NO if event == null; otherwise CANCEL
        if( event == null )
            return JOptionPane.NO_OPTION;
        return JOptionPane.CANCEL_OPTION;
    }

     JMenu makeHelpMenu()
    {
        // Help menu with the about dialog and the MAGpie help
        JMenu menu = new JMenu( "Help" );
        menu.setMnemonic('h');
        JMenuItem aboutItem = new JMenuItem(new AboutAction(this, "About..."));
        aboutItem.setMnemonic('A');

        JMenuItem magHelpItem = new JMenuItem(new MagpieHelpAction(this, "MAGpie Help"));
        magHelpItem.setMnemonic('M');
        magHelpItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ));

        menu.add(aboutItem);
        menu.add(magHelpItem);
        return menu;
    }


    /* Playback Related Actions/Dialogs */

     PlainTextExporter getPlainTextExporter()
    {
        // Start timecodes are selected by default, while end timecodes and comments are not.
        // Cancel or closing the dialog returns null, which ExportAction treats as nothing to
        // export.
        JCheckBox exportStartTimecodesField = new JCheckBox("Export start timecodes");
        JCheckBox exportEndTimecodesField = new JCheckBox("Export end timecodes");
        JCheckBox exportCommentsField = new JCheckBox("Export comment entries");
        exportStartTimecodesField.setSelected(true);
        exportEndTimecodesField.setSelected(false);
        exportCommentsField.setSelected(false);

        JPanel p = new JPanel();
        p.setLayout(new GridLayout(4, 1));
        p.add(new JLabel("Select options for Plain Text export"));
        p.add(exportStartTimecodesField);
        p.add(exportEndTimecodesField);
        p.add(exportCommentsField);

        int code = JOptionPane.showConfirmDialog(
            getMainWindow(), p, "Export as Plain Text", JOptionPane.OK_CANCEL_OPTION);
        if( code == JOptionPane.OK_OPTION )
        {
            return new PlainTextExporter(
                this, exportStartTimecodesField.isSelected(),
                exportEndTimecodesField.isSelected(),
                exportCommentsField.isSelected());
        }
        return null;
    }

     /**
      * Each export action is kept in a field; the whole menu is enabled or disabled by
      * enableProjectActions depending on whether a project is open.
      */
     JMenu makeExportProjectMenu()
    {
        JMenu menu = new JMenu("Export");
        menu.setMnemonic('x');
        exportAsPlainTextAction = new ExportAsPlainTextAction(this, "Plain Text...");
        exportAsQtSmilAction = new ExportAsQtSmilAction(this, "QuickTime - SMIL 1.0 format");
        exportAsRealPlayerSmilAction = new ExportAsRealPlayerSmilAction(this, "RealPlayer - SMIL 1.0 format");
        exportAsRealPlayerSmil2Action = new ExportAsRealPlayerSmil2Action(this, "RealPlayer - SMIL 2.0 format");
        exportAsSamiAction = new ExportAsSamiAction(this, "Windows Media Player - SAMI format");

        exportAsDFXPAction = new ExportAsDfxpAction(this, "Adobe Flash - W3C DFXP");

        JMenuItem item = menu.add(exportAsPlainTextAction);
        item.setMnemonic('p');
        item = menu.add(exportAsQtSmilAction);
        item.setMnemonic('q');
        item = menu.add(exportAsRealPlayerSmilAction);
        item.setMnemonic('r');

        item = menu.add(exportAsSamiAction);
        item.setMnemonic('w');

        item = menu.add(exportAsDFXPAction);
        item.setMnemonic('t');

        return menu;
    }


    /**
     * Each undoable edit goes into the shared UndoManager, and then both actions refresh their
     * enabled state and label from it.
     */
    protected class MyUndoableEditListener implements UndoableEditListener
    {
        public void undoableEditHappened(UndoableEditEvent e)
        {
            System.out.println("undoableEditHappened: " + e);
            //Remember the edit and update the menus
            undo.addEdit(e.getEdit());
            undoAction.updateUndoState();
            redoAction.updateRedoState();
        }

        /**
         * reset only disables the two actions; the edits already held by the UndoManager are left
         * in it.
         */
        public void reset()
        {
            redoAction.setEnabled(false);
            undoAction.setEnabled(false);
        }
    }

    // Inserts a fixed piece of text into the focused text component
     static class InsertRandomContentAction extends TextAction
    {

        /**
         * The string that is inserted; if it is null, error feedback is given instead of
         * inserting.
         */
        protected String theText;
        private final Captionator captionator;

        public InsertRandomContentAction(Captionator captionator, String text)
        {
            super("unused random text");
            this.captionator = captionator;
            theText = text;
        }

        /**
         * getTextComponent uses the event source when it is a text component and otherwise the
         * most recently focused one. A null event does nothing.
         */
        public void actionPerformed(ActionEvent e)
        {
            JTextComponent target = getTextComponent(e);
            if( target != null && e != null )
            {
                // Read-only or disabled targets get the look and feel's error feedback and no
                // change.
                if( (!target.isEditable()) || (!target.isEnabled()) )
                {
                    UIManager.getLookAndFeel().provideErrorFeedback(target);
                    return;
                }
                // The text is inserted exactly as given. For the music-note item that is the
                // character itself, U+266A.
                String content = theText;
                if (content != null)
                {
                    // replaceSelection replaces the selected text, or inserts at the caret when
                    // nothing is selected. stopEditing then ends the table's cell edit through the
                    // view switcher.
                    target.replaceSelection(content);
                    captionator.stopEditing();
                }
                else
                {
                    UIManager.getLookAndFeel().provideErrorFeedback(target);
                }
            }
        }
    }

     /**
      * The menu label follows the UndoManager's presentation name while an undo is possible and
      * goes back to plain "Undo" when none is.
      */
     static class UndoAction extends AbstractAction
    {
        private final Captionator captionator;

        public UndoAction(Captionator captionator)
        {
            super("Undo");
            this.captionator = captionator;
            setEnabled(false);
        }

        /**
         * A failed undo is only logged. Both actions are refreshed afterwards, because an undo can
         * make a redo possible.
         */
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                captionator.undo.undo();
            }
            catch (CannotUndoException ex)
            {
                System.out.println("Unable to undo: " + ex);
                ex.printStackTrace();
            }
            updateUndoState();
            captionator.redoAction.updateRedoState();
        }

        /**
         * Called after every edit, undo and redo so that the enabled state and label never lag
         * behind the UndoManager.
         */
        protected void updateUndoState()
        {
            if (captionator.undo.canUndo())
            {
                setEnabled(true);
                putValue(Action.NAME, captionator.undo.getUndoPresentationName());
            }
            else
            {
                setEnabled(false);
                putValue(Action.NAME, "Undo");
            }
        }
    }

     /**
      * Mirrors UndoAction: the label and enabled state follow the UndoManager's redo side.
      */
     static class RedoAction extends AbstractAction
    {
        private final Captionator captionator;

        public RedoAction(Captionator captionator)
        {
            super("Redo");
            this.captionator = captionator;
            setEnabled(false);
        }

        /**
         * A failed redo is only logged. The undo action is refreshed as well, because a redo makes
         * an undo possible again.
         */
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                captionator.undo.redo();
            }
            catch (CannotRedoException ex)
            {
                System.out.println("Unable to redo: " + ex);
                ex.printStackTrace();
            }
            updateRedoState();
            captionator.undoAction.updateUndoState();
        }

        protected void updateRedoState()
        {
            if (captionator.undo.canRedo())
            {
                setEnabled(true);
                putValue(Action.NAME, captionator.undo.getRedoPresentationName());
            }
            else
            {
                setEnabled(false);
                putValue(Action.NAME, "Redo");
            }
        }
    }

    /**
     * Copy, Cut and Paste are DefaultEditorKit actions, which act on the focused text component,
     * such as a table cell editor. setText replaces their internal names, such as
     * copy-to-clipboard, as menu labels.
     */
    protected JMenu createEditMenu()
    {
        JMenu menu = new JMenu("Edit");
        menu.setMnemonic('e');

        JMenuItem item;
        item = menu.add(new DefaultEditorKit.CopyAction());
        item.setText("Copy");
        item.setIcon(getIcon("general/Copy16.gif"));
        item.setMnemonic('c');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, CTRL_OR_META));

        item = menu.add(new DefaultEditorKit.CutAction());
        item.setText("Cut");
        item.setIcon(getIcon("general/Cut16.gif"));
        item.setMnemonic('u');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, CTRL_OR_META));

        item = menu.add(new DefaultEditorKit.PasteAction());
        item.setText("Paste");
        item.setIcon(getIcon("general/Paste16.gif"));
        item.setMnemonic('p');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, CTRL_OR_META));

        item = menu.add(new FindAndReplaceAction(this, "Find and Replace"));
        item.setMnemonic('f');
        item.setIcon(getIcon("general/Find16.gif"));
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, CTRL_OR_META));

        item = menu.add(new CheckSpellingAction(this, "Check Spelling"));
        item.setMnemonic('S');

        // The inserted text is the single music note character given here, and Ctrl/Cmd-J inserts
        // it from the keyboard.
        item = menu.add(new InsertRandomContentAction(this, "\u266A"));
        item.setText("Insert Music Note");
        item.setIcon(getIcon("general/MusicNote16.gif"));
        item.setMnemonic('J');
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, CTRL_OR_META));

        return menu;
    }

    // ---- Icons ---------------
     Icon getIcon(String name)
    {
        // Names are looked up under /toolbarButtonGraphics/ on the classpath; for example,
        // "general/Save16.gif" becomes "/toolbarButtonGraphics/general/Save16.gif". A missing
        // resource returns null, and the menu item then has no icon.
        URL imageURL =
            getClass().getResource("/toolbarButtonGraphics/" + name);
        return imageURL == null ? null : new ImageIcon(imageURL);
    }

    // ---- For Saving a Project to File ---------------
    /**
     * Returns false, after telling the user, when the file could not be written; the project then
     * stays modified.
     */
    protected boolean saveContents(File saveToFile)
    {
        // stop editing before writing anything to file
        viewSwitcher.saveChanges();
        // Window positions and settings are also written on each save, but writeMagpieProperties
        // returns early unless both the player window and the main window are visible.
        writeMagpieProperties();

        PrintWriter out = null;
        try
        {
            // The file is written as UTF-8 to match the encoding named in the XML declaration
            // written below.
            Writer fileOut =
                new OutputStreamWriter(new FileOutputStream(saveToFile), "UTF-8");
            out = new PrintWriter(new BufferedWriter(fileOut));

            // --------------- Write XML -------------------
            String dtd = "classpath:/modelobjects/mediaframework/project/MagpieProject.dtd";
            // The declaration and DOCTYPE come first, then the project body from writeAsXML.
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.write("<!DOCTYPE MagpieProject SYSTEM \n  \"" + dtd + '"' + ">\n");
            out.write("\n");
            MagpieProject project = currentProject;
            project.writeAsXML(out);
            // PrintWriter's own writes never throw. Write errors show up only through
            // checkError(), which flushes them first.
            if( out.checkError() )
                throw new IOException("cannot write " + saveToFile);
            // Reached only when nothing went wrong, so both modified flags are cleared only after
            // a complete write.
            setProjectModified(false);
        }

        catch( IOException ioe )
        {
            System.out.println("Ouch! " + ioe);
            JOptionPane.showMessageDialog(getMainWindow(),
                "The project could not be saved:\n" + ioe.getMessage(),
                "Save Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        finally
        {
            // The writer is closed in finally, so the file handle is released whether or not the
            // write succeeded.
            if( out != null )
                out.close();
        }
        // Deletes queued for save run only after a successful write. processPendingFileDeletes
        // also clears the quit list.
        processPendingFileDeletes(true);
        return true;
    }

    /**
     * New and Open are always enabled. Displaying the base media also needs a base media name, and
     * Show and Hide player are opposites that depend only on whether playerWindow is set.
     */
    void enableProjectActions()
    {
        boolean haveProject = (currentProject != null);

        newProjectAction.setEnabled(true);
        openAction.setEnabled(true);

        newTrackAction.setEnabled(haveProject);
        importTrackAction.setEnabled(haveProject);

        projectPropertiesAction.setEnabled(haveProject);
        trackPropertiesAction.setEnabled(haveProject);
        deleteTrackAction.setEnabled(haveProject);
        saveAction.setEnabled(haveProject);
        saveAsAction.setEnabled(haveProject);
        displayBaseMediaAction.setEnabled(
            haveProject && currentProject.getBaseMediaResourceName() != null);

        tracksMenu.setEnabled(haveProject);
        editMenu.setEnabled(haveProject);
        exportProjectMenu.setEnabled(haveProject);

        showPlayerAction.setEnabled(playerWindow == null);
        hidePlayerAction.setEnabled(playerWindow != null);
    }


    MediaController getMediaController()
    {
        return mediaController;
    }

    public JFrame getMainWindow()
    {
        return mainWindow;
    }

    /**
     * Falls back to the JVM's working directory when no directory has been stored.
     */
    public String getCurrentDirectory()
    {
        return currentDirectory != null ?
            currentDirectory : System.getProperty("user.dir");
    }

    public void setCurrentDirectory(String dir)
    {
        currentDirectory = dir;
    }

     File[] exportProject(ProjectExporter exporter,
        boolean forReview)
    {
          // Runs in two modes. For review, it builds a separate project holding only the current
          // track, with temp.magpie as its file in the project directory. Otherwise it exports
          // every track of the current project and lists the files. It returns the exported files,
          // or null on any failure, and callers then skip playback.
          try
          {
              // No project file, so nothing can be exported to the project directory. Tell the user.
              File projDir = getProjectDirectory();
              File projFile = currentProject.getProjectFile();
              // A review needs only a project directory, so a new project that has never been
              // saved can still be previewed. A full export also needs a project file.
              if( projDir == null || (!forReview && projFile == null) )
              {
                  JOptionPane.showMessageDialog(getMainWindow(),
                      "New project must be saved\nbefore it can be exported or played.",
                      "New Project not Saved", JOptionPane.WARNING_MESSAGE);
                  return null;
              }

              MagpieProject project;
              ProjectTrack[] exportedTracks;
              if( forReview )
              {
                  // The review copy gets every property of the current project by name, plus its
                  // directory and base media, so exporters see the same settings.
                  project = new MagpieProject();
                  Iterator propNames = currentProject.getPropertyNames().iterator();
                  while( propNames.hasNext() )
                  {
                      String propName = (String)propNames.next();
                      project.setProperty(propName, currentProject.getProperty(propName));
                  }
                  project.setProjectDirectory(currentProject.getProjectDirectory());
                  File tempFile = new File(projDir, "temp.magpie");
                  project.setProjectFile(tempFile);
                  String baseMedia = currentProject.getBaseMediaResourceName();
                  project.setBaseMediaResourceName(baseMedia);

                  ProjectTrack mainTrack =
                      viewSwitcher.getCurrentTrack();

                  exportedTracks = new ProjectTrack[]{mainTrack};
              }
              else
              {
                  project = currentProject;
                  exportedTracks = currentProject.getTracksArray();
              }

              File[] exportedFiles;
              // Duration and the video and caption area sizes always come from currentProject,
              // even in review mode. Duration is 0 when it is not yet known.
              exportedFiles =
                  exporter.exportProject(project, baseMediaDurationSeconds,
                    exportedTracks,
                      currentProject.getVideoAreaWidth(), currentProject.getVideoAreaHeight(),
                      currentProject.getCaptionAreaWidth(), currentProject.getCaptionAreaHeight());

              // Only full exports tell the user which files were written; review exports go
              // straight to playback.
              if( !forReview )
              {
                  String message = "Exported project into the following file(s):";
                  for( int i=0; i < exportedFiles.length; i++ )
                  {
                      message += "\n   " + exportedFiles[i].getAbsolutePath();
                  }

                  JOptionPane.showMessageDialog(getMainWindow(),
                      message, "Export Completed",
                      JOptionPane.INFORMATION_MESSAGE);
              }
              return exportedFiles;

          }
          catch( IOException ioe )
          {
              // IO and unsupported-operation errors are only logged, while OutOfOrderException is
              // shown to the user. Every error case ends in the null return below.
              System.out.println("Error in export: " + ioe);
              ioe.printStackTrace();
          }
          catch( UnsupportedOperationException noCanDo )
          {
              System.out.println("Error in export: " + noCanDo);
          }
          catch( OutOfOrderException outOfOrder )
          {
              JOptionPane.showMessageDialog(getMainWindow(),
                  outOfOrder.getMessage(), "Export Error",
                  JOptionPane.ERROR_MESSAGE);

          }
        return null;
    }

    public boolean isProjectModified()
    {
        return projectModified;
    }

    public boolean isProjectModifiedSincePlay()
    {
        // Also counts as modified while a table cell is being edited, because that text is not yet
        // in the model. Typing in a cell and then pressing play triggers an export even when the
        // flag is false.
        if( projectModifiedSincePlay )
            return true;

        JTable table = viewSwitcher.getTrackTable();

        return table != null && table.isEditing();
    }


    public void setProjectModified()
    {
        setProjectModified(true);
    }

    /**
     * Both flags move together, so a save (false) also clears the since-play flag, and any edit
     * (true) sets both.
     */
    public void setProjectModified(boolean val)
    {
        projectModified = val;
        projectModifiedSincePlay = val;
    }

    public void resetProjectModified()
    {
        setProjectModified(false);
    }

    /**
     * Clears only the playback flag; projectModified stays set, so the save prompt still appears
     * later.
     */
    public void resetProjectModifiedSincePlay()
    {
        projectModifiedSincePlay = false;
    }

    public MagpieProject getCurrentProject()
    {
        return currentProject;
    }

    public File getProjectDirectory()
    {
        return currentProject == null ? null :
            currentProject.getProjectDirectory();
    }

    /**
     * A Vector keeps duplicates: adding the same file twice stores it twice, and one remove drops
     * only the first copy. Queuing with delete set to false on an empty list does nothing.
     */
    public void setDeleteOnSave(File file, boolean delete)
    {
        if( delete )
        {
            if( deleteOnSaveFiles == null )
                deleteOnSaveFiles = new Vector();
            deleteOnSaveFiles.add(file);
        }
        else if( deleteOnSaveFiles != null )
        {
            deleteOnSaveFiles.remove(file);
        }
    }

    public void setDeleteOnQuit(File file, boolean delete)
    {
        if( delete )
        {
            if( deleteOnQuitFiles == null )
                deleteOnQuitFiles = new Vector();
            deleteOnQuitFiles.addElement(file);
        }
        else if( deleteOnQuitFiles != null )
        {
            deleteOnQuitFiles.remove(file);
        }
    }

    public boolean isPendingDeleteOnSave(File file)
    {
        return deleteOnSaveFiles != null && deleteOnSaveFiles.contains(file);
    }

    public boolean isPendingDeleteOnQuit(File file)
    {
        return deleteOnQuitFiles != null && deleteOnQuitFiles.contains(file);
    }

    /**
     * Files that cannot be deleted now are scheduled with deleteOnExit. Both lists are cleared
     * afterwards, whichever one was processed.
     */
    void processPendingFileDeletes(boolean forSave)
    {
        Vector files = forSave ? deleteOnSaveFiles : deleteOnQuitFiles;
        int num = files == null ? 0 : files.size();
        for( int i=0; i < num; i++ )
        {
            File f = (File)files.get(i);
            if( !f.delete() )
                f.deleteOnExit();
        }
        deleteOnSaveFiles = null;
        deleteOnQuitFiles = null;
    }

    public boolean getDeleteUnusedFiles()
    {
        return deleteUnusedFiles;
    }

    public void setDeleteUnusedFiles(boolean delete)
    {
        deleteUnusedFiles = delete;
    }


    /** *********** cut/copy/paste variables ******************* **/
    protected UndoManager undo = new UndoManager();


    /** *************** other class fields *********************** **/

    protected JFrame mainWindow;
    protected PlaybackController controllerToolbar;
    /**
     * Null while no player is showing. It is set by playMediaFile and ShowPlayerAction and cleared
     * by closePlayerWindow and PlayerWindowWatcher.
     */
    protected Window playerWindow;
    /**
     * Chosen on first need by setBaseMediaToolkit from the project's toolkit name or the media
     * file name.
     */
    protected MediaToolkit baseMediaToolkit;
    protected MediaPlayer mediaPlayer;
    /**
     * Replaced after each playMovie, because each movie gets its own controller; it supplies time
     * indexes for seeking.
     */
    protected MediaController mediaController;

    public void playBaseMedia()
    {
        // Without a project or a base media name nothing happens. The duration is computed as a
        // double: for example, 90090 frames at a time scale of 600 gives 150.15 seconds.
        if( currentProject != null )
        {
            String baseMediaFile = currentProject.getBaseMediaResourceName();
            if( baseMediaFile != null )
            {
                setBaseMediaToolkit(baseMediaFile);
                playMediaFile(baseMediaFile);
                MediaController mc = mediaPlayer.getMediaController();
                if( mc != null )
                {
                    baseMediaDurationSeconds = mc.getFrameCount() / (double)mc.getTimeScale();
                    captionTrackView.enableRowActions();
                }
            }
        }
    }

    public EditState stopEditing()
    {
        // The returned EditState can be given to restoreEditState later to reopen the same cell.
        return (viewSwitcher.stopEditing());
    }

    public void restoreEditState(EditState editState)
    {
        // Reopens the editor at the saved row and column and puts the caret back. If editCellAt
        // refuses, the caret is left alone. The saved position must lie within the cell's text, or
        // setCaretPosition throws IllegalArgumentException.
        if( editState != null )
        {
            JTable table = editState.getTable();
            int row = editState.getRow();
            int col = editState.getCol();
            int pos = editState.getPos();
            if( table.editCellAt(row, col) )
            {
                JTextComponent textComp =
                    (JTextComponent)table.getEditorComponent();
                textComp.setCaretPosition(pos);
            }
        }
    }

    void doSaveAs()
    {
        // If a name has no dot, ".magpie" is appended, so "talk" becomes "talk.magpie" while
        // "talk.txt" is kept. When the file exists, Yes overwrites it, No reopens the chooser, and
        // Cancel or closing the dialog abandons the save.
        Container window = getMainWindow();
        String dir = getCurrentDirectory();
        JFileChooser fileChooser = new JFileChooser(dir);
        fileChooser.setFileFilter(magpieProjectFileFilter);
        int rc = fileChooser.showSaveDialog(window);

        File projectFile = null;
        while( rc == JFileChooser.APPROVE_OPTION )
        {
            projectFile = fileChooser.getSelectedFile();
            // Only the file name is checked, so dots in the directory path do not count.
            if( projectFile.getName().indexOf('.') == -1 )
            {
                projectFile = new File(projectFile.getPath() + ".magpie");
            }
            if( !projectFile.exists() )
                break;

            String message = projectFile.getPath()
                + " already exists.\n"
                + "Do you want to overwrite it?";
            String title = "Project File Already Exists";
            int rc2 = JOptionPane.showConfirmDialog(window,
                message, title,
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);

            if( rc2 == JOptionPane.CANCEL_OPTION || rc2 == JOptionPane.CLOSED_OPTION )
                return;
            // Any answer other than No or a cancel, which means Yes, leaves the loop with rc still
            // approved.
            if( rc2 != JOptionPane.NO_OPTION )
                break;
            // Not overwriting: let the user pick another file
            rc = fileChooser.showSaveDialog(window);
        }

        // Reaching here approved means either a new name or a confirmed overwrite; a dismissed
        // chooser skips saving.
        if( rc == JFileChooser.APPROVE_OPTION )
        {
            if( saveContents(projectFile) )
            {
                setCurrentDirectory(projectFile.getParent());
                // The project file, directory and title change only after a successful write. A
                // failed Save As leaves the old file, or none, so Save keeps asking for a name.
                currentProject.setProjectFile(projectFile);
                getMainWindow().setTitle("MAGpie - " + projectFile.getName());
            }
        }

    }

    void openProject(File projectFile)
    {
        // previousProject is put back in finally whenever reading or loading fails. An IOException
        // returns quietly after opening the properties dialog. Other exceptions do the same, but
        // runtime ones are rethrown after finally has restored the previous project.
        MagpieProjectReader projectReader = new MagpieProjectReader();
        MagpieProject previousProject = currentProject;
        boolean success = false;

        try
        {
            // Timing is printed in seconds; for example, 1500 ms prints 1.5.
            long t1 = System.currentTimeMillis();
            MagpieProject project =
                projectReader.readMagpieProject(projectFile);
            long t2 = System.currentTimeMillis();
            System.out.println("Seconds to read project: " + ((t2 - t1)/1000.0));

            project.setProjectFile(projectFile);
            currentProject = project;
            viewSwitcher.loadProject(project);
            // Reset to 0 (unknown) until playBaseMedia reads the new movie's duration.
            baseMediaDurationSeconds = 0;   // Unknown, will determine on playback
            if( currentProject != null )
            {
                enableProjectActions();

                // Play the media, and immediately start playing
                if( mediaPlayer != null )
                {
                    // Plays the base media first and then the current track's review; the review
                    // step returns early if there is no current track.
                    playBaseMedia();
                    playProjectAction.actionPerformed(null);
                }

                getMainWindow().setTitle("MAGpie - " + projectFile.getName());
            }
            success = true;
        }
        catch( IOException ioe )
        {
            System.out.println("ERROR opening project: " + ioe);
            ioe.printStackTrace();
            // On failure the project properties dialog is opened with a null event.
            projectPropertiesAction.actionPerformed(null);
            return;
        }
        catch( Exception saxe )
        {
            // e.g., SAXParseException or RuntimeException
            System.out.println("ERROR opening project: " + saxe);
            saxe.printStackTrace();
            projectPropertiesAction.actionPerformed(null);
            // Runtime exceptions are passed on after the dialog; checked parse errors stop here.
            if( saxe instanceof RuntimeException )
                throw (RuntimeException)saxe;
        }
        finally
        {
            // success is set only after the whole load, so any exception brings back the previous
            // project.
            if( !success )
                currentProject = previousProject;
        }
    }

    void playMediaFile(String movieFilename)
    {
        stopEditing(); // To ensure editstate is valid!

        // Does nothing without a player or a name. Before showing the player, it ends any cell
        // edit through stopEditing.
        if( mediaPlayer != null && movieFilename != null )
        {
            // A bare name with no colon and no separator is resolved against the project
            // directory, so "clip.mov" under /work becomes /work/clip.mov. Names with a colon,
            // such as URLs or drive paths, are used as given.
            if( movieFilename.indexOf(':') == -1 &&
                movieFilename.indexOf('/') == -1 &&
                movieFilename.indexOf(File.separatorChar) == -1 )
            {
                // If filename doesn't look like a URL or file with full path,
                // use the current project directory to contruct full path
                File projectMediaFile =
                    new File(getProjectDirectory(), movieFilename);
                movieFilename = projectMediaFile.getAbsolutePath();
            }

            // playerWindow is set before it is positioned, because
            // positionPlayerWindowFromProperties reads it. The play keys are bound on the player's
            // content pane, which assumes the window is a RootPaneContainer.
            playerWindow = mediaPlayer.showWindow();
            positionPlayerWindowFromProperties();
            setupPlaybackKeys(controllerToolbar, (JComponent)
                ((RootPaneContainer)playerWindow).getContentPane());
            // A new watcher is added on every call, even when the same window is shown again.
            playerWindow.addWindowListener(new PlayerWindowWatcher(this));

            // The base media name is passed separately, because for review playback movieFilename
            // is an exported file while the base stays the project's media.
            String baseMediaName = currentProject.getBaseMediaResourceName();
            mediaPlayer.playMovie(movieFilename, baseMediaName,
                baseMediaToolkit);
            // The controller must be fetched again after playMovie; the toolbar is given the same
            // new controller.
            mediaController = mediaPlayer.getMediaController();
            controllerToolbar.setMediaController(mediaController);

            // Row actions in both panels are enabled only once a media controller has been set.
            captionTrackView.enableRowActions();
            audioTrackView.enableRowActions();

            // Size the player to its preferred size
            Dimension sz = playerWindow.getPreferredSize();
            // The size comes from the player's preferred size, which is why only the location is
            // restored from the saved properties.
            playerWindow.setSize(sz);

            playerWindow.validate();

            // Give the focus back to the main window
            SwingUtilities.invokeLater(new Runnable()
            {
                // Queued with invokeLater, so the focus request runs after events already waiting,
                // such as the player window being shown.
                public void run()
                {
                    mainWindow.requestFocus();
                }
            });
        }
    }

    public boolean isPlaying()
    {
        // Always false when no MediaPlayer exists, as in scaffold mode.
        return mediaPlayer != null &&
            controllerToolbar.isPlaying();
    }


    /* ---- Captionator Properties ---------------
    **
    ** These routines read and write
    ** miscellaneous configuration properties, such as
    ** last-use filesystem directory and default window sizes.
    ** The values are persisted between sessions in the file
    **     $MAGPIE_HOME/magpie.properties.
    **
    */

    public Properties getMagpieProperties()
    {
        return magpieProperties;
    }

    void readMagpieProperties()
    {
        // Without the MAGPIE_HOME system property, the properties stay empty. A missing or
        // unreadable file is logged, and whatever was loaded is kept.
        magpieProperties = new Properties();
        try
        {
            String MAGPIE_HOME = System.getProperty("MAGPIE_HOME");
            if( MAGPIE_HOME != null )
            {
                File magpieHome = new File(MAGPIE_HOME);
                File propsFile = new File(magpieHome, "magpie.properties");
                FileInputStream in = new FileInputStream(propsFile);
                magpieProperties.load(in);
                // The saved filesystem.directory becomes the starting folder for file choosers.
                String lastDir = magpieProperties.getProperty("filesystem.directory");
                if( lastDir != null )
                    setCurrentDirectory(lastDir);
                in.close();
            }
        }
        catch( IOException ioe )
        {
            System.out.println("Could not load magpie.properties: " + ioe);
        }
    }

    void writeMagpieProperties()
    {
        // Both windows must be visible, so nothing is written while the player is hidden or was
        // never shown, as in scaffold mode.
        if( playerWindow == null || !playerWindow.isVisible() ||
            mainWindow == null || !mainWindow.isVisible() )
        {
            return; // Only save while both windows are showing,
            // so bogus values aren't written
        }

        // Without MAGPIE_HOME nothing is written at all, not even the in-memory values below.
        String MAGPIE_HOME = System.getProperty("MAGPIE_HOME");
        if( MAGPIE_HOME != null )
        {
            // The values go into magpieProperties itself when it exists, so later reads in this
            // session see them too.
            Properties props = magpieProperties;
            if( props == null )
                props = new Properties();

            if( currentDirectory != null )
                props.setProperty("filesystem.directory", currentDirectory);

            // Let's save the size/position of the main window
            Rectangle bounds = mainWindow.getBounds();
            props.setProperty("mainWindow.x", Integer.toString(bounds.x));
            props.setProperty("mainWindow.y", Integer.toString(bounds.y));
            props.setProperty("mainWindow.w", Integer.toString(bounds.width));
            props.setProperty("mainWindow.h", Integer.toString(bounds.height));

            // Let's save the size/position of the player window
            bounds = playerWindow.getBounds();
            props.setProperty("playWindow.x", Integer.toString(bounds.x));
            props.setProperty("playWindow.y", Integer.toString(bounds.y));
            props.setProperty("playWindow.w", Integer.toString(bounds.width));
            props.setProperty("playWindow.h", Integer.toString(bounds.height));

            props.setProperty("auto-export", exportChangesOnPlayback ? "true" : "false");
            props.setProperty("playWindow.onTop", playbackWindowOnTop ? "true" : "false");

            props.setProperty("delete-unused-files", deleteUnusedFiles ? "true" : "false");

            // Column widths from the caption table are added to the same properties object before
            // it is stored.
            captionTrackView.collectColumnWidths(props);

            try
            {
                File magpieHome = new File(MAGPIE_HOME);
                File propsFile = new File(magpieHome, "magpie.properties");
                // store rewrites the whole file with every key, so keys that were loaded but not
                // set here are kept.
                FileOutputStream out = new FileOutputStream(propsFile);
                props.store(out, "Magpie Properties");
                out.close();
            }
            catch( IOException ioe )
            {
                System.out.println("Error saving magpie.properties: " + ioe);
            }
        }
    }

    boolean positionMainWindowFromProperties()
    {
        // A missing key makes parseInt(null) throw NumberFormatException, which returns false. run
        // then uses the default bounds, so all four keys must parse.
        Properties p = magpieProperties;
        if( p == null )
            return false;

        try
        {
            int x = Integer.parseInt(p.getProperty("mainWindow.x"));
            int y = Integer.parseInt(p.getProperty("mainWindow.y"));
            int w = Integer.parseInt(p.getProperty("mainWindow.w"));
            int h = Integer.parseInt(p.getProperty("mainWindow.h"));
            mainWindow.setBounds(x, y, w, h);
        }
        catch( Exception nfe )
        {
            return false;
        }

        return true;
    }

    boolean positionPlayerWindowFromProperties()
    {
        // Width and height are parsed though only the location is used, so a missing size key also
        // returns false and leaves the location unchanged.
        Properties p = magpieProperties;
        if( p == null )
            return false;

        try
        {
            int x = Integer.parseInt(p.getProperty("playWindow.x"));
            int y = Integer.parseInt(p.getProperty("playWindow.y"));
            int w = Integer.parseInt(p.getProperty("playWindow.w"));
            int h = Integer.parseInt(p.getProperty("playWindow.h"));

            // The size is taken from the player's preferred size,
            // so only the location is restored here.
            playerWindow.setLocation(x, y);
        }

        catch( Exception nfe )
        {
            return false;
        }
        return true;
    }

    // Called from CaptionText Style Chooser dialog
    void applyStyleChanges(
        AttributeSet oldCaptionStyles, AttributeSet newCaptionStyles,
        AttributeSet oldSpeakerStyles, AttributeSet newSpeakerStyles)
    {
        // Without a project nothing happens. StyleChangePropagator applies the change from the old
        // styles to the new ones.
        if( currentProject == null )
            return;

        StyleChangePropagator stylePropagator =
            new StyleChangePropagator(this);
        stylePropagator.applyStyleChanges(
            oldCaptionStyles, newCaptionStyles, oldSpeakerStyles, newSpeakerStyles);

        // Reload the current caption track so the new styles show
        ProjectTrack currentTrack = viewSwitcher.getCurrentTrack();
        // Only a caption track is reloaded so the new styles show; an audio track is left as it
        // is.
        if( currentTrack instanceof CaptionTrack )
        {
            viewSwitcher.loadNewTrack(currentTrack);
        }
    }

    void setBaseMediaToolkit(String baseMediaFile)
    {
        // A toolkit name of "quicktime" or "grins" selects that toolkit on the player. Any other
        // value, including null, picks one from the file name and records the choice in the
        // project, so later calls choose the same way. This needs both a player and a project.
        String player = currentProject.getMediaToolkitName();
        if( "quicktime".equals(player) )
        {
            baseMediaToolkit = mediaPlayer.quicktimeToolkit;
        }
        else if( "grins".equals(player) )
        {
            baseMediaToolkit = mediaPlayer.grinsToolkit;
        }
        else
        {
            baseMediaToolkit =
                mediaPlayer.pickToolkitFromFilename(baseMediaFile);
            if( baseMediaToolkit instanceof GrinsMediaToolkit )
                currentProject.setMediaToolkitName("grins");
            else
                currentProject.setMediaToolkitName("quicktime");

        }
    }

    MediaToolkit getBaseMediaToolkit()
    {
        // The toolkit is chosen on first need, as long as there is a project with a base media
        // name; otherwise the result may be null.
        if( baseMediaToolkit == null && currentProject != null )
        {
            String baseMediaFile = currentProject.getBaseMediaResourceName();
            if( baseMediaFile != null )
            {
                setBaseMediaToolkit(baseMediaFile);
            }
        }
        return baseMediaToolkit;
    }

    class PlaybackExportHook implements PlaybackController.PlaybackHook
    {
        /**
         * Returns true to let the caller start playback and false to stop it. Exporting happens
         * only when auto-export is on and something changed since the last play.
         */
        public boolean run(ActionEvent e, ActionListener rewindAction)
        {
            if( exportChangesOnPlayback &&
                isProjectModifiedSincePlay() )
            {
                // Export review project to temp file, playback
                stopEditing();
                // The flag is cleared before exporting, so a failed export is not tried again
                // until the next edit.
                resetProjectModifiedSincePlay();
                try
                {
                    // The time is read before the new movie replaces the controller, so playback
                    // can resume near the same point.
                    double currentTimeIndex =
                        mediaController.getTimeIndex();
                    ProjectExporter projectExporter =
                        getProjectReviewExporter();
                    File smilFiles[] =
                        exportProject(projectExporter, true);
                    // A null result means the export failed or was refused, so playback does not
                    // start.
                    if( smilFiles == null )
                        return false;
                    File smilFile = smilFiles[0];
                    if( smilFile != null )
                    {
                        playMediaFile(smilFile.getAbsolutePath());
                        mediaController = mediaPlayer.getMediaController();
                        try
                        {
                            // Waits half a second after loading the review before seeking it.
                            Thread.sleep(500L);
                        }
                        catch( InterruptedException ie )
                        {
                        }
                        if( mediaController != null )
                        {
                            // Resumes 2 seconds earlier, but not before 0: 65.0 resumes at 63.0,
                            // and 1.5 resumes at 0.
                            double resumeTime =
                                Math.max(0, currentTimeIndex - 2.0);
                            mediaController.setTimeIndex(resumeTime);
                        }
                        return true;  // caller will start the video
                    }
                    else
                        playBaseMedia();
                }
                catch( Exception iox )
                {
                    // When the exception has no message, its toString is shown after "Internal
                    // Error: ".
                    iox.printStackTrace();
                    String message = iox.getMessage();
                    if( message == null || message.trim().length() == 0 )
                        message = "Internal Error: " + iox;
                    JOptionPane.showMessageDialog(getMainWindow(), message,
                        "Error", JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            return true;
        }
    }


    // Randomly-generated project used when SCAFFOLD_TEST is set
    static class ScaffoldedProject extends MagpieProject
    {
        ScaffoldedProject()
        {
            // Only the file's name is stored as the base media name, so it is resolved against the
            // project directory like any bare name.
            File mediaFile = new File("/magpie/media/StarWarsMovie.mov");
            setBaseMediaResourceName(mediaFile.getName());

            // Field initializers such as random, the word tables and the speaker lists run before
            // this constructor body, so they are ready here.
            Locale locale = Locale.getDefault();
            CaptionTrack track = addCaptionTrack("English1", locale);

            double startTime = 0.0;
            // In the first track, speakers are added one entry at a time as they are chosen. In
            // the second, every speaker in the list is added once after the loop.
            for( int i=0; i < 200; i++ )
            {
                CaptionTrackEntry captionTrackEntry =
                    makeCaptionTrackEntry(startTime, speakers1, w1);
                // Each caption starts 2 to under 7 seconds after the previous one.
                startTime += random.nextDouble() * 5.0 + 2.0;
                track.addCaptionTrackEntry(captionTrackEntry);
                track.addSpeaker(captionTrackEntry.getPlainTextSpeaker());
            }

            track = addCaptionTrack("English2", locale);
            startTime = 0.0;
            for( int i=0; i < 2000; i++ )
            {
                CaptionTrackEntry captionTrackEntry =
                    makeCaptionTrackEntry(startTime, speakers2, w2);
                startTime += random.nextDouble() * 5.0 + 2.0;
                track.addCaptionTrackEntry(captionTrackEntry);
            }
            for( int i=0; i < speakers2.length; i++ )
                track.addSpeaker(speakers2[i]);

            startTime = 0.0;
            AudioTrack audioTrack = addAudioTrack("English3", locale);
            audioTrack.setAudioResourceBaseDirectory("/media/audio/");
            for( int i=0; i < 200; i++ )
            {
                // Audio entries advance by 0 to under 5 seconds before each entry, so even the
                // first entry usually starts after 0.
                startTime += random.nextDouble() * 5.0;

                AudioTrackEntry entry = makeAudioTrackEntry(startTime, i);
                audioTrack.addAudioTrackEntry(entry);
            }

        }

        // Generate random sound clip for each audio description
        AudioTrackEntry makeAudioTrackEntry(double startTime, int row)
        {
            // The clip name comes from the row: row 7 gives "/clips/clip7.wav". The clip ends at a
            // random time from 0 up to 30 seconds.
            AudioTrackEntry entry = new AudioTrackEntry();
            entry.setBaseMediaStartTime(startTime);
            entry.setAudioResourceName("/clips/clip" + row + ".wav");
            entry.setAudioClipStartTime(0.0);
            entry.setAudioClipEndTime(random.nextDouble() * 30);
            entry.setTranscriptionText("fill this in later.");
            return entry;
        }

        CaptionTrackEntry makeCaptionTrackEntry(double startTime,
            String[] speakers, String[][] w)
        {
            CaptionTrackEntry captionTrackEntry =
                new CaptionTrackEntry();

            // The styled speaker is the plain speaker after an html and body prefix.
            String speaker = choose(speakers);
            captionTrackEntry.setPlainTextSpeaker(speaker);
            captionTrackEntry.setHtmlStyledSpeaker(
                "<html><body>" + speaker);

            captionTrackEntry.setStartTime(startTime);
            captionTrackEntry.setIsComment(false);

            // One word is drawn from each of the seven columns. s1 takes four, and s2 takes three
            // plus a period, so "The big engineers ate " and "the cold burgers." make a
            // 39-character sentence.
            String s1 = choose(w[0]) + choose(w[1]) + choose(w[2]) + choose(w[3]);
            String s2 = choose(w[4]) + choose(w[5]) + choose(w[6]) + ".";
            String sentence = s1 + s2;
            String styled = "<html><body>" + sentence + "</body></html>";
            captionTrackEntry.setPlainTextCaption(sentence);
            captionTrackEntry.setHtmlStyledCaption(styled);

            // About a quarter of entries get two segments. The first covers offsets 0 to s1's
            // length with s1 in bold, and the second covers the rest with s2 in bold. In the
            // example above that is 0 to 22 and 22 to 39.
            if( random.nextDouble() < .25  )
            {
                CaptionSegment seg1 = new CaptionSegment(captionTrackEntry);
                seg1.setStartTextOffset(0);
                seg1.setEndTextOffset(s1.length());
                seg1.setHtmlStyledCaption(
                    "<html><body><b>" + s1 + "</b>" + s2 + "</body></html>");

                CaptionSegment seg2 = new CaptionSegment(captionTrackEntry);
                seg2.setStartTextOffset(s1.length());
                seg2.setEndTextOffset(sentence.length());
                // Only the second segment has a start time, 1.6 seconds after the entry's start.
                seg2.setStartTime(startTime + 1.6);

                seg2.setHtmlStyledCaption(
                    "<html><body>" + s1 + "<b>" + s2 + "</b>" +
                    "</body></html>");

                captionTrackEntry.addCaptionSegment(seg1);
                captionTrackEntry.addCaptionSegment(seg2);
            }

            return captionTrackEntry;
        }

        String choose(String[] choices)
        {
            // nextInt(length) picks each index with equal chance; every table here is non-empty.
            return choices[random.nextInt(choices.length)];
        }

        String[][] w1 = {
            {"The ", "Some ", "Several ", "One hundred and one "},
            {"big ", "hairy ", "intelligent ", "hungry ", "uneducated "},
            {"engineers ", "dalmatians ", "politicians ", "lawyers "},
            {"ate ", "painted ", "studied ", "bought ", "threw away "},
            {"the ", "some ", "several ", "a whole bunch of "},
            {"cold ", "raw ", "frozen ", "burnt ", "soggy ", "rotten "},
            {"burgers", "coconuts", "goldfish", "tacos", "plums"}
        };

        String[][] w2 = {
            {"After ", "Before ", "During ", "At the end of "},
            {"breakfast, ", "the movie, ", "lunch, ", "swimming, "},
            {"Edgar ", "the President ", "my cat ", "an alian "},
            {"sat on ", "vaporized ", "ignored ", "talked to ", "broke "},
            {"all the ", "three ", "some ", "heaps of ", "a few "},
            {"jelly beans ", "programmers ", "mice ", "rocks ", "fish "},
            {"completely", "for good", "repeatedly ", "on purpose ", "halfway"}
        };

        String[] speakers1 = { "Dan", "Brad", "Bullwinkle", "Daffy", "Tweety", "Bugs" };
        String[] speakers2 = { "Tom", "Dick", "Harry", "Moe", "Larry", "Curly", "Shemp", "Barney" };

        /**
         * An unseeded generator, so each scaffold run builds a different project.
         */
        Random random = new Random();
    }


    /* ---- Captionator's actions ---------------
    **
    ** Each action does its job through Captionator's own methods.
    */

    /**
     * Offers to save unsaved changes first. Returns false when the user cancels, or when a Save
     * As that the user started was cancelled, so the caller should stop.
     */
    boolean saveChangesFirst(String title, ActionEvent event)
    {
        // Any cell edit is ended first, so text typed into a cell counts as a change before the
        // flag is checked. An unmodified project continues without a prompt.
        stopEditing();
        if( !isProjectModified() )
            return true;
        int rc = promptForSaveChanges(title, event);
        if( rc == JOptionPane.CANCEL_OPTION )
            return false;
        if( rc == JOptionPane.YES_OPTION )
        {
            // Save may go through Save As. Whether it worked is judged by the modified flag, so a
            // cancelled file chooser or a failed write returns false and the caller stops.
            saveAction.actionPerformed(event);
            return !isProjectModified();
        }
        return true;
    }

    /**
     * Starts a new, empty project on the base media file, in that file's folder, and plays it.
     */
    void newProject(File baseMediaFile)
    {
        // The project directory is the media file's folder, so /video/talk.mov gives the directory
        // /video and the base name talk.mov. No project file is set, so Save goes through Save As,
        // and a full export is refused until the project is saved.
        MagpieProject project = new MagpieProject();
        project.setProjectDirectory(baseMediaFile.getAbsoluteFile().getParentFile());
        project.setBaseMediaResourceName(baseMediaFile.getName());
        setCurrentDirectory(project.getProjectDirectory().getPath());
        currentProject = project;
        baseMediaDurationSeconds = 0;
        viewSwitcher.loadProject(project);
        // A fresh project starts unmodified; its first edit sets both flags.
        resetProjectModified();
        enableProjectActions();
        getMainWindow().setTitle("MAGpie - new project");
        if( mediaPlayer != null )
            playBaseMedia();
    }

    /**
     * Adds each track to the project and the view switcher, and shows the last one.
     */
    void addTracks(ProjectTrack[] tracks)
    {
        // Null or an empty array, as after a cancelled dialog, changes nothing. Each track is
        // added to the project model and the view, and the last one is shown.
        if( tracks == null || tracks.length == 0 )
            return;
        stopEditing();
        for( int i=0; i < tracks.length; i++ )
        {
            currentProject.addTrack(tracks[i]);
            viewSwitcher.addNewTrack(tracks[i]);
        }
        viewSwitcher.showTrack(tracks[tracks.length - 1]);
        setProjectModified();
    }

    static class NewProjectAction extends AbstractAction
    {
        private final Captionator captionator;

        NewProjectAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            // A player is needed to ask for the movie, so in scaffold mode, or after the user
            // cancels the save prompt, nothing happens.
            if( captionator.mediaPlayer == null ||
                !captionator.saveChangesFirst("Save Changes Before New Project", e) )
                return;
            String baseMedia =
                captionator.mediaPlayer.promptForMovieFilename(captionator.getMainWindow());
            if( baseMedia != null )
                captionator.newProject(new File(baseMedia));
        }
    }

    static class OpenProjectAction extends AbstractAction
    {
        private final Captionator captionator;

        OpenProjectAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            if( !captionator.saveChangesFirst("Save Changes Before Opening", e) )
                return;
            JFileChooser fileChooser = new JFileChooser(captionator.getCurrentDirectory());
            fileChooser.setFileFilter(captionator.magpieProjectFileFilter);
            if( fileChooser.showOpenDialog(captionator.getMainWindow()) != JFileChooser.APPROVE_OPTION )
                return;
            File projFile = fileChooser.getSelectedFile();
            // openProject replaces currentProject only on success, so comparing it with the old
            // one tells whether the flags should be reset.
            MagpieProject previousProject = captionator.currentProject;
            // As main does with a project argument
            captionator.openProject(projFile);
            captionator.setCurrentDirectory(projFile.getParent());
            captionator.enableProjectActions();
            if( captionator.currentProject != previousProject )
                captionator.resetProjectModified();
        }
    }

    static class SaveAction extends AbstractAction
    {
        private final Captionator captionator;

        SaveAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            // With no project file yet, Save becomes Save As. This needs a current project, and
            // enableProjectActions disables the action when there is none.
            File projectFile = captionator.currentProject.getProjectFile();
            if( projectFile == null )
                captionator.doSaveAs();
            else
                captionator.saveContents(projectFile);
        }
    }

    static class SaveAsAction extends AbstractAction
    {
        private final Captionator captionator;

        SaveAsAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            captionator.doSaveAs();
        }
    }

    static class ExitAction extends AbstractAction
    {
        private final Captionator captionator;

        ExitAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Settings are written before the player window closes, because writeMagpieProperties
            // needs both windows visible. Then files queued for quit are deleted, the player is
            // closed, and the watchdog starts just before exit.
            if( !captionator.saveChangesFirst("Save Changes Before Exit", e) )
                return;
            // Settings are saved while the player window is still showing.
            captionator.writeMagpieProperties();
            captionator.processPendingFileDeletes(false);
            captionator.closePlayerWindow();
            new VMKiller().start();
            System.exit(0);
        }
    }

    static class NewTrackAction extends AbstractAction
    {
        private final Captionator captionator;

        NewTrackAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            captionator.addTracks(NewTrackDialog.createNewProjectTracks(
                captionator, captionator.currentProject));
        }
    }

    static class ImportTrackAction extends AbstractAction
    {
        private final Captionator captionator;

        ImportTrackAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            captionator.addTracks(NewTrackDialog.importNewProjectTracks(
                captionator, captionator.currentProject));
        }
    }

    static class DeleteTrackAction extends AbstractAction
    {
        private final Captionator captionator;

        DeleteTrackAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Does nothing without a current track. There is no confirmation; the track is removed
            // through the view switcher, and the project is marked modified.
            if( captionator.viewSwitcher.getCurrentTrack() == null )
                return;
            captionator.stopEditing();
            captionator.viewSwitcher.removeCurrentTrack();
            captionator.setProjectModified();
        }
    }

    static class TrackPropertiesAction extends AbstractAction
    {
        private final Captionator captionator;

        TrackPropertiesAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            ProjectTrack track = captionator.viewSwitcher.getCurrentTrack();
            // Only when the dialog reports a change is the track name refreshed and the project
            // marked modified.
            if( track != null &&
                NewTrackDialog.editTrack(captionator, captionator.currentProject, track) )
            {
                captionator.viewSwitcher.updateTrackName();
                captionator.setProjectModified();
            }
        }
    }

    static class PlayOrPauseAction extends AbstractAction
    {
        private final Captionator captionator;

        PlayOrPauseAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            captionator.controllerToolbar.playOrPause();
        }
    }

    static class StopPlaybackAction extends AbstractAction
    {
        private final Captionator captionator;

        StopPlaybackAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            captionator.controllerToolbar.stopPlayback();
        }
    }

    static class SetStartTimeAction extends AbstractAction
    {
        private final Captionator captionator;

        SetStartTimeAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            captionator.viewSwitcher.setStartTime();
        }
    }

    /**
     * The Playback menu's end time action; the top-level SetEndTimeAction is SegmentPanel's.
     */
    static class SetEndTimeAction extends AbstractAction
    {
        private final Captionator captionator;

        SetEndTimeAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            captionator.viewSwitcher.setEndTime();
        }
    }

    static class ShowPlayerAction extends AbstractAction
    {
        private final Captionator captionator;

        ShowPlayerAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            // With base media, the whole play path runs. Otherwise an empty player window is shown
            // and watched. Either way the show and hide actions are updated.
            if( captionator.currentProject != null &&
                captionator.currentProject.getBaseMediaResourceName() != null )
            {
                captionator.playBaseMedia();
            }
            else if( captionator.mediaPlayer != null )
            {
                captionator.playerWindow = captionator.mediaPlayer.showWindow();
                captionator.playerWindow.addWindowListener(new PlayerWindowWatcher(captionator));
            }
            captionator.enableProjectActions();
        }
    }

    static class HidePlayerAction extends AbstractAction
    {
        private final Captionator captionator;

        HidePlayerAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            captionator.closePlayerWindow();
        }
    }

    /**
     * Exports the current track for review and plays it from 2 s before the player's time, as
     * PlaybackExportHook does, but whether or not anything changed.
     */
    static class ExportChangesNowAction extends AbstractAction
    {
        private final Captionator captionator;

        ExportChangesNowAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Needs a project, a player, base media and a current track. Unlike
            // PlaybackExportHook, it exports even when nothing changed.
            MagpieProject project = captionator.currentProject;
            if( project == null || captionator.mediaPlayer == null ||
                project.getBaseMediaResourceName() == null ||
                captionator.viewSwitcher.getCurrentTrack() == null )
                return;
            captionator.stopEditing();
            captionator.resetProjectModifiedSincePlay();
            MediaController mc = captionator.mediaController;
            // The time is read before playMediaFile replaces the controller; with no controller
            // yet, playback resumes from 0.
            double currentTimeIndex = (mc == null) ? 0 : mc.getTimeIndex();
            // The review format and the player both follow the base media toolkit.
            captionator.getBaseMediaToolkit();
            // getBaseMediaToolkit is called first so that getProjectReviewExporter sees the chosen
            // toolkit instead of null.
            File[] reviewFiles =
                captionator.exportProject(captionator.getProjectReviewExporter(), true);
            if( reviewFiles == null )
                return;
            captionator.playMediaFile(reviewFiles[0].getAbsolutePath());
            // Seeks to 2 seconds before the old position, but not below 0, on the new review
            // movie's controller.
            if( captionator.mediaController != null )
                captionator.mediaController.setTimeIndex(Math.max(0, currentTimeIndex - 2.0));
        }
    }

    static class DisplayBaseMediaAction extends AbstractAction
    {
        private final Captionator captionator;

        DisplayBaseMediaAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            captionator.playBaseMedia();
            captionator.enableProjectActions();
        }
    }

    static class AboutAction extends AbstractAction
    {
        private final Captionator captionator;

        AboutAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            // A new dialog is made on every use and centred over the main window.
            AboutDialog dialog = new AboutDialog(captionator.getMainWindow(), false);
            dialog.setLocationRelativeTo(captionator.getMainWindow());
            dialog.setVisible(true);
        }
    }

    /**
     * Shows the help page, MagpieHelp.html beside this class, in a window of its own.
     */
    static class MagpieHelpAction extends AbstractAction
    {
        private final Captionator captionator;
        private JFrame helpWindow;

        MagpieHelpAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The help window is built once and then reused. If loading fails, helpWindow stays
            // null, so the next use tries again.
            if( helpWindow == null )
            {
                try
                {
                    JEditorPane page =
                        new JEditorPane(Captionator.class.getResource("MagpieHelp.html"));
                    page.setEditable(false);
                    helpWindow = new JFrame("Help");
                    helpWindow.getContentPane().add(new JScrollPane(page));
                    helpWindow.setSize(600, 500);
                    helpWindow.setLocationRelativeTo(captionator.getMainWindow());
                }
                catch( IOException ioe )
                {
                    JOptionPane.showMessageDialog(captionator.getMainWindow(),
                        "The help page cannot be read: " + ioe, "Help",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // toFront raises a help window that is already open behind other windows.
            helpWindow.setVisible(true);
            helpWindow.toFront();
        }
    }

    /**
     * Base of the Export menu's actions: each makes its exporter, and the whole project is
     * exported through it.
     */
    static abstract class ExportAction extends AbstractAction
    {
        protected final Captionator captionator;

        ExportAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        /**
         * Null when there is nothing to export with.
         */
        abstract ProjectExporter makeExporter();

        public void actionPerformed(ActionEvent e)
        {
            // Any cell edit is ended before the exporter is made, so text still being typed is
            // part of the export.
            captionator.stopEditing();
            ProjectExporter exporter = makeExporter();
            if( exporter != null )
                captionator.exportProject(exporter, false);
        }
    }

    static class ExportAsPlainTextAction extends ExportAction
    {
        ExportAsPlainTextAction(Captionator captionator, String name)
        {
            super(captionator, name);
        }

        ProjectExporter makeExporter()
        {
            // May return null when the user cancels the options dialog.
            return captionator.getPlainTextExporter();
        }
    }

    static class ExportAsQtSmilAction extends ExportAction
    {
        ExportAsQtSmilAction(Captionator captionator, String name)
        {
            super(captionator, name);
        }

        ProjectExporter makeExporter()
        {
            return new QuickTimeSmilExporter(captionator);
        }
    }

    static class ExportAsRealPlayerSmilAction extends ExportAction
    {
        ExportAsRealPlayerSmilAction(Captionator captionator, String name)
        {
            super(captionator, name);
        }

        ProjectExporter makeExporter()
        {
            return new RealPlayerSmilExporter(captionator);
        }
    }

    static class ExportAsRealPlayerSmil2Action extends ExportAction
    {
        ExportAsRealPlayerSmil2Action(Captionator captionator, String name)
        {
            super(captionator, name);
        }

        ProjectExporter makeExporter()
        {
            RealPlayerSmilExporter exporter = new RealPlayerSmilExporter(captionator);
            // The same exporter as the SMIL 1.0 action, with SMIL 2.0 output switched on.
            exporter.setSmil2Enabled(true);
            return exporter;
        }
    }

    static class ExportAsSamiAction extends ExportAction
    {
        ExportAsSamiAction(Captionator captionator, String name)
        {
            super(captionator, name);
        }

        ProjectExporter makeExporter()
        {
            return new SamiExporter(captionator);
        }
    }

    static class ExportAsDfxpAction extends ExportAction
    {
        ExportAsDfxpAction(Captionator captionator, String name)
        {
            super(captionator, name);
        }

        ProjectExporter makeExporter()
        {
            return new DFXPExporter(captionator);
        }
    }

    static class CheckSpellingAction extends AbstractAction
    {
        private final Captionator captionator;

        CheckSpellingAction(Captionator captionator, String name)
        {
            super(name);
            this.captionator = captionator;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Does nothing without a current track; any cell edit is ended before checking.
            if( captionator.viewSwitcher.getCurrentTrack() == null )
                return;
            captionator.stopEditing();
            new SpellChecker(captionator).checkCurrentTrack();
        }
    }

    static void installLookAndFeel(String lafID) throws Exception
    {
        // "Native" selects the platform look and feel. Any other id selects the first installed
        // look and feel whose display name contains it as a substring.
        if( lafID.equals("Native") )
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            return;
        }

        // loop over all other L&Fs that are installed,
        // since they may have used a shortened or
        // custom name, use indexOf rather than equals
        UIManager.LookAndFeelInfo otherLafs[] =
            UIManager.getInstalledLookAndFeels();
        // If no installed look and feel matches, the method returns without changing anything.
        int num = otherLafs == null ? 0 : otherLafs.length;
        for( int i=0; i < num; i++ )
        {
            UIManager.LookAndFeelInfo lafInfo = otherLafs[i];
            if( lafInfo.getName().indexOf(lafID) >= 0 )
            {
                String lafClassName = lafInfo.getClassName();
                // The look and feel class is loaded and created by reflection. Any failure
                // propagates to main, which prints it.
                LookAndFeel laf =
                    (LookAndFeel)Class.forName(lafClassName).newInstance();
                UIManager.setLookAndFeel(laf);
                return;
            }
        }
    }

}
