/*
 * Cashier login dialog. runModal first calls setData to load the cashiers from the local database
 * into the combo box, opens the dialog only if that succeeds, and returns the accepted cashier or
 * null. When the local list is empty and KasaShare.isRealCentrala is true, one synchronization is
 * tried and the list is read again. doSave checks the selected cashier's password and stores the
 * cashier in pokladnik only on success; runModal reads that field after the dialog returns true.
 */
package panels;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

import kasa.KasaShare;
import kasa.Pokladnik;

import library.Nat;

import panels.tools.ToolsPanelPokladna;
import swing.TngSwing;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngPasswordField;

/**
 * Login of a cashier: choice of the cashier and his password.
 */
public class PanelLogin extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelPokladnik = new TngLabel();
  private TngLabel jLabelHeslo = new TngLabel();
  private TngComboBox<Pokladnik> jPokladnik = new TngComboBox<>();
  private TngPasswordField jHeslo = new TngPasswordField();
  /**
   * Set only by a successful doSave; stays null when the login is cancelled or fails.
   */
  private Pokladnik pokladnik;

  public PanelLogin()
  {
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Prihlásenie pokladníka"));
    jLabelPokladnik.setText(Nat.x("Pokladník"));
    jLabelHeslo.setText(Nat.x("Heslo"));
    // The cashier combo uses a bold 16-point font.
    jPokladnik.setFont(jPokladnik.getFont().deriveFont(Font.BOLD, 16f));
    jHeslo.setColumns(20);
    add(jLabelPokladnik, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 6, 10), 0, 0));
    add(jPokladnik, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
    add(jLabelHeslo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jHeslo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Enter in the password field confirms the login
    jHeslo.addActionListener(e -> dlgOkAction());
    setOptimalSize();
  }

  private boolean setData()
  {
    try
    {
      List<Pokladnik> list = Pokladnik.loadAll(KasaShare.connectionLocal);
      if (list.isEmpty() && KasaShare.isRealCentrala())
      {
        // a new till gets its cashiers by the first import from the central
        ToolsPanelPokladna.synchronize(false, false);
        // The list is read again after the synchronization; if it is still empty, the warning
        // below ends the login.
        list = Pokladnik.loadAll(KasaShare.connectionLocal);
      }
      if (list.isEmpty())
        return TngSwing.msgWarning(Nat.x("Nie je definovaný žiaden pokladník"));
      jPokladnik.setModel(new DefaultComboBoxModel<>(new Vector<>(list)));
      return true;
    }
    catch (Throwable e)
    {
      // Any failure in loading or synchronizing is shown, and runModal then returns null.
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  @Override
  public void doAfterShow()
  {
    // DefaultComboBoxModel preselects the first cashier, so with focus in the password field that
    // cashier can log in by typing the password and pressing Enter.
    jHeslo.requestFocusInWindow();
  }

  @Override
  public boolean doSave() throws Exception
  {
    Pokladnik p = (Pokladnik) jPokladnik.getSelectedItem();
    if (p == null)
      return TngSwing.msgNovalid(Nat.x("Zvoľte pokladníka"), jPokladnik);
    // A wrong password clears the field so the next attempt starts empty, and the field is marked
    // as invalid.
    if (!p.checkHeslo(jHeslo.getPass()))
    {
      jHeslo.setText("");
      return TngSwing.msgNovalid(Nat.x("Nesprávne heslo"), jHeslo);
    }
    pokladnik = p;
    return true;
  }

  /** @return logged cashier or null (cancel) */
  public static Pokladnik runModal()
  {
    PanelLogin p = new PanelLogin();
    if (!p.setData())
      return null;
    if (!TngDlg.runModal(p, 19))
      return null;
    return p.pokladnik;
  }
}
