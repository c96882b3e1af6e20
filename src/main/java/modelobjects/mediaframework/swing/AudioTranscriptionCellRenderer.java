/*
 * One JTextArea draws every transcription cell with word wrapping; for each cell the table asks
 * getTableCellRendererComponent, which resets the area's text, font, colors and border for that
 * cell and returns the same area.
 */
package modelobjects.mediaframework.swing;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a transcription as wrapped, multi-line text, like AudioTranscriptionCellEditor edits it.
 */
public class AudioTranscriptionCellRenderer extends JTextArea implements TableCellRenderer
{
    public AudioTranscriptionCellRenderer() {
	setLineWrap(true);
	setWrapStyleWord(true);
	setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						   boolean hasFocus, int row, int column) {
	// A null cell value shows as empty text.
	setText(value == null ? "" : value.toString());
	setFont(table.getFont());
	setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
	setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
	// Only the focused cell gets the look and feel's highlight border; the others get a one-pixel
	// empty border.
	setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder")
		  : BorderFactory.createEmptyBorder(1, 1, 1, 1));
	return this;
    }
}
