/*
 * A Swing panel for editing the video and caption area sizes of a MagpieProject through four
 * numeric text fields. setProject stores the project and fills the fields from its current sizes.
 * applyLayoutChanges later writes the parsed field values back to that stored project, so
 * setProject has to run first. A shared KeyScreener drops typed characters other than digits and
 * control keys, and a field that still fails to parse falls back to a default.
 */
package modelobjects.mediaframework.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.mediaframework.project.MagpieProject;

public class LayoutPropertiesPanel extends JPanel 
{
    public LayoutPropertiesPanel()
    {
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);

        // c1 gives labels no extra width. c2 copies it and lets the fields stretch horizontally,
        // and c3 also ends the grid row. Only the last field uses c3, so all four label/field
        // pairs sit on a single row.
        GridBagConstraints c1 = new GridBagConstraints();
        c1.insets = new Insets(2,2,2,2);
        c1.anchor = GridBagConstraints.WEST;
        c1.weightx = 0.0;

        GridBagConstraints c2 = (GridBagConstraints) c1.clone();
        c2.weightx = 1.0;
        c2.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints c3 = (GridBagConstraints) c2.clone();
        c3.gridwidth = GridBagConstraints.REMAINDER;

        JLabel label;

        videoWidthField  = new JTextField(3);
        videoHeightField  = new JTextField(3);
        captionWidthField  = new JTextField(3);
        captionHeightField  = new JTextField(3);

        // One screener instance serves all four fields, since it keeps no state.
        keyScreener = new KeyScreener();
        videoWidthField.addKeyListener(keyScreener);
        videoHeightField.addKeyListener(keyScreener);
        captionWidthField.addKeyListener(keyScreener);
        captionHeightField.addKeyListener(keyScreener);

        videoWidthField.setHorizontalAlignment(JTextField.RIGHT);
        videoHeightField.setHorizontalAlignment(JTextField.RIGHT);
        captionWidthField.setHorizontalAlignment(JTextField.RIGHT);
        captionHeightField.setHorizontalAlignment(JTextField.RIGHT);

        add(label = new JLabel("Video width:"));
        gridbag.setConstraints(label, c1);
        label.setLabelFor(videoWidthField);
        add(videoWidthField);
        gridbag.setConstraints(videoWidthField, c2);

        add(label = new JLabel("Video height:"));
        gridbag.setConstraints(label, c1);
        label.setLabelFor(videoHeightField);
        add(videoHeightField);
        gridbag.setConstraints(videoHeightField, c2);

        add(label = new JLabel("Caption width:"));
        gridbag.setConstraints(label, c1);
        label.setLabelFor(captionWidthField);
        add(captionWidthField);
        gridbag.setConstraints(captionWidthField, c2);

        add(label = new JLabel("Caption height:"));
        gridbag.setConstraints(label, c1);
        label.setLabelFor(captionHeightField);
        add(captionHeightField);
        gridbag.setConstraints(captionHeightField, c3);

        setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(),
			BorderFactory.createEmptyBorder(4,4,4,4)));
    }

    public void applyLayoutChanges()
    {
        System.out.println("applying layout changes...");
	MagpieProject proj = project;
        // Each setter gets a default when its field can't be parsed. For example, an empty video
        // width field gives 320 and an empty caption height field gives 80.
        proj.setVideoAreaWidth(getIntValue(videoWidthField, 320));
        proj.setVideoAreaHeight(getIntValue(videoHeightField, 240));
        proj.setCaptionAreaWidth(getIntValue(captionWidthField, 320));
        proj.setCaptionAreaHeight(getIntValue(captionHeightField, 80));
    }

        /**
         * The project reference is kept so that applyLayoutChanges writes to the same object whose
         * values were loaded here.
         */
        public void setProject(MagpieProject project)
        {
	    this.project = project;
            int vw = project.getVideoAreaWidth();
            int vh = project.getVideoAreaHeight();
            int cw = project.getCaptionAreaWidth();
            int ch = project.getCaptionAreaHeight();
            
            videoWidthField.setText(Integer.toString(vw));
            videoHeightField.setText(Integer.toString(vh));
            captionWidthField.setText(Integer.toString(cw));
            captionHeightField.setText(Integer.toString(ch));
    	}

    /**
     * Any exception returns the default, including empty text or a number outside the int range
     * such as 99999999999.
     */
    private int getIntValue(JTextField field, int defaultValue)
    {
	try {
	    return Integer.parseInt(field.getText());
	} catch (Exception e) { return defaultValue; }
    }

    private MagpieProject project;

	private JTextField       videoWidthField;
	private JTextField       videoHeightField;
	private JTextField       captionWidthField;
	private JTextField       captionHeightField;
	private KeyListener      keyScreener;

    // lets only digits and control keys through to the number fields
    static class KeyScreener implements KeyListener
    {
    /**
     * All three key events are screened, so a rejected character is consumed at every stage.
     */
    public void keyPressed(KeyEvent e) { checkEvent(e); }
    public void keyReleased(KeyEvent e) { checkEvent(e); }
    public void keyTyped(KeyEvent e) { checkEvent(e); }

    /**
     * Key events with no character, such as arrow keys, report CHAR_UNDEFINED and pass through, as
     * do control characters like backspace. Anything else, such as typing 'a', is consumed, so the
     * field never inserts it.
     */
    void checkEvent(KeyEvent e)
    {
        char c = e.getKeyChar();
        if (c== KeyEvent.CHAR_UNDEFINED ||
            Character.isISOControl(c) ||
            Character.isDigit(c))
            return;
        else
            e.consume();
    }

    }

}
