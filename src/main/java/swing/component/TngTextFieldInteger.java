package swing.component;

import java.awt.event.FocusEvent;

import javax.swing.SwingConstants;

/**
 * A field for a whole number. An empty field has the value 0.
 * setFieldSize: sign ('+' positive only, '±' also negative) and number of digits.
 */
public class TngTextFieldInteger extends TngTextField
{
  private boolean negative = false;
  private int digits = 9;
  private int minValue = Integer.MIN_VALUE;
  private int maxValue = Integer.MAX_VALUE;

  public TngTextFieldInteger()
  {
    super();
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  public void setFieldSize(char sign, int digits)
  {
    this.negative = sign != '+';
    this.digits = Math.min(digits, 9);
    setColumns(this.digits + 1);
  }

  /** value range; on focus loss a value out of range is set to the nearest bound */
  public void setMinValue(int minValue)
  {
    this.minValue = minValue;
  }

  public void setMaxValue(int maxValue)
  {
    this.maxValue = maxValue;
  }

  @Override
  protected void focusLostAction(FocusEvent e)
  {
    if (!e.isTemporary() && isEditable() && !isEmpty())
    {
      int v = getInteger();
      int limited = Math.max(minValue, Math.min(maxValue, v));
      if (limited != v)
      {
        setInteger(limited);
        postActionEvent();
        return;
      }
    }
    super.focusLostAction(e);
  }

  public int getInteger()
  {
    String h = getText().trim();
    try
    {
      return h.length() == 0 ? 0 : Integer.parseInt(h);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  public void setInteger(int value)
  {
    setTextUnchecked(Integer.toString(value));
  }

  @Override
  protected String convertInput(String text)
  {
    return text.trim();
  }

  @Override
  protected boolean acceptText(String text)
  {
    return text.matches((negative ? "-?" : "") + "\\d{0," + digits + "}");
  }
}
