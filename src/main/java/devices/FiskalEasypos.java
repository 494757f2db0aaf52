/*
 * Drives a fiscal receipt module over a serial port with a line-based text protocol: each command
 * is framed with ESC and ';' separators, a checksum and a trailing CR, and each reply is read byte
 * by byte up to CR and usually checked as an error-register bitmask. A caller calls open, then
 * brackets each operation with join and unjoin; join reopens the port when the module stops
 * answering, reloads firmware, DKP, tax rates and footer, and settles any document left
 * half-finished in the recovery store. Cash in, cash out, invoice payment and receipt end write
 * the expected result to the recovery store before the final command and commit it after the
 * module accepts that command. The command and answer buffers, the wrap-line list and the status
 * fields are reused by every call, so calls on one instance must not overlap.
 */
package devices;

import gnu.io.SerialPort;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import library.Nat;
import library.TngConversion;
import library.TngLogFile;
import library.TngPorts;
import library.TngUtilities;

import swing.TngProgressable;

/**
 * Implements Fiskal for this module; connection state, loaded module data and the last status
 * readings live in instance fields that open, join, close and the status readers reset or refill.
 */
public class FiskalEasypos implements Fiskal {

  public static final String NAME = Nat.nox("Easypos");
  /**
   * Baud rate, parity, data bits and stop bits handed to TngPorts.openSerial; the rate matches
   * JOURNAL_BAUDRATE, so journal archiving works with the default settings.
   */
  public static final String DEF_COMPORT_PARAMS = "115200,N,8,1";
  public static final boolean DEF_DRAWER_ENABLED = false;
  public static final String DEF_VOUCHER_FOOTER = null;
  public static final String DEF_DISPLAY_IDLE = null;
  public static final String DEF_DISPLAY_CLOSE = null;

  /**
   * Port and its two streams are null whenever the port is closed; serialPortClose clears all
   * three together.
   */
  private SerialPort serialPort;
  private OutputStream outputStream;
  private InputStream inputStream;
  private TngLogFile log = new TngLogFile();
  /**
   * Set by join and cleared by unjoin and close; only recvBytesAsFile reports to it.
   */
  private TngProgressable progress;
  private String port = null;
  private boolean drawerEnabled = DEF_DRAWER_ENABLED;
  /**
   * Footer and display texts split at newlines by the setters; each may be null, meaning no
   * configured lines.
   */
  private String[] voucherFooterLines;
  private String[] displayIdleLines;
  private String[] displayCloseLines;
  private String workingDir;
  private boolean logging;
  /**
   * Name of the connection made by join, or null when none; join refuses a second connection while
   * this is set.
   */
  private String joined;
  /**
   * Becomes true only after the first join inside open succeeds, and join rejects every other
   * connection name until then.
   */
  private boolean opened;
  /**
   * True when the last awaited byte arrived; recvAnswerBytes uses it to pick a 60 s or a 500 ms
   * reply timeout.
   */
  private boolean online;
  /**
   * Read from variable VAR_DKP during initialize; deinitialize empties it, which makes getFiskalId
   * return "000000".
   */
  private String dkpNumber;
  /**
   * Five tax rates from loadDphLayers, index 0 being the zero rate; null until the module has been
   * initialized.
   */
  private BigDecimal[] dphLayers;
  private String firmwareVersion;
  private static final int displayRows = 2;
  private static final int displayWidth = 20;
  private static final int maxLineWidth = 40;
  private static final char ESC = (char)27;
  private static final char CR = (char)13;
  private static final char DIV = ';';
  private StringBuilder command = new StringBuilder(128);
  private StringBuilder answer = new StringBuilder(128);
  private FiskalDocRecovery recovery = new FiskalDocRecovery();
  /**
   * Scratch list refilled by TngUtilities.strWrap in voucherText, printText and setDescription;
   * each caller consumes it before the next wrap overwrites it.
   */
  private ArrayList<String> voucherWrapLines = new ArrayList<>();
  /**
   * Parses the date-time text the module returns for date variables.
   */
  private static SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  /**
   * Writes ';' between day, month and year so each part becomes a separate command field in
   * interval reports.
   */
  private static final SimpleDateFormat sdfDateDiv = new SimpleDateFormat("dd;MM;yyyy");
  /**
   * Compact date used in journal file names, the READSD request and document copies.
   */
  private static final SimpleDateFormat sdfDateYYYYMMDD = new SimpleDateFormat("yyyyMMdd");

  /**
   * Numbers of module variables read with the IV command; VAR_DPH1 is the first of consecutive
   * rate variables, and the two recap variables start pairs that advance by 2 per rate.
   */
  private static final int VAR_DKP = 2;
  private static final int VAR_FIRMWARE_VERSION = 5;
  private static final int VAR_COPYRIGHT = 6;
  private static final int VAR_DPH1 = 10;
  private static final int VAR_FISKALIZED_DATETIME = 16;
  private static final int VAR_ACTUAL_DATETIME = 19;
  private static final int VAR_REPORT_DATETIME = 62;
  private static final int VAR_COUNT_VKLAD = 37;
  private static final int VAR_COUNT_VYBER = 39;
  private static final int VAR_COUNT_VOUCHER = 51;
  private static final int VAR_REKAP_DPH1_Z = 91;
  private static final int VAR_REKAP_DPH1_D = 92;
  private static final int VAR_SD_INFO = 155;
  private static final int VAR_DZ_FREE = 156;
  private static final int VAR_SERVIS = 157;
  private static final int VAR_DZ_NUM = 209;

  /**
   * Starts with no DKP and no tax rates, then applies the default footer and display texts.
   */
  public FiskalEasypos() {
    deinitialize();
    setVoucherFooter(DEF_VOUCHER_FOOTER);
    setDisplayIdle(DEF_DISPLAY_IDLE);
    setDisplayClose(DEF_DISPLAY_CLOSE);
  }

  public String getName() {
    return NAME;
  }

  /**
   * join compares names with these constants by reference, so only these exact objects get the
   * special open and close handling, not equal strings.
   */
  private static String JOIN_OPEN = "Open";
  private static String JOIN_CLOSE = "Close";

  /**
   * close runs first so a previous connection, log and recovery store are released before
   * reopening.
   */
  public void open() throws FiskalException {
    close();
    // The log file is opened under workingDir/log only when logging was enabled beforehand.
    if (logging) log.open(new File(workingDir, "log"), "easypos");
    try {
      // The recovery store lives in workingDir and must be open before join, because join may
      // resolve a pending document.
      recovery.open(workingDir);
      TngPorts.refreshSerialPorts();
    } catch(Throwable e) {
      throw error(Nat.x("Chyba inicializácie fiškálneho modulu %1", NAME), e);
    }
    try {
      // Connects, initializes and resolves recovery; opened is set only when all of that
      // succeeded, and unjoin in finally clears the connection either way.
      join(JOIN_OPEN);
      opened = true;
    } finally {
      unjoin(JOIN_OPEN);
    }
  }

  public boolean isOpened() {
    return opened;
  }

  /**
   * Talks to the module only when it was opened and answered last time; display errors are logged,
   * not thrown, and all local state is reset afterwards regardless.
   */
  public void close() {
    if (opened && online) {
      try {
        // JOIN_CLOSE skips recovery resolution inside join, so closing does not commit or roll
        // back a pending document.
        join(JOIN_CLOSE);
        displayClose();
      } catch (Throwable e) {
        TngUtilities.exceptionLog(e);
      }
      unjoin(JOIN_CLOSE);
    }
    joined = null;
    progress = null;
    opened = false;
    online = false;
    serialPortClose();
    deinitialize();
    recovery.close();
    log.close();
  }

  public void join(String name) throws FiskalException {
    join(name, null);
  }

  /**
   * Checks run in order: non-empty name, module opened (except for JOIN_OPEN, error code 998), no
   * connection already made; only then are the port and module state refreshed.
   */
  public void join(String name, TngProgressable progress) throws FiskalException {
    if (name == null || name.length() == 0) {
      throw error(Nat.x("Nie je zadaný názov pripojenia"));
    }
    log.writeSeparator();
    log.write(Nat.nox("Vytvorenie spojenia (%1)", name));
    if (name != JOIN_OPEN && !opened) {
      throw error(Nat.x("Fiškálny modul %1 ešte nebol otvorený", NAME), 998);
    }
    if (joined != null) {
      throw error(Nat.x("S fiškálnym modulom %1 nie je možné vytvoriť spojenie (%2), pretože už je vytvorené spojenie (%3)", NAME, name, joined));
    }
    this.progress = progress;
    // May reopen the port and rerun initialize if the module no longer answers.
    reconnect();
    if (name != JOIN_CLOSE) {
      recoveryResolve();
    }
    // Stored only after every step succeeded, so a failed join leaves no connection recorded.
    joined = name;
  }

