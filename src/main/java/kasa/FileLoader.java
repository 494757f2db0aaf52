package kasa;

import java.io.File;

import library.Nat;
import library.TngExceptionAbort;
import library.TngLogFile;
import library.api.Api;
import library.api.Loader;

/**
 * Background download of the file-service folders: "items" (pictures, documents) into items/,
 * "update" into the UPDATE directory (Update.DIR_UPDATE) and "custom" into custom/. The run is
 * written to log/download_*.log.
 */
public final class FileLoader
{
  public static final String FOLDER_ITEMS = "items";
  public static final String FOLDER_UPDATE = "update";
  public static final String FOLDER_CUSTOM = "custom";

  private static Thread thread;

  private FileLoader()
  {
  }

  public static synchronized boolean isRunning()
  {
    return thread != null && thread.isAlive();
  }

  public static synchronized void start(final Api api, final boolean items, final boolean update, final boolean custom)
  {
    if (isRunning())
      return;

    thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        runLoad(api, items, update, custom);
      }
    }, "FileLoader");
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  private static void runLoad(Api api, boolean items, boolean update, boolean custom)
  {
    TngLogFile log = new TngLogFile();
    log.open(new File("log"), "download");
    try
    {
      Loader loader = new Loader();
      loader.logger = log;

      // Each folder is loaded on its own, so a failure of one does not stop the others.
      if (items && !load(loader, api, FOLDER_ITEMS, new File("items"), log))
        return;
      if (update && !load(loader, api, FOLDER_UPDATE, new File(Update.DIR_UPDATE), log))
        return;
      if (custom)
        load(loader, api, FOLDER_CUSTOM, new File("custom"), log);
    }
    finally
    {
      log.close();
    }
  }

  /**
   * Returns false when the run was aborted.
   */
  private static boolean load(Loader loader, Api api, String folder, File localDir, TngLogFile log)
  {
    try
    {
      localDir.mkdirs();
      int count = loader.load(api, folder, localDir);
      log.write(Nat.x("Zložka %1: stiahnutých súborov %2", folder, count));
      return true;
    }
    catch (TngExceptionAbort e)
    {
      log.write(Nat.x("Sťahovanie zložky %1 bolo prerušené", folder));
      return false;
    }
    catch (Throwable e)
    {
      log.writeError(e);
      return true;
    }
  }
}
