package library.api;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import library.Nat;
import library.TngExceptionAbort;
import library.TngLogFile;
import library.TngUtilities;

/**
 * Stiahnutie zložky zo servera na adresár. Pri opätovnom spustení načítava
 * len zmenené súbory na serveri.
 */
public class Loader {

  /** API na Tangram Services. */
  private Api api;

  /** Zložka na serveri. */
  private String folderRoot;
  /** Adresár, do ktorého sa kopíruje. */
  private File localDir;
  /** Počet stiahnutých súborov. */
  private int downloadedCount;
  /** Prebieha aktualizácia? */
  private volatile boolean running;
  /** Bolo daný pokyn na zastavenie aktualizácie? */
  private volatile boolean stop;

  /** Logovací súbor. */
  public TngLogFile logger;
  
  /**
   * Vykoná stiahnutie zložky zo servera na adresár.<br>
   * Pri opätovnom spustení načítava len zmenené súbory na serveri.
   * @param api API na Tangram Services.
   * @param folder Zložka na serveri.
   * @param localDir Adresár, do ktorého sa kopíruje.
   * @return Počet stiahnutých súborov.
   * @throws Exception
   */
  public int load(Api api, String folder, File localDir) throws Exception {
    // These fields hold the state of a single run, so one instance must not run two loads at once.
    try {
      this.api = api;
      this.folderRoot = folder;
      this.localDir = localDir;
      this.running = true;
      this.stop = false;
      this.downloadedCount = 0;
      
      log(Nat.x("Aktualizácia adresára %1 podľa zložky %2", 
          this.localDir.getAbsolutePath(), folderRoot));
      
      // vymazať všetky lokálne zložky, ktoré neexistujú na serveri
      List<String> serverFolders = loadServerFolders();
      // Stale local folders are deleted before any download. Folder names are compared without
      // regard to case.
      removeFolders(serverFolders);
            
      // vypočítať svoj priečinok - iba súbory
      resolveFolder(null); 
      // vypočítať podpriečinky      
      for (int i = 0; i < serverFolders.size(); i++) {
        // Runs between folders, so a stop request ends the run before the next folder starts.
        checkAbort();   
        String f = serverFolders.get(i);
        resolveFolder(f);
      }
      
      return downloadedCount;
    }
    finally {
      // Cleared even on abort or error. The stop flag stays set until the next load resets it.
      running = false;
    }
  }

  /**
   * Vymazať všetky lokálne priečinky, ktoré neexistujú na serveri.
   * @param serverFolders Zoznam priečinkov na serveri.
   * @throws Exception Bola prerušená úloha.
   */
  private void removeFolders(List<String> serverFolders) throws Exception {
    List<String> localFolders = loadLocalFolders(); 
    // idem opačne, aby sa podzložky mazali skôr ako nadradené zložky
    // (podzložka je v zozname vždy za svojou nadradenou zložkou)
    for (int i = localFolders.size() - 1; i >= 0; i--) { 
      checkAbort();   
      String f = localFolders.get(i);
      // "Data" locally and "data" on the server count as the same folder.
      if (!existsServerFolder(serverFolders, f)) { // neexistuje priečinok na serveri
        removeFolder(f);
      }
    }
  }

  /**
   * Vymaže konkrétny lokálny priečinok (aj so súbormi) a adresár.
   * @param folder Adresár.
   * @throws TngExceptionAbort Žiadosť o prerušenie.
   */
  private void removeFolder(String folder) throws TngExceptionAbort {
    // Only direct entries are deleted here. A nested directory that was not removed earlier makes
    // Files.delete fail on it, and that failure is only logged.
    File f = new File(localDir, folder);
    
    // vymazať súbory
    for (File c: f.listFiles()) {
      removeFolderOrFile(c);
    }
    
    // vymazať adresár
    removeFolderOrFile(f);
  }
  
