/*
 * Loads the winning tickets into a map before starting a loopback HttpServer with one synchronized
 * handler. The handler checks the organisation and the X-Key header first, so a wrong key fails
 * even /ping with 403. It then checks for an unknown ticket (404) before a paid one (409). The
 * paid file is read again on each request, so payouts survive a restart. /payout compares amounts
 * by value, so 10 and 10.00 match, before it appends the ticket.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Niké prize server that plugin.Nike calls (its real protocol is not known; this
 * speaks the plain HTTP exchange described in plugin/Nike.java): GET /ping, /verify and /payout
 * with org, test, sklad, ticket, amount and the key in the header X-Key. It knows the tickets of a
 * file (lines "winning-code;prize"), refuses an unknown organisation or key, an unknown ticket,
 * a wrong amount, and a ticket paid twice; paid tickets are appended to &lt;tickets&gt;.paid.
 * Usage: NikeStub &lt;port&gt; &lt;organisation&gt; &lt;key&gt; &lt;tickets file&gt;
 */
public class NikeStub
{
  private static String organization;
  private static String key;
  private static final Map<String, BigDecimal> prizes = new LinkedHashMap<String, BigDecimal>();
  private static Path paidFile;

  public static void main(String[] args) throws Exception
  {
    if (args.length < 4)
    {
      System.err.println("usage: NikeStub <port> <organisation> <key> <tickets file>");
      System.exit(2);
    }
    organization = args[1];
    key = args[2];
    for (String line : Files.readAllLines(Paths.get(args[3]), StandardCharsets.UTF_8))
    {
      String[] p = line.trim().split(";");
      if (p.length == 2 && !line.startsWith("#"))
        prizes.put(p[0].trim(), new BigDecimal(p[1].trim()));
    }
    paidFile = Paths.get(args[3] + ".paid");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", NikeStub::handle);
    server.start();
    System.out.println("Niké stand-in on 127.0.0.1:" + args[0] + " with " + prizes.size() + " tickets");
  }

  private static synchronized void handle(HttpExchange ex) throws IOException
  {
    try
    {
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      if (!organization.equals(q.get("org")) || !key.equals(ex.getRequestHeaders().getFirst("X-Key")))
      {
        send(ex, 403, "Neplatná organizácia alebo autorizačný kľúč");
        return;
      }
      String service = ex.getRequestURI().getPath();
      if (service.equals("/ping"))
      {
        send(ex, 200, "OK");
        return;
      }

      String ticket = q.get("ticket");
      BigDecimal prize = ticket == null ? null : prizes.get(ticket);
      if (prize == null)
      {
        send(ex, 404, "Žreb " + ticket + " nie je výherný");
        return;
      }
      if (isPaid(ticket))
      {
        send(ex, 409, "Žreb " + ticket + " už bol vyplatený");
        return;
      }

      if (service.equals("/verify"))
        send(ex, 200, "prize=" + prize.toPlainString());
      else if (service.equals("/payout"))
      {
        String amount = q.get("amount");
        if (amount == null || new BigDecimal(amount).compareTo(prize) != 0)
        {
          send(ex, 400, "Suma " + amount + " nezodpovedá výhre " + prize.toPlainString());
          return;
        }
        Files.write(paidFile, (ticket + ";" + q.get("sklad") + ";" + amount + "\n").getBytes(StandardCharsets.UTF_8),
            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        send(ex, 200, "OK");
      }
      else
        send(ex, 404, "Neznáma služba " + service);
    }
    catch (Exception e)
    {
      send(ex, 500, String.valueOf(e));
    }
  }

  private static boolean isPaid(String ticket) throws IOException
  {
    if (!Files.exists(paidFile))
      return false;
    List<String> lines = Files.readAllLines(paidFile, StandardCharsets.UTF_8);
    for (String l : lines)
    {
      if (l.startsWith(ticket + ";"))
        return true;
    }
    return false;
  }

  private static Map<String, String> query(String raw)
  {
    Map<String, String> m = new HashMap<String, String>();
    if (raw == null)
      return m;
    for (String p : raw.split("&"))
    {
      int i = p.indexOf('=');
      if (i > 0)
        m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  private static void send(HttpExchange ex, int code, String text) throws IOException
  {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody())
    {
      out.write(body);
    }
  }
}
