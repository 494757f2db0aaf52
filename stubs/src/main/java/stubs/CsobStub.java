package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a ČSOB payment terminal (devices.TerminalCsob is its client): protocol "B" packets
 * STX header FS-fields ETX on TCP. It answers T80 (info), T95 (link
 * test), T90 (update), T00/T08 (purchase, with cashback), T04 (refund), T10 (reversal of a
 * transaction of the day by its code F and its data 9/p), T82 (last transaction: -21 reversed,
 * -22 unsuccessful), T65/T60 (subtotals / closing: sums of the day's transactions; T60 starts a
 * new day) and serves the receipts built from each request in parts (class 3 -> class 4).
 * Authorisation codes and data are generated, amounts are echoed. No rule for a declined card is
 * known, so this one declines an amount ending in ,99 (R 11) and asks for the signature check
 * (FLAG bit 1) on an amount ending in ,98.
 * Usage: CsobStub &lt;port&gt; [terminal id, 8 chars]
 */
public class CsobStub
{
  private static final char STX = 2, ETX = 3, FS = 0x1C, GS = 0x1D;
  private static final Charset ISO_8859_2 = Charset.forName("ISO-8859-2");
  private static final int LINES_PER_PART = 8;

  private static String terminalId = "12345678";
  private static final SecureRandom random = new SecureRandom();
  private static final List<Txn> day = new ArrayList<Txn>();
  private static Txn last;