  /**
   * Clears the connection and progress unconditionally; a name differing from the joined one is
   * only logged.
   */
  public void unjoin(String name) {
    if (log.isOpened()) {
      log.write(Nat.nox("Zrušenie spojenia (%1)", name));
      if (joined != null && !joined.equals(name)) {
        log.write(Nat.nox("!Vytvorené spojenie je iné (%1)", joined));
      }
    }
    joined = null;
    progress = null;
    if (log.isOpened()) {
      log.write(Nat.nox("Spojenie zrušené (%1)", name));
    }
  }

  private void reconnect() throws FiskalException {
    if (serialPort != null) {
      if (checkOnline()) return;
      online = false;
      serialPortClose();
    }
    serialPortOpen(port);
    initialize();
  }

  /**
   * CMD_SET_DATETIME, CMD_NEED_REPORT_DZ, CMD_FREE_MEMORY, CMD_CLEAR_WARNINGS and CMD_NO_PRINT are
   * reported as unsupported.
   */
  public boolean hasCommand(int cmd) {
    if (cmd == CMD_SET_DATETIME) return false;
    if (cmd == CMD_CLEAR_WARNINGS) return false;
    if (cmd == CMD_FREE_MEMORY) return false;
    if (cmd == CMD_NO_PRINT) return false;
    if (cmd == CMD_NEED_REPORT_DZ) return false;
    return true;
  }

  /**
   * Joins the first three and last three characters of the DKP; for example "1234567890" gives
   * "123890", and a DKP shorter than 6 characters gives "000000".
   */
  private String getFiskalId() {
    if (dkpNumber.length() < 6) return "000000";
    return TngUtilities.strLeft(dkpNumber, 3) + TngUtilities.strRight(dkpNumber, 3);
  }

  public int getTextWidth() {
    return maxLineWidth;
  }

  public int getInfoWidth() {
    return maxLineWidth;
  }

  public int getVoucherMaxRows() {
    return 0;
  }

  public int getQuantityMaxDecimals() {
    return 6;
  }

  public int getPriceMaxDecimals() {
    return 6;
  }

  /**
   * Returns the value of VAR_DZ_NUM plus one, so a stored 41 yields 42; recoveryResolve compares
   * this against the number saved with a pending document.
   */
  public int getReportNumber() throws FiskalException {
    log.write(Nat.nox("Zistenie čísla dennej uzávierky"));
    int h = getVariableInt(VAR_DZ_NUM) + 1;
    log.write(Nat.nox("Číslo dennej uzávierky je %1", h));
    return h;
  }

  /**
   * The time of day is dropped so only the calendar date is reported and compared.
   */
  public Date getReportDate() throws FiskalException {
    log.write(Nat.nox("Zistenie dátumu dennej uzávierky"));
    Date datum = getVariableDateTime(VAR_REPORT_DATETIME);
    datum = TngUtilities.dateOnly(datum);
    log.write(Nat.nox("Dátum dennej uzávierky je %1", TngUtilities.dateToStr(datum)));
    return datum;
  }

  private Date getFiskalizedDateTime() throws FiskalException {
    log.write(Nat.nox("Zistenie dátumu uvedenia do prevádzky"));
    Date datum = getVariableDateTime(VAR_FISKALIZED_DATETIME);
    log.write(Nat.nox("Dátum a čas uvedenia do prevádzky je %1", TngUtilities.dateTimeToStr(datum)));
    return datum;
  }

  /**
   * Reruns initialize to refresh firmware, DKP and rates (resending the footer) and getStatus to
   * fill the status fields read below; every value comes from its own IV round trip.
   */
  public String getInfo() throws FiskalException {
    log.write(Nat.nox("Informácie o fiškálnom module"));
    initialize();
    getStatus();
    String r = Nat.x("Typ: %1", NAME);
    r += "\n" + Nat.x("Firmware: %1", firmwareVersion);
    r += "\n" + Nat.x("Pripojenie: %1", port);
    r += "\n" + Nat.x("Uzávierka: %1 od %2", getReportNumber(), TngUtilities.dateToStr(getReportDate()));
    r += "\n" + Nat.x("Číslo posledného dokladu: %1", getDocNumberLast('A'));
    r += "\n" + Nat.x("Počet znakov na riadok: %1, %2", getTextWidth(), getInfoWidth());
    r += "\n" + Nat.x("Zákaznícky displej: %1", displayRows + "x" + displayWidth);
    r += "\n" + infoDphLayers();
    r += "\n" + Nat.x("Počet desatín v množstve: %1", getQuantityMaxDecimals());
    r += "\n" + Nat.x("Počet desatín v cene: %1", getPriceMaxDecimals());
    r += "\n" + Nat.x("Počet dní do servisnej kontroly: %1", statusService);
    r += "\n" + Nat.x("Rozdiel času: %1", (statusTimeDiff == 0 ? Nat.x("žiaden") : TngUtilities.minutyToStr(statusTimeDiff)));
    r += "\n" + Nat.x("Voľná pamäť uzávierok: %1", statusFm);
    r += "\n" + Nat.x("Voľná pamäť SD karty: %1% (%2k)", statusSDFreePercent, statusSDFreeMem);
    r += "\n" + Nat.x("Uvedenené do prevádzky: %1", TngUtilities.dateTimeToStr(getFiskalizedDateTime()));
    return r;
  }

  /**
   * The module takes totals unrounded, so the value is returned unchanged.
   */
  public BigDecimal roundTotal(BigDecimal total) {
    return total;
  }

  /**
   * Matches any of the five loaded rates including the zero rate at index 0; before initialization
   * no rate matches.
   */
  public boolean hasTax(BigDecimal tax) {
    return (findDphIndex(tax) >= 0);
  }

  /**
   * Answered from the recovery archive alone, without querying the module.
   */
  public boolean isPrinted(String id, Date datum, FiskalDocResult res) throws FiskalException {
    log.write(Nat.nox("Zistenie ukončenia dokladu %1", id));
    try {
      res.printed = recovery.findInArchive(id, datum, res);
    } catch(Exception e) {
      throw error(e);
    }
    if (res.printed) {
      log.write(Nat.nox("Doklad %1 už bol úspešne ukončený", id));
    } else {
      log.write(Nat.nox("Doklad %1 nebol ukončený", id));
    }
    return res.printed;
  }

  /**
   * Reads fiskal id, report number, report date and last document number from the module;
   * docNumber is predicted as last plus one, and recoveryResolve later checks the module against
   * exactly this prediction.
   */
  private void initDocResult(FiskalDocResult res, String id, char type) throws FiskalException {
    res.id = id;
    res.type = type;
    res.printed = false;
    res.canExists = true;
    res.vats.clear();
    res.fiskalId = getFiskalId();
    res.reportNumber = getReportNumber();
    res.reportDate = getReportDate();
    res.docNumber = getDocNumberLast(type) + 1;
  }

  /**
   * Types A (receipt) and B (invoice) share the receipt counter, C uses the cash-in counter and D
   * the cash-out counter; any other type throws before anything is sent.
   */
  private int getDocNumberLast(char type) throws FiskalException {
    int var;
    if (type == 'A') var = VAR_COUNT_VOUCHER;
    else if (type == 'B') var = VAR_COUNT_VOUCHER;
    else if (type == 'C') var = VAR_COUNT_VKLAD;
    else if (type == 'D') var = VAR_COUNT_VYBER;
    else throw error(Nat.x("Typ dokladu %1 je chybný", type));
    log.write(Nat.nox("Zistenie čísla posledného dokladu"));
    int h = getVariableInt(var);
    log.write(Nat.nox("Číslo posledného dokladu je %1", h));
    return h;
  }

  /**
   * Text is cut to 40 characters before conversion to Latin-2, because sendCmd writes each
   * character as a single byte; null or empty gives an empty string.
   */
  private String stringToEasypos(String s) {
    if (s == null || s.length() == 0) return "";
    s = TngUtilities.strLeft(s, maxLineWidth);
    s = TngConversion.unicodeToLatin2(s);
    return s;
  }

  /**
   * The recovery record is written before the "V" command and committed after it, so if the
   * command fails the record stays pending and the next join decides from the module counters
   * whether it was printed.
   */
  public void cashIn(String pokladna, String cashier, String info, BigDecimal suma, String id, int cdok, Date datum, FiskalDocResult res) throws FiskalException {
    log.write(Nat.nox("Vklad hotovosti, suma: %1, id: %2", suma, id));
    // Scale is normalized to 2 and more decimals are rejected; zero and negative amounts are then
    // rejected by the sign test.
    suma = fixDecimals(Nat.x("Vklad"), suma, 2);
    if (suma.signum() < 1) throw error(Nat.x("Suma vkladu je záporná"));
    openDrawerInternal();
    setPokladnaAndCashierAndDescription(pokladna, cashier, info);
    initDocResult(res, id, 'C');
    recoveryWrite(res);
    sendCmdAndRecvAnswer("V", suma.toString());
    res.printed = true;
    recoveryCommit();
    feedAndCut();
  }

