/*
 * Plain data row for a menu item; getPxNameOrCode falls back to pxCode when pxName is null or
 * empty.
 */
package plugin;

public class FoodMenuRow
{
  public String pxCode;
  public String pxName;
  public Integer number;
  public String code;
  public String name;
  public String description;
  public String allergens;

  public String getPxNameOrCode()
  {
    if (pxName == null || pxName.length() == 0)
      return pxCode;
    else
      return pxName;
  }
}
