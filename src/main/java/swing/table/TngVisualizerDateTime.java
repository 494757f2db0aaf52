/*
 * Shows a Date cell with its time, centred, through TngUtilities.dateTimeToStr; a non-Date value
 * falls back to toString in TngVisualizer.format.
 */
package swing.table;

import java.util.Date;

import javax.swing.SwingConstants;

import library.TngUtilities;

/** Date and time dd.MM.yyyy HH:mm:ss. */
public class TngVisualizerDateTime extends TngVisualizer
{
  public TngVisualizerDateTime()
  {
    super(SwingConstants.CENTER);
  }

  @Override
  protected String formatValue(Object value)
  {
    return TngUtilities.dateTimeToStr((Date)value);
  }
}
