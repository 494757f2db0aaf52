package swing.component;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * Zoznam s výberom jednej položky.
 */
public class TngList<E> extends JList<E>
{
  public TngList()
  {
    super();
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }
}
