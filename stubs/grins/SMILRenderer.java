// Stand-in for the GRiNS SMIL player's SMILRenderer (outside code that no registry serves): it
// only keeps the canvas of the document's one viewport, on which it draws nothing.
package grins;

public class SMILRenderer {
    private SMILCanvas canvas;

    SMILRenderer() {
    }

    public void setCanvas(int viewport, SMILCanvas canvas) throws GRiNSException {
        if (viewport != 0) {
            throw new GRiNSException("no viewport " + viewport);
        }
        this.canvas = canvas;
    }
}
