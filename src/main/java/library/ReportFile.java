/*
 * Reads a text template from the reports folder in the working directory or, failing that, from
 * the classpath. It fills the template's fields from maps and sends the text to a print service or
 * to a file. fill() repeats the #ROWS block once per row and looks up each field in the row, then
 * the parameters, then the header. print() fills the text first, then picks the target by printer
 * name; TextPrintable wraps long lines to the page width and splits them into pages.
 */
package library;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;

/**
 * A report from the text template reports/NAME.txt (first in the working folder, then in the program).
 * ${Field} puts in the value from the parameters or the header, ${Field:20} left-aligns it in 20 chars,
 * ${Field:-12} right-aligns it in 12 chars. The lines between #ROWS and #END repeat for each report row.
 */
public class ReportFile {

  public static final String DIR = "reports";
  /**
   * Group 1 is the field name and group 2 the optional signed width, so ${Suma:-12} gives Suma and
   * -12.
   */
  private static final Pattern FIELD = Pattern.compile("\\$\\{(\\w+)(?::(-?\\d+))?\\}");

  private final String name;
  private final String template;

  private ReportFile(String name, String template) {
    this.name = name;
    this.template = template;
  }

  /** The report of the given name. */
  public static ReportFile selectReportFile(String name) throws Exception {
    String t = readTemplate(name);
    if (t == null) throw new Exception(Nat.x("Zostava %1 neexistuje", name));
    return new ReportFile(name, t);
  }

  /** The report prefix+file, e.g. UCET_ + the variant set. */
  public static ReportFile getReportFile(String prefix, String file) throws Exception {
    if (TngUtilities.isEmpty(file)) throw new Exception(Nat.x("Nie je nastavená zostava %1", prefix));
    return selectReportFile(prefix + file);
  }

  /** A report variant is set. */
  public static boolean canPrint(String file) {
    return !TngUtilities.isEmpty(file);
  }

