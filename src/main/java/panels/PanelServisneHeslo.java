/*
 * Dialog panel that accepts only when the typed password equals the ServisneHeslo value from the
 * Nastavenia parameters. runModal shows it and returns the dialog's result.
 */
package panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPasswordField;

import kasa.KasaShare;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;

/**
 * Asks for the service password that protects device and terminal settings. The password is the
 * setting Nastavenia/ServisneHeslo (TN_CFG, from the central settings set); while it is not set, nothing passes.
 */
public class PanelServisneHeslo extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelHeslo = new TngLabel();
  private JPasswordField jHeslo = new JPasswordField();

  public PanelServisneHeslo() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Servisné heslo"));
    jLabelHeslo.setText(Nat.x("Heslo"));
    jHeslo.setColumns(20);
    add(jLabelHeslo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jHeslo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  @Override
  public void doAfterShow() {
    jHeslo.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception {
    // Read again on every confirm, so a changed setting applies without reopening. An empty value
    // counts as unset through emptyToNull.
    String heslo = TngUtilities.emptyToNull(KasaShare.getSubParams(KasaShare.PARAMS_NASTAVENIA).getString("ServisneHeslo"));
    if (heslo == null)
      return TngSwing.msgNovalid(Nat.x("Servisné heslo nie je nastavené"), jHeslo);
    // Exact, case-sensitive String comparison; a wrong entry keeps the dialog open and shows a
    // message.
    if (!heslo.equals(new String(jHeslo.getPassword())))
      return TngSwing.msgNovalid(Nat.x("Nesprávne heslo"), jHeslo);
    return true;
  }

  public static boolean runModal() {
    // Creates a new panel on each call, so no earlier entry remains in the field.
    return TngDlg.runModal(new PanelServisneHeslo(), 19);
  }
}
