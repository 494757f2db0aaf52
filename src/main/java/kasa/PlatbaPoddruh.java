package kasa;

/**
 * Payment subkind from c_platby.poddruh that can be entered by a barcode. Only "D" is known
 * (a voucher with a barcode: the value and the serial number are in the code).
 */
public class PlatbaPoddruh
{
  public static final String PODDRUH_D = "D";

  public final String kod;

  private PlatbaPoddruh(String kod)
  {
    this.kod = kod;
  }

  /** null for an unknown or empty subkind. */
  public static PlatbaPoddruh find(String poddruh)
  {
    if (poddruh == null) return null;
    poddruh = poddruh.trim().toUpperCase();
    return PODDRUH_D.equals(poddruh) ? new PlatbaPoddruh(poddruh) : null;
  }

  /** Parameters of the subkind from the settings "Nastavenia/PlatbaPoddruh/&lt;kod&gt;". */
  public PlatbaPoddruhParams resolveParams()
  {
    return new PlatbaPoddruhParams(KasaShare.getSubParams(KasaShare.PARAMS_NASTAVENIA).getSubParams("PlatbaPoddruh/" + kod));
  }
}
