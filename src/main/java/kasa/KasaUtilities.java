/*
 * Static helpers for the point-of-sale register, all working on the shared state in KasaShare
 * (configuration, local and central connections, devices). The largest part moves data between the
 * local database and the central one: every export or import first checks that the central schema
 * version matches the program and that this register is listed and active there. Import then
 * replaces or updates the local tables group by group, committing after each group. Printing
 * helpers run each job in a PanelWorker and let the user retry after a failure. Other helpers
 * cover unprinted-receipt checks, schema upgrades, cancelling receipts, scale reading, report
 * maps, mail and restart. A few static fields carry state between calls: two stopwatches that
 * throttle background jobs, a service-password flag and the time of the last open-accounts
 * message.
 */
package kasa;

import design.Design;

import devices.Fiskal;
import devices.KitchenPrinter;
import devices.Readers;

import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import kasa.akcie.AkcieNCache;

import library.Nat;
import library.Stopwatch;
import library.TngConnection;
import library.TngLogFile;
import library.TngSmtp;
import library.TngUtilities;
import library.api.Api;
import library.dm.SchemaAccessorSql;
import library.dm.SchemaInfo;
import library.dm.Version;

import panels.PanelBarcodes;
import panels.PanelHmotnost;
import panels.PanelMailTo;
import panels.PanelMsgDelay;
import panels.PanelServisneHeslo;
import panels.PanelWorker;
import panels.TngDlg;
import panels.config.PanelConfigUpdate;
import panels.tables.PanelCennikSelect;
import panels.tables.PanelDokladyView;

import plugin.Camarero;
import plugin.Czech;
import plugin.Food;
import plugin.Nike;
import plugin.TalosVoucher;

import swing.TngMsgException;
import swing.TngProgressable;
import swing.TngSwing;
import swing.TngWaitCursor;

/**
 * Has only static members; the private constructor below keeps it from being instantiated.
 */
public final class KasaUtilities
{
  public static final String BARCODE_PREFIX = "#";
  public static final SimpleDateFormat fmtDateHm = new SimpleDateFormat("dd.MM.yyyy HH:mm");

  private KasaUtilities()
  {
  }

//--------------------------------------------------
// licencia
//--------------------------------------------------

  public static void licenceCheckWithExpireCome()
  {
    // Returns a warning text, or null when there is nothing to report. A non-null text is first
    // saved and committed as a message under the key LICENCIA, and only then shown to the user.
    String warning = KasaShare.licence.checkWithExpireCome();
    if(warning != null)
    {
      Message.saveAndCommit("LICENCIA",1,warning,null,true);
      TngSwing.msgWarning(warning);
    }
  }

//--------------------------------------------------
// data
//--------------------------------------------------

  public static boolean isInteger(BigDecimal value)
  {
    if(value == null)
      return false;
    // Rounds to scale 0 and compares with compareTo, which ignores scale. So 5.00 counts as an
    // integer, while 5.01 rounds to 5 and differs from it. Null gives false.
    return value.setScale(0,BigDecimal.ROUND_HALF_UP).compareTo(value) == 0;
  }

  /**
   * Zero with scale 2 (0.00). equals() treats it as different from BigDecimal.ZERO because the
   * scales differ; compareTo treats them as equal.
   */
  public static final BigDecimal SUMA_ZERO = BigDecimal.ZERO.setScale(2);

  public static BigDecimal sumaDecimals(BigDecimal suma)
  {
    if(suma == null)
      return null;
    // Rounds half-up to two decimals: 1.005 becomes 1.01 and 2.344 becomes 2.34. A null input
    // passes through as null.
    return suma.setScale(2,BigDecimal.ROUND_HALF_UP);
  }

  public static boolean isAbsSumaAbove(BigDecimal suma,BigDecimal point)
  {
    // A null or zero threshold always gives false, so a zero point turns the check off. Example:
    // suma -12.50 with point 10 becomes 12.50 after abs(), and 12.50 > 10 gives true.
    if(suma == null || point == null || point.signum() == 0)
      return false;
    suma = suma.abs();
    return suma.compareTo(point) > 0;
  }

  public static BigDecimal zeroToNull(BigDecimal value)
  {
    // Tests signum rather than equals, so both 0 and 0.00 become null.
    if(value != null && value.signum() == 0)
      return null;
    return value;
  }

  public static BigDecimal nullToZero(BigDecimal value)
  {
    // Returns BigDecimal.ZERO, which has scale 0, not SUMA_ZERO.
    if(value == null)
      return BigDecimal.ZERO;
    return value;
  }

  public static String resolveZakaznikCode(int type,String code)
  {
    // Codes from any reader type other than barcode are returned unchanged, even when they are
    // null or empty.
    if(type != Readers.TYPE_BARCODE)
      return code;
    if(code == null || code.length() == 0)
      return null;

    // The configured position counts from 1 and is turned into a 0-based index. Example: position
    // 3 and length 5 with code "1234567890" give pos 2; since 2+5=7 < 10, the result is
    // substring(2,7), which is "34567".
    int pos = KasaShare.config.zakaznikEanPozicia - 1;
    int len = KasaShare.config.zakaznikEanDlzka;
    // A position or length of zero or less turns the extraction off, and the whole code is used.
    if(pos < 0 || len <= 0)
      return code;
    if(pos >= code.length())
      return code;
    // When the window reaches the end of the code, the rest of the code is taken from pos.
    // Example: a 7-character code with pos 2 and len 5 gives 7 >= 7, so substring(2) returns the
    // last five characters. A 5-character code gives only three.
    if(pos + len >= code.length())
      return code.substring(pos);
    return code.substring(pos,pos + len);
  }

//--------------------------------------------------
// synchronizacia
//--------------------------------------------------

  private static void checkServerVersionAndActive(TngConnection server) throws Exception
  {
    String error = null;

    // The central database must report project "EKO"; otherwise readSchemaVersion throws before
    // any comparison is made.
    Version versionCentral = readSchemaVersion(server,"EKO");
    // Any difference blocks synchronization, whether the central schema is older or newer. The
    // register is first marked with the error text, then the exception is thrown.
    if(AppInfo.VERSION.compareTo(versionCentral) != 0)
    {
      error = Nat.x("Export a import údajov nie je možný,"
       + " pretože verzia programu je %1 a verzia centrálnej databázy je %2",
       AppInfo.VERSION,versionCentral);
      Kasa.setNeativna(error);
      throw new TngMsgException(error);
    }

    String kasaKod = KasaShare.config.kasaKod;
    // The query yields 'A' when the neaktivna column is non-null and 'N' otherwise. It yields null
    // when no row exists for this register code.
    Object activeState = server.queryObject("SELECT nvl2(neaktivna,'A','N') FROM " +
     server.schemaTable("pckasalist") + " WHERE xx='" + kasaKod + "'");
    if(activeState == null)
      error = Nat.x("Export a import údajov nie je možný,"
       + " pretože v centrálnej databáze v zozname pokladníc neexistuje pokladnica %1",
       kasaKod);
    if("A".equals(activeState))
      error = Nat.x("Export a import údajov nie je možný,"
       + " pretože v centrálnej databáze v zozname pokladníc je pokladnica %1 neaktívna",
       kasaKod);
    // Called on every pass that gets this far, with null when the register exists and is active.
    Kasa.setNeativna(error);

    // Both failure cases throw a TngMsgException, so callers stop before touching any data.
    if(error != null)
      throw new TngMsgException(error);
  }

  public static void synchronizeAutomaticAll(TngConnection server,TngProgressable progress) throws Exception
  {
    // Export runs first. An exception there skips the import.
    synchronizeExport(server,progress);
    // importBackDaysOn is passed as the actualize flag. automatic=true means a changed structure
    // switches to a full import instead of stopping.
    synchronizeImport(server,KasaShare.config.importBackDaysOn,true,progress);
  }

  public static void synchronizeExport(TngConnection server,TngProgressable progress) throws Exception
  {
    // Throws before anything is exported when the version or the active check fails.
    checkServerVersionAndActive(server);
    TngConnection local = KasaShare.connectionLocal;

    // Writes at most one open-accounts message per day, before the register log and the documents
    // are exported.
    messageUctyInfoAndCommit(local);
    Synchronizer.exportPckasalog(local,server,progress);
    Synchronizer.exportDoklady(local,server,progress);
    // Only this full export includes the Czech plugin step. exportAfterDokladSave exports just the
    // log and the documents.
    Czech.eetExportFikCentrala(local,server,progress);
  }

