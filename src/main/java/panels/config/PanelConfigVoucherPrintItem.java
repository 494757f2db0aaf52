/*
 * Edits one VoucherPrintItem in place. setData copies the item's label, print flag and line-break
 * flag into the fields. doSave writes them back to the same object only after the label passes the
 * empty check; nothing is persisted here.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.VoucherPrintItem;

import library.Nat;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngCheckBox;
import swing.component.TngLabel;
import swing.component.TngTextField;

/**
 * One field of the item line of the receipt: its label, whether it is printed and whether a new
 * line follows it.
 */
public class PanelConfigVoucherPrintItem extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelPopis = new TngLabel();
  private TngTextField jPopis = new TngTextField(30);
  private TngCheckBox jTlacit = new TngCheckBox();
  private TngCheckBox jNovyRiadok = new TngCheckBox();
  /**
   * The item being edited; doSave writes into it directly, so setData must run first.
   */
  private VoucherPrintItem item;

  public PanelConfigVoucherPrintItem()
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
    setTitle(Nat.x("Položka účtenky"));
    jLabelPopis.setText(Nat.x("Popis"));
    jPopis.setColumns(25);
    jTlacit.setText(Nat.x("Tlačiť"));
    jNovyRiadok.setText(Nat.x("Nový riadok za položkou"));
    add(jLabelPopis, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 10), 0, 0));
    add(jPopis, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
    add(jTlacit, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
    add(jNovyRiadok, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  public void setData(VoucherPrintItem item)
  {
    this.item = item;
    jPopis.setText(item.label);
    jTlacit.setSelected(item.print);
    jNovyRiadok.setSelected(item.lineBreak);
  }

  @Override
  public boolean doSave() throws Exception
  {
    // A label of only spaces is refused. The stored label is trimmed, so " Price " becomes
    // "Price".
    if (jPopis.getText().trim().length() == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte popis"), jPopis);
    item.label = jPopis.getText().trim();
    // Both flags are stored as they are, so an item may be kept with printing switched off.
    item.print = jTlacit.isSelected();
    item.lineBreak = jNovyRiadok.isSelected();
    return true;
  }
}
