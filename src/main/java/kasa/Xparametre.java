/*
 * Keeps the local table's goods-parameter columns in line with the central's. load reads the
 * parameter columns of both tables and their types, then records which columns to add and which to
 * drop. needRestructure reports whether any work is pending. restrukture applies the changes on
 * the connection and table stored by load, so load must run first.
 */
package kasa;

import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import library.Nat;
import library.TngConnection;
import library.TngLogFile;

/**
 * Goods parameters: extra columns of a table (TOVARY) named with the prefix XP_, defined on the
 * central. Before an import the local table gets the central's parameter columns added and its
 * own parameter columns that the central no longer has dropped.
 */
public class Xparametre
{
  public static final String PREFIX = "XP_";

  private TngConnection local;
  private String table;
  /**
   * A LinkedHashMap keeps the central's column order for the ALTER statements.
   */
  private final Map<String, String> add = new LinkedHashMap<String, String>();
  private final List<String> drop = new ArrayList<String>();

  public void load(TngConnection local, TngConnection server, String table) throws Exception
  {
    this.local = local;
    this.table = table;
    add.clear();
    drop.clear();

    Map<String, String> central = readColumns(server, server.schemaTable(table));
    Map<String, String> own = readColumns(local, local.schemaTable(table));

    for (Map.Entry<String, String> e : central.entrySet())
    {
      // Types are compared as the strings built by typeOf. So NUMBER(10,2) against NUMBER(10)
      // counts as a change, and the column is dropped and added again.
      String own_type = own.get(e.getKey());
      if (own_type == null)
        add.put(e.getKey(), e.getValue());
      else if (!own_type.equals(e.getValue()))
      {
        drop.add(e.getKey());
        add.put(e.getKey(), e.getValue());
      }
    }
    for (String c : own.keySet())
    {
      if (!central.containsKey(c))
        drop.add(c);
    }
  }

  public boolean needRestructure()
  {
    return !add.isEmpty() || !drop.isEmpty();
  }

  public void restrukture(TngLogFile log) throws Exception
  {
    String t = local.schemaTable(table);
    // Drops run before adds, because a retyped column sits in both lists and must be gone before
    // it is added again.
    for (String c : drop)
    {
      log.write(Nat.x("Tabuľka %1: odstránený parameter %2", table, c));
      local.exec("ALTER TABLE " + t + " DROP COLUMN " + c);
    }
    for (Map.Entry<String, String> e : add.entrySet())
    {
      log.write(Nat.x("Tabuľka %1: pridaný parameter %2 %3", table, e.getKey(), e.getValue()));
      local.exec("ALTER TABLE " + t + " ADD " + e.getKey() + " " + e.getValue());
    }
    // Clearing the lists makes a repeated call do nothing until the next load.
    add.clear();
    drop.clear();
  }

  /**
   * Parameter columns with their Oracle type, e.g. XP_FARBA → VARCHAR2(20).
   */
  private static Map<String, String> readColumns(TngConnection connection, String table) throws Exception
  {
    Map<String, String> columns = new LinkedHashMap<String, String>();
    Statement st = null;
    try
    {
      // WHERE 1=0 returns no rows, only the column metadata.
      st = connection.execStatement("SELECT * FROM " + table + " WHERE 1=0");
      ResultSetMetaData md = st.getResultSet().getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++)
      {
        // Upper-casing makes the prefix match and the central/local comparison independent of
        // case.
        String name = md.getColumnName(i).toUpperCase();
        if (name.startsWith(PREFIX))
          columns.put(name, typeOf(md, i));
      }
      return columns;
    }
    finally
    {
      connection.close(st);
    }
  }

  private static String typeOf(ResultSetMetaData md, int i) throws Exception
  {
    switch (md.getColumnType(i))
    {
      case Types.DATE:
      case Types.TIMESTAMP:
        return "DATE";
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.SMALLINT:
        // For example, precision 10 and scale 2 give NUMBER(10,2), while scale 0 gives NUMBER(10).
        // A precision outside 1..38 gives plain NUMBER.
        int p = md.getPrecision(i);
        int s = md.getScale(i);
        if (p <= 0 || p > 38)
          return "NUMBER";
        return s > 0 ? "NUMBER(" + p + "," + s + ")" : "NUMBER(" + p + ")";
      default:
        // Precision is clamped to 1..4000, so a reported 0 becomes VARCHAR2(1).
        return "VARCHAR2(" + Math.max(1, Math.min(md.getPrecision(i), 4000)) + ")";
    }
  }
}
