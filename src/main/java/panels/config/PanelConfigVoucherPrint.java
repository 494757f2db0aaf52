/*
 * Edits how a sales voucher is printed. setData loads a VoucherPrint from the given params into
 * three combo boxes, four check boxes and an ordered list of VoucherPrintItem rows, and doSave
 * copies the widgets back and writes that same object to params. The list buttons and the
 * Ctrl+Up/Down keys act directly on vp.items, after which refreshItems rebuilds the list model
 * from that array and reselects a row, so item changes need no separate save step. setData must
 * run before any button or doSave, because vp stays null until then. apply is static and only
 * reloads the shared KasaShare.voucherPrint from params.
 */
package panels.config;

import design.Design;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import kasa.KasaShare;
import kasa.VoucherPrint;
import kasa.VoucherPrintItem;

import library.Nat;
import library.TngParams;

import panels.TngDlg;
import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;

import swing.TngSwing;
import swing.component.TngCheckBox;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngList;
import swing.component.TngListRendererCell;
import swing.component.TngScrollPane;

public class PanelConfigVoucherPrint extends TngPanel {

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  private JPanel jPanelItems = new JPanel();
  private TngLabel jLabelItems = new TngLabel();
  private TngLabel jLabelTlacZakaznik = new TngLabel();
  private TngLabel jLabelTlacNazovPlu = new TngLabel();
  private TngLabel jLabelTlacPokladnik = new TngLabel();
  private TngCheckBox jTlacPoznamka = new TngCheckBox();
  private TngCheckBox jTlacZlavaZakaznik = new TngCheckBox();
  private TngCheckBox jTlacZlavaSuma = new TngCheckBox();
  private TngCheckBox jTlacStrucne = new TngCheckBox();
  private TngComboBox jTlacZakaznik = new TngComboBox();
  private TngComboBox jTlacNazovPlu = new TngComboBox();
  private TngComboBox jTlacPokladnik = new TngComboBox();
  private TngScrollPane jScrollPaneItems = new TngScrollPane();
  private ToolsButtonDefault bUp = new ToolsButtonDefault();
  private ToolsButtonDefault bEdit = new ToolsButtonDefault();
  private ToolsButtonDefault bDown = new ToolsButtonDefault();
  private ToolsButtonDefault bDefault = new ToolsButtonDefault();
  private TngList jItems = new TngList();
  /**
   * Holds the same VoucherPrintItem objects as vp.items and is rebuilt by refreshItems; the
   * renderer and the edit dialog take their items from here.
   */
  private DefaultListModel itemsModel = new DefaultListModel();

  /**
   * Kept from setData so that doSave writes back to the same params object.
   */
  private TngParams params;
  /**
   * Working copy loaded in setData; the list actions change its items in place and doSave writes
   * it out.
   */
  private VoucherPrint vp;

