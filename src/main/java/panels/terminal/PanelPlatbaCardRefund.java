package panels.terminal;

import devices.TerminalResult;

import java.math.BigDecimal;

import kasa.PayTerminalUtilities;
import kasa.VoucherPlatba;

import panels.TngDlg;

/**
 * Refund of a sale's negative total to the bank card through the payment terminal; the amount is
 * entered negative.
 */
public class PanelPlatbaCardRefund extends PanelPlatbaCardPay
{
  @Override
  protected boolean isCashback()
  {
    return false;
  }

  @Override
  protected boolean runTerminal(BigDecimal suma, BigDecimal cashback, TerminalResult res)
  {
    return PayTerminalUtilities.refundToCard(suma, vs, res);
  }

  public static boolean runModal(VoucherPlatba platba, BigDecimal sumaLimit, String vs)
  {
    PanelPlatbaCardRefund p = new PanelPlatbaCardRefund();
    p.setData(platba, true, sumaLimit, vs);
    return TngDlg.runModal(p, 19);
  }
}
