package modelobjects.mediaframework.swing;

import javax.swing.JTable;

/**
 * Where a cell edit stood when it was stopped: the table, the cell and the caret position, so
 * that Captionator.restoreEditState can resume it.
 */
public class EditState
{
  private final JTable table;
  private final int row;
  private final int col;
  private final int pos;

  public EditState(JTable table, int row, int col, int pos)
  {
    this.table = table;
    this.row = row;
    this.col = col;
    this.pos = pos;
  }

  public JTable getTable() { return table; }

  public int getRow() { return row; }

  public int getCol() { return col; }

  public int getPos() { return pos; }
}
