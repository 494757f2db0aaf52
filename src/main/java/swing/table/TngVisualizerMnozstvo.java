/*
 * Right-aligns a BigDecimal quantity, trimmed by TngUtilities.trimDecimals with 0 and 3 and then
 * stripped of trailing zeros.
 */
package swing.table;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

import library.TngUtilities;

/** Quantity: without needless zeros, at most 3 decimal places, aligned right. */
public class TngVisualizerMnozstvo extends TngVisualizer
{
  public TngVisualizerMnozstvo()
  {
    super(SwingConstants.RIGHT);
  }

  @Override
  protected String formatValue(Object value)
  {
    BigDecimal v=TngUtilities.trimDecimals((BigDecimal)value,0,3).stripTrailingZeros();
    // stripTrailingZeros turns 100 into 1E+2 with scale -2, and setScale(0) turns it back into
    // 100.
    if (v.scale()<0) v=v.setScale(0);
    return TngUtilities.numberToString(v);
  }
}
