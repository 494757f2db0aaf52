/*
 * Holds the postal cheque fields and converts them to and from tagged text. compose writes each
 * non-empty field as {NAME:value} in a fixed order, and decompose reads each tag back or leaves
 * the field null. Braces in values become parentheses, so a value cannot end its own tag early.
 */
package panels.terminal;

/**
 * The postal cheque data kept in the voucher's note (pckasadokh.poznamka):
 * "{CK:barcode}{AC:autrCode}{VYD:vydavatel}{POTVRDENE:ANO|NIE}".
 */
public class UnikasaInfo
{
  public String barcode;
  public String autrCode;
  public String vydavatel;
  public boolean realized;

  public void clear()
  {
    barcode = null;
    autrCode = null;
    vydavatel = null;
    realized = false;
  }

  public String compose()
  {
    return tag("CK", barcode) + tag("AC", autrCode) + tag("VYD", vydavatel) + tag("POTVRDENE", realized ? "ANO" : "NIE");
  }

  public void decompose(String text)
  {
    clear();
    barcode = find(text, "CK");
    autrCode = find(text, "AC");
    vydavatel = find(text, "VYD");
    realized = "ANO".equals(find(text, "POTVRDENE"));
  }

  private static String tag(String name, String value)
  {
    if (value == null || value.length() == 0)
      return "";
    return "{" + name + ":" + value.replace('{', '(').replace('}', ')') + "}";
  }

  private static String find(String text, String name)
  {
    if (text == null)
      return null;
    int s = text.indexOf("{" + name + ":");
    if (s < 0)
      return null;
    // Skips the opening brace, the name and the colon; for "AC" that moves s forward by 4, to the
    // first character of the value.
    s += name.length() + 2;
    int e = text.indexOf('}', s);
    return e < 0 ? text.substring(s) : text.substring(s, e);
  }
}
