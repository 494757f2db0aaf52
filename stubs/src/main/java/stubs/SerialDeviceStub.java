package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the serial devices of the till, on the device end of a socat pty pair (the till
 * opens the other end, named in -Dgnu.io.rxtx.SerialPorts):
 * scanner - a barcode scanner or chip-card reader (devices.Readers): each code typed on stdin or
 *   written to the codes file (its lines at start, then each line appended) goes out with CR LF;
 * display - a two-line customer display (devices.Display and its drivers): it runs the ESC/POS
 *   (ESC @, FF, US $ column row, CR, LF) and CD5220 (ESC Q A|B text CR) commands it receives on
 *   a 2 x 20 screen and writes the two visible lines to the lines file after each change;
 * scale - a CAS-ED scale (devices.ScaleCasEd): ENQ is answered by ACK, DC1 by the weight frame
 *   SOH STX state sign weight(6) "kg" BCC ETX EOT (BCC: XOR of state..unit, bit 7 set). The
 *   weight file holds the weight in kg, "U" before it for an unstable reading ("S" or nothing:
 *   stable), a negative weight for an underweight, "OL" or a weight above the capacity for an
 *   overload; no file reads 0.000.
 * Usage: SerialDeviceStub scanner &lt;pty&gt; [codes file]
 *        SerialDeviceStub display &lt;pty&gt; &lt;lines file&gt;
 *        SerialDeviceStub scale &lt;pty&gt; &lt;weight file&gt; [capacity in kg, default 30]
 */
public class SerialDeviceStub
{
  private static final int WIDTH = 20;

  public static void main(String[] args) throws Exception
  {
    if (args.length < 2 || !args[0].matches("scanner|display|scale") || (args.length < 3 && !args[0].equals("scanner")))
    {
      System.err.println("usage: SerialDeviceStub scanner|display|scale <pty> [file] [capacity]");
      System.exit(2);
    }
    new ProcessBuilder("stty", "-F", args[1], "raw", "-echo").inheritIO().start().waitFor();
    InputStream in = new FileInputStream(args[1]);
    OutputStream out = new FileOutputStream(args[1]);
    System.out.println(args[0] + " stand-in on " + args[1]);
    if (args[0].equals("scanner"))
      scanner(out, args.length > 2 ? new File(args[2]) : null);
    else if (args[0].equals("display"))
      display(in, new File(args[2]));
    else
      scale(in, out, args[2], new BigDecimal(args.length > 3 ? args[3] : "30"));
  }

  private static void scanner(final OutputStream out, final File codes) throws Exception
  {
    if (codes != null)
    {
      Thread t = new Thread(() -> {
        try
        {
          long pos = 0;
          while (true)
          {
            if (codes.length() > pos)
              try (RandomAccessFile f = new RandomAccessFile(codes, "r"))
              {
                f.seek(pos);
                String line;
                while ((line = f.readLine()) != null)
                  send(out, line);
                pos = f.getFilePointer();
              }
            Thread.sleep(200L);
          }
        }
        catch (Exception e)
        {
          System.err.println("scanner: " + e);
        }
      }, "codes");
      t.setDaemon(true);
      t.start();
    }
    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = stdin.readLine()) != null)
      send(out, line);
    if (codes != null)
      Thread.sleep(Long.MAX_VALUE);
  }

  private static synchronized void send(OutputStream out, String code) throws Exception
  {
    code = code.trim();
    if (code.isEmpty())
      return;
    out.write((code + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
    System.out.println("sent " + code);
  }

  private static void display(InputStream in, File file) throws Exception
  {
    char[][] screen = new char[2][WIDTH];
    for (char[] r : screen)
      Arrays.fill(r, ' ');
    int row = 0, col = 0, c;
    String shown = null;
    write(file, screen);
    while ((c = in.read()) >= 0)
    {
      if (c == 0x1B)
      {
        c = in.read();
        if (c == '@')
        {
          for (char[] r : screen)
            Arrays.fill(r, ' ');
          row = col = 0;
        }
        else if (c == 'Q')
        {
          // CD5220: the whole line up to CR
          char[] r = screen[in.read() == 'B' ? 1 : 0];
          Arrays.fill(r, ' ');
          for (int i = 0; (c = in.read()) != '\r' && c >= 0; i++)
            if (i < WIDTH)
              r[i] = (char) c;
        }
      }
      else if (c == 0x0C)
      {
        for (char[] r : screen)
          Arrays.fill(r, ' ');
        row = col = 0;
      }
      else if (c == 0x1F)
      {
        if (in.read() == '$')
        {
          col = Math.max(0, Math.min(WIDTH - 1, in.read() - 1));
          row = Math.max(0, Math.min(1, in.read() - 1));
        }
      }
      else if (c == '\r')
        col = 0;
      else if (c == '\n')
        row = 1;
      else if (c >= ' ')
      {
        screen[row][col++] = (char) c;
        if (col == WIDTH)
        {
          col = 0;
          row = 1 - row;
        }
      }
      if (in.available() == 0)
      {
        String now = write(file, screen);
        if (!now.equals(shown))
          System.out.print(now);
        shown = now;
      }
    }
  }

  private static String write(File file, char[][] screen) throws Exception
  {
    String text = new String(screen[0]) + "\n" + new String(screen[1]) + "\n";
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return text;
  }

  private static void scale(InputStream in, OutputStream out, String file, BigDecimal capacity) throws Exception
  {
    int c;
    String shown = null;
    while ((c = in.read()) >= 0)
    {
      if (c == 0x05)
        out.write(0x06);
      else if (c == 0x11)
      {
        String w = Files.exists(Paths.get(file)) ? new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim() : "";
        char state = 'S';
        if (w.startsWith("U") || w.startsWith("S"))
        {
          state = w.charAt(0);
          w = w.substring(1).trim();
        }
        BigDecimal weight = w.isEmpty() || w.equals("OL") ? BigDecimal.ZERO : new BigDecimal(w.replace(',', '.'));
        String text = String.format(Locale.ROOT, "%6.3f", weight.abs());
        if (w.equals("OL") || weight.compareTo(capacity) > 0 || text.length() > 6)
          text = "  OL  ";
        String body = state + (weight.signum() < 0 ? "-" : " ") + text + "kg";
        int bcc = 0;
        for (char b : body.toCharArray())
          bcc ^= b;
        out.write(new byte[] { 0x01, 0x02 });
        out.write(body.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[] { (byte) (bcc | 0x80), 0x03, 0x04 });
        if (!body.equals(shown))
          System.out.println("weight " + body);
        shown = body;
      }
      out.flush();
    }
  }
}
