package modelobjects.mediaframework.export;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import modelobjects.mediaframework.OutOfOrderException;
import modelobjects.mediaframework.ProjectExporter;
import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.CaptionInfo;
import modelobjects.mediaframework.project.CaptionSegment;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.ProjectTrack;
import modelobjects.mediaframework.project.XmlWritable;
import modelobjects.mediaframework.swing.CaptionHtmlWriter;
import modelobjects.mediaframework.swing.Captionator;
import modelobjects.mediaframework.swing.SimpleHtmlTranslator;

/**
 * This class is responsible for exporting a Magpie project to SAMI (Synchronized
 * Accessible Multimedia Interchange) format.  SAMI files are simple captioning-oriented
 * XML files.
 */
public class SamiExporter implements ProjectExporter {
	
	protected MagpieProject project;
	 /** Attribute set holding "default" styles for captions. */
	protected AttributeSet captionAttrs;
	/** Attribute set holding "default" styles for speakers. */
	protected AttributeSet speakerAttrs;
	/** The background color used for captions. */
	protected Color backgroundColor;
	
	protected SimpleHtmlTranslator htmlToDocTranslator;
	
	/* Track attribute look-ups */
	protected Hashtable trackLocaleMap;
	
	
	/**
	 * Caption styles, speaker styles and the background colour are taken from the captionator's
	 * current project at construction time. They are not taken from the project later passed to
	 * exportProject.
	 */
	public SamiExporter (Captionator captionator) {
		this.project = captionator.getCurrentProject();
		captionAttrs = project.getDefaultCaptionStyles();
		speakerAttrs = project.getDefaultSpeakerStyles();
		backgroundColor = project.getCaptionBackgroundColor();
		htmlToDocTranslator = new SimpleHtmlTranslator();
	}

	
	
	
	/**
	 * Export the project to a SAMI file named after the base media file.
	 * 
	 * @param project = the project containing an XML file to which we'll export.
	 * @param baseMediaDuration = base media duration in seconds
	 * @param tracks = array of tracks that must be caption tracks or audio tracks.
	 * @param baseMediaWidth = width of base media; used to generate styles
	 * @param baseMediaHeight = height of base media; used to generate styles
	 * @param captionAreaWidth = the width allocated to captioning display.  The area
	 *       can be wider than video, e.g., if a SAMI media component is wider than the
	 *       video.  It can also skinnier, e.g., if a media project layout panel positions
	 *       the caption panel to the right of the video panel.
	 * @param captionAreaHeight = the height allocated to captioning display.
	 * @return An array of the files that were written.
	 * @throws IOException
	 * @throws OutOfOrderException - for caption times that are out of order
	 * @throws UnsupportedOperationException - for unrecognized track types and captions that
	 *         cannot be translated.
	 */
	public File[] exportProject (MagpieProject project, double baseMediaDuration,
			                     ProjectTrack[] tracks, int baseMediaWidth, int baseMediaHeight,
			                     int captionAreaWidth, int captionAreaHeight) throws IOException, OutOfOrderException,
			                                                                         UnsupportedOperationException {
		// Create the project files in the same directory which holds the project file.
		File projectFile = project.getProjectFile();
		// Output goes next to the project file, so an unsaved project cannot be exported.
		if (projectFile == null) {
			throw new IOException("no valid project file");
		}
		File projectDirectory = projectFile.getParentFile();
		File baseMediaFile = new File (projectDirectory, project.getBaseMediaResourceName());
		String baseMediaFileName = baseMediaFile.getName();
		String baseName;
		// Only the last extension is removed, e.g. "clip.v2.mov" gives "clip.v2". A name with no
		// dot is used whole.
		int extPos = baseMediaFileName.lastIndexOf('.');
		if (extPos == -1) {
			baseName = baseMediaFileName;
		} else {
			baseName = baseMediaFileName.substring(0, extPos);
		}
		return exportProject (project, projectDirectory, baseName,
				              baseMediaDuration, tracks, baseMediaWidth, baseMediaHeight,
				              captionAreaWidth, captionAreaHeight);
	}
	
	
	
