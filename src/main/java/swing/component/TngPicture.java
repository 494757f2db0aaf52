/*
 * Paints a stored image scaled uniformly to fit the label's inner area and places it by the
 * label's alignment. setImage keeps the Image and sets the preferred size to the icon's natural
 * size, so layouts reserve that space. paintComponent computes the fitting scale, limits it to 1
 * when grow is false, and draws after the label's own painting.
 */
package swing.component;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * An image fitted to the component's size, keeping its aspect ratio.
 * Without grow a small image is not enlarged. Alignment as in JLabel.
 */
public class TngPicture extends JLabel
{
  private Image image = null;
  private boolean grow = true;

  public TngPicture()
  {
    super();
    setHorizontalAlignment(SwingConstants.CENTER);
    setVerticalAlignment(SwingConstants.CENTER);
  }

  public void setGrow(boolean grow)
  {
    this.grow = grow;
    repaint();
  }

  public void setImage(ImageIcon icon)
  {
    image = icon == null ? null : icon.getImage();
    // A null preferred size lets the label compute its default size again.
    setPreferredSize(icon == null ? null : new java.awt.Dimension(icon.getIconWidth(), icon.getIconHeight()));
    revalidate();
    repaint();
  }

  public void setImage(File file)
  {
    setImage(file == null ? null : new ImageIcon(file.getAbsolutePath()));
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (image == null) return;
    int iw = image.getWidth(this), ih = image.getHeight(this);
    // A width or height that is not yet known skips drawing; passing this as observer lets the
    // component repaint once loading progresses.
    if (iw <= 0 || ih <= 0) return;
    Insets in = getInsets();
    int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
    // Example: an area of 200x100 and an image of 400x100 give scale 0.5, so the image is drawn at
    // 200x50 with a 25-pixel top offset when centred.
    double scale = Math.min((double)w / iw, (double)h / ih);
    if (!grow && scale > 1) scale = 1;
    int dw = (int)(iw * scale), dh = (int)(ih * scale);
    int x = in.left, y = in.top;
    if (getHorizontalAlignment() == SwingConstants.CENTER) x += (w - dw) / 2;
    else if (getHorizontalAlignment() == SwingConstants.RIGHT) x += w - dw;
    if (getVerticalAlignment() == SwingConstants.CENTER) y += (h - dh) / 2;
    else if (getVerticalAlignment() == SwingConstants.BOTTOM) y += h - dh;
    Graphics2D g2 = (Graphics2D)g;
    // Bilinear interpolation smooths the scaled image.
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(image, x, y, dw, dh, this);
  }
}
