package swing.table;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

import library.TngUtilities;

/** Price: two decimal places, decimal comma, aligned right. */
public class TngVisualizerCena extends TngVisualizer
{
  public TngVisualizerCena()
  {
    super(SwingConstants.RIGHT);
  }

  @Override
  protected String formatValue(Object value)
  {
    return TngUtilities.price((BigDecimal)value);
  }
}
