/*
 * Writes the caption tracks of a project as one DFXP (Timed Text) XML file next to the project
 * file. The public exportProject works out the output name, and the private overload sorts the
 * tracks, builds a tree of XmlWritable elements (tt, then head with styling, then body with one
 * div per caption track and one p per caption), and writes that tree as UTF-8. Each div makes two
 * passes over its track. EndTimesCalculator checks time order and fills missing end times into the
 * shared endTimesList, and then DivElement walks the same entries again, taking one end time from
 * endTimesIterator per caption. Caption HTML becomes a styled document, whose text is written out
 * with tts: span attributes only where a run differs from the default caption style. The
 * exporter's fields hold state shared across these steps, so one instance should run one export at
 * a time.
 */
package modelobjects.mediaframework.export;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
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
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import modelobjects.mediaframework.FrameworkUtils;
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
import modelobjects.mediaframework.swing.FontInfo;
import modelobjects.mediaframework.swing.SimpleHtmlTranslator;
import modelobjects.util.TagLanguageParser;

/**
 * This class can be used to export a MagpieProject to a DFXP file.
 */
public class DFXPExporter implements ProjectExporter {
	/**
	 * Create a DFXPExporter for the current project of the given Captionator,
	 * using the default caption and speaker attributes from that project.
	 *
	 * @param captionator The Captionator document
	 */
	public DFXPExporter(Captionator captionator) {
		// The attribute sets and background color captured here decide every style that is
		// written. The project argument of exportProject only supplies the output location and the
		// base media name.
		this.project = captionator.getCurrentProject();
		this.captionAttrs = project.getDefaultCaptionStyles();
		this.speakerAttrs = project.getDefaultSpeakerStyles();
		this.backgroundColor = project.getCaptionBackgroundColor();
		// Used only by computeHtmlContent. computeContent uses the static htmlTranslator instead.
		this.htmlToDocTranslator = new SimpleHtmlTranslator();

		// Starts empty. Each StylingElement constructor appends the two default styles to it.
		styles = new Styles();
	}

	/**
	 * Export the info for the given project in DFXP format and write the results
	 * into a file in the project directory named after the base media resource,
	 * with its extension replaced by ".dfxp.xml".
	 *
	 * @param project The project to export
	 * @param baseMediaDuration The duration (in seconds) of the base media resource,
	 * 	used as the end time of a last caption without one
	 * @param tracks The tracks that should be included in the export
	 * @param baseMediaWidth Width of the base media
	 * @param baseMediaHeight Height of the base media
	 * @param captionAreaWidth Width of the caption area
	 * @param captionAreaHeight Height of the caption area
	 *
	 * @exception IOException I/O error from the underlying writer
	 * @exception OutOfOrderException Caption times not in order
	 * @exception UnsupportedOperationException Unrecognized track type, or a caption that
	 * 	cannot be translated
	 */
	public File[] exportProject(
			MagpieProject project,
			double baseMediaDuration,
			ProjectTrack[] tracks,
			int baseMediaWidth,
			int baseMediaHeight,
			int captionAreaWidth,
			int captionAreaHeight
			)
		throws
			IOException,
			OutOfOrderException,
			UnsupportedOperationException
	{
		// Compute the dfxp filename
		File projectFile = project.getProjectFile();
		// With no project file there is no directory to write into, so the export fails before
		// anything is created.
		if (projectFile == null) {
			throw new IOException("no valid project file");
		}

		// get the base name of the base media resource
		File projectDirectory = projectFile.getParentFile();
		// The media name is resolved against the project directory, but only its last path
		// component is used below.
		File baseMediaFile = new File(
				projectDirectory, project.getBaseMediaResourceName());
		String baseMediaFileName = baseMediaFile.getName();
		// Only the last dot counts. For example "talk.v2.mov" gives extPos 7 and the base name
		// "talk.v2", so the output is "talk.v2.dfxp.xml". A name with no dot is used whole.
		int extPos = baseMediaFileName.lastIndexOf('.');
		String baseName = (extPos == -1 ?
				baseMediaFileName :
				baseMediaFileName.substring(0, extPos));

		return exportProject(
				project,
				projectDirectory,
				baseName,
				baseMediaDuration,
				tracks,
				baseMediaWidth,
				baseMediaHeight,
			    captionAreaWidth,
			    captionAreaHeight);
	}

	private File[] exportProject(
			MagpieProject project,
			File projectDirectory,
			String projectBaseName,
			double baseMediaDuration,
			ProjectTrack[] tracks,
			int baseMediaWidth,
			int baseMediaHeight,
			int captionAreaWidth,
			int captionAreaHeight
			)
		throws
			IOException,
			OutOfOrderException,
			UnsupportedOperationException
	{
		// Prints whether the default caption style is bold to standard output. This has no effect
		// on the file.
		if (StyleConstants.isBold(captionAttrs)) {
			System.out.println("bold is true");
		} else {
			System.out.println("bold is false");
		}

		File dfxpFile = new File(projectDirectory, projectBaseName + ".dfxp.xml");

		List captionTracks = new ArrayList();
		List audioTracks = new ArrayList();

		// Maps each given track to its track name. The table is rebuilt on every export.
		trackLocaleMap = new Hashtable();

		int n = tracks.length;
		for (int i = 0; i < n; i++) {
			ProjectTrack track = tracks[i];
			String localeCssClass = track.getTrackName();
			trackLocaleMap.put(track, localeCssClass);

			// Every caption track is kept in the given order. Only the first audio track is
			// recorded, and later audio tracks are passed over.
			if (track instanceof CaptionTrack) {
				captionTracks.add(track);
			} else if (track instanceof AudioTrack) {
				if (audioTracks.size() == 0) {
					audioTracks.add(track);
				}
			} else {
				// Any other track type stops the whole export before the output file is opened.
				throw new UnsupportedOperationException(
						"Unrecognized track type: " + track.getTrackType());
			}
		}

		HeadElement headElem = new HeadElement();
		headElem.addChild(
				new StylingElement(
					captionTracks,
					baseMediaWidth,
					baseMediaHeight,
					captionAreaWidth,
					captionAreaHeight));

		// Building the body runs all time checks and all caption translation. An
		// OutOfOrderException or UnsupportedOperationException is therefore thrown here, before
		// the file is opened or truncated.
		BodyElement bodyElem = new BodyElement(captionTracks, baseMediaDuration);
		DFXPElement dfxpElem = new DFXPElement(headElem, bodyElem);

		// The encoding matches the XML declaration written next. A file of the same name is
		// replaced, because the stream is not opened for append.
		Writer fileWriter = new OutputStreamWriter(new FileOutputStream(dfxpFile), "UTF-8");
		PrintWriter out = new PrintWriter(new BufferedWriter(fileWriter));
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		dfxpElem.writeAsXML(out, false);
		out.close();

		return new File[] { dfxpFile };
	}

