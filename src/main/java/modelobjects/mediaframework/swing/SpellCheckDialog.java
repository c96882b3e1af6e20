/*
 * Loads rows of text one at a time from an enumeration into a text area and takes the user through
 * each word the spelling session does not know. The first showing calls nextRow, which loads a row
 * with showText, resets the cursor and calls nextProblem. nextProblem checks from the cursor,
 * selects the unknown word and fills in the suggestions. When nothing is left in the row it calls
 * nextRow again. The button handlers change, ignore or add the word and then call nextProblem, so
 * cursor, wordStart and wordEnd link each check to the next action. Listeners added to the text
 * area after construction hear only user edits.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AbstractDocument;

import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.StringWordParser;
import com.wintertree.ssce.UserLexicon;
import com.wintertree.ssce.WordComparator;

/**
 * Walks the user through the rows that SpellChecker finds: shows the row's text with the unknown
 * word selected, offers suggestions, and changes the word, ignores it, adds it to the user
 * lexicon or goes on to the next row. Edits are made in the text area, which SpellChecker replays
 * into the table.
 */
public class SpellCheckDialog extends JDialog implements ActionListener, ListSelectionListener
{
    /**
     * Checks the words, gives suggestions and keeps the ignored words for the rest of the run.
     */
    private final PropSpellingSession session;
    /**
     * Read forward only, with no rewind, and each element is cast to String in nextRow.
     */
    private final Enumeration rowsToFix;
    private final WordComparator comparator;
    /**
     * Only index 0 receives added words. The Add button is enabled only when the array is non-null
     * and non-empty.
     */
    private final UserLexicon[] userLexicons;

    private final JTextArea textArea = new JTextArea(4, 40);
    private final JTextField wordField = new JTextField(20);
    private final JTextField changeToField = new JTextField(20);
    private final JList suggestionList = new JList();
    private final JLabel statusLabel = new JLabel(" ");
    final JButton changeButton = new JButton("Change");
    private final JButton ignoreButton = new JButton("Ignore");
    private final JButton addButton = new JButton("Add");
    private final JButton nextRowButton = new JButton("Next Row");
    final JButton closeButton = new JButton("Close");

    /** The text area's own listeners, which stay while a new row's text is loaded. */
    private final List ownDocumentListeners;
    private final List ownCaretListeners;

    /**
     * Makes sure only the first showing starts the check, so hiding and showing the dialog again
     * keeps the current row.
     */
    private boolean started;

    /** Where the next word check starts, and the unknown word's bounds. */
    private int cursor, wordStart, wordEnd;

    public SpellCheckDialog(JFrame owner, PropSpellingSession session, Enumeration rowsToFix,
                            WordComparator comparator, UserLexicon[] userLexicons)
    {
        // The false makes the dialog non-modal, so the owner frame stays usable while the check
        // runs.
        super(owner, "Check Spelling", false);
        this.session = session;
        this.rowsToFix = rowsToFix;
        this.comparator = comparator;
        this.userLexicons = userLexicons;

        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        wordField.setEditable(false);
        suggestionList.setVisibleRowCount(6);
        suggestionList.addListSelectionListener(this);

        JPanel fields = new JPanel(new GridLayout(4, 1, 4, 4));
        fields.add(new JLabel("Not in lexicon:"));
        fields.add(wordField);
        fields.add(new JLabel("Change to:"));
        fields.add(changeToField);
        JPanel words = new JPanel(new BorderLayout(4, 4));
        words.add(fields, BorderLayout.NORTH);
        words.add(new JScrollPane(suggestionList), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(5, 1, 4, 4));
        JButton[] all = { changeButton, ignoreButton, addButton, nextRowButton, closeButton };
        for (int i = 0; i < all.length; i++)
        {
            buttons.add(all[i]);
            all[i].addActionListener(this);
        }
        // The Add handler writes to userLexicons[0], so the button stays off when there is no
        // lexicon. Once nextRow reaches the end, it turns the button off for good.
        addButton.setEnabled(userLexicons != null && userLexicons.length > 0);

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(new JScrollPane(textArea), BorderLayout.NORTH);
        panel.add(words, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.EAST);
        panel.add(statusLabel, BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        getContentPane().add(panel);
        pack();
        setLocationRelativeTo(owner);

        // The snapshot is taken after all setup, so it holds only the listeners the text area and
        // its document installed themselves. Any listener added later counts as an outside
        // listener in showText. The cast holds for the plain document that JTextArea creates by
        // default.
        ownDocumentListeners = Arrays.asList(
            ((AbstractDocument)textArea.getDocument()).getDocumentListeners());
        ownCaretListeners = Arrays.asList(textArea.getCaretListeners());
    }

    /**
     * The first row is shown with the dialog, once SpellChecker listens to the text area.
     */
    public void setVisible(boolean visible)
    {
        // The dialog goes on screen before the first row is loaded, so listeners registered
        // between construction and this call are already in place to hear user edits.
        super.setVisible(visible);
        if (visible && !started)
        {
            started = true;
            nextRow();
        }
    }

    public JTextArea getTextArea()
    {
        return textArea;
    }

    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        try
        {
            // An empty change-to field makes Change do nothing, because no other branch matches
            // the change button. Example: "helo" at 4..8 changed to "hello" gives cursor 4+5=9, so
            // checking resumes after the new word instead of checking it again.
            if (source == changeButton && changeToField.getText().length() > 0)
            {
                // The word is selected again because the user may have moved the caret or
                // selection since nextProblem selected it.
                textArea.select(wordStart, wordEnd);
                textArea.replaceSelection(changeToField.getText());
                cursor = wordStart + changeToField.getText().length();
                nextProblem();
            }
            else if (source == ignoreButton)
            {
                // The session skips this word from now on. cursor already sits at wordEnd from
                // nextProblem, so the check goes on after it.
                session.ignoreWord(wordField.getText());
                nextProblem();
            }
            else if (source == addButton)
            {
                // If addWord throws an IOException, nextProblem is skipped and the dialog stays on
                // the same word, with the message shown in the status line.
                userLexicons[0].addWord(wordField.getText());
                nextProblem();
            }
            else if (source == nextRowButton)
                nextRow();
            else if (source == closeButton)
                dispose();
        }
        catch (IOException ioe)
        {
            statusLabel.setText("The word cannot be added: " + ioe.getMessage());
        }
    }

