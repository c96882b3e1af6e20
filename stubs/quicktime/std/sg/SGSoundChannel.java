// Stand-in for QuickTime for Java's SGSoundChannel (outside code that no registry serves): the
// sound channel of a SequenceGrabber, which does the recording.
package quicktime.std.sg;

import quicktime.QTException;

public class SGSoundChannel {
    private int usage;

    public SGSoundChannel(SequenceGrabber grabber) throws QTException {
        grabber.addChannel(this);
    }

    public void setUsage(int usage) throws QTException {
        this.usage = usage;
    }
}