	/**
	 * Root element "tt". Its children are always the head followed by the body.
	 */
	static class DFXPElement extends XmlWritable {
		HeadElement head;
		BodyElement body;

		public DFXPElement(HeadElement head, BodyElement body) {
			super("tt");
			this.head = head;
			this.body = body;
		}

		public List getChildren() {
			ArrayList children = new ArrayList();
			children.add(head);
			children.add(body);
			return children;
		}

		/**
		 * Sets the root language and adds the TT namespace plus the styling namespace that every
		 * tts: attribute below relies on, then returns the inherited list.
		 */
		public List getNamespaceAttributes() {
			setAttribute("xml:lang", "en");	// each div sets its own language
			addNamespaceAttribute("xmlns", "http://www.w3.org/2006/04/ttaf1");
			addNamespaceAttribute("xmlns:tts", "http://www.w3.org/2006/04/ttaf1#styling");
			return super.getNamespaceAttributes();
		}
	}

	/**
	 * A plain container for the head's children. Only the styling element is added to it.
	 */
	static class HeadElement extends XmlWritable {
		List children = new ArrayList();

		public HeadElement() {
			super("head");
		}

		void addChild(XmlWritable child) {
			children.add(child);
		}

		public List getChildren() {
			return children;
		}

		void setChildren(List children) {
			this.children = children;
		}
	}

	/**
	 * Inner class, so it can reach the exporter's styles and attribute sets. getChildren returns
	 * an empty list, and writeAsXML writes the whole element itself.
	 */
	class StylingElement extends XmlWritable {
		List captionTracks;
		int baseMediaWidth;
		int baseMediaHeight;
		int captionAreaWidth;
		int captionAreaHeight;

		StylingElement(List captionTracks, int baseMediaWidth, int baseMediaHeight, int captionAreaWidth, int captionAreaHeight) {
			super("styling");
			this.captionTracks = captionTracks;
			this.baseMediaWidth = baseMediaWidth;
			this.baseMediaHeight = baseMediaHeight;
			this.captionAreaWidth = captionAreaWidth;
			this.captionAreaHeight = captionAreaHeight;
			// The speaker style is registered before the caption style, so it is written first.
			// The body refers to "defaultCaption" by this id.
			styles.add("defaultSpeaker", speakerAttrs);
			styles.add("defaultCaption", captionAttrs);
		}

		public List getChildren() {
			return Collections.EMPTY_LIST;
		}

		/**
		 * Each style string already begins with a newline and six spaces, so the style lines keep
		 * that fixed indent whatever indentLevel is.
		 */
		protected void writeAsXML(PrintWriter out, String indentString, int indentLevel, boolean addBlankLines) {
			startNewLine(out, indentString, indentLevel);
			out.write("<styling>");

			// write the default styles
			out.write(styles.writeAllStylesAsDFXP());

			startNewLine(out, indentString, indentLevel);
			out.write("</styling>");
		}

		/**
		 * Writes style attributes without an enclosing tag, using the same mapping as
		 * Style.writeAsDFXP. The background always comes from the exporter's backgroundColor, not
		 * from a.
		 */
		void writeStyle(PrintWriter out,
				AttributeSet a, String indentString, int indentLevel, boolean isSpeakerStyles) {
			int fontSize = StyleConstants.getFontSize(a);
			String fontFamily = StyleConstants.getFontFamily(a);
			String fontWeight = (StyleConstants.isBold(a) ? "bold" : "normal");
			String textDecoration = (StyleConstants.isUnderline(a) ? "underline" : "none");
			String fontStyle = (StyleConstants.isItalic(a) ? "italic" : "normal");
			Color foreground = StyleConstants.getForeground(a);
			
			int alignment = StyleConstants.getAlignment(a);
			// Any alignment other than left or center is written as "right". For example
			// ALIGN_JUSTIFIED becomes "right".
			String alignString = (alignment == StyleConstants.ALIGN_LEFT ?
				"left" : (alignment == StyleConstants.ALIGN_CENTER ?
					"center" : "right"));

			out.write("tts:fontSize=\"" + fontSize + "\" ");
			out.write("tts:fontFamily=\"" + fontFamily + "\" ");
			out.write("tts:fontWeight=\"" + fontWeight + "\" ");
			out.write("tts:fontStyle=\"" + fontStyle + "\" ");
			out.write("tts:textDecoration=\"" + textDecoration + "\" ");
			out.write("tts:color=\"" + getColorString(foreground) + "\" ");
			out.write("tts:backgroundColor=\"" + getColorString(backgroundColor) + "\" ");
			out.write("tts:textAlign=\"" + alignString + "\" ");
		}
	}

	class BodyElement extends XmlWritable {
		List children = new ArrayList();

		public BodyElement(List captionTracks, double baseMediaDuration) throws OutOfOrderException {
			super("body");
			// Points the whole body at the default caption style written in the styling element.
			setAttribute("style", "defaultCaption");
			setAttribute("id", "thebody");

			// add all the tracks as Divs
			int n = captionTracks.size();
			// Adds one div per caption track, in the order the tracks were passed in.
			for (int i = 0; i < n; i++) {
				CaptionTrack captionTrack = (CaptionTrack)captionTracks.get(i);
				addChild(
					new DivElement(captionTrack, baseMediaDuration)
					);
			}
		}

		void addChild(XmlWritable child) {
			children.add(child);
		}

		public List getChildren() {
			return children;
		}

		void setChildren(List children) {
			this.children = children;
		}
	}

