/*
 * Turns the text of a DFXP caption document into caption tracks. importDFXP reads the file as
 * UTF-8, and translate feeds it one character at a time to the inherited tag parser, whose
 * handlers are registered in addCustomTagHandlers. The paragraph, SYNC and div handlers share the
 * current-entry fields: each paragraph opens a StyledTextEntry with its own styled document, and
 * the next paragraph or the closing SYNC or div files it into the open SyncEntry or DivEntry.
 * Inline tags push copies of the current attributes onto a shared style stack and end tags pop
 * them, while text content is inserted into the open document under the top attributes. After
 * parsing, each SyncEntry becomes CaptionTrackEntry objects grouped by track name, and entries
 * with no end time are closed by the empty entry that follows them.
 */
package modelobjects.mediaframework.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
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

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.swing.CaptionHtmlWriter;
import modelobjects.mediaframework.swing.SimpleHtmlTranslator;
import modelobjects.util.TagLanguageParser;

/***********************************************************************
 * Reads a DFXP document and collects its styled text into caption tracks.
 ***********************************************************************/
public class DFXPImporter extends TagLanguageParser
{
  final static boolean DEBUG = false;

  private static final String DEFAULT_TRACK_NAME = "Default Captions";


//----------------------------------------------------------------------
public static void main(String[] args) {
  // Expects the DFXP path as the first argument; without one, args[0] throws and the catch below
  // prints the stack trace.
  try {
    // input: a DFXP document name; the tracks are written to stdout as XML
    MagpieProject project = new MagpieProject();

    File dfxpFile = new File(args[0]);
    Collection captionTracks = importDFXP(project, dfxpFile);

    // The collection is copied into a list so tracks can be read by index; their order comes from
    // the HashMap values returned by importDFXP, so it is not defined.
    List captionTrackList = new ArrayList(captionTracks);

    int n = captionTrackList.size();
    for (int i = 0; i < n; ++i) {
      CaptionTrack track = (CaptionTrack) captionTrackList.get(i);
      track.writeAsXML(new PrintWriter(System.out));
    }
    System.out.flush();
  } catch (Exception e) {
    e.printStackTrace();
  }
}

//----------------------------------------------------------------------
public static Collection importDFXP(MagpieProject project, File dfxpFile)
    throws IOException
{
  try {
    // The whole file is decoded as UTF-8 into one string, one char at a time, before any parsing
    // starts.
    Reader reader =
        new InputStreamReader(new FileInputStream(dfxpFile), "UTF-8");
    StringWriter collector = new StringWriter();

    int ch;
    while ((ch = reader.read()) != -1) {
      collector.write((char)ch);
    }
    reader.close();

    String dfxpXmlSource = collector.toString();

    // A fresh importer is made for each file because its entry lists, current entries and style
    // stack hold state across a translate call.
    DFXPImporter importer =
        new DFXPImporter(project);
    return importer.translate(dfxpXmlSource);

  } catch(TagLanguageParser.TagFormatException badFormat) {
    // Parser format errors are rethrown as IOException carrying the original exception's toString
    // text, so callers handle one exception type.
    throw new IOException(badFormat.toString());
  }
}

//----------------------------------------------------------------------
// Public Methods:
//----------------------------------------------------------------------

public DFXPImporter(MagpieProject project) {
  super();
  // The project supplies the default caption and speaker styles for each new StyledTextEntry.
  this.project = project;
}


/** ***
 * Parses the designated DFXP document and converts the collected
 * styled text into caption tracks.
 *
 * @param  dfxpXmlSource the source of a DFXP document
 * @return a collection of caption tracks
 */
public Collection translate(String dfxpXmlSource)
    throws IOException, TagFormatException
{
  // Every character goes to the inherited parser in order; the handlers and processTextContent
  // below update this object's fields as tags and text are recognized.
  int n = dfxpXmlSource.length();
  for (int i = 0; i < n; ++i) {
    processCharacter(dfxpXmlSource.charAt(i));
  }
  // Diagnostic listing to standard output of each div and the begin and end times of its entries.
  System.out.println("There are ["+Integer.toString(divEntries.size())+"] DivEntries");
  for (int i=0; i<divEntries.size();i++) {
    DivEntry divEntry = (DivEntry) divEntries.get(i);
    System.out.println("For DivEntry["+Integer.toString(i)+"] there are ["+Integer.toString(divEntry.styledTextEntries.size())+"] styledTextEntries");
    for (int j=0; j<divEntry.styledTextEntries.size();j++) {
      StyledTextEntry textEntry = (StyledTextEntry) divEntry.styledTextEntries.get(j);
      System.out.println(textEntry.toString());
    }

  }

  // Only paragraphs closed by a later P, /SYNC or /div tag have been filed; the lists below hold
  // nothing else.
  processTextContent();
  // Paragraphs collected in divs, outside any SYNC, each start at their own begin time.
  for (int i = 0; i < divEntries.size(); i++) {
    ArrayList textEntries = ((DivEntry) divEntries.get(i)).styledTextEntries;
    for (int j = 0; j < textEntries.size(); j++) {
      StyledTextEntry textEntry = (StyledTextEntry) textEntries.get(j);
      // Example: a div paragraph with begin 2.5 becomes a SyncEntry at 2.5 holding only that
      // paragraph; these entries are appended after all SYNC-collected ones, so they come later in
      // each track's list.
      SyncEntry syncEntry = new SyncEntry(textEntry.beginTime);
      syncEntry.styledTextEntries.add(textEntry);
      syncEntries.add(syncEntry);
    }
  }
  return convertCollectedData(syncEntries);
}

/** ***
 * Converts the syncEntries data into CaptionTrack instances.
 *
 * @return a collection of caption tracks
 */
Collection convertCollectedData(ArrayList syncEntries) {
  // Maps track name to CaptionTrack; the first text entry with a new name creates its track.
  HashMap captionTrackMap = new HashMap();
  int n = syncEntries.size();
  for (int i = 0; i < n; ++i) {
    SyncEntry syncEntry = (SyncEntry) syncEntries.get(i);
    convertSyncEntry(syncEntry, captionTrackMap);
  }
  // values() is a view of the map, so the returned tracks come in no defined order.
  Collection tracks = captionTrackMap.values();

  // End each caption that is followed by an empty entry at that entry's
  // start time.
  Iterator trackIter = tracks.iterator();
  while (trackIter.hasNext()) {
    normalizeEndTimes((CaptionTrack) trackIter.next());
  }

  return tracks;
}

/** ***
 * Translates the designated <code>SyncEntry</code> into one or more
 * <code>CaptionTrackEntry</code> instances, storing them in the
 * <code>CaptionTrack</code> of the provided map that matches each
 * entry's track name.
 *
 * @param syncEntry the sync entry to translate
 * @param captionTrackMap a map of track name keys to caption track values
 */
void convertSyncEntry(SyncEntry syncEntry, HashMap captionTrackMap) {
  // Every text entry of this sync gets the sync's start time; the entry's own begin time is not
  // used here, though its end time is.
  double startTime = syncEntry.startTime;
  ArrayList textEntries = syncEntry.styledTextEntries;
  int n = textEntries.size();
  for (int i = 0; i < n; ++i) {
    StyledTextEntry textEntry =
        (StyledTextEntry) textEntries.get(i);
    String trackName = textEntry.trackName;
    // Tracks are keyed by the paragraph's Class attribute, or else by its div's language, so
    // paragraphs with neither share one track.
    CaptionTrack track = (CaptionTrack) captionTrackMap.get(trackName);
    if (track == null) {
      // New tracks get the JVM default locale, not the div's language.
      track = new CaptionTrack(trackName, Locale.getDefault());
      captionTrackMap.put(trackName, track);
    }
    convertStyledTextEntry(textEntry, startTime, track);
  }
}

/** ***
 * Translates the designated <code>StyledTextEntry</code> into a
 * <code>CaptionTrackEntry</code>, storing it in the designated
 * <code>CaptionTrack</code> instance and setting their start time
 * to the designated one.
 *
 * @param styledTextEntry the styled text entry to translate
 * @param track the track to which to add it
 */
void convertStyledTextEntry(StyledTextEntry styledTextEntry, double startTime,
                           CaptionTrack track) {
  // Only the track's last entry is checked, so entries sharing a start time merge only when they
  // arrive one after another.
  List entries = track.getTrackEntries();
  CaptionTrackEntry previousCaption =
      (CaptionTrackEntry)
      (entries == null || entries.size() == 0?
       null: entries.get(entries.size()-1));

  DefaultStyledDocument doc = styledTextEntry.document;
  try {
    // Plain text and HTML come from the same document, so both forms carry the same words.
    String plainText = doc.getText(0, doc.getLength());
    String htmlSource = CaptionHtmlWriter.writeDocument(doc);

    // Use the existing entry for this timestamp if one exists
    CaptionTrackEntry cte = null;
    // Exact double equality decides the merge: a second paragraph at 5.0 s is written into the
    // entry the first one created, and that entry keeps its first end time.
    if (previousCaption != null &&
        previousCaption.getStartTime() == startTime) {
      cte = previousCaption;
    } else {
      cte = new CaptionTrackEntry();
      cte.setStartTime(startTime);
      // End times below zero are filled in later by normalizeEndTimes.
      cte.setEndTime(styledTextEntry.endTime);
      track.addCaptionTrackEntry(cte);
    }
    // Speaker and caption text go to separate fields, so a speaker and a caption at the same start
    // time end up in one entry.
    if (styledTextEntry.isSpeaker) {
      cte.setHtmlStyledSpeaker(htmlSource);
      cte.setPlainTextSpeaker(plainText);
    } else {
      cte.setHtmlStyledCaption(htmlSource);
      cte.setPlainTextCaption(plainText);
    }
  } catch (BadLocationException badLoc) {
    // If reading the document fails, nothing is added or changed for this entry and conversion
    // goes on with the next one.
    badLoc.printStackTrace();
  }
}

/** ***
 * Scans the designated track entries; every entry without an end time
 * that is followed by an entry with empty speaker and caption text gets
 * that entry's start time as its end time, and the empty entry is removed.
 *
 * @param track the caption track to normalize
 */
void normalizeEndTimes(CaptionTrack track) {
  // Example: A at 1.0 with end -1 and text, followed by an empty B at 4.0, leaves A ending at 4.0
  // and B removed.
  List entries = track.getTrackEntries();
  CaptionTrackEntry prevEntry = null;
  CaptionTrackEntry currEntry = null;
  for (ListIterator iter = entries.listIterator();
       iter.hasNext(); ) {
    currEntry = (CaptionTrackEntry) iter.next();
    String speaker = currEntry.getPlainTextSpeaker();
    String caption = currEntry.getPlainTextCaption();
    // Only an entry whose end time is below zero is extended, and only by a following entry with
    // no visible text in either field; whitespace-only text counts as empty.
    if (prevEntry != null && prevEntry.getEndTime() < 0 &&
        (caption == null || caption.trim().length() == 0) &&
        (speaker == null || speaker.trim().length() == 0)) {
      prevEntry.setEndTime(currEntry.getStartTime());
      iter.remove();
      // Clearing prevEntry keeps the entry after a removed one from being paired: with A open,
      // empty B and empty C, only B is removed and C stays.
      prevEntry = null;
    } else {
      prevEntry = currEntry;
    }
  }
}

//----------------------------------------------------------------------
// TagLanguageParser Method Implementation:
//----------------------------------------------------------------------

/** ***
 * This method adds all the handlers of the DFXP elements
 * to this builder.
 */
protected void addCustomTagHandlers() {
  addTagHandler(new SyncTagHandler());
  addTagHandler(new EndSyncTagHandler());

  // The div wraps the content of one language
  addTagHandler(new DivTagHandler());
  addTagHandler(new EndDivTagHandler());

  // Each paragraph starts a new styled text entry
  addTagHandler(new ParagraphTagHandler());

  addTagHandler(new SpanTagHandler());
  addTagHandler(new EndSpanTagHandler());

  addTagHandler(new FontTagHandler());
  addTagHandler(new EndFontTagHandler());

  addTagHandler(new BoldTagHandler());
  addTagHandler(new EndBoldTagHandler());
  addTagHandler(new ItalicTagHandler());
  addTagHandler(new EndItalicTagHandler());
  addTagHandler(new UnderlineTagHandler());
  addTagHandler(new EndUnderlineTagHandler());

  // Text layout tags:
  addTagHandler(new BreakTagHandler("BR"));

  // the BreakTagHandler writes a newline in to the document being processed
  addTagHandler(new BreakTagHandler("LI"));
}

//----------------------------------------------------------------------
// Helper Methods:
//----------------------------------------------------------------------

AttributeSet getCurrentAttributes() {
  // Requires a non-empty stack. End tags never pop the seeded bottom entry.
  return ((StyleEntry) styleStack.peek()).attrSet;
}

//----------------------------------------------------------------------
/**
 * Pops the top entry for an end tag, but never the seeded bottom entry, so a stray end tag cannot
 * empty the stack; the bottom entry is then returned.
 */
StyleEntry popStyleEntry() {
  return (StyleEntry) (styleStack.size() > 1? styleStack.pop(): styleStack.peek());
}

//----------------------------------------------------------------------
DefaultStyledDocument getDocument() {
  // There is no document while no paragraph is open; text and breaks arriving then are dropped.
  return (currentStyledTextEntry == null?
          null: currentStyledTextEntry.document);
}

//----------------------------------------------------------------------
SimpleAttributeSet makeStyleAttributeSet() {
  AttributeSet parent = getCurrentAttributes();
  return new SimpleAttributeSet(parent);
}

//----------------------------------------------------------------------

protected void processTextContent(String content) {
  try {
    // Whitespace characters come back as their own tokens, so each token is either all whitespace
    // or contains none.
    StringTokenizer toks = new StringTokenizer(content, " \t\n\r", true);
    StringBuffer textBuffer = new StringBuffer();
    boolean inWhitespace = false;
    Document document = getDocument();
    // The length is read once before the loop and only decides whether leading whitespace counts.
    int docLength = (document == null? 0: document.getLength());
    while (toks.hasMoreTokens()) {
      String tok = toks.nextToken();
      char firstChar = tok.charAt(0);
      if (firstChar == ' ' || firstChar == '\t' ||
          firstChar == '\n' || firstChar == '\r') {
        if (!inWhitespace) {
          // Each run of whitespace becomes one space, except at the very start of an empty
          // document: "  Hello \n world " into an empty document yields "Hello world ", keeping
          // the trailing space.
          if (docLength > 0 || textBuffer.length() > 0) {
            textBuffer.append(' ');
          }
          inWhitespace = true;
        }
      } else {
        inWhitespace = false;
        // Only tokens with an ampersand are decoded; a decoded &nbsp; is a plain space inside the
        // token and does not start a whitespace run.
        if (tok.indexOf('&') >= 0) {
          tok = translateEntities(tok);
        }
        textBuffer.append(tok);
      }
    }
    String text = textBuffer.toString();

    DefaultStyledDocument doc = getDocument();
    if (doc != null) {
      AttributeSet currentAttrs = getCurrentAttributes();
      // Text is appended at the end under the style on top of the stack, so the tags opened before
      // it style it.
      doc.insertString(doc.getLength(), text, currentAttrs);
    }
  } catch (BadLocationException badLoc) {
    System.err.println(badLoc);
  }
}

/**
 * Decodes the five XML named entities, &nbsp; and decimal character references; everything else is
 * copied unchanged.
 */
static String translateEntities(String source) {
  StringBuffer buf = new StringBuffer();
  int start = 0;
  // Scanning resumes after each replacement, so a decoded "&" is never read again. "&amp;lt;"
  // becomes "&lt;", not "<". An unknown sequence keeps its "&" literally: "a&lt;b&x" becomes
  // "a<b&x".
  for (int amp; (amp = source.indexOf('&', start)) != -1; ) {
    buf.append(source.substring(start, amp));
    String rest = source.substring(amp);
    if (rest.startsWith("&nbsp;")) {
      buf.append(" ");
      start = amp + 6;
    } else if (rest.startsWith("&lt;")) {
      buf.append("<");
      start = amp + 4;
    } else if (rest.startsWith("&gt;")) {
      buf.append(">");
      start = amp + 4;
    } else if (rest.startsWith("&amp;")) {
      buf.append("&");
      start = amp + 5;
    } else if (rest.startsWith("&quot;")) {
      buf.append("\"");
      start = amp + 6;
    } else if (rest.startsWith("&apos;")) {
      buf.append("'");
      start = amp + 6;
    } else if (rest.startsWith("&#") && rest.indexOf(';') > 2) {
      int semi = rest.indexOf(';');
      String num = rest.substring(2, semi);
      try {
        buf.append((char) Integer.parseInt(num));
        start = amp + semi + 1;
      } catch (NumberFormatException badNumber) {
        // Not a decimal character reference
        buf.append("&");
        // Only the "&" is consumed, so a hex reference such as "&#x41;" is kept as written: its
        // remainder is copied as plain text on the next pass.
        start = amp + 1;
      }
    } else {
      buf.append("&");
      start = amp + 1;
    }
  }
  // Copies whatever follows the last ampersand handled, or the whole string when there was none.
  buf.append(source.substring(start));
  return buf.toString();
}

//----------------------------------------------------------------------
// Fields:
//----------------------------------------------------------------------

private Stack styleStack = new Stack();
/**
 * Shared by the span and FONT handlers and never reset between paragraphs: FONT treats it as an
 * index 0..7 into its size table, while a span stores a point size here.
 */
private int fontSize = 3;
private int alignment = 0;
/**
 * First the entries built from SYNC elements, then, added in translate, the one-paragraph entries
 * made from divs.
 */
private ArrayList syncEntries = new ArrayList();
private SyncEntry currentSyncEntry;
/**
 * The paragraph being built; the next P, /SYNC or /div tag files it and clears this field.
 */
private StyledTextEntry currentStyledTextEntry;

private ArrayList divEntries = new ArrayList();
/**
 * The open div; while it is set, another div tag throws.
 */
private DivEntry currentDivEntry;

/**
 * Source of the default caption and speaker styles for new paragraphs.
 */
private MagpieProject project;

//----------------------------------------------------------------------
class SyncEntry
{
  /**
   * Groups the text entries that share one start time, in seconds; -1.0 when the SYNC had no Start
   * attribute.
   */
  SyncEntry(double startTime) {
    this.startTime = startTime;
  }

