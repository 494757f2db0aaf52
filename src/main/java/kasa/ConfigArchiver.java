/*
 * Copies every key and value of the local settings table, in key order, into a new file named by
 * the current date and time. Nothing is done when the local connection is down, and any failure is
 * only logged.
 */
package kasa;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import library.TngConnection;
import library.TngParams;
import library.TngUtilities;

/**
 * Backup of the settings (TN_CFG of the local database) to the file archiv/config_&lt;date_time&gt;.txt,
 * lines key=value.
 */
public final class ConfigArchiver
{
  public static final String DIR = "archiv";

  private ConfigArchiver()
  {
  }

  public static void archive()
  {
    TngConnection c = KasaShare.connectionLocal;
    if (!c.isConnected()) return;
    Statement st = null;
    File dir = new File(DIR);
    // The result of mkdirs is not checked. If the directory is missing, the PrintWriter throws,
    // and the catch block logs the error.
    dir.mkdirs();
    File f = new File(dir, "config_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt");
    try (PrintWriter w = new PrintWriter(f, StandardCharsets.UTF_8))
    {
      st = c.execStatement("SELECT kluc,hodnota FROM " + TngParams.TABLE + " ORDER BY kluc");
      ResultSet rs = st.getResultSet();
      // A null value is written as an empty text after '='.
      while (rs.next())
        w.println(rs.getString(1) + "=" + (rs.getString(2) == null ? "" : rs.getString(2)));
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }
    finally
    {
      c.close(st);
    }
  }
}
