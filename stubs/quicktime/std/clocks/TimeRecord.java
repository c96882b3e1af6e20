// Stand-in for QuickTime for Java's TimeRecord (outside code that no registry serves): a time
// value in units of a time scale.
package quicktime.std.clocks;

public class TimeRecord {
    private final int scale;
    private final long value;

    public TimeRecord(int scale, long value) {
        this.scale = scale;
        this.value = value;
    }

    public int getScale() {
        return scale;
    }

    public long getValue() {
        return value;
    }
}
