/*
 * Tests FrameworkUtils' time strings: formatting, parsing, round trips through the high-precision
 * form, hand-written forms and rejected input. It also tests the step increment, using the Scale
 * controller stub, which PlaybackEventSupportTest also uses.
 */
package modelobjects.mediaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameworkUtilsTest
{
    @Test
    public void eachFormReadsBack() {
        // 3723.5 s is 1 h, 2 min and 3.5 s.
        assertEquals("01:02:03.50", FrameworkUtils.getTimeString(3723.5));
        assertEquals("00:00:59.99", FrameworkUtils.getQTTextTimeString(59.994));
        // 59.994 rounds down to 59.99, while 59.996 rounds to 60.00 and carries into the minutes.
        assertEquals("00:01:00.00", FrameworkUtils.getTimeString(59.996));
        assertEquals(3723.5, FrameworkUtils.translateTimeString("01:02:03.50"), 1e-9);
        assertEquals(59.99, FrameworkUtils.parseTimeIndex("00:00:59.99"), 1e-9);
        // every unit of common time scales survives the project file's form
        int[] scales = { 30, 600, 44100, 90000 };
        for (int s = 0; s < scales.length; s++) {
            // The step is 99991 units, so each scale gets 51 units, from 0 to 4,999,550, which
            // makes 204 round trips in all. Every round trip must land on the same whole unit,
            // down to 1/90000 s.
            for (long unit = 0; unit < 5000000; unit += 99991) {
                String text = FrameworkUtils.getHighPrecisionTimeString(unit / (double)scales[s]);
                double back = FrameworkUtils.translateTimeString(text);
                // The formatted text is the failure message, so a mismatch shows the string that
                // lost precision.
                assertEquals(text, unit, Math.round(back * scales[s]));
            }
        }
    }

    @Test
    public void readsHandWrittenForms() {
        assertEquals(75, FrameworkUtils.translateTimeString("75"), 0);
        // A bare number is read as seconds. Surrounding spaces are trimmed and "1:15" is minutes
        // and seconds, giving 75.
        assertEquals(75, FrameworkUtils.translateTimeString(" 1:15 "), 0);
        assertEquals(3723.5, FrameworkUtils.parseTimeIndex("1:02:03.5"), 1e-9);
        // Four fields are days, hours, minutes and seconds: 86400 + 3723.25.
        assertEquals(86400 + 3723.25, FrameworkUtils.parseTimeIndex("1:01:02:03.25"), 1e-9);
    }

    @Test
    public void nullBlankAndBadTextAreNotSet() {
        // Each bad input must give a negative result rather than an exception. The list covers a
        // negative value and five fields, one field too many.
        String[] bad = { null, "", "   ", "abc", "1:x", "1..2", ":5", "1:", "1:2:3:4:5", "-3" };
        for (int i = 0; i < bad.length; i++) {
            assertTrue(bad[i], FrameworkUtils.translateTimeString(bad[i]) < 0);
            assertTrue(bad[i], FrameworkUtils.parseTimeIndex(bad[i]) < 0);
        }
        // A negative time is expected to format as an empty string.
        assertEquals("", FrameworkUtils.getTimeString(-1));
    }

    @Test
    public void stepIsWholeUnitsOfTheTimeScale() {
        // 1/30 s at scale 600 is exactly 20 units, so the step is 20/600. At scale 10 it is a
        // third of a unit, and the expected step is one whole unit, 1/10.
        assertEquals(20 / 600.0, FrameworkUtils.getStepIncrement(new Scale(600), 1 / 30.0), 1e-12);
        assertEquals(1 / 10.0, FrameworkUtils.getStepIncrement(new Scale(10), 1 / 30.0), 1e-12);
    }

    /** A controller that has only a time scale. */
    static class Scale implements MediaController
    {
        /**
         * Only the time scale is configurable. Every other method returns a fixed value or does
         * nothing, and getMediaObject returns null.
         */
        private final int scale;
        Scale(int scale) { this.scale = scale; }
        public int getTimeScale() { return scale; }
        public long getFrameCount() { return 0; }
        public long getFrameIndex() { return 0; }
        public void setFrameIndex(long frameIndex) { }
        public double getTimeIndex() { return 0; }
        public void setTimeIndex(double timeIndex) { }
        public boolean supportsVariablePlaybackRates() { return false; }
        public double getPlaybackRate() { return 1; }
        public void setPlaybackRate(double playbackRate) { }
        public void startPlayback() { }
        public void stopPlayback() { }
        public void addPlaybackListener(PlaybackListener listener) { }
        public void removePlaybackListener(PlaybackListener listener) { }
        public MediaObject getMediaObject() { return null; }
        public void setMediaObject(MediaObject mediaObject) { }
    }
}
