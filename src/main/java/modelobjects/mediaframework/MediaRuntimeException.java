package modelobjects.mediaframework;

/**
 * Unchecked failure of a media toolkit, usually wrapping the toolkit's own exception.
 */
public class MediaRuntimeException extends RuntimeException
{
    public MediaRuntimeException(Throwable cause) {
        super(cause);
    }
}
