package modelobjects.mediaframework.export;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.swing.CaptionHtmlWriter;

/**
 * Reads QuickTime text as QuickTimeSmilExporter writes it: a header of {descriptors}, then
 * samples, each a [hh:mm:ss.ff] timestamp line (ff in units of the {timescale}) followed by its
 * text. A sample with no text ends the caption before it; a sample of two or more lines has the
 * speaker on its first line. Style descriptors ({bold}, {italic}, {underline}, {plain},
 * {size:n}, {font:f}, {textColor:r,g,b}, {backColor:r,g,b}, {justify:x}) apply to the text that
 * follows, in later samples too.
 */
public class QuickTimeTextImporter {

	static final Pattern TIMESTAMP =
		Pattern.compile("^\\[(\\d+):(\\d+):(\\d+)(?:\\.(\\d+))?\\][ \\t]*\\r?\\n?", Pattern.MULTILINE);
	static final Pattern DESCRIPTOR = Pattern.compile("\\{([^:}]*)(?::([^}]*))?\\}");

	/**
	 * Returns a new CaptionTrackEntry for each caption of the file, in file order.
	 */
	public static List importQtText(File qtTextFile) throws IOException {
		// QuickTimeSmilExporter writes with the platform's charset, so it is read with it too.
		Reader reader = new FileReader(qtTextFile);
		StringWriter collector = new StringWriter();
		try {
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				collector.write(buffer, 0, n);
			}
		}
		finally {
			reader.close();
		}
		return new QuickTimeTextImporter().translate(collector.toString());
	}

	SimpleAttributeSet attrs = new SimpleAttributeSet();
	int timeScale = 600;

	List translate(String source) {
		List result = new ArrayList();
		CaptionTrackEntry previous = null;
		Matcher stamp = TIMESTAMP.matcher(source);
		boolean found = stamp.find();
		// The header's descriptors set the starting styles and the time scale.
		styledText(found ? source.substring(0, stamp.start()) : source);
		while (found) {
			double time = Integer.parseInt(stamp.group(1)) * 3600 + Integer.parseInt(stamp.group(2)) * 60
				+ Integer.parseInt(stamp.group(3))
				+ ((stamp.group(4) == null) ? 0 : Integer.parseInt(stamp.group(4)) / (double) timeScale);
			int textStart = stamp.end();
			found = stamp.find();
			String sample = source.substring(textStart, found ? stamp.start() : source.length())
				.replaceFirst("[\\r\\n]+$", "");
			int lineBreak = sample.indexOf('\n');
			String speaker = (lineBreak == -1) ? null : sample.substring(0, lineBreak);
			StyledDocument speakerDoc = (speaker == null) ? null : styledText(speaker);
			StyledDocument captionDoc = styledText(sample.substring(lineBreak + 1));
			String captionText = text(captionDoc);
			if (speakerDoc == null && captionText.trim().length() == 0) {
				// An empty sample ends the caption before it.
				if (previous != null && previous.getEndTime() < 0) {
					previous.setEndTime(time);
				}
				continue;
			}
			CaptionTrackEntry entry = new CaptionTrackEntry();
			entry.setStartTime(time);
			entry.setPlainTextCaption(captionText);
			entry.setHtmlStyledCaption(CaptionHtmlWriter.writeDocument(captionDoc));
			if (speakerDoc != null) {
				entry.setPlainTextSpeaker(text(speakerDoc));
				entry.setHtmlStyledSpeaker(CaptionHtmlWriter.writeDocument(speakerDoc));
			}
			result.add(entry);
			previous = entry;
		}
		return result;
	}

	/**
	 * Builds a document from text holding descriptors, which change the current styles.
	 */
	StyledDocument styledText(String source) {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		Matcher descriptor = DESCRIPTOR.matcher(source);
		int pos = 0;
		try {
			while (true) {
				boolean more = descriptor.find();
				String text = source.substring(pos, more ? descriptor.start() : source.length());
				doc.insertString(doc.getLength(), text, attrs.copyAttributes());
				if (!more) break;
				apply(descriptor.group(1).trim(), descriptor.group(2), doc);
				pos = descriptor.end();
			}
		}
		catch (BadLocationException badLoc) {
			// only appends at the end
		}
		return doc;
	}

	void apply(String name, String value, StyledDocument doc) {
		try {
			if (name.equals("bold")) StyleConstants.setBold(attrs, true);
			else if (name.equals("italic")) StyleConstants.setItalic(attrs, true);
			else if (name.equals("underline")) StyleConstants.setUnderline(attrs, true);
			else if (name.equals("plain")) {
				StyleConstants.setBold(attrs, false);
				StyleConstants.setItalic(attrs, false);
				StyleConstants.setUnderline(attrs, false);
			}
			else if (name.equals("size")) StyleConstants.setFontSize(attrs, Integer.parseInt(value.trim()));
			else if (name.equals("font")) StyleConstants.setFontFamily(attrs, value.trim());
			else if (name.equals("textColor")) StyleConstants.setForeground(attrs, color(value));
			else if (name.equals("backColor")) StyleConstants.setBackground(attrs, color(value));
			else if (name.equals("timescale")) timeScale = Integer.parseInt(value.trim());
			else if (name.equals("justify")) {
				String how = value.trim();
				StyleConstants.setAlignment(attrs, how.equals("center") ? StyleConstants.ALIGN_CENTER
											: how.equals("right") ? StyleConstants.ALIGN_RIGHT
											: StyleConstants.ALIGN_LEFT);
				doc.setParagraphAttributes(0, doc.getLength(), attrs, false);
			}
		}
		catch (RuntimeException badValue) {
			// a descriptor without a usable value changes nothing
		}
	}

	/** Reads "r,g,b" in QuickTime's 16-bit channels. */
	static Color color(String value) {
		String[] rgb = value.split(",");
		return new Color(Integer.parseInt(rgb[0].trim()) >> 8, Integer.parseInt(rgb[1].trim()) >> 8,
						 Integer.parseInt(rgb[2].trim()) >> 8);
	}

	static String text(StyledDocument doc) {
		try {
			return doc.getText(0, doc.getLength());
		}
		catch (BadLocationException badLoc) {
			return "";
		}
	}
}
