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
 * Quantity of one voucher row.
 */
public class PanelMnozstvo extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jTovar = new TngLabel();
  private TngLabel jLabelMn = new TngLabel();
  private TngLabel jMj = new TngLabel();
  private TngTextFieldBigDecimal jMnozstvo = new TngTextFieldBigDecimal();
  private VoucherItem vi;
  private BigDecimal mnozstvo;

  public PanelMnozstvo() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Množstvo"));
    jLabelMn.setText(Nat.x("Množstvo"));
    jTovar.changeFontRelative(Font.BOLD, 1.0f);
    jMnozstvo.setFieldSize('\u00B1', 9, 3);
    jMnozstvo.setColumns(12);
    add(jTovar, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelMn, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jMnozstvo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(jMj, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    setOptimalSize();
  }

  private void setData(VoucherItem vi) {
    this.vi = vi;
    jTovar.setText(vi.toString());
    jMj.setText(vi.tovar.mj);
    jMnozstvo.setBigDecimal(vi.mnozstvo);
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
    if (mn.signum() == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte množstvo"), jMnozstvo);
    if (!vi.validateMn(mn))
      return false;
    mnozstvo = mn;
    return true;
  }

  /**
   * Returns the new quantity, or null when the dialog is cancelled.
   */
  public static BigDecimal runModal(VoucherItem vi) {
    PanelMnozstvo p = new PanelMnozstvo();
    p.setData(vi);
    if (!TngDlg.runModal(p, 19))
      return null;
    return p.mnozstvo;
  }
}
