package plugin;

import java.math.BigDecimal;
import java.util.Date;

import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;

/**
 * Amounts and subsidised meal counts of one voucher (for fo_trans), or of the account's
 * transactions of a day or month (filled by FoodLimits).
 */
public class FoodStatistic
{
  public BigDecimal amountFull = BigDecimal.ZERO;
  public BigDecimal amountSubvence = BigDecimal.ZERO;

  public int countSubvenceA;
  public int countSubvenceB;
  public int countSubvenceC;
  public int countSubvenceD;
  public int countSubvenceE;
  public int countSubvenceF;

  public Date lastDayTransaction;

  /**
   * Allowed rows with a meal category go to amountSubvence, the others to amountFull. The counts
   * are signed, so a storno gives negative counts.
   */
  public static FoodStatistic calcStatistic (Voucher voucher)
  {
    FoodStatistic s = new FoodStatistic();
    s.amountFull = KasaUtilities.SUMA_ZERO;
    s.amountSubvence = KasaUtilities.SUMA_ZERO;

    int rows = voucher.count();
    for (int i = 0; i < rows; i++)
    {
      VoucherItem vi = voucher.get (i);
      if (! vi.isAllowed() || vi.isSadaMaster())
        continue;

      if (vi.dotaciaPx != 0)
        s.amountSubvence = s.amountSubvence.add (vi.suma);
      else
        s.amountFull = s.amountFull.add (vi.suma);
    }

    s.countSubvenceA = Food.calcCountDotovanePx (voucher, 'A', rows);
    s.countSubvenceB = Food.calcCountDotovanePx (voucher, 'B', rows);
    s.countSubvenceC = Food.calcCountDotovanePx (voucher, 'C', rows);
    s.countSubvenceD = Food.calcCountDotovanePx (voucher, 'D', rows);
    s.countSubvenceE = Food.calcCountDotovanePx (voucher, 'E', rows);
    s.countSubvenceF = Food.calcCountDotovanePx (voucher, 'F', rows);
    return s;
  }
}
