package swing.component;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * A button with a hit key valid in the whole window; the key's text
 * is shown in the button's top right corner. Enter on the focused button presses it.
 */
public class TngButton extends JButton
{
  private static final String ACTION_HIT = "tngHitKey";
  private static final String ACTION_ENTER = "tngEnter";

  /** any object that the button stands for */
  public Object userObject = null;

  private KeyStroke hitKey = null;
  private String hitKeyText = null;

  public TngButton()
  {
    super();
    getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ACTION_ENTER);
    getActionMap().put(ACTION_ENTER, new HitAction());
    getActionMap().put(ACTION_HIT, new HitAction());
  }

  public TngButton(String text)
  {
    this();
    setText(text);
  }

  public void setHitKey(int keyCode)
  {
    setHitKey(keyCode, 0);
  }

  /** modifiers: KeyEvent masks (ALT_MASK, CTRL_MASK, SHIFT_MASK or *_DOWN_MASK) */
  public void setHitKey(int keyCode, int modifiers)
  {
    if (hitKey != null)
      getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(hitKey);
    hitKey = KeyStroke.getKeyStroke(keyCode, modifiers);
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(hitKey, ACTION_HIT);
    hitKeyText = (modifiers == 0 ? "" : java.awt.event.InputEvent.getModifiersExText(hitKey.getModifiers()) + "+")
        + KeyEvent.getKeyText(keyCode);
    repaint();
  }

  /** the key's text shown on the button ("" = not shown) */
  public void setHitKeyText(String text)
  {
    hitKeyText = text;
    repaint();
  }

  public String getHitKeyText()
  {
    return hitKeyText;
  }

  public void changeFontRelative(int style, float factor)
  {
    Font f = getFont();
    setFont(f.deriveFont(style, f.getSize2D() * factor));
  }

  public void changeFontAbsolute(int style, int size)
  {
    setFont(getFont().deriveFont(style, (float)size));
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (hitKeyText == null || hitKeyText.length() == 0) return;
    Font f = getFont().deriveFont(Font.PLAIN, Math.max(9f, getFont().getSize2D() - 3));
    g.setFont(f);
    FontMetrics fm = g.getFontMetrics();
    g.setColor(isEnabled() ? getForeground().brighter() : getBackground().darker());
    g.drawString(hitKeyText, getWidth() - fm.stringWidth(hitKeyText) - 4, fm.getAscent() + 2);
  }

  /** presses the button, only when it is visible and enabled */
  private class HitAction extends AbstractAction
  {
    @Override
    public boolean isEnabled()
    {
      return TngButton.this.isShowing() && TngButton.this.isEnabled();
    }

    public void actionPerformed(ActionEvent e)
    {
      doClick();
    }
  }
}
