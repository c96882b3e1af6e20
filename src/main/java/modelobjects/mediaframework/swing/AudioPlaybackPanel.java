package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import modelobjects.mediaframework.MediaController;
import modelobjects.util.swing.ColorIcon;

/**
 * This class implements the UI for the audio transport panel plus the button 
 * for recording audio descriptions.  Note that we use the MediaPlayer close to its 
 * intended purpose here; namely, to open a media file and play it.  We use it as the model 
 * for our own MediaController (which is the model for the toolbar buttons that are 
 * visible on this panel).  It's slightly strange because we never actually use the 
 * MediaPlayer window -- except as the lurker in the background that controls the 
 * MediaController we do use.
 * @see AudioDescriptionPanel
 */

public class AudioPlaybackPanel extends JPanel {
    /**
     * Instantiate the panel.  Wire up the panel with the given AudioDescriptionPanel, 
     * to which it will forward audio-description operations.
     * @param captionator
     */
    public AudioPlaybackPanel (Captionator captionator, AudioDescriptionPanel audioDescriptionPanel) {
	this.captionator = captionator;
	this.audioDescriptionPanel = audioDescriptionPanel;
	final JFrame mainWindow = captionator.getMainWindow();
	// Closing the main window sends WINDOW_CLOSING and then WINDOW_CLOSED to the hidden player
	// window, so that window's own listeners, PlayerWindowWatcher included, run as well. Any
	// exception from that window is ignored, so the main window's close goes on either way.
	mainWindow.addWindowListener(
	    new WindowAdapter() {
	        public void windowClosing(WindowEvent evt) {
		    try {
			// Kept in a local, since the watcher clears the field on the closing event.
			Window window = playerWindow;
			if (window != null) {
			    WindowEvent e1 = new WindowEvent(window, WindowEvent.WINDOW_CLOSING);
			    WindowEvent e2 = new WindowEvent(window, WindowEvent.WINDOW_CLOSED);
			    window.dispatchEvent(e1);
			    window.dispatchEvent(e2);
			}
		    }
		    catch (Exception e) { }		
		}
	    }
	);
	
	mediaFilenameField = new JTextField(20);
	mediaFilenameField.setFont(new Font("Monospaced", Font.BOLD, 14));
	mediaFilenameField.setBorder(BorderFactory.createRaisedBevelBorder());
	mediaFilenameField.setEditable(false);
	
        recordAudioAction = new RecordAudioAction(this);
	JButton recordAudioButton = new JButton(recordAudioAction);
	recordAudioButton.setIcon(new ColorIcon(Color.red, true));
	recordAudioButton.setDisabledIcon(new ColorIcon(Color.gray, true));
	
	// The two toolbars are always given the same MediaController; every place that sets one also
	// sets the other.
	playbackToolbar1 = new PlaybackController(mainWindow, true, false, false);
	playbackToolbar1.addSeparator();
	playbackToolbar1.add(recordAudioButton);
	playbackToolbar2 = new PlaybackController(mainWindow, false, false, true);
	JToolBar compositeToolbar = new JToolBar();
	compositeToolbar.setLayout(new BorderLayout());
	compositeToolbar.add(playbackToolbar1, BorderLayout.NORTH);
	compositeToolbar.add(mediaFilenameField, BorderLayout.CENTER);
	compositeToolbar.add(playbackToolbar2, BorderLayout.SOUTH);
	playbackToolbar1.setFloatable(false);
	playbackToolbar2.setFloatable(false);
	compositeToolbar.setFloatable(false);
	compositeToolbar.setOrientation(JToolBar.HORIZONTAL);
	compositeToolbar.setBorder(BorderFactory.createLoweredBevelBorder());
	
	setLayout(new BorderLayout());
	add(compositeToolbar, BorderLayout.CENTER);
	// In SCAFFOLD_TEST mode audioPlayer stays null, so playAudioFile and closeAudioFile do nothing
	// and setAudioTableEntry always clears the controller.
	if (!Captionator.SCAFFOLD_TEST) {
	    audioPlayer = new MediaPlayer(mainWindow);
	    // The controller does not come back from a call; it arrives later through this listener
	    // whenever the player's controller changes.
	    audioPlayer.addMediaControllerChangeListener(new AudioControllerWatcher());
	}
    }
    
