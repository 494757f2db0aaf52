package library;

/**
 * Texty programu. Preklady neexistujú, slovenský text je zároveň výsledným textom;
 * x a nox dosadia argumenty za %1..%n (iné % ostáva, ako je).
 */
public final class Nat {

  private static Throwable error = null;

  private Nat() {
  }

  /** Text určený na preklad. */
  public static String x(String text, Object... args) {
    return fill(text, args);
  }

  /** Text bez prekladu (protokoly, technické texty). */
  public static String nox(String text, Object... args) {
    return fill(text, args);
  }

  /** Chyba pri načítaní prekladov, null = bez chyby. */
  public static Throwable getError() {
    return error;
  }

  private static String fill(String text, Object[] args) {
    if (text == null || args == null || args.length == 0 || text.indexOf('%') < 0) return text;
    StringBuilder sb = new StringBuilder(text.length() + 16 * args.length);
    int n = text.length();
    int i = 0;
    while (i < n) {
      char c = text.charAt(i);
      int j = i + 1;
      while (c == '%' && j < n && Character.isDigit(text.charAt(j)) && j - i <= 2) j++;
      int index = (j > i + 1) ? Integer.parseInt(text.substring(i + 1, j)) : 0;
      // %12 with fewer than 12 arguments is %1 followed by the digit 2.
      if (index > args.length && j > i + 2) {
        j = i + 2;
        index = text.charAt(i + 1) - '0';
      }
      if (index >= 1 && index <= args.length) {
        sb.append(args[index - 1] == null ? "" : args[index - 1].toString());
        i = j;
      } else {
        sb.append(c);
        i++;
      }
    }
    return sb.toString();
  }
}
