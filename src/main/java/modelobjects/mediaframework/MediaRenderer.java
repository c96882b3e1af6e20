package modelobjects.mediaframework;

import java.awt.Component;

/**
 * The component on which a MediaToolkit shows its media.
 */
public interface MediaRenderer
{
    Component getComponent();

    void cleanup();
}
