package library;

import swing.table.TngVisualizer;

/**
 * Stĺpec tabuľky načítaný výrazom SQL (TngTableModelSql); alias je meno stĺpca vo výsledku.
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

  /** alias null = výraz sql je zároveň menom stĺpca. */
  public TngColumnSql(String title, String alias, String sql, TngVisualizer visualizer) {
    super(title, visualizer);
    this.alias = alias;
    this.sql = sql;
  }

  public String getSql() {
    return sql;
  }

  /** Alias výrazu, alebo samotný výraz, ak alias nie je. */
  public String getAlias() {
    return alias == null ? sql : alias;
  }
}
