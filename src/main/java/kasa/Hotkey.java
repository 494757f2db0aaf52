package kasa;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import library.TngUtilities;

/**
 * A quick key of the sale screen (a letter). It holds commands run one after another (goods code,
 * quantity, discount, external program), or a list of sample goods to choose from, or sub-keys
 * (a menu). Commands are written one a line as "KOD=...", "MN=...", "ZLAVA=...", "PROGRAM=...".
 */
public class Hotkey implements Buttonable
{
  public final char key;
  public String name;
  public int color;                 // RGB, 0 - default

  public final List<Command> commands = new ArrayList<Command>();
  public final List<String> vzorky = new ArrayList<String>();
  public final List<Hotkey> children = new ArrayList<Hotkey>();

  public Hotkey(char key, String name)
  {
    this.key = Character.toUpperCase(key);
    this.name = name;
  }

  public static class Command
  {
    private final String typ;
    private final String value;

    public Command(String typ, String value)
    {
      this.typ = typ.trim().toUpperCase();
      this.value = value==null ? "" : value.trim();
    }

    public boolean isKod()
    {
      return "KOD".equals(typ);
    }

    public boolean isMn()
    {
      return "MN".equals(typ);
    }

    public boolean isZlava()
    {
      return "ZLAVA".equals(typ);
    }

    public boolean isProgram()
    {
      return "PROGRAM".equals(typ);
    }

    public String getKod()
    {
      return value;
    }

    public BigDecimal getMn()
    {
      return new BigDecimal(value.replace(',', '.'));
    }

    public BigDecimal getZlava()
    {
      return new BigDecimal(value.replace(',', '.'));
    }

    public String getProgram()
    {
      return value;
    }

    @Override
    public String toString()
    {
      return typ+"="+value;
    }
  }

  /**
   * Adds the commands of a text; a line without '=' is a goods code.
   */
  public void addPrikazy(String text)
  {
    if (TngUtilities.isEmpty(text))
    {
      return;
    }
    for (String line : text.split("[\r\n;]+"))
    {
      line = line.trim();
      if (line.length()==0)
      {
        continue;
      }
      int i = line.indexOf('=');
      commands.add(i<0 ? new Command("KOD", line) : new Command(line.substring(0, i), line.substring(i+1)));
    }
  }

  public Hotkey getChild(char c)
  {
    c = Character.toUpperCase(c);
    for (Hotkey h : children)
    {
      if (h.key==c)
      {
        return h;
      }
    }
    return null;
  }

  public boolean isMenu()
  {
    return !children.isEmpty();
  }

  public boolean hasPrikazy()
  {
    return !commands.isEmpty();
  }

  public boolean hasVzorky()
  {
    return !vzorky.isEmpty();
  }

  @Override
  public String getButtonText()
  {
    return name;
  }

  @Override
  public String getButtonHitkeyText()
  {
    return Character.toString(key);
  }

  @Override
  public Color getButtonColor()
  {
    return color==0 ? null : new Color(color);
  }

  @Override
  public String toString()
  {
    return key+" "+name;
  }
}
