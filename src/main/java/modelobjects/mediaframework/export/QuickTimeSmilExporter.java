package modelobjects.mediaframework.export;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.OutOfOrderException;
import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionInfo;
import modelobjects.mediaframework.project.CaptionSegment;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.swing.Captionator;
import modelobjects.mediaframework.swing.FontInfo;
import modelobjects.mediaframework.swing.SimpleHtmlTranslator;
import modelobjects.util.TagLanguageParser;

/**
 * SMIL Exporter for QuickTime media files.
 */
public class QuickTimeSmilExporter extends GenericSmilExporter {
	/** Current formatting attributes **/
	protected AttributeSet lastAttrs;

	/** The project's default caption styles **/
	protected AttributeSet defaultStyles;

	/** Track text alignment as int **/
	protected int lastAlignment = 0;

	/** Caption background color **/
	protected Color backgroundColor;

	public QuickTimeSmilExporter(Captionator captionator) {
		super();
		this.lastAttrs = this.defaultStyles =
			captionator.getCurrentProject().getDefaultCaptionStyles();
		this.backgroundColor =
			captionator
				.getCurrentProject()
				.getCaptionBackgroundColor();
	}

	protected String getSmilFilenameSuffix() {
		return ".qt.smil";
	}
	protected String getCaptionTrackFilenameSuffix() {
		return ".qt.txt";
	}

	/**
	 * Override base method to create <code>_qttext</code> text files.
	 */
	protected void writeCaptionTrack(
		File projectDirectory,
		String qttextFilename,
		CaptionTrack captionTrack,
		double baseMediaDuration,
		int width)
		throws IOException, OutOfOrderException {
		// The caption header is taken from the project's default caption styles and background
		// color, read when the exporter was built.
		File qttextFile = new File(projectDirectory, qttextFilename);

		// write out QuickTime text
		String fontFamily =
			StyleConstants.getFontFamily(lastAttrs);
		fontFamily = FontInfo.getNativeFontFamily(fontFamily, true);

		Color foregroundColor =
			StyleConstants.getForeground(lastAttrs);
		
		Writer out =
			new BufferedWriter(new FileWriter(qttextFile));
		
		// With timescale 100, the bracketed times are in hundredths of a second, as in
		// [00:00:00.00].
		out.write("{QTtext}{timescale:100}");  // assume timescale 100
		out.write("{font:" + fontFamily + "}");
		out.write(
			"{size:"
				+ StyleConstants
					.getFontSize(lastAttrs)
				+ "}");
		out.write(
			"{backColor:"
				+ getColorString(backgroundColor)
				+ "}");
		if (StyleConstants.isBold(lastAttrs))
			out.write("{bold}");
		if (StyleConstants.isItalic(lastAttrs))
			out.write("{italic}");
		if (StyleConstants.isUnderline(lastAttrs))
			out.write("{underline}");
		out.write("\n");
		out.write(
			"{textColor:"
				+ getColorString(foregroundColor)
				+ "}");
		out.write(
			"{width:" + width + "}{justify:left}");
		out.write("\n\n");
		lastAlignment = StyleConstants.ALIGN_LEFT;

		// write out qttext
		Iterator trackEntries = captionTrack.getTrackEntries().iterator();
		// -1 marks that nothing has been written yet.
		double lastTimeWritten = -1;
		int rowNumber = 0;

		try {
			while (trackEntries.hasNext()) {
				CaptionTrackEntry entry = (CaptionTrackEntry) trackEntries.next();
				if (!entry.getIsComment() && entry.getStartTime() >= 0) {
					lastTimeWritten = this.writeCaptionTrackEntry(
							entry, 
							out,
							lastTimeWritten,
							false);
				}
				// Counts every entry, comments and skipped ones included, so rowNumber + 1 in the
				// error is the 1-based row of the failing entry; a failure in the final padding
				// step reports one past the last row.
				++rowNumber;
			}
			// force out the last time
			if (lastTimeWritten == -1) { // if nothing at all in track
				// An empty track still gets one time marker at zero, so the padding below has a
				// start point.
				out.write("[00:00:00.00]\n\n");
				lastTimeWritten = 0;
			}
			// Adds a final timed entry at the media duration so the text track runs as long as the
			// media.
			if (lastTimeWritten
				< baseMediaDuration) {
				CaptionTrackEntry entry = new CaptionTrackEntry();
				entry.setStartTime(baseMediaDuration);
				this.writeCaptionTrackEntry(
					entry,
					out,
					lastTimeWritten,
					true);
			}
		} catch (OutOfOrderException outOfOrder) {
			throw new OutOfOrderException(
				"Time values out of order starting at\n"
					+ "row number "
					+ (rowNumber + 1)
					+ " in track '"
					+ captionTrack.getName()
					+ "'"
					+ "\n"
					+ outOfOrder.getMessage());
		} finally {
			// Runs on success and on error, so the file is always closed and ends with blank
			// lines.
			out.write("\n\n");
			out.flush();
			out.close();
		}
	}

