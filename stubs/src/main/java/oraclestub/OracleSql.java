/*
 * Rewrites SQL text so H2 in Oracle mode can run it: rewrite runs the dblink, date, KEEP, (+) join
 * and FULL JOIN passes in that order, each matching against a mask copy so text inside quotes is
 * never changed. The driver strips a trailing RETURNING with withoutReturning before calling
 * rewrite.
 */
package oraclestub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in part: rewrites the Oracle-only SQL forms the till uses into what H2 (MODE=Oracle) runs:
 * 'DD.MM.YYYY' string literals (the session date format) as dates, unless concatenated with ||, (+) outer joins, MAX/MIN(x) KEEP (DENSE_RANK FIRST
 * ORDER BY ...), FULL JOIN on one column (H2 has none) and schema.table@dblink.
 */
final class OracleSql
{
  private static final Pattern DATE_LITERAL = Pattern.compile("(\\d{2})\\.(\\d{2})\\.(\\d{4})(?: (\\d{2}):(\\d{2})(?::(\\d{2}))?)?");
  private static final Pattern CONCAT_BEFORE = Pattern.compile("(?is).*(\\|\\||TO_DATE\\s*\\()\\s*$");
  private static final Pattern CONCAT_AFTER = Pattern.compile("(?s)^\\s*\\|\\|.*");
  private static final Pattern DBLINK = Pattern.compile("(\\w)@\\w+");
  private static final Pattern KEEP = Pattern.compile("(?i)\\b(MAX|MIN)\\s*\\(");
  private static final Pattern KEEP_TAIL = Pattern.compile("(?is)^\\s*KEEP\\s*\\(\\s*DENSE_RANK\\s+FIRST\\s+ORDER\\s+BY\\s");
  private static final Pattern OUTER = Pattern.compile("([\\w.]+)\\s*=\\s*([\\w.]+)\\s*\\(\\+\\)|([\\w.]+)\\s*\\(\\+\\)\\s*=\\s*([\\w.]+)");
  private static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\b");
  private static final Pattern FROM_END = Pattern.compile("(?i)\\b(WHERE|GROUP|ORDER|HAVING|UNION|CONNECT|START)\\b");
  private static final Pattern FULL_JOIN = Pattern.compile("(?i)\\s(\\w+)\\s+FULL\\s+(?:OUTER\\s+)?JOIN\\s+");
  private static final Pattern FULL_JOIN_TAIL = Pattern.compile("(?i)^\\s+(\\w+)\\s+ON\\s+(\\w+)\\.(\\w+)\\s*=\\s*(\\w+)\\.(\\w+)");
  private static final Pattern RETURNING = Pattern.compile("(?is)\\s+RETURNING\\s+(.+?)\\s+INTO\\s+[?,\\s]+$");

  private OracleSql()
  {
  }

  static String rewrite(String sql)
  {
    if (sql == null) return null;
    sql = dbLinks(sql);
    sql = dateLiterals(sql);
    sql = keep(sql);
    sql = outerJoins(sql);
    sql = fullJoin(sql);
    return sql;
  }

  /** The columns of a trailing RETURNING ... INTO ?, or null. */
  static String[] returningColumns(String sql)
  {
    Matcher m = RETURNING.matcher(mask(sql));
    if (!m.find()) return null;
    String[] cols = sql.substring(m.start(1), m.end(1)).split(",");
    for (int i = 0; i < cols.length; i++) cols[i] = cols[i].trim().toUpperCase();
    return cols;
  }

  static String withoutReturning(String sql)
  {
    Matcher m = RETURNING.matcher(mask(sql));
    return m.find() ? sql.substring(0, m.start()) : sql;
  }

  /** The SQL with the inside of every string literal replaced by spaces, same length. */
  static String mask(String sql)
  {
    char[] c = sql.toCharArray();
    boolean in = false;
    for (int i = 0; i < c.length; i++)
    {
      if (c[i] == '\'') { in = !in; continue; }
      if (in) c[i] = ' ';
    }
    return new String(c);
  }

  private static String dbLinks(String sql)
  {
    Matcher m = DBLINK.matcher(mask(sql));
    StringBuilder b = new StringBuilder();
    int last = 0;
    while (m.find())
    {
      b.append(sql, last, m.start() + 1);
      last = m.end();
    }
    return b.append(sql.substring(last)).toString();
  }

