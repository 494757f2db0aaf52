/*
 * Each test opens a fresh database through TestDb.open and then writes settings into the TngParams
 * section that KasaShare.getSubParams returns. It saves them, reloads the configuration with
 * KasaShare.loadOnlyConfig(true) and checks what KasaShare exposes afterwards, so a setting only
 * counts as applied after both save and reload. The mail test also runs stubs.SmtpSink on a daemon
 * thread. The last test works on pckasaucty rows after copying tovary from the central schema.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import library.TngParams;
import library.TngSmtp;
import library.TngUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Settings of the Nastavenie screen: stored in TN_CFG and applied where the program loads its config. */
class StartSettingsJobsTest
{
  @BeforeEach
  void setUp() throws Exception
  {
    TestDb.open();
  }

  @Test
  void changedFunctionKeyLayoutIsAppliedOnLoad() throws Exception
  {
    KasaShare.loadOnlyConfig(true);
    Fkeys f = new Fkeys();
    f.get(5).label = "Moje kupóny";
    // After the swap, button 6 is expected to carry function 5, which the last assertion checks
    // through findByButton.
    f.swap(5, 6);
    TngParams p = KasaShare.getSubParams(KasaShare.PARAMS_FKEYS);
    f.saveToParams(p);
    p.save();
    // The reload replaces KasaShare.fkeys, so the assertions read the layout rebuilt from the
    // saved params and not the local f.
    KasaShare.loadOnlyConfig(true);
    assertEquals("Moje kupóny", KasaShare.fkeys.get(5).label);
    assertEquals(5, KasaShare.fkeys.findByButton(6).function);
  }

  @Test
  void defaultLayoutLeavesAltF4ToTheProgramsExit()
  {
    // No function answers Alt+F4 in the default layout, yet Alt+F5 has one, so the null does not
    // come from the modifier being ignored.
    assertNull(new Fkeys().findByKey(KeyEvent.VK_F4, InputEvent.ALT_MASK));
    assertNotNull(new Fkeys().findByKey(KeyEvent.VK_F5, InputEvent.ALT_MASK));
  }

  @Test
  @Timeout(value = 20, unit = TimeUnit.SECONDS)
  void mailSettingsAppliedSendTheTestMail() throws Exception
  {
    int port;
    // Port 0 lets the system choose a free port. The socket is closed again so the sink can bind
    // it, which is why posting is retried below while the sink starts.
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    File dir = Files.createTempDirectory("mail").toFile();
    Thread sink = new Thread(() -> {
      try
      {
        stubs.SmtpSink.main(new String[] {String.valueOf(port), dir.getPath()});
      }
      catch (Exception e)
      {
      }
    });
    // A daemon thread, so the sink, which the test never stops, cannot keep the JVM alive.
    sink.setDaemon(true);
    sink.start();

    TngParams p = KasaShare.getSubParams(KasaShare.PARAMS_MAIL);
    // Disabling first shows that isSmtp follows Povolene after a reload, and not merely the
    // existence of a stored mail section.
    p.setBoolean("Povolene", false);
    p.save();
    KasaShare.loadOnlyConfig(true);
    assertFalse(KasaShare.isSmtp());

    p.setBoolean("Povolene", true);
    p.setString("Odosielatel", "kasa@localhost");
    p.setString("Host", "127.0.0.1");
    p.setInt("Port", port);
    p.setString("Uzivatel", "kasa");
    p.setString("Heslo", TngUtilities.encryptPassword("heslo"));
    p.save();
    KasaShare.loadOnlyConfig(true);
    assertTrue(KasaShare.isSmtp());

    TngSmtp cfg = KasaShare.getSmtp();
    // A new TngSmtp is filled from the loaded config's host, port, sender, credentials and
    // security, so the mail travels with what loadOnlyConfig produced.
    TngSmtp smtp = new TngSmtp();
    smtp.setHost(cfg.getHost());
    smtp.setPort(cfg.getPort());
    smtp.setSender(cfg.getSender());
    smtp.setUsername(cfg.getUsername());
    smtp.setPassword(cfg.getPassword());
    smtp.setSecurity(cfg.getSecurity());
    smtp.addRecipient("test@localhost");
    smtp.setSubject("Skúška");
    smtp.setMessage("Skúška odoslania mailu");
    // A failed post is retried every 100 ms, and the 32nd failure (i = 31) is rethrown. The 20
    // second timeout bounds the whole test.
    for (int i = 0; ; i++)
    {
      try
      {
        smtp.post();
        break;
      }
      catch (Exception e)
      {
        if (i > 30) throw e;
        Thread.sleep(100);
      }
    }
    // Exactly one file is expected in the sink's directory, and its text must name the recipient.
    File[] mails = dir.listFiles();
    assertEquals(1, mails.length);
    String mail = Files.readString(mails[0].toPath());
    assertTrue(mail.contains("To: test@localhost"), mail);
  }

  @Test
  void openBillsAreFoundByTheNameOfTheirGoods() throws Exception
  {
    TestDb.importTables("tovary");
    KasaShare.connectionLocal.exec("INSERT INTO pckasaucty(xx,h_ucet,kod,mn) VALUES('U1',3,'1001',1)");
    KasaShare.connectionLocal.exec("INSERT INTO pckasaucty(xx,h_ucet,kod,mn) VALUES('U2',4,'1002',1)");
    String nazov = (String) KasaShare.connectionLocal.queryObject("SELECT nazov FROM tovary WHERE xx='1001'");
    // Characters 1 and 2 of the name of goods 1001 find bill 3 in lower case, and the unchanged
    // letters find exactly one bill. The name search is therefore expected to ignore case and
    // match inside the name.
    assertEquals(3, Ucet.findUcty(null, nazov.substring(1, 3).toLowerCase(), null).get(0).intValue());
    assertEquals(1, Ucet.findUcty(null, nazov.substring(1, 3), null).size());
    assertEquals(4, Ucet.findUcty("1002", null, null).get(0).intValue());
    assertTrue(Ucet.findUcty("1001", null, java.util.List.of("1002")).isEmpty());
  }
}
