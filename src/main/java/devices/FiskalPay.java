package devices;

import java.math.BigDecimal;

/**
 * One payment line of a fiscal document. The type is the payment kind letter ('$' cash).
 */
public interface FiskalPay {

  String getName();

  String getNameWithDescritpion();

  BigDecimal getAmount();

  char getType();
}
