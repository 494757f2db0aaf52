/*
 * Round indicator lamp painted by the component itself. setActive starts or stops a 600 ms timer
 * that flips blink. paintComponent uses COLOR_ON only while both active and blink are true, so an
 * active lamp alternates between on and off, and an inactive one stays in COLOR_OFF.
 */
package panels;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.Timer;

import library.Nat;

/**
 * Message lamp of the header: blinks while there is an unread message; a click opens the viewer.
 */
public class PanelMessage extends JPanel
{
  private static final Color COLOR_ON = new Color(0xFF, 0x50, 0x30);
  private static final Color COLOR_OFF = new Color(0x50, 0x5A, 0x66);

  private boolean active = false;
  private boolean blink = false;
  /**
   * The Swing timer runs on the event thread; each tick flips the phase and repaints.
   */
  private Timer timer = new Timer(600, e -> { blink = !blink; repaint(); });

  public PanelMessage()
  {
    super();
    setOpaque(false);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    setToolTipText(Nat.x("Správy"));
  }

  public void setActive(boolean active)
  {
    this.active = active;
    if (active)
      timer.start();
    else
      timer.stop();
    // Setting blink to active makes a newly activated lamp appear lit at once instead of waiting
    // for the first tick.
    blink = active;
    setToolTipText(active ? Nat.x("Neprečítané správy") : Nat.x("Správy"));
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    // Drawing on a copy keeps the antialiasing hint from affecting the caller's Graphics; the copy
    // is disposed at the end.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The circle is centred. For example, a 20x14 panel gives d=12 at x=4, y=1.
    int d = Math.min(getWidth(), getHeight()) - 2;
    g2.setColor(active && blink ? COLOR_ON : COLOR_OFF);
    g2.fillOval((getWidth() - d) / 2, (getHeight() - d) / 2, d, d);
    g2.dispose();
  }
}
