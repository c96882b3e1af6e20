// Stand-in for QuickTime for Java's ActionFilter (outside code that no registry serves). A movie
// controller asks its filter before each action; true means the filter handled it.
package quicktime.std.movies;

public class ActionFilter {
    public boolean execute(MovieController controller, int action, float value) {
        return false;
    }
}
