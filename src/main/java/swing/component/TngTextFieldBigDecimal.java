package swing.component;

import java.awt.event.FocusEvent;
import java.math.BigDecimal;

import javax.swing.SwingConstants;

import library.TngUtilities;

/**
 * A field for a decimal number (decimal comma or point). An empty field has the value ZERO.
 * setFieldSize: sign ('+' positive only, '±' also negative), number of digits of the whole part
 * and number of decimal places.
 */
public class TngTextFieldBigDecimal extends TngTextField
{
  private boolean negative = true;
  private int intDigits = 13;
  private int maxDecimals = 4;
  private int minDecimals = 0;

  public TngTextFieldBigDecimal()
  {
    super();
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  public void setFieldSize(char sign, int digits, int decimals)
  {
    this.negative = sign != '+';
    this.intDigits = Math.max(1, digits);
    this.maxDecimals = decimals;
    if (minDecimals > decimals) minDecimals = decimals;
    setColumns(digits + decimals + 2);
  }

  public void setFieldSize(int digits, int decimals)
  {
    setFieldSize('+', digits, decimals);
  }

  public void setMinDecimals(int minDecimals)
  {
    this.minDecimals = minDecimals;
  }

  public void setMaxDecimals(int maxDecimals)
  {
    this.maxDecimals = maxDecimals;
  }

  /** the field's value; an empty or incomplete number (e.g. "-") is ZERO */
  public BigDecimal getBigDecimal()
  {
    BigDecimal v = TngUtilities.stringToNumber(getText().trim());
    return v == null ? BigDecimal.ZERO : v;
  }

  /** null empties the field */
  public void setBigDecimal(BigDecimal value)
  {
    setTextUnchecked(format(value));
  }

  private String format(BigDecimal value)
  {
    if (value == null) return "";
    BigDecimal v = TngUtilities.trimDecimals(value, minDecimals, maxDecimals);
    return v.toPlainString().replace(TngUtilities.DECIMAL_POINT, TngUtilities.DECIMAL_COMMA);
  }

  @Override
  protected void focusLostAction(FocusEvent e)
  {
    // unifies how the number is written (decimal places)
    if (!e.isTemporary() && isEditable() && !isEmpty() && TngUtilities.stringToNumber(getText().trim()) != null)
    {
      String h = format(getBigDecimal());
      if (!h.equals(getText())) replaceText(h);
    }
    super.focusLostAction(e);
  }

  private void replaceText(String h)
  {
    // setText would clear the changed flag, hence through the document
    try
    {
      getDocument().remove(0, getDocument().getLength());
      getDocument().insertString(0, h, null);
    }
    catch (Exception ex)
    {
      super.setText(h);
    }
  }

  @Override
  protected String convertInput(String text)
  {
    return text.trim().replace(TngUtilities.DECIMAL_POINT, TngUtilities.DECIMAL_COMMA);
  }

  @Override
  protected boolean acceptText(String text)
  {
    if (text.length() == 0) return true;
    String re = (negative ? "-?" : "") + "\\d{0," + intDigits + "}";
    if (maxDecimals > 0) re += "(,\\d{0," + maxDecimals + "})?";
    return text.matches(re);
  }
}
