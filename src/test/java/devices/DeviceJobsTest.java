/*
 * Runs the device drivers against peer processes from the stubs package. Each serial peer is tied
 * to a file: the test appends scanner input to it or sets a weight in it, or reads back what a
 * display received. The RFID reader instead talks to a peer on a free local port. The PER_CLASS
 * lifecycle gives all tests one instance, so the temporary directory and the list of peer
 * processes are shared, and the non-static @AfterAll can close the KasaShare devices and destroy
 * every peer. Tests wait a fixed time or poll with a timeout before checking results, and the
 * class-wide 60-second timeout bounds any blocking read.
 */
package devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Scale;

import library.TngParams;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.Timeout;

import panels.config.PanelConfigDisplayEd2500;
import panels.config.PanelConfigKitchenPrinter;
import panels.config.PanelConfigRfidXr480;
import panels.config.PanelConfigScaleCasEd;

/**
 * The device jobs through the drivers as PanelConfigDevices opens them, with the stand-ins of
 * stubs/ as peers: serial devices on socat pty pairs, the XR480 RFID reader on a free TCP port.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Timeout(60)
class DeviceJobsTest
{
  private final File dir;
  /**
   * Processes started by peer and handed to FiskalJobsTest.ptyPair; closeAll destroys them.
   */
  private final List<Process> peers = new ArrayList<Process>();

  DeviceJobsTest() throws Exception
  {
    dir = Files.createTempDirectory("devices").toFile();
  }

  @AfterAll
  void closeAll()
  {
    KasaShare.closeDevices();
    for (Process p : peers) p.destroy();
  }

  /** a socat pty pair with the stand-in in the given mode on its device end; returns the till's end */
  private String device(String mode, File file) throws Exception
  {
    // The path from ptyPair is the till's end; the peer gets the same path with .stub appended,
    // plus the file it works on.
    String till = FiskalJobsTest.ptyPair(dir, file.getName() + ".tty", peers);
    // Closing the peer's standard input is the only other use of its streams here.
    peer("SerialDeviceStub", mode, till + ".stub", file.getPath()).getOutputStream().close();
    return till;
  }

  /** a stand-in of stubs/ in its own process (they use the JDK only), once it has said where it listens */
  private Process peer(String cls, String... args) throws Exception
  {
    // Runs the JVM from java.home with the class path the stubs class was loaded from, so the peer
    // needs nothing beyond it and the JDK.
    List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
        new File(Class.forName("stubs." + cls).getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "stubs." + cls));
    cmd.addAll(List.of(args));
    // Error output is merged in, so an error line also ends the wait below.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    peers.add(p);
    // Blocks until the peer's first output line; the test timeout bounds this if the peer prints
    // nothing.
    new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    Thread.sleep(300);
    return p;
  }

  private static void write(File f, String text) throws Exception
  {
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  private static class Listener extends JPanel implements ReadersListener
  {
    /**
     * A blocking queue, so the test can wait for each code with a timeout.
     */
    final LinkedBlockingQueue<String> codes = new LinkedBlockingQueue<String>();

    public void codeReaded(Object device, String code, int type)
    {
      // Records type and code as one string, e.g. 0:8580000000016 for the scanned barcode.
      codes.add(type + ":" + code);
    }
  }

  @Test
  void scannedBarcodeAndCardReachTheListenerOfTheWindow() throws Exception
  {
    // Both peers run in scanner mode; lines the test appends to their files are their input.
    File scans = new File(dir, "scanner.txt");
    File cards = new File(dir, "card.txt");
    write(scans, "");
    write(cards, "");
    String scanner = device("scanner", scans);
    String card = device("scanner", cards);
    Listener l = new Listener();
    JFrame[] frame = new JFrame[1];
    // The listener is a panel inside a visible frame built on the event thread, and the codes are
    // expected to arrive there.
    SwingUtilities.invokeAndWait(() -> {
      frame[0] = new JFrame();
      frame[0].add(l);
      frame[0].setSize(100, 100);
      frame[0].setVisible(true);
    });
    Readers readers = new Readers();
    try
    {
      // With 24 card bits, only the low 24 bits of 12ABCDEF are kept, ABCDEF, which the test
      // expects in decimal as 11259375.
      readers.setCardBits(24);
      readers.openNext("EAN", scanner);
      readers.openNext(null, card);
      assertTrue(readers.isAnyReader());
      readers.openNext("AR", card);
      Files.write(scans.toPath(), "8580000000016\n".getBytes(), StandardOpenOption.APPEND);
      // Type 0 is expected for the scanner's barcode and, below, type 1 for the card.
      assertEquals("0:8580000000016", l.codes.poll(10, TimeUnit.SECONDS));
      // the card number in hex, its 24 low bits in decimal
      Files.write(cards.toPath(), "12ABCDEF\n".getBytes(), StandardOpenOption.APPEND);
      assertEquals("1:" + 0xABCDEF, l.codes.poll(10, TimeUnit.SECONDS));
    }
    finally
    {
      // Readers and frame are closed even when an assertion fails.
      readers.close();
      SwingUtilities.invokeAndWait(() -> frame[0].dispose());
    }
  }

  @Test
  void customerDisplayShowsTheItemThenItsIdleLines() throws Exception
  {
    File lines = new File(dir, "display.txt");
    TngParams p = new TngParams();
    // Settings go through TngParams and are read back to configure the driver; a PriUkonceni of 1
    // is passed as true.
    p.setString("ComPort", device("display", lines));
    p.setString("Riadok1", "Vitajte");
    p.setString("Riadok2", "Ďakujeme");
    p.setInt("PriUkonceni", 1);
    DisplayEd2500 d = new DisplayEd2500();
    d.setComPort(p.getString("ComPort"));
    d.setConfig(p.getString("Riadok1"), p.getString("Riadok2"), p.getInt("PriUkonceni", 0) != 0);
    d.open();
    // The driver is put into KasaShare.display2, which the FiskalUtilities calls below are
    // expected to reach.
    KasaShare.display2 = d;
    try
    {
      FiskalUtilities.displayLines("Mlieko polotučné 1 l", null, "1x", "0,99");
      Thread.sleep(500);
      // Diacritics are stripped, and the quantity and price share the 20-character second line
      // with the price at its right end; the file holds only the last two lines received.
      assertEquals("Mlieko polotucne 1 l\n1x              0,99\n", read(lines));
      FiskalUtilities.displayIdle();
      Thread.sleep(500);
      // The idle state shows both configured lines, padded to 20 characters and again without
      // diacritics.
      assertEquals(String.format("%-20s\n%-20s\n", "Vitajte", "Dakujeme"), read(lines));
    }
    finally
    {
      KasaShare.closeDevices();
    }
  }

  @Test
  void cd5220DisplayWritesBothLines() throws Exception
  {
    File lines = new File(dir, "dsp800.txt");
    DisplayDsp800 d = new DisplayDsp800();
    d.setComPort(device("display", lines));
    d.setConfig("Vitajte", null, false);
    d.open();
    d.displayLines("Spolu           8,39", "Doplatit        8,39");
    Thread.sleep(500);
    assertEquals("Spolu           8,39\nDoplatit        8,39\n", read(lines));
    d.close();
    Thread.sleep(500);
    // With false as setConfig's third argument, close leaves two blank 20-character lines rather
    // than the configured text.
    assertEquals(String.format("%20s\n%20s\n", "", ""), read(lines));
  }

  @Test
  void scaleGivesAStableWeightAndReportsUnstableAndOverload() throws Exception
  {
    File weight = new File(dir, "weight.txt");
    // Uses the shared driver in KasaShare; each write replaces the weight file the peer answers
    // from.
    KasaShare.scaleCasEd.setConfig(device("scale", weight));
    KasaShare.scaleCasEd.open();
    try
    {
      write(weight, "1.250");
      assertTrue(KasaShare.scaleCasEd.readWeight().isStable());
      // compareTo ignores scale, so the result passes whether it comes back as 1.25 or 1.250.
      assertEquals(0, new BigDecimal("1.25").compareTo(KasaUtilities.readWeightStable()));
      write(weight, "U 1.2");
      assertTrue(KasaShare.scaleCasEd.readWeight().isUnstable());
      write(weight, "31");
      assertTrue(KasaShare.scaleCasEd.readWeight().isOverweight());
      // A small negative weight counts as underweight and not stable.
      write(weight, "-0.005");
      Scale s = KasaShare.scaleCasEd.readWeight();
      assertTrue(s.isUnderweight() && !s.isStable());
    }
    finally
    {
      KasaShare.scaleCasEd.close();
    }
  }

  @Test
  void rfidReaderReportsTheTagsInItsField() throws Exception
  {
    // Binding port 0 yields a free port; the socket is closed so the peer can listen on that port.
    int port;
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    File tags = new File(dir, "tags.txt");
    // Two tag lines with a # line between them; only the two tags are expected back.
    write(tags, "0123ABCDFFF8580000000023\n# taken away\n0123ABCEFFF8580000000030\n");
    Process p = peer("RfidStub", Integer.toString(port), tags.getPath());
    RfidXr480 rfid = new RfidXr480();
    rfid.setHost("127.0.0.1:" + port);
    rfid.open();
    List<String> seen = new ArrayList<String>();
    rfid.getVisibeTags(seen);
    assertEquals(List.of("0123ABCDFFF8580000000023", "0123ABCEFFF8580000000030"), seen);
    // Once the peer is gone, the next read must throw.
    p.destroy();
    p.waitFor();
    assertThrows(Exception.class, () -> rfid.getVisibeTags(new ArrayList<String>()));
  }

  @Test
  void kitchenPrinterPrintsOnItsOutput() throws Exception
  {
    File out = new File(dir, "kitchen.txt");
    TngParams p = new TngParams();
    p.setString("Vystup", out.getPath());
    p.setInt("Sirka", 30);
    KitchenPrinter k = PanelConfigKitchenPrinter.openPrinter(p);
    assertTrue(k.isOpened());
    // With Sirka 30, the name's 13 characters, 12 spaces and the 5-character quantity fill exactly
    // 30.
    k.printLine("1004 - Banány", "1,250");
    k.feed();
    k.end();
    // The á reads back as U+FFFD when the output is decoded as UTF-8 and is compared as ?; only
    // the first line is checked.
    assertEquals("1004 - Ban?ny            1,250", read(out).split("\r?\n")[0].replace('\uFFFD', '?'));
  }

  @Test
  void devicePanelsSaveTheKeysTheOpenMethodsRead() throws Exception
  {
    // each panel loads its settings, which are then emptied: what is read back is what doSave wrote
    TngParams display = new TngParams();
    display.setString("ComPort", "/dev/ttyS1");
    display.setString("Riadok1", "Vitajte");
    display.setInt("PriUkonceni", 1);
    PanelConfigDisplayEd2500 ed = new PanelConfigDisplayEd2500();
    ed.setData(display);
    display.clear();
    assertTrue(ed.doSave());
    // Joining the values into one string lets a single assertion check all three keys.
    assertEquals("/dev/ttyS1 Vitajte 1", display.getString("ComPort") + " " + display.getString("Riadok1") + " " + display.getInt("PriUkonceni", 0));
    TngParams scale = new TngParams();
    scale.setString("ComPort", "/dev/ttyS2");
    scale.setInt("RezimVazenia", 1);
    PanelConfigScaleCasEd cas = new PanelConfigScaleCasEd();
    cas.setData(scale);
    scale.clear();
    assertTrue(cas.doSave());
    assertEquals("/dev/ttyS2 1", scale.getString("ComPort") + " " + scale.getInt("RezimVazenia", 0));
    TngParams rfid = new TngParams();
    rfid.setString("Host", "127.0.0.1:5000");
    PanelConfigRfidXr480 xr = new PanelConfigRfidXr480();
    xr.setData(rfid);
    rfid.clear();
    assertTrue(xr.doSave());
    assertEquals("127.0.0.1:5000", rfid.getString("Host"));
  }
}
