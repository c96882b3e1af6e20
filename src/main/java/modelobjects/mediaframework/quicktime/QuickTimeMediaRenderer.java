/*
 * Provides a Swing-embeddable QTCanvas for displaying QuickTime content. The canvas shows the
 * QuickTime logo until another client is set, and cleanup removes the current client and puts the
 * logo back.
 */
package modelobjects.mediaframework.quicktime;

import java.awt.Component;

import modelobjects.mediaframework.MediaException;
import modelobjects.mediaframework.MediaRenderer;
import modelobjects.mediaframework.MediaRuntimeException;

import quicktime.QTException;
import quicktime.app.display.QTCanvas;
import quicktime.app.image.ImageDrawer;

public class QuickTimeMediaRenderer implements MediaRenderer
{
    private QTCanvas qtCanvas;

    public QuickTimeMediaRenderer()
        throws MediaException, MediaRuntimeException
    {
        try {
            qtCanvas = new QTCanvas(2, 0.5f, 0.5f);
            qtCanvas.setClient(ImageDrawer.getQTLogo(), true); // add QuickTime placeholder
        }
        catch (QTException qte) {
            throw new MediaException(qte);
        }
        catch (RuntimeException rte) {
            throw new MediaRuntimeException(rte);
        }
    }

    public Component getComponent() {
        return qtCanvas;
    }

    public void cleanup() {
        // If restoring the logo fails, the error is ignored and the canvas is left with no client.
        qtCanvas.removeClient();
        try { qtCanvas.setClient(ImageDrawer.getQTLogo(), true); }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Exposes the canvas so a movie drawable can be set as its client.
     */
    public QTCanvas getQTCanvas() {
        return qtCanvas;
    }
}
