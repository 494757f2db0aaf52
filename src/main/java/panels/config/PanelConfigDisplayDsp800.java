package panels.config;

/**
 * Configuration panel of the customer display DSP-800 (see PanelConfigDisplayEd2500).
 */
public class PanelConfigDisplayDsp800 extends PanelConfigDisplayEd2500
{
  public PanelConfigDisplayDsp800()
  {
    super("DSP-800", true);
  }
}
