/*
 * Drives a fiscal printer over a serial port or a TCP/IP socket using a line-based text protocol.
 * Each request is "command TAB REQ TAB params" ended by a newline, and each reply must start with
 * "command TAB RSP TAB", followed by a numeric error code and tab-separated fields. Callers open
 * the device, then bracket each operation with join and unjoin. Join reconnects, opens a protocol
 * session, applies settings, loads widths, display size and VAT slots, and settles any
 * half-finished document left in the recovery store. Fiscal documents follow one sequence: set the
 * cashier, open the drawer, begin a record, send content and payments, write the predicted result
 * to the recovery store, end the record, then commit. All commands share one request buffer and
 * one answer buffer, so each reply must be read before the next command is sent.
 */
package devices;

import gnu.io.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import library.Nat;
import library.TngConversion;
import library.TngLogFile;
import library.TngPorts;
import library.TngUtilities;

import swing.TngProgressable;

public class FiskalEfox implements Fiskal{
  public static final String NAME = Nat.nox("Efox");

  /**
   * Serial settings handed to TngPorts.openSerial; the TCP/IP path does not use them.
   */
  public static final String DEF_COMPORT_PARAMS = "115200,N,8,1";
  public static final int DEF_DRAWER_NUM = 0;
  public static final String DEF_VOUCHER_FOOTER = null;
  /**
   * Default idle display text; displayReset treats a first line starting with "<datetime>" as a
   * request for a single date/time display command instead of text lines.
   */
  public static final String DEF_DISPLAY_IDLE = "<datetime>";
  public static final String DEF_DISPLAY_CLOSE = null;
  /**
   * Used by tcpipOpen when the host string carries no ":port" suffix.
   */
  public static final int DEF_TCPIP_PORT = 49999;

  private SerialPort serialPort;
  private Socket socket;
  private OutputStream outputStream;
  private InputStream inputStream;
  private TngLogFile log = new TngLogFile();
  private TngProgressable progress;
  /**
   * Either a serial port name or "TCP/IP " followed by host[:port]; streamOpen picks the transport
   * from that prefix, and a null or empty value makes every connection attempt fail.
   */
  private String connection = null;
  /**
   * Zero means no drawer: openDrawer returns false and openDrawerInternal sends nothing.
   */
  private int drawerNum = DEF_DRAWER_NUM;
  private String[] voucherFooterLines;
  private String[] displayIdleLines;
  private String[] displayCloseLines;
  private String workingDir;
  private boolean logging;
  /**
   * Name of the current join, or null; join refuses to start another while this is set.
   */
  private String joined;
  private boolean opened;
  /**
   * recvAnswer clears this before each byte read and sets it when a byte arrives, so it also
   * selects the read timeout: 30 s after a live reply, 500 ms otherwise.
   */
  private boolean online;
  /**
   * True after CONNECT succeeded; sessionClose sends DISCONNECT only while this and online are
   * both set, and recvRsp uses it to choose the error text.
   */
  private boolean sessionOpened;
  /**
   * Digits of the printer ID read in initialize; getFiskalId and the non-fiscal header derive from
   * it, and deinitialize resets it to empty.
   */
  private String dkpNumber;
  /**
   * One entry per device VAT slot, index i being slot i+1: a rate, the zero rate, the DPH_INVOICE
   * marker for invoice payments, or null for a slot that is never matched.
   */
  private BigDecimal[] dphLayers;
  /**
   * Receipt line width reported by the device, at least 10 after initialize; 40 before that.
   */
  private int maxLineWidth;
  private int displayWidth;
  private int displayRows;
  /**
   * Number of footer lines the device expects; setVoucherFormat sends this many fields.
   */
  private int footerRows;

  /**
   * Static formatters shared by all instances for parsing and building device date fields.
   */
  private static final SimpleDateFormat sdfDDMMYYYY = new SimpleDateFormat("ddMMyyyy");
  private static final SimpleDateFormat sdfDDMMYYYYHHMM = new SimpleDateFormat("ddMMyyyyHHmm");
  private static final SimpleDateFormat sdfDDMMYYYYHHMMSS = new SimpleDateFormat("ddMMyyyyHHmmss");

  /**
   * Starts with default sizes and the default footer, idle and close display texts; no connection
   * is made until open().
   */
  public FiskalEfox(){
    this.deinitialize();
    this.setVoucherFooter(DEF_VOUCHER_FOOTER);
    this.setDisplayIdle(DEF_DISPLAY_IDLE);
    this.setDisplayClose(DEF_DISPLAY_CLOSE);
  }

  public String getName(){
    return FiskalEfox.NAME;
  }

  /**
   * join tests for these two names by reference, so only these exact constants get the special
   * handling: no opened check for the open join and no recovery step for the close join.
   */
  private static String JOIN_OPEN = "Open";
  private static String JOIN_CLOSE = "Close";

  /**
   * Numeric codes sent as command parameters: record types for bFR, adjustment types for pRIA,
   * message types for pRM, totalizer and date selectors, barcode options, inspection-request
   * kinds, report options, display-clear targets and journal types.
   */
  private static final int FP_RT_SALES = 1;
  private static final int FP_RT_CASH_IN = 3;
  private static final int FP_RT_CASH_OUT = 4;
  private static final int FP_RT_SIMPLE_INVOICE = 5;
  private static final int FP_AT_AMOUNT_DISCOUNT = 1;
  private static final int FP_AT_AMOUNT_SURCHARGE = 2;
  private static final int FP_MT_FREE_TEXT2 = 2;
  private static final int FP_MT_DASH_LINE = 4;
  private static final int FP_TT_RECEIPT = 2;
  private static final int FP_GT_NET = 2;
  private static final int FP_GT_VAT = 15;
  private static final int FP_DT_RTC = 4;
  private static final int FP_DT_START = 6;
  private static final int FP_BCS_EAN13 = 2;
  private static final int FP_BC_564 = 3;
  private static final int FP_BC_CENTER = 2;
  private static final int FP_BC_BELOW = 3;
  private static final int FP_INSPRQ_BACK_BAT_LOW = 1;
  private static final int FP_INSPRQ_SCHEDULED = 2;
  private static final int FP_INSPRQ_FM_SATUR = 3;
  private static final int FP_RT_EOD_DATE = 2;
  private static final int FP_RT_DETAILED = 1;
  private static final int FP_RT_SUMMARY = 2;
  private static final int FP_CD_ALL = 0;
  private static final int FP_CD_FIRST = 1;
  private static final int FP_CD_SECOND = 2;
  private static final int EJ_TP_TEXT = 1;
  private static final int EJ_TP_BINARY = 2;
  private static final int EJ_ETP_ASYNC = 1;
  private static final int FP_FP_COMPRESSED = 1;
  /**
   * Error code on which sessionOpen retries CONNECT once.
   */
  private static final int EFP_ILLEGAL_COMMAND = 301;
  /**
   * PrinterState value that checkStateMonitor accepts without resetting the device.
   */
  private static final int FP_PS_MONITOR = 1;

  /**
   * Closes any earlier state first, so open can be called again. Logging starts only if enabled,
   * writing under workingDir/log, and the recovery store opens on the same working dir. The open
   * join then connects and initializes. opened is set only if that join succeeds, and the join is
   * released in every case. Because opened is still false during this first join, reconnect does
   * not skip initialize here.
   */
  public void open() throws FiskalException{
    this.close();
    if (this.logging) this.log.open(new File(this.workingDir, "log"), "efox");
    try{
      this.recovery.open(this.workingDir);
      TngPorts.refreshSerialPorts();
    }catch(Throwable e){
      throw this.error(Nat.x("Chyba inicializácie fiškálneho modulu %1", this.getName()), e);
    }
    try{
      this.join(FiskalEfox.JOIN_OPEN);
      this.opened = true;
    }finally{
      this.unjoin(FiskalEfox.JOIN_OPEN);
    }
  }

  public boolean isOpened(){
    return this.opened;
  }

  /**
   * Only when the device was opened and last seen online does it use the close join to reset the
   * display and send DISCONNECT. Failures there are only logged, so shutdown proceeds. Afterwards
   * flags, streams, cached device data, the recovery store and the log are released regardless.
   */
  public void close(){
    if (this.opened && this.online){
      try{
        this.join(FiskalEfox.JOIN_CLOSE);
        this.displayClose();
        this.sessionClose();
      }catch(Throwable e){
        TngUtilities.exceptionLog(e);
      }
      this.unjoin(FiskalEfox.JOIN_CLOSE);
    }
    this.sessionOpened = false;
    this.joined = null;
    this.progress = null;
    this.opened = false;
    this.online = false;
    this.streamClose();
    this.deinitialize();
    this.recovery.close();
    this.log.close();
  }

  public void join(String joinName) throws FiskalException{
    this.join(joinName, null);
  }

  /**
   * Preconditions are a non-empty name, an opened device (except for the open join itself) and no
   * other join in progress; each failure throws. The progress sink is kept only for this join.
   * reconnect reuses a live link or builds a new one. Then, except for the close join, a pending
   * recovery record is settled before any new document can start. joined is set last, so a failure
   * leaves no join recorded.
   */
  public void join(String joinName, TngProgressable progress) throws FiskalException{
    if (joinName == null || joinName.length() == 0) throw this.error(Nat.x("Nie je zadaný názov pripojenia"));
    this.log.writeSeparator();
    this.log.write(Nat.nox("Vytvorenie spojenia (%1)", joinName));
    if (joinName != FiskalEfox.JOIN_OPEN && !this.opened) throw this.error(Nat.x("Fiškálny modul %1 ešte nebol otvorený", this.getName()), 998);
    if (this.joined != null) throw this.error(Nat.x("S fiškálnym modulom %1 nie je možné vytvoriť spojenie (%2), pretože už je vytvorené spojenie (%3)", this.getName(), joinName, this.joined));
    this.progress = progress;
    this.reconnect();
    if (joinName != FiskalEfox.JOIN_CLOSE) this.recoveryResolve();
    this.joined = joinName;
  }

  /**
   * Serial connections are torn down after every join, while TCP/IP sockets stay open for reuse
   * between joins.
   */
  private boolean forcedClose(){
    return this.serialPort != null;
  }

  /**
   * Logs a mismatch if a different join is active, but releases it anyway. For serial links the
   * session is closed and the port released here, so the next join reconnects from scratch.
   */
  public void unjoin(String unjoinName){
    if (this.log.isOpened()){
      this.log.write(Nat.nox("Zrušenie spojenia (%1)", unjoinName));
      if (this.joined != null && !this.joined.equals(unjoinName)) this.log.write(Nat.nox("!Vytvorené spojenie je iné (%1)", this.joined));
    }
    if (this.forcedClose()){
      this.sessionClose();
      this.streamClose();
    }
    this.joined = null;
    this.progress = null;
    if (this.log.isOpened()) this.log.write(Nat.nox("Spojenie zrušené (%1)", unjoinName));
  }

  /**
   * An existing stream is probed with checkOnline and reused as-is if the device answers.
   * Otherwise the session and stream are closed and rebuilt: open the stream, send CONNECT, apply
   * settings. A serial reconnect on an already opened device skips initialize and keeps the values
   * read at open. TCP/IP rebuilds and the first open re-read them.
   */
  private void reconnect() throws FiskalException{
    if (this.serialPort != null || this.socket != null){
      if (this.checkOnline()) return;
      this.online = false;
      this.sessionClose();
      this.streamClose();
    }
    this.streamOpen();
    this.sessionOpen();
    this.setEnvironment();
    if (this.forcedClose() && this.opened) return; // bez initialize()
    this.initialize();
  }

  public boolean hasCommand(int cmd){
    // CMD_NO_PRINT and CMD_COPY_ANY are reported as unsupported; every other command is accepted.
    if (cmd == CMD_NO_PRINT) return false;
    if (cmd == CMD_COPY_ANY) return false;
    return true;
  }

  /**
   * Takes the first three and last three digits of the DKP number; for example "1234567890" gives
   * "123890", and a number shorter than six digits yields "000000". The value is stored with each
   * document result and compared during recovery.
   */
  private String getFiskalId(){
    // len 6 cifier
    if (this.dkpNumber.length() < 6) return "000000";
    return TngUtilities.strLeft(this.dkpNumber, 3) + TngUtilities.strRight(this.dkpNumber, 3);
  }

  public int getTextWidth(){
    return this.maxLineWidth;
  }

  /**
   * Room for item text after the three leading spaces used on item lines; 37 with the default
   * width of 40.
   */
  public int getInfoWidth(){
    return this.maxLineWidth - 3; // 3: medzery pred polozkou
  }

  public int getVoucherMaxRows(){
    return 0;
  }

  public int getQuantityMaxDecimals(){
    return 3;
  }

