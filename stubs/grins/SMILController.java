// Stand-in for the GRiNS SMIL player's SMILController (outside code that no registry serves). It
// plays nothing, but keeps a real clock in seconds at the set speed, and tells its listeners on the
// Swing event thread: setState(2) on play, 1 on pause, 0 when the clock reaches the end, and
// setPos while playing. A duration of 0 (unknown) has no end.
package grins;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class SMILController {
    private static final int POSITION_MILLIS = 100;

    private final double duration;
    private final List listeners = new ArrayList();
    private double speed = 1;
    private boolean playing;
    /** The clock reads baseTime at baseNanos, and runs on at speed while playing. */
    private double baseTime;
    private long baseNanos;
    private final Timer positionTimer;

    SMILController(double duration) {
        this.duration = duration;
        positionTimer = new Timer(POSITION_MILLIS, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tick();
            }
        });
    }

    public synchronized double getTime() {
        double time = baseTime;
        if (playing) {
            time += (System.nanoTime() - baseNanos) / 1e9 * speed;
        }
        time = Math.max(0, time);
        return (duration > 0) ? Math.min(duration, time) : time;
    }

    public synchronized void setTime(double time) {
        baseTime = time;
        baseNanos = System.nanoTime();
    }

    public synchronized double getSpeed() {
        return speed;
    }

    public synchronized void setSpeed(double speed) {
        setTime(getTime());
        this.speed = speed;
    }

    public void play() {
        synchronized (this) {
            if (duration > 0 && getTime() >= duration) {
                baseTime = 0;
            }
            setTime(getTime());
            playing = true;
        }
        positionTimer.restart();
        tell(2);
    }

    public void pause() {
        synchronized (this) {
            if (!playing) return;
            setTime(getTime());
            playing = false;
        }
        positionTimer.stop();
        tell(1);
    }

    public synchronized void addListener(SMILListener listener) {
        listeners.add(listener);
    }

    private void tick() {
        double time;
        boolean ended;
        synchronized (this) {
            if (!playing) return;
            time = getTime();
            ended = duration > 0 && time >= duration;
            if (ended) {
                setTime(time);
                playing = false;
            }
        }
        SMILListener[] targets = targets();
        for (int i = 0; i < targets.length; i++) {
            targets[i].setPos(time);
        }
        if (ended) {
            positionTimer.stop();
            tell(0);
        }
    }

    private synchronized SMILListener[] targets() {
        return (SMILListener[])listeners.toArray(new SMILListener[listeners.size()]);
    }

    /** Tells the listeners of a new state, at once on the event thread, else through it. */
    private void tell(final int state) {
        Runnable r = new Runnable() {
            public void run() {
                SMILListener[] targets = targets();
                for (int i = 0; i < targets.length; i++) {
                    targets[i].setState(state);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeLater(r);
    }
}
