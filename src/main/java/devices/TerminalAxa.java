/*
 * Drives a payment terminal over a TCP text connection: each operation goes through run, which
 * connects on demand (connect sends the hello line and keeps the version), sends one request line
 * and reads receipt, progress and final lines in recvAnswer. The open socket is the session: codes
 * of successful reserving commands collect in reserved until realize, unrealize or endSession
 * clears them. Receipts are journaled per day under workingDir/jrn and printed through the
 * handler, and the last printed one is also kept in a file. Subclasses may change the file prefix
 * and the hello line.
 */
package devices;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import library.Nat;
import library.TngLogFile;
import library.TngUtilities;

/**
 * Axa payment terminal (also the base of TerminalPrintec). No public protocol of the device is
 * known, so this driver assumes a plain line protocol over TCP, the till being the client:
 * UTF-8 text, one message a line, fields separated by ';'.
 * <pre>
 * request   CMD[;arg...]         HELLO, PAY amount;cashback;vs, REFUND amount;vs, REVERT autr;amount,
 *                                MEALPAY amount, MEALREVERT autr;amount, CHEQUE barcode, MOBILE barcode,
 *                                MOBILEREVERT barcode;autr, REALIZE, UNREALIZE, LAST, TESTAC, TESTAVAS,
 *                                TMS, DX, DZ
 * answer    T;text               a receipt line (any number), P;text a progress message (any number),
 *           then OK;autrCode;operator;customer;amount;warning  or  ERR;code;text
 * </pre>
 * The warning is what the cashier must be told (a reversed last transaction), empty on a plain
 * success; the answer to HELLO carries the terminal's version there.
 * Amounts are decimals with a dot. The transactions of one connection stay reserved until REALIZE
 * (confirm) or UNREALIZE (cancel); the connection is the session.
 */
public class TerminalAxa implements Terminal {

	public static final String NAME = Nat.nox("Axa");
	public static final int DEF_PORT = 50001;
	/**
	 * Timeout in ms for the TCP connect; TIMEOUT_ANSWER is the read timeout, so recvAnswer reports
	 * no answer after 120 s without a line.
	 */
	private static final int TIMEOUT_CONNECT = 3000;
	private static final int TIMEOUT_ANSWER = 120000;

	protected String host;
	protected int port = DEF_PORT;
	protected TerminalHandler handler;
	protected String workingDir;
	protected boolean logging;
	/**
	 * Set only after open has connected and exchanged the hello; run does not check it and
	 * connects on demand.
	 */
	private boolean opened;
	private String version;
	private Socket socket;
	private BufferedReader in;
	private OutputStream out;
	private Consolable console;
	private TngLogFile log = new TngLogFile();
	/**
	 * Authorization codes of reserving commands in the current connection; emptied whenever the
	 * session ends.
	 */
	private List<String> reserved = new ArrayList<>();
	/**
	 * Receipts of CHEQUE and MOBILE held until saveDocumentsAvas writes them.
	 */
	private List<TerminalDocument> documentsAvas = new ArrayList<>();
	/**
	 * Last printed receipt cached in memory; getDocumentLast falls back to the _last.dat file
	 * while it is null.
	 */
	private String documentLast;

