package panels.tables;

import library.Nat;

/**
 * Picks a goods group from the groups the goods (tovary.druh) use.
 */
public class PanelTovskupEdit extends PanelMjEdit {

  public PanelTovskupEdit(boolean selectableMode) {
    super(selectableMode);
  }

  @Override
  protected String[] texty() {
    return new String[] {"druh",Nat.x("Tovarové skupiny"),Nat.x("Tovarová skupina"),Nat.x("Nie je zvolená žiadna tovarová skupina")};
  }

  public String getTovskup() {
    return getMj();
  }
}
