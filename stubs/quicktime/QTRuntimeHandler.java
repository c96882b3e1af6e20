// Stand-in for QuickTime for Java's QTRuntimeHandler (outside code that no registry serves).
package quicktime;

public interface QTRuntimeHandler {
    void exceptionOccurred(QTRuntimeException e, Object eGenerator, String methodNameIfKnown,
                           boolean unrecoverableFlag);
}