	/**
	 * This method does the work of generating SAMI content.
	 * 
	 * @param project = the project containing an XML file to which we'll export.
	 * @param projectDirectory = the directory in which files should be placed.
	 * @param projectBaseName = the base name of the project file.
	 * @param baseMediaDuration = base media duration in seconds
	 * @param tracks = array of tracks that must be caption tracks or audio tracks.
 	 * @param baseMediaWidth = width of base media; used to generate styles
	 * @param baseMediaHeight = height of base media; used to generate styles
	 * @param captionAreaWidth = the width allocated to captioning display.  The area
	 *        can be wider than video, e.g., if a SAMI media component is wider than the
	 *        video.  It can also skinnier, e.g., if a media project layout panel positions
	 *        the caption panel to the right of the video panel.
	 * @param captionAreaHeight = the height allocated to captioning display.
	 * @return An array of the files that were written.
	 * @throws IOException
	 * @throws OutOfOrderException - for caption times that are out of order
	 * @throws UnsupportedOperationException - for unrecognized track types.
	 */
	private File[] exportProject (MagpieProject project, File projectDirectory, String projectBaseName,
			                      double baseMediaDuration, ProjectTrack[] tracks, int baseMediaWidth, int baseMediaHeight,
			                      int captionAreaWidth, int captionAreaHeight) throws IOException, OutOfOrderException,
			                                                                          UnsupportedOperationException {
		// Generate the SAMI file name.
		File samiFile = new File (projectDirectory, projectBaseName + ".smi");
		
		// Organize tracks by type, and map each track to its CSS class name.
		List captionTracks = new ArrayList();
		List audioTracks = new ArrayList();
		// The map is rebuilt on every export. SyncElement and StyleElement read it later, so it
		// must be complete before the head and body are generated.
		trackLocaleMap = new Hashtable();
		int trackCount = tracks.length;
		for (int i = 0; i < trackCount; i++) {
			ProjectTrack track = tracks[i]; 
			String localeCssClass = track.getTrackName();
			trackLocaleMap.put (track, localeCssClass);
			if (track instanceof CaptionTrack) {
				captionTracks.add(track);
			} else if (track instanceof AudioTrack) {
				// Only the first audio track is kept; any further audio tracks are skipped without
				// error.
				if (audioTracks.size() == 0) {
					audioTracks.add(track);
				}
			} else {
				// An unknown track type aborts the export before the file is created.
				throw new UnsupportedOperationException ("Unrecognized track type: " + track.getTrackType());
			}
		}
		
		// Generate SAMI file content.  First, collect up the SyncElement elements
		// that have all the track data and SAMI timings.
		SamiElement samiElem;
		HeadElement headElem;
		BodyElement bodyElem;
		
		// Generate head element
		headElem = new HeadElement();
		// The STYLE element must list every caption track, because each SYNC paragraph refers to
		// its track's class.
		headElem.addChild(
			new StyleElement (captionTracks, baseMediaWidth, baseMediaHeight,
				              captionAreaWidth, captionAreaHeight));
		
		// Generate body element.
		bodyElem = new BodyElement();
		// The TreeSet merges the SYNC elements of all caption tracks into a single time-ordered
		// sequence.
		TreeSet syncElemCollector = new TreeSet();
		int captionCount = captionTracks.size();
		for (int i = 0; i < captionCount; i++) {
			CaptionTrack captionTrack = (CaptionTrack) captionTracks.get(i);
			collectCaptionTrack (captionTrack, baseMediaDuration, syncElemCollector);
		}
		Iterator syncElemIterator = syncElemCollector.iterator();
		while (syncElemIterator.hasNext()) {
			bodyElem.addChild((SyncElement) syncElemIterator.next());
		}
		
		// Generate the SAMI file.
		samiElem = new SamiElement(headElem, bodyElem);
		// An existing .smi file with the same base name is overwritten.
		FileWriter fileWriter = new FileWriter (samiFile);
		PrintWriter out = new PrintWriter (new BufferedWriter(fileWriter));
		samiElem.writeAsXML(out, false);
		out.close();

		return new File[] {samiFile};
	}

	
	
