/*
 * Asks a question from the payment terminal with one button per option and a countdown. setData
 * builds the buttons and starts a 500 ms Swing timer whose ticks refresh the remaining seconds and
 * cancel the dialog once the deadline has passed. A button stores its key and confirms the dialog.
 * Cancel and timeout store 0, and the caller reads the outcome with getSelectedKey after the
 * dialog closes. dispose stops the timer.
 */
package panels.terminal;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.Timer;

import library.Nat;

import panels.TngPanel;

import swing.component.TngButton;
import swing.component.TngLabel;

/**
 * A question of the payment terminal with one button a option; keys[i] is the key of options[i]
 * and also its hit key. The dialog closes with key 0 on cancel or when timeEnds passes.
 */
public class PanelAskWithOptions extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jQuestion = new TngLabel();
  private TngLabel jTime = new TngLabel();
  private JPanel jButtons = new JPanel();
  /**
   * 0 means no option was chosen: it is set by setData, by cancel and by timeout, and also by an
   * option that has no key.
   */
  private char selectedKey;
  private long timeEnds;
  private Timer timer;

  public PanelAskWithOptions()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Platobný terminál"));
    jButtons.setOpaque(false);
    jQuestion.changeFontRelative(Font.BOLD, 1.2f);
    add(jQuestion, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
    add(jButtons, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
    add(jTime, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void setData(String question, String[] options, String keys, long timeEnds)
  {
    this.timeEnds = timeEnds;
    selectedKey = 0;
    // The label renders HTML, so line breaks in the question become <br> to keep multi-line
    // questions.
    jQuestion.setText("<html>" + question.replace("\n", "<br>") + "</html>");
    jButtons.removeAll();
    for (int i = 0; i < options.length; i++)
    {
      // Options past the end of keys get key 0. Their button has no "(key)" suffix and no hit key,
      // and choosing one reports 0, the same as a cancel.
      final char key = i < keys.length() ? keys.charAt(i) : 0;
      TngButton b = new TngButton(options[i] + (key == 0 ? "" : " (" + key + ")"));
      if (key != 0)
        b.setHitKey(KeyEvent.getExtendedKeyCodeForChar(key));
      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          selectedKey = key;
          dlgOkAction();
        }
      });
      jButtons.add(b);
    }
    timer = new Timer(500, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        tick();
      }
    });
    // One tick runs at once so the remaining time is shown before the first 500 ms interval ends.
    tick();
    timer.start();
    setOptimalSize();
  }

  private void tick()
  {
    // Division by 1000 truncates toward zero. With 400 ms already past the deadline, rest is 0, so
    // the label shows "0 s". The dialog is cancelled only once rest becomes -1, at least one full
    // second after timeEnds.
    long rest = (timeEnds - System.currentTimeMillis()) / 1000L;
    if (rest < 0)
    {
      timer.stop();
      selectedKey = 0;
      dlgCancelAction();
      return;
    }
    jTime.setText(Nat.x("Zostávajúci čas: %1 s", rest));
  }

  @Override
  public boolean doCancel() throws Exception
  {
    selectedKey = 0;
    return true;
  }

  @Override
  public void dispose()
  {
    if (timer != null)
      timer.stop();
  }

  public char getSelectedKey()
  {
    return selectedKey;
  }
}
