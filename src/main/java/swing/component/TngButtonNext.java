package swing.component;

import java.awt.event.KeyEvent;

import library.Nat;

import swing.Icons;

/**
 * The dialog's "Zavrieť" button (closes the dialog).
 */
public class TngButtonNext extends TngButton
{
  public TngButtonNext()
  {
    super(Nat.x("Zavrieť"));
    setIcon(Icons.getIcon("button_next.png"));
    setHitKey(KeyEvent.VK_ESCAPE);
    setHitKeyText("Esc");
  }
}
