/*
 * Dialog panel that edits a serial number, with an optional bold info line above it. setData fills
 * the field, sets whether a value is required and sets the info text. doSave copies the trimmed
 * value into vyrcislo for getVyrcislo, or null when the field is blank.
 */
package panels;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextFieldUpperCase;

/**
 * Serial number of a row or a set.
 */
public class PanelVyrcislo extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jInfo = new TngLabel();
  private TngLabel jLabelVyrcislo = new TngLabel();
  private TngTextFieldUpperCase jVyrcislo = new TngTextFieldUpperCase(30);
  private boolean required;
  private String vyrcislo;

  public PanelVyrcislo() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Sériové číslo"));
    jLabelVyrcislo.setText(Nat.x("Sériové číslo"));
    jInfo.changeFontRelative(Font.BOLD, 1.0f);
    jVyrcislo.setColumns(25);
    // Spans both columns of the top row, so the info stands above both the label and the field.
    add(jInfo, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
    add(jLabelVyrcislo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jVyrcislo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  /**
   * info is shown above the field (null hides it); required refuses an empty number.
   */
  public void setData(String vyrcislo, boolean required, String info) {
    this.required = required;
    jVyrcislo.setText(vyrcislo);
    jInfo.setText(info);
    // A null info hides the row. setOptimalSize then runs again because the row's visibility
    // changes the panel's content.
    jInfo.setVisible(info != null);
    setOptimalSize();
  }

  @Override
  public void doAfterShow() {
    jVyrcislo.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    // Whitespace-only input counts as blank: "  " gives null, which is refused when required and
    // otherwise stored as null.
    String h = TngUtilities.emptyToNull(jVyrcislo.getText().trim());
    if (h == null && required)
      return TngSwing.msgNovalid(Nat.x("Zadajte sériové číslo"), jVyrcislo);
    vyrcislo = h;
    return true;
  }

  public String getVyrcislo() {
    // Null until a doSave succeeds, and also null after an accepted blank entry.
    return vyrcislo;
  }
}
