package devices;

/**
 * Customer display FL-2024MW: ESC/POS customer display commands (see Display).
 */
public class DisplayFl2024 extends Display
{
  public static final String NAME = "FL-2024MW";

  @Override
  public String getName()
  {
    return NAME;
  }
}
