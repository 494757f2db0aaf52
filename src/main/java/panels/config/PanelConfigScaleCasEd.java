/*
 * Edits the serial port and weighing mode of a scale kept in a TngParams set. jbInit fills an
 * editable port list and a two-entry mode list. setData selects the stored values, and doSave
 * replaces the set with them and saves it.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;

import library.Nat;
import library.TngParams;
import library.TngPorts;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngComboBox;
import swing.component.TngLabel;

/**
 * Configuration panel of the CAS-ED scale: ComPort and RezimVazenia (0 = the weight is read at
 * once, 1 = the weighing is shown).
 */
public class PanelConfigScaleCasEd extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelPort = new TngLabel();
  private TngLabel jLabelRezim = new TngLabel();
  private TngComboBox jPort = new TngComboBox();
  private TngComboBox jRezim = new TngComboBox();
  private TngParams params;

  public PanelConfigScaleCasEd()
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
    setTitle(Nat.x("Konfigurácia váhy %1", "CAS-ED"));
    jLabelPort.setText(Nat.x("Port"));
    jLabelRezim.setText(Nat.x("Režim váženia"));
    add(jLabelPort, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jPort, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelRezim, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jRezim, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Ports are probed with fixed line settings. A null result leaves the list empty, and a port
    // can be typed instead because the combo is editable.
    String[] ports = TngPorts.getSerialPorts("9600,N,8,1");
    if (ports != null)
      jPort.setModel(new DefaultComboBoxModel<>(ports));
    jPort.setEditable(true);
    // The entry's position is the stored value, so changing the order of the entries changes the
    // meaning of saved settings.
    jRezim.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Okamžité načítanie hmotnosti"), Nat.x("Zobraziť priebeh váženia") }));
    setOptimalSize();
  }

  public void setData(TngParams params)
  {
    this.params = params;
    jPort.setText(params.getString("ComPort"));
    // A missing RezimVazenia selects the first mode.
    jRezim.setSelectedIndex(params.getInt("RezimVazenia", 0));
  }

  @Override
  public boolean doSave() throws Exception
  {
    // Clearing drops all other keys before the two values are written.
    params.clear();
    params.setString("ComPort", jPort.getText());
    params.setInt("RezimVazenia", jRezim.getSelectedIndex());
    params.save();
    return true;
  }
}
