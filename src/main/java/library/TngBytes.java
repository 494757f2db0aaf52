/*
 * Collects bytes in an array that grows by doubling up to a fixed max. A char keeps only its low 8
 * bits, and reading masks with 0xFF, so every byte comes back as 0..255.
 */
package library;

/**
 * A growing buffer of 8-bit bytes; a char is a byte 0..255.
 */
public class TngBytes {

  byte[] data;
  int length = 0;
  private final int max;

  public TngBytes(int initial, int max) {
    // At least 1, so doubling always grows the array.
    data = new byte[Math.max(1, initial)];
    this.max = max;
  }

  public void clear() {
    length = 0;
  }

  public int length() {
    return length;
  }

  public char charAt(int i) {
    if (i < 0 || i >= length) throw new IndexOutOfBoundsException(Nat.x("Index %1 mimo rozsahu %2", i, length));
    return (char) (data[i] & 0xFF);
  }

  public String substring(int start, int end) {
    if (start < 0 || end > length || start > end) throw new IndexOutOfBoundsException(Nat.x("Index %1-%2 mimo rozsahu %3", start, end, length));
    StringBuilder sb = new StringBuilder(end - start);
    for (int i = start; i < end; i++) sb.append((char) (data[i] & 0xFF));
    return sb.toString();
  }

  private void ensure(int n) {
    // Going past max throws before anything is written, so the buffer stays as it was.
    if (n > max) throw new IllegalStateException(Nat.x("Prekročená maximálna dĺžka dát %1", max));
    if (n <= data.length) return;
    // Example: 4-byte array, max 10, need 5: new size min(10, max(5, 8)) = 8.
    byte[] b = new byte[Math.min(max, Math.max(n, data.length * 2))];
    System.arraycopy(data, 0, b, 0, length);
    data = b;
  }

  public void add(char c) {
    ensure(length + 1);
    data[length++] = (byte) c;
  }

  public void add(String s) {
    ensure(length + s.length());
    // Chars above 255 lose their high byte.
    for (int i = 0; i < s.length(); i++) data[length++] = (byte) s.charAt(i);
  }

  public void add(TngBytes b) {
    ensure(length + b.length);
    System.arraycopy(b.data, 0, data, length, b.length);
    length += b.length;
  }

  @Override
  public String toString() {
    return substring(0, length);
  }
}
