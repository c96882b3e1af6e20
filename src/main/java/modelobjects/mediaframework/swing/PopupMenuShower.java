/*
 * Shows a popup menu at the mouse on the platform's popup trigger, which may arrive on press or on
 * release. Used as an ActionListener, it shows the menu at the source component's bottom-left
 * corner instead. For a table, it first selects the row under the pointer unless two or more rows
 * are already selected. After showing, ensurePopupFullyOnScreen moves the popup up or left by its
 * own size when it would cross a screen edge.
 */
package modelobjects.mediaframework.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Thing which can respond to events and popup the menu at the appropriate
 * space.
 */
class PopupMenuShower extends MouseAdapter implements ActionListener {
    private JTable table;
    private JPopupMenu popup;

    public PopupMenuShower(JPopupMenu popup) {
        this(null, popup);
    }

    public PopupMenuShower(JTable table, JPopupMenu popup) {
        this.table = table;
        this.popup = popup;
    }

    private void showMenuIfPopupTrigger(MouseEvent event) {
        // Handle the popup
        if (popup.isPopupTrigger(event)) {
            // A selection of two or more rows is kept as is. rowAtPoint gives -1 outside any row,
            // which is skipped.
            if (table != null && table.getSelectedRowCount() < 2) { // select the row which was
                // clicked on
                int row = table.rowAtPoint(new Point(event.getX(), event.getY()));
                if (row >= 0) {
                    table.setRowSelectionInterval(row, row);
                }
            }
            popup.show(event.getComponent(), event.getX(), event.getY());
            // The popup is shown first so that getSize returns its real size.
            ensurePopupFullyOnScreen(event);
        }
    }

    void ensurePopupFullyOnScreen(MouseEvent event) {
        // Take them off the edges of the screen
        Component comp = event.getComponent();
        Dimension ssz = comp.getToolkit().getScreenSize();
        Dimension psz = popup.getSize();
        Point loc = new Point(event.getX(), event.getY());
        SwingUtilities.convertPointToScreen(loc, comp);
        boolean mustFix = false;
        // Example: on a 1080-pixel-high screen, a 200-pixel popup at y 1000 moves up to y 800.
        if (loc.y + psz.height > ssz.height) {
            loc.y -= psz.height;
            mustFix = true;
        }
        if (loc.x + psz.width > ssz.width) {
            loc.x -= psz.width;
            mustFix = true;
        }
        if (mustFix) {
            // Converted back because show takes coordinates relative to the component.
            SwingUtilities.convertPointFromScreen(loc, comp);
            popup.show(event.getComponent(), loc.x, loc.y);
        }
    }

    public void mousePressed(MouseEvent event) {
        showMenuIfPopupTrigger(event);
    }

    public void mouseReleased(MouseEvent event) {
        showMenuIfPopupTrigger(event);
    }

    /** Support the ActionListener interface.  Put the menu right by the
     * component which is the source of the event */
    public void actionPerformed(ActionEvent event) {
        Component comp = (Component) event.getSource();
        MouseEvent mouseEvent =
                new MouseEvent(comp, 0, 0, 0, 0, comp.getHeight() -1, 0, true);
        popup.show(comp, mouseEvent.getX(), mouseEvent.getY());
        ensurePopupFullyOnScreen(mouseEvent);
    }
}