	/**
	 * Each caption track must be processed for insertion into the document tree.
	 * This isn't easy because of the lack of explicit caption ends.  We have to
	 * insert EMPTY caption elements with the start times of the end, which --
	 * ugh -- could be conflict with the start time of a caption in another track.
	 * 
	 * @throws OutOfOrderException if caption times are out of order.  This can
	 *    happen if a caption entry has a negative value but its caption segments
	 *    have non-negative values.
	 */
	protected void collectCaptionTrack (CaptionTrack captionTrack, double baseMediaDuration,
			                            TreeSet collector) throws OutOfOrderException {
		Iterator trackEntries = captionTrack.getTrackEntries().iterator();
		double lastTimeWritten = -1.0;
	
		CaptionTrackEntry entry;
		int rowNumber = 0;
		try {
			while (trackEntries.hasNext()) {
				entry = (CaptionTrackEntry) trackEntries.next();
				// Comment rows and rows with a negative start are skipped, but rowNumber still
				// counts them so the error message matches the row position in the track.
				if (!entry.getIsComment() && entry.getStartTime() >= 0.0) {
					lastTimeWritten = collectCaptionTrackEntry(captionTrack, entry, lastTimeWritten, collector, false);
				}
				rowNumber++;
			}
			
			// Clean up by writing an end element for the last caption on the track,
			// placed at the base media duration.
			if (lastTimeWritten < baseMediaDuration) {
				CaptionTrackEntry finalEntry = new CaptionTrackEntry();
				finalEntry.setStartTime(baseMediaDuration);
				collectCaptionTrackEntry (captionTrack, finalEntry, lastTimeWritten, collector, true);
			}
		} catch (OutOfOrderException outOfOrder) {
			// This turns the 0-based index of the failing row into a 1-based row number. A failure
			// in the final closing entry reports one past the last row.
			rowNumber++;
			throw new OutOfOrderException (
					"Time values out of order starting at\n" +
					"row number " + rowNumber + " in track '" + captionTrack.getName() + "'" + "\n" +
			        outOfOrder.getMessage());
		}
	}
	
	
	
	/**
	 * This method is a sub-routine of collectCaptionTrack, with the difference that
	 * we measure each caption segments start time, and the first sub-segment of a
	 * caption entry may occur after the start time of the entry itself.
	 * 
	 * @throws OutOfOrderException if caption times are out of order.  This can
	 *    happen if a caption entry has a negative value but its caption segments
	 *    have non-negative values.
	 */
	double collectCaptionTrackEntry (CaptionTrack captionTrack, CaptionTrackEntry entry,
            double lastTimeWritten, TreeSet collector, boolean isLastEntry) throws OutOfOrderException {
		List segments = entry.getCaptionSegments();
	    if (segments != null && segments.size() > 0) {
	    	int segmentCount = segments.size();
		    for (int i = 0; i < segmentCount; i++) {
		    	// When closing a track, only the last segment is used: the loop index jumps
		    	// straight to it.
		    	if (isLastEntry) {
		    		i = segmentCount - 1;
		    	}
		    	CaptionSegment segment = (CaptionSegment) segments.get(i);
		    	lastTimeWritten = collectCaptionInfo (captionTrack, segment,
		    			                               lastTimeWritten, collector, (isLastEntry && i == segmentCount-1));
		    }
	    } else {
	    	lastTimeWritten = collectCaptionInfo (captionTrack, entry, lastTimeWritten,
	    			                               collector, isLastEntry);
	    }
	    return lastTimeWritten;
	}
	
	
	
	/**
	 * This method does the work of collectCaptionTrack, and is also used
	 * for representing information of caption segments.
	 * 
	 * @param isLastEntry - if true, we're writing an end-time to close
	 *        the caption.
	 * @throws OutOfOrderException if caption times are out of order
	 */
	double collectCaptionInfo (CaptionTrack captionTrack, CaptionInfo captionInfo,
			                   double lastTimeWritten, TreeSet collector,
			                   boolean isLastEntry) throws OutOfOrderException {
		double startTime = captionInfo.getStartTime();
		double endTime = captionInfo.getEndTime();
		// A negative start means the caption is unset; nothing is added and the previous time is
		// passed on unchanged.
		if (startTime < 0) {
			return lastTimeWritten;
		}
		// Equal times are allowed, so a caption may start exactly where the previous one ended.
		// Only a strictly earlier start is out of order.
		if (startTime < lastTimeWritten) {
			throw new OutOfOrderException( "startTime = " + startTime + ", lastTime = " + lastTimeWritten);
		}
		if (endTime >=0 && startTime >= endTime) {
			throw new OutOfOrderException( "startTime = " + startTime + ", endTime = " + endTime);
		}

		SyncElement syncElem = new SyncElement(captionTrack, captionInfo, true);
		// The start of a caption wins over the previous caption's end at the same time, which
		// compares equal to it.
		SyncElement same = (SyncElement) collector.floor(syncElem);
		if (same != null && same.compareTo(syncElem) == 0 && !same.isStartTime) {
			collector.remove(same);
		}
		collector.add(syncElem);
		// A negative end time means the caption has no end of its own and stays until the next
		// SYNC on the track.
		if (endTime >= 0) {
			syncElem = new SyncElement(captionTrack, captionInfo, false);
			collector.add(syncElem);
		}
		// With no end time this returns the start, so the next caption only has to start at or
		// after it.
		return Math.max (startTime, endTime);
	}
	
	
	