  /**
   * Same flow as cashIn, but the amount goes to the same "V" command with a leading minus sign.
   */
  public void cashOut(String pokladna, String cashier, String info, BigDecimal suma, String id, int cdok, Date datum, FiskalDocResult res) throws FiskalException {
    log.write(Nat.nox("Výber hotovosti, suma: %1, id: %2", suma, id));
    suma = fixDecimals(Nat.x("Výber"), suma, 2);
    if (suma.signum() < 1) throw error(Nat.x("Suma výberu je záporná"));
    openDrawerInternal();
    setPokladnaAndCashierAndDescription(pokladna, cashier, info);
    initDocResult(res, id, 'D');
    recoveryWrite(res);
    // For example a withdrawal of 20.00 is sent as "V;-20.00".
    sendCmdAndRecvAnswer("V", "-" + suma.toString());
    res.printed = true;
    recoveryCommit();
    feedAndCut();
  }

  /**
   * Only a zero amount is rejected here, so negative payments pass; the "F" line is sent before
   * initDocResult reads the counters, and "KF" closes the document with three payment sums.
   */
  public void invoice(String pokladna, String cashier, String fa, String info, BigDecimal suma, String id, int cdok, Date datum, List<FiskalPay> platby, FiskalDocResult res)  throws FiskalException {
    log.write(Nat.nox("Štart úhrady faktúry %1, id: %2", fa, id));
    if (suma.signum() == 0) throw error(Nat.x("Suma úhrady je nulová"));
    suma = fixDecimals(Nat.x("Úhrada faktúry"), suma, 2);
    openDrawerInternal();
    setPokladnaAndCashierAndDescription(pokladna, cashier, info);
    sendCmdAndRecvAnswer("F", suma.toString() + DIV + stringToEasypos(fa));
    initDocResult(res, id, 'B');
    recoveryWrite(res);
    log.write(Nat.nox("Koniec úhrady faktúry"));
    String p = createPlatbyString(platby, suma, false);
    sendCmdAndRecvAnswer("KF", p);
    res.printed = true;
    recoveryCommit();
    feedAndCut();
  }

  /**
   * Sums payments into six slots chosen by getPlatbaIndex; with no payments the whole total goes
   * to slot 0. Receipts send all six slots, invoices only the first three, and an empty slot is
   * sent as "0". For example receipt payments of type 'B' 12.50 and type 'D' 3.00 give
   * "0;12.50;3.00;0;0;0".
   */
  private String createPlatbyString(List<FiskalPay> platby, BigDecimal total, boolean predaj) {
    StringBuilder h = new StringBuilder();
    BigDecimal[] sums = new BigDecimal[6];
    if (platby == null || platby.size() == 0) {
      sums[0] = total;
    } else {
      for (int i = 0; i < platby.size(); i++) {
        FiskalPay p = platby.get(i);
        int x = getPlatbaIndex(p.getType());
        if (sums[x] == null)
          sums[x] = p.getAmount();
        else
          sums[x] = sums[x].add(p.getAmount());
      }
    }
    int max = (predaj ? 6 : 3);
    for (int i = 0; i < max; i++) {
      if (i > 0) h.append(DIV);
      if (sums[i] == null) {
        h.append("0");
      } else {
        h.append(sums[i].toString());
      }
    }
    return h.toString();
  }

  /**
   * Prints each payment's name and description as a text line on the receipt before it is closed.
   */
  private void platbyInfo(List<FiskalPay> platby) throws FiskalException {
    if (platby == null || platby.size() == 0) return;
    for (int i = 0; i < platby.size(); i++) {
      FiskalPay p = platby.get(i);
      voucherLine(p.getNameWithDescritpion());
    }
  }

  /**
   * Types 'B' and 'F' share slot 1, 'D' is 2, 'C' is 3, 'E' is 4, '*' is 5, and every other type
   * falls into slot 0.
   */
  private int getPlatbaIndex(char druh) {
    if (druh == 'B') return 1;
    if (druh == 'D') return 2;
    if (druh == 'C') return 3;
    if (druh == 'E') return 4;
    if (druh == 'F') return 1;
    if (druh == '*') return 5;
    return 0;
  }

  /**
   * Set by voucherStart and read by voucherEnd to label the result and recovery record.
   */
  private String voucherId;

  /**
   * Starts a fresh tax accumulation list; "S" opens the receipt after the drawer and header
   * commands.
   */
  public void voucherStart(String pokladna, String cashier, String info, String id, int cdok, Date datum) throws FiskalException {
    log.write(Nat.nox("Štart účtenky, id: %1", id));
    voucherId = id;
    voucherVats = new ArrayList<>();
    openDrawerInternal();
    setPokladnaAndCashierAndDescription(pokladna, cashier, info);
    sendCmdAndRecvAnswer("S");
  }

  /**
   * Filled by FiskalVat.addSdph for each item and discount; resolveVoucherVats later overwrites
   * the taxed entries with the module's own recap.
   */
  private ArrayList<FiskalVat> voucherVats;

  /**
   * Quantity may have up to 3 decimals, price up to 4, sum exactly 2 and rate up to 2; anything
   * finer throws before a command is sent.
   */
  public void voucherItem(String info, String mj, BigDecimal mn, BigDecimal cena, BigDecimal suma, BigDecimal zlava, BigDecimal dph, char flgDph, boolean printCompress) throws FiskalException {
    if (log.isOpened()) log.write(Nat.nox("Položka: %1, mj: %2, mn: %3, cena: %4, suma: %5, zľava: %6%, dph: %7% %8", info.replace('\n', ' '), mj, mn, cena, suma, zlava, dph, flgDph));
    mn = fixDecimals(Nat.x("Množstvo"), mn, 0, 3);
    suma = fixDecimals(Nat.x("Suma"), suma, 2);
    cena = fixDecimals(Nat.x("Cena"), cena, 2, 4);
    dph = fixDecimals(Nat.x("Sadzba DPH"), dph, 0, 2);
    // Items flagged 'B' print their rate as a text prefix, for example rate 10 and info "Milk"
    // become "P10% Milk".
    if (flgDph == 'B') {
      info = "P" + TngUtilities.numberToString(dph) + "% " + info;
    }
    FiskalVat.addSdph(voucherVats, suma, dph, flgDph);
    // Only 'A' items use their real rate group; all others are booked in the zero-rate group 'A'.
    if (flgDph != 'A') dph = FiskalVat.TAX_ZERO;
    char dphgroup = findDphgroup(dph);
    // The module receives the sum unsigned; the sign is carried by the quantity and the command
    // choice below.
    suma = suma.abs();

    // záporná cena sa posiela ako záporné množstvo
    if (cena.signum() < 0) {
      mn = mn.negate();
      cena = cena.negate();
    }

    String left = "";
    // In compressed mode the item name and quantity share one line; otherwise the name is printed
    // as wrapped text lines first and the left part holds only the discount percentage.
    if (printCompress) {
      left = info.replace('\n', ' ');
    } else {
      voucherText(info);
      if (zlava != null) left = Nat.x("Zľ.%1%", TngUtilities.numberToString(zlava));
    }

    // The unit is appended only in full mode; for example quantity 2, unit "ks" and price 1.50
    // give "2ksx1.50=".
    String right = mn.toString() + (!printCompress && mj != null ? mj : "") + "x" + cena + "=";
    // The item text gets 30 of the 40 columns, the remaining 10 presumably being used by the
    // module for the amount.
    int width = maxLineWidth - 10;
    String text = TngUtilities.strStretchCutLeft(left, " ", right, width);
    StringBuilder params = new StringBuilder(128);
    params.append('1');
    params.append(DIV);
    params.append(suma.toString());
    params.append(DIV);
    params.append(dphgroup);
    params.append(DIV);
    params.append(stringToEasypos(text));

    // "LM" is chosen when the final quantity is negative; a negative quantity with a negative
    // price is flipped to positive, so quantity -1 and price -2 end as "L" with 1x2.
    String cmd = (mn.signum() < 0 ? "LM" : "L");
    sendCmdAndRecvAnswer(cmd, params.toString());
  }

