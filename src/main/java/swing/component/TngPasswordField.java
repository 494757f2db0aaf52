package swing.component;

import javax.swing.JPasswordField;

/**
 * Pole na zadanie hesla.
 */
public class TngPasswordField extends JPasswordField
{
  public TngPasswordField()
  {
    super();
  }

  public boolean isEmpty()
  {
    return getDocument().getLength() == 0;
  }

  /** zadané heslo ako text */
  public String getPass()
  {
    return new String(getPassword());
  }
}
