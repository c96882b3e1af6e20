package modelobjects.mediaframework.quicktime;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import modelobjects.mediaframework.AudioRecorder;
import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.MediaException;
import modelobjects.mediaframework.MediaObject;
import modelobjects.mediaframework.MediaRenderer;
import modelobjects.mediaframework.MediaRuntimeException;
import modelobjects.mediaframework.MediaToolkit;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.QTRuntimeHandler;
import quicktime.QTSession;

/**
 * QuickTime-backed media toolkit. The constructor is private, so the only instance is the one
 * getToolkit() returns.
 */
public class QuickTimeMediaToolkit implements MediaToolkit {

  /** Returns the singleton instance. */
  public static MediaToolkit getToolkit() {
    return singletonInstance;
  }

  
  
  // ======== toolkitStartup / toolkitShutdown ========
  
  
  /**
    * Perform any special startup tasks (such as call QTSession.open()). 
    */
  public void toolkitStartup() throws MediaException, MediaRuntimeException {
    try {
      //-- initialize QuickTime
      QTSession.open();
    }
    catch (QTException qte) {
      // Checked QuickTime failures are wrapped so callers handle only the framework's exception
      // types.
      throw new MediaException(qte);
    }
    catch (RuntimeException rte) {
      throw new MediaRuntimeException(rte);
    }
  }

  
  /**
    * Close the quicktime session created in the toolkitStartup() method.
    */
  public void toolkitShutdown() throws MediaRuntimeException {
    try {
      // Pairs with toolkitStartup(). Runtime failures are rethrown wrapped, like everywhere else
      // in this class.
      QTSession.close();
    }
    catch (RuntimeException rte) {
      throw new MediaRuntimeException(rte);
    }
  }

  
  
  // ======= makeMediaRenderer =======
  
  
  /**
    * Create a MediaRenderer object to display graphical media.
    */
  public MediaRenderer makeMediaRenderer() throws MediaException, MediaRuntimeException {
    return new QuickTimeMediaRenderer();
  }
  
  
  
  // ======== makeMediaObject ========
  
  
  /** Create a media object from the media file identified by "file". */
  public MediaObject makeMediaObject(File file) throws IOException, MediaException, MediaRuntimeException {
    // -- use the absolute path of the file
    File absoluteFile = new File(file.getAbsolutePath());
    // A relative name is resolved now, against the current working directory. For example,
    // "clip.mov" run from /home/u becomes /home/u/clip.mov.
    return new QuickTimeMediaObject(absoluteFile);
  }
  
  
  /** Create a media object from the media from the specified location. */
  public MediaObject makeMediaObject(URL url) throws IOException, MediaException, MediaRuntimeException {
    return new QuickTimeMediaObject(url);
  }
  
  
  
  // ======== prepareMedia ========
  
  
  /**
    * Prepare a MediaRenderer to play a given MediaObject.
    * @param media The MediaObject (or null to cleanup the renderer).
    * @param renderer The renderer on which to prepare the media.
    */
  public void prepareMedia(MediaObject media, MediaRenderer renderer) throws MediaException, MediaRuntimeException {
    
    try {
      // Objects from another toolkit fail these casts with ClassCastException, which is rethrown
      // below as MediaRuntimeException.
      QuickTimeMediaObject qtMedia = (QuickTimeMediaObject)media;
      QuickTimeMediaRenderer qtRenderer = (QuickTimeMediaRenderer)renderer;
      
      // A null media detaches by cleaning the renderer. The renderer itself must still be
      // non-null.
      if (qtMedia == null)
        qtRenderer.cleanup();
      else {
        // -- tell the renderer what it should render
        qtRenderer.getQTCanvas().setClient(qtMedia.getQTDrawable(), true);
      }
    }
    catch (QTException qte) {
      throw new MediaException(qte);
    }
    catch (RuntimeException rte) {
      throw new MediaRuntimeException(rte);
    }
  }
  
  
  
  // ======== makeMediaController ========
  
  
  public MediaController makeMediaController(MediaObject mediaObject) throws MediaException, MediaRuntimeException {
    
    try {
      QuickTimeMediaObject qtMedia = (QuickTimeMediaObject)mediaObject;
      // A null or foreign mediaObject fails here and is reported as MediaRuntimeException.
      QuickTimeMediaController result = new QuickTimeMediaController(qtMedia.getMovieController());
      result.setMediaObject(qtMedia);
      return result;
    }
    catch (RuntimeException rte) {
      throw new MediaRuntimeException(rte);
    }
  }
  
  
  
  // ======== makeAudioRecorder ========
  
  
  public AudioRecorder makeAudioRecorder(File audioFile) throws MediaException, MediaRuntimeException {
    return new QuickTimeAudioRecorder(audioFile);
  }
  


  
  private QuickTimeMediaToolkit() {
  }
  
  
  // ======== static variables ========
  
  
  private static QuickTimeMediaToolkit singletonInstance = new QuickTimeMediaToolkit();
  
  
  // ======== inner classes ========
  
  

  static class RuntimeErrorHandler implements QTRuntimeHandler {
    /**
     * Logs the failure, then rethrows the same exception, so QuickTime runtime errors still reach
     * the caller.
     */
    public void exceptionOccurred(QTRuntimeException qtrte, Object eGenerator, String methodNameIfKnown, boolean unrecoverableFlag) {
      System.out.println("ERROR: " + eGenerator + ": " + methodNameIfKnown + ": unrecoverable=" + unrecoverableFlag);
      throw qtrte;
    }
  }

}
