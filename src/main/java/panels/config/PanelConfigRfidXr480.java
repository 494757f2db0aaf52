/*
 * Edits the network host of an RFID reader kept in a TngParams set. setData shows the stored Host.
 * doSave replaces the set with the typed text, an address with an optional port as the hint line
 * says, and saves it as typed.
 */
package panels.config;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import library.Nat;
import library.TngParams;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;

/**
 * Configuration panel of the Motorola XR480 RFID reader: its Host ("ip[:port]").
 */
public class PanelConfigRfidXr480 extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelHost = new TngLabel();
  private TngLabel jLabelHostInfo = new TngLabel();
  private TngTextField jHost = new TngTextField();
  private TngParams params;

  public PanelConfigRfidXr480()
  {
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Konfigurácia RFID skenera %1", "Motorola XR480"));
    jLabelHost.setText(Nat.x("Host"));
    // Hint shown in column 1 under the field, in smaller italics.
    jLabelHostInfo.setText(Nat.x("adresa[:port]"));
    jLabelHostInfo.changeFontRelative(Font.ITALIC, 0.8f);
    add(jLabelHost, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jHost, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(jLabelHostInfo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jHost.setColumns(24);
    setOptimalSize();
  }

  public void setData(TngParams params)
  {
    this.params = params;
    jHost.setText(params.getString("Host"));
  }

  @Override
  public boolean doSave() throws Exception
  {
    // The set is cleared first, so Host is its only key; an empty host is saved as well.
    params.clear();
    params.setString("Host", jHost.getText());
    params.save();
    return true;
  }
}
