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
 * Spojenie na databázu (JDBC) zadané adresou (URL), menom a heslom.
 * Hodnoty sa čítajú tak, ako ich vráti ovládač (Oracle: NUMBER ako BigDecimal, DATE ako Timestamp).
 */
public class TngConnection {

  private static final SecureRandom random = new SecureRandom();

  private Connection connection;
  private String url;
  private String schema;

  /** Nepripojené spojenie. */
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
      connection = null;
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

  /** Server z adresy, napr. jdbc:oracle:thin:@host:1521:SID alebo @//host:1521/sluzba. */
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

  /** Tabuľka s menom schémy: schema.table (table môže obsahovať aj alias). */
  public String schemaTable(String table) {
    if (schema == null || schema.length() == 0) return table;
    return schema + "." + table;
  }

  /** Informácia o používateľovi pre správcu databázy; chyba sa nehlási. */
  public void setSessionInfo(String info) {
    if (connection == null) return;
    try {
      connection.setClientInfo("OCSID.CLIENTID", info);
    } catch (Throwable e) {
      // the driver does not keep client info
    }
  }

  /** Dátum (bez času) ako literál SQL. */
  public String dateToSql(Date date) {
    if (date == null) return "NULL";
    return "TO_DATE('" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "','YYYY-MM-DD')";
  }

  /** Vykoná príkaz bez výsledku, vráti počet zmenených riadkov. */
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

  /** Nový príkaz; ak sql nie je null, vykoná ho (výsledok je v getResultSet()). */
  public Statement execStatement(String sql) throws TngSqlException {
    return execStatement(null, sql);
  }

  /** Vykoná sql na príkaze st, alebo na novom, ak je st null. */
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

  /** Príkaz ovládača (nie obal), aby sa dal pretypovať na jeho vlastné rozhranie. */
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

  /** Prvý stĺpec prvého riadku, null ak riadok neexistuje. */
  public Object queryObject(String sql) throws TngSqlException {
    Object[] o = queryObjects(sql);
    return o == null ? null : o[0];
  }

  /** Stĺpce prvého riadku, null ak riadok neexistuje. */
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

  /** Prvý stĺpec prvého riadku ako číslo; chýbajúci riadok alebo NULL dáva 0. */
  public int queryInt(String sql) throws TngSqlException {
    Object o = queryObject(sql);
    if (o == null) return 0;
    if (o instanceof Number) return ((Number) o).intValue();
    return TngUtilities.strToInt(o.toString().trim(), 0);
  }

  /** Pridá do zoznamu prvý stĺpec každého riadku. */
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

  /** Odvolá transakciu; chyba sa iba zapíše do protokolu. */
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

  /** Zatvorí spojenie; neuložené zmeny sa odvolajú. */
  public synchronized void close() {
    if (connection == null) return;
    try {
      connection.rollback();
      connection.close();
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
    connection = null;
  }

  /** Nový kľúč riadku (xx): 11 znakov času a 5 náhodných, spolu 16 znakov (toľko drží ID v RECOVERY fiškálu). */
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