  double startTime;
  ArrayList styledTextEntries = new ArrayList();
}

//----------------------------------------------------------------------
class DivEntry
{
  /**
   * language is the div's xml:lang value and may be null.
   */
  DivEntry(String language) {
    this.language = language;
  }

  String language;

  ArrayList styledTextEntries = new ArrayList();
}

//----------------------------------------------------------------------
class StyledTextEntry
{
  StyledTextEntry(String trackName, boolean isSpeaker,
                  double beginTime, double endTime) {
    this.trackName = trackName;
    this.isSpeaker = isSpeaker;
    this.beginTime = beginTime;
    this.endTime = endTime;
    // Each paragraph gets its own document, which is later turned into plain and HTML text.
    document = new DefaultStyledDocument();

    // Start with the default styles for this type of text
    initialAttributes =
        (isSpeaker?
         project.getDefaultSpeakerStyles():
         project.getDefaultCaptionStyles()
         );
    // An empty DefaultStyledDocument still holds its implicit end-of-content newline, so range
    // 0..1 exists and the defaults land on that character and on the first paragraph.
    document.setCharacterAttributes
        (0, 1, initialAttributes, false);
    document.setParagraphAttributes
        (0, 1, initialAttributes, false);
    // Resets the importer's shared style stack to the new defaults, so styles left open in the
    // previous paragraph do not carry over.
    styleStack.setSize(0);
    styleStack.push(new StyleEntry(initialAttributes, "INITIAL-ATTRS"));
  }
  String trackName;
  boolean isSpeaker;
  double beginTime;
  double endTime;
  AttributeSet initialAttributes;
  DefaultStyledDocument document;

