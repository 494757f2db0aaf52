package swing.component;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * A list with a single selection.
 */
public class TngList<E> extends JList<E>
{
  public TngList()
  {
    super();
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }
}
