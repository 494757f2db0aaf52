package swing.component;

/**
 * Textové pole, ktoré zapisuje veľké písmená.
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
