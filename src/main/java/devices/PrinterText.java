/*
 * Writes plain-text printouts to a serial port or to a path, opening the output on demand and
 * keeping it open until close. Each line is encoded in the chosen code page. EAN barcodes are
 * either printed as centered digits or, when the second command language is chosen, sent as
 * ESC/POS barcode commands. finish sends the feed bytes and flushes but leaves the output open.
 * checkOpen tests the configuration by opening and closing the output once.
 */
package devices;

import gnu.io.SerialPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;

import library.Nat;
import library.TngPorts;
import library.TngUtilities;

/**
 * Text printer of the text fiscal modules. The output is a serial port (COMn, opened
 * "9600,N,8,1"), or a path: a device, a shared printer (\\host\printer) or a file. A leading '+'
 * appends to the file; without it each opening rewrites it. The output is opened on the first
 * line and closed by close().
 */
public class PrinterText
{
  /**
   * Display names at the same index as the Java charset names below, so a codepage index selects
   * both.
   */
  private static final String[] CODEPAGES = { "Windows-1250", "CP852 (Latin 2)", "ISO-8859-2", "UTF-8", Nat.x("ASCII (bez diakritiky)") };
  private static final String[] CHARSETS  = { "windows-1250", "IBM852", "ISO-8859-2", "UTF-8", "US-ASCII" };
  /**
   * The index is stored in language; index 0 prints barcodes as text, and any other value sends
   * ESC/POS commands.
   */
  private static final String[] LANGUAGES = { Nat.x("Text (číslice)"), "ESC/POS" };

  private String output;
  /**
   * Characters per line, used to center EAN text and by callers laying out columns.
   */
  private int width = 42;
  private int codepage;
  private int language;
  private byte[] feed;
  private byte[] drawer;
  private OutputStream os;
  private SerialPort serialPort;

  public static Object[] getCodepages()
  {
    return CODEPAGES;
  }

  public static Object[] getLanguages()
  {
    return LANGUAGES;
  }

  public void setOutput(String output)
  {
    this.output = output;
  }

  public String getOutput()
  {
    return output;
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  public int getWidth()
  {
    return width;
  }

  public void setCodepage(int index)
  {
    // An out-of-range index falls back to 0, the first code page.
    codepage = index >= 0 && index < CHARSETS.length ? index : 0;
  }

  public void setLanguage(int index)
  {
    language = index >= 0 && index < LANGUAGES.length ? index : 0;
  }

  public void setFeed(byte[] feed)
  {
    this.feed = feed;
  }

  public void setDrawer(byte[] drawer)
  {
    this.drawer = drawer;
  }

  public boolean isDrawer()
  {
    return drawer != null;
  }

  /** null when the output can be opened */
  public Throwable checkOpen()
  {
    try
    {
      open();
      return null;
    }
    catch (Throwable e)
    {
      return e;
    }
    finally
    {
      // Runs in every case, so an output that was already open before the call is closed as well.
      close();
    }
  }

  private boolean isSerial()
  {
    // Matches a whole name, case-insensitive. For example, "com3" is serial, while "COM" or
    // "COM3.txt" is treated as a path.
    return output.matches("(?i)COM\\d+");
  }

  private void open() throws Exception
  {
    // A second call does nothing while the output is open, so every write can call open.
    if (os != null)
      return;
    if (TngUtilities.isEmpty(output))
      throw new Exception(Nat.x("Nie je zadaný výstup tlačiarne"));
    if (isSerial())
    {
      serialPort = TngPorts.openSerial(Nat.x("Tlačiareň"), output, "9600,N,8,1");
      serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
      os = serialPort.getOutputStream();
      return;
    }
    boolean append = output.startsWith("+");
    File file = new File(append ? output.substring(1) : output);
    File dir = file.getAbsoluteFile().getParentFile();
    // The parent of a shared printer path such as \\host\printer is just \\host, which cannot be
    // tested or created as a directory, so it is skipped. Other missing parent directories are
    // created.
    if (dir != null && !dir.getPath().matches("\\\\\\\\[^\\\\/]+") && !dir.exists() && !dir.mkdirs())
      throw new Exception(Nat.x("Nie je možné vytvoriť adresár %1", dir.getAbsolutePath()));
    os = new FileOutputStream(file, append);
  }

  public void close()
  {
    TngUtilities.closeSafe(os);
    os = null;
    if (serialPort != null)
      TngPorts.closeSerial(serialPort);
    serialPort = null;
  }

  private void write(byte[] bytes) throws Exception
  {
    open();
    os.write(bytes);
  }

  private byte[] encode(String text)
  {
    // For ASCII, accents are split off and removed, so "č" prints as "c". Characters without an
    // ASCII form are then replaced by getBytes.
    if (CHARSETS[codepage].equals("US-ASCII"))
      text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    return text.getBytes(Charset.forName(CHARSETS[codepage]));
  }

  public void printLine(String line) throws Exception
  {
    // The no-break space is turned into a plain space, since not every code page above can encode
    // it.
    write(encode(line.replace(TngUtilities.NO_BREAK_SPACE, ' ') + "\n"));
  }

  public void printEan(String ean) throws Exception
  {
    if (language == 0)
    {
      printLine(TngUtilities.strPadCenter(ean, width));
      return;
    }
    // GS H 2 (digits below), GS h 80 (height), GS k 2 <13 digits> NUL (EAN-13)
    byte[] cmd = new byte[] { 0x1D, 'H', 2, 0x1D, 'h', 80, 0x1D, 'k', 2 };
    write(cmd);
    write(ean.getBytes(Charset.forName("US-ASCII")));
    write(new byte[] { 0, '\n' });
  }

  public void openDrawer() throws Exception
  {
    if (drawer == null)
      return;
    write(drawer);
    // Flushed at once so that the drawer-opening bytes are not held back waiting for the next
    // printout.
    os.flush();
  }

  public void finish(boolean feed) throws Exception
  {
    // Opened even when nothing has been written, so flush always has a stream. Without configured
    // feed bytes, three newlines are sent instead.
    open();
    if (feed)
      write(this.feed != null ? this.feed : "\n\n\n".getBytes());
    os.flush();
  }
}
