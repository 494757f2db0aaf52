/*
 * Edits the unit price and note of one voucher row. setData shows the list price and loads the
 * current price both into the field and into cenaOld as a baseline; it ticks the discount box when
 * the row's type is 'B' or 'C'. doSave validates the input and stores the price and note. The
 * caller then reads getCena, getPoznamka and getZlavaTyp.
 */
package panels;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.VoucherItem;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngCheckBox;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

/**
 * Manual unit price of one row. Without "Povoliť zľavy" the row gets type 'A' (no further
 * discount), otherwise 'C'.
 */
public class PanelCena extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jTovar = new TngLabel();
  private TngLabel jLabelCennik = new TngLabel();
  private TngLabel jCennik = new TngLabel();
  private TngLabel jLabelCena = new TngLabel();
  private TngLabel jLabelPoznamka = new TngLabel();
  private TngTextFieldBigDecimal jCena = new TngTextFieldBigDecimal();
  private TngCheckBox jPovolitZlavy = new TngCheckBox();
  private TngTextField jPoznamka = new TngTextField(250);
  /**
   * Price at load time, used only by doSave to detect whether the price changed.
   */
  private BigDecimal cenaOld;
  private BigDecimal cena;
  private String poznamka;

  public PanelCena() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zmena ceny"));
    jLabelCennik.setText(Nat.x("Cenníková cena"));
    jLabelCena.setText(Nat.x("Nová cena"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jPovolitZlavy.setText(Nat.x("Povoliť zľavy"));
    jTovar.changeFontRelative(Font.BOLD, 1.0f);
    jCena.setFieldSize(9, 2);
    jCena.setMinDecimals(2);
    jCena.setColumns(12);
    jPoznamka.setColumns(30);
    add(jTovar, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelCennik, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jCennik, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelCena, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jCena, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jPovolitZlavy, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  public void setData(VoucherItem vi) {
    jTovar.setText(vi.toString());
    // A row without a list price shows a dash.
    jCennik.setText(vi.cennik == null ? "-" : TngUtilities.price(vi.cennik));
    cenaOld = vi.cena_t;
    jCena.setBigDecimal(vi.cena_t);
    // Both 'B' and 'C' tick the box, but getZlavaTyp only returns 'C' or 'A', so a 'B' row comes
    // back as 'C' when the box stays ticked.
    jPovolitZlavy.setSelected(vi.zlavaTyp == 'B' || vi.zlavaTyp == 'C');
    jPoznamka.setText(vi.poznamka);
    setOptimalSize();
  }

  @Override
  public void doAfterShow() {
    jCena.requestFocusInWindow();
    // Selecting the whole value lets the first keystroke replace the old price.
    jCena.selectAll();
  }

  @Override
  public boolean doSave() throws Exception {
    BigDecimal c = jCena.getBigDecimal();
    String pozn = TngUtilities.emptyToNull(jPoznamka.getText().trim());
    // A missing old price counts as a change; compareTo ignores scale, so 10.5 against 10.50 is no
    // change.
    boolean changed = cenaOld == null || cenaOld.compareTo(c) != 0;
    // When the configuration requires a note on price changes, a changed price with an empty note
    // keeps the dialog open with focus on the note. An unchanged price passes without a note.
    if (pozn == null && changed && KasaShare.config.povinnaPoznamkaPriZlave)
      return TngSwing.msgNovalid(Nat.x("Položka so zmenenou cenou musí mať zadanú poznámku"), jPoznamka);
    // The results are written only after validation passes, so a refused save leaves the earlier
    // values in place.
    cena = c;
    poznamka = pozn;
    return true;
  }

  public BigDecimal getCena() {
    return cena;
  }

  public char getZlavaTyp() {
    // Read from the checkbox when called, not from a value saved by doSave.
    return jPovolitZlavy.isSelected() ? 'C' : 'A';
  }

  public String getPoznamka() {
    return poznamka;
  }
}
