package kasa;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

/**
 * Glass pane of a window: while it is visible (a dialog is open), it darkens the window
 * and catches the mouse and the keyboard, so the window under the dialog cannot be used.
 */
public class Glass extends JComponent
{
  private static final Color COLOR_MASK = new Color(0x40, 0x40, 0x40, 0x60);

  public Glass()
  {
    setOpaque(false);
    addMouseListener(new MouseAdapter() {});
    addMouseMotionListener(new MouseAdapter() {});
    addMouseWheelListener(new MouseAdapter() {});
    addKeyListener(new KeyAdapter() {});
    setFocusTraversalKeysEnabled(false);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    g.setColor(COLOR_MASK);
    g.fillRect(0, 0, getWidth(), getHeight());
  }
}