    /**
     * Set the AudioTableEntry that is to be present in the panel.  We disable the record 
     * buttons if entry is null.  Launch the play-movie window if there's a file to play. 
     * @param entry
     */
    public void setAudioTableEntry (AudioTableEntry entry) {
	// A null entry disables recording and leaves the filename field empty.
	recordAudioAction.setEnabled(entry != null);
	String audioFilename = entry == null ? null : entry.getAudioResourceName();
	
	// It seems that we need to give the main window the focus here, or else 
	// the cell editor loses the focus.
	final Component focusOwner = SwingUtilities.findFocusOwner(captionator.getMainWindow());
	Runnable focusFixer = 
	    new Runnable() {
		public void run() {
		    captionator.getMainWindow().requestFocus();
		    if (focusOwner != null) {
			focusOwner.requestFocus();
		    }
		}
	    };
	// The focus fix is queued here only when a player window already exists, and again after a
	// file starts playing.
	if (playerWindow != null) {
	    SwingUtilities.invokeLater(focusFixer);
	}
	
	mediaFilenameField.setText(audioFilename != null ? audioFilename : "");
	if (audioFilename != null && audioFilename.length() > 0) {
	    File projectDir = captionator.getProjectDirectory();
	    File audioFile = new File(projectDir, audioFilename);
	    // A name that doesn't resolve to an existing file in the project directory falls through
	    // and clears the controller.
	    if (audioPlayer != null && audioFile.exists()) {
		playAudioFile(audioFile.getAbsolutePath());
		SwingUtilities.invokeLater(focusFixer);
		return;
	    }
	}
	// With nothing to play, the toolbars are detached, so they no longer drive a previously loaded
	// file.
	audioController = null;
	playbackToolbar1.setMediaController(audioController);
	playbackToolbar2.setMediaController(audioController);
    }
    
    /**
     * Start playing the specified sound file.
     * @param audioFilename
     */
    public void playAudioFile (String audioFilename) {
	if (audioPlayer != null) {
	    // The player window is created only to be hidden; it is kept so closing the main window
	    // can close it too.
	    playerWindow = audioPlayer.showWindow();
	    playerWindow.setVisible(false);
	    playerWindow.addWindowListener(new PlayerWindowWatcher(this));
	    audioPlayer.playMovie(audioFilename);
	    // Recorded only when a player exists; setAudioTableEntry passes an absolute path.
	    this.audioFilename = audioFilename;
	}	
    }
    
    /**
     * Return the audio file that was last opened for playing.
     * If no audio file has been opened, return null.
     * @return The audio file; null if none could be obtained.
     */
    public File getAudioFile () {
	// A null or empty name both yield null.
	if (audioFilename != null && audioFilename.length() > 0) {
	    return new File(audioFilename);
	}
	else return null;
    }

    /**
     * Close the open audio file.
     */
    public void closeAudioFile () {
	if (audioPlayer != null) {
	    audioPlayer.closeMovie();
	}
    }
    
    /**
     * Return the MediaController representing the audio track.  The 
     * controller is responsible for managing the current time, durations, 
     * and playback/pausing/stopping/jumping/recording.
     * @return The audio MediaController; maybe null if no audio file is loaded
     */
    public MediaController getAudioController() {
	return audioController;
    }
    
    class AudioControllerWatcher 
	implements PropertyChangeListener
    {
	public void propertyChange (PropertyChangeEvent event) {
	    // The new value replaces the controller as is and may be null; both toolbars follow it.
	    audioController = (MediaController) event.getNewValue();
	    playbackToolbar1.setMediaController(audioController);
	    playbackToolbar2.setMediaController(audioController);
	    audioDescriptionPanel.enableRowActions();
	}
    }

    static class PlayerWindowWatcher extends WindowAdapter {
	PlayerWindowWatcher(AudioPlaybackPanel owner) {
	    this.owner = owner;
	}
	private final AudioPlaybackPanel owner;
        public void windowClosing (WindowEvent event) {
 	    // Clearing this makes the main-window close handler and the focus fix skip a window that
 	    // is already closing.
 	    owner.playerWindow = null;
	}
    }

    static class RecordAudioAction extends AbstractAction {
	RecordAudioAction (AudioPlaybackPanel owner) {
	    super("Record Description...");
	    this.owner = owner;
	}
	private final AudioPlaybackPanel owner;
	public void actionPerformed (ActionEvent event) {
	    // Recording is not done here; it always goes to the description panel's own record action.
	    owner.audioDescriptionPanel.recordAudioAction.actionPerformed(event);
	}
    }

	
    protected AudioTableEntry currentEntry;
    protected Captionator captionator;
    protected AudioDescriptionPanel audioDescriptionPanel;
    protected MediaPlayer audioPlayer;
    protected MediaController audioController;
    protected Window playerWindow;
    protected String audioFilename;
    
    protected JTextField mediaFilenameField;
    protected PlaybackController playbackToolbar1;
    protected PlaybackController playbackToolbar2;
    protected Action recordAudioAction;
}
