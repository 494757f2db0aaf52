/*
 * Lists and opens serial ports through the RXTX gnu.io library. Port names are cached in a static
 * array filled by refreshSerialPorts, which getSerialPorts also calls on first use. Both are
 * synchronized on the class, so a refresh and a read cannot interleave. openSerial looks up a
 * port, opens it, applies the parameter string through setParams and sets a short receive timeout.
 * If anything fails after the port is opened, it closes the port again. closeSerial closes a port
 * and only logs errors.
 */
package library;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Serial ports (RXTX, gnu.io). A port whose path is not a standard name is added
 * by the property -Dgnu.io.rxtx.SerialPorts=/dev/pts/3:/dev/pts/5.
 */
public final class TngPorts {

  /**
   * This is null until the first refresh. After that it holds the serial port names, and it is
   * empty if enumeration failed at once.
   */
  private static String[] serialPorts = null;

  private TngPorts() {
  }

  /** Finds the list of serial ports again. */
  public static synchronized void refreshSerialPorts() {
    ArrayList<String> list = new ArrayList<String>();
    try {
      Enumeration<?> e = CommPortIdentifier.getPortIdentifiers();
      while (e.hasMoreElements()) {
        CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
        if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) list.add(id.getName());
      }
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
    serialPorts = list.toArray(new String[list.size()]);
  }

  /**
   * Port names to choose from, the first is "" (no port); null if the device with parameters
   * commParams uses no serial port (commParams is null).
   */
  public static synchronized String[] getSerialPorts(String commParams) {
    if (commParams == null) return null;
    if (serialPorts == null) refreshSerialPorts();
    // A new array is made on each call, so callers may change it: a cached {COM1, COM3} gives {"",
    // COM1, COM3}.
    String[] s = new String[serialPorts.length + 1];
    s[0] = "";
    System.arraycopy(serialPorts, 0, s, 1, serialPorts.length);
    return s;
  }

  /**
   * Opens the port with the parameters "speed,parity,data bits,stop bits" (e.g. "115200,N,8,1";
   * empty keeps the port's setting). read() gives -1 if no byte comes within a few ms.
   */
  public static SerialPort openSerial(String owner, String port, String commParams) throws Exception {
    if (port == null || port.trim().length() == 0) throw new Exception(Nat.x("Nie je zadaný sériový port"));
    CommPort cp;
    try {
      // owner is the name other programs see as the port's holder. Opening waits up to 2000 ms for
      // a port held elsewhere.
      cp = CommPortIdentifier.getPortIdentifier(port.trim()).open(owner, 2000);
    } catch (gnu.io.NoSuchPortException e) {
      throw new Exception(Nat.x("Sériový port %1 neexistuje", port));
    } catch (gnu.io.PortInUseException e) {
      // currentOwner is the owner name given by the program that holds the port.
      throw new Exception(Nat.x("Sériový port %1 používa %2", port, e.currentOwner));
    }
    if (!(cp instanceof SerialPort)) {
      cp.close();
      throw new Exception(Nat.x("Port %1 nie je sériový port", port));
    }
    SerialPort sp = (SerialPort) cp;
    try {
      if (commParams != null && commParams.trim().length() > 0) setParams(sp, commParams);
      sp.enableReceiveTimeout(5);
    } catch (Exception e) {
      // Closing here releases the port when the parameters are wrong or the driver refuses them,
      // so a later attempt can open it again.
      sp.close();
      throw e;
    }
    return sp;
  }

  private static void setParams(SerialPort sp, String commParams) throws Exception {
    String[] p = commParams.split(",");
    if (p.length != 4) throw new Exception(Nat.x("Chybné parametre sériového portu %1", commParams));
    try {
      int baud = Integer.parseInt(p[0].trim());
      int parity;
      // Only the first letter counts, in either case, so "n" and "None" both give no parity. An
      // empty part throws StringIndexOutOfBoundsException, which is caught below.
      switch (Character.toUpperCase(p[1].trim().charAt(0))) {
        case 'N': parity = SerialPort.PARITY_NONE; break;
        case 'E': parity = SerialPort.PARITY_EVEN; break;
        case 'O': parity = SerialPort.PARITY_ODD; break;
        case 'M': parity = SerialPort.PARITY_MARK; break;
        case 'S': parity = SerialPort.PARITY_SPACE; break;
        default: throw new Exception(Nat.x("Chybné parametre sériového portu %1", commParams));
      }
      int data;
      switch (Integer.parseInt(p[2].trim())) {
        case 5: data = SerialPort.DATABITS_5; break;
        case 6: data = SerialPort.DATABITS_6; break;
        case 7: data = SerialPort.DATABITS_7; break;
        // Any number other than 5, 6 or 7 gives 8 data bits.
        default: data = SerialPort.DATABITS_8; break;
      }
      String s = p[3].trim();
      // Only "2" and "1.5" are recognized; any other text gives one stop bit.
      int stop = s.equals("2") ? SerialPort.STOPBITS_2 : s.equals("1.5") ? SerialPort.STOPBITS_1_5 : SerialPort.STOPBITS_1;
      sp.setSerialPortParams(baud, data, stop, parity);
    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
      throw new Exception(Nat.x("Chybné parametre sériového portu %1", commParams));
    }
  }

  public static void closeSerial(SerialPort port) {
    if (port == null) return;
    try {
      port.close();
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
  }
}
