/*
 * Static hub of the till: it holds the local and central connections, the settings tree, the
 * configuration, devices, licence, key tables and the logged-in cashier in static fields of a
 * class that cannot be instantiated. loadWithoutConfig needs a connected local database and loads
 * settings, schema, licence and devices. loadOnlyConfig loads the rest of the configuration. Both
 * read their sub-trees through getSubParams from the params object that reloadParams replaces. One
 * thread at a time uses the central connection, between lockConnectionCentral and
 * unlockConnectionCentral. closeAll releases the devices, the watcher and both connections.
 */
package kasa;

import devices.Display;
import devices.Fiskal;
import devices.KitchenPrinter;
import devices.Readers;
import devices.RfidXr480;
import devices.ScaleCasEd;
import devices.Terminal;

import java.util.concurrent.locks.ReentrantLock;

import library.Nat;
import library.TngConnection;
import library.TngParams;
import library.TngSmtp;
import library.TngUtilities;
import library.api.Api;
import library.dm.Version;

import panels.PanelLogin;
import panels.PanelWorker;
import panels.config.PanelConfigDbLocal;
import panels.config.PanelConfigDevices;
import panels.config.PanelConfigFkeys;
import panels.config.PanelConfigFood;
import panels.config.PanelConfigLicence;
import panels.config.PanelConfigMail;
import panels.config.PanelConfigNike;
import panels.config.PanelConfigVoucherPrint;
import panels.config.PanelConfigVoucherSubtotal;

import plugin.Camarero;

import swing.TngSwing;

/**
 * Shared state of the till: connections, configuration, devices and the logged-in cashier.
 */
public final class KasaShare
{
  // settings sub-trees (TN_CFG of the local database)
  public static final String PARAMS_NASTAVENIA = "Nastavenia";
  public static final String PARAMS_ZARIADENIA = "Zariadenia";
  public static final String PARAMS_LICENCIA = "Licencia";
  public static final String PARAMS_MAIL = "Mail";
  public static final String PARAMS_FKEYS = "Fkeys";
  public static final String PARAMS_TLAC_UCTENKY = "TlacUctenky";
  public static final String PARAMS_MEDZISUCET = "Medzisucet";
  public static final String PARAMS_FOOD = "Food";
  public static final String PARAMS_NIKE = "Nike";

  /**
   * One shared instance, refilled in place by the load methods, so references held elsewhere see
   * the new values after a reload.
   */
  public static final KasaConfig config = new KasaConfig();
  public static TngConnection connectionLocal = new TngConnection();

  public static Fiskal fiskal;
  public static Terminal terminal;
  public static Display display2;
  public static final Readers readers = new Readers();
  public static RfidXr480 rfid;
  public static KitchenPrinter kitchenPrinter;
  public static final ScaleCasEd scaleCasEd = new ScaleCasEd();

  public static final Licence licence = new Licence();
  public static final Fkeys fkeys = new Fkeys();
  public static final Hotkeys hotkeys = new Hotkeys();
  public static final VoucherPrint voucherPrint = new VoucherPrint();
  public static final VoucherSubtotal voucherSubtotal = new VoucherSubtotal();

  /** Schema version of the local database (null when it was not found). */
  public static Version lastSchemaVersion;

  private static TngParams params = new TngParams();
  /**
   * setPokladnik replaces null with Pokladnik.None(), so hasAccess calls into this field without a
   * null check.
   */
  private static Pokladnik pokladnik = Pokladnik.None();
  private static TngSmtp smtp;
  private static Api api;
  private static ApiWatcher apiWatcher;

  /**
   * Guards connectionCentral. A thread that got the connection from lockConnectionCentral holds
   * this ReentrantLock until it calls unlockConnectionCentral, and only that same thread can
   * release it.
   */
  private static final ReentrantLock centralLock = new ReentrantLock();
  private static final TngConnection connectionCentral = new TngConnection();
  /**
   * Background thread that opens the central connection. waitForCentralConnection joins it and
   * then clears this field.
   */
  private static Thread centralConnector;

  private KasaShare()
  {
  }

//--------------------------------------------------
// loading
//--------------------------------------------------

