/*
 * Fetches a program version from a directory or web source into a staging directory, then copies
 * it over the working directory and restarts. A manual update runs prepare and then the install in
 * the calling thread, with the manual flag set during prepare. An automatic update runs prepare on
 * a daemon thread and records preparedVersion, and automaticFinishAndRestart later asks the user
 * once before installing. The static fields are changed under the Update class lock, and isRunning
 * covers both paths so that only one fetch runs at a time.
 */
package kasa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import library.Nat;
import library.TngUtilities;
import library.dm.Version;

import panels.PanelMsgDelay;

/**
 * Program update. A source is a directory (DIR_UPDATE or a chosen one) with one subdirectory per
 * version holding the program files, or a web address with versions.txt (one version a line) and
 * per version &lt;version&gt;/files.txt (one relative file path a line). A version is fetched
 * whole into a staging directory, then copied over the program directory and the program is
 * restarted through KasaUtilities.restart.
 */
public final class Update
{
  public static final String TANGRAM_WEB = Nat.nox("https://www.vendor.example/download/Update/");
  public static final String DIR_UPDATE = "UPDATE";

  private static final String VERSIONS_FILE = "versions.txt";
  private static final String FILES_FILE = "files.txt";
  /**
   * A relative path, so it lies in the working directory, which is also where installAndRestart
   * copies the files.
   */
  private static final File DIR_STAGING = new File("update.tmp");

  private static Thread thread;
  private static boolean manual;
  /**
   * Set only after a background fetch succeeds; cleared by the install or by a new automaticStart
   * for a different version.
   */
  private static Version preparedVersion;
  /**
   * Records that the user was already asked about preparedVersion, so repeated calls do not ask
   * again.
   */
  private static boolean asked;

  private Update()
  {
  }

  public static synchronized boolean isRunning()
  {
    // A synchronized static method, so it shares the class lock with the blocks that change the
    // flags.
    return manual || (thread != null && thread.isAlive());
  }

  /**
   * Versions of the source in ascending order.
   */
  public static List<Version> readVersions(String src) throws Exception
  {
    List<Version> versions = new ArrayList<Version>();
    if (isWeb(src))
    {
      for (String line : readLines(src, VERSIONS_FILE))
        addVersion(versions, line);
    }
    else
    {
      // listFiles gives null when the path is missing or is not a directory; subdirectory names
      // that are not versions are skipped by addVersion.
      File[] dirs = new File(src).listFiles();
      if (dirs == null)
        throw new Exception(Nat.x("Adresár %1 neexistuje", src));
      for (File d : dirs)
      {
        if (d.isDirectory())
          addVersion(versions, d.getName());
      }
    }
    // Sorts by Version's natural order.
    Collections.sort(versions);
    return versions;
  }

  public static void actualizeAndRestart(String src, Version version) throws Exception
  {
    synchronized (Update.class)
    {
      // The check and the setting of manual happen under one lock, so two callers cannot both
      // start.
      if (isRunning())
        throw new Exception(Nat.x("Aktualizácia programu už prebieha"));
      manual = true;
    }
    try
    {
      prepare(src, version);
    }
    finally
    {
      synchronized (Update.class)
      {
        manual = false;
      }
    }
    // Runs after manual is cleared; a failed prepare throws before this point and has already
    // removed the staging directory.
    installAndRestart();
  }

