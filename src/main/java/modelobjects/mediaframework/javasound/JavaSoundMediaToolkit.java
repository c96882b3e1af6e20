/*
 * Singleton MediaToolkit that creates JavaSound media objects and label renderers. Its main method
 * is a command-line player: it opens the file named by the first argument and tries a Clip line,
 * falling back to a SourceDataLine. It plays the audio on whichever line it obtained, then closes
 * the line and exits.
 */
package modelobjects.mediaframework.javasound;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import modelobjects.mediaframework.AudioRecorder;
import modelobjects.mediaframework.MediaController;
import modelobjects.mediaframework.MediaException;
import modelobjects.mediaframework.MediaObject;
import modelobjects.mediaframework.MediaRenderer;
import modelobjects.mediaframework.MediaRuntimeException;
import modelobjects.mediaframework.MediaToolkit;

public class JavaSoundMediaToolkit implements MediaToolkit {

    public static MediaToolkit getToolkit() {
        return singletonInstance;
    }

    public void toolkitStartup()
	 throws MediaException, MediaRuntimeException {}
    public void toolkitShutdown()
	 throws MediaRuntimeException {}
    public MediaRenderer makeMediaRenderer()
    	 throws MediaException, MediaRuntimeException {
	return new JavaSoundMediaRenderer();
    }

    public MediaObject makeMediaObject(File file)
        throws IOException, MediaException, MediaRuntimeException {
	file = new File(file.getAbsolutePath());
        return new JavaSoundMediaObject(file);
    }

    public MediaObject makeMediaObject(URL url)
        throws IOException, MediaException, MediaRuntimeException {
	return new JavaSoundMediaObject(url);
    }

    public void prepareMedia(MediaObject mediaObj,
			     MediaRenderer renderer)
	 throws MediaException, MediaRuntimeException {
	// A failed cast is a RuntimeException and is rewrapped as MediaRuntimeException; other
	// exceptions become MediaException.
	try {
	    JavaSoundMediaObject jsMediaObj = (JavaSoundMediaObject) mediaObj;
	    JavaSoundMediaRenderer jsRenderer = (JavaSoundMediaRenderer) renderer;
	    // TODO: initialize the java.sound.Clip from the mediaObj

	} catch (RuntimeException rte) {
	    throw new MediaRuntimeException(rte);
	} catch (Exception e) {
	    throw new MediaException(e);
	}
    }

    public MediaController makeMediaController(MediaObject mediaObject)
	 throws MediaException, MediaRuntimeException {
	try {
	    JavaSoundMediaObject jsMediaObj = (JavaSoundMediaObject) mediaObject;
	    // TODO: return real controller

	} catch (RuntimeException rte) {
	    throw new MediaRuntimeException(rte);
	}
	return null;
    }

    public AudioRecorder makeAudioRecorder(File audioFile)
	throws MediaException, MediaRuntimeException {
	return null;
    }

    private JavaSoundMediaToolkit() {}

    public static void main(String[] args) {
	DataLine line = null;

	try {
	    String filename = args[0];

	    System.out.println("making MediaObject for " + filename);

	    MediaToolkit toolkit = getToolkit();
	    JavaSoundMediaObject mediaObject =
		(JavaSoundMediaObject)
		toolkit.
		makeMediaObject(new File(filename));

	    System.out.println("made MediaObject " + mediaObject.getMediaURL());

	    AudioInputStream audioStream = mediaObject.getAudioInputStream();
	    AudioFormat audioFormat = mediaObject.getAudioFormat();
	    // If both calls return null, neither playback branch below runs and the method goes
	    // straight to the finally block and exit.
	    line = mediaObject.getDataLine(true); // try clip first
	    if (line == null) {
		line = mediaObject.getDataLine(false);
	    }

	    System.out.println("dataLine = " + line);

	    if (line instanceof Clip) {
		Clip playbackClip = (Clip) line;
		long duration = mediaObject.getMillisecondsDuration();

		// start returns without waiting, so the thread sleeps for the computed duration plus 500
		// ms to let the clip finish before the finally block closes it.
		playbackClip.open(audioStream);
		playbackClip.start();
		try {
		    Thread.sleep(duration + 500);
		} catch (InterruptedException ahem) {}
	    } else if (line instanceof SourceDataLine) {
		SourceDataLine sourceDataLine =
		    (SourceDataLine) line;
		// The line buffer holds 16 KB, and the read buffer below is four times that, 64 KB.
		int bufferSize = 1024 * 16;

		sourceDataLine.open(audioFormat, bufferSize);
		sourceDataLine.start();
		byte[] inputBuffer = new byte[bufferSize * 4];
		int bytesRead = 0;

		// read returns -1 at the end of the stream, which ends the copy loop.
		while ((bytesRead =
			audioStream.read(inputBuffer))
		       != -1) {
		    // write() may accept fewer bytes than offered, so keep
		    // writing until the whole chunk just read is consumed
		    int bytesWritten = 0;
		    while (bytesWritten < bytesRead) {
			bytesWritten +=
			    sourceDataLine.
			    write(inputBuffer, bytesWritten,
				  bytesRead - bytesWritten);
		    }
		}

		// drain blocks until the queued audio has played, so the following stop does not cut off
		// the end.
		sourceDataLine.drain();
		sourceDataLine.stop();
	    }
	} catch (LineUnavailableException e) {
	    System.out.println("Couldn't get line: " + e);
	} catch (Exception e) {
	    System.out.println("we lost: " + e);
	    e.printStackTrace(System.out);
	} finally {
	    // Runs whether or not playback succeeded, including when args is empty and the resulting
	    // ArrayIndexOutOfBoundsException was caught above.
	    if (line != null) {
		System.out.println("closing the data line");
		line.stop();
		line.close();
	    }
	}
        System.exit(0);
    }


    /**
     * Created eagerly when the class loads; the private constructor stops other code from making
     * more instances.
     */
    private static JavaSoundMediaToolkit singletonInstance =
	new JavaSoundMediaToolkit();
}
