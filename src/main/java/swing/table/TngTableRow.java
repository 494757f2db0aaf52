package swing.table;

import java.awt.Color;

/**
 * A table row: the values of all the model's columns (hidden ones too) and the row's font colour.
 */
public class TngTableRow
{
  private final int internalRow;
  public Object[] values;
  /** the row's font colour; null = normal */
  public Color foregroundColor = null;

  public TngTableRow(int internalRow, int columns)
  {
    this.internalRow = internalRow;
    this.values = new Object[columns];
  }

  /** the row's place in the loaded data (index in the data source) */
  public int getInternalRow()
  {
    return internalRow;
  }
}