	// For generating content, be heavy on the OO design to
	// make sure the structure and handling of element content is easy
	// to track.
	
	
	static class SamiElement extends XmlWritable {
		List children;
		
		public SamiElement (HeadElement headElement, BodyElement bodyElement) {
			super("SAMI");
			children = new ArrayList();
			children.add (headElement);
			children.add (bodyElement);
		}
		
		public List getChildren() {
			return children;
		}
	}

	
	
	static class HeadElement extends XmlWritable {
		List children = new ArrayList();
		
		public HeadElement () {
			super("HEAD");
		}
		
		void addChild (XmlWritable child) {
			children.add(child);
		}

		public List getChildren() {
			return children;
		}
		
		void setChildren (List children) {
			this.children = children;
		}
	}
	
	
	static class BodyElement extends XmlWritable {
		List children = new ArrayList();
		
		public BodyElement() {
			super("BODY");
		}
		
		void addChild (XmlWritable child) {
			children.add(child);
		}

		public List getChildren() {
			return children;
		}
		
		void setChildren (List children) {
			this.children = children;
		}
	}
	
	
	
	/**
	 * SyncElement is the XML element holding the speaker and caption paragraphs
	 * of one track at one point in time.  SYNC elements are ordered by start time
	 * and then by track name, and write their start time as the Start attribute.
	 */
	class SyncElement extends XmlWritable
	                     implements Comparable {
		
		long startTime;
		boolean isStartTime;
		List children;
		CaptionTrack track;
		
		/**
		 * Construct a SyncElement.
		 * @param track - the track containing captionInfo
		 * @param captionInfo - the caption data for this captioning
		 *                      information, which can come from a CaptionTrackEntry
		 *                      or a CaptionSegment.
		 */
		SyncElement (CaptionTrack track, CaptionInfo captionInfo) {
			this (track, captionInfo, true);
		}
		
		
		/**
		 * Construct a SyncElement at the caption's start time, or an empty
		 * caption at its end time.
		 */
		SyncElement (CaptionTrack track, CaptionInfo captionInfo,
				     boolean isStartTime) {
			super("SYNC");
			this.track = track;
			this.isStartTime = isStartTime;
			if (isStartTime) {
				// Seconds are rounded to whole milliseconds, e.g. 1.2345 s gives 1234.5 + 0.5,
				// stored as 1235.
				startTime = (long) (captionInfo.getStartTime() * 1000.0 + 0.5);
			} else {
				startTime = (long) (captionInfo.getEndTime() * 1000.0 + 0.5);
			}
			children = new ArrayList();
			// This reads the exporter's trackLocaleMap, so the map must be filled for this track
			// before any SyncElement is built.
			String localeClass = (String) trackLocaleMap.get(track);
			if (isStartTime) {
				String speakerSource = captionInfo.getPlainTextSpeaker();
				String captionSource = captionInfo.getHtmlStyledCaption();
				// A missing speaker, an empty one or the literal text "null" is written as a
				// non-breaking space, so the speaker paragraph is never empty.
				if (speakerSource == null || speakerSource.equals("") || speakerSource.equals("null")) {
					speakerSource = "&nbsp;";
				}
				children.add (makeSpeakerElement(localeClass, speakerSource));
				children.add(makeCaptionElement(localeClass, captionSource));
			} else {
				// An end-time SYNC blanks both paragraphs, which is how a caption is cleared when
				// there is no explicit end element.
				children.add (makeSpeakerElement(localeClass, "&nbsp;"));
				children.add(makeCaptionElement(localeClass, "&nbsp;"));
			}
		}

		
		public int compareTo (Object obj) {
			SyncElement that = (SyncElement) obj;
			// The difference is in milliseconds, so elements sort by start time and then by track
			// name. A TreeSet keeps only the first of two elements that compare equal, meaning the
			// same millisecond and the same track name.
			int timeDiff = (int) (this.startTime - that.startTime);
			if (timeDiff != 0) {
				return timeDiff;
			}
			return (track.getTrackName().compareTo(that.track.getTrackName()));
		}

		public List getChildren() {
			return children;
		}
		
		public Map getAttributes() {
			// Start is set on every call from the stored millisecond time, so the attribute always
			// matches the sort key.
			setAttribute ("Start", Long.toString(startTime));
			return super.getAttributes();
		}
		
		XmlWritable makeSpeakerElement (String locale, String speakerSource) {
			return new ParagraphElement (locale, true, speakerSource);
		}
		
		XmlWritable makeCaptionElement (String locale, String captionSource) {
			return new ParagraphElement (locale, false, captionSource);
		}
	}
	
	
	
	
	class ParagraphElement extends XmlWritable {
		boolean isSpeaker;
		 // We will translate the HTML (a speaker name or caption) to PCDATA
		 // HTML: arbitrary bytes (some of which will need to be escaped), basic markup tags
		 // PCDATA: standard XML-escaped data, markup tags no longer allowed
		String htmlSource;
		
