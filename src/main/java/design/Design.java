package design;

import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Date;

import library.Nat;
import library.TngUtilities;

/**
 * Sizes, colours and texts of the program's look.
 * width and height are the main window's size (the screen or the arguments WIDTH, HEIGHT).
 */
public class Design
{
  public static int width = 1024;
  public static int height = 768;

  /** a smaller screen (e.g. 800x600): smaller buttons, no logo */
  private static boolean screenSmall = false;

  private static int buttonWidth = 120;
  private static int buttonHeight = 48;
  private static int iconButtonHeight = 32;

  // colours of the sum on the sale display
  public static final Color COLOR_SUMA_OK        = new Color(0x00, 0x80, 0x00);
  public static final Color COLOR_SUMA_HOTOVOST  = new Color(0xC0, 0x60, 0x00);
  public static final Color COLOR_SUMA_MAXIMUM   = new Color(0xD0, 0x00, 0x00);
  // payments
  public static final Color COLOR_VRATIT         = new Color(0x00, 0x80, 0x00);
  public static final Color COLOR_DOPLATIT       = new Color(0xD0, 0x00, 0x00);
  // table rows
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

  /** sets the sizes of the parts from the window's final size */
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

  /** day of the week, date and time for the header */
  public static String actualDayAndTime(Date date)
  {
    String day = TngUtilities.dateDayName(date);
    synchronized (fmtDayAndTime)
    {
      return (day == null ? "" : day + "  ") + fmtDayAndTime.format(date);
    }
  }

  /** header text when no cashier is logged in */
  public static String pokladnikNone()
  {
    return Nat.x("Neprihlásený");
  }
}
