package kasa;

// QR platba Pay By Square alebo QR platba CR
public class QrPay{

  public static final String TYPE_PAY_BY_SQUARE = "A";
  public static final String TYPE_QR_PLATBA_CR = "B";

  /**
   * Holds TYPE_PAY_BY_SQUARE or TYPE_QR_PLATBA_CR and tells which format data is in.
   */
  public String type;  // A, B
  public String data;  // retazec pre QR
}