	public void setHost(String host) {
		this.host = TngUtilities.emptyToNull(host);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHandler(TerminalHandler handler) {
		this.handler = handler;
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Overridable so a subclass keeps its own log, journal and last-receipt files.
	 */
	protected String getFilePrefix() {
		return "axa";
	}

	protected String getHello() {
		return "HELLO";
	}

	@Override
	public boolean isOpened() {
		return opened;
	}

	@Override
	public void open() throws Exception {
		// Starts from a closed state; a reservation still pending from before is cancelled by
		// close.
		close();
		try {
			if (logging) log.open(new File(workingDir, "log"), getFilePrefix());
			// Connecting proves the terminal answers the hello; endSession then drops the link,
			// and run reconnects for the first operation.
			connect();
			endSession();
			opened = true;
		} catch (Exception e) {
			log.writeError(e);
			// Drops a half-opened socket before rethrowing, so the next call starts fresh.
			endSession();
			throw e;
		}
	}

	@Override
	public void close() {
		opened = false;
		abortSession();
		log.close();
	}

	@Override
	public String getInfo() {
		String r = Nat.x("Model: %1", getName());
		r = r + "\n" + Nat.x("Host: %1", host);
		r = r + "\n" + Nat.x("Port: %1", port);
		r = r + "\n" + Nat.x("Verzia terminálu: %1", version);
		return r;
	}

	@Override
	public boolean needRealize() {
		return !reserved.isEmpty();
	}

	@Override
	public boolean canPayMeal() {
		return true;
	}

	@Override
	public boolean canPayCheque() {
		return true;
	}

	@Override
	public boolean canTopMobile() {
		return true;
	}

	@Override
	public boolean canLastTransaction() {
		return true;
	}

	@Override
	public boolean canActualize() {
		return true;
	}

	//-----OPERATIONS-------------------------------------------------------------

	@Override
	public void cardPay(BigDecimal valueWithCashback, BigDecimal cashback, String vs, TerminalResult res, Consolable console) {
		// A zero cashback is treated as none: sent as an empty field and not subtracted. With
		// 50.00 including 10.00 cashback and an answered amount of 50.00, res.price becomes 40.00.
		if (cashback != null && cashback.signum() == 0) cashback = null;
		if (run(Cmd.PAY, res, console, !handler.noPrintPay(), amount(valueWithCashback), cashback == null ? "" : amount(cashback), nvl(vs)) && cashback != null && res.price != null)
			res.price = res.price.subtract(cashback);
	}

	@Override
	public void cardRefund(BigDecimal value, String vs, TerminalResult res, Consolable console) {
		run(Cmd.REFUND, res, console, true, amount(value), nvl(vs));
	}

	@Override
	public void cardRefundSolo(BigDecimal value, TerminalResult res, Consolable console) {
		// Runs in its own connection: any open session is dropped first, the refund is confirmed
		// at once with a throwaway result, and the link is closed again, so nothing stays
		// reserved.
		endSession();
		if (run(Cmd.REFUND, res, console, true, amount(value), "")) realize(new TerminalResult(), console);
		endSession();
	}

	@Override
	public void cardRevert(String autrCode, BigDecimal value, TerminalResult res, Consolable console) {
		// A successful revert removes the original code from reserved, so it no longer needs
		// confirming.
		if (run(Cmd.REVERT, res, console, true, nvl(autrCode), amount(value))) reserved.remove(autrCode);
	}

	@Override
	public void mealPay(BigDecimal value, TerminalResult res, Consolable console) {
		run(Cmd.MEALPAY, res, console, !handler.noPrintPay(), amount(value));
	}

	@Override
	public void mealRevert(String autrCode, BigDecimal value, TerminalResult res, Consolable console) {
		if (run(Cmd.MEALREVERT, res, console, true, nvl(autrCode), amount(value))) reserved.remove(autrCode);
	}

	@Override
	public void chegueReserve(String barcode, TerminalResult res, Consolable console) {
		run(Cmd.CHEQUE, res, console, false, nvl(barcode));
	}

	@Override
	public void mobileReserve(String barcode, TerminalResult res, Consolable console) {
		run(Cmd.MOBILE, res, console, false, nvl(barcode));
	}

	@Override
	public void mobileRevert(String barcode, String autrCode, TerminalResult res, Consolable console) {
		if (run(Cmd.MOBILEREVERT, res, console, false, nvl(barcode), nvl(autrCode))) reserved.remove(autrCode);
	}

	@Override
	public void realize(TerminalResult res, Consolable console) {
		// The session ends whatever the answer; since endSession also empties reserved, a failed
		// REALIZE leaves nothing pending locally.
		if (run(Cmd.REALIZE, res, console, true)) reserved.clear();
		endSession();
	}

	@Override
	public void unrealize(Consolable console) {
		// Sent without regard to the answer; the reservations are dropped locally either way.
		run(Cmd.UNREALIZE, new TerminalResult(), console, false);
		reserved.clear();
		endSession();
	}

	@Override
	public void lastTransaction(TerminalResult res, Consolable console) {
		single(Cmd.LAST, res, console, true);
	}

	@Override
	public void testLinkAC(TerminalResult res, Consolable console) {
		single(Cmd.TESTAC, res, console, false);
	}

	@Override
	public void testLinkAVAS(TerminalResult res, Consolable console) {
		single(Cmd.TESTAVAS, res, console, false);
	}

	@Override
	public void actualize(TerminalResult res, Consolable console) {
		single(Cmd.TMS, res, console, false);
	}

	@Override
	public void reportDX(TerminalResult res, Consolable console) {
		single(Cmd.DX, res, console, true);
	}

	@Override
	public void reportDZ(TerminalResult res, Consolable console) {
		single(Cmd.DZ, res, console, true);
	}

	private void single(Cmd cmd, TerminalResult res, Consolable console, boolean print) {
		// Standalone commands refuse to run while reserved codes wait, since the endSession before
		// the command would drop them.
		if (needRealize()) {
			res.clear();
			handler.doError(Nat.x("Na platobnom termináli je rozpracovaná transakcia"));
			return;
		}
		endSession();
		run(cmd, res, console, print);
		endSession();
	}

	@Override
	public void endSession() {
		// Closing the socket ends the terminal's session, so the reserved list is emptied to
		// match.
		TngUtilities.closeSafe(socket);
		socket = null;
		in = null;
		out = null;
		reserved.clear();
	}

	@Override
	public void abortSession() {
		// Only a live connection with reservations gets UNREALIZE; errors are only logged, so the
		// connection is still torn down.
		if (socket != null && needRealize()) {
			try {
				send(Cmd.UNREALIZE.name());
				recvAnswer(new TerminalResult(), new StringBuilder());
			} catch (Throwable e) {
				log.writeError(e);
			}
		}
		endSession();
	}

	//-----COMMUNICATION-----------------------------------------------------------

	private boolean run(Cmd cmd, TerminalResult res, Consolable console, boolean print, String... args) {
		res.clear();
		this.console = console;
		long started = System.currentTimeMillis();
		StringBuilder document = new StringBuilder();
		String error = null;
		log.writeSeparator();
		try {
			showOnConsole(Nat.x("Odosielanie požiadavky"));
			// The first operation after open or endSession opens a new session here.
			if (socket == null) connect();
			StringBuilder line = new StringBuilder(cmd.name());
			// Separators are neutralized inside arguments: vs "12;3" goes out as "12,3", so the
			// field count and the one-line framing hold.
			for (String a : args) line.append(';').append(a.replace(';', ',').replace('\n', ' '));
			send(line.toString());
			error = recvAnswer(res, document);
			res.success = error == null;
			// Only commands marked reserve add their code, and only when the terminal returned
			// one.
			if (res.success && cmd.reserve && res.autrCode != null) reserved.add(res.autrCode);
		} catch (Throwable e) {
			// Transport failures drop the session, which also forgets reserved codes, and are
			// reported to the handler as exceptions.
			log.writeError(e);
			endSession();
			handler.doError(e);
		}
		// An ERR answer means the link works but the terminal refused; it is reported as text,
		// unlike the exception path above.
		if (error != null) handler.doError(Nat.x("Spojenie medzi počítačom a platobným terminálom je v poriadku, ale terminál vrátil chybu: %1", error));
		if (document.length() > 0) {
			saveDocument(cmd, res, document.toString(), started, error);
			// Receipts are printed only on success, except the DZ daily closing, whose receipt is
			// printed even after an error answer.
			if (print && (res.success || cmd == Cmd.DZ)) printDocument(document.toString());
		}
		return res.success;
	}

	private void connect() throws Exception {
		log.write(Nat.nox("Vytvorenie spojenia %1:%2", host, port));
		if (host == null) throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurovaný Host", getName()));
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_CONNECT);
			socket.setSoTimeout(TIMEOUT_ANSWER);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = socket.getOutputStream();
		} catch (Throwable e) {
			// Any failure while opening leaves no half-open streams; the cause is logged, not
			// chained to the thrown exception.
			log.writeError(e);
			endSession();
			throw new Exception(Nat.x("Nie je možné vytvoriť spojenie s platobným terminálom %1", getName()));
		}
		send(getHello());
		TerminalResult res = new TerminalResult();
		String error = recvAnswer(res, new StringBuilder());
		if (error != null) throw new Exception(Nat.x("Platobný terminál %1 odmietol spojenie: %2", getName(), error));
		version = res.info;
	}

