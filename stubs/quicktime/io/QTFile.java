// Stand-in for QuickTime for Java's QTFile (outside code that no registry serves): a File.
package quicktime.io;

import java.io.File;

public class QTFile extends File {
    public QTFile(File file) {
        super(file.getPath());
    }
}