  public static void synchronizeImport(TngConnection server,boolean actualize,
   boolean automatic,TngProgressable progress) throws Exception
  {
    // The version and active check is repeated here, because import is also called on its own, not
    // only through synchronizeAutomaticAll.
    checkServerVersionAndActive(server);

    TngLogFile log = new TngLogFile();
    // Opens the import log in the "log" folder. Every exit path below closes it: the early return,
    // the success path and the catch block.
    log.open(new File("log"),"import");

    TngConnection dst = KasaShare.connectionLocal;

    Xparametre xprm = new Xparametre();
    // Loads the parameters for TOVARY from both databases. needRestructure() tells whether they
    // differ.
    xprm.load(dst,server,"TOVARY");

    // An incremental update cannot run over a changed structure. Interactively the user is warned
    // and the import is abandoned. In automatic mode it silently becomes a full import.
    if(actualize && xprm.needRestructure())
    {
      if(!automatic)
      {
        TngSwing.msgWarning(Nat.x("Na centrále sa zmenili parametre pre TOVARY,"
         + " import treba spustiť v režime prepísať údaje"));
        log.close();
        return;
      }
//todo zapisat nejaky zaznam do logu ze sme nevedeli spustit s automatickym
      actualize = false;
    }

    log.write(actualize ? Nat.x("Aktualizácia údajov") : Nat.x("Import všetkých údajov"));

    // The restructure runs before any table is imported, in both modes.
    if(xprm.needRestructure())
      xprm.restrukture(log);

    String cfgsada = "";
    String hotsada = "";
    // Stays null until the first step that changes the local database has started. So a failure
    // inside importPredajnaAndCommit, which commits by itself, neither writes a rollback message
    // nor rolls back. Each later group sets its own text before it starts. Because every group
    // commits, a rollback undoes only the group that failed.
    String rollbackInfo = null;
    try
    {
      // Element 0 is the configuration set and element 1 the hotkey set. A null element means that
      // part is not imported.
      String[] sady = Synchronizer.importPredajnaAndCommit(server,log);
      cfgsada = sady[0];
      hotsada = sady[1];

      if(cfgsada != null)
      {
        //todo co ak sa nepodari konfigurcia, treba updatnut aspon zoznam sad z predajna
        rollbackInfo = Nat.x("Import konfigurácie neprebehol úspešne");
        Synchronizer.importKonfiguracia(dst,server,cfgsada,progress,log);
        // The configuration is committed before it is reloaded, so a reload failure cannot undo
        // it.
        dst.commit();

        try
        {
          // A failure here is only logged, and the import goes on with the remaining tables.
          KasaShare.loadConfigSuperLight();
        }
        catch(Throwable e)
        {
          TngUtilities.exceptionLog(e);
          log.writeError(e);
        }
      }

      if(hotsada != null)
      {
        rollbackInfo = Nat.x("Import rýchlych klávesov neprebehol úspešne");
        // The hotkeys of the chosen set are copied in full. The following UPDATE then clears
        // cfgsada on every local hotkey row.
        String filterHotkeys = "cfgsada='" + hotsada + "'";
        Synchronizer.importTableFull(dst,server,"pckasahot",filterHotkeys,
         Nat.x("import rýchlych klávesov"),progress,log);
        dst.exec("UPDATE pckasahot set cfgsada=null");
        dst.commit();
      }

      rollbackInfo = Nat.x("Import pobočiek neprebehol úspešne");
      // Branch addresses are always imported, whatever the configuration says.
      Synchronizer.importTable(dst,server,"adresa",null,Nat.x("import pobočiek"),actualize,progress,log);
      dst.commit();

      if(KasaShare.config.importPokladnici)
      {
        rollbackInfo = Nat.x("Import pokladníkov neprebehol úspešne");
        Synchronizer.importTable(dst,server,"pckasapokl",null,Nat.x("import pokladníkov"),actualize,progress,log);
        dst.commit();
      }

      if(KasaShare.config.importPlatby)
      {
        rollbackInfo = Nat.x("Import druhov platieb neprebehol úspešne");
        Synchronizer.importTable(dst,server,"c_platby",null,Nat.x("import druhov platieb"),actualize,progress,log);
        dst.commit();
      }

      // 0 skips customers. 2 keeps only customers whose validity ends no more than 30 days in the
      // past: one that ended 10 days ago gives -10 >= -30 and is kept, one that ended 31 days ago
      // gives -31 and is dropped. Any other non-zero value imports all customers.
      if(KasaShare.config.importZakaznici != 0)
      {
        rollbackInfo = Nat.x("Import zákazníkov neprebehol úspešne");
        String filterEcrZak = null;
        if(KasaShare.config.importZakaznici == 2)
          filterEcrZak = "(X.datum_do IS NULL OR trunc(X.datum_do)-trunc(sysdate)>=-30)";
        Synchronizer.importTable(dst,server,"ecr_zak",filterEcrZak,
         Nat.x("import zákazníkov"),actualize,progress,log);
        dst.commit();
      }

      if(KasaShare.config.importFirmy)
      {
        rollbackInfo = Nat.x("Import firiem neprebehol úspešne");
        String filterFirmyCfg = TngUtilities.emptyToNull(KasaShare.config.filterFirmy);
        // The optional configured company filter is appended with AND, and later also placed
        // inside the EXISTS used for persons.
        String andFilterFirmy = filterFirmyCfg == null ? "" : " AND (" + filterFirmyCfg + ")";
        
        // The subqueries name the central firmy table: through schemaTableWithDatabaseLink when
        // updating, through the server schema when doing a full import.
        String serverTableFirmy = actualize ? KasaShare.schemaTableWithDatabaseLink("firmy") : server.schemaTable("firmy");
        // A head record (pobocka null) is imported when its do column is not 'D'. A branch record
        // is imported only when its company's head record passes that same test.
        String filterFirmy = "((X.pobocka IS NULL AND X.do<>'D') OR (X.pobocka IS NOT NULL AND EXISTS(select null from " +
         serverTableFirmy + " where firma=X.firma and pobocka is null and do<>'D')))" + andFilterFirmy;
        Synchronizer.importTable(dst,server,"firmy",filterFirmy,
         Nat.x("import firiem"),actualize,progress,log);
        // Company persons come only from companies whose head record is not marked 'D' and which
        // match the configured filter.
        String filterOsoby = "EXISTS(select null FROM " + serverTableFirmy + " where firma=X.firma and pobocka is null and do<>'D'" + andFilterFirmy + ")";
        Synchronizer.importTable(dst,server,"firosoby",filterOsoby,
         Nat.x("import firemných osôb"),actualize,progress,log);
        dst.commit();
      }

      rollbackInfo = Nat.x("Import cenníka neprebehol úspešne");

      String filterTovary = TngUtilities.emptyToNull(KasaShare.config.filterTovary);
      // By default every price group is taken except those whose code starts with '*'.
      String filterTovceny = "X.censkup not like '*%'";
      String filterTovbarcode = null;
      // Unless all prices are imported, only the configured price group is kept, plus censkupMin
      // when that is set.
      if(!KasaShare.config.importCenyAll)
      {
        String censkupMin = TngUtilities.emptyToNull(KasaShare.config.censkupMin);
        if(censkupMin == null)
          filterTovceny = "X.censkup='" + KasaShare.config.censkup + "'";
        else
          filterTovceny = "X.censkup in('" + KasaShare.config.censkup + "','" + censkupMin + "')";
      }
      // Prices whose validity ended before today are never imported.
      filterTovceny = filterTovceny + " AND X.datum_do>=TRUNC(SYSDATE)";
      // The goods filter is applied to tovary directly, and through an EXISTS on the product code
      // to prices and barcodes. Without a goods filter, barcodes are imported unfiltered.
      if(filterTovary != null)
      {
        String serverTableTovary = actualize ? KasaShare.schemaTableWithDatabaseLink("tovary") : server.schemaTable("tovary");
        filterTovceny = filterTovceny + " AND exists(select null from " + serverTableTovary +
         " where xx=X.kod and (" + filterTovary + "))";
        filterTovbarcode = "EXISTS(select null from " + serverTableTovary +
         " where xx=X.kod and (" + filterTovary + "))";
      }

      Synchronizer.importTable(dst,server,"tovary",filterTovary,Nat.x("import tovarov"),actualize,progress,log);
      Synchronizer.importTable(dst,server,"tovceny",filterTovceny,Nat.x("import cien"),actualize,progress,log);
      Synchronizer.importTable(dst,server,"tovbarcode",filterTovbarcode,Nat.x("import čiarových kódov"),actualize,progress,log);
      Synchronizer.importTable(dst,server,"c_merjed",null,Nat.x("import merných jednotiek"),actualize,progress,log);
      Synchronizer.importTable(dst,server,"c_skdruh",null,Nat.x("import tovarových skupín"),actualize,progress,log);
      Synchronizer.importTable(dst,server,"c_skzarzlav",null,Nat.x("import predzáručných zliav"),actualize,progress,log);
      Synchronizer.importTable(dst,server,"skzlav",null,Nat.x("import odberateľských zliav"),actualize,progress,log);
      // The N+1 promotion cache is unloaded before its two tables are imported.
      AkcieNCache.unload();
      Synchronizer.importTable(dst,server,"tovakcieh",null,Nat.x("import akcií N+1"),actualize,progress,log);
      Synchronizer.importTable(dst,server,"tovakcier",null,Nat.x("import detailov akcií N+1"),actualize,progress,log);
      // One commit covers the whole price-list group, from tovary through the promotion details. A
      // failure in any of these tables rolls back all of them.
      dst.commit();

      rollbackInfo = Nat.x("Import skladov neprebehol úspešne");
      Synchronizer.importTable(dst,server,"c_sklady",null,Nat.x("import skladov"),actualize,progress,log);
      dst.commit();

      rollbackInfo = Nat.x("Import popisov neprebehol úspešne");
      Synchronizer.importTable(dst,server,"c_popisy","kod='ECR'",Nat.x("import popisov"),actualize,progress,log);
      dst.commit();

      rollbackInfo = Nat.x("Import bankových účtov neprebehol úspešne");
      // Only bank account categories B and D are imported.
      Synchronizer.importTable(dst,server,"c_fin","kategoria IN('B','D')",Nat.x("import bankových účtov"),actualize,progress,log);
      dst.commit();

      rollbackInfo = Nat.x("Import štátov neprebehol úspešne");
      Synchronizer.importTable(dst,server,"c_staty",null,Nat.x("import štátov"),actualize,progress,log);
      dst.commit();

      rollbackInfo = Nat.x("Import jedální neprebehol úspešne");
      Synchronizer.importTable(dst,server,"fo_miesto",null,Nat.x("import jedální"),actualize,progress,log);
      dst.commit();

      // Stock is always copied in full for the configured warehouse only, whether or not this is
      // an update.
      if(KasaShare.config.importStavZasob)
      {
        rollbackInfo = Nat.x("Import stavu zásob neprebehol úspešne");
        String filter = "sklad='" + KasaShare.config.sklad + "'";
        Synchronizer.importTableFull(dst,server,"skdisp",filter,
         Nat.x("import stavu zásob"),progress,log);
        dst.commit();
      }

      log.write("\n" + Nat.x("Import prebehol úspešne"));
      log.close();
    }
    catch(Throwable e)
    {
      log.writeError(e);
      if(rollbackInfo != null)
      {
        log.write(rollbackInfo);
        dst.rollback();
      }
      log.close();
      throw e;
    }
  }

