/*
 * Runs whole sales through the calls the sale screen makes, against the test database with goods,
 * prices, barcodes, payments, customers, firms, promotions and cashiers imported before each test.
 * Fiscal output goes through the training driver to training.txt, and A4 invoices and delivery
 * notes go to doklady.txt, both in a temporary directory, with the ADMIN cashier logged in. A
 * Swing timer acts as the cashier, answering the frontmost dialog every 100 ms, so the save, print
 * and bill dialogs finish on the event thread. Tests then check the voucher, the pckasadokh,
 * pckasadokr, pckasadokd and pckasaucty tables, and the text of the two output files.
 */
package kasa;

import static kasa.TestDb.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import kasa.akcie.AkciaNKodMn;
import kasa.akcie.AkcieNCache;
import kasa.akcie.AkcieNSolver;

import library.TngConnection;
import library.TngParams;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import panels.PanelPocet;
import panels.PanelUlozPredaj;
import panels.TngDlg;
import panels.TngPanelException;
import panels.config.PanelConfigFiskalTraining;

import swing.component.TngTextArea;
import swing.component.TngTextFieldInteger;

/**
 * The sale as the sale screen joins it: goods by code and barcode, prices from tovceny, a customer,
 * the N+1 promotions, VoucherSaver and PanelUlozPredaj (its dialogs answered from a Swing timer as
 * a cashier would), FiskalTraining's output file and the local tables.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PredajJobsTest
{
  /**
   * JUnit makes and removes this directory for each test, so both output files start absent and
   * read returns "" for them.
   */
  @TempDir
  File dir;

  private File training;
  private File printer;
  private Timer cashier;
  private final List<String> messages = new ArrayList<String>();
  /**
   * The bill number typed into PanelPocet; the open-bill test queries h_ucet=5.
   */
  private int ucetCislo = 5;

  @BeforeEach
  void setUp() throws Exception
  {
    TestDb.open();
    TestDb.importTables("tovary", "tovceny", "tovbarcode", "c_platby", "ecr_zak", "firmy", "tovakcieh", "tovakcier", "c_fin", "pckasapokl");
    // Clears the promotion cache so promotions are read again from the tovakcieh and tovakcier
    // rows just imported.
    AkcieNCache.unload();
    KasaShare.loadOnlyConfig(true);
    KasaShare.getSubParams(KasaShare.PARAMS_NASTAVENIA).getSubParams("TlacDokladov").setString("DodaciList", "A4");
    KasaShare.getSubParams(KasaShare.PARAMS_NASTAVENIA).getSubParams("TlacDokladov").setString("Faktura", "A4");
    printer = new File(dir, "doklady.txt");
    // The printer is given as "+" and the file path, the same form as the training output, so
    // printed invoices and delivery notes end up in doklady.txt.
    KasaShare.config.docPrinter = "+" + printer.getPath();
    KasaShare.setPokladnik(Pokladnik.loadByLogin(KasaShare.connectionLocal, "ADMIN"));
    training = new File(dir, "training.txt");
    TngParams p = new TngParams();
    p.setString("Vystup", "+" + training.getPath());
    // createFiskal builds the training driver from its Vystup parameter; it is opened here and
    // closed in tearDown.
    KasaShare.fiskal = PanelConfigFiskalTraining.createFiskal(p);
    KasaShare.fiskal.open();

    // the cashier: pays in cash with "Uložiť a vytlačiť", gives the bill number, answers questions
    cashier = new Timer(100, e -> {
      Window[] windows = Window.getWindows();
      // Handles at most one dialog per tick: each branch returns, and the next tick answers
      // whatever dialog follows.
      for (int i = windows.length - 1; i >= 0; i--)
      {
        // the newest dialog first: it is the one in front
        Window w = windows[i];
        if (!(w instanceof JDialog) || !w.isShowing())
          continue;
        JOptionPane pane = find(w, JOptionPane.class, c -> true);
        if (pane != null)
        {
          String text = String.valueOf(pane.getMessage());
          messages.add(text);
          // A yes/no question gets yes only if it mentions a cash invoice ("hotovostnú faktúru"),
          // otherwise no; other panes get OK. setValue closes the pane's dialog with that answer.
          pane.setValue(pane.getOptionType() == JOptionPane.YES_NO_OPTION
              ? Integer.valueOf(text.contains("hotovostnú faktúru") ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION)
              : Integer.valueOf(JOptionPane.OK_OPTION));
          return;
        }
        if (find(w, PanelUlozPredaj.class, c -> true) != null)
        {
          // Clicks the showing button whose text contains "vytlačiť", so a sale is saved and
          // printed.
          find(w, AbstractButton.class, b -> b.isShowing() && b.getText().contains("vytlačiť")).doClick();
          return;
        }
        TngPanelException ex = find(w, TngPanelException.class, c -> true);
        if (ex != null)
        {
          // The error text goes into messages, which failing assertions print, and
          // buttonNextAction moves the dialog on.
          messages.add(find(ex, TngTextArea.class, c -> true).getText());
          ((TngDlg) w).buttonNextAction();
          return;
        }
        PanelPocet pocet = find(w, PanelPocet.class, c -> true);
        if (pocet != null)
        {
          // Enters ucetCislo as the bill number and confirms.
          find(pocet, TngTextFieldInteger.class, c -> true).setInteger(ucetCislo);
          pocet.dlgOkAction();
          return;
        }
      }
    });
    cashier.start();
  }

  @AfterEach
  void tearDown()
  {
    cashier.stop();
    KasaShare.fiskal.close();
    // Resets krajina because the QR test switches it to 1.
    KasaShare.config.krajina = 0;
  }

  /** As ToolsPanelPredaj.insertRow: "#" marks a scanned barcode. */
  private static void insert(Voucher v, String kod, int mn) throws Exception
  {
    // A code such as "#8580000000023" is looked up as a barcode and replaced by its goods code;
    // the goods must then load for sale and get a price in the voucher's price group.
    if (kod.startsWith("#"))
      kod = KasaUtilities.findBarcode(kod.substring(1), v).getTovar();
    VoucherTovar t = new VoucherTovar();
    assertTrue(t.loadAndCheckForPredaj(kod), kod);
    VoucherItem vi = new VoucherItem(t, new BigDecimal(mn), v.censkup);
    assertTrue(v.findAndSetCena(KasaShare.connectionLocal, vi), kod);
    v.add(vi);
  }

  /** As ToolsPanelPredaj.actionSave / doSaveOnly; the dialogs run on the event thread. */
  private boolean save(Voucher v) throws Exception
  {
    // A one-element array carries the result out of the lambda. Both clears run first so
    // promotions are solved on a clean voucher, and saveVoucher runs only if resolve returns true.
    boolean[] saved = new boolean[1];
    SwingUtilities.invokeAndWait(() -> {
      v.clearBeforeSave();
      v.clearBeforeAkcieN();
      saved[0] = new AkcieNSolver().resolve(KasaShare.connectionLocal, v, new ArrayList<AkciaNKodMn>())
          && VoucherSaver.saveVoucher(v);
    });
    return saved[0];
  }

  private String read(File f) throws Exception
  {
    // training.txt is decoded as windows-1250 and the printer file as UTF-8.
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), f == training ? Charset.forName("windows-1250") : StandardCharsets.UTF_8) : "";
  }

  private static Object q(String sql, Object... params) throws Exception
  {
    return TestDb.sql(KasaShare.connectionLocal, sql, params);
  }

  private static void assertNum(String expected, Object actual)
  {
    // Compares by value, so "1.05" equals 1.050; a value that is not a BigDecimal throws
    // ClassCastException.
    assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
  }

  private Voucher sale() throws Exception
  {
    Voucher v = new Voucher();
    v.newVoucher();
    insert(v, "1001", 1);
    insert(v, "#8580000000023", 1);
    Zakaznik z = new Zakaznik();
    assertTrue(z.load(KasaShare.connectionLocal, "2900000000018"));
    v.changeZakaznik(z);
    // The customer card's discount is applied before save, so every sale() test starts from the
    // 1.05 receipt.
    v.recalcZlavy();
    assertTrue(save(v), messages.toString());
    return v;
  }

  @Test
  void saleOfTwoGoodsWithCardDiscountIsPaidPrintedAndStored() throws Exception
  {
    Voucher v = sale();
    // 0.12 and 0.99 less the card's 5 %
    assertNum("1.05", v.suma);
    assertEquals("E", q("SELECT flgstav FROM pckasadokh WHERE xx=?", v.xx));
    assertEquals("A", q("SELECT typdokladu FROM pckasadokh WHERE xx=?", v.xx));
    assertNum("1.05", q("SELECT suma FROM pckasadokh WHERE xx=?", v.xx));
    assertNum("1.05", q("SELECT hotovost FROM pckasadokh WHERE xx=?", v.xx));
    assertEquals("2900000000018", q("SELECT kartakod FROM pckasadokh WHERE xx=?", v.xx));
    // 0.99 × 0.95 = 0.9405 gives 0.94 for 1002, and 0.12 × 0.95 = 0.114 gives 0.11, which adds up
    // to 1.05; the 1001 row stores its rate as zlava 5.
    assertNum("0.94", q("SELECT cena FROM pckasadokr WHERE xh=? AND kod='1002'", v.xx));
    assertNum("5", q("SELECT zlava FROM pckasadokr WHERE xh=? AND kod='1001'", v.xx));
    assertNum("2", q("SELECT COUNT(*) FROM pckasadokd WHERE xh=?", v.xx));
    // The pckasadokd rows must add up to the receipt total.
    assertNum("1.05", q("SELECT SUM(sdph) FROM pckasadokd WHERE xh=?", v.xx));
    assertNotNull(q("SELECT dandoklad FROM pckasadokh WHERE xx=?", v.xx));
    String out = read(training);
    assertTrue(out.contains("ROZOK") && out.contains("MLIEKO") && out.contains("1,05"), out);
    // the VAT recap shows the rate as the driver formats it: "20% A"
    assertTrue(out.contains("\n20% A") && out.contains("\n10% A"), out);
  }

  @Test
  void nPlusOnePromotionGivesTheFourthPieceFreeAndPrintsACoupon() throws Exception
  {
    Voucher v = new Voucher();
    v.newVoucher();
    insert(v, "1001", 4);
    insert(v, "1002", 1);
    assertTrue(save(v), messages.toString());
    // 4 x 0.12 + 0.99 less one free roll
    assertNum("1.35", v.suma);
    assertNum("1.35", q("SELECT suma FROM pckasadokh WHERE xx=?", v.xx));
    // The coupon row has code {CP_PRINT}. Its vyr_cislo must be 13 digits starting with 9001, and
    // the last digit must be the EAN check digit computed over the first 12.
    String kupon = (String) q("SELECT vyr_cislo FROM pckasadokr WHERE xh=? AND kod='{CP_PRINT}'", v.xx);
    assertNotNull(kupon);
    assertTrue(kupon.matches("9001\\d{9}"), kupon);
    assertEquals(Barcode.eanCalcChecksum(kupon, 12), kupon.charAt(12));
    String out = read(training);
    // The promotion name passes either whole or as "Ro" and "3+1" found separately.
    assertTrue(out.contains("Rožky 3+1") || out.contains("Ro") && out.contains("3+1"), out);
    assertTrue(out.contains(kupon), out);
    // F9 in Doklady: the reloaded document prints its coupon again with its promotion's text
    Voucher saved = new Voucher();
    saved.load(KasaShare.connectionLocal, v.xx);
    SwingUtilities.invokeAndWait(saved::printKupony);
    // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
    // occurrences: two means the text printed at save plus the reprint.
    assertEquals(2, read(training).split("Zľava 10 % na ďalší nákup", -1).length - 1, messages.toString());
    // three rolls alone are no promotion
    Voucher v2 = new Voucher();
    v2.newVoucher();
    insert(v2, "1001", 3);
    assertTrue(save(v2), messages.toString());
    // 3 × 0.12 = 0.36, with no piece free.
    assertNum("0.36", v2.suma);
  }

  @Test
  void stornoOfASavedReceiptIsANewNegativeReceipt() throws Exception
  {
    Voucher v = sale();
    Voucher s = new Voucher();
    s.load(KasaShare.connectionLocal, v.xx);
    // storno turns the loaded copy negative, and saveStornoVoucher stores it under a new xx with
    // total -1.05, quantity -1 for 1002 and a note starting "Storno dokladu".
    s.storno();
    boolean[] ok = new boolean[1];
    SwingUtilities.invokeAndWait(() -> ok[0] = VoucherSaver.saveStornoVoucher(s, false));
    assertTrue(ok[0], messages.toString());
    assertFalse(v.xx.equals(s.xx));
    assertNum("-1.05", q("SELECT suma FROM pckasadokh WHERE xx=?", s.xx));
    assertEquals("E", q("SELECT flgstav FROM pckasadokh WHERE xx=?", s.xx));
    assertTrue(((String) q("SELECT poznamka FROM pckasadokh WHERE xx=?", s.xx)).startsWith("Storno dokladu"));
    assertNum("-1", q("SELECT mn FROM pckasadokr WHERE xh=? AND kod='1002'", s.xx));
    assertNum("-1.05", q("SELECT SUM(sdph) FROM pckasadokd WHERE xh=?", s.xx));
    assertTrue(read(training).contains("-1,05"), read(training));
  }

  private Voucher cashInvoice() throws Exception
  {
    Voucher v = new Voucher();
    v.newVoucher();
    insert(v, "1003", 2);
    Zakaznik z = new Zakaznik();
    // The firm ODB1 becomes the customer's odberatel and the rows are repriced for it. The
    // variable symbol is created before save, and the timer answers yes to the cash-invoice
    // question.
    assertTrue(z.odberatel.load(KasaShare.connectionLocal, "ODB1", null));
    v.changeZakaznik(z);
    v.recalcCenyAll(KasaShare.connectionLocal);
    v.createNewVs();
    assertTrue(save(v), messages.toString());
    return v;
  }

  @Test
  void cashInvoiceAndDeliveryNoteArePrintedThroughTheirReports() throws Exception
  {
    Voucher v = cashInvoice();
    assertEquals(Voucher.TYP_PREDAJ_FAKTURA, v.typdokladu);
    assertNotNull(v.faktura);
    assertEquals(v.faktura, q("SELECT faktura FROM pckasadokh WHERE xx=?", v.xx));
    assertEquals("E", q("SELECT flgstav FROM pckasadokh WHERE xx=?", v.xx));
    // 2 x 4.50: the coffee allows no discount (zl_typ empty), the firm's 3 % is not given
    assertNum("9.00", v.suma);
    String fa = read(printer);
    // The invoice number also appears as the variable symbol on the A4 text.
    assertTrue(fa.contains("FAKTÚRA č. " + v.faktura), fa);
    assertTrue(fa.contains("Variabilný symbol: " + v.faktura + " "), fa);
    assertTrue(fa.contains("Odberateľ a.s.") && fa.contains("1003") && fa.contains("9.00"), fa);
    assertTrue(fa.contains("SK3112000000198742637541"), fa);
    SwingUtilities.invokeAndWait(() -> assertTrue(KasaUtilities.printDodaciList(v, 1)));
    // The printer file grows with each print, so the delivery note is the text after the invoice;
    // it starts with the voucher's string form.
    String dl = read(printer).substring(fa.length());
    assertTrue(dl.startsWith("DODACÍ LIST č. " + v), dl);
    assertTrue(dl.contains("Odberateľ a.s.") && dl.contains("1003") && dl.contains("SPOLU: 9.00"), dl);
  }

  @Test
  void invoiceQrPaymentIsPayBySquareForSlovakAndSpdForCzechTill() throws Exception
  {
    Voucher v = cashInvoice();
    String sk = read(printer);
    // The Slovak payload (A) must be at least 20 characters from the base32hex alphabet 0-9 and
    // A-V.
    assertTrue(sk.matches("(?s).*QR platba \\(A\\): [0-9A-V]{20,}\n.*"), sk);

    KasaShare.config.krajina = 1;
    SwingUtilities.invokeAndWait(() -> assertTrue(KasaUtilities.printFaktura(v, 1)));
    String cz = read(printer).substring(sk.length());
    // With krajina 1 the reprinted invoice carries an SPD string (B) with the account and bank
    // code, amount 9.00, currency CZK and X-VS set to the invoice number.
    assertTrue(cz.contains("QR platba (B): SPD*1.0*ACC:SK3112000000198742637541+TATRSKBX*AM:9.00*CC:CZK"), cz);
    assertTrue(cz.contains("*X-VS:" + v.faktura), cz);
  }

  @Test
  void openBillIsSavedAndLoadedBack() throws Exception
  {
    Voucher v = new Voucher();
    v.newVoucher();
    insert(v, "1001", 3);
    insert(v, "#8580000000023", 1);
    v.poznamka = "stôl 5";
    boolean[] ok = new boolean[1];
    // The bill is stored under the number the timer enters (5), one pckasaucty row per item, so
    // two rows.
    SwingUtilities.invokeAndWait(() -> ok[0] = Ucet.save(v));
    assertTrue(ok[0], messages.toString());
    assertNum("2", q("SELECT COUNT(*) FROM pckasaucty WHERE h_ucet=5"));
    assertNotNull(Ucet.getUctyInfo(KasaShare.connectionLocal));

    Voucher n = new Voucher();
    n.newVoucher();
    // Loading bill 5 into an empty voucher brings back quantities 3 and 1, the note, and the total
    // 3 × 0.12 + 0.99 = 1.35.
    SwingUtilities.invokeAndWait(() -> ok[0] = Ucet.load(n));
    assertTrue(ok[0], messages.toString());
    assertEquals(2, n.count());
    assertNum("3", n.get(n.get(0).tovar.kod.equals("1001") ? 0 : 1).mnozstvo);
    assertNum("1.35", n.calcSuma());
    assertEquals("stôl 5", n.poznamka);
    // the same bill again adds nothing
    SwingUtilities.invokeAndWait(() -> ok[0] = Ucet.load(n));
    assertFalse(ok[0]);
    assertEquals(2, n.count());
    // a saved sale takes its bill rows off the bill
    assertTrue(save(n), messages.toString());
    // getUctyInfo returns null once no open bill remains.
    assertNull(Ucet.getUctyInfo(KasaShare.connectionLocal));
  }
}