	/**
	 * Write a caption track entry, and return the time of the last caption info written.
	 * @param entry the caption track entry to write
	 * @param out the writer to write to
	 * @param lastTimeWritten the time of the last caption info written so far
	 * @param isLastEntry whether this is the final entry of the track
	 * @return the time of the last caption info written
	 * @throws IOException
	 * @throws OutOfOrderException
	 */
	double writeCaptionTrackEntry(
		CaptionTrackEntry entry, 
		Writer out,
		double lastTimeWritten,
		boolean isLastEntry) 
	throws IOException, OutOfOrderException {
		// write out caption segments if any
		List segments = entry.getCaptionSegments();
		if (segments != null && segments.size() > 0) {
			int n = segments.size();
			for (int i = 0; i < n; ++i) {
				// For the padding entry only its last segment is written, and only that segment
				// gets the last-entry flag.
				if (isLastEntry) i = n - 1;
				CaptionSegment segment = (CaptionSegment) segments.get(i);
				lastTimeWritten = 
					this.writeCaptionInfo(
							segment, 
							out,
							lastTimeWritten,
							isLastEntry && i == n-1);
			}
		}
		// otherwise, just process the whole thing as a single caption info
		else {
			lastTimeWritten = 
				this.writeCaptionInfo(
						entry, 
						out,
						lastTimeWritten,
						isLastEntry);
		}
		return lastTimeWritten;
	}

	/**
	 * Write a caption info to the given Writer and return the time of the last
	 * caption info written.
	 * @param caption the caption info to write
	 * @param out the writer to write to
	 * @param lastTimeWritten the time of the last caption info written so far
	 * @param isLastEntry whether this is the final entry of the track
	 * @return the end time if it is after the start time, otherwise the start time
	 * @throws IOException
	 * @throws OutOfOrderException
	 */
	double writeCaptionInfo(
		CaptionInfo caption,
		Writer out,
		double lastTimeWritten,
		boolean isLastEntry)
	throws IOException, OutOfOrderException {
		double startTime = caption.getStartTime();
		double endTime = caption.getEndTime();

		// Entries with a negative start time are skipped and leave lastTimeWritten unchanged.
		if (startTime < 0) return lastTimeWritten;
		// Start times must not decrease; a start equal to the last time written is allowed.
		if (startTime < lastTimeWritten) {
			throw new OutOfOrderException(
				"startTime = "
					+ startTime
					+ ", lastTime = "
					+ lastTimeWritten);
		}

		// endTime can be < 0 (no end time written)
		// but endTime cannot be before startTime.
		if (endTime >= 0 && startTime >= endTime) {
			throw new OutOfOrderException(
				"startTime = " + startTime + ", endTime = " + endTime);
		}

		String timeString = FrameworkUtils.getQTTextTimeString(startTime);
		String endTimeString = FrameworkUtils.getQTTextTimeString(endTime);
		String plainSpeaker = caption.getPlainTextSpeaker();
		String htmlSpeaker = caption.getHtmlStyledSpeaker();
		String htmlCaption = caption.getHtmlStyledCaption();

		// write out time string
		out.write("[" + timeString + "]" + "\n");

		// The speaker line is written only when the plain-text speaker is non-empty, but it is
		// written in its styled form.
		if (plainSpeaker != null
			&& plainSpeaker.length() > 0) {
			out.write(this.formatHtml(htmlSpeaker));
			out.write("\n");
		}

		out.write(this.formatHtml(htmlCaption));
		out.write("\n\n");

		// write out end time if there is one
		if (endTime >= 0) {
			out.write("["+endTimeString+"]"+"\n\n");
		}
		// Returns the later of the two times; a missing (negative) end time yields the start time.
		if (endTime > startTime) return endTime; else return startTime;
	}

