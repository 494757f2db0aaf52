package library;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A tree of settings. A key is a path split by slashes (e.g. "Fiskal/Upos/Port"); it is stored
 * in the table TN_CFG(kluc,hodnota) through TngConnection. A subtree (getSubParams) shares the whole's values.
 */
public class TngParams {

  public static final String TABLE = "TN_CFG";

  /** The values shared by the whole tree. */
  private static class Store {
    final TreeMap<String, String> values = new TreeMap<String, String>();
    final TngConnection connection;

    Store(TngConnection connection) {
      this.connection = connection;
    }
  }

  private final Store store;
  private final String path;

  /** Settings in memory only (e.g. a table filter), save() stores nothing. */
  public TngParams() {
    this(new Store(null), "");
  }

  /** The whole tree from the TN_CFG table of the connection's database. */
  public TngParams(TngConnection connection) throws TngSqlException {
    this(new Store(connection), "");
    load();
  }

  private TngParams(Store store, String path) {
    this.store = store;
    this.path = path;
  }

  /** The subtree's path, the key prefix in TN_CFG, ending in a slash ("" for the root). */
  public String getPath() {
    return path;
  }

  public TngParams getSubParams(String name) {
    if (!name.endsWith("/")) name = name + "/";
    return new TngParams(store, path + name);
  }

  /** Loads the subtree from the database again. */
  public void load() throws TngSqlException {
    if (store.connection == null) return;
    PreparedStatement st = store.connection.prepareStatement(
        "SELECT kluc,hodnota FROM " + TABLE + " WHERE " + likePath());
    try {
      st.setString(1, likeMask());
      ResultSet rs = store.connection.executeQuery(st);
      synchronized (store) {
        removeAll();
        while (rs.next()) {
          String v = rs.getString(2);
          if (v != null) store.values.put(rs.getString(1), v);
        }
      }
    } catch (java.sql.SQLException e) {
      throw (e instanceof TngSqlException) ? (TngSqlException) e : new TngSqlException(e, null);
    } finally {
      store.connection.close(st);
    }
  }

  /** Writes the subtree to the database (replacing its rows) and commits. */
  public void save() throws TngSqlException {
    TngConnection c = store.connection;
    if (c == null) return;
    ArrayList<Map.Entry<String, String>> rows;
    synchronized (store) {
      rows = new ArrayList<Map.Entry<String, String>>(subMap().entrySet());
    }
    PreparedStatement st = null;
    try {
      st = c.prepareStatement("DELETE FROM " + TABLE + " WHERE " + likePath());
      st.setString(1, likeMask());
      c.executeUpdate(st);
      c.close(st);
      st = c.prepareStatement("INSERT INTO " + TABLE + "(kluc,hodnota) VALUES(?,?)");
      for (Map.Entry<String, String> row : rows) {
        st.setString(1, row.getKey());
        st.setString(2, row.getValue());
        c.executeUpdate(st);
      }
      c.commit();
    } catch (java.sql.SQLException e) {
      c.rollback();
      throw (e instanceof TngSqlException) ? (TngSqlException) e : new TngSqlException(e, null);
    } finally {
      c.close(st);
    }
  }

  /** Clears all values of the subtree (in the database only after save()). */
  public void clear() {
    synchronized (store) {
      removeAll();
    }
  }

  private void removeAll() {
    subMap().clear();
  }

  private Map<String, String> subMap() {
    if (path.length() == 0) return store.values;
    // '/'+1 is '0': every key starting with path lies before path with '0' in place of the last '/'
    return store.values.subMap(path, path.substring(0, path.length() - 1) + "0");
  }

  private String likePath() {
    return "kluc LIKE ? ESCAPE '\\'";
  }

  private String likeMask() {
    return path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
  }

  public String getString(String key) {
    synchronized (store) {
      return store.values.get(path + key);
    }
  }

  public String getString(String key, String def) {
    String v = getString(key);
    return v == null ? def : v;
  }

  /** null removes the value. */
  public void setString(String key, String value) {
    synchronized (store) {
      if (value == null) store.values.remove(path + key);
      else store.values.put(path + key, value);
    }
  }

  public int getInt(String key, int def) {
    String v = getString(key);
    if (v == null) return def;
    try {
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public void setInt(String key, int value) {
    setString(key, Integer.toString(value));
  }

  public boolean getBoolean(String key, boolean def) {
    String v = getString(key);
    if (v == null) return def;
    v = v.trim();
    if (v.equalsIgnoreCase("A") || v.equalsIgnoreCase("true") || v.equals("1")) return true;
    if (v.equalsIgnoreCase("N") || v.equalsIgnoreCase("false") || v.equals("0")) return false;
    return def;
  }

  public void setBoolean(String key, boolean value) {
    setString(key, value ? "A" : "N");
  }

  public BigDecimal getBigDecimal(String key, BigDecimal def) {
    String v = getString(key);
    if (v == null) return def;
    try {
      return new BigDecimal(v.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public BigDecimal getBigDecimal(String key) {
    return getBigDecimal(key, null);
  }

  public void setBigDecimal(String key, BigDecimal value) {
    setString(key, value == null ? null : value.toPlainString());
  }
}
