/*
 * Records the time of the last key or mouse event anywhere in the application, so
 * secondsFromLast() gives the idle time. open() and close() add and remove one global AWT
 * listener.
 */
package library;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;

/**
 * Watches the user's activity (keyboard, mouse) for the automatic logout.
 */
public final class TngActivity {

  /**
   * volatile so that a read on another thread sees the latest event time.
   */
  private static volatile long lastMillis = System.currentTimeMillis();

  private static final AWTEventListener listener = new AWTEventListener() {
    public void eventDispatched(AWTEvent event) {
      reset();
    }
  };

  private static boolean opened = false;

  private TngActivity() {
  }

  public static synchronized void open() {
    if (opened) return;
    // Resetting on open counts idle time from opening, not from class loading.
    reset();
    Toolkit.getDefaultToolkit().addAWTEventListener(listener,
        AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    opened = true;
  }

  public static synchronized void close() {
    if (!opened) return;
    Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
    opened = false;
  }

  public static void reset() {
    lastMillis = System.currentTimeMillis();
  }

  public static int secondsFromLast() {
    return (int) ((System.currentTimeMillis() - lastMillis) / 1000L);
  }
}
