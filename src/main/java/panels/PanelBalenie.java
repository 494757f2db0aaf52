package panels;

import java.math.BigDecimal;

import kasa.VoucherItem;

import library.Nat;

import swing.TngSwing;

/**
 * Quantity of one voucher row given in whole packages (PanelMnozstvo with balenie).
 */
public class PanelBalenie {

  /**
   * Returns the new quantity, or null when cancelled or the goods have no package size.
   */
  public static BigDecimal runModal(VoucherItem vi) {
    if (vi.tovar.balenie <= 0) {
      TngSwing.msgWarning(Nat.x("Položka %1 nemá zadané balenie", vi.toString()));
      return null;
    }
    return PanelMnozstvo.runModal(vi, new BigDecimal(vi.tovar.balenie));
  }
}
