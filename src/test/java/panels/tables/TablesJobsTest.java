/*
 * Each test runs on a fresh database with goods, prices, barcodes, payment kinds and pckasapokl
 * copied from the central schema, with the configuration loaded and the ADMIN cashier set. The
 * fiscal device is the training one, writing to a file in the temp directory. A Swing timer plays
 * the cashier every 100 ms: it answers a shown JOptionPane and clicks the print button of the
 * sale-saving dialog. The test bodies run on the event thread through TestDb.edt, so the timer's
 * ticks only get through while that code waits inside a modal dialog.
 */
package panels.tables;

import static kasa.TestDb.edt;
import static kasa.TestDb.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.TestDb;
import kasa.Voucher;
import kasa.VoucherCena;
import kasa.VoucherItem;
import kasa.VoucherSaver;
import kasa.VoucherTovar;

import library.TngParams;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import panels.PanelUlozPredaj;
import panels.config.PanelConfigFiskalTraining;

import swing.table.TngTableModelSql;

/**
 * The goods editor (PanelTovarEdit with PanelTovarForm) and the document list with a document's
 * detail (PanelDokladyView, PanelDokladPredajView) on the Oracle stand-in, driven below their
 * dialogs; questions and the payment dialog are answered from a Swing timer as a cashier would.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TablesJobsTest
{
  /**
   * JUnit's temporary directory, which holds the training device's output file.
   */
  @TempDir
  Path dir;
  private Timer cashier;
  /**
   * Messages the timer saw, in order. Assertions search their joined text and print it on failure,
   * so a wrong expectation shows what was actually asked.
   */
  private final List<String> messages = new ArrayList<String>();

  @BeforeEach
  void setUp() throws Exception
  {
    TestDb.open();
    TestDb.importTables("tovary", "tovceny", "tovbarcode", "c_platby", "pckasapokl");
    KasaShare.loadOnlyConfig(true);
    KasaShare.setPokladnik(Pokladnik.loadByLogin(KasaShare.connectionLocal, "ADMIN"));
    TngParams p = new TngParams();
    // The Vystup file is the one the storno test reads back as windows-1250 text.
    p.setString("Vystup", "+" + dir.resolve("training.txt"));
    KasaShare.fiskal = PanelConfigFiskalTraining.createFiskal(p);
    KasaShare.fiskal.open();
    cashier = new Timer(100, e -> {
      for (Window w : Window.getWindows())
      {
        // Only showing dialogs are handled, because hidden or disposed windows remain in
        // Window.getWindows.
        if (!(w instanceof JDialog) || !w.isShowing())
          continue;
        JOptionPane pane = find(w, JOptionPane.class, c -> true);
        if (pane != null)
        {
          messages.add(String.valueOf(pane.getMessage()));
          // A yes/no question gets YES and any other option type gets OK. Setting the value closes
          // a dialog built by JOptionPane's show methods.
          pane.setValue(pane.getOptionType() == JOptionPane.YES_NO_OPTION ? JOptionPane.YES_OPTION : JOptionPane.OK_OPTION);
          // One answer per tick; any other dialog waits for the next tick.
          return;
        }
        // The payment dialog is recognised by the PanelUlozPredaj inside it, and only a showing
        // button whose text contains "vytlačiť" is clicked.
        if (find(w, PanelUlozPredaj.class, c -> true) != null)
          find(w, AbstractButton.class, b -> b.isShowing() && b.getText().contains("vytlačiť")).doClick();
      }
    });
    cashier.start();
  }

  @AfterEach
  void tearDown()
  {
    cashier.stop();
    KasaShare.fiskal.close();
  }

  /** A form field as the cashier fills it (the fields are the form's own). */
  private static void field(PanelTovarForm f, String name, String text) throws Exception
  {
    // The form's fields are reached by reflection through their names, so renaming a field in
    // PanelTovarForm breaks this test at run time, not at compile time.
    java.lang.reflect.Field fl = PanelTovarForm.class.getDeclaredField(name);
    fl.setAccessible(true);
    ((javax.swing.text.JTextComponent) fl.get(f)).setText(text);
  }

  private static Object q(String sql, Object... params) throws Exception
  {
    return TestDb.sql(KasaShare.connectionLocal, sql, params);
  }

  /**
   * The first row whose text in column col equals value, or -1, which the delete check relies on.
   */
  private static int row(PanelTableSelect p, int col, String value)
  {
    for (int i = 0; i < p.getTable().getTableModel().getRowCount(); i++)
      if (value.equals(p.getTable().getColumnValueAsString(i, col)))
        return i;
    return -1;
  }

  private static BigDecimal cena(String kod) throws Exception
  {
    // The price is looked up for the configured price group censkup; null when findCena finds
    // none.
    VoucherCena c = VoucherCena.findCena(KasaShare.connectionLocal, kod, KasaShare.config.censkup, null, null, null);
    return c == null ? null : c.cenaSdph;
  }

  @Test
  void goodsAreAddedEditedCopiedAndDeletedWithTheirPriceAndBarcode() throws Exception
  {
    edt(() -> {
      PanelTovarEdit p = new PanelTovarEdit();
      p.setCenskup(KasaShare.config.censkup);
      p.tableRefresh();
      TngTableModelSql tm = p.getTable().getTableModel();
      // n is the row count before any change: after 5001 and 5002 are added and 5002 is deleted,
      // the model must hold n + 1 rows.
      int n = tm.getRowCount();
      // add
      PanelTovarForm f = new PanelTovarForm();
      // setData's first argument selects the mode the steps below use: 0 without a code adds
      // goods, 1 with a code edits them, 2 with a code copies them.
      assertTrue(f.setData(0, null, KasaShare.connectionLocal));
      field(f, "jKod", "5001");
      field(f, "jNazov", "Chlieb tmavý");
      field(f, "jNazovPlu", "CHLIEB");
      field(f, "jMj", "ks");
      field(f, "jSadzbaDph", "10");
      // Entered with a decimal comma; the stored price is expected to be 2.20.
      field(f, "jCenaSdph", "2,20");
      assertTrue(f.doSave(), messages.toString());
      // The new row is added to the model by the saved id instead of reloading the whole table.
      tm.insertRow(f.getId());
      assertEquals(n + 1, tm.getRowCount());
      assertEquals(0, new BigDecimal("2.20").compareTo(cena("5001")));
      // edit: the price is replaced, not added
      f = new PanelTovarForm();
      assertTrue(f.setData(1, "5001", KasaShare.connectionLocal));
      field(f, "jCenaSdph", "2,50");
      assertTrue(f.doSave());
      assertEquals(0, new BigDecimal("2.50").compareTo(cena("5001")));
      // COUNT(*) comes back from this connection as BigDecimal, hence the casts. A single tovceny
      // row for 5001 proves the edit replaced the price.
      assertEquals(0, new BigDecimal(1).compareTo((BigDecimal) q("SELECT COUNT(*) FROM tovceny WHERE kod='5001'")));
      // copy: the same code is refused, a new one is inserted with the price
      f = new PanelTovarForm();
      assertTrue(f.setData(2, "5001", KasaShare.connectionLocal));
      // The copy still carries code 5001, so saving is refused with a message containing "nový
      // kód". After jKod becomes 5002, the copy saves with the copied price 2.50.
      assertFalse(f.doSave());
      assertTrue(messages.toString().contains("nový kód"), messages.toString());
      field(f, "jKod", "5002");
      assertTrue(f.doSave());
      tm.insertRow(f.getId());
      assertEquals(0, new BigDecimal("2.50").compareTo(cena("5002")));
      // A barcode row is added and committed by hand, so the delete below also has to remove
      // barcodes.
      KasaShare.connectionLocal.exec("INSERT INTO tovbarcode (xx, xc, xid, barcode, kod, hlavny) VALUES ('B5002', 1, SYSDATE, '8580000050027', '5002', 'A')");
      KasaShare.connectionLocal.commit();
      // delete by the Delete key of the table (confirmed): goods, price and barcode are gone
      p.getTable().setRow(row(p, 0, "5002"));
      // deletePressed asks for confirmation, which the timer answers with yes. The question must
      // name goods 5002.
      p.deletePressed();
      assertTrue(messages.toString().contains("vymazať tovar 5002"), messages.toString());
      assertEquals(n + 1, tm.getRowCount());
      assertEquals(-1, row(p, 0, "5002"));
      // Each string is a table plus its key column, completed with ='5002' into a count that must
      // be zero.
      for (String t : new String[] { "tovary WHERE xx", "tovceny WHERE kod", "tovbarcode WHERE kod" })
        assertEquals(0, ((BigDecimal) q("SELECT COUNT(*) FROM " + t + "='5002'")).intValue(), t);
      // Goods 5001 must survive the deletion of their copy.
      assertTrue(new VoucherTovar().load(KasaShare.connectionLocal, "5001"));
    });
  }

  @Test
  void documentListShowsTheSaleAndItsDetailIssuesAStornoThatJoinsTheList() throws Exception
  {
    Voucher v = new Voucher();
    edt(() -> {
      // A sale of two units of goods 1003 is saved through VoucherSaver. The payment dialog it
      // opens is answered by the timer's click on the print button.
      v.newVoucher();
      VoucherTovar t = new VoucherTovar();
      assertTrue(t.loadAndCheckForPredaj("1003"));
      VoucherItem vi = new VoucherItem(t, new BigDecimal(2), v.censkup);
      assertTrue(v.findAndSetCena(KasaShare.connectionLocal, vi));
      v.add(vi);
      v.clearBeforeSave();
      assertTrue(VoucherSaver.saveVoucher(v), messages.toString());
    });
    edt(() -> {
      // the list of today's documents, as Pokladňa → Doklady opens it
      PanelDokladyView list = new PanelDokladyView(false, false);
      list.tableRefresh();
      // Only the one saved sale is listed.
      assertEquals(1, list.getTable().getTableModel().getRowCount());
      // the detail of the sale: F8 issues a storno through the payment dialog
      Voucher d = new Voucher();
      d.load(KasaShare.connectionLocal, v.xx);
      PanelDokladPredajView p = new PanelDokladPredajView();
      p.setData(d);
      p.tableRefresh();
      assertEquals(1, p.getTable().getTableModel().getRowCount());
      // On the sale's detail, deletePressed issues the storno, which again passes through the
      // payment dialog. isInserted reports that a new document was written.
      p.deletePressed();
      assertTrue(p.isInserted(), messages.toString());
      // Only the storno row is added to the list model, by its xx, so the list grows to two rows.
      list.getTable().getTableModel().insertRow("xx='" + p.getInsertedXx() + "'"); // as PanelDokladyView does
      assertEquals(2, list.getTable().getTableModel().getRowCount());
      // The storno document's suma must be -9.
      assertEquals(0, new BigDecimal("-9").compareTo((BigDecimal) q("SELECT suma FROM pckasadokh WHERE xx=?", p.getInsertedXx())));
    });
    // The training device's file is read as windows-1250 and must contain the storno's "Storno
    // dokladu" text.
    String out = new String(Files.readAllBytes(dir.resolve("training.txt")), "windows-1250");
    assertTrue(out.contains("Storno dokladu"), out);
  }
}
