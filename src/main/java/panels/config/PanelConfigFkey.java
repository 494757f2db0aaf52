/*
 * Edits which function sits on one button of a function-key grid held by an Fkeys collection.
 * setData lists a "none" entry followed by every function of the collection and preselects the
 * function now on the button. jFunkcia_actionPerformed then copies that function's label, key,
 * color and allowed flag into the fields. Key presses in the read-only key field are captured into
 * keyCode and modifiers, which stay in the panel until doSave. doSave validates the input,
 * resolves conflicts with other buttons and keys, and writes the changes straight into the Fkey
 * objects of the shared collection.
 */
package panels.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

import kasa.Fkey;
import kasa.Fkeys;

import library.Nat;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngCheckBox;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextField;

/**
 * One button of the function key layout: the function placed on it, its label, key, color
 * and whether it is allowed.
 */
public class PanelConfigFkey extends TngPanel
{
  /**
   * Stored color values in the same order as COLOR_NAMES. The color combo's index is used directly
   * as a position in this array, with 0 at index 0 for the default entry.
   */
  private static final int[] COLORS = { 0, 0xFF8080, 0x80E080, 0x80B0FF, 0xFFFF80, 0xFFC060, 0xC0C0C0 };
  private static final String[] COLOR_NAMES = { Nat.x("Predvolená"), Nat.x("Červená"), Nat.x("Zelená"),
      Nat.x("Modrá"), Nat.x("Žltá"), Nat.x("Oranžová"), Nat.x("Sivá") };

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelFunkcia = new TngLabel();
  private TngLabel jLabelNazov = new TngLabel();
  private TngLabel jLabelKlaves = new TngLabel();
  private TngLabel jLabelFarba = new TngLabel();
  private TngComboBox<Object> jFunkcia = new TngComboBox<>();
  private TngTextField jNazov = new TngTextField(40);
  private TngTextField jKlaves = new TngTextField();
  private TngComboBox<String> jFarba = new TngComboBox<>();
  private TngCheckBox jPovolene = new TngCheckBox();

  /**
   * Collection and button being edited, set by setData and read by doSave, so setData must run
   * first.
   */
  private Fkeys fk;
  private int button;
  /**
   * Key captured for the selected function. keyCode 0 means no key, and both values reach the Fkey
   * only in doSave.
   */
  private int keyCode;
  private int modifiers;

