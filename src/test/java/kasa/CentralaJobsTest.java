/*
 * Tests the till's exchange with a central database: full and update import, receipt and log
 * export with comparison to rows already on the central, and the document check with re-export. It
 * also tests the file service download through library.api and the program update from a local
 * folder. Before each test, setUp opens the test database, reloads config and locks a central
 * connection; tearDown unlocks it and clears tn_cfg so imported settings do not carry over. The
 * static Kasa window is set by reflection for the whole class and cleared at the end. Dialogs
 * shown by the code under test are answered by Swing Timers that look for JOptionPanes in showing
 * windows.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import library.TngConnection;
import library.TngLogFile;
import library.TngUtilities;
import library.api.Api;
import library.api.Loader;
import library.dm.Version;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import panels.config.PanelConfigUpdate;

import swing.TngMsgException;
import swing.component.TngComboBox;

/**
 * The exchange with the central (import, export, document check) on the Oracle stand-in, the file
 * service through library.api against stubs.FileServiceStub, and the program update from a folder.
 */
@Timeout(60)
class CentralaJobsTest
{
  /**
   * JUnit gives each test its own temp folder.
   */
  @TempDir
  File dir;

  /**
   * The central connection locked in setUp and unlocked in tearDown.
   */
  private TngConnection server;

