// Stand-in for the GRiNS SMIL player's SMILCanvas (outside code that no registry serves). GRiNS is
// a renderer, which the stand-in does not rebuild: the canvas stays blank.
package grins;

import java.awt.Canvas;
import java.awt.Color;

public class SMILCanvas extends Canvas {
    public SMILCanvas() {
        setBackground(Color.black);
    }
}
