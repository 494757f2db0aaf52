package swing.table;

import javax.swing.SwingConstants;

/**
 * Turns a table cell's value into text and its alignment.
 * align: SwingConstants.CENTER (0), LEFT (2), RIGHT (4).
 */
public class TngVisualizer
{
  private final int align;

  public TngVisualizer()
  {
    this(SwingConstants.LEFT);
  }

  public TngVisualizer(int align)
  {
    this.align=align;
  }

  public int getAlignment()
  {
    return align;
  }

  /** Text of the value; a value of another type than the subclass expects is shown by toString(). */
  public String format(Object value)
  {
    if (value==null) return "";
    try
    {
      String h=formatValue(value);
      return h==null ? "" : h;
    }
    catch (ClassCastException e)
    {
      return value.toString();
    }
  }

  protected String formatValue(Object value)
  {
    return value.toString();
  }
}
