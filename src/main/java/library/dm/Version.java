/*
 * Parses a dotted version such as "18.05" into integer parts and orders versions part by part,
 * treating missing trailing parts as zero, so equals and hashCode agree with that ordering.
 */
package library.dm;

import java.math.BigDecimal;

/**
 * A version of the program or database in the form "18.05" (the parts compare as numbers).
 */
public class Version implements Comparable<Version> {

  private final String text;
  private final int[] parts;

  public Version(String text) {
    if (text == null || text.trim().length() == 0) throw new IllegalArgumentException("Version");
    this.text = text.trim();
    String[] s = this.text.split("\\.");
    parts = new int[s.length];
    // Each part must be an integer; a part such as "05a" makes Integer.parseInt throw
    // NumberFormatException.
    for (int i = 0; i < s.length; i++) parts[i] = Integer.parseInt(s[i].trim());
  }

  public int compareTo(Version v) {
    // The shorter version is padded with zeros: 18.5 against 18.05.1 compares 18=18, 5=5, then
    // 0<1, giving -1.
    int n = Math.max(parts.length, v.parts.length);
    for (int i = 0; i < n; i++) {
      int a = i < parts.length ? parts[i] : 0;
      int b = i < v.parts.length ? v.parts[i] : 0;
      if (a != b) return a < b ? -1 : 1;
    }
    return 0;
  }

  /** Compares with a version written as a decimal number (e.g. 18.05). */
  public int compareTo(BigDecimal v) {
    // The decimal's scale matters: 18.5 gives parts [18,5], but 18.50 gives [18,50].
    return compareTo(new Version(v.toPlainString()));
  }

  @Override
  public boolean equals(Object o) {
    return (o instanceof Version) && compareTo((Version) o) == 0;
  }

  @Override
  public int hashCode() {
    int h = 0;
    // Trailing zeros are skipped so that 18.5 and 18.5.0, which compare equal, also hash alike.
    int n = parts.length;
    while (n > 0 && parts[n - 1] == 0) n--;
    for (int i = 0; i < n; i++) h = 31 * h + parts[i];
    return h;
  }

  @Override
  public String toString() {
    return text;
  }
}