  public int getPriceMaxDecimals(){
    return 4;
  }

  /**
   * The device counts completed Z reports, so the still-open report's number is that counter plus
   * one; for example, 41 finished reports give 42.
   */
  public int getReportNumber() throws FiskalException{
    this.log.write(Nat.nox("Zistenie čísla dennej uzávierky"));
    int h = this.getDataInt(FiskalEfox.FP_GD_Z_REPORT_RCD_CNT) + 1; // pocitadlo vykonanych uzavierok + 1
    this.log.write(Nat.nox("Číslo dennej uzávierky je %1", h));
    return h;
  }

  /**
   * Falls back to the device clock when no fiscal day is open, and drops the time part either way.
   */
  public Date getReportDate() throws FiskalException{
    Date datum = this.getReportDateTimeOrNull();
    if (datum == null) datum = this.getDateTime();
    datum = TngUtilities.dateOnly(datum);
    return datum;
  }

  /**
   * Reads the DayOpened property first. With 0 no day is open, and null is returned without asking
   * for a start date. Otherwise the day-start timestamp comes from field 2 of the gDT reply, in
   * ddMMyyyyHHmmss form.
   */
  private Date getReportDateTimeOrNull() throws FiskalException{
    // vraci null, ak fiskalny den este nebol otvoreny
    this.log.write(Nat.nox("Zistenie dátumu dennej uzávierky"));

    int dayOpened = this.getPropertyInt(FiskalEfox.PROP_DayOpened);
    if (dayOpened == 0){
      this.log.write(Nat.nox("Fiškálny deň ešte nebol otvorený"));
      return null;
    }
    this.sendReqAndRecvRsp("gDT", Integer.toString(FiskalEfox.FP_DT_START));
    Date datum = this.getAnswerFieldDate(2, FiskalEfox.sdfDDMMYYYYHHMMSS);
    this.log.write(Nat.nox("Dátum dennej uzávierky je %1", TngUtilities.dateTimeToStr(datum)));
    return datum;
  }

  /**
   * Re-runs initialize so widths, display size and VAT slots are current, then runs getStatus,
   * which fills the status fields shown below and may adjust the device clock. Each query is a
   * separate round trip, so a failure in any of them aborts the whole report.
   */
  public String getInfo() throws FiskalException{
    this.log.write(Nat.nox("Informácie o fiškálnom module"));
    this.initialize();

    this.log.write(Nat.nox("Zistenie modelu"));
    String model = this.getPropertyString(FiskalEfox.PROP_Model);
    // Strips a fixed maker prefix and all spaces from the reported model name.
    model = model.replace("ELCOM", "");
    model = model.replace(" ", "");

    this.log.write(Nat.nox("Zistenie firmware"));
    String firmware = this.getPropertyString(FiskalEfox.PROP_FirmwareVersion);
    String protokol = this.getPropertyString(FiskalEfox.PROP_Protocol);

    this.getStatus();

    String r = Nat.x("Typ: %1", model);
    r += "\n" + Nat.x("Firmware: %1", firmware + " / " + protokol);
    r += "\n" + Nat.x("Pripojenie: %1", this.connection);
    r += "\n" + Nat.x("Uzávierka: %1 od %2", this.getReportNumber(), TngUtilities.dateTimeToStr(this.getReportDateTimeOrNull()));
    r += "\n" + Nat.x("Číslo posledného dokladu: %1", this.getDocNumberLast('A'));
    r += "\n" + Nat.x("Počet znakov na riadok: %1, %2", this.getTextWidth(), this.getInfoWidth());

    r += "\n" + Nat.x("Zákaznícky displej: %1", this.displayRows + "x" + this.displayWidth);
    r += "\n" + this.infoDphLayers();
    r += "\n" + Nat.x("Počet desatín v množstve: %1", this.getQuantityMaxDecimals());
    r += "\n" + Nat.x("Počet desatín v cene: %1", this.getPriceMaxDecimals());
    r += "\n" + Nat.x("Počet dní do servisnej kontroly: %1", this.statusService);
    r += "\n" + Nat.x("Počet dní do výmeny záložnej batérie: %1", this.statusBattery);
    r += "\n" + Nat.x("Rozdiel času: %1", this.statusTimeDiff == 0 ? Nat.x("žiaden") : TngUtilities.minutyToStr(this.statusTimeDiff));
    r += "\n" + Nat.x("Pamäť uzávierok: %1", this.statusFm);
    r += "\n" + Nat.x("Voľná pamäť žurnálov: %1%", this.getFreeMemory());

    return r;
  }

  /**
   * Totals are passed through unchanged.
   */
  public BigDecimal roundTotal(BigDecimal total){
    return total;
  }

  /**
   * A rate is supported only if a loaded VAT slot compares equal to it; before initialization no
   * slots are loaded and this returns false.
   */
  public boolean hasTax(BigDecimal tax){
    return this.findDphIndex(tax) >= 0;
  }

  /**
   * Answers from the local recovery archive, not from the device. res is filled by the archive
   * lookup, and its printed flag is returned.
   */
  public boolean isPrinted(String id, Date datum, FiskalDocResult res) throws FiskalException{
    this.log.write(Nat.nox("Zistenie ukončenia dokladu %1", id));
    try{
      res.printed = this.recovery.findInArchive(id, datum, res);
    }catch(Exception e){
      throw this.error(e);
    }
    if (res.printed) this.log.write(Nat.nox("Doklad %1 už bol úspešne ukončený", id));
    else this.log.write(Nat.nox("Doklad %1 nebol ukončený", id));
    return res.printed;
  }

  /**
   * Fills res with the device identity, the current report number and date, and the number the
   * document will receive. The last counter is read before the record is ended, so docNumber is
   * that counter plus one; recoveryResolve later compares it with the counter to decide whether
   * the document was completed.
   */
  private void initDocResult(FiskalDocResult res, String id, char type) throws FiskalException{
    res.id = id;
    res.type = type;
    res.printed = false;
    res.canExists = true;
    res.vats.clear();
    res.fiskalId = this.getFiskalId();
    res.reportNumber = this.getReportNumber();
    res.reportDate = this.getReportDate();
    res.docNumber = this.getDocNumberLast(type) + 1;
  }

  /**
   * Types A and B read the fiscal receipt counter, C the cash-in counter and D the cash-out
   * counter; any other type throws.
   */
  private int getDocNumberLast(char type) throws FiskalException{
    int counter;
    if (type == 'A') counter = FiskalEfox.FP_GD_FISCAL_REC_CNT;
    else if (type == 'B') counter = FiskalEfox.FP_GD_FISCAL_REC_CNT;
    else if (type == 'C') counter = FiskalEfox.FP_GD_CASH_IN_CNT;
    else if (type == 'D') counter = FiskalEfox.FP_GD_CASH_OUT_CNT;
    else throw this.error(Nat.x("Typ dokladu %1 je chybný", Character.valueOf(type)));
    this.log.write(Nat.nox("Zistenie čísla posledného dokladu"));
    int h = this.getDataInt(counter);
    this.log.write(Nat.nox("Číslo posledného dokladu je %1", h));
    return h;
  }

  /**
   * The amount must be positive after being fixed to two decimals; zero or a negative value throws
   * before anything is sent. The result is written to the recovery store after the record content
   * and before eFR ends it. It is committed only after eFR succeeds, so a failure between the two
   * leaves a record for recoveryResolve.
   */
  public void cashIn(
      String pokladna,
      String cashier,
      String info,
      BigDecimal suma,
      String id,
      int cdok,
      Date datum,
      FiskalDocResult res) throws FiskalException{
    this.log.write(Nat.nox("Vklad hotovosti, suma: %1, id: %2", suma, id));
    suma = this.fixDecimals(Nat.x("Vklad"), suma, 2);
    if (suma.signum() < 1) throw this.error(Nat.x("Suma vkladu je záporná"));
    this.setPokladnaAndCashier(pokladna, cashier);
    this.openDrawerInternal();
    this.sendReqAndRecvRsp("bFR", Integer.toString(FiskalEfox.FP_RT_CASH_IN) + "\t" + (id == null ? "" : id));
    this.voucherText(info);
    this.sendReqAndRecvRsp("pRC", suma.toString());
    
    this.initDocResult(res, id, 'C');
    this.recoveryWrite(res);
    this.sendReqAndRecvRsp("eFR", "1");
    res.printed = true;
    this.recoveryCommit();
  }

  /**
   * Same sequence as cashIn, with the cash-out record type and document type D: a positive
   * two-decimal amount, drawer, text, amount, recovery write, end of record, commit.
   */
  public void cashOut(
      String pokladna,
      String cashier,
      String info,
      BigDecimal suma,
      String id,
      int cdok,
      Date datum,
      FiskalDocResult res) throws FiskalException{
    this.log.write(Nat.nox("Výber hotovosti, suma: %1, id: %2", suma, id));
    suma = this.fixDecimals(Nat.x("Výber"), suma, 2);
    if (suma.signum() < 1) throw this.error(Nat.x("Suma výberu je záporná"));
    this.setPokladnaAndCashier(pokladna, cashier);
    this.openDrawerInternal();
    this.sendReqAndRecvRsp("bFR", Integer.toString(FiskalEfox.FP_RT_CASH_OUT) + "\t" + (id == null ? "" : id));
    this.voucherText(info);
    this.sendReqAndRecvRsp("pRC", suma.toString());
    this.initDocResult(res, id, 'D');
    this.recoveryWrite(res);
    this.sendReqAndRecvRsp("eFR", "1");
    res.printed = true;
    this.recoveryCommit();
  }

  /**
   * Marker instance held in dphLayers for a slot flagged for invoice payments. loadDphLayers and
   * infoDphLayers recognise it by identity, and findDphIndex by value.
   */
  private static final BigDecimal DPH_INVOICE = new BigDecimal("999");

  /**
   * Sells the invoice payment as one item in the slot flagged for invoices; a zero amount or a
   * missing slot throws before anything is printed. The item text is the invoice reference cut to
   * 80 characters, with quantity 1 and three trailing empty fields.
   */
  public void invoice(
      String pokladna,
      String cashier,
      String fa,
      String info,
      BigDecimal suma,
      String id,
      int cdok,
      Date datum,
      List<FiskalPay> platby,
      FiskalDocResult res) throws FiskalException{
  
    this.log.write(Nat.nox("Štart úhrady faktúry %1, id: %2", fa, id));
    if (suma.signum() == 0) throw this.error(Nat.x("Suma úhrady je nulová"));
    int dphIndex = this.findDphIndex(FiskalEfox.DPH_INVOICE);
    if (dphIndex < 0) throw this.error(Nat.x("DPH sadzba pre úhradu faktúr nebola nájdená vo fiškálnom module"));

    this.setPokladnaAndCashier(pokladna, cashier);
    this.setVoucherFormat();
    this.openDrawerInternal();
    this.sendReqAndRecvRsp("bFR", Integer.toString(FiskalEfox.FP_RT_SIMPLE_INVOICE) + "\t" + (id == null ? "" : id));
    suma = this.fixDecimals(Nat.x("Úhrada faktúry"), suma, 2);
    StringBuilder params = new StringBuilder(128);
    params.append(TngUtilities.strLeft(fa, 40 * 2));
    params.append('\t');
    params.append(suma.abs().toString());
    params.append('\t');
    params.append("1");
    params.append('\t');
    params.append(this.dphIndexToVatId(dphIndex));
    params.append('\t');
    params.append('\t');
    params.append('\t');
    params.append('\t');
    // A negative amount is sent as a refund item with its absolute value, while voucherPlatby
    // still receives the signed amount.
    String cmd = suma.signum() < 0 ? "pRIR" : "pRI";
    this.sendReqAndRecvRsp(cmd, params.toString());
    this.voucherText(info);
    this.voucherPlatby(platby, suma);
    this.initDocResult(res, id, 'B');
    this.recoveryWrite(res);
    this.log.write(Nat.nox("Koniec úhrady faktúry"));
    this.sendReqAndRecvRsp("eFR", "1");
    res.printed = true;
    this.recoveryCommit();
  }

  /**
   * Receipt state carried from voucherStart through voucherItem and voucherDiscount to voucherEnd;
   * voucherVats accumulates per-rate sums of items and adjustments.
   */
  private String voucherId;
  private ArrayList<FiskalVat> voucherVats;

  /**
   * Must precede voucherItem, voucherDiscount and voucherEnd. It resets the VAT accumulator,
   * stores the id for the result, sends the footer and format, opens the drawer and begins a sales
   * record, then prints the info text and a dashed line.
   */
  public void voucherStart(
    String pokladna,
    String cashier,
    String info,
    String id,
    int cdok,
    Date datum) throws FiskalException{
    this.log.write(Nat.nox("Štart účtenky, id: %1", id));
    this.voucherId = id;
    this.voucherVats = new ArrayList<FiskalVat>();
    
    this.setPokladnaAndCashier(pokladna, cashier);
    this.setVoucherFormat();
    this.openDrawerInternal();
    this.sendReqAndRecvRsp("bFR", Integer.toString(FiskalEfox.FP_RT_SALES) + "\t" + (id == null ? "" : id));
    this.voucherText(info);
    this.printSeparator();
  }

