/*
 * Edits the list of subtotal criteria printed on a voucher. setData loads a VoucherSubtotal from
 * params and keeps the database connection that the item dialog needs, and the buttons add, edit,
 * delete and reorder entries of vs.items in place. Each change is followed by refreshItems, which
 * rebuilds the list model from vs.items and selects the affected row. doSave only writes vs back
 * to params, since every edit already lives in vs; apply reloads the shared
 * KasaShare.voucherSubtotal from params. setData must be called first, because vs and connection
 * are null until then.
 */
package panels.config;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingConstants;

import kasa.KasaShare;
import kasa.VoucherSubtotal;
import kasa.VoucherSubtotalItem;

import library.Nat;
import library.TngConnection;
import library.TngParams;

import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngList;
import swing.component.TngListRendererCell;
import swing.component.TngScrollPane;

public class PanelConfigVoucherSubtotal extends TngPanel {

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelMedzisucet = new TngLabel();
  private ToolsButtonDefault bInsert = new ToolsButtonDefault();
  private ToolsButtonDefault bInsertStravny = new ToolsButtonDefault();
  private ToolsButtonDefault bEdit = new ToolsButtonDefault();
  private ToolsButtonDefault bDelete = new ToolsButtonDefault();
  private ToolsButtonDefault bUp = new ToolsButtonDefault();
  private ToolsButtonDefault bDown = new ToolsButtonDefault();
  private TngList jItems = new TngList();
  /**
   * Mirror of vs.items rebuilt by refreshItems, so an index in the list equals the index in
   * vs.items.
   */
  private DefaultListModel itemsModel = new DefaultListModel();
  private TngScrollPane jScrollPaneItems = new TngScrollPane();

  private TngParams params;
  /**
   * Passed to every PanelConfigVoucherSubtotalItem dialog; set only by setData.
   */
  private TngConnection connection;
  private VoucherSubtotal vs;