	private void send(String line) throws Exception {
		log.write(">" + line);
		try {
			// Each request is one UTF-8 line ended by LF.
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu") + "\n" + e);
		}
	}

	/** returns null on OK, the error text on ERR */
	private String recvAnswer(TerminalResult res, StringBuilder document) throws Exception {
		for (;;) {
			String line;
			try {
				line = in.readLine();
			} catch (java.net.SocketTimeoutException e) {
				throw new Exception(Nat.x("Platobný terminál %1 neodpovedá", getName()));
			}
			if (line == null) throw new Exception(Nat.x("Platobný terminál %1 ukončil spojenie", getName()));
			log.write("<" + line);
			// The -1 limit keeps trailing empty fields, so "OK;123;;;;" still has six fields and
			// field maps the blanks to null.
			String[] f = line.split(";", -1);
			if (f[0].equals("T")) {
				// Strips the "T;" prefix: "T;Total 5.00" adds the line "Total 5.00" to the
				// receipt.
				document.append(line, 2, line.length()).append('\n');
			} else if (f[0].equals("P")) {
				showOnConsole(field(f, 1));
			} else if (f[0].equals("OK")) {
				res.autrCode = field(f, 1);
				res.operator = field(f, 2);
				res.customer = field(f, 3);
				String a = field(f, 4);
				// A missing amount leaves price null; a non-numeric one throws
				// NumberFormatException, which run handles like a transport failure.
				res.price = a == null ? null : new BigDecimal(a);
				res.info = field(f, 5);
				showOnConsole(res.info);
				return null;
			} else if (f[0].equals("ERR")) {
				String text = field(f, 2);
				// "ERR;05;Declined" yields "[05] Declined"; with the text blank only the code "05"
				// is returned.
				return text == null ? field(f, 1) : Nat.nox("[%1] %2", field(f, 1), text);
			} else {
				// Any other first field is treated as a protocol error and the exchange is
				// abandoned.
				throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
			}
		}
	}

