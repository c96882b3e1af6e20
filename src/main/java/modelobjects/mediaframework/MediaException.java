package modelobjects.mediaframework;

/**
 * Checked failure of a media toolkit, usually wrapping the toolkit's own exception.
 */
public class MediaException extends Exception
{
    public MediaException(Throwable cause) {
        super(cause);
    }
}
