package library;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * SQL conditions (WHERE) with the values written as literals.
 */
public final class Filter {

  /** Oracle allows at most 1000 values in one IN. */
  private static final int IN_MAX = 1000;

  private Filter() {
  }

  /** A string as an SQL literal ('' doubled), null as NULL. */
  public static String sqlStrValue(String value) {
    if (value == null) return "NULL";
    return "'" + value.replace("'", "''") + "'";
  }

  /** column=value, for null column IS NULL. */
  public static String equals(String column, String value) {
    if (value == null) return column + " IS NULL";
    return column + "=" + sqlStrValue(value);
  }

  /** column LIKE 'prefix%'. */
  public static String startsWith(String column, String prefix) {
    return like(column, prefix == null ? "" : prefix, false, true);
  }

  /** Contains the text, ignoring upper and lower case. */
  public static String containsInsensitive(String column, String text) {
    return like("UPPER(" + column + ")", text == null ? "" : text.toUpperCase(), true, true);
  }

  private static String like(String column, String text, boolean anyBefore, boolean anyAfter) {
    boolean escape = text.indexOf('%') >= 0 || text.indexOf('_') >= 0 || text.indexOf('\\') >= 0;
    if (escape) text = text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    String mask = (anyBefore ? "%" : "") + text + (anyAfter ? "%" : "");
    return column + " LIKE " + sqlStrValue(mask) + (escape ? " ESCAPE '\\'" : "");
  }

  /** column IN(...); an empty list gives null (no condition). */
  public static String in(String column, Collection<String> values) {
    if (values == null || values.isEmpty()) return null;
    StringBuilder sb = new StringBuilder();
    int n = 0;
    for (String v : values) {
      if (n % IN_MAX == 0) sb.append(n == 0 ? "(" : ") or ").append(column).append(" IN(");
      else sb.append(',');
      sb.append(sqlStrValue(v));
      n++;
    }
    sb.append(')');
    if (n > IN_MAX) sb.append(')');
    else sb.deleteCharAt(0);
    return sb.toString();
  }

  public static String in(String column, char[] values) {
    if (values == null) return null;
    List<String> list = new ArrayList<String>(values.length);
    for (char c : values) list.add(String.valueOf(c));
    return in(column, list);
  }

  /** Both conditions; a null or empty one is left out. */
  public static String and(String filter1, String filter2) {
    boolean e1 = filter1 == null || filter1.trim().length() == 0;
    boolean e2 = filter2 == null || filter2.trim().length() == 0;
    if (e1) return e2 ? null : filter2;
    if (e2) return filter1;
    return "(" + filter1 + ") and (" + filter2 + ")";
  }

  /** The day of the date in the column (the time is ignored). */
  public static String dateEquals(String column, Date day) {
    return dateRange(column, day, day);
  }

  /** From day from to day to inclusive; a null bound is left out. */
  public static String dateRange(String column, Date from, Date to) {
    String f1 = from == null ? null : column + ">=" + dateToSql(TngUtilities.dateOnly(from));
    String f2 = to == null ? null : column + "<" + dateToSql(TngUtilities.dateAddDays(TngUtilities.dateOnly(to), 1));
    if (f1 != null && f2 != null) return f1 + " and " + f2;
    return f1 != null ? f1 : f2;
  }

  private static String dateToSql(Date date) {
    return "TO_DATE('" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "','YYYY-MM-DD')";
  }
}
