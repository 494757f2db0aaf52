package kasa;

/**
 * Poddruh platby z c_platby.poddruh, ktorý sa dá zadať čiarovým kódom. Známy je iba "D"
 * (poukážka s čiarovým kódom: hodnota a sériové číslo sú v kóde).
 */
public class PlatbaPoddruh
{
  public static final String PODDRUH_D = "D";

  public final String kod;

  private PlatbaPoddruh(String kod)
  {
    this.kod = kod;
  }

  /** null pre neznámy alebo prázdny poddruh. */
  public static PlatbaPoddruh find(String poddruh)
  {
    if (poddruh == null) return null;
    poddruh = poddruh.trim().toUpperCase();
    return PODDRUH_D.equals(poddruh) ? new PlatbaPoddruh(poddruh) : null;
  }

  /** Parametre poddruhu z nastavení "Nastavenia/PlatbaPoddruh/&lt;kod&gt;". */
  public PlatbaPoddruhParams resolveParams()
  {
    return new PlatbaPoddruhParams(KasaShare.getSubParams(KasaShare.PARAMS_NASTAVENIA).getSubParams("PlatbaPoddruh/" + kod));
  }
}
