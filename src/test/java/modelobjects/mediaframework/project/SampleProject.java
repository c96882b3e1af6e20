/*
 * Builds the MagpieProject that the round-trip test reads back, and writes it as UTF-8 XML. make
 * fills in the project properties, two caption tracks and an audio track. caption gives each entry
 * matching plain and HTML forms using html. write puts the XML declaration and the DOCTYPE ahead
 * of the project's own writeAsXML output.
 */
package modelobjects.mediaframework.project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * The project that the tests write and read: two caption tracks (speakers, start and end
 * times, a comment entry, a caption with two segments) and an audio description track.
 */
public class SampleProject
{
    /**
     * baseMedia is stored exactly as given, including any XML special characters.
     */
    public static MagpieProject make(String baseMedia) {
        MagpieProject project = new MagpieProject();
        project.setBaseMediaResourceName(baseMedia);
        project.setProperty("caption.textColor", "#ffff00");
        project.setDescription("a test project");

        CaptionTrack english = project.addCaptionTrack("English \"main\"", new Locale("en", "US"));
        english.addCaptionTrackEntry(caption("Tom & \"Jerry\"", "Run <now> & hide!", 1.25, 3.5));
        // Times of -1 mark the comment as having no start or end.
        CaptionTrackEntry comment = caption("", "a note for the editor", -1, -1);
        comment.setIsComment(true);
        english.addCaptionTrackEntry(comment);
        // "Hello there world" runs from 4.0 to 7.75 s and is split into two segments.
        CaptionTrackEntry split = caption("Ann", "Hello there world", 4.0, 7.75);
        CaptionSegment first = new CaptionSegment(split);
        first.setStartTextOffset(0);
        // End offsets are exclusive: 0..11 covers the 11 characters of "Hello there", and 12..17
        // skips the space and covers "world".
        first.setEndTextOffset(11);
        CaptionSegment second = new CaptionSegment(split);
        second.setStartTextOffset(12);
        second.setEndTextOffset(17);
        // Only the second segment gets its own times, 5.5 to 7.75. The first has none set.
        second.setStartTime(5.5);
        second.setEndTime(7.75);
        split.addCaptionSegment(first);
        split.addCaptionSegment(second);
        english.addCaptionTrackEntry(split);

        CaptionTrack french = project.addCaptionTrack("French", new Locale("fr", ""));
        french.addCaptionTrackEntry(caption("Bob", "Bonjour", 0, 2));
        // An end time of -1 leaves this caption's end unset while its start is 2.5.
        french.addCaptionTrackEntry(caption("", "Au revoir", 2.5, -1));

        AudioTrack audio = project.addAudioTrack("Descriptions", new Locale("en", "GB"));
        AudioTrackEntry description = new AudioTrackEntry();
        description.setBaseMediaStartTime(2.5);
        description.setBaseMediaEndTime(4.5);
        description.setAudioResourceName("clips/one.wav");
        description.setAudioClipStartTime(0.1);
        description.setAudioClipEndTime(1.9);
        description.setTranscriptionText("A door opens & closes.");
        audio.addAudioTrackEntry(description);
        // An audio entry with every field at its default checks how an unset entry is written and
        // read.
        audio.addAudioTrackEntry(new AudioTrackEntry());
        return project;
    }

    public static CaptionTrackEntry caption(String speaker, String text, double start, double end) {
        CaptionTrackEntry entry = new CaptionTrackEntry();
        entry.setPlainTextSpeaker(speaker);
        // Wraps the escaped speaker in html and body tags, the same way as the caption on the next
        // lines.
        entry.setHtmlStyledSpeaker("<html><body>" + html(speaker) + "</body></html>");
        entry.setPlainTextCaption(text);
        entry.setHtmlStyledCaption("<html><body>" + html(text) + "</body></html>");
        entry.setStartTime(start);
        entry.setEndTime(end);
        return entry;
    }

    static String html(String text) {
        // & is replaced first so the & in "&lt;" and "&gt;" is not escaped again. Example: "Run
        // <now> & hide!" becomes "Run &lt;now&gt; &amp; hide!". Quotes are left as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Writes the project under the header that Captionator.saveContents writes. */
    public static File write(MagpieProject project, File file) throws Exception {
        // The writer encodes as UTF-8 to match the declaration written on the next line.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The system identifier uses a classpath: path to the DTD.
        out.write("<!DOCTYPE MagpieProject SYSTEM \n  \""
                  + "classpath:/modelobjects/mediaframework/project/MagpieProject.dtd\">\n\n");
        project.writeAsXML(out);
        // Closing flushes the PrintWriter, and without it the file can be left short.
        out.close();
        return file;
    }
}
