/*
 * Edits one VoucherSubtotalItem, its name and its SQL condition, in a modal dialog started by
 * runModal. runModal builds the panel, passes the item and an optional database connection to
 * setData, and returns the dialog's result. doSave requires a name, and when a connection is
 * present it test-runs a non-empty condition against the goods table. Only then does it write both
 * values back to the item.
 */
package panels.config;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.VoucherSubtotalItem;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextArea;
import swing.component.TngTextField;

/**
 * One line of the subtotal: its name and the SQL condition on the goods (table tovary, alias T)
 * whose rows it sums.
 */
public class PanelConfigVoucherSubtotalItem extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelNazov = new TngLabel();
  private TngLabel jLabelPodmienka = new TngLabel();
  private TngLabel jLabelInfo = new TngLabel();
  private TngTextField jNazov = new TngTextField(50);
  private TngScrollPane jScroll = new TngScrollPane();
  private TngTextArea jPodmienka = new TngTextArea(2000);
  private VoucherSubtotalItem item;
  /**
   * May be null, in which case the condition is stored without being tried.
   */
  private TngConnection connection;

  public PanelConfigVoucherSubtotalItem()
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
    setTitle(Nat.x("Medzisúčet"));
    jLabelNazov.setText(Nat.x("Názov"));
    jLabelPodmienka.setText(Nat.x("Podmienka"));
    jLabelInfo.setText(Nat.x("Podmienka SQL pre tovary (alias T), napr. T.druh like 'A%'"));
    jLabelInfo.changeFontRelative(Font.ITALIC, 0.9f);
    jNazov.setColumns(30);
    jPodmienka.setLineWrap(true);
    jScroll.getViewport().add(jPodmienka);
    jScroll.setPreferredSize(new Dimension(420, 90));
    add(jLabelNazov, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 10), 0, 0));
    add(jNazov, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
    add(jLabelPodmienka, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 10), 0, 0));
    add(jScroll, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
    add(jLabelInfo, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  /**
   * Only runModal calls this, so each dialog edits exactly one item.
   */
  private void setData(VoucherSubtotalItem item, TngConnection connection)
  {
    this.item = item;
    this.connection = connection;
    jNazov.setText(item.nazov);
    jPodmienka.setText(item.podmienka);
  }

  @Override
  public boolean doSave() throws Exception
  {
    String nazov = jNazov.getText().trim();
    // An empty condition is allowed and stored as empty.
    String podmienka = jPodmienka.getText().trim();
    if (nazov.length() == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte názov"), jNazov);
    // the condition is tried on the goods: an error is shown and the dialog stays open
    if (!TngUtilities.isEmpty(podmienka) && connection != null)
    {
      try
      {
        // The 1=0 term makes the query match no row, so the database checks the statement without
        // returning data. The parentheses keep an OR inside the condition under that term. For
        // example, T.druh like 'A%' runs as ... WHERE 1=0 AND (T.druh like 'A%').
        connection.exec("SELECT COUNT(*) FROM tovary T WHERE 1=0 AND (" + podmienka + ")");
      }
      catch (Throwable e)
      {
        // The database message is shown at the condition field, and the item stays unchanged.
        return TngSwing.msgNovalid(Nat.x("Podmienka nie je správna: %1", e.getMessage()), jPodmienka);
      }
    }
    // The trimmed values are written only after every check has passed.
    item.nazov = nazov;
    item.podmienka = podmienka;
    return true;
  }

  /** edits the item; true when saved */
  public static boolean runModal(VoucherSubtotalItem item, TngConnection connection)
  {
    PanelConfigVoucherSubtotalItem p = new PanelConfigVoucherSubtotalItem();
    p.setData(item, connection);
    // The dialog result is returned as is; the item changes only if doSave ran to its end.
    return TngDlg.runModal(p, 3);
  }
}
