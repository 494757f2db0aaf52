package swing.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import library.TngColumn;
import library.TngColumnSql;
import library.TngConnection;

/**
 * Riadky tabuľky načítané príkazom SELECT, ktorý model zostaví zo stĺpcov,
 * tabuliek, podmienok a triedenia (H2 v režime Oracle).
 */
class TngTableModelSqlTest {

  private TngConnection db;

  @BeforeEach
  void open() throws Exception {
    db = new TngConnection("jdbc:h2:mem:t;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
    db.exec("CREATE TABLE pckasadokh (xx VARCHAR2(20) PRIMARY KEY, typdokladu CHAR(1),"
        + " suma NUMBER(12,2), zaokr NUMBER(4,2), cdok INTEGER)");
    db.exec("INSERT INTO pckasadokh VALUES('A1','A',10.00,-0.02,1)");
    db.exec("INSERT INTO pckasadokh VALUES('A2','A',5.50,NULL,2)");
    db.exec("INSERT INTO pckasadokh VALUES('C1','C',100,NULL,3)");
    db.commit();
  }

  @AfterEach
  void close() throws Exception {
    db.exec("DROP TABLE pckasadokh");
    db.close();
  }

  @Test
  void readsRowsThroughBuiltSelect() throws Exception {
    TngTableModelSql tm = new TngTableModelSql() {
      @Override
      protected void rowValues(TngTableRow r) {
        r.values[3] = "#" + r.values[0];
      }
    };
    tm.setConnection(db);
    tm.setColumns(new TngColumn[] {
        new TngColumnSql("XX", "xx").setHiddenSys(),
        new TngColumnSql("Suma", "suma_celk", "suma+NVL(zaokr,0)", new TngVisualizerCena()),
        new TngColumnSql("Doklad", "cdok", new TngVisualizer(4)),
        new TngColumn("Info") });
    tm.setSqlTables("pckasadokh");
    tm.setSqlFilterMain("typdokladu='A'");
    tm.setSqlFilter("suma>0");
    tm.setSqlOrder("xx desc");
    tm.refresh();

    assertEquals("SELECT xx, suma+NVL(zaokr,0) suma_celk, cdok FROM pckasadokh"
        + " WHERE (typdokladu='A') AND (suma>0) ORDER BY xx desc", tm.getSql(null));
    assertEquals(2, tm.getRowCount());
    // the hidden key is not shown but still read
    assertEquals(3, tm.getColumnCount());
    assertEquals("A2", tm.getValue(0, 0));
    assertEquals(new BigDecimal("9.98"), tm.getValue(1, 1));
    assertEquals(new BigDecimal("5.50"), tm.getValueAt(0, 0));
    // INTEGER is read as BigDecimal, like Oracle's NUMBER
    assertEquals(BigDecimal.ONE, tm.getValue(1, 2));
    assertEquals("#A1", tm.getValueAt(1, 2));

    tm.setMarked(1, true);
    assertEquals("A1", tm.getMarkedValues());

    // a new record is appended after the rows already shown
    db.exec("INSERT INTO pckasadokh VALUES('A0','A',1,NULL,4)");
    tm.insertRow("xx='A0'");
    assertEquals(3, tm.getRowCount());
    assertEquals("A0", tm.getValue(2, 0));
    assertNull(tm.getValue(5, 0));
  }
}
