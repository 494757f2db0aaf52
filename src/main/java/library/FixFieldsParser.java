package library;

import java.math.BigDecimal;

/**
 * Riadok s poľami pevných šírok.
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

  /** Dĺžka celého riadku. */
  public int getSize() {
    return size;
  }

  /** Pole bez okrajových medzier. */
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

  /** Číslo s pevným počtom desatinných miest bez bodky ("000150" s 2 miestami je 1.50); s bodkou alebo čiarkou sa číta, ako je. */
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