  /**
   * Shows only the begin and end times, formatted by FrameworkUtils, for the diagnostic listing in
   * translate.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("begin=["+FrameworkUtils.getTimeString(beginTime)
      +"] end=["+FrameworkUtils.getTimeString(endTime)
      +"]");

    return sb.toString();
  }
}

//----------------------------------------------------------------------
static class StyleEntry
{
  /**
   * tag is what an end handler compares against; the bottom entry's tag matches no end tag.
   */
  StyleEntry(AttributeSet attrSet, String tag) {
    this.attrSet = attrSet;
    this.tag = tag;
  }
  AttributeSet attrSet;
  String tag;
}


//----------------------------------------------------------------------
public class DivTagHandler extends AttributeParsingTagHandler
{
  private char[] tagStart = "<div".toCharArray();
  private char[] langAttr = "xml:lang".toCharArray();

  public DivTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "div"; }

  public void processTag() {
    System.out.println("Processing a <div> tag");
    // Null when the div has no xml:lang; its paragraphs then use DEFAULT_TRACK_NAME unless they
    // carry a Class attribute.
    String langVal = getAttributeValue(langAttr);

    // A div opened while another is still open throws IllegalStateException, which ends the parse.
    if (currentDivEntry != null) {
      throw new IllegalStateException("ERROR: nested <DIV> tags");
    } else {
      currentDivEntry = new DivEntry(langVal);
    }
  }
}

