package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the Motorola XR480 RFID reader as devices.RfidXr480 assumes it: a text service on
 * TCP that answers the line "TAGS" with one line per tag in its field and an empty line. The tags
 * in the field are the lines of the tags file (read at each request, so tags can be placed and
 * taken away; "#" starts a comment). The till takes a tag of 24 characters with "FFF" at 8-10 and
 * an EAN-13 at 11-23, e.g. 0123ABCDFFF8581234567890.
 * Usage: RfidStub &lt;port&gt; &lt;tags file&gt;
 */
public class RfidStub
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.err.println("usage: RfidStub <port> <tags file>");
      System.exit(2);
    }
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 10, InetAddress.getByName("127.0.0.1")))
    {
      System.out.println("RFID reader stand-in on 127.0.0.1:" + args[0] + " reading " + args[1]);
      while (true)
      {
        try (Socket s = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.US_ASCII))
        {
          String line;
          while ((line = in.readLine()) != null)
          {
            if (line.trim().equals("TAGS") && Files.exists(Paths.get(args[1])))
              for (String tag : Files.readAllLines(Paths.get(args[1]), StandardCharsets.US_ASCII))
                if (!tag.trim().isEmpty() && !tag.trim().startsWith("#"))
                  out.print(tag.trim() + "\n");
            out.print("\n");
            out.flush();
            System.out.println("request " + line);
          }
        }
        catch (Exception e)
        {
          System.err.println("rfid session: " + e);
        }
      }
    }
  }
}
