// Stand-in for QuickTime for Java's QTPlayer (outside code that no registry serves): the drawable
// of a movie controller, which the stand-in canvas does not draw.
package quicktime.app.players;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.std.movies.MovieController;

public class QTPlayer implements QTDrawable {
    private final MovieController controller;

    public QTPlayer(MovieController controller) throws QTException {
        this.controller = controller;
    }
}