//----------------------------------------------------------------------
public class EndDivTagHandler extends DefaultTagHandler
{
  private char[] tagStart = "</div".toCharArray();

  public EndDivTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "end div"; }

  public void processTag() {
    System.out.println("Processing a </div> tag");
    // A paragraph still open at the div's end is finished and filed into this div.
    if (currentStyledTextEntry != null) {
      processTextContent();
      currentDivEntry.styledTextEntries.add(currentStyledTextEntry);
      currentStyledTextEntry = null;
    }

    // The div joins divEntries only at its end tag, after all its paragraphs.
    divEntries.add(currentDivEntry);
    currentDivEntry = null;
  }
}

//----------------------------------------------------------------------
public class SyncTagHandler extends AttributeParsingTagHandler
{
  private char[] tagStart = "<SYNC".toCharArray();
  private char[] startAttr = "Start".toCharArray();

  public SyncTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "sync"; }

  public void processTag() {
    String startVal = getAttributeValue(startAttr);
    // Start is in whole milliseconds: "1500" gives 1.5 seconds; a non-integer value makes
    // Integer.parseInt throw NumberFormatException.
    double syncTimeSeconds = (startVal == null? -1.0: Integer.parseInt(startVal) / 1000.0);

    if (currentSyncEntry != null) {
      throw new IllegalStateException("ERROR: nested <SYNC> tags");
    } else {
      currentSyncEntry =
          new SyncEntry(syncTimeSeconds);
    }
  }
}

