package kasa;

import java.math.BigDecimal;

import kasa.akcie.AkciaNDef;
import kasa.akcie.AkcieNCache;

/**
 * A document-level row that is not goods: a promotion discount or an issued coupon. Synthetic
 * codes are written in braces; "{SET}" is a set master, not an extra.
 */
public class VoucherExtraZlava
{
  public static final String KOD_SADA = "{SET}";
  public static final String KOD_KUPON_USED = "{CP_USED}";
  public static final String KOD_KUPON_OUT = "{CP_PRINT}";
  public static final String KOD_AKCIA = "{AKCIA}";

  public String extraKod;
  public String nazov;
  public String akcia;
  public String kuponOut;
  public AkciaNDef kuponOutAkcia;

  public BigDecimal mnozstvo;
  public BigDecimal zlava;
  public BigDecimal sadzbaDph;
  public BigDecimal sumaZaklad;
  public BigDecimal sumaZlava;
  public BigDecimal sumaZlavaBd;
  public BigDecimal cenaJedn;
  public BigDecimal cenaJednBd;

  public VoucherExtraZlava(String extraKod, String nazov, String akcia, String kuponOut, BigDecimal mnozstvo, BigDecimal zlava,
                           BigDecimal sadzbaDph, BigDecimal sumaZaklad, BigDecimal sumaZlava, BigDecimal sumaZlavaBd,
                           BigDecimal cenaJedn, BigDecimal cenaJednBd)
  {
    this.extraKod = extraKod;
    this.nazov = nazov;
    this.akcia = akcia;
    this.kuponOut = kuponOut;
    this.mnozstvo = mnozstvo;
    this.zlava = zlava;
    this.sadzbaDph = sadzbaDph;
    this.sumaZaklad = sumaZaklad;
    this.sumaZlava = sumaZlava;
    this.sumaZlavaBd = sumaZlavaBd;
    this.cenaJedn = cenaJedn;
    this.cenaJednBd = cenaJednBd;
    // a reloaded coupon row gets its promotion by the stored code, as printKupony needs it
    if (isKuponOut())
      try
      {
        for (AkciaNDef a : AkcieNCache.load(KasaShare.connectionLocal))
        {
          if (a.kodAkcie.equals(akcia))
            kuponOutAkcia = a;
        }
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
  }

  /**
   * Based on the code, so a reloaded coupon row counts too.
   */
  public boolean isKuponOut()
  {
    return KOD_KUPON_OUT.equals(extraKod);
  }

  public boolean isStorno()
  {
    return mnozstvo!=null && mnozstvo.signum()<0;
  }

  public static boolean isExtraKod(String kod)
  {
    return kod!=null && kod.length()>2 && kod.charAt(0)=='{' && kod.charAt(kod.length()-1)=='}' && !KOD_SADA.equals(kod);
  }

  /**
   * Used coupons are stored as rows too, but they are not reloaded as extras.
   */
  public static boolean isExtraZlava(String kod)
  {
    return isExtraKod(kod) && !KOD_KUPON_USED.equals(kod);
  }

  /**
   * Rows that are neither extras nor set masters.
   */
  public static String getExtraKodyAndSadyFilterNot(String col)
  {
    return "("+col+" not like '{%}')";
  }

  public static String getExtraZlavyFilter(String col)
  {
    return "("+col+" like '{%}' and "+col+" not in ('"+KOD_SADA+"','"+KOD_KUPON_USED+"'))";
  }
}
