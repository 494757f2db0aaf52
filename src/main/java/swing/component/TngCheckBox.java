package swing.component;

import javax.swing.JCheckBox;

/**
 * Zaškrtávacie políčko.
 */
public class TngCheckBox extends JCheckBox
{
  public TngCheckBox()
  {
    super();
  }

  public TngCheckBox(String text)
  {
    super(text);
  }
}
