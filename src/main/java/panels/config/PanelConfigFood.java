/*
 * Edits the food-module settings held in a TngParams and pushes them into the static fields of
 * Food. setData copies stored values into a checkbox, four combos and four fields, and doSave
 * writes them back under the same keys. The static apply reads those keys with the same defaults
 * as setData. The master checkbox gates both sub-panels, and the credit-sale combo then decides
 * whether the VAT rate or the copy count stays editable. setData must run before doSave, because
 * doSave writes into the params reference that setData stores.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

import library.Nat;
import library.TngConnection;
import library.TngParams;

import panels.TngPanel;

import plugin.Food;
import plugin.FoodJedalen;

import swing.TngSwing;
import swing.component.TngCheckBox;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;
import swing.component.TngTextFieldInteger;
import swing.component.TngTitleBorder;

public class PanelConfigFood extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private GridBagLayout gridBagLayout3 = new GridBagLayout();
  private GridBagLayout gridBagLayout4 = new GridBagLayout();
  private TngCheckBox jEnabled = new TngCheckBox();
  private JPanel jPanelKredit = new JPanel();
  private JPanel jPanelOther = new JPanel();
  private TngLabel jLabelPswd = new TngLabel();
  private TngLabel jLabelDisplejKarta = new TngLabel();
  private TngLabel jLabelVytlackyDebet = new TngLabel();
  private TngLabel jLabelTlacKarta = new TngLabel();
  private TngLabel jLabelKreditNazov = new TngLabel();
  private TngLabel jLabelKreditCenaJedn = new TngLabel();
  private TngLabel jLabelKreditSadzbaDph = new TngLabel();
  private TngLabel jLabelKreditPredaj = new TngLabel();
  private TngLabel jLabelKosikMode = new TngLabel();
  private TngLabel jLabelJedalen = new TngLabel();
  private TngComboBox jJedalen = new TngComboBox();
  private TngComboBox jDisplejKarta = new TngComboBox();
  private TngComboBox jTlacKarta = new TngComboBox();
  private TngComboBox jKreditPredaj = new TngComboBox();
  private TngComboBox jKosikMode = new TngComboBox();
  private TngTextFieldInteger jVytlackyDebet = new TngTextFieldInteger();
  private TngTextField jKreditNazov = new TngTextField();
  private TngTextFieldBigDecimal jKreditCenaJedn = new TngTextFieldBigDecimal();
  private TngTextFieldBigDecimal jKreditSadzbaDph = new TngTextFieldBigDecimal();

  /**
   * Set by setData and reused by doSave, so doSave depends on an earlier setData call.
   */
  private TngParams params;
  /**
   * Within this panel the connection is only handed to FoodJedalen when the canteen combo is
   * filled.
   */
  private TngConnection conn;

  /**
   * A failure while building the layout is shown to the user instead of being thrown, so the panel
   * can still be created, possibly incomplete.
   */
  public PanelConfigFood() {
    try { jbInit(); }
    catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  private void jbInit() throws Exception {
    this.setLayout(gridBagLayout1);
    jEnabled.setText(Nat.x("Povoliť Food"));
    // Any change of the master checkbox recomputes the enabled state of every editor, not just the
    // checkbox's own.
    jEnabled.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        jEnabled_itemStateChanged();
      }
    });
    jPanelKredit.setBorder(new TngTitleBorder(Nat.x("Kredit")));
    jPanelKredit.setOpaque(false);
    jPanelKredit.setLayout(gridBagLayout3);
    jPanelOther.setBorder(new TngTitleBorder(Nat.x("Ostatné")));
    jPanelOther.setOpaque(false);
    jPanelOther.setLayout(gridBagLayout4);
    jLabelKreditPredaj.setText(Nat.x("Predaj kreditu"));
    jLabelDisplejKarta.setText(Nat.x("Zákaznícky displej"));
    jLabelTlacKarta.setText(Nat.x("Tlač dokladu"));
    jLabelVytlackyDebet.setText(Nat.x("Počet výtlačkov"));
    jLabelKreditNazov.setText(Nat.x("Názov kreditu"));
    jLabelKreditCenaJedn.setText(Nat.x("Cena jednotky kreditu"));
    jLabelKreditSadzbaDph.setText(Nat.x("Sadzba DPH kreditu"));
    jLabelKosikMode.setText(Nat.x("Predaj na košík"));
    jLabelPswd.setText(Nat.x("Heslo"));
    jLabelJedalen.setText(Nat.x("Jedáleň"));
    // Each sub-panel is a two-column grid with right-aligned labels in column 0 and editors in
    // column 1. Combos and the name field get weightx 1.0 and HORIZONTAL fill so they stretch,
    // while the numeric fields use fill NONE and keep their column width.
    jPanelKredit.add(jLabelKreditPredaj, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 1, 5), 0, 0));
    jPanelKredit.add(jKreditPredaj, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 6), 0, 0));
    jPanelKredit.add(jLabelKreditNazov, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 1, 5), 0, 0));
    jPanelKredit.add(jKreditNazov, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 6), 0, 0));
    jPanelKredit.add(jLabelKreditCenaJedn, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 1, 5), 0, 0));
    jPanelKredit.add(jKreditCenaJedn, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 6), 0, 0));
    jPanelKredit.add(jLabelKreditSadzbaDph, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 1, 5), 0, 0));
    jPanelKredit.add(jKreditSadzbaDph, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 6), 0, 0));
    jPanelOther.add(jLabelJedalen, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    jPanelOther.add(jJedalen, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 6), 0, 0));
    jPanelOther.add(jLabelKosikMode, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 1, 5), 0, 0));
    jPanelOther.add(jKosikMode, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 6), 0, 0));
    jPanelOther.add(jLabelDisplejKarta, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 1, 5), 0, 0));
    jPanelOther.add(jDisplejKarta, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 6), 0, 0));
    jPanelOther.add(jLabelTlacKarta, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 1, 5), 0, 0));
    jPanelOther.add(jTlacKarta, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 6), 0, 0));
    jPanelOther.add(jLabelVytlackyDebet, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 1, 5), 0, 0));
    jPanelOther.add(jVytlackyDebet,   new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 6), 0, 0));
    this.add(jEnabled,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
    this.add(jPanelKredit,  new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0));
    this.add(jPanelOther,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // setColumns below only sets the preferred width. The limits on accepted values come from
    // setFieldSize and setMinDecimals, whose arguments are interpreted by the Tng field classes.
    jKreditCenaJedn.setFieldSize('+', 13, 4);
    jKreditCenaJedn.setMinDecimals(2);
    jKreditSadzbaDph.setFieldSize('+', 4, 2);
    jKreditSadzbaDph.setMinDecimals(0);
    jVytlackyDebet.setFieldSize('+', 6);
    jKreditNazov.setColumns(16);
    jKreditCenaJedn.setColumns(10);
    jKreditSadzbaDph.setColumns(5);
    jVytlackyDebet.setColumns(3);
    // Settings store the selected index, not the text, so reordering or inserting entries in any
    // of these arrays changes the meaning of values already saved and of the matching Food fields.
    jKreditPredaj.setModel(new DefaultComboBoxModel(new String [] {Nat.x("Nefiškálny (vklad do pokladnice)"), Nat.x("Fiškálny (účtenka)")}));
    jDisplejKarta.setModel(new DefaultComboBoxModel(new String [] {Nat.x("Nezobraziť žiadne údaje čipovej karty"), Nat.x("Zobraziť stav čipovej karty"), Nat.x("Zobraziť stav aj meno čipovej karty")}));
    jTlacKarta.setModel(new DefaultComboBoxModel(new String [] {Nat.x("Tlačiť len osobné číslo čipovej karty"), Nat.x("Tlačiť len meno čipovej karty"), Nat.x("Tlačiť osobné číslo a meno čipovej karty")}));
    jKosikMode.setModel(new DefaultComboBoxModel(new String [] {Nat.x("Žiaden"), Nat.x("Výdajné miesto"), Nat.x("Zúčtovacie miesto")}));
    // The listener is added after setModel, so building the model does not trigger reenable. The
    // first recalculation happens through jEnabled_itemStateChanged in setData.
    jKreditPredaj.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        jKreditnyPredaj_itemStateChanged(e);
      }
    });
  }

  /**
   * A change of selection fires DESELECTED for the old item and SELECTED for the new one. Reacting
   * only to SELECTED runs reenable once per change, and selecting index -1 alone does not run it.
   */
  private void jKreditnyPredaj_itemStateChanged(ItemEvent e) {
    if (e.getStateChange() != ItemEvent.SELECTED) return;
    reenable();
  }

  /**
   * Any index above 0 (the second entry) enables the VAT rate and disables the copy count, while
   * index 0 or -1 does the reverse. Both fields stay disabled whenever the master checkbox is off.
   * For example, with the box checked and index 1 selected, the VAT field is editable and the copy
   * count is greyed.
   */
  private void reenable() {
    boolean enabled = jKreditPredaj.getSelectedIndex() > 0;
    jKreditSadzbaDph.setEnabled(enabled && jEnabled.isSelected());
    jVytlackyDebet.setEnabled(!enabled && jEnabled.isSelected());
  }

  /**
   * reenable runs after both panels are switched, so its narrower decision for the VAT and
   * copy-count fields is the one that remains.
   */
  private void jEnabled_itemStateChanged() {
    boolean enabled = jEnabled.isSelected();
    enableContent(jPanelKredit, enabled);
    enableContent(jPanelOther, enabled);
    reenable();
  }

  /**
   * The combo is reset to -1 first so that setting the stored index below is always a real change
   * and fires SELECTED, even when the stored index equals the current one. The checkbox handler is
   * called explicitly because setSelected fires no item event when the state does not change.
   */
  public void setData(TngParams params, TngConnection conn) {
    this.params = params;
    this.conn = conn;
    jKreditPredaj.setSelectedIndex(-1);
    jEnabled.setSelected(params.getBoolean("Povolene", false));
    jEnabled_itemStateChanged();
    // A stored value of 0 or a missing key (default 0) selects the first entry and, through the
    // listener, runs reenable.
    jKreditPredaj.setSelectedIndex(params.getInt("KreditPredaj", 0));
    jKreditNazov.setText(params.getString("KreditNazov", Food.KREDIT_NAZOV_DEF));
    jKreditCenaJedn.setBigDecimal(params.getBigDecimal("KreditCenaJedn", BigDecimal.ZERO));
    jKreditSadzbaDph.setBigDecimal(params.getBigDecimal("KreditSadzbaDph", BigDecimal.ZERO));
    jDisplejKarta.setSelectedIndex(params.getInt("DisplejKarta", 0));
    jTlacKarta.setSelectedIndex(params.getInt("TlacKarta", 0));
    jVytlackyDebet.setInteger(params.getInt("VytlackyDebet", 1));
    jKosikMode.setSelectedIndex(params.getInt("KosikMode", 0));
    // The default in getString applies only to a missing key, so a stored empty name is replaced
    // here. A blank name therefore never shows in the field.
    if (jKreditNazov.getText().length() == 0) jKreditNazov.setText(Food.KREDIT_NAZOV_DEF);
    // There is no default here, and the stored code and the connection are passed together so
    // FoodJedalen can fill the combo and select that canteen.
    String jedalen = params.getString("Jedalen");
    FoodJedalen.setJedalen(jJedalen, jedalen, conn);
  }

  @Override
  public boolean doSave() throws Exception {
    // clear() removes every key before rewriting, so any key not written below is dropped from
    // these params. The method returns true on every path that does not throw.
    params.clear();
    params.setBoolean("Povolene", jEnabled.isSelected());
    params.setInt("KreditPredaj", jKreditPredaj.getSelectedIndex());
    params.setString("KreditNazov", jKreditNazov.getText());
    params.setBigDecimal("KreditCenaJedn", jKreditCenaJedn.getBigDecimal());
    params.setBigDecimal("KreditSadzbaDph", jKreditSadzbaDph.getBigDecimal());
    params.setInt("DisplejKarta", jDisplejKarta.getSelectedIndex());
    params.setInt("TlacKarta", jTlacKarta.getSelectedIndex());
    params.setInt("VytlackyDebet", jVytlackyDebet.getInteger());
    params.setInt("KosikMode", jKosikMode.getSelectedIndex());
    // The canteen is saved as the code that FoodJedalen reads from the combo, not as its displayed
    // text.
    params.setString("Jedalen", FoodJedalen.getSelectedKod(jJedalen));
    return true;
  }

  /**
   * A static method independent of any panel instance, which copies stored settings into Food's
   * static fields with the same keys and defaults as setData. The final line repeats the
   * empty-name fallback and also covers a null result.
   */
  public static void apply(TngParams params) {
    Food.enabled = params.getBoolean("Povolene", false);
    Food.kreditPredaj = params.getInt("KreditPredaj", 0);
    Food.kreditNazov = params.getString("KreditNazov", Food.KREDIT_NAZOV_DEF);
    Food.kreditCenaJedn = params.getBigDecimal("KreditCenaJedn", BigDecimal.ZERO);
    Food.kreditSadzbaDph = params.getBigDecimal("KreditSadzbaDph", BigDecimal.ZERO);
    Food.displejKarta = params.getInt("DisplejKarta", 0);
    Food.tlacKarta = params.getInt("TlacKarta", 0);
    Food.vytlackyDebet = params.getInt("VytlackyDebet", 1);
    Food.kosikMode = params.getInt("KosikMode", 0);
    Food.jedalen = params.getString("Jedalen");
    if (Food.kreditNazov == null || Food.kreditNazov.length() == 0) Food.kreditNazov = Food.KREDIT_NAZOV_DEF;
  }

}
