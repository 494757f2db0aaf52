/*
 * Resolves icons by file name and caches each result for the whole run. getIcon checks the cache,
 * then the /icons resource, then draws a placeholder for a name in KNOWN, and otherwise returns
 * the shared UNKNOWN image. Placeholders and UNKNOWN are cached too, so each name is looked up
 * only once. The cache is a plain HashMap guarded by the synchronized getIcon.
 */
package swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * The program's icons by file name. The image is looked up in the resources (/icons/name);
 * if it is not there, known names get a blank image made by the program.
 * An unknown name gives a shared icon, which isUnknown recognises.
 */
public class Icons
{
  /**
   * Names that get a drawn placeholder when their resource is absent.
   */
  private static final Set<String> KNOWN = new HashSet<String>(Arrays.asList(
      "add.png", "button_cancel.png", "button_celkom.png", "button_custom.png", "button_exit.png",
      "button_next.png", "button_nocard.png", "button_noprint.png", "button_ok.png",
      "button_settings.png", "button_vydaj.png", "camera.png", "card_read.png", "delete.png",
      "documents.png", "edit.png", "empty_image.png", "etrzby.png", "filter.png", "fiscal.png",
      "icon_kontrola_ceny.png", "icon_koniec.png", "icon_money.png", "icon_nastavenie.png",
      "icon_odhlasenie.png", "icon_pokladna.png", "icon_pomoc.png", "icon_predaj.png",
      "icon_print.png", "icon_terminal.png", "icon_uzavierky.png", "logo_screen.png", "mail.png",
      "no_image.png", "open_document.png", "poukazka.png", "print.png", "rychle_klavesy.png",
      "saldo.png", "shift_begin.png", "shift_end.png", "tangram.png", "zasoby.png"));

  /**
   * One transparent 1x1 image shared by every unknown name; isUnknown tests for this exact
   * instance.
   */
  private static final ImageIcon UNKNOWN = new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));

  /**
   * HashMap allows a null key, so a null name is cached as UNKNOWN like any other.
   */
  private static final Map<String, ImageIcon> cache = new HashMap<String, ImageIcon>();

  public static synchronized ImageIcon getIcon(String name)
  {
    ImageIcon icon = cache.get(name);
    if (icon != null) return icon;
    URL url = name == null ? null : Icons.class.getResource("/icons/" + name);
    if (url != null)
      icon = new ImageIcon(url);
    else if (KNOWN.contains(name))
      icon = createBlank(name);
    else
      icon = UNKNOWN;
    cache.put(name, icon);
    return icon;
  }

  /** the icon does not exist (getIcon found no image for the name) */
  public static boolean isUnknown(ImageIcon icon)
  {
    // Identity check: placeholders drawn for known names do not count as unknown.
    return icon == null || icon == UNKNOWN;
  }

  private static ImageIcon createBlank(String name)
  {
    int w = 24, h = 24;
    // Size by name: 24x24 by default, 32x32 for icon_* and tangram.png, 160x48 for the logo and
    // 128x128 for no_image.png.
    if (name.startsWith("icon_") || name.equals("tangram.png")) { w = 32; h = 32; }
    else if (name.equals("logo_screen.png")) { w = 160; h = 48; }
    else if (name.equals("no_image.png")) { w = 128; h = 128; }
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(new Color(0x90, 0x9A, 0xA5));
    g.setStroke(new BasicStroke(1.5f));
    // A grey rounded outline inset by 2 px; on 24x24 it spans x 2 to 21.
    g.drawRoundRect(2, 2, w - 5, h - 5, 6, 6);
    g.dispose();
    return new ImageIcon(img, name);
  }
}
