package kasa;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import library.Nat;
import library.TngConnection;

import swing.TngSwing;

/**
 * Country from the code list c_staty (xx = code, nazov) for a choice in a list.
 */
public class Stat
{
  public final String kod;
  public final String nazov;

  public Stat(String kod, String nazov)
  {
    this.kod = kod;
    this.nazov = nazov;
  }

  public boolean isNone()
  {
    return kod == null;
  }

  @Override
  public String toString()
  {
    return isNone() ? nazov : kod + " - " + nazov;
  }

  /** Fills the list: first "no country", then the countries of c_staty; an error is only shown. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static void fillStaty(JComboBox combo, TngConnection connection)
  {
    List<String> rows = new ArrayList<>();
    try
    {
      connection.addQueryRows(rows, "SELECT xx||'|'||nazov FROM c_staty ORDER BY xx");
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
    combo.removeAllItems();
    combo.addItem(new Stat(null, Nat.x("(nezadaný)")));
    for (String r : rows)
    {
      int i = r.indexOf('|');
      combo.addItem(new Stat(r.substring(0, i), r.substring(i + 1)));
    }
  }

  /** Selects the country by its code; an unknown or null code selects "no country". */
  public static void setStat(JComboBox<?> combo, String kod)
  {
    for (int i = 0; i < combo.getItemCount(); i++)
    {
      Object o = combo.getItemAt(i);
      if (o instanceof Stat && (kod == null ? ((Stat) o).isNone() : kod.equalsIgnoreCase(((Stat) o).kod)))
      {
        combo.setSelectedIndex(i);
        return;
      }
    }
    if (combo.getItemCount() > 0) combo.setSelectedIndex(0);
  }

  public static Stat getSelectedStat(JComboBox<?> combo)
  {
    Object o = combo.getSelectedItem();
    return o instanceof Stat ? (Stat) o : new Stat(null, null);
  }
}
