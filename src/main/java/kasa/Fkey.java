/*
 * Holds one function's label, key, modifiers, grid button, allowed flag and colour, and presents
 * them to the button grid through Buttonable. Keys are matched and shown by comparing the
 * old-style Shift, Ctrl and Alt masks. The settings are stored under fixed parameter names, and
 * the collection of functions calls the load and save methods.
 */
package kasa;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import library.TngParams;

/**
 * A sale function (0..40, dispatched by ToolsPanelPredajControl.actionFkey) with its label, its
 * key, its place on the button grid (-1 = none) and whether it is allowed.
 */
public class Fkey implements Buttonable
{
  public final int function;
  public String label;
  public int keyCode;
  public int modifiers;
  public int button = -1;
  public boolean allowed = true;
  public int color;           // RGB, 0 - default

  public Fkey(int function, String label, int keyCode, int modifiers, int button, boolean allowed)
  {
    this.function = function;
    this.label = label;
    this.keyCode = keyCode;
    this.modifiers = modifiers;
    this.button = button;
    this.allowed = allowed;
  }

  public int getFunction()
  {
    return function;
  }

  public boolean isAllowed()
  {
    return allowed;
  }

  /**
   * Matches the key with the same modifier keys (Shift, Ctrl, Alt).
   */
  public boolean isKey(int keyCode, int modifiers)
  {
    int mask = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK;
    // A key code of 0 means no key, so it never matches. Modifier bits other than Shift, Ctrl and
    // Alt are ignored on both sides.
    return this.keyCode != 0 && this.keyCode == keyCode && (this.modifiers & mask) == (modifiers & mask);
  }

  public String getHitkeyText()
  {
    if (keyCode == 0)
    {
      return "";
    }
    // The stored modifiers are old-style masks, but getModifiersExText reads the extended masks,
    // so they are converted first. For example, Ctrl with Delete gives text such as "Ctrl+Delete",
    // with the names as the platform shows them.
    String mod = InputEvent.getModifiersExText(toExModifiers(modifiers));
    String key = KeyEvent.getKeyText(keyCode);
    return mod.length() == 0 ? key : mod + "+" + key;
  }

  private static int toExModifiers(int modifiers)
  {
    int ex = 0;
    if ((modifiers & InputEvent.SHIFT_MASK) != 0) ex |= InputEvent.SHIFT_DOWN_MASK;
    if ((modifiers & InputEvent.CTRL_MASK) != 0) ex |= InputEvent.CTRL_DOWN_MASK;
    if ((modifiers & InputEvent.ALT_MASK) != 0) ex |= InputEvent.ALT_DOWN_MASK;
    return ex;
  }

  public Color getColor()
  {
    // A colour of 0 gives null, which the grid uses for its default background.
    return color == 0 ? null : new Color(color);
  }

  void loadFromParams(TngParams p)
  {
    // Each current value is passed as the default, so a missing parameter keeps the value already
    // set.
    label = p.getString("Nazov", label);
    keyCode = p.getInt("Klaves", keyCode);
    modifiers = p.getInt("Modifikator", modifiers);
    button = p.getInt("Tlacidlo", button);
    allowed = p.getBoolean("Povolene", allowed);
    color = p.getInt("Farba", color);
  }

  void saveToParams(TngParams p)
  {
    p.setString("Nazov", label);
    p.setInt("Klaves", keyCode);
    p.setInt("Modifikator", modifiers);
    p.setInt("Tlacidlo", button);
    p.setBoolean("Povolene", allowed);
    p.setInt("Farba", color);
  }

  @Override
  public String getButtonText()
  {
    return label;
  }

  @Override
  public String getButtonHitkeyText()
  {
    return getHitkeyText();
  }

  @Override
  public Color getButtonColor()
  {
    return getColor();
  }

  @Override
  public String toString()
  {
    return label;
  }
}