  public PanelConfigVoucherPrint() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }
  private void jbInit() throws Exception {
    this.setLayout(gridBagLayout1);
    jPanelItems.setLayout(gridBagLayout2);
    jPanelItems.setOpaque(false);
    jLabelTlacZakaznik.setText(Nat.x("Z\u00e1kazn\u00edk"));
    jLabelTlacPokladnik.setText(Nat.x("Pokladn\u00edk"));
    jLabelTlacNazovPlu.setText(Nat.x("N\u00e1zov tovaru"));
    jLabelItems.setText(Nat.x("Polo\u017eky v riadku \u00fa\u010dtenky"));
    jLabelItems.setHorizontalAlignment(SwingConstants.LEFT);
    jTlacPoznamka.setText(Nat.x("Tla\u010di\u0165 pozn\u00e1mku"));
    jTlacZlavaZakaznik.setText(Nat.x("Tla\u010di\u0165 percento z\u00e1kazn\u00edckej z\u013eavy"));
    jTlacZlavaSuma.setText(Nat.x("Tla\u010di\u0165 sumu celkovej z\u013eavy"));
    jTlacNazovPlu.setText(Nat.x("Tla\u010di\u0165 skr\u00e1ten\u00fd n\u00e1zov tovaru"));
    jTlacStrucne.setText(Nat.x("\u00dasporn\u00e1 tla\u010d, jeden riadok"));
    bEdit.setText(Nat.x("Upravi\u0165"));
    bEdit.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        bEdit_actionPerformed();
      }
    });
    bEdit.setHitKey(KeyEvent.VK_ENTER, 2);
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
    bDefault.setText(Nat.x("Predvolen\u00e9"));
    bDefault.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        bDefault_actionPerformed();
      }
    });
    bDefault.setHitKey(KeyEvent.VK_DELETE, 2);
    bDefault.setActionCommand("null");
    jItems.setCellRenderer(new TngListRenderer());
    jItems.setModel(itemsModel);
    jItems.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        jPolozky_keyPressed(e);
      }
    });
    jScrollPaneItems.getViewport().add(jItems, null);
    // Rows 0 to 2 pair a right-aligned label in column 0 with a combo in column 1 that takes all
    // extra width (weightx 1.0); rows 3 to 6 hold check boxes spanning both columns.
    this.add(jLabelTlacZakaznik, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jTlacZakaznik, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelTlacNazovPlu, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jTlacNazovPlu, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelTlacPokladnik, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jTlacPokladnik, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jTlacStrucne, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));
    this.add(jTlacPoznamka, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jTlacZlavaZakaznik, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
    this.add(jTlacZlavaSuma, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
    jPanelItems.add(jLabelItems, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    // The scroll pane spans rows 1 to 4 so its height lines up with the four buttons stacked in
    // column 1, which are placed by gridy as edit, up, down, default regardless of the order they
    // are added in.
    jPanelItems.add(jScrollPaneItems, new GridBagConstraints(0, 1, 1, 4, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
    jPanelItems.add(bUp, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 13));
    jPanelItems.add(bDown, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 13));
    jPanelItems.add(bEdit, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 13));
    jPanelItems.add(bDefault, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
        , GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 13));
    // Row 7 gets weighty 1.0, so the item list panel absorbs all spare vertical space of the page.
    this.add(jPanelItems, new GridBagConstraints(0, 7, 2, 1, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    // index 0 = short name, index 1 = long name
    jTlacNazovPlu.setModel(new DefaultComboBoxModel(new String[] {
        Nat.x("Skr\u00e1ten\u00fd"), Nat.x("Dlh\u00fd") }));
    // Combo indexes map one-to-one to vp.tlacZakaznik (0 to 3) and, below, vp.tlacPokladnik (0 to
    // 2); setData and doSave use the selected index as the stored value, so reordering these
    // strings changes the meaning of saved settings.
    jTlacZakaznik.setModel(new DefaultComboBoxModel(new String[] {
        Nat.x("Netla\u010di\u0165"),
        Nat.x("Tla\u010di\u0165 iba k\u00f3d z\u00e1kazn\u00edka pre v\u0161etk\u00fdch"),
        Nat.x("Tla\u010di\u0165 kompletn\u00e9 \u00fadaje pre v\u0161etk\u00fdch"),
        Nat.x("Tla\u010di\u0165 kompletn\u00e9 \u00fadaje iba predajcom liehu") }));
    jTlacPokladnik.setModel(new DefaultComboBoxModel(new String[] {
        Nat.x("Netla\u010di\u0165"), Nat.x("Tla\u010di\u0165 k\u00f3d pokladn\u00edka"), Nat.x("Tla\u010di\u0165 meno pokladn\u00edka") }));
    // Four visible rows of a fixed 22 pixels give the list a preferred viewport height of 4 × 22 =
    // 88 pixels.
    jItems.setFixedCellHeight(22);
    jItems.setVisibleRowCount(4);
  }
  /**
   * Ctrl+Up/Down inside the list reorders the selected item; consuming the event keeps the list's
   * own arrow key binding from also moving the selection.
   */
  private void jPolozky_keyPressed(KeyEvent e) {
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
   * Asks vp.shift to move the selected item one place up; only when it reports success is the list
   * rebuilt with the selection following the item, e.g. selected index 2 becomes 1. With no
   * selection, -1 is passed to shift as is.
   */
  private void bUp_actionPerformed() {
    int selIndex = jItems.getSelectedIndex();
    if (vp.shift(selIndex, true)) {
      refreshItems(selIndex - 1);
    }
  }
  /**
   * Mirror of the move up: on success the selection goes one row down, e.g. 2 becomes 3.
   */
  private void bDown_actionPerformed() {
    int selIndex = jItems.getSelectedIndex();
    if (vp.shift(selIndex, false)) {
      refreshItems(selIndex + 1);
    }
  }
  /**
   * Opens the item dialog modally on the selected VoucherPrintItem; since the model holds the same
   * object as vp.items, refreshItems afterwards re-renders what the dialog set on it. Cancelling
   * leaves the list as it is.
   */
  private void bEdit_actionPerformed() {
    int selIndex = jItems.getSelectedIndex();
    if (selIndex < 0 || selIndex > itemsModel.size() - 1) return;
    PanelConfigVoucherPrintItem d=new PanelConfigVoucherPrintItem();
    d.setData((VoucherPrintItem)itemsModel.get(selIndex));
    if (!TngDlg.runModal(d, 3)) return;
    refreshItems(selIndex);
  }
  /**
   * After confirmation, replaces the items via vp.createItemsDefault and selects the first row;
   * the combo and check box settings are left untouched.
   */
  private void bDefault_actionPerformed() {
    if (TngSwing.msgAsk(Nat.x(
        "Naozaj si \u017eel\u00e1te nastavi\u0165 predvolen\u00e9 hodnoty polo\u017eiek?")) == false) return;
    vp.createItemsDefault();
    this.refreshItems(0);
  }

  /**
   * Rebuilds the whole model from vp.items rather than moving single rows, so the list matches the
   * array after a shift, edit or reset; index picks the row to select and scroll to.
   */
  private void refreshItems(int index) {
    itemsModel.clear();
    for (int i = 0; i < vp.items.length; i++) {
      itemsModel.addElement(vp.items[i]);
    }
    jItems.setSelectedIndex(index);
    jItems.ensureIndexIsVisible(index);
  }
  /**
   * Shows each item's label, appends a <CR> marker when the item ends a line, and paints items
   * whose print is off in the hidden-item color; the base call runs first so that color overrides
   * it.
   */
  private static class TngListRenderer extends TngListRendererCell {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      VoucherPrintItem item = (VoucherPrintItem) value;
      String h = item.label;
      if (item.lineBreak) h = h + Nat.nox(" <CR>");
      setText(h);
      if (!item.print) setForeground(Design.COLOR_ITEM_HIDDEN);
      return this;
    }
  }

  /**
   * Loads a fresh VoucherPrint from params, dropping any unsaved changes, and pushes each setting
   * into its widget; the product name combo shows index 0 when tlacNazovPlu is true and 1
   * otherwise.
   */
  public void setData(TngParams params) {
    this.params = params;
    vp = new VoucherPrint();
    vp.loadFromParams(params);
    jTlacZakaznik.setSelectedIndex(vp.tlacZakaznik);
    jTlacNazovPlu.setSelectedIndex(vp.tlacNazovPlu ? 0 : 1);
    jTlacPokladnik.setSelectedIndex(vp.tlacPokladnik);
    jTlacStrucne.setSelected(vp.tlacStrucne);
    jTlacPoznamka.setSelected(vp.tlacPoznamka);
    jTlacZlavaZakaznik.setSelected(vp.tlacZlavaZakaznik);
    jTlacZlavaSuma.setSelected(vp.tlacZlavaSuma);
    this.refreshItems(0);
  }
  @Override
  public boolean doSave() throws Exception {
    vp.tlacZakaznik = jTlacZakaznik.getSelectedIndex();
    vp.tlacNazovPlu = jTlacNazovPlu.getSelectedIndex() == 0;
    vp.tlacPokladnik = jTlacPokladnik.getSelectedIndex();
    vp.tlacStrucne = jTlacStrucne.isSelected();
    vp.tlacPoznamka = jTlacPoznamka.isSelected();
    vp.tlacZlavaZakaznik = jTlacZlavaZakaznik.isSelected();
    vp.tlacZlavaSuma = jTlacZlavaSuma.isSelected();
    vp.saveToParams(params);
    return true;
  }
  /**
   * Reloads the shared KasaShare.voucherPrint from params, so it reflects only what saveToParams
   * has already written there, not this panel's unsaved state.
   */
  public static void apply(TngParams params) {
    KasaShare.voucherPrint.loadFromParams(params);
  }

}
