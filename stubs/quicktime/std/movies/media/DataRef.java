// Stand-in for QuickTime for Java's DataRef (outside code that no registry serves): a reference to
// a local file, given as "file://" + path or in File.toURL form.
package quicktime.std.movies.media;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import quicktime.QTException;

public class DataRef {
    private final String url;

    public DataRef(String url) throws QTException {
        if (!url.startsWith("file:")) {
            throw new QTException("only file references are supported: " + url);
        }
        this.url = url;
    }

    /**
     * The referenced file: the path after "file:" with extra leading slashes dropped, decoded when
     * it is %-escaped and the plain path does not exist.
     */
    public File getFile() {
        String path = url.substring("file:".length());
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        File file = new File(path);
        if (!file.exists() && path.indexOf('%') >= 0) {
            try {
                file = new File(URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"));
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // keep the plain path
            }
        }
        return file;
    }
}
