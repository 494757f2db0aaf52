/*
 * Looks up the effective product price from tovceny for a price group, a date and an optional firm
 * and branch. createFilterCenaActual combines the price group, product, date validity and the
 * allowed price types built by addFilterTyp. findCena runs that filter for one product and keeps
 * the best-ranked row, while createJoin applies the same filter and ranking to a whole product
 * query. The store code and store type used by the filter are read from KasaShare.config.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import library.Filter;
import library.TngConnection;
import library.TngUtilities;

public class VoucherCena
{
  /**
   * Discount types. findCena turns any other value read from zl_typ into ZLAVA_TYP_ZAKAZ.
   */
  public static final char ZLAVA_TYP_ZAKAZ = 'A';
  public static final char ZLAVA_TYP_TOVAR = 'B';
  public static final char ZLAVA_TYP_KOMBINACIA = 'C';
  public static final char ZLAVA_TYP_DOKLAD = 'D';
  public static final char ZLAVA_TYP_DARCEK = 'X';

  /**
   * Price types, in ascending letter order; addFilterTyp depends on that order when it compares
   * them with typmax.
   */
  public static final char TYPCENY_ZAKLAD = 'A';
  public static final char TYPCENY_AKCIA = 'B';
  public static final char TYPCENY_SKUP = 'C';
  public static final char TYPCENY_LOKAL = 'D';
  public static final char TYPCENY_FIRMA = 'E';
  public static final char TYPCENY_FIRMAPOB = 'F';

  public Date datumOd;
  public Date datumDo;
  public String censkup;
  public String akcia;
  public String firma;
  public String pobocka;
  
  public BigDecimal sadzbaDph;
  public BigDecimal cenaSdph;
  public BigDecimal cenaBdph;
  public BigDecimal cenaBalSdph;
  public BigDecimal cenaBalBdph;
  public BigDecimal zlava;
  public char zlavaTyp;
  public char typCeny;
  
  /**
   * Package prices count only for product or combination discounts. In findCena, a zero package
   * price becomes null, so this returns false for it.
   */
  public boolean canUseCenaBalenie()
  {
    if (this.zlavaTyp != ZLAVA_TYP_TOVAR && this.zlavaTyp != ZLAVA_TYP_KOMBINACIA) return false;
    
    return this.cenaBalSdph != null && this.cenaBalBdph != null;
  }
  
  /**
   * A null datum means today, through trunc(sysdate); otherwise the date is inlined as text
   * between datum_od and datum_do.
   */
  private static String createFilterCenaActual(String tovar, String censkup, Date datum, String firma, String pobocka)
  {
    StringBuilder filter = new StringBuilder();
    
    addFilter(filter, Filter.equals("censkup", censkup));
    
    if (tovar != null)
      addFilter(filter, Filter.equals("kod", tovar));
    
    if (datum == null)
      addFilter(filter, "trunc(sysdate) between datum_od and datum_do");
    else
      addFilter(filter, "'"+TngUtilities.dateToStr(datum)+"' between datum_od and datum_do");
    
    
    addFilterTyp(filter, TYPCENY_FIRMAPOB, firma, pobocka);
    
    return filter.toString();
  }
  

  /**
   * Type 'A' is always allowed, and each higher type up to typmax is added only when its key is
   * present. Types C and D are skipped when the configured store code is "0". The callers pass
   * typmax 'F', so every type is eligible.
   */
  private final static void addFilterTyp(StringBuilder filter, char typmax, String firma, String pobocka)
  {
    firma = TngUtilities.emptyToNull(firma);
    pobocka = TngUtilities.emptyToNull(pobocka);
    
    String KasaKod = TngUtilities.emptyToNull(KasaShare.config.predajnaKod);
    String KasaTyp = TngUtilities.emptyToNull(KasaShare.config.predajnaTyp);
    boolean centrala = "0".equals(KasaKod);

    if (filter.length() > 0)  
      filter.append(" and ");
    
    filter.append('(');
    filter.append("typceny='A'");
    
    if (typmax >= 'B')
      filter.append(" or typceny='B'");
    
    if (typmax >= 'C' && !centrala && KasaTyp != null)
      filter.append(" or (typceny='C' and "+Filter.equals("adrtyp", KasaTyp)+")");

    if (typmax >= 'D' && !centrala && KasaKod != null)
      filter.append(" or (typceny='D' and "+Filter.equals("adresa", KasaKod)+")");

    if (typmax >= 'E' && firma != null)
      filter.append(" or (typceny='E' and "+Filter.equals("firma", firma)+")");

    if (typmax >= 'F' && firma != null && pobocka != null)
      filter.append(" or (typceny='F' and "+Filter.equals("firma", firma)+" and "+Filter.equals("pobocka", pobocka)+")");
       
    filter.append(')');
  }
  
  
  private final static void addFilter(StringBuilder filter, String append)
  {
    if (filter.length() > 0)
      filter.append(" and ");
    
    filter.append(append);
  }
  
  /**
   * Expects an outer query with alias T whose xx is the product key. For each kod it keeps the xx
   * of the first row in the same ranking as findCena, with MAX(xx) breaking ties, then joins that
   * price row as C.
   */
  public static String createJoin(String censkup, Date datum, String firma, String pobocka)
  {
    String filter = createFilterCenaActual(null, censkup, datum, firma, pobocka);

    String sql = "\nLEFT OUTER JOIN (SELECT kod,MAX(xx) KEEP (DENSE_RANK FIRST ORDER BY CASE WHEN typceny>='E' THEN typceny ELSE 'A' END desc, cm_bdph*(1-NVL(Zl_t,0)/100) ASC, datum_od DESC) cenaxx FROM tovceny WHERE "+filter+" GROUP BY kod) X ON T.xx=X.kod";
    
    sql += "\nLEFT OUTER JOIN TOVCENY C ON C.xx=X.cenaxx";
    
    return sql;
  }
  
  public static VoucherCena findCena(TngConnection connection, String tovar, String censkup, Date datum, String firma, String pobocka) throws Exception
  {
    if (tovar == null || censkup == null) return null;
    
    Statement st = null;
    
    try
    {
      String filter = createFilterCenaActual(tovar, censkup, datum, firma, pobocka);      
      // Ranking: types E and F come first, with F before E, and all other types count as equal.
      // Then the lowest net price after the percentage discount wins, then the latest datum_od.
      // Example: type A at 10 with zl_t 20 gives 8 and beats type B at 9; a type E row at 12 beats
      // both.
      st = connection.execStatement(st, "SELECT datum_od,datum_do,censkup,akcia,firma,pobocka,sadzba_dph,cm_sdph,cm_bdph,cmbal_sdph,cmbal_bdph,zl_t,zl_typ,typceny FROM tovceny WHERE "+filter+" ORDER BY CASE WHEN typceny>='"+TYPCENY_FIRMA+"' THEN typceny ELSE '"+TYPCENY_ZAKLAD+"' END desc, cm_bdph*(1-NVL(Zl_t,0)/100) ASC, datum_od DESC");
      ResultSet rs = st.getResultSet();
      
      if (!rs.next()) return null;
      
      VoucherCena cena = new VoucherCena();
      
      cena.datumOd = rs.getDate(1);
      cena.datumDo = rs.getDate(2);
      cena.censkup = rs.getString(3);
      cena.akcia = rs.getString(4);
      cena.firma = rs.getString(5);
      cena.pobocka = rs.getString(6);      
      
      // VAT rate and unit prices default to zero when null, while zero package prices and a zero
      // discount become null.
      cena.sadzbaDph = KasaUtilities.nullToZero(rs.getBigDecimal(7));
      cena.cenaSdph = KasaUtilities.nullToZero(rs.getBigDecimal(8));
      cena.cenaBdph = KasaUtilities.nullToZero(rs.getBigDecimal(9));
      cena.cenaBalSdph = KasaUtilities.zeroToNull(rs.getBigDecimal(10));
      cena.cenaBalBdph = KasaUtilities.zeroToNull(rs.getBigDecimal(11));
      cena.zlava = KasaUtilities.zeroToNull(rs.getBigDecimal(12));
      cena.zlavaTyp = TngUtilities.strFirstChar(rs.getString(13), ZLAVA_TYP_ZAKAZ);
      cena.typCeny = TngUtilities.strFirstChar(rs.getString(14), TYPCENY_ZAKLAD);
      
      if (cena.zlavaTyp != ZLAVA_TYP_ZAKAZ &&
          cena.zlavaTyp != ZLAVA_TYP_TOVAR &&
          cena.zlavaTyp != ZLAVA_TYP_KOMBINACIA &&
          cena.zlavaTyp != ZLAVA_TYP_DOKLAD &&
          cena.zlavaTyp != ZLAVA_TYP_DARCEK
      ) cena.zlavaTyp = ZLAVA_TYP_ZAKAZ;
              
      // The rate is passed to trimDecimals with the bounds 0 and 2, and the prices with 2 and 5.
      cena.sadzbaDph = TngUtilities.trimDecimals(cena.sadzbaDph, 0, 2);
      cena.cenaSdph = TngUtilities.trimDecimals(cena.cenaSdph, 2, 5);
      cena.cenaBdph = TngUtilities.trimDecimals(cena.cenaBdph, 2, 5);
      cena.cenaBalSdph = TngUtilities.trimDecimals(cena.cenaBalSdph, 2, 5);
      cena.cenaBalBdph = TngUtilities.trimDecimals(cena.cenaBalBdph, 2, 5);
      
      return cena;
    }
    finally
    {
      connection.close(st);
    }  
  }
}
