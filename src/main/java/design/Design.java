package design;

import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Date;

import library.Nat;
import library.TngUtilities;

/**
 * Rozmery, farby a texty vzhľadu programu.
 * width a height sú rozmery hlavného okna (obrazovka alebo argumenty WIDTH, HEIGHT).
 */
public class Design
{
  public static int width = 1024;
  public static int height = 768;

  /** menšia obrazovka (napr. 800x600): menšie tlačidlá, bez loga */
  private static boolean screenSmall = false;

  private static int buttonWidth = 120;
  private static int buttonHeight = 48;
  private static int iconButtonHeight = 32;

  // farby sumy na displeji predaja
  public static final Color COLOR_SUMA_OK        = new Color(0x00, 0x80, 0x00);
  public static final Color COLOR_SUMA_HOTOVOST  = new Color(0xC0, 0x60, 0x00);
  public static final Color COLOR_SUMA_MAXIMUM   = new Color(0xD0, 0x00, 0x00);
  // platby
  public static final Color COLOR_VRATIT         = new Color(0x00, 0x80, 0x00);
  public static final Color COLOR_DOPLATIT       = new Color(0xD0, 0x00, 0x00);
  // riadky tabuliek
  public static final Color COLOR_WARNING        = new Color(0xD0, 0x00, 0x00);
  public static final Color COLOR_DELETED        = Color.GRAY;
  public static final Color COLOR_NEAKTIVNA      = Color.GRAY;
  public static final Color COLOR_ITEM_HIDDEN    = Color.LIGHT_GRAY;
  public static final Color COLOR_VYDAJ          = new Color(0x00, 0x00, 0xC0);
  public static final Color COLOR_VKLAD_VYBER    = new Color(0x80, 0x00, 0x80);
  public static final Color COLOR_DARCEK         = new Color(0x00, 0x80, 0x80);
  public static final Color COLOR_UCET           = new Color(0x80, 0x50, 0x00);
  public static final Color COLOR_SADA_ITEM      = new Color(0x30, 0x60, 0x30);
  public static final Color COLOR_EXTRA_ZLAVA    = new Color(0xA0, 0x00, 0x60);
  public static final Color COLOR_BUTTON_SELECTED = new Color(0xFF, 0xE0, 0x80);

  private static final SimpleDateFormat fmtDayAndTime = new SimpleDateFormat("dd.MM.yyyy  HH:mm");

  /** nastaví rozmery prvkov podľa konečnej veľkosti okna */
  public static void changeVariantSize()
  {
    screenSmall = width < 1024 || height < 700;
    if (screenSmall)
    {
      buttonWidth = 96;
      buttonHeight = 40;
      iconButtonHeight = 28;
    }
    else
    {
      buttonWidth = 120;
      buttonHeight = 48;
      iconButtonHeight = 32;
    }
  }

  public static boolean isScreenSmall()
  {
    return screenSmall;
  }

  public static int getDefaultButtonWidth()
  {
    return buttonWidth;
  }

  public static int getDefaultButtonHeight()
  {
    return buttonHeight;
  }

  public static Dimension getIconButtonDim()
  {
    return new Dimension(iconButtonHeight, iconButtonHeight);
  }

  /** deň v týždni, dátum a čas do hlavičky */
  public static String actualDayAndTime(Date date)
  {
    String day = TngUtilities.dateDayName(date);
    synchronized (fmtDayAndTime)
    {
      return (day == null ? "" : day + "  ") + fmtDayAndTime.format(date);
    }
  }

  /** text hlavičky, keď nie je prihlásený pokladník */
  public static String pokladnikNone()
  {
    return Nat.x("Neprihlásený");
  }
}
