package swing;

/**
 * An error whose text is meant for the user (shown without technical details).
 */
public class TngMsgException extends Exception
{
  public TngMsgException(String message)
  {
    super(message);
  }
}
