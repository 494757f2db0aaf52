package panels.tables;

import java.awt.Insets;

import javax.swing.JButton;

import library.Nat;

import swing.table.TngTable;
import swing.table.TngTableModel;

/**
 * Upper left corner of a table with marked rows: marks all rows, or unmarks them when all
 * are marked.
 */
public class PanelTableCornerSelect extends JButton
{
  private final TngTable<?> table;

  public PanelTableCornerSelect(TngTable<?> table)
  {
    super("\u2714");
    this.table = table;
    setMargin(new Insets(0, 0, 0, 0));
    setFocusable(false);
    setToolTipText(Nat.x("Označiť všetky riadky / zrušiť označenie"));
    addActionListener(e -> toggleAll());
  }

  private void toggleAll()
  {
    TngTableModel m = table.getTableModel();
    if (m == null)
      return;
    boolean all = m.getRowCount() > 0 && m.getCountMarkSelect() == m.getRowCount();
    m.setMarkedAll(!all);
    table.getRowHeader().repaint();
  }
}
