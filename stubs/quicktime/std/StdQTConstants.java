// Stand-in for QuickTime for Java's StdQTConstants (outside code that no registry serves). The
// project uses the action numbers as literals, so no constant is needed here.
package quicktime.std;

public interface StdQTConstants {
}
