package modelobjects.mediaframework.export;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.swing.CaptionHtmlWriter;

/**
 * Reads plain text entries separated by blank lines, in the format PlainTextExporter writes. The
 * timecode, comment and speaker lines are optional, so plain paragraphs of text import as
 * entries with their times unset.
 */
public class PlainTextImporter {

	/**
	 * Returns a new CaptionTrackEntry for each entry of the file, in file order.
	 */
	public static List importCaptionTrack(File file) throws IOException {
		List result = new ArrayList();
		List blocks = readBlocks(file);
		for (int i = 0; i < blocks.size(); i++) {
			Block block = (Block) blocks.get(i);
			CaptionTrackEntry entry = new CaptionTrackEntry();
			entry.setStartTime(block.startTime);
			entry.setEndTime(block.endTime);
			entry.setIsComment(block.isComment);
			// CaptionEntry reads the HTML forms, so both forms are set.
			entry.setPlainTextSpeaker(block.speaker);
			entry.setHtmlStyledSpeaker(toHtml(block.speaker));
			entry.setPlainTextCaption(block.text);
			entry.setHtmlStyledCaption(toHtml(block.text));
			result.add(entry);
		}
		return result;
	}

	/**
	 * Returns a new AudioTrackEntry for each entry of the file, in file order; the text is the
	 * transcription.
	 */
	public static List importAudioTrack(File file) throws IOException {
		List result = new ArrayList();
		List blocks = readBlocks(file);
		for (int i = 0; i < blocks.size(); i++) {
			Block block = (Block) blocks.get(i);
			AudioTrackEntry entry = new AudioTrackEntry();
			entry.setBaseMediaStartTime(block.startTime);
			entry.setBaseMediaEndTime(block.endTime);
			entry.setTranscriptionText(block.text);
			result.add(entry);
		}
		return result;
	}

	static class Block {
		double startTime = -1;
		double endTime = -1;
		boolean isComment;
		String speaker = "";
		String text;
	}

	static List readBlocks(File file) throws IOException {
		String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		List result = new ArrayList();
		String[] chunks = source.replace("\r\n", "\n").split("\n([ \t]*\n)+");
		for (int i = 0; i < chunks.length; i++) {
			String[] lines = chunks[i].trim().split("\n");
			if (lines[0].length() == 0) {
				continue;
			}
			Block block = new Block();
			int line = readTimecodes(lines[0], block) ? 1 : 0;
			if (line < lines.length && lines[line].trim().equals(PlainTextExporter.COMMENT_LINE)) {
				block.isComment = true;
				line++;
			}
			if (line < lines.length && lines[line].startsWith(PlainTextExporter.SPEAKER_PREFIX)) {
				block.speaker = lines[line].substring(PlainTextExporter.SPEAKER_PREFIX.length()).trim();
				line++;
			}
			StringBuffer text = new StringBuffer();
			for (; line < lines.length; line++) {
				text.append(text.length() > 0 ? "\n" : "").append(lines[line]);
			}
			block.text = text.toString();
			result.add(block);
		}
		return result;
	}

	/**
	 * Reads "start", "start --> end" or "--> end" into the block; false if the line is not one.
	 */
	static boolean readTimecodes(String line, Block block) {
		int arrow = line.indexOf(PlainTextExporter.TIME_SEPARATOR);
		String start = (arrow == -1) ? line.trim() : line.substring(0, arrow).trim();
		String end = (arrow == -1) ? "" : line.substring(arrow + PlainTextExporter.TIME_SEPARATOR.length()).trim();
		double startTime = FrameworkUtils.translateTimeString(start);
		double endTime = FrameworkUtils.translateTimeString(end);
		if ((start.length() > 0 && startTime < 0) || (end.length() > 0 && endTime < 0)
			|| (start.length() == 0 && end.length() == 0)) {
			return false;
		}
		block.startTime = startTime;
		block.endTime = endTime;
		return true;
	}

	static String toHtml(String text) {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		try {
			doc.insertString(0, text, null);
		}
		catch (BadLocationException badLoc) {
			// offset 0 is always valid
		}
		return CaptionHtmlWriter.writeDocument(doc);
	}
}