  /**
   * A negative sum is sent as its absolute value with "LZ", a positive or zero sum with "LP"; tax
   * grouping follows the same 'A'-only rule as items.
   */
  public void voucherDiscount(String info, BigDecimal suma, BigDecimal dph, char flgDph) throws FiskalException {
    if (log.isOpened()) log.write(Nat.nox("Zľava/Prirážka: %1, suma: %2, dph: %3% %4", info.replace('\n', ' '), suma, dph, flgDph));
    suma = fixDecimals(Nat.x("Suma"), suma, 2);
    dph = fixDecimals(Nat.x("Sadzba DPH"), dph, 0, 2);
    FiskalVat.addSdph(voucherVats, suma, dph, flgDph);
    if (flgDph != 'A') dph = FiskalVat.TAX_ZERO;
    char dphgroup = findDphgroup(dph);
    boolean disconut = (suma.signum() < 0);
    if (disconut) suma = suma.negate();

    int width = maxLineWidth - 10;
    // Text padded to the same 30 columns used for item lines.
    String text = TngUtilities.strPadRight(info, width);
    StringBuilder params = new StringBuilder(128);
    params.append('1');
    params.append(DIV);
    params.append(suma.toString());
    params.append(DIV);
    params.append(dphgroup);
    params.append(DIV);
    params.append(stringToEasypos(text));
    sendCmdAndRecvAnswer(disconut ? "LZ" : "LP", params.toString());
  }

  public void voucherInfo(String info) throws FiskalException {
    if (log.isOpened()) log.write(Nat.nox("Info: %1", info));
    voucherText(info);
  }

  /**
   * Wraps at the 40-column info width and prints each piece as its own "T" line.
   */
  private void voucherText(String info) throws FiskalException {
    TngUtilities.strWrap(voucherWrapLines, info, getInfoWidth());
    for (int i = 0; i < voucherWrapLines.size(); i++)
      voucherLine(voucherWrapLines.get(i));
  }

  private void voucherLine(String line) throws FiskalException {
    log.write(Nat.nox("Text:") + " " + line);
    line = TngUtilities.strLeft(line, getInfoWidth());
    sendCmdAndRecvAnswer("T", stringToEasypos(line));
  }

  /**
   * Order matters: counters are read before "K", payment lines are printed, the module's tax recap
   * replaces local sums, the result is saved for recovery, and only then is the receipt closed
   * with "K" and the record committed.
   */
  public void voucherEnd(List<FiskalPay> platby, FiskalDocResult res) throws FiskalException {
    log.write(Nat.nox("Koniec účtenky"));
    initDocResult(res, voucherId, 'A');
    BigDecimal total = FiskalVat.calcTotalSdph(voucherVats);
    platbyInfo(platby);
    String p = createPlatbyString(platby, total, true);
    resolveVoucherVats();
    res.vats = voucherVats;
    recoveryWrite(res);
    sendCmdAndRecvAnswer("K", p);
    res.printed = true;
    recoveryCommit();
    feedAndCut();
  }

  /**
   * Sorts the rates, then for each taxed rate reads the base and tax the module accumulated; the
   * zero rate and non-'A' entries keep their locally computed sums.
   */
  private void resolveVoucherVats() throws FiskalException {
    log.write(Nat.nox("Načítanie rekapitulácie DPH"));
    FiskalVat.sort(voucherVats);
    for (int i = 0; i < voucherVats.size(); i++) {
      FiskalVat v = voucherVats.get(i);
      if (v.sadzba.signum() != 0 && v.flgDph == 'A') {
        int dphIndex = findDphIndex(v.sadzba);
        if (dphIndex < 0) throw error(Nat.x("DPH sadzba %1% nebola nájdená vo fiškálnom module", v.sadzba));
        // Rate index 1 maps to variables 91 and 92, index 2 to 93 and 94, index 4 to 97 and 98;
        // index 0 never gets here because its rate is zero.
        int varOffset = 2 * (dphIndex - 1);
        v.bdph = getVariableBigDecimal(VAR_REKAP_DPH1_Z + varOffset);
        v.dan = getVariableBigDecimal(VAR_REKAP_DPH1_D + varOffset);
        v.sdph = v.bdph.add(v.dan);
      }
      if (log.isOpened()) log.write(Nat.nox("Sadzba: %1% %2, bez dph: %3, dph: %4, s dph: %5", v.sadzba, v.flgDph, v.bdph, v.dan, v.sdph));
    }
  }

  public void copyLastDocument() throws FiskalException {
    log.write(Nat.nox("Kópia posledného dokladu"));
    sendCmdAndRecvAnswer("C");
  }

  /**
   * Only receipts and invoices can be copied; the module is asked by document number and yyyyMMdd
   * date.
   */
  public void copyAnyDocument(int cmd, int reportNumber, int cdok, Date datum, String id) throws FiskalException {
    if (cmd != CMD_VOUCHER && cmd != CMD_INVOICE) throw error(Nat.x("Kópia dokladu pre zvolený typ dokladu nie je podporovaná"));
    String h = sdfDateYYYYMMDD.format(datum);
    sendCmdAndRecvAnswer("C", Integer.toString(cdok) + ';' + h);
  }

  /**
   * Returns false without contacting the module when the drawer is disabled.
   */
  public boolean openDrawer() throws FiskalException {
    if (!drawerEnabled) return false;
    openDrawerInternal();
    return true;
  }

  /**
   * Called before every document; it sends nothing unless the drawer was enabled with
   * setDrawerEnabled.
   */
  private void openDrawerInternal() throws FiskalException {
    if (!drawerEnabled) return;
    log.write(Nat.nox("Otvorenie zásuvky"));
    sendCmdAndRecvAnswer("BOX", "xx");
  }

  public Date getDateTime() throws FiskalException {
    log.write(Nat.nox("Zistenie fiškálneho času"));
    Date dt = getVariableDateTime(VAR_ACTUAL_DATETIME);
    log.write(Nat.nox("Fiškálny čas je %1", TngUtilities.dateTimeToStr(dt)));
    return dt;
  }

  /**
   * Throws through notImplemented, matching hasCommand reporting CMD_SET_DATETIME as unsupported.
   */
  public void setDateTime() throws FiskalException {
    notImplemented(Nat.x("Nastavenie času"));
  }

  /**
   * Opens a non-fiscal document with "SN"; the flag bits choose drawer opening, a header with a
   * 40-dash rule, and the final feed and cut.
   */
  public void printText(String pokladna, String cashier, String text, int flags) throws FiskalException {
    log.write(Nat.nox("Nefiškálny doklad"));

    boolean drawer = ((flags & FLAG_OPEN_DRAWER) != 0);
    boolean header = ((flags & FLAG_PRINT_HEADER) != 0);
    boolean feed = ((flags & FLAG_FEED_AND_CUT) != 0);

    if (drawer) openDrawerInternal();
    setPokladnaAndCashierAndDescription(pokladna, cashier, null);
    sendCmdAndRecvAnswer("SN");
    if (header) {
      sendCmdAndRecvAnswer("UC", "0");
      String sep = TngUtilities.strRepeat('-', maxLineWidth);
      sendCmdAndRecvAnswer("T", stringToEasypos(sep));
    }

    // Text is wrapped at 40 columns; a wrapped line starting with "<ean>" is printed as a barcode
    // instead of text.
    TngUtilities.strWrap(voucherWrapLines, text, maxLineWidth);
    for (int i = 0; i < voucherWrapLines.size(); i++)
      printLine(voucherWrapLines.get(i));

    if (feed) feedAndCut();
  }

  /**
   * Errors are logged and swallowed, so a finished document is not reported as failed because the
   * cut failed.
   */
  private void feedAndCut() {
    log.write(Nat.nox("Vysunutie a orezanie"));
    try {
      sendCmdAndRecvAnswer("CUT");
    } catch(Exception e) {
      log.writeError(e);
    }
  }

  private void printLine(String line) throws FiskalException {
    log.write(Nat.nox("Text:") + " " + line);
    if (line.startsWith("<ean>")) {
      printEan(line.substring("<ean>".length()));
      return;
    }
    sendCmdAndRecvAnswer("T", stringToEasypos(line));
  }

  /**
   * The code must be exactly 13 characters; the four three-byte settings and the 13 digits give 25
   * codes, each sent as its decimal value in its own "B" command.
   */
  private void printEan(String ean) throws FiskalException {
    if (ean.length() != 13) throw error(Nat.x("Chybný čiarový kód %1", ean));

    StringBuilder escEan = new StringBuilder();
    escEan.append(new char[] { 29, 'H', 2 }); // umiestnenie čitateľného textu pod kód
    escEan.append(new char[] { 29, 'h', 100 }); // výška kodu v bodoch
    escEan.append(new char[] { 29, 'w', 4 }); // šírka čiarového kódu
    escEan.append(new char[] { 29, 'k', 2 }); // typ čiarového kódu EAN-13
    escEan.append(ean);

    for (int i = 0; i < escEan.length(); i++)
      sendCmdAndRecvAnswer("B", Integer.toString((int)escEan.charAt(i)));
  }

  public boolean needReportDZ() throws FiskalException {
    notImplemented(Nat.x("Zistenie potreby vykonať dennú uzávierku"));
    return false;
  }

