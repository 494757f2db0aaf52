/*
 * Lets the cashier pick one item among several goods matched by one barcode. The static helper
 * returns a single match directly; otherwise setData lists each match as goods code and name,
 * marking package barcodes, and preselects the first row. On a double click or OK, doSave maps the
 * selected index back to the item in the same list, and a cancel gives null.
 */
package panels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;

import kasa.BarcodeItem;
import kasa.Voucher;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngList;
import swing.component.TngScrollPane;

/**
 * Choice among the goods that share one barcode.
 */
public class PanelBarcodes extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngScrollPane jScroll = new TngScrollPane();
  private DefaultListModel<String> listModel = new DefaultListModel<String>();
  private TngList jList = new TngList();
  /**
   * Kept in the same order as listModel, so a list index picks the item directly.
   */
  private ArrayList<BarcodeItem> barcodes;
  private BarcodeItem selected;

  public PanelBarcodes() {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Výber tovaru podľa čiarového kódu"));
    jList.setModel(listModel);
    jList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A double click confirms the clicked row without pressing OK.
        if (e.getClickCount() == 2)
          dlgOkAction();
      }
    });
    jScroll.getViewport().add(jList, null);
    jScroll.setPreferredSize(new Dimension(520, 220));
    add(jScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  private void setData(ArrayList<BarcodeItem> barcodes) {
    this.barcodes = barcodes;
    for (BarcodeItem b : barcodes) {
      String h = TngUtilities.strExt(b.getTovar(), "  ", b.getNazov());
      if (b.isBalenie())
        h += "  (" + Nat.x("balenie") + ")";
      listModel.addElement(h);
    }
    // The first row is preselected so that OK works immediately.
    jList.setSelectedIndex(0);
  }

  @Override
  public void doAfterShow() {
    jList.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    int i = jList.getSelectedIndex();
    // With nothing selected, a message is shown and the dialog stays open.
    if (i < 0)
      return TngSwing.msgNovalid(Nat.x("Zvoľte tovar"), jList);
    selected = barcodes.get(i);
    return true;
  }

  /**
   * One match is taken as it is; several are offered. Null when cancelled.
   */
  public static BarcodeItem selectFromBarcodes(ArrayList<BarcodeItem> barcodes, Voucher voucher) {
    // With exactly one match no dialog is shown at all.
    if (barcodes.size() == 1)
      return barcodes.get(0);
    PanelBarcodes p = new PanelBarcodes();
    p.setData(barcodes);
    if (!TngDlg.runModal(p, 19))
      return null;
    return p.selected;
  }
}
