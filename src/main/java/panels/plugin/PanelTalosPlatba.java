/*
 * Shows a Talos card's balance and collects a payment or refund amount for a VoucherPlatba, checks
 * it against the card balance and a remaining limit, then writes it back. runModal first checks
 * that the customer has a Talos card. setData then looks up the balance and fills the fields and
 * title, and only after that is the dialog run. doSave runs when the dialog is saved and reuses
 * the balance fetched by setData, looking it up again only if that lookup gave null. The negative
 * flag switches every sign check and label between payment and refund.
 */
package panels.plugin;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.JPanel;

import kasa.VoucherPlatba;
import kasa.Zakaznik;

import library.Nat;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;

import plugin.Talos;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

public class PanelTalosPlatba extends TngPanel {
  
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private GridBagLayout gridBagLayoutTalos = new GridBagLayout();
  private JPanel jPanelTalos = new JPanel();
  private TngLabel jLabelLimit = new TngLabel();
  private TngLabel jLabelZostatok = new TngLabel();
  private TngLabel jLabelSuma = new TngLabel();
  private TngTextField jCardInfo = new TngTextField();
  private TngTextFieldBigDecimal jZostatok = new TngTextFieldBigDecimal();
  private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

  // data
  private Zakaznik zakaznik;
  /**
   * Voucher payment that supplies the starting amount and name, and that doSave fills with the
   * card data and the accepted amount.
   */
  private VoucherPlatba platba;
  /**
   * True for a refund: the amount must then be negative, and the title and labels speak of
   * returning the payment.
   */
  private boolean negative;
  /**
   * Remaining amount allowed for this payment type; doSave compares only its absolute value with
   * the absolute amount, so its sign does not affect the check.
   */
  private BigDecimal sumaLimit;
  
  /**
   * Card balance from Talos; null means the lookup gave no value, and doSave then tries once more.
   */
  private BigDecimal talosZostatok;

  public PanelTalosPlatba() throws Exception  {
    jbInit();
  }
  
