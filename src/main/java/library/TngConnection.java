package library;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A database connection (JDBC) given by an address (URL), a user and a password.
 * Values are read as the driver returns them (Oracle: NUMBER as BigDecimal, DATE as Timestamp).
 */
public class TngConnection {

  private static final SecureRandom random = new SecureRandom();

  private Connection connection;
  private String url;
  private String schema;

  /** A connection not yet connected. */
  public TngConnection() {
  }

  public TngConnection(String url, String user, String password) throws TngSqlException {
    open(url, user, password);
  }

  public synchronized void open(String url, String user, String password) throws TngSqlException {
    close();
    this.url = url;
    try {
      connection = DriverManager.getConnection(url, user, password);
      connection.setAutoCommit(false);
      schema = connection.getSchema();
    } catch (SQLException e) {
      close();
      throw new TngSqlException(e, Nat.x("Pripojenie na databázu %1 (%2)", url, user));
    }
  }

  public boolean isConnected() {
    return connection != null;
  }

  private Connection conn() throws TngSqlException {
    if (connection == null) throw new TngSqlException(Nat.x("Databáza nie je pripojená"));
    return connection;
  }

  /** The server from the URL, e.g. jdbc:oracle:thin:@host:1521:SID or @//host:1521/service. */
  public String getHost() {
    if (url == null) return null;
    int i = url.indexOf('@');
    if (i < 0) return url;
    String h = url.substring(i + 1);
    if (h.startsWith("//")) h = h.substring(2);
    int j = 0;
    while (j < h.length() && h.charAt(j) != ':' && h.charAt(j) != '/') j++;
    return h.substring(0, j);
  }

  public String getSchema() {
    return schema;
  }

  /** The table with the schema name: schema.table (table may hold an alias too). */
  public String schemaTable(String table) {
    if (schema == null || schema.length() == 0) return table;
    return schema + "." + table;
  }

  /** Information on the user for the database administrator; an error is not reported. */
  public void setSessionInfo(String info) {
    if (connection == null) return;
    try {
      connection.setClientInfo("OCSID.CLIENTID", info);
    } catch (Throwable e) {
      // the driver does not keep client info
    }
  }

  /** A date (without time) as an SQL literal. */
  public String dateToSql(Date date) {
    if (date == null) return "NULL";
    return "TO_DATE('" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "','YYYY-MM-DD')";
  }

  /** Runs a statement with no result, returns the count of changed rows. */
  public int exec(String sql) throws TngSqlException {
    Statement st = null;
    try {
      st = conn().createStatement();
      st.execute(sql);
      return st.getUpdateCount();
    } catch (SQLException e) {
      throw new TngSqlException(e, sql);
    } finally {
      close(st);
    }
  }

  /** A new statement; if sql is not null, runs it (the result is in getResultSet()). */
  public Statement execStatement(String sql) throws TngSqlException {
    return execStatement(null, sql);
  }

  /** Runs sql on the statement st, or on a new one if st is null. */
  public Statement execStatement(Statement st, String sql) throws TngSqlException {
    boolean created = false;
    try {
      if (st == null) {
        st = conn().createStatement();
        created = true;
      }
      if (sql != null) st.execute(sql);
      return st;
    } catch (SQLException e) {
      if (created) close(st);
      throw new TngSqlException(e, sql);
    }
  }

  /** The driver's statement (not a wrapper), so it can be cast to the driver's own interface. */
  public PreparedStatement prepareStatement(String sql) throws TngSqlException {
    try {
      return conn().prepareStatement(sql);
    } catch (SQLException e) {
      throw new TngSqlException(e, sql);
    }
  }

  public int executeUpdate(PreparedStatement st) throws TngSqlException {
    try {
      return st.executeUpdate();
    } catch (SQLException e) {
      throw new TngSqlException(e, null);
    }
  }

  public ResultSet executeQuery(PreparedStatement st) throws TngSqlException {
    try {
      return st.executeQuery();
    } catch (SQLException e) {
      throw new TngSqlException(e, null);
    }
  }

  /** The first column of the first row, null if there is no row. */
  public Object queryObject(String sql) throws TngSqlException {
    Object[] o = queryObjects(sql);
    return o == null ? null : o[0];
  }

  /** The columns of the first row, null if there is no row. */
  public Object[] queryObjects(String sql) throws TngSqlException {
    Statement st = null;
    try {
      st = conn().createStatement();
      ResultSet rs = st.executeQuery(sql);
      if (!rs.next()) return null;
      ResultSetMetaData md = rs.getMetaData();
      Object[] o = new Object[md.getColumnCount()];
      for (int i = 0; i < o.length; i++) o[i] = rs.getObject(i + 1);
      return o;
    } catch (SQLException e) {
      throw new TngSqlException(e, sql);
    } finally {
      close(st);
    }
  }

  /** The first column of the first row as a number; no row or NULL gives 0. */
  public int queryInt(String sql) throws TngSqlException {
    Object o = queryObject(sql);
    if (o == null) return 0;
    if (o instanceof Number) return ((Number) o).intValue();
    return TngUtilities.strToInt(o.toString().trim(), 0);
  }

  /** Adds the first column of every row to the list. */
  public void addQueryRows(List<String> list, String sql) throws TngSqlException {
    Statement st = null;
    try {
      st = conn().createStatement();
      ResultSet rs = st.executeQuery(sql);
      while (rs.next()) list.add(rs.getString(1));
    } catch (SQLException e) {
      throw new TngSqlException(e, sql);
    } finally {
      close(st);
    }
  }

  public void commit() throws TngSqlException {
    try {
      conn().commit();
    } catch (SQLException e) {
      throw new TngSqlException(e, "COMMIT");
    }
  }

  /** Rolls back the transaction; an error is only written to the log. */
  public void rollback() {
    if (connection == null) return;
    try {
      connection.rollback();
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
  }

  public void close(Statement st) {
    if (st == null) return;
    try {
      st.close();
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
  }

  /** Closes the connection; unsaved changes are rolled back. */
  public synchronized void close() {
    if (connection == null) return;
    try {
      connection.rollback();
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
    try {
      connection.close();
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
    connection = null;
  }

  /** A new row key (xx): 11 chars of time and 5 random, 16 chars in all (the size of the ID in the fiscal RECOVERY). */
  public static String getNewXx() {
    return String.format("%011X%05X", System.currentTimeMillis(), random.nextInt(0x100000));
  }

  public static java.sql.Date getSqlDateOnly(Date date) {
    if (date == null) return null;
    return java.sql.Date.valueOf(new SimpleDateFormat("yyyy-MM-dd").format(date));
  }

  public static java.sql.Timestamp getSqlDateTime(Date date) {
    if (date == null) return null;
    return new java.sql.Timestamp(date.getTime());
  }
}
