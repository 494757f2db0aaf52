package swing.table;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import library.TngColumn;
import library.TngColumnSql;
import library.TngConnection;

import swing.TngSwing;

/**
 * A table model over a SELECT statement built from the TngColumnSql columns (expression and alias),
 * the tables (setSqlTables, may hold a JOIN too), the conditions (table join, main
 * condition, filter) and the ordering. TngColumn columns without SQL stay null; they are filled by
 * rowValues(), which a subclass overrides. Numbers are kept as BigDecimal.
 */
public class TngTableModelSql extends TngTableModel
{
  private TngConnection connection = null;
  private String sqlTables = null;
  private String sqlFilterJoin = null;
  private String sqlFilterMain = null;
  private String sqlFilter = null;
  private String sqlOrder = null;
  private Object[] sqlFilterParams = {};

  /** rows loaded in prepareData */
  private final List<Object[]> data = new ArrayList<Object[]>();

  public void setConnection(TngConnection connection)
  {
    this.connection = connection;
  }

  public TngConnection getConnection()
  {
    return connection;
  }

  /** list of tables after FROM */
  public void setSqlTables(String sqlTables)
  {
    this.sqlTables = sqlTables;
  }

  /** join condition of the tables */
  public void setSqlFilterJoin(String sqlFilterJoin)
  {
    this.sqlFilterJoin = sqlFilterJoin;
  }

  /** fixed selection condition (null = none) */
  public void setSqlFilterMain(String sqlFilterMain)
  {
    this.sqlFilterMain = sqlFilterMain;
  }

  /** filter condition given by the user (null = none), with the values of its question marks */
  public void setSqlFilter(String sqlFilter, Object... params)
  {
    this.sqlFilter = sqlFilter;
    this.sqlFilterParams = params;
  }

  public void setSqlOrder(String sqlOrder)
  {
    this.sqlOrder = sqlOrder;
  }

  /** completes a row's values after loading from the database (columns without SQL, row colour) */
  protected void rowValues(TngTableRow r)
  {
  }

  /*--------------------------------------------------------------------------------------------*/
  /** the SELECT statement with an extra condition (null = without it) */
  public String getSql(String extraCondition)
  {
    StringBuilder h = new StringBuilder("SELECT ");
    boolean first = true;
    for (TngColumn c : getColumns())
    {
      if (!(c instanceof TngColumnSql)) continue;
      TngColumnSql s = (TngColumnSql)c;
      if (!first) h.append(", ");
      first = false;
      h.append(s.getSql());
      if (s.getAlias() != null && !s.getAlias().equals(s.getSql())) h.append(' ').append(s.getAlias());
    }
    h.append(" FROM ").append(sqlTables);
    List<String> where = new ArrayList<String>();
    // the join condition stays without parentheses (it holds (+) joins too)
    if (!isEmpty(sqlFilterJoin)) where.add(sqlFilterJoin);
    if (!isEmpty(sqlFilterMain)) where.add("(" + sqlFilterMain + ")");
    if (!isEmpty(sqlFilter)) where.add("(" + sqlFilter + ")");
    if (!isEmpty(extraCondition)) where.add("(" + extraCondition + ")");
    for (int i = 0; i < where.size(); i++)
      h.append(i == 0 ? " WHERE " : " AND ").append(where.get(i));
    if (!isEmpty(sqlOrder)) h.append(" ORDER BY ").append(sqlOrder);
    return h.toString();
  }

  private static boolean isEmpty(String s)
  {
    return s == null || s.trim().length() == 0;
  }

  private boolean hasSqlColumns()
  {
    for (TngColumn c : getColumns()) if (c instanceof TngColumnSql) return true;
    return false;
  }

  /** loads the rows of the statement with an extra condition */
  private List<Object[]> query(String extraCondition) throws Exception
  {
    List<Object[]> result = new ArrayList<Object[]>();
    if (connection == null || sqlTables == null || !hasSqlColumns()) return result;
    TngColumn[] columns = getColumns();
    PreparedStatement st = connection.prepareStatement(getSql(extraCondition));
    try
    {
      for (int i = 0; i < sqlFilterParams.length; i++) st.setObject(i + 1, sqlFilterParams[i]);
      ResultSet rs = connection.executeQuery(st);
      while (rs.next())
      {
        Object[] values = new Object[columns.length];
        int pos = 1;
        for (int i = 0; i < columns.length; i++)
          if (columns[i] instanceof TngColumnSql) values[i] = convert(rs.getObject(pos++));
        result.add(values);
      }
      rs.close();
    }
    finally
    {
      connection.close(st);
    }
    return result;
  }

