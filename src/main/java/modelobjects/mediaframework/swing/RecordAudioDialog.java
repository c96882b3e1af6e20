package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.mediaframework.AudioRecorder;
import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.MediaException;
import modelobjects.mediaframework.MediaRuntimeException;
import modelobjects.mediaframework.MediaToolkit;
import modelobjects.mediaframework.quicktime.QuickTimeMediaToolkit;
import modelobjects.util.swing.ColorIcon;

/*
 * A dialog that manages creating and recording audio files.
 */
public class RecordAudioDialog extends JDialog implements ActionListener {

     /*
      * Static class method that displays the RecordAudioDialog to the user.
      */
     public static File recordAudio(JFrame parentWindow,
				    String title,
				    File audioDirectory,
				    AudioPlaybackPanel audioPlaybackPanel)
     {
	 // create the dialog
	 RecordAudioDialog dlg =
	     new RecordAudioDialog(parentWindow, title, true);
	 // Set before initializeForRecording so confirmReplaceFile can release the panel's hold on the
	 // file.
	 dlg.setAudioPlaybackPanel(audioPlaybackPanel);

	 // set the directory in which recordings are stored
	 dlg.setDirectory(audioDirectory);

	 try {
	     // audioFile (if any) comes from the AudioPlaybackPanel
	     File audioFile
		 = (audioPlaybackPanel == null)
		 ? null
		 : audioPlaybackPanel.getAudioFile();

	     // pick up/create a tempFile if necessary
	     if (audioFile == null)
		 audioFile = dlg.createTempFile();

	     // point the dlg toward the current, possibly new, file
	     dlg.initializeForRecording(audioFile);

	     // At first doneRecording is false, so only Record and Cancel are enabled.
	     dlg.enableButtons();

	     // do the awkward packing voodoo
	     dlg.setSize(400,200);
	     // addNotify makes the dialog displayable so validate can lay out with real font metrics;
	     // only then does getPreferredSize reflect the laid-out components.
	     dlg.addNotify();
	     dlg.validate();	
	     dlg.setSize(dlg.getPreferredSize());
	     dlg.setLocationRelativeTo(parentWindow);

	     // display it
	     dlg.setVisible(true);

	     // retrieve the File that was selected
	     // (this is set by initializeForRecording())
	     audioFile = dlg.audioRecorder.getAudioFile();
	     dlg.dispose();
	     // The dialog is modal, so setVisible returned only after it was hidden or disposed; the
	     // result comes from the recorder, not from the audioFile field.
	     if (audioFile == null)
		 return null;	// user has never recorded anything/stopped the app yet

	     // did the user cancel the dialog?
	     if (!dlg.accepted) {
		 // remove any lock on the file in the playback panel
		 if (audioPlaybackPanel != null)
		     audioPlaybackPanel.playAudioFile(null);
		 
		 // if we're tossing the file, exit/return null
		 if (shouldDelete(audioFile)) {
		     // If delete fails, deletion is deferred to JVM exit.
		     boolean result = audioFile.delete();
		     if (!result)
			 audioFile.deleteOnExit();
		 }

		 // A cancel returns null even when a recording exists; the file stays on disk unless
		 // shouldDelete says otherwise.
		 return null;
	     }

	     return audioFile;
	 } catch (Exception e ) {
	     // Any failure during setup or after display yields null.
	     e.printStackTrace();
	 }

	 return null;
     }

     // returns false (for now!?)
     static boolean shouldDelete(File file) {
	 // Always false, so files from a canceled or replaced recording are never deleted by this
	 // class.
	 return false;
     }

