package swing.component;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.KeyStroke;

/**
 * A check box. Enter moves the focus to the next component (as in a text field).
 */
public class TngCheckBox extends JCheckBox
{
  public TngCheckBox()
  {
    super();
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "tngEnter");
    getActionMap().put("tngEnter", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e) { transferFocus(); }
    });
  }

  public TngCheckBox(String text)
  {
    this();
    setText(text);
  }
}
