package swing.component;

import library.Nat;

import swing.Icons;

/**
 * The dialog's "OK" button (confirms and saves the dialog).
 */
public class TngButtonOk extends TngButton
{
  public TngButtonOk()
  {
    super(Nat.x("OK"));
    setIcon(Icons.getIcon("button_ok.png"));
  }
}
