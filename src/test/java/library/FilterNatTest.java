package library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Texty Nat a podmienky Filter tak, ako ich skladajú volajúci; podmienky bežia na H2 v režime Oracle.
 */
class FilterNatTest {

  private static TngConnection db;

  @BeforeAll
  static void open() throws Exception {
    db = new TngConnection("jdbc:h2:mem:filter;MODE=Oracle", "sa", "");
    db.exec("CREATE TABLE t (kod VARCHAR2(20), datum DATE)");
    String[][] rows = { { "A_1", "2018-12-30 08:00" }, { "AX1", "2018-12-31 00:00" }, { "O'B", "2018-12-31 23:59" },
        { "b%c", "2019-01-01 00:00" } };
    for (String[] r : rows)
      db.exec("INSERT INTO t VALUES(" + Filter.sqlStrValue(r[0]) + ",TO_DATE('" + r[1] + "','YYYY-MM-DD HH24:MI'))");
  }

  @AfterAll
  static void close() {
    db.close();
  }

  private static int count(String filter) throws Exception {
    return db.queryInt("SELECT count(*) FROM t WHERE " + filter);
  }

  @Test
  void natFillsNumberedArgumentsAndKeepsOtherPercentSigns() {
    assertEquals("Zľava: 10%", Nat.x("Zľava: %1%", "10"));
    assertEquals("b a b", Nat.nox("%2 %1 %2", "a", "b"));
    assertEquals("Položka x má sadzbu DPH 20% ", Nat.x("Položka %1 má sadzbu DPH %2% ", "x", 20));
    assertEquals("chýba %2", Nat.nox("chýba %2", "k"));
    assertEquals("bez %1", Nat.x("bez %1"));
  }

  @Test
  void inGivesNullForEmptyListAndAndSkipsNull() throws Exception {
    assertNull(Filter.in("kod", new ArrayList<String>()));
    assertEquals("kod='x'", Filter.and(null, "kod='x'"));
    assertEquals("kod='x'", Filter.and("kod='x'", Filter.in("kod", new char[0])));
    assertEquals(2, count(Filter.and(Filter.startsWith("kod", "A"), Filter.in("kod", Arrays.asList("A_1", "AX1", "O'B")))));
    assertEquals(1, count(Filter.in("kod", new char[] { 'Z', 'Y' }) + " or kod='A_1'"));
  }

  @Test
  void literalsAreEscaped() throws Exception {
    assertEquals(1, count(Filter.equals("kod", "O'B")));
    assertEquals(1, count(Filter.startsWith("kod", "A_")));
    assertEquals(1, count(Filter.containsInsensitive("kod", "B%")));
    assertEquals("kod IS NULL", Filter.equals("kod", null));
  }

  @Test
  void dateFiltersCoverWholeDays() throws Exception {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    assertEquals(2, count(Filter.dateEquals("datum", f.parse("2018-12-31 15:00"))));
    assertEquals(3, count(Filter.dateRange("datum", f.parse("2018-12-30 12:00"), f.parse("2018-12-31 00:00"))));
  }
}
