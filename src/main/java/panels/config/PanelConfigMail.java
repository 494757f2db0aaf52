/*
 * Edits the SMTP settings kept in a TngParams block and turns them into the mail sender that
 * KasaShare holds. setData copies the stored values into the fields. doValidate checks them only
 * while sending is switched on. doSave clears the block and writes every key back. The static
 * apply reads the same keys and hands KasaShare either a configured TngSmtp or null. testSend
 * builds a TngSmtp from the unsaved field values and posts one message to an address asked for
 * through PanelConfigMailTest.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;

import kasa.KasaShare;

import library.Nat;
import library.TngParams;
import library.TngSmtp;
import library.TngUtilities;

import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;

import swing.TngSwing;
import swing.TngValidationError;
import swing.TngWaitCursor;
import swing.component.TngCheckBox;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngPasswordField;
import swing.component.TngTextField;
import swing.component.TngTextFieldInteger;

public class PanelConfigMail extends TngPanel
{
  private GridBagLayout gridBagLayout1 =new GridBagLayout();
  private TngLabel jLabelSender =new TngLabel();
  private TngLabel jLabelHost =new TngLabel();
  private TngLabel jLabelPort =new TngLabel();
  private TngLabel jLabelUser =new TngLabel();
  private TngLabel jLabelPswd =new TngLabel();
  private TngLabel jLabelSecurity =new TngLabel();
  private TngCheckBox jEnabled =new TngCheckBox();
  private TngTextField jSender =new TngTextField();
  private TngTextField jHost =new TngTextField();
  private TngTextFieldInteger jPort =new TngTextFieldInteger();
  private TngTextField jUser =new TngTextField();
  private TngPasswordField jPswd =new TngPasswordField();
  private TngComboBox jSecurity =new TngComboBox();
  private ToolsButtonDefault btnTestSend =new ToolsButtonDefault();

  /**
   * Block passed to setData; doSave writes into this same object, so setData has to run before
   * doSave.
   */
  private TngParams params;

  /**
   * Recipient of the previous test send, offered as the default in the next test dialog; it is
   * null until a dialog is first confirmed and lasts only as long as this panel.
   */
  private String lastMailTo;

  /**
   * A failure in jbInit is shown to the user rather than thrown, so the panel is still created,
   * possibly with a partial layout.
   */
  public PanelConfigMail()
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

  /**
   * Lays the form out as a check box spanning both columns on row 0, label and field pairs on rows
   * 1 to 6, and the test button in the right column on row 7; only fields with weightx 1.0 take
   * extra width, so port and security keep their natural size.
   */
  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    jEnabled.setText(Nat.x("Povoliť odosielanie mailov"));
    jEnabled.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        jEnabled_itemStateChanged();
      }
    });
    jLabelSender.setText(Nat.x("Odosielateľ"));
    jLabelHost.setText(Nat.x("Server"));
    jLabelPort.setText(Nat.x("Port"));
    jLabelUser.setText(Nat.x("Užívateľ"));
    jLabelPswd.setText(Nat.x("Heslo"));
    jLabelSecurity.setText(Nat.x("Zabezpečenie"));
    btnTestSend.setText(Nat.x("Skúška odoslania mailu"));
    btnTestSend.setHightByComponent(jHost);
    btnTestSend.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        testSend();
      }
    });

    this.add(jEnabled      , new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
    this.add(jLabelSender  , new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jSender     , new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelHost  , new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jHost     , new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelPort  , new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jPort     , new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelUser  , new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jUser     , new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelPswd  , new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jPswd     , new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelSecurity  , new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jSecurity     , new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(btnTestSend   , new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));

    jHost.setColumns(32);
    jPort.setMinValue(1);
    // 1 to 65535 is the full range of TCP port numbers.
    jPort.setMaxValue(65535);
    jPort.setColumns(4);

    // The security choices come from TngSmtp.SECURITES; setData and apply fall back to "NONE" when
    // no value is stored.
    jSecurity.setModel(new DefaultComboBoxModel<>(TngSmtp.SECURITES));
  }

  /**
   * Passes the check box state to TngPanel.enableContent for the whole panel, which holds the
   * check box too, so the box is re-enabled at once; without that line, unticking it would leave
   * no way to tick it again.
   */
  private void jEnabled_itemStateChanged()
  {
    boolean enabled =jEnabled.isSelected();

    TngPanel.enableContent(this, enabled);
    jEnabled.setEnabled(true);
  }

  /**
   * The handler is called directly because Swing fires an ItemEvent only when the selection
   * changes. Loading false into an already unticked box would otherwise leave the fields' enabled
   * state unsynced. Port defaults to 25, and the stored password is decrypted with "" as the
   * second argument.
   */
  public void setData(TngParams params)
  {
    this.params =params;

    jEnabled.setSelected(params.getBoolean("Povolene", false));
    jEnabled_itemStateChanged();
    jSender  .setText(params.getString("Odosielatel"));
    jHost    .setText(params.getString("Host"));
    jPort    .setInteger(params.getInt("Port", 25));
    jUser    .setText(params.getString("Uzivatel"));
    jPswd    .setText(TngUtilities.decryptPassword(params.getString("Heslo"),""));
    jSecurity.setText(params.getString("Zabezpecenie", "NONE"));
  }

  @Override
  public void doValidate(TngValidationError errors)
  {
    // With sending off, nothing is checked and doSave stores whatever the fields hold; with it on,
    // each empty field adds its own error, so several can be reported at once.
    if(!jEnabled.isSelected()) return;

    if(jSender.isEmpty())
    {
      errors.addError(jSender, Nat.x("Zadajte odosielateľa"));
    }

    if(jHost.isEmpty())
    {
      errors.addError(jHost, Nat.x("Zadajte server"));
    }

    if(jPort.isEmpty())
    {
      errors.addError(jPort, Nat.x("Zadajte port"));
    }

    if(jUser.isEmpty())
    {
      errors.addError(jUser, Nat.x("Zadajte užívateľa"));
    }

    if(jPswd.isEmpty())
    {
      errors.addError(jPswd, Nat.x("Zadajte heslo"));
    }
  }

  @Override
  public boolean doSave() throws Exception
  {
    // Clearing first means keys not written below do not survive a save. Text values are trimmed,
    // but the password is not. The password is stored through encryptPassword, matching the
    // decryptPassword calls in setData and apply.
    params.clear();
    params.setBoolean("Povolene", jEnabled.isSelected());
    params.setString ("Odosielatel", jSender.getText().trim());
    params.setString ("Host", jHost.getText().trim());
    params.setInt    ("Port", jPort.getInteger());
    params.setString ("Uzivatel", jUser.getText().trim());
    params.setString ("Heslo", TngUtilities.encryptPassword(jPswd.getPass()));
    params.setString ("Zabezpecenie", jSecurity.getText());

    return true;
  }

  /** Nastavi sa SMTP pre kasu (null ak je odosielanie vypnute).
  */
  public static void apply(TngParams params)
  {
    // Reads the same keys with the same defaults as setData (port 25, security "NONE"), so a block
    // written by doSave is applied exactly as it was edited.
    TngSmtp smtp =null;

    boolean enabled =params.getBoolean("Povolene", false);

    if(enabled)
    {
      String sender =params.getString("Odosielatel");
      String  host  =params.getString("Host");
      int     port  =params.getInt("Port", 25);
      String  user  =params.getString("Uzivatel");
      String  pswd  =TngUtilities.decryptPassword(params.getString("Heslo"),"");
      String  sec   =params.getString("Zabezpecenie", "NONE");

      smtp =new TngSmtp();

      smtp.setSender   (sender);
      smtp.setHost     (host);
      smtp.setPort     (port);
      smtp.setUsername (user);
      smtp.setPassword (pswd);
      smtp.setSecurity (sec);
    }

    // Called whether or not sending is enabled, so a disabled block replaces any sender set
    // earlier.
    KasaShare.setSmtp(smtp);
  }

  private void testSend()
  {
    // Sends nothing unless validateContainerAndShow accepts the panel. A null from the recipient
    // dialog means it was cancelled or failed.
    if(!validateContainerAndShow(this)) return;

    String mailTo =PanelConfigMailTest.runModal(lastMailTo);

    if(mailTo ==null) return;

    // Remembered before sending, so a failed attempt still offers the same address next time.
    lastMailTo =mailTo;

    try
    {
      // The message is built from the current field values rather than the saved params. A
      // configuration can therefore be tried before it is saved.
      TngWaitCursor.setOn();

      String sender =jSender.getText().trim();
      String  host  =jHost.getText().trim();
      int     port  =jPort.getInteger();
      String  user  =jUser.getText().trim();
      String  pswd  =jPswd.getPass();
      String  sec   =jSecurity.getText();

      TngSmtp smtp =new TngSmtp();

      smtp.setSender   (sender);
      smtp.setHost     (host);
      smtp.setPort     (port);
      smtp.setUsername (user);
      smtp.setPassword (pswd);
      smtp.setSecurity (sec);
      smtp.setSubject  (Nat.x("Skúška odoslania mailu"));
      smtp.setMessage  (Nat.x("Skúška odoslania mailu"));
      smtp.addRecipient(mailTo);

      smtp.post();

      TngSwing.msgInfo(Nat.x("Test odoslania mailu prebehol úspešne,\n" +
                             "skontrolujte či bol mail doručený na %1", mailTo));
    }
    catch(Throwable e)
    {
      TngSwing.msgError(Nat.x("Test odoslania mailu neúspešný.") +
         "\n" + TngUtilities.exceptionText(e));
      return;
    }
    finally
    {
      TngWaitCursor.setOff();
    }
  }
}
