package devices;

import gnu.io.SerialPort;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import library.Nat;
import library.TngPorts;
import library.TngUtilities;

import swing.TngSwing;

/**
 * Barcode scanners ("EAN") and chip-card readers (AR, GP, KABA, DUHA, AHL, DIP, TSS) on serial
 * ports. Each device is assumed to send one code a line, ended by CR and/or LF (STX/ETX and other
 * control bytes are dropped). Card readers send the card number in hex; with card bits set, only
 * that many low bits are kept and the code is their decimal value. Each code is handed on the EDT
 * to the ReadersListener of the active window: the focused component or its parents first, then
 * the first listener shown in the window.
 */
public class Readers
{
  public static final int TYPE_BARCODE = 0;
  public static final int TYPE_CARD = 1;
  public static final int TYPE_RFID = 2;
  private static final String DEF_COMPORT_PARAMS = "9600,N,8,1";

  private final List<Reader> readers = new ArrayList<>();
  private int cardBits;

  public void setCardBits(int cardBits)
  {
    this.cardBits = cardBits;
  }

  public boolean isAnyReader()
  {
    return !readers.isEmpty();
  }

  public static String getDefComportParams(String type)
  {
    return type == null ? null : DEF_COMPORT_PARAMS;
  }

  public static void showMsgUnusedCode(String code)
  {
    TngSwing.msgWarning(Nat.x("Načítaný kód %1 nie je možné na tomto mieste použiť", code));
  }

  /** opens one more reader; an unset type or port is skipped, an error is shown */
  public void openNext(String type, String port)
  {
    if (type == null || TngUtilities.isEmpty(port))
      return;
    try
    {
      SerialPort serial = TngPorts.openSerial(Nat.x("Skener %1", type), port, getDefComportParams(type));
      serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
      Reader r = new Reader(type, port, serial);
      readers.add(r);
      r.start();
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(new Exception(Nat.x("Nie je možné otvoriť skener %1 na porte %2", type, port), e));
    }
  }

  public void close()
  {
    for (Reader r : readers)
      r.close();
    readers.clear();
  }

  private String cardCode(String code)
  {
    if (cardBits <= 0)
      return code;
    try
    {
      BigInteger n = new BigInteger(code, 16);
      return n.and(BigInteger.ONE.shiftLeft(cardBits).subtract(BigInteger.ONE)).toString();
    }
    catch (NumberFormatException e)
    {
      return code;
    }
  }

  private static void dispatch(final Object device, final String code, final int type)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        ReadersListener l = findActiveListener();
        if (l == null)
          showMsgUnusedCode(code);
        else
          l.codeReaded(device, code, type);
      }
    });
  }

  private static ReadersListener findActiveListener()
  {
    KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    for (Component c = fm.getFocusOwner(); c != null; c = c.getParent())
      if (c instanceof ReadersListener)
        return (ReadersListener) c;
    Window w = fm.getActiveWindow();
    if (w != null && w.isShowing())
      return findListener(w);
    // without a focused window: the newest window shown
    Window[] windows = Window.getWindows();
    for (int i = windows.length - 1; i >= 0; i--)
    {
      if (!windows[i].isShowing())
        continue;
      ReadersListener l = findListener(windows[i]);
      if (l != null)
        return l;
    }
    return null;
  }

  private static ReadersListener findListener(Component c)
  {
    if (!c.isShowing())
      return null;
    if (c instanceof ReadersListener)
      return (ReadersListener) c;
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
      {
        ReadersListener l = findListener(child);
        if (l != null)
          return l;
      }
    return null;
  }

  //----------------------------------------------------------------------------
  private class Reader extends Thread
  {
    private final String type;
    private final SerialPort serial;
    private volatile boolean running = true;

    Reader(String type, String port, SerialPort serial)
    {
      super("Readers " + type + " " + port);
      setDaemon(true);
      this.type = type;
      this.serial = serial;
    }

    public void run()
    {
      StringBuilder code = new StringBuilder();
      try
      {
        InputStream is = serial.getInputStream();
        while (running)
        {
          int c = is.read();
          if (c < 0)
          {
            Thread.sleep(10L);
            continue;
          }
          if (c == '\r' || c == '\n')
          {
            if (code.length() > 0)
              codeReaded(code.toString().trim());
            code.setLength(0);
          }
          else if (c >= ' ')
            code.append((char) c);
        }
      }
      catch (Throwable e)
      {
        if (running)
          TngUtilities.exceptionLog(e);
      }
    }

    private void codeReaded(String code)
    {
      if (code.length() == 0)
        return;
      if (type.equals("EAN"))
        dispatch(this, code, TYPE_BARCODE);
      else if (type.equals("TSS"))
        dispatch(this, cardCode(code), TYPE_RFID);
      else
        dispatch(this, cardCode(code), TYPE_CARD);
    }

    void close()
    {
      running = false;
      TngPorts.closeSerial(serial);
    }

    public String toString()
    {
      return type;
    }
  }
}
