package panels.tools.predaj;

import design.Design;

import kasa.Buttonable;
import kasa.KasaShare;

import panels.tools.PanelToolsMatrixGrid;
import panels.tools.ToolsPanelPredaj;

/**
 * Places the button grids of the sale screen. loadMeasures works out from the screen size how
 * many rows of buttons fit; configChanged rebuilds the function keys and hotkeys from the loaded
 * configuration (this is what sets the control panel's function keys before the first key press).
 * The function keys stay in the control column; the hotkeys go there too when they are few, and
 * under the rows otherwise.
 */
public class ToolsPanelPredajLayout {
  private static final int FKEY_COLUMNS = 3;
  private static final int CONTROL_HOTKEY_ROWS = 2;

  private ToolsPanelPredaj predaj;
  private int fkeyRows = 4;
  private int hotkeyColumns = 6;
  private int hotkeyRows = 2;

  public void loadMeasures(ToolsPanelPredaj predaj) {
    this.predaj = predaj;
    int bh = Math.max(1, Design.getDefaultButtonHeight());
    int bw = Math.max(1, Design.getDefaultButtonWidth());
    // The control column holds the total, the code field, CELKOM and the keypad (about 9 button
    // heights); the function keys get what is left, at least two rows.
    fkeyRows = Math.max(2, Math.min(14, Design.height / bh - 9));
    // The hotkeys under the rows share the width with the control column (3 buttons wide).
    hotkeyColumns = Math.max(3, Design.width / bw - FKEY_COLUMNS);
    hotkeyRows = Design.isScreenSmall() ? 1 : 2;
    configChanged();
  }

  public void configChanged() {
    if (predaj == null)
      return;
    ToolsPanelPredajControl control = predaj.jPanelControl;
    control.createButtons();

    Buttonable[] fkeys = control.getFKeys();
    control.jPanelFkeys.setMatrix(FKEY_COLUMNS, Math.max(1, Math.min(fkeyRows, rowsFor(fkeys.length, FKEY_COLUMNS))));
    control.jPanelFkeys.setButtons(fkeys);
    control.jPanelFkeys.setVisible(fkeys.length > 0);

    Buttonable[] hotkeys = control.getHotkeys();
    boolean inControl = hotkeys.length <= FKEY_COLUMNS * CONTROL_HOTKEY_ROWS;
    control.jPanelHotkeys.setMatrix(FKEY_COLUMNS, CONTROL_HOTKEY_ROWS);
    control.jPanelHotkeys.setButtons(inControl ? hotkeys : new Buttonable[0]);
    control.jPanelHotkeys.setVisible(inControl && hotkeys.length > 0);
    predaj.jPanelHotkeysUnder.setMatrix(hotkeyColumns, hotkeyRows);
    predaj.jPanelHotkeysUnder.setButtons(inControl ? new Buttonable[0] : hotkeys);
    predaj.jPanelHotkeysUnder.setVisible(!inControl);
    hide(predaj.jPanelHotkeysLeft);
    hide(predaj.jPanelHotkeysRight);

    control.jPanelNumpad.setVisible(KasaShare.config.touchPanel);
    predaj.revalidate();
    predaj.repaint();
  }

  private static void hide(PanelToolsMatrixGrid grid) {
    grid.setButtons(new Buttonable[0]);
    grid.setVisible(false);
  }

  private static int rowsFor(int count, int columns) {
    return (count + columns - 1) / columns;
  }
}
