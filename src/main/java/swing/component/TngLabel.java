package swing.component;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label (JLabel) with a font change.
 */
public class TngLabel extends JLabel
{
  public TngLabel()
  {
    super();
  }

  public TngLabel(String text)
  {
    super(text);
  }

  /** font style and size as a multiple of the current one */
  public void changeFontRelative(int style, float factor)
  {
    Font f = getFont();
    setFont(f.deriveFont(style, f.getSize2D() * factor));
  }

  public void changeFontAbsolute(int style, int size)
  {
    setFont(getFont().deriveFont(style, (float)size));
  }
}