  public PanelConfigVoucherSubtotal() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }
  private void jbInit() throws Exception {

    this.setLayout(gridBagLayout1);
    jLabelMedzisucet.setText(Nat.x("Krit\u00e9ria medzis\u00fa\u010dtu"));
    jLabelMedzisucet.setHorizontalAlignment(SwingConstants.LEFT);
    bInsert.setText(Nat.x("Prida\u0165"));
    bInsert.setHitKey(KeyEvent.VK_INSERT);
    bInsert.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        bInsert_actionPerformed();
      }
    });
    bInsertStravny.setText(Nat.x("Prida\u0165 stravn\u00e9 l\u00edstky"));
    bInsertStravny.setHitKey(KeyEvent.VK_ADD, 0);
    bInsertStravny.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        bInsertStravny_actionPerformed();
      }
    });
    bEdit.setText(Nat.x("Upravi\u0165"));
    bEdit.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        bEdit_actionPerformed();
      }
    });
    bEdit.setHitKey(KeyEvent.VK_ENTER, 2);
    bDelete.setText(Nat.x("Zmaza\u0165"));
    bDelete.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        bDelete_actionPerformed();
      }
    });
    bDelete.setHitKey(KeyEvent.VK_DELETE);
    bUp.setText(Nat.x("Posun\u00fa\u0165 hore"));
    bUp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        bUp_actionPerformed();
      }
    });
    bUp.setHitKey(KeyEvent.VK_UP, 2);
    bDown.setText(Nat.x("Posun\u00fa\u0165 dole"));
    bDown.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        bDown_actionPerformed();
      }
    });
    bDown.setHitKey(KeyEvent.VK_DOWN, 2);
    jItems.setCellRenderer(new TngListRenderer());
    jItems.setModel(itemsModel);
    jItems.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        jItems_keyPressed(e);
      }
    });
    jScrollPaneItems.getViewport().add(jItems, null);
    this.add(jLabelMedzisucet, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    // The list spans rows 1 to 6 beside six stacked buttons in column 1; the two insert buttons
    // anchor south-east and the rest north-east, with wider 6-pixel gaps below edit and delete.
    this.add(jScrollPaneItems, new GridBagConstraints(0, 1, 1, 6, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
    this.add(bInsert, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 13));
    this.add(bInsertStravny, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 13));
    this.add(bEdit, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 13));
    this.add(bDelete, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 13));
    this.add(bUp, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 13));
    this.add(bDown, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 13));
    // Six rows of 22 pixels give the list a preferred viewport height of 132 pixels.
    jItems.setVisibleRowCount(6);
    jItems.setFixedCellHeight(22);
  }
  /**
   * Ctrl+Up/Down reorders the selected entry; consuming the event keeps the list's own arrow key
   * binding from moving the selection as well.
   */
  private void jItems_keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_UP && e.isControlDown()) {
      e.consume();
      bUp_actionPerformed();
    }
    if (e.getKeyCode() == KeyEvent.VK_DOWN && e.isControlDown()) {
      e.consume();
      bDown_actionPerformed();
    }
  }
  /**
   * The new item is appended only if the dialog is confirmed, then selected; with three existing
   * items it lands at, and selects, index 3.
   */
  private void bInsert_actionPerformed() {
    VoucherSubtotalItem item = new VoucherSubtotalItem();
    if (!PanelConfigVoucherSubtotalItem.runModal(item, connection)) return;
    vs.items.add(item);
    refreshItems(vs.items.size() - 1);
  }
  private void bInsertStravny_actionPerformed() {
    // only one meal voucher subtotal is allowed; select the existing one instead
    int i = vs.findStravny();
    // A non-negative index from findStravny means such an entry exists; it is then selected,
    // scrolled into view and reported, and nothing is added.
    if (i >= 0) {
      jItems.setSelectedIndex(i);
      jItems.ensureIndexIsVisible(i);
      TngSwing.msgInfo(Nat.x("Medzis\u00fa\u010det pre stravn\u00e9 l\u00edstky u\u017e existuje"));
      return;
    }
    // The item is preset with setStravny before the dialog opens and, as with a plain insert, is
    // appended only on confirmation.
    VoucherSubtotalItem item = new VoucherSubtotalItem();
    item.setStravny();
    if (!PanelConfigVoucherSubtotalItem.runModal(item, connection)) return;
    vs.items.add(item);
    refreshItems(vs.items.size() - 1);
  }
  /**
   * The dialog edits the selected VoucherSubtotalItem object itself, so after confirmation only
   * the list needs rebuilding.
   */
  private void bEdit_actionPerformed() {
    int selIndex = jItems.getSelectedIndex();
    if (selIndex < 0 || selIndex > vs.items.size()) return;
    if (!PanelConfigVoucherSubtotalItem.runModal(vs.items.get(selIndex), connection)) return;
    refreshItems(selIndex);
  }
  /**
   * After removal the selection keeps its index or clamps to the new last row: deleting index 2 of
   * 3 selects 1, and deleting the only item passes -1.
   */
  private void bDelete_actionPerformed() {
    int selIndex = jItems.getSelectedIndex();
    if (selIndex < 0 || selIndex >= vs.items.size()) return;
    if (TngSwing.msgAsk(Nat.x("Naozaj si \u017eel\u00e1te zmaza\u0165 zvolen\u00e9 krit\u00e9rium"
        + " medzis\u00fa\u010dtu?")) == false) return;
    vs.items.remove(selIndex);
    refreshItems(selIndex >= vs.items.size() ? vs.items.size() - 1 : selIndex);
  }
  /**
   * vs.shift decides whether the move is possible; on success the selection follows the item one
   * row up, e.g. 4 to 3.
   */
  private void bUp_actionPerformed() {
    int selIndex = jItems.getSelectedIndex();
    if (vs.shift(selIndex, true)) {
      refreshItems(selIndex - 1);
    }
  }
  /**
   * Same as moving up but toward the end of the list, e.g. 4 to 5.
   */
  private void bDown_actionPerformed() {
    int selIndex = jItems.getSelectedIndex();
    if (vs.shift(selIndex, false)) {
      refreshItems(selIndex + 1);
    }
  }

  /**
   * Rebuilds the whole model from vs.items after any change, then selects and scrolls to index.
   */
  private void refreshItems(int index) {
    itemsModel.clear();
    for (int i = 0; i < vs.items.size(); i++) {
      itemsModel.addElement(vs.items.get(i));
    }
    jItems.setSelectedIndex(index);
    jItems.ensureIndexIsVisible(index);
  }
  /**
   * Shows each criterion as its info name followed by its condition in braces.
   */
  private static class TngListRenderer extends TngListRendererCell {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      VoucherSubtotalItem item = (VoucherSubtotalItem) value;
      setText(item.getInfoName() + "  {" + item.getCondition() + "}");
      return this;
    }
  }

  /**
   * Loads a fresh VoucherSubtotal, discarding unsaved edits from an earlier setData, and selects
   * the first row.
   */
  public void setData(TngParams params, TngConnection connection) {
    this.params = params;
    this.connection = connection;
    vs = new VoucherSubtotal();
    vs.loadFromParams(params);
    this.refreshItems(0);
  }
  @Override
  public boolean doSave() throws Exception {
    vs.saveToParams(params);
    return true;
  }
  /**
   * Reloads the shared KasaShare.voucherSubtotal from params, so only criteria already saved there
   * reach it.
   */
  public static void apply(TngParams params) {
    KasaShare.voucherSubtotal.loadFromParams(params);
  }

}
