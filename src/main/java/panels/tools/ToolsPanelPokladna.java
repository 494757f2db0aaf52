/*
 * Builds the till card as three groups of tool buttons (cash operations, data lists and the
 * exchange with the central), whose actions open modal panels or call the private helpers below.
 * The central exchange and the document check share one pattern. Each takes the central connection
 * with KasaShare.lockConnectionCentral, stops quietly when it comes back null, does the work and
 * releases it in a finally block, so a failure cannot leave it locked. synchronize is public and
 * static, so it can also be started from outside this card.
 */
package panels.tools;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Ucet;
import kasa.VerifyDoklady;
import kasa.Zakaznik;

import library.Nat;
import library.TngConnection;

import panels.PanelKartaEdit;
import panels.PanelPicture;
import panels.PanelStav;
import panels.PanelUhradaFaktury;
import panels.PanelVklad;
import panels.PanelWorker;
import panels.TngDlg;
import panels.plugin.PanelTalosDarcekyView;
import panels.plugin.PanelTalosView;
import panels.tables.PanelDokladyView;
import panels.tables.PanelPredajnaSelect;
import panels.tables.PanelTovarEdit;

import swing.TngSwing;

/**
 * Card "Pokladňa": cash operations of the till, lists of data and the exchange with the central.
 */
public class ToolsPanelPokladna extends ToolsPanel
{
  public ToolsPanelPokladna()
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
    addGroup(Nat.x("Pokladňa"));
    addTool(Nat.x("Vklad"), "icon_money.png", () -> PanelVklad.runModalNew());
    addTool(Nat.x("Stav pokladnice"), "icon_print.png", () -> TngDlg.runModal(new PanelStav(), 67));
    addTool(Nat.x("Úhrada faktúry"), "saldo.png", () -> PanelUhradaFaktury.runModalNew());
    addTool(Nat.x("Doklady"), "open_document.png", () -> TngDlg.runModal(new PanelDokladyView(false, false), 96));
    addTool(Nat.x("Tlač otvoreného účtu"), "print.png", () -> printUcet());

    addGroup(Nat.x("Údaje"));
    addTool(Nat.x("Tovary"), "edit.png", () -> jTovary_actionPerformed());
    addTool(Nat.x("Zákaznícka karta"), "add.png", () -> PanelKartaEdit.runModal(new Zakaznik()));
    addTool(Nat.x("Talos pohyby"), null, () -> PanelTalosView.runModal(new Zakaznik()));
    addTool(Nat.x("Talos darčeky"), null, () -> PanelTalosDarcekyView.runModal(null));
    addTool(Nat.x("Pobočky"), null, () -> predajne());
    addTool(Nat.x("Obrázky tovarov"), "camera.png", () -> picture());

    addGroup(Nat.x("Centrála"));
    // The three central tools differ only in their flags: export is (true, false), update import
    // is (false, true) and overwrite import is (false, false); the second flag matters only for
    // import.
    addTool(Nat.x("Export údajov"), "shift_end.png", () -> synchronize(true, false));
    addTool(Nat.x("Import údajov (aktualizácia)"), "shift_begin.png", () -> synchronize(false, true));
    addTool(Nat.x("Import údajov (prepísať)"), "shift_begin.png", () -> synchronize(false, false));
    addTool(Nat.x("Kontrola dokladov"), "filter.png", () -> verifyDoklady());
  }

  private void jTovary_actionPerformed()
  {
    PanelTovarEdit p = new PanelTovarEdit();
    // The goods editor receives the price group from the loaded configuration before it opens.
    p.setCenskup(KasaShare.config.censkup);
    TngDlg.runModal(p, 96);
  }

  /** an open bill found by its goods (PanelUcetRowsFilter) is printed */
  private void printUcet() throws Exception
  {
    int ucet = Ucet.find();
    // Only a positive bill number is printed; any other result from Ucet.find ends the tool
    // without printing.
    if (ucet > 0)
      KasaUtilities.printUcet(ucet, null, 1);
  }

  /** list of the branches of the firm */
  private void predajne()
  {
    PanelPredajnaSelect p = new PanelPredajnaSelect(false, false);
    // The branch list is filled from the local database connection, not the central one.
    p.setData(KasaShare.connectionLocal);
    TngDlg.runModal(p, 96);
  }

  /** a picture of the goods pictures folder chosen by its file */
  private void picture()
  {
    // The relative path is resolved against the working directory, so the chooser opens in the
    // pictures folder under the directory the program was started from.
    JFileChooser ch = new JFileChooser(new File("items/pictures"));
    ch.setFileFilter(new FileNameExtensionFilter(Nat.x("Obrázky"), "jpg", "png", "gif"));
    // Nothing happens when the chooser is cancelled; on approval both the file's bare name and the
    // file itself are passed on.
    if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      PanelPicture.runModal(ch.getSelectedFile().getName(), ch.getSelectedFile());
  }

  /** export or import (update or overwrite) with the central */
  public static void synchronize(final boolean export, final boolean actualize) throws Exception
  {
    // Only import asks for confirmation, with a different question for overwriting than for
    // updating; export starts at once. A "no" returns before the central connection is touched.
    if (!export && !TngSwing.msgAsk(actualize ? Nat.x("Naozaj si želáte aktualizovať údaje z centrály?")
        : Nat.x("Naozaj si želáte prepísať všetky údaje údajmi z centrály?")))
      return;
    final TngConnection server = KasaShare.lockConnectionCentral(true);
    if (server == null)
      return;
    try
    {
      // export and actualize are final so that the anonymous worker can read them inside compute.
      PanelWorker w = new PanelWorker(export ? Nat.x("export údajov") : Nat.x("import údajov"))
      {
        public void compute() throws Exception
        {
          if (export)
            KasaUtilities.synchronizeExport(server, this);
          else
            KasaUtilities.synchronizeImport(server, actualize, false, this);
        }
      };
      w.execute();
    }
    finally
    {
      // Unlock runs whether or not the worker threw, but an exception still propagates, which
      // skips the configuration call and the success message below.
      KasaShare.unlockConnectionCentral(server);
    }
    // After an import, the running Kasa instance, when there is one, gets configChanged(true); an
    // export skips this.
    if (!export && Kasa.getInstance() != null)
      Kasa.getInstance().configChanged(true);
    TngSwing.msgInfo(export ? Nat.x("Export údajov prebehol úspešne") : Nat.x("Import údajov prebehol úspešne"));
  }

  /** comparison of the documents with the central for an interval */
  private void verifyDoklady() throws Exception
  {
    // A null result ends the check before the central connection is locked.
    PanelObdobie o = PanelObdobie.runModal(Nat.x("Kontrola dokladov"), Nat.x("Chýbajúce doklady znovu exportovať"));
    if (o == null)
      return;
    TngConnection server = KasaShare.lockConnectionCentral(true);
    if (server == null)
      return;
    try
    {
      VerifyDoklady v = new VerifyDoklady();
      v.dateFrom = o.datumOd;
      v.dateTo = o.datumDo;
      // The dialog's option, shown with the text about re-exporting missing documents, becomes the
      // reexport flag.
      v.reexport = o.volba;
      // The local and central connections are compared over the chosen interval, and the result is
      // shown while the central lock is still held.
      v.verifyWithWorker(KasaShare.connectionLocal, server);
      v.showResult();
    }
    finally
    {
      KasaShare.unlockConnectionCentral(server);
    }
  }
}
