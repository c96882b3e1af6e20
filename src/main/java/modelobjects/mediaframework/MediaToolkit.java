package modelobjects.mediaframework;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Factory for the objects of one media back end: renderers, media objects, controllers and
 * audio recorders.
 */
public interface MediaToolkit
{
    void toolkitStartup() throws MediaException;

    void toolkitShutdown();

    MediaRenderer makeMediaRenderer() throws MediaException;

    MediaObject makeMediaObject(File file) throws IOException, MediaException;

    MediaObject makeMediaObject(URL url) throws IOException, MediaException;

    /**
     * Prepares renderer to show media.
     */
    void prepareMedia(MediaObject media, MediaRenderer renderer) throws MediaException;

    MediaController makeMediaController(MediaObject mediaObject) throws MediaException;

    AudioRecorder makeAudioRecorder(File audioFile) throws MediaException;
}