  /**
   * Fetches the version in the background; automaticFinishAndRestart then installs it.
   */
  public static synchronized void automaticStart(final String src, final Version version)
  {
    if (isRunning())
      return;
    // A version already fetched is not fetched again; only the question is allowed again.
    if (version.equals(preparedVersion))
    {
      // Already fetched: ask again.
      asked = false;
      return;
    }

    // Any earlier prepared version is dropped, since prepare overwrites the staging directory.
    preparedVersion = null;
    asked = false;
    thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          prepare(src, version);
          synchronized (Update.class)
          {
            preparedVersion = version;
          }
        }
        catch (Throwable e)
        {
          // Failures are only logged, leaving preparedVersion null so nothing is offered to the
          // user.
          TngUtilities.exceptionLog(e);
        }
      }
    }, "Update");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * True while a download runs, or when a prepared version is being installed (the program then
   * restarts). A refused restart is asked again after the next automaticStart.
   */
  public static boolean automaticFinishAndRestart()
  {
    Version version;
    synchronized (Update.class)
    {
      if (isRunning())
        return true;
      if (preparedVersion == null || asked)
        return false;
      asked = true;
      version = preparedVersion;
    }

    if (!PanelMsgDelay.runModalAsk(TngUtilities.applicationTitle,
        Nat.x("Aktualizácia programu na verziu %1 je pripravená, program sa reštartuje", version), 60))
      return false;

    synchronized (Update.class)
    {
      // Checked again because the dialog runs without the lock: a fetch started meanwhile, or a
      // different prepared version (compared by identity), cancels this install.
      if (isRunning())
        return true;
      if (preparedVersion != version)
        return false;
    }
    try
    {
      installAndRestart();
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }
    return true;
  }

  private static boolean isWeb(String src)
  {
    String s = src.toLowerCase();
    return s.startsWith("http://") || s.startsWith("https://");
  }

  private static void addVersion(List<Version> versions, String name)
  {
    try
    {
      // Blank names and names that Version rejects are ignored without a message.
      if (name.trim().length() > 0)
        versions.add(new Version(name));
    }
    catch (Exception e)
    {
      // not a version
    }
  }

  /**
   * Copies the version whole into the staging directory; on failure the directory is removed.
   */
  private static void prepare(String src, Version version) throws Exception
  {
    // Removes leftovers of an earlier fetch so the staging directory holds only this version.
    deleteTree(DIR_STAGING);
    try
    {
      if (isWeb(src))
      {
        String base = version.toString() + "/";
        List<String> files = readLines(src, base + FILES_FILE);
        if (files.isEmpty())
          throw new Exception(Nat.x("Verzia %1 v zdroji %2 neobsahuje žiadne súbory", version, src));
        for (String f : files)
        {
          // Each listed path is checked against the staging directory before any directory is
          // created for it.
          File target = safeFile(DIR_STAGING, f);
          target.getParentFile().mkdirs();
          // Each file is streamed to disk, replacing a file already at the same path.
          try (InputStream in = open(src, base + f); OutputStream out = new FileOutputStream(target))
          {
            in.transferTo(out);
          }
        }
      }
      else
      {
        File dir = new File(src, version.toString());
        if (!dir.isDirectory())
          throw new Exception(Nat.x("Verzia %1 v zdroji %2 neexistuje", version, src));
        copyTree(dir, DIR_STAGING);
      }
    }
    catch (Exception e)
    {
      deleteTree(DIR_STAGING);
      throw e;
    }
  }

  private static void installAndRestart() throws Exception
  {
    // Files overwrite existing ones; files present only in the program directory stay.
    copyTree(DIR_STAGING, new File("."));
    deleteTree(DIR_STAGING);
    synchronized (Update.class)
    {
      preparedVersion = null;
    }
    KasaUtilities.restart();
  }

  private static void copyTree(File src, File dst) throws Exception
  {
    // A missing source, or a file instead of a directory, gives null and leaves the target
    // untouched.
    File[] files = src.listFiles();
    if (files == null)
      return;
    dst.mkdirs();
    for (File f : files)
    {
      File t = new File(dst, f.getName());
      if (f.isDirectory())
        copyTree(f, t);
      else
        Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void deleteTree(File f)
  {
    File[] files = f.listFiles();
    if (files != null)
    {
      for (File c : files)
        deleteTree(c);
    }
    // Children are deleted first because a non-empty directory cannot be deleted; the results of
    // delete are ignored.
    f.delete();
  }

  /**
   * A listed name that leaves the staging directory is refused.
   */
  private static File safeFile(File dir, String name) throws Exception
  {
    File f = new File(dir, name);
    // Canonical paths resolve ".." and links, so e.g. "lib/../../x.jar" resolves outside the
    // staging directory and is refused; the appended separator stops a sibling such as update.tmp2
    // from passing the prefix test.
    if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
      throw new Exception(Nat.x("Neplatný názov súboru %1", name));
    return f;
  }

  private static InputStream open(String src, String path) throws Exception
  {
    // Adds a slash between the source and the path when it is missing; only spaces are escaped.
    String url = src + (src.endsWith("/") ? "" : "/") + path.replace(" ", "%20");
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setUseCaches(false);
    c.setConnectTimeout(30000);
    c.setReadTimeout(60000);
    // Any status other than 200 is treated as an error.
    int code = c.getResponseCode();
    if (code != 200)
    {
      c.disconnect();
      throw new Exception(Nat.x("Chyba HTTP %1 pri čítaní %2", code, url));
    }
    return c.getInputStream();
  }

  private static List<String> readLines(String src, String path) throws Exception
  {
    List<String> lines = new ArrayList<String>();
    try (InputStream in = open(src, path))
    {
      // Accepts LF or CRLF line ends; lines are trimmed and blank ones dropped.
      for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n"))
      {
        if (line.trim().length() > 0)
          lines.add(line.trim());
      }
    }
    return lines;
  }
}
