package devices;

/**
 * Customer display GVPOS: ESC/POS customer display commands (see Display).
 */
public class DisplayGvpos extends Display
{
  public static final String NAME = "GVPOS";

  @Override
  public String getName()
  {
    return NAME;
  }
}
