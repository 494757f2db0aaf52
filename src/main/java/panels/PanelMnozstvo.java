/*
 * Dialog for the quantity of one voucher row. Without balenie, the field takes the quantity
 * itself. With balenie, it takes a number of packages, and doSave multiplies that number by
 * balenie. The result must pass the row's validateMn; it is then kept in mnozstvo, which runModal
 * returns (null on cancel). balenie is fixed in the constructor because jbInit chooses the texts
 * and the field format from it.
 */
package panels;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.VoucherItem;

import library.Nat;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextFieldBigDecimal;

/**
 * Quantity of one voucher row; with balenie (PanelBalenie) given in whole packages, the result
 * is packages times balenie.
 */
public class PanelMnozstvo extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jTovar = new TngLabel();
  private TngLabel jLabelMn = new TngLabel();
  private TngLabel jMj = new TngLabel();
  private TngTextFieldBigDecimal jMnozstvo = new TngTextFieldBigDecimal();
  private VoucherItem vi;
  private BigDecimal mnozstvo;
  private BigDecimal balenie;

  private PanelMnozstvo(BigDecimal balenie) {
    this.balenie = balenie;
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    String text = balenie == null ? Nat.x("Množstvo") : Nat.x("Počet balení");
    setTitle(text);
    jLabelMn.setText(text);
    jTovar.changeFontRelative(Font.BOLD, 1.0f);
    jMnozstvo.setFieldSize('\u00B1', balenie == null ? 9 : 6, balenie == null ? 3 : 0);
    jMnozstvo.setColumns(balenie == null ? 12 : 8);
    add(jTovar, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelMn, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jMnozstvo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(jMj, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    setOptimalSize();
  }

  private void setData(VoucherItem vi) {
    this.vi = vi;
    jTovar.setText(vi.toString());
    if (balenie == null) {
      jMj.setText(vi.tovar.mj);
      jMnozstvo.setBigDecimal(vi.mnozstvo);
    }
    else {
      // The unit label shows the package contents, for example "x 6 ks".
      jMj.setText(Nat.x("x %1 %2", vi.tovar.balenie, vi.tovar.mj));
      // The package count is prefilled only when the row holds whole packages, for example 12 / 6
      // = 2. Otherwise the field is left as it is.
      if (vi.isCeleBalenie())
        jMnozstvo.setBigDecimal(vi.mnozstvo.divide(balenie));
    }
    setOptimalSize();
  }

  @Override
  public void doAfterShow() {
    jMnozstvo.requestFocusInWindow();
    jMnozstvo.selectAll();
  }

  @Override
  public boolean doSave() throws Exception {
    BigDecimal mn = jMnozstvo.getBigDecimal();
    // Zero is refused with a message on the field. The sign is not checked here; validateMn
    // decides.
    if (mn.signum() == 0)
      return TngSwing.msgNovalid(balenie == null ? Nat.x("Zadajte množstvo") : Nat.x("Zadajte počet balení"), jMnozstvo);
    if (balenie != null)
      mn = mn.multiply(balenie);
    // A refused value returns false without a message here, so validateMn itself is the source of
    // any message.
    if (!vi.validateMn(mn))
      return false;
    mnozstvo = mn;
    return true;
  }

  /**
   * Returns the new quantity, or null when the dialog is cancelled.
   */
  public static BigDecimal runModal(VoucherItem vi) {
    return runModal(vi, null);
  }

  /**
   * Package-private overload that takes a package size; the public overload passes null for a
   * plain quantity.
   */
  static BigDecimal runModal(VoucherItem vi, BigDecimal balenie) {
    PanelMnozstvo p = new PanelMnozstvo(balenie);
    p.setData(vi);
    if (!TngDlg.runModal(p, 19))
      return null;
    return p.mnozstvo;
  }
}
