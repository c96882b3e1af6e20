/*
 * Exercises each Export menu action on the sample project, then reads the written files back
 * through the matching importer or as raw text and XML, comparing captions, times and speakers
 * with the project in memory. Actions are started with later and ended by answering their dialogs
 * through export, whose returned message lists the written files; exportedFile picks one of them
 * by suffix. Several tests first alter entries of track 0 (English) or track 1 (French) to reach a
 * particular case, such as unset times, broken markup or captions out of order. Files are written
 * to the fixture's temporary folder and named after the project, the track name and the locale.
 */
package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import java.awt.Window;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.xml.parsers.DocumentBuilderFactory;

import modelobjects.mediaframework.TestMedia;
import modelobjects.mediaframework.export.DFXPExporter;
import modelobjects.mediaframework.export.DFXPImporter;
import modelobjects.mediaframework.export.PlainTextExporter;
import modelobjects.mediaframework.export.PlainTextImporter;
import modelobjects.mediaframework.export.QuickTimeSmilExporter;
import modelobjects.mediaframework.export.QuickTimeTextImporter;
import modelobjects.mediaframework.export.RealTextImporter;
import modelobjects.mediaframework.export.SamiImporter;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.ProjectTrack;

import org.junit.Test;

/**
 * The Export menu and the importers that read exports back, on the saved sample project.
 */
public class ExportTest extends CaptionatorFixture
{
    /** Runs an Export menu action and returns the message that ends it. */
    String export(Action action) throws Exception {
        // The action is started with later so its dialogs can be answered from here; each
        // answerDialog presses OK on the next dialog and returns that dialog's message.
        later(() -> action.actionPerformed(null));
        // Plain text first shows an options dialog, which is accepted with its defaults before the
        // result message.
        if (action == captionator.exportAsPlainTextAction)
            answerDialog(Integer.valueOf(JOptionPane.OK_OPTION));
        return (String)answerDialog(Integer.valueOf(JOptionPane.OK_OPTION));
    }

    File exported(String name) {
        return new File(folder.getRoot(), name);
    }

    /**
     * Track 0 is the English caption track; this is the project's own list, so edits made through
     * it reach the export.
     */
    List englishEntries() {
        return captionator.getCurrentProject().getTracksArray()[0].getTrackEntries();
    }

    /**
     * Times are compared within a millisecond, because the formats carry them as text.
     */
    static void assertSameCaption(CaptionTrackEntry expected, CaptionTrackEntry read) {
        assertEquals(expected.getPlainTextCaption(), read.getPlainTextCaption());
        assertEquals(expected.getStartTime(), read.getStartTime(), 0.001);
        assertEquals(expected.getEndTime(), read.getEndTime(), 0.001);
    }

    @Test
    public void eachExportWritesItsFilesAndListsThem() throws Exception {
        openProject(10);
        // A project without a caption color, as a new one is
        captionator.getCurrentProject().getPropertyNames().remove("caption.textColor");
        Action[] actions = { captionator.exportAsPlainTextAction, captionator.exportAsQtSmilAction,
                             captionator.exportAsRealPlayerSmilAction,
                             captionator.exportAsRealPlayerSmil2Action, captionator.exportAsSamiAction,
                             captionator.exportAsDFXPAction };
        for (Action action : actions) {
            // The first line is the heading, and each later line names one file; every listed file
            // must exist and hold content, since File.length gives 0 for a missing file.
            String[] lines = export(action).split("\n");
            assertEquals("Exported project into the following file(s):", lines[0]);
            assertTrue(lines.length > 1);
            for (int i = 1; i < lines.length; i++)
                assertTrue(lines[i], new File(lines[i].trim()).length() > 0);
        }
    }

