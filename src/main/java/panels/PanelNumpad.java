/*
 * Builds a 4×4 grid of touch buttons and turns each click into keyboard events for whichever
 * component currently owns the keyboard focus. Each button takes a label and a key code from two
 * parallel arrays. A zero code types the label's first character. Any other code is sent as a key
 * press and release, except that C empties a text component directly.
 */
package panels;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import library.Nat;

import swing.component.TngButton;

/**
 * On-screen numeric keypad for a touch screen. The buttons take no focus and send their key to
 * the component that has it, as the keyboard's numeric block would.
 */
public class PanelNumpad extends JPanel {
  private static final String[] LABELS = {"7", "8", "9", "C", "4", "5", "6", "+", "1", "2", "3", ".", "0", ",", "\u2190", "\u21B5"};
  /**
   * Same length and order as LABELS, filled row by row into the grid. A 0 marks a key that is
   * typed as a character, so "7" sends KEY_TYPED '7', while "+" is sent as VK_ADD press and
   * release.
   */
  private static final int[] KEYS = {0, 0, 0, KeyEvent.VK_DELETE, 0, 0, 0, KeyEvent.VK_ADD, 0, 0, 0, KeyEvent.VK_DECIMAL, 0, 0, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_ENTER};

  public PanelNumpad() {
    setLayout(new GridLayout(4, 4, 2, 2));
    setOpaque(false);
    for (int i = 0; i < LABELS.length; i++) {
      final String label = LABELS[i];
      final int key = KEYS[i];
      TngButton b = new TngButton();
      b.setText(Nat.nox(label));
      // Without this a click would move the focus to the button itself, and the events would then
      // go to the button instead of the edited field.
      b.setFocusable(false);
      b.changeFontAbsolute(Font.BOLD, 20);
      b.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          press(label.charAt(0), key);
        }
      });
      add(b);
    }
  }

  private void press(char c, int key) {
    Component f = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    // With no focus owner, for example after the window lost focus, the press is dropped.
    if (f == null)
      return;
    long t = System.currentTimeMillis();
    if (key == 0) {
      f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_TYPED, t, 0, KeyEvent.VK_UNDEFINED, c));
      return;
    }
    // On a component that is not a text component, C does not return here and is sent as a Delete
    // key press and release.
    if (key == KeyEvent.VK_DELETE && f instanceof javax.swing.text.JTextComponent) {
      // C clears the whole field.
      ((javax.swing.text.JTextComponent) f).setText(null);
      return;
    }
    // Press and release share one timestamp and carry no character, as a non-printing key does.
    f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, t, 0, key, KeyEvent.CHAR_UNDEFINED));
    f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_RELEASED, t, 0, key, KeyEvent.CHAR_UNDEFINED));
  }
}
