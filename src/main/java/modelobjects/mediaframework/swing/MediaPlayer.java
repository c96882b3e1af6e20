package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.RootPaneContainer;
import javax.swing.filechooser.FileFilter;

import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.MediaException;
import modelobjects.mediaframework.MediaObject;
import modelobjects.mediaframework.MediaRenderer;
import modelobjects.mediaframework.MediaToolkit;
import modelobjects.mediaframework.grins.GrinsMediaToolkit;
import modelobjects.mediaframework.quicktime.QuickTimeMediaToolkit;

/*
  Plays audio and video files through a GRiNS or QuickTime media toolkit,
  either in its own frame or in a dialog owned by a parent frame.
*/



public class MediaPlayer {

  /**
   * Read by the constructor to pick the active toolkit, so it must be set before any MediaPlayer
   * is built; main sets it from the command line.
   */
  static boolean useGrins = false;
  
  /**
   * Set only by main. It gives the window a File menu and playback toolbar, and makes closing the
   * window end the JVM.
   */
  static boolean standalone = false;

  public static void main(String[] args) {
    // Only "-grins" as the first argument selects GRiNS; anything else, or no argument, selects
    // QuickTime.
    useGrins = (args.length > 0 && args[0].equals("-grins"));
    standalone = true;
    MediaPlayer player = new MediaPlayer(null, true);
    player.showWindow();
  }

  /**
   * Create a frame for control of the SMIL controller object to be used
   * for playback. This frame could be a frame within another window
   * (a la GRiNS) or a top-level window. The method of construction
   * is determined by whether a parent frame is provided.
   */
  public MediaPlayer(JFrame parentFrame) {
    this(parentFrame, false);
  }
  
  /*
   * Create the MediaPlayer, indicating whether it should be enclosed in
   * a frame (if parentFrame is null, it always is) and the parent
   * frame.
   */
  public MediaPlayer(JFrame parentFrame, boolean showInFrame) {
    this.parentFrame = parentFrame;
    // A null parent always forces a frame. So a dialog is only built when a parent exists, which
    // the dialog's key handler relies on.
    this.showInFrame = showInFrame || (parentFrame == null);
    propertyChangeSupport = new PropertyChangeSupport(this);
    currentDirectory = new File(System.getProperty("user.dir"));
    // A toolkit that fails to load is only reported, and its field stays null, as does the
    // player's toolkit if it is that one. Each is tried separately so one failure does not block
    // the other.
    try {
      grinsToolkit = GrinsMediaToolkit.getToolkit();
    } catch (Throwable x) {
      System.out.println("Unable to initialize GRiNS interface: " + x);
    }
    try {
      quicktimeToolkit = QuickTimeMediaToolkit.getToolkit();
    } catch (Throwable x) {
      System.out.println("Unable to initialize QuickTime interface: " + x);
    }
    if (useGrins) {
      mediaToolkit = grinsToolkit;
    } else {
      mediaToolkit = quicktimeToolkit;
    }
    try {
      if (mediaToolkit != null) {
        mediaToolkit.toolkitStartup();
      }
    } catch (MediaException urp) {
      System.out.println("problem creating MediaPlayer:");
      urp.printStackTrace();
    }
  }


