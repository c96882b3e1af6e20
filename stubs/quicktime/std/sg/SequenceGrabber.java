// Stand-in for QuickTime for Java's SequenceGrabber (outside code that no registry serves). It
// records its sound channel's audio from the machine's sound input through javax.sound, on a
// thread of its own from startRecord() to stop(), and then writes what it took to the output file
// as a WAV file as long as the recording: a sound device gives its first samples only after a
// start-up delay, which the file fills with silence.
package quicktime.std.sg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import quicktime.QTException;
import quicktime.io.QTFile;

public class SequenceGrabber {
    private static final AudioFormat FORMAT = new AudioFormat(22050f, 16, 1, true, false);

    private SGSoundChannel soundChannel;
    private File output;
    private TargetDataLine line;
    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private Thread capture;
    private long startNanos;

    public SequenceGrabber() throws QTException {
    }

    void addChannel(SGSoundChannel channel) {
        soundChannel = channel;
    }

    public void setDataOutput(QTFile file, int flags) throws QTException {
        output = file;
    }

    public synchronized void prepare(boolean prepareForPreview, boolean prepareForRecord)
        throws QTException
    {
        if (soundChannel == null || output == null) {
            throw new QTException("no sound channel or no output file");
        }
        try {
            line = AudioSystem.getTargetDataLine(FORMAT);
            line.open(FORMAT);
        }
        catch (LineUnavailableException | IllegalArgumentException e) {
            throw new QTException("no sound input: " + e);
        }
    }

    public synchronized void startRecord() throws QTException {
        if (line == null) {
            throw new QTException("not prepared");
        }
        recorded.reset();
        startNanos = System.nanoTime();
        line.flush();
        line.start();
        final TargetDataLine source = line;
        capture = new Thread("SequenceGrabber") {
            public void run() {
                byte[] buffer = new byte[FORMAT.getFrameSize() * 1024];
                int n;
                while ((n = source.read(buffer, 0, buffer.length)) > 0) {
                    recorded.write(buffer, 0, n);
                }
            }
        };
        capture.start();
    }

    /** The capture thread does the work, so there is nothing to do here. */
    public void idle() throws QTException {
    }

    public synchronized void stop() throws QTException {
        if (line == null) return;
        long frames = Math.round((System.nanoTime() - startNanos) / 1e9 * FORMAT.getFrameRate());
        line.stop();
        try {
            capture.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] rest = new byte[line.available()];
        recorded.write(rest, 0, line.read(rest, 0, rest.length));
        line.close();
        line = null;
        byte[] taken = recorded.toByteArray();
        byte[] data = new byte[(int)frames * FORMAT.getFrameSize()];
        int n = Math.min(taken.length, data.length);
        System.arraycopy(taken, taken.length - n, data, data.length - n, n);
        AudioInputStream audio = new AudioInputStream(new ByteArrayInputStream(data), FORMAT,
                                                      data.length / FORMAT.getFrameSize());
        try {
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, output);
        }
        catch (IOException e) {
            throw new QTException("cannot write " + output + ": " + e);
        }
    }

    public void disposeChannel(SGSoundChannel channel) throws QTException {
        if (soundChannel == channel) {
            soundChannel = null;
        }
    }

    public synchronized void release() throws QTException {
        if (line != null) {
            line.close();
            line = null;
        }
    }
}
