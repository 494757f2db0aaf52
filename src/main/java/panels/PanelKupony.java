/*
 * Dialog panel for a voucher's coupon codes, built on PanelKody with an upper-case field. runModal
 * copies voucher.kuponyIn into the working list kupony. Each new code is checked for duplicates
 * and loaded from the local database before it is added, and the list model is rebuilt from kupony
 * after every change. voucher.kuponyIn is replaced only in saveKody, so cancelling leaves it
 * untouched.
 */
package panels;

import java.awt.Dimension;
import java.util.ArrayList;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherKupon;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngTextFieldUpperCase;

/**
 * The coupons brought by the customer (voucher.kuponyIn). A code is typed or scanned; only codes
 * that match a promotion's coupon mask are taken.
 */
public class PanelKupony extends PanelKody {
  /**
   * Kept in the same order as the list rows, so a list index is also an index into this list.
   */
  private ArrayList<VoucherKupon> kupony = new ArrayList<VoucherKupon>();

  public PanelKupony() {
    super(new TngTextFieldUpperCase(30), Nat.x("Kupóny"), Nat.x("Kupón"), new Dimension(420, 200));
  }

  private void setData(Voucher voucher) {
    this.voucher = voucher;
    kupony.addAll(voucher.kuponyIn);
    refreshList();
  }

  private void refreshList() {
    listModel.clear();
    for (VoucherKupon k : kupony)
      listModel.addElement(k.getInfo());
  }

  @Override
  protected void addKod(String code) {
    if (TngUtilities.isEmpty(code))
      return;
    for (VoucherKupon k : kupony) {
      // The duplicate check uses exact, case-sensitive equality.
      if (k.kupon.equals(code)) {
        TngSwing.msgWarning(Nat.x("Kupón %1 je už zadaný", code));
        return;
      }
    }
    try {
      VoucherKupon k = new VoucherKupon(code);
      // A code whose load returns false is refused with a warning and stays in the field, because
      // the field is cleared only after a successful add.
      if (!k.load(KasaShare.connectionLocal)) {
        TngSwing.msgWarning(Nat.x("Kupón %1 nepatrí k žiadnej akcii", code));
        return;
      }
      kupony.add(k);
      jKod.setText(null);
      refreshList();
      // Selects the newly added last row.
      jList.setSelectedIndex(kupony.size() - 1);
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  @Override
  protected void deleteRow(int i) {
    kupony.remove(i);
    refreshList();
  }

  @Override
  protected boolean saveKody() {
    voucher.kuponyIn.clear();
    voucher.kuponyIn.addAll(kupony);
    return true;
  }

  public static boolean runModal(Voucher voucher) {
    PanelKupony p = new PanelKupony();
    p.setData(voucher);
    return TngDlg.runModal(p, 19);
  }
}
