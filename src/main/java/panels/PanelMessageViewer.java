/*
 * Read-only viewer of the local message log (pckasalog), with a custom button for messages from
 * the central. doBeforeShow labels the dialog's custom button and fills the text from loadLocal.
 * doSave checks whether the custom action was used; if so, it replaces the text with loadCentral's
 * output and returns false. After the dialog ends, runModal marks every unread log row as read
 * however the dialog was closed, then passes the new unread status to the Kasa instance when one
 * exists.
 */
package panels;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kasa.Appeal;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.Message;

import library.Nat;
import library.TngConnection;

import swing.TngSwing;
import swing.component.TngScrollPane;
import swing.component.TngTextArea;

/**
 * Viewer of the operator messages (pckasalog) of the last week and all unread ones;
 * closing marks them read. The custom button shows today's messages from the central.
 */
public class PanelMessageViewer extends TngPanel
{
  private static final SimpleDateFormat FMT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngScrollPane jScroll = new TngScrollPane();
  private TngTextArea jText = new TngTextArea();

  public PanelMessageViewer()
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
    setTitle(Nat.x("Správy"));
    jText.setReadOnly(true);
    jText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    jText.setMargin(new Insets(3, 7, 3, 7));
    jScroll.getViewport().add(jText);
    add(jScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // A fixed starting size is used instead of setOptimalSize, since the text length varies;
    // runModal also passes FLAG_RESIZE_Y.
    setSize(new Dimension(760, 460));
  }

  /**
   * Any level other than error or warning is shown as Info.
   */
  private static String levelText(int level)
  {
    if (level == Message.LEVEL_ERROR) return Nat.x("Chyba");
    if (level == Message.LEVEL_WARNING) return Nat.x("Upozornenie");
    return Nat.x("Info");
  }

  private void loadLocal() throws Exception
  {
    TngConnection c = KasaShare.connectionLocal;
    StringBuilder h = new StringBuilder();
    // Selects rows from midnight seven days back (trunc(sysdate)-7) together with every unread row
    // of any age, newest first.
    PreparedStatement st = c.prepareStatement("SELECT cas,kod,typ,operacia,detail,precitane FROM pckasalog"
        + " WHERE cas>=trunc(sysdate)-7 OR precitane IS NULL ORDER BY cas DESC");
    try
    {
      ResultSet rs = c.executeQuery(st);
      while (rs.next())
      {
        Date cas = rs.getTimestamp(1);
        // Unread rows (precitane null) are marked with "* "; read rows get two spaces, so the
        // columns stay aligned.
        h.append(rs.getString(6) == null ? "* " : "  ");
        h.append(cas == null ? "" : FMT.format(cas)).append("  ");
        h.append(levelText(rs.getInt(3))).append("  ").append(rs.getString(2)).append("  ");
        h.append(rs.getString(4) == null ? "" : rs.getString(4));
        if (rs.getString(5) != null)
          h.append("\n      ").append(rs.getString(5).replace("\n", "\n      "));
        h.append('\n');
      }
    }
    finally
    {
      c.close(st);
    }
    // An empty log shows a placeholder. Setting the caret to 0 scrolls the view back to the top.
    jText.setText(h.length() == 0 ? Nat.x("Žiadne správy") : h.toString());
    jText.setCaretPosition(0);
  }

  /** today's messages from the central */
  private void loadCentral()
  {
    // Without a central connection the method returns and the local text stays. The lock is
    // released in finally even when addAppeals throws; that exception then propagates out of
    // doSave.
    TngConnection server = KasaShare.lockConnectionCentral(true);
    if (server == null)
      return;
    List<Appeal> list = new ArrayList<>();
    try
    {
      // Only appeals for the current day are requested.
      Appeal.addAppeals(server, new Date(), list);
    }
    finally
    {
      KasaShare.unlockConnectionCentral(server);
    }
    StringBuilder h = new StringBuilder(Nat.x("Správy z centrály")).append("\n\n");
    for (Appeal a : list)
    {
      h.append(a.sendWhen == null ? "" : FMT.format(a.sendWhen)).append("  ").append(a.sendWho).append('\n');
      h.append("  ").append(a.text == null ? "" : a.text.replace("\n", "\n  ")).append('\n');
      // A confirmed appeal shows who confirmed it and when; any other appeal is labelled unread.
      if (a.isConfirmed())
        h.append("  ").append(Nat.x("Prečítal: %1 %2", a.confirmWho, a.confirmWhen == null ? "" : FMT.format(a.confirmWhen)));
      else
        h.append("  ").append(Nat.x("Neprečítané"));
      h.append("\n\n");
    }
    if (list.isEmpty())
      h.append(Nat.x("Žiadne správy"));
    jText.setText(h.toString());
    jText.setCaretPosition(0);
  }

  @Override
  public boolean doBeforeShow()
  {
    // The panel must already sit in a TngDlg when this runs, otherwise the cast fails.
    TngDlg d = (TngDlg) getTopLevelAncestor();
    d.jCustom.setText(Nat.x("Centrála"));
    try
    {
      loadLocal();
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    // Returns true even when loading fails, so the dialog still opens and the error has already
    // been shown.
    return true;
  }

  @Override
  public boolean doSave() throws Exception
  {
    // the custom button loads the central messages and leaves the dialog open
    if (((TngDlg) getTopLevelAncestor()).getSaveAction() == TngDlg.ACTION_CUSTOM)
    {
      loadCentral();
      return false;
    }
    return true;
  }

  private static void markReaded()
  {
    TngConnection c = KasaShare.connectionLocal;
    try
    {
      // All unread rows are marked in one update and committed; on any failure the update is
      // rolled back and the error is shown.
      c.exec("UPDATE pckasalog SET precitane='A' WHERE precitane IS NULL");
      c.commit();
    }
    catch (Throwable e)
    {
      c.rollback();
      TngSwing.exceptionShow(e);
    }
  }

  public static void runModal()
  {
    // Nothing opens without a connected local database, because both the viewer and markReaded
    // need it.
    if (KasaShare.connectionLocal == null || !KasaShare.connectionLocal.isConnected())
      return;
    PanelMessageViewer p = new PanelMessageViewer();
    TngDlg.runModal(p, TngDlg.FLAG_NEXT | TngDlg.FLAG_CUSTOM | TngDlg.FLAG_RESIZE_Y);
    // Runs after the dialog closes, whichever button closed it, including cancel.
    markReaded();
    if (Kasa.getInstance() != null)
      Kasa.getInstance().setMessagesStatus(Message.hasUnreaded());
  }
}