  /**
   * After the local database is connected: settings, schema version, licence, devices, the
   * connection to the central (permanent) and the watch of the file service.
   */
  public static void loadWithoutConfig()
  {
    // Without a local connection the settings are emptied, and everything else is skipped,
    // including the licence and the devices.
    if (!connectionLocal.isConnected())
    {
      params = new TngParams();
      return;
    }
    try
    {
      // The settings are read again before config is filled, so the values come from the current
      // database content.
      reloadParams();
      config.loadFromParams(getSubParams(PARAMS_NASTAVENIA));

      lastSchemaVersion = KasaUtilities.readSchemaVersion(connectionLocal, "EKO");
      // When the stored schema version differs from the program's, the upgrade routine runs. If it
      // returns true, the version is read again so that lastSchemaVersion matches the upgraded
      // schema.
      if (lastSchemaVersion.compareTo(AppInfo.VERSION) != 0
          && KasaUtilities.upgradeSchemaOrActualizeAndRestart(lastSchemaVersion, AppInfo.VERSION))
        lastSchemaVersion = KasaUtilities.readSchemaVersion(connectionLocal, "EKO");
    }
    catch (Throwable e)
    {
      // The error is shown but not rethrown, so the licence and devices below are still applied.
      TngSwing.exceptionShow(e);
    }

    PanelConfigLicence.apply(getSubParams(PARAMS_LICENCIA));
    PanelConfigDevices.apply(getSubParams(PARAMS_ZARIADENIA));

    if (config.kasaMode == KasaConfig.KASA_MODE_TRVALE && isRealCentrala())
    {
      // Locking and at once unlocking opens the connection off the calling thread. This thread
      // starts only in permanent mode, where unlockConnectionCentral does not close the
      // connection, so the connection stays open for later callers.
      centralConnector = new Thread(() -> {
        TngConnection c = lockConnectionCentral(false);
        unlockConnectionCentral(c);
      }, "CentralConnector");
      // A daemon thread, so a pending connect does not keep the program from exiting.
      centralConnector.setDaemon(true);
      centralConnector.start();
    }

    // The watcher is created only once across repeated loads. applyApi hands it the current Api.
    if (apiWatcher == null)
      apiWatcher = new ApiWatcher("ApiWatcher", 60000);
  }

