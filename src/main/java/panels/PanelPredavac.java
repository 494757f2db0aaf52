/*
 * Dialog panel that edits a salesperson code and records which rows the change applies to. Each of
 * the three buttons, and Enter in the text field, stores its mode in changeMode and then starts
 * the dialog's confirm. The caller reads getPredavac and getChangeMode afterwards. The third
 * button is shown only when setData reports that rows without a salesperson exist.
 */
package panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngTextFieldUpperCase;

/**
 * Salesperson of the rows. The dialog has no OK button: each of the three buttons picks the change
 * mode (0 = selected row, 1 = all rows, 2 = rows without a salesperson) and confirms.
 */
public class PanelPredavac extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelPredavac = new TngLabel();
  private TngTextFieldUpperCase jPredavac = new TngTextFieldUpperCase(20);
  private TngButton jPolozka = new TngButton();
  private TngButton jVsetky = new TngButton();
  private TngButton jPrazdne = new TngButton();
  /**
   * Stays -1 until a button or Enter sets it. doSave refuses while it is negative, so a confirm
   * not started by one of these controls saves nothing.
   */
  private int changeMode = -1;
  private String predavac;

  public PanelPredavac() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Predavač"));
    jLabelPredavac.setText(Nat.x("Predavač"));
    jPredavac.setColumns(15);
    jPredavac.enterNotTransferFocus();
    // Enter in the field acts like the selected-row button, mode 0.
    jPredavac.addActionListener(createListener(0));
    jPolozka.setText(Nat.x("Vybraná položka"));
    jPolozka.setHitKey(KeyEvent.VK_F2);
    jPolozka.addActionListener(createListener(0));
    jVsetky.setText(Nat.x("Všetky položky"));
    jVsetky.setHitKey(KeyEvent.VK_F3);
    jVsetky.addActionListener(createListener(1));
    jPrazdne.setText(Nat.x("Položky bez predavača"));
    jPrazdne.setHitKey(KeyEvent.VK_F4);
    jPrazdne.addActionListener(createListener(2));
    add(jLabelPredavac, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 8, 10), 0, 0));
    add(jPredavac, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0));
    add(jPolozka, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
    add(jVsetky, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
    add(jPrazdne, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  private ActionListener createListener(final int mode) {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Set before confirming, since doSave checks changeMode.
        changeMode = mode;
        dlgOkAction();
      }
    };
  }

  public void setData(String predavac, boolean existsEmpty) {
    jPredavac.setText(predavac);
    // When existsEmpty is false, the button for mode 2 is hidden.
    jPrazdne.setVisible(existsEmpty);
  }

  @Override
  public void doAfterShow() {
    jPredavac.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    if (changeMode < 0)
      return false;
    // A blank or whitespace-only field gives null from getPredavac.
    predavac = TngUtilities.emptyToNull(jPredavac.getText().trim());
    return true;
  }

  public String getPredavac() {
    return predavac;
  }

  public int getChangeMode() {
    return changeMode;
  }
}