    /**
     * Constructor
     */
    private RecordAudioDialog(JFrame parentWindow, String title, boolean modal) {
	super(parentWindow, title, modal);
	
	// Field initializers run after super() returns and before this body, so USER_FILENAMES is
	// already true here; when false, fileNameField and browseButton stay null.
	if (USER_FILENAMES) {
	    // create the fileNameField box, watcher, and browse button
	    fileNameField = new JTextField(20);
	    fileNameField.getDocument().addDocumentListener
		(new FileNameFieldWatcher());
	    browseButton = new JButton("Browse...");
	    
	    // create and populate the file name panel
	    JPanel fileNamePanel = new JPanel();
	    fileNamePanel.setLayout(new BorderLayout(8,8));
	    fileNamePanel.add(new JLabel("Record to:"), BorderLayout.WEST);
	    fileNamePanel.add(fileNameField, BorderLayout.CENTER);
	    fileNamePanel.add(browseButton, BorderLayout.EAST);
	    
	    // add the fileNamePanel to the top of the Content Pane
	    getContentPane().add(fileNamePanel, BorderLayout.NORTH);
	}

	// create the major buttons
	recordButton = new JButton("Record");
	stopButton = new JButton("Stop");
	okButton = new JButton("OK");
	cancelButton = new JButton("Cancel");	

	// create the recording label
	recordingIcon = new ColorIcon(Color.lightGray, true);
	recordingLabel = new JLabel(recordingIcon);
	recordingIcon.setBorderColor(Color.gray);

	// create the recording timer
	recordingTimer = new Timer(150, this);
	// Fires every 150 ms into actionPerformed, where it is told apart by its source.
	recordingTimer.setRepeats(true);

	// add the button actions
	recordButton.addActionListener(this);
	stopButton.addActionListener(this);
	okButton.addActionListener(this);
	cancelButton.addActionListener(this);
	
	// set the button mnemonics
	recordButton.setMnemonic('r');
	stopButton.setMnemonic('s');
	okButton.setMnemonic('o');
	cancelButton.setMnemonic('c');
	
	// create the central button panel (four buttons and the recording label)
	JPanel buttonPanel = new JPanel();
	buttonPanel.add(recordButton);
	buttonPanel.add(stopButton);
	buttonPanel.add(recordingLabel);
	buttonPanel.add(okButton);
	buttonPanel.add(cancelButton);

	// create the two PlaybackControllers
	playbackController1 = new PlaybackController(parentWindow,
						     true, false, false);
	playbackController2 = new PlaybackController(parentWindow,
						     false, false, true);
	playbackController1.setFloatable(false); // we'll place them manually
	playbackController2.setFloatable(false); // we'll place them manually

	// create an interior panel to hold the two PlaybackControllers
	JPanel playbackPanel = new JPanel();
	playbackPanel.setLayout(new BorderLayout());
	playbackPanel.add(playbackController1, BorderLayout.NORTH);
	playbackPanel.add(playbackController2, BorderLayout.SOUTH);

	// put everything into place
	getContentPane().add(playbackPanel, BorderLayout.CENTER);	
	getContentPane().add(buttonPanel, BorderLayout.SOUTH);		

	// add a WIndowListener (to handle close box)
	addWindowListener(new WindowAdapter() {
	    // Closing by the close box leaves accepted false, so recordAudio treats it as a cancel;
	    // dispose also releases the modal setVisible call.
	    public void windowClosing(WindowEvent e) {
		try {
		    // stop any active recording
		    if (audioRecorder != null) {
			audioRecorder.stopRecording();
			recording = false;
			recordingTimer.stop();
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		}

		// kill this window
		dispose();
	    }
	});
    }

    // establishes the File to which audio will be recorded
    // <returns> true on OK; false on Cancel
    boolean initializeForRecording(File audioFile) 
	throws IOException, MediaException, MediaRuntimeException
    {
	// if using user-specified filename(s), and no audioFile
	if (USER_FILENAMES && audioFile == null) {
	    // create the audioFile from directory and filename
	    audioFile = new File(directory, fileNameField.getText());

	    // if the File exists, confirm the rerecording
	    if (audioFile.exists() && !confirmReplaceFile(audioFile))
		return false;
	}

	// create the audioRecorder
	if (audioRecorder == null) {
	    // get a toolkit
	    MediaToolkit mediaToolkit = QuickTimeMediaToolkit.getToolkit();
	    // Startup runs only when the first recorder is made; later calls reuse that recorder with
	    // setAudioFile.
	    mediaToolkit.toolkitStartup();

	    // construct the audioRecorder
	    audioRecorder = mediaToolkit.makeAudioRecorder(audioFile);
	} else
	    audioRecorder.setAudioFile(audioFile);

	// keep the GUI in sync
	if (USER_FILENAMES)
	    fileNameField.setText(audioFile.getName());

	// remember the audioFile, after the text change that the watcher takes for a new name
	this.audioFile = audioFile;

	// True once the recorder points at audioFile; false only when the user declines or cannot
	// replace an existing file.
	return true;
    }

    // return false if the user cancels rerecording
    boolean confirmReplaceFile(File audioFile) {
	String msg = audioFile.getPath()
	    + " already exists.\n"
	    + "Do you want to replace it?";
	String title = "Audio File Already Exists";

	// find out if the user wants to overwrite the existing file
	int rc = JOptionPane.showConfirmDialog
	    (this, msg, title,
	     JOptionPane.YES_NO_OPTION,
	     JOptionPane.WARNING_MESSAGE);
	
	// if he does...
	if (rc == JOptionPane.YES_OPTION) {
	    // remove any lock on the file in the playback panel
	    if (audioPlaybackPanel != null)
		audioPlaybackPanel.playAudioFile(null);

	    // delete the file
	    if (!audioFile.delete()) {
		// A failed delete aborts the replacement and leaves the existing file in place.
		msg = "Cannot delete and replace "
		    + audioFile.getPath()
		    + "\n"
		    + "File is probably still open in the player.";
		title = "Cannot Replace File";

		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
		return false;
	    }

	    // all is well, return true
	    return true;
	}

	// the user has canceled 
	return false;
    }

    /** 
     * Sets the state of the various buttons to be
     *  consistent with the needs of the application at the moment.
     */
    void enableButtons() {
	// Record and Stop alternate; OK needs a finished recording and Cancel is blocked while
	// recording, so a session must be stopped first.
	recordButton.setEnabled(!recording);
	stopButton.setEnabled(recording);
	okButton.setEnabled(!recording && doneRecording);
	cancelButton.setEnabled(!recording);
    }

    /**
     * Initiates an audio recording session.
     */
    public void startRecording() {
	// if no audioFile, set one up (we can only get here if USER_FILENAMES == true)
	if (USER_FILENAMES && audioFile == null) {
	    try {
		// With a null file, initializeForRecording builds it from the directory and the name
		// field; false means the user kept the existing file.
		if (!initializeForRecording(null))
		    return;	// initialization was canceled
	    } catch (Exception e) {
		e.printStackTrace();
		return;
	    }
	}
	
	// if a recording has already been made
	if (doneRecording) {
	    // release the current file for rerecording
	    doneRecording = false;

	    // remove any lock on the file in the playback panel
	    if (audioPlaybackPanel != null)
		audioPlaybackPanel.playAudioFile(null);
	    
	    // should we toss the file?
	    if (shouldDelete(audioFile)) {
		// delete the file
		boolean result = audioFile.delete();
		// The file may still be held open, so deletion is deferred until JVM exit.
		if (!result)
		    audioFile.deleteOnExit();
	    }

	    // with user-specified filenames, rebuild the file from the name field
	    if (USER_FILENAMES)
		audioFile = null;

	    // reinitialize for recording...  (could return false)
	    try {
		// The just-recorded file now exists, so with USER_FILENAMES the rebuilt file goes through
		// the replace confirmation before recording again; declining it records nothing.
		if (!initializeForRecording(audioFile))
		    return;
	    } catch (Exception e) {
		System.out.println("Unable to create audio file: " + e);
		return;
	    }
	}

	// detach the playback controllers while recording
	playbackController1.setMediaController(null);
	// The controllers are reattached in stopRecording once the new file is loaded into the
	// playback panel.
	playbackController2.setMediaController(null);

	// try to start a recording session
	try {
	    // fire up the recorder
	    audioRecorder.startRecording();
	
	    // set the recording status to "is recording"
	    recording = true;
	    doneRecording = false;

	    // start the recording timer
	    recordingColorIndex = 0;
	    // The index restarts at 0 so each session begins flashing from the first color.
	    recordingTimer.start();
	    recordingIcon.setColor(Color.red);
	    recordingIcon.setBorderColor(Color.black);
	    recordingLabel.repaint();
	} catch (MediaException e) {
	    e.printStackTrace();
	} catch (MediaRuntimeException e) {
	    e.printStackTrace();
	}
    }
    
    /**
     * Terminates any currently-active recording session.
     */
    public void stopRecording() {
	try {
	    // shutdown the current audioRecorder
	    audioRecorder.stopRecording();

	    // set the recording status to "no longer recording"
	    recording = false;

	    // stop the recording timer
	    recordingTimer.stop();
	    // This is what enables OK in enableButtons.
	    doneRecording = true;
	    recordingIcon.setColor(Color.lightGray);
	    recordingIcon.setBorderColor(Color.gray);
	    recordingLabel.repaint();

	    // distribute newly-recorded file
	    File audioFile = audioRecorder.getAudioFile();
	    if (audioFile != null && audioPlaybackPanel != null) {
		// The panel loads the new file first, so both controllers share the controller for that
		// file.
		audioPlaybackPanel.playAudioFile(audioFile.getAbsolutePath());
		MediaController mediaController =
		    audioPlaybackPanel.getAudioController();
		playbackController1.setMediaController(mediaController);
		playbackController2.setMediaController(mediaController);
	    }
	} catch (MediaRuntimeException e) {
	    e.printStackTrace();
	}
    }

    // implement ActionListener
    public void actionPerformed(ActionEvent e) {
	Object source = e.getSource();
	// A hidden dialog skips enableButtons at the end.
	boolean closeDialog = false;

	if (source == okButton) {
	    accepted = true;
	    closeDialog = true;
	    // Hiding, not disposing, returns control to recordAudio, which still reads the recorder
	    // afterwards.
	    setVisible(false);
	} else if (source == cancelButton) {
	    accepted = false;
	    closeDialog = true;
	    setVisible(false);
	} else if (source == recordButton) {	// start recording
	    startRecording();
	} else if (source == stopButton) {	// stop recording
	    stopRecording();
	} else if (source == recordingTimer) { // timer update to icon color
	    // update the recordingColorIndex
	    Color c = recordingColors[recordingColorIndex];
	    // Wraps at 4, the length of recordingColors; the index runs 0,1,2,3,0, giving red, darker,
	    // darkest, darker, a pulse of 4 x 150 ms = 600 ms.
	    recordingColorIndex = (recordingColorIndex + 1) % 4;

	    // display it in the recording icon
	    recordingIcon.setColor(c);

	    // repaint the recordingLabel
	    recordingLabel.repaint();
	} else if (source == browseButton) {
	    // display a file chooser dialog
	    JFileChooser fileChooser = new JFileChooser(directory);
	    // Only the chosen file's name is kept; initializeForRecording rebuilds it inside the
	    // current directory, not the chooser's.
	    fileChooser.setSelectedFile(audioFile);
	    int rc = fileChooser.showOpenDialog(this);
	    if (rc == JFileChooser.APPROVE_OPTION) {
		// set the new audioFile to null 
		//(initializeForRecording() will construct one on the fly)
		audioFile = null;

		// respond to the user data
		File recordingFile = fileChooser.getSelectedFile();

		// update the GUI
		fileNameField.setText(recordingFile.getName());
	    }
	}

	if (!closeDialog)
	    enableButtons();
    }

    /** 
     * Returns the current storage directory in which
     *  generated audio files are stored.
     * @return the current storage directory.
     */
    public File getDirectory() { return directory; }
    
    /** 
     * Sets the current storage directory in which
     *  generated audio files are stored.
     * @param directory the current storage directory.
     */
    public void setDirectory(File directory) {
	this.directory = directory;
    }

    /**
     * Creates a temporary file
     *  using the current directory that meets the requirements of a
     *  RecordAudioDialog recording file.
     * @return a newly-created File object for placeholding
     *  a recording track.
     * @throws IOException if a file could not be created.
     * @see File#createTempFile
     */
    public File createTempFile() throws IOException {
	// The working directory becomes the stored directory for later calls too.
	if (directory == null)
	    directory = new File(System.getProperty("user.dir"));
	// Creates an empty file on disk named "_rcrd_" + generated part + ".mov", the shape
	// isGeneratedAudioFileName recognizes.
	return File.createTempFile("_rcrd_", ".mov", directory);
    }
    
    /**
     * Indicates whether RecordAudioDialog can recognize the
     *  specified filename as a generated file (any
     *  file whose name begins with "_rcrd_" and ends with
     *  ".mov").
     * @param fileName the filename to query.
     * @return true if the specified filename is a RecordAudioDialog
     *  generated file; false otherwise.
     * @see File#createTempFile
     */
    public static boolean isGeneratedAudioFileName(String fileName) {
	// Must match the prefix and suffix used in createTempFile.
	return fileName.startsWith("_rcrd_") && fileName.endsWith(".mov");
    }

    /**
     * Establishes the AudioPlaybackPanel that plays the recorded file.
     * @param audioPlaybackPanel the AudioPlaybackPanel to use.
     */
    public void setAudioPlaybackPanel(AudioPlaybackPanel audioPlaybackPanel) {
	this.audioPlaybackPanel = audioPlaybackPanel;
    }

    /**
     * Any edit to the name field clears audioFile, so the next recording rebuilds the file from
     * the field text.
     */
    class FileNameFieldWatcher implements DocumentListener {
	// empty implementations
	public void changedUpdate(DocumentEvent e) { }

	// non-empty implementations
	public void insertUpdate(DocumentEvent e) { audioFile = null; }
	public void removeUpdate(DocumentEvent e) { audioFile = null; }
    }

    ///////////////////////////////////////////////////////////////////
    /////////////////////////// attributes  ///////////////////////////
    ///////////////////////////////////////////////////////////////////
    Color[] recordingColors = { new Color(255,0,0), new Color(192,0,0),
				new Color(128,0,0), new Color(192,0,0) };
    /**
     * Index into recordingColors; always kept between 0 and 3.
     */
    int recordingColorIndex = 0;

    // should the file name be specified explicitly by the user?
    boolean USER_FILENAMES = true;

    // fields for specifying the result
    JTextField fileNameField;
    JButton browseButton;

    // buttons
    JButton recordButton;
    JButton stopButton;
    JButton okButton;
    JButton cancelButton;

    // recording label
    JLabel recordingLabel;
    ColorIcon recordingIcon;
    Timer recordingTimer;

    // the directory in which files are stored
    File directory;

    // the AudioPlaybackPanel to notify when we've created/modified a new file
    AudioPlaybackPanel audioPlaybackPanel;

    // the current recording audio file
    File audioFile;

    // the audio recorder
    AudioRecorder audioRecorder;

    // the Audio player
    PlaybackController playbackController1;
    PlaybackController playbackController2;

    // the recording status- acceptance and the state of the recording
    boolean recording;
    /**
     * Set by stopRecording and cleared when a new recording starts; gates OK.
     */
    boolean doneRecording;
    /**
     * Set only by OK; Cancel and the close box leave it false.
     */
    boolean accepted;

    ///////////////////////////////////////////////////////////////
    //////////////////////////// Testing //////////////////////////
    ///////////////////////////////////////////////////////////////
    public static void main(String[] args) {
	try {
	    final MediaToolkit mediaToolkit = QuickTimeMediaToolkit.getToolkit();
	    mediaToolkit.toolkitStartup();
	    
	    final JFrame mainWindow = new JFrame("RecordAudio Test");
	    mainWindow.setBounds(200, 200, 400, 300);
	    mainWindow.setVisible(true);
	    
	    mainWindow.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    // shutdown the toolkit
		    System.out.println("Shutting down the toolkit...");
		    mediaToolkit.toolkitShutdown();
		    
		    // dispose of the main window
		    System.out.println("Disposing of main window...");
		    mainWindow.setVisible(false);
		    mainWindow.dispose();

		    // Start a Thread to shutdown the JVM
		    RecordAudioDialog.VMKiller t = new RecordAudioDialog.VMKiller();
		    // Started before System.exit so that, if exit has not finished within two seconds,
		    // halt ends the JVM anyway, skipping shutdown hooks.
		    t.start();
		    System.out.println("Exiting.");
		    System.exit(0);
		}
	    });
	    
	    File audioFile = RecordAudioDialog.recordAudio
		(mainWindow, "Record Audio Track", null, null);
	    
	    System.out.println("result = " + audioFile);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    static class VMKiller extends Thread {
	// called by start()
	public void run() {
	    // sleep to allow the toolkit GUI to exit
	    try { Thread.sleep(2000); }
	    catch (InterruptedException urp) { return; }
	    catch (Exception e) { }
	    
	    // kill the JVM and exit
	    System.out.println("HALTing the JVM (failed to exit gracefully!)");
	    // halt ends the JVM without running shutdown hooks or finalization.
	    Runtime.getRuntime().halt(0);
	}
    }
}
