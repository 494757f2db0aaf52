package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for an Easypos fiscal printer on a serial line, as devices.FiskalEasypos drives it:
 * frames "ESC ;CRC;&lt;crc&gt; NUL ESC ;&lt;cmd&gt;[;params] CR" with a CRC-8 (reflected 0x8C) over the
 * part from the second ESC, answered with the ERR register ("0" = OK, bits for CRC, syntax and
 * sequence errors), IV variables, or the READSD journal transfer. It keeps counters of receipts
 * (and invoices), cash-ins, cash-outs and Z reports, VAT layers 1-4 (20 %, 10 %, unused, unused;
 * layer 0 is 0 %), the open document's sums per group and its VAT recap (variables 91-98),
 * day totals for the X/Z reports, Z records for interval reports, and the journal of each day on
 * its SD card (a folder: &lt;yyyyMMdd&gt;.txt, and the counters in "pamat", kept between runs).
 * Printed paper goes to standard output.
 * Usage: EasyposStub &lt;serial path&gt; [SD card folder]   (one end of a socat pty pair)
 */
public class EasyposStub
{
  private static final Charset CP = Charset.forName("ISO-8859-2");
  private static final String GROUPS = "ADEHI";
  private static final int[] RATE = { 0, 2000, 1000, 0, 0 };
  private static final int WIDTH = 40;
  private static final int ERR_SYNTAX = 1, ERR_SEQUENCE = 2, ERR_READ = 8, ERR_CRC = 4096;

