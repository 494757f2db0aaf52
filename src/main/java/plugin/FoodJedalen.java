/*
 * Fills a combo box with dining places read from fo_miesto, led by a "none" entry with a null
 * code, and then selects a requested code. Equality compares only the code, so a temporary
 * FoodJedalen built from a code selects the loaded entry that has that code.
 */
package plugin;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngComboBox;

public class FoodJedalen
{
  public String kod;
  public String nazov;

  public FoodJedalen (String kod, String nazov)
  {
    this.kod = kod;
    this.nazov = nazov;
  }

  public static String getSelectedKod (TngComboBox jJedalen)
  {
    FoodJedalen p = (FoodJedalen)jJedalen.getSelectedItem();
    if (p == null)
      return null;

    return p.kod;
  }

  /**
   * An empty requested code selects the "none" entry. A code missing from the list is added as an
   * unknown-dining-place entry and selected. A database error is shown, and the list keeps only
   * the entries read before the error.
   */
  public static void setJedalen (TngComboBox jJedalen, String setJedalen, TngConnection connection)
  {
    setJedalen = TngUtilities.emptyToNull (setJedalen);
    Vector<FoodJedalen> jedalne = new Vector<>();
    jedalne.add (new FoodJedalen (null, Nat.x("Žiadna")));

    Statement st = null;
    try
    {
      st = connection.execStatement (st, "SELECT xx,nazov FROM fo_miesto WHERE xx IS NOT NULL ORDER BY xx");
      ResultSet rs = st.getResultSet();
      while (rs.next())
        jedalne.add (new FoodJedalen (rs.getString (1), rs.getString (2)));
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow (e);
    }
    finally
    {
      connection.close (st);
    }

    jJedalen.setModel (new DefaultComboBoxModel<>(jedalne));
    if (setJedalen == null)
    {
      // vyber prvu polozku "ziadna"
      jJedalen.setSelectedIndex (0);
      return;
    }

    FoodJedalen p = new FoodJedalen (setJedalen, Nat.x("Neznáma jedáleň"));
    if (jJedalen.setSelectedItem (p, -1))
      return;

    jedalne.add (p);
    jJedalen.setSelectedItem (p);
  }

  public String toString()
  {
    return TngUtilities.strExt (kod, " - ", nazov);
  }

  /**
   * Two null codes count as equal, which lets the "none" entry match a null code.
   */
  public boolean equals (Object o)
  {
    if (o instanceof FoodJedalen)
    {
      FoodJedalen obj = (FoodJedalen)o;
      if (kod == null)
        return obj.kod == null;
      else
        return kod.equals (obj.kod);
    }

    return false;
  }
}
