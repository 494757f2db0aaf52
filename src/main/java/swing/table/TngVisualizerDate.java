/*
 * Shows a Date cell centred, as TngUtilities.dateToStr text; a value of another type falls back to
 * toString in TngVisualizer.format.
 */
package swing.table;

import java.util.Date;

import javax.swing.SwingConstants;

import library.TngUtilities;

/** Date dd.MM.yyyy. */
public class TngVisualizerDate extends TngVisualizer
{
  public TngVisualizerDate()
  {
    super(SwingConstants.CENTER);
  }

  @Override
  protected String formatValue(Object value)
  {
    return TngUtilities.dateToStr((Date)value);
  }
}
