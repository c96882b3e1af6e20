package modelobjects.mediaframework.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MagpieProjectFileTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes the project as Captionator.saveContents does and reads it back. */
    static MagpieProject saveAndRead(MagpieProject project, File file) throws Exception {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write("<!DOCTYPE MagpieProject SYSTEM \n  \""
                  + "classpath:/modelobjects/mediaframework/project/MagpieProject.dtd\">\n\n");
        project.writeAsXML(out);
        out.close();
        return new MagpieProjectReader().readMagpieProject(file);
    }

    static CaptionTrackEntry caption(String speaker, String text, double start, double end) {
        CaptionTrackEntry entry = new CaptionTrackEntry();
        entry.setPlainTextSpeaker(speaker);
        entry.setHtmlStyledSpeaker("<html><body><b>" + speaker + "</b></body></html>");
        entry.setPlainTextCaption(text);
        entry.setHtmlStyledCaption("<html><body>" + text + "</body></html>");
        entry.setStartTime(start);
        entry.setEndTime(end);
        return entry;
    }

    @Test
    public void everyValueSurvivesTheProjectFile() throws Exception {
        MagpieProject project = new MagpieProject();
        project.setBaseMediaResourceName("clip & <co>.mov");
        project.setProperty("caption.textColor", "#ffff00");
        project.setDescription("a test project");

        CaptionTrack english = project.addCaptionTrack("English \"main\"", new Locale("en", "US"));
        english.addCaptionTrackEntry(caption("Tom & \"Jerry\"", "Run <now> & hide!", 1.25, 3.5));
        CaptionTrackEntry comment = caption("", "a note for the editor", -1, -1);
        comment.setIsComment(true);
        english.addCaptionTrackEntry(comment);
        CaptionTrackEntry split = caption("Ann", "Hello there world", 4.0, 7.75);
        CaptionSegment first = new CaptionSegment(split);
        first.setStartTextOffset(0);
        first.setEndTextOffset(11);
        CaptionSegment second = new CaptionSegment(split);
        second.setStartTextOffset(12);
        second.setEndTextOffset(17);
        second.setStartTime(5.5);
        second.setEndTime(7.75);
        split.addCaptionSegment(first);
        split.addCaptionSegment(second);
        english.addCaptionTrackEntry(split);

        CaptionTrack french = project.addCaptionTrack("French", new Locale("fr", ""));
        french.addCaptionTrackEntry(caption("Bob", "Bonjour", 0, 2));

        AudioTrack audio = project.addAudioTrack("Descriptions", new Locale("en", "GB"));
        AudioTrackEntry description = new AudioTrackEntry();
        description.setBaseMediaStartTime(2.5);
        description.setBaseMediaEndTime(4.5);
        description.setAudioResourceName("clips/one.wav");
        description.setAudioClipStartTime(0.1);
        description.setAudioClipEndTime(1.9);
        description.setTranscriptionText("A door opens & closes.");
        audio.addAudioTrackEntry(description);
        audio.addAudioTrackEntry(new AudioTrackEntry());

        File file = folder.newFile("test.magpie");
        MagpieProject read = saveAndRead(project, file);

        assertEquals("clip & <co>.mov", read.getBaseMediaResourceName());
        assertEquals("#ffff00", read.getProperty("caption.textColor"));
        assertEquals("a test project", read.getDescription());
        assertEquals(3, read.getTracks().size());

        CaptionTrack english2 = (CaptionTrack)read.getTracks().get(0);
        assertEquals("English \"main\"", english2.getTrackName());
        assertEquals(new Locale("en", "US"), english2.getLocale());
        List entries = english2.getTrackEntries();
        assertEquals(3, entries.size());
        CaptionTrackEntry tom = (CaptionTrackEntry)entries.get(0);
        assertEquals("Tom & \"Jerry\"", tom.getPlainTextSpeaker());
        assertEquals("<html><body><b>Tom & \"Jerry\"</b></body></html>", tom.getHtmlStyledSpeaker());
        assertEquals("Run <now> & hide!", tom.getPlainTextCaption());
        assertEquals("<html><body>Run <now> & hide!</body></html>", tom.getHtmlStyledCaption());
        assertEquals(1.25, tom.getStartTime(), 0);
        assertEquals(3.5, tom.getEndTime(), 0);
        assertTrue(!tom.getIsComment());

        CaptionTrackEntry comment2 = (CaptionTrackEntry)entries.get(1);
        assertTrue(comment2.getIsComment());
        assertTrue(comment2.getStartTime() < 0 && comment2.getEndTime() < 0);
        assertEquals("a note for the editor", comment2.getPlainTextCaption());

        CaptionTrackEntry split2 = (CaptionTrackEntry)entries.get(2);
        List segments = split2.getCaptionSegments();
        assertEquals(2, segments.size());
        assertEquals("Hello there", ((CaptionSegment)segments.get(0)).getPlainTextCaption());
        CaptionSegment second2 = (CaptionSegment)segments.get(1);
        assertEquals("world", second2.getPlainTextCaption());
        assertEquals(5.5, second2.getStartTime(), 0);
        assertEquals(7.75, second2.getEndTime(), 0);
        assertEquals("Ann", second2.getPlainTextSpeaker());

        CaptionTrack french2 = (CaptionTrack)read.getTracks().get(1);
        assertEquals(new Locale("fr", ""), french2.getLocale());
        assertEquals(0, ((CaptionTrackEntry)french2.getTrackEntries().get(0)).getStartTime(), 0);

        AudioTrack audio2 = (AudioTrack)read.getTracks().get(2);
        assertEquals("Descriptions", audio2.getTrackName());
        AudioTrackEntry description2 = (AudioTrackEntry)audio2.getTrackEntries().get(0);
        assertEquals(2.5, description2.getBaseMediaStartTime(), 0);
        assertEquals(4.5, description2.getBaseMediaEndTime(), 0);
        assertEquals("clips/one.wav", description2.getAudioResourceName());
        assertEquals(0.1, description2.getAudioClipStartTime(), 0);
        assertEquals(1.9, description2.getAudioClipEndTime(), 0);
        assertEquals("A door opens & closes.", description2.getTranscriptionText());
        AudioTrackEntry empty = (AudioTrackEntry)audio2.getTrackEntries().get(1);
        assertNull(empty.getAudioResourceName());
        assertTrue(empty.getBaseMediaStartTime() < 0 && empty.getAudioClipEndTime() < 0);
        assertEquals("", empty.getTranscriptionText());
    }
}