	class DivElement extends XmlWritable {
		List children = new ArrayList();
		double endTime;
		int endTimesIndex;

		public DivElement(CaptionTrack captionTrack, double baseMediaDuration) throws OutOfOrderException {
			super("div");

			trackLocaleMap = new Hashtable();
			// Only the language code is used. For example a Locale("fr", "CA") track gets xml:lang
			// "fr", and the region is dropped.
			Locale locale = captionTrack.getLocale();
			String language = locale.getLanguage();
			setAttribute("xml:lang", language);

			// compute the end times first, then collect the caption track
			// into an ordered collector
			new EndTimesCalculator(captionTrack, baseMediaDuration);
			// The iterator must be made after EndTimesCalculator has replaced endTimesList.
			// collectCaptionInfo takes one SyncTimes per collected caption, so both passes must
			// skip and collect exactly the same captions in the same order. A change to the
			// filtering in one pass but not the other misaligns the end times or runs the iterator
			// dry.
			endTimesIterator = endTimesList.iterator();
			// Sorted by SyncElement.compareTo: start time first, then track name, then creation
			// sequence.
			TreeSet syncElemCollector = new TreeSet();
			collectCaptionTrack(captionTrack, baseMediaDuration, syncElemCollector);
			// toArray fills the array in ascending sort order.
			SyncElement[] syncElems = new SyncElement[syncElemCollector.size()];

			// add the collected SyncElements in order
			syncElemCollector.toArray(syncElems);
			int n = syncElems.length;
			for (int i = 0; i < n; i++) {
				// The 1-based position of the caption being added. The field is shared, so after
				// the export it holds the count from the last div.
				eventNumber = i+1;
				addChild(syncElems[i]);
			}
		}

		// adds the events of the track to the collection
		protected void collectCaptionTrack(CaptionTrack captionTrack,
					double baseMediaDuration, TreeSet collector)
				throws OutOfOrderException {
			// Comment rows and rows with a negative start time are skipped but still counted in
			// rowNumber. An error message therefore gives the 1-based position in the full entry
			// list.
			Iterator trackEntries = captionTrack.getTrackEntries().iterator();
			// Starts at -1 so that a first caption at time 0 passes the order check.
			double lastTimeWritten = -1;
			int rowNumber = 0;

			try {
				while (trackEntries.hasNext()) {
					CaptionTrackEntry entry = (CaptionTrackEntry)trackEntries.next();

					// isLastEntry is passed as false here, so every segment of an entry is
					// collected.
					if (!entry.getIsComment() && entry.getStartTime() >= 0) {
						lastTimeWritten =
							collectCaptionTrackEntry(captionTrack, entry,
									lastTimeWritten, collector, false);
					}
					rowNumber++;
				}
			} catch (OutOfOrderException outOfOrder) {
				// throw a better exception
				int r = rowNumber + 1;
				throw new OutOfOrderException(
						"Time values out of order starting at\nrow number " + r
						+ " in track '" + captionTrack.getName() + "'\n"
						+ outOfOrder.getMessage());
			}
		}

		// adds the events to the collection, and returns the resulting lastTimeWritten
		double collectCaptionTrackEntry(CaptionTrack captionTrack,
					CaptionTrackEntry entry, double lastTimeWritten,
					TreeSet collector, boolean isLastEntry)
				throws OutOfOrderException {
			// check for sub-segments; collect those if present
			List segments = entry.getCaptionSegments();
			// When an entry has segments, each segment is collected as its own caption and the
			// entry's own text is not. A null or empty list falls back to the entry itself.
			if (segments != null && segments.size() > 0) {
				int n = segments.size();
				for (int i = 0; i < n; i++) {

					// for the last entry only the last segment is used
					if (isLastEntry) {
						// For a last entry the loop jumps straight to the final segment, so only
						// that segment is collected and the loop ends after it.
						i = n-1;
					}

					CaptionSegment segment = (CaptionSegment)segments.get(i);
					lastTimeWritten =
						collectCaptionInfo(captionTrack, segment, lastTimeWritten, collector, 
							(isLastEntry && i == (n-1)));
				}
			} else {
				// collect just the track entry
				lastTimeWritten =
					collectCaptionInfo(captionTrack, entry, lastTimeWritten, collector, isLastEntry);
			}

			return lastTimeWritten;
		}

		// adds the events to the collection, and returns the resulting lastTimeWritten
		double collectCaptionInfo(CaptionTrack captionTrack,
					CaptionInfo captionInfo, double lastTimeWritten, 
					TreeSet collector, boolean isLastEntry)
				throws OutOfOrderException {
			// A negative end time means "unset". Equal start and end times are rejected as out of
			// order.
			double startTime = captionInfo.getStartTime();
			double endTime = captionInfo.getEndTime();

			// A caption with a negative start time is skipped silently. It consumes no end time,
			// and lastTimeWritten is unchanged.
			if (startTime < 0) {
				return lastTimeWritten;
			} else if (startTime < lastTimeWritten) {
				throw new OutOfOrderException(
						"startTime = " + startTime + ", lastTime = " + lastTimeWritten);
			} else if (endTime >= 0 && startTime >= endTime) {
				throw new OutOfOrderException(
						"startTime = " + startTime + ", endTime = " + endTime);
			}

			// get endTime
			SyncTimes syncTimes = (SyncTimes)endTimesIterator.next();
			SyncElement syncElem = new SyncElement(captionTrack, captionInfo, true, syncTimes.getOutTime());
			collector.add(syncElem);

			// Returns the later of start and end, so a caption can never begin before the previous
			// one ended. With an unset end, for example 5.0 and -1, it returns 5.0.
			return Math.max(startTime, endTime);
		}

		void addChild(XmlWritable child) {
			children.add(child);
		}

		public List getChildren() {
			return children;
		}

		void setChildren(List children) {
			this.children = children;
		}
	}

	/**
	 * Holds one caption's timing and a single paragraph child. In the output it only passes
	 * through to that paragraph.
	 */
	class SyncElement extends XmlWritable implements Comparable {
		double startTime;
		double endTime;
		List children;
		CaptionTrack track;
		/**
		 * Taken from the exporter-wide counter when the field is initialized, so every
		 * SyncElement, including those from the EndTimesCalculator pass, gets a distinct number in
		 * creation order.
		 */
		int sequence = syncElementCount++;

