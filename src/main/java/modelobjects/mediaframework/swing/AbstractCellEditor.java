package modelobjects.mediaframework.swing;

/**
 * Base of this package's table cell editors: Swing's AbstractCellEditor keeps their listeners and
 * fires the editing events.
 */
public abstract class AbstractCellEditor extends javax.swing.AbstractCellEditor
{
}
