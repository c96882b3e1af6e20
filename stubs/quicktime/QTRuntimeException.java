// Stand-in for QuickTime for Java's QTRuntimeException (outside code that no registry serves).
package quicktime;

public class QTRuntimeException extends RuntimeException {
    public QTRuntimeException(String message) {
        super(message);
    }
}
