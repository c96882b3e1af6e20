/*
 * Serves classpath URLs by reading the named resource through the class loader that loaded this
 * connection class. The connection is input-only, getOutputStream always throws, and connect
 * merely marks it connected.
 */
package modelobjects.util.protocol.classpath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;

public class ClasspathURLConnection extends URLConnection
{
	public ClasspathURLConnection(URL url) {
		super(url);
		doInput = true;
		doOutput = false;
	}
	public void connect() {
		connected = true;
	}
	public InputStream getInputStream() throws IOException {
		// Drops the leading slash that Handler requires, so a path of "/a/b.txt" becomes the
		// resource name "a/b.txt".
		String name = url.getFile().substring(1);
		ClassLoader classLoader = this.getClass().getClassLoader();
		InputStream result = classLoader.getResourceAsStream(name);
		if (result == null)
			throw new FileNotFoundException("classpath resource: "+url.getFile());
		return result;
	}
	public OutputStream getOutputStream() throws IOException {
		throw new UnknownServiceException("classpath protocol does not support output");
	}
}
