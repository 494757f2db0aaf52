/*
 * Reads the project name and version from the TN_SCHEMA table into a SchemaInfo. The table name is
 * qualified with the connection's schema when there is one.
 */
package library.dm;

import library.Nat;
import library.TngConnection;

/**
 * Reads the schema's label from the table TN_SCHEMA(projekt,verzia).
 */
public final class SchemaAccessorSql {

  public static final String TABLE = "TN_SCHEMA";

  private SchemaAccessorSql() {
  }

  public static SchemaInfo readSchemaInfo(TngConnection connection) throws Exception {
    Object[] o = connection.queryObjects("SELECT projekt,verzia FROM " + connection.schemaTable(TABLE));
    // Only the first row is read. An empty table, or a NULL in either column, stops with an error
    // naming the host and schema.
    if (o == null || o[0] == null || o[1] == null)
      throw new Exception(Nat.x("Databáza %1/%2 neobsahuje označenie projektu a verzie", connection.getHost(), connection.getSchema()));
    return new SchemaInfo(o[0].toString().trim(), new Version(o[1].toString()));
  }
}
