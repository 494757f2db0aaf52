package panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import library.Nat;

import swing.TngSwing;
import swing.TngValidationError;
import swing.component.TngLabel;
import swing.component.TngTextField;

/**
 * Entry of the e-mail address of a recipient.
 */
public class PanelMailTo extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelMail = new TngLabel();
  private TngTextField jMail = new TngTextField(100);

  public PanelMailTo()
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
    jLabelMail.setText(Nat.x("E-mail"));
    jMail.setColumns(30);
    add(jLabelMail, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jMail, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  @Override
  public void doValidate(TngValidationError errors)
  {
    // Trimmed in the same way as the value runModal returns, so the value checked here is the
    // value handed out.
    String mail = jMail.getText().trim();
    if (mail.isEmpty())
      errors.addError(jMail, Nat.x("Zadajte e-mailovú adresu"));
    else if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
      errors.addError(jMail, Nat.x("Nesprávna e-mailová adresa"));
  }

  /** @return the address or null on cancel */
  public static String runModal(String title, String mailToDefault)
  {
    PanelMailTo p = new PanelMailTo();
    p.setTitle(title);
    p.jMail.setText(mailToDefault == null ? "" : mailToDefault);
    if (!TngDlg.runModal(p, 19))
      return null;
    return p.jMail.getText().trim();
  }
}
