package panels.config;

/**
 * Configuration panel of the customer display FL-2024MW (see PanelConfigDisplayEd2500).
 */
public class PanelConfigDisplayFl2024 extends PanelConfigDisplayEd2500
{
  public PanelConfigDisplayFl2024()
  {
    super("FL-2024MW", true);
  }
}
