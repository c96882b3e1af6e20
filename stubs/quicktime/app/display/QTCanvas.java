// Stand-in for QuickTime for Java's QTCanvas (outside code that no registry serves). QuickTime is a
// renderer, which the stand-in does not rebuild: the canvas is a blank component of a fixed
// preferred size that only holds its client.
package quicktime.app.display;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;

import quicktime.QTException;

public class QTCanvas extends Canvas {
    private QTDrawable client;

    public QTCanvas(int resizeFlag, float xAlignment, float yAlignment) {
        setBackground(Color.black);
    }

    public void setClient(QTDrawable client, boolean layoutFlag) throws QTException {
        this.client = client;
    }

    public void removeClient() {
        client = null;
    }

    public Dimension getPreferredSize() {
        return new Dimension(320, 240);
    }
}
