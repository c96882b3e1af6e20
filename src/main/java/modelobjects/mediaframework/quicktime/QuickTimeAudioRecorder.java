package modelobjects.mediaframework.quicktime;

import java.io.File;
import java.io.IOException;

import modelobjects.mediaframework.AudioRecorder;
import modelobjects.mediaframework.MediaException;
import modelobjects.mediaframework.MediaRuntimeException;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/**
 * Records audio into a QuickTime file. A background thread idles the sequence grabber until
 * stopRecording is called.
 */
public class QuickTimeAudioRecorder implements AudioRecorder, Runnable
{
    private QTFile audioFile;
    private SGSoundChannel soundChannel;
    private SequenceGrabber seqGrabber;
    /**
     * recording is true from a successful startRecording until stopRecording. doneRecording is
     * true after a stop, so the next start must clear the previous file first.
     */
    private boolean recording;
    private boolean doneRecording;
    private Thread recordingThread;

    public QuickTimeAudioRecorder(File audioFile)
        throws MediaException, MediaRuntimeException
    {
        setAudioFile(audioFile);
    }

    public File getAudioFile() throws MediaRuntimeException
    {
        return audioFile;
    }

    public void setAudioFile(File audioFile)
        throws MediaException, MediaRuntimeException
    {
        this.audioFile = new QTFile(audioFile);
    }

    public synchronized void startRecording()
        throws MediaException, MediaRuntimeException
    {
        // Starting while already recording does nothing.
        if (recording) return;
        // On a restart the old recording is deleted. If deletion fails, a new temp file in the
        // same directory is used, so getAudioFile may return a different file afterwards.
        if (doneRecording) {
            try {
                if (audioFile.exists()) {
                    if (!audioFile.delete()) {
                        // if we can't delete the file, then register
                        // this file to be deleted on exit, and then
                        // create another file (under the same parent)
                        // for the next recording...
                        audioFile.deleteOnExit();
                        File directory = audioFile.getParentFile();
                        File newFile = File.createTempFile("_rcrd_", ".mov",
                                                           directory);
                        setAudioFile(newFile);
                    }
                    else {
                        setAudioFile(audioFile);
                    }
                }
                else {
                    setAudioFile(audioFile);
                }
            }
            catch (IOException ioe) {
                throw new MediaException(ioe);
            }
        }
        try {
            seqGrabber = new SequenceGrabber();
            // Create a sound channel to grab the audio input..
            soundChannel = new SGSoundChannel(seqGrabber);
            // tell the sound channel to record audio only..
            soundChannel.setUsage(1);
            
            // Associate the sequence grabber with the audio file...
            seqGrabber.setDataOutput(audioFile, 1);

            // The grabber must be prepared before startRecord.
            seqGrabber.prepare(true, true);
            seqGrabber.startRecord();

            // set flags

            recording = true;
            doneRecording = false;

            // start recording thread
            recordingThread = new Thread(this, "AudioRecorderThread");
            recordingThread.start();
        }
        catch (QTException e) {
            throw new MediaException(e);
        }
        catch (RuntimeException e2) {
            throw new MediaRuntimeException(e2);
        }
    }

    public synchronized void stopRecording()
        throws MediaRuntimeException
    {
        // Stopping when not recording does nothing.
        if (!recording) return;
        try {
            // update flags
            
            recording = false;
            recordingThread.interrupt();
            // The idle thread ends before the grabber it uses is stopped and released.
            recordingThread.join();

            // The grabber is stopped before its channel is disposed and it is released.
            seqGrabber.stop();
            
            doneRecording = true;

            // Dispose of resources associated with these objects
            // to minimize memory use...

            seqGrabber.disposeChannel(soundChannel);
            soundChannel = null;
            seqGrabber.release();
            seqGrabber = null;
        }
        catch (QTException e2) {
            throw new MediaRuntimeException(e2);
        }
        catch (RuntimeException e3) {
            throw new MediaRuntimeException(e3);
        }
        catch (InterruptedException e4) {
            throw new MediaRuntimeException(e4);
        }
    }

    /**
     * Calls idle() every 100 ms while recording. reclaimMemory runs once the loop ends or an
     * exception is caught.
     */
    public void run()
    {
        final int waitTime = 100; // milliseconds
        try {
            while (recording) {
                seqGrabber.idle();
                Thread.sleep(waitTime);
            }
        }
        catch (InterruptedException interupt) {
            // ignore -- stopRecording interrupted this thread
        }
        catch (Exception e) {
            System.err.println(new StringBuffer().append("Unexpected exception in QuickTimeAudioRecorder:").append(e).toString());
            e.printStackTrace();
        }
        QTUtils.reclaimMemory();
    }
}