  private void jbInit() throws Exception {
    this.setLayout(gridBagLayout1);
    jPanelTalos.setLayout(gridBagLayoutTalos);
    jPanelTalos.setOpaque(false);
    
    jLabelLimit.setText("?");
    jLabelZostatok.setText(Nat.x("Zostatok na karte"));
    jLabelSuma.setText(Nat.x("Suma"));
    
    // Talos
    jPanelTalos.add(jCardInfo, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));    
    jPanelTalos.add(jLabelZostatok, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));    
    jPanelTalos.add(jZostatok, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));    

    // form
    this.add(jPanelTalos, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));    

    this.add(jLabelLimit, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(12, 0, 10, 0), 0, 0));    

    this.add(jLabelSuma, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jSuma, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    jCardInfo.setColumns(50);
    jCardInfo.setReadOnly(true);

    jZostatok.setMinDecimals(2);
    jZostatok.setColumns(12);
    jZostatok.setReadOnly(true);

    jSuma.setFieldSize('\u00B1', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    
    jLabelLimit.changeFontRelative(Font.BOLD, 1.1f);
  }
  
  @Override
  public boolean doSave() throws Exception {
    BigDecimal suma = jSuma.getBigDecimal();
    // A zero amount is rejected in both modes; after that the sign must match the mode.
    if (suma.signum() == 0) { return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma); }
    if (!negative && suma.signum() < 0) { return TngSwing.msgNovalid(Nat.x("Suma musí byť kladná"), jSuma); }
    if (negative && suma.signum() > 0) { return TngSwing.msgNovalid(Nat.x("Suma musí byť záporná"), jSuma); }

    // over na Talose zostatok
    if (this.talosZostatok == null) {
      this.talosZostatok = Talos.getZostatok(zakaznik.kartaKod);
      jZostatok.setBigDecimal(this.talosZostatok);
    }
    // Only positive amounts need a known balance that covers them; a refund goes through even when
    // the balance is still unknown.
    if (suma.signum() > 0) {  
      if (this.talosZostatok == null) { return TngSwing.msgNovalid(Nat.x("Nepodarilo sa zistiť zostatok na karte"), jSuma); }
      if (this.talosZostatok.compareTo(suma) < 0) { return TngSwing.msgNovalid(Nat.x("Suma je väčšia ako aktuálny zostatok na karte"), jSuma); }
    }
    
    // over limit
    BigDecimal aZ = sumaLimit.abs();
    BigDecimal aS = suma.abs();
    if (aZ.compareTo(aS) < 0) {
      String msg;
      if (negative) { msg = Nat.x("Suma vrátenia presiahla zostávajúcu sumu vrátenia %1 pre tento druhu platby", TngUtilities.numberToString(sumaLimit)); }
      else { msg = Nat.x("Suma platby presiahla zostávajúcu sumu %1 pre tento druhu platby", TngUtilities.numberToString(sumaLimit)); }
      return TngSwing.msgNovalid(msg, jSuma);
    }
    
    boolean talosZlava = (zakaznik.kartaTalosRezim == 'A');
    // The card's new balance is the old balance minus the amount. For example, 100.00 minus a
    // 25.00 payment gives 75.00; a negative refund amount raises it. A refund on an unknown
    // balance leaves the new balance unknown.
    platba.setTalos(zakaznik.kartaKod, jCardInfo.getText()
      , (this.talosZostatok == null) ? null : this.talosZostatok.subtract(suma), talosZlava);
    // Both the card data and the amount are written only after every check has passed, so a
    // rejected save leaves platba untouched.
    platba.suma = suma;
    
    return true;
  }
  
  private void setData(Zakaznik zakaznik, VoucherPlatba platba
      , boolean negative, BigDecimal sumaLimit, boolean insertMode) {
    
    this.zakaznik = zakaznik;
    this.platba = platba;
    this.negative = negative;
    this.sumaLimit = sumaLimit;
    
    // The balance is fetched before the dialog opens so that both the read-only field and the
    // starting amount can use it.
    this.talosZostatok = Talos.getZostatok(zakaznik.kartaKod);
    jZostatok.setBigDecimal(talosZostatok);
    jCardInfo.setText(zakaznik.toString());
    BigDecimal suma = platba.suma;
    // When inserting a payment, a starting amount above the known balance is lowered to the
    // balance: with a balance of 40.00 and 55.00 on the voucher, the field shows 40.00. Refunds,
    // edits and an unknown balance keep the voucher amount.
    if (insertMode && !negative && this.talosZostatok != null && suma.compareTo(this.talosZostatok) > 0) { 
      suma = this.talosZostatok; 
    }
    jSuma.setBigDecimal(suma);
    
    if (negative) { this.setTitle(Nat.x("Vrátenie platby") + " " + platba.getName()); }
    else { this.setTitle(platba.getName()); }

    if (negative) { jLabelLimit.setText(Nat.x("Zostávajúca suma pre vrátenie platby tohto druhu je %1", TngUtilities.numberToString(sumaLimit))); }
    else { jLabelLimit.setText(Nat.x("Zostávajúca suma pre platbu tohto druhu je %1", TngUtilities.numberToString(sumaLimit))); }
    
    this.setOptimalSize();
  }
  
  public static boolean runModal(Zakaznik zakaznik, VoucherPlatba platba
      , boolean negative, BigDecimal sumaLimit, boolean insertMode) {
    try {
      PanelTalosPlatba p = new PanelTalosPlatba();
      // The panel is built first, then the customer is checked; a missing customer or one without
      // a card ends with a warning and no dialog.
      if (zakaznik == null || !zakaznik.isKarta()) { return TngSwing.msgWarning(Nat.x("V predaji nebola nebola načítaná karta Talos")); }
      // A card whose Talos mode is the zero character is treated as not a Talos card.
      if (zakaznik.kartaTalosRezim == '\0') { return TngSwing.msgWarning(Nat.x("Karta načítaná v predaji nie je karta Talos", zakaznik.kartaKod)); }
      
      p.setData(zakaznik, platba, negative, sumaLimit, insertMode);
      return TngDlg.runModal(p, 19);
    }
    catch (Throwable e) { TngSwing.exceptionShow(e); }
    return false;
  }
  
}
