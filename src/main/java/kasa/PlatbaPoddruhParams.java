package kasa;

import java.math.BigDecimal;

import library.TngParams;
import library.TngUtilities;

/**
 * Parameters of the voucher with a barcode (subkind D): Maska (regular expression of the whole
 * code), SerioveCisloOd/Do and HodnotaOd/Do (positions in the code from 1, inclusive),
 * HodnotaDesatiny, HodnotaMin and HodnotaMax.
 */
public class PlatbaPoddruhParams
{
  private final TngParams params;

  PlatbaPoddruhParams(TngParams params)
  {
    this.params = params;
  }

  public String getParamDMask()
  {
    return params.getString("Maska");
  }

  /** null when the positions are not set. */
  public String getParamDSerial(String barcode)
  {
    return part(barcode, "SerioveCislo");
  }

  public BigDecimal getParamDValue(String barcode) throws Exception
  {
    String h = part(barcode, "Hodnota");
    if (TngUtilities.isEmpty(h))
      throw new Exception(library.Nat.x("Z čiarového kódu %1 sa nedá zistiť suma", barcode));
    return new BigDecimal(h.trim()).movePointLeft(params.getInt("HodnotaDesatiny", 2));
  }

  public BigDecimal getParamDValueMin()
  {
    return params.getBigDecimal("HodnotaMin");
  }

  public BigDecimal getParamDValueMax()
  {
    return params.getBigDecimal("HodnotaMax");
  }

  private String part(String barcode, String name)
  {
    int od = params.getInt(name + "Od", 0);
    int po = params.getInt(name + "Do", 0);
    if (od < 1 || po < od || po > barcode.length()) return null;
    return barcode.substring(od - 1, po);
  }
}
