/*
 * Every counter, Z record and journal lives in fields of one instance and starts empty at each
 * launch, whereas a fiscal printer keeps its fiscal memory across power cycles.
 */
package stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an Efox (ELCOM) fiscal printer as devices.FiskalEfox drives it: requests
 * "cmd TAB REQ [TAB params] LF", answers "cmd TAB RSP TAB err [TAB fields] LF" in Windows-1250.
 * It keeps the device's memory while it runs: receipt, cash-in, cash-out and Z counters, the open
 * fiscal day, VAT slots (1: 20 %, 2: 10 %, 3: zero rate, 4: invoice payments, 5: unused; other
 * slots are refused with error 217), the sums of the open document (payments must match them),
 * day totals for the X/Z reports, Z records for interval reports, and the text and binary
 * journals that the driver reads line by line and confirms with their SHA-1. A document left
 * open (the till stopped mid-print) keeps the printer out of its monitor state until the reset
 * (rP) that the driver sends on its next connect voids it. Printed paper goes to standard output.
 * Usage: EfoxStub &lt;port&gt;         (TCP on 127.0.0.1, the driver's default port is 49999)
 *        EfoxStub &lt;serial path&gt;  (one end of a socat pty pair, opened as a file)
 */
public class EfoxStub
{
  private static final Charset CP = Charset.forName("windows-1250");
  private static final int[] VAT_FLAG = { 1, 1, 2, 5, 0 };
  private static final int[] VAT_RATE = { 20, 10, 0, 0, 0 };
  private static final String DKP = "8880012345678";
  private static final int WIDTH = 40, TRAILER = 3, JOURNAL_SIZE = 20000;
  private static final Map<Integer, String> ERRORS = new HashMap<Integer, String>();
  static
  {
    ERRORS.put(106, "Nesprávna hodnota parametra");
    ERRORS.put(109, "Objekt alebo údaj neexistuje");
    ERRORS.put(207, "Stav FP nedovoľuje vykonanie príkazu");
    ERRORS.put(213, "Nesprávne množstvo");
    ERRORS.put(214, "Nesprávny finančný parameter");
    ERRORS.put(217, "Nesprávna daňová skupina");
    ERRORS.put(218, "Nesprávna jednotková cena");
    ERRORS.put(219, "Nesprávny dátum");
    ERRORS.put(224, "Je potrebné vykonať dennú uzávierku");
    ERRORS.put(405, "Chýba povinný parameter");
    ERRORS.put(406, "Neznámy príkaz");
    ERRORS.put(501, "Žurnál ešte nebol prečítaný");
  }

  private static class Err extends Exception
  {
    final int code;
    Err(int code) { super(ERRORS.get(code)); this.code = code; }
  }

  /** One business day of a journal: its lines, and the first line and start of each document. */
  private static class Day
  {
    int report;
    boolean closed;
    Date date = new Date();
    final List<String> lines = new ArrayList<String>();
    final List<Integer> docFirst = new ArrayList<Integer>();
    final List<Date> docTime = new ArrayList<Date>();
  }

  private final SimpleDateFormat sdfDT = new SimpleDateFormat("ddMMyyyyHHmmss");
  private final SimpleDateFormat sdfDTm = new SimpleDateFormat("ddMMyyyyHHmm");
  private final SimpleDateFormat sdfD = new SimpleDateFormat("ddMMyyyy");
  private final SimpleDateFormat sdfPrint = new SimpleDateFormat("dd.MM.yyyy HH:mm");
  private final Map<Integer, String> props = new HashMap<Integer, String>();
  private int cntIn, cntOut, cntRec, cntZ, progress;
  private boolean dayOpen;
  private Date dayStart;
  private long clockOffset;
  private String[] footer = new String[0];
  private String pokladna = "", cashier = "";
  private String lastError = "";
  // open document: 0 none, 1 sale, 3 cash in, 4 cash out, 5 invoice, 9 non-fiscal
  private int docType;
  private BigDecimal[] docVat;
  private BigDecimal docPaid, docCash;
  private List<String> paper = new ArrayList<String>();
  private List<String> lastDoc;
  private BigDecimal[] dayVat = zeros();
  private BigDecimal dayIn = BigDecimal.ZERO, dayOut = BigDecimal.ZERO;
  private final List<Object[]> fiscalMemory = new ArrayList<Object[]>();
  @SuppressWarnings("unchecked")
  private final List<Day>[] journal = new List[] { null, new ArrayList<Day>(), new ArrayList<Day>() };
  private final boolean[] confirmed = new boolean[3];

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("usage: EfoxStub <port> | <serial path>");
      System.exit(2);
    }
    EfoxStub device = new EfoxStub();
    if (args[0].matches("\\d+"))
    {
      try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getByName("127.0.0.1")))
      {
        System.out.println("Efox stand-in on 127.0.0.1:" + args[0]);
        while (true)
        {
          final Socket s = server.accept();
          new Thread(() -> {
            try (Socket socket = s)
            {
              device.serve(socket.getInputStream(), socket.getOutputStream());
            }
            catch (Exception e)
            {
              System.out.println("connection: " + e);
            }
          }, "efox").start();
        }
      }
    }
    System.out.println("Efox stand-in on " + args[0]);
    while (true)
    {
      rawMode(args[0]);
      try (FileInputStream in = new FileInputStream(args[0]); FileOutputStream out = new FileOutputStream(args[0]))
      {
        device.serve(in, out);
      }
      Thread.sleep(100);
    }
  }

  /** Puts a tty into raw mode without echo (socat's raw,echo=0 does the same). */
  static void rawMode(String path)
  {
    try
    {
      new ProcessBuilder("stty", "-F", path, "raw", "-echo").inheritIO().start().waitFor();
    }
    catch (Exception e)
    {
      System.out.println("stty: " + e);
    }
  }

  private void serve(InputStream in, OutputStream out) throws Exception
  {
    StringBuilder line = new StringBuilder();
    int b;
    while ((b = in.read()) >= 0)
    {
      if (b != '\n')
      {
        line.append(new String(new byte[] { (byte) b }, CP));
        continue;
      }
      String[] f = line.toString().split("\t", -1);
      line.setLength(0);
      String answer;
      synchronized (this)
      {
        try
        {
          if (f.length < 2 || !f[1].equals("REQ")) throw new Err(406);
          String[] p = new String[Math.max(f.length - 2, 0)];
          System.arraycopy(f, 2, p, 0, p.length);
          String r = handle(f[0], p);
          answer = "0" + (r == null ? "" : "\t" + r);
        }
        catch (Err e)
        {
          lastError = e.getMessage();
          answer = Integer.toString(e.code);
        }
        catch (Exception e)
        {
          int code = e instanceof ArrayIndexOutOfBoundsException ? 405 : 106;
          lastError = ERRORS.get(code);
          answer = Integer.toString(code);
        }
      }
      out.write((f[0] + "\tRSP\t" + answer + "\n").getBytes(CP));
      out.flush();
    }
  }

  private static BigDecimal[] zeros()
  {
    BigDecimal[] a = new BigDecimal[VAT_FLAG.length];
    java.util.Arrays.fill(a, BigDecimal.ZERO);
    return a;
  }

  private Date now()
  {
    return new Date(System.currentTimeMillis() + clockOffset);
  }

  private static BigDecimal num(String s, int err) throws Err
  {
    try
    {
      return new BigDecimal(s.trim());
    }
    catch (Exception e)
    {
      throw new Err(err);
    }
  }

  private static Date date(SimpleDateFormat f, String s) throws Err
  {
    try
    {
      return f.parse(s.trim());
    }
    catch (Exception e)
    {
      throw new Err(219);
    }
  }

  private static int vatSlot(String id, int... flags) throws Err
  {
    int i = Integer.parseInt(id.trim()) - 1;
    if (i < 0 || i >= VAT_FLAG.length) throw new Err(217);
    for (int f : flags) if (VAT_FLAG[i] == f) return i;
    throw new Err(217);
  }

  private static BigDecimal vatOf(BigDecimal gross, int slot)
  {
    BigDecimal rate = BigDecimal.valueOf(VAT_RATE[slot]);
    return gross.multiply(rate).divide(rate.add(BigDecimal.valueOf(100)), 2, RoundingMode.HALF_UP);
  }

  private static BigDecimal sum(BigDecimal[] a)
  {
    BigDecimal s = BigDecimal.ZERO;
    for (BigDecimal x : a) s = s.add(x);
    return s;
  }

  private static String lr(String left, Object right)
  {
    String r = String.valueOf(right);
    int n = Math.max(1, WIDTH - left.length() - r.length());
    return left + " ".repeat(n) + r;
  }

  private void need(boolean ok, int err) throws Err
  {
    if (!ok) throw new Err(err);
  }

  private String handle(String cmd, String[] p) throws Exception
  {
    switch (cmd)
    {
      case "CONNECT": case "DISCONNECT": case "aIR": case "cD":
        return null;
      case "rP":
        if (docType != 0)
        {
          paper.add("*** DOKLAD ZRUŠENÝ ***");
          print(null);
        }
        return null;
      case "gP":
        return p[0] + "\t" + property(Integer.parseInt(p[0]));
      case "sP":
        props.put(Integer.parseInt(p[0]), p[1]);
        return null;
      case "gD":
        int id = Integer.parseInt(p[0]);
        if (id == 32) return "DKP " + DKP;
        if (id == 41) return Integer.toString(cntIn);
        if (id == 42) return Integer.toString(cntOut);
        if (id == 46) return Integer.toString(cntRec);
        if (id == 75) return Integer.toString(cntZ);
        throw new Err(109);
      case "gDT":
        need(!p[0].equals("6") || dayOpen, 207);
        return p[0] + "\t" + sdfDT.format(p[0].equals("6") ? dayStart : now());
      case "sD":
        Date d = date(sdfDTm, p[0]);
        clockOffset = d.getTime() - System.currentTimeMillis();
        return null;
      case "gVE":
        int v = vatSlot(p[0], 0, 1, 2, 5);
        return p[0] + "\t" + VAT_FLAG[v] + "\t" + (VAT_FLAG[v] == 1 ? Integer.toString(VAT_RATE[v]) : "");
      case "gIR":
        int req = Integer.parseInt(p[0]);
        if (req == 1) return "1\t400\t\t\t\t0";
        if (req == 2) return "2\t" + sdfDTm.format(now()) + "\t\t\t\t0";
        if (req == 3) return "3\t" + (1800 - cntZ) + "\t\t\t\t" + (1800 - cntZ < 30 ? 1 : 0);
        throw new Err(106);
      case "sPI":
        pokladna = p[0];
        cashier = p.length > 1 ? p[1].trim() : "";
        return null;
      case "sTL":
        need(p.length <= TRAILER, 106);
        footer = p;
        return null;
      case "oD":
        need(p[0].equals("1") || p[0].equals("2"), 106);
        System.out.println("[zásuvka " + p[0] + "]");
        return null;
      case "dTA":
        need(p[0].matches("[0-2]"), 106);
        return null;
      case "bFR":
        need(docType == 0, 207);
        int type = Integer.parseInt(p[0]);
        need(type == 1 || type == 3 || type == 4 || type == 5, 106);
        need(!dayOpen || sdfD.format(dayStart).equals(sdfD.format(now())), 224);
        if (!dayOpen)
        {
          dayOpen = true;
          dayStart = now();
        }
        docType = type;
        docVat = zeros();
        docPaid = null;
        docCash = null;
        paper.add(lr("Pokladňa: " + pokladna, cashier));
        paper.add(lr("DKP: " + DKP, sdfPrint.format(now())));
        return null;
      case "pRM":
        need(docType != 0 && docType != 9, 207);
        paper.add(p[0].equals("4") ? "-".repeat(WIDTH) : (p.length > 1 ? p[1] : ""));
        return null;
      case "pRI": case "pRIR":
        need((docType == 1 || docType == 5) && docPaid == null, 207);
        int slot = docType == 5 ? vatSlot(p[3], 5) : vatSlot(p[3], 1, 2);
        BigDecimal amount = num(p[1], 214), qty = num(p[2], 213);
        need(amount.signum() > 0 && qty.signum() > 0, 214);
        if (p[4].length() > 0) need(num(p[4], 218).signum() > 0, 218);
        docVat[slot] = cmd.equals("pRI") ? docVat[slot].add(amount) : docVat[slot].subtract(amount);
        if (p[0].trim().length() > 0) paper.add(p[0].trim());
        paper.add(lr("  " + qty.stripTrailingZeros().toPlainString() + " " + p[5] + (p[4].length() > 0 ? " x " + p[4] : ""),
          (cmd.equals("pRIR") ? "-" : "") + amount + " " + (char) ('A' + slot)));
        return null;
      case "pRIA":
        need(docType == 1 && docPaid == null, 207);
        slot = vatSlot(p[3], 1, 2);
        amount = num(p[2], 214);
        need(amount.signum() > 0, 214);
        docVat[slot] = p[0].equals("1") ? docVat[slot].subtract(amount) : docVat[slot].add(amount);
        paper.add(lr(p[1], (p[0].equals("1") ? "-" : "") + amount + " " + (char) ('A' + slot)));
        return null;
      case "pRT":
        need(docType == 1 || docType == 5, 207);
        BigDecimal total = sum(docVat);
        need(num(p[0], 214).compareTo(total) == 0, 214);
        BigDecimal paid = docPaid == null ? BigDecimal.ZERO : docPaid;
        amount = p[1].length() == 0 ? total.subtract(paid) : num(p[1], 214);
        if (docPaid == null)
        {
          paper.add("-".repeat(WIDTH));
          paper.add(lr("SPOLU EUR", total));
        }
        docPaid = paid.add(amount);
        paper.add(lr(p[2], amount));
        return null;
      case "pRC":
        need((docType == 3 || docType == 4) && docCash == null, 207);
        docCash = num(p[0], 214);
        need(docCash.signum() > 0, 214);
        paper.add(lr(docType == 3 ? "VKLAD" : "VÝBER", docCash));
        return null;
      case "gT":
        need(docType == 1 || docType == 5, 207);
        slot = vatSlot(p[1], 1, 2, 5);
        BigDecimal vat = vatOf(docVat[slot], slot);
        return (p[2].equals("15") ? vat : docVat[slot].subtract(vat)).toPlainString();
      case "eFR":
        need(docType != 0 && docType != 9, 207);
        endFiscal();
        return null;
      case "bNF":
        need(docType == 0, 207);
        docType = 9;
        return null;
      case "pN":
        need(docType == 9, 207);
        paper.add(p[0]);
        return null;
      case "pBC":
        need(docType == 9, 207);
        need(p[0].matches("\\d{13}"), 106);
        paper.add("|||||| " + p[0] + " ||||||");
        return null;
      case "eNF":
        need(docType == 9, 207);
        print("NEFIŠKÁLNY DOKLAD");
        return null;
      case "pXR":
        need(docType == 0, 207);
        report("PREHĽADOVÁ UZÁVIERKA");
        print(null);
        return null;
      case "pZR":
        need(docType == 0, 207);
        cntZ++;
        fiscalMemory.add(new Object[] { cntZ, now(), dayVat, dayIn, dayOut });
        report("DENNÁ UZÁVIERKA č. " + cntZ);
        print(null);
        for (int t = 1; t <= 2; t++)
        {
          Day last = journal[t].get(journal[t].size() - 1);
          last.closed = true;
          last.date = now();
        }
        dayOpen = false;
        dayVat = zeros();
        dayIn = BigDecimal.ZERO;
        dayOut = BigDecimal.ZERO;
        return null;
      case "pR":
        need(docType == 0, 207);
        Date from = date(sdfDTm, p[2]), to = date(sdfDTm, p[3]);
        BigDecimal[] s = zeros();
        paper.add("INTERVALOVÁ UZÁVIERKA " + (p[1].equals("1") ? "PODROBNÁ" : "SUMÁRNA"));
        paper.add(sdfPrint.format(from) + " - " + sdfPrint.format(to));
        for (Object[] z : fiscalMemory)
        {
          Date zd = (Date) z[1];
          if (zd.before(from) || zd.after(to)) continue;
          BigDecimal[] zv = (BigDecimal[]) z[2];
          for (int i = 0; i < s.length; i++) s[i] = s[i].add(zv[i]);
          if (p[1].equals("1")) paper.add(lr("Z " + z[0] + "  " + sdfPrint.format(zd), sum(zv)));
        }
        paper.add(lr("SPOLU", sum(s)));
        print(null);
        progress = 0;
        return null;
      case "oP":
        progress = Math.min(100, progress + 50);
        return Integer.toString(progress);
      case "eJ":
        progress = 0;
        return null;
      case "pDR":
        need(docType == 0, 207);
        need(lastDoc != null, 109);
        paper.add("*** KÓPIA ***");
        paper.addAll(lastDoc);
        print(null);
        return null;
      case "gJSI":
        List<Day> j = journal[jt(p[0])];
        int rows = 0;
        for (Day day : j) rows += day.lines.size();
        return j.size() + "\t" + rows;
      case "gBDJI":
        j = journal[jt(p[0])];
        int n = Integer.parseInt(p[1]);
        need(n >= 1 && n <= j.size(), 109);
        int first = 1;
        for (int i = 0; i < n - 1; i++) first += j.get(i).lines.size();
        Day day = j.get(n - 1);
        return day.docFirst.size() + "\t" + first + "\t" + (first + day.lines.size() - 1) + "\t" + sdfD.format(day.date) + "\t" + day.report;
      case "gDJI":
        j = journal[jt(p[0])];
        n = Integer.parseInt(p[1]);
        int doc = Integer.parseInt(p[2]);
        need(n >= 1 && n <= j.size() && doc >= 1 && doc <= j.get(n - 1).docFirst.size(), 109);
        Date t = j.get(n - 1).docTime.get(doc - 1);
        return doc + "\t\t\t\t" + sdfD.format(t) + "\t" + new SimpleDateFormat("HHmm").format(t);
      case "gJL":
        n = Integer.parseInt(p[1]);
        for (Day x : journal[jt(p[0])])
        {
          if (n <= x.lines.size()) return x.lines.get(n - 1);
          n -= x.lines.size();
        }
        throw new Err(109);
      case "cJSC":
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (Day x : journal[jt(p[0])]) for (String l : x.lines) md.update((l + "\n").getBytes(CP));
        StringBuilder h = new StringBuilder();
        for (byte b : md.digest()) h.append(String.format("%02x", b & 0xFF));
        confirmed[jt(p[0])] = h.toString().equalsIgnoreCase(p[1].trim());
        return confirmed[jt(p[0])] ? "1" : "0";
      case "cJ":
        need(confirmed[jt(p[0])] || journal[jt(p[0])].isEmpty(), 501);
        journal[jt(p[0])].clear();
        confirmed[jt(p[0])] = false;
        return null;
      default:
        throw new Err(406);
    }
  }

  private static int jt(String type) throws Err
  {
    if (type.equals("1")) return 1;
    if (type.equals("2")) return 2;
    throw new Err(106);
  }

  private String property(int prop) throws Err
  {
    switch (prop)
    {
      case 1: return docType == 0 ? "1" : "2";
      case 3: return dayOpen ? "1" : "0";
      case 8: return "2.1";
      case 9: return "1.07";
      case 10: return "ELCOM EFOX";
      case 12: case 13: case 35: return "0";
      case 15: return Integer.toString(WIDTH);
      case 17: return lastError;
      case 19: return Integer.toString(TRAILER);
      case 20: return Integer.toString(VAT_FLAG.length);
      case 46: case 48: return Integer.toString(JOURNAL_SIZE - rows(prop == 46 ? 2 : 1));
      case 47: case 49: return Integer.toString(JOURNAL_SIZE);
      case 61: return "20";
      case 62: return "2";
    }
    String v = props.get(prop);
    if (v == null) throw new Err(109);
    return v;
  }

  private int rows(int type)
  {
    int n = 0;
    for (Day d : journal[type]) n += d.lines.size();
    return n;
  }

  /** Closes the open fiscal document: checks the payment, prints the VAT recap and counts it. */
  private void endFiscal() throws Err
  {
    int number;
    if (docType == 3 || docType == 4)
    {
      need(docCash != null, 207);
      if (docType == 3) dayIn = dayIn.add(docCash);
      else dayOut = dayOut.add(docCash);
      number = docType == 3 ? ++cntIn : ++cntOut;
    }
    else
    {
      BigDecimal total = sum(docVat);
      need(docPaid != null && (total.signum() <= 0 || docPaid.compareTo(total) >= 0), 207);
      if (docPaid.compareTo(total) > 0 && total.signum() > 0) paper.add(lr("Vydané", docPaid.subtract(total)));
      paper.add("-".repeat(WIDTH));
      for (int i = 0; i < docVat.length; i++)
      {
        if (docVat[i].signum() == 0) continue;
        BigDecimal vat = vatOf(docVat[i], i);
        paper.add(lr((char) ('A' + i) + " " + VAT_RATE[i] + "%  " + docVat[i].subtract(vat) + " + " + vat, docVat[i]));
        dayVat[i] = dayVat[i].add(docVat[i]);
      }
      number = ++cntRec;
    }
    paper.add(lr(docType == 3 ? "Vklad č." : docType == 4 ? "Výber č." : docType == 5 ? "Úhrada faktúry č." : "Pokladničný doklad č.", number));
    for (String f : footer) if (f.trim().length() > 0) paper.add(f);
    lastDoc = new ArrayList<String>(paper);
    print(null);
  }

  private void report(String title)
  {
    paper.add(title);
    paper.add(lr("DKP: " + DKP, sdfPrint.format(now())));
    for (int i = 0; i < dayVat.length; i++)
      if (dayVat[i].signum() != 0) paper.add(lr((char) ('A' + i) + " " + VAT_RATE[i] + "%  DPH " + vatOf(dayVat[i], i), dayVat[i]));
    paper.add(lr("OBRAT", sum(dayVat)));
    paper.add(lr("Vklady", dayIn));
    paper.add(lr("Výbery", dayOut));
    paper.add(lr("Počet dokladov", cntRec));
  }

  /** Prints the collected paper and writes it to both journals as one document. */
  private void print(String title)
  {
    if (title != null) paper.add(0, title);
    System.out.println("=".repeat(WIDTH));
    for (String l : paper) System.out.println(l);
    for (int t = 1; t <= 2; t++)
    {
      List<Day> j = journal[t];
      Day day = j.isEmpty() ? null : j.get(j.size() - 1);
      if (day == null || day.closed)
      {
        day = new Day();
        day.report = cntZ + 1;
        j.add(day);
      }
      day.docFirst.add(day.lines.size() + 1);
      day.docTime.add(now());
      for (String l : paper)
      {
        if (t == 1) day.lines.add(l);
        else
        {
          StringBuilder h = new StringBuilder();
          for (byte b : l.getBytes(CP)) h.append(String.format("%02X", b & 0xFF));
          day.lines.add(h.toString());
        }
      }
    }
    paper = new ArrayList<String>();
    docType = 0;
  }
}