  /**
   * Returns null when the "LPT" query succeeds, otherwise the error text, so module errors are not
   * thrown to the caller.
   */
  public String canPrint() throws FiskalException {
    log.write(Nat.nox("Zistenie stavu tlačiarne"));
    try {
      sendCmdAndRecvAnswer("LPT");
      return null;
    } catch(FiskalException e) {
      return e.getMessage();
    }
  }

  public void changeNoPrint(boolean noprint) {
  }

  /**
   * Free memory is never reported low here; getFreeMemory throws through notImplemented.
   */
  public boolean isFreeMemoryLow(int freeMemory) {
    return false;
  }

  public int getFreeMemory() throws FiskalException {
    notImplemented(Nat.x("Zistenie voľnej pamäte"));
    return 0;
  }

  /**
   * Clears the list, refreshes the status fields, then adds warnings for 0 or fewer service days,
   * fewer than 60 service days, fewer than 60 remaining reports, a full SD card, and a clock
   * difference above 3 minutes.
   */
  public void getWarnings(List<String> warnings) throws FiskalException {
    warnings.clear();
    getStatus();
    if (statusService <= 0) warnings.add(Nat.x("Fiškálny modul potrebuje servisnú kontrolu", statusService));
    else if (statusService < 60) warnings.add(Nat.x("Fiškálny modul potrebuje servisnú kontrolu, zostáva %1 dní", statusService));
    if (statusFm < 60) warnings.add(Nat.x("Fiškálny modul potrebuje vymeniť pamäť, zostáva %1 uzávierok", statusFm));
    // A value of -1 means the SD reading could not be parsed and is skipped; only exactly 0k free
    // triggers the warning.
    if (statusSDFreeMem >= 0 && statusSDFreeMem < 1) warnings.add(Nat.x("Fiškálny modul potrebuje vymeniť SD kartu, karta je plná", statusSDFreeMem));
    if (statusTimeDiff > 3) warnings.add(Nat.x("Rozdielny čas, FM: %1 a PC: %2", TngUtilities.dateTimeToStr(statusTime), TngUtilities.dateTimeToStr(statusCurrentTime)));
  }

  /**
   * Filled by getStatus and its helpers; they keep the last readings until getStatus runs again.
   */
  private Date statusTime;
  private Date statusCurrentTime;
  private int statusFm;
  private int statusSDFreeMem;
  private int statusSDFreePercent;
  private int statusService;
  private int statusTimeDiff;

  /**
   * Reads service days and remaining report memory, then SD capacity and the clock difference,
   * each with its own variable request.
   */
  private void getStatus() throws FiskalException {
    log.write(Nat.nox("Zistenie servisnej kontroly"));
    statusService = getVariableInt(VAR_SERVIS);
    log.write(Nat.nox("Zostáva %1 dní do servisnej kontroly", statusService));
    log.write(Nat.nox("Zistenie kapacity FM"));
    statusFm = getVariableInt(VAR_DZ_FREE);
    log.write(Nat.nox("Zostáva %1 uzávierok", statusFm));
    getStatusSD();
    getSatusDateTime();
  }

  /**
   * Expects the reply as total and free kilobytes, for example "1000k,250k" giving 250k free and
   * 25%; any other shape, a total of 0 or free above total leaves both fields at -1.
   */
  private void getStatusSD() throws FiskalException {
    log.write(Nat.nox("Zistenie voľnej kapacity SD"));
    statusSDFreeMem = -1;
    statusSDFreePercent = -1;
    String h = getVariableString(VAR_SD_INFO);
    String[] x = TngUtilities.strTokenizeNotNull(h, ',');
    if (x.length != 2) return;
    if (!x[0].endsWith("k") || !x[1].endsWith("k")) return;
    int a = TngUtilities.strToInt(TngUtilities.strCutEnd(x[0], 1), -1);
    int b = TngUtilities.strToInt(TngUtilities.strCutEnd(x[1], 1), -1);
    if (a <= 0 || b < 0 || a < b) return;
    statusSDFreeMem = b;
    float p = ((float)b / (float)a) * 100.0f;
    statusSDFreePercent = (int)p;
    log.write(Nat.nox("Voľná pamäť SD karty: %1% (%2k)", statusSDFreePercent, statusSDFreeMem));
  }

  /**
   * Difference is absolute and truncated to whole minutes; for example 185 s gives 3, which
   * getWarnings does not yet report.
   */
  private void getSatusDateTime() throws FiskalException {
    statusTime = getDateTime();
    statusCurrentTime = new Date();
    log.write(Nat.nox("PC čas je %1", TngUtilities.dateTimeToStr(statusCurrentTime)));
    long diff = (statusCurrentTime.getTime() - statusTime.getTime()) / 1000;
    diff = (diff < 0 ? -diff : diff);
    statusTimeDiff = (int)(diff / 60);
    log.write(Nat.nox("Rozdiel medzi fiškálnym a PC časom je %1 minút", statusTimeDiff));
  }

  public void clearWarnings() throws FiskalException {
    notImplemented(Nat.x("Zmazanie varovaní"));
  }

  public void reportDX(String pokladna, String cashier) throws FiskalException {
    log.write(Nat.nox("Prehľadová uzávierka"));
    setPokladnaAndCashierAndDescription(pokladna, cashier, null);
    sendCmdAndRecvAnswer("DX");
    feedAndCut();
  }

  /**
   * The daily report runs and is cut before journal archiving is attempted, so an archiving
   * failure is thrown only after the report was printed.
   */
  public void reportDZ(String pokladna, String cashier) throws FiskalException {
    log.write(Nat.nox("Denná uzávierka"));
    setPokladnaAndCashierAndDescription(pokladna, cashier, null);
    sendCmdAndRecvAnswer("DZ");
    feedAndCut();
    // pri vysokej prenosovej rýchlosti sa žurnál archivuje hneď
    if (serialPort.getBaudRate() == JOURNAL_BAUDRATE) {
      archiveJournal();
    }
  }

  public void reportIntervalDetailed(String pokladna, String cashier, Date dateA, Date dateB) throws FiskalException {
    reportInterval(pokladna, cashier, dateA, dateB, true);
  }

  public void reportIntervalSummary(String pokladna, String cashier, Date dateA, Date dateB) throws FiskalException {
    reportInterval(pokladna, cashier, dateA, dateB, false);
  }

  /**
   * Both dates go out as day;month;year, so the request carries six numeric fields after the
   * command; "MDP" prints the detailed form and "MD" the summary.
   */
  private void reportInterval(String pokladna, String cashier, Date dateA, Date dateB, boolean detailed) throws FiskalException {
    String det = detailed ? Nat.nox("podrobne") : Nat.nox("sumárne");
    log.write(Nat.nox("Intervalová uzávierka %1 za %2", det, TngUtilities.dateToStr(dateA) + " - " + TngUtilities.dateToStr(dateB)));
    setPokladnaAndCashierAndDescription(pokladna, cashier, null);
    String startPoint = sdfDateDiv.format(dateA);
    String endPoint = sdfDateDiv.format(dateB);
    sendCmdAndRecvAnswer(detailed ? "MDP" : "MD", startPoint + ';' + endPoint);
    feedAndCut();
  }

  // ---

  private static SimpleDateFormat sdfYYYY = new SimpleDateFormat("yyyy");
  private static final int JOURNAL_BAUDRATE = 115200; // žurnál sa archivuje len pri tejto prenosovej rýchlosti
  private static final int ARCHIVE_DAYS_SYNC = 30; // synchronne uvažujme iba o 30 dňoch, všetko staršie akcepotvať že už je archivované

  /**
   * Single bits of the module's error register, decoded by getError.
   */
  private static final int ERR_NONE = 0;
  private static final int ERR_SYNTAXT = 1;
  private static final int ERR_POSTUPNOST = 2;
  private static final int ERR_WRITE = 4;
  private static final int ERR_READ = 8;
  private static final int ERR_INIT = 16;
  private static final int ERR_DISPLEJ = 32;
  private static final int ERR_FM = 64;
  private static final int ERR_TLACIAREN1 = 128;
  private static final int ERR_TLACIAREN2 = 256;
  private static final int ERR_HESLO = 512;
  private static final int ERR_HTX = 1024;
  private static final int ERR_CRC = 4096;

  /**
   * Fails unless the port runs at JOURNAL_BAUDRATE; then archives the 30 days before the current
   * report date, skipping days before the fiscalization date.
   */
  public void archiveJournal() throws FiskalException {
    log.write(Nat.nox("Archivácia žurnálu"));

    if (serialPort.getBaudRate() != JOURNAL_BAUDRATE) throw error(Nat.x("Archivácia žurnálu je možná len pri prenosovej rýchlosti %1", JOURNAL_BAUDRATE));

    Date fiskalized = getFiskalizedDateTime();
    fiskalized = TngUtilities.dateOnly(fiskalized);

    Date d = getReportDate();
    d = TngUtilities.dateAddDays(d, -ARCHIVE_DAYS_SYNC);

    // The first day is the report date minus 30 and the last is the report date minus 1; days
    // already saved on disk are skipped inside archiveJournal(Date, boolean).
    for (int i = 0; i < ARCHIVE_DAYS_SYNC; i++) {
      if (d.compareTo(fiskalized) >= 0) {
        archiveJournal(d, false); // najprv textová verzia, potom binárna
        archiveJournal(d, true);
      }
      d = TngUtilities.dateAddDays(d, 1);
    }
  }

