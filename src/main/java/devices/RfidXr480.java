package devices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import library.Nat;
import library.TngUtilities;

/**
 * Motorola XR480 RFID reader on the network. The reader's own LLRP interface is not spoken here:
 * the driver assumes a plain text service on TCP, host "ip[:port]" (default port 5000), that
 * answers the line "TAGS" with one line per tag in the field (the EPC in hex) and an empty line.
 */
public class RfidXr480
{
  public static final int DEF_PORT = 5000;
  private static final int TIMEOUT = 5000;

  private String host;
  private int port = DEF_PORT;
  private boolean opened;

  public void setHost(String host)
  {
    host = TngUtilities.emptyToNull(host);
    this.port = DEF_PORT;
    if (host != null && host.indexOf(':') > 0)
    {
      this.port = Integer.parseInt(host.substring(host.indexOf(':') + 1).trim());
      host = host.substring(0, host.indexOf(':'));
    }
    this.host = host;
  }

  /** checks that the reader answers */
  public void open() throws Exception
  {
    opened = false;
    if (host == null)
      throw new Exception(Nat.x("RFID skener nemá nastavený Host"));
    try (Socket s = connect())
    {
    }
    opened = true;
  }

  public void close()
  {
    opened = false;
  }

  private Socket connect() throws Exception
  {
    Socket s = new Socket();
    try
    {
      s.connect(new InetSocketAddress(host, port), TIMEOUT);
      s.setSoTimeout(TIMEOUT);
      return s;
    }
    catch (Exception e)
    {
      s.close();
      throw new Exception(Nat.x("Nie je možné vytvoriť spojenie s RFID skenerom %1:%2", host, port), e);
    }
  }

  /** adds the tags now in the reader's field */
  public void getVisibeTags(List<String> tags) throws Exception
  {
    if (!opened)
      throw new Exception(Nat.x("RFID skener nie je pripojený"));
    try (Socket s = connect())
    {
      OutputStream os = s.getOutputStream();
      os.write("TAGS\n".getBytes(StandardCharsets.US_ASCII));
      os.flush();
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
      String line;
      while ((line = in.readLine()) != null && line.trim().length() > 0)
        if (!tags.contains(line.trim()))
          tags.add(line.trim());
    }
  }
}