	/**
	 * Adds an audio element for each audio track entry that has a resource
	 * and a non-negative start time.
	 */
	protected void writeAudioTrack(
		File projectDirectory,
		ParElement parElem,
		AudioTrack audioTrack,
		double baseMediaDuration)
		throws OutOfOrderException {
		Iterator trackEntries = audioTrack.getTrackEntries().iterator();

		while (trackEntries.hasNext()) {
			AudioTrackEntry entry = (AudioTrackEntry) trackEntries.next();
			String audioResourceName = entry.getAudioResourceName();

			// Entries with no audio resource name, a blank one, or a negative start time add no
			// audio element.
			if (audioResourceName == null
				|| audioResourceName.trim().equals("")
				|| entry.getBaseMediaStartTime() < 0) {
				continue;
			}

			File audioResource =
				new File(projectDirectory, audioResourceName);
			AudioElement audioElem =
				new AudioElement(
					audioResource.getName(),
					entry.getBaseMediaStartTime(),
					entry.getBaseMediaEndTime(),
					entry.getAudioClipStartTime(),
					entry.getAudioClipEndTime());

			parElem.addAudioElement(audioElem);
		}
	}

	/** Music note (eighth note) unicode code point.  
	 * It is removed from the caption text. 
	 */
	static int[] musicNoteCodePoint = { 0x266A };
	static char[] musicCharData = { (char) 0x266A };
	static String musicNoteString = new String(musicCharData);
	static String musicNoteReplacement = "";
	/**
	 * Format HtmlCaption for QuickTime.
	 * QuickTime uses custom text tags instead of the html tags.
	 * Given the HtmlCaption, translate it into QuickTime text with the appropriate
	 * custom tags.
	 * @param htmlCaption the html styled caption
	 * @return the QuickTime text
	 * @throws IOException if the caption could not be translated
	 */
	String formatHtml(String htmlCaption) throws IOException {
		try {
			StringBuffer result = new StringBuffer();

			StyledDocument doc =
				htmlTranslator.translateHtml(htmlCaption, defaultStyles);

			int docLength = doc.getLength();

			// trim off whitespace at the end of captions
			String allText = doc.getText(0, docLength);
			// lastWhite ends as the index of the first trailing whitespace character; for "Hi \n"
			// (length 4) it is 2, so 2 characters are removed.
			int lastWhite = docLength;
			for (int i = docLength-1; i >= 0; --i) {
				char c = allText.charAt(i);
				if ( !Character.isWhitespace(c)) break;
				lastWhite = i;
			}
			
			if (lastWhite < docLength) {
				doc.remove(lastWhite, docLength-lastWhite);
				docLength = doc.getLength();
			}
			
			boolean lastBold = StyleConstants.isBold(lastAttrs);
			boolean lastItalic = StyleConstants.isItalic(lastAttrs);
			boolean lastUnderline =
				StyleConstants.isUnderline(lastAttrs);
			String lastFontFamily = 
				StyleConstants.getFontFamily(lastAttrs);
			lastFontFamily = FontInfo.getNativeFontFamily(lastFontFamily, true);
			Integer lastFontSize =
				new Integer(
					StyleConstants.getFontSize(lastAttrs));
			Color lastForeground =
				StyleConstants.getForeground(lastAttrs);
			Color lastBackground =
				StyleConstants.getBackground(lastAttrs);

			ElementIterator iter = new ElementIterator(doc);
			Element element = null;

			while ((element = iter.next()) != null) {
				AttributeSet attrs = element.getAttributes();
				String elemName = element.getName();
				int start = element.getStartOffset();
				int end = element.getEndOffset();

				// Skips elements that start past the trimmed text, such as the document's closing
				// newline.
				if (start >= docLength) break;

				if (elemName.equals(AbstractDocument.ParagraphElementName)) {
					// this should be the entire doc, but just in case
					// only update justification at start of doc
					if (start == 0) {
						int alignment =
							StyleConstants.getAlignment(attrs);
						if (alignment != lastAlignment) {
							String alignmentString = "left";
							if (alignment
								== StyleConstants.ALIGN_CENTER)
								alignmentString = "center";
							else if (
								alignment
									== StyleConstants.ALIGN_RIGHT)
								alignmentString = "right";
							else
								alignmentString = "left";

							// lastAlignment is also instance state, so a justify tag is emitted
							// only when alignment differs from the previous caption's; it starts
							// at 0, which is ALIGN_LEFT and matches the header's justify:left,
							// and each track's header sets it back to that.
							lastAlignment = alignment;
							result.append(
								"{justify:" + alignmentString + "}");
						}
					}
				} 

				else if (elemName.equals(AbstractDocument.ContentElementName)) {
					// Instance state carries over between calls, so each caption starts from the
					// style the previous caption ended with, and a later writeCaptionTrack header
					// uses that style too.
					lastAttrs = attrs;

					boolean isBold = StyleConstants.isBold(attrs);
					boolean isItalic = StyleConstants.isItalic(attrs);
					boolean isUnderline =
						StyleConstants.isUnderline(attrs);

					Integer fontSize =
						(Integer) attrs.getAttribute(
							StyleConstants.FontSize);
					String fontFamily =
						(String) attrs.getAttribute(
							StyleConstants.FontFamily);
					Color foreground =
						(Color) attrs.getAttribute(
							StyleConstants.Foreground);
					Color background =
						(Color) attrs.getAttribute(
							StyleConstants.Background);

					// Runs with no font family fall back to SansSerif, and missing colors fall
					// back to white text on black.
					if (fontFamily == null)
						fontFamily =
							FontInfo.getNativeFontFamily("SansSerif", true);
					else
						fontFamily = FontInfo.getNativeFontFamily(fontFamily, true);
					if (foreground == null)
						foreground = Color.white;
					if (background == null)
						background = Color.black;

					// output a tag if something has changed
					if (lastBold != isBold
						|| lastItalic != isItalic
						|| lastUnderline != isUnderline) {
						// Style tags only switch styles on, so {plain} clears them all before the
						// ones still active are set again.
						if (lastBold
							|| lastItalic
							|| lastUnderline)
							result.append("{plain}");
						if (isBold)
							result.append("{bold}");
						if (isItalic)
							result.append("{italic}");
						if (isUnderline)
							result.append("{underline}");

						lastBold = isBold;
						lastItalic = isItalic;
						lastUnderline = isUnderline;
					}

					if (fontSize != null
						&& !fontSize.equals(lastFontSize)) {
						result.append(
							"{size:" + fontSize + "}");
						lastFontSize = fontSize;
					}

					if (fontFamily != null
						&& !fontFamily.equals(lastFontFamily)) {
						result.append(
							"{font:" + fontFamily + "}");
						lastFontFamily = fontFamily;
					}

					if (foreground != null
						&& !foreground.equals(
							lastForeground)) {
						result.append(
							"{textColor:"
								+ getColorString(foreground)
								+ "}");
						lastForeground = foreground;
					}

					if (background != null
						&& !background.equals(
							lastBackground)) {
						lastBackground = background;
					}

					String content =
						doc.getText(
							start,
							Math.min(end, docLength) - start);
					result.append(content);

					// strip music note characters from the text so far
					String text = result.toString();
					int notePos = 0;
					while ((notePos = text.indexOf(musicNoteString)) != -1) {
						text = 
							text.substring(0, notePos)
							+ musicNoteReplacement
							+ text.substring(notePos + musicNoteString.length());
					}
					result.replace(0, result.length(), text);
				} // end if content
			} // end while next element
			return result.toString();
		} catch (IOException ioe) {
			System.out.println(
				"Error translating caption: " + ioe);
			throw ioe;
		} catch (TagLanguageParser.TagFormatException tfe) {
			System.out.println(
				"Error translating caption: " + tfe);
			throw new IOException("Error translating caption: " + tfe);
		} catch (BadLocationException badLoc) {
			System.out.println(
				"Error translating caption: " + badLoc);
			throw new IOException("Error translating caption: " + badLoc);
		}
	}

