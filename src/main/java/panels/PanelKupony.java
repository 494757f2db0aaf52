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
import java.util.ArrayList;

import javax.swing.DefaultListModel;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherKupon;

import library.Nat;
import library.TngUtilities;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngList;
import swing.component.TngScrollPane;
import swing.component.TngTextFieldUpperCase;

/**
 * The coupons brought by the customer (voucher.kuponyIn). A code is typed or scanned; only codes
 * that match a promotion's coupon mask are taken.
 */
public class PanelKupony extends TngPanel implements ReadersListener {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelKupon = new TngLabel();
  private TngTextFieldUpperCase jKupon = new TngTextFieldUpperCase(30);
  private TngButton jDelete = new TngButton();
  private TngScrollPane jScroll = new TngScrollPane();
  private DefaultListModel<String> listModel = new DefaultListModel<String>();
  private TngList jList = new TngList();
  private ArrayList<VoucherKupon> kupony = new ArrayList<VoucherKupon>();
  private Voucher voucher;

  public PanelKupony() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Kupóny"));
    jLabelKupon.setText(Nat.x("Kupón"));
    jKupon.setColumns(20);
    jKupon.enterNotTransferFocus();
    jKupon.actionNotLostFocus();
    jKupon.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addKupon(jKupon.getText().trim());
      }
    });
    jDelete.setText(Nat.x("Zmazať"));
    jDelete.setIcon(Icons.getIcon("delete.png"));
    jDelete.setHitKey(KeyEvent.VK_F8);
    jDelete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deleteKupon();
      }
    });
    jList.setModel(listModel);
    jScroll.getViewport().add(jList, null);
    jScroll.setPreferredSize(new Dimension(420, 200));
    add(jLabelKupon, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
    add(jKupon, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    add(jScroll, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    add(jDelete, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
    setOptimalSize();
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

  private void addKupon(String code) {
    if (TngUtilities.isEmpty(code))
      return;
    for (VoucherKupon k : kupony) {
      if (k.kupon.equals(code)) {
        TngSwing.msgWarning(Nat.x("Kupón %1 je už zadaný", code));
        return;
      }
    }
    try {
      VoucherKupon k = new VoucherKupon(code);
      if (!k.load(KasaShare.connectionLocal)) {
        TngSwing.msgWarning(Nat.x("Kupón %1 nepatrí k žiadnej akcii", code));
        return;
      }
      kupony.add(k);
      jKupon.setText(null);
      refreshList();
      jList.setSelectedIndex(kupony.size() - 1);
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void deleteKupon() {
    int i = jList.getSelectedIndex();
    if (i < 0)
      return;
    kupony.remove(i);
    refreshList();
  }

  @Override
  public void doAfterShow() {
    jKupon.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    if (!jKupon.isEmpty()) {
      addKupon(jKupon.getText().trim());
      return false;
    }
    voucher.kuponyIn.clear();
    voucher.kuponyIn.addAll(kupony);
    return true;
  }

  public void codeReaded(Object device, String code, int type) {
    if (type == 0)
      addKupon(code);
    else
      Readers.showMsgUnusedCode(code);
  }

  public static boolean runModal(Voucher voucher) {
    PanelKupony p = new PanelKupony();
    p.setData(voucher);
    return TngDlg.runModal(p, 19);
  }
}