  /**
   * Configuration without the devices.
   * @param reloadParams the settings are read again from the database (after an import)
   */
  public static void loadOnlyConfig(boolean reloadParams)
  {
    // All the steps share one try. An exception in any of them, such as a panel's apply, skips
    // every later step, including the hotkey load and applyApi.
    try
    {
      // With false, the params object from the last load is reused, and only the Nastavenia
      // sub-tree is refreshed through loadConfigSuperLight.
      if (reloadParams)
        reloadParams();
      loadConfigSuperLight();
      config.loadAdresy(connectionLocal, getSubParams(PARAMS_NASTAVENIA));

      PanelConfigFkeys.apply(getSubParams(PARAMS_FKEYS));
      PanelConfigVoucherPrint.apply(getSubParams(PARAMS_TLAC_UCTENKY));
      PanelConfigVoucherSubtotal.apply(getSubParams(PARAMS_MEDZISUCET));
      PanelConfigMail.apply(getSubParams(PARAMS_MAIL));
      PanelConfigFood.apply(getSubParams(PARAMS_FOOD));
      PanelConfigNike.apply(getSubParams(PARAMS_NIKE));
      Camarero.enabled = getSubParams(PARAMS_NASTAVENIA).getBoolean("Camarero", false);
      Camarero.camareroDir = getSubParams(PARAMS_NASTAVENIA).getString("CamareroAdresar", Camarero.DEF_DIR);
      // Hotkeys need the local database. Without it, the tree from the previous load stays.
      if (connectionLocal.isConnected())
        hotkeys.load(connectionLocal);
      applyApi();
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private static void reloadParams() throws Exception
  {
    params = connectionLocal.isConnected() ? new TngParams(connectionLocal) : new TngParams();
  }

  /** Only the config values (called during an import too, when the settings set changed). */
  public static void loadConfigSuperLight()
  {
    // p is the Nastavenia sub-tree of the current params. Reloading it in place picks up values
    // that an import has written. A failed reload is only logged, and config is still filled from
    // what p held.
    TngParams p = getSubParams(PARAMS_NASTAVENIA);
    try
    {
      // after an import of the configuration the database holds new values
      p.load();
    }
    catch (Exception e)
    {
      TngUtilities.exceptionLog(e);
    }
    config.loadFromParams(p);
  }

  private static void applyApi() throws Exception
  {
    TngParams p = getSubParams(PARAMS_NASTAVENIA).getSubParams("SluzbaSuborov");
    String host = TngUtilities.emptyToNull(p.getString("Server"));
    int port = p.getInt("Port", Api.DEF_PORT);
    // No Server value drops the Api. An existing Api is kept when host and port match the last
    // call and replaced otherwise. For example, changing only Port makes a new Api for the same
    // host.
    if (host == null)
      api = null;
    else if (api == null || !host.equals(apiHost) || port != apiPort)
      api = new Api(host, port);
    // Remembered so that the next call can tell whether the address changed.
    apiHost = host;
    apiPort = port;
    // The watcher gets null too when no server is set.
    if (apiWatcher != null)
      apiWatcher.setApi(api);
  }

  private static String apiHost;
  private static int apiPort;

  /**
   * Reads from whichever params object reloadParams last installed. Before any load this is an
   * empty TngParams.
   */
  public static TngParams getSubParams(String path)
  {
    return params.getSubParams(path);
  }

//--------------------------------------------------
// shutdown
//--------------------------------------------------

  private static void closeLogged(Runnable closer)
  {
    // Each closer runs in its own try, so one device that fails to close does not stop the ones
    // after it.
    try
    {
      closer.run();
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }
  }

  public static void closeDevices()
  {
    closeLogged(() -> { if (fiskal != null) fiskal.close(); });
    closeLogged(() -> { if (terminal != null) terminal.close(); });
    closeLogged(() -> { if (display2 != null) display2.close(); });
    closeLogged(() -> { if (rfid != null) rfid.close(); });
    closeLogged(() -> { if (kitchenPrinter != null) kitchenPrinter.close(); });
    closeLogged(() -> readers.close());
    closeLogged(() -> scaleCasEd.close());
    // These four fields are cleared after closing, so isRfidOpened reports false afterwards.
    // readers and scaleCasEd are final and stay as objects.
    terminal = null;
    display2 = null;
    rfid = null;
    kitchenPrinter = null;
  }

  public static void closeAll()
  {
    // Devices and the watcher go first, then the connections. The central connection is closed
    // here even in permanent mode, where unlockConnectionCentral leaves it open.
    closeDevices();
    if (apiWatcher != null) apiWatcher.close();
    apiWatcher = null;
    connectionCentral.close();
    connectionLocal.close();
  }

//--------------------------------------------------
// cashier
//--------------------------------------------------

  public static Pokladnik getPokladnik()
  {
    return pokladnik;
  }

  public static void setPokladnik(Pokladnik p)
  {
    pokladnik = p == null ? Pokladnik.None() : p;
  }

  public static boolean hasAccess(String pravo)
  {
    return pokladnik.hasAccess(pravo);
  }

  /**
   * When the logged-in cashier lacks the right, another cashier may confirm this action with his
   * password.
   */
  public static boolean getAccess(String pravo)
  {
    // Another cashier is asked for only when the current one lacks the right. The cashier returned
    // by the login dialog is checked here but is not passed to setPokladnik.
    if (hasAccess(pravo)) return true;
    if (!TngSwing.msgAsk(Nat.x("Pokladník %1 nemá oprávnenie \"%2\".\nŽeláte si, aby akciu potvrdil iný pokladník?",
        pokladnik.toString(), Pokladnik.getPravoNazov(pravo))))
      return false;
    Pokladnik p = PanelLogin.runModal();
    // A cancelled login (null) and a cashier without the right both end with false. Only the
    // second case shows a warning.
    if (p == null) return false;
    if (p.hasAccess(pravo)) return true;
    TngSwing.msgWarning(Nat.x("Pokladník %1 nemá oprávnenie \"%2\"", p.toString(), Pokladnik.getPravoNazov(pravo)));
    return false;
  }

//--------------------------------------------------
// central
//--------------------------------------------------

  /** The central is set and it is another database than the local one. */
  public static boolean isRealCentrala()
  {
    // Example: mode 2 with a central URL and user equal to the local ones, ignoring case, is not a
    // real central, so loadWithoutConfig starts no connector.
    return config.kasaMode != KasaConfig.KASA_MODE_BEZ_CENTRALY
        && PanelConfigDbLocal.getCentralUrl() != null
        && !isCentralAndLocalConnectionEquals();
  }

  public static boolean isCentralAndLocalConnectionEquals()
  {
    String url = PanelConfigDbLocal.getCentralUrl();
    return url != null && url.equalsIgnoreCase(PanelConfigDbLocal.getLocalUrl())
        && PanelConfigDbLocal.getCentralUser().equalsIgnoreCase(PanelConfigDbLocal.getLocalUser());
  }

  /** &lt;central schema&gt;.&lt;table&gt;@&lt;database link from the local database to the central&gt;. */
  public static String schemaTableWithDatabaseLink(String table)
  {
    String link = PanelConfigDbLocal.getCentralLink();
    // With schema S, table T and link L the result is "S.T@L". With no link it is just "S.T".
    return PanelConfigDbLocal.getCentralSchema() + "." + table + (link == null ? "" : "@" + link);
  }

  /**
   * Connection to the central for one user at a time; null when the central is not set
   * or cannot be connected. Give it back through unlockConnectionCentral.
   */
  public static TngConnection lockConnectionCentral(boolean showMsg)
  {
    // The lock is not taken on this path, so a null returned here needs no unlock.
    if (config.kasaMode == KasaConfig.KASA_MODE_BEZ_CENTRALY || PanelConfigDbLocal.getCentralUrl() == null)
    {
      if (showMsg) TngSwing.msgWarning(Nat.x("Pokladnica nemá nastavené pripojenie k centrálnej databáze"));
      return null;
    }
    // The lock is taken before the connection is checked, so two threads never open it at once.
    // The call blocks until any other holder calls unlockConnectionCentral.
    centralLock.lock();
    try
    {
      if (!connectionCentral.isConnected())
        connectionCentral.open(PanelConfigDbLocal.getCentralUrl(), PanelConfigDbLocal.getCentralUser(),
            PanelConfigDbLocal.getCentralPassword());
      // Success here and failure below are both reported to the main window through setOnline.
      setOnline(true);
      return connectionCentral;
    }
    catch (Throwable e)
    {
      // On failure the lock is released here, because the caller gets null and has nothing to
      // unlock.
      centralLock.unlock();
      setOnline(false);
      TngUtilities.exceptionLog(e);
      if (showMsg) TngSwing.exceptionShow(e);
      return null;
    }
  }

  public static void unlockConnectionCentral(TngConnection connection)
  {
    // Does nothing for a null connection or for a thread that does not hold the lock, such as one
    // whose lockConnectionCentral returned null.
    if (connection == null || !centralLock.isHeldByCurrentThread()) return;
    // The rollback discards whatever the holder left uncommitted before the next thread gets the
    // connection.
    connection.rollback();
    // Outside permanent mode, the connection is closed on each release and reopened by the next
    // lockConnectionCentral.
    if (config.kasaMode != KasaConfig.KASA_MODE_TRVALE)
      connection.close();
    centralLock.unlock();
  }

  public static void waitForCentralConnection()
  {
    // Read once into t. Null means no connector was started or it was already waited for.
    Thread t = centralConnector;
    if (t == null) return;
    try
    {
      t.join();
    }
    catch (InterruptedException e)
    {
      // The interrupt flag is restored instead of dropped. The field is cleared either way.
      Thread.currentThread().interrupt();
    }
    centralConnector = null;
  }

  private static void setOnline(boolean online)
  {
    // Skipped while Kasa.getInstance() is null.
    if (Kasa.getInstance() != null) Kasa.setOnline(online);
  }

//--------------------------------------------------
// other
//--------------------------------------------------

  public static Api getApi()
  {
    return api;
  }

  public static TngSmtp getSmtp()
  {
    return smtp;
  }

  public static void setSmtp(TngSmtp s)
  {
    smtp = s;
  }

  public static boolean isSmtp()
  {
    return smtp != null;
  }

  public static boolean isRfidOpened()
  {
    return rfid != null;
  }

  /**
   * At the start of a sale (between documents): a new program version prepared automatically
   * is finished and the program restarts.
   */
  public static void actualizeTimeAndRestart()
  {
    // Runs only when no PanelWorker is active, so a prepared update is not finished in the middle
    // of work.
    if (!PanelWorker.isAnyActive())
      Update.automaticFinishAndRestart();
  }
}