	private static String field(String[] f, int i) {
		// Returns the trimmed field, or null when it is absent or blank.
		return i < f.length && f[i].trim().length() > 0 ? f[i].trim() : null;
	}

	private static String amount(BigDecimal value) {
		// Two decimals rounded half up with a dot: 12.345 becomes "12.35", 5 becomes "5.00"; null
		// gives an empty field.
		return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	private void showOnConsole(String text) {
		if (console == null || text == null) return;
		console.addText(text);
	}

	//-----DOCUMENTS----------------------------------------------------------------

	private void printDocument(String document) {
		documentLast = document;
		try {
			TerminalJrn.writeDocumentToLastFile(new File(getJrnDir(), getFilePrefix() + "_last.dat"), document);
		} catch (Throwable e) {
			log.writeError(e);
		}
		handler.doPrint(document, true);
	}

	private void saveDocument(Cmd cmd, TerminalResult res, String body, long started, String error) {
		TerminalDocument document = new TerminalDocument();
		document.time = TngUtilities.dateTimeToStr(started);
		document.body = body;
		document.type = cmd.name();
		document.seller = false;
		document.autrCode = res.autrCode;
		document.error = error;
		// receipts of reservations are journaled when the till saves them (saveDocumentsAvas)
		if (cmd == Cmd.CHEQUE || cmd == Cmd.MOBILE) {
			documentsAvas.add(document);
			return;
		}
		try {
			TerminalJrn.writeDocument(getFileJrn(started), document);
		} catch (Throwable e) {
			log.writeError(e);
		}
	}

	@Override
	public void saveDocumentsAvas() throws Exception {
		try {
			// Each held receipt goes to the journal of the day it is saved, not the day it was
			// read.
			for (TerminalDocument d : documentsAvas)
				TerminalJrn.writeDocument(getFileJrn(System.currentTimeMillis()), d);
		} finally {
			// The list is emptied even when a write fails, so a failed save is not retried.
			documentsAvas.clear();
		}
	}

	private File getJrnDir() {
		return new File(workingDir, "jrn");
	}

	private static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");

	private File getFileJrn(long time) {
		String d = TngUtilities.dateTimeToStr(time, YYYYMMDD);
		// Journal path jrn/<year>/<prefix>_<yyyyMMdd>.txt under workingDir, one file per day.
		return new File(getJrnDir(), d.substring(0, 4) + "/" + getFilePrefix() + "_" + d + ".txt");
	}

	@Override
	public String getDocumentLast() throws Exception {
		if (documentLast != null) return documentLast;
		File file = new File(getJrnDir(), getFilePrefix() + "_last.dat");
		if (!file.isFile()) throw new Exception(Nat.x("Neexistuje súbor poslednej potvrdenky %1", file.getAbsolutePath()));
		byte[] bytes = TngUtilities.readFileBytes(file, 99999);
		if (bytes == null) throw new Exception(Nat.x("Prázdny súbor poslednej potvrdenky %1", file.getAbsolutePath()));
		documentLast = new String(bytes);
		return documentLast;
	}

	@Override
	public void getDocuments(long date, List<TerminalDocument> documents) throws Exception {
		TerminalJrn.readDocuments(getFileJrn(date), documents);
	}

	@Override
	public String getTypeName(String type) {
		// Journal entries store the command name as type; known names map to their title, anything
		// else is returned unchanged.
		Cmd cmd = TngUtilities.valueOfOrNull(Cmd.class, type);
		return cmd == null ? type : cmd.title;
	}

	/**
	 * Commands are sent as their enum name; reserve marks those whose successful code must later
	 * be realized or unrealized.
	 */
	private enum Cmd {
		PAY(Nat.x("Platba bankovou kartou"), true),
		REFUND(Nat.x("Vrátenie sumy na bankovú kartu"), true),
		REVERT(Nat.x("Zrušenie platby bankovou kartou"), false),
		MEALPAY(Nat.x("Platba stravnou kartou"), true),
		MEALREVERT(Nat.x("Zrušenie transakcie stravnou kartou"), false),
		CHEQUE(Nat.x("Úhrada poštovej poukážky"), true),
		MOBILE(Nat.x("Dobitie mobilu"), true),
		MOBILEREVERT(Nat.x("Zrušenie dobitia mobilu"), false),
		REALIZE(Nat.x("Potvrdenie"), false),
		UNREALIZE(Nat.x("Zrušenie"), false),
		LAST(Nat.x("Stav poslednej transakcie"), false),
		TESTAC(Nat.x("Test pripojenia autorizačného centra"), false),
		TESTAVAS(Nat.x("Test pripojenia služby AVAS"), false),
		TMS(Nat.x("Aktualizácia terminálu"), false),
		DX(Nat.x("Prehľadová uzávierka terminálu"), false),
		DZ(Nat.x("Denná uzávierka terminálu"), false);

		private final String title;
		private final boolean reserve;

		private Cmd(String title, boolean reserve) {
			this.title = title;
			this.reserve = reserve;
		}
	}
}
