package panels;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

import library.Nat;

/**
 * Memory status of the fiscal printer in the header: a bar with the used part.
 * Status is a percentage of the free memory (0..100).
 */
public class PanelMemoryStatus extends JPanel
{
  private int status = 100;

  public PanelMemoryStatus()
  {
    super();
    setOpaque(false);
  }

  public void setStatus(int status)
  {
    this.status = Math.max(0, Math.min(100, status));
    setToolTipText(Nat.x("Voľná pamäť fiškálnej tlačiarne: %1 %", this.status));
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    int w = getWidth() - 1;
    int h = getHeight() - 1;
    int used = w * (100 - status) / 100;
    g.setColor(status < 10 ? Color.RED : status < 25 ? Color.ORANGE : new Color(0x40, 0xA0, 0x40));
    g.fillRect(0, 0, used, h);
    g.setColor(new Color(0xAF, 0xBA, 0xC5));
    g.drawRect(0, 0, w, h);
  }
}
