/*
 * Wraps another table cell editor so that its component sits at the top of a panel filling the
 * cell. Value, editability and stop or cancel requests go to the inner editor, whose own stop and
 * cancel events are passed on to this editor's listeners. One panel is reused for every edit.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.EventObject;

import javax.accessibility.AccessibleContext;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class NorthGravityCellEditor extends AbstractCellEditor implements TableCellEditor {
  public NorthGravityCellEditor(TableCellEditor innerCellEditor) {
    this.innerCellEditor = innerCellEditor;
    // The inner editor may end the edit itself, on Enter say; the table hears of it from this one.
    innerCellEditor.addCellEditorListener(new CellEditorListener() {
      public void editingStopped(ChangeEvent e) {
        fireEditingStopped();
      }
      public void editingCanceled(ChangeEvent e) {
        fireEditingCanceled();
      }
    });
    panel = new WrapperPanel();
    panel.setOpaque(true);
    panel.setLayout(new BorderLayout());
  }
  
  public Object getCellEditorValue() {
    return innerCellEditor.getCellEditorValue();
  }
  
  public boolean isCellEditable(EventObject anEvent) {
    return innerCellEditor.isCellEditable(anEvent);
  }
  
  public void cancelCellEditing() {
    innerCellEditor.cancelCellEditing();
    super.cancelCellEditing();
  }

  public boolean stopCellEditing() {
    // Short-circuit: if the inner editor refuses to stop, for example on an invalid value, super
    // is not called and editing goes on.
    return innerCellEditor.stopCellEditing() && super.stopCellEditing();
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    final Component comp = innerCellEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
    // The panel holds at most one child; it is swapped only when the inner editor returns a
    // different component.
    if (panel.getComponentCount() == 0) {
      panel.add(comp, BorderLayout.NORTH);
    } else if  (panel.getComponent(0) != comp) {
      panel.remove(0);
      panel.add(comp, BorderLayout.NORTH);
    }
    panel.setBackground(table.getSelectionBackground());
    // Deferred so that focus is requested after the table has added and shown the returned panel.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        comp.requestFocus();
      }
    });
    return panel;
  }
  
  private TableCellEditor innerCellEditor;
  private JPanel panel;

  private static class WrapperPanel extends JPanel {
    /**
     * Accessibility queries go to the wrapped editor component rather than to the plain panel.
     */
    public AccessibleContext getAccessibleContext() {
      if (getComponentCount() > 0) {
        Component sub = getComponent(0);
        return sub.getAccessibleContext();
      } else {
        return super.getAccessibleContext();
      }
    }
  }
}
