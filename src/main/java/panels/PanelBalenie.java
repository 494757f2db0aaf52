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
 * Quantity of one voucher row given in whole packages; the result is packages times balenie.
 */
public class PanelBalenie extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jTovar = new TngLabel();
  private TngLabel jLabelPocet = new TngLabel();
  private TngLabel jBalenie = new TngLabel();
  private TngTextFieldBigDecimal jPocet = new TngTextFieldBigDecimal();
  private VoucherItem vi;
  private BigDecimal mnozstvo;

  public PanelBalenie() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Počet balení"));
    jLabelPocet.setText(Nat.x("Počet balení"));
    jTovar.changeFontRelative(Font.BOLD, 1.0f);
    jPocet.setFieldSize('\u00B1', 6, 0);
    jPocet.setColumns(8);
    add(jTovar, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelPocet, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPocet, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(jBalenie, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    setOptimalSize();
  }

  private void setData(VoucherItem vi) {
    this.vi = vi;
    jTovar.setText(vi.toString());
    jBalenie.setText(Nat.x("x %1 %2", vi.tovar.balenie, vi.tovar.mj));
    if (vi.isCeleBalenie())
      jPocet.setBigDecimal(vi.mnozstvo.divide(new BigDecimal(vi.tovar.balenie)));
    setOptimalSize();
  }

  @Override
  public void doAfterShow() {
    jPocet.requestFocusInWindow();
    jPocet.selectAll();
  }

  @Override
  public boolean doSave() throws Exception {
    BigDecimal pocet = jPocet.getBigDecimal();
    if (pocet.signum() == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte počet balení"), jPocet);
    BigDecimal mn = pocet.multiply(new BigDecimal(vi.tovar.balenie));
    if (!vi.validateMn(mn))
      return false;
    mnozstvo = mn;
    return true;
  }

  /**
   * Returns the new quantity, or null when cancelled or the goods have no package size.
   */
  public static BigDecimal runModal(VoucherItem vi) {
    if (vi.tovar.balenie <= 0) {
      TngSwing.msgWarning(Nat.x("Položka %1 nemá zadané balenie", vi.toString()));
      return null;
    }
    PanelBalenie p = new PanelBalenie();
    p.setData(vi);
    if (!TngDlg.runModal(p, 19))
      return null;
    return p.mnozstvo;
  }
}
