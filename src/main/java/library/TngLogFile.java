/*
 * Appends timestamped lines to a log file named by date. open picks the file by the date at
 * opening and close releases it. While no file is open, every write does nothing. Data that is
 * sent or received is logged with a direction mark, with control chars made visible.
 */
package library;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A log in the file dir/name_yyyyMMdd.log (appended). Until it is opened, writes do nothing.
 */
public class TngLogFile {

  private PrintWriter out;
  /**
   * SimpleDateFormat is not thread-safe, and it is only used inside the synchronized write.
   */
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

  /** Opens the log; an error is only written to the program's error log. */
  public synchronized void open(File dir, String name) {
    close();
    try {
      dir.mkdirs();
      // The date is taken once at opening, so a log kept open past midnight stays in the earlier
      // day's file.
      File f = new File(dir, name + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
      // Append mode keeps the lines already written that day.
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
    // Flushing after each line keeps the file complete if the program stops abruptly.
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
    // The isOpened check skips building the printable copy when nothing would be written.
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

  /** Control chars as <XX>. */
  private static String printable(CharSequence data) {
    StringBuilder sb = new StringBuilder(data.length() + 16);
    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      // For example, "OK\r\n" is written as "OK<0D><0A>". Chars above 127 are kept as they are.
      if (c < 32 || c == 127) sb.append('<').append(String.format("%02X", (int) c)).append('>');
      else sb.append(c);
    }
    return sb.toString();
  }
}
