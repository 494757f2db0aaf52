/*
 * Edits the serial port of a customer display and, when withLines is set, two idle text lines plus
 * a flag for showing them when the program ends. The values live in a TngParams that setData
 * receives. doSave clears it, writes back only the keys this panel shows, and saves it, so setData
 * must run before doSave. withLines decides at construction both which rows are laid out and which
 * keys are saved. The display name only goes into the title.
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
import swing.component.TngCheckBox;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextField;

/**
 * Configuration panel of the customer display ED-2500 (and, through the subclasses, of the other
 * displays): ComPort and the idle lines Riadok1, Riadok2 with PriUkonceni (show them on close).
 */
public class PanelConfigDisplayEd2500 extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelPort = new TngLabel();
  private TngLabel jLabelRiadok1 = new TngLabel();
  private TngLabel jLabelRiadok2 = new TngLabel();
  private TngComboBox jPort = new TngComboBox();
  private TngTextField jRiadok1 = new TngTextField(20);
  private TngTextField jRiadok2 = new TngTextField(20);
  private TngCheckBox jPriUkonceni = new TngCheckBox();
  /**
   * Fixed at construction; controls both the layout and the keys written in doSave.
   */
  private final boolean withLines;
  /**
   * Set by setData; doSave writes into it and saves it, so doSave depends on setData having run
   * first.
   */
  private TngParams params;

  public PanelConfigDisplayEd2500()
  {
    this("ED-2500", true);
  }

  protected PanelConfigDisplayEd2500(String name, boolean withLines)
  {
    this.withLines = withLines;
    try
    {
      jbInit(name);
    }
    catch(Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit(String name) throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Konfigurácia zákazníckeho displeja %1", name));
    jLabelPort.setText(Nat.x("Port"));
    jLabelRiadok1.setText(Nat.x("1. riadok"));
    jLabelRiadok2.setText(Nat.x("2. riadok"));
    jPriUkonceni.setText(Nat.x("Zobraziť riadky aj pri ukončení programu"));
    add(jLabelPort, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jPort, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    if (withLines)
    {
      add(jLabelRiadok1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
      add(jRiadok1, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
      add(jLabelRiadok2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
      add(jRiadok2, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
      add(jPriUkonceni, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
    // If getSerialPorts returns null, the combo keeps its empty model. Because it is editable, a
    // port can still be typed in.
    String[] ports = TngPorts.getSerialPorts("9600,N,8,1");
    if (ports != null)
      jPort.setModel(new DefaultComboBoxModel<>(ports));
    jPort.setEditable(true);
    jRiadok1.setColumns(20);
    jRiadok2.setColumns(20);
    setOptimalSize();
  }

  public void setData(TngParams params)
  {
    this.params = params;
    jPort.setText(params.getString("ComPort"));
    jRiadok1.setText(params.getString("Riadok1"));
    jRiadok2.setText(params.getString("Riadok2"));
    // The flag is stored as an int: any non-zero value shows as checked, and doSave writes 1 or 0.
    jPriUkonceni.setSelected(params.getInt("PriUkonceni", 0) != 0);
  }

  @Override
  public boolean doSave() throws Exception
  {
    // clear removes every key first. With withLines false, any earlier Riadok1, Riadok2 and
    // PriUkonceni values are dropped and only ComPort remains.
    params.clear();
    params.setString("ComPort", jPort.getText());
    if (withLines)
    {
      params.setString("Riadok1", jRiadok1.getText());
      params.setString("Riadok2", jRiadok2.getText());
      params.setInt("PriUkonceni", jPriUkonceni.isSelected() ? 1 : 0);
    }
    // The values are persisted only here, after all keys are written; a failure here leaves doSave
    // through its exception.
    params.save();
    return true;
  }
}
