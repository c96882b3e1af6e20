/*
 * Reads SAMI caption markup and turns it into CaptionTrack objects. Characters are fed one at a
 * time to the inherited tag parser, which hands each recognised tag to one of the inner handlers
 * and accumulated text to processTextContent. The handlers group paragraphs into SyncEntry records
 * by start time and build each paragraph's text as a styled Swing document. They share mutable
 * importer state: the open sync block and paragraph, the style stack and the current font size
 * index. After parsing, the entries are grouped into one track per paragraph class, speaker and
 * caption text at the same start time are merged, and blank entries become end times.
 */
package modelobjects.mediaframework.export;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.swing.CaptionHtmlWriter;
import modelobjects.util.TagLanguageParser;

/**
 * Imports SAMI captioning spec into a set of Magpie CaptionTracks.
 */
public class SamiImporter extends TagLanguageParser
{
    static final boolean DEBUG = false;

    /**
     * Command-line entry point that imports the SAMI file named by the first argument into a fresh
     * project. It prints every resulting track as XML on standard output, and any exception is
     * printed rather than rethrown.
     */
    static public void main (String args[])
    {
        try
        {
            MagpieProject project = new MagpieProject();
            File samiFile = new File (args[0]);
            Collection captionTracks = importSami (project, samiFile);
            // The collection is copied into a list so tracks can be fetched by index; the track
            // order follows the HashMap values view and is unspecified.
            List captionTrackList = new ArrayList (captionTracks);
            int n = captionTrackList.size();
            for (int i=0; i<n; i++)
            {
                CaptionTrack track = (CaptionTrack) captionTrackList.get(i);
                track.writeAsXML (new PrintWriter (System.out));
            }
            System.out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Takes a file argument, reads it in as a string, translates it
     * with a new importer, and then returns a Collection of
     * CaptionTracks.
     *
     * @param samiFile a SAMI-format file.
     * @return a Collection of CaptionTrack objects.
     * @throws IOException if file reading fails or if parsing fails.
     */
    static public Collection importSami (MagpieProject project, File samiFile)
        throws IOException
    {
        try
        {
            // FileReader decodes with the platform default charset, and the whole file is buffered
            // in memory before any parsing starts.
            FileReader reader = new FileReader (samiFile);
            StringWriter collector = new StringWriter();
            int c;
            while ((c=reader.read()) != -1)
            {
                collector.write ((char) c);
            }
            reader.close();
            String samiXmlSource = collector.toString();
            // A new importer is made per file because its collected sync entries and style stack
            // are never cleared between calls.
            SamiImporter importer = new SamiImporter (project);
            return importer.translate (samiXmlSource);
        }
        catch (TagFormatException badFormat)
        {
            // Parser format errors are rethrown as an IOException that carries only the
            // exception's toString text, so importSami declares IOException alone.
            throw new IOException (badFormat.toString());
        }
    }

    /**
     * The public constructor.
     *
     * @param project the project supplying the default caption and
     *        speaker styles.
     */
    public SamiImporter (MagpieProject project)
    {
        super();
        this.project = project;
    }

    /**
     * Translates a SAMI file into a list of CaptionTracks.
     *
     * @param samiXmlSource the file contents of a SAMI file.
     * @return a Collection of CaptionTracks.
     * @throws IOException if reading fails or if parsing fails.
     */
    public Collection translate (String samiXmlSource)
        throws IOException, TagFormatException
    {
        // Each character goes through the inherited parser, which dispatches tag handlers and text
        // callbacks as it goes. State left by an earlier call on the same importer, such as
        // syncEntries, is not reset.
        int n = samiXmlSource.length();
        for (int i=0; i<n; i++)
        {
            processCharacter (samiXmlSource.charAt(i));
        }
        // This flushes any text that follows the last tag, and closes a SYNC block left open,
        // before the collected entries are converted.
        processTextContent();
        if (currentSyncEntry != null)
        {
            new EndSyncTagHandler().processTag();
        }
        return convertCollectedData (syncEntries);
    }

    /////// CONVERT COLLECTED DATA TO CAPTION TRACKS /////////////

    /**
     * Converts the SyncEntries to a Collection of CaptionTracks.
     *
     * @param syncEntries the collected SyncEntries.
     * @return a Collection of CaptionTracks, one per track name.
     */
    Collection convertCollectedData (ArrayList syncEntries)
    {
        // Maps each paragraph class name to its CaptionTrack, so paragraphs with the same class in
        // different SYNC blocks land in one track.
        HashMap captionTrackMap = new HashMap();
        int n = syncEntries.size();
        for (int i=0; i<n; i++)
        {
            SyncEntry syncEntry = (SyncEntry) syncEntries.get(i);
            convertSyncEntry (syncEntry, captionTrackMap);
        }
        // The map's values view is returned directly, and end times are normalised on each track
        // in place before it is returned.
        Collection tracks = captionTrackMap.values();
        Iterator trackIter = tracks.iterator();
        while (trackIter.hasNext())
        {
            normalizeEndTimes ((CaptionTrack) trackIter.next());
        }
        return tracks;
    }

    /**
     * Every styled paragraph in one SYNC block shares that block's start time. A track is created
     * the first time its class name is seen, using the JVM default locale.
     */
    void convertSyncEntry (SyncEntry syncEntry, HashMap captionTrackMap)
    {
        double startTime = syncEntry.startTime;
        ArrayList textEntries = syncEntry.styledTextEntries;
        int n = textEntries.size();
        for (int i=0; i<n; i++)
        {
            StyledTextEntry textEntry = (StyledTextEntry) textEntries.get(i);
            String trackName = textEntry.trackName;
            CaptionTrack track = (CaptionTrack) captionTrackMap.get (trackName);
            if (track == null)
            {
                track = new CaptionTrack (trackName, Locale.getDefault());
                captionTrackMap.put (trackName, track);
            }
            convertStyledTextEntry (textEntry, startTime, track);
        }
    }

    void convertStyledTextEntry (StyledTextEntry styledTextEntry,
            double startTime, CaptionTrack track)
    {
        // Is there a caption track entry already created for this start time?
        // There could be 2 entries, one for the speaker and one for the
        // caption text.
        List entries = track.getTrackEntries();
        // Only the last entry already in the track is considered for merging, so a new entry is
        // appended unless that last one has the same start time.
        CaptionTrackEntry previousCaption =
                (CaptionTrackEntry)
                ((entries != null && entries.size() != 0)
                   // get the last one in the list, if one exists
                ? entries.get (entries.size()-1)
                : null);

        DefaultStyledDocument doc = styledTextEntry.document;
        try
        {
            String plainText = doc.getText (0, doc.getLength());
            String htmlSource = CaptionHtmlWriter.writeDocument (doc);
            CaptionTrackEntry cte = null;
            // Example: <SYNC Start=2000><P ID=Source>Ann<P>Hello first creates an entry at 2.0
            // holding the speaker "Ann", and the caption then finds it and fills in "Hello". A
            // second caption paragraph for the same track and time replaces the first one's
            // caption text.
            if (previousCaption != null &&
                    previousCaption.getStartTime() == startTime)
            {
                cte = previousCaption;
            }
            else
            {
                cte = new CaptionTrackEntry();
                cte.setStartTime (startTime);
                track.addCaptionTrackEntry (cte);
            }
            // The speaker flag decides which pair of fields is filled, so speaker and caption text
            // never overwrite each other.
            if (styledTextEntry.isSpeaker)
            {
                cte.setHtmlStyledSpeaker (htmlSource);
                cte.setPlainTextSpeaker (plainText);
            }
            else
            {
                cte.setHtmlStyledCaption (htmlSource);
                cte.setPlainTextCaption (plainText);
            }
        }
        catch (BadLocationException badLoc)
        {
            // An exception from reading or rendering the document happens before any entry is
            // created or changed, and it is only printed.
            badLoc.printStackTrace();
        }
    }

    /**
     * For each blank entry that follows an entry without an end time,
     * sets that entry's end time to the start time of the blank entry,
     * and then removes the blank entry.
     *
     * @param track the track to normalize.
     */
    void normalizeEndTimes (CaptionTrack track)
    {
        // An end time below zero counts as unset. Example: an entry at 1.0 with caption "Hi" and
        // no end time, followed by one at 3.0 with a blank speaker and caption, gives the first
        // entry an end time of 3.0. The blank entry is then removed from the list returned by
        // getTrackEntries.
        List entries = track.getTrackEntries();
        CaptionTrackEntry prevEntry = null;
        CaptionTrackEntry currEntry = null;
        for (ListIterator iter = entries.listIterator();
                iter.hasNext();)
        {
            currEntry = (CaptionTrackEntry) iter.next();
            String speaker = currEntry.getPlainTextSpeaker();
            String caption = currEntry.getPlainTextCaption();
            if (prevEntry != null && prevEntry.getEndTime() < 0.0 &&
                    (caption == null || caption.trim().length() == 0) &&
                    (speaker == null || speaker.trim().length() == 0))
            {
                prevEntry.setEndTime (currEntry.getStartTime());
                // Removal goes through the iterator so the loop can keep walking the same list
                // without a ConcurrentModificationException.
                iter.remove();
                // Clearing prevEntry means a second blank entry in a row is kept rather than
                // merged, because no open entry precedes it.
                prevEntry = null;
            }
            else
            {
                prevEntry = currEntry;
            }
        }
    }

    //////// CUSTOM TAG HANDLERS /////////////
    
    protected void addCustomTagHandlers()
    {
        // Registers one handler per recognised tag; each handler reports the characters that open
        // its tag through getTagStart.
        addTagHandler (new SyncTagHandler());
        addTagHandler (new EndSyncTagHandler());
        addTagHandler (new ParagraphTagHandler());
        addTagHandler (new FontTagHandler());
        addTagHandler (new EndFontTagHandler());
        addTagHandler (new BoldTagHandler());
        addTagHandler (new EndBoldTagHandler());
        addTagHandler (new ItalicTagHandler());
        addTagHandler (new EndItalicTagHandler());
        addTagHandler (new UnderlineTagHandler());
        addTagHandler (new EndUnderlineTagHandler());

        // BR and LI share one handler class, and each instance is built with its own opening
        // characters; both insert a line break.
        addTagHandler (new BreakTagHandler ("BR"));
        addTagHandler (new BreakTagHandler ("LI"));
    }

    /////// TEXT CONTENT HANDLER ///////////////

    AttributeSet getCurrentAttributes()
    {
        // Requires a non-empty stack. Before the first P tag nothing has been pushed, so peek
        // throws EmptyStackException.
        return ((StyleEntry) styleStack.peek()).attrSet;
    }

    /**
     * Pops the top entry for an end tag, but never the paragraph's base entry, so a stray end tag
     * cannot empty the stack; the base entry is then returned.
     */
    StyleEntry popStyleEntry()
    {
        return (StyleEntry) (styleStack.size() > 1 ? styleStack.pop() : styleStack.peek());
    }

    DefaultStyledDocument getDocument()
    {
        // Null when no paragraph is open, so text and breaks that arrive before the first P tag,
        // or after a SYNC close and before the next P, are dropped.
        return ((currentStyledTextEntry == null)
                ? null
                : currentStyledTextEntry.document);
    }
    
    /**
     * Makes a SimpleAttributeSet with the current attribute set set as its
     * parent.
     *
     * @return a SimpleAttributeSet.
     */
    SimpleAttributeSet makeStyleAttributeSet()
    {
        // The new set resolves missing attributes through the current top of the style stack.
        // Nested tags therefore inherit, so FONT inside B keeps bold while adding font settings.
        AttributeSet parent = getCurrentAttributes();
        return new SimpleAttributeSet (parent);
    }
    
    /**
     * This method is called with the accumulated text to add to the
     * current styled document. Runs of whitespace are collapsed into a
     * single space and entities are translated before the text is
     * inserted with the current attributes.
     *
     * @param content the accumulated text content.
     */
    protected void processTextContent (String content)
    {
        try
        {
            // Delimiters are returned as tokens, so each whitespace character arrives as its own
            // one-character token and the loop can detect runs of them.
            StringTokenizer toks = new StringTokenizer (content, " \t\n\r",true);
            StringBuffer textBuffer = new StringBuffer();
            boolean inWhitespace = false;
            Document document = getDocument();
            // The length is read once before the loop, and together with textBuffer it decides
            // whether leading whitespace is kept. Example: "  Hello   world\n" added to an empty
            // document gives "Hello world ", while the same text after existing content gives "
            // Hello world ".
            int docLength = document == null ? 0 : document.getLength();
            while (toks.hasMoreTokens())
            {
                String tok = toks.nextToken();
                char firstChar = tok.charAt(0);
                if (firstChar == ' ' || firstChar == '\t' ||
                        firstChar == '\n' || firstChar == '\r')
                {
                    // Whitespace.
                    if (!inWhitespace)
                    {
                        // Start of the whitespace run. Check to see if we
                        // should output a space. If we're not at the start
                        // of the document, then we should be.
                        if (docLength > 0 || textBuffer.length() > 0)
                        {
                            textBuffer.append (' ');
                        }
                        inWhitespace = true;
                    }
                }

                else
                {
                    inWhitespace = false;
                    if (tok.indexOf ('&') >= 0)
                    {
                        // Entities are translated after whitespace is collapsed, so each "&nbsp;"
                        // survives as its own space. A token never contains whitespace, so an
                        // entity split by a space is not recognised.
                        tok = translateEntities (tok);
                    }
                    textBuffer.append (tok);
                }
            }
            String text = textBuffer.toString();

            DefaultStyledDocument doc = getDocument();
            // Without an open paragraph the collapsed text is discarded.
            if (doc != null)
            {
                AttributeSet currentAttrs = getCurrentAttributes();
                // Text is appended with the attributes on top of the style stack at the time of
                // this call.
                doc.insertString (doc.getLength(), text, currentAttrs);
            }
        }
        catch (BadLocationException badLoc)
        {
            // A failed insertion only prints the error, and the text is lost.
            System.err.println (badLoc);
        }
    }

    /**
     * Translate SGML character and entity information.
     *
     * @param text the text to translate.
     */
    static String translateEntities (String text)
    {
        // Translate any entities.
        StringBuffer buf = new StringBuffer();
        // segmentStart marks the first character not yet copied, and each branch appends its
        // replacement and moves it past the entity. Example: "a&lt;b&amp;" gives "a<b&".
        int segmentStart = 0;
        int ampIndex;
        while ((ampIndex = text.indexOf ('&', segmentStart)) != -1)
        {
            buf.append (text.substring (segmentStart, ampIndex));
            String rest = text.substring (ampIndex);
            // Matches are checked as prefixes of the remaining text, so entity names are
            // case-sensitive and must end with a semicolon.
            if (rest.startsWith ("&nbsp;"))
            {
                buf.append (" ");
                segmentStart = ampIndex + 6;
            }
            else if (rest.startsWith ("&lt;"))
            {
                buf.append ("<");
                segmentStart = ampIndex + 4;
            }
            else if (rest.startsWith ("&gt;"))
            {
                buf.append (">");
                segmentStart = ampIndex + 4;
            }
            else if (rest.startsWith ("&amp;"))
            {
                buf.append ("&");
                segmentStart = ampIndex + 5;
            }
            else if (rest.startsWith ("&quot;"))
            {
                buf.append ("\"");
                segmentStart = ampIndex + 6;
            }
            else if (rest.startsWith ("&apos;"))
            {
                buf.append ("'");
                segmentStart = ampIndex + 6;
            }
            else if (rest.startsWith ("&#9834;"))
            {
                buf.append (musicNoteString);
                segmentStart = ampIndex + 7;
            }
            else if (rest.startsWith ("&#") && rest.indexOf (';') > 2)
            {
                // Character entity.
                int semi = rest.indexOf (';');
                String num = rest.substring (2, semi);
                try
                {
                    // The parsed number is cast to char, which keeps only its low 16 bits.
                    buf.append ((char) Integer.parseInt (num));
                    segmentStart = ampIndex + semi + 1;
                }
                catch (NumberFormatException notDecimal)
                {
                    buf.append ("&");
                    segmentStart = ampIndex + 1;
                }
            }
            else
            {
                // Unknown entities and bare ampersands are kept as a literal ampersand, followed
                // by the untouched text.
                buf.append ("&");
                segmentStart = ampIndex + 1;
            }
        }
        // Copies the tail after the last entity or ampersand, or the whole text when none was
        // found.
        buf.append (text.substring (segmentStart));
        return buf.toString();
    }

    static int musicNoteCodePoint [] = { 0x266a };
    static char [] musicCharData = { '\u266a' };
    /**
     * A one-character string holding the music note, produced for the matching numeric entity.
     */
    static String musicNoteString = new String (musicCharData);

    //////// INNER CLASSES /////////////////

    class SyncEntry
    {
        /**
         * The start time in seconds, or -1.0 when the SYNC tag had no Start attribute.
         */
        double startTime;
        SyncEntry (double startTime)
        {
            this.startTime = startTime;
        }
        /**
         * StyledTextEntry objects in document order, added as each paragraph ends.
         */
        ArrayList styledTextEntries = new ArrayList();
    }

    /**
     * Represents one P paragraph: the track it belongs to, whether it holds speaker or caption
     * text, and the styled document its text is built in.
     */
    class StyledTextEntry
    {
        String trackName;
        boolean isSpeaker;
        AttributeSet initialAttributes;
        DefaultStyledDocument document;
        StyledTextEntry (String trackName, boolean isSpeaker)
        {
            this.trackName = trackName;
            this.isSpeaker = isSpeaker;
            document = new DefaultStyledDocument();
            // The project defaults seed both the document and the base of the style stack, so text
            // with no tags still carries the speaker or caption style.
            initialAttributes = (isSpeaker
                   ? project.getDefaultSpeakerStyles()
                   : project.getDefaultCaptionStyles());
            document.setCharacterAttributes (0, 1, initialAttributes, false);
            document.setParagraphAttributes (0, 1, initialAttributes, false);
            // Building an entry resets the shared style stack, which drops any style tags left
            // open in the previous paragraph.
            styleStack.setSize (0);
            styleStack.push (new StyleEntry (initialAttributes, "INITIAL-ATTRS"));
        }
    }

    /**
     * One style-stack frame: the attribute set in force and the tag that pushed it, which the
     * end-tag handlers compare to report mismatches.
     */
    static class StyleEntry
    {
        AttributeSet attrSet;
        String tag;
        StyleEntry (AttributeSet attrSet, String tag)
        {
            this.attrSet = attrSet;
            this.tag = tag;
        }
    }

    public class SyncTagHandler extends AttributeParsingTagHandler
    {
        private char[] tagStart = "<SYNC".toCharArray();
        private char[] startAttr = "Start".toCharArray();

        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "sync";
        }

        /**
         * The Start attribute is read as whole milliseconds and stored in seconds. Example:
         * Start=1500 gives 1.5, a missing attribute gives -1.0, and a non-integer value makes
         * parseInt throw NumberFormatException.
         */
        public void processTag()
        {
            String startVal = getAttributeValue (startAttr);
            double syncTimeSeconds = (startVal == null)
                ? -1.0
                : (Integer.parseInt (startVal) / 1000.0);
            // SYNC blocks need no end tag: a second <SYNC> before </SYNC> ends the open block.
            if (currentSyncEntry != null)
            {
                new EndSyncTagHandler().processTag();
            }
            currentSyncEntry = new SyncEntry (syncTimeSeconds);
        }
    }

    public class EndSyncTagHandler extends DefaultTagHandler
    {
        private char[] tagStart = "</SYNC".toCharArray();
        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "end sync";
        }

        /**
         * Closes the open paragraph by flushing its pending text into its document, then adds the
         * sync block to syncEntries. SyncTagHandler and translate run this same logic to close a
         * block implicitly.
         */
        public void processTag()
        {
            if (currentStyledTextEntry != null)
            {
                // Implicit end of the previous styled entry
                processTextContent();
                // Text must be flushed before the paragraph is added, so the last words before the
                // close tag belong to this paragraph.
                currentSyncEntry.styledTextEntries.add (currentStyledTextEntry);
                currentStyledTextEntry = null;
            }
            // A final block without an end tag is closed by translate.
            syncEntries.add (currentSyncEntry);
            currentSyncEntry = null;
        }
    }

