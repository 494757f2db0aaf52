package swing.component;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * Rámik s nadpisom okolo skupiny prvkov.
 */
public class TngTitleBorder extends TitledBorder
{
  public TngTitleBorder(String title)
  {
    super(BorderFactory.createEtchedBorder(), title);
  }
}