  /**
   * Values are normalized first: quantity to 3 decimals, line amount to 2, unit price to 2–4, rate
   * to 0–4. The line is added to the local VAT sum under its own rate and flag. On the device, any
   * flag other than A is booked to the zero-rate slot, and flag B also prefixes the text with the
   * rate.
   */
  public void voucherItem(
    String info,
    String mj,
    BigDecimal mn,
    BigDecimal cena, // s dph
    BigDecimal suma, // s dph
    BigDecimal zlava,
    BigDecimal dph,
    char flgDph,
    boolean printCompress) throws FiskalException{
    if (this.log.isOpened()) this.log.write(Nat.nox("Položka: %1, mj: %2, mn: %3, cena: %4, suma: %5, zľava: %6%, dph: %7% %8", info.replace('\n', ' '), mj, mn, cena, suma, zlava, dph, flgDph));
    
    mn = this.fixDecimals(Nat.x("Množstvo"), mn, 3);
    suma = this.fixDecimals(Nat.x("Suma"), suma, 2);
    cena = this.fixDecimals(Nat.x("Cena"), cena, 2, 4);
    dph = this.fixDecimals(Nat.x("Sadzba DPH"), dph, 0, 4);
    if (flgDph == 'B') info = "P" + TngUtilities.numberToString(dph) + "% " + info; 
    FiskalVat.addSdph(this.voucherVats, suma, dph, flgDph);
    if (flgDph != 'A') dph = FiskalVat.TAX_ZERO;
    // A zero amount is printed as a text line with quantity and unit instead of an item; it has
    // already been added to the VAT sum above.
    if (suma.signum() == 0){ // polozka bez ceny sa tlaci ako text
      this.voucherItemNoPrice(info, mj, mn);
      return;
    }
    int dphIndex = this.findDphIndex(dph);
    if (dphIndex < 0) throw this.error(Nat.x("DPH sadzba %1% nebola nájdená vo fiškálnom module", dph));
    
    // With printCompress the description itself becomes the item text. Otherwise the description
    // is printed first as wrapped text lines, and the item text is three spaces plus an optional
    // discount percentage.
    String z = "   ";
    if (printCompress) z = info.replace('\n', ' ');
    else{
      this.voucherText(info);
      if (zlava != null){
        z += Nat.x("Zľ.%1%", TngUtilities.numberToString(zlava));
      }
    }
    // The device receives positive amounts and prices; the sign is carried by the choice of
    // command instead.
    suma = suma.abs();
    // A negative price moves its sign onto the quantity, and a negative quantity then selects the
    // refund command with a positive quantity. For example, mn=2 with cena=-1.50 becomes a refund
    // of 2 at 1.50, while mn=-1 with cena=-3 cancels out to a normal sale of 1 at 3.
    if (cena.signum() < 0){
      mn = mn.negate();
      cena = cena.negate();
    }
    boolean refund = mn.signum() < 0;
    if (refund) mn = mn.negate();
    // Fields: text (at most 80 characters), line amount, quantity, 1-based VAT slot, unit price,
    // unit (at most 3 characters), then two empty fields.
    StringBuilder params = new StringBuilder(128);
    params.append(TngUtilities.strLeft(z, 40 * 2));
    params.append('\t');
    params.append(suma.toString());
    params.append('\t');
    params.append(mn.toString());
    params.append('\t');
    params.append(this.dphIndexToVatId(dphIndex));
    params.append('\t');
    params.append(cena.toString());
    params.append('\t');
    if (mj != null && mj.length() > 0) params.append(TngUtilities.strLeft(mj, 3));
    params.append('\t');
    params.append('\t');
    String cmd = refund ? "pRIR" : "pRI";
    this.sendReqAndRecvRsp(cmd, params.toString());
  }
  
  /**
   * Quantity is formatted with up to 4 decimals and joined to the unit by a non-breaking space.
   */
  private void voucherItemNoPrice(String info, String mj, BigDecimal mn) throws FiskalException{
    mn = this.fixDecimals(Nat.x("Množstvo"), mn, 0, 4);
    StringBuilder h = new StringBuilder(64);
    h.append(info);
    h.append(' ');
    h.append(TngUtilities.numberToString(mn));
    if (mj != null && mj.length() != 0){
      h.append('\u00A0');
      h.append(mj);
    }
    this.voucherText(h.toString());
  }

  /*
   * Informacny riadok
   */
  public void voucherInfo(String info) throws FiskalException{
    if (this.log.isOpened()) this.log.write(Nat.nox("Info: %1", info));
    this.voucherText(info);
  }

  /*
   * Zlava alebo prirazka
   */
  public void voucherDiscount(String info, BigDecimal suma, BigDecimal dph, char flgDph) throws FiskalException{
    if (this.log.isOpened()) this.log.write(Nat.nox("Zľava/Prirážka: %1, suma: %2, dph: %3% %4", info.replace('\n', ' '), suma, dph, flgDph));
    suma = this.fixDecimals(Nat.x("Suma"), suma, 2);
    dph = this.fixDecimals(Nat.x("Sadzba DPH"), dph, 0, 4);
    FiskalVat.addSdph(this.voucherVats, suma, dph, flgDph);
    if (flgDph != 'A') dph = FiskalVat.TAX_ZERO;
    int dphIndex = this.findDphIndex(dph);
    if (dphIndex < 0) throw this.error(Nat.x("DPH sadzba %1% nebola nájdená vo fiškálnom module", dph));
    boolean disconut = suma.signum() < 0;
    if (disconut) suma = suma.negate();
    StringBuilder params = new StringBuilder(128);
    params.append(disconut ? FiskalEfox.FP_AT_AMOUNT_DISCOUNT : FiskalEfox.FP_AT_AMOUNT_SURCHARGE);
    params.append('\t');
    params.append(TngUtilities.strLeft(info, this.maxLineWidth));
    params.append('\t');
    params.append(suma.toString());
    params.append('\t');
    params.append(this.dphIndexToVatId(dphIndex));
    params.append('\t');
    params.append('\t');
    this.sendReqAndRecvRsp("pRIA", params.toString());
  }

  /**
   * Reused output list for strWrap, shared by voucherText and printText; its contents are valid
   * only until the next wrap.
   */
  private ArrayList<String> voucherWrapLines = new ArrayList<String>();

  /**
   * Wraps to the info width and sends each piece as a free-text message line.
   */
  private void voucherText(String info) throws FiskalException{
    TngUtilities.strWrap(this.voucherWrapLines, info, this.getInfoWidth());
    for (int i = 0; i < this.voucherWrapLines.size(); i++){
      this.voucherLine(this.voucherWrapLines.get(i));
    }
  }
  
  /**
   * Cuts each line to the info width again before sending it.
   */
  private void voucherLine(String line) throws FiskalException{
    this.log.write(Nat.nox("Text:") + " " + line);
    line = TngUtilities.strLeft(line, this.getInfoWidth());
    this.sendReqAndRecvRsp("pRM", FiskalEfox.FP_MT_FREE_TEXT2 + "\t" + line);
  }

  private void printSeparator() throws FiskalException{
    this.sendReqAndRecvRsp("pRM", FiskalEfox.FP_MT_DASH_LINE + "\t");
  }

  /**
   * The payment total is the sum of the locally accumulated VAT lines, not a value read from the
   * device. After payments, the VAT lines are refreshed from device totalizers and stored in res
   * before the recovery write. The record is then ended and the result committed, in the same
   * order as the cash documents.
   */
  public void voucherEnd(List<FiskalPay> platby, FiskalDocResult res) throws FiskalException{
    this.log.write(Nat.nox("Koniec účtenky"));
    this.initDocResult(res, this.voucherId, 'A');
    BigDecimal total = FiskalVat.calcTotalSdph(this.voucherVats);
    this.voucherPlatby(platby, total);
    this.resolveVoucherVats();
    res.vats = this.voucherVats;
    this.recoveryWrite(res);
    this.sendReqAndRecvRsp("eFR", "1");
    res.printed = true;
    this.recoveryCommit();
  }
  
  /**
   * Sorts the VAT lines. For each non-zero rate with flag A, it replaces net and tax with the
   * receipt totalizers of that slot and sets gross to their sum; for example, net 10.00 and VAT
   * 2.00 give 12.00. Lines with other flags or a zero rate keep their local values.
   */
  private void resolveVoucherVats() throws FiskalException{
    this.log.write(Nat.nox("Načítanie rekapitulácie DPH"));
    FiskalVat.sort(this.voucherVats);
    for (int i = 0; i < this.voucherVats.size(); i++){
      FiskalVat v = this.voucherVats.get(i);
      if (v.sadzba.signum() != 0 && v.flgDph == 'A'){
        int dphIndex = this.findDphIndex(v.sadzba);
        if (dphIndex < 0) throw this.error(Nat.x("DPH sadzba %1% nebola nájdená vo fiškálnom module", v.sadzba));
        v.bdph = this.getTotalizer(FiskalEfox.FP_TT_RECEIPT, FiskalEfox.FP_GT_NET, dphIndex);
        v.dan = this.getTotalizer(FiskalEfox.FP_TT_RECEIPT, FiskalEfox.FP_GT_VAT, dphIndex);
        v.sdph = v.bdph.add(v.dan);
      }
      if (this.log.isOpened()) this.log.write(Nat.nox("Sadzba: %1% %2, bez dph: %3, dph: %4, s dph: %5", v.sadzba, v.flgDph, v.bdph, v.dan, v.sdph));
    }
  }
  
  /**
   * Requests one totalizer for a VAT slot and returns field 1 of the reply as an exact decimal.
   */
  private BigDecimal getTotalizer(int type, int totalizer, int dphIndex) throws FiskalException{
    this.sendReqAndRecvRsp("gT", type + "\t" + this.dphIndexToVatId(dphIndex) + "\t" + totalizer);
    return this.getAnswerFieldBigDecimal(1);
  }


  /**
   * Asks the device to reprint its last document.
   */
  public void copyLastDocument() throws FiskalException{
    this.log.write(Nat.nox("Kópia posledného dokladu"));
    this.sendReqAndRecvRsp("pDR");
  }
  
  /**
   * Throws the unsupported-operation error; hasCommand reports CMD_COPY_ANY as unavailable.
   */
  public void copyAnyDocument(int cmd, int reportNumber, int cdok, Date datum, String id) throws FiskalException{
    this.notImplemented(Nat.x("Kópia dokladu"));
  }
  
  /**
   * Returns false without sending anything when no drawer number is set.
   */
  public boolean openDrawer() throws FiskalException{
    if (this.drawerNum == 0) return false;
    this.openDrawerInternal();
    return true;
  }

  private void openDrawerInternal() throws FiskalException{
    if (this.drawerNum == 0) return;
    this.log.write(Nat.nox("Otvorenie zásuvky"));
    this.sendReqAndRecvRsp("oD", String.valueOf(this.drawerNum));
  }

  /**
   * Uses the real-time clock selector of gDT; field 2 holds ddMMyyyyHHmmss.
   */
  public Date getDateTime() throws FiskalException{
    this.log.write(Nat.nox("Zistenie fiškálneho času"));
    this.sendReqAndRecvRsp("gDT", Integer.toString(FiskalEfox.FP_DT_RTC));
    Date dt = this.getAnswerFieldDate(2, FiskalEfox.sdfDDMMYYYYHHMMSS);
    this.log.write(Nat.nox("Fiškálny čas je %1", TngUtilities.dateTimeToStr(dt)));
    return dt;
  }

  /**
   * Sends the PC time to minute precision; seconds are not transmitted.
   */
  public void setDateTime() throws FiskalException{
    this.log.write(Nat.nox("Nastavenie fiškálneho času"));
    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
    String h = sdf.format(new Date());
    this.sendReqAndRecvRsp("sD", h);
  }