	String getColorString(Color c) {
		int r1 = c.getRed();
		int g1 = c.getGreen();
		int b1 = c.getBlue();
		
		// Scales each 8-bit channel to QuickTime's 16-bit range: 0 gives 0, 128 gives 32768, and
		// 255 is special-cased to 65535 so that full intensity stays full instead of becoming
		// 65280.
		long r = (r1 == 0xFF ? 0xFFFF : (r1<<8) & 0xFFFF);
		long g = (g1 == 0xFF ? 0xFFFF : (g1<<8) & 0xFFFF);
		long b = (b1 == 0xFF ? 0xFFFF : (b1<<8) & 0xFFFF);
		
		return "" + r + "," + g + "," + b;
	}

	static SimpleHtmlTranslator htmlTranslator =
		new SimpleHtmlTranslator();
	
	protected SmilElement makeSmilElement(
			HeadElement head,
			BodyElement body) {
		return new QTSmilElement(head, body);
	}
	
	public static class QTSmilElement extends SmilElement {
		public QTSmilElement(HeadElement head, BodyElement body) {
			super(head, body);
		}
		public List getNamespaceAttributes() {
			// Declares the QuickTime SMIL extension namespace so that the qt: attribute below is
			// valid.
			addNamespaceAttribute("xmlns:qt", "http://www.apple.com/quicktime/resources/smilextensions");
			return super.getNamespaceAttributes();
		}
		public Map getAttributes() {
			// Adds a time slider to the QuickTime player.
			setAttribute("qt:time-slider", "true");
			return super.getAttributes();
		}
	}
	
}