  /**
   * Adds a bean property change listener to the given registry.
   * Listeners will be called when the identity of the MediaPlayer's
   * MediaController changes.
   */
  public void addMediaControllerChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(MEDIA_CONTROLLER, listener);
  }


  /**
   * Removes a bean property change listener from the given registry.
   */
  public void removeMediaControllerChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(MEDIA_CONTROLLER, listener);
  }


  /**
   * Adds a bean property change listener to the given registry.
   * Listeners will be called when the identity of the MediaPlayer's
   * MediaObject changes.
   */
  public void addMediaObjectChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(MEDIA_OBJECT, listener);
  }


  /**
   * Removes a bean property change listener from the given registry.
   */
  public void removeMediaObjectChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(MEDIA_OBJECT, listener);
  }

  
  /**
   * Returns the media controller associated with this media player.
   * This is a read-only bean property.
   */
  public MediaController getMediaController() {
    return mediaController;
  }
  
  
  /**
   * Returns the media object associated with this media player.
   * This is a read-only bean property.
   */
  public MediaObject getMediaObject() {
    return mediaObject;
  }
  
  
  /**
   * Fire off MediaController property change event.
   */
  void fireMediaControllerChanged(MediaController oVal, MediaController nVal) {
    // Skips building the event when nobody listens to this property name.
    if (propertyChangeSupport.hasListeners(MEDIA_CONTROLLER)) {
      propertyChangeSupport.firePropertyChange(MEDIA_CONTROLLER, oVal, nVal);
    }
  }
  

  /**
   * Fire off MediaObject property change event.
   */
  void fireMediaObjectChanged(MediaObject oVal, MediaObject nVal) {
    if (propertyChangeSupport.hasListeners(MEDIA_OBJECT)) {
      propertyChangeSupport.firePropertyChange(MEDIA_OBJECT, oVal, nVal);
    }
  }
  

  /**
   * The window and renderer are built only once. Later calls just show it again. Closing the
   * window nulls mainWindow, so the next call rebuilds it.
   */
  public Window showWindow() {
    if (mainWindow == null) {
      try {
        mediaToolkit.toolkitStartup();
        mediaRenderer = mediaToolkit.makeMediaRenderer();
        mainWindow = makeApplicationWindow(parentFrame);
        rendererComponent = mediaRenderer.getComponent();
        rendererComponent.setEnabled(false);
        mainWindow.getContentPane().add(rendererComponent, BorderLayout.CENTER);
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
    }
    if (mainWindow != null) {
      Window w = (Window)mainWindow;
      w.setVisible(true);
    }
    // Hands focus back to the parent so its keyboard handling stays active after the player
    // appears.
    if (parentFrame != null) {
      parentFrame.requestFocus();
    }
    return (Window)mainWindow;
  }


  /**
   * Create and play an SMIL presentation. The string parameter movieFileName is
   * used as the identifier for both the displayed movie and the one used for playback.
   */
  public void playMovie(String movieFilename) {
    MediaToolkit toolkit = pickToolkitFromFilename(movieFilename);
    playMovie(movieFilename, movieFilename, toolkit);
  }


  /**
   * Create and play an SMIL presentation. The string parameter movieFileName is
   * used as the identifier for both the displayed movie and the one used for playback.
   * The media toolkit parameter is used to provide the client with a way to over-ride
   * the built-in toolkit selection mechanism used in playMovie(String).
   */
  public void playMovie(String movieFilename, MediaToolkit mediaToolkit) {
    playMovie(movieFilename, movieFilename, mediaToolkit);
  }


  /**
   * Create and play an SMIL presentation.
   *
   * @param movieFilename		Filename of the audio or video presentation to play.
   * @param titleString				Identifier to use in the title bar; if null, the title is left unchanged.
   * @param mediaToolkit			Toolkit to use to play the movie; if null, nothing is done.
   */
  public void playMovie(String movieFilename, String titleString, MediaToolkit mediaToolkit) {
    MediaObject oldMediaObject = mediaObject;
    MediaController oldMediaController = mediaController;
    // Must be computed before this.mediaToolkit is replaced below. The renderer is kept only when
    // the toolkit stays the same.
    boolean reuseRenderer =  mediaRenderer != null && this.mediaToolkit == mediaToolkit;

    if (mediaToolkit == null) {
      return;
    }
    this.mediaToolkit = mediaToolkit;
    try {
      // The old object is closed, the renderer cleaned up and the controller stopped before the
      // new file is opened.
      if (mediaObject != null) {
        mediaObject.close();
        mediaObject = null;  // just for safety's sake
      }
      if (mediaRenderer != null) {
        mediaRenderer.cleanup();
      }
      if (mediaController != null) {
        mediaController.stopPlayback();
        if (mediaController.getMediaObject() != null) {
          mediaController.getMediaObject().close();
        }
      }
      if (movieFilename != null) {
        File mediaFile = new File(movieFilename);
        // A missing file goes to the catch below, which clears the object and controller and
        // reports it.
        if (!mediaFile.exists()) {
          throw new FileNotFoundException(movieFilename);
        }
        // The renderer component belongs to the old toolkit, so it is removed from the window when
        // the toolkit changes.
        if (!reuseRenderer && mainWindow != null && rendererComponent != null) {
          mainWindow.getContentPane().remove(rendererComponent);
          rendererComponent = null;
          mediaRenderer = null;
        }
        mediaObject = mediaToolkit.makeMediaObject(mediaFile);
        if (mediaRenderer == null || !reuseRenderer) {
          mediaRenderer = mediaToolkit.makeMediaRenderer();
          rendererComponent = mediaRenderer.getComponent();
          rendererComponent.setEnabled(false);
          if (mainWindow != null) {
            mainWindow.getContentPane().add(rendererComponent, BorderLayout.CENTER);
          }
        }
        if (titleString != null && mainWindow != null) {
          if (mainWindow instanceof Frame) {
            ((Frame)mainWindow).setTitle("MAGpie Media Player - " + titleString);
          } else if (mainWindow instanceof Dialog) {
            ((Dialog)mainWindow).setTitle("MAGpie Media Player - " + titleString);
          }
        }
        // The media must be prepared with the renderer before a controller is made for it.
        mediaToolkit.prepareMedia(mediaObject, mediaRenderer);
        mediaController = mediaToolkit.makeMediaController(mediaObject);
        if (controllerToolbar != null) {
          controllerToolbar.setMediaController(mediaController);
        }
      } else {
        // With a null filename the old presentation is only closed, and no new one is loaded.
        mediaController = null;
      }
    } catch (Exception e) {
      // On any failure the player is left with no object and no controller; an object already
      // opened is closed.
      String fullPath = (movieFilename == null)? "<<no movie>>" : (new File(movieFilename).getAbsolutePath());
      System.out.println("playMovie: Could not play " + movieFilename + "\n" +
                         "  => " + fullPath + ": " + e);
      if (mediaObject != null) {
        mediaObject.close();
      }
      mediaObject = null;
      mediaController = null;
		}
    // Fired on every path, including failure, so listeners always see the final state against the
    // values held on entry.
    fireMediaObjectChanged(oldMediaObject, mediaObject);
    fireMediaControllerChanged(oldMediaController, mediaController);
  }
  
  
  /**
   * Close and discard the current presentation.
   */
  public void closeMovie() {
    MediaObject oldMediaObject = mediaObject;
    MediaController oldMediaController = mediaController;
    // Nothing is cleared or fired when no media object is held, even if a controller remains.
    if (mediaObject != null) {
      // As in playMovie, the controller is stopped before its media is closed.
      if (mediaController != null) {
        mediaController.stopPlayback();
      }
      if (controllerToolbar != null) {
        controllerToolbar.setMediaController(null);
      }
      mediaObject.close();
      mediaObject = null;
      mediaController = null;
      fireMediaObjectChanged(oldMediaObject, null);
      fireMediaControllerChanged(oldMediaController, null);
    }
  }
  

  private RootPaneContainer makeApplicationWindow(JFrame parentFrame) {
    String title = "MAGpie Media Player";
    RootPaneContainer result;
    if (showInFrame) {
      result = new JFrame(title) {
        // Keys typed in the player go to the parent window; Tab also moves focus there. With no
        // parent, key events are dropped.
        protected void processKeyEvent(KeyEvent e) {
          if (parentFrame != null) {
            if (e.getKeyCode() == KeyEvent.VK_TAB) {
              parentFrame.requestFocus();
            }
            parentFrame.dispatchEvent(e);
          }
        }
      };
    } else {
      result = new JDialog(parentFrame, title, false) {
        protected void processKeyEvent(KeyEvent e) {
          // parentFrame is always non-null here, because a dialog is only built when a parent was
          // given.
          if (e.getKeyCode() == KeyEvent.VK_TAB) {
            parentFrame.requestFocus();
          }
          parentFrame.dispatchEvent(e);
        }
      };
    }
    final Window window = (Window)result;
    result.getContentPane().setLayout(new BorderLayout());
    window.setBackground(Color.lightGray);
    if (standalone) {
      window.setBounds(200, 200, 600, 350);
    } else {
      window.setBounds(40, 10, 400, 350);
    }
    // Standalone windows are always frames: main passes a null parent, which forces showInFrame.
    if (standalone) {
      final JFrame frame = (JFrame)window;
      JMenuBar menuBar = new JMenuBar();
      JMenuItem fileOpenMenu = new JMenuItem("Open...");
      fileOpenMenu.setMnemonic('o');
      menuBar.add(fileOpenMenu);
      frame.setJMenuBar(menuBar);
      fileOpenMenu.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          String movieFilename = promptForMovieFilename(frame);
          if (movieFilename != null) {
            playMovie(movieFilename);
            if (window != null) {
              // Resized to fit the renderer, which may have been replaced for the new file.
              window.setSize(window.getPreferredSize());
              window.validate();
            }
          }
        }
      });
      controllerToolbar = new PlaybackController(window);
      result.getContentPane().add(controllerToolbar, BorderLayout.NORTH);
    }
    // Listeners are told the object and controller are gone, but the fields keep their values.
    // Only mainWindow is cleared.
    window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
        if (mediaController != null) {
          fireMediaControllerChanged(mediaController, null);
        }
        if (mediaObject != null) {
          fireMediaObjectChanged(mediaObject, null);
        }
        if (mediaRenderer != null) {
          mediaRenderer.cleanup();
        }
        mediaToolkit.toolkitShutdown();
        mainWindow = null;
        try {
          window.setVisible(false);
          window.dispose();
        } catch (IllegalStateException e) {
          // If dispose fails in standalone mode, windowClosed may not follow, so the JVM exits
          // here.
          if (standalone) {
            System.exit(0);
          }
        }
			}
			public void windowClosed(WindowEvent event) {
        if (standalone) {
          System.exit(0);
        }
      }
    });
    return result;
  }


  /**
   * This convenience method brings up a file open chooser to allow the user
   * to choose a playable audio or video file.
   *
   * @param parentWindow		Parent frame for the chooser, to allow it to be
   *												properly modal.
   * @return							Filename of the supplied movie.
   */
  public String promptForMovieFilename(JFrame parentWindow) {
    JFileChooser chooser = new JFileChooser();
    chooser.setCurrentDirectory(currentDirectory);
		FileFilter fileFilter = new FileFilter() {
      public boolean accept(File f) {
        // Directories are accepted so the user can navigate. Suffix matching is case-sensitive, so
        // ".MOV" is hidden.
        return (f.isDirectory()) ||
                (f.getName().endsWith(".smil")) ||
                (f.getName().endsWith(".smi")) ||
                (f.getName().endsWith(".mov")) ||
                (f.getName().endsWith(".avi")) ||
                (f.getName().endsWith(".rm")) ||
                (f.getName().endsWith(".au")) ||
                (f.getName().endsWith(".aiff")) ||
                (f.getName().endsWith(".wav"));
      }
      public String getDescription() {
        return "SMIL and multimedia files";
      }
    };
    chooser.setFileFilter(fileFilter);
    int returnVal = chooser.showOpenDialog(parentWindow);
    // Remembers the chosen file's folder for the next prompt. Returns null if the user cancels.
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      currentDirectory =
          new File(chooser.getSelectedFile().getParent());
      return chooser.getSelectedFile().getAbsolutePath();
    }
    return null;
  }

  void setCaptionator(Captionator captionator) {
    this.captionator = captionator;
  }

  /**
   * The filename is not examined. A captionator's base toolkit takes precedence; otherwise the
   * current toolkit is reused.
   */
  public MediaToolkit pickToolkitFromFilename(String movieFilename) {
    if (captionator != null) {
      return captionator.getBaseMediaToolkit();
    } else {
      return mediaToolkit;
    }
  }


  /**
   * Property names used for both registration and firing; they must match the listener methods
   * above.
   */
  static String MEDIA_CONTROLLER = "mediaController";
  static String MEDIA_OBJECT = "mediaObject";

	MediaToolkit grinsToolkit;
	MediaToolkit quicktimeToolkit;

  Captionator captionator;

  Component rendererComponent;
  MediaToolkit mediaToolkit;
  MediaRenderer mediaRenderer;
  MediaObject mediaObject;
  MediaController mediaController;

	RootPaneContainer mainWindow;
  boolean showInFrame;
  JFrame parentFrame;
  
  PlaybackController controllerToolbar;
  
  /** Last location of user file selection */
  File currentDirectory;
  
  /** Property Change Support object */
  PropertyChangeSupport propertyChangeSupport;

}
