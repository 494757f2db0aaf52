package swing.component;

/**
 * A text field that writes upper case letters.
 */
public class TngTextFieldUpperCase extends TngTextField
{
  public TngTextFieldUpperCase()
  {
    super();
  }

  public TngTextFieldUpperCase(int maxLen)
  {
    super(maxLen);
  }

  @Override
  protected String convertInput(String text)
  {
    return text.toUpperCase();
  }
}
