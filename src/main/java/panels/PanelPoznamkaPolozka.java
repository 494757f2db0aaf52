/*
 * Dialog panel for a free-text row note, chosen from or typed into an editable combo box. The
 * box's choices are loaded from KasaUtilities.loadPoznamky each time the panel is filled. runModal
 * passes the current note in through an AtomicReference and runs the dialog. On confirm it writes
 * back the trimmed text, or null for a blank entry.
 */
package panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultComboBoxModel;

import kasa.KasaUtilities;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngComboBox;
import swing.component.TngLabel;

/**
 * A note of one row (or a reason, e.g. of a storno); mandatoryText makes it required.
 */
public class PanelPoznamkaPolozka extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelPoznamka = new TngLabel();
  private TngComboBox jPoznamka = new TngComboBox(250);
  /**
   * Message shown when the note is left blank; while it is null, a blank note is accepted.
   */
  private String mandatoryText;
  private String poznamkaValue;

  public PanelPoznamkaPolozka() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    add(jLabelPoznamka, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPoznamka.setColumns(30);
    jPoznamka.setMaximumRowCount(20);
    jPoznamka.setEditable(true);
    setOptimalSize();
  }

  private void setData(String title, String mandatoryText, String poznamka) {
    setTitle(title);
    this.mandatoryText = mandatoryText;
    jPoznamka.setModel(new DefaultComboBoxModel<>(KasaUtilities.loadPoznamky()));
    jPoznamka.setText(poznamka);
  }

  @Override
  public void doAfterShow() {
    jPoznamka.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    // Whitespace-only input becomes null here, so it counts as blank for the mandatory check.
    poznamkaValue = TngUtilities.emptyToNull(jPoznamka.getText().trim());
    if (poznamkaValue == null && mandatoryText != null)
      return TngSwing.msgNovalid(mandatoryText, jPoznamka);
    return true;
  }

  public static boolean runModal(String title, String mandatoryText, AtomicReference<String> refPoznamka) {
    PanelPoznamkaPolozka p = new PanelPoznamkaPolozka();
    p.setData(title, mandatoryText, refPoznamka.get());
    // On cancel the reference is left unchanged and false is returned.
    if (!TngDlg.runModal(p, 19))
      return false;
    refPoznamka.set(p.poznamkaValue);
    return true;
  }
}
