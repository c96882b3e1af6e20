package modelobjects.mediaframework.export;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.ProjectExporter;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.ProjectTrack;
import modelobjects.mediaframework.swing.Captionator;

/**
 * Exports each track as plain text, in a UTF-8 file beside the project file named
 * project.track.locale.txt. Entries are separated by blank lines; each entry is
 * <ul>
 * <li>a timecode line, "start", "start --> end" or "--> end", for the times that are set and
 * chosen for export;</li>
 * <li>the line "*comment*" for a comment entry;</li>
 * <li>a speaker line, ">> speaker", when there is a speaker;</li>
 * <li>the caption text, or an audio description's transcription.</li>
 * </ul>
 * PlainTextImporter reads the same format.
 */
public class PlainTextExporter implements ProjectExporter {
	static final String TIME_SEPARATOR = "-->";
	static final String SPEAKER_PREFIX = ">> ";
	static final String COMMENT_LINE = "*comment*";

	protected boolean startTimecodes;
	protected boolean endTimecodes;
	protected boolean comments;

	public PlainTextExporter(Captionator captionator, boolean startTimecodes,
							 boolean endTimecodes, boolean comments) {
		this.startTimecodes = startTimecodes;
		this.endTimecodes = endTimecodes;
		this.comments = comments;
	}

	public File[] exportProject(MagpieProject project, double baseMediaDuration,
								ProjectTrack[] tracks, int baseMediaWidth, int baseMediaHeight,
								int captionAreaWidth, int captionAreaHeight)
		throws IOException {
		File projectFile = project.getProjectFile();
		if (projectFile == null) {
			throw new IOException("no valid project file");
		}
		String projectName = projectFile.getName();
		int extPos = projectName.lastIndexOf('.');
		String projectBaseName = (extPos == -1) ? projectName : projectName.substring(0, extPos);

		File[] result = new File[tracks.length];
		for (int i = 0; i < tracks.length; i++) {
			ProjectTrack track = tracks[i];
			// Characters that a file name may not hold become '_'.
			String trackNamePart = track.getTrackName().replaceAll("[^\\p{L}\\p{N}_-]", "_");
			result[i] = new File(projectFile.getParentFile(), projectBaseName + "."
								 + trackNamePart + "." + track.getLocale() + ".txt");
			Writer out = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(result[i]), "UTF-8"));
			try {
				for (Iterator entries = track.getTrackEntries().iterator(); entries.hasNext();) {
					Object entry = entries.next();
					if (entry instanceof CaptionTrackEntry) {
						CaptionTrackEntry caption = (CaptionTrackEntry) entry;
						if (comments || !caption.getIsComment()) {
							writeEntry(out, caption.getStartTime(), caption.getEndTime(),
									   caption.getIsComment(), caption.getPlainTextSpeaker(),
									   caption.getPlainTextCaption());
						}
					}
					else {
						AudioTrackEntry audio = (AudioTrackEntry) entry;
						writeEntry(out, audio.getBaseMediaStartTime(), audio.getBaseMediaEndTime(),
								   false, null, audio.getTranscriptionText());
					}
				}
			}
			finally {
				out.close();
			}
		}
		return result;
	}

	void writeEntry(Writer out, double startTime, double endTime, boolean isComment,
					String speaker, String text) throws IOException {
		StringBuffer entry = new StringBuffer();
		String start = (startTimecodes && startTime >= 0)
			? FrameworkUtils.getTimeString(startTime) : "";
		String end = (endTimecodes && endTime >= 0)
			? FrameworkUtils.getTimeString(endTime) : "";
		if (start.length() > 0 || end.length() > 0) {
			entry.append(start);
			if (end.length() > 0) {
				entry.append(start.length() > 0 ? " " : "").append(TIME_SEPARATOR).append(' ').append(end);
			}
			entry.append('\n');
		}
		if (isComment) {
			entry.append(COMMENT_LINE).append('\n');
		}
		if (speaker != null && speaker.trim().length() > 0) {
			entry.append(SPEAKER_PREFIX).append(speaker.trim()).append('\n');
		}
		// A blank line inside the text would end the entry, so blank lines are dropped.
		String body = (text == null) ? "" : text.replaceAll("\n[ \t\r]*(?=\n)", "").trim();
		if (body.length() > 0) {
			entry.append(body).append('\n');
		}
		if (entry.length() > 0) {
			out.write(entry.toString());
			out.write('\n');
		}
	}
}