		SyncElement(CaptionTrack track, CaptionInfo captionInfo, boolean isStartTime, double calcedEndTime) {
			super("SYNC");
			this.track = track;

			// round to whole milliseconds
			if (isStartTime) {
				// Adds half a millisecond to the time in seconds; for example 1.2344 becomes
				// 1.2349.
				startTime = (captionInfo.getStartTime() * 1000.0 + 0.5) / 1000.0;
				endTime = calcedEndTime;
				// A negative end time, such as the -2 placeholder from EndTimesCalculator, is kept
				// as it is, without the half-millisecond shift.
				endTime = 
					(endTime < 0 ? endTime : 
						((calcedEndTime * 1000.0 + 0.5) / 1000.0));
			} else {
				startTime = (captionInfo.getEndTime() * 1000.0 + 0.5) / 1000.0;
				endTime = calcedEndTime;
				endTime = 
					(endTime < 0 ? endTime : 
						((calcedEndTime * 1000.0 + 0.5) / 1000.0));
			}

			children = new ArrayList();

			// create the paragraph tag
			if (isStartTime) {
				String speakerSource = captionInfo.getHtmlStyledSpeaker();
				String captionSource = captionInfo.getHtmlStyledCaption();

				// check to make sure we really have a speaker
				if (speakerSource == null || speakerSource.equals("") || speakerSource.equals("null")) {
					speakerSource = "";
				}

				// makes a single element
				children.add(
					makeParagraphElement(speakerSource, captionSource, startTime, endTime));
			}
		}

		/**
		 * Writes no element of its own. Only the paragraphs' own writeAsXML output reaches the
		 * file.
		 */
		protected void writeAsXML(PrintWriter out, String indentString, int indentLevel, boolean addBlankLines) {
			List paras = getChildren();
			for (int i = 0; i < paras.size(); i++) {
				ParagraphElement para = (ParagraphElement)paras.get(i);
				para.writeAsXML(out, indentString, indentLevel, addBlankLines);
			}
		}

		public int compareTo(Object obj) {
			SyncElement that = (SyncElement)obj;
			// Within one div every element has the same track, so order depends on start time
			// alone. Two captions with the same start time and the same track name keep the order
			// in which they were added, so the TreeSet keeps both.
			int timeDiff = Double.compare(this.startTime, that.startTime);
			if (timeDiff != 0) {
				return timeDiff;
			}
			// make sure all tracks are kept separate
			int trackDiff = this.track.getTrackName().compareTo(that.track.getTrackName());
			// Sequences differ for distinct objects, so this never returns 0 for two different
			// elements. For example, two captions at 3.0 in the same track made fifth and seventh
			// give -2, and the earlier one sorts first.
			return (trackDiff != 0 ? trackDiff : this.sequence - that.sequence);
		}

		public List getChildren() {
			return children;
		}

		// hack to force the start time
		public Map getAttributes() {
			// Refreshes the Start attribute from startTime on every call, before returning the
			// inherited map.
			setAttribute("Start", FrameworkUtils.getTimeString(startTime));
			return super.getAttributes();
		}

		XmlWritable makeSpeakerElement(String speakerSource) {
			return new ParagraphElement(true, speakerSource);
		}
		XmlWritable makeCaptionElement(String captionSource) {
			return new ParagraphElement(false, captionSource);
		}
		XmlWritable makeParagraphElement(String speakerSource, String captionSource,
				double startTime, double endTime) {
			// Builds a single paragraph holding both the speaker and the caption, with "<br/>"
			// added after the caption source. The five-argument constructor sets isSpeaker itself,
			// so the false passed here has no effect.
			return new ParagraphElement(
					false,
					speakerSource,
					captionSource + "<br/>",
					startTime, endTime
				);
		}
	}

	class ParagraphElement extends XmlWritable {
		boolean isSpeaker;
		String htmlSource;
		double beginTime;
		double endTime;
		int align;
		int backColor;

		/**
		 * Translates the source at once. No begin or end attribute is set, so both times stay 0.
		 */
		ParagraphElement(boolean isSpeaker, String htmlSource) {
			super("P");
			this.htmlSource = htmlSource;
			this.isSpeaker = isSpeaker;
			// do the html translation up front
			setPCDataContent(computeContent());
		}

		/**
		 * Runs computeContent twice, first on the speaker and then on the caption, by switching
		 * htmlSource and isSpeaker between the runs.
		 */
		ParagraphElement(boolean isSpeaker, String spkrSource, String capSource,
						 double beginTime, double endTime) {
			super("P");
			this.beginTime = beginTime;
			this.endTime = endTime;
			setAttribute("begin", FrameworkUtils.getTimeString(beginTime));
			setAttribute("end", FrameworkUtils.getTimeString(endTime));
			htmlSource = spkrSource;
			this.isSpeaker = true;
			setPCDataContent(computeContent());
			// Keeps the speaker's text before the second computeContent call overwrites the PCDATA
			// content.
			String wholeCaption = getPCDataContent();
			htmlSource = capSource;
			this.isSpeaker = false;
			setPCDataContent(computeContent());
			// Example: speaker "Ann:" and caption "Hi" give "Ann:<br/>Hi". An empty speaker result
			// leaves only the caption text.
			wholeCaption = 
				((wholeCaption == "&nbsp;" || wholeCaption.length() == 0) ?
					getPCDataContent()
					:
					wholeCaption + "<br/>" + getPCDataContent());
			setPCDataContent(wholeCaption);
			// These come from the caption's computeContent run, the last one made. They must be
			// read before any other translation resets the shared fields.
			align = lastAlignment;
			backColor = lastBackColor;
		}

		public List getChildren() {
			return Collections.EMPTY_LIST;
		}