  /**
   * Prints a non-fiscal document. The drawer opens first if requested, the text is wrapped to the
   * full line width, the record is begun with bNF and the lines are sent one by one. An optional
   * three-line header follows the text, and the feed flag chooses 1 or 0 for eNF.
   */
  public void printText(String pokladna, String cashier, String text, int flags) throws FiskalException{
    this.log.write(Nat.nox("Nefiškálny doklad"));
    boolean drawer = (flags & FLAG_OPEN_DRAWER) != 0;
    boolean header = (flags & FLAG_PRINT_HEADER) != 0;
    boolean feed = (flags & FLAG_FEED_AND_CUT) != 0;
    if (drawer) this.openDrawerInternal();
    TngUtilities.strWrap(this.voucherWrapLines, text, this.getTextWidth());
    this.sendReqAndRecvRsp("bNF");
    for (int i = 0; i < this.voucherWrapLines.size(); i++){
      this.printLine(this.voucherWrapLines.get(i));
    }
    if (header){
      String f1 = TngUtilities.strRepeat('*', this.getTextWidth());                             // ******...
      String f2 = TngUtilities.strStretchCutLeft(TngUtilities.dateTimeToStr(new Date()), " ", TngUtilities.strLeft(cashier, 20), this.getTextWidth()); // dateTime         <---cashier
      String f3 = TngUtilities.strPadCenter(this.dkpNumber, this.getTextWidth());                          //             DKP num
      this.sendReqAndRecvRsp("pN", f1);
      this.sendReqAndRecvRsp("pN", f2);
      this.sendReqAndRecvRsp("pN", f3);
    }
    this.sendReqAndRecvRsp("eNF", feed ? "1" : "0");
  }

  /**
   * Lines starting with "<ean>" are printed as an EAN-13 barcode; empty lines are sent as a single
   * space.
   */
  private void printLine(String line) throws FiskalException{
    this.log.write(Nat.nox("Text:") + " " + line);
    if (line.startsWith("<ean>")){
      this.printEan(line.substring("<ean>".length()));
      return;
    }
    if (line.length() == 0) line = " ";
    this.sendReqAndRecvRsp("pN", line);
  }
  
  /**
   * Only 13-character codes are accepted. The remaining parameters select EAN-13, the value 100,
   * the size option, centred placement and text below the bars.
   */
  private void printEan(String ean) throws FiskalException{
    if (ean.length() != 13) throw this.error(Nat.x("Chybný čiarový kód %1", ean));
    this.sendReqAndRecvRsp(
      "pBC",
      ean + "\t" +
      FiskalEfox.FP_BCS_EAN13 + "\t" +
      "100" + "\t" +
      FiskalEfox.FP_BC_564 + "\t" +
      FiskalEfox.FP_BC_CENTER + "\t" +
      FiskalEfox.FP_BC_BELOW);
  }

  /**
   * A Z report is due only when a fiscal day is open and TngUtilities.dateCompare ranks the device
   * clock after the day start.
   */
  public boolean needReportDZ() throws FiskalException{
    this.log.write(Nat.nox("Zistenie potreby vykonať dennú uzávierku"));
    Date aod = this.getReportDateTimeOrNull();
    if (aod == null) return false; // fiskalny den nebol otvoreny
    Date rtc = this.getDateTime();
    return TngUtilities.dateCompare(rtc, aod) > 0;
  }

  /**
   * Returns null when printing is possible; otherwise it returns a message for an open cover or
   * missing paper, checked in that order.
   */
  public String canPrint() throws FiskalException{
    this.log.write(Nat.nox("Zistenie stavu tlačiarne"));
    if (this.getPropertyInt(FiskalEfox.PROP_CoverOpen) == 1) return Nat.x("Kryt tlačiarne je otvorený");
    if (this.getPropertyInt(FiskalEfox.PROP_RecEmpty) == 1) return Nat.x("V tlačiarni chýba papier");
    return null;
  }

  public void changeNoPrint(boolean noprint){
  }

  /**
   * Threshold is below 5, on the same percentage scale that getFreeMemory returns.
   */
  public boolean isFreeMemoryLow(int freeMemory){
    return freeMemory < 5;
  }

  /**
   * Computes the free share of the binary and text journals as integer percentages and returns the
   * smaller one; a total size of 0 counts as 0 percent. For example, binary 250 of 1000 and text
   * 900 of 1000 give 25 and 90, so 25 is returned.
   */
  public int getFreeMemory() throws FiskalException{
    this.log.write(Nat.nox("Zistenie voľnej pamäte"));
    int bjSizeF = this.getPropertyInt(FiskalEfox.PROP_BJFreeSpace);
    int tjSizeF = this.getPropertyInt(FiskalEfox.PROP_TJFreeSpace);
    this.log.write(Nat.nox("Voľná pamäť BIN: %1, TXT: %2", bjSizeF, tjSizeF));
    this.log.write(Nat.nox("Zistenie veľkosti pamäte"));
    int bjSizeT = this.getPropertyInt(FiskalEfox.PROP_BJSize);
    int tjSizeT = this.getPropertyInt(FiskalEfox.PROP_TJSize);
    this.log.write(Nat.nox("Celková pamäť BIN: %1, TXT: %2", bjSizeT, tjSizeT));
    int bjFreePerc = 0;
    if (bjSizeT > 0) bjFreePerc = 100 * bjSizeF / bjSizeT;
    int tjFreePerc = 0;
    if (tjSizeT > 0) tjFreePerc = 100 * tjSizeF / tjSizeT;
    this.log.write(Nat.nox("Voľné BIN: %1%, TXT: %2%", bjFreePerc, tjFreePerc));
    return bjFreePerc < tjFreePerc ? bjFreePerc : tjFreePerc;
  }

  /**
   * Clears the list, then adds messages for payment registration being on, for each flagged
   * inspection request, and for a clock difference above 3 minutes. getStatus may correct the
   * clock itself, in which case the difference is 0 and no time warning is added.
   */
  public void getWarnings(List<String> warnings) throws FiskalException{
    warnings.clear();
    if (this.getPropertyBoolean(FiskalEfox.PROP_PaymentsRegistration)) warnings.add(Nat.x("Fiškálny modul má zapnutú registráciu platieb, nebude možné tlačiť doklady"));
    this.getStatus();
    if (this.warningServiceOn) warnings.add(Nat.x("Fiškálny modul potrebuje servisnú kontrolu, zostáva %1 dní", this.statusService));
    if (this.warningFmOn) warnings.add(Nat.x("Fiškálny modul potrebuje vymeniť pamäť, zostáva %1 uzávierok", this.statusFm));
    if (this.warningBatteryOn) warnings.add(Nat.x("Fiškálny modul potrebuje vymeniť záložnú batériu, zostáva %1 dní", this.statusBattery));
    if (this.statusTimeDiff > 3) warnings.add(Nat.x("Rozdielny čas, FM: %1 a PC: %2", TngUtilities.dateTimeToStr(this.statusTime), TngUtilities.dateTimeToStr(this.statusCurrentTime)));
  }

  /**
   * Results of the last getStatus call, read by getInfo and getWarnings.
   */
  private int statusBattery;
  private int statusFm;
  private int statusService;
  private Date statusTime;
  private Date statusCurrentTime;
  private int statusTimeDiff;
  private boolean warningBatteryOn;
  private boolean warningFmOn;
  private boolean warningServiceOn;

  /**
   * Queries the three inspection requests in turn; field 6 equal to 1 marks an active warning. For
   * scheduled service, an empty field 3 means none is planned and is recorded as 999 days;
   * otherwise the days between the scheduled and actual dates are stored. Finally the clock
   * difference is measured and possibly corrected.
   */
  private void getStatus() throws FiskalException{
    this.log.write(Nat.nox("Zistenie servisnej kontroly"));
    this.sendReqAndRecvRsp("gIR", Integer.toString(FiskalEfox.FP_INSPRQ_SCHEDULED));
    if (this.getAnswerField(3).length() == 0){
      this.statusService = 999;
      this.warningServiceOn = false;
    }else{
      Date actual = this.getAnswerFieldDate(2, FiskalEfox.sdfDDMMYYYYHHMM);
      Date scheduled = this.getAnswerFieldDate(3, FiskalEfox.sdfDDMMYYYYHHMM);
      this.warningServiceOn = this.getAnswerFieldInt(6) == 1;
      this.statusService = TngUtilities.dateDifferenceDays(scheduled, actual);
    }
    this.log.write(Nat.nox("Zostáva %1 dní do servisnej kontroly", this.statusService));

    this.log.write(Nat.nox("Zistenie kapacity FM"));
    this.sendReqAndRecvRsp("gIR", Integer.toString(FiskalEfox.FP_INSPRQ_FM_SATUR));
    this.statusFm = this.getAnswerFieldInt(2);
    this.warningFmOn = this.getAnswerFieldInt(6) == 1;
    this.log.write(Nat.nox("Zostáva %1 uzávierok", this.statusFm));

    this.log.write(Nat.nox("Zistenie stavu záložnej batérie"));
    this.sendReqAndRecvRsp("gIR", Integer.toString(FiskalEfox.FP_INSPRQ_BACK_BAT_LOW));
    this.statusBattery = this.getAnswerFieldInt(2);
    this.warningBatteryOn = this.getAnswerFieldInt(6) == 1;
    this.log.write(Nat.nox("Zostáva %1 dní záložnej batérie", this.statusBattery));

    this.statusTimeDiff = this.aktualizeDateTimeSafe();
  }

  /**
   * Measures the absolute difference between device and PC time in whole minutes. Only a
   * difference of 3 to 70 minutes triggers setDateTime. On success 0 is returned; a failed set is
   * ignored and the measured value is returned. For example, 5 minutes sets the clock and returns
   * 0, while 90 minutes returns 90 without touching it.
   */
  private int aktualizeDateTimeSafe() throws FiskalException{
    // vrat diferenciu casov v minutach
    this.statusTime = this.getDateTime();
    this.statusCurrentTime = new Date();
    this.log.write(Nat.nox("PC čas je %1", TngUtilities.dateTimeToStr(this.statusCurrentTime)));
    long diff = (this.statusCurrentTime.getTime() - this.statusTime.getTime()) / 1000;
    diff = diff < 0 ? -diff : diff;
    int minutes = (int) (diff / 60);
    this.log.write(Nat.nox("Rozdiel medzi fiškálnym a PC časom je %1 minút", minutes));
    if (minutes < 3 || minutes > 70){
      // cas sa nastavi len pri rozdiele 3 az 70 minut
      return minutes;
    }
    try{
      this.setDateTime();
      minutes = 0;
    }catch(Throwable e){}
    return minutes;
  }

  /**
   * Acknowledges each of the three inspection requests with aIR only when its warning flag is set,
   * reading each flag just before its acknowledgement.
   */
  public void clearWarnings() throws FiskalException{
    this.log.write(Nat.nox("Zmazanie varovaní"));
    this.sendReqAndRecvRsp("gIR", Integer.toString(FiskalEfox.FP_INSPRQ_BACK_BAT_LOW));
    if (this.getAnswerFieldInt(6) == 1) this.sendReqAndRecvRsp("aIR", Integer.toString(FiskalEfox.FP_INSPRQ_BACK_BAT_LOW));
    this.sendReqAndRecvRsp("gIR", Integer.toString(FiskalEfox.FP_INSPRQ_SCHEDULED));
    if (this.getAnswerFieldInt(6) == 1) this.sendReqAndRecvRsp("aIR", Integer.toString(FiskalEfox.FP_INSPRQ_SCHEDULED));
    this.sendReqAndRecvRsp("gIR", Integer.toString(FiskalEfox.FP_INSPRQ_FM_SATUR));
    if (this.getAnswerFieldInt(6) == 1) this.sendReqAndRecvRsp("aIR", Integer.toString(FiskalEfox.FP_INSPRQ_FM_SATUR));
  }

  /**
   * Prints the X report only; nothing is archived or cleared.
   */
  public void reportDX(String pokladna, String cashier) throws FiskalException{
    this.log.write(Nat.nox("Prehľadová uzávierka"));
    this.setPokladnaAndCashier(pokladna, cashier);
    this.sendReqAndRecvRsp("pXR");
  }

  /**
   * Prints the Z report, then archives and clears the journals; if printing fails, no archiving is
   * attempted.
   */
  public void reportDZ(String pokladna, String cashier) throws FiskalException{
    this.log.write(Nat.nox("Denná uzávierka"));
    this.setPokladnaAndCashier(pokladna, cashier);
    this.sendReqAndRecvRsp("pZR");
    this.archiveJournal();
  }

  public void reportIntervalDetailed(String pokladna, String cashier, Date dateA, Date dateB) throws FiskalException{
    this.reportInterval(pokladna, cashier, dateA, dateB, true);
  }

  public void reportIntervalSummary(String pokladna, String cashier, Date dateA, Date dateB) throws FiskalException{
    this.reportInterval(pokladna, cashier, dateA, dateB, false);
  }