  private final SimpleDateFormat sdfDT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  private final SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
  private final SimpleDateFormat sdfDiv = new SimpleDateFormat("dd;MM;yyyy");
  private File sd;
  private Date fiscalized, periodStart = new Date();
  private int cntRec, cntIn, cntOut, cntZ;
  private final String[] header = new String[6];
  private final String[] footer = new String[10];
  // open document: 0 none, 'S' receipt, 'F' invoice, 'N' non-fiscal
  private char docType;
  private BigDecimal[] docSum = zeros();
  private BigDecimal invoice;
  private List<String> paper = new ArrayList<String>();
  private List<String> lastDoc;
  private final StringBuilder barcode = new StringBuilder();
  private BigDecimal[] daySum = zeros();
  private BigDecimal dayIn = BigDecimal.ZERO, dayOut = BigDecimal.ZERO;
  private final List<Object[]> fiscalMemory = new ArrayList<Object[]>();
  private final List<Object[]> docs = new ArrayList<Object[]>();

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("usage: EasyposStub <serial path> [SD card folder]");
      System.exit(2);
    }
    EasyposStub device = new EasyposStub();
    device.sd = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("easypos-sd").toFile();
    device.sd.mkdirs();
    File f = new File(device.sd, "fiskalizacia");
    if (!f.exists()) Files.write(f.toPath(), device.sdfDT.format(new Date()).getBytes(CP));
    device.fiscalized = device.sdfDT.parse(new String(Files.readAllBytes(f.toPath()), CP).trim());
    File fm = new File(device.sd, "pamat");
    if (fm.exists())
    {
      String[] c = new String(Files.readAllBytes(fm.toPath()), CP).trim().split(" ");
      device.cntRec = Integer.parseInt(c[0]);
      device.cntIn = Integer.parseInt(c[1]);
      device.cntOut = Integer.parseInt(c[2]);
      device.cntZ = Integer.parseInt(c[3]);
    }
    System.out.println("Easypos stand-in on " + args[0] + ", SD card " + device.sd);
    while (true)
    {
      EfoxStub.rawMode(args[0]);
      try (FileInputStream in = new FileInputStream(args[0]); FileOutputStream out = new FileOutputStream(args[0]))
      {
        device.serve(in, out);
      }
      Thread.sleep(100);
    }
  }

  private void serve(InputStream in, OutputStream out) throws Exception
  {
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) >= 0)
    {
      frame.write(b);
      if (b != 13) continue;
      byte[] f = frame.toByteArray();
      frame.reset();
      String s = new String(f, CP);
      int body = s.indexOf('\0') + 1;
      if (body <= 0 || body >= s.length() || s.charAt(body) != 27 || !s.startsWith("\u001b;CRC;"))
      {
        answer(out, ERR_SYNTAX);
        continue;
      }
      int crc = 0;
      for (int i = body; i < f.length; i++)
      {
        crc ^= f[i] & 0xFF;
        for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
      }
      if (!s.substring(6, body - 1).equals(Integer.toString(crc)))
      {
        answer(out, ERR_CRC);
        continue;
      }
      String[] p = s.substring(body + 2, s.length() - 1).split(";", -1);
      try
      {
        if (p[0].equals("IV")) reply(out, variable(Integer.parseInt(p[1])));
        else if (p[0].equals("READSD")) readSd(out, p[1], p[2].equals("1"));
        else answer(out, handle(p));
      }
      catch (RuntimeException e)
      {
        answer(out, ERR_SYNTAX);
      }
    }
  }

  private void answer(OutputStream out, int err) throws Exception
  {
    reply(out, Integer.toString(err));
  }

  private void reply(OutputStream out, String s) throws Exception
  {
    out.write((s + "\r").getBytes(CP));
    out.flush();
  }

  private static BigDecimal[] zeros()
  {
    BigDecimal[] a = new BigDecimal[GROUPS.length()];
    Arrays.fill(a, BigDecimal.ZERO);
    return a;
  }

  private static BigDecimal vat(BigDecimal gross, int g)
  {
    BigDecimal r = BigDecimal.valueOf(RATE[g], 2);
    return gross.multiply(r).divide(r.add(BigDecimal.valueOf(100)), 2, RoundingMode.HALF_UP);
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
    return left + " ".repeat(Math.max(1, WIDTH - left.length() - r.length())) + r;
  }

  private String variable(int v)
  {
    if (v >= 10 && v <= 13) return Integer.toString(RATE[v - 9]);
    if (v >= 91 && v <= 98)
    {
      int g = (v - 91) / 2 + 1;
      BigDecimal t = vat(docSum[g], g);
      return ((v - 91) % 2 == 0 ? docSum[g].subtract(t) : t).setScale(2).toPlainString();
    }
    switch (v)
    {
      case 2: return "EP0012345678";
      case 5: return "EP-01 2.05";
      case 6: return "Copyright (c) Easypos stand-in";
      case 16: return sdfDT.format(fiscalized);
      case 19: return sdfDT.format(new Date());
      case 37: return Integer.toString(cntIn);
      case 39: return Integer.toString(cntOut);
      case 51: return Integer.toString(cntRec);
      case 62: return sdfDT.format(periodStart);
      case 155:
        long used = 0;
        File[] files = sd.listFiles();
        for (File f : files == null ? new File[0] : files) used += f.length();
        return "8000k," + (8000 - used / 1024) + "k";
      case 156: return Integer.toString(1830 - cntZ);
      case 157: return "365";
      case 209: return Integer.toString(cntZ);
    }
    return "0";
  }

  @SuppressWarnings("unchecked")
  private int handle(String[] p) throws Exception
  {
    String cmd = p[0];
    // a non-fiscal text printed without a cut ends with the next document
    if (docType == 'N' && cmd.matches("S|SN|F|V|DX|DZ|C|MDP?")) print(false, 0);
    if (cmd.matches("U[1-5]"))
    {
      header[cmd.charAt(1) - '0'] = p.length > 1 ? p[1] : "";
      return 0;
    }
    switch (cmd)
    {
      case "TL":
        footer[Integer.parseInt(p[1])] = p[2];
        return 0;
      case "BOX":
        System.out.println("[zásuvka]");
        return 0;
      case "LPT": case "DISPLAY":
        return 0;
      case "S": case "SN":
        start(cmd.equals("S") ? 'S' : 'N');
        return 0;
      case "L": case "LM": case "LZ": case "LP":
        if (docType != 'S') return ERR_SEQUENCE;
        int g = GROUPS.indexOf(p[3]);
        BigDecimal amount = new BigDecimal(p[2]);
        if (g < 0 || p[3].length() != 1 || amount.signum() < 0 || !p[1].equals("1")) return ERR_SYNTAX;
        boolean minus = cmd.equals("LM") || cmd.equals("LZ");
        docSum[g] = minus ? docSum[g].subtract(amount) : docSum[g].add(amount);
        paper.add(lr(p[4].trim(), (minus ? "-" : "") + amount + " " + p[3]));
        return 0;
      case "T":
        if (docType == 0) return ERR_SEQUENCE;
        paper.add(p.length > 1 ? p[1] : "");
        return 0;
      case "UC":
        if (docType != 'N') return ERR_SEQUENCE;
        head();
        return 0;
      case "B":
        if (docType != 'N') return ERR_SEQUENCE;
        int c = Integer.parseInt(p[1]);
        if (c < 0 || c > 255) return ERR_SYNTAX;
        barcode.append((char) c);
        String bc = barcode.toString();
        if (bc.matches("(?s).*\u001dk\u0002\\d{13}"))
        {
          paper.add("|||||| " + bc.substring(bc.length() - 13) + " ||||||");
          barcode.setLength(0);
        }
        return 0;
      case "K": case "KF":
        if (docType != (cmd.equals("K") ? 'S' : 'F')) return ERR_SEQUENCE;
        BigDecimal total = cmd.equals("K") ? sum(docSum) : invoice, paid = BigDecimal.ZERO;
        for (int i = 1; i < p.length; i++) paid = paid.add(new BigDecimal(p[i]));
        if (total.signum() > 0 ? paid.compareTo(total) < 0 : paid.compareTo(total) > 0) return ERR_SEQUENCE;
        paper.add("-".repeat(WIDTH));
        paper.add(lr("SPOLU EUR", total));
        String[] slots = { "Hotovosť", "Karta", "Stravné lístky", "Poukážky", "Talos", "FOOD" };
        for (int i = 1; i < p.length; i++) if (new BigDecimal(p[i]).signum() != 0) paper.add(lr(slots[i - 1], p[i]));
        if (total.signum() > 0 && paid.compareTo(total) > 0) paper.add(lr("Vydané", paid.subtract(total)));
        if (cmd.equals("KF")) docSum[0] = invoice;
        for (int i = 0; i < docSum.length; i++)
        {
          if (docSum[i].signum() == 0) continue;
          BigDecimal t = vat(docSum[i], i);
          paper.add(lr(GROUPS.charAt(i) + " " + RATE[i] / 100 + "%  " + docSum[i].subtract(t) + " + " + t, docSum[i]));
          daySum[i] = daySum[i].add(docSum[i]);
        }
        paper.add(lr(cmd.equals("K") ? "Pokladničný doklad č." : "Úhrada faktúry č.", ++cntRec));
        print(true, cntRec);
        return 0;
      case "F":
        start('F');
        invoice = new BigDecimal(p[1]);
        paper.add(lr("Úhrada faktúry " + (p.length > 2 ? p[2] : ""), invoice));
        return 0;
      case "V":
        if (docType != 0) return ERR_SEQUENCE;
        amount = new BigDecimal(p[1]);
        if (amount.signum() == 0) return ERR_SYNTAX;
        head();
        paper.add(lr(amount.signum() > 0 ? "VKLAD" : "VÝBER", amount.abs()));
        if (amount.signum() > 0) dayIn = dayIn.add(amount);
        else dayOut = dayOut.subtract(amount);
        paper.add(lr(amount.signum() > 0 ? "Vklad č." : "Výber č.", amount.signum() > 0 ? ++cntIn : ++cntOut));
        print(true, 0);
        return 0;
      case "CUT":
        if (docType == 'N') print(false, 0);
        return docType == 0 ? 0 : ERR_SEQUENCE;
      case "C":
        if (docType != 0) return ERR_SEQUENCE;
        List<String> copy = lastDoc;
        if (p.length > 2)
        {
          copy = null;
          for (Object[] d : docs)
            if (d[0].equals(Integer.parseInt(p[1])) && d[1].equals(p[2])) copy = (List<String>) d[2];
        }
        if (copy == null) return ERR_READ;
        paper.add("*** KÓPIA ***");
        paper.addAll(copy);
        print(false, 0);
        return 0;
      case "DX": case "DZ":
        if (docType != 0) return ERR_SEQUENCE;
        if (cmd.equals("DZ")) fiscalMemory.add(new Object[] { ++cntZ, new Date(), daySum });
        report(cmd.equals("DX") ? "PREHĽADOVÁ UZÁVIERKA" : "DENNÁ UZÁVIERKA č. " + cntZ, daySum);
        paper.add(lr("Vklady", dayIn));
        paper.add(lr("Výbery", dayOut));
        print(false, 0);
        if (cmd.equals("DZ"))
        {
          daySum = zeros();
          dayIn = BigDecimal.ZERO;
          dayOut = BigDecimal.ZERO;
          periodStart = new Date();
        }
        return 0;
      case "MD": case "MDP":
        if (docType != 0) return ERR_SEQUENCE;
        Date from = sdfDiv.parse(p[1] + ";" + p[2] + ";" + p[3]);
        Date to = new Date(sdfDiv.parse(p[4] + ";" + p[5] + ";" + p[6]).getTime() + 86399999L);
        BigDecimal[] s = zeros();
        for (Object[] z : fiscalMemory)
        {
          Date d = (Date) z[1];
          if (d.before(from) || d.after(to)) continue;
          BigDecimal[] zs = (BigDecimal[]) z[2];
          for (int i = 0; i < s.length; i++) s[i] = s[i].add(zs[i]);
          if (cmd.equals("MDP")) paper.add(lr("Z " + z[0] + "  " + sdfDT.format(d), sum(zs)));
        }
        report("INTERVALOVÁ UZÁVIERKA " + String.join(".", p[1], p[2], p[3]) + " - " + String.join(".", p[4], p[5], p[6]), s);
        print(false, 0);
        return 0;
    }
    return ERR_SYNTAX;
  }

  /** A new document voids a fiscal one left open (the till stopped in the middle of it). */
  private void start(char type) throws Exception
  {
    if (docType != 0)
    {
      paper.add("*** DOKLAD ZRUŠENÝ ***");
      print(false, 0);
    }
    docType = type;
    docSum = zeros();
    if (type != 'N') head();
  }

  private void head()
  {
    paper.add(lr(header[5] == null ? "" : header[5], sdfDT.format(new Date())));
    for (int i = 1; i <= 4; i++)
    {
      String h = header[i] == null ? "" : header[i];
      for (int k = 0; k < h.length(); k += WIDTH)
      {
        String l = h.substring(k, Math.min(h.length(), k + WIDTH)).trim();
        if (l.length() > 0) paper.add(l);
      }
    }
  }

  private void report(String title, BigDecimal[] sums)
  {
    paper.add(title);
    paper.add(lr("DKP: " + variable(2), sdfDT.format(new Date())));
    for (int i = 0; i < sums.length; i++)
      if (sums[i].signum() != 0) paper.add(lr(GROUPS.charAt(i) + " " + RATE[i] / 100 + "%  DPH " + vat(sums[i], i), sums[i]));
    paper.add(lr("OBRAT", sum(sums)));
  }

  /** Prints the paper and writes it to the day's journal on the SD card. */
  private void print(boolean fiscal, int number) throws Exception
  {
    if (fiscal) for (String f : footer) if (f != null && f.trim().length() > 0) paper.add(f);
    StringBuilder text = new StringBuilder();
    System.out.println("=".repeat(WIDTH));
    for (String l : paper)
    {
      System.out.println(l);
      text.append(l).append("\r\n");
    }
    String day = sdfDay.format(new Date());
    Files.write(new File(sd, day + ".txt").toPath(), text.toString().getBytes(CP), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    Files.write(new File(sd, "pamat").toPath(), (cntRec + " " + cntIn + " " + cntOut + " " + cntZ).getBytes(CP));
    if (number > 0) docs.add(new Object[] { number, day, paper });
    if (fiscal) lastDoc = paper;
    paper = new ArrayList<String>();
    docType = 0;
  }

  /** The journal of one day: its length, the bytes (binary: each line as length + bytes), a line. */
  private void readSd(OutputStream out, String day, boolean binary) throws Exception
  {
    File f = new File(sd, day + ".txt");
    byte[] data = f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
    if (binary)
    {
      ByteArrayOutputStream bin = new ByteArrayOutputStream();
      for (String l : new String(data, CP).split("\r\n"))
      {
        if (l.isEmpty()) continue;
        byte[] b = l.getBytes(CP);
        bin.write(b.length >> 8);
        bin.write(b.length);
        bin.write(b);
      }
      data = bin.toByteArray();
    }
    out.write((data.length + "\r").getBytes(CP));
    out.write(data);
    out.write("0\r".getBytes(CP));
    out.flush();
  }
}
