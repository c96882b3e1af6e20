package modelobjects.mediaframework.swing;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import modelobjects.mediaframework.MediaRuntimeException;

/**
* This class is a TableModel that treats a Java List of Java Beans as 
* its data source.  It uses the JavaBeans Introspection API to 
* construct the TableModel.
*/

public class BeanListTableModel
    extends AbstractTableModel
{
    /**
     * Construct a bean list table model.  The specified element class is 
     * introspected, and accessors and mutators registered for the specified columnPropertyNames.
     * <p/>
     * If includeRowNumberColumn is true, then a leftmost column is added to the table 
     * model, in which the numbers 1,2,3,... are displayed for the n-th row.
     * @param elementClass
     * @param includeRowNumberColumn
     * @param columnPropertyNames
     * @param columnHeaders
     * @param contents
     * @throws IntrospectionException
     */
    public BeanListTableModel (
	Class elementClass, 
	boolean includeRowNumberColumn,
	String[] columnPropertyNames, 
	String[] columnHeaders,
	List contents
    ) 
	throws IntrospectionException
    {
	super();
	this.includeRowNumberColumn = includeRowNumberColumn;
	// The column mapping is built before the column model, and contents are set last.
	initColumnMapping(elementClass, columnPropertyNames);
	initColumnModel(columnHeaders);
	this.contents = contents;
    }

    /**
     * Return the content list.
     * @return The content list
     */
    public List getContents() {
	return contents;
    }

    /**
     * Set the list of elements the display represents.
     */
    public void setContents(List contents) {
	this.contents = contents;
	invalidateCellCache();
	fireTableDataChanged();
	fireTableStructureChanged();
	// contents must not be null here. The event names the rows 0 to size - 1, if there are any.
	if (contents.size() > 0)
	    fireTableRowsInserted(0, contents.size() - 1);
    }

    /**
     * Invalidate the cached cell value.
     * @param event
     */
    public void fireTableChanged (TableModelEvent event) {
	// Every event, including those fired by insertRow, deleteRow and rowChanged, clears the
	// single-cell cache so a stale value is not returned.
	invalidateCellCache();
	super.fireTableChanged(event);
    }

    /**
     * Return the row count.
     * @return The number of rows
     */
    public int getRowCount() {
	return contents.size();
    }

    /**
     * Return the column count.
     * @return The number of columns
     */
    public int getColumnCount() {
	return columnProperties.length;
    }

    /**
     * Return true iff the specified cell can be edited directly.
     * @return Whether the cell is editable
     */
    public boolean isCellEditable (int row, int column) {
	// With a row-number column, slot 0 of columnProperties is null, so this test must come before
	// the lookup.
	if (column == 0 && includeRowNumberColumn) return false;
	PropertyDescriptor propDesc = columnProperties[column];
	return propDesc.getWriteMethod() != null;
    }

    /**
     * Return the specified row model object.
     * @return The indicated row object
     */
    public Object getRowModel (int row) {
	Object rowModel = contents.get(row);
	return rowModel;
    }
    
    public void insertRow (Object model, int index) {
	contents.add(index, model);
	fireTableRowsInserted(index, index);
    }
    
    public void deleteRow (int index) {
	contents.remove(index);
	fireTableRowsDeleted(index, index);
    }

    public void clear () {
	int numRows = contents.size();
	if (numRows > 0) {
	    contents.clear();
	    fireTableRowsDeleted(0, numRows-1);
	}
    }
    
    /**
     * Notify all listeners that the indicated row's contents have been changed.
     * @param index The changed row
     */
    public void rowChanged (int index) {
	fireTableRowsUpdated(index, index);
    }

    /**
     * Return the value of the specified cell in the table.
     * @return The specified table cell.
     */
    public Object getValueAt (int row, int column) {
	// Caches one cell: repeated reads of the same cell skip reflection. The cache is cleared only
	// by setValueAt or a fired event, so a bean changed directly needs rowChanged for the new
	// value to show.
	if (row == lastRow && column == lastCol) {
	    return lastVal;
	}
	if (column == 0 && includeRowNumberColumn) {
	    // Row numbers are 1-based: row 0 shows 1.
	    return new Integer(row+1);
	}
	Object rowModel = contents.get(row);
	Method getter = columnProperties[column].getReadMethod();
	try {
	    // Checked reflection failures are wrapped; for an exception thrown inside the getter, that
	    // exception itself is wrapped, not the InvocationTargetException.
	    Object value = getter.invoke(rowModel, (Object[])null);
	    lastRow = row;
	    lastCol = column;
	    lastVal = value;
	    return value;
	}
	catch (IllegalAccessException e1) {
	    throw new MediaRuntimeException(e1);
	}
	catch (InvocationTargetException e2) {
	    throw new MediaRuntimeException(e2.getTargetException());
	}
    }

    /**
     * Set the specified table cell to the specified object value.
     */
    public void setValueAt (Object value, int row, int column) {
	// No event is fired here; callers that need listeners told must call rowChanged.
	invalidateCellCache();
	Object rowModel = contents.get(row);
	Method setter = columnProperties[column].getWriteMethod();
	try {
	    setter.invoke(rowModel, value);
	}
	catch (IllegalAccessException e1) {
	    throw new MediaRuntimeException(e1);
	}
	catch (InvocationTargetException e2) {
	    throw new MediaRuntimeException(e2.getTargetException());
	}
    }

    public void setColumnCellRenderer (int columnIndex, TableCellRenderer cellRenderer) {
	TableColumn tableColumn = tableColumnModel.getColumn(columnIndex);
	tableColumn.setCellRenderer(cellRenderer);
    }

    public void setColumnCellEditor (int columnIndex, TableCellEditor cellEditor) {
	TableColumn tableColumn = tableColumnModel.getColumn(columnIndex);
	tableColumn.setCellEditor(cellEditor);
    }

    public TableColumnModel getTableColumnModel () {
	return tableColumnModel;
    }

    public Class getColumnClass (int columnIndex) {
	// The row-number column has no property; its values are Integers.
	if (columnIndex == 0 && includeRowNumberColumn) return Integer.class;
	return columnProperties[columnIndex].getPropertyType();
    }

    private void initColumnMapping (Class elementClass, String[] columnPropertyNames) throws IntrospectionException {
	// bump shifts property columns right by one for the row-number column. With names {a, b} and
	// that column, the array has 3 slots: a goes to 1 and b to 2.
	final int bump = includeRowNumberColumn ? 1 : 0;
	this.elementClass = elementClass;
	this.columnPropertyNames = columnPropertyNames;
	columnProperties = new PropertyDescriptor[columnPropertyNames.length + bump];
	BeanInfo beanInfo = Introspector.getBeanInfo(elementClass);
	PropertyDescriptor[] propDescs = beanInfo.getPropertyDescriptors();
	for (int i = 0; i < columnPropertyNames.length; i++) {
	    String colPropName = columnPropertyNames[i];
	    for (int j = 0; j < propDescs.length; j++) {
		PropertyDescriptor propDesc = propDescs[j];
		if (propDesc.getName().equals(colPropName)) {
		    columnProperties[i+bump] = propDesc;
		    break;
		}
	    }
	    // An unmatched name only prints a message; its slot stays null and the constructor does
	    // not throw.
	    if (columnProperties[i+bump] == null) {
		System.out.println("!!! ERROR: Could not find property named " + colPropName);
	    }
	}
    }

    private void initColumnModel (String[] columnHeaders) {
	tableColumnModel = new DefaultTableColumnModel();
	final int bump = includeRowNumberColumn ? 1 : 0;
	if (includeRowNumberColumn) {
	    // Model index 0, width 50 and no editor, matching isCellEditable, which always returns
	    // false for it.
	    TableColumn column = new TableColumn(0, 50, new DefaultTableCellRenderer(), null);
	    column.setHeaderValue("Row");
	    tableColumnModel.addColumn(column);
	}
	for (int i = 0; i < columnHeaders.length; i++) {
	    TableCellRenderer cellRenderer = new DefaultTableCellRenderer();
	    TableCellEditor cellEditor = new DefaultCellEditor(new JTextField());
	    // Headers pair with property names by position and use model index i+bump, so both arrays
	    // must be in the same order.
	    TableColumn column = new TableColumn(i+bump, 150, cellRenderer, cellEditor);
	    column.setHeaderValue(columnHeaders[i]);
	    tableColumnModel.addColumn(column);
	}
    }

    private void invalidateCellCache() {
	// -1 never matches a real row or column, so the next read always recomputes.
	lastRow = -1;
	lastCol = -1;
	lastVal = null;
    }

    private Class elementClass;
    private String[] columnPropertyNames;
    private PropertyDescriptor[] columnProperties;
    private List contents;
    private TableColumnModel tableColumnModel;
    private boolean includeRowNumberColumn;
    private int lastRow = -1, lastCol = -1;
    private Object lastVal = null;
}
