/*
 * Drives a card payment terminal over TCP with a framed text protocol: each request is a packet
 * with a fixed 37-byte header, a data area of FS/GS-tagged fields and a closing ETX, and each
 * answer is parsed from the same packet buffer. Public operations such as card payment, refund,
 * reversal and reports follow one pattern: start() resets the response state, a session is opened
 * or continued, the data fields are built, runCmd() sends and waits for the reply, and
 * evaluateB2() fills the response fields and fetches any receipts. The receipts are then written
 * to a daily journal file, optionally printed through the handler, and the last printed one is
 * cached in a file. Session state (socket, session id, authorization data for reversals) is shared
 * across calls, so a payment can be followed by a reversal in the same session.
 */
package devices;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import library.Nat;
import library.TngBytes;
import library.TngConversion;
import library.TngLogFile;
import library.TngSocket;
import library.TngUtilities;

import swing.TngMsgException;

public class TerminalCsob implements Terminal{
	
	/**
	 * Display name of the terminal, used in messages and returned by getName().
	 */
	public static final String NAME = Nat.nox("ČSOB");
	public static final int DEF_PORT = 26917;	
	/**
	 * Name of the file under the journal directory that holds the last printed receipt.
	 */
	private static final String FILE_LAST = "csob_last.dat";
	/**
	 * Protocol letter written at header index 1 of every packet and required at the same index in
	 * every answer.
	 */
	private static final String PROTOCOL_NAME = "B";
	/**
	 * Two-character protocol version written at header indexes 3 and 4.
	 */
	private static final String PROTOCOL_VERSION = "01";
	//protokol TCP/IP
	

	private String host;
	private int port = DEF_PORT;
	private TerminalHandler handler;
	private String workingDir;
	private boolean logging;
	private boolean opened;
	/**
	 * Start-of-packet byte; an answer whose first byte is anything else is drained and rejected.
	 */
	private static final char STX = 2;
	/**
	 * End-of-packet byte; receiving stops at the first one found.
	 */
	private static final char ETX = 3;
	/**
	 * Field separator in the data area; it is followed by a one-character field tag.
	 */
	private static final char FS = 28;
	/**
	 * Subfield separator inside a field; it is followed by a one-character subfield tag.
	 */
	private static final char GS = 29;
	/**
	 * Fixed four-character value sent in the CRC slot and required in every answer's CRC slot.
	 */
	private static final String CRC = "A5A5";
	/**
	 * Bit in the answer's FLAG that evaluateB2() copies into responseCardSigned.
	 */
	private static final int FLAG_NEED_SIGN = 1;
	/**
	 * Bit in the answer's FLAG meaning receipts can be fetched; evaluateB2() then calls
	 * recvDocuments() unless a verification is running.
	 */
	private static final int FLAG_IS_DOCUMENT = 2;
	/**
	 * Bit set in every request's FLAG; in an answer it makes evaluateB2() send a confirm packet
	 * back.
	 */
	private static final int FLAG_NEED_CONFIRM = 32768;
	/**
	 * Wait for the first byte of the first answer after a session start or continue; later answers
	 * use the one-minute wait.
	 */
	private static final int RECV_START_PACKET_TIMEOUT = 5000;
	private static final int RECV_NEXT_PACKET_TIMEOUT = 60000; //1 min.
	/**
	 * Maximum gap between bytes inside one packet once STX has been read.
	 */
	private static final int NEXT_BYTE_TIMEOUT = 300;
	/**
	 * True until the first answer packet of a session arrives; chooses the first-byte timeout in
	 * recvAnswerPacket().
	 */
	private boolean isStartPacket;
	private TngSocket socket;
	/**
	 * Shared buffer for the whole outgoing packet and, after a receive, the whole answer packet;
	 * all getAnswer and find methods read from it, so it must not be reused before the answer is
	 * parsed.
	 */
	private TngBytes packet = new TngBytes(256,65536);
	/**
	 * Data area of the next request; each command clears and refills it before sendCmd() copies it
	 * into the packet.
	 */
	private TngBytes data = new TngBytes(128,256);
	private TngLogFile log = new TngLogFile();
	/**
	 * Set only while verifyTransaction() runs so evaluateB2() does not fetch receipts for the
	 * verification answer.
	 */
	private boolean currentCmdIsLastVerify;
	//
	//spracovanie odpovede
	private int responseCode;
	/**
	 * Formatted "[code] text" error from the last answer, or null when the answer code was below
	 * RESPCODE_ERROR_MIN and not negative.
	 */
	private String responseError;
	private String responseAutrCode; //autorizacny kod
	private String responseCardBrand;
	private String responseCardCode;
	private boolean responseCardSigned; //vyzaduje sa overenie podpisu
	private BigDecimal responsePrice;
	/**
	 * Receipt text accumulated line by line from 'M' document packets.
	 */
	private StringBuilder responseDocumentSeller = new StringBuilder(); //obchodnik
	/**
	 * Receipt text accumulated line by line from 'C' document packets.
	 */
	private StringBuilder responseDocumentCustomer = new StringBuilder(); //zakaznik
	/**
	 * Maps a trimmed authorization code to the field 9 subfield p data of the same answer;
	 * reversals look it up, and endSession() and startSession() clear it.
	 */
	private HashMap<String,String> mapAutrData = new HashMap<>(); //autorizacne data niektorych autoriz. kodov
	//
	private String terminalId;
	/**
	 * Version string from the communication test, with a leading "V:" removed, shown only by
	 * getInfo().
	 */
	private String terminalVersion;
	//
	private String sessionId;
	/**
	 * Time the first byte of the latest answer packet was read.
	 */
	private long timePackedReceived;
	/**
	 * Start time of the current operation; it names the journal file and stamps each journal
	 * record.
	 */
	private long timeStarted;
	/**
	 * Console for progress text during one operation; finishWithPrint() sets it back to null.
	 */
	private Consolable console;
	//konstanty protokolu
	private static final char PACKET_TYPE_CONFIRM = '0';
	/**
	 * Packet class letters written at header index 2; answers of class '2' carry results and '4'
	 * carry receipt lines.
	 */
	private static final char PACKET_TYPE_REQEST = '1';
	private static final char PACKET_TYPE_DOCUMENT = '3';
	private static final String SUBCMD_APP_INFO = "80";
	private static final String SUBCMD_LAST_TRANSACTION = "82";
	private static final String SUBCMD_TMS_CALL = "90";
	private static final String SUBCMD_HANDSHAKE = "95";
	private static final String SUBCMD_SUBTOTALS = "65";
	private static final String SUBCMD_CLOSE_TOTALS = "60";
	private static final String SUBCMD_NORMAL_PURCHASE = "00";
	private static final String SUBCMD_PURCHASE_WITH_CASHBACK = "08";
	private static final String SUBCMD_REVERSAL = "10";
	private static final String SUBCMD_MERCHANDISE_RETURN = "04";
	//
	private static final int OFFSET_DATA = 37;
	/**
	 * Data starts at index 37, after STX (1), protocol (1), class (1), version (2), terminal ID
	 * (8), date-time (12), flag (4), length (4) and CRC (4); adding the ETX gives 38 bytes for a
	 * packet with no data.
	 */
	private static final int LEN_EMPTY_PACKET = 38;
	/**
	 * Answer codes from 11 up, and every negative code, count as errors in evaluateB2().
	 */
	private static final int RESPCODE_ERROR_MIN = 11;
	
	@Override
	public boolean isOpened() {
		// True only after open() finished its communication test without an exception.
		return opened;
	}
	
