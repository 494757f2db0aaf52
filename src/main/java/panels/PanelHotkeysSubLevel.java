/*
 * Walks a hotkey tree. path holds the parent given at start and every menu opened since, and its
 * last entry is the level shown. refresh lays out that level's children for the letters A–Z in a
 * four-column grid. A click or a letter key either goes down into a menu or stores the hotkey and
 * fires OK. The custom button, relabelled back before showing, is handled in doSave: it pops one
 * level and keeps the dialog open. setData must run before showing, because refresh and the key
 * actions read hotkeys.
 */
package panels;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import kasa.Buttonable;
import kasa.Hotkey;
import kasa.Hotkeys;

import library.Nat;

import panels.tools.PanelToolsMatrixGrid;

import swing.Icons;
import swing.component.TngLabel;

/**
 * Chooser of a hotkey under a menu hotkey (or among the top ones). A menu opens its own level;
 * any other hotkey is picked and confirms the dialog, which has no OK button. The custom button
 * goes one level back.
 */
public class PanelHotkeysSubLevel extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLevel = new TngLabel();
  private PanelToolsMatrixGrid jGrid = new PanelToolsMatrixGrid();
  private Hotkeys hotkeys;
  private ArrayList<Hotkey> path = new ArrayList<Hotkey>();
  private Hotkey selected;
  /**
   * Length of path right after setData: 1 when started under a parent, 0 at the top. Going back
   * never pops below it.
   */
  private int rootDepth;

  public PanelHotkeysSubLevel() {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Rýchle klávesy"));
    jGrid.setActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof Hotkey)
          choose((Hotkey) e.getSource());
      }
    });
    add(jLevel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
    add(jGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // Upper- and lower-case forms of each letter are bound for the whole focused window. The
    // letter looks up that child of the current level, and a letter with no child does nothing.
    for (char c = 'A'; c <= 'Z'; c++) {
      final char key = c;
      getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(c), "hotkey" + c);
      getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(Character.toLowerCase(c)), "hotkey" + c);
      getActionMap().put("hotkey" + c, new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          Hotkey h = hotkeys.getHotkeyChild(getParentHotkey(), key);
          if (h != null)
            choose(h);
        }
      });
    }
  }

  public void setData(Hotkeys hotkeys, Hotkey parent) {
    this.hotkeys = hotkeys;
    path.clear();
    if (parent != null)
      path.add(parent);
    rootDepth = path.size();
    refresh();
  }

  private Hotkey getParentHotkey() {
    return path.isEmpty() ? null : path.get(path.size() - 1);
  }

  private void refresh() {
    Hotkey parent = getParentHotkey();
    jLevel.setText(parent == null ? Nat.x("Rýchle klávesy") : parent.name);
    int last = -1;
    Buttonable[] b = new Buttonable[26];
    for (int i = 0; i < 26; i++) {
      // Slot i holds the child under letter 'A'+i, so index 0 is A.
      b[i] = hotkeys.getHotkeyChild(parent, (char) ('A' + i));
      if (b[i] != null)
        last = i;
    }
    // Only empty letters after the last used one are cut. Gaps before it stay as null entries, so
    // each letter keeps its slot: children at A and C give 3 slots, with B null.
    Buttonable[] used = new Buttonable[last + 1];
    System.arraycopy(b, 0, used, 0, last + 1);
    // Rows are the ceiling of count/4, at least 1: 5 buttons give (5+3)/4 = 2 rows, and an empty
    // level (last = -1, length 0) still gets 1 row.
    jGrid.setMatrix(4, Math.max(1, (used.length + 3) / 4));
    jGrid.setButtons(used);
    setOptimalSize();
  }

  private void choose(Hotkey h) {
    if (h.isMenu()) {
      path.add(h);
      refresh();
      return;
    }
    selected = h;
    dlgOkAction();
  }

  @Override
  public boolean doBeforeShow() {
    Container parent = getTopLevelAncestor();
    if (parent instanceof TngDlg) {
      TngDlg d = (TngDlg) parent;
      d.jCustom.setIcon(Icons.getIcon("button_cancel.png"));
      d.jCustom.setText(Nat.x("Späť"));
    }
    return true;
  }

  @Override
  public boolean doSave() throws Exception {
    TngDlg d = (TngDlg) getTopLevelAncestor();
    if (d.getSaveAction() == TngDlg.ACTION_CUSTOM) {
      // Back one level; at the first level the dialog closes without a choice.
      if (path.size() <= rootDepth)
        return true;
      path.remove(path.size() - 1);
      refresh();
      // False keeps the dialog open, now showing the parent level.
      return false;
    }
    // A plain OK with no hotkey chosen yet keeps the dialog open without a message.
    return selected != null;
  }

  public Hotkey getHotkey() {
    return selected;
  }
}