		ParagraphElement (String localeClass, boolean isSpeaker, String htmlSource) {
			super ("P");
			this.htmlSource = htmlSource;
			this.isSpeaker = isSpeaker;
			// Every paragraph carries its track's class; the speaker paragraph also gets ID
			// "Source" so the #Source style applies to it.
			setAttribute("Class", localeClass);
			if (isSpeaker) {
				setAttribute ("ID", "Source");
			}
			setPCDataContent (computeContent());
		}
		
		public List getChildren() {
			return Collections.EMPTY_LIST;
		}
		
		
		/**
		 * Get the content string.  Speaker text is used as is; caption html is
		 * translated to a styled document and written back out with SamiHtmlWriter.
		 * 
		 * @return An SAMI-compliant HTML string.
		 */
		public String computeContent() {
			if (htmlSource == null || htmlSource.length() == 0) {
				return "&nbsp;";
			} else if (isSpeaker) {
				// Speaker text is inserted as is, without translation or escaping.
				return htmlSource;
			} else {
				try {
					StringWriter out = new StringWriter();
					AttributeSet attrs = isSpeaker ? speakerAttrs : captionAttrs;
					StyledDocument doc = htmlToDocTranslator.translateHtml (htmlSource, attrs);
					SamiHtmlWriter docToHtmlWriter = new SamiHtmlWriter(out, doc, attrs);
					docToHtmlWriter.write();
					String sourceText = out.toString();
					
					// Replace each music note character with its numeric character reference.
					int index;
					// Each U+266A character is replaced by its decimal reference (9834 = 0x266A).
					// The loop ends because the replacement contains no such character.
					while ((index = sourceText.indexOf(musicNoteString)) != - 1) {
						sourceText =
							sourceText.substring(0, index) + musicNoteReplacement +
							sourceText.substring(index + musicNoteString.length());
					}
					return (sourceText.length() > 0 ? sourceText : "&nbsp;");
				} catch (Exception e) {
					System.out.println ("unexpected error: " + e);
					throw new UnsupportedOperationException ("Error translating caption: " + e);
				}
			}
		}
	}
	

	
	
	class StyleElement extends XmlWritable {
		List captionTracks;
		int baseMediaWidth;
		int baseMediaHeight;
		int captionAreaWidth;
		int captionAreaHeight;
		
		StyleElement(List captionTracks, int baseMediaWidth, int baseMediaHeight,
				     int captionAreaWidth, int captionAreaHeight) {
			super("STYLE");
			this.captionTracks = captionTracks;
			this.baseMediaWidth = baseMediaWidth;
			this.baseMediaHeight = baseMediaHeight;
			this.captionAreaWidth = captionAreaWidth;
			this.captionAreaHeight = captionAreaHeight;
		}
		