    @Test
    public void plainTextReadsBackTheSameCaptions() throws Exception {
        openProject(10);
        later(() -> captionator.exportAsPlainTextAction.actionPerformed(null));
        answerDialog(Integer.valueOf(JOptionPane.OK_OPTION));
        answerDialog(Integer.valueOf(JOptionPane.OK_OPTION));
        // The options dialog starts with start times only.
        List read = PlainTextImporter.importCaptionTrack(exported("sample.English__main_.en_US.txt"));
        assertEquals(2, read.size());
        CaptionTrackEntry tom = (CaptionTrackEntry)read.get(0);
        assertEquals("Tom & \"Jerry\"", tom.getPlainTextSpeaker());
        assertEquals("Run <now> & hide!", tom.getPlainTextCaption());
        assertEquals(1.25, tom.getStartTime(), 0.001);
        // This mode writes no end time, so the importer leaves the end negative, meaning unset.
        assertTrue(tom.getEndTime() < 0);
        // The importer also builds an HTML caption whose plain form matches the caption text.
        assertEquals("Run <now> & hide!", new StyledText(tom.getHtmlStyledCaption()).asPlainText());

        // all the options, as the dialog gives them
        later(() -> captionator.exportProject(new PlainTextExporter(captionator, true, true, true), false));
        // Calling exportProject directly skips the options dialog, so only the result message
        // needs an answer.
        answerDialog(Integer.valueOf(JOptionPane.OK_OPTION));
        // In the plain-text file name, the space and both quotes of the track name English "main"
        // become underscores, unlike in the RealText and QuickTime names.
        read = PlainTextImporter.importCaptionTrack(exported("sample.English__main_.en_US.txt"));
        for (int i = 0; i < 3; i++) {
            CaptionTrackEntry expected = (CaptionTrackEntry)englishEntries().get(i);
            CaptionTrackEntry back = (CaptionTrackEntry)read.get(i);
            assertSameCaption(expected, back);
            // String.valueOf turns a missing speaker into "null", which the replace empties, so an
            // entry with no speaker must read back with an empty speaker.
            assertEquals(String.valueOf(expected.getPlainTextSpeaker()).replace("null", ""),
                         back.getPlainTextSpeaker());
            assertEquals(expected.getIsComment(), back.getIsComment());
        }
        // The audio description track is written to a file under its own name and locale and is
        // read with the audio importer.
        AudioTrackEntry audio = (AudioTrackEntry)PlainTextImporter.importAudioTrack(
            exported("sample.Descriptions.en_GB.txt")).get(0);
        assertEquals(2.5, audio.getBaseMediaStartTime(), 0.001);
        assertEquals(4.5, audio.getBaseMediaEndTime(), 0.001);
        assertEquals("A door opens & closes.", audio.getTranscriptionText());
    }

    @Test
    public void untimedTextImportsWithTimesUnset() throws Exception {
        File text = folder.newFile("notes.txt");
        FileWriter out = new FileWriter(text);
        // Blank lines end a paragraph, a single line break stays inside it, and a line starting
        // with ">>" gives the next caption's speaker.
        out.write("First paragraph\nof two lines.\n\n\n>> Ann\nSecond one.\n");
        out.close();
        List read = PlainTextImporter.importCaptionTrack(text);
        assertEquals(2, read.size());
        CaptionTrackEntry first = (CaptionTrackEntry)read.get(0);
        assertEquals("First paragraph\nof two lines.", first.getPlainTextCaption());
        // With no time stamps in the file, both times stay negative.
        assertTrue(first.getStartTime() < 0 && first.getEndTime() < 0);
        assertEquals("Ann", ((CaptionTrackEntry)read.get(1)).getPlainTextSpeaker());
    }

    @Test
    public void samiAndRealTextReadLooseMarkup() throws Exception {
        File sami = folder.newFile("loose.smi");
        FileWriter out = new FileWriter(sami);
        // The markup has a stray closing B tag and a cue holding only &nbsp;; that blank cue is
        // not kept as a caption, but its Start=2500 still ends the first caption at 2.5 s, which
        // leaves two entries.
        out.write("<SAMI><BODY>\n<SYNC Start=1000><P Class=CC>Hello <B>there</B></B> you\n"
                  + "<SYNC Start=2500><P Class=CC>&nbsp;\n<SYNC Start=3000><P Class=CC>Last\n</BODY></SAMI>");
        out.close();
        List read = ((CaptionTrack)SamiImporter.importSami(new MagpieProject(), sami)
                     .iterator().next()).getTrackEntries();
        assertEquals(2, read.size());
        assertEquals("Hello there you", ((CaptionTrackEntry)read.get(0)).getPlainTextCaption().trim());
        assertEquals(2.5, ((CaptionTrackEntry)read.get(0)).getEndTime(), 0.001);
        assertEquals("Last", ((CaptionTrackEntry)read.get(1)).getPlainTextCaption().trim());

        File realText = folder.newFile("early.rt");
        out = new FileWriter(realText);
        // A line break comes before the first time tag, and the clear at time 2 ends the Tom
        // caption.
        out.write("<window><br/><time begin=\"1\"/>Tom:<br/>Hi<time begin=\"2\"/><clear/></window>");
        out.close();
        read = RealTextImporter.importRealText(realText);
        assertEquals("Tom:", ((CaptionTrackEntry)read.get(0)).getPlainTextSpeaker().trim());
        assertEquals(2.0, ((CaptionTrackEntry)read.get(0)).getEndTime(), 0.001);
    }

