// Stand-in for QuickTime for Java's MovieController (outside code that no registry serves). It
// plays nothing, but keeps a real clock over the movie's duration: play(rate) runs it at that rate,
// backwards too, goToTime moves it, and it stops by itself at the end or at 0. Like QuickTime, it
// asks its ActionFilter before each play action (action 8, the rate as value) and tells it of the
// stop at an end (action 8 with 0), on the Swing event thread.
package quicktime.std.movies;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import quicktime.QTException;
import quicktime.std.clocks.TimeRecord;

public class MovieController {
    private static final int PLAY = 8;

    private final Movie movie;
    private ActionFilter actionFilter;
    private float rate;
    /** The clock reads baseTime, in movie units, at baseNanos, and runs on at rate. */
    private double baseTime;
    private long baseNanos;
    private final Timer endTimer;

    public MovieController(Movie movie, int controllerFlags) throws QTException {
        this.movie = movie;
        endTimer = new Timer(0, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkEnd();
            }
        });
        endTimer.setRepeats(false);
    }

    public Movie getMovie() {
        return movie;
    }

    public int getTimeScale() {
        return movie.getTimeScale();
    }

    public void setActionFilter(ActionFilter actionFilter) {
        this.actionFilter = actionFilter;
    }

    public synchronized long getCurrentTime() {
        return Math.round(now());
    }

    public synchronized float getPlayRate() {
        return rate;
    }

    public void goToTime(TimeRecord time) {
        synchronized (this) {
            double units = time.getValue() * (double)getTimeScale() / time.getScale();
            setClock(Math.max(0, Math.min(movie.getDuration(), units)), rate);
        }
        scheduleEnd();
    }

    public void play(float newRate) {
        if (actionFilter != null && actionFilter.execute(this, PLAY, newRate)) {
            return;
        }
        synchronized (this) {
            setClock(now(), newRate);
        }
        scheduleEnd();
    }

    private double now() {
        double elapsed = (System.nanoTime() - baseNanos) / 1e9;
        double units = baseTime + elapsed * rate * getTimeScale();
        return Math.max(0, Math.min(movie.getDuration(), units));
    }

    private void setClock(double time, float newRate) {
        baseTime = time;
        baseNanos = System.nanoTime();
        rate = newRate;
    }

    /** Sets the end timer for the moment the clock reaches the end it runs towards. */
    private void scheduleEnd() {
        double seconds;
        synchronized (this) {
            if (rate == 0) {
                endTimer.stop();
                return;
            }
            double left = (rate > 0) ? movie.getDuration() - now() : now();
            seconds = left / (Math.abs(rate) * getTimeScale());
        }
        endTimer.setInitialDelay((int)Math.ceil(seconds * 1000));
        endTimer.restart();
    }

    private void checkEnd() {
        synchronized (this) {
            if (rate == 0) return;
            double time = now();
            boolean atEnd = (rate > 0) ? time >= movie.getDuration() : time <= 0;
            if (!atEnd) {
                scheduleEnd();
                return;
            }
            setClock(time, 0);
        }
        if (actionFilter != null) {
            actionFilter.execute(this, PLAY, 0);
        }
    }
}
