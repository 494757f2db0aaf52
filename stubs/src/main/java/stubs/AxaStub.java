package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the Axa and Printec payment terminals, speaking the line protocol that
 * devices.TerminalAxa assumes (its top comment): "CMD;arg..." in, receipt lines "T;", progress
 * "P;" and "OK;autr;operator;customer;amount;warning" or "ERR;code;text" out. Card payments and
 * refunds are booked at once; cheque and mobile top-up reservations wait for REALIZE and are
 * dropped by UNREALIZE or when the connection closes. A cheque or top-up barcode is known from the
 * barcodes file (lines "barcode;amount;issuer"). An amount ending in .99 is declined. DX/DZ print
 * the sums of the day's transactions, DZ starts a new day. With a terminal id, the greeting must
 * carry it (Printec: "HELLO;id;application").
 * Usage: AxaStub &lt;port&gt; [barcodes file|-] [terminal id]
 */
public class AxaStub
{
  private static final SecureRandom random = new SecureRandom();
  private static final List<String[]> day = new ArrayList<String[]>(); // kind, autr, operator, amount, barcode
  private static String[] last;
  private static String barcodes;
  private static String terminalId;

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("usage: AxaStub <port> [barcodes file|-] [terminal id]");
      System.exit(2);
    }
    barcodes = args.length > 1 && !args[1].equals("-") ? args[1] : null;
    terminalId = args.length > 2 ? args[2] : null;
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 10, InetAddress.getByName("127.0.0.1")))
    {
      System.out.println("Axa/Printec terminal stand-in on 127.0.0.1:" + args[0]);
      while (true)
      {
        final Socket s = server.accept();
        new Thread(() -> session(s), "axa").start();
      }
    }
  }

  private static void session(Socket s)
  {
    List<String[]> reserved = new ArrayList<String[]>();
    try (Socket socket = s;
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8))
    {
      String line = in.readLine();
      String[] hello = line == null ? new String[0] : line.split(";", -1);
      if (hello.length == 0 || !hello[0].equals("HELLO"))
        return;
      if (terminalId != null && (hello.length < 2 || !hello[1].equals(terminalId)))
      {
        send(out, "ERR;10;neznámy terminál " + (hello.length > 1 ? hello[1] : ""));
        return;
      }
      send(out, "OK;;;;;stand-in 1.0");
      while ((line = in.readLine()) != null)
      {
        System.out.println("request " + line);
        synchronized (AxaStub.class)
        {
          command(line.split(";", -1), out, reserved);
        }
      }
    }
    catch (Exception e)
    {
      System.err.println("axa session: " + e);
    }
    synchronized (AxaStub.class)
    {
      day.removeAll(reserved);
    }
  }

  private static void command(String[] c, PrintWriter out, List<String[]> reserved) throws Exception
  {
    String cmd = c[0];
    if (cmd.equals("PAY") || cmd.equals("REFUND") || cmd.equals("MEALPAY"))
    {
      BigDecimal amount = new BigDecimal(c[1]);
      if (amount.signum() <= 0 || amount.remainder(BigDecimal.ONE).compareTo(new BigDecimal("0.99")) == 0)
      {
        send(out, "P;vložte kartu", "ERR;05;transakcia zamietnutá");
        return;
      }
      // Every PAY and REFUND is booked with the scheme VISA, and its receipt and OK line use a
      // fixed masked number ending 1234 because the barcode slot is empty; a real terminal reports
      // the card that was actually presented.
      String[] x = { cmd, String.format("%06d", random.nextInt(1000000)), cmd.equals("MEALPAY") ? "STRAVNÁ KARTA" : "VISA", c[1], "" };
      day.add(x);
      last = x;
      List<String> r = receipt(cmd.equals("REFUND") ? "VRÁTENIE NA KARTU" : "PLATBA KARTOU", x);
      if (cmd.equals("PAY") && c.length > 2 && !c[2].isEmpty())
        r.add("T;z toho cashback " + c[2]);
      if (c.length > 3 && !c[3].isEmpty())
        r.add("T;VS: " + c[3]);
      r.add(0, "P;vložte kartu");
      r.add(ok(x, ""));
      send(out, r.toArray(new String[0]));
    }
    else if (cmd.equals("REVERT") || cmd.equals("MEALREVERT") || cmd.equals("MOBILEREVERT"))
    {
      String autr = cmd.equals("MOBILEREVERT") ? c[2] : c[1];
      String[] x = find(autr);
      if (x == null || (!cmd.equals("MOBILEREVERT") && new BigDecimal(c[2]).abs().compareTo(new BigDecimal(x[3])) != 0))
      {
        send(out, "ERR;14;transakcia " + autr + " nebola nájdená alebo nesúhlasí suma");
        return;
      }
      day.remove(x);
      reserved.remove(x);
      x[0] = "REVERSED";
      last = x;
      List<String> r = receipt("ZRUŠENIE TRANSAKCIE", x);
      r.add(ok(x, ""));
      send(out, r.toArray(new String[0]));
    }
    else if (cmd.equals("CHEQUE") || cmd.equals("MOBILE"))
    {
      String[] b = barcode(c[1]);
      if (b == null)
      {
        send(out, "ERR;20;neznámy čiarový kód " + c[1]);
        return;
      }
      String[] x = { cmd, String.format("%06d", random.nextInt(1000000)), b[2], b[1], c[1] };
      day.add(x);
      reserved.add(x);
      last = x;
      send(out, "T;" + (cmd.equals("CHEQUE") ? "POŠTOVÁ POUKÁŽKA " : "DOBITIE ") + c[1], ok(x, ""));
    }
    else if (cmd.equals("REALIZE") || cmd.equals("UNREALIZE"))
    {
      if (cmd.equals("UNREALIZE"))
        day.removeAll(reserved);
      List<String> r = new ArrayList<String>();
      for (String[] x : reserved)
        r.add("T;" + (cmd.equals("REALIZE") ? "POTVRDENÉ " : "ZRUŠENÉ ") + x[4] + " " + x[3] + " AC " + x[1]);
      reserved.clear();
      r.add("OK;;;;;");
      send(out, r.toArray(new String[0]));
    }
    else if (cmd.equals("LAST"))
    {
      if (last == null)
        send(out, "ERR;21;žiadna transakcia");
      else
      {
        List<String> r = receipt("KÓPIA", last);
        r.add(ok(last, last[0].equals("REVERSED") ? "posledná transakcia bola zrušená" : ""));
        send(out, r.toArray(new String[0]));
      }
    }
    else if (cmd.equals("TESTAC") || cmd.equals("TESTAVAS") || cmd.equals("TMS"))
      send(out, "P;spojenie", "OK;;;;;");
    else if (cmd.equals("DX") || cmd.equals("DZ"))
    {
      List<String> r = new ArrayList<String>();
      r.add("T;" + (cmd.equals("DZ") ? "UZÁVIERKA " : "MEDZISÚČET ") + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()));
      String[] kinds = { "PAY", "REFUND", "MEALPAY", "CHEQUE", "MOBILE" };
      String[] names = { "Platby kartou", "Vrátenia", "Stravné karty", "Poštové poukážky", "Dobitia" };
      for (int i = 0; i < kinds.length; i++)
      {
        int n = 0;
        BigDecimal sum = BigDecimal.ZERO;
        for (String[] x : day)
          if (x[0].equals(kinds[i]))
          {
            n++;
            sum = sum.add(new BigDecimal(x[3]));
          }
        r.add("T;" + names[i] + ": " + n + " ks " + sum.setScale(2).toPlainString());
      }
      if (cmd.equals("DZ"))
        day.clear();
      r.add("OK;;;;;");
      send(out, r.toArray(new String[0]));
    }
    else
      send(out, "ERR;12;nepodporovaná operácia " + cmd);
  }

  private static String[] find(String autr)
  {
    for (String[] x : day)
      if (x[1].equals(autr))
        return x;
    return null;
  }

  private static String[] barcode(String code) throws Exception
  {
    if (barcodes == null)
      return null;
    for (String line : Files.readAllLines(Paths.get(barcodes), StandardCharsets.UTF_8))
    {
      String[] p = line.trim().split(";");
      if (p.length == 3 && p[0].equals(code))
        return p;
    }
    return null;
  }

  private static List<String> receipt(String title, String[] x)
  {
    List<String> r = new ArrayList<String>();
    r.add("T;" + title);
    r.add("T;" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
    r.add("T;" + x[2] + (x[4].isEmpty() ? " ************1234" : " " + x[4]));
    r.add("T;Autorizačný kód: " + x[1]);
    r.add("T;SUMA " + x[3]);
    return r;
  }

  private static String ok(String[] x, String text)
  {
    return "OK;" + x[1] + ";" + x[2] + ";" + (x[4].isEmpty() ? "************1234" : x[4]) + ";" + x[3] + ";" + text;
  }

  private static void send(PrintWriter out, String... lines)
  {
    for (String l : lines)
      out.print(l + "\n");
    out.flush();
  }
}