//----------------------------------------------------------------------
public class EndSyncTagHandler extends DefaultTagHandler
{
  private char[] tagStart = "</SYNC".toCharArray();

  public EndSyncTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "end sync"; }

  public void processTag() {
    // The last paragraph inside the SYNC is filed here; earlier ones were filed by the next P tag.
    if (currentStyledTextEntry != null) {
      processTextContent();
      currentSyncEntry.styledTextEntries.add(currentStyledTextEntry);
      currentStyledTextEntry = null;
    }

    // The sync is added only at its end tag, so syncEntries keeps document order.
    syncEntries.add(currentSyncEntry);
    currentSyncEntry = null;
  }
}

//----------------------------------------------------------------------
public class ParagraphTagHandler extends AttributeParsingTagHandler
{
  private char[] tagStart = "<P".toCharArray();
  private char[] beginAttr = "begin".toCharArray();
  private char[] endAttr = "end".toCharArray();
  private char[] bgColorAttr = "tts:backgroundColor".toCharArray();
  private char[] classAttr = "Class".toCharArray();

  public ParagraphTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "P"; }

  public void processTag() {
    System.out.println("found a <P> tag");

    // Track name precedence: the Class attribute, then the div's xml:lang, then
    // DEFAULT_TRACK_NAME.
    String trackName = getAttributeValue(classAttr);
    if (trackName == null) {
      trackName = (currentDivEntry != null && currentDivEntry.language != null?
                   currentDivEntry.language: DEFAULT_TRACK_NAME);
    }
    String beginVal = getAttributeValue(beginAttr);
    String endVal = getAttributeValue(endAttr);
    // The begin time becomes the caption start only for paragraphs outside a SYNC; inside one, the
    // start comes from the SYNC.
    double beginTimeSeconds = FrameworkUtils.translateTimeString(beginVal);
    double endTimeSeconds = FrameworkUtils.translateTimeString(endVal);

    // We have a new text entry to manage; finish the previous one first, in its SYNC or, in a
    // document without SYNC elements, in its div.
    if (currentStyledTextEntry != null) {
      processTextContent();
      (currentSyncEntry != null? currentSyncEntry.styledTextEntries:
       currentDivEntry.styledTextEntries).add(currentStyledTextEntry);
      currentStyledTextEntry = null;
    }
    // Paragraphs are always caption text here, so they get the project's default caption styles.
    boolean isSpeaker = false;
    currentStyledTextEntry =
        new StyledTextEntry(trackName, isSpeaker, beginTimeSeconds, endTimeSeconds);
    styleStack.setSize(0);
    styleStack.push(new StyleEntry
                    (currentStyledTextEntry.initialAttributes,
                      "initial-attrs"));
  }
}

