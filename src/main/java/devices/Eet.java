/*
 * Builds, signs and sends one Czech EET sales message at a time, keeping the taxpayer
 * configuration and one document's data in instance fields. Configuration comes first: URL, DIČ,
 * premises, timeout and setCertificate, which loads the signing key. initDataAndCreatePkpAndBkp
 * then starts a document by clearing the previous one and computing PKP and BKP from the key.
 * Optional tax amounts and flags are set after that, since the start clears them. send builds the
 * SOAP envelope with createRequest, signs its Body, posts it, and turns the answer into an
 * EetResponse through parseResponse, or throws. testConnection runs the same cycle on a dummy
 * document and overwrites any document in progress.
 */
package devices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import library.Nat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Czech registration of sales (EET, schema v3). The PKP is the RSA-SHA256 signature, made with the
 * taxpayer's PKCS#12 key, of "dic|id_provoz|id_pokl|porad_cis|dat_trzby|celk_trzba" (base64); the
 * BKP is the SHA-1 of the PKP bytes (hex, 5 groups of 8). send() posts the SOAP message Trzba, its
 * Body signed by WS-Security, to the configured URL and reads the FIK or the error.
 */
public class Eet {

	private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS_EET = "http://fs.mfcr.cz/eet/schema/v3";
	private static final String NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String SOAP_ACTION = "http://fs.mfcr.cz/eet/OdeslaniTrzby";

	// configuration
	private String url;
	private String dic_popl;
	private String id_provoz;
	/**
	 * Milliseconds; used as both the connect and the read timeout of each send.
	 */
	private int timeout = 3000;
	/**
	 * Both stay null until setCertificate finds a key entry; initDataAndCreatePkpAndBkp refuses to
	 * sign without the key.
	 */
	private PrivateKey key;
	private X509Certificate certificate;

	// document data
	private String id_pokl;
	private String porad_cis;
	private Date dat_trzby;
	private BigDecimal celk_trzba;
	private BigDecimal zakl_dan1, dan1, zakl_dan2, dan2, zakl_dan3, dan3, zakl_nepodl_dph;
	private boolean overeni;
	/**
	 * True by default and reset to true by every new document; a caller resending an already
	 * registered document sets it to false after the start.
	 */
	private boolean prvni_zaslani = true;
	private String pkp;
	private String bkp;
	private byte[] pkpBytes;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDic_popl(String dic) {
		this.dic_popl = dic;
	}

	public void setId_provoz(String id_provoz) {
		this.id_provoz = id_provoz;
	}

	public String getId_provoz() {
		return id_provoz;
	}

	public void setTimeout(int ms) {
		this.timeout = ms;
	}

