/*
 * Runs the same fiscal jobs against each fiscal module: receipts, cash in and out, invoice
 * payments, copies and free text, reports with the journal archive, and VAT rate checks. Each
 * module is built by its config panel's createFiskal from the keys that panel reads. Each module's
 * peer comes from the stubs package, started by reflection on a daemon thread. fiskal opens a
 * module once per name and keeps it in the shared modules map, so with the PER_CLASS lifecycle
 * later tests reuse the open driver and its device counters, and closeAll closes them all. Every
 * job is wrapped in join and unjoin with the same label, with unjoin in finally. Efox traffic
 * passes through an in-process proxy whose cutAt, cutAfter and mute fields let a test sever the
 * line at one command.
 */
package devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kasa.KasaShare;
import kasa.PlatbaDruh;
import kasa.Pokladnik;
import kasa.TestDb;
import kasa.Voucher;
import kasa.VoucherPlatba;
import library.TngParams;
import library.TngUtilities;
import panels.config.PanelConfigFiskalCzech;
import panels.config.PanelConfigFiskalEasypos;
import panels.config.PanelConfigFiskalEfox;
import panels.config.PanelConfigFiskalEtrzby;
import panels.config.PanelConfigFiskalTraining;
import panels.config.PanelConfigFiskalUpos;
import plugin.Czech;