  /**
   * Vymaže súbor alebo zložku.
   * @param f Súbor alebo zložka.
   * @throws TngExceptionAbort Žiadosť o prerušenie.
   */
  private void removeFolderOrFile(File f) throws TngExceptionAbort {
    // An abort request propagates as an exception, unlike delete errors.
    checkAbort();
    String h = f.getAbsolutePath();
    boolean dir = f.isDirectory();
    try {
      String m = dir ? Nat.x("Mazanie adresára %1", h) : Nat.x("Mazanie súboru %1", h);
      log(m);      
      Files.delete(Paths.get(h));
    }
    catch (Throwable e) {
      warning(e.toString());
      TngUtilities.exceptionLog(e);
    }    
  }

  /**
   * Aktualizuje súbory v jednej zložke (bez podzložiek).
   * @param subfolder Relatívna zložka oproti zložke na cieľovom adresári.
   *   Môže to byť null, ak ide o samotnú cieľovú zložku.
   * @throws Exception
   */
  private void resolveFolder(String subfolder) throws Exception {
    // lokálny adresár
    File dir = (subfolder == null) ? localDir : localChild(localDir, subfolder);
    // createDirectories also creates any missing parent directories.
    if (!dir.exists()) {
      log(Nat.x("Vytvorenie adresára %1", dir.getAbsolutePath()));
      Files.createDirectories(Paths.get(dir.getAbsolutePath()));
    }
    
    // serverová zložka so súbormi
    String folderPath = (subfolder == null) ? folderRoot : folderRoot + "/" + subfolder;
    List<FileItem> serverFiles = loadServerFiles(folderPath); 
    
    // vymazať lokálne súbory, ktoré neexistujú na serveri    
    removeFiles(serverFiles, dir); 
    
    // kontrola všetkých súborov na serveri
    for (int i = 0; i < serverFiles.size(); i++) { 
      checkAbort();
      
      FileItem serverFile = serverFiles.get(i);      
      File localFile = localChild(dir, serverFile.name); 
      // A file is downloaded when it is missing or when its length or modification time differs.
      // Because the server time is written after each download, an unchanged file matches on the
      // next run.
      if (!localFile.isFile()) { // súbor neexistuje, vytvoriť ho
        createOrUpdateFile(localFile, folderPath, serverFile);
      }      
      else if (localFile.length() != serverFile.size || 
          localFile.lastModified() != serverFile.time) {
        // iná dĺžka alebo iný čas úpravy, takže vytvoriť alebo aktualizovať súbor 
        createOrUpdateFile(localFile, folderPath, serverFile);
      }      
    }    
  }

  /**
   * Vytvorí lokálny súbor alebo adresár podľa mena zo servera a overí, že leží
   * pod koreňovým adresárom.
   * @param base Nadradený lokálny adresár.
   * @param name Relatívne meno zo servera.
   * @return Lokálny súbor alebo adresár.
   * @throws Exception Meno vedie mimo koreňového adresára.
   */
  private File localChild(File base, String name) throws Exception {
    // Server names are resolved against the local tree and checked before use.
    File f = new File(base, name);
    Path root = localDir.toPath().toAbsolutePath().normalize();
    Path p = f.toPath().toAbsolutePath().normalize();
    // The check rejects names that lead outside the root, e.g. root /data/dir with "../x" gives
    // /data/x. It also rejects names that resolve to the root itself, such as ".". startsWith
    // compares whole path elements, so /data/dir2 is not under /data/dir.
    if (!p.startsWith(root) || p.equals(root)) {
      throw new Exception(Nat.x("Neplatné meno %1 mimo adresára %2", 
          name, root.toString()));
    }
    return f;
  }

  /**
   * Vymaže lokálne súbory, ktorých nie je na serveri.
   * @param serverFiles Zoznam súborov zo servera.
   * @param dir Lokálna zložka.
   * @throws TngExceptionAbort
   */
  private void removeFiles(List<FileItem> serverFiles, File dir) throws TngExceptionAbort {
    // Only regular files are checked, and names are compared without regard to case.
    File[] localFiles = loadLocalFiles(dir);
    for (int i = 0; i < localFiles.length; i++) {
      checkAbort();      
      File localFile = localFiles[i];      
      if (!existsServerFile(serverFiles, localFile)) {
        // vymazať
        removeFolderOrFile(localFile);
      }
    }
  }

