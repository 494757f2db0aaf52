package devices;

/**
 * Error of a fiscal module. The code is 0 unless the device or Fiskal (998 not open, 999 timeout)
 * reports one.
 */
public class FiskalException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int errorCode;

  public FiskalException(Throwable e) {
    super(e.getMessage(), e);
    this.errorCode = e instanceof FiskalException ? ((FiskalException) e).errorCode : 0;
  }

  public FiskalException(String text) {
    this(text, 0);
  }

  public FiskalException(String text, int errorCode) {
    super(text);
    this.errorCode = errorCode;
  }

  public FiskalException(String text, Throwable e) {
    super(text, e);
    this.errorCode = 0;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
