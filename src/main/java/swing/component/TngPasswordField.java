package swing.component;

import javax.swing.JPasswordField;

/**
 * A field for entering a password.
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

  /** the entered password as text */
  public String getPass()
  {
    return new String(getPassword());
  }
}
