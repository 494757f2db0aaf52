package plugin;

/**
 * Ticket data of a Niké payout document, packed into pckasadokh.poznamka as
 * "ZREB|&lt;realized A/N&gt;|&lt;ean&gt;|&lt;nazov&gt;".
 */
public class ZrebInfo
{
  private static final String PREFIX = "ZREB";
  private static final char SEP = '|';

  public String ean;
  public String nazov;
  public boolean realized;

  public void clear()
  {
    ean = null;
    nazov = null;
    realized = false;
  }

  public String compose()
  {
    return PREFIX + SEP + (realized ? 'A' : 'N') + SEP + (ean == null ? "" : ean) + SEP + (nazov == null ? "" : nazov);
  }

  /**
   * A text in another form leaves the fields cleared (ean null).
   */
  public void decompose(String text)
  {
    clear();
    if (text == null)
      return;

    String[] p = text.split("\\|", 4);
    if (p.length != 4 || !PREFIX.equals(p[0]) || p[2].length() == 0 || !(p[1].equals("A") || p[1].equals("N")))
      return;

    realized = p[1].equals("A");
    ean = p[2];
    nazov = p[3].length() == 0 ? null : p[3];
  }
}
