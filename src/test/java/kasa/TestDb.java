package kasa;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import library.TngConnection;
import library.TngLogFile;
import library.TngUtilities;

import panels.config.PanelConfigDbLocal;

import swing.TngProgressable;

/**
 * A fresh Oracle stand-in database (schemas KASA and CENTRALA with the central content) for a
 * test: its connection settings are written to a temporary file that PanelConfigDbLocal.apply
 * reads, and KasaShare.connectionLocal is opened on it. Central tables are copied to the local
 * schema by the program's own import (Synchronizer.importTableFull).
 */
public final class TestDb
{
  private static int counter;

  private TestDb()
  {
  }

  public static void open() throws Exception
  {
    String url = "jdbc:oraclestub:mem:test" + (++counter) + "_" + System.nanoTime();
    Properties p = new Properties();
    p.setProperty("KodPokladnice", "01");
    p.setProperty("LokalnaUrl", url);
    p.setProperty("LokalnaUzivatel", "KASA");
    p.setProperty("LokalnaHeslo", TngUtilities.encryptPassword("kasa"));
    p.setProperty("RezimCentraly", "1");
    p.setProperty("CentralaUrl", url);
    p.setProperty("CentralaUzivatel", "CENTRALA");
    p.setProperty("CentralaHeslo", TngUtilities.encryptPassword("centrala"));
    p.setProperty("CentralaLink", "CENTRALA");
    File f = File.createTempFile("databaza", ".properties");
    f.deleteOnExit();
    try (OutputStream out = new FileOutputStream(f))
    {
      p.store(out, null);
    }
    System.setProperty("kasa.databaza", f.getPath());
    KasaShare.connectionLocal.close();
    PanelConfigDbLocal.apply();
    if (!KasaShare.connectionLocal.isConnected()) throw new IllegalStateException("local DB not connected");
  }

  /**
   * Runs the statement with the values of its ? marks; for a query the first column of the first
   * row (null without a row), else null.
   */
  public static Object sql(TngConnection c, String sql, Object... params) throws Exception
  {
    PreparedStatement st = c.prepareStatement(sql);
    try
    {
      for (int i = 0; i < params.length; i++)
        st.setObject(i + 1, params[i]);
      if (!sql.trim().toUpperCase().startsWith("SELECT"))
      {
        c.executeUpdate(st);
        return null;
      }
      ResultSet rs = c.executeQuery(st);
      return rs.next() ? rs.getObject(1) : null;
    }
    finally
    {
      c.close(st);
    }
  }

  /** Copies the given central tables into the local schema. */
  public static void importTables(String... tables) throws Exception
  {
    TngConnection server = KasaShare.lockConnectionCentral(false);
    try
    {
      for (String t : tables)
        Synchronizer.importTableFull(KasaShare.connectionLocal, server, t, null, t, PROGRESS, new TngLogFile());
    }
    finally
    {
      KasaShare.unlockConnectionCentral(server);
    }
  }

  public static final TngProgressable PROGRESS = new TngProgressable()
  {
    public void start(String text)
    {
    }

    public void setMax(int max)
    {
    }

    public void setProgress(int position)
    {
    }

    public void end()
    {
    }
  };

  /** The first component under c of the type that passes the test, or null. */
  public static <T> T find(Component c, Class<T> type, Predicate<T> test)
  {
    if (type.isInstance(c) && test.test(type.cast(c)))
      return type.cast(c);
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
      {
        T t = find(child, type, test);
        if (t != null)
          return t;
      }
    return null;
  }

  public interface Edt
  {
    void run() throws Exception;
  }

  /** Runs r on the event thread and rethrows what it throws. */
  public static void edt(Edt r) throws Exception
  {
    Exception[] ex = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try
      {
        r.run();
      }
      catch (Exception e)
      {
        ex[0] = e;
      }
    });
    if (ex[0] != null)
      throw ex[0];
  }
}
