package kasa;

import java.sql.PreparedStatement;

import library.TngConnection;
import library.TngUtilities;

/**
 * Messages for the operator in the local table pckasalog (exported to the central).
 * Level (typ): 0 information, 1 warning, 2 error; unread ones have precitane NULL.
 */
public final class Message
{
  public static final int LEVEL_WARNING = 1;
  public static final int LEVEL_ERROR = 2;

  private Message()
  {
  }

  /**
   * Writes the message and commits the local database's transaction. An error is only logged.
   * @param precitana false: the message lights the lamp of unread messages
   */
  public static void saveAndCommit(String kod, int level, String operacia, String detail, boolean precitana)
  {
    TngConnection c = KasaShare.connectionLocal;
    if (!c.isConnected())
    {
      TngUtilities.errorLog(kod + ": " + operacia + (detail == null ? "" : " - " + detail));
      return;
    }
    PreparedStatement st = null;
    try
    {
      st = c.prepareStatement("INSERT INTO pckasalog(xx,cas,kod,typ,operacia,detail,kasa,precitane) VALUES(?,SYSDATE,?,?,?,?,?,?)");
      st.setString(1, TngConnection.getNewXx());
      st.setString(2, kod);
      st.setInt(3, level);
      st.setString(4, cut(operacia, 200));
      st.setString(5, cut(detail, 4000));
      st.setString(6, KasaShare.config.kasaKod);
      st.setString(7, precitana ? "A" : null);
      c.executeUpdate(st);
      c.commit();
    }
    catch (Throwable e)
    {
      c.rollback();
      TngUtilities.exceptionLog(e);
    }
    finally
    {
      c.close(st);
    }
  }

  public static boolean hasUnreaded()
  {
    TngConnection c = KasaShare.connectionLocal;
    if (!c.isConnected()) return false;
    try
    {
      return c.queryInt("SELECT count(*) FROM pckasalog WHERE precitane IS NULL") > 0;
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
      return false;
    }
  }

  private static String cut(String s, int max)
  {
    return s == null || s.length() <= max ? s : s.substring(0, max);
  }
}
