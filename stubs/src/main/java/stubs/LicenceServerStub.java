package stubs;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the licence server that PanelConfigLicence asks for a key (-Dkasa.licenceWeb points
 * it here): it always refuses, so no key is ever found and the licence check stays in force.
 * Usage: LicenceServerStub &lt;port&gt;
 */
public class LicenceServerStub
{
  public static void main(String[] args) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", ex -> {
      ex.sendResponseHeaders(404, -1);
      ex.close();
    });
    server.start();
    System.out.println("licence server stand-in (always refuses) on 127.0.0.1:" + args[0]);
  }
}
