package swing;

/**
 * Chyba, ktorej text je určený pre používateľa (zobrazí sa bez technických podrobností).
 */
public class TngMsgException extends Exception
{
  public TngMsgException(String message)
  {
    super(message);
  }
}
