package kasa.akcie;

import java.math.BigDecimal;

/**
 * Goods and quantity that a promotion asks to add to the voucher.
 */
public class AkciaNKodMn
{
  public String kodTovaru;
  public BigDecimal mnozstvo;

  public AkciaNKodMn(String kodTovaru, BigDecimal mnozstvo)
  {
    this.kodTovaru = kodTovaru;
    this.mnozstvo = mnozstvo;
  }
}
