/*
 * Shows a modal OK/Cancel dialog with a font family list, a size list, bold and italic boxes and a
 * label that previews the current choice. One listener on all four controls rebuilds the preview
 * font through makeFont. When the user picks OK, makeFont also builds the font that is returned.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Lets the user choose a font family, size and style, with a preview.
 */
public class FontDialog
{
  /**
   * Point sizes offered in the size list; 14 is preselected.
   */
  static final Integer[] SIZES = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48 };

  /**
   * Returns the chosen font, or null when the user cancels.
   */
  public static Font getFont(JFrame owner)
  {
    final JComboBox family = new JComboBox(
      GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    // If the family FontInfo returns is not among the installed names, the non-editable box keeps
    // its first entry selected.
    family.setSelectedItem(FontInfo.getNativeFontFamily("SansSerif"));
    final JComboBox size = new JComboBox(SIZES);
    size.setSelectedItem(Integer.valueOf(14));
    final JCheckBox bold = new JCheckBox("Bold");
    final JCheckBox italic = new JCheckBox("Italic");
    final JLabel preview = new JLabel("Sample Text", JLabel.CENTER);

    ActionListener updater = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        preview.setFont(makeFont(family, size, bold, italic));
      }
    };
    family.addActionListener(updater);
    size.addActionListener(updater);
    bold.addActionListener(updater);
    italic.addActionListener(updater);
    // Called once with a null event, so the preview shows the starting choice before any control
    // is touched.
    updater.actionPerformed(null);

    JPanel choices = new JPanel(new GridLayout(1, 4, 4, 4));
    choices.add(family);
    choices.add(size);
    choices.add(bold);
    choices.add(italic);
    JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.add(choices, BorderLayout.NORTH);
    panel.add(preview, BorderLayout.CENTER);

    int rc = JOptionPane.showConfirmDialog(owner, panel, "Select Font",
                                           JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    // The font is rebuilt from the controls as they stand when OK is pressed, not taken from the
    // preview label.
    return (rc == JOptionPane.OK_OPTION) ? makeFont(family, size, bold, italic) : null;
  }

  static Font makeFont(JComboBox family, JComboBox size, JCheckBox bold, JCheckBox italic)
  {
    // The flags are OR'ed: both boxes checked gives Font.BOLD | Font.ITALIC, and neither gives 0,
    // which is Font.PLAIN.
    int style = (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0);
    return new Font((String)family.getSelectedItem(), style, ((Integer)size.getSelectedItem()).intValue());
  }
}