  /**
   * The range runs from 00:00 of dateA to 23:59 of dateB, so equal dates cover that whole day. The
   * call then blocks in obtainProgress until the device reports 100.
   */
  private void reportInterval(String pokladna, String cashier, Date dateA, Date dateB, boolean detailed)
    throws FiskalException{
    String det = detailed ? Nat.nox("podrobne") : Nat.nox("sumárne");
    this.log.write(Nat.nox("Intervalová uzávierka %1 za %2", det, TngUtilities.dateToStr(dateA) + " - " + TngUtilities.dateToStr(dateB)));
    this.setPokladnaAndCashier(pokladna, cashier);
    String startPoint = FiskalEfox.sdfDDMMYYYY.format(dateA) + "0000";
    String endPoint = FiskalEfox.sdfDDMMYYYY.format(dateB) + "2359";
    this.sendReqAndRecvRsp("pR", FiskalEfox.FP_RT_EOD_DATE + "\t" +
      (detailed ? FiskalEfox.FP_RT_DETAILED : FiskalEfox.FP_RT_SUMMARY) + "\t" +
      startPoint + "\t" +
      endPoint);
    this.obtainProgress();
  }

  /**
   * Order matters: export to the backup medium, copy to disk with hash confirmation, and only then
   * clear both journals. Any failure throws before clearJournals runs.
   */
  public void archiveJournal() throws FiskalException{
    this.log.write(Nat.nox("Archivácia žurnálu"));
    this.archiveJournalsToMemcard();
    this.archiveJournalsToDisk();
    this.clearJournals();
  }

  public int getDisplayWidth(){
    return this.displayWidth;
  }

  public int getDisplayRows(){
    return this.displayRows;
  }

  /**
   * Shows the configured idle lines; with none configured, the display is cleared.
   */
  public void displayIdle() throws FiskalException{
    this.log.write(Nat.nox("Displej do idle režimu"));
    this.displayReset(this.displayIdleLines);
  }

  public void displayLine(int position, String line, char align) throws FiskalException{
    this.displayLineExt(position, line, align);
  }

  /**
   * The row must be in 1..displayRows. displayRows is 0 before initialization, so every row is
   * rejected then. Empty text clears a row: row 1 clears the first line and any other row the
   * second. Shorter text is padded to the display width by alignment R, C or otherwise left, and
   * longer text is cut.
   */
  private void displayLineExt(int position, String line, char align) throws FiskalException{
    this.log.write(Nat.nox("Zobrazenie riadka na displej, riadok: %1, zarovnanie: %2, text: %3", position, align, line));
    if (position < 1 || position > this.displayRows) throw this.error(Nat.x("Číslo riadka %1 je mimo rozsah", position));
    if (line == null || line.length() == 0){
      this.sendReqAndRecvRsp("cD", Integer.toString(position == 1 ? FiskalEfox.FP_CD_FIRST : FiskalEfox.FP_CD_SECOND));
      return;
    }
    if (line.length() < this.displayWidth){
      if (align == 'R') line = TngUtilities.strPadRight(line, this.displayWidth);
      else if (align == 'C') line = TngUtilities.strPadCenter(line, this.displayWidth);
      else line = TngUtilities.strPadLeft(line, this.displayWidth);
    }else if (line.length() > this.displayWidth) line = TngUtilities.strLeft(line, this.displayWidth);
    this.sendReqAndRecvRsp("dTA", Integer.toString(position) + "\t" +
      "1" + "\t" + line);
  }

  /**
   * Errors are logged and swallowed so close can continue.
   */
  private void displayClose(){
    this.log.write(Nat.nox("Zatvorenie zákazníckeho displeja"));
    try{
      this.displayReset(this.displayCloseLines);
    }catch(Throwable e){
      TngUtilities.exceptionLog(e);
    }
  }

  /**
   * With no lines, the whole display is cleared. A first line starting with "<datetime>" sends one
   * date/time display command and ignores the rest. Otherwise the display is cleared and up to
   * displayRows non-empty lines are written, centred unless prefixed with "<left>" or "<right>";
   * the prefix is removed.
   */
  private void displayReset(String[] lines) throws FiskalException{
    if (lines == null || lines.length == 0){
      this.sendReqAndRecvRsp("cD", Integer.toString(FiskalEfox.FP_CD_ALL));
      return;
    }
    if (lines[0].startsWith("<datetime>")){
      this.sendReqAndRecvRsp("dTA", "0\t0\t");
      return;
    }
    this.sendReqAndRecvRsp("cD", Integer.toString(FiskalEfox.FP_CD_ALL));
    for (int i = 0; i < lines.length; i++){
      if (i >= this.displayRows) break;
      String line = lines[i];
      if (line.length() == 0) continue;
      char align = 'C';
      if (line.startsWith("<left>")){
        align = 'L';
        line = TngUtilities.strCut(line, "<left>".length());
      }else if (line.startsWith("<right>")){
        align = 'R';
        line = TngUtilities.strCut(line, "<right>".length());
      }
      this.displayLineExt(i + 1, line, align);
    }
  }

  /**
   * Polls oP every 500 ms until field 1 reaches at least 100, passing each value to the join's
   * progress sink if there is one. There is no overall time limit; only a missing reply or an
   * error ends the loop early.
   */
  private void obtainProgress() throws FiskalException{
    int p;
    do{
      this.sleep(500);
      this.sendReqAndRecvRsp("oP");
      p = this.getAnswerFieldInt(1);
      this.log.write(Nat.nox("Progress:") + " " + p);
      if (this.progress != null) this.progress.setProgress(p);
    }while(p < 100);
  }

  /**
   * Clears the text journal, then the binary one; it is reached only after both have been
   * archived.
   */
  private void clearJournals() throws FiskalException{
    this.progressStart(Nat.x("Mazanie textového žurnálu"), -1);
    this.sendReqAndRecvRsp("cJ", Integer.toString(FiskalEfox.EJ_TP_TEXT));
    this.progressEnd();
    this.progressStart(Nat.x("Mazanie binárneho žurnálu"), -1);
    this.sendReqAndRecvRsp("cJ", Integer.toString(FiskalEfox.EJ_TP_BINARY));
    this.progressEnd();
  }

  /**
   * Starts an asynchronous export of each journal to the backup medium and waits for it to finish
   * before starting the next.
   */
  private void archiveJournalsToMemcard() throws FiskalException{
    this.progressStart(Nat.x("Export textového žurnálu na záložné médium"), 100);
    this.sendReqAndRecvRsp("eJ", Integer.toString(FiskalEfox.EJ_TP_TEXT) + "\t" + Integer.toString(FiskalEfox.EJ_ETP_ASYNC));
    this.obtainProgress();
    this.progressEnd();
    this.progressStart(Nat.x("Export binárneho žurnálu na záložné médium"), 100);
    this.sendReqAndRecvRsp("eJ", Integer.toString(FiskalEfox.EJ_TP_BINARY) + "\t" + Integer.toString(FiskalEfox.EJ_ETP_ASYNC));
    this.obtainProgress();
    this.progressEnd();
  }

  private void archiveJournalsToDisk() throws FiskalException{
    this.archiveJournalToDisk(false);
    this.archiveJournalToDisk(true);
  }

  /**
   * Copies one journal type to files under workingDir/jrn. gJSI gives the number of business days
   * and rows; with none, it returns without confirming anything. For each day it reads the report
   * number and date, takes the start time of the first document as the segment name, and fetches
   * every line with gJL into the file. A SHA-1 over all lines of all days, each followed by a
   * newline, is then sent with cJSC, and any reply other than 1 throws.
   */
  private void archiveJournalToDisk(boolean binary) throws FiskalException{
    int type = binary ? FiskalEfox.EJ_TP_BINARY : FiskalEfox.EJ_TP_TEXT;
    File dirJrn = new File(this.workingDir, "jrn");
    String which = binary ? Nat.x("binárneho") : Nat.x("textového");
    this.progressStart(Nat.x("Archivácia %1 žurnálu na disk", which), -1);
    this.sendReqAndRecvRsp("gJSI", Integer.toString(type));
    int days = this.getAnswerFieldInt(1); // pocet dni
    int rows = this.getAnswerFieldInt(2); // pocet riadkov
    this.log.write(Nat.nox("Počet obchodných dní: %1, počet riadkov: %2", days, rows));
    if (days < 1 || rows < 1){
      this.progressEnd();
      return;
    }
    int progressPos = 0;
    // Progress counts rows across all days, not per day.
    if (this.progress != null) this.progress.setMax(rows);
    String hash = null;
    FiskalJournalFile jrn = new FiskalJournalFile();
    try{
      Sha1ForWin1250 sha1 = new Sha1ForWin1250();
      for (int d = 1; d <= days; d++){
        this.log.write(Nat.nox("Zistenie informácii o %1. obchodnom dni", d));
        this.sendReqAndRecvRsp("gBDJI", Integer.toString(type) + "\t" + Integer.toString(d));
        int docs = this.getAnswerFieldInt(1); // pocet dokladov
        int startLine = this.getAnswerFieldInt(2); // prvy riadok
        int endLine = this.getAnswerFieldInt(3); // posledny riadok
        Date reportDate = this.getAnswerFieldDate(4, FiskalEfox.sdfDDMMYYYY); // datum uzavierky
        int reportNumber = this.getAnswerFieldInt(5); // cislo uzavierky
        this.log.write(Nat.nox("Uzávierka: %1, dátum: %2, počet dokladov: %3, počet riadkov: %4", reportNumber, TngUtilities.dateToStr(reportDate), docs, endLine + 1 - startLine));
        this.sendReqAndRecvRsp("gDJI", Integer.toString(type) + "\t" + Integer.toString(d) + "\t" + "1");
        String ddmmyyyy = this.getAnswerField(5); // datum start
        String hhmm = this.getAnswerField(6); // cas start
        Date ds = TngUtilities.strToDateTime(ddmmyyyy + hhmm, FiskalEfox.sdfDDMMYYYYHHMM);
        String segment = TngUtilities.dateTimeToStr(ds); // segment pomenovany podla zaciatku
        this.log.write(Nat.nox("Segment žurnálu:") + " " + segment);
        jrn.open(dirJrn, this.getFiskalId(), reportNumber, reportDate, binary, segment);
        for (int line = startLine; line <= endLine; line++){
          if (this.progress != null) this.progress.setProgress(progressPos++);
          this.sendReqAndRecvRsp("gJL", Integer.toString(type) + "\t" + Integer.toString(line));
          String h = this.getAnswerLine();
          sha1.update(h);
          sha1.update('\n'); // vratane end of line
          jrn.write(h);
        }
        jrn.closeWithFlush();
      }
      hash = sha1.getHash();
    }catch(FiskalException e){
      throw e;
    }catch(Throwable e){
      throw this.error(e);
    }finally{
      jrn.free();
    }
    this.log.write(Nat.nox("Potvrdenie %1 žurnálu", which));
    this.sendReqAndRecvRsp("cJSC", Integer.toString(type) + "\t" + hash);
    if (this.getAnswerFieldInt(1) != 1) throw this.error(Nat.x("Potvrdenie %1 žurnálu nebolo úspešné", which));
    this.progressEnd();
  }

  /**
   * Handles three cases. With no payments, the whole total is sent as cash with an empty amount
   * field. With payments and a non-positive total, one cash entry for the total is sent, the
   * payments are only printed as text, and a negative remainder (total minus payments) is printed
   * as cash; for example, total -10 with payments of -4 gives a cash line of -6. With a positive
   * total, each non-zero payment is sent with its amount, and zero payments are printed afterwards
   * as text followed by a dashed line.
   */
  private void voucherPlatby(List<FiskalPay> platby, BigDecimal total) throws FiskalException{
    this.log.write(Nat.nox("Platby"));
    if (platby == null || platby.size() == 0){
      // bez platieb sa cela suma uhradi v hotovosti
      this.sendReqAndRecvRsp("pRT", total.toString() + "\t" + "\t" + Nat.nox("Hotovosť") + "\t" + "\t");
    }else{
      if (total.signum() <= 0){
        this.sendReqAndRecvRsp("pRT", total.toString() + "\t" + "\t" + Nat.nox("Hotovosť") + "\t" + "\t");
        BigDecimal sumaPlatieb = BigDecimal.ZERO;
        for (int i = 0; i < platby.size(); i++){
          FiskalPay p = platby.get(i);
          this.voucherLinePlatbaInfo(p.getNameWithDescritpion(), p.getAmount());
          sumaPlatieb = sumaPlatieb.add(p.getAmount());
        }
        BigDecimal zostatok = total.subtract(sumaPlatieb);
        if (zostatok.signum() < 0) this.voucherLinePlatbaInfo(Nat.x("Hotovosť"), zostatok);
        this.printSeparator();
      }else{
        boolean isZeroPlatba = false;
        for (int i = 0; i < platby.size(); i++){
          FiskalPay p = platby.get(i);
          if (p.getAmount().signum() == 0) isZeroPlatba = true;
          else{
            BigDecimal suma = this.fixDecimals(Nat.x("Platba") + " " + p.getName(), p.getAmount(), 2);
            String nazov = TngUtilities.strLeft(p.getNameWithDescritpion(), this.maxLineWidth);
            this.sendReqAndRecvRsp("pRT", total.toString() + "\t" + suma.toString() + "\t" + nazov + "\t" + "\t");
          }
        }
        if (isZeroPlatba){
          for (int i = 0; i < platby.size(); i++){
            FiskalPay p = platby.get(i);
            if (p.getAmount().signum() == 0) voucherLinePlatbaInfo(p.getNameWithDescritpion(), p.getAmount());
          }
          this.printSeparator();
        }
      }
    }
  }

