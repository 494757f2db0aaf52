/*
 * Each test opens a fresh database, copies goods, prices and pckasapokl, loads the configuration
 * and sets ADMIN as cashier. Central rows are read through central(), which borrows the central
 * connection under KasaShare's lock. The FOOD tests build vouchers through voucher() and check
 * fo_trans rows and card balances after reloading the card. The Talos tests book payments on one
 * card through TalosVoucher inside a central transaction. The Niké test runs NikeStub on a free
 * port with a ticket file, and the Camarero test writes .pda files into the temp directory.
 */
package plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.Timer;

import kasa.KasaConfig;
import kasa.KasaShare;
import kasa.PlatbaDruh;
import kasa.Pokladnik;
import kasa.TestDb;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherPlatba;
import kasa.VoucherTovar;
import kasa.Zakaznik;

import library.Nat;
import library.TngConnection;
import library.TngParams;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import panels.plugin.PanelTalosPlatba;

import stubs.NikeStub;

import swing.TngMsgException;

/**
 * The plug-in modules on the Oracle stand-in with its central content: FOOD transactions and
 * limits, Talos bookings, the Niké payout against NikeStub, Camarero order files.
 */
@Timeout(60)
class PluginJobsTest
{
  @TempDir
  File dir;

  @BeforeEach
  void setUp() throws Exception
  {
    TestDb.open();
    TestDb.importTables("tovary", "tovceny", "pckasapokl");
    KasaShare.loadOnlyConfig(true);
    KasaShare.setPokladnik(Pokladnik.loadByLogin(KasaShare.connectionLocal, "ADMIN"));
  }

  private static Object central(String sql, Object... params) throws Exception
  {
    // The lock is released in finally, also when the query throws.
    TngConnection server = KasaShare.lockConnectionCentral(false);
    try
    {
      return TestDb.sql(server, sql, params);
    }
    finally
    {
      KasaShare.unlockConnectionCentral(server);
    }
  }

  private static void assertNum(String expected, Object actual)
  {
    assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
  }

