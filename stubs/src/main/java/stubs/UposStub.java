package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a UPOS fiscal printer on a serial line, answering the framing of devices.FiskalUpos
 * only. That driver's command strings are blank in this source (they are not restored here), so
 * its requests carry no command: a request is "[body] [ESC 0xB1 group] [ESC 0xB2 group] ESC 0xB3"
 * (body fields separated by LF, Latin-2 text), and a request that is blank sends no byte at all.
 * The stand-in answers every request that reaches it: ACK (0x06) for a well-formed frame, NAK
 * (0x15) for one whose ESC sequences are out of order. A blank request never reaches it, so the
 * driver gets no answer there ("Fiškálny modul neodpovedá"); every identification, counter, date
 * and status answer of a UPOS printer ("ESC 'r' length data") is asked for by such a blank request,
 * which is what stops the driver's open and every document. Received frames are shown on
 * standard output.
 * Usage: UposStub &lt;serial path&gt;   (one end of a socat pty pair)
 */
public class UposStub
{
  private static final int ACK = 0x06, NAK = 0x15, ESC = 0x1B, MFB1 = 0xB1, MFB2 = 0xB2, MFE = 0xB3;

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("usage: UposStub <serial path>");
      System.exit(2);
    }
    System.out.println("UPOS stand-in on " + args[0]);
    int frames = 0;
    while (true)
    {
      EfoxStub.rawMode(args[0]);
      try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0]))
      {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b, prev = -1;
        while ((b = in.read()) >= 0)
        {
          frame.write(b);
          if (prev == ESC && b == MFE)
          {
            byte[] f = frame.toByteArray();
            frame.reset();
            boolean ok = wellFormed(f);
            System.out.println("#" + (++frames) + (ok ? " ACK " : " NAK ") + show(f));
            out.write(ok ? ACK : NAK);
            out.flush();
            b = -1;
          }
          prev = b;
        }
      }
      Thread.sleep(100);
    }
  }

  /** ESC may only introduce group 1, then group 2, then the end; the end is the last byte. */
  private static boolean wellFormed(byte[] f)
  {
    int last = 0;
    for (int i = 0; i < f.length - 1; i++)
    {
      if ((f[i] & 0xFF) != ESC) continue;
      int m = f[i + 1] & 0xFF;
      int order = m == MFB1 ? 1 : m == MFB2 ? 2 : m == MFE && i == f.length - 2 ? 3 : 0;
      if (order <= last) return false;
      last = order;
      i++;
    }
    return last == 3;
  }

  private static String show(byte[] f)
  {
    StringBuilder s = new StringBuilder();
    for (byte x : f)
    {
      int c = x & 0xFF;
      if (c >= 0x20 && c < 0x7F) s.append((char) c);
      else s.append(String.format("<%02X>", c));
    }
    return s.toString();
  }
}
