package library;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Protokol do súboru dir/name_rrrrMMdd.log (pripája sa). Kým nie je otvorený, zápisy nerobia nič.
 */
public class TngLogFile {

  private PrintWriter out;
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

  /** Otvorí protokol; chyba sa iba zapíše do chybového protokolu programu. */
  public synchronized void open(File dir, String name) {
    close();
    try {
      dir.mkdirs();
      File f = new File(dir, name + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
      out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8));
    } catch (Throwable e) {
      out = null;
      TngUtilities.exceptionLog(e);
    }
  }

  public synchronized boolean isOpened() {
    return out != null;
  }

  public synchronized void close() {
    if (out == null) return;
    out.close();
    out = null;
  }

  public synchronized void write(String text) {
    if (out == null) return;
    out.println(timeFormat.format(new Date()) + " " + text);
    out.flush();
  }

  public void writeSeparator() {
    write("------------------------------------------------------------");
  }

  public void writeError(String text) {
    write(Nat.nox("CHYBA: %1", text));
  }

  public void writeError(Throwable e) {
    writeError(TngUtilities.exceptionTextFull(e));
  }

  public void writeDataSend(CharSequence data) {
    if (isOpened()) write("> " + printable(data));
  }

  public void writeDataRecv(CharSequence data) {
    if (isOpened()) write("< " + printable(data));
  }

  public void writeDataSend(TngBytes data) {
    if (isOpened()) writeDataSend(data.toString());
  }

  public void writeDataRecv(TngBytes data) {
    if (isOpened()) writeDataRecv(data.toString());
  }

  /** Riadiace znaky ako <XX>. */
  private static String printable(CharSequence data) {
    StringBuilder sb = new StringBuilder(data.length() + 16);
    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      if (c < 32 || c == 127) sb.append('<').append(String.format("%02X", (int) c)).append('>');
      else sb.append(c);
    }
    return sb.toString();
  }
}
