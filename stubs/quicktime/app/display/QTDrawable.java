// Stand-in for QuickTime for Java's QTDrawable (outside code that no registry serves): anything a
// QTCanvas can show.
package quicktime.app.display;

public interface QTDrawable {
}
