package modelobjects.mediaframework;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Media files that tests write.
 */
public class TestMedia
{
    /** A silent 16-bit mono WAV file of the given length, at 8000 frames a second. */
    public static File writeWav(File file, double seconds) throws IOException {
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        int frames = (int)Math.round(seconds * 8000);
        AudioInputStream in = new AudioInputStream(
            new ByteArrayInputStream(new byte[frames * 2]), format, frames);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
        return file;
    }
}
