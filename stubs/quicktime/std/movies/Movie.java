// Stand-in for QuickTime for Java's Movie (outside code that no registry serves). QuickTime is a
// media player, which the stand-in does not rebuild: it decodes nothing, and a movie is only its
// duration and time scale, read from the file where Java can find them:
//   - WAV, AIFF and AU through javax.sound: the time scale is the frame rate;
//   - a QuickTime or MP4 file's movie header (the mvhd atom inside moov);
//   - a SMIL file's outer par element, its dur attribute, at time scale 600.
// Any other file plays for 60 seconds at time scale 600.
package quicktime.std.movies;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import quicktime.QTException;
import quicktime.std.movies.media.DataRef;

public class Movie {
    static final int DEFAULT_TIME_SCALE = 600;
    static final int DEFAULT_SECONDS = 60;

    private final int timeScale;
    private final long duration;

    private Movie(int timeScale, long duration) {
        this.timeScale = timeScale;
        this.duration = duration;
    }

    public static Movie fromDataRef(DataRef dataRef, int flags) throws QTException {
        File file = dataRef.getFile();
        if (!file.isFile()) {
            throw new QTException("no such movie file: " + file);
        }
        try {
            Movie movie = readSound(file);
            if (movie == null) movie = readMovieHeader(file);
            if (movie == null) movie = readSmil(file);
            if (movie == null) movie = new Movie(DEFAULT_TIME_SCALE, DEFAULT_SECONDS * DEFAULT_TIME_SCALE);
            return movie;
        }
        catch (IOException e) {
            throw new QTException("cannot read " + file + ": " + e);
        }
    }

    public int getTimeScale() {
        return timeScale;
    }

    public long getDuration() {
        return duration;
    }

    private static Movie readSound(File file) throws IOException {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            float rate = format.getFormat().getFrameRate();
            if (format.getFrameLength() < 0 || rate <= 0) return null;
            return new Movie(Math.round(rate), format.getFrameLength());
        }
        catch (UnsupportedAudioFileException e) {
            return null;
        }
    }

    /** Finds moov/mvhd among the file's atoms. */
    private static Movie readMovieHeader(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long[] moov = findAtom(in, 0, in.length(), "moov");
            long[] mvhd = (moov == null) ? null : findAtom(in, moov[0], moov[1], "mvhd");
            if (mvhd == null) return null;
            in.seek(mvhd[0]);
            int version = in.readUnsignedByte();
            in.skipBytes(3 + (version == 1 ? 16 : 8));
            int scale = in.readInt();
            long duration = (version == 1) ? in.readLong() : (in.readInt() & 0xFFFFFFFFL);
            return scale > 0 ? new Movie(scale, duration) : null;
        }
    }

    /** Returns the start and end of the body of the first atom of the type in [start, end). */
    private static long[] findAtom(RandomAccessFile in, long start, long end, String type)
        throws IOException
    {
        long pos = start;
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] name = new byte[4];
            in.readFully(name);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            }
            else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) return null;
            if (new String(name, StandardCharsets.ISO_8859_1).equals(type)) {
                return new long[] { pos + header, pos + size };
            }
            pos += size;
        }
        return null;
    }

    private static final Pattern SMIL = Pattern.compile("<smil\\b");
    private static final Pattern PAR = Pattern.compile("<par\\b([^>]*)>");
    private static final Pattern DUR = Pattern.compile("\\bdur\\s*=\\s*[\"']([^\"']*)[\"']");

    private static Movie readSmil(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (!SMIL.matcher(text).find()) return null;
        Matcher par = PAR.matcher(text);
        if (!par.find()) return null;
        Matcher dur = DUR.matcher(par.group(1));
        double seconds = dur.find() ? clockValue(dur.group(1)) : -1;
        if (seconds <= 0) return null;
        return new Movie(DEFAULT_TIME_SCALE, Math.round(seconds * DEFAULT_TIME_SCALE));
    }

    /** Reads a SMIL clock value, "[[hh:]mm:]ss[.fraction]" with an optional "s"; -1 if not one. */
    private static double clockValue(String value) {
        String[] fields = value.trim().replaceFirst("s$", "").split(":");
        double seconds = 0;
        try {
            for (int i = 0; i < fields.length; i++) {
                seconds = seconds * 60 + Double.parseDouble(fields[i]);
            }
        }
        catch (NumberFormatException e) {
            return -1;
        }
        return fields.length <= 3 ? seconds : -1;
    }
}