  public PanelConfigFkey()
  {
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Funkčný kláves"));
    jLabelFunkcia.setText(Nat.x("Funkcia"));
    jLabelNazov.setText(Nat.x("Názov"));
    jLabelKlaves.setText(Nat.x("Kláves"));
    jLabelFarba.setText(Nat.x("Farba"));
    jPovolene.setText(Nat.x("Povolená"));
    // Not editable, so typed characters never appear; the text always comes from showKey.
    jKlaves.setEditable(false);
    jKlaves.setColumns(15);
    jKlaves.setToolTipText(Nat.x("Stlačte kláves (Backspace zruší kláves)"));
    jNazov.setColumns(25);
    jFarba.setModel(new DefaultComboBoxModel<>(COLOR_NAMES));
    // Choosing another function reloads the fields from it, so edits made for the previous choice
    // are dropped.
    jFunkcia.addActionListener(e -> jFunkcia_actionPerformed());
    jKlaves.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        jKlaves_keyPressed(e);
      }
    });
    add(jLabelFunkcia, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 10), 0, 0));
    add(jFunkcia, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
    add(jLabelNazov, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 10), 0, 0));
    add(jNazov, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 0), 0, 0));
    add(jLabelKlaves, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 10), 0, 0));
    add(jKlaves, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
    add(jLabelFarba, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 10), 0, 0));
    add(jFarba, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
    add(jPovolene, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  /** @param btnIndex button of the grid edited by the dialog */
  public void setData(Fkeys fk, int btnIndex)
  {
    this.fk = fk;
    this.button = btnIndex;
    Vector<Object> functions = new Vector<>();
    // Index 0 is a plain string, not an Fkey, so getFkey returns null for it, meaning the button
    // gets no function.
    functions.add(Nat.x("(žiadna)"));
    for (int f = 0; f < Fkeys.COUNT; f++)
      functions.add(fk.get(f));
    jFunkcia.setModel(new DefaultComboBoxModel<>(functions));
    // A button with no function selects the "none" entry.
    Fkey k = fk.findByButton(btnIndex);
    if (k == null)
      jFunkcia.setSelectedIndex(0);
    else
      jFunkcia.setSelectedItem(k);
    // Fills the fields directly rather than relying on a selection event from the combo.
    jFunkcia_actionPerformed();
  }

  private Fkey getFkey()
  {
    Object o = jFunkcia.getSelectedItem();
    // Null for the "none" entry or for no selection.
    return o instanceof Fkey ? (Fkey) o : null;
  }

  private void jFunkcia_actionPerformed()
  {
    Fkey k = getFkey();
    boolean b = k != null;
    jNazov.setEnabled(b);
    jKlaves.setEnabled(b);
    jFarba.setEnabled(b);
    jPovolene.setEnabled(b);
    // With no function selected, the fields are disabled and keep their previous text.
    if (!b)
      return;
    jNazov.setText(k.label);
    keyCode = k.keyCode;
    modifiers = k.modifiers;
    showKey();
    int c = 0;
    // Only the lowest 24 bits of the stored color are compared, so higher bits do not matter. A
    // color matching no entry falls back to index 0.
    for (int i = 0; i < COLORS.length; i++)
      if (COLORS[i] == (k.color & 0xFFFFFF)) c = i;
    jFarba.setSelectedIndex(c);
    jPovolene.setSelected(k.allowed);
  }

  private void showKey()
  {
    // keyCode 0 shows an empty field.
    if (keyCode == 0)
    {
      jKlaves.setText("");
      return;
    }
    // The platform's modifier and key names are joined with "+", or only the key name is shown
    // when there is no modifier.
    String mod = KeyEvent.getKeyModifiersText(modifiers);
    String key = KeyEvent.getKeyText(keyCode);
    jKlaves.setText(mod.length() == 0 ? key : mod + "+" + key);
  }

  private void jKlaves_keyPressed(KeyEvent e)
  {
    int code = e.getKeyCode();
    // Bare Shift, Ctrl and Alt, as well as Tab, Escape and Enter, are never recorded and are left
    // unconsumed. A modifier is recorded only together with the key pressed with it.
    if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
        || code == KeyEvent.VK_TAB || code == KeyEvent.VK_ESCAPE || code == KeyEvent.VK_ENTER)
      return;
    // Consumed so the captured key triggers no other action in this field.
    e.consume();
    // Backspace without modifiers clears the key; with a modifier such as Ctrl, it is recorded
    // like any other key.
    if (code == KeyEvent.VK_BACK_SPACE && e.getModifiersEx() == 0)
    {
      keyCode = 0;
      modifiers = 0;
    }
    else
    {
      keyCode = code;
      // Only Shift, Ctrl and Alt are kept from the modifier mask; any other modifier is dropped.
      modifiers = e.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
    }
    showKey();
  }

  @Override
  public boolean doSave() throws Exception
  {
    Fkey k = getFkey();
    Fkey old = fk.findByButton(button);
    // Choosing "none" frees the button by setting its old function's button to -1; nothing else is
    // checked or written.
    if (k == null)
    {
      if (old != null)
        old.button = -1;
      return true;
    }
    if (jNazov.getText().trim().length() == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte názov"), jNazov);
    // A key already bound to a different function is refused. Keeping the function's own key, or
    // having no key, is allowed.
    Fkey other = keyCode == 0 ? null : fk.findByKey(keyCode, modifiers);
    if (other != null && other != k)
      return TngSwing.msgNovalid(Nat.x("Kláves %1 už má funkcia %2", jKlaves.getText(), other.label), jKlaves);
    // the function moves to this button; the function of this button takes its old place
    if (old != k)
    {
      // For example, if function A on button 3 is placed on button 5, which holds B, then B.button
      // becomes 3 and A.button becomes 5. If button 5 was empty, A simply leaves button 3.
      if (old != null)
        old.button = k.button;
      k.button = button;
    }
    k.label = jNazov.getText().trim();
    k.keyCode = keyCode;
    k.modifiers = modifiers;
    // Math.max turns a selected index of -1 into 0, the first entry.
    k.color = COLORS[Math.max(0, jFarba.getSelectedIndex())];
    k.allowed = jPovolene.isSelected();
    return true;
  }
}
