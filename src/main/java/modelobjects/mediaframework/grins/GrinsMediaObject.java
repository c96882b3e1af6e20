/*
 * Wraps one SMIL document, opened through the GRiNS toolkit from a file or a URL, and hands out
 * renderers and controllers bound to that document. GRiNS failures while opening are rethrown as
 * MediaRuntimeException.
 */
package modelobjects.mediaframework.grins;

import grins.GRiNSException;
import grins.SMILController;
import grins.SMILDocument;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import modelobjects.mediaframework.MediaException;
import modelobjects.mediaframework.MediaObject;
import modelobjects.mediaframework.MediaRuntimeException;

public class GrinsMediaObject implements MediaObject {

    public GrinsMediaObject(GrinsMediaToolkit toolkit, File file)
    throws IOException, MediaException, MediaRuntimeException {
        this.toolkit = toolkit;

        try {
            // The document is opened from the absolute path, while getMediaURL reports the file as
            // a URL.
            smilDoc = toolkit.makeSmilDocument(file.getAbsolutePath());
            mediaURL = file.toURL();
        } catch (GRiNSException e) {
            throw new MediaRuntimeException(e);
        }
    }

    public GrinsMediaObject(GrinsMediaToolkit toolkit, URL url)
    throws IOException, MediaException, MediaRuntimeException {
        this.toolkit = toolkit;

        try {
            smilDoc = toolkit.makeSmilDocument(url.toExternalForm());
            mediaURL = url;
        } catch (GRiNSException e) {
            throw new MediaRuntimeException(e);
        }
    }

    public URL getMediaURL() {
        return mediaURL;
    }

    public void close() {
        smilDoc.close();
    }


    /**
     * Each call builds a new renderer on the same document, so a renderer's cleanup closes the
     * document for this object too.
     */
    public GrinsMediaRenderer getMediaRenderer() {
        return new GrinsMediaRenderer(toolkit, smilDoc);
    }

    public SMILDocument getSmilDocument() {
        return smilDoc;
    }

    /**
     * Each call creates a fresh controller; attaching this object closes nothing, since a new
     * controller starts with no media object.
     */
    public GrinsMediaController getMediaController() {
        SMILController smilController = smilDoc.getController();
        GrinsMediaController result =
            new GrinsMediaController(smilDoc, smilController);
        result.setMediaObject(this);
        return result;
    }

    private GrinsMediaToolkit toolkit;
    private SMILDocument smilDoc;
    private URL mediaURL;

}
