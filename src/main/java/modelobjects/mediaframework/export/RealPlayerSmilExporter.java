package modelobjects.mediaframework.export;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.OutOfOrderException;
import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionInfo;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.swing.Captionator;
import modelobjects.mediaframework.swing.SimpleHtmlTranslator;
import modelobjects.util.TagLanguageParser;

/**
 * SMIL Exporter for RealPlayer. Caption tracks are written as RealText, which
 * RealTextImporter reads back: each caption (or each of its segments) is
 * <code>&lt;time begin=".." end=".."/&gt;&lt;clear/&gt;</code>, an optional
 * "speaker:&lt;br/&gt;" line and the styled text. Characters outside ASCII are
 * written as character references, so the file reads the same in any charset.
 */
public class RealPlayerSmilExporter extends GenericSmilExporter {
	/** Caption background color **/
	protected Color backgroundColor;

	public RealPlayerSmilExporter(Captionator captionator) {
		super();
		this.backgroundColor = captionator.getCurrentProject().getCaptionBackgroundColor();
	}

	protected String getSmilFilenameSuffix() {
		return ".rp.smil";
	}

	protected String getCaptionTrackFilenameSuffix() {
		return ".rt";
	}

	protected void writeCaptionTrack(File projectDirectory, String realTextFilename,
									 CaptionTrack captionTrack, double baseMediaDuration,
									 int width)
		throws IOException, OutOfOrderException {
		Writer out = new BufferedWriter(new OutputStreamWriter(
			new FileOutputStream(new File(projectDirectory, realTextFilename)), "US-ASCII"));
		out.write("<window type=\"generic\" width=\"" + width + "\" bgcolor=\""
				  + colorString(backgroundColor) + "\"");
		if (baseMediaDuration > 0) {
			out.write(" duration=\"" + FrameworkUtils.getTimeString(baseMediaDuration) + "\"");
		}
		out.write(">\n");

		double lastTimeWritten = -1;
		int rowNumber = 0;
		try {
			for (Iterator entries = captionTrack.getTrackEntries().iterator(); entries.hasNext(); ++rowNumber) {
				CaptionTrackEntry entry = (CaptionTrackEntry) entries.next();
				if (entry.getIsComment()) {
					continue;
				}
				// A segmented caption is shown segment by segment.
				List segments = entry.getCaptionSegments();
				if (segments == null || segments.isEmpty()) {
					lastTimeWritten = writeCaptionInfo(entry, out, lastTimeWritten);
				}
				else {
					for (int i = 0; i < segments.size(); i++) {
						lastTimeWritten = writeCaptionInfo((CaptionInfo) segments.get(i), out,
														   lastTimeWritten);
					}
				}
			}
		}
		catch (OutOfOrderException outOfOrder) {
			throw new OutOfOrderException("Time values out of order starting at\n"
										  + "row number " + (rowNumber + 1)
										  + " in track '" + captionTrack.getName() + "'\n"
										  + outOfOrder.getMessage());
		}
		finally {
			out.write("</window>\n");
			out.close();
		}
	}

	/**
	 * Writes one timed caption and returns the later of its start and end times. Captions without
	 * a start time are left out.
	 */
	double writeCaptionInfo(CaptionInfo caption, Writer out, double lastTimeWritten)
		throws IOException, OutOfOrderException {
		double startTime = caption.getStartTime();
		double endTime = caption.getEndTime();
		if (startTime < 0) return lastTimeWritten;
		if (startTime < lastTimeWritten) {
			throw new OutOfOrderException("startTime = " + startTime + ", lastTime = " + lastTimeWritten);
		}
		if (endTime >= 0 && startTime >= endTime) {
			throw new OutOfOrderException("startTime = " + startTime + ", endTime = " + endTime);
		}
		out.write("<time begin=\"" + FrameworkUtils.getTimeString(startTime) + "\"");
		if (endTime >= 0) {
			out.write(" end=\"" + FrameworkUtils.getTimeString(endTime) + "\"");
		}
		// Whitespace after the caption's text would become part of it, so the line breaks
		// where the cleared caption is still empty.
		out.write("/><clear/>\n");
		String speaker = caption.getPlainTextSpeaker();
		// RealTextImporter takes a first line ending in ':' as the speaker.
		if (speaker != null && speaker.trim().length() > 0) {
			out.write(escape(speaker.trim()) + ":<br/>");
		}
		out.write(toRealText(caption.getHtmlStyledCaption()));
		return (endTime > startTime) ? endTime : startTime;
	}

