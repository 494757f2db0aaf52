/*
 * Answers each POST, on any path rather than only the service's endpoint, with an unsigned SOAP
 * reply and keeps no record between requests: a repeated receipt gets the same FIK only because
 * the FIK is hashed from the message, whereas the EET service stored each sale and signed its
 * answers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Czech EET service (registration of sales, SOAP schema v3) that devices.Eet
 * posts its Trzba message to. It checks the message as the service does: the XML and its parts
 * (code 3), the DIČ (6), the WS-Security signature of the Body against the certificate of the
 * BinarySecurityToken (4), the PKP against that certificate and the BKP against the PKP (5). A
 * valid message gets the FIK, derived from its BKP, DIČ and premises (the same receipt sent again
 * gets the same FIK), with warnings when the DIČ is not the certificate's (1) or the sale lies in
 * the future (3); a message with overeni="true" gets error 0 (verified only). Plain HTTP; point
 * the till's EET URL (Fiskal/Etrzby/Url) at http://127.0.0.1:&lt;port&gt;/eet/services/EETServiceSOAP/v3.
 * Usage: EetStub &lt;port&gt;
 */
public class EetStub
{
  private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String NS_EET = "http://fs.mfcr.cz/eet/schema/v3";
  private static final String NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  private static final String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
  private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

  private static class Refused extends Exception
  {
    final int kod;
    Refused(int kod, String text) { super(text); this.kod = kod; }
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("usage: EetStub <port>");
      System.exit(2);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", EetStub::handle);
    server.start();
    System.out.println("EET stand-in on http://127.0.0.1:" + args[0] + "/eet/services/EETServiceSOAP/v3");
  }

  private static synchronized void handle(HttpExchange ex)
  {
    try (HttpExchange e = ex)
    {
      if (!e.getRequestMethod().equals("POST"))
      {
        e.sendResponseHeaders(405, -1);
        return;
      }
      byte[] answer = answer(e.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
      e.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      e.sendResponseHeaders(200, answer.length);
      try (OutputStream os = e.getResponseBody())
      {
        os.write(answer);
      }
    }
    catch (Exception e)
    {
      System.out.println("EET: " + e);
    }
  }

  private static String answer(byte[] request)
  {
    String now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DT);
    String uuid = "", bkp = "";
    StringBuilder r = new StringBuilder();
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Document doc;
      try
      {
        doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(request));
      }
      catch (Exception e)
      {
        throw new Refused(3, "XML zprava nevyhovela kontrole XML schematu");
      }
      // The service validated the whole message against its XML schema; this stub only checks that
      // these elements and the attributes read below exist, and that the uuid, both dates and the
      // total parse, so a message accepted here may still be refused with code 3 by the service.
      Element hlavicka = need(doc, NS_EET, "Hlavicka"), data = need(doc, NS_EET, "Data");
      uuid = attr(hlavicka, "uuid_zpravy");
      bkp = need(doc, NS_EET, "bkp").getTextContent().trim();
      String pkp = need(doc, NS_EET, "pkp").getTextContent().trim();
      String dic = attr(data, "dic_popl"), provoz = attr(data, "id_provoz");
      OffsetDateTime datTrzby;
      try
      {
        java.util.UUID.fromString(uuid);
        datTrzby = OffsetDateTime.parse(attr(data, "dat_trzby"), DT);
        OffsetDateTime.parse(attr(hlavicka, "dat_odesl"), DT);
        new java.math.BigDecimal(attr(data, "celk_trzba"));
      }
      catch (RuntimeException e)
      {
        throw new Refused(3, "XML zprava nevyhovela kontrole XML schematu");
      }
      if (!dic.matches("CZ\\d{8,10}")) throw new Refused(6, "DIC poplatnika ma chybnou strukturu");

