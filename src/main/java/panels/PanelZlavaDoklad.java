/*
 * Edits a percentage discount for the whole voucher, plus the voucher note. setData loads both
 * from a Voucher and remembers the starting discount. The owning dialog then calls doAfterShow and
 * later doSave. doSave checks that the discount is between zero and Voucher.BIG_100. When the
 * configuration demands it, doSave also requires a note if the discount changed. Only after both
 * checks pass does doSave copy the values into the fields that getZlava and getPoznamka return.
 */
package panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

/**
 * Discount in percent on the whole voucher, with the voucher note.
 */
public class PanelZlavaDoklad extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelZlava = new TngLabel();
  private TngLabel jLabelPercent = new TngLabel();
  private TngLabel jLabelPoznamka = new TngLabel();
  private TngTextFieldBigDecimal jZlava = new TngTextFieldBigDecimal();
  private TngTextField jPoznamka = new TngTextField(250);
  /**
   * Discount as it was at setData, used only to detect a change in doSave; it may be null and is
   * then compared as zero.
   */
  private BigDecimal zlavaOld;
  /**
   * Result fields, still null until a doSave call passes all checks; callers read them through the
   * getters after the dialog closes.
   */
  private BigDecimal zlava;
  private String poznamka;

  public PanelZlavaDoklad() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zľava na doklad"));
    jLabelZlava.setText(Nat.x("Zľava"));
    jLabelPercent.setText(Nat.nox("%"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jZlava.setFieldSize(3, 2);
    jZlava.setColumns(8);
    jPoznamka.setColumns(30);
    add(jLabelZlava, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jZlava, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    // Weight 1.0 on the percent sign takes all spare width, so the discount field keeps its own
    // size and stays next to its label.
    add(jLabelPercent, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    // The note spans columns 1 and 2 and fills horizontally, running under both the discount field
    // and the percent sign.
    add(jPoznamka, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  public void setData(Voucher voucher) {
    zlavaOld = voucher.zlava;
    jZlava.setBigDecimal(voucher.zlava);
    jPoznamka.setText(voucher.poznamka);
  }

  @Override
  public void doAfterShow() {
    jZlava.requestFocusInWindow();
    jZlava.selectAll();
  }

  @Override
  public boolean doSave() throws Exception {
    BigDecimal z = jZlava.getBigDecimal();
    // signum and compareTo ignore scale, so 0.00 and a value equal to Voucher.BIG_100 pass, while
    // -0.01 fails. On failure the result of msgNovalid is returned and zlava and poznamka stay
    // unchanged.
    if (z.signum() < 0 || z.compareTo(Voucher.BIG_100) > 0)
      return TngSwing.msgNovalid(Nat.x("Zľava musí byť od 0 do 100%"), jZlava);
    // A note of blanks trims to empty and becomes null, so it counts as missing in the check
    // below.
    String pozn = TngUtilities.emptyToNull(jPoznamka.getText().trim());
    // compareTo ignores scale. An old null with a new 0 gives 0 vs 0, which is unchanged. An old 5
    // with a new 5.00 is also unchanged, and an old 5 with a new 10 counts as changed.
    boolean changed = KasaUtilities.nullToZero(zlavaOld).compareTo(z) != 0;
    if (pozn == null && changed && KasaShare.config.povinnaPoznamkaPriZlave)
      return TngSwing.msgNovalid(Nat.x("Doklad so zmenenou zľavou musí mať zadanú poznámku"), jPoznamka);
    // Values are stored only after every check has passed, so a refused save never leaves
    // half-updated results.
    zlava = z;
    poznamka = pozn;
    return true;
  }

  public BigDecimal getZlava() {
    return zlava;
  }

  public String getPoznamka() {
    return poznamka;
  }
}
