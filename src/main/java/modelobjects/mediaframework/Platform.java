package modelobjects.mediaframework;

/**
 * Facts about the platform the program runs on.
 */
public class Platform
{
    public static boolean isMacintosh() {
        return System.getProperty("os.name", "").startsWith("Mac");
    }
}
