/*
 * Accepts connections on the loopback address and serves each on its own thread; session matches
 * commands by their first four letters and gathers the envelope, and save writes the DATA lines to
 * a file from nextFile, which is synchronized because the counter is shared by all sessions.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for an SMTP server (library.TngSmtp sends mails to it): accepts EHLO/HELO, AUTH PLAIN
 * and LOGIN (any user and password), MAIL, RCPT, DATA, RSET, NOOP and QUIT without TLS, and writes
 * each mail as an .eml file (envelope in X-Envelope headers) to the folder given as argument.
 * Usage: SmtpSink &lt;port&gt; &lt;folder&gt;
 */
public class SmtpSink
{
  private static File folder;
  private static int counter;

  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.err.println("usage: SmtpSink <port> <folder>");
      System.exit(2);
    }
    folder = new File(args[1]);
    folder.mkdirs();
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 10, InetAddress.getByName("127.0.0.1")))
    {
      System.out.println("SMTP sink on 127.0.0.1:" + args[0] + " writing to " + folder.getAbsolutePath());
      while (true)
      {
        final Socket s = server.accept();
        new Thread(() -> session(s), "smtp").start();
      }
    }
  }

  private static void session(Socket s)
  {
    try (Socket socket = s;
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
         PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
    {
      StringBuilder envelope = new StringBuilder();
      reply(out, "220 localhost SMTP sink");
      String line;
      while ((line = in.readLine()) != null)
      {
        String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
        if (cmd.equals("EHLO"))
        {
          reply(out, "250-localhost");
          reply(out, "250-AUTH PLAIN LOGIN");
          reply(out, "250 8BITMIME");
        }
        else if (cmd.equals("HELO"))
          reply(out, "250 localhost");
        else if (cmd.equals("AUTH"))
        {
          String[] p = line.split(" ");
          if (p.length >= 2 && p[1].equalsIgnoreCase("LOGIN"))
          {
            if (p.length < 3)
            {
              reply(out, "334 VXNlcm5hbWU6");
              in.readLine();
            }
            reply(out, "334 UGFzc3dvcmQ6");
            in.readLine();
          }
          else if (p.length == 2)
          {
            reply(out, "334 ");
            in.readLine();
          }
          reply(out, "235 2.7.0 Authentication successful");
        }
        else if (cmd.equals("MAIL"))
        {
          envelope.setLength(0);
          envelope.append("X-Envelope-From: ").append(line.substring(line.indexOf(':') + 1).trim()).append("\r\n");
          reply(out, "250 OK");
        }
        else if (cmd.equals("RCPT"))
        {
          envelope.append("X-Envelope-To: ").append(line.substring(line.indexOf(':') + 1).trim()).append("\r\n");
          reply(out, "250 OK");
        }
        else if (cmd.equals("DATA"))
        {
          // DATA is accepted even without a MAIL or RCPT before it, unlike an RFC 5321 server,
          // which answers 503 for a bad sequence.
          reply(out, "354 End data with <CR><LF>.<CR><LF>");
          File f = save(envelope.toString(), in);
          reply(out, "250 OK queued as " + f.getName());
        }
        else if (cmd.equals("RSET"))
        {
          envelope.setLength(0);
          reply(out, "250 OK");
        }
        else if (cmd.equals("NOOP"))
          reply(out, "250 OK");
        else if (cmd.equals("QUIT"))
        {
          reply(out, "221 Bye");
          break;
        }
        else
          reply(out, "502 Command not implemented");
      }
    }
    catch (Exception e)
    {
      System.err.println("smtp session: " + e);
    }
  }

  private static synchronized File nextFile()
  {
    return new File(folder, new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + (++counter) + ".eml");
  }

  private static File save(String envelope, BufferedReader in) throws Exception
  {
    File f = nextFile();
    try (OutputStream out = new FileOutputStream(f))
    {
      out.write(envelope.getBytes(StandardCharsets.ISO_8859_1));
      String line;
      while ((line = in.readLine()) != null && !line.equals("."))
      {
        // Dot-stuffing: a leading ".." stands for ".".
        if (line.startsWith(".."))
          line = line.substring(1);
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    return f;
  }

  private static void reply(PrintWriter out, String text)
  {
    out.print(text + "\r\n");
    out.flush();
  }
}
