/*
 * Starts an HttpServer bound to loopback and sends each request under /tangram/ through one
 * handler, which first requires a client query parameter and then dispatches on the exact path.
 * Folder and file names from the query are made canonical and must stay under the root. A path
 * outside the root, or a missing file, raises IllegalArgumentException, which the handler answers
 * with 404, while any other exception gives 500. Listings are sorted by name and written as XML
 * with &, < and > escaped.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the file service that library.api.Api talks to: serves the folder given as
 * argument over HTTP on 127.0.0.1 with the calls GET /tangram/info, /tangram/files/folders,
 * /tangram/files/files and /tangram/files/download, answering the XML that Api parses.
 * Usage: FileServiceStub &lt;port&gt; &lt;folder&gt;
 */
public class FileServiceStub
{
  private static final String VERSION = "18.05";
  private static File root;

  public static void main(String[] args) throws Exception
  {
    if (args.length < 2)
    {
      System.err.println("usage: FileServiceStub <port> <folder>");
      System.exit(2);
    }
    root = new File(args[1]).getCanonicalFile();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/tangram/", FileServiceStub::handle);
    server.start();
    System.out.println("file service stand-in on 127.0.0.1:" + args[0] + " serving " + root);
  }

  private static void handle(HttpExchange ex) throws IOException
  {
    try
    {
      String path = ex.getRequestURI().getPath();
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      if (q.get("client") == null)
      {
        send(ex, 400, "text/plain", bytes("Chýba parameter client"));
        return;
      }
      switch (path)
      {
        case "/tangram/info":
          sendXml(ex, "<info><versionServices>" + VERSION + "</versionServices></info>");
          break;
        case "/tangram/files/folders":
          folders(ex, q);
          break;
        case "/tangram/files/files":
          files(ex, q);
          break;
        case "/tangram/files/download":
          download(ex, q);
          break;
        default:
          send(ex, 404, "text/plain", bytes("Neznáma služba " + path));
      }
    }
    catch (IllegalArgumentException e)
    {
      send(ex, 404, "text/plain", bytes(e.getMessage()));
    }
    catch (Exception e)
    {
      send(ex, 500, "text/plain", bytes(String.valueOf(e)));
    }
  }

  private static void folders(HttpExchange ex, Map<String, String> q) throws Exception
  {
    File dir = resolve(q.get("folder"));
    boolean recursive = "true".equals(q.get("recursive"));
    List<String> names = new ArrayList<String>();
    if (dir.isDirectory())
      collectFolders(dir, "", recursive, names);
    StringBuilder xml = new StringBuilder("<folders>");
    for (String n : names)
      xml.append("<folder><name>").append(esc(n)).append("</name></folder>");
    sendXml(ex, xml.append("</folders>").toString());
  }

  private static void collectFolders(File dir, String prefix, boolean recursive, List<String> names)
  {
    File[] list = dir.listFiles(File::isDirectory);
    if (list == null)
      return;
    java.util.Arrays.sort(list);
    for (File d : list)
    {
      String name = prefix + d.getName();
      names.add(name);
      if (recursive)
        collectFolders(d, name + "/", true, names);
    }
  }

  private static void files(HttpExchange ex, Map<String, String> q) throws Exception
  {
    File dir = resolve(q.get("folder"));
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    StringBuilder xml = new StringBuilder("<folderFiles>");
    File[] list = dir.isDirectory() ? dir.listFiles(File::isFile) : new File[0];
    java.util.Arrays.sort(list);
    for (File f : list)
    {
      // The service keeps whole seconds, so a downloaded file gets the same time back.
      xml.append("<file><file>").append(esc(f.getName())).append("</file><size>").append(f.length())
         .append("</size><time>").append(fmt.format(new Date(f.lastModified() / 1000 * 1000))).append("</time></file>");
    }
    sendXml(ex, xml.append("</folderFiles>").toString());
  }

  private static void download(HttpExchange ex, Map<String, String> q) throws Exception
  {
    File f = new File(resolve(q.get("folder")), q.getOrDefault("file", ""));
    if (!f.getCanonicalPath().startsWith(root.getPath() + File.separator) || !f.isFile())
      throw new IllegalArgumentException("Súbor neexistuje");
    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
  }

  private static File resolve(String folder) throws IOException
  {
    File f = (folder == null || folder.isEmpty()) ? root : new File(root, folder).getCanonicalFile();
    if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator))
      throw new IllegalArgumentException("Zložka mimo koreňa");
    return f;
  }

  private static Map<String, String> query(String raw)
  {
    Map<String, String> m = new HashMap<String, String>();
    if (raw == null)
      return m;
    for (String p : raw.split("&"))
    {
      int i = p.indexOf('=');
      if (i > 0)
        m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  private static String esc(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static byte[] bytes(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static void sendXml(HttpExchange ex, String xml) throws IOException
  {
    send(ex, 200, "application/xml; charset=UTF-8", bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml));
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
  {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody())
    {
      out.write(body);
    }
  }
}
