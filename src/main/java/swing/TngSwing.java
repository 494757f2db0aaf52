package swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.beans.Beans;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import library.Nat;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanelException;

import swing.component.TngScrollPane;
import swing.component.TngTextArea;

/**
 * Shared Swing services: the main window, window placement, messages and error display.
 * The messages msgWarning, msgError and msgNovalid return false, so they can be returned
 * as the result of a failed check (return TngSwing.msgNovalid(...)).
 */
public class TngSwing
{
  /** the program's main window (owner of the dialogs) */
  public static JFrame mainWindow = null;

  private static Robot robot = null;

  /** look and texts of the standard dialogs */
  public static void initialize()
  {
    try
    {
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    }
    catch (Exception e)
    {
      TngUtilities.exceptionLog(e);
    }
    Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
    for (Object key : UIManager.getLookAndFeelDefaults().keySet().toArray())
    {
      if (key instanceof String && ((String)key).endsWith(".font"))
        UIManager.put(key, new FontUIResource(font));
    }
    UIManager.put("OptionPane.yesButtonText", Nat.x("Áno"));
    UIManager.put("OptionPane.noButtonText", Nat.x("Nie"));
    UIManager.put("OptionPane.okButtonText", Nat.x("OK"));
    UIManager.put("OptionPane.cancelButtonText", Nat.x("Zrušiť"));
    // Without a window manager (Xvfb) nobody gives the focus back to the window under a closed dialog:
    // the last open modal dialog gets it, else the owner.
    Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
      if (e.getID() == WindowEvent.WINDOW_CLOSED && e.getSource() instanceof Dialog) SwingUtilities.invokeLater(() -> {
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        Window target = ((WindowEvent) e).getWindow().getOwner();
        for (Window x : Window.getWindows())
          if (x.isShowing() && x instanceof Dialog && ((Dialog) x).isModal()) target = x;
        if (target != null && target.isShowing() && (w == null || !w.isShowing()))
        {
          Component c = target.getMostRecentFocusOwner();
          (c != null ? c : target).requestFocus();
        }
      });
    }, AWTEvent.WINDOW_EVENT_MASK);
  }

  public static boolean isDesignMode()
  {
    return Beans.isDesignTime();
  }

  /*--------------------------------------------------------------------------------------------*/
  /* window placement */

  public static void windowCenter(Window w)
  {
    windowCenter(w, new Dimension(design.Design.width, design.Design.height));
  }

  /** window to the centre of the free area (top left corner of the screen, freeSize) */
  public static void windowCenter(Window w, Dimension freeSize)
  {
    int x = Math.max(0, (freeSize.width - w.getWidth()) / 2);
    int y = Math.max(0, (freeSize.height - w.getHeight()) / 2);
    w.setLocation(x, y);
  }

  public static ImageIcon imageResize(ImageIcon icon, Dimension size)
  {
    if (icon == null) return null;
    int w = icon.getIconWidth(), h = icon.getIconHeight();
    if (w <= 0 || h <= 0) return icon;
    // the aspect ratio stays
    double scale = Math.min(size.getWidth() / w, size.getHeight() / h);
    int nw = Math.max(1, (int)Math.round(w * scale));
    int nh = Math.max(1, (int)Math.round(h * scale));
    return new ImageIcon(icon.getImage().getScaledInstance(nw, nh, Image.SCALE_SMOOTH));
  }

  public static synchronized Robot getRobot() throws Exception
  {
    if (robot == null) robot = new Robot();
    return robot;
  }

  /*--------------------------------------------------------------------------------------------*/
  /* messages */

  public static void msgInfo(String text)
  {
    message(text, Nat.x("Informácia"), JOptionPane.INFORMATION_MESSAGE, null);
  }

  public static boolean msgWarning(String text)
  {
    return msgWarning(text, null);
  }

  public static boolean msgWarning(String text, Component focus)
  {
    message(text, Nat.x("Upozornenie"), JOptionPane.WARNING_MESSAGE, focus);
    return false;
  }

  public static boolean msgError(String text)
  {
    return msgError(text, null);
  }

  public static boolean msgError(String text, Component focus)
  {
    message(text, Nat.x("Chyba"), JOptionPane.ERROR_MESSAGE, focus);
    return false;
  }

  /** wrongly entered value; the focus goes to the given component */
  public static boolean msgNovalid(String text)
  {
    return msgNovalid(text, null);
  }

  public static boolean msgNovalid(String text, Component focus)
  {
    message(text, Nat.x("Nesprávny údaj"), JOptionPane.WARNING_MESSAGE, focus);
    return false;
  }

  /** a yes/no question; true = yes */
  public static boolean msgAsk(String text)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      System.err.println(text);
      return false;
    }
    final int[] result = new int[1];
    onEdt(() -> result[0] = JOptionPane.showConfirmDialog(mainWindow, text, Nat.x("Otázka"),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE));
    return result[0] == JOptionPane.YES_OPTION;
  }

  /** an error outside the normal run (e.g. at start before the main window exists) */
  public static void msgErrorSys(Throwable e)
  {
    TngUtilities.exceptionLog(e);
    e.printStackTrace();
    if (GraphicsEnvironment.isHeadless()) return;
    onEdt(() -> JOptionPane.showMessageDialog(null, TngUtilities.exceptionTextFull(e),
        TngUtilities.applicationTitle, JOptionPane.ERROR_MESSAGE));
  }

  /**
   * Shows an error. TngMsgException is a message for the user (its text only),
   * other errors are written to the log and shown with details.
   */
  public static void exceptionShow(Throwable e)
  {
    if (e == null) return;
    if (e instanceof TngMsgException)
    {
      msgError(e.getMessage());
      return;
    }
    TngUtilities.exceptionLog(e);
    if (GraphicsEnvironment.isHeadless())
    {
      e.printStackTrace();
      return;
    }
    onEdt(() -> TngPanelException.runModalOrExit(e));
  }

  /** a longer text (protocol, details) in a window for reading */
  public static void textShow(String title, String text)
  {
    textShow(title, text, 0, 0, false);
  }

  public static void textShow(String title, String text, int width, int height, boolean lineWrap)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      System.out.println(title + "\n" + text);
      return;
    }
    onEdt(() -> {
      TngTextArea area = new TngTextArea();
      area.setReadOnly(true);
      area.setMargin(new Insets(3, 7, 3, 7));
      area.setLineWrap(lineWrap);
      area.setWrapStyleWord(lineWrap);
      area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
      area.setText(text);
      area.setCaretPosition(0);
      TngScrollPane scroll = new TngScrollPane();
      scroll.setViewportView(area);
      Dimension d = scroll.getPreferredSize();
      int w = width > 0 ? width : Math.min(Math.max(d.width + 20, 400), 900);
      int h = height > 0 ? height : Math.min(Math.max(d.height + 20, 200), 600);
      scroll.setPreferredSize(new Dimension(w, h));
      TextPanel p = new TextPanel(title, scroll);
      TngDlg.runModal(p, TngDlg.FLAG_NEXT);
    });
  }

  /** content of the textShow window */
  private static class TextPanel extends panels.TngPanel
  {
    TextPanel(String title, Component content)
    {
      setTitle(title);
      setLayout(new java.awt.BorderLayout());
      add(content, java.awt.BorderLayout.CENTER);
    }
  }

  /*--------------------------------------------------------------------------------------------*/

  private static void message(String text, String title, int type, Component focus)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      System.err.println(title + ": " + text);
      return;
    }
    onEdt(() -> {
      Component owner = focus != null && focus.isShowing() ? focus : mainWindow;
      JOptionPane.showMessageDialog(owner, text, title, type);
      if (focus != null) focus.requestFocusInWindow();
    });
  }

  /** dialogs only on the event thread; from another thread it is waited for */
  private static void onEdt(Runnable r)
  {
    if (SwingUtilities.isEventDispatchThread())
    {
      r.run();
      return;
    }
    try
    {
      SwingUtilities.invokeAndWait(r);
    }
    catch (Exception e)
    {
      TngUtilities.exceptionLog(e);
    }
  }
}
