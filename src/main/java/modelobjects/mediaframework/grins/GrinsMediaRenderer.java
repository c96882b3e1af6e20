/*
 * Shows the first viewport of a SMIL document on a GrinsCanvas and exposes that canvas as the
 * renderer's component. The document can be given at construction or later through
 * setSmilDocument, as the toolkit's prepareMedia does.
 */
package modelobjects.mediaframework.grins;

import grins.GRiNSException;
import grins.SMILDocument;
import grins.SMILRenderer;

import java.awt.Component;

import modelobjects.mediaframework.MediaRenderer;
import modelobjects.mediaframework.MediaRuntimeException;

public class GrinsMediaRenderer implements MediaRenderer {

    public GrinsMediaRenderer(GrinsMediaToolkit toolkit) {
        // Leaves the renderer with a canvas but no document until setSmilDocument is called.
        this(toolkit, (SMILDocument)null);
    }

    public GrinsMediaRenderer(GrinsMediaToolkit toolkit, SMILDocument smilDoc)
        throws MediaRuntimeException {
        this.toolkit = toolkit;

        canvas = toolkit.getSmilCanvas();
        setSmilDocument(smilDoc);
    }

    /**
     * Binds viewport 0 to the canvas and sizes the canvas to that viewport; null unbinds the
     * renderer but keeps the canvas. A previously set document is not closed here.
     */
    public void setSmilDocument(SMILDocument smilDoc) {
        this.smilDoc = smilDoc;
        if (smilDoc != null) {
            smilRenderer = smilDoc.getRenderer();
            try {
                // render viewport 0 onto the canvas
                smilRenderer.setCanvas(0, canvas);
                canvas.setPreferredSize(smilDoc.getViewportSize(0)); 
            } catch (GRiNSException e) {
                throw new MediaRuntimeException(e);
            }
        } else {
            smilRenderer = null;
        }
    }

    public Component getComponent() {
        return canvas;
    }

    /**
     * Closes the document, which is shared with the media object that supplied it.
     */
    public void cleanup() {
        if (smilDoc != null) {
            smilDoc.close();
        }
    }

    private GrinsMediaToolkit toolkit;
    private SMILDocument smilDoc;
    private SMILRenderer smilRenderer;
    private GrinsCanvas canvas;
}
