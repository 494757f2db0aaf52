/*
 * Dialog panel for one name. setData prefills the field and sets whether an empty name is allowed.
 * doSave trims the text, turns an empty result into null and refuses it only when required is set.
 * getNazov returns the value stored by the last successful doSave, so the caller runs the dialog
 * itself and reads the name afterwards.
 */
package panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;

/**
 * Name of a set (or another record); required refuses an empty name.
 */
public class PanelNazov extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelNazov = new TngLabel();
  private TngTextField jNazov = new TngTextField(100);
  private boolean required;
  /**
   * Null before a successful save, and also after saving an empty name when required is false.
   */
  private String nazov;

  public PanelNazov() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Názov"));
    jLabelNazov.setText(Nat.x("Názov"));
    jNazov.setColumns(30);
    add(jLabelNazov, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jNazov, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  public void setData(String nazov, boolean required) {
    this.required = required;
    jNazov.setText(nazov);
  }

  @Override
  public void doAfterShow() {
    jNazov.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    // Whitespace-only input trims to empty and is turned into null, so it counts as no name.
    String h = TngUtilities.emptyToNull(jNazov.getText().trim());
    if (h == null && required)
      return TngSwing.msgNovalid(Nat.x("Zadajte názov"), jNazov);
    nazov = h;
    return true;
  }

  public String getNazov() {
    return nazov;
  }
}
