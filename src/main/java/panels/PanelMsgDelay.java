/*
 * Message dialog that counts seconds down and confirms itself at zero. setData stores the text as
 * HTML with line breaks and sets the starting count. doAfterShow starts a one-second timer, and
 * each tick lowers the count. At zero the timer stops, and the enclosing TngDlg is marked saved
 * and disposed, so runModalAsk returns true just as if OK had been pressed. dispose stops the
 * timer when the panel closes earlier.
 */
package panels;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;

/**
 * Message with a countdown: the dialog closes itself with OK when the time runs out.
 */
public class PanelMsgDelay extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jText = new TngLabel();
  private TngLabel jCount = new TngLabel();
  /**
   * The listener is added in jbInit; the timer does nothing until doAfterShow starts it.
   */
  private Timer timer = new Timer(1000, null);
  private int seconds;

  public PanelMsgDelay()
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
    jCount.changeFontRelative(Font.BOLD, 1.2f);
    add(jText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
    add(jCount, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    timer.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        timer_actionPerformed();
      }
    });
  }

  public void setData(String text, int seconds)
  {
    this.seconds = seconds;
    // Wrapping the text in html and turning newlines into <br> lets the label show several lines.
    jText.setText("<html>" + text.replace("\n", "<br>") + "</html>");
    showCount();
    setOptimalSize();
  }

  private void showCount()
  {
    jCount.setText(Nat.x("Zostáva %1 s", seconds));
  }

  private void timer_actionPerformed()
  {
    // Example: with 3 seconds, the ticks show 2, 1 and 0, and the dialog closes on the third tick.
    // A count of 0 or less closes it on the first tick.
    seconds--;
    showCount();
    if (seconds <= 0)
    {
      timer.stop();
      TngDlg d = (TngDlg) getTopLevelAncestor();
      // Without a TngDlg ancestor the timer just stops and nothing is closed.
      if (d == null)
        return;
      // time out means confirmation, also in a dialog without buttons
      d.setSaved();
      d.dispose();
    }
  }

  @Override
  public void doAfterShow()
  {
    timer.start();
  }

  @Override
  public void dispose()
  {
    // Stops the timer so that no later tick runs the countdown on a closed panel.
    timer.stop();
  }

  /** @return true when confirmed or when the time runs out */
  public static boolean runModalAsk(String title, String text, int seconds)
  {
    PanelMsgDelay p = new PanelMsgDelay();
    p.setTitle(title);
    p.setData(text, seconds);
    return TngDlg.runModal(p, TngDlg.FLAG_OK | TngDlg.FLAG_CANCEL);
  }

  public static void runModalInfo(String text, int seconds)
  {
    PanelMsgDelay p = new PanelMsgDelay();
    p.setTitle(TngUtilities.applicationTitle);
    p.setData(text, seconds);
    // The dialog has only an OK button, and its result is ignored.
    TngDlg.runModal(p, TngDlg.FLAG_OK);
  }
}
