package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a row to lightGray if the row is a comment.
 */

public class CaptionPropertyCellRenderer extends DefaultTableCellRenderer {

    static final Color COMMENT_BACKGROUND_COLOR = Color.lightGray;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        
        // DefaultTableCellRenderer keeps a background set on it for every later cell, so the gray
        // of the last comment row is cleared first.
        super.setBackground(null);
        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        
        // Selected or focused cells keep the default highlight colors.
        if (isSelected || hasFocus) return comp;

        // The table's model must be a BeanListTableModel with CaptionEntry rows, or these casts
        // throw.
        BeanListTableModel tableModel = (BeanListTableModel)table.getModel();
        CaptionEntry captionEntry = (CaptionEntry)tableModel.getRowModel(row);
        // A null row model is treated as a normal row.
        boolean isCommentRow = captionEntry!=null && captionEntry.getIsComment();
        if (isCommentRow) {
            System.out.println("row "+(row+1)+" is a comment");
            super.setBackground(COMMENT_BACKGROUND_COLOR);
        }

        return comp;
    }
}