		/**
		 * Round-trips the HTML through a styled document and DFXPHtmlWriter, using the speaker or
		 * caption attributes. An empty source gives "", and an empty result or any exception gives
		 * "&nbsp;".
		 */
		public String computeHtmlContent() {
			if (htmlSource == null || htmlSource.length() == 0) {
				return "";
			}

			try {
				StringWriter out = new StringWriter();

				// translate the source HTML to a document...
				StyledDocument doc = htmlToDocTranslator.translateHtml(htmlSource);

				// ...then translate that document to DFXP compatible HTML
				// using a DFXPHtmlWriter object
				AttributeSet attrs = (isSpeaker ? speakerAttrs : captionAttrs);
				DFXPHtmlWriter docToHtmlWriter = new DFXPHtmlWriter(out, doc, attrs);
				docToHtmlWriter.write();
				String result = out.toString();

				return (result.length() > 0 ? result : "&nbsp;");
			} catch (Exception e) {
				System.out.println("unexpected error: " + e);
				return "&nbsp;";
			}
		}

		public String computeContent() {
			try {
				// translate the caption HTML
				StringBuffer result = new StringBuffer();
				// The static translator is used with captionAttrs as the base style, for speaker
				// text as well. isSpeaker is not read here.
				StyledDocument doc = htmlTranslator.translateHtml(htmlSource, captionAttrs);
				int docLength = doc.getLength();
				String allText = doc.getText(0, docLength);

				// trim trailing white space
				int lastWhite = docLength;
				for (int i = docLength-1; i >= 0; i--) {
					char c = allText.charAt(i);
					if (Character.isWhitespace(c)) {
						lastWhite = i;
					} else {
						break;
					}
				}
				if (lastWhite < docLength) {
					doc.remove(lastWhite, docLength-lastWhite);
					docLength = doc.getLength();
				}

				// set up the defaults
				int defAlignment = StyleConstants.getAlignment(captionAttrs);
				// -1 means "no paragraph-level override", and writeAsXML then omits the attribute.
				lastAlignment = -1;
				boolean defBold = StyleConstants.isBold(captionAttrs);
				boolean defItalics = StyleConstants.isItalic(captionAttrs);
				boolean defUnderline = StyleConstants.isUnderline(captionAttrs);
				String defFontFamily = StyleConstants.getFontFamily(captionAttrs);
				defFontFamily = FontInfo.getNativeFontFamily(defFontFamily, true);
				int defFontSize = StyleConstants.getFontSize(captionAttrs);
				Color defForeground = StyleConstants.getForeground(captionAttrs);
				Color defBackground = StyleConstants.getBackground(captionAttrs);	// just for comparison
				lastBackColor = -1;

				ElementIterator iter = new ElementIterator(doc);
				for (Element element = null; (element = iter.next()) != null;) {
					AttributeSet thisAttrs = element.getAttributes();
					String elemName = element.getName();
					int start = element.getStartOffset();
					int end = element.getEndOffset();

					// The walk stops at the first element starting at or past the trimmed length,
					// so the removed whitespace and the document's closing newline are not
					// emitted.
					if (start >= docLength) {
						break;
					}

					// dig in
					if (elemName.equals("paragraph")) {

						// set the alignment for this paragraph
						if (start == 0 && (StyleConstants.getAlignment(thisAttrs) != defAlignment)) {
							lastAlignment = StyleConstants.getAlignment(thisAttrs);
						}

					} else if (elemName.equals("content")) {

						// get the text of the element, escaped for XML before any markup is added
						String content = normalizeCData(doc.getText(start, Math.min(end, docLength) - start));

						// get attribute info for the element
						StringBuffer spanStyles = new StringBuffer();
						boolean thisBold = StyleConstants.isBold(thisAttrs);
						boolean thisItalics = StyleConstants.isItalic(thisAttrs);
						boolean thisUnderline = StyleConstants.isUnderline(thisAttrs);
						String thisFontFamily = StyleConstants.getFontFamily(thisAttrs);
						thisFontFamily = FontInfo.getNativeFontFamily(thisFontFamily, true);
						int thisFontSize = StyleConstants.getFontSize(thisAttrs);
						Color thisForeground = StyleConstants.getForeground(thisAttrs);
						Color thisBackground = StyleConstants.getBackground(thisAttrs);

						// add any styles that are different from the defaults
						boolean isDifferent = false;
						// Each attribute that differs adds a tts: attribute with a trailing space.
						// For example a bold run in a non-bold default becomes <span
						// tts:fontWeight="bold" >text</span>.
						if (thisBold != defBold) {
							spanStyles.append(thisBold ?
											"tts:fontWeight=\"bold\" " :
											"tts:fontWeight=\"normal\" ");
							isDifferent = true;
						}
						if (thisItalics != defItalics) {
							spanStyles.append(thisItalics ?
											"tts:fontStyle=\"italic\" " :
											"tts:fontStyle=\"normal\" ");
							isDifferent = true;
						}
						if (thisUnderline != defUnderline) {
							spanStyles.append(thisUnderline ?
											"tts:textDecoration=\"underline\" " :
											"tts:textDecoration=\"none\" ");
							isDifferent = true;
						}
						// The comparison ignores case, so "arial" against "Arial" adds no span.
						if (thisFontFamily.compareToIgnoreCase(defFontFamily) != 0) {
							spanStyles.append("tts:fontFamily=\"").append(thisFontFamily).append("\" ");
							isDifferent = true;
						}
						if (thisFontSize != defFontSize) {
							spanStyles.append("tts:fontSize=\"").append(thisFontSize).append("\" ");
							isDifferent = true;
						}
						// Colors are compared through getColorString, which reads only red, green
						// and blue, so colors differing only in alpha count as equal.
						if (getColorString(thisForeground).compareToIgnoreCase(
								getColorString(defForeground)) != 0) {
							spanStyles.append("tts:color=\"").append(getColorString(thisForeground)).append("\" ");
							isDifferent = true;
						}
						if (getColorString(thisBackground).compareToIgnoreCase(getColorString(defBackground)) != 0) {
							// if we're at the beginning and will span all, then we can set the
							// lastBackColor and avoid a span tag
							if (start == 0 && end == docLength) {
								if (getColorString(StyleConstants.getBackground(thisAttrs))
										.compareToIgnoreCase(getColorString(defBackground)) != 0)
									lastBackColor = StyleConstants.getBackground(thisAttrs).getRGB();
							// otherwise write it out in a span
							} else {
								spanStyles.append("tts:backgroundColor=\"").append(getColorString(thisBackground)).append("\" ");
								isDifferent = true;
							}
						}

						// write this content element, with appropriate span style
						// modifications, if any
						if (isDifferent) {
							content = 
								"<span " + spanStyles + ">" + content + "</span>";
						}
						int i;
						// Newlines are replaced after the span is added, so a span can contain
						// <br/>. For example "a\nb" becomes "a<br/>b". The loop repeats until no
						// newline is left.
						while ((i = content.indexOf("\n")) != -1) {
							content =
								content.substring(0, i) + "<br/>" + content.substring(i + "\n".length());
						}
						result.append(content);
					}
				}
				return result.toString();
			} catch (IOException ioe) {
				System.out.println("Error translating caption: " + ioe);
			} catch (TagLanguageParser.TagFormatException tfe) {
				System.out.println("Error translating caption: " + tfe);
			} catch (BadLocationException badLoc) {
				System.out.println("Error translating caption: " + badLoc);
			}

			// On a translation error the message is printed and the export stops.
			throw new UnsupportedOperationException("Error translating caption: " + htmlSource);
		}

