/*
 * Loads the N+1 promotion headers and their goods lists from the database on the first call and
 * keeps them in one static list shared by every caller until unload() clears it. The headers are
 * read first so the goods rows can be attached to them through a map keyed by promotion code.
 */
package kasa.akcie;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import library.TngConnection;

/**
 * The N+1 promotions read once from tovakcieh/tovakcier; unload after the tables change.
 */
public class AkcieNCache
{
  /**
   * Discount percent used when a promotion has bonus pieces but gives no discount of its own.
   */
  private static final BigDecimal ZADARMO = new BigDecimal("100");

  private static List<AkciaNDef> akcie;

  public static synchronized List<AkciaNDef> load(TngConnection connection)
    throws
      Exception
  {
    // A filled cache is returned as it is, so later table changes are seen only after unload().
    if (akcie!=null)
    {
      return akcie;
    }
    ArrayList<AkciaNDef> list = new ArrayList<AkciaNDef>();
    HashMap<String, AkciaNDef> map = new HashMap<String, AkciaNDef>();
    Statement st = null;
    try
    {
      st = connection.execStatement(st, "SELECT xx,nazov,datum_od,datum_do,mn,mnzdarma,zlava,kupon_maska,bonus_kupon,bonus_text FROM tovakcieh ORDER BY xx");
      ResultSet rs = st.getResultSet();
      while (rs.next())
      {
        AkciaNDef a = new AkciaNDef();
        int i = 1;
        a.kodAkcie = rs.getString(i++);
        a.nazov = rs.getString(i++);
        a.datumOd = rs.getTimestamp(i++);
        a.datumDo = rs.getTimestamp(i++);
        // A missing or non-positive condition quantity counts as 1, so the solver never divides by
        // zero with it.
        a.mnN = nvl(rs.getBigDecimal(i++), BigDecimal.ONE);
        a.mnM = rs.getBigDecimal(i++);
        a.zlava = rs.getBigDecimal(i++);
        // without a given discount the bonus pieces are free
        if (a.mnM==null || a.mnM.signum()<=0)
        {
          a.mnM = BigDecimal.ZERO;
          a.zlava = null;
        }
        else if (a.zlava==null)
        {
          a.zlava = ZADARMO;
        }
        a.kuponMaska = rs.getString(i++);
        a.bonusKuponKod = rs.getInt(i++);
        a.bonusKuponText = rs.getString(i++);
        // A missing start date becomes the epoch, so the start bound is always filled.
        if (a.datumOd==null)
        {
          a.datumOd = new Date(0L);
        }
        if (a.nazov==null)
        {
          a.nazov = a.kodAkcie;
        }
        list.add(a);
        map.put(a.kodAkcie, a);
      }
      st = connection.execStatement(st, "SELECT xh,kod,zdarma FROM tovakcier");
      rs = st.getResultSet();
      while (rs.next())
      {
        // Goods rows whose promotion code is not among the headers are skipped.
        AkciaNDef a = map.get(rs.getString(1));
        if (a==null)
        {
          continue;
        }
        // Zdarma "A" puts the code among the bonus goods; any other value, null included, puts it
        // among the condition goods.
        if ("A".equals(rs.getString(3)))
        {
          a.tovaryB.add(rs.getString(2));
        }
        else
        {
          a.tovaryN.add(rs.getString(2));
        }
      }
    }
    finally
    {
      connection.close(st);
    }
    // The cache is set only after both queries succeed, so a failed read leaves it null and the
    // next call reads again.
    akcie = list;
    return akcie;
  }

  public static synchronized void unload()
  {
    akcie = null;
  }

  private static BigDecimal nvl(BigDecimal v, BigDecimal def)
  {
    return v==null || v.signum()<=0 ? def : v;
  }
}
