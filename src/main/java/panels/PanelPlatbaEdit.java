/*
 * Edits the amount and note of an existing VoucherPlatba in a modal dialog. runModal creates the
 * panel, setData copies the payment's values into the fields and picks the title and limit label,
 * and TngDlg drives the dialog and calls doSave on confirm. doSave checks the entered amount
 * against the negative flag and, for kinds flagged isBankovaKarta, isStravnyListok or
 * isStravnaKarta, against sumaLimit. Only after every check passes does it write back into the
 * passed VoucherPlatba, so the caller's object is changed in place.
 */
package panels;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.PlatbaDruh;
import kasa.VoucherPlatba;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

//======================================================================================== PanelPlatbaEdit
public class PanelPlatbaEdit extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelLimit = new TngLabel();
  private TngLabel jLabelSuma = new TngLabel();
  private TngLabel jLabelPoznamka = new TngLabel();
  private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private TngTextField jPoznamka = new TngTextField(30);

  private VoucherPlatba platba;
  /**
   * When true the amount must be below zero and the title and limit texts use the refund wording;
   * when false the amount must be above zero.
   */
  private boolean negative;
  /**
   * Read only for the three limited kinds, in setData's label and in doSave's check; other kinds
   * never touch it.
   */
  private BigDecimal sumaLimit;

  public PanelPlatbaEdit() throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    setSize(new Dimension(300, 60));
    setLayout(gridBagLayout1);
    jLabelLimit.setText("?");
    jLabelSuma.setText(Nat.x("Suma"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    add(jLabelLimit, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));

    add(jLabelSuma, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelPoznamka, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    jSuma.setFieldSize('±', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    jPoznamka.setColumns(30);
    jLabelLimit.changeFontRelative(Font.BOLD, 1.1f);
  }

  //----------------------------------------------------------------------------------- doSave
  @Override
  public boolean doSave() throws Exception
  {
    BigDecimal suma = jSuma.getBigDecimal();
    // Zero is rejected before the sign checks, so neither sign branch has to deal with it.
    if (suma.signum() == 0)
    {
      return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma);
    }
    if (!negative && suma.signum() < 0)
    {
      return TngSwing.msgNovalid(Nat.x("Suma musí byť kladná"), jSuma);
    }
    if (negative && suma.signum() > 0)
    {
      return TngSwing.msgNovalid(Nat.x("Suma musí byť záporná"), jSuma);
    }

    PlatbaDruh platbaDruh = platba.platbaDruh;
    if (platbaDruh.isBankovaKarta() || platbaDruh.isStravnyListok() || platbaDruh.isStravnaKarta())
    {
      // Comparing absolute values lets one test serve both directions: with negative set,
      // sumaLimit -20.00 and suma -25.00 give 20.00 < 25.00, so the limit counts as exceeded.
      BigDecimal aZ = sumaLimit.abs();
      BigDecimal aS = suma.abs();
      if (aZ.compareTo(aS) < 0)
      {
        String msg;
        if (negative)
        {
          msg = Nat.x("Suma vrátenia presiahla zostávajúcu sumu vrátenia %1 pre tento druhu platby", TngUtilities.numberToString(sumaLimit));
        }
        else
        {
          msg = Nat.x("Suma platby presiahla zostávajúcu sumu %1 pre tento druhu platby", TngUtilities.numberToString(sumaLimit));
        }
        // Going over the limit blocks saving only for isBankovaKarta; the other two kinds show a
        // warning and fall through to the save.
        if (platbaDruh.isBankovaKarta())
        {
          return TngSwing.msgNovalid(msg, jSuma);
        }
        else
        {
          TngSwing.msgWarning(msg);
        }
      }
    }

    // suma
    platba.suma = suma;
    // The payment is written only here, after all checks, so a rejected save leaves the
    // VoucherPlatba untouched; the note is trimmed first.
    platba.setDescription(jPoznamka.getText().trim());

    // done
    return true;
  }

  private void setData(VoucherPlatba platba, boolean negative, BigDecimal sumaLimit)
  {
    this.platba = platba;
    this.negative = negative;
    this.sumaLimit = sumaLimit;
    if (negative)
    {
      setTitle(Nat.x("Vrátenie platby") + " " + platba.getName());
    }
    else
    {
      setTitle(platba.getName());
    }
    jSuma.setBigDecimal(platba.suma);
    jPoznamka.setText(platba.popis);

    // zostatok
    PlatbaDruh platbaDruh = platba.platbaDruh;
    if (platbaDruh.isBankovaKarta() || platbaDruh.isStravnyListok() || platbaDruh.isStravnaKarta())
    {
      if (negative)
      {
        jLabelLimit.setText(Nat.x("Zostávajúca suma pre vrátenie platby tohto druhu je %1", TngUtilities.numberToString(sumaLimit)));
      }
      else
      {
        jLabelLimit.setText(Nat.x("Zostávajúca suma pre platbu tohto druhu je %1", TngUtilities.numberToString(sumaLimit)));
      }
    }
    else
    {
      // Hidden for every other kind; setOptimalSize then sizes the panel for the labels that
      // remain visible.
      jLabelLimit.setVisible(false);
    }
    setOptimalSize();
  }

  //------------------------------------------------------------------------ runModal
  public static boolean runModal(VoucherPlatba platba, boolean negative, BigDecimal sumaLimit)
  {
    try
    {
      PanelPlatbaEdit p = new PanelPlatbaEdit();
      p.setData(platba, negative, sumaLimit);
      return TngDlg.runModal(p, 19);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

} //////////////////////////////////////////////////////////////// PanelPlatbaEdit