  /**
   * A zero amount prints the name only; otherwise the name goes left and the two-decimal amount
   * right, within the info width.
   */
  private void voucherLinePlatbaInfo(String name, BigDecimal amount) throws FiskalException{
    if (amount.signum() == 0){
      this.voucherLine(name);
    }else{
      amount = this.fixDecimals(Nat.x("Platba") + " " + name, amount, 2);
      String platbaAndSuma = TngUtilities.strStretchCutLeft(name, " ", amount.toString(), this.getInfoWidth());
      this.voucherLine(platbaAndSuma);
    }
  }

  /**
   * Stores a serial port name; it takes effect on the next connection.
   */
  public void setComPort(String port){
    this.connection = port;
  }

  private static final String TCPIP_PREFIX = "TCP/IP ";

  /**
   * Marks the connection as TCP/IP; the host may carry a ":port" suffix.
   */
  public void setHost(String host){
    this.connection = FiskalEfox.TCPIP_PREFIX + host;
  }

  public void setWorkingDir(String workingDir){
    this.workingDir = workingDir;
  }

  public void setLogging(boolean logging){
    this.logging = logging;
  }

  public void setDrawerNum(int drawerNum){
    this.drawerNum = drawerNum;
  }

  /**
   * Splits on newlines with strTokenizeOrNull; setVoucherFormat sends the footer at the start of
   * each receipt or invoice.
   */
  public void setVoucherFooter(String footerLines){
    this.voucherFooterLines = TngUtilities.strTokenizeOrNull(footerLines, '\n');
  }

  /**
   * Idle lines used by displayIdle; displayReset interprets the "<datetime>", "<left>" and
   * "<right>" prefixes.
   */
  public void setDisplayIdle(String idleLines){
    this.displayIdleLines = TngUtilities.strTokenizeOrNull(idleLines, '\n');
  }

  /**
   * Lines shown by displayClose when the device is closed.
   */
  public void setDisplayClose(String closeLines){
    this.displayCloseLines = TngUtilities.strTokenizeOrNull(closeLines, '\n');
  }

  /**
   * online is cleared first, so the probe uses the short 500 ms read timeout; any protocol error
   * makes the link count as dead.
   */
  private boolean checkOnline(){
    try{
      this.online = false;
      this.checkStateMonitor();
      return true;
    }catch(FiskalException e){
      return false;
    }
  }

  /**
   * Reads the device parameters that the other methods depend on; a line width below 10 is treated
   * as a bad reply and throws. The VAT slots are loaded last.
   */
  private void initialize() throws FiskalException{
    this.log.write(Nat.nox("Zistenie DKP"));
    this.dkpNumber = this.getDataString(FiskalEfox.FP_GD_PRINTER_ID);
    this.dkpNumber = TngUtilities.strDigits(this.dkpNumber);
    this.log.write(Nat.nox("DKP je") + " " + this.dkpNumber);

    this.log.write(Nat.nox("Zistenie počtu znakov na riadok"));
    this.maxLineWidth = this.getPropertyInt(FiskalEfox.PROP_FontALineLength);
    if (this.maxLineWidth < 10) throw this.error(Nat.x("Chybný počet znakov na riadok"));
    this.log.write(Nat.nox("Počet znakov na riadok je") + " " + this.maxLineWidth);

    this.log.write(Nat.nox("Zistenie počtu znakov riadka displeja"));
    this.displayWidth = this.getPropertyInt(FiskalEfox.PROP_DisplayColumns);
    this.log.write(Nat.nox("Počet znakov riadka displeja je") + " " + this.displayWidth);

    this.log.write(Nat.nox("Zistenie počtu riadkov displeja"));
    this.displayRows = this.getPropertyInt(FiskalEfox.PROP_DisplayRows);
    this.log.write(Nat.nox("Počet riadkov displeja je") + " " + this.displayRows);

    this.log.write(Nat.nox("Zistenie počtu riadkov pätičky"));
    this.footerRows = this.getPropertyInt(FiskalEfox.PROP_NumTrailerLines);
    this.log.write(Nat.nox("Počet riadkov pätičky je") + " " + this.footerRows);

    this.dphLayers = this.loadDphLayers();
  }

  /**
   * Defaults while no device data is loaded: empty DKP, no VAT slots, width 40, and no display or
   * footer rows.
   */
  private void deinitialize(){
    this.dkpNumber = "";
    this.dphLayers = null;
    this.maxLineWidth = 40;
    this.displayWidth = 0;
    this.displayRows = 0;
    this.footerRows = 0;
  }

  /**
   * Sent on every new connection: disables automatic drawer opening and sets the header and
   * trailer bitmap properties to 1 and 2.
   */
  private void setEnvironment() throws FiskalException{
    this.log.write(Nat.nox("Vypnutie automatického otvárania zásuvky"));
    this.sendReqAndRecvRsp("sP", Integer.toString(FiskalEfox.PROP_AutomaticDrawerOpening) + "\t" + "0");

    this.log.write(Nat.nox("Nastavenie tlače bitmapy v hlavičke"));
    this.sendReqAndRecvRsp("sP", Integer.toString(FiskalEfox.PROP_HeaderBitmap) + "\t" + "1");

    this.log.write(Nat.nox("Nastavenie tlače bitmapy v pätičke"));
    this.sendReqAndRecvRsp("sP", Integer.toString(FiskalEfox.PROP_TrailerBitmap) + "\t" + "2");
  }

  /**
   * Selects format profile 1 and sends footerRows tab-separated footer lines. Extra lines are
   * dropped, empty ones become a space, long ones are cut, and missing ones are sent empty. For
   * example, footerRows 4 with lines "A" and "" gives the fields "A", " ", "", "".
   */
  private void setVoucherFormat() throws FiskalException{
    this.log.write(Nat.nox("Nastavenie formátu účtenky"));
    this.sendReqAndRecvRsp("sP", Integer.toString(FiskalEfox.PROP_FormatProfile) + "\t" + Integer.toString(1));
    this.log.write(Nat.nox("Nastavenie pätičky účtenky"));
    StringBuilder prm = new StringBuilder(256);
    String[] lines = this.voucherFooterLines;
    int i = 0;
    if (lines != null){
      for (; i < lines.length; i++){
        String line = lines[i];
        if (line.length() == 0) line = " ";
        else if (line.length() > this.maxLineWidth) line = TngUtilities.strLeft(line, this.maxLineWidth);
        prm.append(line);
        if (i == this.footerRows - 1) break;
        prm.append('\t');
      }
    }
    for (; i < this.footerRows - 1; i++){
      prm.append('\t'); // pokial by lines < footerRows
    }
    this.sendReqAndRecvRsp("sTL", prm.toString());
  }

  /**
   * If CONNECT is rejected with code 301 it is retried once; any other error, or a second failure,
   * propagates. After connecting, the device state is checked and reset if it is not the monitor
   * state.
   */
  private void sessionOpen() throws FiskalException{
    this.log.write(Nat.nox("Pripojenie"));
    this.sessionOpened = false;
    try{
      this.sendReqAndRecvRsp("CONNECT", null);
      this.sessionOpened = true;
    }catch(FiskalException e){
      if (e.getErrorCode() != FiskalEfox.EFP_ILLEGAL_COMMAND) throw e;
    }
    // pri chybe 301 sa connect opakuje
    if (!this.sessionOpened){
      this.log.write(Nat.nox("2. pokus pripojenia"));
      this.sendReqAndRecvRsp("CONNECT", null);
      this.sessionOpened = true;
    }
    this.log.write(Nat.nox("Pripojenie je úspešné"));
    this.checkStateMonitor();
  }

  /**
   * Sends DISCONNECT only for an open session on a live link. The flag is cleared first, and
   * errors are ignored.
   */
  private void sessionClose(){
    if (!this.sessionOpened || !this.online) return;
    this.sessionOpened = false;
    try{
      this.sendReqAndRecvRsp("DISCONNECT");
    }catch(FiskalException e){}
  }

  /**
   * Any PrinterState other than the monitor value triggers an rP reset.
   */
  private void checkStateMonitor() throws FiskalException{
    this.log.write(Nat.nox("Zistenie stavu"));
    int stav = this.getPropertyInt(FiskalEfox.PROP_PrinterState);
    if (stav == FiskalEfox.FP_PS_MONITOR) return;
    this.log.write(Nat.nox("Reset fiškálneho modulu"));
    this.sendReqAndRecvRsp("rP");
  }

  /**
   * Data ids for gD requests.
   */
  private static final int FP_GD_CASH_IN_CNT = 0x0029; // 41
  private static final int FP_GD_CASH_OUT_CNT = 0x002A; // 42
  private static final int FP_GD_FISCAL_REC_CNT = 0x002E; // 46
  private static final int FP_GD_Z_REPORT_RCD_CNT = 0x004B; // 75
  private static final int FP_GD_PRINTER_ID = 0x0020; // 32
  
  /**
   * Queries each of the NumVatRates slots with gVE and logs how each slot will be used.
   */
  private BigDecimal[] loadDphLayers() throws FiskalException{
    this.log.write(Nat.nox("Načítanie sadzieb DPH"));
    int n = this.getPropertyInt(FiskalEfox.PROP_NumVatRates);
    BigDecimal[] dphLayers = new BigDecimal[n];
    for (int i = 0; i < n; i++){
      dphLayers[i] = this.loadDphLayer(i);
      if (dphLayers[i] == null) this.log.write(Nat.nox("%1. sadzba DPH sa nepoužije", i + 1));
      else if (dphLayers[i] == FiskalEfox.DPH_INVOICE) this.log.write(Nat.nox("%1. sadzba DPH sa použije pre úhradu faktúr", i + 1));
      else this.log.write(Nat.nox("%1. sadzba DPH je %2%", i + 1, dphLayers[i].toString()));
    }
    return dphLayers;
  }
  
  /**
   * Property ids for gP and sP requests.
   */
  private static final int PROP_PrinterState = 0x0001; // 1
  private static final int PROP_DayOpened = 0x0003; // 3
  private static final int PROP_Protocol = 0x0008; // 8
  private static final int PROP_FirmwareVersion = 0x0009; // 9
  private static final int PROP_Model = 0x000A; // 10
  private static final int PROP_CoverOpen = 0x000C; // 12
  private static final int PROP_RecEmpty = 0x000D; // 13
  private static final int PROP_FontALineLength = 0x000F; // 15
  private static final int PROP_ErrorString = 0x0011; // 17
  private static final int PROP_NumTrailerLines = 0x0013; // 19
  private static final int PROP_NumVatRates = 0x0014; // 20
  private static final int PROP_FormatProfile = 0x0016; // 22
  private static final int PROP_DisplayColumns = 0x003D; // 61
  private static final int PROP_DisplayRows = 0x003E; // 62
  private static final int PROP_BJFreeSpace = 0x002E; // 46
  private static final int PROP_BJSize = 0x002F; // 47
  private static final int PROP_TJFreeSpace = 0x0030; // 48
  private static final int PROP_TJSize = 0x0031; // 49
  private static final int PROP_AutomaticDrawerOpening = 0x0047; // 71
  private static final int PROP_HeaderBitmap = 0x001C; // 28
  private static final int PROP_TrailerBitmap = 0x001D; // 29
  private static final int PROP_PaymentsRegistration = 0x0023; // 35

  /**
   * Device VAT ids are 1-based, so index 0 becomes "1".
   */
  private String dphIndexToVatId(int dphIndex){
    return Integer.toString(dphIndex + 1); // od 1
  }

  /**
   * The reply must echo the requested id. Field 2 flags the slot: 1 yields the rate from field 3,
   * normalized with 0 minimum decimals; 2 yields the zero rate; 5 yields the invoice marker. Any
   * other flag yields null, so the slot is never matched.
   */
  private BigDecimal loadDphLayer(int dphIndex) throws FiskalException{
    String vatId = this.dphIndexToVatId(dphIndex);
    this.sendReqAndRecvRsp("gVE", vatId);
    if (!vatId.equals(this.getAnswerField(1))) throw this.error(Nat.x("Prijatá odpoveď pre neočakávaný vatID"));
    String flag = this.getAnswerField(2);
    if (flag.equals("1")){
      String h = this.getAnswerField(3);
      BigDecimal sadzba = TngUtilities.stringToNumber(h);
      sadzba = TngUtilities.fixDecimals(sadzba, 0);
      return sadzba;
    }else if (flag.equals("2")){
      return FiskalVat.TAX_ZERO;
    }else if (flag.equals("5")){
      return FiskalEfox.DPH_INVOICE;
    }
    return null;
  }

