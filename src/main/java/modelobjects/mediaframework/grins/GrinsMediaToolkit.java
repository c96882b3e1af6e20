/*
 * Singleton MediaToolkit built on GRiNS: it opens SMIL documents with a license string, wraps them
 * as media objects, and pairs them with canvas renderers and controllers. A typical sequence is
 * makeMediaObject, makeMediaRenderer, prepareMedia to attach the document to the renderer, then
 * makeMediaController. Startup and shutdown do nothing, and audio recording throws
 * UnsupportedOperationException.
 */
package modelobjects.mediaframework.grins;

import grins.GRiNSException;
import grins.GRiNSToolkit;
import grins.SMILDocument;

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

/**
 * Media toolkit backed by GRiNS.
 */
public class GrinsMediaToolkit implements MediaToolkit {

    /**
     * Returns the shared toolkit instance.
     */
    public static GrinsMediaToolkit getToolkit() {
        return singletonInstance;
    }

    private GrinsMediaToolkit() {
        // The license is registered with GRiNS before the toolkit instance is created.
        GRiNSToolkit.setLicense(license);
        grinsToolkit = new GRiNSToolkit();
    }

    public void toolkitStartup()
    throws MediaException, MediaRuntimeException {

    }

    public void toolkitShutdown()
    throws MediaRuntimeException {

    }


    /**
     * Factory method.
     */
    public MediaRenderer makeMediaRenderer()
    throws MediaException, MediaRuntimeException {
        return new GrinsMediaRenderer(this);
    }


    /**
     * Factory method.
     */
    public MediaObject makeMediaObject(File file)
    throws IOException, MediaException, MediaRuntimeException {
        return new GrinsMediaObject(this, file);
    }

    public MediaObject makeMediaObject(URL url)
    throws IOException, MediaException, MediaRuntimeException {
        return new GrinsMediaObject(this, url);
    }

    public void prepareMedia(MediaObject mediaObject,
                             MediaRenderer renderer)
        throws MediaException, MediaRuntimeException {
        // Both casts throw ClassCastException if objects from another toolkit are passed.
        GrinsMediaRenderer grinsRenderer = (GrinsMediaRenderer)renderer;
        GrinsMediaObject grinsMediaObject = (GrinsMediaObject)mediaObject;

        grinsRenderer.setSmilDocument(grinsMediaObject.getSmilDocument());
    }

    /**
     * Factory method.
     */
    public MediaController makeMediaController(MediaObject mediaObject)
        throws MediaException, MediaRuntimeException {
        GrinsMediaObject grinsMediaObject = (GrinsMediaObject)mediaObject;
        return grinsMediaObject.getMediaController();
    }


    /**
     * Factory method.
     */
    public AudioRecorder makeAudioRecorder(File audioFile)
        throws MediaException, MediaRuntimeException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a new canvas on every call, so each renderer gets its own component.
     */
    public GrinsCanvas getSmilCanvas() {
        return new GrinsCanvas();
    }

    public SMILDocument makeSmilDocument(String fileOrUrl)
    throws GRiNSException {
        // The argument may be a file path or a URL string, as the two GrinsMediaObject
        // constructors pass.
        return GRiNSToolkit.createDocument(fileOrUrl, license);
    }

    private GRiNSToolkit grinsToolkit;

    // GRiNS license key
    private final static String license = "YOUR_GRINS_LICENSE_KEY";

    /**
     * Static fields initialize in textual order, and license is a compile-time constant, so the
     * constructor run here already sees it.
     */
    private static GrinsMediaToolkit singletonInstance = new GrinsMediaToolkit();
}
