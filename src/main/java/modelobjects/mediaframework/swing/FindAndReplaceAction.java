package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.ProjectTrack;

/**
 * Edit > Find and Replace: finds text in the current track, in the caption text of a caption
 * track or the transcription of an audio description track, from the row after the selection
 * on. A find selects the row and the text in the cell's editor; a replacement is typed through
 * that editor, so styles and segments follow it as they follow typing.
 */
public class FindAndReplaceAction extends AbstractAction implements ActionListener
{
  private final Captionator captionator;
  private JDialog dialog;
  final JTextField findField = new JTextField(25);
  final JTextField replaceField = new JTextField(25);
  final JLabel statusLabel = new JLabel(" ");
  final JButton findNextButton = new JButton("Find Next");
  final JButton replaceButton = new JButton("Replace");
  final JButton replaceAllButton = new JButton("Replace All");
  final JButton closeButton = new JButton("Close");

  FindAndReplaceAction(Captionator captionator, String name)
  {
    super(name);
    this.captionator = captionator;
  }

  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    if (source == findNextButton)
      findNext();
    else if (source == replaceButton)
      replace();
    else if (source == replaceAllButton)
      replaceAll();
    else if (source == closeButton)
      dialog.setVisible(false);
    else
      showDialog();
  }

  void showDialog()
  {
    if (dialog == null)
    {
      dialog = new JDialog(captionator.getMainWindow(), "Find and Replace", false);
      JPanel fields = new JPanel(new GridLayout(4, 1, 4, 4));
      fields.add(new JLabel("Find:"));
      fields.add(findField);
      fields.add(new JLabel("Replace with:"));
      fields.add(replaceField);
      JPanel buttons = new JPanel(new GridLayout(4, 1, 4, 4));
      JButton[] all = { findNextButton, replaceButton, replaceAllButton, closeButton };
      for (int i = 0; i < all.length; i++)
      {
        buttons.add(all[i]);
        all[i].addActionListener(this);
      }
      JPanel panel = new JPanel(new BorderLayout(8, 8));
      panel.add(fields, BorderLayout.CENTER);
      panel.add(buttons, BorderLayout.EAST);
      panel.add(statusLabel, BorderLayout.SOUTH);
      panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      dialog.getContentPane().add(panel);
      dialog.getRootPane().setDefaultButton(findNextButton);
      dialog.pack();
      dialog.setLocationRelativeTo(captionator.getMainWindow());
    }
    statusLabel.setText(" ");
    dialog.setVisible(true);
    findField.requestFocus();
  }

  /** The model column of the searched text. */
  int textColumn()
  {
    return (captionator.viewSwitcher.getCurrentTrack() instanceof CaptionTrack)
      ? CaptionTrackView.CAPTION_COLUMN : AudioDescriptionPanel.TRANSCRIPTION_COLUMN;
  }

  /**
   * Selects the next occurrence: after the found text in the row being edited, else from the row
   * after the selection on. Returns false, saying so, when there is none.
   */
  boolean findNext()
  {
    String target = findField.getText();
    JTable table = captionator.viewSwitcher.getTrackTable();
    if (target.length() == 0 || table == null)
      return false;
    int col = table.convertColumnIndexToView(textColumn());
    int row = table.getSelectedRow() + 1;
    int from = 0;
    JTextComponent editor = editorOf(table, col);
    if (editor != null)
    {
      row = table.getEditingRow();
      from = editor.getSelectionEnd();
    }
    for (; row < table.getRowCount(); row++, from = 0)
    {
      // The row being edited is searched in its editor, the others as the track holds them.
      boolean editingRow = editorOf(table, col) != null && table.getEditingRow() == row;
      if (!editingRow && rowText(row).indexOf(target, from) < 0)
        continue;
      table.setRowSelectionInterval(row, row);
      table.scrollRectToVisible(table.getCellRect(row, col, true));
      if (table.getEditingRow() != row && !table.editCellAt(row, col))
        continue;
      editor = editorOf(table, col);
      int at = textOf(editor.getDocument()).indexOf(target, from);
      if (at >= 0)
      {
        editor.select(at, at + target.length());
        statusLabel.setText(" ");
        if (dialog != null && dialog.isVisible())
          SwingUtilities.invokeLater(new Runnable()
          {
            // The cell editor asks for the focus when it starts; the dialog takes it back.
            public void run() { dialog.toFront(); findField.requestFocus(); }
          });
        return true;
      }
    }
    statusLabel.setText("\"" + target + "\" was not found.");
    return false;
  }

  /** Replaces the found text, if it is selected, and finds the next. */
  void replace()
  {
    JTable table = captionator.viewSwitcher.getTrackTable();
    JTextComponent editor = (table == null) ? null : editorOf(table, table.convertColumnIndexToView(textColumn()));
    if (editor != null && findField.getText().length() > 0 &&
        findField.getText().equals(editor.getSelectedText()))
    {
      editor.replaceSelection(replaceField.getText());
      captionator.setProjectModified();
    }
    findNext();
  }

  /** Replaces every occurrence in the track, row by row through the cell editor. */
  int replaceAll()
  {
    String target = findField.getText();
    String replacement = replaceField.getText();
    JTable table = captionator.viewSwitcher.getTrackTable();
    if (target.length() == 0 || table == null)
      return 0;
    captionator.stopEditing();
    int col = table.convertColumnIndexToView(textColumn());
    int count = 0;
    for (int row = 0; row < table.getRowCount(); row++)
    {
      if (rowText(row).indexOf(target) < 0)
        continue;
      table.setRowSelectionInterval(row, row);
      if (!table.editCellAt(row, col))
        continue;
      JTextComponent editor = editorOf(table, col);
      int at = 0;
      while ((at = textOf(editor.getDocument()).indexOf(target, at)) >= 0)
      {
        editor.select(at, at + target.length());
        editor.replaceSelection(replacement);
        at += replacement.length();
        count++;
      }
      captionator.stopEditing();
    }
    if (count > 0)
      captionator.setProjectModified();
    statusLabel.setText(count == 0 ? "\"" + target + "\" was not found."
                        : "Replaced " + count + " occurrence" + (count == 1 ? "." : "s."));
    return count;
  }

  /** The text editor of the searched column, while one is open. */
  static JTextComponent editorOf(JTable table, int col)
  {
    return (table.isEditing() && table.getEditingColumn() == col &&
            table.getEditorComponent() instanceof JTextComponent)
      ? (JTextComponent)table.getEditorComponent() : null;
  }

  /** The row's text as the track holds it. */
  String rowText(int row)
  {
    ProjectTrack track = captionator.viewSwitcher.getCurrentTrack();
    List entries = track.getTrackEntries();
    Object entry = entries.get(row);
    return (entry instanceof CaptionTrackEntry)
      ? ((CaptionTrackEntry)entry).getPlainTextCaption()
      : ((AudioTrackEntry)entry).getTranscriptionText();
  }

  static String textOf(Document doc)
  {
    try
    {
      return doc.getText(0, doc.getLength());
    }
    catch (BadLocationException badLoc)
    {
      return "";
    }
  }
}
