/*
 * A serving period with a date plus a start and end in minutes since midnight. isActual is true
 * only on that date, and only while the current minute lies within both bounds, inclusive.
 */
package plugin;

import java.util.Date;

import library.Nat;
import library.TngUtilities;

public class FoodMeal
{
  public String code;
  public String name;
  public String notice;
  public Date date;
  public int minutesStart;   // cislo 0-24h*60
  public int minutesEnd;     // cislo 0-24h*60

  public String getNameOrCode()
  {
    if (name == null || name.length() == 0)
      return Nat.x("Kód výdaja %1", code);

    return name;
  }

  public boolean isActual()
  {
    Date now = new Date ();
    if (TngUtilities.dateCompare (date, now) != 0)
      return false;

    int min = TngUtilities.timeDayMinutes (now.getTime());
    return min >= minutesStart && min <= minutesEnd;
  }
}
