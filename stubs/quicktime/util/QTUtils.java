// Stand-in for QuickTime for Java's QTUtils (outside code that no registry serves). The stand-in
// holds no native memory, so there is nothing to reclaim.
package quicktime.util;

public class QTUtils {
    public static void reclaimMemory() {
    }
}