	@Override
	public void open() throws Exception {
		// Closing first drops any earlier socket and session, so open() can be called again to
		// reconnect.
		try {
			close();
			// The log is opened before initialize() so the connection test itself is logged.
			if(logging) log.open(new File(workingDir,"log"), "csob");
			initialize();
			opened = true;
		} catch(Exception e) {
			log.writeError(e);
			endSession();
			throw e;
		}
	}
	
	@Override
	public void close() {
		// Marks the terminal closed before ending the session and closing the log.
		opened = false;
		endSession();
		log.close();
	}
	
	@Override
	public void reportDX(TerminalResult res, Consolable console) {
		// Subtotal report: sent in its own session and printed only when it succeeds.
		singleCmd(Cmd.REPORT_DX, Nat.nox("Medzisúčet"), SUBCMD_SUBTOTALS, true, res, console);
	}
	
	@Override
	public void reportDZ(TerminalResult res, Consolable console) {
		// Closing report: singleCmd() prints its receipt even when the command failed.
		singleCmd(Cmd.REPORT_DZ, Nat.nox("Uzávierka"), SUBCMD_CLOSE_TOTALS, true, res, console);
	}
	
	@Override
	public void testLinkAC(TerminalResult res, Consolable console) {
		// Handshake test without a receipt print.
		singleCmd(Cmd.TEST_AC, Nat.nox("Test linky AC"), SUBCMD_HANDSHAKE, false, res, console);
	}
	
	@Override
	public void actualize(TerminalResult res, Consolable console) {
		// Terminal update call without a receipt print.
		singleCmd(Cmd.TMS_CALL, Nat.nox("Aktualizácia terminálu"), SUBCMD_TMS_CALL, false, res, console);
	}
	
	@Override
	public void testLinkAVAS(TerminalResult res, Consolable console) {
		// Unsupported on this terminal; the error goes to the log and the handler.
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}
	
	//-----SPOLOCNE---------------------------------------------------------------
	
	private void start(String name, Consolable console) {
		// Stores the console first so the "sending request" text and any later progress reach the
		// caller's console.
		this.console = console;
		timeStarted = System.currentTimeMillis();
		log.writeSeparator();
		log.write(name);
		showOnConsole(Nat.x("Odosielanie požiadavky"));
		// Clears documents too, so receipts of an earlier operation never mix into the new one.
		clearResponseValues(true);
	}
	
	private void clearResponseValues(boolean clearDocuments) {
		// Resets every parsed answer value; with clearDocuments false the receipts of the current
		// operation are kept, which verifyTransaction() needs.
		responseCode = 0;
		responseError = null;
		responseAutrCode = null;
		responseCardBrand = null;
		responseCardCode = null;
		responseCardSigned = false;
		responsePrice = null;
		currentCmdIsLastVerify = false;
		if(clearDocuments) {
			responseDocumentSeller.setLength(0);
			responseDocumentCustomer.setLength(0);
		}
	}
	
	private void connect() throws Exception {
		// A null host stops here before any socket is created; other socket failures are logged
		// and replaced by one generic message.
		log.write(Nat.nox("Vytvorenie spojenia %1:%2",host,port));
		if(host == null) throw new Exception(Nat.x("Platobný terminál %1 nemá nakonfigurovaný Host",NAME));
		try {
			socket = new TngSocket(host,port,3000);
		} catch(Throwable e) {
			log.writeError(e);
			throw new Exception(Nat.x("Nie je možné vytvoriť spojenie s platobným terminálom %1",NAME));
		}
	}
	
	/**
	 * Runs the app-info test in a throw-away session: connect, purge, request, parse terminal ID
	 * and version, then close the socket.
	 */
	private void initialize() throws Exception {
		
		start(Nat.nox("Inicializácia"),null);
		startSession();
		testComunication();
		endSession();
		
	}
	
