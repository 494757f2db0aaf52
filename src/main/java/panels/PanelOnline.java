package panels;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import library.Nat;

/**
 * Online lamp of the header: connection to the central database; red when the till is
 * inactive (with the reason in the tool tip); the state of the file service is in the tool tip.
 */
public class PanelOnline extends JPanel
{
  private boolean online = false;
  private String neaktivna = null;
  private String statusApi = null;

  public PanelOnline()
  {
    super();
    setOpaque(false);
    refresh();
  }

  public void setOnline(boolean online)
  {
    this.online = online;
    refresh();
  }

  /** reason of the inactive till, null clears it */
  public void setNeativna(String reason)
  {
    this.neaktivna = reason;
    refresh();
  }

  public void setStatusApi(String status)
  {
    this.statusApi = status;
    refresh();
  }

  private void refresh()
  {
    StringBuilder h = new StringBuilder("<html>");
    h.append(online ? Nat.x("Centrála je pripojená") : Nat.x("Centrála nie je pripojená"));
    if (neaktivna != null)
      h.append("<br>").append(Nat.x("Pokladňa je neaktívna: %1", neaktivna));
    if (statusApi != null)
      h.append("<br>").append(statusApi);
    setToolTipText(h.append("</html>").toString());
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    int d = Math.min(getWidth(), getHeight()) - 2;
    Color c = neaktivna != null ? new Color(0xD0, 0x20, 0x20) : online ? new Color(0x40, 0xC0, 0x40) : new Color(0x80, 0x80, 0x80);
    g2.setColor(c);
    g2.fillOval((getWidth() - d) / 2, (getHeight() - d) / 2, d, d);
    g2.dispose();
  }
}
