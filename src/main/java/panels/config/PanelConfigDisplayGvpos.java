package panels.config;

/**
 * Configuration panel of the customer display GVPOS (see PanelConfigDisplayEd2500).
 */
public class PanelConfigDisplayGvpos extends PanelConfigDisplayEd2500
{
  public PanelConfigDisplayGvpos()
  {
    super("GVPOS", false);
  }
}
