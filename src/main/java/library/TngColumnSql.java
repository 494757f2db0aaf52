package library;

import swing.table.TngVisualizer;

/**
 * A table column loaded by an SQL expression (TngTableModelSql); alias is its name in the result.
 */
public class TngColumnSql extends TngColumn {

  private final String alias;
  private final String sql;

  public TngColumnSql(String title, String sql) {
    this(title, null, sql, null);
  }

  public TngColumnSql(String title, String sql, TngVisualizer visualizer) {
    this(title, null, sql, visualizer);
  }

  /** alias null = the sql expression is also the column's name. */
  public TngColumnSql(String title, String alias, String sql, TngVisualizer visualizer) {
    super(title, visualizer);
    this.alias = alias;
    this.sql = sql;
  }

  public String getSql() {
    return sql;
  }

  /** The expression's alias, or the expression itself if there is none. */
  public String getAlias() {
    return alias == null ? sql : alias;
  }
}
