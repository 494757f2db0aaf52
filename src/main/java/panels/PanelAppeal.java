/*
 * Shows one message from the central in a modal dialog. The static runModal builds the panel,
 * fills a bold sender line and a read-only, word-wrapped text area, and calls confirm on the
 * message with the given connection only when the dialog returns true.
 */
package panels;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;

import kasa.Appeal;

import library.Nat;
import library.TngConnection;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextArea;

/**
 * One message from the central to this till. OK confirms it as read.
 */
public class PanelAppeal extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jOd = new TngLabel();
  private TngScrollPane jScroll = new TngScrollPane();
  private TngTextArea jText = new TngTextArea();

  public PanelAppeal()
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
    setTitle(Nat.x("Správa z centrály"));
    jOd.changeFontRelative(Font.BOLD, 1.0f);
    jText.setReadOnly(true);
    jText.setLineWrap(true);
    jText.setWrapStyleWord(true);
    jText.setFont(jText.getFont().deriveFont(16f));
    jText.setMargin(new Insets(6, 8, 6, 8));
    // The text area sits inside the scroll pane's viewport, so a long message scrolls instead of
    // stretching the dialog.
    jScroll.getViewport().add(jText);
    // The sender row only stretches horizontally; the scroll pane below has weighty 1.0, so it
    // takes all extra height when the dialog grows.
    add(jOd, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
    add(jScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    setSize(new Dimension(560, 320));
  }

  private void setData(Appeal appeal)
  {
    // When the send time is missing, an empty string takes its place instead of formatting null.
    String kedy = appeal.sendWhen == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(appeal.sendWhen);
    jOd.setText(Nat.x("Od: %1, %2", appeal.sendWho, kedy));
    jText.setText(appeal.text);
    // Moves the caret back to the start so the scroll pane opens at the beginning of the message.
    jText.setCaretPosition(0);
  }

  /** shows the message; OK confirms it on the central */
  public static void runModal(Appeal appeal, TngConnection server)
  {
    PanelAppeal p = new PanelAppeal();
    p.setData(appeal);
    // Any false result skips confirm, so the central is not told that the message was read.
    if (TngDlg.runModal(p, TngDlg.FLAG_OK | TngDlg.FLAG_CANCEL))
      appeal.confirm(server);
  }
}