	public void setHost(String host) {
		// An empty host string is stored as null so connect() reports the missing host.
		this.host = TngUtilities.emptyToNull(host);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHandler(TerminalHandler handler) {
		this.handler = handler;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	private void runCmd() throws Exception {
		// Every command is a request packet followed by waiting for its result packet.
		sendCmd(PACKET_TYPE_REQEST);
		recvAnswer();
	}
		
	/**
	 * Confirm packets ('0') only show progress and keep the loop waiting; the first result packet
	 * ('2') is evaluated and ends the loop; any other class is an error.
	 */
	private void recvAnswer() throws Exception {
		//prijem odpovede a jej celkova kontrola
		for(;;) {
			char type = recvAnswerPacket();
			if(type == PACKET_TYPE_CONFIRM) {
				showProgress();
				continue;
			}
			if(type == '2') { //B2 replay
				evaluateB2();
				return;
			}
			throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
		}
	}
	
	//-----SPRACOVANIE ODPOVEDE-----------------------------------------------------------------
	
	private void evaluateB2() throws Exception {
		// FLAG is four hex digits at index 25, e.g. "8002" gives 32770, which has both the confirm
		// bit and the document bit set.
		int flag = getAnswertHex("FLAG",25,4); //priznaky cislovane bitmi
		String g = getAnswerFieldText('g');
		g = prettyMessage(g);
		// The R field must be present and numeric, otherwise the parse throws and the whole
		// command fails.
		responseCode = getAnswerFieldInt('R');
		// Negative codes and codes from 11 up are errors: the g text, or a known text for the
		// code, goes into responseError and the success fields stay null.
		if(responseCode < 0 || responseCode >= RESPCODE_ERROR_MIN) {
			setResultError(g); 
		} else {
			showOnConsole(g);
			log.write(Nat.nox("Operácia úspešná: RESPCODE=%1",responseCode));
			responseAutrCode = getAnswerFieldStr('F');
			// Taken from field 9, subfield p of the same answer and stored under the authorization
			// code for a later reversal.
			String autrData = getAnswerFieldStr('9','p'); //data pre pripadne zrusenie transakcie
			responseCardBrand = getAnswerFieldStr('J');
			responseCardCode = getAnswerFieldStr('P');
			responseCardSigned = (flag & FLAG_NEED_SIGN) != 0;
			responsePrice = getAnswerFieldBigDecimal('B');
			// Only a present authorization code is trimmed and recorded with its reversal data; a
			// null data value can still be stored under it.
			if(responseAutrCode != null) {
				responseAutrCode = responseAutrCode.trim();
				mapAutrData.put(responseAutrCode,autrData);
			}
		}
		// The confirm is sent before receipts are requested, so the terminal sees the result
		// acknowledged first.
		if((flag & FLAG_NEED_CONFIRM) != 0) sendConfirm();
		if((flag & FLAG_IS_DOCUMENT) != 0 && !currentCmdIsLastVerify) recvDocuments();
	}
	
	private void recvDocuments() throws Exception {
		// The merchant receipt is fetched fully before the customer receipt, each into its own
		// buffer.
		recvDocument('M',responseDocumentSeller);
		recvDocument('C',responseDocumentCustomer);
	}
	
	private void recvDocument(char merchantOrCustomer, StringBuilder document) throws Exception {
		// The first request names the receipt, 'M' or 'C'; each answer's field 9 subfield t then
		// says "0" for done or "1" for more, and a follow-up request with a blank in place of the
		// letter asks for the next part.
		sendCmdForRecvDocument(merchantOrCustomer,true);
		for(;;) {
			char type = recvAnswerPacket();
			if(type == PACKET_TYPE_CONFIRM) {
				showProgress();
				continue;
			}
			if(type == '4') {
				addLinesToDocument(document);
				String next = getAnswerFieldStr('9','t');
				if("0".equals(next)) return;
				if("1".equals(next)) {
					sendCmdForRecvDocument(merchantOrCustomer,false);
					continue;
				}
			}
			// Reached for any class other than '0' or '4', or for a '4' packet whose t subfield is
			// neither "0" nor "1".
			throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
		}
	}
	
	private void sendCmdForRecvDocument(char merchantOrCustomer, boolean start) throws Exception {
		// Builds FS '9' GS 't' plus one letter, the only data of a document request.
		data.clear();
		data.add(FS);
		data.add('9');
		data.add(GS);
		data.add('t');
		data.add(start ? merchantOrCustomer : ' ');
		sendCmd(PACKET_TYPE_DOCUMENT);
	}
	
	private void addLinesToDocument(StringBuilder document) throws Exception {
		// Each T subfield of field 9 is one receipt line; the search stops at the first FS that
		// opens a different field.
		char field = '9';
		char subfield = 'T';
		int s = findFieldStart(field);
		if(s < 0) return;
		for(;;) {
			s = findSubfieldStartInField(field,subfield,s);
			if(s < 0) return;
			int e = findSubfieldEndInField(s);
			// An empty T subfield adds no line, and the next search starts from the same position.
			if(s == e) continue; //prazdny subfield tag
			addLineToDocument(document,s,e);
		}
	}

	private void addLineToDocument(StringBuilder document,int s,int e) {
		int font = 3;
		//cislo fontu: 1-male, 2-male bold, 3-velke bold
		int f = packet.charAt(s++)-'0';
		if(f >= 1 && f <= 3) font = f;
		//dalej text riadku
		for(;s<e;s++) {
			boolean hasNext = s+1 < e;
			char c = TngConversion.iso8859_2ToUnicode(packet.charAt(s));
			// Small fonts are widened with spaces around each character except the last, e.g.
			// "1AB" becomes " A  B" and "2AB" becomes "A B".
			if(font == 1 && hasNext) document.append(' '); //hack male pismo
			document.append(c);
			if(font == 1 && hasNext) document.append("  "); //hack male pismo
			else if(font == 2 && hasNext) document.append(' '); //hack male bold
		}
		document.append('\n');
	}
	
	private void sendConfirm() throws Exception {
		// A confirm packet has an empty data area, so its length field is "0000".
		data.clear();
		sendCmd(PACKET_TYPE_CONFIRM);
	}
	
	//--------------------------------------------------------------------------------------
	
	private static final SimpleDateFormat YYMMDDHHmmss = new SimpleDateFormat("yyMMddHHmmss"); 
	
	/**
	 * Header fields are fixed-width: strings padded right with spaces, numbers as lower-case hex
	 * padded left with zeros, so the data always starts at OFFSET_DATA.
	 */
	private void sendCmd(char type) throws Exception {
		packet.clear();
		packet.add(STX);
		addString(packet,PROTOCOL_NAME,1);
		packet.add(type); //trieda spravy
		addString(packet,PROTOCOL_VERSION,2);
		addString(packet,"TERMINAL",8); //Terminal ID: 'TERMINAL'
		// The current local time in twelve digits, formatted by a shared static formatter.
		addString(packet,YYMMDDHHmmss.format(new Date()),12); //Date time: YYMMddHHmmss
		// Only requests ask for a confirm; confirm and document packets send flag "0000", while
		// 32768 gives "8000".
		addHex(packet,type==PACKET_TYPE_REQEST?FLAG_NEED_CONFIRM:0,4); //FLAG...
		// The length covers only the data area, e.g. 5 data bytes give "0005" and a 43-byte
		// packet.
		addHex(packet,data.length(),4); //DATA_LENGTH...
		packet.add(CRC);
		packet.add(data);
		packet.add(ETX);
		//
		sendPacket();
	}
	
	private void sendPacket() throws Exception {
		// The packet is logged before sending, so a failed send still shows what was attempted.
		log.writeDataSend(packet);
		try {
			socket.sendAndFlush(packet);
		} catch(Throwable e) {
			throw new Exception(Nat.x("Chyba pri vysielaní do platobného terminálu")+cause(e));
		}
	}
	
	private void addString(TngBytes packet, String str, int size) throws Exception {
		// A string longer than its slot is rejected; a shorter one is padded with spaces, e.g.
		// "01" in 2 needs none and "B" in 1 needs none.
		int n = size - str.length();
		if(n < 0) throw new Exception(Nat.x("Reťazec %1 je dlhší ako %2 znakov",str,size));
		packet.add(str);
		for(int i=0;i<n;i++) packet.add(' ');
	}
	
	private void addHex(TngBytes packet, int value, int size) throws Exception {
		// E.g. value 255 in 4 digits: toHexString gives "ff", two zeros are added, giving "00ff";
		// values needing more than 4 digits throw.
		String str = Integer.toHexString(value);
		int n = size - str.length();
		if(n < 0) throw new Exception(Nat.x("Číslo %1 je dlhšie ako %2 znakov",str,size));
		for(int i=0;i<n;i++) packet.add('0');
		packet.add(str);
	}

	private char recvAnswerPacket() throws Exception {
		try {
			//vrati typ spravy
			packet.clear();
			int firstByteTimeout = isStartPacket ? RECV_START_PACKET_TIMEOUT : RECV_NEXT_PACKET_TIMEOUT;
			char c = readCharToPacket(firstByteTimeout);
			// After the first byte of any answer, even a wrong one, later answers in this session
			// get the longer wait.
			isStartPacket = false;
			timePackedReceived = System.currentTimeMillis();
			if(c != STX) {
				// Bytes after a wrong first byte are drained briefly so the next read does not
				// start inside the broken packet.
				readAllDataSafe();
				throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
			}
			// Reads until the first ETX; a gap longer than NEXT_BYTE_TIMEOUT ends the wait with a
			// "no response" error.
			do c = readCharToPacket(NEXT_BYTE_TIMEOUT); while(c != ETX);
			checkAnswerPacket();
			// Index 2 holds the packet class letter of the answer.
			return packet.charAt(2);
		} finally {
			// The received bytes are logged whether parsing succeeded or threw.
			log.writeDataRecv(packet);
		}
	}

	private void checkAnswerPacket() throws Exception {
		int packetLength = packet.length();
		// Length is checked first so that the fixed-offset reads below never run past the buffer.
		if(packetLength < LEN_EMPTY_PACKET) throw new Exception(Nat.x("Prijatá odpoveď je krátka"));
		String crc = getAnswerStr("CRC",33,4);
		if(!CRC.equals(crc)) throw new Exception(Nat.x("Prijatá odpoveď má chybné CRC"));
		if(packet.charAt(0) != STX) throw new Exception(Nat.x("Prijatá odpoveď nezačína s STX"));
		if(packet.charAt(packetLength-1) != ETX) throw new Exception(Nat.x("Prijatá odpoveď nekončí s ETX"));
		String h = getAnswerStr("PROTOCOL NAME",1,1);
		if(!h.equals(PROTOCOL_NAME)) throw new Exception(Nat.x("Prijatá odpoveď je protokolu %1, požaduje sa protokol %2",h,PROTOCOL_NAME));
		int datalen = getAnswertHex("DATA LENGTH",29,4);
		// The header length must match the bytes actually received, e.g. "000A" needs a 48-byte
		// packet.
		if(datalen + LEN_EMPTY_PACKET != packetLength) throw new Exception(Nat.x("Prijatá odpoveď má chybnú dĺžku"));
	}

	private void setResultError(String text) {
		// Falls back from the terminal's own text to a known text for the code and then to a
		// generic one, e.g. -22 without g text gives "[-22] ..." with the format-error text.
		if(text == null) text = getRespcodeErrorText(responseCode);
		if(text == null) text = Nat.x("Popis chyby nie je známy");
		responseError = Nat.nox("[%1] %2",responseCode,text);
		log.writeError(responseError);
		showOnConsole(Nat.x("Chyba: %1",responseError));
	}
	
	private String getRespcodeErrorText(int respcode) {
		//return null ak chyba nie je spoznata
		if(respcode == -22) return Nat.x("Zaslaný chybný formát paketu");
		return null;
	}
	
	private String getAnswerStr(String name, int offset, int size) throws Exception {
		// Reads a fixed header slot and trims the space padding; a short packet throws with the
		// slot name.
		if(packet.length() < offset + size) throw new Exception(Nat.x("Prijatá odpoveď neobsahuje hodnotu pre položku %1",name));
		return packet.substring(offset,offset+size).trim();
	}
	
	private int getAnswertHex(String name, int offset, int size) throws Exception {
		// The trimmed slot is parsed as hexadecimal, e.g. "0014" gives 20; non-hex text throws
		// with the slot name.
		String h = getAnswerStr(name,offset,size);
		try {
			return Integer.parseInt(h,16);
		} catch(Exception e) {
			throw new Exception(Nat.x("Prijatá odpoveď má v položke %1 chybné hexa číslo %2",name,h));
		}
	}
	
	//HLADANIE POLI V ODPOVEDI
	
	private int findFieldStart(char field) {
		// Scans only the data area for FS followed by the field tag and returns the index after
		// the tag; stopping one byte short keeps charAt(s+1) in range.
		int count = packet.length() - 1;
		for(int s=OFFSET_DATA;s<count;s++) 
			if(packet.charAt(s) == FS && packet.charAt(s+1) == field) return s + 2; 
		return -1;
	}
	
	private int findSubfieldStartInField(char field, char subfield, int s) {
		int count = packet.length() - 1;
		// An FS whose tag differs from the field ends the search with -1; an FS that repeats the
		// same tag is passed over.
		for(;s<count;s++) {
			if(packet.charAt(s) == FS && packet.charAt(s+1) != field) return -1;
			if(packet.charAt(s) == GS && packet.charAt(s+1) == subfield) return s + 2;
		}
		return -1;
	}
	
	private int findSubfieldEndInField(int s) {
		int count = packet.length() - 1;
		// The subfield ends at the next FS or GS, or at the last byte, which is the ETX of a
		// checked packet.
		for(;s<count && packet.charAt(s) != FS && packet.charAt(s) != GS;s++);
		return s;
	}
	
	//GET FIELDS Z ODPOVEDE
	
	private String getAnswerFieldStr(char field) throws Exception {
		// Returns the text between the tag and the next FS or the final ETX, e.g. FS 'R' "000" FS
		// gives "000"; a missing or empty field gives null.
		int s = findFieldStart(field);
		if(s < 0) return null;
		int e = s;
		int count = packet.length() - 1;
		for(;e<count && packet.charAt(e) != FS;e++);
		if(s == e) return null; //prazdny
		return packet.substring(s,e);
	}
	
	private String getAnswerFieldStr(char field, char subfield) throws Exception {
		// Finds the field first, then the subfield inside it, so a same-tag subfield in another
		// field is never returned.
		int s = findFieldStart(field);
		if(s < 0) return null;
		s = findSubfieldStartInField(field,subfield,s);
		if(s < 0) return null;
		int e = findSubfieldEndInField(s);
		if(s == e) return null; //prazdny
		return packet.substring(s,e);
	}

	private String getAnswerFieldText(char field) throws Exception {
		String h = getAnswerFieldStr(field);
		// Receipt and message text arrive as ISO-8859-2 bytes and are converted to Unicode.
		h = TngConversion.iso8859_2ToUnicode(h);
		return h;
	}
	
	private int getAnswerFieldInt(char field) throws Exception {
		// Decimal parse, e.g. "-21" gives -21; a missing field makes the parse fail and throws the
		// same error as bad text.
		String h = getAnswerFieldStr(field);
		try {
			return Integer.parseInt(h);
		} catch(Exception e) {
			throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2",field,h));
		}
	}
	
	private BigDecimal getAnswerFieldBigDecimal(char field) throws Exception {
		// A missing field gives null rather than an error, so callers can report that no amount
		// was sent.
		String h = getAnswerFieldStr(field);
		if(h == null) return null;
		try {
			BigDecimal v = new BigDecimal(h);
			// Amounts arrive in hundredths, e.g. "1250" becomes 12.50.
			return v.movePointLeft(2); //suma je v stotinach
		} catch(Exception e) {
			throw new Exception(Nat.x("Prijatá odpoveď má v poli %1 chybné číslo %2",field,h));
		}
	}
	
	private char readCharToPacket(int timeout) throws Exception {
		int r;
		try {
			// Each received byte is appended to the packet buffer as well as returned.
			r = socket.recvByte(packet,timeout);
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1",NAME)+cause(e));
		}
		// A negative result is read as "terminal not responding", the same error a timeout in the
		// packet loop ends with.
		if(r < 0) throw new Exception(Nat.x("Platobný terminál %1 neodpovedá",NAME));
		return (char)r;
	}
	
	//rutiny pre komunikaciu
	
	private void purgeInputStream() throws Exception {
		// Sends an app-info request and then discards whatever arrives within 400 ms, so stale or
		// late answers never get parsed as the next command's reply; an empty read means the
		// terminal is not answering.
		try {
			log.write(Nat.nox("Synchronizácia komunikácie"));
			data.clear();
			data.add(FS);
			data.add('T');
			data.add(SUBCMD_APP_INFO); //test komunikacie
			sendCmd(PACKET_TYPE_REQEST);
			packet.clear();
			socket.recvAllToTimeout(packet,400);
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri čítaní z platobného terminálu %1",NAME)+cause(e));
		}
		log.writeDataRecv(packet);
		if(packet.length() == 0) throw new Exception(Nat.x("Platobný terminál %1 neodpovedá",NAME));
	}
	
	private void readAllDataSafe() {
		try {
			// Any read error is ignored because the caller throws its own error right after.
			socket.recvAllToTimeout(packet,32);
		} catch (Throwable e) {
			//chybu ignorujeme
		}
	}
	
	//KONTROLA SUM
	
	private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws Exception {
		// Same number of decimals as minimum and maximum.
		return fixDecimals(name,num,decimals,decimals);
	}
	
	private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws Exception {
		// A null amount is an error; after TngUtilities.fixDecimals adjusts it to minDecimals, a
		// scale still above maxDecinmals is rejected.
		if(num == null) throw new Exception(Nat.x("Hodnota pre položku %1 nie je zadaná",name));
		num = TngUtilities.fixDecimals(num,minDecimals);
		if(num.scale() > maxDecinmals) throw new Exception(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3",num,name,maxDecinmals));
		return num;
	}
	
	private String cause(Throwable e) {
		// Appended to user messages so the underlying exception text appears on a new line.
		return "\n"+e.toString();
	}
	
	//ZOBRAZOVANIE
	
	private String prettyMessage(String message) {
		//prve pismeno da na velke
		if(message == null) return null;
		StringBuilder h = new StringBuilder();
		// Assumes a non-empty text whenever it is not null.
		h.append(Character.toUpperCase(message.charAt(0)));
		h.append(message,1,message.length());
		return h.toString();
	}
	
	private void showOnConsole(String text) {
		// Output is dropped when no console is attached or the text is null, e.g. during open().
		if(console == null || text == null) return;
		console.addText(text);
	}

	/**
	 * Time of the last progress text; starting at 0 makes the first confirm packet show it.
	 */
	private long timeLastProgress = 0L;
	
	private void showProgress() {
		long now = System.currentTimeMillis();
		// Confirm packets can arrive often, but the progress text appears at most once per 10
		// seconds.
		if(now - timeLastProgress > 10000L) {
			showOnConsole(Nat.x("Prebieha spracovanie"));
			timeLastProgress = now;
		}
	}
	
	private void logAndShowError(Throwable e) {
		// Every error goes both to the log and to the handler for display.
		log.writeError(e);
		handler.doError(e);
	}
	
	//DOKLADY, JOURNAL
	
	private File getJrnDir() {
		// Journal files and the last-receipt file all live under workingDir/jrn.
		return new File(workingDir,"jrn");
	}

	private void saveDocumentsResponsed(Cmd cmd) {
		try {
			// A successful answer is journaled with error code 0, otherwise with the answer code.
			int errorCode = responseError == null ? 0 : responseCode;
			String documentSeller = responseDocumentSeller.toString(); 
			String documentCustomer = responseDocumentCustomer.toString();
			saveDocuments(documentSeller,documentCustomer,cmd,responseAutrCode,timeStarted,errorCode);			
		} catch (Throwable e) {
			log.writeError(e);
		}
	}

	private void saveDocuments(String documentSeller, String documentCustomer, Cmd cmd, String autrCode, long started, int errorCode) throws Exception {
		// Only non-empty receipts are written; the merchant copy is written before the customer
		// copy.
		if(documentSeller != null && documentSeller.length() > 0) writeDocumentToJrn(documentSeller,cmd,autrCode,started,errorCode,true);
		if(documentCustomer != null && documentCustomer.length() > 0) writeDocumentToJrn(documentCustomer,cmd,autrCode,started,errorCode,false);
	}

	@SuppressWarnings("resource")
	private void writeDocumentToJrn(String body, Cmd cmd, String autrCode, long started, int errorCode, boolean seller) throws Exception {
		// Errors while writing are logged and rethrown with the file path.
		File fileJrn = getFileJrn(started);
		try {
			TerminalDocument document = new TerminalDocument();
			document.time = TngUtilities.dateTimeToStr(started);
			document.body = body;
			// The enum name is stored as the type, which getTypeName() later turns back into a
			// title.
			document.type = cmd.toString();
			document.seller = seller;
			document.autrCode = autrCode;
			// Code 0 is stored as no error.
			document.error = errorCode == 0 ? null : Integer.toString(errorCode);
			TerminalJrn.writeDocument(fileJrn,document);
		} catch (Throwable e) {
			Exception er = new Exception(Nat.x("Chyba pri zápise do súboru %1",fileJrn.getAbsolutePath())+cause(e));
			log.writeError(er);
			throw er;
		}
	}

	private static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Cached last printed receipt; printDocument() replaces it and getDocumentLast() fills it from
	 * the file once.
	 */
	private String documentLast;

	public File getFileJrn(long time) {
		// The journal path is jrn/<year>/csob_<yyyyMMdd>.txt for the day of the given time.
		String yyyymmdd = TngUtilities.dateTimeToStr(time, YYYYMMDD);
		String subdir = yyyymmdd.substring(0,4)+"/csob_"+yyyymmdd+".txt";
		return new File(getJrnDir(),subdir);
	}
	
	@Override
	public String getDocumentLast() throws Exception {
		// After the first successful read the cached text is returned without touching the file.
		if(documentLast != null) return documentLast;
		documentLast = readDocumentFromLastFile();
		return documentLast;
	}

	private String readDocumentFromLastFile() throws Exception {
		File file = new File(getJrnDir(),FILE_LAST);
		// A missing file throws instead of returning null.
		if(!file.isFile()) throw new Exception(Nat.x("Neexistuje súbor poslednej potvrdenky %1",file.getAbsolutePath()));
		try {
			byte[] bytes = TngUtilities.readFileBytes(file,99999);
			if(bytes == null) throw new Exception(Nat.x("Prázdny súbor poslednej potvrdenky %1",file.getAbsolutePath()));
			// The bytes are decoded with the platform default charset.
			return new String(bytes);
		} catch(Throwable e) {
			Exception e2 = new Exception(Nat.x("Chyba pri čítaní súboru %1",file.getAbsolutePath())+cause(e));
			throw e2;
		}
	}

	private void writeDocumentToLastFile(String document) {
		// The cache is updated even if writing the file fails; a write error is only logged.
		documentLast = document;
		File file = new File(getJrnDir(),FILE_LAST);
		try {
			TerminalJrn.writeDocumentToLastFile(file,document);
		} catch (Throwable e) {
			Exception er = new Exception(Nat.x("Chyba pri zápise do súboru %1",file.getAbsolutePath())+cause(e));
			log.writeError(er);
		}
	}
	
	@Override
	public void saveDocumentsAvas() throws Exception {
		// Unsupported on this terminal; the error goes to the log and the handler.
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}
	
	private void finishWithPrint(Cmd cmd, boolean print) {
		// Reports an answer error only; transport and parsing errors were already reported by the
		// caller's catch.
		if(responseError != null) handler.doError(Nat.x("Spojenie medzi počítačom a platobným terminálom je v poriadku, ale terminál vrátil chybu: %1",responseError));
		// With noPrintPay set, payment receipts are journaled but not printed.
		if(handler.noPrintPay() && cmd == Cmd.CARD_PAY) print = false;
		if(print) {
			// Only one receipt is printed: the customer copy if any, otherwise the merchant copy
			// with feed.
			if(responseDocumentCustomer.length() > 0) {
				printDocument(responseDocumentCustomer.toString(),Nat.x("Tlač potvrdenky pre zákazníka"),cmd == Cmd.CARD_REFUND_SOLO || cmd == Cmd.LAST_TRANSACTION);
			} else if(responseDocumentSeller.length() > 0) {
				printDocument(responseDocumentSeller.toString(),Nat.x("Tlač potvrdenky pre obchodníka"),true);
			}
		}
		// Ends the operation's console output; later messages until the next start() go only to
		// the log.
		console = null;
	}

	private void printDocument(String document, String info, boolean feed) {
		showOnConsole(info);
		log.write(info);
		// Every printed receipt becomes the new last receipt, before the print result is known.
		writeDocumentToLastFile(document);
		String error = handler.doPrint(document, feed);
		if(error == null) {
			log.write(Nat.x("Tlač prebehla úspešne"));
		} else {
			log.writeError(error);
		}
	}
	
	//OVERENIE PODPISU
	
	private void resolveSignedCard(TerminalResult res) {
		// Runs only for a successful payment whose answer asked for a signature; the merchant
		// receipt is the signature form.
		if(!res.success) return;
		if(!responseCardSigned) return;
		if(responseDocumentSeller.length() == 0) {
			handler.doError(Nat.x("Použitá karta vyžaduje overenie podpisu, ale terminál neposlal podpisový formulár"));
			return;
		}
		//pouzita karta vyzaduje overenie podpisu
		try {
			printDocument(responseDocumentSeller.toString(),Nat.x("Tlač dokladu pre overenie podpisu"),true);
			// Cleared after printing so finishWithPrint() does not print the form again.
			responseDocumentSeller.setLength(0);
			//vyzadanie si rozhodnutia u obsluhy
			String question = Nat.x("Použitá karta vyžaduje overenie podpisu.\nPodpis súhlasí?");
			log.write(question);
			// The operator gets 15 minutes (900000 ms) to answer.
			long timeEnds = System.currentTimeMillis() + 900000L;
			char key = handler.doAsk(question, new String[] {Nat.x("Súhlasí"),Nat.x("Nesúhlasí")}, "SN", timeEnds);
			// A key of 0 means the question was dismissed and is logged as <ESC>.
			String h = Nat.x("Zvolená voľba: %1",key == 0 ? "<ESC>" : key);
			log.write(h);
			showOnConsole(h);
			//
			if(!handler.noPrintPay() && responseDocumentCustomer.length() > 0) printDocument(responseDocumentCustomer.toString(),Nat.x("Tlač potvrdenky pre zákazníka"),false);
			responseDocumentCustomer.setLength(0);
			// Only 'S' accepts the signature; 'N', <ESC> or any other key leads to a reversal.
			if(key == 'S') return;
			//druha potvrdenka (stornovanie)
			res.success = ! revertTransaction(res.autrCode);
			if(responseDocumentCustomer.length() > 0) {
				printDocument(responseDocumentCustomer.toString(),Nat.x("Tlač potvrdenky zrušenia pre zákazníka"),false);
				responseDocumentCustomer.setLength(0);
			}
		} catch(Throwable e) {
			log.writeError(e);
			handler.doError(e);
		}
	}

	private boolean revertTransaction(String autrCode) throws Exception {
		// Uses the reversal data stored for the payment's code in this session; the documents are
		// cleared so only the reversal receipts remain afterwards.
		showOnConsole(Nat.x("Zrušenie transakcie"));
		log.write(Nat.nox("Zrušenie transakcie, AC: %1",autrCode));
		clearResponseValues(true);
		String autrData = mapAutrData.get(autrCode);
		if(autrData == null) throw new Exception(Nat.x("Chýbajú autorizačné dáta pre zrušenie transakcie"));
		data.clear();
		data.add(FS);
		data.add('T');
		data.add(SUBCMD_REVERSAL);
		data.add(FS);
		data.add('F');
		data.add(autrCode);
		data.add(FS);
		data.add('9');
		data.add(GS);
		data.add('p');
		data.add(autrData); //autorizacne data povodnej transakcie
		//
		runCmd();
		//
		saveDocumentsResponsed(Cmd.CARD_REVERT);
		return responseError == null;
	}

	@Override
	public void endSession() {
		// Ending a session forgets its authorization data, so cardRevert() cannot reverse payments
		// made in it.
		if(sessionId != null) log.write(Nat.nox("Zatvorenie SESSION %1",sessionId));
		sessionId = null;
		mapAutrData.clear();
		closeSocket();
	}

	private void closeSocket() {
		// Close errors are only logged, and the socket field is cleared in every case.
		if(socket == null) return;
		try {
			log.write(Nat.nox("Zatvorenie pripojenia"));
			socket.close();
		} catch (Throwable e) {
			log.writeError(e);
		}
		socket = null;
	}

	private void startOrContinueSession() throws Exception {
		// Payments, refunds and reversals reuse an open session so stored reversal data survives
		// between them.
		if(sessionId == null) {
			startSession();
		} else {
			continueSession();
		}
	}

	private void startSession() throws Exception {
		// Any leftover session is logged as unfinished and ended before a new connection is made.
		abortSession();
		connect();
		isStartPacket = true;
		data.clear();
		// A new random id only marks the session in the log; it is not sent to the terminal.
		sessionId = TngUtilities.randomString(8);
		mapAutrData.clear();
		log.write(Nat.nox("Otvorenie SESSION %1",sessionId));
		purgeInputStream();
	}
	
	private void continueSession() throws Exception {
		// The first answer of the continued session again gets the short first-byte wait.
		isStartPacket = true;
		data.clear();
		log.write(Nat.nox("Pokračovanie v SESSION %1",sessionId));
		if(sessionId == null) throw new Exception(Nat.x("Neočakávané pokračovanie komunikácie"));
		// A missing socket or one with a read/write error is replaced, while the session ID and
		// authorization data are kept.
		if(socket == null || socket.isErrroRW()) {
			log.write(Nat.nox("Obnovenie spojenia"));
			closeSocket();
			connect();
		}
		purgeInputStream();
	}

	@Override
	public void abortSession() {
		// Nothing is logged when no socket and no session remain.
		if(socket == null && sessionId == null) return;
		String h = Nat.nox("Neukončená SESSION %1", sessionId);
		log.writeError(h);
		Exception e = new Exception(h);
		// The unfinished session is also passed to the general exception log.
		TngUtilities.exceptionLog(e);
		endSession();
	}

	private void testComunication() throws Exception {
		log.write(Nat.nox("Test komunikácie"));
		data.clear();
		data.add(FS);
		data.add('T');
		data.add(SUBCMD_APP_INFO); //test komunikacie
		runCmd();
		// An answer error is moved into the exception so it does not linger in responseError.
		if(responseError != null) {
			String h = responseError;
			responseError = null;
			throw new Exception(h);
		}
		// Terminal ID is read from header slot 5 of the app-info answer.
		terminalId = getAnswerStr("TERMINAL ID",5,8).trim(); //iba na zobrazenie
		terminalVersion = getAnswerFieldStr('g'); //iba na zobrazenie
		if(terminalVersion == null) terminalVersion = "?";
		// E.g. a g field "V:1.2" is shown as "1.2"; a missing g field is shown as "?".
		if(terminalVersion.startsWith("V:")) terminalVersion = terminalVersion.substring(2);
	}
	
	private void verifyTransaction(TerminalResult res) {
		// Asks the terminal for its last transaction right after a successful one and compares the
		// code; without success nothing is sent.
		if(!res.success) return;
		try {
			showOnConsole(Nat.x("Overenie transakcie"));
			log.write(Nat.nox("Overenie transakcie"));
			// Documents are kept so the receipts of the checked transaction can still be journaled
			// and printed.
			clearResponseValues(false);
			currentCmdIsLastVerify = true;
			data.clear();
			data.add(FS);
			data.add('T');
			data.add(SUBCMD_LAST_TRANSACTION);
			runCmd();
		} catch(Throwable e) {
			log.writeError(e);
			return;
		} finally {
			currentCmdIsLastVerify = false;
		}
		String error = null;
		// Code -21 means the last transaction was reversed and -22 that it failed; either one, a
		// missing code or a different code marks the result as failed.
		if(responseCodeIs21()) {
			error = Nat.x("Overenie poslednej transakcie zistilo, že transakcia bola stornovaná");
		} else if(responseCodeIs22()) {
			error = Nat.x("Overenie poslednej transakcie zistilo, že transakcia nebola úspešná");
		} else if(responseAutrCode == null) {
			error = Nat.x("Overenie poslednej transakcie neprijalo autorizačný kód");
		} else if(!responseAutrCode.equals(res.autrCode)) {
			error = Nat.x("Overenie poslednej transakcie zistilo neočakávaný autorizačný kód");
		}
		// The verification's own answer error is dropped so finishWithPrint() does not report it
		// as the operation's error.
		responseError = null;
		if(error != null) {
			res.success = false;
			handler.doError(error);
		}
	}
	
	private boolean responseCodeIs21() {
		return responseCode == -21;
	}
	private boolean responseCodeIs22() {
		return responseCode == -22;
	}
	
	@Override
	public boolean needRealize() {
		return false;
	}

	@Override
	public void unrealize(Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	@Override
	public void cardPay(BigDecimal valueWithCashback, BigDecimal cashback, String vs, TerminalResult res, Consolable console) {
		try {
			res.clear();
			// A zero cashback is treated as no cashback, giving a normal purchase.
			if(cashback != null && cashback.signum() == 0) cashback = null;
			if(cashback == null) {
				start(Nat.nox("Platba kartou, suma: %1, vs: %2",valueWithCashback,vs),console);
			} else {
				// The purchase part is the total minus cashback and must be positive, e.g. total
				// 100 with cashback 20 gives 80.
				BigDecimal platba = valueWithCashback.subtract(cashback);
				start(Nat.nox("Platba kartou, suma: %1, cashback %2, spolu %3, vs: %4",platba,cashback,valueWithCashback,vs),console);
				if(platba.signum() <= 0) throw new Exception(Nat.x("Platba je záporná alebo nulová"));
				cashback = fixDecimals(Nat.x("Suma caschback"),cashback,2);
				if(cashback.signum() < 1) throw new Exception(Nat.x("Suma cashback je záporná"));
			}
			valueWithCashback = fixDecimals(Nat.x("Suma"),valueWithCashback,2);
			if(valueWithCashback.signum() < 1) throw new Exception(Nat.x("Suma je záporná"));
			// Payments keep an open session so a later cardRevert() finds the reversal data stored
			// by evaluateB2().
			startOrContinueSession();
			data.clear();
			data.add(FS);
			data.add('T');
			data.add(cashback != null ? SUBCMD_PURCHASE_WITH_CASHBACK : SUBCMD_NORMAL_PURCHASE);
			data.add(FS);
			data.add('B');
			// Amounts are sent in hundredths, e.g. 12.50 or 12.5 gives "1250" and 12 gives "1200".
			data.add(valueWithCashback.movePointRight(2).toString());
			if(cashback != null) {
				data.add(FS);
				data.add('C');
				data.add(cashback.movePointRight(2).toString());
			}
			data.add(FS);
			data.add('E');
			data.add("203"); //kod meny
			data.add(FS);
			data.add('D');
			data.add('1');
			dataAddVs(vs);
			//
			runCmd();
			// Result fields are copied from the parsed answer before the receipts are journaled.
			res.success = responseError == null;
			res.autrCode = responseAutrCode; 
			res.operator = responseCardBrand;
			res.customer = responseCardCode;
			saveDocumentsResponsed(Cmd.CARD_PAY);
			//
			if(res.success) {
				// A success without authorization code is treated as a bad answer, and the result
				// becomes failure.
				if(res.autrCode == null) {
					res.success = false;
					throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
				}
				if(responsePrice == null) {
					showOnConsole(Nat.x("Platba kartou prebehla, ale terminál neposlal autorizovanú sumu"));
				} else if(valueWithCashback.compareTo(responsePrice) != 0) {
					logAndShowError(new TngMsgException(Nat.x("Z karty bola stiahnutá suma %1 pričom sa požadovala suma %2",responsePrice,valueWithCashback)));
					// On an amount mismatch res.price holds the charged amount without cashback,
					// e.g. charged 105 with cashback 20 gives 85.
					res.price = cashback != null ? responsePrice.subtract(cashback) : responsePrice; //skutocne stiahnuta suma bez cashbacku
				}
			}
			// Verification re-parses an answer and clears the signature flag, so the payment's
			// flag is saved and restored around it.
			boolean cardSigned = responseCardSigned;
			verifyTransaction(res);
			responseCardSigned = cardSigned;
			resolveSignedCard(res);
			
		} catch (Throwable e) {
			logAndShowError(e);
		}
		// Receipts are printed only for a successful payment; the session stays open.
		finishWithPrint(Cmd.CARD_PAY,res.success);
	}

	@Override
	public void cardRefund(BigDecimal value, String vs, TerminalResult res, Consolable console) {
		try {
			res.clear();
			start(Nat.nox("Vrátenie sumy na kartu, suma: %1, vs: %2",value,vs),console);
			value = fixDecimals(Nat.x("Suma vrátenia"),value,2);
			if(value.signum() < 1) throw new Exception(Nat.x("Suma vrátenia je záporná"));
			startOrContinueSession();
			data.clear();
			data.add(FS);
			data.add('T');
			data.add(SUBCMD_MERCHANDISE_RETURN);
			data.add(FS);
			data.add('B');
			data.add(value.movePointRight(2).toString());
			data.add(FS);
			data.add('E');
			data.add("203"); //kod meny
			data.add(FS);
			data.add('D');
			data.add('1');
			dataAddVs(vs);
			//
			runCmd();
			res.success = responseError == null;
			res.autrCode = responseAutrCode; 
			res.operator = responseCardBrand;
			res.customer = responseCardCode;
			saveDocumentsResponsed(Cmd.CARD_REFUND);
			//
			if(res.success) {
				if(res.autrCode == null) {
					res.success = false;
					throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
				}
				if(responsePrice == null) {
					showOnConsole(Nat.x("Vrátenie sumy na kartu prebehlo, ale terminál nezaslal autorizovanú sumu"));
				} else if(value.compareTo(responsePrice) != 0) {
					logAndShowError(new TngMsgException(Nat.x("Na kartu bola vrátená suma %1 pričom sa požadovala suma %2",responsePrice,value)));
				}
			}
			verifyTransaction(res);
		} catch (Throwable e) {
			logAndShowError(e);
		}
		finishWithPrint(Cmd.CARD_REFUND,res.success);
	}

	@Override
	public void cardRefundSolo(BigDecimal value, TerminalResult res, Consolable console) {
		try {
			res.clear();
			start(Nat.nox("Samostatné vrátenie sumy na kartu, suma: %1",value),console);
			value = fixDecimals(Nat.x("Suma vrátenia"),value,2);
			if(value.signum() < 1) throw new Exception(Nat.x("Suma vrátenia je záporná"));
			// A standalone refund always starts a fresh session and ends it afterwards, so no
			// earlier reversal data is kept.
			startSession(); //vzdy sa inicializuje nova prevadzkova relacia
			data.clear();
			data.add(FS);
			data.add('T');
			data.add(SUBCMD_MERCHANDISE_RETURN);
			data.add(FS);
			data.add('B');
			data.add(value.movePointRight(2).toString());
			data.add(FS);
			data.add('E');
			data.add("203"); //kod meny
			data.add(FS);
			data.add('D');
			data.add('1');
			//vs sa nezadava
			//
			runCmd();
			res.success = responseError == null;
			res.autrCode = responseAutrCode; 
			res.operator = responseCardBrand;
			res.customer = responseCardCode;
			saveDocumentsResponsed(Cmd.CARD_REFUND_SOLO);
			//
			if(res.success) {
				if(res.autrCode == null) {
					res.success = false;
					throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
				}
				if(responsePrice == null) {
					showOnConsole(Nat.x("Vrátenie sumy na kartu prebehlo, ale terminál nezaslal autorizovanú sumu"));
				} else if(value.compareTo(responsePrice) != 0) {
					logAndShowError(new TngMsgException(Nat.x("Na kartu bola vrátená suma %1 pričom sa požadovala suma %2",responsePrice,value)));
				}
			}
			verifyTransaction(res);
		} catch (Throwable e) {
			logAndShowError(e);
		}
		// The session is ended before printing so the socket is closed even when printing is slow.
		endSession();
		finishWithPrint(Cmd.CARD_REFUND_SOLO,res.success);
	}

	@Override
	public void lastTransaction(TerminalResult res, Consolable console) {
		try {
			res.clear();
			start(Nat.nox("Stav poslednej transakcie"),console);
			startSession();
			data.clear();
			data.add(FS);
			data.add('T');
			data.add(SUBCMD_LAST_TRANSACTION);
			runCmd();
			// A reversed (-21) or failed (-22) last transaction is reported as info, not as an
			// error.
			if(responseCodeIs21()) {
				res.info = Nat.x("Posledná transakcia bola stornovaná");
			} else if(responseCodeIs22()) {
				res.info = Nat.x("Posledná transakcia neprebehla úspešne");
			}
			// Receipts are journaled before the info case clears the error, so the journal keeps
			// the -21 or -22 code.
			saveDocumentsResponsed(Cmd.LAST_TRANSACTION);
			if(res.info != null) responseError = null;
			//
			res.success = responseError == null;
			res.autrCode = responseAutrCode; 
			res.operator = responseCardBrand;
			res.customer = responseCardCode;
			if(res.success && res.info == null) {
				if(res.autrCode == null) {
					res.success = false;
					throw new Exception(Nat.x("Posledná transakcia nemá autorizačný kód"));
				}
				
			}
		} catch (Throwable e) {
			logAndShowError(e);
		}
		endSession();
		// Printing is always requested here, whatever the outcome.
		finishWithPrint(Cmd.LAST_TRANSACTION,true);
	}

	private void dataAddVs(String vs) throws Exception {
		// Only digits are kept, e.g. "VS-12/34" is sent as "1234"; when no digits remain the S
		// field is omitted.
		if(TngUtilities.isEmpty(vs)) return;
		StringBuilder h = new StringBuilder(vs.length());
		for(int i=0;i<vs.length();i++) {
			char c = vs.charAt(i);
			if(c < '0' || c > '9') continue;
			h.append(c);
		}
		if(h.length() == 0) return;
		data.add(FS);
		data.add('S');
		// strRight is given a limit of 10 for the digit string.
		data.add(TngUtilities.strRight(h.toString(), 10));
	}
	
	private void singleCmd(Cmd cmd, String name, String subcmd, boolean printDocument, TerminalResult res, Consolable console) {
		// Report and maintenance commands each run in their own session with one subcommand and no
		// other fields.
		try {
			res.clear();
			start(name,console);
			startSession();
			data.clear();
			data.add(FS);
			data.add('T');
			data.add(subcmd);
			runCmd();
			res.success = responseError == null;
			saveDocumentsResponsed(cmd);
		} catch(Throwable e) {
			logAndShowError(e);
		}
		endSession();
		boolean print = res.success && printDocument;
		// The closing report is printed even after a failure.
		if(cmd == Cmd.REPORT_DZ) print = true;
		finishWithPrint(cmd,print);
	}
	
	@Override
	public String getInfo() {
		// Terminal ID and version are those read by the last communication test, or null before
		// open().
		String r = Nat.x("Model: %1",NAME);
		r = r + "\n" + Nat.x("Protokol: %1 verzia %2",PROTOCOL_NAME,PROTOCOL_VERSION);
		r = r + "\n" + Nat.x("Host: %1",host);
		r = r + "\n" + Nat.x("Port: %1",port);
		r = r + "\n" + Nat.x("ID terminálu: %1",terminalId);
		r = r + "\n" + Nat.x("Verzia terminálu: %1",terminalVersion);
		return r;
	}

	@Override
	public void getDocuments(long date, List<TerminalDocument> documents) throws Exception { 
		// Reads the journal file of the day of the given time into the supplied list.
		File fileJrn = getFileJrn(date);
		TerminalJrn.readDocuments(fileJrn,documents);
	}
	
	//-----------------------------------------------------------------------
	
	private enum Cmd {
		
		/**
		 * Journal record types; the enum name is stored in the journal and the title is shown.
		 */
		TEST_AC(Nat.x("Test pripojenia autorizačného centra")),
		TMS_CALL(Nat.x("Aktualizácia terminálu")),
		REPORT_DX(Nat.x("Prehľadová uzávierka terminálu")),
		REPORT_DZ(Nat.x("Denná uzávierka terminálu")),
		CARD_PAY(Nat.x("Platba bankovou kartou")),
		CARD_REVERT(Nat.x("Zrušenie platby bankovou kartou")),
		CARD_REFUND(Nat.x("Vrátenie sumy na bankovú kartu")),
		CARD_REFUND_SOLO(Nat.x("Samostatné vrátenie sumy na bankovú kartu")),
		LAST_TRANSACTION(Nat.x("Stav poslednej transakcie"))
		;
		
		private String title;
		
		private Cmd(String title) {
			this.title = title;
		}
		
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getTypeName(String type) {
		// An unknown type name is returned unchanged.
		Cmd cmd = TngUtilities.valueOfOrNull(Cmd.class,type);
		return cmd == null ? type : cmd.title; 
	}

	@Override
	public boolean canPayMeal() {
		// The can methods report which operations this terminal supports; the unsupported ones
		// only report an error.
		return false;
	}

	@Override
	public boolean canPayCheque() {
		return false;
	}

	@Override
	public boolean canTopMobile() {
		return false;
	}

	@Override
	public boolean canLastTransaction() {
		return true;
	}
	
	@Override
	public boolean canActualize() {
		return true;
	}

	@Override
	public void mobileReserve(String barcode, TerminalResult res, Consolable console) {
		// Unsupported on this terminal; the error goes to the log and the handler.
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	@Override
	public void mobileRevert(String barcode, String autrCode, TerminalResult res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	@Override
	public void chegueReserve(String barcode, TerminalResult res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	@Override
	public void mealPay(BigDecimal value, TerminalResult res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	@Override
	public void mealRevert(String autrCode, BigDecimal value, TerminalResult res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	@Override
	public void realize(TerminalResult res, Consolable console) {
		logAndShowError(new Exception(Nat.x("Terminál nepodporuje požadovanú operáciu")));
	}

	@Override
	public void cardRevert(String autrCode, BigDecimal value, TerminalResult res, Consolable console) {
		try {
			res.clear();
			start(Nat.nox("Zrušenie transakcie kartou, AC: %1, suma: %2",autrCode,value),console);
			value = fixDecimals(Nat.x("Suma transakcie"),value,2);
			// The reversal data must have been stored by an earlier answer in the same session;
			// otherwise the command is refused before anything is sent.
			String autrData = mapAutrData.get(autrCode);
			if(autrData == null) throw new Exception(Nat.x("Chýbajú autorizačné dáta pre zrušenie transakcie"));
			startOrContinueSession();
			data.clear();
			data.add(FS);
			data.add('T');
			data.add(SUBCMD_REVERSAL);
			data.add(FS);
			data.add('F');
			data.add(autrCode);
			data.add(FS);
			data.add('9');
			data.add(GS);
			data.add('p');
			data.add(autrData); //autorizacne data povodnej transakcie
			//
			runCmd();
			res.success = responseError == null;
			res.autrCode = responseAutrCode; 
			res.operator = responseCardBrand;
			res.customer = responseCardCode;
			saveDocumentsResponsed(Cmd.CARD_REVERT);
			//
			if(res.success) {
				if(res.autrCode == null) {
					res.success = false;
					throw new Exception(Nat.x("Prijatá neočakávaná odpoveď"));
				}
				if(responsePrice == null) {
					showOnConsole(Nat.x("Zrušenie transakcie kartou prebehlo, ale terminál neposlal zrušenú sumu"));
				} else if(value.abs().compareTo(responsePrice) != 0) {
					logAndShowError(new TngMsgException(Nat.x("Na karte bola zrušená suma %1 pričom sa požadovala suma %2",responsePrice,value)));
				}
			}			
		} catch (Throwable e) {
			logAndShowError(e);
		}
		finishWithPrint(Cmd.CARD_REVERT,res.success);
	}


}
