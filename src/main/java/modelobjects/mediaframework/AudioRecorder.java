package modelobjects.mediaframework;

import java.io.File;

/**
 * Records audio into a file, between startRecording and stopRecording.
 */
public interface AudioRecorder
{
    File getAudioFile();

    void setAudioFile(File audioFile) throws MediaException;

    void startRecording() throws MediaException;

    void stopRecording();
}
