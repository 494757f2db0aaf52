package swing.component;

import library.Nat;

import swing.Icons;

/**
 * Tlačidlo dialógu "OK" (potvrdí a uloží dialóg).
 */
public class TngButtonOk extends TngButton
{
  public TngButtonOk()
  {
    super(Nat.x("OK"));
    setIcon(Icons.getIcon("button_ok.png"));
  }
}
