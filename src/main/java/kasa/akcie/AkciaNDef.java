package kasa.akcie;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;

import library.TngUtilities;

/**
 * One N+1 promotion (tovakcieh with its goods in tovakcier): for every mnN (mn) pieces of the
 * goods the customer gets mnM (mnzdarma) pieces of the bonus goods (zdarma='A'; without them the
 * same goods) at the discount zlava % (free when not given), and/or a bonus coupon of kind
 * bonusKuponKod. With kuponMaska set the promotion needs an input coupon matching the mask, one
 * coupon per application.
 */
public class AkciaNDef
{
  public String kodAkcie;
  public String nazov;
  public Date datumOd;
  public Date datumDo;

  public BigDecimal mnN;
  public BigDecimal mnM;
  public BigDecimal zlava;

  public String kuponMaska;
  public int bonusKuponKod;
  public String bonusKuponText;

  final HashSet<String> tovaryN = new HashSet<String>();
  final HashSet<String> tovaryB = new HashSet<String>();

  public boolean isActive(Date datum)
  {
    if (datumOd!=null && TngUtilities.dateCompare(datum, datumOd)<0)
    {
      return false;
    }
    if (datumDo!=null && TngUtilities.dateCompare(datum, datumDo)>0)
    {
      return false;
    }
    return true;
  }

  public boolean isTovarN(String kod)
  {
    return tovaryN.contains(kod);
  }

  public boolean hasTovaryBonus()
  {
    return !tovaryB.isEmpty();
  }

  public boolean isTovarBonus(String kod)
  {
    return hasTovaryBonus() ? tovaryB.contains(kod) : tovaryN.contains(kod);
  }

  /**
   * The bonus goods listed first, for the cashier's offer to add them.
   */
  public String getFirstTovarBonus()
  {
    String first = null;
    for (String kod : tovaryB)
    {
      if (first==null || kod.compareTo(first)<0)
      {
        first = kod;
      }
    }
    return first;
  }

  public boolean hasZlava()
  {
    return zlava!=null && zlava.signum()>0;
  }

  public boolean hasBonusKupon()
  {
    return bonusKuponKod>0;
  }
}
