/*
 * Keeps one key record per function, indexed by function number. setDefault fills them with the
 * default keys and buttons. Lookups by key or by button scan the array in function order. Loading
 * first restores the defaults and then lets each sub-node override them. Saving clears the node
 * and writes every function again.
 */
package kasa;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import library.Nat;
import library.TngParams;

/**
 * The 41 sale functions with their keys and grid places, stored per function as sub-node "F<n>".
 */
public class Fkeys
{
  public static final int COUNT = 41;

  private static final String[] LABELS = {
    Nat.x("Nový doklad"), Nat.x("Karta"), Nat.x("Firma"), Nat.x("Zľava doklad"), Nat.x("Poznámka doklad"),
    Nat.x("Kupóny"), Nat.x("Cenník"), Nat.x("Cena"), Nat.x("Zľava"), Nat.x("Množstvo"),
    Nat.x("Zmazať"), Nat.x("Výrobné číslo"), Nat.x("Záruka"), Nat.x("Čiarový kód"), Nat.x("Váha"),
    Nat.x("Načítať účet"), Nat.x("Uložiť na účet"), Nat.x("Načítať doklad"), Nat.x("RFID"), Nat.x("Camarero"),
    Nat.x("Poznámka položka"), Nat.x("Pridať sadu"), Nat.x("Opraviť sadu"), Nat.x("Predavač"), Nat.x("Zásuvka"),
    Nat.x("Kópia dokladu"), Nat.x("Úhrada faktúry"), Nat.x("Poštová poukážka"), Nat.x("Dobitie mobilu"), Nat.x("FOOD kredit"),
    Nat.x("FOOD blokovanie"), Nat.x("Talos darčeky"), Nat.x("Talos kredit"), Nat.x("Medzisúčet"), Nat.x("Balenie"),
    Nat.x("Hromadný sken"), Nat.x("Žreb"), Nat.x("Zásoby"), Nat.x("FOOD menu"), Nat.x("Obrázok"),
    Nat.x("Dokumenty")
  };

  // functions of modules, switched off by default
  private static final int[] DISABLED = { 18, 19, 27, 28, 29, 30, 31, 32, 35, 36, 38 };

  private final Fkey[] keys = new Fkey[COUNT];

  public Fkeys()
  {
    setDefault();
  }

  /**
   * Functions 1-12 on F1-F12, 13-24 with Shift, 25-36 with Ctrl, 37-40 with Alt (F1-F3, F5); 0 on Ctrl+Delete.
   * Function n sits on button n.
   */
  public void setDefault()
  {
    for (int f = 0; f < COUNT; f++)
    {
      int keyCode;
      int modifiers;
      if (f == 0)
      {
        keyCode = KeyEvent.VK_DELETE;
        modifiers = InputEvent.CTRL_MASK;
      }
      else
      {
        // For example, f=13 gives group 1, so Shift+F1. f=37 gives Alt+F1, and f=40 would give
        // Alt+F4, which becomes Alt+F5.
        int group = (f - 1) / 12;
        keyCode = KeyEvent.VK_F1 + (f - 1) % 12;
        modifiers = group == 0 ? 0 : group == 1 ? InputEvent.SHIFT_MASK : group == 2 ? InputEvent.CTRL_MASK : InputEvent.ALT_MASK;
        // Alt+F4 stays the program's exit (Koniec)
        if (group == 3 && keyCode == KeyEvent.VK_F4) keyCode = KeyEvent.VK_F5;
      }
      boolean allowed = true;
      // The functions listed in DISABLED start with allowed set to false.
      for (int d : DISABLED)
      {
        if (d == f) allowed = false;
      }
      keys[f] = new Fkey(f, LABELS[f], keyCode, modifiers, f, allowed);
    }
  }

  public Fkey get(int function)
  {
    // A number out of range gives null, and isAllowed then returns false.
    return function < 0 || function >= COUNT ? null : keys[function];
  }

  public Fkey findByKey(int keyCode, int modifiers)
  {
    for (Fkey k : keys)
    {
      // When two functions share a key, the one with the lower function number wins.
      if (k.isKey(keyCode, modifiers)) return k;
    }
    return null;
  }

  public Fkey findByButton(int button)
  {
    if (button < 0) return null;
    for (Fkey k : keys)
    {
      if (k.button == button) return k;
    }
    return null;
  }

  public boolean isAllowed(int function)
  {
    Fkey k = get(function);
    return k != null && k.isAllowed();
  }

  /**
   * Exchanges the functions placed on two buttons.
   */
  public void swap(int button1, int button2)
  {
    // Both functions are looked up before either button is changed; otherwise the second lookup
    // would find the function that was just moved. If one button is empty, the other function
    // simply moves to it.
    Fkey k1 = findByButton(button1);
    Fkey k2 = findByButton(button2);
    if (k1 != null) k1.button = button2;
    if (k2 != null) k2.button = button1;
  }

  public void loadFromParams(TngParams params)
  {
    // The defaults are restored first, so any value missing from the stored nodes falls back to
    // the default and not to the previous setting.
    setDefault();
    for (Fkey k : keys)
    {
      k.loadFromParams(params.getSubParams("F" + k.function));
    }
  }

  public void saveToParams(TngParams params)
  {
    // The node is cleared first, so it holds only the sub-nodes written below.
    params.clear();
    for (Fkey k : keys)
    {
      k.saveToParams(params.getSubParams("F" + k.function));
    }
  }
}
