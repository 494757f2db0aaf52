/*
 * Drives the payment terminal client TerminalCsob over TCP against the server in stubs.CsobStub,
 * which startTerminal runs once for the class on a port that was free. Before each test a new
 * TerminalCsob gets that port, its own temporary working directory and the shared Handler, which
 * records errors and printed documents instead of showing them. KasaShare.terminal is set to the
 * same client, so PayTerminalUtilities and the terminal panels use it too. A Swing timer closes
 * every showing dialog except PanelWorker and records its message or title in shown. By default
 * JUnit makes a new instance per test, so handler and shown start empty each time.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import devices.TerminalCsob;
import devices.TerminalDocument;
import devices.TerminalHandler;
import devices.TerminalResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import panels.PanelWorker;
import panels.terminal.PanelTopMobile;
import panels.terminal.PanelUnikasaTerminal;

/**
 * The payment terminal jobs through TerminalCsob and PayTerminalUtilities, with the ČSOB stand-in
 * as the terminal on a free port. Messages that would open a dialog are closed and recorded.
 */
@Timeout(60)
class PayTerminalJobsTest
{
  /**
   * Static because startTerminal is static and runs once; every client in the class connects here.
   */
  private static int port;
  private final Handler handler = new Handler();
  private final List<String> shown = new ArrayList<>();
  private TerminalCsob csob;
  private javax.swing.Timer closer;

  /** the terminal's callbacks without dialogs: errors and printed receipts are kept */
  private static class Handler implements TerminalHandler
  {
    final List<String> errors = new ArrayList<>();
    final List<String> printed = new ArrayList<>();
    /**
     * The reply doAsk returns for every question: 'S' unless a test changes it, as the signature
     * test does with 'N'.
     */
    char answer = 'S';

    public void doError(Throwable e) { errors.add(e.getMessage()); }
    public void doError(String error) { errors.add(error); }
    public void doInfo(String text) { }
    /**
     * Both print callbacks append in call order, so tests pick a receipt by its index.
     */
    public String doPrint(String document, boolean feed) { printed.add(document); return null; }
    public void doPrintImmediate(String document, long timeEnds) { printed.add(document); }
    public char doAsk(String question, String[] options, String keys, long timeEnds) { return answer; }
    public boolean noPrintPay() { return false; }
  }

