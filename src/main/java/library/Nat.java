package library;

/**
 * The program's texts. There are no translations: the Slovak text is also the text shown;
 * x and nox put the arguments in place of %1..%n (any other % stays as it is).
 */
public final class Nat {

  private static Throwable error = null;

  private Nat() {
  }

  /** A text meant for translation. */
  public static String x(String text, Object... args) {
    return fill(text, args);
  }

  /** A text not translated (protocols, technical texts). */
  public static String nox(String text, Object... args) {
    return fill(text, args);
  }

  /** The error from loading translations, null = no error. */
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