//----------------------------------------------------------------------
/**
 * Parses and handles the <span> tag.
 */
public class SpanTagHandler extends AttributeParsingTagHandler
{
  private char[] tagStart = "<span".toCharArray();

  private char[] faceAttr = "tts:fontFamily".toCharArray();
  private char[] sizeAttr = "tts:fontSize".toCharArray();
  private char[] fontWeightAttr = "tts:fontWeight".toCharArray();
  private char[] fontStyleAttr = "tts:fontStyle".toCharArray();
  private char[] textDecorAttr = "tts:textDecoration".toCharArray();

  private char[] colorAttr = "tts:color".toCharArray();
  private char[] bgColorAttr = "tts:backgroundColor".toCharArray();

  public SpanTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "span"; }

  public void processTag() {
    // Starts from the current style, so anything not set by this span is inherited from the
    // enclosing span or paragraph.
    SimpleAttributeSet attrs = makeStyleAttributeSet();

    String faceValue = getAttributeValue(faceAttr);
    if (faceValue != null) {
      StyleConstants.setFontFamily(attrs, faceValue);
    }

    String sizeValue = getAttributeValue(sizeAttr);
    if (sizeValue != null) {
      // Integer.decode accepts "14", "0x0E" or "016", all fourteen; a value with units such as
      // "14px" throws NumberFormatException. The number is used as a point size and also stored in
      // fontSize.
      fontSize = Integer.decode(sizeValue).intValue();
      StyleConstants.setFontSize(attrs, fontSize);
    }

    String weightValue = getAttributeValue(fontWeightAttr);
    // Only the exact lowercase values "bold", "italic" and "underline" turn their style on; any
    // other value leaves the inherited setting.
    if (weightValue != null && weightValue.equals("bold")) {
      StyleConstants.setBold(attrs, true);
    }

    String styleValue = getAttributeValue(fontStyleAttr);
    if (styleValue != null && styleValue.equals("italic")) {
      StyleConstants.setItalic(attrs, true);
    }

    String decorValue = getAttributeValue(textDecorAttr);
    if (decorValue != null && decorValue.equals("underline")) {
      StyleConstants.setUnderline(attrs, true);
    }

    String colorValue = getAttributeValue(colorAttr);
    if (colorValue != null) {
      // "#FF0000" and "red" both give red.
      StyleConstants.setForeground(attrs, SimpleHtmlTranslator.decodeColor(colorValue));
    }

    String bgValue = getAttributeValue(bgColorAttr);
    if (bgValue != null) {
      StyleConstants.setBackground(attrs, SimpleHtmlTranslator.decodeColor(bgValue));
    }

    // Pushed even when no attribute was set, so every span has an entry for its end tag to pop.
    styleStack.push(new StyleEntry(attrs, "span"));
  }
}