    public class ParagraphTagHandler extends AttributeParsingTagHandler
    {
        private char[] tagStart = "<P".toCharArray();
        private char[] idAttr = "ID".toCharArray();
        private char[] classAttr = "Class".toCharArray();
        private String SOURCE = "Source";

        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "P";
        }

        /**
         * A new P ends the previous paragraph the same way an end SYNC tag does. The Class
         * attribute names the track and defaults to DEFAULT_TRACK_NAME, and an ID equal to
         * "Source" marks speaker text. Example: <P Class=X ID=Source> starts speaker text for
         * track X, and a P with no ID starts caption text.
         */
        public void processTag()
        {
            if (currentStyledTextEntry != null)
            {
                // Implicit end of the previous styled entry
                processTextContent();
                currentSyncEntry.styledTextEntries.add (currentStyledTextEntry);
              currentStyledTextEntry = null;
            }
            String trackName = getAttributeValue (classAttr);
            String targetId = getAttributeValue (idAttr);
            if (trackName == null)
            {
                trackName = DEFAULT_TRACK_NAME;
            }
            boolean isSpeaker = SOURCE.equals (targetId);
            currentStyledTextEntry = new StyledTextEntry (trackName, isSpeaker);
            // Repeats the stack reset done by the StyledTextEntry constructor, leaving exactly one
            // base frame.
            styleStack.setSize (0);
            styleStack.push (new StyleEntry (
                currentStyledTextEntry.initialAttributes,"initial-attrs"));
        }
    }

    public class BoldTagHandler extends DefaultTagHandler
    {
        private char[] tagStart = "<B".toCharArray();

        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "bold";
        }

        /**
         * Pushes a frame that inherits everything in force and adds bold. Text is styled from the
         * top frame, so bold lasts until this frame is popped.
         */
        public void processTag()
        {
            SimpleAttributeSet attrs = makeStyleAttributeSet();
            StyleConstants.setBold (attrs, true);
            styleStack.push (new StyleEntry (attrs, "B"));
        }
    }

    public class EndBoldTagHandler extends DefaultTagHandler
    {
        private char[] tagStart = "</B".toCharArray();
        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "end-bold";
        }

        public void processTag()
        {
            // Pops whatever is on top. A mismatch is only reported, so the stack still shrinks by
            // one unless only the base frame remains.
            StyleEntry top = popStyleEntry();
            if (!"B".equals (top.tag))
            {
                System.out.println ("Mismatched </B> tag");
            }
        }
    }

    public class ItalicTagHandler extends DefaultTagHandler
    {
        private char[] tagStart = "<I".toCharArray();

        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "italic";
        }

        public void processTag()
        {
            // Same inheritance as the bold handler, adding italic.
            SimpleAttributeSet attrs = makeStyleAttributeSet();
            StyleConstants.setItalic (attrs, true);
            styleStack.push (new StyleEntry (attrs, "I"));
        }
    }

    public class EndItalicTagHandler extends DefaultTagHandler
    {
        private char[] tagStart = "</I".toCharArray();
        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "end-italic";
        }

        public void processTag()
        {
            // Same pop-and-report rule as the bold end tag.
            StyleEntry top = popStyleEntry();
            if (!"I".equals (top.tag))
            {
                System.out.println ("Mismatched </I> tag");
            }
        }
    }

    public class UnderlineTagHandler extends DefaultTagHandler
    {
        private char[] tagStart = "<U".toCharArray();

        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "underline";
        }

        public void processTag()
        {
            // Adds underline on top of the inherited attributes.
            SimpleAttributeSet attrs = makeStyleAttributeSet();
            StyleConstants.setUnderline (attrs, true);
            styleStack.push (new StyleEntry (attrs, "U"));
        }
    }

    public class EndUnderlineTagHandler extends DefaultTagHandler
    {
        private char[] tagStart = "</U".toCharArray();
        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "end-underline";
        }

        public void processTag()
        {
            // Same pop-and-report rule as the bold end tag.
            StyleEntry top = popStyleEntry();
            if (!"U".equals (top.tag))
            {
                System.out.println ("Mismatched </U> tag");
            }
        }
    }

    /**
     * Handle the 2 break pseudo-tags, <BR> and <LI>.
     */
    public class BreakTagHandler extends DefaultTagHandler
    {
        private final char[] tagStart;

        public BreakTagHandler (String tagName)
        {
            // Builds the opening characters from the name, so "BR" becomes "<BR".
            this.tagStart = (new StringBuffer ("<"+tagName)).toString().toCharArray();
        }

        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "break";
        }

        public void processTag()
        {
            try
            {
                // Appends a newline with the current attributes; outside a paragraph the break is
                // ignored.
                DefaultStyledDocument doc = getDocument();
                if (doc != null)
                {
                    AttributeSet currentAttrs = getCurrentAttributes();
                    doc.insertString (doc.getLength(), "\n", currentAttrs);
                }
            }
            catch (BadLocationException badLoc)
            {
                System.err.println (badLoc);
            }
        }
    }

    public class FontTagHandler extends AttributeParsingTagHandler
    {
        /**
         * Point sizes indexed by font size 0 to 7; the default index 3 gives 14 points.
         */
        private int [] fontSizeMap = { 8, 10, 12, 14, 18, 24, 36, 48 };

        private char[] tagStart = "<FONT".toCharArray();
        private char[] faceAttr = "FACE".toCharArray();
        private char[] sizeAttr = "SIZE".toCharArray();
        private char[] colorAttr = "COLOR".toCharArray();
        private char[] bgColorAttr = "BGCOLOR".toCharArray();

        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "font";
        }

        public void processTag()
        {
            // Only attributes present on the tag are set, and the rest resolve through the parent
            // frame.
            SimpleAttributeSet attrs = makeStyleAttributeSet();
            String faceValue = getAttributeValue (faceAttr);
            if (faceValue != null)
            {
                StyleConstants.setFontFamily (attrs, faceValue);
            }
            String sizeValue = getAttributeValue (sizeAttr);
            if (sizeValue != null)
            {
                // Signed values adjust the importer-wide fontSize index rather than the parent
                // frame's size, and the end FONT tag does not restore the index. Example: from 3,
                // SIZE=+2 gives index 5 and 18 points. SIZE=-5 gives -2, which is clamped to 0 and
                // 8 points. SIZE=9 is clamped to 7 and 48 points.
                if (sizeValue.startsWith ("+"))
                {
                    fontSize += Integer.decode (sizeValue.substring (1)).intValue();
                }
                else if (sizeValue.startsWith ("-"))
                {
                    fontSize -= Integer.decode (sizeValue.substring (1)).intValue();
                }
                else
                {
                    fontSize = Integer.decode (sizeValue).intValue();
                }
                fontSize = Math.min (7, Math.max (0, fontSize));
                StyleConstants.setFontSize (attrs, fontSizeMap[fontSize]);
            }
            String colorValue = getAttributeValue (colorAttr);
            if (colorValue != null)
            {
                // Integer.decode accepts decimal or hexadecimal with a "#", "0x" or "0X" prefix,
                // and a colour name throws NumberFormatException. Example: COLOR=#FF0000 decodes
                // to 0xFF0000, which Color reads as red.
                Integer val = Integer.decode (colorValue);
                StyleConstants.setForeground (attrs, new Color (val.intValue()));
            }
            String bgColorValue = getAttributeValue (bgColorAttr);
            if (bgColorValue != null)
            {
                Integer val = Integer.decode (bgColorValue);
                StyleConstants.setBackground (attrs, new Color (val.intValue()));
            }
            styleStack.push (new StyleEntry (attrs, "FONT"));
        }
    }

    public class EndFontTagHandler extends DefaultTagHandler
    {
        private char[] tagStart = "</FONT".toCharArray();
        public char[] getTagStart()
        {
            return tagStart;
        }

        public String getHandledTagName()
        {
            return "end-font";
        }

        public void processTag()
        {
            // Same pop-and-report rule as the bold end tag.
            StyleEntry top = popStyleEntry();
            if (!"FONT".equals (top.tag))
            {
                System.out.println ("Mismatched </FONT> tag");
            }
        }
    }

    ////////// FIELD VARIABLES ///////////////////
    private static final String DEFAULT_TRACK_NAME = "Default Captions";
    /**
     * Supplies the default speaker and caption styles to each new StyledTextEntry.
     */
    private MagpieProject project;
    /**
     * Style frames for the open paragraph. The bottom frame holds the project defaults, and the
     * end-tag handlers never pop it.
     */
    private Stack styleStack = new Stack();
    /**
     * Index into fontSizeMap shared by all FONT tags for the whole import; only SIZE values change
     * it.
     */
    private int fontSize = 3;
    private int alignment = 0;

    /**
     * Closed SYNC blocks in input order; this list is never cleared.
     */
    private ArrayList syncEntries = new ArrayList();
    /**
     * The open SYNC block, which is null after a close and before the next SYNC tag.
     */
    private SyncEntry currentSyncEntry;
    /**
     * The open paragraph, which is null when no P tag is open; the tag and text handlers use it to
     * find the target document.
     */
    private StyledTextEntry currentStyledTextEntry;
}