  /**
   * Turns each quoted DD.MM.YYYY[ HH:MI[:SS]] string that is not next to || or TO_DATE( into a
   * timestamp whatever its context, so '05.03.2024 14:30' becomes TIMESTAMP '2024-03-05 14:30:00';
   * Oracle converts such a string only where a date is expected.
   */
  private static String dateLiterals(String sql)
  {
    String masked = mask(sql);
    StringBuilder b = new StringBuilder();
    int last = 0;
    for (int i = masked.indexOf('\''); i >= 0; )
    {
      int end = masked.indexOf('\'', i + 1);
      if (end < 0) break;
      Matcher d = DATE_LITERAL.matcher(sql.substring(i + 1, end));
      if (d.matches() && !CONCAT_BEFORE.matcher(masked.substring(0, i)).matches()
          && !CONCAT_AFTER.matcher(masked.substring(end + 1)).matches())
      {
        b.append(sql, last, i).append("TIMESTAMP '").append(d.group(3)).append('-').append(d.group(2)).append('-').append(d.group(1))
          .append(' ').append(d.group(4) == null ? "00" : d.group(4)).append(':').append(d.group(5) == null ? "00" : d.group(5))
          .append(':').append(d.group(6) == null ? "00" : d.group(6)).append('\'');
        last = end + 1;
      }
      i = masked.indexOf('\'', end + 1);
    }
    return b.append(sql.substring(last)).toString();
  }

  private static int closing(String masked, int open)
  {
    int depth = 0;
    for (int i = open; i < masked.length(); i++)
    {
      char c = masked.charAt(i);
      if (c == '(') depth++;
      else if (c == ')' && --depth == 0) return i;
    }
    return -1;
  }

  // MAX(x) KEEP (DENSE_RANK FIRST ORDER BY o) is the largest x among the rows first by o:
  // the first element of x ordered by o, then by x descending.
  private static String keep(String sql)
  {
    while (true)
    {
      String masked = mask(sql);
      Matcher m = KEEP.matcher(masked);
      boolean done = true;
      while (m.find())
      {
        int open = m.end() - 1;
        int close = closing(masked, open);
        if (close < 0) break;
        Matcher t = KEEP_TAIL.matcher(masked.substring(close + 1));
        if (!t.find()) continue;
        int keepOpen = masked.indexOf('(', close + 1);
        int keepClose = closing(masked, keepOpen);
        String arg = sql.substring(open + 1, close);
        String order = sql.substring(close + 1 + t.end(), keepClose);
        String dir = m.group(1).equalsIgnoreCase("MAX") ? " DESC" : " ASC";
        sql = sql.substring(0, m.start()) + "ARRAY_AGG(" + arg + " ORDER BY " + order + "," + arg + dir + ")[1]" + sql.substring(keepClose + 1);
        done = false;
        break;
      }
      if (done) return sql;
    }
  }

  private static String aliasOf(String column)
  {
    int dot = column.lastIndexOf('.');
    return dot < 0 ? null : column.substring(0, dot).toUpperCase();
  }

