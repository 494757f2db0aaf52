package swing.table;

import java.awt.Color;

/**
 * Riadok tabuľky: hodnoty všetkých stĺpcov modelu (aj skrytých) a farba písma riadku.
 */
public class TngTableRow
{
  private final int internalRow;
  public Object[] values;
  /** farba písma riadku; null = bežná */
  public Color foregroundColor = null;

  public TngTableRow(int internalRow, int columns)
  {
    this.internalRow = internalRow;
    this.values = new Object[columns];
  }

  /** poradie riadku v načítaných dátach (index zdroja dát) */
  public int getInternalRow()
  {
    return internalRow;
  }
}
