/*
 * Bulk scanning on top of the code-entry panel. addKod handles each entered barcode: the first
 * time a code appears it looks up and checks its goods; a repeat only raises that row's scan
 * count. Four parallel lists hold code, barcode item, goods and count under one index, and
 * deleteRow removes that index from all four. calcMn gives both the shown and the final quantity.
 * saveKody turns each row into a voucher item in the voucher's price group, looks up its price
 * locally and adds it to the voucher.
 */
package panels;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.ArrayList;

import kasa.BarcodeItem;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherTovar;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngTextField;

/**
 * Bulk scan: barcodes are collected first (a repeated code adds to its count) and all goods are
 * added to the voucher on OK, one row per barcode.
 */
public class PanelHromadnySken extends PanelKody {
  /**
   * All four lists always have the same length, and index i is the same row in each, so any change
   * must touch all of them.
   */
  private ArrayList<String> kody = new ArrayList<String>();
  private ArrayList<BarcodeItem> items = new ArrayList<BarcodeItem>();
  private ArrayList<VoucherTovar> tovary = new ArrayList<VoucherTovar>();
  private ArrayList<BigDecimal> pocty = new ArrayList<BigDecimal>();

  public PanelHromadnySken() {
    super(new TngTextField(50), Nat.x("Hromadný sken"), Nat.x("Čiarový kód"), new Dimension(520, 300));
  }

  @Override
  protected void addKod(String barcode) {
    if (TngUtilities.isEmpty(barcode))
      return;
    // The field is cleared before the lookup, so the next scan starts empty even when this one is
    // rejected.
    jKod.setText(null);
    try {
      // A repeated code adds one to its count with no new lookup or sale check.
      for (int i = 0; i < items.size(); i++) {
        if (barcode.equals(kody.get(i))) {
          pocty.set(i, pocty.get(i).add(BigDecimal.ONE));
          refreshList(i);
          return;
        }
      }
      BarcodeItem b = KasaUtilities.findBarcode(barcode, voucher);
      // An unknown barcode, or goods that fail the sale check, get no row.
      if (b == null)
        return;
      VoucherTovar t = new VoucherTovar();
      if (!t.loadAndCheckForPredaj(b.getTovar()))
        return;
      kody.add(barcode);
      items.add(b);
      tovary.add(t);
      pocty.add(BigDecimal.ONE);
      refreshList(items.size() - 1);
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  @Override
  protected void deleteRow(int i) {
    kody.remove(i);
    items.remove(i);
    tovary.remove(i);
    pocty.remove(i);
    // After deleting the last row the new last row is selected; when the list becomes empty the
    // index is -1 and nothing is selected.
    refreshList(Math.min(i, items.size() - 1));
  }

  private void refreshList(int select) {
    listModel.clear();
    for (int i = 0; i < items.size(); i++)
      listModel.addElement(TngUtilities.numberToString(calcMn(i)) + " " + tovary.get(i).mj + "   " + tovary.get(i).kod + "  " + tovary.get(i).nazov);
    if (select >= 0)
      jList.setSelectedIndex(select);
  }

  /**
   * Scans times the amount in the barcode, or times the package size for a package barcode.
   */
  private BigDecimal calcMn(int i) {
    BarcodeItem b = items.get(i);
    BigDecimal mn = pocty.get(i);
    // A code scanned 3 times whose barcode carries 0.5 gives 1.5; a package barcode with package
    // size 6 gives 18; otherwise 3. A barcode amount takes precedence over the package size.
    if (b.hasAmount())
      return mn.multiply(b.getAmount());
    if (b.isBalenie() && tovary.get(i).balenie > 0)
      return mn.multiply(new BigDecimal(tovary.get(i).balenie));
    return mn;
  }

  @Override
  protected boolean saveKody() throws Exception {
    // An empty scan list is refused and focus returns to the code field.
    if (items.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Nebol naskenovaný žiadny tovar"), jKod);
    for (int i = 0; i < items.size(); i++) {
      VoucherItem vi = new VoucherItem(tovary.get(i), calcMn(i), voucher.censkup);
      vi.zaruka = items.get(i).getZaruka();
      vi.vyrcislo = items.get(i).getVyrcislo();
      // A missing price only warns; the row is still added so the price can be entered by hand.
      if (!voucher.findAndSetCena(KasaShare.connectionLocal, vi))
        TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2. Cenu môžete zadať manuálne.", vi.toString(), vi.censkup));
      voucher.add(vi);
    }
    return true;
  }

  public static boolean runModal(Voucher voucher) {
    PanelHromadnySken p = new PanelHromadnySken();
    p.voucher = voucher;
    // Returns whether the dialog was confirmed; the voucher itself is changed only inside
    // saveKody.
    return TngDlg.runModal(p, 19);
  }
}
