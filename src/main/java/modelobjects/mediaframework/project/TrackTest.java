/*
 * Builds a sample project in memory with random caption text and writes it out as XML. main runs
 * buildProject before printProject, and that order is required because printProject reads the
 * project field that buildProject sets.
 */
package modelobjects.mediaframework.project;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Random;

public class TrackTest {
  public TrackTest() {}

  public static void main( String[] args) {
    try {
      TrackTest tt = new TrackTest();
      tt.buildProject();
      tt.printProject();
    } catch ( Exception e) { e.printStackTrace(); }
  }

  /**
   * Relies on buildProject having set project; called first, it would throw NullPointerException.
   */
  public void printProject() throws IOException {
    PrintWriter out = new PrintWriter( new FileWriter("c:/temp/test.out"));
    project.writeAsXML( out);
    out.flush();
    out.close();
  }

  /**
   * Only the media file's name, not its directory path, is recorded as the base media resource.
   */
  public void buildProject() throws IOException {
    project = new MagpieProject();
    project.setProjectFile( new File( "e:/magpie/projects/StarWars-MagPie.xml"));
    File  mediaFile = new File( "/magpie/media/StarWarsMovie.mov");
    project.setBaseMediaResourceName( mediaFile.getName());

    CaptionTrack englishTrack = project.addCaptionTrack( "English",
                                                         new Locale( "en", "US"));

    // Each entry takes the current start time before the time is advanced, so the first entry
    // starts at 0.0 and each later one starts from 0 up to but not including 5 seconds after the
    // previous one; no end times are set.
    double startTime = 0.0d;
    for (int i = 0; i < 20; ++i) {
      CaptionTrackEntry cte = makeCaptionTrackEntry( startTime);

      startTime += ( random.nextDouble() * 5.0d);

      englishTrack.addCaptionTrackEntry( cte);
    }

    // All six speaker names are added after the entries, whether or not each name was chosen for
    // an entry.
    for (int i = 0; i < speakers.length; ++i) {
      englishTrack.addSpeaker(speakers[i]);
    }
  }

  CaptionTrackEntry makeCaptionTrackEntry( double startTime) {
    CaptionTrackEntry trackEntry = new CaptionTrackEntry();

    String speaker = choose( speakers);
    trackEntry.setPlainTextSpeaker( speaker);
    trackEntry.setHtmlStyledSpeaker( "<html><body>"+speaker);

    trackEntry.setStartTime( startTime);
    trackEntry.setIsComment( false);

    // The sentence is built in two halves so their join can serve as a segment boundary; for
    // example "The big engineers ate " gives a first part of 22 characters.
    String firstPart = choose( w1) + choose( w2) + choose( w3) + choose( w4);
    String secondPart = choose( w5) + choose( w6) + choose( w7) + ".";

    String caption = firstPart + secondPart;
    String htmlCaption = "<html><body>"+ caption+"</body></html>";

    trackEntry.setPlainTextCaption( caption);
    trackEntry.setHtmlStyledCaption( htmlCaption);

    // maybe add some segments.
    if ( random.nextDouble() < 0.25) {
      // About one entry in four gets two segments covering offsets 0 to firstPart length and
      // firstPart length to caption length, such as 0–22 and 22 to the end for the example above;
      // these segments carry text offsets only, no times.
      CaptionSegment segment1 = new CaptionSegment( trackEntry);
      segment1.setStartTextOffset( 0);
      segment1.setEndTextOffset( firstPart.length());

      CaptionSegment segment2 = new CaptionSegment( trackEntry);
      segment2.setStartTextOffset( firstPart.length());
      segment2.setEndTextOffset( caption.length());

      trackEntry.addCaptionSegment( segment1);
      trackEntry.addCaptionSegment( segment2);
    }
    return trackEntry;
  }

  String choose( String[] choices) {
    // nextInt returns 0 through length-1, so each choice is equally likely; an empty array would
    // make nextInt throw IllegalArgumentException.
    return choices[ random.nextInt( choices.length)];
  }

  /**
   * Builds the same kind of sentence as makeCaptionTrackEntry, but as one string with no split
   * point.
   */
  String generateSentence() {
    return choose( w1) + choose( w2) + choose( w3) + choose( w4) +
           choose( w5) + choose( w6) + choose( w7) + ".";
  }

  String[] w1 = { "The ", "Some ", "Several ", "One hundred and one "};
  String[] w2 = { "big ", "hairy ", "intelligent ", "hungry ", "uneducated "};
  String[] w3 = { "engineers ", "dalmatians ", "politicians ", "lawyers "};
  String[] w4 = { "ate ", "painted ", "studied ", "bought ", "threw away "};
  String[] w5 = { "the ", "some ", "several ", "a whole bunch of "};
  String[] w6 = { "cold ", "raw ", "frozen ", "burnt ", "soggy ", "rotten "};
  String[] w7 = { "burgers", "coconuts", "goldfish", "tacos", "plums"};

  String[] speakers = { "Rocky", "Elmer", "Bullwinkle", "Daffy", "Tweety", "Bugs"};

  /**
   * A single unseeded Random is shared by all helpers, so each run builds a different project.
   */
  Random random = new Random();

  MagpieProject project;
}