  /**
   * Existuje zložka na serveri?
   * @param serverFolders Zoznam zložiek na serveri.
   * @param localFolder Hľadaná zložka.
   * @return Existuje zložka na serveri?
   */
  private boolean existsServerFolder(List<String> serverFolders, String localFolder) {
    for (int i = 0; i < serverFolders.size(); i++) {
      String f = serverFolders.get(i);
      if (f.equalsIgnoreCase(localFolder)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Existuje súbor na serveri?
   * @param serverFiles Zoznam súborov na serveri.
   * @param localFile Hľadaná súbor.
   * @return Existuje súbor na serveri?
   */
  private boolean existsServerFile(List<FileItem> serverFiles, File localFile) {
    // Only the name is compared, because both lists come from the same folder.
    String name = localFile.getName();
    for (int i = 0; i < serverFiles.size(); i++) {
      FileItem f = serverFiles.get(i);
      if (f.name.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Načíta súbory zo zložky (bez podzložiek).
   * @param folderPath Požadovaný adresár zo servera.
   * @return Zoznam súborov zo servera.
   * @throws Exception
   */
  private List<FileItem> loadServerFiles(String folderPath) throws Exception {
    return api.loadFiles(folderPath);
  }

  /**
   * Načíta všetky zložky zo servera, ktoré sa nachádzajú pod hlavným "folderRoot", 
   * aj rekurzívne.
   * @return Zoznam zložiek.
   * @throws Exception
   */
  private List<String> loadServerFolders() throws Exception {
    return api.loadFolders(folderRoot, true);
  }  
  
  /**
   * Načíta všetky lokálne súbory, ktoré sa nachádzajú v "dir", bez podadresárov.
   * @param dir Adresár, ktorého súbory chcem načítať.
   * @return Zoznam súborov.
   */
  private File[] loadLocalFiles(File dir) {
    // When the listing fails it returns null; that becomes an empty array, so nothing is deleted.
    // Sorting gives a stable order.
    File[] files = dir.listFiles(new FileFilterFile());
    if (files == null)
      return new File[0]; // nie je adresár alebo chyba čítania
    Arrays.sort(files);
    return files;
  }

  /**
   * Načíta všetky lokálne zložky, ktoré sa nachádzajú pod koreňovým adresárom, 
   * aj rekurzívne.
   * @return Zoznam zložiek.
   */
  private List<String> loadLocalFolders() {
    List<String> list = new ArrayList<>();
    addRelativeFoldersRekursive(list, null);
    return list;
  }
  
  /**
   * Prídá všetky zložky z adresára "dir" do zoznamu, aj relatívne podzložky 
   * rekurzívne.
   * @param list Zoznam všetkých pridaných zložiek.
   * @param subfolder Relatívna zložka vzhľadom ku koreňovej.
   */
  private void addRelativeFoldersRekursive(List<String> list, String subfolder) {
    // lokálny adresár
    File dir = (subfolder == null) ? localDir : new File(localDir, subfolder);
    
    // A null or empty listing ends the recursion.
    File[] files = dir.listFiles(new FileFilterDir());
    if (files == null || files.length == 0) 
      return;    
    Arrays.sort(files);
    
    for (int i = 0; i < files.length; i++) {
      String h = files[i].getName();
      if (subfolder != null) {
        // Relative paths always use "/", the same form as server folder names.
        h = subfolder + "/" + h;
      }
      list.add(h);
      // Each parent is added before its subfolders, and removeFolders relies on that order when it
      // walks the list backwards.
      addRelativeFoldersRekursive(list, h); // načítať aj podpriečinky
    }
  }
  
  /**
   * Vytvorí alebo aktualizuje súbor na adresári podľa údajov zo servera.
   * @param localFile Súbor na adresári.
   * @param folderPath Zdrojový priečinok na serveri.
   * @param serverFile Údaje o súbore zo servera.
   * @throws Exception
   */
  private void createOrUpdateFile(File localFile, String folderPath, 
    FileItem serverFile) throws Exception {
    // ak súbor existuje, vymažem ho a vytvorím nový
    boolean actualize = localFile.isFile();
    if (actualize) {
      log(Nat.x("Aktualizácia súboru %1", localFile.getAbsolutePath()));
    }
    else {    
      log(Nat.x("Sťahovanie nového súboru %1", localFile.getAbsolutePath()));
    }
    
    Path localPath = Paths.get(localFile.getAbsolutePath());
    
    // dočasný súbor, ktorý sa stiahne, kôli opravenosti súboru
    File tempFile = new File(localFile.getParentFile(), localFile.getName() + ".temp"); 
    Path tempPath = Paths.get(tempFile.getAbsolutePath());
    
    // stiahnutie
    downloadFile(tempPath, folderPath, serverFile); 
    
    // Files.move without REPLACE_EXISTING fails when the target exists, so the old file is deleted
    // first.
    if (actualize) // vymaž zastaraný, pôvodný súbor
      Files.delete(localPath);

    // presuň dočasný súbor na pôvodný
    Files.move(tempPath, localPath); 
    
    // nastav čas poslednej zmeny
    Files.setLastModifiedTime(localPath, FileTime.fromMillis(serverFile.time)); 
    
    // zvýš stiahnuté súbory
    downloadedCount++; 
  }

  /**
   * Stiahne súbor zo servera a uloží ho do cieľového súboru.
   * @param targetPath Cieľový lokálny súbor.
   * @param folderPath Zložka so súborom na serveri.
   * @param serverFile Informácie o súbore na serveri.
   * @throws Exception
   */
  private void downloadFile(Path targetPath, 
      String folderPath, FileItem serverFile) throws Exception {
    // newOutputStream with no options truncates an existing temp file.
    OutputStream os = null; // výstup dát na adresár
    InputStream is = null; // vstup dát zo servera
    try {
      // otvor výstup dát do cieľového súboru
      os = Files.newOutputStream(targetPath);
      // otvor vstup dát z daného súboru zo servera
      is = api.openFile(folderPath, serverFile.name);
    
      // kópiruj dáta zo vstupu do výstupu
      byte[] buf = new byte[1024];
      // read blocks until at least one byte arrives or returns -1 at the end. Stop is checked per
      // 1024-byte block, and an abort leaves a partial temp file.
      for (int n; (n = is.read(buf)) > 0;) {
        checkAbort();
        os.write(buf, 0, n);
      }
    }
    
    finally { // uzavri prúdy    
      // Both streams are closed even when the copy fails, including the open server stream.
      TngUtilities.closeSafe(os);
      TngUtilities.closeSafe(is);
    }
  }

  /**
   * Vyvolá prerušenie, ak bolo požiadané o zastavenie metódou {@link #stop()}.
   * @throws TngExceptionAbort Ak bola požiadavka na prerušenie načítavania.
   */
  private void checkAbort() throws TngExceptionAbort {    
    // Set from another thread through stop() and checked only at these points.
    if (stop)
      throw new TngExceptionAbort();
  }

  /** 
   * Zastavuje načítavanie. 
   */
  public void stop() {
    this.stop = true;
  }

  /** 
   * Prebieha aktualizácie? 
   * @return Prebieha aktualizácie?
   */
  public boolean isRunning() {
    return running;
  }

  /**
   * Filter na adresáre rozlišovaný od súborov.
   */
  private static class FileFilterDir implements FileFilter {    
    @Override
    public boolean accept(File file) {
      return file.isDirectory();
    }
  }

  /**
   * Filter súborov rozlišovaný od adresárov.
   */
  private static class FileFilterFile implements FileFilter {    
    @Override
    public boolean accept(File file) {        
      return file.isFile();
    }

  }
    
  /**
   * Do logu zapíše informačný text.
   * @param text Zapísaný text.
   */
  private void log(String text) {
    logger.write(text);
  }
  
  /**
   * Do logu zapíše text s informáciou o chybe.
   * @param text Zapísaný chybový text.
   */
  private void warning(String text) {
    logger.writeError(text);
  }
  
}