/**
 * Fiscal jobs through the drivers built by their config panels' createFiskal, with the stand-ins
 * of stubs/ as peers: Efox on a free TCP port, Easypos and UPOS on socat pty pairs, the EET
 * service on a free port with a key made by keytool. Text modules print into files.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Timeout(60)
class FiskalJobsTest
{
  /**
   * Passed as the till and cashier arguments of every job; POKL is also the login loaded for the
   * late-registration test.
   */
  private static final String KASA = "01", POKL = "ADMIN";
  /**
   * One temp folder for the whole class instance holds output texts, pty links, module working
   * folders, the SD folder and the key store.
   */
  private final File dir;
  private final Map<String, Fiskal> modules = new HashMap<String, Fiskal>();
  /**
   * Every socat started by ptyPair is kept here so closeAll can destroy it.
   */
  private final List<Process> socats = new ArrayList<Process>();
  /**
   * Set when Etrzby or Efox is first built. deadPort is freed at once and nothing listens on it,
   * so an EET call to it fails. efoxPort is reused to put a second proxy in front of the same Efox
   * stub.
   */
  private int eetPort, deadPort, efoxPort;

  FiskalJobsTest() throws Exception
  {
    // Made in the constructor rather than per test, since PER_CLASS gives one instance and the
    // cached modules keep writing into this folder.
    dir = Files.createTempDirectory("fiskal").toFile();
  }

  @AfterAll
  void closeAll()
  {
    // Modules are closed before socat is destroyed, so drivers close while their pty links still
    // exist.
    for (Fiskal f : modules.values()) f.close();
    for (Process p : socats) p.destroy();
  }

  private static int freePort() throws Exception
  {
    // Port 0 lets the OS pick a free port; the socket is closed on return so a stub can bind that
    // number.
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  private static void daemon(Runnable r)
  {
    Thread t = new Thread(r);
    // Daemon threads keep the stubs' server loops from holding the JVM open after the tests end.
    t.setDaemon(true);
    t.start();
  }

  private static void stub(String cls, String... args)
  {
    daemon(() -> {
      try
      {
        // The cast to Object passes args as the single String[] parameter of main instead of
        // spreading it over invoke's varargs.
        Class.forName("stubs." + cls).getMethod("main", String[].class).invoke(null, (Object) args);
      }
      catch (Exception e)
      {
        // A stub that fails only prints its trace; the test then fails on a connection error or
        // its timeout.
        e.printStackTrace();
      }
    });
  }

  /** a socat pty pair in dir: the driver's end is the returned path, the stand-in's end path + ".stub" */
  static String ptyPair(File dir, String name, List<Process> socats) throws Exception
  {
    boolean socat;
    try
    {
      // socat -V exiting with 0 is taken as socat being installed; any launch error counts as
      // absent.
      socat = new ProcessBuilder("socat", "-V").start().waitFor() == 0;
    }
    catch (Exception e)
    {
      socat = false;
    }
    // A failed assumption marks the test as skipped, not failed, on machines without socat.
    assumeTrue(socat, "socat is not installed");
    // The JVM's pid in the link name keeps the name distinct per JVM.
    String till = new File(dir, name + ProcessHandle.current().pid()).getPath();
    // raw and echo=0 on both ends pass bytes unchanged and never echo a driver's request back to
    // it.
    socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + till, "pty,raw,echo=0,link=" + till + ".stub").start());
    // Waits at most 50 × 100 ms = 5 s for the stub's link to appear; the method returns after that
    // either way.
    for (int i = 0; i < 50 && !new File(till + ".stub").exists(); i++) Thread.sleep(100);
    // RXTX only lists the ports named in gnu.io.rxtx.SerialPorts, so the new link is appended with
    // ':' and ports added earlier are kept. For example, with "easypos" already listed, the upos
    // link is appended after it.
    String ports = System.getProperty("gnu.io.rxtx.SerialPorts");
    System.setProperty("gnu.io.rxtx.SerialPorts", ports == null ? till : ports + ":" + till);
    library.TngPorts.refreshSerialPorts();
    return till;
  }

  private File out(String name)
  {
    // Only the Training, Czech and Etrzby parameters point a module at this file, so the exists()
    // checks below apply only where one of them wrote it.
    return new File(dir, name + ".txt");
  }

  /** the module opened as PanelConfigDevices opens it, built from the keys its config panel saves */
  private Fiskal fiskal(String name) throws Exception
  {
    Fiskal f = modules.get(name);
    // A cached module is returned as it is; its stub keeps running and its counters carry over.
    if (f != null) return f;
    TngParams p = new TngParams();
    switch (name)
    {
      case "Training":
        p.setString("Vystup", "+" + out(name).getPath());
        f = PanelConfigFiskalTraining.createFiskal(p);
        break;
      case "Efox":
        efoxPort = freePort();
        stub("EfoxStub", Integer.toString(efoxPort));
        // Gives the stub 300 ms to start listening before the driver's open connects.
        Thread.sleep(300);
        p.setInt("Pripojenie", 1);
        p.setBoolean("Zurnal", true);
        // The driver talks to the proxy, not the stub, so tests can cut the line.
        p.setString("Host", "127.0.0.1:" + proxy(efoxPort));
        f = PanelConfigFiskalEfox.createFiskal(p);
        ((FiskalEfox) f).setWorkingDir(new File(dir, name).getPath());
        break;
      case "Easypos":
        String port = ptyPair(dir, "easypos", socats);
        File sd = new File(dir, "sd");
        sd.mkdirs();
        // Seeds the stub's SD folder with a fiskalizacia file stamped three days back and a day
        // file named after yesterday's date.
        long day = 24L * 3600 * 1000;
        Files.write(new File(sd, "fiskalizacia").toPath(), new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 3 * day)).getBytes());
        Files.write(new File(sd, new java.text.SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - day)) + ".txt").toPath(), "DOKLAD 1\r\nSPOLU 1.00\r\n".getBytes());
        stub("EasyposStub", port + ".stub", sd.getPath());
        // Gives the stub 500 ms to open its end of the pty before the driver opens the other end.
        Thread.sleep(500);
        p.setString("ComPort", port);
        f = PanelConfigFiskalEasypos.createFiskal(p);
        ((FiskalEasypos) f).setWorkingDir(new File(dir, name).getPath());
        break;
      case "Czech":
        p.setString("Vystup", out(name).getPath());
        f = PanelConfigFiskalCzech.createFiskal(p);
        break;
      case "Etrzby":
        eetPort = freePort();
        // Taken right after eetPort, so both numbers are free when chosen.
        deadPort = freePort();
        stub("EetStub", Integer.toString(eetPort));
        p.setString("Vystup", out(name).getPath());
        p.setString("Url", eetUrl(eetPort));
        p.setString("Dic", "CZ1212121218");
        p.setString("Provozovna", "11");
        p.setString("Certifikat", eetKey("heslo123"));
        // The password is stored encrypted by TngUtilities.encryptPassword, the same value eetKey
        // gave keytool.
        p.setString("Heslo", TngUtilities.encryptPassword("heslo123"));
        f = PanelConfigFiskalEtrzby.createFiskal(p);
        break;
      default:
        // An unknown name throws, so a mistyped @ValueSource entry fails instead of opening
        // nothing.
        throw new IllegalArgumentException(name);
    }
    // The module is cached only after open succeeds, so a failed open is retried by the next test,
    // which also starts its stub again.
    f.open();
    modules.put(name, f);
    return f;
  }

  private static String eetUrl(int port)
  {
    // Only the port varies, so switching between eetPort and deadPort toggles the live and the
    // unreachable service.
    return "http://127.0.0.1:" + port + "/eet/services/EETServiceSOAP/v3";
  }

  /** a PKCS#12 test key whose CN is the DIČ, made by keytool */
  private String eetKey(String password) throws Exception
  {
    File p12 = new File(dir, "eet.p12");
    // keytool is taken from the running JDK's java.home; the store and key passwords are the same
    // value.
    Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "eet",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=CZ1212121218", "-validity", "365", "-storetype", "PKCS12",
        "-keystore", p12.getPath(), "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
    // Output is drained before waitFor, so keytool cannot stall on a full pipe.
    k.getInputStream().readAllBytes();
    // A nonzero exit means no key store, so the test fails here.
    assertEquals(0, k.waitFor());
    return p12.getPath();
  }

  // A proxy between the Efox driver and its stand-in that can cut the line at a command, as a
  // till stopped mid-print would: before the command reaches the printer, or after it.
  private volatile String cutAt;
  /**
   * Volatile because the test thread sets these fields while pipe threads read them. mute is set
   * by a request pipe after a cut and read by the response pipe.
   */
  private volatile boolean cutAfter, mute;

  /**
   * Each call opens a new listening socket. For each accepted driver connection it opens a fresh
   * connection to target and starts one pipe thread per direction. The accept loop ends on its
   * first exception.
   */
  private int proxy(int target) throws Exception
  {
    ServerSocket server = new ServerSocket(0);
    daemon(() -> {
      while (true)
      {
        try
        {
          Socket a = server.accept(), b = new Socket("127.0.0.1", target);
          InputStream ia = a.getInputStream(), ib = b.getInputStream();
          OutputStream oa = a.getOutputStream(), ob = b.getOutputStream();
          // The reply direction runs with request=false, so it only checks mute and is never cut
          // itself.
          daemon(() -> pipe(ib, oa, a, b, false));
          daemon(() -> pipe(ia, ob, a, b, true));
        }
        catch (Exception e)
        {
          return;
        }
      }
    });
    return server.getLocalPort();
  }

  /**
   * Reads byte by byte and forwards only whole '\n'-terminated lines, so cuts fall on command
   * boundaries. try-with-resources closes both sockets whenever either direction ends, which also
   * ends the other direction's read.
   */
  private void pipe(InputStream in, OutputStream out, Socket a, Socket b, boolean request)
  {
    try (a; b)
    {
      StringBuilder line = new StringBuilder();
      int c;
      while ((c = in.read()) >= 0)
      {
        line.append((char) c);
        if (c != '\n')
          continue;
        String cmd = line.toString();
        line.setLength(0);
        // Matches the command name before the tab. For example, cutAt "eFR" matches "eFR\t…" but
        // not "eFRX\t…".
        boolean cut = request && cutAt != null && cmd.startsWith(cutAt + "\t");
        if (cut) a.setSoLinger(true, 0); // a reset: the driver's read fails at once
        // A cut before the printer returns without forwarding, so the command never reaches the
        // stub. On the reply side, once mute is set any further line is dropped and the pipe ends.
        if (cut && !cutAfter || !request && mute) return;
        // ISO-8859-1 maps each char read as one byte back to the same byte, so the line goes out
        // unchanged.
        out.write(cmd.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        out.flush();
        if (cut)
        {
          // The command has reached the stub; mute then keeps its answer from the driver, as if
          // the till stopped after the printer acted.
          mute = true;
          return;
        }
      }
    }
    catch (Exception e)
    {
      // the line is cut
    }
  }

  private static List<FiskalPay> pays(String card, String cash)
  {
    List<FiskalPay> l = new ArrayList<FiskalPay>();
    // The card payment is listed first, then cash; a null amount leaves that payment out.
    if (card != null) l.add(new VoucherPlatba(new PlatbaDruh('B', 'B', null, "Platobná karta"), new BigDecimal(card), null));
    if (cash != null) l.add(VoucherPlatba.createPrijate(new BigDecimal(cash)));
    return l;
  }

  private static BigDecimal rate(String module, int sk, int cz)
  {
    // Czech and Etrzby get the cz rate, all others the sk one. For example, rate(m, 20, 21) gives
    // 21 for Etrzby and 20 for Efox.
    return BigDecimal.valueOf(module.equals("Czech") || module.equals("Etrzby") ? cz : sk);
  }

  /** two items, a discount, card and cash, as Voucher.printFiskal sends them */
  private FiskalDocResult receipt(String module, Fiskal f, String id) throws Exception
  {
    return receipt(module, f, id, new Date());
  }

  private FiskalDocResult receipt(String module, Fiskal f, String id, Date datum) throws Exception
  {
    FiskalDocResult res = new FiskalDocResult();
    f.join("Voucher");
    try
    {
      // The 7 here is the value the late-registration test copies into v.cdok.
      f.voucherStart(KASA, POKL, "Odberateľ: test", id, 7, datum);
      // The lines total 10 × 0.12 = 1.20, plus 0.99, minus the 0.12 discount, giving 2.07, which
      // is the VAT recap total the first test expects. The 1.00 card and 5.00 cash payments exceed
      // that total.
      f.voucherItem("Rožok", "ks", new BigDecimal(10), new BigDecimal("0.12"), new BigDecimal("1.20"), null, rate(module, 20, 21), 'A', false);
      f.voucherItem("Mlieko", "ks", BigDecimal.ONE, new BigDecimal("0.99"), new BigDecimal("0.99"), null, rate(module, 10, 15), 'A', false);
      f.voucherDiscount("Zľava doklad 10%", new BigDecimal("-0.12"), rate(module, 20, 21), 'A');
      f.voucherEnd(pays("1.00", "5.00"), res);
    }
    finally
    {
      // unjoin runs even when a job throws, so a failed receipt does not leave the module joined
      // for later tests.
      f.unjoin("Voucher");
    }
    return res;
  }

  private static BigDecimal sdph(FiskalDocResult res)
  {
    return FiskalVat.calcTotalSdph(res.vats);
  }

  @ParameterizedTest
  @ValueSource(strings = { "Training", "Efox", "Easypos", "Czech", "Etrzby" })
  void receiptWithTwoItemsDiscountAndTwoPayments(String module) throws Exception
  {
    Fiskal f = fiskal(module);
    // Ids are the last 16 hex digits of nanoTime; the +1 keeps b's id apart from a's even if
    // nanoTime repeats. Two receipts are needed so b's document number can be compared with a's.
    FiskalDocResult a = receipt(module, f, TngUtilities.strRight(Long.toHexString(System.nanoTime()), 16));
    FiskalDocResult b = receipt(module, f, TngUtilities.strRight(Long.toHexString(System.nanoTime() + 1), 16));
    assertTrue(b.printed);
    assertEquals(0, sdph(b).compareTo(new BigDecimal("2.07")), "VAT recap total " + sdph(b));
    if (module.equals("Efox") || module.equals("Easypos"))
    {
      // Only Efox and Easypos report the printer's own receipt counter and a VAT recap read back
      // from the device.
      assertEquals(a.docNumber + 1, b.docNumber, "the printer's receipt counter");
      assertEquals(2, b.vats.size(), "VAT recap read back from the printer");
    }
    if (module.equals("Etrzby"))
    {
      assertNotNull(b.fik, "FIK from the EET stand-in: " + b.eet_error + " " + b.eet_exception);
    }
    if (out(module).exists())
    {
      // Output files are read as windows-1250 so the Slovak text compares correctly.
      String text = new String(Files.readAllBytes(out(module).toPath()), Charset.forName("windows-1250"));
      assertTrue(text.contains("Platobná karta") && text.contains("Mlieko"), text);
    }
  }

  @ParameterizedTest
  @ValueSource(strings = { "Training", "Efox", "Easypos", "Czech", "Etrzby" })
  void cashDepositAndWithdrawal(String module) throws Exception
  {
    Fiskal f = fiskal(module);
    FiskalDocResult in = new FiskalDocResult(), outRes = new FiskalDocResult();
    f.join("Cash In");
    try
    {
      // Cash in and cash out run under the single "Cash In" join.
      f.cashIn(KASA, POKL, "Vklad do pokladne", new BigDecimal("50.00"), "V1", 1, new Date(), in);
      f.cashOut(KASA, POKL, "Výber z pokladne", new BigDecimal("20.00"), "V2", 2, new Date(), outRes);
      assertTrue(in.printed && outRes.printed);
      // the printer refuses an amount that is not positive
      assertThrows(FiskalException.class, () -> f.cashIn(KASA, POKL, "", BigDecimal.ZERO, "V3", 3, new Date(), new FiskalDocResult()));
    }
    finally
    {
      f.unjoin("Cash In");
    }
  }

  @ParameterizedTest
  @ValueSource(strings = { "Training", "Efox", "Easypos", "Czech", "Etrzby" })
  void invoicePayment(String module) throws Exception
  {
    Fiskal f = fiskal(module);
    FiskalDocResult res = new FiskalDocResult();
    f.join("Invoice");
    try
    {
      // An invoice of 12.34 paid with 20.00 in cash.
      f.invoice(KASA, POKL, "FA2024001", "Úhrada faktúry", new BigDecimal("12.34"), "F1", 4, new Date(), pays(null, "20.00"), res);
    }
    finally
    {
      f.unjoin("Invoice");
    }
    assertTrue(res.printed);
    if (module.equals("Etrzby")) assertNotNull(res.fik, res.eet_error);
  }

  @ParameterizedTest
  @ValueSource(strings = { "Training", "Efox", "Easypos", "Czech", "Etrzby" })
  void copyOfLastDocumentAndNonFiscalText(String module) throws Exception
  {
    Fiskal f = fiskal(module);
    // The id is "C" plus nanoTime modulo 100000.
    receipt(module, f, "C" + System.nanoTime() % 100000);
    // Taking the length before the copy lets the check below prove the file grew; it is 0 when
    // there is no output file.
    long before = out(module).length();
    f.join("Copy");
    try
    {
      // Modules without CMD_COPY_LAST must throw FiskalException rather than do nothing.
      if (f.hasCommand(Fiskal.CMD_COPY_LAST)) f.copyLastDocument();
      else assertThrows(FiskalException.class, f::copyLastDocument, "a module without copies refuses it");
      f.printText(KASA, POKL, "Nefiškálny text\n<ean>8580000000016", Fiskal.FLAG_PRINT_HEADER | Fiskal.FLAG_FEED_AND_CUT);
    }
    finally
    {
      f.unjoin("Copy");
    }
    if (out(module).exists())
    {
      String text = new String(Files.readAllBytes(out(module).toPath()), Charset.forName("windows-1250"));
      // The last "Mlieko" must lie no more than 2000 characters before the last "Nefiškálny", so
      // the copy or the receipt sits just before the text.
      assertTrue(out(module).length() > before && text.lastIndexOf("Mlieko") > text.lastIndexOf("Nefiškálny") - 2000, text);
      assertTrue(text.contains("Nefiškálny text"), text);
    }
  }

  @ParameterizedTest
  @ValueSource(strings = { "Training", "Efox", "Easypos", "Czech", "Etrzby" })
  void reportsAndJournalArchive(String module) throws Exception
  {
    Fiskal f = fiskal(module);
    Date today = new Date();
    f.join("Reports");
    try
    {
      // DZ comes last, so the report counter is read once before it and once after.
      int[] cmds = { Fiskal.CMD_REPORT_DX, Fiskal.CMD_REPORT_INTERVAL_DETAILED, Fiskal.CMD_REPORT_INTERVAL_SUMMARY, Fiskal.CMD_ARCHIVE_JOURNAL, Fiskal.CMD_REPORT_DZ };
      // The counter is read only where DZ exists; otherwise 0 is kept and not checked.
      int z = f.hasCommand(Fiskal.CMD_REPORT_DZ) ? f.getReportNumber() : 0;
      for (int cmd : cmds)
      {
        // Maps each command to its call; the last branch stands for CMD_REPORT_DZ.
        FiskalCall call = cmd == Fiskal.CMD_REPORT_DX ? () -> f.reportDX(KASA, POKL)
            : cmd == Fiskal.CMD_REPORT_INTERVAL_DETAILED ? () -> f.reportIntervalDetailed(KASA, POKL, today, today)
            : cmd == Fiskal.CMD_REPORT_INTERVAL_SUMMARY ? () -> f.reportIntervalSummary(KASA, POKL, today, today)
            : cmd == Fiskal.CMD_ARCHIVE_JOURNAL ? () -> f.archiveJournal()
            : () -> f.reportDZ(KASA, POKL);
        if (f.hasCommand(cmd)) call.run();
        else assertThrows(FiskalException.class, call::run, "command " + cmd + " is refused where the module lacks it");
      }
      // One DZ run must raise the Z report counter by exactly one.
      if (f.hasCommand(Fiskal.CMD_REPORT_DZ)) assertEquals(z + 1, f.getReportNumber(), "Z report counter");
    }
    finally
    {
      f.unjoin("Reports");
    }
    if (f.hasCommand(Fiskal.CMD_ARCHIVE_JOURNAL))
    {
      File jrn = new File(new File(dir, module), "jrn");
      // The journal folder lies under the module's working folder and must hold at least one file
      // whose path has no "fiskal2_".
      assertTrue(jrn.isDirectory() && Files.walk(jrn.toPath()).anyMatch(p -> p.toFile().isFile() && !p.toString().contains("fiskal2_")), "journal files in " + jrn);
    }
  }

  /**
   * Like Runnable but allowed to throw, so call::run fits assertThrows and a real run can throw
   * checked exceptions.
   */
  interface FiskalCall
  {
    void run() throws Exception;
  }

  @ParameterizedTest
  @ValueSource(strings = { "Training", "Efox", "Easypos", "Czech", "Etrzby" })
  void vatRateTheDeviceLacksIsRefused(String module) throws Exception
  {
    Fiskal f = fiskal(module);
    // 17 is used as a rate the fiscal devices do not have.
    BigDecimal odd = new BigDecimal(17);
    // Only Training is exempt; every other module must report 17 as missing.
    if (!module.equals("Training")) assertFalse(f.hasTax(odd), "Training takes any rate");
    assertTrue(f.hasTax(rate(module, 20, 21)));
    f.join("Voucher");
    try
    {
      // Only Efox and Easypos start a voucher here; for the others the join and unjoin are all
      // that runs.
      if (f.hasCommand(Fiskal.CMD_VOUCHER) && (module.equals("Efox") || module.equals("Easypos")))
      {
        f.voucherStart(KASA, POKL, "", "X" + System.nanoTime() % 100000, 9, new Date());
        assertThrows(FiskalException.class, () -> f.voucherItem("Tovar", "ks", BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, null, odd, 'A', false));
      }
    }
    finally
    {
      f.unjoin("Voucher");
    }
  }

  /** a receipt cut off while printing and printed again under its id: its copy is found */
  @ParameterizedTest
  @ValueSource(strings = { "Czech", "Etrzby" })
  void copyOfAReceiptPrintedAgainAfterAFailure(String module) throws Exception
  {
    Fiskal f = fiskal(module);
    String id = "R" + System.nanoTime() % 100000;
    f.join("Voucher");
    try
    {
      // The voucher is started and left unfinished, like a receipt cut off while printing.
      f.voucherStart(KASA, POKL, "", id, 8, new Date());
    }
    finally
    {
      f.unjoin("Voucher");
    }
    // The full receipt is printed under the same id as the unfinished one.
    receipt(module, f, id);
    f.join("Copy");
    try
    {
      // No hasCommand check: both Czech and Etrzby must deliver the copy.
      f.copyLastDocument();
    }
    finally
    {
      f.unjoin("Copy");
    }
  }

  /** an Efox on the line that never answers: opening gives up instead of waiting for ever */
  @Test
  @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void efoxThatDoesNotAnswerTimesOut() throws Exception
  {
    // The socket accepts connections but never reads or answers, so the driver's open waits on a
    // reply.
    try (ServerSocket silent = new ServerSocket(0))
    {
      TngParams p = new TngParams();
      p.setInt("Pripojenie", 1);
      p.setString("Host", "127.0.0.1:" + silent.getLocalPort());
      FiskalEfox f = PanelConfigFiskalEfox.createFiskal(p);
      f.setWorkingDir(new File(dir, "EfoxSilent").getPath());
      FiskalException e = assertThrows(FiskalException.class, f::open);
      // The error code must be the timeout one, not some other failure.
      assertEquals(Fiskal.ERROR_CODE_TIMEOUT, e.getErrorCode(), e.getMessage());
      f.close();
    }
  }

  /** the till stops while eFR is on the line: the next join resolves the pending recovery record */
  @Test
  void efoxRecoveryOfAnInterruptedReceipt() throws Exception
  {
    // printed=true cuts after eFR has reached the stub; printed=false cuts before the stub sees
    // it.
    for (boolean printed : new boolean[] { true, false })
    {
      Fiskal f = fiskal("Efox");
      // The P or N prefix plus hex nanoTime gives each pass its own document id.
      String id = (printed ? "P" : "N") + Long.toHexString(System.nanoTime());
      cutAt = "eFR";
      cutAfter = printed;
      try
      {
        // The cut makes the driver's read fail, so the receipt job throws.
        assertThrows(FiskalException.class, () -> receipt("Efox", f, id));
      }
      finally
      {
        cutAt = null;
        // cutAt is cleared first, and mute is cleared only after 200 ms, so the cut connection's
        // pipes end while replies are still dropped.
        Thread.sleep(200);
        mute = false;
      }
      f.close();
      // Removed so fiskal never returns the closed driver; the new one is cached in its place
      // below.
      modules.remove("Efox");
      // a new driver on the same working folder, as after a restart of the till
      TngParams p = new TngParams();
      p.setInt("Pripojenie", 1);
      p.setString("Host", "127.0.0.1:" + proxy(efoxPort));
      FiskalEfox g = PanelConfigFiskalEfox.createFiskal(p);
      // Using the same working folder as the first driver lets the new driver find the pending
      // recovery record.
      g.setWorkingDir(new File(dir, "Efox").getPath());
      g.open();
      modules.put("Efox", g);
      FiskalDocResult res = new FiskalDocResult();
      // isPrinted must match whether eFR reached the printer, and only a printed document has a
      // nonzero number.
      assertEquals(printed, g.isPrinted(id, new Date(), res), "document " + id);
      if (printed) assertNotEquals(0, res.docNumber);
      // A new id with "B" shows the printer accepts receipts again after recovery.
      assertTrue(receipt("Efox", g, id + "B").printed, "the printer takes a receipt again");
    }
  }

  /** A receipt printed while the EET service is down, stored, then registered by Czech.eetRegistraciaWithCheck. */
  @Test
  void etrzbyLateRegistrationOfAFailedReceipt() throws Exception
  {
    FiskalEtrzby f = (FiskalEtrzby) fiskal("Etrzby");
    // Opens the local test database, imports the cashier table, loads config and logs in POKL, so
    // Voucher and Czech have a cashier and connection.
    TestDb.open();
    TestDb.importTables("pckasapokl");
    KasaShare.loadOnlyConfig(true);
    KasaShare.setPokladnik(Pokladnik.loadByLogin(KasaShare.connectionLocal, POKL));
    // Czech.eetRegistraciaWithCheck works through this module.
    KasaShare.fiskal = f;
    Voucher v = new Voucher();
    v.newVoucher();
    v.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    // For example, 1234567 ms becomes 1234000 + 600 = 1234600.
    v.datum = new Date(v.datum.getTime() / 1000 * 1000 + 600); // late in its second
    v.cdok = 7; // as receipt() prints it
    // The dead port makes the EET call fail while printing still goes ahead.
    f.getEet().setUrl(eetUrl(deadPort));
    FiskalDocResult res;
    try
    {
      res = receipt("Etrzby", f, v.xx, v.datum);
    }
    finally
    {
      // The live URL is restored in finally, so later Etrzby tests reach the stub.
      f.getEet().setUrl(eetUrl(eetPort));
    }
    assertTrue(res.printed);
    // A failed registration leaves no FIK but still yields a PKP.
    assertNull(res.fik);
    assertNotNull(res.pkp);
    // The rounded VAT total becomes the saved voucher's sum.
    v.suma = f.roundTotal(sdph(res));
    v.saveAndCommit(KasaShare.connectionLocal);
    v.saveFiscalDataAndCommit(KasaShare.connectionLocal, res, false);
    List<String> asked = new ArrayList<String>();
    // Runs on the event thread every 100 ms. It answers YES to each showing JOptionPane and
    // records its message in order.
    Timer cashier = new Timer(100, e -> {
      for (Window w : Window.getWindows())
      {
        JOptionPane pane = w.isShowing() ? TestDb.find(w, JOptionPane.class, c -> true) : null;
        if (pane == null) continue;
        asked.add(String.valueOf(pane.getMessage()));
        pane.setValue(JOptionPane.YES_OPTION);
      }
    });
    cashier.start();
    try
    {
      Czech.eetRegistraciaWithCheck();
      // a failed registration stores its error text ("Chyba: ...") in place of the FIK
      String fik = (String) TestDb.sql(KasaShare.connectionLocal, "SELECT fik FROM pckasadokh WHERE xx=?", v.xx);
      // The stored FIK must have the shape of 8 hex digits followed by three groups of 4, so error
      // text fails the match.
      assertTrue(fik != null && fik.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-.*"), fik + " " + asked);
      // The first dialog must report exactly one receipt left from the last week.
      assertTrue(asked.get(0).contains("dokladov za posledný týždeň 1"), asked.toString());
      Czech.eetRegistraciaWithCheck();
      // On the second run the last dialog must say nothing was found, since the receipt is now
      // registered.
      assertTrue(asked.get(asked.size() - 1).contains("Nebola zistená"), asked.toString());
    }
    finally
    {
      cashier.stop();
      // Cleared so no later code reaches this module through KasaShare.
      KasaShare.fiskal = null;
    }
  }

  @Test
  @Timeout(120)
  void uposOpensOnlyAsFarAsItsBlankCommandsLetIt() throws Exception
  {
    // The UPOS stub sits on the far end of its own pty pair.
    String port = ptyPair(dir, "upos", socats);
    stub("UposStub", port + ".stub");
    Thread.sleep(500);
    TngParams p = new TngParams();
    p.setString("ComPort", port);
    FiskalUpos f = PanelConfigFiskalUpos.createFiskal(p);
    f.setWorkingDir(new File(dir, "Upos").getPath());
    FiskalException e = assertThrows(FiskalException.class, f::open);
    // The driver's open must stop with the timeout code, since the blank request gets no answer.
    assertEquals(Fiskal.ERROR_CODE_TIMEOUT, e.getErrorCode(), "a blank request gets no answer: " + e.getMessage());
    f.close();
  }
}
