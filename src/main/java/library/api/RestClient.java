package library.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import library.TngUtilities;

import org.xml.sax.InputSource;

/**
 * Komunikácia s Tangram Services pomocou API podľa zásad REST.
 */
public final class RestClient {

  /**
   * Volá uvedenú metódou GET a vráti výsledok (XML strom).
   * @param url Adresa.
   * @return Koreňový prvok výsledku (strom).
   * @throws Exception
   */
  public static XmlNode getXmlNodeMethodGet(URL url) throws Exception {
    HttpURLConnection con = null;
    
    try {
      con = openMethodGet(url);
      // The parser reads the whole body before the finally block disconnects.
      InputStream is = con.getInputStream();
      return XmlNodeUtils.xmlToNode(new InputSource(is));
    }
    
    finally {
      closeSafe(con);
    }
  }

  /**
   * Volá uvedenú metódou POST a vráti výsledok (XML strom).
   * @param url Adresa.
   * @param data Dáta odoslané na server.
   * @return Koreňový prvok výsledku (strom).
   * @throws Exception
   */
  public static XmlNode getXmlNodeMethodPost(URL url, byte[] data) throws Exception {
    HttpURLConnection con = null;
    
    try {
      con = openMethodPost(url, data);
      InputStream is = con.getInputStream();
      return XmlNodeUtils.xmlToNode(new InputSource(is));
    }
    
    finally {
      closeSafe(con);
    }
  }

  /**
   * Otvorí spojenie so serverom a volaním uvedeneného adresu url valnou metodou GET. 
   * @param url Adresa.
   * @return Otvorené spojenie.
   * @throws Exception
   */
  public static HttpURLConnection openMethodGet(URL url) throws Exception {
    HttpURLConnection con = null;
    
    con = (HttpURLConnection) url.openConnection();
    // The header is sent even though a GET request has no body.
    con.setRequestProperty("Content-Type", "application/xml");
    con.setRequestMethod("GET");
    // Every call goes to the server instead of a cache.
    con.setUseCaches(false);
    try {
      connect(con);
    } catch (Exception e) {
      closeSafe(con);
      throw e;
    }
    
    return con;
  }

  /**
   * Otvorí spojenie so serverom a volaním uvedeneného adresu url metodou POST. 
   * @param url Adresa.
   * @param data Dáta odoslané na adresu.
   * @return Otvorené spojenie.
   * @throws Exception
   */
  public static HttpURLConnection openMethodPost(URL url, byte[] data) throws Exception {
    HttpURLConnection con = null;
    
    con = (HttpURLConnection) url.openConnection();
    con.setRequestProperty("Content-Type", "application/xml");
    con.setRequestMethod("POST");
    con.setUseCaches(false);
    con.setDoOutput(true);

    // The body is written before connect, and getResponseCode then sends the request and waits for
    // the reply.
    try {
      OutputStream os = con.getOutputStream();
      os.write(data);
      os.flush();
      os.close();

      connect(con);
    } catch (Exception e) {
      closeSafe(con);
      throw e;
    }
    return con;
  }
  
  /**
   * Otvorí spojenie HTTP.
   * @param con Spojenie HTTP.
   * @throws Exception
   */
  private static void connect(HttpURLConnection con) throws Exception {
    // Only status 200 counts as success; any other code, including other 2xx codes, throws.
    if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
      return;
    
    String error = "";
    InputStream is = con.getErrorStream();
    if (is != null) {
      error = TngUtilities.readString(con.getErrorStream(), "UTF-8");
    }
    
    // The error body text becomes the message. An empty body gives e.g. "HTTP error 404".
    if (error.length() == 0)
      throw new Exception("HTTP error " + con.getResponseCode());
    else
      throw new Exception(error);    
  }

  /**
   * Uzaviera spojenie HTTP aj bez chyby.
   * @param con Uzavieraná spojenie HTTP.
   */
  private static void closeSafe(HttpURLConnection con) {
    // The connection is null when opening failed. Errors from disconnect are swallowed so they do
    // not replace the exception being thrown.
    if (con == null)
      return;
    try {
      con.disconnect();
    } catch (Throwable e) {
    }
  }

}
