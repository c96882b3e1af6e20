// Stand-in for the GRiNS SMIL player's SMILListener (outside code that no registry serves). State
// 0 is stopped, 1 paused and 2 playing; the position is in seconds.
package grins;

public interface SMILListener {
    void setPos(double time);

    void setState(int state);

    void updateViewports();
}
