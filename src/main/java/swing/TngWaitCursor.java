package swing;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

/**
 * The "please wait" cursor on all windows of the program. setOn/setOff may nest;
 * the cursor comes back only after the last setOff. In hidden mode (touch display
 * without a mouse) the cursor is always invisible.
 */
public class TngWaitCursor
{
  private static int level = 0;
  private static boolean hiddenMode = false;
  private static Cursor hiddenCursor = null;

  public static synchronized void setOn()
  {
    if (level++ == 0) applyAll();
  }

  public static synchronized void setOff()
  {
    if (level == 0) return;
    if (--level == 0) applyAll();
  }

  public static synchronized void setHiddenMode(boolean hidden)
  {
    hiddenMode = hidden;
    applyAll();
  }

  /** sets the current cursor on the window just activated */
  public static synchronized void windowActivated(Window w)
  {
    if (w != null) w.setCursor(getCursor());
  }

  private static Cursor getCursor()
  {
    if (hiddenMode)
    {
      if (hiddenCursor == null)
        hiddenCursor = Toolkit.getDefaultToolkit().createCustomCursor(
            new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "hidden");
      return hiddenCursor;
    }
    return Cursor.getPredefinedCursor(level > 0 ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR);
  }

  private static void applyAll()
  {
    if (GraphicsEnvironment.isHeadless()) return;
    Cursor c = getCursor();
    for (Window w : Window.getWindows())
      if (w.isDisplayable()) w.setCursor(c);
  }
}