  private static boolean checkServerVersionAndActiveSilent(TngConnection server)
  {
    // Same checks as checkServerVersionAndActive, but every failure becomes false. The register's
    // inactive state is still set by the inner call.
    try
    {
      checkServerVersionAndActive(server);
      return true;
    }
    catch(Throwable e)
    {
      return false;
    }
  }

  public static void exportAfterDokladSave()
  {
    // Runs only against a real central database and only when export after saving is enabled.
    if(!KasaShare.isRealCentrala())
      return;
    if(!KasaShare.config.exportDoklady)
      return;

    // Returns quietly when no central connection can be locked. The lock is released in finally,
    // after worker.execute() returns.
    final TngConnection server = KasaShare.lockConnectionCentral(false);
    if(server == null)
      return;

    try
    {
      // Version mismatch and inactive register skip the export without a message.
      if(!checkServerVersionAndActiveSilent(server))
        return;

      // Exports the open-accounts message, the register log and the documents. The Czech plugin
      // step is not included here.
      PanelWorker worker = new PanelWorker(Nat.x("export údajov"))
      {
        public void compute() throws Exception
        {
          TngConnection local = KasaShare.connectionLocal;
          messageUctyInfoAndCommit(local);
          Synchronizer.exportPckasalog(local,server,this);
          Synchronizer.exportDoklady(local,server,this);
        }
      };
      worker.execute();
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    finally
    {
      KasaShare.unlockConnectionCentral(server);
    }
  }

//--------------------------------------------------
// doklady
//--------------------------------------------------

  public static int checkDoklady(StringBuilder info)
  {
    Object[] values;
    // The wait cursor is on during recovery and the query only. finally switches it off before any
    // dialog appears.
    TngWaitCursor.setOn();
    try
    {
      TngConnection connection = KasaShare.connectionLocal;
      // Returns 0 when every waiting document of the last week was recovered, or there were none.
      if(autoRecovery(connection))
        return 0;
      // Looks at documents from the last seven days that still wait for fiscal printing. Results:
      // 0 means nothing is waiting, 1 means an error or the user declined, 2 means the list was
      // shown.
      String select = "SELECT count(*),sum(suma),min(datum),max(datum) FROM pckasadokh" +
       " WHERE datum>=(trunc(sysdate)-7) and " + Voucher.filterWaitFiscal();
      values = connection.queryObjects(select);
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
      return 1;
    }
    finally
    {
      TngWaitCursor.setOff();
    }

    BigDecimal count = (BigDecimal)values[0];
    // count(*) always returns one row. With zero documents the method stops here, before the null
    // sum and null dates are used.
    if(count.signum() <= 0)
      return 0;
    BigDecimal sum = TngUtilities.fixDecimals((BigDecimal)values[1],2);
    Date minDatum = (Date)values[2];
    Date maxDatum = (Date)values[3];
    // The age of the oldest waiting document in days. 0 switches to the "today" wording.
    int days = TngUtilities.dateDifferenceDays(new Date(),minDatum);
    String dayInfo = Nat.x("najstarší doklad je dnešný");
    if(days != 0)
      dayInfo = Nat.x("najstarší zo dňa %1, starý %2 dní",TngUtilities.dateToStr(minDatum),Integer.valueOf(days));

    String text = Nat.x("Počet nevytlačených dokladov za posledný týždeň %1, celková suma %2",
     count,TngUtilities.numberToString(sum)) + ", " + dayInfo;
    if(info != null)
      info.append(text);

    if(!TngSwing.msgAsk(text + ".\n" + Nat.x("Želáte si zobraziť tieto doklady?")))
      return 1;

    PanelDokladyView dokladyPanel = new PanelDokladyView(false,false);
    dokladyPanel.setFilterUzavierka(minDatum,maxDatum,Voucher.TEXT_WAIT_FISCAL);
    TngDlg.runModal(dokladyPanel,96);
    return 2;
  }

  private static boolean autoRecovery(TngConnection connection) throws Exception
  {
    Statement st = null;
    int unprinted;
    try
    {
      // Walks the waiting documents newest first and tries Voucher.autoRecovery on each one. Each
      // failure is counted.
      st = connection.execStatement(st,"SELECT xx FROM pckasadokh WHERE datum>=(trunc(sysdate)-7)" +
       " and " + Voucher.filterWaitFiscal() + " ORDER BY datum desc,cdok desc");
      ResultSet rs = st.getResultSet();

      unprinted = 0;
      while(rs.next())
      {
        if(!Voucher.autoRecovery(connection,rs.getString(1)))
          unprinted++;
      }
    }
    catch(Throwable e)
    {
      // On failure the statement is closed before rethrowing. On success it is closed after the
      // result is computed.
      connection.close(st);
      throw e;
    }

    // True only when no document stayed unrecovered.
    boolean result = (unprinted == 0);
    connection.close(st);
    return result;
  }

//--------------------------------------------------

  public static Stopwatch stopwatchFileLoader = new Stopwatch();

  public static void automaticFileLoader()
  {
    // Skips while any worker runs, without an API, when all three download options are off, when
    // offline, or while a loader or update is already running.
    if(PanelWorker.isAnyActive())
      return;

    Api api = KasaShare.getApi();
    if(api == null)
      return;
    boolean items = KasaShare.config.downloadItems;
    boolean update = KasaShare.config.downloadUpdate;
    boolean custom = KasaShare.config.downloadCustom;
    if(!items && !update && !custom)
      return;

    if(!api.isConnected())
      return;

    if(FileLoader.isRunning())
      return;
    if(Update.isRunning())
      return;

    // Fewer than 2*60 minutes on the stopwatch skips the call. The stopwatch restarts only when a
    // load is really started, so skipped calls do not push the next attempt back.
    if(stopwatchFileLoader.getMinutes() < 2 * 60)
      return;
    stopwatchFileLoader.start();

    FileLoader.start(api,items,update,custom);
  }

//--------------------------------------------------

  public static Stopwatch stopwatchVerifiedCentral = new Stopwatch();

  public static void automaticUpdateAndRestart()
  {
    // Skipped while a worker runs, while the update panel is executing, or without a real central
    // database.
    if(PanelWorker.isAnyActive())
      return;
    if(PanelConfigUpdate.isExecuting())
      return;
    if(!KasaShare.isRealCentrala())
      return;
    // When a pending update is finished and restarted, nothing else is done in this call.
    if(Update.automaticFinishAndRestart())
      return;
    if(FileLoader.isRunning())
      return;

    // Checked at most every 30 minutes. The stopwatch is restarted before the version is read, so
    // a failed read also waits a full interval.
    if(stopwatchVerifiedCentral.getMinutes() < 30)
      return;
    stopwatchVerifiedCentral.start();

    StringBuilder source = new StringBuilder();
    Version versionCentral = readServerVersionAndSource(source,false);
    if(versionCentral == null)
      return;

    int cmp = AppInfo.VERSION.compareTo(versionCentral);
    // Only a central version newer than the program starts an update. Equal or older does nothing.
    if(cmp >= 0)
      return;

    Update.automaticStart(source.toString(),versionCentral);
  }

  public static Version readServerVersionAndSource(StringBuilder source,boolean msg)
  {
    // Cleared first, so on a null result the buffer is empty.
    source.setLength(0);
    TngConnection server = KasaShare.lockConnectionCentral(msg);
    if(server == null)
      return null;

    try
    {
      Version version = KasaUtilities.readSchemaVersion(server,"EKO");
      // Reads the update source from central configuration. An empty value falls back to Update's
      // default source.
      String sourceValue = (String)server.queryObject("SELECT hodnota FROM " +
       server.schemaTable("TN_CFG") + " WHERE kluc='" + "PcKasaManager/Pokladne/ZdrojAktualizacie" + "'");
      source.append(TngUtilities.isEmpty(sourceValue) ? Update.TANGRAM_WEB : sourceValue);
      return version;
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
      return null;
    }
    finally
    {
      KasaShare.unlockConnectionCentral(server);
    }
  }

//--------------------------------------------------
// verzia
//--------------------------------------------------

  public static Version readSchemaVersion(TngConnection connection,String project) throws Exception
  {
    // Throws when the schema belongs to a different project. The message names host, schema and
    // both projects.
    SchemaInfo schemaInfo = SchemaAccessorSql.readSchemaInfo(connection);
    if(!project.equals(schemaInfo.project))
      throw new Exception(Nat.x("Databáza %1/%2 je určená pre projekt %3 a nie pre projekt %4",
       connection.getHost(),connection.getSchema(),schemaInfo.project,project));
    return schemaInfo.version;
  }

  public static boolean upgradeSchemaOrActualizeAndRestart(Version schemaVersion,Version appVersion)
  {
    // Program older than the schema: the user must update the program, the update panel opens
    // without asking for the service password, and the result is false. Program newer: the schema
    // is upgraded and the configuration archived, with false if the upgrade fails. Equal versions:
    // true.
    int cmp = appVersion.compareTo(schemaVersion);
    if(cmp < 0)
    {
      TngSwing.msgInfo(Nat.x("Verzia databázy je %1, program má verziu %2.\nJe potrebné vykonať"
       +" aktualizáciu programu.",schemaVersion,appVersion));
      PanelConfigUpdate configPanel = new PanelConfigUpdate();
      configPanel.notNeedServisePassword();
      TngDlg.runModal(configPanel,3);
      return false;
    }
    if(cmp > 0)
    {
      PanelMsgDelay.runModalInfo(
       Nat.x("Verzia databázy je %1, program má verziu %2.\nJe potrebné vykonať konverziu databázy.",
       schemaVersion,appVersion),60);
      if(!UpgradeSchema.upgrade(schemaVersion,appVersion))
        return false;
      ConfigArchiver.archive();
      return true;
    }
    return true;
  }

  public static String checkSchemaVersion(TngConnection connection,String project,Version needVersion)
  {
    try
    {
      // Returns null when the versions match and a message otherwise. Read errors become message
      // text and are never thrown.
      Version schemaVersion = readSchemaVersion(connection,project);
      if(needVersion.compareTo(schemaVersion) == 0)
        return null;
      return Nat.x("Verzia databázy je %1, požaduje sa verzia %2",schemaVersion,needVersion);
    }
    catch(Throwable e)
    {
      return Nat.x("Chyba pri zisťovaní verzie databázy:") + "\n" + TngUtilities.exceptionText(e);
    }
  }

//--------------------------------------------------
// klavesy
//--------------------------------------------------

  public static String createHitkeyText(int keyCode,int keyModifiers)
  {
    // Key code 0 means no key is assigned and gives null.
    if(keyCode == 0)
      return null;

    String text = KeyEvent.getKeyText(keyCode);
    // Modifier text goes in front of the key text with a plus sign, for example "Ctrl+F5". The
    // words come from KeyEvent and follow the Java locale.
    if(keyModifiers != 0)
      text = KeyEvent.getKeyModifiersText(keyModifiers) + "+" + text;
    return text;
  }

//--------------------------------------------------
// vypocty
//--------------------------------------------------

  public static BigDecimal calcCenaBd5(BigDecimal cena,int dph)
  {
    return calcCenaBd5(cena,new BigDecimal(dph));
  }

  public static BigDecimal calcCenaBd5(BigDecimal cena,BigDecimal dph)
  {
    if(cena == null || dph == null)
      return null;
    // A zero price or a zero rate returns the input as it is, with its own scale.
    if(cena.signum() == 0 || dph.signum() == 0)
      return cena;
    // The divisor is the rate plus Voucher.BIG_100, moved two places left. With BIG_100 as 100 and
    // rate 20 it is 1.20, so price 12.00 gives 10.00000 before trimDecimals(ret,2,5) is applied.
    BigDecimal ret = dph.add(Voucher.BIG_100);
    ret = ret.movePointLeft(2);
    ret = cena.divide(ret,5,BigDecimal.ROUND_HALF_UP);
    ret = TngUtilities.trimDecimals(ret,2,5);
    return ret;
  }

//--------------------------------------------------
// config
//--------------------------------------------------

  public static void checkConfig()
  {
    // Only warns; nothing in the configuration is changed. When the local and central connections
    // are the same and the register is not in standalone mode, automatic synchronization and
    // export after save have no effect.
    if(KasaShare.isCentralAndLocalConnectionEquals() && (KasaShare.config.kasaMode != KasaConfig.KASA_MODE_BEZ_CENTRALY))
    {
      if(KasaShare.config.syncTime >= 0)
        TngSwing.msgWarning(Nat.x("Pokladnica má lokálnu a centrálnu databázu rovnakú,"
         + " automatická synchronizácia bude ignorovaná"));
      if(KasaShare.config.exportDoklady)
        TngSwing.msgWarning(Nat.x("Pokladnica má lokálnu a centrálnu databázu rovnakú,"
         + " export dokladu po uložení bude ignorovaný"));
    }
    // A stockState of 3 needs a permanent central connection. With one, it also needs export after
    // save.
    if(KasaShare.config.stavZasob == 3)
    {
      if(KasaShare.config.kasaMode != KasaConfig.KASA_MODE_TRVALE)
        TngSwing.msgWarning(Nat.x("Pokladnica nemá nastavené trvalé pripojenie k centrálnej databáze,"
         + " zistenie stavu zásob z centrálnej databáze nebude funkčné"));
      else if(!KasaShare.config.exportDoklady)
        TngSwing.msgWarning(Nat.x("V konfigurácii nie je povolený export dokladu po uložení,"
         + " stavu zásob z centrálnej databáze nebude aktuálny"));
    }
    // A stockState of 2 needs some central connection and the stock import option.
    if(KasaShare.config.stavZasob == 2)
    {
      if(KasaShare.config.kasaMode == KasaConfig.KASA_MODE_BEZ_CENTRALY)
        TngSwing.msgWarning(Nat.x("Pokladnica nemá nastavené pripojenie k centrálnej databáze,"
         + " ale stav zásob je nastavený ako importovaný"));
      else if(!KasaShare.config.importStavZasob)
        TngSwing.msgWarning(Nat.x("V konfigurácii nie je povolený import stavu zásob,"
         + " ale stav zásob je nastavený ako importovaný"));
    }

    // With a touch panel, a screen height of 600 or less is too small for some windows.
    if(Design.height <= 600 && KasaShare.config.touchPanel)
    {
      TngSwing.msgWarning(Nat.x("V konfigurácii je povolený dotykový displej"
       + " a rozlíšenie monitora je príliš malé, niektoré okná nebudu zobrazené celé"));
    }

    // Each plugin then checks its own settings.
    Czech.checkConfig();
    Food.checkConfig();
    Camarero.checkConfig();
    Nike.checkConfig();
  }

//--------------------------------------------------
// tlac
//--------------------------------------------------

  public static boolean printDodaciList(final Voucher voucher,final int copies)
  {
    // Without print configuration the user is told, and the result is false.
    if(!PrintDodaciList.canPrint())
    {
      TngSwing.msgInfo(Nat.x("Tlač dodacieho listu nie je nakonfigurovaná"));
      return false;
    }

    // Each try builds a new worker. An exception shows the error and asks whether to retry. True
    // on the first success, false once the user declines.
    while(true)
    {
      try
      {
        printDodaciListTry(voucher,copies);
        return true;
      }
      catch(Throwable e)
      {
        TngSwing.exceptionShow(e);
        if(!TngSwing.msgAsk(Nat.x("Dodací list nebol vytlačený. Opakovať?")))
          break;
      }
    }
    return false;
  }

  private static void printDodaciListTry(final Voucher voucher,final int copies) throws Exception
  {
    PanelWorker worker = new PanelWorker(Nat.x("tlač dodacieho listu"))
    {
      public void compute() throws Exception
      {
        PrintDodaciList.print(voucher,copies);
      }
    };
    worker.execute();
  }

//--------------------------------------------------

  public static boolean printFaktura(final Voucher voucher,final int copies)
  {
    // Same retry loop as the delivery note, for invoices.
    if(!PrintFaktura.canPrint())
    {
      TngSwing.msgInfo(Nat.x("Tlač faktúry nie je nakonfigurovaná"));
      return false;
    }

    while(true)
    {
      try
      {
        printFakturaTry(voucher,copies);
        return true;
      }
      catch(Throwable e)
      {
        TngSwing.exceptionShow(e);
        if(!TngSwing.msgAsk(Nat.x("Faktúra nebola vytlačená. Opakovať?")))
          break;
      }
    }
    return false;
  }

  private static void printFakturaTry(final Voucher voucher,final int copies) throws Exception
  {
    PanelWorker worker = new PanelWorker(Nat.x("tlač faktúry"))
    {
      public void compute() throws Exception
      {
        PrintFaktura.print(voucher,copies);
      }
    };
    worker.execute();
  }

//--------------------------------------------------

  public static boolean printRegistraca(final Zakaznik zakaznik)
  {
    // Same retry loop, but with no check that printing is configured.
    while(true)
    {
      try
      {
        printRegistraciaTry(zakaznik);
        return true;
      }
      catch(Throwable e)
      {
        TngSwing.exceptionShow(e);
        if(!TngSwing.msgAsk(Nat.x("Registrácia zákazníka nebola vytlačená. Opakovať?")))
          break;
      }
    }
    return false;
  }

  private static void printRegistraciaTry(final Zakaznik zakaznik) throws Exception
  {
    PanelWorker worker = new PanelWorker(Nat.x("tlač registrácie zákazníka"))
    {
      public void compute() throws Exception
      {
        PrintRegistracia.print(zakaznik);
      }
    };
    worker.execute();
  }

//--------------------------------------------------

  public static void printUcet(final int ucet,final String foodZakaznik,final int copies)
  {
    // Returns silently when bill printing is not configured. The user never gets a result value.
    if(!PrintUcet.canPrint())
      return;

    while(true)
    {
      try
      {
        printUcetTry(ucet,foodZakaznik,copies);
        return;
      }
      catch(Throwable e)
      {
        TngSwing.exceptionShow(e);
        if(!TngSwing.msgAsk(Nat.x("Účet nebol vytlačený. Opakovať?")))
          break;
      }
    }
  }

  private static void printUcetTry(final int ucet,final String foodZakaznik,final int copies) throws Exception
  {
    PanelWorker worker = new PanelWorker(Nat.x("tlač účtu"))
    {
      public void compute() throws Exception
      {
        PrintUcet.print(ucet,foodZakaznik,copies);
      }
    };
    worker.execute();
  }

//--------------------------------------------------

  public static void printKitchen(final Voucher voucher,final int ucet)
  {
    final KitchenPrinter printer = KasaShare.kitchenPrinter;
    // Returns silently when no kitchen printer exists or it is not open.
    if(printer == null || !printer.isOpened())
      return;

    final List<VoucherItem> printItems = getItemsForPrintKitchen(voucher,printer.getFilter());
    // Nothing is printed when no item is left after filtering.
    if(printItems.size() == 0)
      return;

    // The copy counter sits in a one-element array shared by every retry and is lowered only after
    // a copy is printed. Example: with 3 copies and a failure during the second, the counter is 2,
    // so a retry prints the two that are missing.
    final int[] vytlacky = new int[] { printer.getPrintouts() };
    while(true)
    {
      try
      {
        printKitchenTry(printer,printItems,ucet,vytlacky);
        return;
      }
      catch(Throwable e)
      {
        TngSwing.exceptionShow(e);
        if(!TngSwing.msgAsk(Nat.x("Tlač položiek na kuchynskú tlačiareň nebola úspešná. Opakovať?")))
          break;
      }
    }
  }

  private static void printKitchenTry(final KitchenPrinter printer,final List<VoucherItem> printItems,
   final int ucet,final int[] vytlacky) throws Exception
  {
    PanelWorker worker = new PanelWorker(Nat.x("tlač na kuchynskú tlačiareň"))
    {
      public void compute() throws Exception
      {
        while(vytlacky[0] > 0)
        {
          printKitchenVoucher(printer,printItems,ucet,this);
          vytlacky[0]--;
        }
      }
    };
    worker.execute();
  }

  private static void printKitchenVoucher(KitchenPrinter printer,List<VoucherItem> printItems,int ucet,TngProgressable progress) throws Exception
  {
    try
    {
      progress.start(Nat.x("tlač na kuchynskú tlačiareň"));

      int width = printer.getWidth();
      // Account 0 is printed as "---".
      String hUcet = Nat.x("Účet:") + " " + (ucet == 0 ? "---" : Integer.toString(ucet));
      printer.printLine(TngUtilities.strRepeat('=',width));
      printer.printLine(hUcet,TngUtilities.dateTimeToStr(new Date()));
      printer.printLine(Nat.x("Pokladník:") + " " + KasaShare.getPokladnik().login);
      printer.printLine(TngUtilities.strRepeat('-',width));

      progress.setMax(printItems.size());
      for(int i=0,progressPos=0;i < printItems.size();i++)
      {
        progress.setProgress(progressPos++);

        VoucherItem vi = printItems.get(i);
        BigDecimal mn = vi.mnozstvo;
        // Deleted items are printed with a negative quantity.
        if(vi.zmazany)
          mn = mn.negate();
        printer.printLine(vi.tovar.kod + " - " + vi.tovar.nazov,TngUtilities.numberToString(mn));
      }

      printer.printLine(TngUtilities.strRepeat('=',width));
      printer.feed();
    }
    finally
    {
      // The printer job and the progress display are ended even when printing fails.
      printer.end();
      progress.end();
    }
  }

//--------------------------------------------------

  public static boolean printNonFiscalDoklad(final String doklad,final int vytlacky)
  {
    // Zero or negative copies count as success without printing.
    if(vytlacky < 1)
      return true;

    final Fiskal fiskal = KasaShare.fiskal;
    // A fiscal module without text printing gets a warning, but the call still reports success.
    if(!fiskal.hasCommand(Fiskal.CMD_PRINT_TEXT))
    {
      TngSwing.msgWarning(Nat.x("Tlač nie je podporovaná fiškálnym modulom"));
      return true;
    }

    String licenceInfo = KasaShare.licence.check();
    // Only a warning; printing goes on anyway.
    if(licenceInfo != null)
      TngSwing.msgWarning(licenceInfo + " " + Nat.x("Vytlačený doklad bude obsahovať zmenené názvy položiek"));

    while(true)
    {
      try
      {
        // Every attempt is wrapped in join/unjoin under the same name. The catch block unjoins
        // too, so a failed attempt does not leave it joined.
        fiskal.join("FOOD Nonfiscal Document");
        printNonfiscalDokladTry(fiskal,doklad,vytlacky);
        fiskal.unjoin("FOOD Nonfiscal Document");
        return true;
      }
      catch(Throwable e)
      {
        fiskal.unjoin("FOOD Nonfiscal Document");
        TngSwing.exceptionShow(e);
        if(!TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Opakovať?")))
          break;
      }
    }
    return false;
  }

  private static void printNonfiscalDokladTry(final Fiskal fiskal,final String doklad,final int vytlacky) throws Exception
  {
    PanelWorker worker = new PanelWorker(Nat.x("tlač dokladu"))
    {
      public void compute() throws Exception
      {
        // All copies are printed inside one worker, so a retry prints every copy again.
        for(int i = 0;i < vytlacky;i++)
          fiskal.printText(KasaShare.config.kasaKod,FiskalUtilities.getFiskalCashier(),doklad,7);
      }
    };
    worker.execute();
  }

//--------------------------------------------------

  private static ArrayList<VoucherItem> getItemsForPrintKitchen(Voucher voucher,String filter)
  {
    ArrayList<VoucherItem> nonprinted = new ArrayList<VoucherItem>(voucher.count());
    for(int i=0;i < voucher.count();i++)
    {
      VoucherItem vi = voucher.get(i);
      // Keeps allowed items not yet tied to an account or a basket, that is, both ucetXx and
      // kosikXx are null.
      if(vi.isAllowed())
        if(vi.ucetXx == null && vi.kosikXx == null)
          nonprinted.add(vi);
    }

    ArrayList<VoucherItem> selected;
    selected = new ArrayList<VoucherItem>(nonprinted.size());
    try
    {
      // True means the filter is empty or "1=1", and every candidate is printed. On an error the
      // candidates are printed unfiltered.
      if(tovarySelector(KasaShare.connectionLocal,filter,nonprinted,selected))
        selected = nonprinted;
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
      selected = nonprinted;
    }

    return selected;
  }

//--------------------------------------------------
// zmazane doklady
//--------------------------------------------------

  public static boolean saveZrusenyDoklad(Voucher voucher)
  {
    try
    {
      // Saves the voucher as a cancelled document of type 'A'. A new header is assigned first;
      // then it is marked deleted with no tax document and a zero sum.
      voucher.typdokladu = 'A';
      voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
      voucher.zmazany = true;
      voucher.dandoklad = Voucher.DANDOKLAD_NONE;
      voucher.suma = BigDecimal.ZERO;
      voucher.saveAndCommit(KasaShare.connectionLocal);
      return true;
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  public static boolean zrusDoklad(Voucher voucher)
  {
    if(!zrusDokladCheck(voucher))
      return false;
    // The force path skips every check and confirmation, so other callers must do their own.
    return zrusDokladForce(voucher);
  }

  public static boolean zrusDokladForce(Voucher voucher)
  {
    boolean rollback = false;
    TngConnection connection = KasaShare.connectionLocal;
    try
    {
      // Marks the header as deleted with state 'E', clears the amounts, and records the cashier's
      // login and the database time.
      connection.exec("UPDATE PCKASADOKH SET zmazany='A',flgstav='E',suma=0,zaokr=null,hotovost=null,dandoklad=null,xuo='"
       + KasaShare.getPokladnik().login + "',xud=SYSDATE" + " WHERE xx='" + voucher.xx + "'");
      // Set only after the first statement succeeds. A failure in that first UPDATE skips the
      // rollback; later failures roll back everything done before the commit.
      rollback = true;
      connection.exec("DELETE PCKASADOKP WHERE xh='" + voucher.xx + "'");
      // Vouchers that are not single also have their PCKASADOKR rows marked deleted and their
      // PCKASADOKD rows removed.
      if(!voucher.isSingle())
      {
        connection.exec("UPDATE PCKASADOKR SET zmazany='A' WHERE xh='" + voucher.xx + "'");
        connection.exec("DELETE PCKASADOKD WHERE xh='" + voucher.xx + "'");
      }

      // Runs before the commit, together with the deletions above.
      TalosVoucher.zrusPlatbyAndZlavu(voucher);

      connection.commit();
      return true;
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
      if(rollback)
        connection.rollback();
      return false;
    }
  }

  private static boolean zrusDokladCheck(Voucher voucher)
  {
    // The checks run in order and each gives its own warning. Only documents in state 'F' can
    // continue; 'X' and every other state are refused.
    if(voucher.zmazany)
    {
      TngSwing.msgWarning(Nat.x("Zrušený doklad nie je možné zrušiť"));
      return false;
    }
    if(voucher.flgstav == 'X')
    {
      TngSwing.msgWarning(Nat.x("Vyexportovaný doklad nie je možné zrušiť"));
      return false;
    }
    if(voucher.flgstav != 'F')
    {
      TngSwing.msgWarning(Nat.x("Vytlačený doklad nie je možné zrušiť"));
      return false;
    }
    if(voucher.typdokladu == 'K')
    {
      TngSwing.msgWarning(Nat.x("Doklad dobitia mobilov nie je možné zrušiť"));
      return false;
    }
    if(voucher.typdokladu == 'E')
    {
      TngSwing.msgWarning(Nat.x("UniKasa doklad nie je možné zrušiť"));
      return false;
    }
    // A card transaction blocks cancelling only when the sum is non-zero.
    if(voucher.kartatrans != null && voucher.suma.signum() != 0)
    {
      TngSwing.msgWarning(Nat.x("Doklad s vykonannou FOOD transakciou nie je možné zrušiť"));
      return false;
    }
    // Manager rights are checked before confirmation is asked.
    if(!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER))
      return false;
    if(!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť doklad?")))
      return false;
    return true;
  }

//--------------------------------------------------
// vahy
//--------------------------------------------------

  public static BigDecimal readWeightStable()
  {
    try
    {
      // Polls the scale until it reports a stable weight, 10 ms apart. Overweight, underweight and
      // unstable each show a warning and poll again. A state that matches none of the four is
      // polled again silently.
      while(true)
      {
        Scale scale = KasaShare.scaleCasEd.readWeight();
        if(scale.isOverweight())
        {
          TngSwing.msgWarning(Nat.x("Váha je preťažená"));
        }
        else
        if(scale.isUnderweight())
        {
          TngSwing.msgWarning(Nat.x("Na váhe nie je minimálne požadovaná hmotnosť"));
        }
        else
        if(scale.isUnstable())
        {
          TngSwing.msgWarning(Nat.x("Váha nie je stabilizovaná"));
        }
        else
        if(scale.isStable())
        {
          return scale.getWeight();
        }

        Thread.sleep(10L);
      }
    }
    catch(Throwable e)
    {
      // Any exception ends the wait with an error dialog and null.
      TngSwing.msgError(Nat.x("Chyba pri vážení tovaru") + "\n" + e.getMessage());
      return null;
    }
  }

  public static BigDecimal readWeightImmediate()
  {
    // Without an opened scale, null comes back at once.
    if(!KasaShare.scaleCasEd.isOpened())
      return null;
    BigDecimal weight = readWeightStable();
    if(weight == null)
      return null;
    // A stable non-zero weight is returned directly. A stable zero opens the weighing dialog
    // instead.
    if(weight.signum() != 0)
      return weight;
    return readWeightVisible();
  }

  public static BigDecimal readWeightVisible()
  {
    PanelHmotnost vaha = new PanelHmotnost();
    vaha.startReading();
    // A cancelled dialog gives null.
    if(!TngDlg.runModal(vaha,3))
      return null;
    return vaha.getHmotnost();
  }

//--------------------------------------------------
// cennik
//--------------------------------------------------

  public static BarcodeItem findBarcode(String barcode,Voucher voucher) throws Exception
  {
    ArrayList<BarcodeItem> barcodes = new ArrayList<BarcodeItem>();
    try
    {
      // A lookup error shows the message with the scanned code and returns null, not an exception.
      Barcode.findTovary(KasaShare.connectionLocal,barcode,barcodes);
    }
    catch(Throwable e)
    {
      String text = TngUtilities.exceptionText(e);
      TngSwing.msgError(text + ".\n" + Nat.x("Naskenovaný kód: %1",Barcode.getBarcodeShow(barcode)));
      return null;
    }
    if(barcodes.size() == 0)
    {
      TngSwing.msgWarning(Nat.x("Nenájdený tovar pre čiarový kód %1",Barcode.getGtinSafe(barcode)));
      return null;
    }
    // With one or more matches, PanelBarcodes makes the final choice for this voucher.
    return PanelBarcodes.selectFromBarcodes(barcodes,voucher);
  }

  public static String cennik(String kodOrEanFilter,Voucher voucher)
  {
    // Without a filter the panel filters when it is shown. With one, the given code or EAN is
    // preset.
    boolean filterOnShow = (kodOrEanFilter == null);
    PanelCennikSelect panel = new PanelCennikSelect(true,filterOnShow);
    panel.setData(voucher.censkup,voucher.datum,voucher.getFirma(),
     voucher.getPobocka(),true,KasaShare.connectionLocal,voucher.getZakaznikMail());
    panel.setFilterKodOrEan(kodOrEanFilter);
    // Returns the chosen product code, or null when the dialog is cancelled.
    if(!TngDlg.runModal(panel,96))
      return null;
    return panel.getTovar();
  }

//--------------------------------------------------
// suma + reports
//--------------------------------------------------

  public static BigDecimal calcSumaItem(BigDecimal cena,BigDecimal mnozstvo)
  {
    if(cena == null || mnozstvo == null)
      return null;
    // The product is rounded half-up to two decimals. 1.255 × 2 = 2.510 gives 2.51, and 0.333 ×
    // 0.5 = 0.1665 gives 0.17. Null in either argument gives null.
    BigDecimal suma = cena.multiply(mnozstvo);
    return sumaDecimals(suma);
  }

  public static void setReportDodavatel(HashMap<String,Object> header)
  {
    Adresa adresaCentrala = KasaShare.config.adresaCentrala;
    header.put("DodavatelNazov",adresaCentrala.getNazovMultiLine());
    // The supplier block is the central address plus, when one is configured, the branch address.
    header.put("DodavatelInfo",getCentralaPobockaInfo(adresaCentrala,KasaShare.config.adresaPobocka));
  }

  public static void setReportOdberatel(HashMap<String,Object> header,Zakaznik zakaznik)
  {
    // Penale is always present, 0 by default. It is replaced only for a buyer whose firm has a
    // non-null value.
    header.put("Penale",BigDecimal.ZERO);

    if(zakaznik == null)
      return;

    if(zakaznik.isOdberatel())
    {
      Firma odberatel = zakaznik.odberatel;
      header.put("OdberatelNazov",odberatel.adresaCentrala.getNazovMultiLine());
      // Branch address details are added only when the buyer's firm is a branch.
      header.put("OdberatelInfo",getCentralaPobockaInfo(odberatel.adresaCentrala,
       (odberatel.isPobocka() ? odberatel.adresa : null)));
      header.put("Evidcis",odberatel.evidcis);
      if(odberatel.penale != null)
        header.put("Penale",odberatel.penale);
    }

    if(zakaznik.isKarta())
    {
      String kartaInfo = Nat.x("Karta: %1",zakaznik.kartaKod);
      kartaInfo = TngUtilities.strExt(zakaznik.kartaMeno,"\n",kartaInfo);
      header.put("OdberatelKarta",kartaInfo);
    }
  }

//--------------------------------------------------

  public static HashMap<String,Object> createReportRow(VoucherItem vi)
  {
    // One map per item. Text fields go through nullToEmpty; prices, amounts and dates go in as
    // they are and may be null.
    HashMap<String,Object> row = new HashMap<String,Object>();
    row.put("Kod",vi.tovar.kod);
    row.put("Ean",TngUtilities.nullToEmpty(vi.tovar.ean));
    row.put("Nazov",TngUtilities.nullToEmpty(vi.getNazov(false)));
    row.put("SadzbaDph",vi.sadzbaDph);
    row.put("FlgDph",Character.toString(vi.flgDph));
    row.put("Zaruka",vi.tovar.zaruka);
    row.put("Mnozstvo",vi.mnozstvo);
    row.put("Mj",TngUtilities.nullToEmpty(vi.tovar.mj));
    row.put("CenaCennikovaSd",vi.cennik);
    row.put("CenaJednotkovaSd",vi.cena_t);
    row.put("CenaZlavnenaSd",vi.cena);
    row.put("SumaZlavnenaSd",vi.suma);
    row.put("CenaCennikovaBd",vi.cennikBezDph);
    row.put("CenaJednotkovaBd",vi.cena_tBezDph);
    row.put("CenaZlavnenaBd",vi.cenaBezDph);
    row.put("SumaZlavnenaBd",vi.sumaBezDph);
    row.put("Zlava",vi.zlava);
    row.put("Vyrcislo",TngUtilities.nullToEmpty(vi.vyrcislo));
    row.put("Expiracia",vi.zaruka);
    row.put("RecyklacnyPoplatok",vi.tovar.recyklacnyPoplatok);
    row.put("ColnySadzobnik",vi.tovar.colnySadzobnik);
    return row;
  }

//--------------------------------------------------
// qr-pay
//--------------------------------------------------

  public static QrPay createQrPay(BankUcet bankUcet,Voucher voucher,Date splatnost,String konstSymbol)
  {
    QrPay qrPay = new QrPay();
    // Without a bank account an empty QrPay comes back.
    if(bankUcet == null)
      return qrPay;

    try
    {
      // Czech setup gives type "B" in CZK; anything else gives type "A" through QrPayBySquare in
      // EUR.
      if(Czech.isCzech())
      {
        qrPay.type = "B";
        qrPay.data = Czech.QrPayData(bankUcet.iban,bankUcet.bic,
         voucher.suma,"CZK",splatnost,voucher.faktura,konstSymbol);
      }
      else
      {
        qrPay.type = "A";
        qrPay.data = QrPayBySquare.QrPayData(bankUcet.iban,bankUcet.bic,
         voucher.suma,"EUR",splatnost,voucher.faktura,konstSymbol);
      }
    }
    catch(Throwable e)
    {
      // An error is shown, and the object is returned as far as it was filled.
      TngSwing.exceptionShow(e);
    }
    return qrPay;
  }

//--------------------------------------------------
// interne
//--------------------------------------------------

  private static String getCentralaPobockaInfo(Adresa adresaCentrala,Adresa adresaPobocka)
  {
    // Central lines come first. A branch is added after a blank line under its own heading.
    if(adresaCentrala == null)
      return null;
    String lines = adresaCentrala.getAdresaAndData(true);
    if(adresaPobocka == null)
      return lines;

    lines = lines + "\n\n";
    lines = lines + Nat.x("Pobočka:");
    lines = lines + "\n";
    lines = lines + adresaPobocka.getNazovAdresaAndData(false);
    return lines;
  }

//--------------------------------------------------
// servisne heslo
//--------------------------------------------------

  private static boolean servicePasswordVerified = false;

  public static void clearServicePasswordVerified()
  {
    servicePasswordVerified = false;
  }

  public static boolean verifyServicePassword()
  {
    if(servicePasswordVerified)
      return true;
    if(!PanelServisneHeslo.runModal())
      return false;
    servicePasswordVerified = true;
    return true;
  }

//--------------------------------------------------
// ucty
//--------------------------------------------------

  private static Date lastUctyLoggedTime = null;

  private static void messageUctyInfoAndCommit(TngConnection local)
  {
    // Runs only when function key 15 is allowed.
    if(!KasaShare.fkeys.isAllowed(15))
      return;
    Date time = new Date();
    // At most once per calendar day. The time is stored before reading the accounts, so a failure
    // later still suppresses further attempts that day.
    if(lastUctyLoggedTime != null && TngUtilities.dateDifferenceDays(lastUctyLoggedTime,time) == 0)
      return;
    lastUctyLoggedTime = time;

    // A null info means no open account, and a fixed text is saved in its place.
    String uctyInfo = Ucet.getUctyInfo(local);
    if(uctyInfo == null)
      uctyInfo = Nat.x("Žiaden otvorený účet");
    Message.saveAndCommit("UCET",0,uctyInfo,null,true);
  }

//--------------------------------------------------
// restart
//--------------------------------------------------

  public static void restart()
  {
    restart(null);
  }

  public static void restart(List<String> removeFiles)
  {
    try
    {
      // Errors while closing are only logged, so the restart still goes ahead.
      Kasa.getInstance().closeAll();
    }
    catch(Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }

    PrintStream out = null;
    try
    {
      // The batch file waits with a pause command, deletes the listed files, starts the program
      // with the current screen size, and then deletes itself.
      File bat = new File("restart.bat");
      out = new PrintStream(new FileOutputStream(bat,false));
      
      out.println("@title Restart programu PCKASA");
      out.println("@echo Pockajte prosim, prebieha restart programu PCKASA");
      out.println("@ping 127.0.0.1 -n 6 -w 1000 > nul");
      if(removeFiles != null)
      {
        for(int i=0;i < removeFiles.size();i++)
          out.println("@del " + removeFiles.get(i));
      }
      out.println("@cmd /C kasa.exe width=" + Design.width + " height=" + Design.height);
      out.println("@del restart.bat");
      
      out.flush();
      out.close();
      // The batch is launched through the desktop before this JVM exits.
      Desktop.getDesktop().open(bat);
    }
    catch(Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }
    finally
    {
      // The process always exits here, even when the batch could not be written or started.
      System.exit(0);
    }
  }

//--------------------------------------------------
// r / a
//--------------------------------------------------

  public static Vector<String> loadPoznamky()
  {
    Vector<String> poznamky = new Vector<String>();
    try
    {
      // Loads the note texts sorted by text. On an error the user sees it, and a possibly empty
      // list comes back.
      KasaShare.connectionLocal.addQueryRows(poznamky,"SELECT popis FROM c_popisy WHERE kod='ECR'" +
       " AND popis IS NOT NULL ORDER BY popis");
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    return poznamky;
  }

  public static boolean getFromBooleanString(String values,int position)
  {
    // 'T' means true. A position past the end of the string gives false. values must not be null.
    if(values.length() > position)
      return values.charAt(position) == 'T';
    else
      return false;
  }

  public static boolean tovarySelector(TngConnection connection,String filter,List<VoucherItem>source,List<VoucherItem>selected)
   throws Exception
  {
    // True means the filter is empty or "1=1" and selected is left empty, so the caller must use
    // source itself. False means selected holds the items that match.
    selected.clear();
    if(filter == null || filter.length() == 0 || filter.equals("1=1"))
      return true;

    PreparedStatement st = null;
    try
    {
      // One prepared query is run per item by product code. The statement is closed in finally,
      // even on failure.
      st = connection.prepareStatement("SELECT null FROM tovary WHERE xx=? and (" + filter + ")");
      for(int i=0;i < source.size();i++)
      {
        VoucherItem vi = source.get(i);
        st.setString(1,vi.tovar.kod);
        ResultSet rs = connection.executeQuery(st);
        if(rs.next())
          selected.add(vi);
      }
    }
    finally
    {
      connection.close(st);
    }
    return false;
  }

  public static boolean checkFilterTovary(TngConnection connection,String filter)
  {
    if(TngUtilities.isEmpty(filter))
      return true;
    try
    {
      // WHERE 1=0 returns no rows, so only the syntax of the filter is tested. Any exception gives
      // false.
      connection.exec("SELECT COUNT(*) FROM TOVARY WHERE 1=0 and (" + filter + ")");
      return true;
    }
    catch(Throwable e)
    {
      return false;
    }
  }

  public static boolean checkFilterFirmy(TngConnection connection,String filter)
  {
    if(TngUtilities.isEmpty(filter))
      return true;
    try
    {
      // The condition xx='xx' keeps the test to the filter's syntax. Any exception gives false.
      connection.exec("SELECT COUNT(*) FROM FIRMY WHERE xx='xx' and (" + filter + ")");
      return true;
    }
    catch(Throwable e)
    {
      return false;
    }
  }

  public static File findTovarImage(String kod)
  {
    String path = "items/pictures";

    // Looks in items/pictures for jpg, then png, then gif. The first one that exists wins; none
    // gives null.
    File file = new File(path,kod + ".jpg");
    if(file.isFile())
      return file;

    file = new File(path,kod + ".png");
    if(file.isFile())
      return file;

    file = new File(path,kod + ".gif");
    if(file.isFile())
      return file;

    return null;
  }

//--------------------------------------------------

  public static boolean desktopOpenFile(File file)
  {
    // A missing file or an unsupported desktop gives a warning and false. Errors from the open
    // call are shown, and also give false.
    if(!file.isFile())
    {
      TngSwing.msgWarning(Nat.x("Nie je možné otvoriť súbor %1, pretože súbor neexistuje",file.getAbsolutePath()));
      return false;
    }

    try
    {
      if(!Desktop.isDesktopSupported())
      {
        TngSwing.msgWarning(Nat.x("Nie je možné otvoriť súbor %1, pretože systém nepodporuje takúto operáciu",
         file.getAbsolutePath()));
        return false;
      }
      Desktop.getDesktop().open(file);
      return true;
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  public static boolean desktopPrintFile(File file)
  {
    // Same checks as opening, then the file is sent to the system's print action.
    if(!file.isFile())
    {
      TngSwing.msgWarning(Nat.x("Nie je možné vytlačiť súbor %1, pretože súbor neexistuje",file.getAbsolutePath()));
      return false;
    }

    try
    {
      if(!Desktop.isDesktopSupported())
      {
        TngSwing.msgWarning(Nat.x("Nie je možné vytlačiť súbor %1, pretože systém nepodporuje takúto operáciu",
         file.getAbsolutePath()));
        return false;
      }
      Desktop.getDesktop().print(file);
      return true;
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

//--------------------------------------------------

  public static void sendMail(String title,String mailToDefault,String subject,String message,List<File> files)
  {
    // Mail is disabled without SMTP. A cancelled address dialog returns without sending.
    if(!KasaShare.isSmtp())
    {
      TngSwing.msgWarning(Nat.x("Odosielanie mailov nie je povolené"));
      return;
    }

    String mailTo = PanelMailTo.runModal(title,mailToDefault);
    if(mailTo == null)
      return;
    sendMailForce(mailTo,subject,message,files);
  }

  public static void sendMailForce(final String mailTo,final String subject,final String message,final List<File> files)
  {
    final TngSmtp smptConfig = KasaShare.getSmtp();
    // The stored settings are copied into a new TngSmtp inside the worker, together with one
    // recipient, subject, text and attachments.
    if(smptConfig == null)
    {
      TngSwing.msgWarning(Nat.x("Odosielanie mailov nie je povolené"));
      return;
    }

    try
    {
      PanelWorker worker = new PanelWorker(Nat.x("odosielanie mailu"))
      {
        public void compute() throws Exception
        {
          TngSmtp smtp = new TngSmtp();
          smtp.setHost(smptConfig.getHost());
          smtp.setPort(smptConfig.getPort());
          smtp.setSender(smptConfig.getSender());
          smtp.setUsername(smptConfig.getUsername());
          smtp.setPassword(smptConfig.getPassword());
          smtp.setSecurity(smptConfig.getSecurity());
          smtp.addRecipient(mailTo);
          smtp.setSubject(subject);
          smtp.setMessage(message);
          smtp.setFiles(files);
          smtp.post();
        }
      };
      worker.execute();
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

//--------------------------------------------------

  public static void addExtraZlavyToPrintItems(ArrayList<VoucherItem> printItems,Voucher voucher)
  {
    ArrayList<VoucherExtraZlava> extraZlavy = voucher.extraZlavy;
    // Every extra discount becomes a made-up print item. It carries the discount's code, name,
    // quantity, VAT rate and discount sums, plus the voucher's default VAT flag.
    for(int i=0;i < extraZlavy.size();i++)
    {
      VoucherExtraZlava extra = extraZlavy.get(i);
      VoucherItem vi = new VoucherItem();

      VoucherTovar tovar = new VoucherTovar();
      tovar.kod = extra.extraKod;
      tovar.nazov = extra.nazov;
      vi.tovar = tovar;
      vi.mnozstvo = extra.mnozstvo;
      vi.sadzbaDph = extra.sadzbaDph;
      vi.flgDph = voucher.getDefaultFlgDph();
      vi.suma = extra.sumaZlava;
      vi.sumaBezDph = extra.sumaZlavaBd;

      printItems.add(vi);
    }
  }

//--------------------------------------------------

  public static HashMap<String,Object> createReportParams()
  {
    HashMap<String,Object> params = new HashMap<String,Object>();
    params.put("PROGRAM",AppInfo.APPLICATION_VERSION);
    params.put("USER",KasaShare.getPokladnik().meno);
    // Reports always get the Slovak locale, plus the program version and the current cashier's
    // name.
    params.put("REPORT_LOCALE",new Locale("sk","SK"));
    return params;
  }

//--------------------------------------------------

}
