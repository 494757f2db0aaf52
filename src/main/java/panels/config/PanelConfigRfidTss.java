/*
 * Edits the serial port of an RFID reader kept in a TngParams set. jbInit offers, in an editable
 * combo, the ports that TngPorts finds for the reader's default line settings. setData shows the
 * stored ComPort, and doSave replaces the set with the entered port and saves it.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;

import devices.Readers;

import library.Nat;
import library.TngParams;
import library.TngPorts;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngComboBox;
import swing.component.TngLabel;

/**
 * Configuration panel of the TSS RFID reader: its ComPort.
 */
public class PanelConfigRfidTss extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelPort = new TngLabel();
  private TngComboBox jPort = new TngComboBox();
  private TngParams params;

  public PanelConfigRfidTss()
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
    setTitle(Nat.x("Konfigurácia RFID skenera %1", "TSS"));
    jLabelPort.setText(Nat.x("Port"));
    add(jLabelPort, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jPort, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Ports are probed with this reader type's default parameters. A null result leaves the list
    // empty, but a port can still be typed because the combo is editable.
    String[] ports = TngPorts.getSerialPorts(Readers.getDefComportParams("TSS"));
    if (ports != null)
      jPort.setModel(new DefaultComboBoxModel<>(ports));
    jPort.setEditable(true);
    setOptimalSize();
  }

  public void setData(TngParams params)
  {
    this.params = params;
    jPort.setText(params.getString("ComPort"));
  }

  @Override
  public boolean doSave() throws Exception
  {
    // Clearing removes every other key, so ComPort is the only one left; setData must have
    // supplied params first.
    params.clear();
    params.setString("ComPort", jPort.getText());
    params.save();
    return true;
  }
}