  /**
   * Saves one day's journal as workingDir/jrn/yyyy/easypos_yyyyMMdd with ".tx" for text or ".bin"
   * for binary.
   */
  public void archiveJournal(Date date, boolean binary) throws FiskalException {

    File dirDisk = new File(workingDir, "jrn");
    dirDisk = new File(dirDisk, sdfYYYY.format(date));
    if (!dirDisk.exists() && !dirDisk.mkdirs())
      throw error(Nat.x("Nie je možné vytvoriť adresár %1", dirDisk.getAbsolutePath()));

    String name = "easypos_" + sdfDateYYYYMMDD.format(date) + (binary ? ".bin" : ".tx");
    File fileDisk = new File(dirDisk, name);
    if (fileDisk.exists()) return; // ak je už uložený nič nerobme

    log.write(Nat.nox("Archivácia žurnálu %1", fileDisk.getAbsolutePath()));

    // Requests the day as yyyyMMdd followed by 1 for binary or 0 for text.
    String params = sdfDateYYYYMMDD.format(date) + ';' + (binary ? '1' : '0');

    sendCmd("READSD", params);
    // The first reply line carries the byte count instead of an error register, so it is parsed as
    // a number rather than checked.
    recvAnswerBytes();
    if (answer.length() == 0) throw error(Nat.x("Prijatá odpoveď neobsahuje dĺžku žurnálu"));
    int bytes = getAnswerInt(answer.toString());
    recvBytesAsFile(fileDisk, bytes, Nat.x("archivácia žurnálu %1", name));
    // The closing reply line is consumed so it is not read as the reply to the next command.
    recvAnswerBytes();
  }

  /**
   * Receives exactly the given number of raw bytes into a ".tmp" file and renames it only when
   * complete, so an interrupted transfer never leaves the final file and a later run retries that
   * day.
   */
  private void recvBytesAsFile(File fileDest, int bytes, String progressText) throws FiskalException {
    BufferedOutputStream outStream = null;
    int readed = 0;
    try {
      if (progress != null) {
        progress.start(progressText);
        progress.setMax(bytes + 1);
      }

      File fileWork = new File(fileDest.getPath() + ".tmp");
      outStream = new BufferedOutputStream(new FileOutputStream(fileWork));

      while (readed < bytes) {
        // online stays false while waiting, so after a timeout the finally block logs the partial
        // count and the next reply uses the short timeout.
        online = false; // aj pri timeoute, musíme znova overovať
        // The first byte may take up to 90 s, each later byte up to 20 s; a timeout throws with
        // error code 999.
        int r = readByte(readed == 0 ? 90000 : 20000);
        if (r < 0) throw error(Nat.x("Fiškálny modul neodpovedá"), 999);
        online = true;
        readed++;
        outStream.write(r);
        if (progress != null) progress.setProgress(readed);
      }
      outStream.flush();
      outStream.close();
      outStream = null;
      if (!fileWork.renameTo(fileDest)) {
        throw error(Nat.x("Chyba pri premenovaní súboru %1 na súbor %2", fileWork.getAbsolutePath(), fileDest.getAbsolutePath()));
      }
    } catch(FiskalException e) {
      throw e;
    } catch(Throwable e) {
      throw error(e);
    } finally {
      TngUtilities.closeSafe(outStream);
      if (!online) {
        log.write(Nat.nox("Načítaných bolo len %1 bajtov", readed));
      }
      if (progress != null) {
        progress.end();
      }
    }
  }

  // ---

  public int getDisplayWidth() {
    return displayWidth;
  }

  public int getDisplayRows() {
    return displayRows;
  }

  public void displayIdle() throws FiskalException {
    log.write(Nat.nox("Displej do idle režimu"));
    displayReset(displayIdleLines);
  }

  public void displayLine(int position, String line, char align) throws FiskalException {
    displayLineExt(position, line, align);
  }

  /**
   * Only rows 1 and 2 exist; an empty line is sent as a single space to blank the row.
   */
  private void displayLineExt(int position, String line, char align) throws FiskalException {
    log.write(Nat.nox("Zobrazenie riadka na displej, riadok: %1, zarovnanie: %2, text: %3", position, align, line));
    if (position < 1 || position > 2) throw error(Nat.x("Číslo riadka %1 je mimo rozsah", position));
    if (line == null || line.length() == 0)
      sendCmdAndRecvAnswer("DISPLAY", new StringBuilder().append(Integer.toString(position)).append(';').append(" ").toString());
    else {
      // Shorter text is padded to 20 columns: 'R' goes through strPadRight, 'C' through
      // strPadCenter, anything else through strPadLeft; longer text is cut to 20 before conversion
      // to ASCII.
      if (line.length() < displayWidth) {
        if (align == 'R') line = TngUtilities.strPadRight(line, displayWidth);
        else if (align == 'C') line = TngUtilities.strPadCenter(line, displayWidth);
        else line = TngUtilities.strPadLeft(line, displayWidth);
      } else if (line.length() > displayWidth) {
        line = TngUtilities.strLeft(line, displayWidth);
      }
      line = TngConversion.unicodeToAscii(line);
      sendCmdAndRecvAnswer("DISPLAY", Integer.toString(position) + ';' + line);
    }
  }

