/*
 * Dialog panel that edits the discount, discount type and note of one voucher row. setData copies
 * them from a VoucherItem and remembers the old discount. doSave checks the range and, when the
 * configuration requires it, a note for a changed discount. It then stores the results, which the
 * caller reads through getZlava, getZlavaTyp and getPoznamka.
 */
package panels;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngCheckBox;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

/**
 * Item discount in percent. Type 'C' combines it with the voucher discount, 'B' uses it alone.
 */
public class PanelZlava extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jTovar = new TngLabel();
  private TngLabel jLabelZlava = new TngLabel();
  private TngLabel jLabelPercent = new TngLabel();
  private TngLabel jLabelPoznamka = new TngLabel();
  private TngTextFieldBigDecimal jZlava = new TngTextFieldBigDecimal();
  private TngCheckBox jKombinovat = new TngCheckBox();
  private TngTextField jPoznamka = new TngTextField(250);
  /**
   * Discount at the time the panel was filled, compared in doSave to detect a change.
   */
  private BigDecimal zlavaOld;
  private BigDecimal zlava;
  private String poznamka;

  public PanelZlava() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Zľava na položku"));
    jLabelZlava.setText(Nat.x("Zľava"));
    jLabelPercent.setText(Nat.nox("%"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jKombinovat.setText(Nat.x("Kombinovať s dokladovou zľavou"));
    jTovar.changeFontRelative(Font.BOLD, 1.0f);
    jZlava.setFieldSize(3, 2);
    jZlava.setColumns(8);
    jPoznamka.setColumns(30);
    add(jTovar, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelZlava, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jZlava, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPercent, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 1, 0), 0, 0));
    add(jKombinovat, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  public void setData(VoucherItem vi) {
    jTovar.setText(vi.toString());
    zlavaOld = vi.zl_t;
    jZlava.setBigDecimal(vi.zl_t);
    // Any type other than 'B' shows as combined, so an item with a different or unset type comes
    // back as 'C' from getZlavaTyp.
    jKombinovat.setSelected(vi.zlavaTyp != 'B');
    jPoznamka.setText(vi.poznamka);
    setOptimalSize();
  }

  @Override
  public void doAfterShow() {
    jZlava.requestFocusInWindow();
    jZlava.selectAll();
  }

  @Override
  public boolean doSave() throws Exception {
    BigDecimal z = jZlava.getBigDecimal();
    // Both bounds are inclusive: 0 and 100 pass, while -1 or 100.5 are refused.
    if (z.signum() < 0 || z.compareTo(Voucher.BIG_100) > 0)
      return TngSwing.msgNovalid(Nat.x("Zľava musí byť od 0 do 100%"), jZlava);
    String pozn = TngUtilities.emptyToNull(jPoznamka.getText().trim());
    // A null old discount counts as zero, so old null with new 0 is no change, while old 5 with
    // new 10 is a change.
    boolean changed = KasaUtilities.nullToZero(zlavaOld).compareTo(z) != 0;
    // A note is demanded only when all three hold: the note is blank, the discount changed and
    // povinnaPoznamkaPriZlave is set.
    if (pozn == null && changed && KasaShare.config.povinnaPoznamkaPriZlave)
      return TngSwing.msgNovalid(Nat.x("Položka so zmenenou zľavou musí mať zadanú poznámku"), jPoznamka);
    // Stored through zeroToNull, the counterpart of the nullToZero used for the old value in the
    // comparison.
    zlava = KasaUtilities.zeroToNull(z);
    poznamka = pozn;
    return true;
  }

  public BigDecimal getZlava() {
    return zlava;
  }

  public char getZlavaTyp() {
    // Read directly from the checkbox at call time, not saved by doSave.
    return jKombinovat.isSelected() ? 'C' : 'B';
  }

  public String getPoznamka() {
    return poznamka;
  }
}
