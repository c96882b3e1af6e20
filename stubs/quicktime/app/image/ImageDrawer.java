// Stand-in for QuickTime for Java's ImageDrawer (outside code that no registry serves). It draws
// nothing: the logo is only a placeholder client for a QTCanvas.
package quicktime.app.image;

import quicktime.app.display.QTDrawable;

public class ImageDrawer implements QTDrawable {
    private static final ImageDrawer logo = new ImageDrawer();

    public static ImageDrawer getQTLogo() {
        return logo;
    }
}
