package library.api;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kasa.AppInfo;
import kasa.Kasa;
import kasa.KasaShare;

import library.Nat;
import library.Stopwatch;
import library.TngUtilities;

/**
 * API na Tangram Services.
 */
public class Api {

  /** Predvolená adresa (host) na Tangram Services. */
  public static final String DEF_HOST = "localhost";

  /** Predvolený port na Tangram Services. */
  public static final int DEF_PORT = 8080;

  private final String host;
  private final int port;
  private boolean connected;
  /**
   * One stopwatch is shared by every Api instance, so it measures time since any instance last
   * succeeded.
   */
  private static Stopwatch stopwatchLastConnected = new Stopwatch();

  /**
   * Inicializuje API.
   * @param host Adresa (host) na Tangram Services.
   * @param port Port na Tangram Services.
   */
  public Api(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * Zistí, či je spojenie aktívne.
   * @return Je spojenie aktívne?
   */
  public synchronized boolean isConnected() {
    return connected;
  }

  /**
   * Stopky za časom, kedy bolo spojenie obnovené.
   * @return Stopky časového intervalu.
   */
  public Stopwatch getStopwatchLastConnected() {
    return stopwatchLastConnected;
  }

  /**
   * Stav API po úspešnom spojení.
   */
  private synchronized void changeStatusConnected() {
    // The status text changes only when the state flips to connected, so repeated successful calls
    // do not rewrite it; the stopwatch still restarts on every success.
    if (!connected) {
      connected = true;
      Kasa.setStatusApi(Nat.x("Tangram Services úspešne pripojené"));
    }
    stopwatchLastConnected.start();
  }

  /**
   * Stav API po chybe spojenia.
   * @param e Výnimka.
   */
  private synchronized void changeStatusError(Throwable e) {    
    // Every failure marks the API disconnected, so the next success reports the connection again.
    connected = false;
    Kasa.setStatusApi(Nat.x("Chyba pripojenia Tangram Services: %1", 
        TngUtilities.exceptionText(e)));  
  }
  
  /**
   * Overí pripojenie na Tangram Services pomocou volania brány "info".
   * @throws Exception Chyba pripojenia.
   */
  public void checkConnection() throws Exception {
    try {
      URL url = createUrl("info", null);
      
      XmlNode nodeRoot = RestClient.getXmlNodeMethodGet(url);
      XmlNode nodeInfo = XmlNodeUtils.getChildAloneOrException(nodeRoot, "info");
      
      BigDecimal versionServices = nodeInfo.getNumberNotNull("versionServices");      
      // A service older than required is refused; for example, required 2.1 against service 2.0
      // gives compareTo > 0. Equal or newer versions pass.
      if (AppInfo.API_VERSION.compareTo(versionServices) > 0) {
        throw new Exception(Nat.x("Verzia Tangram Services je %1, požaduje "
            + "sa minimálne verzia %2", versionServices, AppInfo.API_VERSION));  
      }
      
      changeStatusConnected();
    } catch (Throwable e) {
      changeStatusError(e);
      throw e;
    }
  }

  /**
   * Vytvorí objekt URL (ukazovateľ) na konkrétnu API bránu.
   * @param service URL brány.
   * @param params Parametere oddelené znakom &.
   * @return URL brány.
   * @throws Exception
   */
  private URL createUrl(String service, String params) throws Exception {
    // The client identifier is always appended last, e.g. "folder=a&client=...". Only this value
    // is encoded here, so callers pass params already encoded.
    String ident = "client=" + encode("PCKASA." + KasaShare.config.kasaKod);    
    if (params == null) {
      params = ident;
    } else {
      params += "&" + ident;
    }    
    // The service name goes into the path as given, without encoding.
    return new URL("http", host, port, "/tangram/" + service + "?" + params);
  }

  /**
   * Vypočíta bezpečnú podobu textu pre URL adresu.
   * @param value Pôvodná reťazec.
   * @return Reťazec pre URL.
   * @throws Exception
   */
  private String encode(String value) throws Exception {
    return URLEncoder.encode(value, "UTF-8");
  }

  /**
   * Volá konkrétnu API bránu metódou GET a vráti výsledok (XML strom).
   * V prípade chyby spojenia upraví stav spojenia.
   * @param service URL brány.
   * @param params Parameter oddelené znakom &.
   * @return Koreňový prvok výsledku (strom).
   * @throws Exception
   */
  private XmlNode getXmlNodeMethodGet(String service, String params) throws Exception {
    try {
      URL url = createUrl(service, params);
      XmlNode node = RestClient.getXmlNodeMethodGet(url);
      // The state is marked connected only after the whole response parsed without error.
      changeStatusConnected();
      return node;
    } catch (Throwable e) {
      changeStatusError(e);
      throw e;
    }
  }

  /**
   * Otvorí vstup dát volania konkrétnej API brány metódou GET.
   * V prípade chyby spojenia upraví stav spojenia.
   * @param service URL brány.
   * @param params Parameter oddelené znakom &.
   * @return Vstup dát.
   * @throws Exception
   */
  private InputStream getInputStreamMethodGet(String service, String params) throws Exception {
    try {
      URL url = createUrl(service, params);
      // The stream is returned open and the caller must close it. The call counts as connected
      // once the status is 200, before any body is read.
      InputStream is = RestClient.openMethodGet(url).getInputStream();
      changeStatusConnected();
      return is;
    } catch (Throwable e) {
      changeStatusError(e);
      throw e;
    }
  }

  /**
   * Načíta zoznam zložiek.
   * @param folder Zložka.
   * @param recursive Prehľadávať zároveň aj všetky podzložky.
   * @return Zoznam zložiek.
   * @throws Exception
   */
  public List<String> loadFolders(String folder, boolean recursive) throws Exception {    
    String params = "folder=" + encode(folder) + "&recursive=" + (recursive ? "true" : "false");
    
    XmlNode nodeRoot = getXmlNodeMethodGet("files/folders", params);

    List<String> items = new ArrayList<>();
    // An empty <folders/> element is stored as a value, not a child, so the root has no children
    // and the list is empty.
    if (nodeRoot.noneChildren()) 
      return items;
    
    XmlNode nodeItems = XmlNodeUtils.getChildAloneOrException(nodeRoot, "folders");    
    for (XmlNode child : nodeItems.getChildren()) {
      // Children with other names are skipped.
      if ("folder".equals(child.getName())) {
        items.add(child.getStrNotNull("name"));
      }
    }   
    return items;
  }

  /**
   * Načíta všetky súbory v zložke (bez podzložiek).
   * @param folder Adresár so súbormi.
   * @return Zoznam informácií o súboroch.
   * @throws Exception
   */
  public List<FileItem> loadFiles(String folder) throws Exception {    
    String params = "folder=" + encode(folder);
    
    XmlNode nodeRoot = getXmlNodeMethodGet("files/files", params);

    List<FileItem> items = new ArrayList<>();
    if (nodeRoot.noneChildren())
      return items;

    XmlNode nodeItems = XmlNodeUtils.getChildAloneOrException(nodeRoot, "folderFiles");    
    for (XmlNode child : nodeItems.getChildren()) {
      if ("file".equals(child.getName())) {
        items.add(loadFileItem(child));
      }
    }   
    return items;
  }

  /**
   * Vytvorí informáciu o súbore podľa XML prvku.
   * @param node Koreňový prvok súboru.
   * @return Informácie o súbore.
   * @throws Exception
   */
  private FileItem loadFileItem(XmlNode node) throws Exception {
    FileItem item = new FileItem();
    item.name = node.getStrNotNull("file");
    // A missing size gives -1, which never equals a local file length, so Loader always downloads
    // such a file.
    item.size = node.getLong("size", -1);
    // The time comes from a seconds-precision text, so its milliseconds part is always 0.
    item.time = node.getDateTimeNotNull("time").getTime();    
    return item;
  }
  
  /**
   * Otvorí vstup do stiahnutia konrétneho súboru.
   * V prípade chyby je vyhodená výnimka.
   * @param folder Adresár.
   * @param file Názov súboru.
   * @return Vstup dát, z ktorého sa stiahne dáta.
   * @throws Exception
   */
  public InputStream openFile(String folder, String file) throws Exception {    
    String params = "folder=" + encode(folder) + "&file=" + encode(file);
    return getInputStreamMethodGet("files/download", params);
  }

}
