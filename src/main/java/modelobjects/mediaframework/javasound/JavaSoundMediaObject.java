/*
 * Opens an audio stream from a file or URL through JavaSound, converting μ-law and A-law input to
 * signed PCM. It gives package-level access to the stream, its format, a matching output line and
 * the duration. Both constructors set the URL and then call initialize, whose stream and format
 * feed getDataLine and getMillisecondsDuration.
 */
package modelobjects.mediaframework.javasound;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import modelobjects.mediaframework.MediaException;
import modelobjects.mediaframework.MediaObject;
import modelobjects.mediaframework.MediaRuntimeException;

public class JavaSoundMediaObject implements MediaObject {

    public URL getMediaURL() {
        return mediaURL;
    }

    /**
     * Only the stream is closed; an IOException is printed rather than thrown.
     */
    public void close() {
	try {
	    if (audioInputStream != null) {
		audioInputStream.close();
	    }
	} catch (IOException e) {
	    System.out.println("Error closing MediaObject: " + e);
	}
    }

    public JavaSoundMediaObject(File mediaFile)
    throws IOException, MediaException, MediaRuntimeException {
	mediaURL = mediaFile.toURL();
	initialize();
    }

    public JavaSoundMediaObject(URL mediaURL)
    throws IOException, MediaException, MediaRuntimeException {
	this.mediaURL = mediaURL;
	initialize();
    }

    AudioInputStream getAudioInputStream() {
	return audioInputStream;
    }

    AudioFormat getAudioFormat() {
	return audioFormat;
    }

    /**
     * Asks AudioSystem for a Clip when tryClip is true, otherwise for a SourceDataLine, matching
     * the possibly converted format; it prints why and returns null when the line type is
     * unsupported or cannot be obtained, so callers can fall back.
     */
    DataLine getDataLine(boolean tryClip) {
        Class lineClass;
        if (tryClip) {
            lineClass = Clip.class;
        } else {
            lineClass = SourceDataLine.class;
        }

        DataLine.Info lineDesc =
            new DataLine.Info(lineClass, audioFormat);

        if (!AudioSystem.isLineSupported(lineDesc)) {
            System.out.println("Line not supported for " + lineClass +
                               " with " + audioFormat);
            return null;
        }


        try {
            return (DataLine) AudioSystem.getLine(lineDesc);
        } catch (Exception noClipLine) {
            System.out.println("Unable to get a Clip for " +
                               mediaURL + "\n" +
                               noClipLine.getMessage());
            return null;
        }
    }

    /**
     * Divides frames by frames per second and rounds to the nearest millisecond; e.g. 7 frames at
     * 2000 frames/s is 0.0035 s, and 3.5 + 0.5 = 4.0 gives 4 ms. An unknown frame length, reported
     * by JavaSound as -1, gives a negative result.
     */
    long getMillisecondsDuration() {
	// assumes a constant frame rate
	double durationInSeconds =
	    audioInputStream.getFrameLength()
	    /
	    audioFormat.getFrameRate();
	return 
	    (long) (durationInSeconds * 1000.0 + 0.5);
    }


    void initialize()
    throws IOException, MediaException, MediaRuntimeException {
	    try {
		audioInputStream = AudioSystem.getAudioInputStream(mediaURL);
		audioFormat = audioInputStream.getFormat();

		if (audioFormat.getEncoding() ==
		    AudioFormat.Encoding.ULAW
		    ||
		    audioFormat.getEncoding() ==
		    AudioFormat.Encoding.ALAW) {
		    // convert U-law/A-law audio to signed big-endian PCM
		    audioFormat =
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
					audioFormat.getSampleRate(),
					audioFormat.getSampleSizeInBits() * 2,
					audioFormat.getChannels(),
					audioFormat.getFrameSize() * 2,
					audioFormat.getFrameRate(),
					true);
		    // Sample and frame sizes are doubled from the compressed form, e.g. 8-bit mono frames
		    // of 1 byte become 16-bit frames of 2 bytes, and the stream is wrapped in a converting
		    // stream of that format.
		    audioInputStream =
			AudioSystem.getAudioInputStream(audioFormat,
							audioInputStream);
		}
	    } catch (UnsupportedAudioFileException unsupported) {
		// Unreadable formats become checked MediaExceptions, while an IOException passes through
		// unchanged.
		throw new MediaException(unsupported);
	    } catch (RuntimeException rte) {
		throw new MediaRuntimeException(rte);
	    }
    }

    private URL mediaURL;

    private AudioInputStream audioInputStream;
    private AudioFormat audioFormat;
}
