// Stand-in for QuickTime for Java's QTSession (outside code that no registry serves). The
// stand-in needs no native session, so opening and closing only count the open sessions.
package quicktime;

public class QTSession {
    private static int openSessions;

    public static synchronized void open() throws QTException {
        openSessions++;
    }

    public static synchronized void close() {
        if (openSessions > 0) {
            openSessions--;
        }
    }
}
