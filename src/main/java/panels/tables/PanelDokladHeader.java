/*
 * Shows the summary of one Voucher as labels in five rows: type and sum, document numbers and
 * payments, customer, note, and the deleted or state text. refreshHeader overwrites every label
 * from the voucher each time, so one panel can be reused for different documents.
 */
package panels.tables;

import design.Design;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.Voucher;

import library.Nat;
import library.TngUtilities;

import panels.TngPanel;

import swing.component.TngLabel;

/**
 * Header of one document: type, numbers, date, sum, payments, customer, note and state.
 */
public class PanelDokladHeader extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jTyp = new TngLabel();
  private TngLabel jCisla = new TngLabel();
  private TngLabel jSuma = new TngLabel();
  private TngLabel jPlatby = new TngLabel();
  private TngLabel jZakaznik = new TngLabel();
  private TngLabel jPoznamka = new TngLabel();
  private TngLabel jStav = new TngLabel();

  public PanelDokladHeader() {
    setLayout(gridBagLayout1);
    jTyp.changeFontRelative(Font.BOLD, 1.2f);
    jSuma.changeFontRelative(Font.BOLD, 1.2f);
    add(jTyp, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
    add(jCisla, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jPlatby, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jZakaznik, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jPoznamka, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jStav, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void refreshHeader(Voucher v) {
    jTyp.setText(v.getDokladTypeNameEx());
    // Optional numbers are appended only when present, each after three spaces; with receipt 12
    // and closing 3 the line reads the document part, then Účtenka 12, then Uzávierka 3.
    String cisla = Nat.x("Doklad %1 zo dňa %2", v.cdok, TngUtilities.dateToStr(v.datum));
    if (v.dandoklad > 0)
      cisla += "   " + Nat.x("Účtenka %1", v.dandoklad);
    if (v.uzavd > 0)
      cisla += "   " + Nat.x("Uzávierka %1", v.uzavd);
    if (v.faktura != null)
      cisla += "   " + Nat.x("Faktúra %1", v.faktura);
    if (v.pokladnik != null)
      cisla += "   " + Nat.x("Pokladník %1", v.pokladnik.login);
    jCisla.setText(cisla);
    // A single space instead of empty text keeps the label's row height, so the layout does not
    // shift when a value is missing; the labels below do the same.
    jSuma.setText(v.suma == null ? " " : TngUtilities.price(v.suma));
    String platby = null;
    // Payments are joined with comma separators, each as its name and price; with no payments
    // platby stays null and the label gets a space.
    for (int i = 0; i < v.platby.size(); i++)
      platby = TngUtilities.strExt(platby, ", ", v.platby.get(i).getName() + " " + TngUtilities.price(v.platby.get(i).getAmount()));
    jPlatby.setText(platby == null ? " " : platby);
    String zakaznik = v.zakaznik == null ? null : v.zakaznik.toString();
    jZakaznik.setText(TngUtilities.isEmpty(zakaznik) ? " " : zakaznik);
    jPoznamka.setText(TngUtilities.isEmpty(v.poznamka) ? " " : Nat.x("Poznámka: %1", v.poznamka));
    if (v.zmazany) {
      jStav.setText(Nat.x("Zrušený doklad"));
      jStav.setForeground(Design.COLOR_DELETED);
    }
    else {
      jStav.setText(Voucher.getFlgstavName(v.flgstav));
      // Null resets the colour to the default, undoing the deleted colour left by an earlier
      // voucher shown in the same panel.
      jStav.setForeground(null);
    }
  }
}
