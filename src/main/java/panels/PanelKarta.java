/*
 * Attaches a customer card to a voucher. A card code can come from Enter in the field, a reader,
 * the F4 editor or OK. Each path loads it through changeKarta, which lets the embedded customer
 * panel resolve the card. When the new card has no firm, changeKarta then copies in the firm of
 * the customer passed at opening. runModal loads that customer, shows the dialog and returns a
 * copy of the panel's customer. The custom button, relabelled to drop the card, keeps only the
 * firm.
 */
package panels;

import devices.ReadersListener;

import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import kasa.KasaUtilities;
import kasa.Zakaznik;

import library.Nat;
import library.TngUtilities;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngTextFieldUpperCase;

/**
 * Customer card of the voucher: typed or read by a reader. F4 opens the card editor (new card,
 * assignment, change). A firm already on the voucher stays when the new card has none.
 */
public class PanelKarta extends TngPanel implements ReadersListener {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelKarta = new TngLabel();
  private TngLabel jLabelKartaInfo = new TngLabel();
  private TngTextFieldUpperCase jKarta = new TngTextFieldUpperCase(20);
  private TngButton jBtnEdit = new TngButton();
  private PanelZakaznik panelZakaznik = new PanelZakaznik();
  /**
   * Set once in setData and never replaced, so the firm carried over always comes from the voucher
   * as it was at opening.
   */
  private Zakaznik zakaznikOld;

  public PanelKarta() {
    jbInit();
  }

  private void jbInit() {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zákaznícka karta"));
    jLabelKarta.setText(Nat.x("Karta"));
    jLabelKartaInfo.setText(Nat.x("Naskenujte kartu alebo zadajte jej kód"));
    jLabelKartaInfo.changeFontRelative(Font.ITALIC, 0.80f);
    jKarta.enterNotTransferFocus();
    jKarta.actionNotLostFocus();
    // Enter in the field loads the typed card at once, without waiting for OK.
    jKarta.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        changeKarta(jKarta.getText().trim());
      }
    });
    jBtnEdit.setText(Nat.x("Údaje karty"));
    jBtnEdit.setIcon(Icons.getIcon("edit.png"));
    jBtnEdit.setHitKey(KeyEvent.VK_F4);
    jBtnEdit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        editKarta();
      }
    });
    add(jLabelKarta, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jKarta, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(jBtnEdit, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
    add(jLabelKartaInfo, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(panelZakaznik, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(8, 0, 0, 0), 0, 0));
    panelZakaznik.setFirmaMode(false);
    setOptimalSize();
  }

  @Override
  public boolean doBeforeShow() {
    Container parent = getTopLevelAncestor();
    if (parent instanceof TngDlg) {
      TngDlg d = (TngDlg) parent;
      d.jCustom.setIcon(Icons.getIcon("button_nocard.png"));
      d.jCustom.setText(Nat.x("Zrušiť kartu"));
    }
    return true;
  }

  @Override
  public void doAfterShow() {
    jKarta.requestFocusInWindow();
  }

  private void setData(Zakaznik zakaznik) {
    zakaznikOld = zakaznik;
    panelZakaznik.copyFrom(zakaznik);
    if (zakaznik != null)
      jKarta.setText(zakaznik.kartaKod);
    setOptimalSize();
  }

  private void changeKarta(String karta) {
    // An empty code is ignored, so Enter on a blank field changes nothing.
    if (TngUtilities.isEmpty(karta))
      return;
    panelZakaznik.changeKarta(karta);
    jKarta.setText(karta);
    Zakaznik z = panelZakaznik.getZakaznik();
    // Example: the voucher had firm X and the new card has no firm, so X is copied onto the new
    // customer; a card with its own firm keeps that firm.
    if (!z.isOdberatel() && zakaznikOld != null && zakaznikOld.isOdberatel())
      panelZakaznik.getZakaznik().odberatel.copyFrom(zakaznikOld.odberatel);
    setOptimalSize();
  }

  private void editKarta() {
    String karta = TngUtilities.emptyToNull(jKarta.getText().trim());
    Zakaznik z = panelZakaznik.getZakaznik();
    // With nothing typed, the card already loaded in the panel is edited.
    if (karta == null)
      karta = z.kartaKod;
    if (karta == null) {
      TngSwing.msgNovalid(Nat.x("Zadajte kód karty"), jKarta);
      return;
    }
    // A typed code that differs from the loaded card is loaded first, so the editor opens on the
    // typed card.
    if (!karta.equals(z.kartaKod))
      changeKarta(karta);
    Zakaznik edited = PanelKartaEdit.runModal(panelZakaznik.getZakaznik());
    // A cancelled edit leaves the panel as it was.
    if (edited == null)
      return;
    panelZakaznik.copyFrom(edited);
    // The editor saves the card locally, so it is read back as the sale will see it.
    changeKarta(edited.kartaKod);
  }

  @Override
  public boolean doSave() throws Exception {
    TngDlg d = (TngDlg) getTopLevelAncestor();
    if (d.getSaveAction() == TngDlg.ACTION_CUSTOM) {
      // Only the card is dropped; a firm stays on the voucher.
      Zakaznik z = panelZakaznik.getZakaznik();
      // A fresh customer holding only a copy of the firm; runModal then returns it, or null when
      // there was no firm either.
      Zakaznik f = new Zakaznik();
      f.odberatel.copyFrom(z.odberatel);
      panelZakaznik.copyFrom(f);
      d.setSaved();
      return true;
    }
    String karta = TngUtilities.emptyToNull(jKarta.getText().trim());
    Zakaznik z = panelZakaznik.getZakaznik();
    // A typed code that is not yet loaded is loaded now, and false keeps the dialog open so the
    // cashier sees that card before confirming again.
    if (karta != null && !karta.equals(z.kartaKod)) {
      changeKarta(karta);
      return false;
    }
    // Refused while no card is loaded, whatever the firm.
    if (!z.isKarta())
      return TngSwing.msgNovalid(Nat.x("Zadajte kód karty"), jKarta);
    // The final decision on whether the card can be used is left to kartaCheckForUse, which gets
    // the field for its messages.
    return z.kartaCheckForUse(jKarta);
  }

  public void codeReaded(Object device, String code, int type) {
    // The raw reader code is first converted according to its reader type; the result then takes
    // the same path as a typed code.
    String karta = KasaUtilities.resolveZakaznikCode(type, code);
    jKarta.setText(karta);
    changeKarta(karta);
  }

  /**
   * Returns Boolean.FALSE on cancel, otherwise the customer (null when nothing is left).
   */
  public static Object runModal(Zakaznik zakaznik) {
    try {
      PanelKarta p = new PanelKarta();
      p.setData(zakaznik);
      // Boolean.FALSE keeps a cancel apart from null, which means the voucher is left with neither
      // card nor firm.
      if (!TngDlg.runModal(p, 27))
        return Boolean.FALSE;
      // The result is copied into a new Zakaznik instead of handing out the panel's own object.
      Zakaznik z = new Zakaznik();
      z.copyFrom(p.panelZakaznik.getZakaznik());
      if (!z.isKarta() && !z.isOdberatel())
        return null;
      return z;
    }
    catch (Throwable e) {
      // Any error is shown and then treated like a cancel.
      TngSwing.exceptionShow(e);
      return Boolean.FALSE;
    }
  }
}