  /**
   * Matches by compareTo, so scale does not matter (20 equals 20.00). Returns the first match, or
   * -1 when nothing matches or the slots are not loaded.
   */
  private int findDphIndex(BigDecimal dph){
    if (this.dphLayers == null) return -1;
    for (int i = 0; i < this.dphLayers.length; i++){
      if (this.dphLayers[i] != null && this.dphLayers[i].compareTo(dph) == 0) return i;
    }
    return -1;
  }

  /**
   * Lists slots in order: "-" for an unused slot, "F" for the invoice slot, otherwise the rate
   * with a percent sign.
   */
  private String infoDphLayers(){
    if (this.dphLayers == null) return Nat.x("Sadzby DPH nenačítané");
    StringBuilder h = new StringBuilder(Nat.x("Sadzby DPH:") + " ");
    for (int i = 0; i < this.dphLayers.length; i++){
      if (i > 0) h.append(", ");
      if (this.dphLayers[i] == null) h.append('-');
      else if (this.dphLayers[i] == FiskalEfox.DPH_INVOICE) h.append('F');
      else{
        h.append(this.dphLayers[i].toString());
        h.append('%');
      }
    }
    return h.toString();
  }

  /**
   * Any non-zero value counts as true.
   */
  private boolean getPropertyBoolean(int property) throws FiskalException{
    return this.getPropertyInt(property) != 0;
  }

  private int getPropertyInt(int property) throws FiskalException{
    this.getProperty(property);
    return this.getAnswerFieldInt(2);
  }

  private String getPropertyString(int property) throws FiskalException{
    this.getProperty(property);
    return this.getAnswerField(2);
  }

  /**
   * Field 1 of the reply must echo the property id; the value itself is in field 2.
   */
  private void getProperty(int property) throws FiskalException{
    this.sendReqAndRecvRsp("gP", Integer.toString(property));
    if (this.getAnswerFieldInt(1) != property) throw this.error(Nat.x("Prijatá odpoveď pre neočakávaný parameter"));
  }

  private int getDataInt(int id) throws FiskalException{
    this.getData(id);
    return this.getAnswerFieldInt(1);
  }

  private String getDataString(int id) throws FiskalException{
    this.getData(id);
    return this.getAnswerField(1);
  }

  /**
   * Sends the id with a second parameter of "0"; getDataInt and getDataString read the value from
   * field 1.
   */
  private void getData(int id) throws FiskalException{
    this.sendReqAndRecvRsp("gD", Integer.toString(id) + "\t" + "0");
  }
  
  private void sendReqAndRecvRsp(String cmd) throws FiskalException{
    this.sendReqAndRecvRsp(cmd, null);
  }

  /**
   * Each command sends its request, then reads and checks the reply before returning.
   */
  private void sendReqAndRecvRsp(String cmd, String params) throws FiskalException{
    this.sendReq(cmd, params);
    this.recvRsp(cmd);
  }

  /**
   * Built on first use by getErrorTextFixed.
   */
  private static HashMap<Integer, String> errorTexts;
  private static final char PACKET_END = '\n';
  /**
   * request and answer are reused by every command, so a reply is valid only until the next
   * command is sent.
   */
  private StringBuilder request = new StringBuilder(128);
  private StringBuilder answer = new StringBuilder(128);
  /**
   * Holds a pending document result between recoveryWrite and commit, so a document interrupted in
   * between can be settled on the next join.
   */
  private FiskalDocRecovery recovery = new FiskalDocRecovery();
  private byte[] sendData = new byte[128];

  /**
   * Frame: command, TAB, "REQ", then TAB and params if these are non-empty, then a newline. Each
   * character is mapped to one Windows-1250 byte, and the byte buffer grows when a request is
   * longer than it. Any failure becomes a send error.
   */
  private void sendReq(String cmd, String params) throws FiskalException{
    try{
      this.request.setLength(0);
      this.request.append(cmd);
      this.request.append("\tREQ");
      if (params != null && params.length() != 0){
        this.request.append('\t');
        this.request.append(params);
      }
      this.request.append(FiskalEfox.PACKET_END);
      this.log.writeDataSend(this.request);
      if (this.sendData.length < this.request.length()) this.sendData = new byte[this.request.length()];
      for (int i = 0; i < this.request.length(); i++){
        char c = TngConversion.unicodeToWin1250(this.request.charAt(i));
        this.sendData[i] = (byte) c;
      }
      this.outputStream.write(this.sendData, 0, this.request.length());
    }catch(Throwable e){
      throw this.error(Nat.x("Chyba pri vysielaní"), e);
    }
  }

  /**
   * The reply must start with the command name followed by TAB RSP TAB. Field 0 is the error code:
   * 0 means success, and a missing or non-numeric code becomes -1 and is treated as an error. For
   * an error, the device's own text is fetched, with the fixed table as fallback, and the thrown
   * exception carries the code.
   */
  private void recvRsp(String cmd) throws FiskalException{
    this.recvAnswer();
    if (this.answer.indexOf(cmd + "\tRSP\t") != 0) throw this.error(Nat.x("Prijatá neočakávaná odpoveď"));
    String h = this.getAnswerField(0);
    int errorCode = TngUtilities.strToInt(h, -1);
    if (errorCode == 0) return;
    this.log.write(Nat.nox("Prijatý kód chyby:") + " " + errorCode);
    String errorText = Nat.x("Neznáma chyba");
    // During CONNECT, sessionOpened is still false, so this fixed text is used instead of querying
    // the device.
    if (!this.sessionOpened) errorText = Nat.x("Connect existoval a bol práve ukončený, je potrebné vykonať connect ešte raz");
    else{
      try{
        // Failures while fetching the text are ignored, so the original error code is still
        // reported.
        errorText = this.getErrorText();
        if (TngUtilities.isEmpty(errorText)) errorText = this.getErrorTextFixed(errorCode);
      }catch(Throwable e){}
    }
    throw this.error(Nat.x("Fiškálny modul vrátil chybu %1: %2", errorCode, errorText), errorCode);
  }

  /**
   * Maps known codes to messages; an unknown code gets a generic text.
   */
  private String getErrorTextFixed(int errorCode) throws FiskalException{
    if (FiskalEfox.errorTexts == null){
      FiskalEfox.errorTexts = new HashMap<Integer, String>();
      FiskalEfox.errorTexts.put(106, Nat.nox("Bola poslaná nesprávna hodnota jedného z parametrov"));
      FiskalEfox.errorTexts.put(108, Nat.nox("FP je v režime OffLine"));
      FiskalEfox.errorTexts.put(109, Nat.nox("Špecifikovaný objekt alebo údaj neexistuje"));
      FiskalEfox.errorTexts.put(207, Nat.nox("Aktuálny stav FP nedovoľuje vykonanie tohto príkazu"));
      FiskalEfox.errorTexts.put(210, Nat.nox("Kapacita záznamov daného typu v FM zaplnená"));
      FiskalEfox.errorTexts.put(213, Nat.nox("Parameter množstva bol poslaný nesprávne"));
      FiskalEfox.errorTexts.put(214, Nat.nox("Jeden z finančných parametrov bol poslaný nesprávne"));
      FiskalEfox.errorTexts.put(215, Nat.nox("Popisný parameter bol poslaný nesprávne"));
      FiskalEfox.errorTexts.put(216, Nat.nox("Príkaz by spôsobil prekročenie maximálnej hodnoty jedného nákupu"));
      FiskalEfox.errorTexts.put(217, Nat.nox("Parameter označenia daňovej skupiny bol poslaný nesprávne (napr. je mimo rozsah 1 až NumVatRates)"));
      FiskalEfox.errorTexts.put(218, Nat.nox("Parameter jednotkovej ceny bol poslaný nesprávne"));
      FiskalEfox.errorTexts.put(219, Nat.nox("Parameter dátumu bol poslaný nesprávne"));
      FiskalEfox.errorTexts.put(224, Nat.nox("Pred vykonaním príkazu je potrebné vykonať dennú uzávierku"));
      FiskalEfox.errorTexts.put(225, Nat.nox("Je potrebné potvrdiť aktivovanú požiadavku na servisný zásah alebo servisný zásah priamo vykonať"));
      FiskalEfox.errorTexts.put(301, Nat.nox("Nie sú splnené požadované podmienky pre vykonanie tohto príkazu"));
      FiskalEfox.errorTexts.put(302, Nat.nox("FP je v režime READ_ONLY, je potrebné vymeniť FM"));
      FiskalEfox.errorTexts.put(303, Nat.nox("FP fiskalizovaný, operáciu nemožno vykonať po fiskalizácii"));
      FiskalEfox.errorTexts.put(304, Nat.nox("V pamäti bitmáp nie je dostatok priestoru na uloženie bitmapy"));
      FiskalEfox.errorTexts.put(401, Nat.nox("Aspoň jeden z poslaných parametrov nespĺňa formálne požiadavky definované pre jeho dátový typ"));
      FiskalEfox.errorTexts.put(403, Nat.nox("V správe bolo poslané niektoré pole príkazu navyše"));
      FiskalEfox.errorTexts.put(404, Nat.nox("V správe nebolo poslané niektoré pole príkazu"));
      FiskalEfox.errorTexts.put(405, Nat.nox("V správe nebol poslaný niektorý z povinných parametrov"));
      FiskalEfox.errorTexts.put(406, Nat.nox("Neznámy príkaz"));
      FiskalEfox.errorTexts.put(501, Nat.nox("Žurnál ešte nebol prečítaný"));
      FiskalEfox.errorTexts.put(502, Nat.nox("Záložné médium (JBM) je z FP vybraté, alebo je poškodené prípadne je naformátované nekompatibilným formátom"));
      FiskalEfox.errorTexts.put(111, Nat.nox("Nastala chyba vnútorného zariadenia, ktorá neumožňuje, aby bol tlačený doklad riadne dokončený"));
      FiskalEfox.errorTexts.put(201, Nat.nox("Kryt tlačiarne je otvorený"));
      FiskalEfox.errorTexts.put(203, Nat.nox("V tlačiarni chýba papier"));
      FiskalEfox.errorTexts.put(321, Nat.nox("Strihač papiera je v zlom stave"));
      FiskalEfox.errorTexts.put(503, Nat.nox("Kryt záložného média (JBM) je otvorený"));
      FiskalEfox.errorTexts.put(504, Nat.nox("Nedostatok miesta pre uloženie žurnálu na JSM"));
      FiskalEfox.errorTexts.put(505, Nat.nox("Export dát na záložné médium sa nepodaril"));
      FiskalEfox.errorTexts.put(901, Nat.nox("Fiskálna účtenka je platná a započítaná do dennej uzávierky, ale vplyvom otvorenia krytu tlačiarne mohlo dôjsť" +
          " k nedotlačeniu niektorých riadkov za fiskálnym logom"));
      FiskalEfox.errorTexts.put(902, Nat.nox("Strihač papiera je v zlom stave, ale účtenka bola kompletne vytlačená"));
      FiskalEfox.errorTexts.put(903, Nat.nox("Fiskálna účtenka je platná a započítaná do dennej uzávierky, ale vplyvom vonkajšieho zásahu alebo minutia" +
          " sa papierovej pásky mohlo dôjsť k nedotlačeniu niektorých riadkov za fiskálnym logom"));
      FiskalEfox.errorTexts.put(209, Nat.nox("FP detekoval chybu obvodu reálneho času"));
      FiskalEfox.errorTexts.put(211, Nat.nox("FM je odpojená"));
      FiskalEfox.errorTexts.put(291, Nat.nox("Displej je odpojený"));
      FiskalEfox.errorTexts.put(292, Nat.nox("Tlačiareň je odpojená"));
      FiskalEfox.errorTexts.put(293, Nat.nox("Pri práci s FM vznikla interná chyba"));
      FiskalEfox.errorTexts.put(294, Nat.nox("Pri práci s displejom vznikla interná chyba"));
      FiskalEfox.errorTexts.put(295, Nat.nox("Pri práci s tlačiarňou vznikla interná chyba"));
      FiskalEfox.errorTexts.put(296, Nat.nox("Pri práci so žurnálmi vznikla interná chyba"));
      FiskalEfox.errorTexts.put(297, Nat.nox("Interná chyba. Pri vykonávaní príkazu nastala nešpecifikovaná chyba"));
    }
    String h = FiskalEfox.errorTexts.get(errorCode);
    if (h == null) h = Nat.nox("Text chyby nie je známy");
    return h;
  }

