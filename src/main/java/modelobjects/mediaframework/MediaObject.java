package modelobjects.mediaframework;

import java.net.URL;

/**
 * A piece of media opened by a MediaToolkit.
 */
public interface MediaObject
{
    URL getMediaURL();

    void close();
}