    @Test
    public void realTextAndQuickTimeTextReadBack() throws Exception {
        openProject(10);
        export(captionator.exportAsRealPlayerSmilAction);
        export(captionator.exportAsQtSmilAction);
        // The RealText and QuickTime file names keep the track name's space and quotes as they
        // are.
        List realText = RealTextImporter.importRealText(exported("sample.English \"main\".en_US.rt"));
        List qtText = QuickTimeTextImporter.importQtText(exported("sample.English \"main\".en_US.qt.txt"));
        CaptionTrackEntry tom = (CaptionTrackEntry)englishEntries().get(0);
        CaptionTrackEntry fromRealText = (CaptionTrackEntry)realText.get(0);
        CaptionTrackEntry fromQtText = (CaptionTrackEntry)qtText.get(0);
        assertSameCaption(tom, fromRealText);
        assertSameCaption(tom, fromQtText);
        // RealText marks the speaker with a colon.
        assertEquals("Tom & \"Jerry\":", fromRealText.getPlainTextSpeaker());
        assertEquals("Tom & \"Jerry\"", fromQtText.getPlainTextSpeaker());
        // the segmented caption comes back one caption a segment
        assertEquals(3, realText.size());
        assertEquals(5.5, ((CaptionTrackEntry)realText.get(2)).getStartTime(), 0.001);
        assertEquals(3, qtText.size());
        assertEquals(4.0, ((CaptionTrackEntry)qtText.get(1)).getStartTime(), 0.001);
    }

    @Test
    public void importTrackReadsEachExport() throws Exception {
        openProject(10);
        export(captionator.exportAsRealPlayerSmilAction);
        export(captionator.exportAsQtSmilAction);
        // These flags give an export with end times; the file is then read back as the third
        // import.
        later(() -> captionator.exportProject(new PlainTextExporter(captionator, true, true, false), false));
        answerDialog(Integer.valueOf(JOptionPane.OK_OPTION));
        String[] files = { "sample.English \"main\".en_US.rt", "sample.English \"main\".en_US.qt.txt",
                           "sample.English__main_.en_US.txt" };
        for (int i = 0; i < files.length; i++) {
            // A fixed copy of the loop index, because the lambdas below need a variable that does
            // not change.
            int format = i;
            later(() -> captionator.importTrackAction.actionPerformed(null));
            NewTrackDialog dialog = null;
            // Polls the open windows for a showing NewTrackDialog up to 50 times, 100 ms apart; if
            // none appears, shown stays null and the next block fails.
            for (int tries = 0; tries < 50 && dialog == null; tries++) {
                for (Window w : Window.getWindows())
                    if (w instanceof NewTrackDialog && w.isShowing()) dialog = (NewTrackDialog)w;
                Thread.sleep(100);
            }
            NewTrackDialog shown = dialog;
            onEdt(() -> {
                shown.trackNameField.setText("Imported " + format);
                // The radio buttons follow the same order as files, so format picks the button
                // that matches the file.
                JRadioButton[] formats = { shown.importRealTextRadioButton, shown.importQtTextRadioButton,
                                           shown.importPlainTextRadioButton };
                formats[format].setSelected(true);
                shown.importTrackPanel.filenameField.setText(exported(files[format]).getPath());
                // Applying the dialog imports the file as a new track, and the assertions below
                // check that it has become the view's current track.
                new NewTrackDialog.ApplyChangesAction(shown).actionPerformed(null);
                return null;
            });
            onEdt(() -> null);
            ProjectTrack track = captionator.viewSwitcher.getCurrentTrack();
            assertEquals("Imported " + i, track.getTrackName());
            assertEquals("Run <now> & hide!",
                         ((CaptionTrackEntry)track.getTrackEntries().get(0)).getPlainTextCaption());
        }
        // The three imports join the sample's three tracks (English, French and the audio
        // descriptions), giving six.
        assertEquals(6, captionator.getCurrentProject().getTracks().size());
    }

