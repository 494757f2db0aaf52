package library;

import java.math.BigDecimal;

/**
 * A line of fixed-width fields.
 */
public class FixFieldsParser {

  private final int[] widths;
  private final int[] offsets;
  private final int size;

  public FixFieldsParser(int[] widths) {
    this.widths = widths.clone();
    offsets = new int[widths.length];
    int s = 0;
    for (int i = 0; i < widths.length; i++) {
      offsets[i] = s;
      s += widths[i];
    }
    size = s;
  }

  /** Length of the whole line. */
  public int getSize() {
    return size;
  }

  /** The field without leading and trailing spaces. */
  public String getFieldString(String line, int field) {
    return line.substring(offsets[field], offsets[field] + widths[field]).trim();
  }

  public int getFieldInt(String line, int field) throws Exception {
    String h = getFieldString(line, field);
    try {
      return Integer.parseInt(h.startsWith("+") ? h.substring(1) : h);
    } catch (NumberFormatException e) {
      throw new Exception(Nat.x("Pole %1 obsahuje chybné celé číslo '%2'", field + 1, h));
    }
  }

  /** A number with a fixed count of decimals and no point ("000150" with 2 places is 1.50); with a point or comma it is read as is. */
  public BigDecimal getFieldBigDecimal(String line, int field, int decimals) throws Exception {
    String h = getFieldString(line, field).replace(',', '.');
    try {
      if (h.startsWith("+")) h = h.substring(1);
      if (h.indexOf('.') >= 0) return new BigDecimal(h).setScale(decimals, java.math.RoundingMode.HALF_UP);
      return new BigDecimal(h).movePointLeft(decimals);
    } catch (NumberFormatException e) {
      throw new Exception(Nat.x("Pole %1 obsahuje chybné číslo '%2'", field + 1, h));
    }
  }
}
