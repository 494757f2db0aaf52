/*
 * Builds the closings card out of report tools and fiscal printer tools, each routed through the
 * private fiskal helper. fiskal reads the shared printer from KasaShare and checks that it exists
 * and, for a non-negative command code, that it supports the command. It then joins the printer
 * under the operation's name, runs the operation in a PanelWorker and unjoins in finally. Callers
 * that need a value back pass a lambda that writes into a one-element array or a list, and read it
 * only when fiskal returned true.
 */
package panels.tools;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import devices.Fiskal;

import kasa.FiskalUtilities;
import kasa.KasaShare;

import library.Nat;

import panels.PanelWorker;
import panels.buttons.ToolsButtonDefault;

import plugin.Czech;

import swing.TngSwing;

/**
 * Card "Uzávierky": closings and other operations of the fiscal printer.
 */
public class ToolsPanelUzavierky extends ToolsPanel
{
  /** an operation of the fiscal printer, runs in a worker between join and unjoin */
  private interface FiskalOperation
  {
    void run(Fiskal fiskal) throws Exception;
  }

  public ToolsPanelUzavierky()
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
    addGroup(Nat.x("Uzávierky"));
    addTool(Nat.x("Priebežná uzávierka (X)"), "icon_print.png", () -> reportDX());
    addTool(Nat.x("Denná uzávierka (Z)"), "icon_print.png", () -> reportDZ());
    addTool(Nat.x("Intervalová uzávierka podrobná"), "icon_print.png", () -> reportInterval(true));
    addTool(Nat.x("Intervalová uzávierka súhrnná"), "icon_print.png", () -> reportInterval(false));

