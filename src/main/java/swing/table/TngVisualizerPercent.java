package swing.table;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

import library.TngUtilities;

/** Percent: a number without needless zeros with the % sign, aligned right. */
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
