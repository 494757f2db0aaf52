/*
 * Asks how many copies of a gift voucher to print, starting at 1, and lets the caller read the
 * number after the dialog closes through getCopies.
 */
package panels.plugin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import library.Nat;

import panels.TngPanel;

import swing.TngSwing;
import swing.TngValidationError;
import swing.component.TngLabel;
import swing.component.TngTextFieldInteger;

/**
 * Asks for the number of copies of a gift voucher.
 */
public class PanelTalosDarcekyPrint extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelCopies = new TngLabel();
  private TngTextFieldInteger jCopies = new TngTextFieldInteger();

  public PanelTalosDarcekyPrint()
  {
    try {
      jbInit();
    } catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Tlač darčeka"));
    jLabelCopies.setText(Nat.x("Počet výtlačkov"));
    this.add(jLabelCopies, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jCopies, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jCopies.setColumns(3);
    jCopies.setInteger(1);
    setOptimalSize();
  }

  @Override
  public void doValidate(TngValidationError errors)
  {
    Integer copies = jCopies.getInteger();
    // Accepts only 1 to 9 copies; an empty field gives null and is rejected like a value out of
    // range, for example 0 or 10.
    if (copies == null || copies < 1 || copies > 9)
      errors.addError(jCopies, Nat.x("Zadajte počet výtlačkov 1 až 9"));
  }

  public int getCopies()
  {
    Integer copies = jCopies.getInteger();
    // Gives 0 for an empty field, so a caller that reads it without a passed validation gets no
    // copies instead of an exception.
    return copies == null ? 0 : copies;
  }
}
