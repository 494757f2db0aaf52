package plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import library.Nat;
import library.TngLogFile;
import library.TngUtilities;

import swing.TngMsgException;
import swing.TngSwing;

/**
 * Client of the Niké prize server (payout of winning lottery tickets). The server's protocol is
 * not known; assumed here is a plain HTTP GET exchange with the host given by the system
 * property nike.url (there is no host setting): /ping, /verify and /payout with the parameters
 * org, test, sklad, ticket, amount and the key in the header X-Key. The answer is 200 with
 * "prize=&lt;amount&gt;" or "OK"; a 4xx answer is a refusal whose body is the text shown to the user.
 */
public final class Nike
{
  public static final BigDecimal DEF_LIMIT = new BigDecimal("1000.00");

  public static boolean enabled;
  public static boolean test;
  public static boolean log;
  public static String organization;
  public static String key;
  public static BigDecimal limit = DEF_LIMIT;

  private static final int TIMEOUT = 30000;

  private Nike()
  {
  }

  public static void checkConfig()
  {
    if (!enabled) return;

    if (TngUtilities.isEmpty(organization) || TngUtilities.isEmpty(key))
      TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul Niké, ale nie je nastavená organizácia alebo autorizačný kľúč"));

    if (TngUtilities.isEmpty(getUrl()))
      TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul Niké, ale nie je nastavená adresa servera Niké"));
  }

  public static void testConnection(String org, String key, boolean test, boolean log) throws Exception
  {
    call("ping", org, key, test, log, "");
  }

  /**
   * Returns the prize of the ticket; a refusal or a prize over the limit throws TngMsgException.
   */
  public static BigDecimal verify(String sklad, String zrebId) throws Exception
  {
    checkEnabled();
    String answer = call("verify", organization, key, test, log, "&sklad=" + enc(sklad) + "&ticket=" + enc(zrebId));
    if (!answer.startsWith("prize="))
      throw new Exception(Nat.x("Neočakávaná odpoveď servera Niké: %1", answer));

    BigDecimal prize = new BigDecimal(answer.substring(6).trim());
    if (prize.signum() <= 0)
      throw new TngMsgException(Nat.x("Žreb %1 nie je výherný", zrebId));
    if (limit != null && prize.compareTo(limit) > 0)
      throw new TngMsgException(Nat.x("Výhra %1 presahuje limit %2 pre vyplatenie na pokladnici",
          TngUtilities.numberToString(prize), TngUtilities.numberToString(limit)));
    return prize;
  }

  public static void payout(String sklad, String zrebId, BigDecimal amount) throws Exception
  {
    checkEnabled();
    call("payout", organization, key, test, log, "&sklad=" + enc(sklad) + "&ticket=" + enc(zrebId)
        + "&amount=" + enc(amount.toPlainString()));
  }

  private static void checkEnabled() throws TngMsgException
  {
    if (!enabled)
      throw new TngMsgException(Nat.x("Vyplácanie žrebov Niké nie je v pokladnici povolené"));
  }

  private static String getUrl()
  {
    return System.getProperty("nike.url");
  }

  private static String enc(String value) throws Exception
  {
    return URLEncoder.encode(value == null ? "" : value, "UTF-8");
  }

  private static String call(String service, String org, String key, boolean test, boolean log, String params)
      throws Exception
  {
    String base = getUrl();
    if (TngUtilities.isEmpty(base))
      throw new TngMsgException(Nat.x("Nie je nastavená adresa servera Niké"));

    String url = base + (base.endsWith("/") ? "" : "/") + service + "?org=" + enc(org) + "&test=" + (test ? "1" : "0") + params;
    TngLogFile logFile = null;
    HttpURLConnection c = null;
    if (log)
    {
      logFile = new TngLogFile();
      logFile.open(new File("log"), "nike");
      logFile.write("GET " + url);
    }

    try
    {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(TIMEOUT);
      c.setReadTimeout(TIMEOUT);
      c.setUseCaches(false);
      c.setRequestProperty("X-Key", key == null ? "" : key);
      int code = c.getResponseCode();
      InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
      String body = read(in).trim();
      if (logFile != null)
        logFile.write(code + " " + body);

      if (code == 200)
        return body;
      if (code >= 400 && code < 500 && body.length() > 0)
        throw new TngMsgException(body);
      throw new Exception(Nat.x("Server Niké vrátil chybu %1 %2", code, body));
    }
    catch (Exception e)
    {
      if (logFile != null)
        logFile.writeError(e);
      throw e;
    }
    finally
    {
      if (c != null)
        c.disconnect();
      if (logFile != null)
        logFile.close();
    }
  }

  private static String read(InputStream in) throws Exception
  {
    if (in == null)
      return "";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    int n;
    while ((n = in.read(b)) > 0)
      out.write(b, 0, n);
    in.close();
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
