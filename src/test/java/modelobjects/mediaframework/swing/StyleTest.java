/*
 * Tests styling of caption text from the Style menu and from the style bar, then saves the
 * project, reads it back and checks what was kept. The style bar acts on whichever text component
 * holds focus. That is why each test gives focus to the editor or the sample first, and checks or
 * waits for it, before applying any style. The second test does the same with the caption sample
 * in the project properties dialog and checks the saved property.
 */
package modelobjects.mediaframework.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProjectReader;

import org.junit.Test;

/**
 * The Style menu and the style bar on caption text, through a save and a reopen.
 */
public class StyleTest extends CaptionatorFixture
{
    @Test
    public void stylesOnCaptionTextAreKeptAfterSaveAndReopen() throws Exception {
        openProject(10);
        JTable table = captionator.captionTrackView.table;
        StyleBar bar = captionator.captionTrackView.stylebar;
        // Selecting row 0 and editing the caption column produces a JTextPane as the cell editor.
        JTextPane editor = onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            table.editCellAt(0, CaptionTrackView.CAPTION_COLUMN);
            return (JTextPane)table.getEditorComponent();
        });
        // the editor takes the focus, which the style bar follows
        focus(editor);
        onEdt(() -> {
            // If the bar were still aimed at another component, the styles below would land there.
            assertSame(editor, bar.getTargetTextComponent());
            // This selects "Run" in "Run <now> & hide!".
            editor.select(0, 3);
            // Menu 3 of the menu bar is taken to be the Style menu.
            JMenu style = captionator.mainWindow.getJMenuBar().getMenu(3);
            ActionEvent event = new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "");
            for (int item : new int[] { 0, 1, 2, 5, 8 })   // bold, italic, underline, center, red
                style.getItem(item).getAction().actionPerformed(event);
            // This selects "<now>".
            editor.select(4, 9);
            bar.backgroundChooser.setSelectedIndex(2);
            // Saving happens while the cell is still being edited, so the editor's content has to
            // reach the entry.
            captionator.saveAction.actionPerformed(null);
            return null;
        });
        File file = captionator.getCurrentProject().getProjectFile();
        // Reopening from disk means the assertions test the saved HTML, not the objects in memory.
        openProject(file);
        CaptionTrackEntry entry = (CaptionTrackEntry)captionator.getCurrentProject()
            .getTracksArray()[0].getTrackEntries().get(0);
        StyledDocument doc = new StyledText(entry.getHtmlStyledCaption()).asStyledDocument();
        // Character 1 is inside "Run".
        AttributeSet run = doc.getCharacterElement(1).getAttributes();
        assertTrue(StyleConstants.isBold(run) && StyleConstants.isItalic(run) && StyleConstants.isUnderline(run));
        assertEquals(Color.red, StyleConstants.getForeground(run));
        assertEquals(StyleConstants.ALIGN_CENTER,
                     StyleConstants.getAlignment(doc.getParagraphElement(0).getAttributes()));
        // Character 5 is inside "<now>", which got only a background.
        AttributeSet plain = doc.getCharacterElement(5).getAttributes();
        assertTrue(!StyleConstants.isBold(plain));
        assertTrue(plain.isDefined(StyleConstants.Background));
        // The angle brackets and the ampersand come back as literal characters after the round
        // trip through HTML.
        assertEquals("Run <now> & hide!", entry.getPlainTextCaption());
    }

    @Test
    public void aClickedSampleOfThePropertiesDialogTakesBoldAndIsSaved() throws Exception {
        openProject(10);
        // later posts the action without waiting, so the test can go on while the properties
        // dialog is open.
        later(() -> captionator.projectPropertiesAction.actionPerformed(null));
        ProjectPropertiesAction.PropertiesPanel panel = find(ProjectPropertiesAction.PropertiesPanel.class);
        JTextPane sample = panel.captionSample;
        onEdt(() -> {
            // A real mouse press is used to make the sample take focus the way a user click would.
            sample.dispatchEvent(new MouseEvent(sample, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                                                InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        // Focus arrives asynchronously; this waits up to 3 s (30 × 100 ms) before the bold button
        // is pressed.
        for (int tries = 0; tries < 30 && !sample.isFocusOwner(); tries++)
            Thread.sleep(100);
        onEdt(() -> { panel.styleBar.boldButton.doClick(); return null; });
        answerDialog(JOptionPane.OK_OPTION);
        onEdt(() -> { captionator.saveAction.actionPerformed(null); return null; });
        // The property is read from the saved file, not from the project in memory.
        assertEquals("true", new MagpieProjectReader().readMagpieProject(
            captionator.getCurrentProject().getProjectFile()).getProperty("caption.bold"));
    }
}
