package library;

/**
 * Prerušenie činnosti na žiadosť používateľa.
 */
public class TngExceptionAbort extends Exception {

  private static final long serialVersionUID = 1L;

  public TngExceptionAbort() {
    super(Nat.x("Prerušené"));
  }
}
