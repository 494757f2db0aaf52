package library;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon showing the time left until the automatic logout.
 */
public class TngActivityIcon implements Icon {

  private final int width;
  private final int height;
  private float progress = -1;
  private Component painter;

  public TngActivityIcon(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** The component that shows the icon, repainted on a change. */
  public void setPainter(Component painter) {
    this.painter = painter;
  }

  /** 0..1, the part of the warning that has passed. */
  public void setProgress(float progress) {
    progress = Math.max(0f, Math.min(1f, progress));
    if (progress == this.progress) return;
    this.progress = progress;
    repaint();
  }

  public void setProgressNone() {
    if (progress < 0) return;
    progress = -1;
    repaint();
  }

  private void repaint() {
    if (painter != null) painter.repaint();
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    if (progress < 0) return;
    g.setColor(Color.LIGHT_GRAY);
    g.fillOval(x, y, width - 1, height - 1);
    g.setColor(Color.RED);
    g.fillArc(x, y, width - 1, height - 1, 90, -Math.round(360 * progress));
    g.setColor(Color.DARK_GRAY);
    g.drawOval(x, y, width - 1, height - 1);
  }

  public int getIconWidth() {
    return width;
  }

  public int getIconHeight() {
    return height;
  }
}
