package swing.component;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * A border with a title around a group of components.
 */
public class TngTitleBorder extends TitledBorder
{
  public TngTitleBorder(String title)
  {
    super(BorderFactory.createEtchedBorder(), title);
  }
}
