/*
 * Writes SampleProject to a file and reads it back with MagpieProjectReader. Each value must
 * survive the round trip: text with XML special characters, locales, unset times, a comment entry,
 * caption segments and both a filled and an empty audio entry.
 */
package modelobjects.mediaframework.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MagpieProjectFileTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyValueSurvivesTheProjectFile() throws Exception {
        // The base name holds &, < and >, so escaping must work when writing and reading.
        File file = SampleProject.write(SampleProject.make("clip & <co>.mov"),
                                        folder.newFile("test.magpie"));
        MagpieProject read = new MagpieProjectReader().readMagpieProject(file);

        assertEquals("clip & <co>.mov", read.getBaseMediaResourceName());
        assertEquals("#ffff00", read.getProperty("caption.textColor"));
        assertEquals("a test project", read.getDescription());
        // The tracks come back in the order they were added: English, French, audio.
        assertEquals(3, read.getTracks().size());

        CaptionTrack english = (CaptionTrack)read.getTracks().get(0);
        assertEquals("English \"main\"", english.getTrackName());
        assertEquals(new Locale("en", "US"), english.getLocale());
        List entries = english.getTrackEntries();
        assertEquals(3, entries.size());
        CaptionTrackEntry tom = (CaptionTrackEntry)entries.get(0);
        assertEquals("Tom & \"Jerry\"", tom.getPlainTextSpeaker());
        // The HTML form keeps its &amp; entity as stored, while the plain form holds the bare &
        // and quotes.
        assertEquals("<html><body>Tom &amp; \"Jerry\"</body></html>", tom.getHtmlStyledSpeaker());
        assertEquals("Run <now> & hide!", tom.getPlainTextCaption());
        assertEquals("<html><body>Run &lt;now&gt; &amp; hide!</body></html>", tom.getHtmlStyledCaption());
        assertEquals(1.25, tom.getStartTime(), 0);
        assertEquals(3.5, tom.getEndTime(), 0);
        assertTrue(!tom.getIsComment());

        CaptionTrackEntry comment = (CaptionTrackEntry)entries.get(1);
        assertTrue(comment.getIsComment());
        // The -1 times of the comment entry read back as negative, so they count as unset.
        assertTrue(comment.getStartTime() < 0 && comment.getEndTime() < 0);
        assertEquals("a note for the editor", comment.getPlainTextCaption());

        // The third English entry, "Hello there world", is split at offsets 0..11 and 12..17, so
        // the segment texts are "Hello there" and "world".
        List segments = ((CaptionTrackEntry)entries.get(2)).getCaptionSegments();
        assertEquals(2, segments.size());
        assertEquals("Hello there", ((CaptionSegment)segments.get(0)).getPlainTextCaption());
        CaptionSegment second = (CaptionSegment)segments.get(1);
        assertEquals("world", second.getPlainTextCaption());
        assertEquals(5.5, second.getStartTime(), 0);
        assertEquals(7.75, second.getEndTime(), 0);
        // The speaker was set only on the entry, not on the segment, yet the segment must report
        // "Ann".
        assertEquals("Ann", second.getPlainTextSpeaker());

        CaptionTrack french = (CaptionTrack)read.getTracks().get(1);
        assertEquals(new Locale("fr", ""), french.getLocale());
        // A start time of 0 must read back as 0, not as unset.
        assertEquals(0, ((CaptionTrackEntry)french.getTrackEntries().get(0)).getStartTime(), 0);

        AudioTrack audio = (AudioTrack)read.getTracks().get(2);
        assertEquals("Descriptions", audio.getTrackName());
        AudioTrackEntry description = (AudioTrackEntry)audio.getTrackEntries().get(0);
        assertEquals(2.5, description.getBaseMediaStartTime(), 0);
        assertEquals(4.5, description.getBaseMediaEndTime(), 0);
        assertEquals("clips/one.wav", description.getAudioResourceName());
        assertEquals(0.1, description.getAudioClipStartTime(), 0);
        assertEquals(1.9, description.getAudioClipEndTime(), 0);
        assertEquals("A door opens & closes.", description.getTranscriptionText());
        AudioTrackEntry empty = (AudioTrackEntry)audio.getTrackEntries().get(1);
        // The audio entry was written with no fields set. It must read back with a null resource
        // name, negative times and an empty transcription.
        assertNull(empty.getAudioResourceName());
        assertTrue(empty.getBaseMediaStartTime() < 0 && empty.getAudioClipEndTime() < 0);
        assertEquals("", empty.getTranscriptionText());
    }
}
