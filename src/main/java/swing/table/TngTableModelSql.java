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
 * Model tabuľky nad príkazom SELECT, ktorý sa zostaví zo stĺpcov TngColumnSql (výraz a alias),
 * tabuliek (setSqlTables, môže obsahovať aj JOIN), podmienok (spojenie tabuliek, hlavná
 * podmienka, filter) a triedenia. Stĺpce TngColumn bez SQL ostávajú null; doplní ich
 * rowValues(), ktorú potomok prepíše. Čísla sa ukladajú ako BigDecimal.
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

  /** riadky načítané v prepareData */
  private final List<Object[]> data = new ArrayList<Object[]>();

  public void setConnection(TngConnection connection)
  {
    this.connection = connection;
  }

  public TngConnection getConnection()
  {
    return connection;
  }

  /** zoznam tabuliek za FROM */
  public void setSqlTables(String sqlTables)
  {
    this.sqlTables = sqlTables;
  }

  /** podmienka spojenia tabuliek */
  public void setSqlFilterJoin(String sqlFilterJoin)
  {
    this.sqlFilterJoin = sqlFilterJoin;
  }

  /** stála podmienka výberu (null = žiadna) */
  public void setSqlFilterMain(String sqlFilterMain)
  {
    this.sqlFilterMain = sqlFilterMain;
  }

  /** podmienka filtra zadaná používateľom (null = žiadna), s hodnotami jej otáznikov */
  public void setSqlFilter(String sqlFilter, Object... params)
  {
    this.sqlFilter = sqlFilter;
    this.sqlFilterParams = params;
  }

  public void setSqlOrder(String sqlOrder)
  {
    this.sqlOrder = sqlOrder;
  }

  /** doplnenie hodnôt riadku po načítaní z databázy (stĺpce bez SQL, farba riadku) */
  protected void rowValues(TngTableRow r)
  {
  }

  /*--------------------------------------------------------------------------------------------*/
  /** príkaz SELECT s doplnkovou podmienkou (null = bez nej) */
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
    // podmienka spojenia ostáva bez zátvoriek (obsahuje aj (+) spojenia)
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

  /** načíta riadky príkazu s doplnkovou podmienkou */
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

  /** hodnoty ako z Oracle: čísla BigDecimal, dlhé texty String */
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
  /* zmeny jednotlivých riadkov */

  /** načíta záznamy podľa podmienky (napr. "xx='...'") a pridá ich na koniec tabuľky */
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

  /** znovu načíta riadok row podľa podmienky záznamu; ak záznam už nie je, riadok odstráni */
  public void updateRow(int row, String whereId)
  {
    if (row < 0 || row >= getRowCount()) return;
    try
    {
      List<Object[]> list = query(whereId);
      if (list.isEmpty())
      {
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
   * Vymaže záznam riadku row z prvej tabuľky podľa kľúča v stĺpci 0, potvrdí (commit)
   * a odstráni riadok z tabuľky.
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
    rows.remove(row);
    fireTableRowsDeleted(row, row);
  }

  /** prvá tabuľka zoznamu tabuliek (aj s aliasom) */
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
  /* označenie riadkov podľa kľúča (stĺpec 0) */

  /** hodnoty stĺpca 0 označených riadkov oddelené čiarkou, null ak nie je nič označené */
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

  /** označí riadky, ktorých hodnota stĺpca 0 je v keys */
  public void setMarkRows(String[] keys)
  {
    Set<String> set = new HashSet<String>(Arrays.asList(keys));
    for (int row = 0; row < getRowCount(); row++)
      if (set.contains(getValueAsString(row, 0))) setMarked(row, true);
  }
}