  /**
   * Errors are logged so close can continue releasing the port and files.
   */
  private void displayClose() {
    log.write(Nat.nox("Zatvorenie zákazníckeho displeja"));
    try {
      displayReset(displayCloseLines);
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);
    }
  }

  /**
   * Clears both rows first, then shows at most two configured lines; empty lines stay blank and
   * lines without a "<left>" or "<right>" prefix are centered, so "<right>Total" shows "Total"
   * with align 'R'.
   */
  private void displayReset(String[] lines) throws FiskalException {
    if (lines == null || lines.length == 0) {
      displayClearAll();
      return;
    }
    displayClearAll();
    for (int i = 0; i < lines.length && i < displayRows; i++) {

      String line = lines[i];
      if (line.length() == 0) continue;

      char align = 'C';
      if (line.startsWith("<left>")) {
        align = 'L';
        line = TngUtilities.strCut(line, "<left>".length());
      } else if (line.startsWith("<right>")) {
        align = 'R';
        line = TngUtilities.strCut(line, "<right>".length());
      }

      displayLineExt(i + 1, line, align);
    }
  }

  public void displayClearAll() throws FiskalException {
    log.write(Nat.nox("Vymazanie celého displeja"));
    sendCmdAndRecvAnswer("DISPLAY", "1; ");
    sendCmdAndRecvAnswer("DISPLAY", "2; ");
  }

  // ---

  public void setPort(String port) {
    this.port = port;
  }

  public void setWorkingDir(String workingDir) {
    this.workingDir = workingDir;
  }

  public void setLogging(boolean logging) {
    this.logging = logging;
  }

  public void setDrawerEnabled(boolean enabled) {
    drawerEnabled = enabled;
  }

  /**
   * The footer reaches the module only in setFooter during initialize, so a change takes effect at
   * the next initialize.
   */
  public void setVoucherFooter(String footerLines) {
    voucherFooterLines = TngUtilities.strTokenizeOrNull(footerLines, '\n');
  }

  public void setDisplayIdle(String idleLines) {
    displayIdleLines = TngUtilities.strTokenizeOrNull(idleLines, '\n');
  }

  public void setDisplayClose(String closeLines) {
    displayCloseLines = TngUtilities.strTokenizeOrNull(closeLines, '\n');
  }

  /**
   * Runs after every port reopen and in getInfo; the tax rates it loads are needed by every item,
   * discount and recap lookup.
   */
  private void initialize() throws FiskalException {
    log.write(Nat.nox("Zistenie firmware"));
    firmwareVersion = getVariableString(VAR_FIRMWARE_VERSION);
    log.write(Nat.nox("Firmware je %1", firmwareVersion));
    log.write(Nat.nox("Zistenie DKP"));
    dkpNumber = getVariableString(VAR_DKP);
    log.write(Nat.nox("DKP je") + " " + dkpNumber);
    dphLayers = loadDphLayers();
    setFooter();
  }

  private void deinitialize() {
    dkpNumber = "";
    dphLayers = null;
  }

  /**
   * Sends all ten footer slots with "TL" each time, so slots past the configured lines are sent
   * empty and older footer text is replaced.
   */
  private void setFooter() throws FiskalException {
    log.write(Nat.nox("Nastavenie pätičky účtenky"));
    // pätička má 10 riadkov po 40 znakov
    for (int i = 0; i < 10; i++) {

      String line = null;
      if (voucherFooterLines != null && i < voucherFooterLines.length) {
        line = voucherFooterLines[i];
        // A configured but empty line is sent as one space, whereas an unconfigured slot is sent
        // with empty text.
        if (line.length() == 0) line = " ";
        if (line.length() > maxLineWidth) line = TngUtilities.strLeft(line, maxLineWidth);
      }
      line = stringToEasypos(line);

      // vždy pošleme všetky riadky zvlášť (aj prázdne)
      sendCmdAndRecvAnswer("TL", Integer.toString(i) + ';' + line);
    }
  }

  private boolean checkOnline() {
    log.write(Nat.nox("Overenie spojenia"));
    online = false;
    try {
      String h = getVariableString(VAR_COPYRIGHT);
      if (h.startsWith("Copyright")) {
        log.write(Nat.nox("Spojenie úspešné"));
        return true;
      }
      log.writeError(Nat.nox("Neočakávaná odpoveď, zrejme posunuté pakety"));
      return false;
    } catch(FiskalException e) {
    }
    return false;
  }

  private static final int DPH_LAYERS = 5;

  private BigDecimal[] loadDphLayers() throws FiskalException {
    log.write(Nat.nox("Načítanie sadzieb DPH"));
    BigDecimal[] dphLayers = new BigDecimal[DPH_LAYERS];
    for (int i = 0; i < DPH_LAYERS; i++) {
      dphLayers[i] = loadDphLayer(i);
      log.write(Nat.nox("%1. sadzba DPH je %2%", i + 1, dphLayers[i].toString()));
    }
    return dphLayers;
  }

  /**
   * Slot 0 is the zero rate and is not queried; slots 1 to 4 read variables 10 to 13, whose value
   * is in hundredths, so 2000 becomes 20.00 before normalization.
   */
  private BigDecimal loadDphLayer(int vatID) throws FiskalException {
    if (vatID == 0) return BigDecimal.ZERO;
    int h = getVariableInt(VAR_DPH1 + vatID - 1);
    BigDecimal sadzba = new BigDecimal(h).movePointLeft(2);
    sadzba = TngUtilities.fixDecimals(sadzba, 0);
    return sadzba;
  }

  private String infoDphLayers() {
    if (dphLayers == null) return Nat.x("Sadzby DPH nenačítané");
    StringBuilder h = new StringBuilder(Nat.x("Sadzby DPH:") + " ");
    for (int i = 0; i < dphLayers.length; i++) {
      if (i > 0) h.append(", ");
      if (dphLayers[i] == null) h.append('-');
      else {
        h.append(dphLayers[i].toString());
        h.append('%');
      }
    }
    return h.toString();
  }

  /**
   * compareTo ignores scale, so a rate of 20 matches a stored 20.00; returns -1 when rates are not
   * loaded or none match.
   */
  private int findDphIndex(BigDecimal dph) {
    if (dphLayers == null) return -1;
    for (int i = 0; i < dphLayers.length; i++) {
      if (dphLayers[i] == null) continue;
      if (dphLayers[i].compareTo(dph) == 0) return i;
    }
    return -1;
  }

  /**
   * Translates the rate's position into the module's group letter: 0 'A', 1 'D', 2 'E', 3 'H', 4
   * 'I'; an unknown rate throws, so no item is booked to a wrong group.
   */
  private char findDphgroup(BigDecimal dph) throws FiskalException {
    int dphIndex = findDphIndex(dph);
    if (dphIndex == 0) return 'A';
    if (dphIndex == 1) return 'D';
    if (dphIndex == 2) return 'E';
    if (dphIndex == 3) return 'H';
    if (dphIndex == 4) return 'I';
    throw error(Nat.x("DPH sadzba %1% nebola nájdená vo fiškálnom module", dph));
  }

  /**
   * "IV" replies with the variable's value instead of an error register, so the reply is returned
   * as is and only an empty reply throws.
   */
  private String getVariableString(int variable) throws FiskalException {
    sendCmd("IV", Integer.toString(variable));
    recvAnswerBytes();
    if (answer.length() == 0) throw error(Nat.x("Prijatá odpoveď neobsahuje hodnotu"));
    return answer.toString();
  }

  private int getVariableInt(int variable) throws FiskalException {
    String h = getVariableString(variable);
    return getAnswerInt(h);
  }

  private int getAnswerInt(String answer) throws FiskalException {
    try {
      return Integer.parseInt(answer);
    } catch(Exception e) {
      throw error(Nat.x("Prijatá odpoveď neobsahuje číslo (%1)", answer));
    }
  }

  private BigDecimal getVariableBigDecimal(int variable) throws FiskalException {
    String h = getVariableString(variable);
    try {
      return new BigDecimal(h);
    } catch(Exception e) {
      throw error(Nat.x("Prijatá odpoveď neobsahuje číslo (%1)", h));
    }
  }

  /**
   * The reply must match dd.MM.yyyy HH:mm:ss or an error is thrown.
   */
  private Date getVariableDateTime(int variable) throws FiskalException {
    String h = getVariableString(variable);
    Date d = TngUtilities.strToDateTime(h, sdfDateTime);
    if (d == null) throw error(Nat.x("Prijatá odpoveď neobsahuje dátum (%1)", h));
    return d;
  }

  private void sendCmdAndRecvAnswer(String cmd) throws FiskalException {
    sendCmdAndRecvAnswer(cmd, null);
  }

  /**
   * Commands other than variable reads and journal transfer reply with an error register, which
   * checkAnswer checks.
   */
  private void sendCmdAndRecvAnswer(String cmd, String params) throws FiskalException {
    sendCmd(cmd, params);
    recvAnswerBytes();
    checkAnswer();
  }

  /**
   * A reply of "0" is success; non-numeric text is parsed as -1 and reported as a malformed
   * register; a positive value is turned into a message.
   */
  private void checkAnswer() throws FiskalException {
    if (answer.length() == 0)
      throw error(Nat.x("Prijatá odpoveď neobsahuje ERR register"));

    int err = TngUtilities.strToInt(answer.toString(), -1);

    if (err == 0) return; // ide o číslo a je to OK

    if (err < 0)
      throw error(Nat.x("Prijatá odpoveď obsahuje chybný ERR register (%1)", answer.toString()));

    String h = getError(err);
    throw error(h);
  }

  /**
   * Reports only the first matching bit in this order; for example 129, syntax plus printer bits,
   * reports the syntax error, and the long offline printer bit is tested before the disconnected
   * one.
   */
  private String getError(int err) throws FiskalException {
    // chyba CRC sa kontroluje ako prvá
    if ((err & ERR_CRC) != 0) return Nat.x("Chybné CRC príkazu");
    if ((err & ERR_SYNTAXT) != 0) return Nat.x("Syntaktická chyba príkazu");
    if ((err & ERR_POSTUPNOST) != 0) return Nat.x("Nesprávna postupnosť príkazov");
    if ((err & ERR_INIT) != 0) return Nat.x("Neinicializovaný modul");
    if ((err & ERR_WRITE) != 0) return Nat.x("Nedá sa zapisovať do kópie pásky");
    if ((err & ERR_READ) != 0) return Nat.x("Chyba pri čítaní z disku");
    if ((err & ERR_HESLO) != 0) return Nat.x("Nesprávne heslo");
    if ((err & ERR_HTX) != 0) return Nat.x("Chyba nahrávania HTX alebo MF");
    if ((err & ERR_DISPLEJ) != 0) return Nat.x("Odpojený displej");
    if ((err & ERR_FM) != 0) return Nat.x("Odpojená fiškálna pamäť");
    if ((err & ERR_TLACIAREN2) != 0) return Nat.x("Tlačiareň je dlhodobo OFF LINE alebo BUSY");
    if ((err & ERR_TLACIAREN1) != 0) return Nat.x("Odpojená tlačiareň");
    return Nat.x("Fiškálny modul vrátil neznámu chybu %1", err);
  }

  /**
   * Grows to the longest command sent and is reused afterwards.
   */
  private byte[] sendData = new byte[128]; // na konverziu z unicode na byte[]

  private void sendCmd(String cmd, String params) throws FiskalException {
    try {
      // Frame layout is ESC ; CRC ; ? NUL ESC ; command [; params] CR; the '?' at index 6 is the
      // checksum placeholder.
      command.setLength(0);
      command.append(ESC);
      command.append(DIV);
      command.append("CRC");
      command.append(DIV);
      command.append("?");
      command.append('\0');
      command.append(ESC);
      command.append(DIV);
      command.append(cmd);
      if (params != null && params.length() != 0) {
        command.append(DIV);
        command.append(params);
      }
      command.append(CR);
      // The checksum covers everything from the second ESC at index 8 through the final CR, so the
      // header itself is excluded.
      int crc = calcCrc(command, 8);
      // Replaces the one-character placeholder with the decimal checksum, for example "171", which
      // shifts the rest of the frame without changing the checked part.
      command.replace(6, 7, Integer.toString(crc));
      log.writeDataSend(command);
      // znaky sa posielajú priamo ako bajty, bez konverzie kódovania
      if (sendData.length < command.length()) sendData = new byte[command.length()];
      for (int i = 0; i < command.length(); i++) {
        char c = command.charAt(i);
        sendData[i] = (byte)c;
      }
      outputStream.write(sendData, 0, command.length());
    } catch(Throwable e) {
      throw error(Nat.x("Chyba pri vysielaní"), e);
    }
  }

  /**
   * Processes each character low bit first, shifting right and XORing 0x8c whenever the bit
   * shifted out is 1; starting from 0 it yields a value from 0 to 255.
   */
  private int calcCrc(StringBuilder data, int offset) {
    int crc = 0;
    for (int i = offset; i < data.length(); i++) {
      crc = crc ^ data.charAt(i);
      for (int b = 0; b < 8; b++) {
        if ((crc & 1) != 0) crc = (crc >>> 1) ^ 0x8c;
        else crc = crc >>> 1;
      }
    }
    return crc;
  }

  private void recvAnswerBytes() throws FiskalException {
    try {
      answer.setLength(0);
      while (true) {
        // online is cleared before each byte and set again on arrival, so a timeout leaves it
        // false and the next exchange waits only 500 ms.
        long timeout = (online ? 60000 : 500); // ak modul predtým neodpovedal, čakáme len krátko
        online = false;
        int r = readByte(timeout);
        if (r < 0) throw error(Nat.x("Fiškálny modul neodpovedá"), 999);
        online = true;
        // The CR terminator is not stored; other bytes are converted from Windows-1250 to Unicode.
        if (r == CR) break;
        char c = TngConversion.win1250ToUnicode((char)r);
        answer.append(c);
      }
    } finally {
      // The partial answer is logged even when the read timed out.
      log.writeDataRecv(answer);
    }
  }

  /**
   * Polls the stream every 10 ms until the deadline, treating a negative read result as no data
   * yet; returns -1 on timeout.
   */
  private int readByte(long timeout) throws FiskalException {
    try {
      long end = System.currentTimeMillis() + timeout;
      while (System.currentTimeMillis() < end) {
        int c = inputStream.read();
        if (c >= 0) return c;
        sleep(10);
      }
      return -1;
    } catch(IOException e) {
      throw error(Nat.x("Chyba pri čítaní"), e);
    }
  }

  /**
   * Both streams must be available; flow control is turned off after both are obtained.
   */
  private void serialPortOpen(String port) throws FiskalException {
    try {
      log.write(Nat.nox("Otváranie portu") + " " + port);
      serialPort = TngPorts.openSerial(Nat.x("Fiškálny modul %1", NAME), port, DEF_COMPORT_PARAMS);
      inputStream = serialPort.getInputStream();
      if (inputStream == null) throw new Exception(Nat.x("Sériový port %1 nie je možné otvoriť pre čítanie", port));
      outputStream = serialPort.getOutputStream();
      if (outputStream == null) throw new Exception(Nat.x("Sériový port %1 nie je možné otvoriť pre zápis", port));
      serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
    } catch(Exception e) {
      throw error(e);
    }
  }

  private void serialPortClose() {
    if (serialPort == null) return;
    log.write(Nat.nox("Zatváranie portu"));
    TngPorts.closeSerial(serialPort);
    serialPort = null;
    inputStream = null;
    outputStream = null;
  }

  private void sleep(long milis) throws FiskalException {
    try {
      Thread.sleep(milis);
    } catch(Throwable e) {
      throw error(e);
    }
  }

  private void notImplemented(String operation) throws FiskalException {
    throw error(Nat.x("Operácia '%1' nie je podporovaná", operation));
  }

  /**
   * Each helper logs the problem and returns the exception, so callers write "throw error(...)".
   */
  private FiskalException error(Throwable e) {
    log.writeError(e);
    return new FiskalException(e);
  }

  private FiskalException error(String text) {
    log.writeError(text);
    return new FiskalException(text);
  }

  private FiskalException error(String text, int errorCode) {
    log.writeError(text);
    return new FiskalException(text, errorCode);
  }

  private FiskalException error(String text, Throwable e) {
    log.writeError(text + "\n" + e.toString());
    return new FiskalException(text, e);
  }

  private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws FiskalException {
    return fixDecimals(name, num, decimals, decimals);
  }

  /**
   * A missing value throws; the value is normalized to at least the minimum scale, and a scale
   * above the maximum throws, so a quantity needing four decimals is rejected against a maximum of
   * 3.
   */
  private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws FiskalException {
    if (num == null) throw error(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
    num = TngUtilities.fixDecimals(num, minDecimals);
    if (num.scale() > maxDecinmals) throw error(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3", num, name, maxDecinmals));
    return num;
  }

  /**
   * Sends the till and cashier header with "U5", for example "Pokladňa: 1/Eva", cut to 40
   * characters, then the description headers.
   */
  private void setPokladnaAndCashierAndDescription(String pokladna, String cashier, String info) throws FiskalException {
    log.write(Nat.nox("Nastavenie pokladne %1 a pokladníka", pokladna, cashier));
    String pokladnaAndCashier = Nat.x("Pokladňa: %1", pokladna);
    if (cashier != null && cashier.length() != 0) pokladnaAndCashier += "/" + cashier;
    pokladnaAndCashier = TngUtilities.strLeft(pokladnaAndCashier, maxLineWidth);
    sendCmdAndRecvAnswer("U5", stringToEasypos(pokladnaAndCashier));
    setDescription(info);
  }

  /**
   * Wraps the description at 40 columns and fills U1 to U4 with up to three lines each; the first
   * two lines of a group are padded to 40 so lines are fixed-width within the header.
   */
  private void setDescription(String info) throws FiskalException {
    // popis sa posiela v hlavičkách U1 až U4, každá najviac 3 riadky
    TngUtilities.strWrap(voucherWrapLines, info, maxLineWidth);
    StringBuilder lines = new StringBuilder(maxLineWidth * 3);
    int index = 0;

    for (int u = 1; u < 5; u++) {
      lines.setLength(0);
      for (int r = 0; r < 3 && index < voucherWrapLines.size(); r++, index++) {
        String line = voucherWrapLines.get(index);
        if (r < 2) line = TngUtilities.strPadLeft(line, maxLineWidth);
        lines.append(line);
      }
      String h = TngConversion.unicodeToLatin2(lines.toString());
      sendCmdAndRecvAnswer("U" + Integer.toString(u), h);
    }
  }

  private void recoveryWrite(FiskalDocResult res) throws FiskalException {
    try {
      log.write(Nat.nox("Príprava ukončenia dokladu"));
      recovery.write(res);
    } catch(Exception e) {
      throw error(e);
    }
  }

  private void recoveryCommit() throws FiskalException {
    try {
      log.write(Nat.nox("Potvrdenie ukončenia dokladu"));
      recovery.commit();
    } catch(Exception e) {
      throw error(e);
    }
  }

  /**
   * A pending document is committed only when fiskal id, report number and last document number
   * show the module advanced exactly to the predicted number; for example a record saved with 57
   * while the module's last was 56 commits if the module now reports 57 and rolls back if it still
   * reports 56.
   */
  private void recoveryResolve() throws FiskalException {
    try {
      FiskalDocResult res = recovery.getDoc();
      if (res == null) return;

      log.write(Nat.nox("Zotavenie dokladu, id: %1, typ: %2, fiškál: %3, uzávierka: %4, číslo: %5", res.id, res.type, res.fiskalId, res.reportNumber, res.docNumber));

      String rollback = null;
      String fiskalIdActual = getFiskalId();
      int reportNumberActual = getReportNumber();
      int docNumberLast = getDocNumberLast(res.type);

      if (!fiskalIdActual.equals(res.fiskalId)) rollback = Nat.nox("Zotavenie nie je možné, aktuálny fiškál je %1", fiskalIdActual);
      else if (reportNumberActual != res.reportNumber) rollback = Nat.nox("Zotavenie nie je možné, aktuálna uzávierka je %1", reportNumberActual);
      else if (docNumberLast != res.docNumber) rollback = Nat.nox("Zotavenie nie je možné, číslo posledného dokladu je %1", docNumberLast);

      if (rollback != null) {
        log.write(rollback);
        recovery.rollback();
      } else {
        log.write(Nat.nox("Dodatočné potvrdenie ukončenia dokladu"));
        recovery.commit();
      }
    } catch(Exception e) {
      throw error(e);
    }
  }

}