  /** The main window exists while the program runs (the header shows the till's state). */
  @BeforeAll
  static void window() throws Exception
  {
    // Kasa is a Swing window, so it is built on the event thread; invokeAndWait blocks until it
    // exists and checked errors are wrapped.
    SwingUtilities.invokeAndWait(() -> {
      try
      {
        setKasa(new Kasa());
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    });
  }

  @AfterAll
  static void noWindow() throws Exception
  {
    setKasa(null);
  }

  private static void setKasa(Kasa k) throws Exception
  {
    // Sets the private static kasa field directly; null removes the window again.
    Field f = Kasa.class.getDeclaredField("kasa");
    f.setAccessible(true);
    f.set(null, k);
  }

  @BeforeEach
  void setUp() throws Exception
  {
    TestDb.open();
    KasaShare.loadOnlyConfig(true);
    server = KasaShare.lockConnectionCentral(false);
  }

  /** The imported settings set does not stay in the config of the tests that follow. */
  @AfterEach
  void tearDown() throws Exception
  {
    KasaShare.unlockConnectionCentral(server);
    // Deleting every tn_cfg row and reloading config drops what an import wrote there.
    KasaShare.connectionLocal.exec("DELETE FROM tn_cfg");
    KasaShare.connectionLocal.commit();
    KasaShare.loadOnlyConfig(true);
  }

  private static Object local(String sql) throws Exception
  {
    return KasaShare.connectionLocal.queryObject(sql);
  }

  private void central(String sql) throws Exception
  {
    // "%" becomes the "CENTRALA." schema prefix, so "%tovary" turns into "CENTRALA.tovary". The
    // commit makes the change visible to the import and export reads.
    server.exec(sql.replace("%", "CENTRALA."));
    server.commit();
  }

  @Test
  void importOverwritesThenUpdatesTheLocalData() throws Exception
  {
    // A full import with both flags false; the local rows must then match the central, including
    // tn_cfg and the store code.
    KasaUtilities.synchronizeImport(server, false, false, TestDb.PROGRESS);
    assertEquals(server.queryInt("SELECT count(*) FROM CENTRALA.tovary"), KasaShare.connectionLocal.queryInt("SELECT count(*) FROM tovary"));
    assertTrue(KasaShare.connectionLocal.queryInt("SELECT count(*) FROM tovceny") > 0);
    assertEquals("1001", local("SELECT kod FROM tovbarcode WHERE barcode='8580000000016'"));
    assertEquals("Jana Nováková", local("SELECT meno FROM pckasapokl WHERE xx='JANA'"));
    assertTrue(KasaShare.connectionLocal.queryInt("SELECT count(*) FROM c_platby") > 0);
    assertEquals("Ján Zákazník", local("SELECT nazov FROM ecr_zak WHERE xx='2900000000018'"));
    assertEquals("1", local("SELECT hodnota FROM tn_cfg WHERE kluc='Nastavenia/CenovaSkupina'"));
    assertEquals("SKL", KasaShare.config.sklad);

    // update mode: changed, new and removed rows only
    central("UPDATE %tovary SET nazov='Rožok tmavý', xud=SYSDATE+1 WHERE xx='1001'");
    central("INSERT INTO %tovary(xx,xid,nazov) VALUES('1099',SYSDATE,'Chlieb')");
    central("DELETE FROM %pckasapokl WHERE xx='JANA'");
    // The first flag true selects update mode: the renamed row is updated, the new one added and
    // the deleted cashier removed locally.
    KasaUtilities.synchronizeImport(server, true, false, TestDb.PROGRESS);
    assertEquals("Rožok tmavý", local("SELECT nazov FROM tovary WHERE xx='1001'"));
    assertEquals("Chlieb", local("SELECT nazov FROM tovary WHERE xx='1099'"));
    assertEquals(null, local("SELECT meno FROM pckasapokl WHERE xx='JANA'"));
  }

  @Test
  void importIsRefusedForAnInactiveTillOrAnotherCentralVersion() throws Exception
  {
    central("UPDATE %pckasalist SET neaktivna='A' WHERE xx='01'");
    // An inactive till is refused with a message naming it, and no goods rows are written.
    TngMsgException e = assertThrows(TngMsgException.class, () -> KasaUtilities.synchronizeImport(server, false, false, TestDb.PROGRESS));
    assertTrue(e.getMessage().contains("neaktívna"), e.getMessage());
    assertEquals(0, KasaShare.connectionLocal.queryInt("SELECT count(*) FROM tovary"));

    central("UPDATE %pckasalist SET neaktivna=NULL WHERE xx='01'");
    central("UPDATE %tn_schema SET verzia='18.06'");
    // A central schema version that differs, here 18.06, is refused, and the message names that
    // version.
    e = assertThrows(TngMsgException.class, () -> KasaUtilities.synchronizeImport(server, false, false, TestDb.PROGRESS));
    assertTrue(e.getMessage().contains("18.06"), e.getMessage());
    assertEquals(0, KasaShare.connectionLocal.queryInt("SELECT count(*) FROM tovary"));
  }

  /** A saved receipt of today (head, row, VAT row and payment) waiting for export. */
  private static void saveDoklad(String xx) throws Exception
  {
    TngConnection c = KasaShare.connectionLocal;
    // The header is written with flgstav 'E'. The single row is 10 × 1001 for 1.2, the VAT row is
    // 20% of 1 giving 0.2 for 1.2, and there is one 'H' payment of 1.2, all in one commit.
    TestDb.sql(c, "INSERT INTO pckasadokh(xx,kasa,datum,cdok,typdokladu,flgstav,suma,zaokr) VALUES(?,'01',TRUNC(SYSDATE),1,'A','E',1.2,0)", xx);
    TestDb.sql(c, "INSERT INTO pckasadokr(xh,xx,xn,kod,mn,suma) VALUES(?,?,1,'1001',10,1.2)", xx, xx + "R1");
    TestDb.sql(c, "INSERT INTO pckasadokd(xh,xx,xn,sadzba_dph,bdph,dph,sdph) VALUES(?,?,1,20,1,0.2,1.2)", xx, xx + "D1");
    TestDb.sql(c, "INSERT INTO pckasadokp(xh,xx,xn,druh,suma) VALUES(?,?,1,'H',1.2)", xx, xx + "P1");
    c.commit();
  }

  @Test
  void exportCopiesReceiptsAndLogAndComparesOnesAlreadyOnTheCentral() throws Exception
  {
    saveDoklad("DOK1");
    Message.saveAndCommit("TEST", 0, "Export", null, false);
    // Export marks the receipt 'X', copies its rows and the log row to the central, and marks the
    // local log row 'A'.
    KasaUtilities.synchronizeExport(server, TestDb.PROGRESS);
    assertEquals("X", local("SELECT flgstav FROM pckasadokh WHERE xx='DOK1'"));
    assertEquals(0, new BigDecimal("1.20").compareTo((BigDecimal) server.queryObject("SELECT suma FROM CENTRALA.pckasadokr WHERE xh='DOK1'")));
    assertEquals("01", server.queryObject("SELECT kasa FROM CENTRALA.pckasalog WHERE kod='TEST'"));
    assertEquals("A", local("SELECT exportovane FROM pckasalog WHERE kod='TEST'"));

    // already on the central with the same content: only marked exported
    KasaShare.connectionLocal.exec("UPDATE pckasadokh SET flgstav='E'");
    KasaShare.connectionLocal.commit();
    KasaUtilities.synchronizeExport(server, TestDb.PROGRESS);
    assertEquals("X", local("SELECT flgstav FROM pckasadokh WHERE xx='DOK1'"));

    // a payment other than the largest differs: the export stops too
    TestDb.sql(KasaShare.connectionLocal, "INSERT INTO pckasadokp(xh,xx,xn,druh,suma) VALUES(?,?,2,'H',0.5)", "DOK1", "DOK1P2");
    // The second payments differ, 0.5 locally against 0.4 on the central, and that alone makes the
    // export throw.
    central("INSERT INTO %pckasadokp(xh,xx,xn,druh,suma) VALUES('DOK1','DOK1P2',2,'H',0.4)");
    KasaShare.connectionLocal.exec("UPDATE pckasadokh SET flgstav='E'");
    KasaShare.connectionLocal.commit();
    assertThrows(Exception.class, () -> KasaUtilities.synchronizeExport(server, TestDb.PROGRESS));

    // other content: the export stops with its message
    central("UPDATE %pckasadokr SET suma=9.99 WHERE xh='DOK1'");
    KasaShare.connectionLocal.exec("UPDATE pckasadokh SET flgstav='E'");
    KasaShare.connectionLocal.commit();
    Exception e = assertThrows(Exception.class, () -> KasaUtilities.synchronizeExport(server, TestDb.PROGRESS));
    assertTrue(e.getMessage().contains("DOK1 na centrále je rozdielny"), e.getMessage());
    assertEquals("E", local("SELECT flgstav FROM pckasadokh WHERE xx='DOK1'"));
  }

  @Test
  void documentCheckListsDifferencesAndMarksMissingForReexport() throws Exception
  {
    saveDoklad("DOK1");
    saveDoklad("DOK2");
    KasaUtilities.synchronizeExport(server, TestDb.PROGRESS);
    // DOK1 now differs only in its payment; DOK2 is removed from the central with all its child
    // rows.
    central("UPDATE %pckasadokp SET suma=5 WHERE xh='DOK1'");
    central("DELETE FROM %pckasadokr WHERE xh='DOK2'");
    central("DELETE FROM %pckasadokd WHERE xh='DOK2'");
    central("DELETE FROM %pckasadokp WHERE xh='DOK2'");
    central("DELETE FROM %pckasadokh WHERE xx='DOK2'");

    VerifyDoklady v = new VerifyDoklady();
    v.dateFrom = TngUtilities.dateOnly(new Date());
    v.dateTo = v.dateFrom;
    v.verify(KasaShare.connectionLocal, server, TestDb.PROGRESS);
    assertEquals(1, v.countDifferent);
    assertEquals(1, v.countMissedOnCentral);
    // Both receipts were exported and marked 'X', so none count as not exported.
    assertEquals(0, v.countNotExported(KasaShare.connectionLocal));

    // With reexport on, the missing DOK2 goes back to 'E' for the next export, while the differing
    // DOK1 stays 'X'.
    v.reexport = true;
    v.verify(KasaShare.connectionLocal, server, TestDb.PROGRESS);
    assertEquals("E", local("SELECT flgstav FROM pckasadokh WHERE xx='DOK2'"));
    assertEquals("X", local("SELECT flgstav FROM pckasadokh WHERE xx='DOK1'"));
    assertEquals(1, v.countNotExported(KasaShare.connectionLocal));
  }

  private static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  @Test
  void fileServiceFilesAreDownloadedAndRemovedWithTheService() throws Exception
  {
    File service = new File(dir, "service");
    File pictures = new File(service, "items/pictures");
    pictures.mkdirs();
    Files.write(new File(pictures, "1001.png").toPath(), new byte[] { 1, 2, 3 });
    File docs = new File(service, "items/documents");
    docs.mkdirs();
    Files.write(new File(docs, "1001_Navod.txt").toPath(), "návod".getBytes(StandardCharsets.UTF_8));
    int port = freePort();
    // The service serves the "service" folder, with items/pictures and items/documents below it.
    stubs.FileServiceStub.main(new String[] { String.valueOf(port), service.getPath() });

    Api api = new Api("127.0.0.1", port);
    api.checkConnection();
    assertTrue(api.isConnected());
    File items = new File(dir, "items");
    Loader loader = new Loader();
    loader.logger = new TngLogFile();
    // Both files are downloaded, and the 3-byte picture and the UTF-8 text arrive unchanged.
    assertEquals(2, loader.load(api, FileLoader.FOLDER_ITEMS, items));
    assertEquals(3, new File(items, "pictures/1001.png").length());
    assertEquals("návod", new String(Files.readAllBytes(new File(items, "documents/1001_Navod.txt").toPath()), StandardCharsets.UTF_8));

    // Once the document is deleted from the service, the next load fetches nothing, removes the
    // local copy and keeps the picture.
    assertTrue(new File(docs, "1001_Navod.txt").delete());
    assertEquals(0, loader.load(api, FileLoader.FOLDER_ITEMS, items));
    assertFalse(new File(items, "documents/1001_Navod.txt").exists());
    assertTrue(new File(items, "pictures/1001.png").exists());
  }

  @Test
  void updateListsVersionsFetchesTheNewerOneAndRefusesADowngrade() throws Exception
  {
    File src = new File(dir, "update");
    for (String ver : new String[] { "18.04", "18.06" })
    {
      new File(src, ver).mkdirs();
      Files.write(new File(src, ver + "/verzia.txt").toPath(), ver.getBytes(StandardCharsets.UTF_8));
    }
    // readVersions lists both version folders, 18.04 before 18.06.
    assertEquals("[18.04, 18.06]", Update.readVersions(src.getPath()).toString());

    // a downgrade is refused by the update dialog before anything is fetched
    List<String> messages = new ArrayList<String>();
    // Answers OK to each showing dialog's JOptionPane and records its message, so doSave can go on
    // past its prompts.
    Timer user = new Timer(100, ev -> {
      for (Window w : Window.getWindows())
      {
        JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w) : null;
        if (pane != null)
        {
          messages.add(String.valueOf(pane.getMessage()));
          pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
        }
      }
    });
    user.start();
    // The staging folder is relative to the process's working folder; it is deleted in finally.
    File staging = new File("update.tmp");
    try
    {
      PanelConfigUpdate p = new PanelConfigUpdate();
      p.notNeedServisePassword();
      // jVersionTarget and jSourceDetail are private, so reflection sets the source folder and the
      // target version 18.04.
      Field f = PanelConfigUpdate.class.getDeclaredField("jVersionTarget");
      f.setAccessible(true);
      Field s = PanelConfigUpdate.class.getDeclaredField("jSourceDetail");
      s.setAccessible(true);
      ((swing.component.TngTextField) s.get(p)).setText(src.getPath());
      TngComboBox combo = (TngComboBox) f.get(p);
      combo.addItem(new Version("18.04"));
      combo.setSelectedIndex(0);
      boolean[] saved = new boolean[1];
      // doSave runs on the event thread, and its result comes out through the one-element array.
      SwingUtilities.invokeAndWait(() -> {
        try
        {
          saved[0] = p.doSave();
        }
        catch (Exception e)
        {
          throw new IllegalStateException(e);
        }
      });
      assertFalse(saved[0]);
      assertTrue(messages.toString().contains("nižšiu verziu ako 18.05"), messages.toString());
      // The refusal must happen before anything is fetched, so no staging folder exists.
      assertFalse(staging.exists());

      // the newer one is fetched whole and waits for the restart
      Update.automaticStart(src.getPath(), new Version("18.06"));
      // The update runs in the background; the test polls every 20 ms until it finishes.
      while (Update.isRunning())
        Thread.sleep(20);
      assertEquals("18.06", new String(Files.readAllBytes(new File(staging, "verzia.txt").toPath()), StandardCharsets.UTF_8));
    }
    finally
    {
      user.stop();
      // listFiles is null when staging was never made; only files at its top level are deleted,
      // then the folder itself.
      for (File x : staging.listFiles() == null ? new File[0] : staging.listFiles())
        x.delete();
      staging.delete();
    }
  }

  /**
   * Depth-first search of the component tree; it returns the first JOptionPane found, or null.
   */
  private static JOptionPane find(Component c)
  {
    if (c instanceof JOptionPane)
      return (JOptionPane) c;
    if (c instanceof Container)
    {
      for (Component child : ((Container) c).getComponents())
      {
        JOptionPane p = find(child);
        if (p != null)
          return p;
      }
    }
    return null;
  }
}