		/**
		 * Writes the tag by hand, taking begin and end from the stored times rather than from the
		 * attributes set in the constructor. Example: center alignment and a red background give
		 * <p begin=".." end=".." tts:textAlign="center" tts:backgroundColor="red">.
		 */
		protected void writeAsXML(PrintWriter out, String indentString, int indentLevel, boolean addBlankLines) {
			// align and backgroundColor
			String sAlign = (align == StyleConstants.ALIGN_LEFT ?
								"tts:textAlign=\"left\"" :
								(align == StyleConstants.ALIGN_CENTER ?
									"tts:textAlign=\"center\"" :
									(align == StyleConstants.ALIGN_RIGHT ?
										"tts:textAlign=\"right\"" : "")));
			String sBackColor = (backColor == -1 ?
									"" :
									"tts:backgroundColor=\"" + getColorString(new Color(backColor)) + "\"");

			startNewLine(out, indentString, indentLevel);
			out.write(
					"<p begin=\"" + FrameworkUtils.getTimeString(beginTime)
					+ "\" end=\"" + FrameworkUtils.getTimeString(endTime) + "\""
					+ (sAlign == "" ? "" : " " + sAlign)
					+ (sBackColor == "" ? "" : " " + sBackColor)
					+ ">");
			// Content is written without escaping because it already holds the span and br markup
			// built in computeContent, around text that computeContent escaped.
			out.write(getPCDataContent());
			out.write("</p>");
		}
	}


	protected MagpieProject project;
	protected AttributeSet captionAttrs;
	protected AttributeSet speakerAttrs;
	protected Color backgroundColor;
	protected SimpleHtmlTranslator htmlToDocTranslator;
	/**
	 * Maps each track to its track name for the current export.
	 */
	protected Hashtable trackLocaleMap;
	/**
	 * Refilled for each caption track by EndTimesCalculator and read in the same order through
	 * endTimesIterator by DivElement.
	 */
	protected ArrayList endTimesList;
	protected Iterator endTimesIterator;
	protected Styles styles;
	protected int eventNumber;
	/**
	 * Written by computeContent and read right afterwards by the ParagraphElement constructor. -1
	 * means no paragraph-level alignment.
	 */
	protected int lastAlignment;
	/**
	 * The packed ARGB background for the whole paragraph, or -1 for none. It is set and read the
	 * same way as lastAlignment.
	 */
	protected int lastBackColor;
	/** Counts the SyncElements made, so those that start together keep their order **/
	protected int syncElementCount;


	/**
	 * Static, so it is shared by every exporter. It is the translator used by computeContent.
	 */
	static SimpleHtmlTranslator htmlTranslator = new SimpleHtmlTranslator();


