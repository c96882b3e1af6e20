/*
 * Reads a Magpie project XML document into model objects by registering one element translator per
 * element type with the DocumentTranslator base and then running a SAX parse over a file or URL.
 * Translators that create objects do so in startElement and return them. Nested translators reach
 * their container through parentElement.getModelObject(), so each object is attached to its parent
 * while the parse is still inside that parent. Translators for text-bearing elements work in
 * endElement, when the element content is complete, and write that content onto the enclosing
 * object. The MagpieProject built for the root element is what readMagpieProject returns, and main
 * reads a project and writes it back out as XML.
 */
package modelobjects.mediaframework.project;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.xjx.DocumentTranslator;
import modelobjects.xjx.Element;
import modelobjects.xjx.ElementTranslator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MagpieProjectReader extends DocumentTranslator {
  // constructor
  public MagpieProjectReader() {
    // Registration happens in the constructor so a reader is ready to parse as soon as it is
    // built; a subclass overriding defineElementTranslators has it run before the subclass's own
    // field initializers.
    defineElementTranslators();
  }

  //--------   the definitions of the element translators ----------------

  protected void add(ElementTranslator translator) {
    addElementTranslator(translator);
  }

  protected void defineElementTranslators() {
    // note: the context is set to the name of the element for top level elements.
    //       for other elements, the context is the path from the root element
    //       parent to this element (a slash separated list)
    //       we only use context when there is an element with the same name defined
    //       somewhere else, so we only need that part of the context that doesn't
    //       form a unique path.

    add(  new MagpieProject_Translator(      "MagpieProject"));
    // Description and Property carry no parent path in their context, so they match wherever they
    // occur; in every case the enclosing model object must be an AnnotatedObject.
    add(  new Description_Translator(        "Description"));
    add(  new Property_Translator(           "Property"));
    add(  new CaptionTrack_Translator(       "MagpieProject/CaptionTrack"));
    add(  new AudioTrack_Translator(         "MagpieProject/AudioTrack"));
    add(  new Caption_Translator(            "CaptionTrack/Caption"));
    add(  new CaptionSegment_Translator(     "Caption/CaptionSegment"));
    // The four caption text and speaker translators also match at any depth, and each casts its
    // enclosing object to CaptionInfo.
    add(  new PlainTextCaption_Translator(   "PlainTextCaption"));
    add(  new HtmlStyledCaption_Translator(  "HtmlStyledCaption"));
    add(  new PlainTextSpeaker_Translator(   "PlainTextSpeaker"));
    add(  new HtmlStyledSpeaker_Translator(  "HtmlStyledSpeaker"));
    add(  new AudioDescription_Translator(   "AudioTrack/AudioDescription"));
    add(  new AudioTranscription_Translator( "AudioDescription/Transcription"));
  }

  /**
   * Fails fast with a FileNotFoundException carrying the absolute path when the file is missing. A
   * ParserConfigurationException is printed and the method returns null, so callers must check for
   * null; IOException and SAXException from the parse propagate to the caller.
   */
  public MagpieProject readMagpieProject( File projectFile) throws IOException, SAXException {
    if ( ! projectFile.exists()) { throw new FileNotFoundException( projectFile.getAbsolutePath()); }

    try {
      // The validating flag of the parser obtained with true is logged, so the console shows
      // whether validation is on for this parse.
      SAXParser parser = getSAXParser(true);
      System.out.println("isValidatingParser = "+parser.isValidating());

      File projectXML = new File(projectFile.getAbsolutePath());
      System.out.println("project file = '"+projectXML.getPath()+"'");
      // The cast holds because MagpieProject_Translator, registered for the root element, returns
      // a MagpieProject.
      MagpieProject project = (MagpieProject) translateToModelObject( parser, projectXML);
      return project;
    } catch ( ParserConfigurationException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Works like the File variant, but the URL's external form is used as the InputSource system id
   * and no existence check is made beforehand.
   */
  public MagpieProject readMagpieProject( URL projectURL) throws IOException, SAXException {
    System.out.println("projectURL = "+projectURL);
    try {
      InputSource projectXML = new InputSource(projectURL.toExternalForm());
      SAXParser parser = getSAXParser(true);
      System.out.println("isValidatingParser = "+parser.isValidating());

      MagpieProject project = (MagpieProject) translateToModelObject( parser, projectXML);
      return project;
    } catch ( ParserConfigurationException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads the project named by args[0] and echoes it to a fixed output file, writing the XML
   * declaration and a DOCTYPE that points at the DTD on the classpath before the model writes its
   * own content. Any exception, including a missing argument, prints a stack trace and exits with
   * status 0.
   */
  public static void main( String[] args) {
    try {
      MagpieProjectReader translator = new MagpieProjectReader();
      File project = new File(args[0]);

      MagpieProject mp = translator.readMagpieProject(project);
      if ( mp == null) {
        System.out.println("Finished translation but got no project!");
      } else {
        System.out.println("Finished translation successfully!");

        PrintWriter out = new PrintWriter(new FileWriter("c:/temp/echo-project.xml"));
        String projectDTDFile = "classpath:/modelobjects/mediaframework/project/MagpieProject.dtd";
        out.println( "<?xml version=\"1.0\"?>");
        out.println( "<!DOCTYPE MagpieProject SYSTEM \n  \""+projectDTDFile+"\">");
        mp.writeAsXML(out);
        out.flush();
        out.close();
      }
    } catch ( Exception e) { e.printStackTrace(); System.exit(0); }
  }

  /**
   * Description text is applied at the end tag, because the element content is only complete once
   * the closing tag is read.
   */
  public static class Description_Translator extends ElementTranslator {
    public Description_Translator( String context) {
      super( "Description", String.class);
      setContext(context);
    }
    public Object endElement( Element element, Element parentElement) {
      String descriptionText = element.getContent();
      AnnotatedObject ao = (AnnotatedObject) parentElement.getModelObject();
      ao.setDescription( descriptionText);
      return null; // not a model object
    }
  }

  /**
   * Name and value come from attributes, not content; a repeated name is handed to setProperty
   * again, so what becomes of the earlier value is up to AnnotatedObject.
   */
  public static class Property_Translator extends ElementTranslator {
    public Property_Translator( String context) {
      super( "Property", Object.class);
      setContext(context);
    }
    public Object endElement( Element element, Element parentElement) {
      String name  = element.getAttributeValue("name");
      String value = element.getAttributeValue("value");
      AnnotatedObject ao = (AnnotatedObject) parentElement.getModelObject();
      ao.setProperty( name, value);
      return null; // not a model object
    }
  }

  public static class MagpieProject_Translator extends ElementTranslator {
    public MagpieProject_Translator( String context) {
      super( "MagpieProject", MagpieProject.class);
      setContext(context);
    }
    /**
     * Both attributes are optional; when one is absent the new project keeps its default for it.
     * The returned project is the object that the track translators read back as their parent.
     */
    public Object startElement( Element element, Element parentElement) {
      String projectFile = element.getAttributeValue("projectFile");
      String baseMedia   = element.getAttributeValue("baseMedia");
      MagpieProject mp = new MagpieProject();
      if (projectFile != null) { mp.setProjectFile(new File(projectFile)); }
      if (baseMedia   != null) { mp.setBaseMediaResourceName(baseMedia); }
      return mp;
    }
  }

  public static class CaptionTrack_Translator extends ElementTranslator {
    public CaptionTrack_Translator( String context) {
      super( "CaptionTrack", CaptionTrack.class);
      setContext(context);
    }
    /**
     * The track is created through the project, so it is already attached before its Caption
     * children are read.
     */
    public Object startElement( Element element, Element parentElement) {
      MagpieProject mp = (MagpieProject) parentElement.getModelObject();
      String trackName  = element.getAttributeValue("trackName");
      String languageTag = element.getAttributeValue("language-code");
      String locTag     = element.getAttributeValue("country-code");
      // Example: language-code="en" with country-code="US" gives en_US, and without country-code
      // gives language en with an empty country. language-code is required, since a null language
      // makes the Locale constructor throw NullPointerException.
      Locale locale = ( locTag == null ?
                       new Locale( languageTag, "") :
                       new Locale( languageTag, locTag));
      CaptionTrack track = mp.addCaptionTrack( trackName, locale);
      return track;
    }
  }

  public static class AudioTrack_Translator extends ElementTranslator {
    public AudioTrack_Translator( String context) {
      super( "AudioTrack", AudioTrack.class);
      setContext(context);
    }
    /**
     * Mirrors CaptionTrack_Translator, including the locale rule, but registers an audio track on
     * the project.
     */
    public Object startElement( Element element, Element parentElement) {
      MagpieProject mp = (MagpieProject) parentElement.getModelObject();
      String trackName  = element.getAttributeValue("trackName");
      String languageTag = element.getAttributeValue("language-code");
      String locTag     = element.getAttributeValue("country-code");
      Locale locale = ( locTag == null ?
                       new Locale( languageTag, "") :
                       new Locale( languageTag, locTag));
      AudioTrack track = mp.addAudioTrack( trackName, locale);
      return track;
    }
  }

  public static class Caption_Translator extends ElementTranslator {
    public Caption_Translator( String context) {
      super( "Caption", CaptionTrackEntry.class);
      setContext(context);
    }
    /**
     * Start and end times are converted by FrameworkUtils.translateTimeString before being stored.
     * A missing speaker becomes the empty string, so both speaker forms are set in every case; the
     * HTML form wraps the name in white font markup, so speaker Bob yields <html><body><font
     * color='#ffffff'>Bob</font></body></html>.
     */
    public Object startElement( Element element, Element parentElement) {
      CaptionTrack track = (CaptionTrack) parentElement.getModelObject();
      String startTimeString = element.getAttributeValue("startTime");
      String endTimeString   = element.getAttributeValue("endTime");
      String speakerString   = element.getAttributeValue( "speaker");
      String isCommentString = element.getAttributeValue( "isComment");

      CaptionTrackEntry capTEntry = new CaptionTrackEntry();
      double startTime = FrameworkUtils.translateTimeString(startTimeString);
      double endTime   = FrameworkUtils.translateTimeString(endTimeString);
      // Only the exact string "true" marks a comment; "TRUE", "yes" or a missing attribute all
      // give false.
      boolean isComment= "true".equals(isCommentString);
      String  speaker  = (speakerString != null) ? speakerString : "";
      capTEntry.setStartTime( startTime);
      capTEntry.setEndTime( endTime);
      capTEntry.setPlainTextSpeaker( speaker);
      capTEntry.setHtmlStyledSpeaker( "<html><body><font color='#ffffff'>"+speaker+"</font></body></html>");
      capTEntry.setIsComment( isComment);

      // The entry joins the track as soon as the start tag is read, before any of its children are
      // translated.
      track.addCaptionTrackEntry( capTEntry);
      return capTEntry;
    }
  }

  public static class CaptionSegment_Translator extends ElementTranslator {
    public CaptionSegment_Translator( String context) {
      super( "CaptionSegment", CaptionSegment.class);
      setContext(context);
    }
    /**
     * Offsets are parsed only after both times are set. A missing or non-numeric startTextOffset
     * is logged and leaves both offsets unset while the times remain; a bad endTextOffset leaves
     * only the end offset unset. The segment is added to its entry in every case.
     */
    public Object startElement( Element element, Element parentElement) {
      CaptionTrackEntry capTEntry = (CaptionTrackEntry) parentElement.getModelObject();
      String startTimeString = element.getAttributeValue("startTime");
      String endTimeString   = element.getAttributeValue("endTime");
      String startTextOffsetString = element.getAttributeValue("startTextOffset");
      String endTextOffsetString   = element.getAttributeValue("endTextOffset");

      double startTime = FrameworkUtils.translateTimeString(startTimeString);
      double endTime   = FrameworkUtils.translateTimeString(endTimeString);
      CaptionSegment capTSeg = new CaptionSegment( capTEntry);
      try {
        capTSeg.setStartTime( startTime);
        capTSeg.setEndTime( endTime);
        capTSeg.setStartTextOffset( Integer.parseInt(startTextOffsetString));
        capTSeg.setEndTextOffset( Integer.parseInt(endTextOffsetString));
      } catch (NumberFormatException nfe) {
        System.out.println("Error reading CaptionSegment: "+nfe);
      }
      capTEntry.addCaptionSegment( capTSeg);
      return capTSeg;
    }
  }

  public static class PlainTextCaption_Translator extends ElementTranslator {
    public PlainTextCaption_Translator( String context) {
      super( "PlainTextCaption", String.class);
      setContext(context);
    }
    /**
     * Runs at the end tag so the full text is available. Unlike Description and Property, the text
     * itself is returned rather than null.
     */
    public Object endElement( Element element, Element parentElement) {
      CaptionInfo capInfo = (CaptionInfo) parentElement.getModelObject();
      String plainText = element.getContent();
      capInfo.setPlainTextCaption( plainText);
      return plainText;
    }
  }

  public static class HtmlStyledCaption_Translator extends ElementTranslator {
    public HtmlStyledCaption_Translator( String context) {
      super( "HtmlStyledCaption", String.class);
      setContext(context);
    }
    /**
     * Same pattern as PlainTextCaption_Translator, storing the HTML-styled caption on the
     * enclosing CaptionInfo.
     */
    public Object endElement( Element element, Element parentElement) {
      CaptionInfo capInfo = (CaptionInfo) parentElement.getModelObject();
      String htmlCap = element.getContent();
      capInfo.setHtmlStyledCaption( htmlCap);
      return htmlCap;
    }
  }

  public static class PlainTextSpeaker_Translator extends ElementTranslator {
    public PlainTextSpeaker_Translator( String context) {
      super( "PlainTextSpeaker", String.class);
      setContext(context);
    }
    /**
     * Same pattern, storing the element content as the plain-text speaker.
     */
    public Object endElement( Element element, Element parentElement) {
      CaptionInfo capInfo = (CaptionInfo) parentElement.getModelObject();
      String speaker = element.getContent();
      capInfo.setPlainTextSpeaker( speaker);
      return speaker;
    }
  }

  public static class HtmlStyledSpeaker_Translator extends ElementTranslator {
    public HtmlStyledSpeaker_Translator( String context) {
      super( "HtmlStyledSpeaker", String.class);
      setContext(context);
    }
    /**
     * Same pattern, storing the element content as the HTML-styled speaker.
     */
    public Object endElement( Element element, Element parentElement) {
      CaptionInfo capInfo = (CaptionInfo) parentElement.getModelObject();
      String htmlizedSpeaker = element.getContent();
      capInfo.setHtmlStyledSpeaker( htmlizedSpeaker);
      return htmlizedSpeaker;
    }
  }

  public static class AudioDescription_Translator extends ElementTranslator {
    public AudioDescription_Translator( String context) {
      super( "AudioDescription", AudioTrackEntry.class);
      setContext(context);
    }
    /**
     * Two time pairs are read and converted with translateTimeString: baseMediaStartTime and
     * baseMediaEndTime go to the base-media setters, audioStartTime and audioEndTime to the
     * audio-clip setters. The entry is attached to its track before any Transcription child is
     * read.
     */
    public Object startElement( Element element, Element parentElement) {
      AudioTrack track = (AudioTrack) parentElement.getModelObject();
      String audioResource = element.getAttributeValue("audioResource");
      String baseStartTime = element.getAttributeValue("baseMediaStartTime");
      String baseEndTime   = element.getAttributeValue("baseMediaEndTime");
      String startTime     = element.getAttributeValue("audioStartTime");
      String endTime       = element.getAttributeValue("audioEndTime");

      double baseStart = FrameworkUtils.translateTimeString(baseStartTime);
      double baseEnd   = FrameworkUtils.translateTimeString(baseEndTime);
      double audioStart = FrameworkUtils.translateTimeString(startTime);
      double audioEnd   = FrameworkUtils.translateTimeString(endTime);

      AudioTrackEntry ate = new AudioTrackEntry();
      ate.setAudioResourceName( audioResource);
      ate.setBaseMediaStartTime( baseStart);
      ate.setBaseMediaEndTime( baseEnd);
      ate.setAudioClipStartTime( audioStart);
      ate.setAudioClipEndTime( audioEnd);

      track.addAudioTrackEntry( ate);
      return ate;
    }
  }

  public static class AudioTranscription_Translator extends ElementTranslator {
    public AudioTranscription_Translator( String context) {
      super( "Transcription", String.class);
      setContext(context);
    }
    /**
     * The transcription is stored on the enclosing AudioTrackEntry only at the end tag, once its
     * content is complete.
     */
    public Object endElement( Element element, Element parentElement) {
      AudioTrackEntry audioEntry = (AudioTrackEntry) parentElement.getModelObject();
      String transcription = element.getContent();
      audioEntry.setTranscriptionText(transcription);
      return transcription;
    }
  }
}