    addGroup(Nat.x("Fiškálna tlačiareň"));
    // Journal archiving passes the supported-command check; copying the last document calls
    // FiskalUtilities directly and bypasses the helper.
    addTool(Nat.x("Archivácia žurnálu"), null, () -> fiskal(Fiskal.CMD_ARCHIVE_JOURNAL, Nat.x("Archivácia žurnálu"), f -> f.archiveJournal()));
    addTool(Nat.x("Kópia posledného dokladu"), "print.png", () -> FiskalUtilities.copyLastDocument());
    addTool(Nat.x("Informácie"), null, () -> info());
    addTool(Nat.x("Upozornenia"), null, () -> warnings());
    addTool(Nat.x("Dátum a čas"), null, () -> dateTime());
    // The button is kept so the listener below can toggle it; Czech.isEet is checked each time the
    // card is shown rather than once at build time.
    final ToolsButtonDefault eet = addTool(Nat.x("Dodatočná registrácia tržby"), null, () -> Czech.eetRegistraciaWithCheck());
    addComponentListener(new ComponentAdapter() {
      public void componentShown(ComponentEvent e) { eet.setVisible(Czech.isEet()); }
    });
  }

  /**
   * Runs the operation on the fiscal printer in a worker.
   * @return false when the printer does not support it or the operation failed (shown)
   */
  private boolean fiskal(int cmd, final String name, final FiskalOperation op)
  {
    final Fiskal fiskal = KasaShare.fiskal;
    // A negative command code, such as the -1 passed by info and dateTime, skips the capability
    // check, so only a missing printer can stop those here.
    if (fiskal == null || (cmd >= 0 && !fiskal.hasCommand(cmd)))
      return TngSwing.msgWarning(Nat.x("Fiškálna tlačiareň nepodporuje operáciu: %1", name));
    try
    {
      // join happens before the worker starts and unjoin happens in finally, so the printer is
      // released after success, after failure and after an exception from the worker.
      fiskal.join(name);
      PanelWorker w = new PanelWorker(name)
      {
        public void compute() throws Exception
        {
          op.run(fiskal);
        }
      };
      w.execute();
      return true;
    }
    catch (Throwable e)
    {
      // Any Throwable, including errors from the operation, is shown here and reported as false,
      // so callers never see it thrown.
      TngSwing.exceptionShow(e);
      return false;
    }
    finally
    {
      fiskal.unjoin(name);
    }
  }

  private void reportDX()
  {
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte vytlačiť priebežnú uzávierku?")))
      return;
    fiskal(Fiskal.CMD_REPORT_DX, Nat.x("Priebežná uzávierka"),
        f -> f.reportDX(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier()));
  }

  private void reportDZ()
  {
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte vykonať dennú uzávierku?")))
      return;
    fiskal(Fiskal.CMD_REPORT_DZ, Nat.x("Denná uzávierka"),
        f -> f.reportDZ(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier()));
  }

  private void reportInterval(final boolean detailed)
  {
    String name = detailed ? Nat.x("Intervalová uzávierka podrobná") : Nat.x("Intervalová uzávierka súhrnná");
    // Unlike the document check, no option text is passed to the period dialog; a null result ends
    // before the printer is touched.
    final PanelObdobie o = PanelObdobie.runModal(name, null);
    if (o == null)
      return;
    // The command code that is checked matches the report kind, and both kinds send the till code,
    // the cashier and the chosen dates.
    fiskal(detailed ? Fiskal.CMD_REPORT_INTERVAL_DETAILED : Fiskal.CMD_REPORT_INTERVAL_SUMMARY, name, f -> {
      if (detailed)
        f.reportIntervalDetailed(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), o.datumOd, o.datumDo);
      else
        f.reportIntervalSummary(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), o.datumOd, o.datumDo);
    });
  }

  private void info()
  {
    final String[] info = new String[1];
    // The text is displayed only when fiskal returned true, under a title made from the printer's
    // name.
    if (fiskal(-1, Nat.x("Informácie"), f -> info[0] = f.getInfo()))
      TngSwing.textShow(Nat.x("Fiškálna tlačiareň %1", KasaShare.fiskal.getName()), info[0]);
  }

  private void warnings()
  {
    final List<String> list = new ArrayList<>();
    // The printer fills list; when fiskal returns false, the method stops without any further
    // message of its own.
    if (!fiskal(Fiskal.CMD_GET_WARNINGS, Nat.x("Upozornenia"), f -> f.getWarnings(list)))
      return;
    if (list.isEmpty())
    {
      TngSwing.msgInfo(Nat.x("Fiškálna tlačiareň nemá žiadne upozornenia"));
      return;
    }
    StringBuilder h = new StringBuilder();
    for (String s : list)
      h.append(s).append('\n');
    // For example, warnings "A" and "B" produce "A\nB\n\n" followed by the question, and only a
    // yes clears them through a separate CMD_CLEAR_WARNINGS operation.
    h.append('\n').append(Nat.x("Naozaj si želáte zmazať upozornenia?"));
    if (TngSwing.msgAsk(h.toString()))
      fiskal(Fiskal.CMD_CLEAR_WARNINGS, Nat.x("Zmazanie upozornení"), f -> f.clearWarnings());
  }

  private void dateTime()
  {
    final Date[] d = new Date[1];
    if (!fiskal(-1, Nat.x("Dátum a čas"), f -> d[0] = f.getDateTime()))
      return;
    SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    // The printer time shows "?" when no date came back; both times use day.month.year
    // hours:minutes:seconds.
    String h = Nat.x("Čas fiškálnej tlačiarne: %1\nČas počítača: %2", d[0] == null ? "?" : fmt.format(d[0]), fmt.format(new Date()));
    // Printers without CMD_SET_DATETIME only have the times shown; the others are offered to set
    // their clock from the computer.
    if (!KasaShare.fiskal.hasCommand(Fiskal.CMD_SET_DATETIME))
    {
      TngSwing.msgInfo(h);
      return;
    }
    if (TngSwing.msgAsk(h + "\n\n" + Nat.x("Nastaviť čas fiškálnej tlačiarne podľa počítača?")))
      fiskal(Fiskal.CMD_SET_DATETIME, Nat.x("Nastavenie času"), f -> f.setDateTime());
  }
}
