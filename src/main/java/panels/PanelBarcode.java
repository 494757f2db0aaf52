/*
 * Collects one barcode for the sale, either typed into the field or delivered by a reader. A
 * scanned barcode fills the field and submits the dialog, so both paths end in doSave, which trims
 * the text and stores it for getBarcode.
 */
package panels;

import devices.Readers;
import devices.ReadersListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;

/**
 * A barcode typed by hand (or scanned) for the sale.
 */
public class PanelBarcode extends TngPanel implements ReadersListener {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelBarcode = new TngLabel();
  private TngTextField jBarcode = new TngTextField(50);
  /**
   * Set only by doSave; it stays null until a save has been accepted.
   */
  private String barcode;

  public PanelBarcode() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Čiarový kód"));
    jLabelBarcode.setText(Nat.x("Čiarový kód"));
    jBarcode.setColumns(25);
    add(jLabelBarcode, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jBarcode, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  public void setData(String barcode) {
    jBarcode.setText(barcode);
  }

  @Override
  public void doAfterShow() {
    jBarcode.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    // Blank or whitespace-only input becomes null and is refused with a message that focuses the
    // field.
    barcode = TngUtilities.emptyToNull(jBarcode.getText().trim());
    if (barcode == null)
      return TngSwing.msgNovalid(Nat.x("Zadajte čiarový kód"), jBarcode);
    return true;
  }

  public String getBarcode() {
    return barcode;
  }

  public void codeReaded(Object device, String code, int type) {
    // A code of any other reader type is reported as unused and leaves the field untouched.
    if (type != Readers.TYPE_BARCODE) {
      Readers.showMsgUnusedCode(code);
      return;
    }
    jBarcode.setText(code);
    // Submits the dialog as if OK were pressed, so the scanned code goes through doSave like typed
    // input.
    dlgOkAction();
  }
}