//----------------------------------------------------------------------
/**
 * Parses and handles the </span> tag.
 */
public class EndSpanTagHandler extends DefaultTagHandler
{
  private char[] tagStart = "</span".toCharArray();

  public EndSpanTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "end-span"; }

  public void processTag() {
    // The top entry is popped even when its tag does not match; a mismatch only prints a message.
    StyleEntry top = popStyleEntry();
    if (!"span".equals(top.tag)) {
      System.out.println("Mismatched </span> tag");
    }
  }
}

//----------------------------------------------------------------------
public class BoldTagHandler extends DefaultTagHandler
{
  private char[] tagStart = "<B".toCharArray();

  public BoldTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "bold"; }

  public void processTag() {
    // A copy of the current style with bold added, pushed with tag "B" for EndBoldTagHandler to
    // check.
    SimpleAttributeSet attrs = makeStyleAttributeSet();
    StyleConstants.setBold(attrs, true);
    styleStack.push(new StyleEntry(attrs, "B"));
  }
}

//----------------------------------------------------------------------
public class EndBoldTagHandler extends DefaultTagHandler
{
  private char[] tagStart = "</B".toCharArray();

  public EndBoldTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "end-bold"; }

  public void processTag() {
    // A stray end tag leaves the stack at its bottom entry, whose tag never matches, so it only
    // prints the mismatch message.
    StyleEntry top = popStyleEntry();
    if (!"B".equals(top.tag)) {
      System.out.println("Mismatched </B> tag");
    }
  }
}

//----------------------------------------------------------------------
public class ItalicTagHandler extends DefaultTagHandler
{
  private char[] tagStart = "<I".toCharArray();

  public ItalicTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "italic"; }

  public void processTag() {
    SimpleAttributeSet attrs = makeStyleAttributeSet();
    StyleConstants.setItalic(attrs, true);
    // Pushed with tag "I", the tag EndItalicTagHandler expects on top.
    styleStack.push(new StyleEntry(attrs, "I"));
  }
}

//----------------------------------------------------------------------
public class EndItalicTagHandler extends DefaultTagHandler
{
  private char[] tagStart = "</I".toCharArray();

  public EndItalicTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "end-italic"; }

  public void processTag() {
    StyleEntry top = popStyleEntry();
    if (!"I".equals(top.tag)) {
      System.out.println("Mismatched </I> tag");
    }
  }
}

//----------------------------------------------------------------------
public class UnderlineTagHandler extends DefaultTagHandler
{
  private char[] tagStart = "<U".toCharArray();