    /** The exported file that the action's message lists, ending in the suffix. */
    File exportedFile(Action action, String suffix) throws Exception {
        // Takes the first listed file whose name ends with the suffix, and fails the test when
        // none does.
        for (String line : export(action).split("\n"))
            if (line.trim().endsWith(suffix)) return new File(line.trim());
        throw new AssertionError("no " + suffix + " file");
    }

    @Test
    public void samiKeepsACaptionThatStartsWhereTheLastEnds() throws Exception {
        openProject(10);
        CaptionTrackEntry hello = (CaptionTrackEntry)englishEntries().get(2);
        // Row 2 now starts at 3.5 s, where row 0 ends, and dropping its segments makes the export
        // use the entry's own times.
        hello.setStartTime(3.5);
        hello.setCaptionSegments(null);
        String sami = read(exportedFile(captionator.exportAsSamiAction, ".smi"));
        // SYNC times are in milliseconds, so 1250 is row 0's start of 1.25 s; the caption's markup
        // characters must appear escaped.
        assertTrue(sami, sync(sami, 1250).contains("Run &lt;now&gt; &amp; hide!"));
        assertTrue(sami, sync(sami, 3500).contains("Hello there world"));
    }

    /** The SAMI file's first SYNC at the time in milliseconds. */
    static String sync(String sami, int millis) {
        // Returns an empty string when no SYNC has that start, so the contains checks fail with
        // the file in the message instead of throwing.
        int at = sami.indexOf("<SYNC Start=\"" + millis + "\">");
        return at < 0 ? "" : sami.substring(at, sami.indexOf("</SYNC>", at));
    }

    @Test
    public void dfxpEscapesCaptionText() throws Exception {
        openProject(10);
        File dfxp = exportedFile(captionator.exportAsDFXPAction, ".xml");
        org.w3c.dom.Element first = (org.w3c.dom.Element)DocumentBuilderFactory.newInstance()
            .newDocumentBuilder().parse(dfxp).getElementsByTagName("p").item(0);
        assertEquals("Tom & \"Jerry\"Run <now> & hide!", first.getTextContent());
    }

    @Test
    public void exportsKeepTheProjectsCaptionStyles() throws Exception {
        openProject(10);
        captionator.getCurrentProject().setProperty("caption.textColor", "#ffffff");
        captionator.getCurrentProject().setProperty("caption.fontSize", "18");
        // Cached default styles are dropped so the new color and size properties reach the
        // exporters.
        captionator.getCurrentProject().decacheDefaultStyles();
        String dfxp = read(exportedFile(captionator.exportAsDFXPAction, ".xml"));
        String sami = read(exportedFile(captionator.exportAsSamiAction, ".smi"));
        String qt = "";
        // Each QuickTime text file listed in the message is read and appended, so the check below
        // covers all of them.
        for (String line : export(captionator.exportAsQtSmilAction).split("\n"))
            if (line.trim().endsWith(".qt.txt")) qt += read(new File(line.trim()));
        // Only the body is checked, leaving out style definitions in the head; Bob's French line
        // must keep the speaker and the text joined by a line break.
        String body = dfxp.substring(dfxp.indexOf("<body"));
        assertTrue(dfxp, body.contains("Bob<br/>Bonjour</p>"));
        assertFalse(dfxp, body.contains("tts:color=\"black\"") || body.contains("tts:fontSize=\"14\""));
        // SAMI must carry the 18 point size set above and no 14 point size.
        assertTrue(sami, sami.contains("<span style=\"font-size: 18pt;\">") && !sami.contains("font-size: 14pt"));
        assertFalse(qt, qt.contains("{size:14}"));
    }

