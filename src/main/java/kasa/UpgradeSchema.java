/*
 * Brings the local schema up to the program's version. It looks for a SQL script named after the
 * target version and runs it statement by statement on the local connection. It then writes the
 * version into the schema table, commits and records the change as a message. Any throwable rolls
 * the connection back, shows the error and makes the method return false.
 */
package kasa;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;

import library.Nat;
import library.TngConnection;
import library.dm.SchemaAccessorSql;
import library.dm.Version;

import swing.TngSwing;

/**
 * Upgrade of the local schema to the program's version: runs the script sql/upgrade-&lt;version&gt;.sql
 * (if the version has one; statements end with ';' at a line end) and writes the new version to TN_SCHEMA.
 */
public final class UpgradeSchema
{
  private UpgradeSchema()
  {
  }

  public static boolean upgrade(Version schemaVersion, Version appVersion)
  {
    TngConnection c = KasaShare.connectionLocal;
    PreparedStatement st = null;
    try
    {
      // The resource name uses appVersion's toString. A null stream means the version has no
      // script, so only the version row is updated.
      InputStream in = UpgradeSchema.class.getResourceAsStream("/sql/upgrade-" + appVersion + ".sql");
      if (in != null)
      {
        String text;
        try
        {
          text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
          in.close();
        }
        StringBuilder sql = new StringBuilder();
        // Splitting on LF or CRLF lets scripts saved on any platform be read the same way.
        for (String line : text.split("\r?\n"))
        {
          // Only whole lines whose trimmed text starts with "--" are skipped. A comment after code
          // on the same line stays in the statement.
          if (line.trim().startsWith("--")) continue;
          sql.append(line).append('\n');
          if (line.trim().endsWith(";"))
          {
            // The buffered lines form one statement, and its trailing ';' is cut off. For example,
            // "ALTER TABLE x" and "ADD y NUMBER;" run as "ALTER TABLE x\nADD y NUMBER". Lines
            // after the last ';' stay in the buffer and are not run.
            String s = sql.toString().trim();
            c.exec(s.substring(0, s.length() - 1));
            sql.setLength(0);
          }
        }
      }
      // There is no WHERE clause, so every row of the schema table gets the new verzia.
      st = c.prepareStatement("UPDATE " + SchemaAccessorSql.TABLE + " SET verzia=?");
      st.setString(1, appVersion.toString());
      c.executeUpdate(st);
      c.commit();
      Message.saveAndCommit("VERZIA", 0, Nat.x("Konverzia databázy"), schemaVersion + " -> " + appVersion, true);
      return true;
    }
    catch (Throwable e)
    {
      c.rollback();
      TngSwing.exceptionShow(e);
      return false;
    }
    finally
    {
      // Runs on every path, including failures that happened before st was prepared.
      c.close(st);
    }
  }
}
