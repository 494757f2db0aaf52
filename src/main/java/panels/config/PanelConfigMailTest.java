/*
 * A one-field modal dialog asks for the recipient of a test mail. runModal builds the panel, fills
 * in the previous address and shows it through TngDlg. It returns the trimmed address only when
 * the dialog is confirmed. Cancel or any exception gives null.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import library.Nat;

import panels.TngDlg;
import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;

public class PanelConfigMailTest extends TngPanel
{
  private GridBagLayout gridBagLayout1 =new GridBagLayout();
  private TngLabel jLabelMailTo =new TngLabel();
  private TngTextField jMailTo =new TngTextField();

  private String mailTo;

  public PanelConfigMailTest() throws Exception
  {
    jbInit();
  }

  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    setTitle(Nat.x("Skúška odoslania mailu"));
    jLabelMailTo.setText(Nat.x("Príjemca"));

    this.add(jLabelMailTo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jMailTo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    jMailTo.setColumns(25);

    setOptimalSize();
  }

  private void setData(String mailToDefault)
  {
    jMailTo.setText(mailToDefault);
  }

  @Override
  public boolean doSave() throws Exception
  {
    // Runs when the dialog is confirmed. An empty entry is reported through TngSwing.msgNovalid,
    // whose result becomes the return value. Otherwise mailTo is left for runModal to read.
    mailTo =jMailTo.getText().trim();

    if(mailTo ==null || mailTo.length() ==0)
    {
      return TngSwing.msgNovalid(Nat.x("Zadajte príjemcu"), jMailTo);
    }

    return true;
  }

  public static String runModal(String mailToDefault)
  {
    try
    {
      PanelConfigMailTest p =new PanelConfigMailTest();

      p.setData(mailToDefault);

      // On a false result mailTo is never read, so a cancelled dialog returns null.
      if(!TngDlg.runModal(p, 3)) return null;

      return p.mailTo;
    }
    catch(Throwable e)
    {
      // Errors from building or showing the dialog are displayed and turned into null, so callers
      // only need one null check.
      TngSwing.exceptionShow(e);
      return null;
    }
  }
}
