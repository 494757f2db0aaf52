/*
 * Dialog panel that edits a count in an integer field: setData fills the field, and doSave copies
 * a non-zero value into pocet, which getPocet reads back.
 */
package panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import library.Nat;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextFieldInteger;

/**
 * Number of sets.
 */
public class PanelPocet extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelPocet = new TngLabel();
  private TngTextFieldInteger jPocet = new TngTextFieldInteger();
  private int pocet;

  public PanelPocet() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Počet"));
    jLabelPocet.setText(Nat.x("Počet"));
    jPocet.setColumns(6);
    add(jLabelPocet, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jPocet, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  public void setData(int pocet) {
    jPocet.setInteger(pocet);
  }

  @Override
  public void doAfterShow() {
    jPocet.requestFocusInWindow();
    // Selecting the shown value lets the first typed digit replace it.
    jPocet.selectAll();
  }

  @Override
  public boolean doSave() throws Exception {
    int h = jPocet.getInteger();
    // Zero is refused with a message and the dialog stays open, so pocet keeps its previous value.
    if (h == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte počet"), jPocet);
    pocet = h;
    return true;
  }

  public int getPocet() {
    // Holds 0 until a doSave succeeds.
    return pocet;
  }
}