    @Test
    public void dfxpReadsBackEachParagraph() throws Exception {
        openProject(10);
        CaptionTrackEntry hello = (CaptionTrackEntry)englishEntries().get(2);
        // Row 2 gets styled text with one colored word and no segments, so it is written as a
        // single paragraph.
        hello.setHtmlStyledCaption("<html><body>Hello <font color=\"#ff0000\">there</font> world</body></html>");
        hello.setCaptionSegments(null);
        // One French caption loses its end time and the other starts at zero, yet both must still
        // be written into the fr div.
        List french = captionator.getCurrentProject().getTracksArray()[1].getTrackEntries();
        ((CaptionTrackEntry)french.get(0)).setEndTime(-1);
        ((CaptionTrackEntry)french.get(1)).setStartTime(0);
        File dfxp = exportedFile(captionator.exportAsDFXPAction, ".xml");
        String frenchDiv = read(dfxp).substring(read(dfxp).indexOf("<div xml:lang=\"fr\">"));
        assertTrue(frenchDiv, frenchDiv.contains("Bonjour") && frenchDiv.contains("Au revoir"));

        // Importing gives one track per language div, two here, and only the en track is checked.
        Collection tracks = DFXPImporter.importDFXP(captionator.getCurrentProject(), dfxp);
        assertEquals(2, tracks.size());
        for (Object track : tracks) {
            if (!((CaptionTrack)track).getTrackName().equals("en")) continue;
            List read = ((CaptionTrack)track).getTrackEntries();
            assertEquals(2, read.size());
            CaptionTrackEntry tom = (CaptionTrackEntry)read.get(0);
            assertEquals(1.25, tom.getStartTime(), 0.001);
            assertEquals(3.5, tom.getEndTime(), 0.001);
            assertTrue(tom.getPlainTextCaption(), tom.getPlainTextCaption().contains("Run <now> & hide!"));
            String there = ((CaptionTrackEntry)read.get(1)).getHtmlStyledCaption();
            // The colored word survives the round trip, and no bold tag is added around it.
            assertTrue(there, there.contains("there") && !there.contains("<b>"));
        }
    }

    @Test
    public void quickTimeTextAlignsEachTrackFromItsHeader() throws Exception {
        openProject(10);
        // the French track is written first and ends centered
        ((CaptionTrackEntry)captionator.getCurrentProject().getTracksArray()[1].getTrackEntries().get(1))
            .setHtmlStyledCaption("<html><body><p align=\"center\">Au revoir</p></body></html>");
        CaptionTrackEntry run = (CaptionTrackEntry)englishEntries().get(0);
        // Row 0 loses its speaker and is centered, so the English file must take its justification
        // from its own header even though the French file, written first, ended centered.
        run.setPlainTextSpeaker("");
        run.setHtmlStyledCaption("<html><body><p align=\"center\">Run</p></body></html>");
        String english = "";
        for (String line : export(captionator.exportAsQtSmilAction).split("\n"))
            if (line.trim().endsWith("main\".en_US.qt.txt")) english = read(new File(line.trim()));
        assertTrue(english, english.contains("{justify:center}Run"));
    }

    @Test
    public void exportsStopAtACaptionTheyCannotTranslate() throws Exception {
        // The font tag is not closed before the b tag, so this caption cannot be translated into
        // the export formats.
        openProject(10);
        ((CaptionTrackEntry)englishEntries().get(0)).setHtmlStyledCaption(
            "<html><body><font color=\"#ff0000\" <b>Run</b></font></body></html>");
        // exportProject returns null when an export stops at such a caption; this holds for both
        // QuickTime and DFXP.
        assertNull(onEdt(() -> captionator.exportProject(new QuickTimeSmilExporter(captionator), false)));
        assertNull(onEdt(() -> captionator.exportProject(new DFXPExporter(captionator), false)));
    }

    static String read(File file) throws Exception {
        // The bytes are decoded as UTF-8, so non-ASCII characters in the exported files compare
        // correctly.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void captionsOutOfOrderAreRefused() throws Exception {
        // Row 2 now starts at 0.5 s, before the rows above it; the message counts rows from 1, so
        // it names row number 3.
        openProject(10);
        ((CaptionTrackEntry)englishEntries().get(2)).setStartTime(0.5);
        ((CaptionTrackEntry)englishEntries().get(2)).setCaptionSegments(null);
        String message = export(captionator.exportAsRealPlayerSmilAction);
        assertTrue(message, message.startsWith("Time values out of order starting at\nrow number 3"));
    }

    @Test
    public void aProjectWithNoFileMustBeSaved() throws Exception {
        File wav = TestMedia.writeWav(new File(folder.getRoot(), "talk.wav"), 2);
        // A new project built from a WAV has no file yet, so the DFXP export ends at once with the
        // save message.
        onEdt(() -> { captionator.newProject(wav); return null; });
        assertEquals("New project must be saved\nbefore it can be exported or played.",
                     export(captionator.exportAsDFXPAction));
    }
}
