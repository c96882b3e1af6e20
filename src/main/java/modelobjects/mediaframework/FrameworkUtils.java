package modelobjects.mediaframework;

/**
 * Time formatting and parsing shared by the views, the project file and the exporters. Times are
 * seconds; a negative time means "not set".
 */
public class FrameworkUtils
{
    /**
     * "hh:mm:ss.hh", in hundredths, e.g. 75.5 gives "00:01:15.50"; "" for a time that is not
     * set. The table's time columns show it whole at their first width.
     */
    public static String getTimeString(double seconds) {
        return formatTime(seconds, 2, 2);
    }

    /**
     * "hh:mm:ss" with up to nine decimals, trailing zeros dropped down to three, so the time
     * reads back to within a nanosecond.
     */
    public static String getHighPrecisionTimeString(double seconds) {
        return formatTime(seconds, 9, 3);
    }

    /**
     * "hh:mm:ss.hh", in hundredths, as a QuickTime text track with {timescale:100} reads it.
     */
    public static String getQTTextTimeString(double seconds) {
        return formatTime(seconds, 2, 2);
    }

    /**
     * Reads "[[[dd:]hh:]mm:]ss[.fraction]": "75", "1:15", "1:02:03.5" and what the formatters
     * write. Null, blank or unreadable text gives -1, "not set".
     */
    public static double translateTimeString(String timeString) {
        if (timeString == null) {
            return -1;
        }
        String[] fields = timeString.trim().split(":", -1);
        if (fields.length > 4) {
            return -1;
        }
        double result = 0;
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            boolean last = (i == fields.length - 1);
            if (!(last ? field.matches("\\d+(\\.\\d*)?|\\.\\d+") : field.matches("\\d+"))) {
                return -1;
            }
            result += Double.parseDouble(field) * UNIT_SECONDS[fields.length - 1 - i];
        }
        return result;
    }

    /**
     * The same as translateTimeString.
     */
    public static double parseTimeIndex(String timeString) {
        return translateTimeString(timeString);
    }

    /**
     * The step nearest to preferred seconds that is a whole number of the controller's
     * time-scale units, and at least one unit.
     */
    public static double getStepIncrement(MediaController controller, double preferred) {
        int timeScale = controller.getTimeScale();
        long units = Math.max(1, Math.round(preferred * timeScale));
        return units / (double)timeScale;
    }

    private static final int[] UNIT_SECONDS = { 1, 60, 3600, 86400 };

    private static String formatTime(double seconds, int digits, int minDigits) {
        if (!(seconds >= 0)) {
            return "";
        }
        long scale = 1;
        for (int i = 0; i < digits; i++) {
            scale *= 10;
        }
        long ticks = Math.round(seconds * scale);
        long wholeSeconds = ticks / scale;
        String fraction = Long.toString(scale + ticks % scale).substring(1);
        int length = fraction.length();
        while (length > minDigits && fraction.charAt(length - 1) == '0') {
            length--;
        }
        StringBuffer buf = new StringBuffer();
        appendTwoDigits(buf, wholeSeconds / 3600).append(':');
        appendTwoDigits(buf, (wholeSeconds / 60) % 60).append(':');
        appendTwoDigits(buf, wholeSeconds % 60);
        if (length > 0) {
            buf.append('.').append(fraction.substring(0, length));
        }
        return buf.toString();
    }

    private static StringBuffer appendTwoDigits(StringBuffer buf, long value) {
        if (value < 10) {
            buf.append('0');
        }
        return buf.append(value);
    }
}