  /**
   * Uses sendReq and recvAnswer directly instead of recvRsp, so an error here cannot lead into
   * another error-text query; the text is in field 2.
   */
  private String getErrorText() throws FiskalException{
    this.log.write(Nat.nox("Zistenie textu chyby"));
    this.sendReq("gP", Integer.toString(FiskalEfox.PROP_ErrorString));
    this.recvAnswer();
    if (this.answer.indexOf("gP\tRSP\t") != 0)
      throw this.error(Nat.x("Neočakávana odpoveď pre text chyby"));
    return this.getAnswerField(2);
  }

  /**
   * Returns everything after the third tab, which is field 1 onward with its tabs intact; for
   * example, "gJL\tRSP\t0\tA\tB" gives "A\tB".
   */
  private String getAnswerLine() throws FiskalException{
    int tabs = 3;
    int b = 0;
    for (; b < this.answer.length() && tabs > 0; b++) if (this.answer.charAt(b) == '\t') tabs--;
    if (tabs != 0) throw this.error(Nat.x("Prijatá odpoveď neobsahuje žiaden parameter"));
    return this.answer.substring(b);
  }
  
  /**
   * Skips field+2 tabs, past the command name and RSP. For example, in "gP\tRSP\t0\t15\t42" field
   * 0 is "0", field 1 is "15" and field 2 is "42". Too few tabs throws.
   */
  private String getAnswerField(int field) throws FiskalException{
    int tabs = field + 2;
    int b = 0;
    for (; b < this.answer.length() && tabs > 0; b++) if (this.answer.charAt(b) == '\t') tabs--;
    if (tabs != 0) throw this.error(Nat.x("Prijatá odpoveď neobsahuje %1. parameter", field));
    int e = b;
    for (; e < this.answer.length(); e++){
      if (this.answer.charAt(e) == '\t') return this.answer.substring(b, e);
    }
    return this.answer.substring(b);
  }

  private int getAnswerFieldInt(int field) throws FiskalException{
    String h = this.getAnswerField(field);
    try{
      return Integer.parseInt(h);
    }catch(Exception e){
      throw this.error(Nat.x("Prijatá odpoveď neobsahuje číslo pre %1. parameter (%2)", field, h));
    }
  }
  
  /**
   * The formatter passed in must match the device's field layout; an unparsable value throws.
   */
  private Date getAnswerFieldDate(int field, SimpleDateFormat sdf) throws FiskalException{
    String h = this.getAnswerField(field);
    Date d = TngUtilities.strToDateTime(h, sdf);
    if (d == null) throw this.error(Nat.x("Prijatá odpoveď neobsahuje dátum pre %1. parameter (%2)", field, h));
    return d;
  }

  /**
   * Parsed with BigDecimal so amounts keep their exact decimals; an unparsable value throws.
   */
  private BigDecimal getAnswerFieldBigDecimal(int field) throws FiskalException{
    String h = this.getAnswerField(field);
    try{
      return new BigDecimal(h);
    }catch(Exception e){
      throw this.error(Nat.x("Prijatá odpoveď neobsahuje číslo pre %1. parameter", field));
    }
  }
  
  /**
   * Reads byte by byte until the newline terminator, which is not stored. Each byte waits up to 30
   * s if the previous one arrived on a live link, and 500 ms otherwise. If no byte arrives in
   * time, it throws with code 999. The received text is logged even when reading fails.
   */
  private void recvAnswer() throws FiskalException{
    try{
      this.answer.setLength(0);
      for (;;){
        long timeout = 0;
        if (this.online){
          timeout = 30000;
        }else timeout = 500;
        this.online = false;
        int r = this.readByte(timeout);
        if (r < 0) throw this.error(Nat.x("Fiškálny modul neodpovedá"), 999);
        this.online = true;
        if (r == FiskalEfox.PACKET_END) return;
        char c = TngConversion.win1250ToUnicode((char)r);
        this.answer.append(c);
      }
    }finally{
      this.log.writeDataRecv(this.answer);
    }
  }

  /**
   * With a socket, SO_TIMEOUT bounds the blocking read, and a timeout returns -1. Otherwise the
   * stream is read in a loop, sleeping 10 ms after each empty read until the deadline. Other IO
   * errors throw.
   */
  private int readByte(long timeout) throws FiskalException{
    try{
      if (this.socket != null) this.socket.setSoTimeout((int)timeout);
      long end = System.currentTimeMillis() + timeout;
      while (System.currentTimeMillis() < end){
        int c = this.inputStream.read();
        if (c >= 0) return c;
        this.sleep(10);
      }
      return -1;
    }catch(SocketTimeoutException e){
      return -1;
    }catch(IOException e){
      throw this.error(Nat.x("Chyba pri čítaní"), e);
    }
  }

  /**
   * A connection string starting with "TCP/IP " opens a socket; any other non-empty string is
   * treated as a serial port name.
   */
  private void streamOpen() throws FiskalException{
    try{
      if (this.connection == null || this.connection.length() == 0) throw new Exception(Nat.x("Nezadané pripojenie pre fiškálny modul Efox"));
      if (this.connection.startsWith(FiskalEfox.TCPIP_PREFIX)) this.tcpipOpen(TngUtilities.strCut(this.connection, FiskalEfox.TCPIP_PREFIX.length()));
      else this.serialPortOpen(this.connection);
    }catch(Exception e){
      throw this.error(e);
    }
  }

  /**
   * Closes whichever transport is open; each call does nothing when its field is null.
   */
  private void streamClose(){
    this.tcpipClose();
    this.serialPortClose();
  }
  
  private void tcpipOpen(String host) throws Exception{
    int port = FiskalEfox.DEF_TCPIP_PORT;
    int f = host.indexOf(':');
    if (f > 0){
      port = TngUtilities.strToInt(host.substring(f + 1), 0);
      if (port <= 0) throw new Exception(Nat.x("TCP/IP pripojenie s fiškálnym modulom Efox %1 má chybné číslo portu", host));
      host = host.substring(0, f);
    }
    this.log.write(Nat.nox("Otváranie TCP/IP %1:%2", host, port));
    try{
      InetSocketAddress adress = new InetSocketAddress(host, port);
      this.socket = new Socket();
      this.socket.connect(adress, 3000);
    }catch(Throwable e){
      this.log.writeError(e);
      throw new Exception(Nat.x("Nie je možné vytvoriť TCP/IP spojenie s fiškálnym modulom Efox"));
    }
    this.inputStream = this.socket.getInputStream();
    this.outputStream = this.socket.getOutputStream();
  }

  private void tcpipClose(){
    if (this.socket == null) return;
    this.log.write(Nat.nox("Zatváranie TCP/IP"));
    try{
      this.socket.close();
    }catch(Throwable e){}
    this.socket = null;
    this.inputStream = null;
    this.outputStream = null;
  }

  /**
   * Opens with DEF_COMPORT_PARAMS and no flow control; a port that yields no input or output
   * stream throws.
   */
  private void serialPortOpen(String port) throws Exception{
    this.log.write(Nat.nox("Otváranie portu") + " " + port);
    this.serialPort = TngPorts.openSerial(Nat.x("Fiškálny modul %1", NAME), port, FiskalEfox.DEF_COMPORT_PARAMS);
    this.inputStream = this.serialPort.getInputStream();
    if (this.inputStream == null) throw new Exception(Nat.x("Sériový port %1 nie je možné otvoriť pre čítanie", port));
    this.outputStream = this.serialPort.getOutputStream();
    if (this.outputStream == null) throw new Exception(Nat.x("Sériový port %1 nie je možné otvoriť pre zápis", port));
    this.serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
  }

  private void serialPortClose(){
    if (this.serialPort == null) return;
    this.log.write(Nat.nox("Zatváranie portu"));
    TngPorts.closeSerial(this.serialPort);
    this.serialPort = null;
    this.inputStream = null;
    this.outputStream = null;
  }

  /**
   * An interrupt or other failure while sleeping becomes a FiskalException.
   */
  private void sleep(long milis) throws FiskalException{
    try{
      Thread.sleep(milis);
    }catch(Throwable e){
      throw this.error(e);
    }
  }

  private void notImplemented(String operation) throws FiskalException{
    throw this.error(Nat.x("Operácia '%1' nie je podporovaná", operation));
  }

  /**
   * Each error helper logs the problem and returns the exception for the caller to throw.
   */
  private FiskalException error(Throwable e){
    this.log.writeError(e);
    return new FiskalException(e);
  }
  
  private FiskalException error(String text){
    this.log.writeError(text);
    return new FiskalException(text);
  }

  private FiskalException error(String text, int errorCode){
    this.log.writeError(text);
    return new FiskalException(text, errorCode);
  }
    
  private FiskalException error(String text, Throwable e){
    this.log.writeError(text + "\n" + e.toString());
    return new FiskalException(text, e);
  }
  
  private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws FiskalException{
    return this.fixDecimals(name, num, decimals, decimals);
  }

  /**
   * A null value throws. The value is passed through TngUtilities.fixDecimals with minDecimals; if
   * its scale still exceeds maxDecinmals, it throws rather than rounding further.
   */
  private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws FiskalException{
    if (num == null) throw this.error(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
    num = TngUtilities.fixDecimals(num, minDecimals);
    if (num.scale() > maxDecinmals) throw this.error(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3", num, name, maxDecinmals));
    return num;
  }

  /**
   * Sets the register (at most 10 characters) and cashier (at most 20) with sPI; an empty or null
   * cashier is sent as one space.
   */
  private void setPokladnaAndCashier(String pokladna, String cashier) throws FiskalException{
    this.log.write(Nat.nox("Nastavenie pokladne %1 a pokladníka", pokladna, cashier));
    if (cashier == null || cashier.length() == 0) cashier = " ";
    cashier = TngUtilities.strLeft(cashier, 20);
    pokladna = TngUtilities.strLeft(pokladna, 10);
    this.sendReqAndRecvRsp("sPI", pokladna + Character.toString('\t') + cashier);
  }

  /**
   * The text is logged every time, and passed in lower case to the progress sink when one is set.
   */
  private void progressStart(String text, int maxValue){
    this.log.write(text);
    if (this.progress != null){
      this.progress.start(text.toLowerCase());
      this.progress.setMax(maxValue);
    }
  }

  private void progressEnd(){
    if (this.progress != null) this.progress.end();
  }

  /**
   * Must succeed before eFR is sent; a failure aborts the document before it is ended on the
   * device.
   */
  private void recoveryWrite(FiskalDocResult res) throws FiskalException{
    try{
      this.log.write(Nat.nox("Príprava ukončenia dokladu"));
      this.recovery.write(res);
    }catch(Exception e){
      throw this.error(e);
    }
  }

  private void recoveryCommit() throws FiskalException{
    try{
      this.log.write(Nat.nox("Potvrdenie ukončenia dokladu"));
      this.recovery.commit();
    }catch(Exception e){
      throw this.error(e);
    }
  }

  /**
   * Settles a record left between recoveryWrite and commit. If the fiscal id, the current report
   * number and the last number of that document type all match the stored values, the document is
   * taken as ended on the device and committed. Otherwise it is rolled back, and the first
   * mismatch is logged. For example, a stored docNumber of 58 with a last counter of 58 commits,
   * while a counter of 57 rolls back.
   */
  private void recoveryResolve() throws FiskalException{
    try{
      FiskalDocResult res = this.recovery.getDoc();
      if (res == null) return;
      this.log.write(Nat.nox("Zotavenie dokladu, id: %1, typ: %2, fiškál: %3, uzávierka: %4, číslo: %5", res.id, res.type, res.fiskalId, res.reportNumber, res.docNumber));
      String rollback = null;
      String fiskalIdActual = this.getFiskalId();
      int reportNumberActual = this.getReportNumber();
      int docNumberLast = this.getDocNumberLast(res.type);
      if (!fiskalIdActual.equals(res.fiskalId)) rollback = Nat.nox("Zotavenie nie je možné, aktuálny fiškál je %1", fiskalIdActual);
      else if (reportNumberActual != res.reportNumber) rollback = Nat.nox("Zotavenie nie je možné, aktuálna uzávierka je %1", reportNumberActual);
      else if (docNumberLast != res.docNumber) rollback = Nat.nox("Zotavenie nie je možné, číslo posledného dokladu je %1", docNumberLast);
      if (rollback != null){
        this.log.write(rollback);
        this.recovery.rollback();
      }else{
        this.log.write(Nat.nox("Dodatočné potvrdenie ukončenia dokladu"));
        this.recovery.commit();
      }
    }catch(Exception e){
      throw this.error(e);
    }
  }
}
