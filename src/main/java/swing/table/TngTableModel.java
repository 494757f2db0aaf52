package swing.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

import library.TngColumn;

import swing.TngSwing;

/**
 * A table model over TngColumn columns. A subclass prepares the data in prepareData() and sets
 * countRows, and fills a row's values in getRowValues(). A row has a value for each column
 * (hidden ones too), the table shows only the visible columns. Rows can be marked (mark).
 */
public abstract class TngTableModel extends AbstractTableModel
{
  /** number of data rows, set by prepareData() */
  protected int countRows = 0;

  private TngColumn[] columns = new TngColumn[0];
  /** the model's column index for each shown column */
  private int[] visible = new int[0];
  protected final List<TngTableRow> rows = new ArrayList<TngTableRow>();
  /** marked rows (internal row numbers) */
  private final TreeSet<Integer> marked = new TreeSet<Integer>();

  protected abstract void prepareData() throws Exception;

  protected abstract void getRowValues(TngTableRow r);

  /*--------------------------------------------------------------------------------------------*/
  public void setColumns(TngColumn[] columns)
  {
    this.columns = columns;
    int n = 0;
    for (TngColumn c : columns) if (!c.isHidden()) n++;
    visible = new int[n];
    n = 0;
    for (int i = 0; i < columns.length; i++) if (!columns[i].isHidden()) visible[n++] = i;
    rows.clear();
    marked.clear();
    fireTableStructureChanged();
  }

  public TngColumn[] getColumns()
  {
    return columns;
  }

  public TngColumn getColumn(int modelColumn)
  {
    return columns[modelColumn];
  }

  /** the model's column index for a shown column */
  public int getModelColumn(int column)
  {
    return visible[column];
  }

  /** the shown column for a model column, -1 if it is hidden */
  public int getViewColumn(int modelColumn)
  {
    for (int i = 0; i < visible.length; i++) if (visible[i] == modelColumn) return i;
    return -1;
  }

  /*--------------------------------------------------------------------------------------------*/
  /** reloads all rows; the row marks are dropped */
  public void refresh() throws Exception
  {
    rows.clear();
    marked.clear();
    countRows = 0;
    try
    {
      prepareData();
      for (int i = 0; i < countRows; i++)
        rows.add(createRow(i));
    }
    finally
    {
      fireTableDataChanged();
    }
  }

  /** refresh, an error is shown */
  public void refreshSafe()
  {
    try
    {
      refresh();
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  protected TngTableRow createRow(int internalRow)
  {
    TngTableRow r = new TngTableRow(internalRow, columns.length);
    getRowValues(r);
    return r;
  }

  public TngTableRow getRow(int row)
  {
    return rows.get(row);
  }

  /** value of a model column (a hidden one too) */
  public Object getValue(int row, int modelColumn)
  {
    if (row < 0 || row >= rows.size()) return null;
    return rows.get(row).values[modelColumn];
  }

  /** the value as text: numbers without exponent, null stays null */
  public String getValueAsString(int row, int modelColumn)
  {
    return valueToString(getValue(row, modelColumn));
  }

  static String valueToString(Object o)
  {
    if (o == null) return null;
    if (o instanceof BigDecimal) return ((BigDecimal)o).toPlainString();
    return o.toString();
  }

  /** the table row (index in the table) for an internal row number, -1 if there is none */
  public int getTabularRow(int internalRow)
  {
    for (int i = 0; i < rows.size(); i++)
      if (rows.get(i).getInternalRow() == internalRow) return i;
    return -1;
  }

  /*--------------------------------------------------------------------------------------------*/
  /* row marking */

  public boolean isMarked(int row)
  {
    return row >= 0 && row < rows.size() && marked.contains(rows.get(row).getInternalRow());
  }

  public void setMarked(int row, boolean mark)
  {
    if (row < 0 || row >= rows.size()) return;
    Integer i = rows.get(row).getInternalRow();
    if (mark) marked.add(i);
    else marked.remove(i);
    fireTableRowsUpdated(row, row);
  }

  public void toggleMark(int row)
  {
    setMarked(row, !isMarked(row));
  }

  public void setMarkedAll(boolean mark)
  {
    marked.clear();
    if (mark) for (TngTableRow r : rows) marked.add(r.getInternalRow());
    fireTableDataChanged();
  }

  public int getCountMarkSelect()
  {
    return marked.size();
  }

  /** internal numbers of the marked rows, ascending */
  public Iterator<Integer> getIteratorMarkSelect()
  {
    return new ArrayList<Integer>(marked).iterator();
  }

  /*--------------------------------------------------------------------------------------------*/
  /* TableModel */

  public int getRowCount()
  {
    return rows.size();
  }

  public int getColumnCount()
  {
    return visible.length;
  }

  @Override
  public String getColumnName(int column)
  {
    return columns[visible[column]].getTitle();
  }

  public Object getValueAt(int row, int column)
  {
    return rows.get(row).values[visible[column]];
  }
}
