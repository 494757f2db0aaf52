package panels.terminal;

import devices.TerminalResult;

import java.math.BigDecimal;

import kasa.PayTerminalUtilities;
import kasa.VoucherPlatba;

import library.Nat;

import panels.TngDlg;

import swing.TngSwing;

/**
 * Meal card payment through the payment terminal. A refund to a meal card is not offered: the
 * terminal only pays and reverts its own payments.
 */
public class PanelPlatbaMealPay extends PanelPlatbaCardPay
{
  @Override
  protected boolean isCashback()
  {
    return false;
  }

  @Override
  protected boolean runTerminal(BigDecimal suma, BigDecimal cashback, TerminalResult res)
  {
    return PayTerminalUtilities.payFromMeal(suma, res);
  }

  public static boolean runModal(VoucherPlatba platba, boolean negative, BigDecimal sumaLimit)
  {
    if (negative)
      return TngSwing.msgWarning(Nat.x("Vrátenie sumy na stravnú kartu platobný terminál nepodporuje"));
    PanelPlatbaMealPay p = new PanelPlatbaMealPay();
    p.setData(platba, false, sumaLimit, null);
    return TngDlg.runModal(p, 19);
  }
}
