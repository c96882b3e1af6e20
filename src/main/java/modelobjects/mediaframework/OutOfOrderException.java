package modelobjects.mediaframework;

/**
 * Thrown by an exporter when the times of a track are not in order. The message is shown to
 * the user unchanged.
 */
public class OutOfOrderException extends Exception
{
    public OutOfOrderException(String message) {
        super(message);
    }
}
