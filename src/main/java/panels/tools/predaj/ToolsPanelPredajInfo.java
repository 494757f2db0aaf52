/*
 * Fills a two-row, two-column strip: the customer and the discount on the first row, the voucher
 * note and the item count on the second. The left column stretches and the right column is
 * anchored to the right. showInfo rebuilds all four texts from the voucher on every call and reads
 * KasaShare.config to decide how much customer detail to show.
 */
package panels.tools.predaj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.Zakaznik;

import library.Nat;
import library.TngUtilities;

import panels.TngPanel;

import swing.component.TngLabel;

/**
 * Strip above the rows: the customer (card, firm) with the discount, and the voucher note.
 */
public class ToolsPanelPredajInfo extends TngPanel {
  private static final Color COLOR_NORMAL = new Color(44, 83, 127);

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jZakaznik = new TngLabel();
  private TngLabel jZlava = new TngLabel();
  private TngLabel jPoznamka = new TngLabel();
  private TngLabel jPocet = new TngLabel();

  public ToolsPanelPredajInfo() {
    jbInit();
  }

  private void jbInit() {
    setLayout(gridBagLayout1);
    setOpaque(false);
    // The preferred height is fixed at 50 pixels.
    setPreferredSize(new Dimension(0, 50));
    TngLabel[] all = {jZakaznik, jZlava, jPoznamka, jPocet};
    for (TngLabel l : all) {
      l.setFocusable(false);
      l.changeFontAbsolute(Font.PLAIN, 15);
      l.setForeground(COLOR_NORMAL);
    }
    add(jZakaznik, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));
    add(jZlava, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(jPoznamka, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));
    add(jPocet, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void showInfo(Voucher voucher, BigDecimal suma) {
    Zakaznik z = voucher.zakaznik;
    String zakaznik = null;
    if (z != null) {
      String karta = null;
      if (z.isKarta())
        karta = KasaShare.config.zobrazMenoKarta ? TngUtilities.strExt(z.kartaKod, " ", z.kartaMeno) : z.kartaKod;
      String firma = z.isOdberatel() ? z.odberatel.toString() : null;
      // The card and firm parts are combined with "; "; a part stays null when isKarta or
      // isOdberatel is false.
      zakaznik = TngUtilities.strExt(karta == null ? null : Nat.x("Karta: %1", karta), "; ", firma == null ? null : Nat.x("Firma: %1", firma));
    }
    // A single space instead of empty text keeps each label's row height, so the lines do not
    // shift when a part is missing.
    jZakaznik.setText(TngUtilities.isEmpty(zakaznik) ? " " : zakaznik);

    String zlava = null;
    // The voucher's own discount takes precedence. The customer's discount is shown only without
    // it, and only when zobrazZlavaZakaznik is set and the customer has one.
    if (voucher.zlava != null)
      zlava = Nat.x("Zľava dokladu: %1%", TngUtilities.numberToString(voucher.zlava));
    else if (z != null && KasaShare.config.zobrazZlavaZakaznik && z.getZlava() != null)
      zlava = Nat.x("Zľava zákazníka: %1%", TngUtilities.numberToString(z.getZlava()));
    jZlava.setText(zlava == null ? " " : zlava);

    jPoznamka.setText(TngUtilities.isEmpty(voucher.poznamka) ? " " : Nat.x("Poznámka: %1", voucher.poznamka));
    // An empty voucher shows no count.
    jPocet.setText(voucher.count() == 0 ? " " : Nat.x("Položiek: %1", voucher.count()));
  }
}
