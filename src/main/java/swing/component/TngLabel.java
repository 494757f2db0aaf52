package swing.component;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Popis (JLabel) so zmenou písma.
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

  /** štýl písma a veľkosť ako násobok aktuálnej */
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
