package devices;

import java.nio.charset.StandardCharsets;

/**
 * Customer display DSP-800 in its CD5220 command set: ESC @ initialise, ESC Q A / ESC Q B text CR
 * writes the upper / lower line.
 */
public class DisplayDsp800 extends Display
{
  public static final String NAME = "DSP-800";

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  protected byte[] cmdLine(int row, String text)
  {
    return ("\u001BQ" + (row == 0 ? 'A' : 'B') + text + "\r").getBytes(StandardCharsets.US_ASCII);
  }
}
