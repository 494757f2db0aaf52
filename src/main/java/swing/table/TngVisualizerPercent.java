package swing.table;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

import library.TngUtilities;

/** Percento: číslo bez zbytočných núl so znakom %, zarovnanie vpravo. */
public class TngVisualizerPercent extends TngVisualizer
{
  public TngVisualizerPercent()
  {
    super(SwingConstants.RIGHT);
  }

  @Override
  protected String formatValue(Object value)
  {
    BigDecimal v=((BigDecimal)value).stripTrailingZeros();
    if (v.scale()<0) v=v.setScale(0);
    return TngUtilities.numberToString(v)+" %";
  }
}
