/*
 * Opens classpath URLs: it rejects any path that lacks a leading slash and hands the rest to
 * ClasspathURLConnection.
 */
package modelobjects.util.protocol.classpath;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
	public URLConnection openConnection(URL u) throws IOException
	{
		String 			file = u.getFile();
		if (file.startsWith("/") == false)
			throw new IOException("classpath protocol url path must be " +
					"an absolute path beginning with a forward slash");
		return new ClasspathURLConnection(u);
	}
}
