package library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Podstrom nastavení uložený do TN_CFG a načítaný späť (H2 v režime Oracle).
 */
class TngParamsTest {

  private static final String URL = "jdbc:h2:mem:params;MODE=Oracle;DB_CLOSE_DELAY=-1";

  private TngConnection db;

  @BeforeEach
  void open() throws Exception {
    db = new TngConnection(URL, "sa", "");
    db.exec("CREATE TABLE TN_CFG (kluc VARCHAR2(200) PRIMARY KEY, hodnota VARCHAR2(2000))");
    db.exec("INSERT INTO TN_CFG VALUES('Sady/AX1/Iny','zostane')");
    db.exec("INSERT INTO TN_CFG VALUES('Sady/A_1/Predajna/PredajnaKod','7')");
    db.commit();
  }

  @AfterEach
  void close() throws Exception {
    db.exec("DROP TABLE TN_CFG");
    db.close();
  }

  @Test
  void subtreeIsSavedCommittedAndReadBack() throws Exception {
    TngParams n = new TngParams(db).getSubParams("Sady/A_1");
    assertEquals("Sady/A_1/", n.getPath());
    TngParams f = n.getSubParams("Fiskal/Upos");
    assertEquals("Sady/A_1/Fiskal/Upos/", f.getPath());
    f.setString("Port", "/dev/pts/3");
    f.setInt("Timeout", 30);
    f.setBoolean("Zurnal", true);
    f.setBigDecimal("Limit", new BigDecimal("12.50"));
    f.save();

    TngConnection other = new TngConnection(URL, "sa", "");
    try {
      TngParams g = new TngParams(other).getSubParams("Sady/A_1").getSubParams("Fiskal/Upos");
      assertEquals("/dev/pts/3", g.getString("Port"));
      assertEquals(30, g.getInt("Timeout", 0));
      assertTrue(g.getBoolean("Zurnal", false));
      assertEquals(new BigDecimal("12.50"), g.getBigDecimal("Limit", null));
      assertEquals("def", g.getString("Chyba", "def"));
      assertEquals("7", new TngParams(other).getSubParams("Sady/A_1/Predajna").getString("PredajnaKod"));
    } finally {
      other.close();
    }
  }

  @Test
  void clearedSubtreeRemovesOnlyItsOwnRows() throws Exception {
    TngParams n = new TngParams(db).getSubParams("Sady/A_1");
    n.getSubParams("Predajna").clear();
    assertNull(n.getString("Predajna/PredajnaKod"));
    n.setString("Novy", "1");
    n.save();

    TngParams r = new TngParams(db);
    assertNull(r.getString("Sady/A_1/Predajna/PredajnaKod"));
    assertEquals("1", r.getString("Sady/A_1/Novy"));
    assertEquals("zostane", r.getString("Sady/AX1/Iny"));
  }
}
