/*
 * SMIL canvas whose preferred size is a settable field, starting at 160 by 120 until a renderer
 * assigns a viewport's size.
 */
package modelobjects.mediaframework.grins;

import grins.SMILCanvas;

import java.awt.Dimension;

public class GrinsCanvas extends SMILCanvas {

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    public void setPreferredSize(Dimension sz) {
        preferredSize = sz;
    }

    private Dimension preferredSize = new Dimension(160, 120);

}