  private static class Txn
  {
    String kind;
    long amount;
    long cashback;
    String vs;
    String autr;
    String data;
    boolean signature;
    boolean declined;
    boolean reversed;
    Date time = new Date();
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("usage: CsobStub <port> [terminal id]");
      System.exit(2);
    }
    if (args.length > 1)
      terminalId = args[1];
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 10, InetAddress.getByName("127.0.0.1")))
    {
      System.out.println("ČSOB terminal stand-in " + terminalId + " on 127.0.0.1:" + args[0]);
      while (true)
      {
        final Socket s = server.accept();
        new Thread(() -> session(s), "csob").start();
      }
    }
  }

  private static void session(Socket s)
  {
    // receipts of the last reply: [0] seller, [1] customer; part = the one being served
    List<List<String>> receipts = new ArrayList<List<String>>();
    List<String> part = new ArrayList<String>();
    try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream())
    {
      String p;
      while ((p = readPacket(in)) != null)
      {
        synchronized (CsobStub.class)
        {
          int len = p.length() >= 38 ? Integer.parseInt(p.substring(29, 33), 16) : -1;
          if (len + 38 != p.length() || p.charAt(1) != 'B' || !p.startsWith("A5A5", 33))
          {
            reply(out, '2', 0, "R-22", "gchybný formát paketu");
            continue;
          }
          char cls = p.charAt(2);
          Map<Character, String> f = fields(p.substring(37, p.length() - 1));
          if (cls == '1')
            request(out, f, receipts);
          else if (cls == '3')
          {
            String t = sub(f.get('9'), 't');
            if (t != null && !t.equals(" ") && !t.isEmpty())
            {
              part.clear();
              int i = t.charAt(0) == 'M' ? 0 : 1;
              if (receipts.size() > i)
                part.addAll(receipts.get(i));
            }
            StringBuilder d = new StringBuilder("9");
            for (int n = 0; n < LINES_PER_PART && !part.isEmpty(); n++)
              d.append(GS).append('T').append(part.remove(0));
            d.append(GS).append('t').append(part.isEmpty() ? '0' : '1');
            send(out, '4', 0, d.toString());
          }
          // class 0 = the till's confirm: nothing to answer
        }
      }
    }
    catch (Exception e)
    {
      System.err.println("csob session: " + e);
    }
  }

  private static void request(OutputStream out, Map<Character, String> f, List<List<String>> receipts) throws Exception
  {
    String t = f.get('T');
    receipts.clear();
    System.out.println("request T" + t + " " + f);
    if ("80".equals(t))
      reply(out, '2', 0, "R0", "gV:1.00");
    else if ("95".equals(t))
      reply(out, '2', 0, "R0", "gspojenie s autorizačným centrom je v poriadku");
    else if ("90".equals(t))
      reply(out, '2', 0, "R0", "gaktualizácia terminálu prebehla");
    else if ("00".equals(t) || "08".equals(t) || "04".equals(t))
      transaction(out, t, f, receipts);
    else if ("10".equals(t))
    {
      Txn x = null;
      for (Txn d : day)
        if (d.autr.equals(f.get('F')) && d.data.equals(sub(f.get('9'), 'p')))
          x = d;
      if (x == null || x.reversed)
      {
        reply(out, '2', 0, "R14", "gtransakcia " + f.get('F') + " nebola nájdená alebo už je zrušená");
        return;
      }
      x.reversed = true;
      last = x;
      receipts.add(receipt(x, "ZRUŠENIE TRANSAKCIE", true));
      receipts.add(receipt(x, "ZRUŠENIE TRANSAKCIE", false));
      reply(out, '2', 0x8002, "R0", "F" + x.autr, "B" + x.amount, "J" + "VISA", "P" + "************1234", "gtransakcia zrušená");
    }
    else if ("82".equals(t))
    {
      if (last == null || last.declined)
        reply(out, '2', 0, "R-22", "gposledná transakcia nebola úspešná");
      else if (last.reversed)
        reply(out, '2', 0, "R-21", "gposledná transakcia bola stornovaná");
      else
      {
        receipts.add(receipt(last, "KÓPIA", true));
        receipts.add(receipt(last, "KÓPIA", false));
        reply(out, '2', 0x0002 | (last.signature ? 1 : 0), "R0", "F" + last.autr, "9" + GS + "p" + last.data,
            "JVISA", "P************1234", "B" + last.amount, "gposledná transakcia bola úspešná");
      }
    }
    else if ("65".equals(t) || "60".equals(t))
    {
      receipts.add(report(t.equals("60")));
      reply(out, '2', 0x8002, "R0", t.equals("60") ? "guzávierka prebehla" : "gmedzisúčet prebehol");
      if (t.equals("60"))
        day.clear();
    }
    else
      reply(out, '2', 0, "R12", "gnepodporovaná operácia T" + t);
  }

  private static void transaction(OutputStream out, String t, Map<Character, String> f, List<List<String>> receipts) throws Exception
  {
    Txn x = new Txn();
    x.kind = t;
    x.vs = f.get('S');
    try
    {
      x.amount = Long.parseLong(f.get('B'));
      x.cashback = t.equals("08") ? Long.parseLong(f.get('C')) : 0;
    }
    catch (Exception e)
    {
      reply(out, '2', 0, "R-22", "gchybná suma");
      return;
    }
    if (x.amount <= 0 || x.cashback < 0 || x.cashback >= x.amount)
      reply(out, '2', 0, "R13", "gneplatná suma");
    else if (!"203".equals(f.get('E')))
      reply(out, '2', 0, "R13", "gnepodporovaná mena " + f.get('E'));
    else if (x.amount % 100 == 99)
    {
      x.declined = true;
      last = x;
      reply(out, '2', 0, "R11", "gtransakcia zamietnutá");
    }
    else
    {
      x.autr = String.format("%06d", random.nextInt(1000000));
      x.data = new SimpleDateFormat("yyMMddHHmmss").format(x.time) + x.autr + String.format("%08X", random.nextInt());
      x.signature = !t.equals("04") && x.amount % 100 == 98;
      day.add(x);
      last = x;
      String title = t.equals("04") ? "VRÁTENIE NA KARTU" : "PLATBA KARTOU";
      receipts.add(receipt(x, title, true));
      receipts.add(receipt(x, title, false));
      // The card fields J and P are fixed here (VISA, a number masked to end in 1234) for every
      // approved transaction, and the receipts repeat them; a real terminal returns the card that
      // was actually presented.
      reply(out, '2', 0x8002 | (x.signature ? 1 : 0), "R0", "F" + x.autr, "9" + GS + "p" + x.data, "JVISA",
          "P************1234", "B" + x.amount, "gschválené");
    }
  }

  private static List<String> receipt(Txn x, String title, boolean seller)
  {
    List<String> r = new ArrayList<String>();
    r.add("2ČSOB");
    r.add("3" + title);
    r.add("3Terminál: " + terminalId);
    r.add("3" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
    r.add("3Karta: VISA ************1234");
    r.add("3Autorizačný kód: " + x.autr);
    if (x.vs != null)
      r.add("3VS: " + x.vs);
    r.add("2SUMA " + money(x.amount) + " CZK");
    if (x.cashback > 0)
      r.add("3z toho cashback " + money(x.cashback) + " CZK");
    if (seller && x.signature && !x.reversed)
      r.add("3Podpis: ......................");
    r.add("3" + (seller ? "Obchodník" : "Zákazník"));
    return r;
  }

  private static List<String> report(boolean closing)
  {
    long[] count = new long[4], sum = new long[4]; // purchases, cashback, refunds, reversed
    for (Txn x : day)
    {
      int i = x.reversed ? 3 : x.kind.equals("04") ? 2 : 0;
      count[i]++;
      sum[i] += x.amount;
      if (x.cashback > 0 && !x.reversed)
      {
        count[1]++;
        sum[1] += x.cashback;
      }
    }
    List<String> r = new ArrayList<String>();
    r.add("2ČSOB");
    r.add("3" + (closing ? "UZÁVIERKA" : "MEDZISÚČET"));
    r.add("3Terminál: " + terminalId);
    r.add("3" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
    String[] names = { "Platby", "Cashback", "Vrátenia", "Zrušené" };
    for (int i = 0; i < 4; i++)
      r.add("3" + names[i] + ": " + count[i] + " ks " + money(sum[i]) + " CZK");
    r.add("2SPOLU " + money(sum[0] - sum[2]) + " CZK");
    return r;
  }

  private static String money(long hundredths)
  {
    return String.format("%s%d,%02d", hundredths < 0 ? "-" : "", Math.abs(hundredths) / 100, Math.abs(hundredths) % 100);
  }

  /** one packet STX..ETX as ISO-8859-1 text (byte = char), null at the end of the stream */
  private static String readPacket(InputStream in) throws Exception
  {
    int c;
    while ((c = in.read()) != STX)
      if (c < 0)
        return null;
    StringBuilder p = new StringBuilder().append(STX);
    do
    {
      if ((c = in.read()) < 0)
        return null;
      p.append((char) c);
    }
    while (c != ETX);
    return p.toString();
  }

  private static Map<Character, String> fields(String data)
  {
    Map<Character, String> m = new HashMap<Character, String>();
    for (String field : data.split(String.valueOf(FS)))
      if (field.length() > 1 && !m.containsKey(field.charAt(0)))
        m.put(field.charAt(0), field.substring(1));
    return m;
  }

  private static String sub(String field, char tag)
  {
    if (field == null)
      return null;
    for (String s : field.split(String.valueOf(GS)))
      if (s.length() > 0 && s.charAt(0) == tag)
        return s.substring(1);
    return null;
  }

  private static void reply(OutputStream out, char cls, int flag, String... fields) throws Exception
  {
    StringBuilder d = new StringBuilder();
    for (String field : fields)
      d.append(FS).append(field);
    send(out, cls, flag, d.length() == 0 ? "" : d.substring(1));
  }

  /** data = the fields without the leading FS of the first one, texts in Unicode */
  private static void send(OutputStream out, char cls, int flag, String data) throws Exception
  {
    byte[] d = (FS + data).getBytes(ISO_8859_2);
    String head = STX + "B" + cls + "01" + String.format("%-8s", terminalId) + new SimpleDateFormat("yyMMddHHmmss").format(new Date())
        + String.format("%04x%04x", flag, d.length) + "A5A5";
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(head.getBytes(StandardCharsets.ISO_8859_1));
    b.write(d);
    b.write(ETX);
    out.write(b.toByteArray());
    out.flush();
  }
}
