package panels;

import devices.Readers;
import devices.ReadersListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.DefaultListModel;

import kasa.BarcodeItem;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherTovar;

import library.Nat;
import library.TngUtilities;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngList;
import swing.component.TngScrollPane;
import swing.component.TngTextField;

/**
 * Bulk scan: barcodes are collected first (a repeated code adds to its count) and all goods are
 * added to the voucher on OK, one row per barcode.
 */
public class PanelHromadnySken extends TngPanel implements ReadersListener {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelBarcode = new TngLabel();
  private TngTextField jBarcode = new TngTextField(50);
  private TngButton jDelete = new TngButton();
  private TngScrollPane jScroll = new TngScrollPane();
  private DefaultListModel<String> listModel = new DefaultListModel<String>();
  private TngList jList = new TngList();
  private ArrayList<String> kody = new ArrayList<String>();
  private ArrayList<BarcodeItem> items = new ArrayList<BarcodeItem>();
  private ArrayList<VoucherTovar> tovary = new ArrayList<VoucherTovar>();
  private ArrayList<BigDecimal> pocty = new ArrayList<BigDecimal>();
  private Voucher voucher;

  public PanelHromadnySken() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Hromadný sken"));
    jLabelBarcode.setText(Nat.x("Čiarový kód"));
    jBarcode.setColumns(20);
    jBarcode.enterNotTransferFocus();
    jBarcode.actionNotLostFocus();
    jBarcode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addBarcode(jBarcode.getText().trim());
      }
    });
    jDelete.setText(Nat.x("Zmazať"));
    jDelete.setIcon(Icons.getIcon("delete.png"));
    jDelete.setHitKey(KeyEvent.VK_F8);
    jDelete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deleteSelected();
      }
    });
    jList.setModel(listModel);
    jScroll.getViewport().add(jList, null);
    jScroll.setPreferredSize(new Dimension(520, 300));
    add(jLabelBarcode, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jBarcode, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jScroll, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    add(jDelete, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
    setOptimalSize();
  }

  private void addBarcode(String barcode) {
    if (TngUtilities.isEmpty(barcode))
      return;
    jBarcode.setText(null);
    try {
      for (int i = 0; i < items.size(); i++) {
        if (barcode.equals(kody.get(i))) {
          pocty.set(i, pocty.get(i).add(BigDecimal.ONE));
          refreshList(i);
          return;
        }
      }
      BarcodeItem b = KasaUtilities.findBarcode(barcode, voucher);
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

  private void deleteSelected() {
    int i = jList.getSelectedIndex();
    if (i < 0)
      return;
    kody.remove(i);
    items.remove(i);
    tovary.remove(i);
    pocty.remove(i);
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
    if (b.hasAmount())
      return mn.multiply(b.getAmount());
    if (b.isBalenie() && tovary.get(i).balenie > 0)
      return mn.multiply(new BigDecimal(tovary.get(i).balenie));
    return mn;
  }

  @Override
  public void doAfterShow() {
    jBarcode.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    if (!jBarcode.isEmpty()) {
      addBarcode(jBarcode.getText().trim());
      return false;
    }
    if (items.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Nebol naskenovaný žiadny tovar"), jBarcode);
    for (int i = 0; i < items.size(); i++) {
      VoucherItem vi = new VoucherItem(tovary.get(i), calcMn(i), voucher.censkup);
      vi.zaruka = items.get(i).getZaruka();
      vi.vyrcislo = items.get(i).getVyrcislo();
      if (!voucher.findAndSetCena(KasaShare.connectionLocal, vi))
        TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2. Cenu môžete zadať manuálne.", vi.toString(), vi.censkup));
      voucher.add(vi);
    }
    return true;
  }

  public void codeReaded(Object device, String code, int type) {
    if (type == 0)
      addBarcode(code);
    else
      Readers.showMsgUnusedCode(code);
  }

  public static boolean runModal(Voucher voucher) {
    PanelHromadnySken p = new PanelHromadnySken();
    p.voucher = voucher;
    return TngDlg.runModal(p, 19);
  }
}