      X509Certificate cert;
      try
      {
        // The certificate is only parsed and used as the key for both signatures; the service also
        // required it to be issued by its own certification authority, which is never checked
        // here.
        byte[] der = Base64.getMimeDecoder().decode(need(doc, NS_WSSE, "BinarySecurityToken").getTextContent().trim());
        cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        need(doc, NS_SOAP, "Body").setIdAttributeNS(NS_WSU, "Id", true);
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        DOMValidateContext vc = new DOMValidateContext(cert.getPublicKey(), sigs.item(0));
        if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc).validate(vc)) throw new Exception();
      }
      catch (Refused e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new Refused(4, "Neplatny podpis SOAP zpravy");
      }

      byte[] pkpBytes;
      String plain = dic + "|" + provoz + "|" + attr(data, "id_pokl") + "|" + attr(data, "porad_cis") + "|"
        + attr(data, "dat_trzby") + "|" + attr(data, "celk_trzba");
      try
      {
        pkpBytes = Base64.getDecoder().decode(pkp);
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(cert.getPublicKey());
        s.update(plain.getBytes(StandardCharsets.UTF_8));
        if (!s.verify(pkpBytes)) throw new Exception();
      }
      catch (Exception e)
      {
        throw new Refused(5, "Neplatny kontrolni bezpecnostni kod poplatnika (PKP)");
      }
      if (!groups(MessageDigest.getInstance("SHA-1").digest(pkpBytes), 4).equalsIgnoreCase(bkp))
        throw new Refused(5, "Neplatny kontrolni bezpecnostni kod poplatnika (BKP)");

      if (attr(hlavicka, "overeni").equals("true"))
        throw new Refused(0, "Datovou zpravu evidovane trzby v overovacim modu se podarilo zpracovat");
      byte[] h = MessageDigest.getInstance("SHA-256").digest((bkp.toUpperCase() + "|" + dic + "|" + provoz).getBytes(StandardCharsets.UTF_8));
      String hex = groups(h, 0).toLowerCase();
      String fik = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20)
        + "-" + hex.substring(20, 32) + "-" + hex.substring(32, 34);
      r.append("<eet:Hlavicka uuid_zpravy=\"").append(esc(uuid)).append("\" bkp=\"").append(esc(bkp)).append("\" dat_prij=\"").append(now).append("\"/>");
      r.append("<eet:Potvrzeni fik=\"").append(fik).append("\"/>");
      if (!cert.getSubjectX500Principal().getName().contains(dic))
        r.append("<eet:Varovani kod_varov=\"1\">DIC poplatnika v datove zprave se neshoduje s DIC v certifikatu</eet:Varovani>");
      if (datTrzby.isAfter(OffsetDateTime.now().plusMinutes(5)))
        r.append("<eet:Varovani kod_varov=\"3\">Datum a cas prijeti trzby je novejsi nez datum a cas prijeti zpravy</eet:Varovani>");
      System.out.println("EET: " + dic + " " + provoz + "/" + attr(data, "id_pokl") + " " + attr(data, "porad_cis") + " "
        + attr(data, "celk_trzba") + (attr(hlavicka, "prvni_zaslani").equals("false") ? " (opakovane)" : "") + " FIK " + fik);
    }
    catch (Refused e)
    {
      r.setLength(0);
      r.append("<eet:Hlavicka uuid_zpravy=\"").append(esc(uuid)).append("\"");
      if (bkp.length() > 0) r.append(" bkp=\"").append(esc(bkp)).append("\"");
      r.append(" dat_odmit=\"").append(now).append("\"/>");
      r.append("<eet:Chyba kod=\"").append(e.kod).append("\">").append(e.getMessage()).append("</eet:Chyba>");
      System.out.println("EET: kod " + e.kod + " " + e.getMessage());
    }
    catch (Exception e)
    {
      r.setLength(0);
      r.append("<eet:Hlavicka uuid_zpravy=\"").append(esc(uuid)).append("\" dat_odmit=\"").append(now).append("\"/>");
      r.append("<eet:Chyba kod=\"-1\">Docasna technicka chyba zpracovani</eet:Chyba>");
    }
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + NS_SOAP + "\"><soapenv:Body>"
      + "<eet:Odpoved xmlns:eet=\"" + NS_EET + "\">" + r + "</eet:Odpoved></soapenv:Body></soapenv:Envelope>";
  }

  private static Element need(Document doc, String ns, String name) throws Refused
  {
    NodeList l = doc.getElementsByTagNameNS(ns, name);
    if (l.getLength() == 0) throw new Refused(3, "XML zprava nevyhovela kontrole XML schematu");
    return (Element) l.item(0);
  }

  private static String attr(Element e, String name) throws Refused
  {
    if (!e.hasAttribute(name)) throw new Refused(3, "XML zprava nevyhovela kontrole XML schematu");
    return e.getAttribute(name);
  }

  private static String esc(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Hex digits, upper case, in groups of 'group' bytes joined by '-' (0: no groups). */
  private static String groups(byte[] b, int group)
  {
    StringBuilder h = new StringBuilder();
    for (int i = 0; i < b.length; i++)
    {
      if (group > 0 && i > 0 && i % group == 0) h.append('-');
      h.append(String.format("%02X", b[i] & 0xFF));
    }
    return h.toString();
  }
}
