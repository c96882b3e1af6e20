/*
 * Renderer with no visual output: each getComponent call returns a new empty label, and cleanup
 * does nothing.
 */
package modelobjects.mediaframework.javasound;

import java.awt.Component;

import javax.swing.JLabel;

import modelobjects.mediaframework.MediaRenderer;

public class JavaSoundMediaRenderer implements MediaRenderer {

    public Component getComponent() {
        return new JLabel();
    }

    public void cleanup() {
    }
}
