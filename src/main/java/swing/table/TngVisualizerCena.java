package swing.table;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

import library.TngUtilities;

/** Cena: dve desatinné miesta, desatinná čiarka, zarovnanie vpravo. */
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