  /** As ToolsPanelPredaj.createVoucherItem: the card decides the price group of a meal. */
  private static Voucher voucher(FoodCard card, String... kody) throws Exception
  {
    Voucher v = new Voucher();
    v.newVoucher();
    // The voucher needs its own xx, register 01 and date before any transaction, because
    // doTransact stores v.xx as pckasaxx, as checked below.
    v.xx = TngConnection.getNewXx();
    v.kasa_2 = "01";
    v.datum = new Date();
    v.foodCard = card;
    for (String kod : kody)
    {
      VoucherTovar t = new VoucherTovar();
      assertTrue(t.load(KasaShare.connectionLocal, kod), kod);
      VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, v.censkup);
      // changeVoucherItem runs before the price lookup so the card can set the meal's price group
      // before findAndSetCena reads it.
      assertTrue(Food.changeVoucherItem(v, vi, -1));
      assertTrue(v.findAndSetCena(KasaShare.connectionLocal, vi), kod);
      v.add(vi);
    }
    v.suma = v.calcSuma();
    return v;
  }

  @Test
  void saleByCanteenCardWritesTheTransactionAndUsesUpTheDayLimit() throws Exception
  {
    FoodCard card = FoodCard.loadCardByKartaId("0000654321");
    assertNotNull(card);
    assertEquals("5002", card.osc);
    // an 8.00 day limit on the credit account
    assertNull(Food.checkDokladSuma(card, new BigDecimal("8")));
    assertNotNull(Food.checkDokladSuma(card, new BigDecimal("8.01")));

    Voucher v = voucher(card, "2001");
    // the subsidised price of the meal (price group csjedlo)
    assertNum("2.2", v.suma);
    assertTrue(Food.doTransact(v, false));
    // kartatrans holds the fo_trans xx of the new transaction, ten digits.
    assertTrue(v.kartatrans.matches("\\d{10}"), v.kartatrans);
    String where = " FROM fo_trans WHERE xx=?";
    // The transaction row holds suma -2.2, dsuma 2.2, da 1 and the voucher's xx.
    assertNum("-2.2", central("SELECT suma" + where, v.kartatrans));
    assertNum("2.2", central("SELECT dsuma" + where, v.kartatrans));
    assertNum("1", central("SELECT da" + where, v.kartatrans));
    assertEquals(v.xx, central("SELECT pckasaxx" + where, v.kartatrans));
    // a second transaction for the same voucher is not written
    assertFalse(Food.doTransact(v, false));

    FoodCard again = FoodCard.reloadCard(card);
    // reloadCard reads the balance again: 8 − 2.2 = 5.8 remains, so 5.8 passes and 6 gets the
    // limit message.
    assertNum("5.8", again.zostatok.limitAmountDay);
    assertNull(Food.checkDokladSuma(again, new BigDecimal("5.8")));
    assertEquals(Nat.x("Suma dokladu presiahla zostatok denného limitu FOOD karty"), Food.checkDokladSuma(again, new BigDecimal("6")));
    // the day's one subsidised meal is used up
    assertEquals(0, again.zostatok.getLimitPx('A'));
  }

  @Test
  void creditTopUpAndItsStornoChangeTheDebitBalance() throws Exception
  {
    FoodCard card = FoodCard.loadCardByKartaId("0000123456");
    // The month amount starts at 50. A 20 top-up gives 70 and its -20 storno brings it back to 50.
    // insertKredit returns the xx of a fo_trans row of druh K.
    assertNum("50", card.zostatok.limitAmountMonth);
    Voucher v = voucher(card);
    v.suma = new BigDecimal("20");
    String xx = Food.insertKredit(v);
    assertNotNull(xx);
    assertEquals("K", central("SELECT druh FROM fo_trans WHERE xx=?", xx));
    assertNum("70", FoodCard.reloadCard(card).zostatok.limitAmountMonth);

    Voucher storno = voucher(card);
    storno.suma = new BigDecimal("-20");
    assertNotNull(Food.insertKredit(storno));
    assertNum("50", FoodCard.reloadCard(card).zostatok.limitAmountMonth);
  }

  /**
   * The Talos card all Talos tests book on; its balance starts at 20.
   */
  private static final String TALOS = "2900000000025";

  private static Voucher talosPlatba(String suma) throws Exception
  {
    Voucher v = new Voucher();
    v.newVoucher();
    v.xx = TngConnection.getNewXx();
    VoucherPlatba p = new VoucherPlatba(new PlatbaDruh('E', PlatbaDruh.DRUH_TALOS, null, "Talos"), new BigDecimal(suma), null);
    // setTalos receives the balance expected after the payment, the current balance minus the
    // amount, for example 20 − 5 = 15.
    p.setTalos(TALOS, "Talos", Talos.getZostatok(TALOS).subtract(new BigDecimal(suma)), false);
    v.platby.add(p);
    return v;
  }

  /**
   * On success the work is committed and the rollback in finally has nothing left to undo. On
   * failure the rollback discards the partial booking before the connection is unlocked.
   */
  private static void save(Voucher v) throws Exception
  {
    TngConnection server = KasaShare.lockConnectionCentral(false);
    try
    {
      new TalosVoucher().changeAndsave(v, server);
      server.commit();
    }
    finally
    {
      server.rollback();
      KasaShare.unlockConnectionCentral(server);
    }
  }

  @Test
  void talosPaymentIsBookedOnTheCardAndReversedOnceWithTheVoucher() throws Exception
  {
    assertNum("20", Talos.getZostatok(TALOS));
    Voucher v = talosPlatba("5");
    save(v);
    // 20 − 5 = 15, with a talos_body row of pohyb P linked to the voucher through pckasaxx.
    assertNum("15", Talos.getZostatok(TALOS));
    assertEquals("P", central("SELECT pohyb FROM talos_body WHERE pckasaxx=?", v.xx));

    TalosVoucher.zrusPlatbyAndZlavu(v);
    assertNum("20", Talos.getZostatok(TALOS));
    // A second reversal leaves 20, so the payment is reversed only once.
    TalosVoucher.zrusPlatbyAndZlavu(v);
    assertNum("20", Talos.getZostatok(TALOS));

    // a refund goes back onto the card, a payment above the balance is refused
    save(talosPlatba("-3"));
    assertNum("23", Talos.getZostatok(TALOS));
    assertThrows(Exception.class, () -> save(talosPlatba("30")));
    assertNum("23", Talos.getZostatok(TALOS));
  }

  @Test
  void talosRefundIsTakenWhenTheCardBalanceCannotBeRead() throws Exception
  {
    Zakaznik z = new Zakaznik();
    TngConnection server = KasaShare.lockConnectionCentral(false);
    try
    {
      // The customer is loaded while the central is still reachable, before the mode is switched.
      assertTrue(z.load(server, TALOS));
    }
    finally
    {
      KasaShare.unlockConnectionCentral(server);
    }
    // without a central the balance can't be read: its warnings are closed as a cashier would
    Timer user = new Timer(100, ev -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
          w.dispose();
    });
    // The shared KasaShare.config mode is saved here and restored in finally, so later tests run
    // in the normal mode.
    int mode = KasaShare.config.kasaMode;
    KasaShare.config.kasaMode = KasaConfig.KASA_MODE_BEZ_CENTRALY;
    user.start();
    VoucherPlatba p = new VoucherPlatba(new PlatbaDruh('E', PlatbaDruh.DRUH_TALOS, null, "Talos"), new BigDecimal("-3"), null);
    try
    {
      PanelTalosPlatba panel = new PanelTalosPlatba();
      // setData is called by reflection through its five-parameter signature, so changing that
      // signature breaks the test at run time.
      Method setData = PanelTalosPlatba.class.getDeclaredMethod("setData", Zakaznik.class, VoucherPlatba.class,
          boolean.class, BigDecimal.class, boolean.class);
      setData.setAccessible(true);
      setData.invoke(panel, z, p, true, new BigDecimal("-3"), true);
      assertTrue(panel.doSave());
    }
    finally
    {
      user.stop();
      KasaShare.config.kasaMode = mode;
    }
    // The refund is accepted: the card number is kept on the payment and no description is set.
    assertEquals(TALOS, p.getTalosCard());
    assertNull(p.getDescription());
  }

  @Test
  void nikeTicketIsPaidOutOnceAndAPrizeOverTheLimitIsRefused() throws Exception
  {
    // PanelZreb takes only goods whose group (tovary.druh, read as tovskup) is ZREB
    VoucherTovar zreb = new VoucherTovar();
    assertTrue(zreb.load(KasaShare.connectionLocal, "3001"));
    assertEquals("ZREB", zreb.tovskup);

    File tickets = new File(dir, "tickets.txt");
    // Each line is a ticket number and its prize. The second prize, 2500.00, is expected to exceed
    // Nike.DEF_LIMIT and be refused.
    Files.write(tickets.toPath(), "1234567890123456;50.00\n9999000011112222;2500.00\n".getBytes(StandardCharsets.UTF_8));
    int port;
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    // NikeStub receives the port, organization, key and ticket file, and nike.url points Nike at
    // it.
    NikeStub.main(new String[] { String.valueOf(port), "NIKE", "nike", tickets.getPath() });
    System.setProperty("nike.url", "http://127.0.0.1:" + port);
    Nike.enabled = true;
    Nike.organization = "NIKE";
    Nike.key = "nike";
    // Nike's static settings are set directly rather than loaded from the configuration.
    Nike.limit = Nike.DEF_LIMIT;

    Nike.testConnection("NIKE", "nike", false, false);
    // The right key connects and the wrong key "zly" must throw TngMsgException.
    assertThrows(TngMsgException.class, () -> Nike.testConnection("NIKE", "zly", false, false));

    BigDecimal prize = Nike.verify("SKL", "1234567890123456");
    assertNum("50", prize);
    Nike.payout("SKL", "1234567890123456", prize);
    // After payout, the same ticket is refused with a message containing "vyplatený".
    TngMsgException paid = assertThrows(TngMsgException.class, () -> Nike.verify("SKL", "1234567890123456"));
    assertTrue(paid.getMessage().contains("vyplatený"), paid.getMessage());

    assertThrows(TngMsgException.class, () -> Nike.verify("SKL", "9999000011112222"));
    // A ticket missing from the file is refused as well.
    assertThrows(TngMsgException.class, () -> Nike.verify("SKL", "1111111111111111"));
  }

  private File pda(String name, String... lines) throws Exception
  {
    File f = new File(dir, name);
    // The lines are joined with newlines, end with a newline and are written as UTF-8.
    Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    return f;
  }

  @Test
  void camareroOrderFillsAnEmptySaleAndABrokenFileIsSetAside() throws Exception
  {
    // Camarero is switched on with the temp directory as its folder, through the saved params and
    // a reload.
    TngParams p = KasaShare.getSubParams(KasaShare.PARAMS_NASTAVENIA);
    p.setBoolean("Camarero", true);
    p.setString("CamareroAdresar", dir.getPath());
    p.save();
    KasaShare.loadOnlyConfig(true);
    assertTrue(Camarero.isEnabled());

    // The parse is expected to yield table 5 and goods 1001, with quantity 2 from the P line and
    // -1 from the S line.
    pda("b.pda", "T01",
        "P0015           1001         00020000000120000000000000",
        "S0015           1001         00010000000120000000000000");
    File bad = pda("c.pda", "X01");
    File f = Camarero.getFirstFile();
    // b.pda is expected before c.pda.
    assertEquals("b.pda", f.getName());
    Vector<Camarero> tags = new Vector<Camarero>();
    Camarero.parseFile(tags, f);
    assertEquals(2, tags.size());
    assertEquals("5", tags.get(0).stol);
    assertEquals("1001", tags.get(0).tovar);
    assertNum("2", tags.get(0).mnozstvo);
    assertNum("-1", tags.get(1).mnozstvo);
    // With true, the imported file is deleted.
    Camarero.fileImported(f, true);
    assertFalse(f.exists());

    f = Camarero.getFirstFile();
    assertEquals(bad, f);
    assertThrows(Exception.class, () -> Camarero.parseFile(new Vector<Camarero>(), bad));
    // With false, the broken file is set aside as c.pda.err, so getFirstFile finds no further
    // file.
    Camarero.fileImported(f, false);
    assertTrue(new File(dir, "c.pda.err").exists());
    assertNull(Camarero.getFirstFile());
  }
}