  // A,B WHERE A.x=B.y(+) becomes A LEFT OUTER JOIN B ON A.x=B.y WHERE 1=1.
  private static String outerJoins(String sql)
  {
    if (!sql.contains("(+)")) return sql;
    Map<String, List<String>> on = new LinkedHashMap<>();
    StringBuilder b = new StringBuilder();
    Matcher m = OUTER.matcher(mask(sql));
    int last = 0;
    while (m.find())
    {
      String inner = m.group(1) != null ? m.group(1) : m.group(4);
      String outer = m.group(1) != null ? m.group(2) : m.group(3);
      String alias = aliasOf(outer);
      if (alias == null) continue;
      on.computeIfAbsent(alias, k -> new ArrayList<>()).add(inner + "=" + outer);
      b.append(sql, last, m.start()).append("1=1");
      last = m.end();
    }
    sql = b.append(sql.substring(last)).toString();
    if (on.isEmpty()) return sql;

    String masked = mask(sql);
    Matcher f = FROM.matcher(masked);
    while (f.find())
    {
      int start = f.end();
      int depth = 0, end = masked.length();
      List<Integer> commas = new ArrayList<>();
      for (int i = start; i < masked.length(); i++)
      {
        char c = masked.charAt(i);
        if (c == '(') depth++;
        else if (c == ')') { if (depth == 0) { end = i; break; } depth--; }
        else if (c == ',' && depth == 0) commas.add(i);
        else if (depth == 0 && FROM_END.matcher(masked.substring(i)).lookingAt() && (i == 0 || !Character.isLetterOrDigit(masked.charAt(i - 1)))) { end = i; break; }
      }
      List<String> items = new ArrayList<>();
      int s = start;
      for (int c : commas) { if (c > end) break; items.add(sql.substring(s, c).trim()); s = c + 1; }
      items.add(sql.substring(s, end).trim());
      List<String> inner = new ArrayList<>(), outer = new ArrayList<>();
      for (String item : items)
      {
        String[] w = item.split("\\s+");
        String alias = w[w.length - 1].toUpperCase();
        if (on.containsKey(alias))
          outer.add(item + " ON " + String.join(" AND ", on.get(alias)));
        else
          inner.add(item);
      }
      // Only the first FROM list that holds both an outer-joined table and another table is
      // rebuilt, whereas Oracle applies (+) in every query block.
      if (outer.isEmpty() || inner.isEmpty()) continue;
      String from = " " + String.join(" CROSS JOIN ", inner) + " LEFT OUTER JOIN " + String.join(" LEFT OUTER JOIN ", outer) + " ";
      return sql.substring(0, start) + from + sql.substring(end);
    }
    return sql;
  }

  /** The table expression ending just before end: a name or a (subquery); its start index. */
  private static int tableStart(String masked, int end)
  {
    int i = end;
    while (i > 0 && Character.isWhitespace(masked.charAt(i - 1))) i--;
    if (i > 0 && masked.charAt(i - 1) == ')')
    {
      int depth = 0;
      for (int j = i - 1; j >= 0; j--)
      {
        char c = masked.charAt(j);
        if (c == ')') depth++;
        else if (c == '(' && --depth == 0) return j;
      }
      return -1;
    }
    while (i > 0 && (Character.isLetterOrDigit(masked.charAt(i - 1)) || "_.$#@".indexOf(masked.charAt(i - 1)) >= 0)) i--;
    return i;
  }

  private static int tableEnd(String masked, int start)
  {
    if (masked.charAt(start) == '(') return closing(masked, start) + 1;
    int i = start;
    while (i < masked.length() && (Character.isLetterOrDigit(masked.charAt(i)) || "_.$#@".indexOf(masked.charAt(i)) >= 0)) i++;
    return i;
  }

  // A a FULL JOIN B b ON b.k=a.k becomes the union of both keys, left joined to A and to B.
  private static String fullJoin(String sql)
  {
    String masked = mask(sql);
    Matcher m = FULL_JOIN.matcher(masked);
    // Only the first FULL JOIN is rewritten, and only when its ON is a single equality of one
    // column on each side; Oracle accepts any FULL JOIN condition.
    if (!m.find()) return sql;
    String aliasA = m.group(1);
    int startA = tableStart(masked, m.start(1));
    if (startA < 0) return sql;
    int startB = m.end();
    int endB = tableEnd(masked, startB);
    Matcher t = FULL_JOIN_TAIL.matcher(masked.substring(endB));
    if (!t.find()) return sql;
    String aliasB = t.group(1);
    String colA = t.group(2).equalsIgnoreCase(aliasA) ? t.group(3) : t.group(5);
    String colB = t.group(2).equalsIgnoreCase(aliasB) ? t.group(3) : t.group(5);
    String a = sql.substring(startA, m.start(1)).trim();
    String b = sql.substring(startB, endB);
    String from = "(SELECT " + colA + " FJK FROM " + a + " FJA UNION SELECT " + colB + " FROM " + b + " FJB) FJ"
      + " LEFT OUTER JOIN " + a + " " + aliasA + " ON " + aliasA + "." + colA + "=FJ.FJK"
      + " LEFT OUTER JOIN " + b + " " + aliasB + " ON " + aliasB + "." + colB + "=FJ.FJK";
    return sql.substring(0, startA) + from + sql.substring(endB + t.end());
  }
}