  /** values as from Oracle: numbers BigDecimal, long texts String */
  private static Object convert(Object o) throws Exception
  {
    if (o instanceof Number && !(o instanceof BigDecimal)) return new BigDecimal(o.toString());
    if (o instanceof Clob) return ((Clob)o).getSubString(1, (int)((Clob)o).length());
    return o;
  }

  @Override
  protected void prepareData() throws Exception
  {
    data.clear();
    data.addAll(query(null));
    countRows = data.size();
  }

  @Override
  protected void getRowValues(TngTableRow r)
  {
    Object[] values = data.get(r.getInternalRow());
    System.arraycopy(values, 0, r.values, 0, values.length);
    rowValues(r);
  }

  @Override
  public void refresh() throws Exception
  {
    try
    {
      super.refresh();
    }
    finally
    {
      data.clear();
    }
  }

  /*--------------------------------------------------------------------------------------------*/
  /* changes of single rows */

  /** loads records by a condition (e.g. "xx='...'") and adds them at the end of the table */
  public void insertRow(String whereId)
  {
    try
    {
      for (Object[] values : query(whereId))
      {
        int row = addRow(values);
        fireTableRowsInserted(row, row);
      }
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  /** reloads row row by its record's condition; if the record is gone, removes the row */
  public void updateRow(int row, String whereId)
  {
    if (row < 0 || row >= getRowCount()) return;
    try
    {
      List<Object[]> list = query(whereId);
      if (list.isEmpty())
      {
        setMarked(row, false);
        rows.remove(row);
        fireTableRowsDeleted(row, row);
        return;
      }
      TngTableRow r = new TngTableRow(getRow(row).getInternalRow(), getColumns().length);
      System.arraycopy(list.get(0), 0, r.values, 0, r.values.length);
      rowValues(r);
      rows.set(row, r);
      fireTableRowsUpdated(row, row);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * Deletes the record of row row from the first table by the key in column 0, commits
   * and removes the row from the table.
   */
  public void eraseRow(int row) throws Exception
  {
    if (row < 0 || row >= getRowCount()) return;
    TngColumnSql key = (TngColumnSql)getColumns()[0];
    PreparedStatement st = connection.prepareStatement(
        "DELETE FROM " + getMainTable() + " WHERE " + key.getSql() + "=?");
    try
    {
      st.setObject(1, getValue(row, 0));
      connection.executeUpdate(st);
    }
    finally
    {
      connection.close(st);
    }
    connection.commit();
    setMarked(row, false);
    rows.remove(row);
    fireTableRowsDeleted(row, row);
  }

  /** the first table of the table list (with its alias) */
  private String getMainTable()
  {
    String h = sqlTables.trim();
    int end = h.length();
    for (String div : new String[] { ",", "\n", " JOIN ", " LEFT ", " RIGHT ", " INNER ", " FULL " })
    {
      int i = h.toUpperCase().indexOf(div);
      if (i > 0 && i < end) end = i;
    }
    return h.substring(0, end).trim();
  }

  private int addRow(Object[] values)
  {
    int internal = 0;
    for (TngTableRow r : rows) internal = Math.max(internal, r.getInternalRow() + 1);
    TngTableRow r = new TngTableRow(internal, getColumns().length);
    System.arraycopy(values, 0, r.values, 0, values.length);
    rowValues(r);
    rows.add(r);
    return rows.size() - 1;
  }

  /*--------------------------------------------------------------------------------------------*/
  /* row marking by key (column 0) */

  /** column 0 values of the marked rows separated by commas, null if nothing is marked */
  public String getMarkedValues()
  {
    StringBuilder h = new StringBuilder();
    for (int row = 0; row < getRowCount(); row++)
    {
      if (!isMarked(row)) continue;
      if (h.length() > 0) h.append(',');
      h.append(getValueAsString(row, 0));
    }
    return h.length() == 0 ? null : h.toString();
  }

  /** marks the rows whose column 0 value is in keys */
  public void setMarkRows(String[] keys)
  {
    Set<String> set = new HashSet<String>(Arrays.asList(keys));
    for (int row = 0; row < getRowCount(); row++)
      if (set.contains(getValueAsString(row, 0))) setMarked(row, true);
  }
}
