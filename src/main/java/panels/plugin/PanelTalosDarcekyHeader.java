/*
 * Shows the customer of the gift list and the card's current Talos balance in one row.
 * refreshHeader sets the customer text first and then asks Talos.getZostatok for the balance of
 * zakaznik.kartaKod over the given connection; the customer must not be null.
 */
package panels.plugin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.JPanel;

import kasa.Zakaznik;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import plugin.Talos;

import swing.TngSwing;
import swing.component.TngLabel;

/**
 * Header of the gift list: the card of the filter and its Talos balance.
 */
public class PanelTalosDarcekyHeader extends JPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jKarta = new TngLabel();
  private TngLabel jZostatok = new TngLabel();

  public PanelTalosDarcekyHeader()
  {
    setOpaque(false);
    setLayout(gridBagLayout1);
    this.add(jKarta, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jZostatok, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void refreshHeader(Zakaznik zakaznik, TngConnection server)
  {
    jKarta.setText(zakaznik.toString());
    try
    {
      BigDecimal zostatok = Talos.getZostatok(server, zakaznik.kartaKod);
      jZostatok.setText(Nat.x("Zostatok: %1", TngUtilities.numberToString(zostatok)));
    }
    catch (Throwable e)
    {
      jZostatok.setText(Nat.x("Zostatok: %1", "?"));
      TngSwing.exceptionShow(e);
    }
  }
}
