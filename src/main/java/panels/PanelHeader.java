package panels;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Header of the main window (logo, info row and menu) with a dark gradient background.
 */
public class PanelHeader extends JPanel
{
  private static final Color COLOR_TOP = new Color(0x30, 0x3A, 0x46);
  private static final Color COLOR_BOTTOM = new Color(0x18, 0x1E, 0x26);

  public PanelHeader()
  {
    super();
    setOpaque(true);
    setBackground(COLOR_BOTTOM);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setPaint(new GradientPaint(0, 0, COLOR_TOP, 0, getHeight(), COLOR_BOTTOM));
    g2.fillRect(0, 0, getWidth(), getHeight());
    g2.dispose();
  }
}