	/**
	 * Translates a caption's HTML into RealText markup: font colors, bold, italic, underline and
	 * centering, with line breaks as &lt;br/&gt;.
	 */
	String toRealText(String htmlCaption) throws IOException {
		try {
			StyledDocument doc = htmlTranslator.translateHtml(htmlCaption);
			String text = doc.getText(0, doc.getLength());
			int length = text.length();
			while (length > 0 && Character.isWhitespace(text.charAt(length - 1))) {
				length--;
			}
			StringBuffer result = new StringBuffer();
			for (int pos = 0; pos < length;) {
				Element run = doc.getCharacterElement(pos);
				int end = Math.min(run.getEndOffset(), length);
				AttributeSet attrs = run.getAttributes();
				String open = "", close = "";
				Color foreground = (Color) attrs.getAttribute(StyleConstants.Foreground);
				if (foreground != null) {
					open += "<font color=\"" + colorString(foreground) + "\">";
					close = "</font>" + close;
				}
				if (StyleConstants.isBold(attrs)) {
					open += "<b>";
					close = "</b>" + close;
				}
				if (StyleConstants.isItalic(attrs)) {
					open += "<i>";
					close = "</i>" + close;
				}
				if (StyleConstants.isUnderline(attrs)) {
					open += "<u>";
					close = "</u>" + close;
				}
				result.append(open).append(escape(text.substring(pos, end))).append(close);
				pos = end;
			}
			if (StyleConstants.getAlignment(doc.getParagraphElement(0).getAttributes())
				== StyleConstants.ALIGN_CENTER) {
				result.insert(0, "<center>").append("</center>");
			}
			return result.toString();
		}
		catch (TagLanguageParser.TagFormatException tfe) {
			throw new IOException("Error translating caption: " + tfe);
		}
		catch (BadLocationException badLoc) {
			throw new IOException("Error translating caption: " + badLoc);
		}
	}

	static String escape(String text) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') result.append("&amp;");
			else if (c == '<') result.append("&lt;");
			else if (c == '>') result.append("&gt;");
			else if (c == '\n') result.append("<br/>");
			else if (c > 0x7E) result.append("&#").append((int) c).append(';');
			else result.append(c);
		}
		return result.toString();
	}

	static String colorString(Color c) {
		return String.format("#%06X", Integer.valueOf(c.getRGB() & 0xFFFFFF));
	}

	/**
	 * Adds an audio element for each audio track entry that has a resource
	 * and a non-negative start time.
	 */
	protected void writeAudioTrack(File projectDirectory, ParElement parElem,
								   AudioTrack audioTrack, double baseMediaDuration) {
		for (Iterator entries = audioTrack.getTrackEntries().iterator(); entries.hasNext();) {
			AudioTrackEntry entry = (AudioTrackEntry) entries.next();
			String audioResourceName = entry.getAudioResourceName();
			if (audioResourceName == null || audioResourceName.trim().equals("")
				|| entry.getBaseMediaStartTime() < 0) {
				continue;
			}
			parElem.addAudioElement(new AudioElement(
				new File(projectDirectory, audioResourceName).getName(),
				entry.getBaseMediaStartTime(), entry.getBaseMediaEndTime(),
				entry.getAudioClipStartTime(), entry.getAudioClipEndTime()));
		}
	}

	static SimpleHtmlTranslator htmlTranslator = new SimpleHtmlTranslator();
}
