/*
 * Read-only display of a Zakaznik held by the panel: a card row with holder and info line, a firm
 * row with address line, and a VAT regime line. Each change through copyFrom, clear, changeKarta,
 * changeFirmaPobocka or setFirmaMode updates the held object and then calls refresh. refresh
 * rebuilds all label texts from that object. getZakaznik returns this same object.
 */
package panels;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.Firma;
import kasa.KasaShare;
import kasa.Zakaznik;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;

/**
 * Shows the customer of a voucher: the card with its holder, discount and validity, and the firm
 * with its address. In firm mode the VAT regime of the firm is shown too.
 */
public class PanelZakaznik extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelKarta = new TngLabel();
  private TngLabel jKarta = new TngLabel();
  private TngLabel jKartaInfo = new TngLabel();
  private TngLabel jLabelFirma = new TngLabel();
  private TngLabel jFirma = new TngLabel();
  private TngLabel jFirmaAdresa = new TngLabel();
  private TngLabel jFlgDph = new TngLabel();
  /**
   * Created once and changed in place; copyFrom copies into it instead of keeping the caller's
   * object.
   */
  private Zakaznik zakaznik = new Zakaznik();
  private boolean firmaMode;

  public PanelZakaznik() {
    jbInit();
  }

  private void jbInit() {
    setLayout(gridBagLayout1);
    jLabelKarta.setText(Nat.x("Karta"));
    jLabelFirma.setText(Nat.x("Firma"));
    jKarta.changeFontRelative(Font.BOLD, 1.0f);
    jFirma.changeFontRelative(Font.BOLD, 1.0f);
    add(jLabelKarta, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jKarta, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jKartaInfo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
    add(jLabelFirma, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jFirma, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jFirmaAdresa, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jFlgDph, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    refresh();
  }

  public void setFirmaMode(boolean firmaMode) {
    this.firmaMode = firmaMode;
    refresh();
  }

  public void copyFrom(Zakaznik z) {
    zakaznik.copyFrom(z);
    refresh();
  }

  public Zakaznik getZakaznik() {
    return zakaznik;
  }

  public void clear() {
    zakaznik.clear();
    refresh();
  }

  public void changeKarta(String karta) {
    try {
      // A failed load is shown to the user and refresh still runs, so the labels show whatever
      // state the object was left in.
      zakaznik.load(KasaShare.connectionLocal, karta);
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    refresh();
  }

  public void changeFirmaPobocka(String firmaPobocka) {
    try {
      zakaznik.odberatel.load(KasaShare.connectionLocal, firmaPobocka);
    }
    catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    refresh();
  }

  private void refresh() {
    Zakaznik z = zakaznik;
    if (z.isKarta()) {
      jKarta.setText(TngUtilities.strExt(z.kartaKod, "  ", z.kartaMeno));
      // The info line is the validity text, followed by the discount when kartaZlava is set. For a
      // card that does not exist, both are replaced by the not-exists text.
      String info = Nat.x("Platnosť: %1", z.getPlatnostInfo());
      if (z.kartaZlava != null)
        info += "   " + Nat.x("Zľava: %1%", TngUtilities.numberToString(z.kartaZlava));
      if (!z.kartaExists())
        info = Nat.x("Karta neexistuje");
      jKartaInfo.setText(info);
    }
    else {
      jKarta.setText(Nat.x("Bez karty"));
      // A single space instead of empty text keeps the line's height, so the firm rows below do
      // not move up.
      jKartaInfo.setText(" ");
    }
    Firma f = z.odberatel;
    if (f.isFirma()) {
      jFirma.setText(TngUtilities.strExt(f.getFirmaPobocka(), "  ", f.adresa.getNazovOneLine()));
      String adr = TngUtilities.strExt(f.adresa.ulica, ", ", TngUtilities.strExt(f.adresa.psc, " ", f.adresa.mesto));
      // A missing firm replaces the whole address line. Otherwise the firm discount, if set, is
      // appended after the address.
      if (!f.existsFirma)
        adr = Nat.x("Firma neexistuje");
      else if (f.zlava != null)
        adr = TngUtilities.strExt(adr, "   ", Nat.x("Zľava: %1%", TngUtilities.numberToString(f.zlava)));
      jFirmaAdresa.setText(TngUtilities.isEmpty(adr) ? " " : adr);
    }
    else {
      jFirma.setText(Nat.x("Bez firmy"));
      jFirmaAdresa.setText(" ");
    }
    // The VAT line is visible only in firm mode with a firm set. Its text is still updated while
    // hidden.
    jFlgDph.setVisible(firmaMode && f.isFirma());
    jFlgDph.setText(Nat.x("Režim DPH: %1", getFlgDphName(f.flgDph)));
  }

  private static String getFlgDphName(char flgDph) {
    if (flgDph == Firma.DRUH_STATU_EU)
      return Nat.x("EÚ");
    if (flgDph == Firma.DRUH_STATU_OTHER)
      return Nat.x("mimo EÚ");
    // Any flag value other than the two foreign kinds gives the domestic label.
    return Nat.x("tuzemsko");
  }
}