  public UnderlineTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "underline"; }

  public void processTag() {
    SimpleAttributeSet attrs = makeStyleAttributeSet();
    StyleConstants.setUnderline(attrs, true);
    // Pushed with tag "U", the tag EndUnderlineTagHandler expects on top.
    styleStack.push(new StyleEntry(attrs, "U"));
  }
}

//----------------------------------------------------------------------
public class EndUnderlineTagHandler extends DefaultTagHandler
{
  private char[] tagStart = "</U".toCharArray();

  public EndUnderlineTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "end-underline"; }

  public void processTag() {
    StyleEntry top = popStyleEntry();
    if (!"U".equals(top.tag)) {
      System.out.println("Mismatched </U> tag");
    }
  }
}

//----------------------------------------------------------------------
/**
 * Parses and handles a break-like tag (such as BR or LI) by inserting
 * a newline into the current document.
 */
public class BreakTagHandler extends DefaultTagHandler
{
  private final char[] tagStart;

  public BreakTagHandler(String tagName) {
    // The tag start is built from the name, so "BR" and "LI" share this handler and both insert a
    // newline.
    this.tagStart = ("<" + tagName).toCharArray();
  }

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "break"; }

  public void processTag() {
    try {
      DefaultStyledDocument doc = getDocument();
      // Outside a paragraph the break is dropped.
      if (doc != null) {
        AttributeSet currentAttrs = getCurrentAttributes();
        doc.insertString(doc.getLength(), "\n", currentAttrs);
      }
    } catch (BadLocationException badLoc) {
      System.err.println(badLoc);
    }
  }
}

//----------------------------------------------------------------------
/**
 * Parses and handles the deprecated FONT tag.
 */
public class FontTagHandler extends AttributeParsingTagHandler
{
  /**
   * Indexed by the HTML-style size 0..7 held in fontSize and giving points: the starting fontSize
   * of 3 gives 14.
   */
  private int[] fontSizeMap = {
    8, 10, 12, 14, 18, 24, 36, 48
  };

  private char[] tagStart = "<FONT".toCharArray();
  private char[] faceAttr = "FACE".toCharArray();
  private char[] sizeAttr = "SIZE".toCharArray();
  private char[] colorAttr = "COLOR".toCharArray();
  private char[] bgColorAttr = "BGCOLOR".toCharArray();

  public FontTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "font"; }

  public void processTag() {
    SimpleAttributeSet attrs = makeStyleAttributeSet();

    String faceValue = getAttributeValue(faceAttr);
    if (faceValue != null) {
      StyleConstants.setFontFamily(attrs, faceValue);
    }

    String sizeValue = getAttributeValue(sizeAttr);
    if (sizeValue != null) {
      // Relative sizes move from the current fontSize: with fontSize 3, "+2" gives 5 and 24
      // points, "-1" gives 2 and 12 points.
      if (sizeValue.startsWith("+")) {
        fontSize += Integer.decode(sizeValue.substring(1)).intValue();
      } else if (sizeValue.startsWith("-")) {
        fontSize -= Integer.decode(sizeValue.substring(1)).intValue();
      } else {
        fontSize = Integer.decode(sizeValue).intValue();
      }
      // Clamped to the table's range: SIZE="9" gives 7 and 48 points; after a span stored 24
      // points, "+1" gives 25, which is clamped to 7 and 48 points.
      fontSize = Math.min(7, Math.max(0, fontSize));
      StyleConstants.setFontSize(attrs, fontSizeMap[fontSize]);
    }

    String colorValue = getAttributeValue(colorAttr);
    if (colorValue != null) {
      // Same decoding as for spans: "#00FF00" and "lime" are green.
      StyleConstants.setForeground(attrs, SimpleHtmlTranslator.decodeColor(colorValue));
    }

    String bgValue = getAttributeValue(bgColorAttr);
    if (bgValue != null) {
      StyleConstants.setBackground(attrs, SimpleHtmlTranslator.decodeColor(bgValue));
    }

    // Pushed with tag "FONT" for EndFontTagHandler to check.
    styleStack.push(new StyleEntry(attrs, "FONT"));
  }
}

//----------------------------------------------------------------------
/**
 * Parses and handles the </FONT> tag.
 */
public class EndFontTagHandler extends DefaultTagHandler
{
  private char[] tagStart = "</FONT".toCharArray();

  public EndFontTagHandler() {}

  public char[] getTagStart() { return tagStart; }
  public String getHandledTagName() { return "end-font"; }

  public void processTag() {
    StyleEntry top = popStyleEntry();
    if (!"FONT".equals(top.tag)) {
      System.out.println("Mismatched </FONT> tag");
    }
  }
}

}