	/** loads the first key and its certificate from the PKCS#12 file */
	public void setCertificate(String file, String password) throws Exception {
		// Cleared first, so a failed load leaves no key from an earlier certificate in place.
		key = null;
		certificate = null;
		// A null password is used as an empty one, and the same password unlocks both the store
		// and the key entry.
		char[] pswd = password == null ? new char[0] : password.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(file)) {
			ks.load(is, pswd);
		} catch (Throwable e) {
			throw new Exception(Nat.x("Nie je možné načítať certifikát %1", file) + "\n" + e);
		}
		// Only the first alias holding a key is used; certificate-only entries are skipped, and a
		// store without any key ends in the exception below.
		for (Enumeration<String> a = ks.aliases(); a.hasMoreElements();) {
			String alias = a.nextElement();
			if (!ks.isKeyEntry(alias)) continue;
			key = (PrivateKey) ks.getKey(alias, pswd);
			certificate = (X509Certificate) ks.getCertificate(alias);
			return;
		}
		throw new Exception(Nat.x("Certifikát %1 neobsahuje privátny kľúč", file));
	}

	//-----DOCUMENT---------------------------------------------------------------

	public void initDataAndCreatePkpAndBkp(String idPokl, Date datTrzby, String poradCis, BigDecimal celkTrzba) throws Exception {
		id_pokl = idPokl;
		porad_cis = poradCis;
		dat_trzby = datTrzby;
		celk_trzba = celkTrzba;
		// Every per-document value is reset here, so the setData_ setters must be called after
		// this method, not before.
		zakl_dan1 = dan1 = zakl_dan2 = dan2 = zakl_dan3 = dan3 = zakl_nepodl_dph = null;
		overeni = false;
		prvni_zaslani = true;
		pkp = null;
		bkp = null;
		if (key == null) throw new Exception(Nat.x("Nie je nastavený certifikát pre EET"));
		// The fields are joined with '|' in a fixed order, with the date and amount formatted
		// exactly as in the XML Data element. For example, an amount of 100 becomes "100.00".
		String plain = dic_popl + "|" + id_provoz + "|" + id_pokl + "|" + porad_cis + "|" + formatDate(dat_trzby) + "|" + formatAmount(celk_trzba);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(plain.getBytes(StandardCharsets.UTF_8));
		pkpBytes = s.sign();
		pkp = Base64.getEncoder().encodeToString(pkpBytes);
		// SHA-1 gives 20 bytes, which make 40 hex digits. A dash goes before bytes 4, 8, 12 and
		// 16, giving five groups of eight and 44 characters, the capacity reserved below.
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(pkpBytes);
		StringBuilder h = new StringBuilder(44);
		for (int i = 0; i < sha1.length; i++) {
			if (i > 0 && i % 4 == 0) h.append('-');
			h.append(String.format("%02X", sha1[i] & 0xFF));
		}
		bkp = h.toString();
	}

	public String getPkp() {
		return pkp;
	}

	public String getBkp() {
		return bkp;
	}

	public void setData_overeni(boolean overeni) {
		this.overeni = overeni;
	}

	public void setData_prvni_zaslani(boolean prvni) {
		this.prvni_zaslani = prvni;
	}

	public void setData_zakl_dan1(BigDecimal v) { zakl_dan1 = v; }
	public void setData_zakl_dan2(BigDecimal v) { zakl_dan2 = v; }
	public void setData_zakl_dan3(BigDecimal v) { zakl_dan3 = v; }
	public void setData_dan1(BigDecimal v) { dan1 = v; }
	public void setData_dan2(BigDecimal v) { dan2 = v; }
	public void setData_dan3(BigDecimal v) { dan3 = v; }
	public void setData_zakl_nepodl_dph(BigDecimal v) { zakl_nepodl_dph = v; }

	private static String formatDate(Date d) {
		// Local time in the system zone with a colon offset such as +01:00. The same formatter is
		// used for dat_trzby in the signed text and for both dates in the message.
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").format(d.toInstant().atZone(ZoneId.systemDefault()));
	}

	private static String formatAmount(BigDecimal v) {
		// Always two decimals, rounded half up. For example, 12.345 becomes "12.35" and 7 becomes
		// "7.00".
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	//-----SENDING----------------------------------------------------------------

	/** a message in verification mode; the service answers error code 0 when it is valid */
	public EetResponse testConnection() throws Exception {
		// Builds and signs a dummy document, which replaces any document data already held.
		initDataAndCreatePkpAndBkp("TEST", new Date(), "0", BigDecimal.ZERO);
		// Set after the start because the start resets it to false. In verification mode the
		// service validates the message without registering it.
		overeni = true;
		return send("TEST");
	}

	public EetResponse send(String label) throws Exception {
		// A document must have been started first. Without this check, createRequest would have no
		// signature codes to put into KontrolniKody.
		if (pkp == null) throw new Exception(Nat.x("EET: doklad nemá vytvorený podpisový kód"));
		if (url == null || url.length() == 0) throw new Exception(Nat.x("EET: nie je zadaná adresa služby"));
		byte[] request = createRequest();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("SOAPAction", SOAP_ACTION);
			try (OutputStream os = c.getOutputStream()) {
				os.write(request);
			}
			int status = c.getResponseCode();
			// Error statuses have their body read from the error stream, so a SOAP fault returned
			// with an HTTP error status is still parsed. The exception below covers only the case
			// where there is no body at all.
			InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
			if (is == null) throw new Exception(Nat.x("EET (%1): HTTP %2", label, status));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = is) {
				in.transferTo(answer);
			}
			return parseResponse(label, answer.toByteArray(), status);
		} finally {
			// Runs whether the exchange succeeds, times out or fails to parse.
			c.disconnect();
		}
	}

	/**
	 * Builds the namespace-aware DOM of the envelope: a Header holding the security element and a
	 * Body holding Trzba, made of Hlavicka, Data and KontrolniKody. It then signs the Body and
	 * serializes the whole document to bytes.
	 */
	private byte[] createRequest() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element env = doc.createElementNS(NS_SOAP, "soap:Envelope");
		doc.appendChild(env);
		Element header = (Element) env.appendChild(doc.createElementNS(NS_SOAP, "soap:Header"));
		Element body = (Element) env.appendChild(doc.createElementNS(NS_SOAP, "soap:Body"));
		body.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", NS_WSU);
		body.setAttributeNS(NS_WSU, "wsu:Id", "id-body");
		// Declares wsu:Id as an ID attribute. Without it, the reference "#id-body" could not be
		// resolved to the Body during signing.
		body.setIdAttributeNS(NS_WSU, "Id", true);

		Element trzba = (Element) body.appendChild(doc.createElementNS(NS_EET, "Trzba"));
		Element hlavicka = (Element) trzba.appendChild(doc.createElementNS(NS_EET, "Hlavicka"));
		// Each call creates a new message UUID and a new sending time, so two sends of the same
		// document never carry the same header.
		hlavicka.setAttribute("uuid_zpravy", UUID.randomUUID().toString());
		hlavicka.setAttribute("dat_odesl", formatDate(new Date()));
		hlavicka.setAttribute("prvni_zaslani", Boolean.toString(prvni_zaslani));
		hlavicka.setAttribute("overeni", Boolean.toString(overeni));
		Element data = (Element) trzba.appendChild(doc.createElementNS(NS_EET, "Data"));
		data.setAttribute("dic_popl", dic_popl);
		data.setAttribute("id_provoz", id_provoz);
		data.setAttribute("id_pokl", id_pokl);
		data.setAttribute("porad_cis", porad_cis);
		data.setAttribute("dat_trzby", formatDate(dat_trzby));
		data.setAttribute("celk_trzba", formatAmount(celk_trzba));
		// Optional amounts are written only when set, formatted like celk_trzba.
		setAmount(data, "zakl_nepodl_dph", zakl_nepodl_dph);
		setAmount(data, "zakl_dan1", zakl_dan1);
		setAmount(data, "dan1", dan1);
		setAmount(data, "zakl_dan2", zakl_dan2);
		setAmount(data, "dan2", dan2);
		setAmount(data, "zakl_dan3", zakl_dan3);
		setAmount(data, "dan3", dan3);
		data.setAttribute("rezim", "0");
		Element kody = (Element) trzba.appendChild(doc.createElementNS(NS_EET, "KontrolniKody"));
		Element ePkp = (Element) kody.appendChild(doc.createElementNS(NS_EET, "pkp"));
		ePkp.setAttribute("digest", "SHA256");
		ePkp.setAttribute("cipher", "RSA2048");
		ePkp.setAttribute("encoding", "base64");
		ePkp.setTextContent(pkp);
		Element eBkp = (Element) kody.appendChild(doc.createElementNS(NS_EET, "bkp"));
		eBkp.setAttribute("digest", "SHA1");
		eBkp.setAttribute("encoding", "base16");
		eBkp.setTextContent(bkp);

		// WS-Security: the certificate as a token and the signature of the Body
		Element security = (Element) header.appendChild(doc.createElementNS(NS_WSSE, "wsse:Security"));
		security.setAttributeNS(NS_SOAP, "soap:mustUnderstand", "1");
		Element token = (Element) security.appendChild(doc.createElementNS(NS_WSSE, "wsse:BinarySecurityToken"));
		token.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", NS_WSU);
		token.setAttributeNS(NS_WSU, "wsu:Id", "id-cert");
		token.setAttribute("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
		token.setAttribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
		token.setTextContent(Base64.getEncoder().encodeToString(certificate.getEncoded()));
		// Left outside the document tree. It becomes the content of the signature's KeyInfo,
		// pointing through "#id-cert" to the certificate token above.
		Element str = doc.createElementNS(NS_WSSE, "wsse:SecurityTokenReference");
		Element ref = (Element) str.appendChild(doc.createElementNS(NS_WSSE, "wsse:Reference"));
		ref.setAttribute("URI", "#id-cert");
		ref.setAttribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");

		// Normalized before signing, because the digest covers the Body as it stands at signing
		// time and nothing may change it afterwards.
		doc.normalizeDocument();
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		// Exclusive canonicalization both as the reference transform and for SignedInfo, with
		// SHA-256 as the digest and RSA-SHA256 as the signature, made with the same key as the
		// PKP.
		Reference reference = f.newReference("#id-body", f.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		DOMSignContext ctx = new DOMSignContext(key, security);
		// Gives the XML-DSig elements the "ds" prefix instead of a default namespace declaration.
		ctx.setDefaultNamespacePrefix("ds");
		f.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(new DOMStructure(str)))).sign(ctx);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
		return os.toByteArray();
	}

	private static void setAmount(Element e, String name, BigDecimal v) {
		if (v != null) e.setAttribute(name, formatAmount(v));
	}

	private EetResponse parseResponse(String label, byte[] answer, int status) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc;
		try {
			doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
		} catch (Throwable e) {
			throw new Exception(Nat.x("EET (%1): neplatná odpoveď, HTTP %2", label, status));
		}
		EetResponse r = new EetResponse();
		// A SOAP fault aborts with its faultstring, which is looked up in any namespace. If no
		// faultstring exists, the fault's whole text is used.
		Element fault = first(doc, NS_SOAP, "Fault");
		if (fault != null) {
			Element fs = first(doc, "*", "faultstring");
			throw new Exception(Nat.x("EET (%1): %2", label, fs == null ? fault.getTextContent() : fs.getTextContent()));
		}
		Element potvrzeni = first(doc, NS_EET, "Potvrzeni");
		// Potvrzeni and Chyba are read independently, so one response can carry both a FIK and an
		// error.
		if (potvrzeni != null) r.fik = potvrzeni.getAttribute("fik");
		Element chyba = first(doc, NS_EET, "Chyba");
		if (chyba != null) {
			int kod;
			try {
				kod = Integer.parseInt(chyba.getAttribute("kod").trim());
			} catch (NumberFormatException e) {
				// A missing or non-numeric code is taken as 1. As a positive code,
				// EetResponse.isErrorFatal treats it as a refusal.
				kod = 1;
			}
			r.setError(kod, chyba.getTextContent().trim());
		}
		NodeList varovani = doc.getElementsByTagNameNS(NS_EET, "Varovani");
		StringBuilder w = new StringBuilder();
		for (int i = 0; i < varovani.getLength(); i++) {
			Element v = (Element) varovani.item(i);
			if (w.length() > 0) w.append('\n');
			// Each warning becomes a line of the form "[kod_varov] text", and the lines are joined
			// with newlines.
			w.append('[').append(v.getAttribute("kod_varov")).append("] ").append(v.getTextContent().trim());
		}
		if (w.length() > 0) r.warnings = w.toString();
		// Checked only after the warnings are collected. An answer holding only warnings still
		// fails here.
		if (potvrzeni == null && chyba == null) throw new Exception(Nat.x("EET (%1): odpoveď neobsahuje potvrdenie ani chybu", label));
		return r;
	}

	private static Element first(Document doc, String ns, String name) {
		NodeList l = doc.getElementsByTagNameNS(ns, name);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}
}