  @BeforeAll
  static void startTerminal() throws Exception
  {
    // Port 0 lets the OS pick a free port, and the socket is closed at once so the server can bind
    // it.
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    // main runs on its own daemon thread, so the test thread continues and the JVM can exit when
    // the tests end.
    Thread t = new Thread(() -> {
      try
      {
        stubs.CsobStub.main(new String[] { Integer.toString(port) });
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    }, "csob-stand-in");
    t.setDaemon(true);
    t.start();
    // Polls up to 100 times, 50 ms apart (about 5 s), until a connect succeeds; if none does, the
    // loop just ends.
    for (int i = 0; i < 100; i++)
    {
      try (java.net.Socket s = new java.net.Socket("127.0.0.1", port))
      {
        return;
      }
      catch (Exception e)
      {
        Thread.sleep(50);
      }
    }
  }

  @BeforeEach
  void setUp() throws Exception
  {
    csob = terminal(port);
    KasaShare.terminal = csob;
    // The javax.swing.Timer fires every 50 ms on the event thread, so dialogs shown by the code
    // under test are closed from there.
    closer = new javax.swing.Timer(50, e -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog && !(w instanceof PanelWorker))
        {
          JOptionPane o = find(w);
          // A pane's message is recorded; otherwise the dialog title is. String.valueOf turns a
          // null into the text "null" instead of throwing.
          shown.add(o != null ? String.valueOf(o.getMessage()) : ((JDialog) w).getTitle());
          w.dispose();
        }
    });
    closer.start();
  }

  @AfterEach
  void tearDown() throws Exception
  {
    csob.close();
    KasaShare.terminal = null;
    // The timer is stopped through invokeAndWait, so it has stopped before the next setUp starts
    // another.
    SwingUtilities.invokeAndWait(() -> closer.stop());
  }

  private TerminalCsob terminal(int p) throws Exception
  {
    TerminalCsob t = new TerminalCsob();
    t.setHost("127.0.0.1");
    t.setPort(p);
    t.setHandler(handler);
    // A fresh temporary directory per client keeps one test's journal and last-receipt files away
    // from the next.
    t.setWorkingDir(Files.createTempDirectory("csob").toString());
    return t;
  }

  /**
   * Depth-first search of the component tree that returns the first JOptionPane found, or null.
   */
  private static JOptionPane find(Component c)
  {
    if (c instanceof JOptionPane) return (JOptionPane) c;
    if (c instanceof Container)
      for (Component k : ((Container) c).getComponents())
      {
        JOptionPane o = find(k);
        if (o != null) return o;
      }
    return null;
  }

  private static BigDecimal bd(String s)
  {
    return new BigDecimal(s);
  }

  @Test
  void cardPaymentWithAndWithoutCashback() throws Exception
  {
    csob.open();
    TerminalResult res = new TerminalResult();
    // cardPay fills the passed result in place; the same res is reused below, so each call
    // overwrites it.
    csob.cardPay(bd("4.50"), null, "2612171135", res, null);
    assertTrue(res.success, handler.errors.toString());
    assertEquals(6, res.autrCode.length());
    assertEquals("VISA", res.operator);
    // The test expects the first payment to have printed one document, so index 1 is this
    // payment's receipt, with the cashback written with a decimal comma.
    csob.cardPay(bd("14.50"), bd("10"), "2612171136", res, null);
    assertTrue(res.success, handler.errors.toString());
    assertTrue(handler.printed.get(1).contains("cashback 10,00"), handler.printed.get(1));
    assertTrue(handler.errors.isEmpty(), handler.errors.toString());
  }

  @Test
  void declinedCardPaymentIsNotSuccessAndReachesTheCashier() throws Exception
  {
    csob.open();
    TerminalResult res = new TerminalResult();
    // The test expects 3.99 to be declined, with the error passed to the handler carrying the
    // response code [11].
    csob.cardPay(bd("3.99"), null, null, res, null);
    assertFalse(res.success);
    assertTrue(handler.errors.get(0).contains("[11]"), handler.errors.toString());
  }

  @Test
  void refundToCardInsideASale() throws Exception
  {
    csob.open();
    TerminalResult res = new TerminalResult();
    csob.cardRefund(bd("4.50"), "2612171137", res, null);
    assertTrue(res.success, handler.errors.toString());
    assertNotNull(res.autrCode);
    assertTrue(handler.printed.get(0).contains("VRÁTENIE NA KARTU"), handler.printed.toString());
  }

  @Test
  void paymentDeletedBeforeSaveIsReversedInItsSessionOnly() throws Exception
  {
    csob.open();
    TerminalResult res = new TerminalResult();
    csob.cardPay(bd("14.50"), bd("10"), null, res, null);
    String autr = res.autrCode;
    // Inside the open session the revert succeeds and keeps the payment's authorisation code.
    csob.cardRevert(autr, bd("14.50"), res, null);
    assertTrue(res.success, handler.errors.toString());
    assertEquals(autr, res.autrCode);

    csob.cardPay(bd("5.00"), null, null, res, null);
    // After endSession the same revert fails with an error about authorisation data, so a reversal
    // works only inside the payment's own session.
    csob.endSession();
    csob.cardRevert(res.autrCode, bd("5.00"), res, null);
    assertFalse(res.success);
    assertTrue(handler.errors.get(0).contains("autorizačné dáta"), handler.errors.toString());
  }

  @Test
  void signatureRefusedReversesThePayment() throws Exception
  {
    csob.open();
    // Every question, the signature question included, is now answered 'N'; the payment must fail
    // and lastTransaction must report it as reversed.
    handler.answer = 'N';
    TerminalResult res = new TerminalResult();
    csob.cardPay(bd("7.98"), null, null, res, null);
    assertFalse(res.success);
    TerminalResult last = new TerminalResult();
    csob.lastTransaction(last, null);
    assertEquals("Posledná transakcia bola stornovaná", last.info);
  }

  @Test
  void terminalNotAnsweringReachesTheCashier() throws Exception
  {
    // This socket listens but never answers, so open must throw with "neodpovedá" in the message
    // and leave the client closed.
    try (ServerSocket silent = new ServerSocket(0))
    {
      TerminalCsob t = terminal(silent.getLocalPort());
      Exception e = null;
      try
      {
        t.open();
      }
      catch (Exception x)
      {
        e = x;
      }
      assertNotNull(e);
      assertTrue(e.getMessage().contains("neodpovedá"), e.getMessage());
      assertFalse(t.isOpened());
    }
    // A port freed at once has no listener; cardPay on this unopened client reports the connect
    // error to the shared handler instead of throwing.
    int closed;
    try (ServerSocket s = new ServerSocket(0))
    {
      closed = s.getLocalPort();
    }
    TerminalResult res = new TerminalResult();
    terminal(closed).cardPay(bd("4.50"), null, null, res, null);
    assertFalse(res.success);
    assertTrue(handler.errors.get(0).contains("Nie je možné vytvoriť spojenie"), handler.errors.toString());
  }

  @Test
  void linkTestAndUpdateFromTheTerminalScreen() throws Exception
  {
    // Both run through KasaShare.terminal without an explicit open, leave the client open, and
    // show their success texts in dialogs the timer records.
    assertTrue(PayTerminalUtilities.testLinkAC());
    assertTrue(PayTerminalUtilities.actualize());
    assertTrue(csob.isOpened());
    assertTrue(shown.contains("Test pripojenia autorizačného centra prebehol úspešne"), shown.toString());
    assertTrue(shown.contains("Aktualizácia terminálu prebehla úspešne"), shown.toString());
    assertTrue(csob.getInfo().contains("ID terminálu: 12345678"), csob.getInfo());
  }

  @Test
  void lastTransactionReportsAnUnsuccessfulOneAsInfo() throws Exception
  {
    csob.open();
    TerminalResult res = new TerminalResult();
    csob.cardPay(bd("2.00"), null, null, res, null);
    String autr = res.autrCode;
    // After a good payment, lastTransaction reports success with the same code and no info.
    csob.lastTransaction(res, null);
    assertTrue(res.success);
    assertEquals(autr, res.autrCode);
    assertEquals(null, res.info);
    csob.cardPay(bd("2.99"), null, null, res, null);
    handler.errors.clear();
    // Errors are cleared first, so the empty check shows that a failed last transaction comes back
    // as success with info, not through doError.
    csob.lastTransaction(res, null);
    assertTrue(res.success);
    assertEquals("Posledná transakcia neprebehla úspešne", res.info);
    assertTrue(handler.errors.isEmpty(), handler.errors.toString());
  }

  @Test
  void reportsJournalAndReprintOfTheLastReceipt() throws Exception
  {
    csob.open();
    TerminalResult res = new TerminalResult();
    // A standalone refund, then the interim report DX and the closing DZ; the last printed
    // document is the DX printout.
    csob.cardRefundSolo(bd("12.30"), res, null);
    assertTrue(res.success, handler.errors.toString());
    csob.reportDX(res, null);
    assertTrue(res.success);
    String dx = handler.printed.get(handler.printed.size() - 1);
    assertTrue(dx.contains("MEDZISÚČET"), dx);
    csob.reportDZ(res, null);
    assertTrue(res.success);
    assertTrue(csob.getDocumentLast().contains("UZÁVIERKA"));

    List<TerminalDocument> docs = new ArrayList<>();
    // Documents and the journal file are looked up for the current time, and csob_last.dat must
    // sit two directories above the journal file.
    csob.getDocuments(System.currentTimeMillis(), docs);
    List<String> types = new ArrayList<>();
    for (TerminalDocument d : docs)
      types.add(csob.getTypeName(d.type));
    assertTrue(types.contains("Samostatné vrátenie sumy na bankovú kartu"), types.toString());
    assertTrue(types.contains("Denná uzávierka terminálu"), types.toString());
    assertTrue(new File(csob.getFileJrn(System.currentTimeMillis()).getParentFile().getParentFile(), "csob_last.dat").isFile());
  }

  @Test
  void mealChequeAndTopUpAreRefusedOnCsob() throws Exception
  {
    KasaShare.setPokladnik(Pokladnik.Anybody());
    assertFalse(PayTerminalUtilities.canPayMeal());
    // These refusals are read from shown, filled by the closing timer; mealPay reports its own
    // refusal to the handler instead.
    assertFalse(PanelUnikasaTerminal.runModalNew());
    PanelTopMobile.runModal();
    assertTrue(shown.contains("Platobný terminál nepodporuje úhradu poštovej poukážky"), shown.toString());
    assertTrue(shown.contains("Platobný terminál nepodporuje dobitie mobilov"), shown.toString());
    csob.mealPay(bd("4.50"), new TerminalResult(), null);
    assertEquals("Terminál nepodporuje požadovanú operáciu", handler.errors.get(0));
  }
}
