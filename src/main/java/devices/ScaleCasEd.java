/*
 * Reads weights from a CAS-ED scale on a serial port: open takes the configured port, and each
 * readWeight runs one ENQ/ACK then DC1 exchange and parses the framed answer into a Scale. The
 * port and its two streams are set together by open and cleared together by close; all three are
 * synchronized, so an exchange cannot overlap another or a reconnect.
 */
package devices;

import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

import kasa.Scale;

import library.Nat;
import library.TngPorts;
import library.TngUtilities;

/**
 * CAS-ED scale on a serial port, "9600,N,8,1", CAS ECR protocol: the till sends ENQ, the scale
 * answers ACK; the till sends DC1, the scale answers
 * SOH STX state(S stable, U unstable) sign(' ' or '-') weight(6 chars, "OL" when overloaded)
 * unit(2 chars, "kg" or " g") BCC ETX EOT.
 */
public class ScaleCasEd
{
  private static final int ENQ = 0x05, ACK = 0x06, DC1 = 0x11, SOH = 0x01, STX = 0x02, ETX = 0x03, EOT = 0x04;
  /**
   * Longest wait in ms for each single byte in read; the limit starts again for every byte.
   */
  private static final long TIMEOUT = 1000L;

  private String comPort;
  private boolean processShown;
  private SerialPort serial;
  private InputStream is;
  private OutputStream os;

  public void setConfig(String comPort)
  {
    this.comPort = comPort;
  }

  public void setProcessShown(boolean processShown)
  {
    this.processShown = processShown;
  }

  public boolean isProcessShown()
  {
    return processShown;
  }

  public boolean isOpened()
  {
    return serial != null;
  }

  public synchronized void open() throws Exception
  {
    close();
    if (TngUtilities.isEmpty(comPort))
      throw new Exception(Nat.x("Váha nemá nastavený port"));
    serial = TngPorts.openSerial(Nat.x("Váha CAS-ED"), comPort, "9600,N,8,1");
    serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
    is = serial.getInputStream();
    os = serial.getOutputStream();
  }

  public synchronized void close()
  {
    if (serial != null)
      TngPorts.closeSerial(serial);
    serial = null;
    is = null;
    os = null;
  }

  public synchronized Scale readWeight() throws Exception
  {
    if (serial == null)
      throw new Exception(Nat.x("Váha nie je pripojená"));
    while (is.read() >= 0);
    os.write(ENQ);
    os.flush();
    if (read() != ACK)
      throw new Exception(Nat.x("Váha neodpovedá na požiadavku"));
    os.write(DC1);
    os.flush();
    StringBuilder a = new StringBuilder();
    // EOT ends the frame except as the 13th byte, where the BCC sits and may itself equal EOT; a
    // BCC of 0x04 is appended and reading goes on to ETX and the real EOT.
    for (int c = read(); c != EOT || a.length() == 12; c = read())
      a.append((char) c);
    // SOH STX state sign weight(6) unit(2) BCC ETX
    if (a.length() != 14 || a.charAt(0) != SOH || a.charAt(1) != STX || a.charAt(13) != ETX)
      throw new Exception(Nat.x("Chybná odpoveď váhy"));
    char state = a.charAt(2);
    String w = a.substring(4, 10).trim();
    if (w.contains("OL"))
      return new Scale(null, Scale.OVERWEIGHT);
    BigDecimal weight = new BigDecimal(w);
    // A gram reading is scaled to kg: "  1500" with unit " g" gives 1.500.
    if (a.substring(10, 12).trim().equalsIgnoreCase("g"))
      weight = weight.movePointLeft(3);
    if (a.charAt(3) == '-')
      return new Scale(weight.negate(), Scale.UNDERWEIGHT);
    return new Scale(weight, state == 'S' ? Scale.STABLE : Scale.UNSTABLE);
  }

  private int read() throws Exception
  {
    long end = System.currentTimeMillis() + TIMEOUT;
    for (;;)
    {
      int c = is.read();
      if (c >= 0)
        return c;
      if (System.currentTimeMillis() > end)
        throw new Exception(Nat.x("Váha neodpovedá"));
      Thread.sleep(5L);
    }
  }
}
