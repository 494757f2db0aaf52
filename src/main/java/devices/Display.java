package devices;

import gnu.io.SerialPort;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

import library.Nat;
import library.TngPorts;
import library.TngUtilities;

/**
 * Two-line customer pole display (20 characters a line) on a serial port, "9600,N,8,1". Texts go
 * out without diacritics. The idle lines are shown by displayIdle and, when configured, on close;
 * otherwise close clears the display. The commands are those of the ESC/POS customer displays
 * (ESC @ initialise, FF clear, US $ column row cursor); a driver of another command set overrides
 * them.
 */
public abstract class Display
{
  public static final int WIDTH = 20;

  private String comPort;
  private String idle1;
  private String idle2;
  private boolean idleOnClose;
  private SerialPort serial;
  private OutputStream os;

  public abstract String getName();

  public void setComPort(String comPort)
  {
    this.comPort = comPort;
  }

  public void setConfig(String line1, String line2, boolean onClose)
  {
    idle1 = line1;
    idle2 = line2;
    idleOnClose = onClose;
  }

  public boolean isOpened()
  {
    return os != null;
  }

  public void open() throws Exception
  {
    close();
    if (TngUtilities.isEmpty(comPort))
      throw new Exception(Nat.x("Zákaznícky displej %1 nemá nastavený port", getName()));
    serial = TngPorts.openSerial(Nat.x("Zákaznícky displej %1", getName()), comPort, "9600,N,8,1");
    serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
    os = serial.getOutputStream();
    write(cmdInit());
    displayIdle();
  }

  public void close()
  {
    if (os != null)
    {
      try
      {
        if (idleOnClose)
          displayIdle();
        else
          write(cmdClear());
      }
      catch (Throwable e)
      {
        TngUtilities.exceptionLog(e);
      }
    }
    os = null;
    if (serial != null)
      TngPorts.closeSerial(serial);
    serial = null;
  }

  public void displayIdle() throws Exception
  {
    displayLines(idle1, idle2);
  }

  /** both lines, each cut or padded to the width; null = empty */
  public synchronized void displayLines(String line1, String line2) throws Exception
  {
    if (os == null)
      return;
    write(cmdLine(0, text(line1)));
    write(cmdLine(1, text(line2)));
  }

  private static String text(String s)
  {
    if (s == null)
      s = "";
    s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^\\x20-\\x7E]", " ");
    return String.format("%-" + WIDTH + "s", TngUtilities.strLeft(s, WIDTH));
  }

  private void write(byte[] bytes) throws Exception
  {
    if (os == null)
      return;
    os.write(bytes);
    os.flush();
  }

  protected byte[] cmdInit()
  {
    return new byte[] { 0x1B, '@' };
  }

  protected byte[] cmdClear()
  {
    return new byte[] { 0x0C };
  }

  /** the command writing a full line: row 0 = upper */
  protected byte[] cmdLine(int row, String text)
  {
    byte[] t = text.getBytes(StandardCharsets.US_ASCII);
    byte[] b = new byte[4 + t.length];
    b[0] = 0x1F;
    b[1] = '$';
    b[2] = 1;
    b[3] = (byte) (row + 1);
    System.arraycopy(t, 0, b, 4, t.length);
    return b;
  }
}
