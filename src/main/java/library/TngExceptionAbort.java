package library;

/**
 * An action stopped at the user's request.
 */
public class TngExceptionAbort extends Exception {

  private static final long serialVersionUID = 1L;

  public TngExceptionAbort() {
    super(Nat.x("Prerušené"));
  }
}
