/*
 * Runs the till's database jobs against the local test database: numbering of the day's documents,
 * dated prices, saved settings, cashier rights, operator messages and the unlicensed receipt
 * prefix. Before each test, setUp opens the test database and reloads the configuration into
 * KasaShare. Tests that need reference rows import their own tables through TestDb.importTables.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import library.TngConnection;
import library.TngParams;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The database jobs of the till on the Oracle stand-in. */
class KasaDbJobsTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    TestDb.open();
    KasaShare.loadOnlyConfig(true);
  }

  /**
   * Parses day.month.year in the default time zone, so "15.01.2019" gives midnight at the start of
   * that day; a malformed string throws ParseException.
   */
  private static Date date(String s) throws Exception
  {
    return new SimpleDateFormat("dd.MM.yyyy").parse(s);
  }

  @Test
  void dayDocumentNumberFollowsTheHighestOfThatDay() throws Exception
  {
    TngConnection c = KasaShare.connectionLocal;
    // Today's header has cdok 7 and yesterday's has 30, so the expected 8 is today's highest plus
    // one, and yesterday's higher number must not count.
    c.exec("INSERT INTO pckasadokh(xx,datum,cdok) VALUES('A1',TRUNC(SYSDATE),7)");
    c.exec("INSERT INTO pckasadokh(xx,datum,cdok) VALUES('A2',TRUNC(SYSDATE)-1,30)");
    // getDeclaredMethod with setAccessible reaches the method whatever its access; invoke boxes
    // the int result, which then matches the Integer 8.
    Method m = Voucher.class.getDeclaredMethod("getNewCdok", TngConnection.class, Date.class);
    m.setAccessible(true);
    assertEquals(8, m.invoke(new Voucher(), c, new Date()));
  }

  @Test
  void priceForADateTakesThePromotionInItsPeriod() throws Exception
  {
    TestDb.importTables("tovary", "tovceny");
    TngConnection c = KasaShare.connectionLocal;
    // compareTo ignores scale, so 3.60 from the table counts as 3.6. The same good and price group
    // give 3.6 on 15 January but 4.5 on 15 February.
    assertEquals(0, new BigDecimal("3.6").compareTo(VoucherCena.findCena(c, "1003", "1", date("15.01.2019"), null, null).cenaSdph));
    assertEquals(0, new BigDecimal("4.5").compareTo(VoucherCena.findCena(c, "1003", "1", date("15.02.2019"), null, null).cenaSdph));
    // createJoin gives the same date filter as SQL text, joined after the tovary alias T as C, and
    // must yield the price findCena gives for that date.
    Object cena = c.queryObject("SELECT C.cm_sdph FROM tovary T" + VoucherCena.createJoin("1", date("15.01.2019"), null, null) + "\nWHERE T.xx='1003'");
    assertEquals(0, new BigDecimal("3.6").compareTo((BigDecimal) cena));
  }

  @Test
  void settingsSavedUnderNastaveniaFillTheConfig() throws Exception
  {
    KasaShare.loadOnlyConfig(true);
    TngParams p = KasaShare.getSubParams("Nastavenia");
    p.setString("CenovaSkupina", "7");
    p.getSubParams("Predajna").setString("HlavnySklad", "SKL2");
    p.setBoolean("ExportDokladov", true);
    // After save, the second load must carry CenovaSkupina into censkup, Predajna.HlavnySklad into
    // sklad and ExportDokladov into exportDoklady.
    p.save();
    KasaShare.loadOnlyConfig(true);
    assertEquals("7", KasaShare.config.censkup);
    assertEquals("SKL2", KasaShare.config.sklad);
    assertTrue(KasaShare.config.exportDoklady);
    assertEquals("7", KasaShare.getSubParams("Nastavenia").getString("CenovaSkupina"));
  }

  @Test
  void cashierLoadedByLoginHasOnlyItsRights() throws Exception
  {
    TestDb.importTables("pckasapokl");
    Pokladnik p = Pokladnik.loadByLogin(KasaShare.connectionLocal, "JANA");
    assertEquals("Jana Nováková", p.meno);
    assertTrue(p.checkHeslo("1234"));
    // hasAccess reads the rights of the cashier set here, so Pokladnik.None() below loses even the
    // sale right.
    KasaShare.setPokladnik(p);
    assertTrue(KasaShare.hasAccess(Pokladnik.PRAVO_PREDAJ));
    assertFalse(KasaShare.hasAccess(Pokladnik.PRAVO_MANAZER));
    KasaShare.setPokladnik(Pokladnik.None());
    assertFalse(KasaShare.hasAccess(Pokladnik.PRAVO_PREDAJ));
  }

  @Test
  void operatorMessageIsSavedUnread() throws Exception
  {
    assertFalse(Message.hasUnreaded());
    // The database starts with no unread message; one saved under code SYNC makes hasUnreaded true
    // and stores kasa "01".
    Message.saveAndCommit("SYNC", 2, "Automatická synchronizácia", "chyba", false);
    assertTrue(Message.hasUnreaded());
    assertEquals("01", KasaShare.connectionLocal.queryObject("SELECT kasa FROM pckasalog WHERE kod='SYNC'"));
  }

  @Test
  void withoutLicenceItemNamesArePrintedWithAPrefix() throws Exception
  {
    TestDb.importTables("tovary", "tovbarcode");
    // With the key cleared, check returns a non-null result, which this test takes as the
    // unlicensed state.
    KasaShare.licence.setKey(null);
    assertNotNull(KasaShare.licence.check());
    VoucherTovar t = new VoucherTovar();
    assertTrue(t.load(KasaShare.connectionLocal, "1001"));
    VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, "1");
    // Price and sum are set by hand because tovceny is not imported here.
    vi.cena = new BigDecimal("0.12");
    vi.suma = new BigDecimal("0.12");
    Voucher v = new Voucher();
    v.add(vi);
    DokladBuilder d = new DokladBuilder();
    v.createNonfiscalDoklad(d);
    // The item's row must contain the name chosen by tlacNazovPlu without starting with it, so
    // some text is printed before the name.
    String row = d.toString().split("\n")[0];
    String nazov = t.getNazov(KasaShare.voucherPrint.tlacNazovPlu);
    assertTrue(row.contains(nazov), row);
    assertFalse(row.startsWith(nazov), row);
  }
}
