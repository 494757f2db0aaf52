/*
 * Builds three groups of setting buttons with addTool, each running a private method that opens a
 * configuration panel. Most tools are gated by canEdit, which requires a connected local database
 * and then the service password. The local database tool asks only for the password, since it is
 * the tool that connects that database. Panels opened through run have their sub-params saved and
 * the running Kasa notified once the dialog is confirmed. devices, dbLocal and licence handle
 * saving in their own ways.
 */
package panels.tools;

import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;

import library.Nat;
import library.TngConnection;
import library.TngParams;

import panels.TngDlg;
import panels.TngPanel;
import panels.config.PanelConfigDbLocal;
import panels.config.PanelConfigDevices;
import panels.config.PanelConfigFkeys;
import panels.config.PanelConfigFood;
import panels.config.PanelConfigLicence;
import panels.config.PanelConfigMail;
import panels.config.PanelConfigNike;
import panels.config.PanelConfigUpdate;
import panels.config.PanelConfigVoucherPrint;
import panels.config.PanelConfigVoucherSubtotal;

import swing.TngSwing;

/**
 * Card "Nastavenie": the settings of the till (each behind the service password). A saved
 * setting is stored and applied at once.
 */
public class ToolsPanelNastavenia extends ToolsPanel
{
  public ToolsPanelNastavenia()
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
    addGroup(Nat.x("Nastavenie pokladne"));
    addTool(Nat.x("Zariadenia"), "button_settings.png", () -> { if (canEdit()) devices(); });
    // No canEdit here, because it would refuse when the local database is not connected; dbLocal
    // checks the service password itself.
    addTool(Nat.x("Lokálna databáza"), "button_settings.png", () -> dbLocal());
    addTool(Nat.x("Licencia"), "button_settings.png", () -> { if (canEdit()) licence(); });
    addTool(Nat.x("Aktualizácia programu"), "button_settings.png", () -> { if (canEdit()) TngDlg.runModal(new PanelConfigUpdate(), 3); });

    addGroup(Nat.x("Predaj a doklady"));
    addTool(Nat.x("Funkčné klávesy"), "rychle_klavesy.png", () -> { if (canEdit()) fkeys(); });
    addTool(Nat.x("Tlač účtenky"), "icon_print.png", () -> { if (canEdit()) voucherPrint(); });
    addTool(Nat.x("Medzisúčet"), null, () -> { if (canEdit()) voucherSubtotal(); });
    addTool(Nat.x("Mail"), "mail.png", () -> { if (canEdit()) mail(); });

    addGroup(Nat.x("Doplnky"));
    addTool(Nat.x("Food"), null, () -> { if (canEdit()) food(); });
    addTool(Nat.x("Nike"), null, () -> { if (canEdit()) nike(); });
  }

  /** the settings are edited only with the local database and the service password */
  private static boolean canEdit()
  {
    // With no local connection, the warning is shown and its return value is returned; the
    // password is asked only when the connection is up.
    if (KasaShare.connectionLocal == null || !KasaShare.connectionLocal.isConnected())
      return TngSwing.msgWarning(Nat.x("Nie je pripojená lokálna databáza"));
    return KasaUtilities.verifyServicePassword();
  }

  /** runs the settings panel; saved params are stored and applied */
  private static void run(TngPanel p, int flag, String path) throws Exception
  {
    // A cancelled dialog returns here, so nothing is saved or applied.
    if (!TngDlg.runModal(p, flag))
      return;
    // Saves the sub-params under path, the same key the caller used to fill the panel through
    // setData, so the panel's edits are what gets stored.
    KasaShare.getSubParams(path).save();
    // Skipped when no Kasa instance exists; the params are then saved but not applied.
    if (Kasa.getInstance() != null)
      Kasa.getInstance().configChanged(false);
  }

  private void fkeys() throws Exception
  {
    PanelConfigFkeys p = new PanelConfigFkeys();
    p.setData(KasaShare.getSubParams(KasaShare.PARAMS_FKEYS));
    // Only this panel also gets FLAG_RESIZE_X on top of 3.
    run(p, 3 | TngDlg.FLAG_RESIZE_X, KasaShare.PARAMS_FKEYS);
  }

  private void voucherPrint() throws Exception
  {
    PanelConfigVoucherPrint p = new PanelConfigVoucherPrint();
    p.setData(KasaShare.getSubParams(KasaShare.PARAMS_TLAC_UCTENKY));
    run(p, 3, KasaShare.PARAMS_TLAC_UCTENKY);
  }

  private void voucherSubtotal() throws Exception
  {
    PanelConfigVoucherSubtotal p = new PanelConfigVoucherSubtotal();
    // The subtotal panel also receives the local connection.
    p.setData(KasaShare.getSubParams(KasaShare.PARAMS_MEDZISUCET), KasaShare.connectionLocal);
    run(p, 3, KasaShare.PARAMS_MEDZISUCET);
  }

  private void mail() throws Exception
  {
    PanelConfigMail p = new PanelConfigMail();
    p.setData(KasaShare.getSubParams(KasaShare.PARAMS_MAIL));
    run(p, 19, KasaShare.PARAMS_MAIL);
  }

  private void nike() throws Exception
  {
    PanelConfigNike p = new PanelConfigNike();
    p.setData(KasaShare.getSubParams(KasaShare.PARAMS_NIKE));
    run(p, 19, KasaShare.PARAMS_NIKE);
  }

  private void devices() throws Exception
  {
    PanelConfigDevices p = new PanelConfigDevices();
    p.setData(KasaShare.getSubParams(KasaShare.PARAMS_ZARIADENIA));
    // saves and applies itself
    TngDlg.runModal(p, 3);
  }

  private void dbLocal()
  {
    if (!KasaUtilities.verifyServicePassword())
      return;
    // runModal connects the local database again; the settings are then read from it
    if (!PanelConfigDbLocal.runModal())
      return;
    // Reloads the settings from the newly connected local database before the change is applied.
    KasaShare.loadWithoutConfig();
    if (Kasa.getInstance() != null)
      Kasa.getInstance().configChanged(false);
  }

  private void licence() throws Exception
  {
    TngParams params = KasaShare.getSubParams(KasaShare.PARAMS_LICENCIA);
    PanelConfigLicence p = new PanelConfigLicence();
    p.setData(params);
    // The licence is only applied after confirmation; it is not saved through run.
    if (TngDlg.runModal(p, 19))
      PanelConfigLicence.apply(params);
  }

  private void food() throws Exception
  {
    TngParams params = KasaShare.getSubParams(KasaShare.PARAMS_FOOD);
    // The central connection is locked for the panel's lifetime. When it is null, the panel gets
    // the local connection instead.
    TngConnection server = KasaShare.lockConnectionCentral(false);
    try
    {
      PanelConfigFood p = new PanelConfigFood();
      p.setData(params, server != null ? server : KasaShare.connectionLocal);
      run(p, 19, KasaShare.PARAMS_FOOD);
    }
    finally
    {
      // Runs even when the panel throws, and with server null as well, so every lock taken above
      // is released.
      KasaShare.unlockConnectionCentral(server);
    }
  }
}