    public void valueChanged(ListSelectionEvent event)
    {
        // The value is null when the selection is cleared, for example by setListData in
        // nextProblem. The change-to field then keeps its text.
        Object suggestion = suggestionList.getSelectedValue();
        if (suggestion != null)
            changeToField.setText((String)suggestion);
    }

    /** Shows the next row that SpellChecker has found, or says that the check is done. */
    void nextRow()
    {
        // When the rows run out, every button except Close is turned off. The text area keeps the
        // last row.
        if (!rowsToFix.hasMoreElements())
        {
            statusLabel.setText("No more spelling problems.");
            wordField.setText("");
            changeToField.setText("");
            suggestionList.setListData(new Object[0]);
            changeButton.setEnabled(false);
            ignoreButton.setEnabled(false);
            addButton.setEnabled(false);
            nextRowButton.setEnabled(false);
            return;
        }
        // The cursor is reset after the new text is in place, so the check starts at offset 0 of
        // the new row.
        showText((String)rowsToFix.nextElement());
        cursor = 0;
        // If the row has no unknown word, nextProblem calls nextRow again. Clean rows are skipped
        // this way, with one level of recursion for each clean row in a run.
        nextProblem();
    }

    /**
     * Loading a row is not an edit of it, so listeners other than the text area's own are left
     * out while the text changes.
     */
    void showText(String text)
    {
        // The listener arrays are captured once, before anything is removed, so the loops that add
        // them back restore the same outside listeners.
        AbstractDocument doc = (AbstractDocument)textArea.getDocument();
        DocumentListener[] docListeners = doc.getDocumentListeners();
        CaretListener[] caretListeners = textArea.getCaretListeners();
        for (int i = 0; i < docListeners.length; i++)
            if (!ownDocumentListeners.contains(docListeners[i]))
                doc.removeDocumentListener(docListeners[i]);
        for (int i = 0; i < caretListeners.length; i++)
            if (!ownCaretListeners.contains(caretListeners[i]))
                textArea.removeCaretListener(caretListeners[i]);
        // setText fires document remove and insert events and caret moves. Only the text area's
        // own listeners are attached at this point.
        textArea.setText(text);
        for (int i = 0; i < docListeners.length; i++)
            if (!ownDocumentListeners.contains(docListeners[i]))
                doc.addDocumentListener(docListeners[i]);
        for (int i = 0; i < caretListeners.length; i++)
            if (!ownCaretListeners.contains(caretListeners[i]))
                textArea.addCaretListener(caretListeners[i]);
    }

    /** Selects the next unknown word of the row, or goes on to the next row. */
    void nextProblem()
    {
        // A new parser over the current text each time means any edit the user made in the text
        // area is checked.
        StringWordParser parser = new StringWordParser(textArea.getText(), false);
        parser.setCursor(cursor);
        // A set END_OF_TEXT bit in the result means no unknown word remains from the cursor to the
        // end of the row.
        if ((session.check(parser, new StringBuffer()) & PropSpellingSession.END_OF_TEXT) != 0)
        {
            nextRow();
            return;
        }
        wordStart = parser.getWordStart();
        wordEnd = parser.getWordEnd();
        // Moving the cursor past the word lets Ignore and Add resume after it. Change sets its own
        // cursor.
        cursor = wordEnd;
        String word = parser.getWord();
        String[] suggestions = session.suggest(word, comparator, 8);
        wordField.setText(word);
        suggestionList.setListData(suggestions);
        // With no suggestions, the word itself is offered, so pressing Change puts it back
        // unchanged and moves past it.
        changeToField.setText(suggestions.length > 0 ? suggestions[0] : word);
        statusLabel.setText(" ");
        // The selection marks the word for the user. Change selects the same bounds again itself.
        textArea.select(wordStart, wordEnd);
    }
}
