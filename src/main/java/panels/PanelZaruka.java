/*
 * Dialog panel that edits one date. setData fills the date field, and doSave copies whatever the
 * field holds, including null, into zaruka for getZaruka.
 */
package panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import library.Nat;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextFieldDate;

/**
 * Warranty end date of a row; an empty date means no warranty.
 */
public class PanelZaruka extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelZaruka = new TngLabel();
  private TngTextFieldDate jZaruka = new TngTextFieldDate();
  private Date zaruka;

  public PanelZaruka() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Záruka"));
    jLabelZaruka.setText(Nat.x("Záruka do"));
    add(jLabelZaruka, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jZaruka, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  public void setData(Date zaruka) {
    jZaruka.setDate(zaruka);
  }

  @Override
  public void doAfterShow() {
    jZaruka.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    // The field's result is taken as it is; there is no check, so any date the field yields is
    // accepted.
    zaruka = jZaruka.getDate();
    return true;
  }

  public Date getZaruka() {
    // Null before doSave, and also after confirming an empty field.
    return zaruka;
  }
}