  /** The system's printers; the first item "" is the default printer. */
  public static String[] getPrinters() {
    ArrayList<String> list = new ArrayList<String>();
    // The empty first entry stands for the default printer, which findService returns for an empty
    // name.
    list.add("");
    for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) list.add(s.getName());
    return list.toArray(new String[list.size()]);
  }

  private static String readTemplate(String name) throws Exception {
    File f = new File(DIR, name + ".txt");
    // A file in the working folder is read before the bundled resource, so a local copy replaces
    // the built-in template.
    if (f.isFile()) return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    InputStream is = ReportFile.class.getResourceAsStream("/" + DIR + "/" + name + ".txt");
    // null means no template; selectReportFile turns it into an error.
    if (is == null) return null;
    try {
      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      is.close();
    }
  }

  /** The report's filled-in text. */
  public String fill(Map<String, Object> params, Map<String, Object> header, List<? extends Map<String, Object>> rows) {
    StringBuilder sb = new StringBuilder();
    // Carriage returns are dropped so CRLF and LF templates split the same way; limit -1 keeps
    // trailing empty lines.
    String[] lines = template.replace("\r", "").split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].trim().equals("#ROWS")) {
        int end = i + 1;
        while (end < lines.length && !lines[end].trim().equals("#END")) end++;
        if (rows != null) {
          for (Map<String, Object> row : rows) {
            for (int j = i + 1; j < end; j++) sb.append(fillLine(lines[j], row, params, header)).append('\n');
          }
        }
        // Jumping to end makes the loop step past the #END line as well.
        i = end;
        continue;
      }
      // Lines outside the block get no row map, only the parameters and the header.
      sb.append(fillLine(lines[i], null, params, header));
      // No newline follows the last template line, while every row line ends with one.
      if (i < lines.length - 1) sb.append('\n');
    }
    return sb.toString();
  }

  @SafeVarargs
  private static String fillLine(String line, Map<String, Object>... maps) {
    Matcher m = FIELD.matcher(line);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      Object v = null;
      // The first map that holds the key wins even when its value is null, so a null in the row
      // hides a header value of the same name.
      for (Map<String, Object> map : maps) {
        if (map != null && map.containsKey(m.group(1))) {
          v = map.get(m.group(1));
          break;
        }
      }
      String s = format(v);
      if (m.group(2) != null) {
        int w = Integer.parseInt(m.group(2));
        // A negative width passes its absolute value to strPadRight; a positive one goes to
        // strPadLeft.
        s = w < 0 ? TngUtilities.strPadRight(s, -w) : TngUtilities.strPadLeft(s, w);
      }
      // quoteReplacement stops $ and \ inside a value from being read as group references.
      m.appendReplacement(sb, Matcher.quoteReplacement(s));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private static String format(Object v) {
    if (v == null) return "";
    // toPlainString avoids exponent forms such as 1E+2.
    if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
    if (v instanceof Date) return TngUtilities.dateToStr((Date) v);
    return v.toString();
  }

  /**
   * Prints the report on the printer named printer (empty = the default). A name with a slash is a file
   * ("+" at its start appends to the end of the file).
   */
  public void print(String printer, int copies, Map<String, Object> params, Map<String, Object> header,
      List<? extends Map<String, Object>> rows) throws Exception {
    // The text is filled even when a copies value below 1 makes the method return without
    // printing.
    String text = fill(params, header, rows);
    if (copies < 1) return;
    PrintService service = findService(printer);
    if (service == null) {
      // Only an unknown name with a slash or backslash is written as a file; any other unknown
      // name is an error.
      if (printer != null && (printer.indexOf('/') >= 0 || printer.indexOf('\\') >= 0)) {
        writeFile(printer, text, copies);
        return;
      }
      throw new Exception(TngUtilities.isEmpty(printer) ? Nat.x("Nie je nastavená predvolená tlačiareň")
          : Nat.x("Tlačiareň %1 neexistuje", printer));
    }
    HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
    attr.add(new Copies(copies));
    attr.add(new JobName(name, null));
    DocPrintJob job = service.createPrintJob();
    job.print(new SimpleDoc(new TextPrintable(text.split("\n", -1)), DocFlavor.SERVICE_FORMATTED.PRINTABLE, null), attr);
  }

  private static PrintService findService(String printer) {
    if (TngUtilities.isEmpty(printer)) return PrintServiceLookup.lookupDefaultPrintService();
    for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
      if (s.getName().equalsIgnoreCase(printer.trim())) return s;
    }
    return null;
  }

  private static void writeFile(String printer, String text, int copies) throws Exception {
    // "+out/a.txt" appends to out/a.txt; without the plus the file is overwritten.
    boolean append = printer.startsWith("+");
    File f = new File(append ? printer.substring(1) : printer);
    File dir = f.getAbsoluteFile().getParentFile();
    if (dir != null) dir.mkdirs();
    FileOutputStream os = new FileOutputStream(f, append);
    try {
      // Each copy is the whole text followed by one newline.
      for (int i = 0; i < copies; i++) os.write((text + "\n").getBytes(StandardCharsets.UTF_8));
    } finally {
      os.close();
    }
  }

  /** The text in a monospaced font, page by page. */
  private static class TextPrintable implements Printable {

    private final String[] lines;
    private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 9);

    TextPrintable(String[] lines) {
      this.lines = lines;
    }

    /** The lines cut to the page's width in characters: what is longer goes on the next line. */
    private static String[] fit(String[] lines, int width) {
      List<String> list = new ArrayList<String>();
      for (String l : lines) {
        // Each tab becomes three spaces before cutting, so the width in characters holds.
        l = l.replace("\t", "   ");
        // The do-while keeps an empty line as one empty line; at width 10 a 25-char line becomes
        // lines of 10, 10 and 5 chars.
        do { list.add(l.substring(0, Math.min(width, l.length()))); l = l.substring(Math.min(width, l.length())); } while (l.length() > 0);
      }
      return list.toArray(new String[0]);
    }

    public int print(Graphics g, PageFormat pf, int page) {
      Graphics2D g2 = (Graphics2D) g;
      g2.setFont(font);
      int lineHeight = g2.getFontMetrics().getHeight();
      // Characters per line come from the width of "M" in the monospaced font, at least 1.
      String[] lines = fit(this.lines, Math.max(1, (int) (pf.getImageableWidth() / g2.getFontMetrics().getStringBounds("M", g2).getWidth())));
      int perPage = Math.max(1, (int) (pf.getImageableHeight() / lineHeight));
      int first = page * perPage;
      if (first >= lines.length) return NO_SUCH_PAGE;
      int x = (int) pf.getImageableX();
      int y = (int) pf.getImageableY() + g2.getFontMetrics().getAscent();
      for (int i = first; i < Math.min(lines.length, first + perPage); i++) {
        g2.drawString(lines[i], x, y);
        y += lineHeight;
      }
      return PAGE_EXISTS;
    }
  }
}
