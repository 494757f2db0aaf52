/*
 * Edits the settings that the Nike class reads from a TngParams block: organization, key, payout
 * limit, and the test and log switches. setData loads the fields, and doValidate requires
 * organization and key only while the feature is enabled. doSave clears the block and rewrites
 * every key. The static apply copies the same keys into Nike's static fields. testConnection
 * passes the unsaved field values to Nike.testConnection and reports the result, and setData must
 * run before doSave.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import library.Nat;
import library.TngConnection;
import library.TngParams;
import library.TngUtilities;

import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;

import plugin.Nike;

import swing.TngSwing;
import swing.TngValidationError;
import swing.TngWaitCursor;
import swing.component.TngCheckBox;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

public class PanelConfigNike extends TngPanel
{
  private GridBagLayout gridBagLayout1 =new GridBagLayout();
  private TngLabel jLabelOrganization =new TngLabel();
  private TngLabel jLabelKey =new TngLabel();
  private TngLabel jLabelLimit =new TngLabel();
  private TngCheckBox jEnabled =new TngCheckBox();
  private TngTextField jOrganization =new TngTextField();
  private TngTextField jKey =new TngTextField();
  private TngTextFieldBigDecimal jLimit =new TngTextFieldBigDecimal();
  private TngCheckBox jTest =new TngCheckBox();
  private TngCheckBox jLog =new TngCheckBox();
  private ToolsButtonDefault btnTestConnection =new ToolsButtonDefault();

  /**
   * Block passed to setData and rewritten in place by doSave.
   */
  private TngParams params;

  /**
   * A failure in jbInit is shown rather than thrown, so the panel is still created.
   */
  public PanelConfigNike()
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
   * The test and log check boxes sit in the right column without labels. The limit field does not
   * stretch, while organization and key take the extra width.
   */
  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    jEnabled.setText(Nat.x("Povoliť vyplácanie žrebov Niké"));
    jEnabled.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        jEnabled_itemStateChanged();
      }
    });
    jLabelOrganization.setText(Nat.x("Identifikátor organizácie"));
    jLabelKey.setText(Nat.x("Autorizačný kľúč"));
    jLabelLimit.setText(Nat.x("Maximálna suma výplaty výhry"));
    jTest.setText(Nat.x("Testovacia prevádzka"));
    jLog.setText(Nat.x("Zapisovať priebeh komunikácie do log súboru"));
    btnTestConnection.setText(Nat.x("Test pripojenia"));
    btnTestConnection.setHightByComponent(jOrganization);
    btnTestConnection.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        testConnection();
      }
    });

    this.add(jEnabled      , new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
    this.add(jLabelOrganization  , new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jOrganization     , new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelKey  , new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jKey     , new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelLimit  , new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    this.add(jLimit     , new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jTest    , new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
    this.add(jLog     , new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(btnTestConnection   , new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));

    jOrganization.setColumns(32);
    jLimit.setFieldSize('+', 8, 2);
    jLimit.setMinDecimals(2);
    jLimit.setColumns(10);
  }

  /**
   * The check box is re-enabled after enableContent so that unticking it never locks the user out
   * of ticking it again.
   */
  private void jEnabled_itemStateChanged()
  {
    boolean enabled =jEnabled.isSelected();

    TngPanel.enableContent(this, enabled);
    jEnabled.setEnabled(true);
  }

  /**
   * The handler is called directly because setSelected fires no ItemEvent when the state is
   * unchanged. Limit falls back to Nike.DEF_LIMIT, and test and log default to false.
   */
  public void setData(TngParams params)
  {
    this.params =params;

    jEnabled.setSelected(params.getBoolean("Povolene", false));
    jEnabled_itemStateChanged();
    jOrganization.setText(params.getString("Organization"));
    jKey.setText(params.getString("Key"));
    jLimit.setBigDecimal(params.getBigDecimal("Limit", Nike.DEF_LIMIT));
    jTest.setSelected(params.getBoolean("Test", false));
    jLog.setSelected(params.getBoolean("Log", false));
  }

  @Override
  public void doValidate(TngValidationError errors)
  {
    // Only organization and key are required, and only while enabled; the limit is never checked
    // here.
    if(!jEnabled.isSelected()) return;

    if(jOrganization.isEmpty())
    {
      errors.addError(jOrganization, Nat.x("Zadajte identifikátor organizácie"));
    }

    if(jKey.isEmpty())
    {
      errors.addError(jKey, Nat.x("Zadajte autorizačný kľúč"));
    }
  }

  @Override
  public boolean doSave() throws Exception
  {
    // Clearing first drops any keys not rewritten below. Organization and key are trimmed, while
    // the limit is stored as the field returns it.
    params.clear();
    params.setBoolean("Povolene", jEnabled.isSelected());
    params.setString ("Organization", jOrganization.getText().trim());
    params.setString ("Key", jKey.getText().trim());
    params.setBigDecimal ("Limit", jLimit.getBigDecimal());
    params.setBoolean("Test", jTest.isSelected());
    params.setBoolean("Log", jLog.isSelected());

    return true;
  }

  /**
   * Every static field is assigned even when "Povolene" is false, so Nike always holds the values
   * from the last applied block. Defaults match setData, with the limit falling back to
   * Nike.DEF_LIMIT.
   */
  public static void apply(TngParams params)
  {
    Nike.enabled      =params.getBoolean("Povolene", false);
    Nike.organization =params.getString ("Organization");
    Nike.key          =params.getString ("Key");
    Nike.limit        =params.getBigDecimal ("Limit", Nike.DEF_LIMIT);
    Nike.test         =params.getBoolean("Test", false);
    Nike.log          =params.getBoolean("Log", false);
  }

  private void testConnection()
  {
    // Returns without contacting the server unless validateContainerAndShow accepts the panel.
    if(!validateContainerAndShow(this)) return;

    TngConnection connection =new TngConnection();

    try
    {
      TngWaitCursor.setOn();

      String organization =jOrganization.getText().trim();
      String key          =jKey.getText().trim();
      boolean test        =jTest.isSelected();
      boolean log         =jLog.isSelected();

      // Uses the current, unsaved field values; the limit plays no part in the test.
      Nike.testConnection(organization, key, test, log);

      TngSwing.msgInfo(Nat.x("Test pripojenia na server Niké prebehol úspešne"));
    }
    catch(Throwable e)
    {
      TngSwing.msgError(Nat.x("Test pripojenia na server Niké API neúspešný.")
          + "\n" + TngUtilities.exceptionText(e));
      return;
    }
    finally
    {
      connection.close();

      TngWaitCursor.setOff();
    }
  }
}