		public List getChildren() {
			return Collections.EMPTY_LIST;
		}
		
		
		/** Write a STYLE element with CSS styles for captions, tracks, and speakers. */
		protected void writeAsXML (PrintWriter out, String indentString, int indentLevel, boolean addBlankLines) {
			// This writes the raw CSS text directly, which is why getChildren returns an empty
			// list.
			startNewLine(out, indentString, indentLevel);
			out.write ("<STYLE TYPE=\"text/css\">");
			startNewLine(out, indentString, indentLevel+1);
			// The CSS is wrapped in an HTML comment inside the STYLE element.
			out.write ("<!--");
			
			// Write font styles for captions.
			startNewLine(out, indentString, indentLevel+2);
			out.write ("P {");
			writeStyles (out, captionAttrs, indentString, indentLevel+3, false);
			startNewLine(out, indentString, indentLevel+2);
			out.write ("}\n");
	
			// Write descriptive names and locales of tracks.  Locales must be specified
			// using the "Lang" CSS property.
			int count = captionTracks.size();
			for (int i = 0; i < count; i++) {
				CaptionTrack track = (CaptionTrack) captionTracks.get(i);
				Locale locale = track.getLocale();
				String language = locale.getLanguage();
				String country = locale.getCountry();
				startNewLine(out, indentString, indentLevel+2);
				// The CSS class name is the track name held in trackLocaleMap, so it must match
				// the Class attribute written on each P element.
				out.write ("." + trackLocaleMap.get(track).toString() + " {");
				out.write (" Name: " + track.getTrackName() + ";");
				// The language and country are upper-cased and joined with a hyphen, e.g. en_US
				// gives "EN-US". A locale without a country writes the language alone.
				out.write (" lang: " + language.toUpperCase());
				if (country != null && country.length() > 0) {
					out.write ("-" + country.toUpperCase());
				}
				out.write ("; }\n");
			}	
			
			// Write font styles for speakers.
			startNewLine(out, indentString, indentLevel+2);
			out.write ("#Source {");
			writeStyles (out, speakerAttrs, indentString, indentLevel+3, true);
			startNewLine(out, indentString, indentLevel+2);
			out.write("}");
	
			// Closing comment of the style block.
			startNewLine(out, indentString, indentLevel+1);
			out.write ("-->");
			startNewLine(out, indentString, indentLevel);
			out.write ("</STYLE>");
		}
	
	
		void writeStyles (PrintWriter out, AttributeSet attrs,
				          String indentString, int indentLevel, boolean isSpeakerStyles) {
			int fontSize = StyleConstants.getFontSize (attrs);
			String fontFamily = StyleConstants.getFontFamily (attrs);
			String fontWeight = "normal";
			Color foreground = StyleConstants.getForeground (attrs);
			int alignment = StyleConstants.getAlignment(attrs);
			// Any alignment other than left or center, including justified, is written as "right".
			String alignString = (alignment == StyleConstants.ALIGN_LEFT) ? "left" : ((alignment == StyleConstants.ALIGN_CENTER) ? "center" : "right");
			
			startNewLine(out, indentString, indentLevel);
			out.write("font-size: " + fontSize + "pt;");
			startNewLine(out, indentString, indentLevel);
			out.write("font-family: " + fontFamily + ";");
			startNewLine(out, indentString, indentLevel);
			out.write("font-weight: " + fontWeight + ";");
			startNewLine(out, indentString, indentLevel);
			out.write("color: " + getColorString(foreground) + ";");
			startNewLine(out, indentString, indentLevel);
			out.write("background: " + getColorString(backgroundColor) + ";");
			startNewLine(out, indentString, indentLevel);
			out.write("text-align: " + alignString + ";");
			
			if (isSpeakerStyles) {
				startNewLine(out, indentString, indentLevel);
				// The negative bottom margin pulls the caption paragraph up toward the speaker
				// line.
				out.write("margin-bottom:-14pt;");
			} else {
				startNewLine(out, indentString, indentLevel);
				out.write("padding-left: 5px;");
				startNewLine(out, indentString, indentLevel);
				out.write("padding-right: 5px;");
				startNewLine(out, indentString, indentLevel);
				out.write("padding-bottom: 2px;");
				// Caption paragraphs are inset only when the caption area is narrower than the
				// media. For example, media 640 wide with a caption area of 480 gives 80px margins
				// on each side.
				if (captionAreaWidth < baseMediaWidth) {
					int padding = (baseMediaWidth - captionAreaWidth) / 2;
					startNewLine(out, indentString, indentLevel);
					out.write("margin-left: " + padding + "px;");
					startNewLine(out, indentString, indentLevel);
					out.write("margin-right: " + padding + "px;");
				}
			}
		}
	}
	

	
	/* Decimal-to-hex conversion facilities for HTML colors. */
	
