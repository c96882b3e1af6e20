// Stand-in for QuickTime for Java's QTException (outside code that no registry serves): the
// checked failure of a QuickTime call.
package quicktime;

public class QTException extends Exception {
    public QTException(String message) {
        super(message);
    }
}
