package swing.component;

import java.awt.event.KeyEvent;

import library.Nat;

import swing.Icons;

/**
 * The dialog's "Zrušiť" button (drops the changes and closes the dialog).
 */
public class TngButtonCancel extends TngButton
{
  public TngButtonCancel()
  {
    super(Nat.x("Zrušiť"));
    setIcon(Icons.getIcon("button_cancel.png"));
    setHitKey(KeyEvent.VK_ESCAPE);
    setHitKeyText("Esc");
  }
}
