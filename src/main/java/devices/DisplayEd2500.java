package devices;

/**
 * Customer display ED-2500: ESC/POS customer display commands (see Display).
 */
public class DisplayEd2500 extends Display
{
  public static final String NAME = "ED-2500";

  @Override
  public String getName()
  {
    return NAME;
  }
}