	static char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	
	static int[] musicNoteCodePoint = { 0x266A };
	static char[] musicCharData = { '\u266a' };
	static String musicNoteString = new String (musicCharData);
	static String musicNoteReplacement = "&#9834;";
	
	
	/** Return the string for a color in the form #<RED><GREEN><BLUE> */
	static String getColorString (Color color) {
		char h[] = hexDigits;
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		// Color components are 0 to 255, so each becomes exactly two hex digits, e.g. Color(255,
		// 128, 0) gives "#FF8000".
		return "#" + h[r / 16] + h[r % 16] + h[g / 16] + h[g % 16] + h[b / 16] + h[b % 16];
	}

	
	/*
	 * An overridden writer that does a little massaging of HTML for SAMI, and provides
	 * the right construction methods to output SAMI.  Note that we assume that our
	 * StyledDocument has simple formatting; in particular, paragraphs do not have
	 * associated styles that we try to output.
	 */
	static class SamiHtmlWriter extends CaptionHtmlWriter {

		SamiHtmlWriter (Writer writer, StyledDocument doc, AttributeSet initialAttrs) {
			super (writer, doc, initialAttrs);
			
			// Lines are separated with <br/>.
			setLineSeparator ("<br/>");
		}
		
		
		/** Only the content of a speaker or caption is written, without html tags. */
		protected boolean includeHtmlTags() {
			return false;
		}
		
		
		/** Unwind the style stack at the end of the content. */
		protected boolean unwindStyleStackAtEnd() {
			return true;
		}
		
		
		/** Paragraphs are separated with &lt;br/&gt;. */
		protected void writeLineSeparator() throws IOException {
			// This writes a newline followed by <br/>, so each paragraph break in a caption
			// appears as a line break inside the P element.
			getWriter().write ("\n<br/>");
		}
		
		
		/** Paragraph ends produce no markup. */
		protected void processParagraphEnd (Writer out) throws IOException {
		}
		

		protected void processParagraph (Writer out, int pos, int alignment) throws IOException {
			// Only the paragraph at document position 0 sets haveTable. No alignment markup is
			// written.
			if (pos == 0) {
				String alignString;
				switch (alignment) {
				case StyleConstants.ALIGN_CENTER:
					alignString = "center";
					break;
				case StyleConstants.ALIGN_RIGHT:
					alignString = "right";
					break;
				default:
					alignString = "left";
					break;
				}
				haveTable = true;
			}
		}
		
		
		/** A font family tag pushes the font family onto the stack. */
		protected String getFontFamilyTag (String fontFamily) {
		    return 	("<span style=\"font-family: " +
					     fontFamily + ";\">");
		}

		/** An end font family tag pops the top of the stack. */
		protected String getEndFontFamilyTag() {
			return ("</span>");
		}

		
		/** A font size tag pushes the font size onto the stack. */
		protected String getFontSizeTag (Integer pointSize) {
		    return ("<span style=\"font-size: " +
					     pointSize + "pt;\">");
		}

		
		/** An end font size tag pops the top of the stack. */
		protected String getEndFontSizeTag() {
			return ("</span>");
		}

		
		/** A font color tag pushes the font color onto the stack. */
		protected String getFontColorTag (Color color) {
		    return ("<span style=\"color:" +
					    SamiExporter.getColorString (color) + ";\">");
		}
		
		
		/** An end font color tag pops the top of the stack. */
		protected String getEndFontColorTag() {
			return ("</span>");
		}
		
		
		/** A font background tag pushes the font background onto the stack. */
		protected String getFontBackgroundTag (Color backgroundColor) {
			return ("<span style=\"background:" +
					SamiExporter.getColorString (backgroundColor) + ";\">");
		}
		
		
		/** An end font background tag pops the top of the stack. */
		protected String getEndFontBackgroundTag() {
			return ("</span>");
		}
		
		
		/** For SAMI, a space that ended the previous run is carried over to the start of the next one. */
		boolean endedWithSpace = false;
		protected void writeWithCharacterTranslation (String content) throws IOException {
			// If the previous run ended with a space, this run gets an extra leading space before
			// it is translated.
			if (endedWithSpace) {
				content = " " + content;
			}
			endedWithSpace = content.endsWith(" ");
			super.writeWithCharacterTranslation (content);
		}
		
		boolean haveTable = false;
		
		
		
	}
	
	
}