	/**
	 * Uppercase digits, so hex colors come out as #RRGGBB in capitals.
	 */
	static char[] hexDigits = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
			};

	// Note: this color-to-string function converts from (r,g,b) values into
	//		 either a CSS color name or an uppercase #rrggbb string.
	static String getColorString(Color color) {
		// Uses only red, green and blue and ignores alpha. The sixteen exact values shown get a
		// name, and anything else is hex-encoded. For example (255, 128, 0) gives 255/16=15 and
		// 255%16=15 ("FF"), then "80" and "00", so "#FF8000".
		char[] h = hexDigits;
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();

		if (r == 0x00 && g == 0x00 && b == 0x00) return "black";
		if (r == 0xC0 && g == 0xC0 && b == 0xC0) return "silver";
		if (r == 0x80 && g == 0x80 && b == 0x80) return "gray";
		if (r == 0xFF && g == 0xFF && b == 0xFF) return "white";
		if (r == 0x80 && g == 0x00 && b == 0x00) return "maroon";
		if (r == 0xFF && g == 0x00 && b == 0x00) return "red";
		if (r == 0x80 && g == 0x00 && b == 0x80) return "purple";
		if (r == 0xFF && g == 0x00 && b == 0xFF) return "magenta";
		if (r == 0x00 && g == 0x80 && b == 0x00) return "green";
		if (r == 0x00 && g == 0xFF && b == 0x00) return "lime";
		if (r == 0x80 && g == 0x80 && b == 0x00) return "olive";
		if (r == 0xFF && g == 0xFF && b == 0x00) return "yellow";
		if (r == 0x00 && g == 0x00 && b == 0x80) return "navy";
		if (r == 0x00 && g == 0x00 && b == 0xFF) return "blue";
		if (r == 0x00 && g == 0x80 && b == 0x80) return "teal";
		if (r == 0x00 && g == 0xFF && b == 0xFF) return "cyan";

		return "#" + h[r/16] + h[r%16] + h[g/16] + h[g%16] + h[b/16] + h[b%16];
	}

	/**
	 * Emits caption HTML without html wrapper tags. Font changes become spans with inline CSS, and
	 * line separators become <br/>. Paragraph starts and ends write no markup.
	 */
	static class DFXPHtmlWriter extends CaptionHtmlWriter {
		boolean endedWithSpace = false;
		boolean haveTable = false;

		DFXPHtmlWriter(	Writer writer, StyledDocument doc,
						AttributeSet initialAttrs) {
			super(writer, doc, initialAttrs);
			// line breaks are written as <br/> since no DIVs are used
			setLineSeparator("<br/>");
		}

		protected boolean includeHtmlTags() {
			return false;
		}
		protected boolean unwindStyleStackAtEnd() {
			return true;
		}
		protected void writeLineSeparator() throws IOException {
			getWriter().write("<br/>");
		}

		protected void processParagraphEnd(Writer out) throws IOException {
			// skip
		}

		protected void processParagraph(Writer out, int pos, int alignment) throws IOException {
			// Writes nothing. For the paragraph at position 0 it computes an alignment name and
			// sets haveTable.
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
					case StyleConstants.ALIGN_LEFT:
						alignString = "left";
						break;
				}
				haveTable = true;
			}
		}

		protected String getFontFamilyTag(String fontFamily) {
			return "<span style=\"font-family: " + fontFamily + ";\">";
		}
		protected String getEndFontFamilyTag() {
			return "</span>";
		}
		protected String getFontSizeTag(Integer pointSize) {
			return "<span style=\"font-size: " + pointSize + "pt;\">";
		}
		protected String getEndFontSizeTag() {
			return "</span>";
		}
		protected String getFontColorTag(Color color) {
			return "<span style=\"color:" + getColorString(color) + ";\">";
		}
		protected String getEndFontColorTag() {
			return "</span>";
		}
		protected String getFontBackgroundTag(Color color) {
			return "<span style=\"background:" + getColorString(color) + ";\">";
		}
		protected String getEndFontBackgroundTag() {
			return "</span>";
		}

		/**
		 * After a chunk ending in a space, the next chunk gets one extra leading space. For
		 * example "Hello " then "world" passes "Hello " and " world" to the superclass.
		 */
		protected void writeWithCharacterTranslation(String content) throws IOException {
			// carry a trailing space over to the start of the next chunk
			content = (endedWithSpace ? " " + content : content);
			endedWithSpace = content.endsWith(" ");
			super.writeWithCharacterTranslation(content);
		}
	}

	/**
	 * The first pass over a track. It is never added to the tree, so its tag name is never
	 * written. It runs the same ordering checks and builds each caption's SyncElement, so
	 * translation errors surface here first. Those elements are then discarded, though they still
	 * advance syncElementCount.
	 */
	class EndTimesCalculator extends XmlWritable {
		List children = new ArrayList();
		double endTime;
		int endTimesIndex;

		public EndTimesCalculator(CaptionTrack captionTrack, double baseMediaDuration) throws OutOfOrderException {
			super("foo");

			trackLocaleMap = new Hashtable();
			Locale locale = captionTrack.getLocale();
			String language = locale.getLanguage();
			setAttribute("xml:lang", language);

			// collect the start and end times of the caption track
			endTimesList = new ArrayList();
			TreeSet syncElemCollector = new TreeSet();
			collectCaptionTrack(captionTrack, baseMediaDuration, syncElemCollector);

			// fill in missing end times with the next start time,
			// or the media duration for the last one
			int n = endTimesList.size();
			// Example: captions (1, -1), (3, 5) and (6, -1) with media duration 10 become (1, 3),
			// (3, 5) and (6, 10). Only negative out times are replaced, and the ordering checks
			// keep an explicit end from passing the next start.
			for (int i = 0; i < n; i++) {
				if (i < (n-1)) {
					SyncTimes syncTimesThis =(SyncTimes)endTimesList.get(i);
					double thisIn = syncTimesThis.getInTime();
					double thisOut = syncTimesThis.getOutTime();
					if (thisOut < 0) {
						double nextIn = ((SyncTimes)endTimesList.get(i+1)).getInTime();
						endTimesList.set(i, new SyncTimes(thisIn, nextIn));
					}
				} else {
					SyncTimes syncTimesThis =(SyncTimes)endTimesList.get(i);
					double thisIn = syncTimesThis.getInTime();
					double thisOut = syncTimesThis.getOutTime();
					if (thisOut < 0) {
						endTimesList.set(i, new SyncTimes(thisIn, baseMediaDuration));
					}
				}
			}
		}

		// adds the events of the track to the collection
		protected void collectCaptionTrack(CaptionTrack captionTrack,
					double baseMediaDuration, TreeSet collector)
				throws OutOfOrderException {
			Iterator trackEntries = captionTrack.getTrackEntries().iterator();
			double lastTimeWritten = -1;
			int rowNumber = 0;

			try {
				while (trackEntries.hasNext()) {
					CaptionTrackEntry entry = (CaptionTrackEntry)trackEntries.next();

					if (!entry.getIsComment() && entry.getStartTime() >= 0) {
						lastTimeWritten =
							collectCaptionTrackEntry(captionTrack, entry,
									lastTimeWritten, collector, false);
					}
					rowNumber++;
				}
			} catch (OutOfOrderException outOfOrder) {
				// throw a better exception
				int r = rowNumber + 1;
				throw new OutOfOrderException(
						"Time values out of order starting at\nrow number " + r
						+ " in track '" + captionTrack.getName() + "'\n"
						+ outOfOrder.getMessage());
			}
		}

		// adds the events to the collection, and returns the resulting lastTimeWritten
		double collectCaptionTrackEntry(CaptionTrack captionTrack,
					CaptionTrackEntry entry, double lastTimeWritten,
					TreeSet collector, boolean isLastEntry)
				throws OutOfOrderException {
			// check for sub-segments; collect those if present
			List segments = entry.getCaptionSegments();
			if (segments != null && segments.size() > 0) {
				int n = segments.size();
				for (int i = 0; i < n; i++) {

					// for the last entry only the last segment is used
					if (isLastEntry) {
						i = n-1;
					}

					CaptionSegment segment = (CaptionSegment)segments.get(i);
					lastTimeWritten =
						collectCaptionInfo(captionTrack, segment, lastTimeWritten, collector, 
							(isLastEntry && i == (n-1)));
				}
			} else {
				// collect just the track entry
				lastTimeWritten =
					collectCaptionInfo(captionTrack, entry, lastTimeWritten, collector, isLastEntry);
			}

			return lastTimeWritten;
		}

		// adds the events to the collection, and returns the resulting lastTimeWritten
		double collectCaptionInfo(CaptionTrack captionTrack,
					CaptionInfo captionInfo, double lastTimeWritten, 
					TreeSet collector, boolean isLastEntry)
				throws OutOfOrderException {
			double startTime = captionInfo.getStartTime();
			double endTime = captionInfo.getEndTime();

			if (startTime < 0) {
				return lastTimeWritten;
			} else if (startTime < lastTimeWritten) {
				throw new OutOfOrderException(
						"startTime = " + startTime + ", lastTime = " + lastTimeWritten);
			} else if (endTime >= 0 && startTime >= endTime) {
				throw new OutOfOrderException(
						"startTime = " + startTime + ", endTime = " + endTime);
			}

			// record start and end times
			endTimesList.add(new SyncTimes(startTime, endTime));
			// -2 stands in for the end time, because this element only exercises translation and
			// ordering and is discarded.
			SyncElement syncElem = new SyncElement(captionTrack, captionInfo, true, -2);
			collector.add(syncElem);

			return Math.max(startTime, endTime);
		}

		void addChild(XmlWritable child) {
			children.add(child);
		}

		public List getChildren() {
			return children;
		}

		void setChildren(List children) {
			this.children = children;
		}
	}

	/**
	 * In and out times in seconds. A negative out time means no end time yet, until
	 * EndTimesCalculator fills it in.
	 */
	class SyncTimes {
		double inTime;
		double outTime;

		public SyncTimes() {}
		public SyncTimes(double in, double out) { inTime = in; outTime = out; }

		public double getInTime() { return inTime; }
		public double getOutTime() { return outTime; }

		public void setInTime(double theTime) { inTime = theTime; }
		public void setOutTime(double theTime) { outTime = theTime; }

		public void setTimes(double inTime, double outTime) { this.inTime = inTime; this.outTime = outTime; }
		
		public String toString()
		{
			StringBuffer result = new StringBuffer();
			// Both times go through FrameworkUtils.getTimeString, as "in=[...] out=[...] ".
			result.append("in=[").append(FrameworkUtils.getTimeString(inTime)).append("] ");
			result.append("out=[").append(FrameworkUtils.getTimeString(outTime)).append("] ");
			return result.toString();
		}
	}

	/**
	 * An ordered list of named attribute sets. Insertion order is kept and duplicate ids are
	 * allowed.
	 */
	class Styles {
		ArrayList styleList;

		public Styles() { styleList = new ArrayList(); }

		public void add(String id, AttributeSet attrs) {
			styleList.add(new Style(id, attrs));
		}

		public AttributeSet get(String id) {
			Iterator styleIterator = styleList.iterator();
			if (styleIterator.hasNext()) {
				Style style = (Style)styleIterator.next();
				if (style.id == id) return style.attrs;
				else return null;
			}
			return null;
		}

		public String toString() {
			StringBuffer result = new StringBuffer();
			Iterator styleIterator = styleList.iterator();
			while (styleIterator.hasNext()) {
				Style style = (Style)styleIterator.next();
				result.append("style=[" + style.toString() + "]");
			}
			return result.toString();
		}

		public String writeStyleAsDFXP(String id) {
			StringBuffer result = new StringBuffer();
			Iterator styleIterator = styleList.iterator();
			while (styleIterator.hasNext()) {
				Style style = (Style)styleIterator.next();
				if (style.id == id) {
					result.append("\n      ");
					result.append(style.writeAsDFXP());
				}
			}
			return result.toString();
		}

		/**
		 * Writes every style in the order it was added, each on a new line indented six spaces.
		 */
		public String writeAllStylesAsDFXP() {
			StringBuffer result = new StringBuffer();
			Iterator styleIterator = styleList.iterator();
			while (styleIterator.hasNext()) {
				Style style = (Style)styleIterator.next();
				result.append("\n      ");
				result.append(style.writeAsDFXP());
			}
			return result.toString();
		}
	}

	class Style {
		String id;
		AttributeSet attrs;

		public Style() {}
		public Style(String id, AttributeSet attrs) {
			this.id = id;
			this.attrs = attrs;
		}

		public String toString() {
			return "id=[" + id + "] " + "attr=[" + attrs.toString() + "]";
		}

		/**
		 * The font size is written as a bare number. Every style gets the exporter's single
		 * backgroundColor, so the speaker and caption styles share it. Any alignment other than
		 * left or center becomes "right".
		 */
		public String writeAsDFXP() {
			int fontSize = StyleConstants.getFontSize(attrs);
			String fontFamily = StyleConstants.getFontFamily(attrs);
			String fontWeight = (StyleConstants.isBold(attrs) ? "bold" : "normal");
			String textDecoration = (StyleConstants.isUnderline(attrs) ? "underline" : "none");
			String fontStyle = (StyleConstants.isItalic(attrs) ? "italic" : "normal");
			Color foreground = StyleConstants.getForeground(attrs);
			
			int alignment = StyleConstants.getAlignment(attrs);
			String alignString = (alignment == StyleConstants.ALIGN_LEFT ?
				"left" : (alignment == StyleConstants.ALIGN_CENTER ?
					"center" : "right"));

			StringBuffer result = new StringBuffer();

			// The result looks like <style id="defaultCaption" tts:fontSize="24" ... />, with a
			// space after each attribute.
			result.append("<style id=\"" + id + "\" ");
			result.append("tts:fontSize=\"" + fontSize + "\" ");
			result.append("tts:fontFamily=\"" + fontFamily + "\" ");
			result.append("tts:fontWeight=\"" + fontWeight + "\" ");
			result.append("tts:fontStyle=\"" + fontStyle + "\" ");
			result.append("tts:textDecoration=\"" + textDecoration + "\" ");
			result.append("tts:color=\"" + getColorString(foreground) + "\" ");
			result.append("tts:backgroundColor=\"" + getColorString(backgroundColor) + "\" ");
			result.append("tts:textAlign=\"" + alignString + "\" ");

			result.append("/>");

			return result.toString();
		}
	}
}
