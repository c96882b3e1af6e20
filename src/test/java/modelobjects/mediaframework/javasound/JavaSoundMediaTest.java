/*
 * Writes a one-second silent WAV, opens it with the JavaSound toolkit and closes it. Reading from
 * the media's audio stream must then throw an IOException.
 */
package modelobjects.mediaframework.javasound;

import static org.junit.Assert.fail;

import java.io.IOException;

import modelobjects.mediaframework.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaSoundMediaTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void closeReleasesTheAudioStream() throws Exception {
        JavaSoundMediaObject media = (JavaSoundMediaObject)JavaSoundMediaToolkit.getToolkit()
            .makeMediaObject(TestMedia.writeWav(folder.newFile("a.wav"), 1));
        media.close();
        try {
            // Two bytes are one 16-bit mono frame.
            media.getAudioInputStream().read(new byte[2]);
            fail("the stream is still open");
        }
        catch (IOException closed) {
        }
    }
}
