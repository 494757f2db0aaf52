/*
 * Formats Czech cash-register documents (cash in, cash out, invoice payment, sales receipt, free
 * text) as fixed-width text lines, sends them to a PrinterText, and mirrors every line into a
 * daily plain-text journal. The required call order is setPrinter, then open, then join; after
 * that, each document runs startJournal, a series of printLine calls, finish and endJournal. A
 * sales receipt is built across voucherStart, any number of voucherItem, voucherDiscount or
 * voucherInfo calls, and voucherEnd, which share the voucher fields and the VAT list. Copies of
 * earlier documents are read back from the journal files, located by the yyMMdd report number and
 * the document id. Operations the device does not offer are rejected through notImplemented with a
 * FiskalException.
 */
package devices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import library.Nat;
import library.TngUtilities;

import swing.TngProgressable;

public class FiskalCzech implements Fiskal
{
  public static final String NAME;
  public static final String DEF_DODAVATEL;
  public static final String DEF_VOUCHER_FOOTER;

  static
  {
    NAME = Nat.nox("Hotovosť ČR");
    DEF_DODAVATEL = "";
    DEF_VOUCHER_FOOTER = "";
  }

  // === pevne nastavenia tlaciarne ===
  private static final String ID_NONFISCAL = "---";
  /**
   * Produces the yyMMdd text that serves both as the report number and as the part that names the
   * journal directory and file.
   */
  private static final SimpleDateFormat sdfYYMMDD = new SimpleDateFormat("yyMMdd");
  // --- nastaveniteľne ---
  private int width;
  /**
   * Optional supplier text that writeHeader wraps under the till line; when it is empty or null,
   * that block and its separator are left out.
   */
  private String dodavatel;
  /**
   * Optional text printed at the end of a receipt only; voucherEnd skips it when it is empty or
   * null.
   */
  private String voucherFooter;
  // pracovne
  private String joined;
  /**
   * Set only by open and cleared by close; join refuses to run until this is true.
   */
  private boolean opened;
  /**
   * When true, lines are still written to the journal, but printLine and finish send nothing to
   * the printer; every join resets it to false.
   */
  private boolean noprint;
  /**
   * Must be assigned through setPrinter before open is called, because open calls checkOpen on it.
   */
  private PrinterText printer;
  /**
   * Scratch list reused on every writeText call, so wrapped lines are not allocated anew for each
   * text.
   */
  private ArrayList<String> voucherWrapLines = new ArrayList<>();

  //=======================================================================
  public FiskalCzech()
  {
    // Default line width, used until setPrinter replaces it with the printer's own width.
    width = 42;
    dodavatel = DEF_DODAVATEL;
    voucherFooter = DEF_VOUCHER_FOOTER;
  }
  //=======================================================================
  // zakladne otvorenie / zatvorenie / spojenie
  //=======================================================================

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  public void open() throws FiskalException
  {
    // Calling close first makes open usable again on an already opened module: it ends any
    // connection and closes the journal and printer before the check.
    close();
    // A non-null Throwable from checkOpen means the printer is unusable; it is wrapped in the
    // error, and opened stays false.
    Throwable error = printer.checkOpen();
    if (error != null)
      throw error(Nat.x("Chyba inicializácie tlačiarne fiškálneho modulu %1", NAME), error);
    opened = true;
  }

  @Override
  public boolean isOpened()
  {
    return opened;
  }

  @Override
  public void close()
  {
    // Only an opened module runs the join/unjoin pair; a closed one goes straight to resetting
    // state and closing resources.
    if (opened)
    {
      try
      {
        // When a connection already exists, join throws; that exception is only logged, and unjoin
        // still runs so that joined ends up null either way.
        join("Close");
      }
      catch (Throwable e)
      {
        TngUtilities.exceptionLog(e);
      }
      unjoin("Close");
    }
    // These resets happen whether or not the module was open, so close is also usable as a cleanup
    // after a failed open.
    joined = null;
    opened = false;
    closeJournal();
    if (printer != null)
      printer.close();
  }

  @Override
  public void join(String joinName, TngProgressable progress) throws FiskalException
  {
    join(joinName);
  }

  @Override
  public void join(String joinName) throws FiskalException
  {
    // The checks run in a fixed order: missing name, then not opened (error code 998), then an
    // existing connection, which is reported with both its name and the new one.
    if (joinName == null || joinName.length() == 0)
      throw error(Nat.x("Nie je zadaný názov pripojenia"));
    if (isTrace())
      trace(Nat.nox("Vytvorenie spojenia (%1)", joinName));
    if (!opened)
      throw error(Nat.x("Fiškálny modul %1 ešte nebol otvorený", NAME), 998);
    if (joined != null)
      throw error(Nat.x("S fiškálnym modulom %1 nie je možné vytvoriť spojenie (%2), pretože už je vytvorené spojenie (%3)", NAME, joinName, joined));
    joined = joinName;
    // Each new connection starts with printing enabled, whatever changeNoPrint set earlier.
    noprint = false;
  }

  @Override
  public void unjoin(String unjoinName)
  {
    if (isTrace())
    {
      trace(Nat.nox("Zrušenie spojenia (%1)", unjoinName));
      if (joined != null && !joined.equals(unjoinName))
        trace(Nat.nox("!Vytvorené spojenie je iné (%1)", joined));
    }
    // The printer is closed on every unjoin, even when the name differs from the current
    // connection; a mismatch is only traced.
    if (printer != null)
      printer.close();
    joined = null;
    if (isTrace())
      trace(Nat.nox("Spojenie zrušené (%1)", unjoinName));
  }

  //=======================================================================
  // metody co vracaju jednoduche vlastnosti
  //=======================================================================

  @Override
  public boolean hasCommand(int cmd)
  {
    // Lists the commands this module answers to; the daily and interval reports are absent, and
    // their methods reject the call through notImplemented.
    return cmd == CMD_SET_DATETIME
        || cmd == CMD_OPEN_DRAWER
        || cmd == CMD_PRINT_TEXT
        || cmd == CMD_CASH_IN
        || cmd == CMD_CASH_OUT
        || cmd == CMD_VOUCHER
        || cmd == CMD_INVOICE
        || cmd == CMD_COPY_LAST
        || cmd == CMD_COPY_ANY
        || cmd == CMD_NO_PRINT;
  }

  @Override
  public int getTextWidth()
  {
    return width;
  }

  @Override
  public int getInfoWidth()
  {
    return width;
  }

  @Override
  public int getVoucherMaxRows()
  {
    return 0;
  }

  @Override
  public int getQuantityMaxDecimals()
  {
    return 3;
  }

  @Override
  public int getPriceMaxDecimals()
  {
    return 4;
  }

  //=======================================================================
  // prevadzkova cinnost
  //=======================================================================

  @Override
  public int getReportNumber() throws FiskalException
  {
    return getReportNumber(null);
  }

  /**
   * The report number is the calendar day written as yyMMdd digits and parsed to an int, with 0 if
   * parsing fails; a null date means today.
   */
  private int getReportNumber(Date datum)
  {
    trace(Nat.nox("Zistenie čísla dennej uzávierky"));
    if (datum == null)
      datum = new Date();
    String yymmdd = sdfYYMMDD.format(datum);
    int h = TngUtilities.strToInt(yymmdd, 0);
    trace(Nat.nox("Číslo dennej uzávierky je %1", h));
    return h;
  }

  @Override
  public Date getReportDate() throws FiskalException
  {
    return getReportDate(null);
  }

  /**
   * Removes the time of day with dateOnly, so every document on the same day gets the same report
   * date.
   */
  private Date getReportDate(Date datum)
  {
    trace(Nat.nox("Zistenie dátumu dennej uzávierky"));
    if (datum == null)
      datum = new Date();
    datum = TngUtilities.dateOnly(datum);
    trace(Nat.nox("Dátum dennej uzávierky je %1", TngUtilities.dateToStr(datum)));
    return datum;
  }

  @Override
  public boolean needReportDZ() throws FiskalException
  {
    notImplemented(Nat.x("Zistenie potreby vykonať dennú uzávierku"));
    return false;
  }

  @Override
  public String getInfo() throws FiskalException
  {
    trace(Nat.nox("Informácie o fiškálnom module"));

    // Builds a multi-line summary; the last line calls printer.getOutput, so the printer must
    // already be set.
    String r = Nat.x("Typ: %1", NAME);
    r += "\n" + Nat.x("Počet znakov na riadok: %1", getTextWidth());
    r += "\n" + Nat.x("Počet desatín v množstve: %1", getQuantityMaxDecimals());
    r += "\n" + Nat.x("Počet desatín v cene: %1", getPriceMaxDecimals());
    r += "\n" + Nat.x("Zaokrúhlenie: celé koruny na stred");
    r += "\n" + infoDphLayers();
    r += "\n" + Nat.x("Výstup: %1", printer.getOutput());
    return r;
  }

  @Override
  public BigDecimal roundTotal(BigDecimal total)
  {
    // Null and zero are returned unchanged, without the two-decimal scale applied to other
    // results.
    if (total == null || total.signum() == 0)
      return total;
    // 25.3 => 25
    // 25.5 => 26
    // 25.7 => 26
    // -25.3 => -25
    // -25.5 => -26
    // -25.7 => -26

    // hodnotu zaokruhli na koruny (0 des. miest) podla absolutnej hodnoty
    final boolean negative = total.signum() < 0;
    // Rounding the absolute value with HALF_UP makes halves move away from zero on both sides, as
    // the examples above show.
    if (negative)
      total = total.negate();
    // NIE FIXDECIMALS !!!
    total = total.setScale(0, BigDecimal.ROUND_HALF_UP);
    // A nonzero amount that rounds to zero becomes one crown, so 0.30 gives 1.00 and -0.40 gives
    // -1.00, never 0.
    if (total.signum() == 0)
      total = BigDecimal.ONE;
    // tu v "total" je zaokruhlena hodnota koruny - ak bolo zaporne vrati naspet aspon -1
    if (negative)
      total = total.negate();
    // vrat o 2 desatinne miesta
    total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
    // For example, 125.50 becomes 126, then 126.00.
    return total;
  }

  //=======================================================================
  private static final BigDecimal SADZBA1 = new BigDecimal("21");
  private static final BigDecimal SADZBA2 = new BigDecimal("15");
  private static final BigDecimal SADZBA3 = new BigDecimal("10");
  // ----------------------------------------------------------------------

  @Override
  public boolean hasTax(BigDecimal tax)
  {
    // compareTo ignores scale, so 21.00 and 21 both match; any rate other than 21, 15, 10 or 0 is
    // reported as unsupported.
    if (tax.compareTo(SADZBA1) == 0)
      return true;
    if (tax.compareTo(SADZBA2) == 0)
      return true;
    if (tax.compareTo(SADZBA3) == 0)
      return true;
    if (tax.signum() == 0)
      return true;
    return false;
  }

  private String infoDphLayers()
  {
    StringBuilder h = new StringBuilder(Nat.x("Sadzby DPH:") + " ");
    h.append(SADZBA1.toString() + "%, ");
    h.append(SADZBA2.toString() + "%, ");
    h.append(SADZBA3.toString() + "%, ");
    h.append("0%");
    return h.toString();
  }

  @Override
  public boolean isPrinted(String id, Date datum, FiskalDocResult res) throws FiskalException
  {
    // nie je mozne skontrolovat, ci uz bol doklad vytlaceny
    return false;
  }

  /**
   * Fills the result before anything is printed: printed starts false, and the callers set it to
   * true only after endJournal succeeds.
   */
  private void initDocResult(FiskalDocResult res, String id, char type, int cdok, Date datum, ArrayList<FiskalVat> vats) throws FiskalException
  {
    res.id = id;
    res.type = type;
    res.printed = false;
    res.canExists = true;
    // Both report values come from the document's date, or from today when the date is null.
    res.reportNumber = getReportNumber(datum);
    res.reportDate = getReportDate(datum);
    res.docNumber = cdok;
    // With no VAT list, the list the result already holds is cleared; otherwise the caller's list
    // itself is stored.
    if (vats == null)
      res.vats.clear();
    else
      res.vats = vats;
  }

  //=======================================================================
  @Override
  public void cashIn(String pokladna, String cashier, String info, BigDecimal suma, String id, int cdok, Date datum, FiskalDocResult res) throws FiskalException
  {
    trace(Nat.nox("Vklad hotovosti, suma: %1, id: %2", suma, id));
    suma = fixDecimals(Nat.x("Vklad"), suma, 2);

    // signum() < 1 rejects zero as well as negative amounts.
    if (suma.signum() < 1)
      throw error(Nat.x("Suma vkladu je záporná"));
    // The drawer is opened before the journal and printout start, so a failure in the drawer stops
    // the document before anything is written.
    openDrawerInternal();

    // Type letters used in this class: C is cash in, D is cash out, B is an invoice payment, A is
    // a sales receipt.
    initDocResult(res, id, 'C', cdok, datum, null);
    startJournal("CASH_IN", datum, id, cdok);

    writeLineCenter(Nat.nox("VKLAD č.") + cdok);
    writeHeader(pokladna, cashier, datum);
    writeText(info);
    printLine(Nat.nox("Vklad:") + " " + suma.toString());
    writeFooter();
    finish(true);
    endJournal();

    // Reached only when every print and journal step returned without throwing.
    res.printed = true;
  }

  //=======================================================================
  @Override
  public void cashOut(String pokladna, String cashier, String info, BigDecimal suma, String id, int cdok, Date datum, FiskalDocResult res) throws FiskalException
  {
    trace(Nat.nox("Výber hotovosti, suma: %1, id: %2", suma, id));
    suma = fixDecimals(Nat.x("Výber"), suma, 2);

    // Same rule as cashIn: a zero amount is rejected too.
    if (suma.signum() < 1)
      throw error(Nat.x("Suma výberu je záporná"));
    openDrawerInternal();

    initDocResult(res, id, 'D', cdok, datum, null);
    startJournal("CASH_OUT", datum, id, cdok);

    writeLineCenter(Nat.nox("VÝBER č.") + cdok);
    writeHeader(pokladna, cashier, datum);
    writeText(info);
    printLine(Nat.nox("Výber:") + " " + suma.toString());
    writeFooter();
    finish(true);
    endJournal();

    res.printed = true;
  }

  //=======================================================================
  @Override
  public void invoice(String pokladna, String cashier, String fa, String info, BigDecimal suma, String id, int cdok, Date datum, List<FiskalPay> platby, FiskalDocResult res) throws FiskalException
  {
    trace(Nat.nox("Úhrada faktúry, suma: %1, id: %2", suma, id));
    suma = fixDecimals(Nat.x("Úhrada faktúry"), suma, 2);

    // The amount is not checked for sign here, unlike cashIn and cashOut.
    openDrawerInternal();

    initDocResult(res, id, 'B', cdok, datum, null);
    startJournal("INVOICE", datum, id, cdok);

    writeLineCenter(Nat.nox("ÚHRADA FAKTÚRY č.") + cdok);
    writeHeader(pokladna, cashier, datum);
    writeText(info);
    printLine(Nat.nox("Faktúra:") + " " + fa);
    printLine(Nat.nox("Suma:") + " " + suma.toString());
    // Payments and any change are printed against the unrounded invoice amount.
    writePlatby(suma, platby);
    writeFooter();
    finish(true);
    endJournal();

    res.printed = true;
  }

  //=======================================================================
  private String voucherId;
  /**
   * The id, number and date stored by voucherStart are read back by voucherEnd, so one receipt
   * must be finished before the next one starts.
   */
  private int voucherCdok;
  private Date voucherDatum;
  private ArrayList<FiskalVat> voucherVats;

  @Override
  public void voucherStart(String pokladna, String cashier, String info, String id, int cdok, Date datum) throws FiskalException
  {
    trace(Nat.nox("Štart účtenky, id: %1", id));

    voucherId = id;
    voucherCdok = cdok;
    voucherDatum = datum;

    // A fresh VAT list for each receipt; items and discounts add to it, and voucherEnd hands it to
    // the result.
    voucherVats = new ArrayList<FiskalVat>();
    openDrawerInternal();
    startJournal("SALE", datum, id, cdok);

    writeLineCenter(Nat.nox("STVRZENKA - DAŇOVÝ DOKLAD č.") + cdok);
    writeHeader(pokladna, cashier, datum);
    // The info block and its separator are printed only when there is text to show.
    if (info != null && info.length() != 0)
    {
      writeText(info);
      writeSeparator();
    }
  }

  //=======================================================================
  @Override
  public void voucherItem(String info, String mj, BigDecimal mn, BigDecimal cena, BigDecimal suma, BigDecimal zlava, BigDecimal dph, char flgDph, boolean printCompress) throws FiskalException
  {
    if (isTrace())
      trace(Nat.nox("Položka: %1, mj: %2, mn: %3, cena: %4, suma: %5, zľava: %6%, dph: %7% %8", info.replace('\n', ' '), mj, mn, cena, suma, zlava, dph, flgDph));
    // Quantity may have up to 3 decimals and unit price up to 4, while the line total must fit in
    // exactly 2.
    mn = fixDecimals(Nat.x("Množstvo"), mn, 0, 3);
    suma = fixDecimals(Nat.x("Suma"), suma, 2);
    cena = fixDecimals(Nat.x("Cena"), cena, 2, 4);
    dph = fixDecimals(Nat.x("Sadzba DPH"), dph, 0, 2);
    mj = mj == null ? "" : mj;

    // Only the line total, not quantity or unit price, is added to the VAT totals for its rate and
    // flag.
    FiskalVat.addSdphCz(voucherVats, suma, dph, flgDph);

    // The right-hand text has an optional discount part, then quantity, unit, price and total,
    // then the rate; for example, 2 pcs at 12.5 gives "2pcsx12.5=25" followed by the formatted
    // rate.
    String right = "";
    if (zlava != null)
      right += Nat.nox("Sl.%1% ", TngUtilities.numberToString(zlava));
    right += TngUtilities.numberToString(mn) + mj + "x" + TngUtilities.numberToString(cena) + "=" + TngUtilities.numberToString(suma);
    right += " " + formatDph(dph, flgDph);
    writeText(info);
    // The description is wrapped on its own lines above, and the figures are right-aligned on a
    // line with an empty left side.
    writeLine("", right);
  }

  //=======================================================================
  @Override
  public void voucherDiscount(String info, BigDecimal suma, BigDecimal dph, char flgDph) throws FiskalException
  {
    if (isTrace())
      trace(Nat.nox("Zľava/Prirážka: %1, suma: %2, dph: %3% %4", info.replace('\n', ' '), suma, dph, flgDph));

    suma = fixDecimals(Nat.x("Suma"), suma, 2);
    dph = fixDecimals(Nat.x("Sadzba DPH"), dph, 0, 2);
    // A discount or surcharge enters the VAT totals like an item, so a negative amount lowers its
    // rate's totals.
    FiskalVat.addSdphCz(voucherVats, suma, dph, flgDph);
    String right = TngUtilities.numberToString(suma);
    right += " " + formatDph(dph, flgDph);
    writeText(info);
    writeLine("", right);
  }

  //=======================================================================
  @Override
  public void voucherInfo(String info) throws FiskalException
  {
    if (isTrace())
      trace(Nat.nox("Info: %1", info));
    writeText(info);
  }

  //=======================================================================
  @Override
  public void voucherEnd(List<FiskalPay> platby, FiskalDocResult res) throws FiskalException
  {
    trace(Nat.nox("Koniec účtenky"));

    // Sorting before initDocResult means the result and the printed recap show the rates in the
    // same order.
    FiskalVat.sort(voucherVats);
    // The result takes the same list object, so voucherVats must not be changed after this call.
    initDocResult(res, voucherId, 'A', voucherCdok, voucherDatum, voucherVats);

    writeSeparator();
    BigDecimal totalPure = writeRekapTax(voucherVats);
    writeSeparator();

    // For example, a VAT-inclusive total of 125.40 rounds to 125.00, so the rounding line shows
    // -0.40 and the amount due is 125.00.
    BigDecimal totalRound = roundTotal(totalPure);
    BigDecimal round = totalRound.subtract(totalPure);

    writeLine(Nat.nox("Zaokrouhlení"), TngUtilities.numberToString(round));
    writeLine(Nat.nox("K ÚHRADĚ"), TngUtilities.numberToString(totalRound));
    // Change is computed against the rounded amount due, not the unrounded total.
    writePlatby(totalRound, platby);

    if (voucherFooter != null && voucherFooter.length() > 0)
    {
      writeSeparator();
      writeText(voucherFooter);
    }
    writeFooter();
    finish(true);
    endJournal();

    res.printed = true;
  }

  /**
   * The rate is padded to two characters so that one-digit and two-digit rates line up in the
   * recap.
   */
  private String formatDph(BigDecimal sadzba, char flgDph)
  {
    // "21% A"
    return TngUtilities.strPadRight(TngUtilities.numberToString(sadzba), 2) + "% " + flgDph;
  }

  /**
   * Prints one row per rate and a total row taken from FiskalVat.calcTotal, and returns that total
   * including VAT, which voucherEnd rounds.
   */
  private BigDecimal writeRekapTax(ArrayList<FiskalVat> vats) throws FiskalException
  {
    writeLineCenter(Nat.nox("REKAPITULACE DPH"));
    writeTaxRow(Nat.nox("Sazba"), Nat.nox("DPH"), Nat.nox("Bez DPH"), Nat.nox("S DPH"));
    for (int i = 0; i < vats.size(); i++)
    {
      FiskalVat v = vats.get(i);
      writeTaxRow(formatDph(v.sadzba, v.flgDph), TngUtilities.numberToString(v.dan), TngUtilities.numberToString(v.bdph), TngUtilities.numberToString(v.sdph));
    }
    FiskalVat t = FiskalVat.calcTotal(vats);
    writeTaxRow(Nat.nox("Celkem"), TngUtilities.numberToString(t.dan), TngUtilities.numberToString(t.bdph), TngUtilities.numberToString(t.sdph));
    return t.sdph;
  }

  private void writeTaxRow(String sadzba, String dph, String bdph, String sdph) throws FiskalException
  {
    String left = sadzba;
    // Each of the three amounts is padded to 10 characters with single spaces between them, giving
    // a 32-character right part; writeLine fits the rate label into what is left of the width.
    String right = TngUtilities.strPadRight(dph, 10) + " " + TngUtilities.strPadRight(bdph, 10) + " " + TngUtilities.strPadRight(sdph, 10);
    writeLine(left, right);
  }

  private void writePlatby(BigDecimal totalRound, List<FiskalPay> platby) throws FiskalException
  {
    // A null list prints neither payments nor change.
    if (platby == null)
      return;
    BigDecimal pays = BigDecimal.ZERO;
    for (int i = 0; i < platby.size(); i++)
    {
      FiskalPay p = platby.get(i);
      String h = p.getNameWithDescritpion();
      writeLine(h, TngUtilities.numberToString(p.getAmount()));
      pays = pays.add(p.getAmount());
    }
    // Change is the amount paid minus the amount due; for example, 200.00 paid on 126.00 prints
    // 74.00, while an exact or short payment prints no change line.
    pays = pays.subtract(totalRound);
    if (pays.signum() > 0)
      writeLine(Nat.nox("Vráceno"), TngUtilities.numberToString(pays));
  }

  //=======================================================================
  @Override
  public void copyLastDocument() throws FiskalException
  {
    // Only documents finished since the object was created count, and free-text printouts are
    // excluded by endJournal.
    if (endJournalId == null)
      throw error(Nat.x("Kópia posledného dokladu sa nemôže vytlačiť, od spustenia programu nebol vytlačený žiaden doklad"));
    copyDocument(endJournalReportNumber, endJournalId);
  }

  @Override
  public void copyAnyDocument(int cmd, int reportNumber, int cdok, Date datum, String id) throws FiskalException
  {
    // Only the report number and id are used to find the document; cmd, cdok and datum do not
    // affect the lookup.
    copyDocument(reportNumber, id);
  }

  private void copyDocument(int reportNumber, String id) throws FiskalException
  {
    ArrayList<String> docLines = new ArrayList<String>();
    // The stored lines are the body between the start and end markers, so a copy reprints exactly
    // what was journaled.
    if (!readJournalDoc(reportNumber, id, docLines))
      throw error(Nat.x("Kópia dokladu sa nemôže vytlačiť, doklad nebol nájdený"));
    // With a null type, startJournal only closes any open journal, so the reprinted lines are not
    // journaled again and no end marker is written.
    startJournal(null, null, null, 0);
    for (int i = 0; i < docLines.size(); i++)
      printLine(docLines.get(i));
    finish(true);
  }

  //=======================================================================
  @Override
  public boolean openDrawer() throws FiskalException
  {
    // Returns false without error when the printer has no drawer; openDrawerInternal makes the
    // same check for internal calls.
    if (!printer.isDrawer())
      return false;
    openDrawerInternal();
    return true;
  }
  //=======================================================================

  public void openDrawerInternal() throws FiskalException
  {
    // Documents call this on every print, so a printer without a drawer must be skipped silently
    // here.
    if (!printer.isDrawer())
      return;
    trace(Nat.nox("Otvorenie zásuvky"));
    try
    {
      printer.openDrawer();
    }
    catch (Throwable e)
    {
      throw error(Nat.x("Chyba pri otváraní zásuvky"), e);
    }
  }

  //=======================================================================
  // nastavenia
  //=======================================================================

  @Override
  public Date getDateTime() throws FiskalException
  {
    trace(Nat.nox("Zistenie aktuálneho času"));
    return new Date();
  }

  @Override
  public void setDateTime() throws FiskalException
  {
    notImplemented(Nat.x("Nastavenie času"));
  }

  //=======================================================================
  // zostavy
  //=======================================================================

  @Override
  public void printText(String pokladna, String cashier, String text, int flags) throws FiskalException
  {
    // zisti ci mam vytahovat zasuvku a ci mam tlacit hlavicku
    trace(Nat.nox("Nefiškálny doklad"));
    // Each flag bit is tested on its own, so any mix of drawer, header, and feed-and-cut can be
    // requested.
    boolean drawer = (flags & FLAG_OPEN_DRAWER) != 0;
    boolean header = (flags & FLAG_PRINT_HEADER) != 0;
    boolean feed = (flags & FLAG_FEED_AND_CUT) != 0;

    if (drawer)
      openDrawerInternal();

    // The fixed non-fiscal id keeps free-text printouts from becoming the target of
    // copyLastDocument.
    startJournal("TEXT", new Date(), ID_NONFISCAL, 0);
    if (header)
      writeHeader(pokladna, cashier, new Date());
    writeText(text);
    if (header)
      writeFooter();
    // The feed-and-cut flag is passed through to the printer's finish step.
    finish(feed);
    endJournal();
  }

  @Override
  public void reportDX(String pokladna, String cashier) throws FiskalException
  {
    notImplemented(Nat.x("Prehľadová uzávierka"));
  }

  @Override
  public void reportDZ(String pokladna, String cashier) throws FiskalException
  {
    notImplemented(Nat.x("Denná uzávierka"));
  }

  @Override
  public void reportIntervalDetailed(String pokladna, String cashier, Date dateA, Date dateB) throws FiskalException
  {
    notImplemented(Nat.x("Intervalová uzávierka podrobne"));
  }

  @Override
  public void reportIntervalSummary(String pokladna, String cashier, Date dateA, Date dateB) throws FiskalException
  {
    notImplemented(Nat.x("Intervalová uzávierka sumárne"));
  }

  @Override
  public String canPrint() throws FiskalException
  {
    notImplemented(Nat.x("Zistenie pripravenosti tlače"));
    return null;
  }

  //=======================================================================
  // ostatne
  //=======================================================================

  @Override
  public void changeNoPrint(boolean noprint)
  {
    // Stays in effect only until the next join, which resets it.
    this.noprint = noprint;
  }

  @Override
  public boolean isFreeMemoryLow(int freeMemory)
  {
    return false;
  }

  @Override
  public int getFreeMemory() throws FiskalException
  {
    notImplemented(Nat.x("Zistenie voľnej pamäte"));
    return 0;
  }

  @Override
  public void archiveJournal() throws FiskalException
  {
    notImplemented(Nat.x("Archivácia žurnálu"));
  }

  //=======================================================================

  @Override
  public void getWarnings(List<String> warnings) throws FiskalException
  {
    notImplemented(Nat.x("Zistenie varovaní"));
  }

  @Override
  public void clearWarnings() throws FiskalException
  {
    notImplemented(Nat.x("Zmazanie varovaní"));
  }

  //=======================================================================
  @Override
  public int getDisplayWidth()
  {
    return 0;
  }

  @Override
  public int getDisplayRows()
  {
    return 0;
  }

  @Override
  public void displayIdle() throws FiskalException
  {
    notImplemented("Display idle");
  }

  @Override
  public void displayLine(int position, String line, char align) throws FiskalException
  {
    notImplemented("Display line");
  }

  //=======================================================================
  // funkcie pre tuto triedu
  //=======================================================================

  private void notImplemented(String operation) throws FiskalException
  {
    // Always throws; the callers' return statements after it never run.
    throw error(Nat.x("Operácia '%1' nie je podporovaná", operation));
  }

  /**
   * These helpers trace the message and return the exception instead of throwing, so each caller
   * writes throw error(...).
   */
  private FiskalException error(String text)
  {
    trace("!" + text);
    return new FiskalException(text);
  }

  private FiskalException error(String text, int errorCode)
  {
    trace("!" + text);
    return new FiskalException(text, errorCode);
  }

  private FiskalException error(String text, Throwable e)
  {
    trace("!" + text + "\n" + e.toString());
    return new FiskalException(text, e);
  }

  private void writeText(String info) throws FiskalException
  {
    // Wraps the text to the line width into the shared list and prints each wrapped line in turn.
    TngUtilities.strWrap(voucherWrapLines, info, width);
    for (int i = 0; i < voucherWrapLines.size(); i++)
      printLine(voucherWrapLines.get(i));
  }

  private void writeLine(String left, String right) throws FiskalException
  {
    // strStretchCutLeft builds a line of the given width from the left text, a space filler and
    // the right text; the name indicates that the left side is cut when they do not fit.
    String h = TngUtilities.strStretchCutLeft(left, " ", right, width);
    printLine(h);
  }

  private void writeLineCenter(String line) throws FiskalException
  {
    printLine(TngUtilities.strPadCenter(line, width));
  }

  private void printLine(String line) throws FiskalException
  {
    // The line is journaled before the noprint check, so the journal also records documents that
    // were not printed.
    writeJournalLine(line);
    if (noprint)
      return;
    try
    {
      // A line starting with the ean tag is printed as a barcode, and the tag with its code is
      // journaled as it is; the code must be exactly 13 characters, or the line fails with a print
      // error.
      if (line.startsWith("<ean>"))
      {
        String ean = line.substring("<ean>".length());
        if (ean.length() != 13)
          throw new Exception(Nat.x("Chybný čiarový kód %1", ean));
        printer.printEan(ean);
        return;
      }
      printer.printLine(line);
    }
    catch (Exception e)
    {
      throw error(Nat.x("Chyba pri tlači"), e);
    }
  }

  private void writeHeader(String pokladna, String cashier, Date datum) throws FiskalException
  {
    // The till name goes on the left and the document's date and time on the right of the first
    // header line.
    writeLine(Nat.nox("Pokladna: %1", pokladna), TngUtilities.dateTimeToStr(datum));
    if (cashier != null && cashier.length() != 0)
      printLine(Nat.nox("Pokladník: %1", cashier));
    if (dodavatel != null && dodavatel.length() != 0)
    {
      writeSeparator();
      writeText(dodavatel);
    }
    writeSeparator();
  }

  private void writeFooter() throws FiskalException
  {
    // The footer is the same full-width dash line as writeSeparator.
    printLine(TngUtilities.strRepeat('-', width));
  }

  private void writeSeparator() throws FiskalException
  {
    printLine(TngUtilities.strRepeat('-', width));
  }

  /**
   * Skipped under noprint, like printLine; a printer failure is wrapped as a print error.
   */
  private void finish(boolean feed) throws FiskalException
  {
    if (noprint)
      return;
    try
    {
      printer.finish(feed);
    }
    catch (Throwable e)
    {
      throw error(Nat.x("Chyba pri tlači"), e);
    }
  }

  /**
   * Replaces the line width with the printer's own, so every layout that follows uses its width.
   */
  public void setPrinter(PrinterText printer)
  {
    this.printer = printer;
    width = printer.getWidth();
  }

  public PrinterText getPrinter()
  {
    return printer;
  }

  public void setDodavatel(String dodavatel)
  {
    this.dodavatel = dodavatel;
  }

  public void setVoucherFooter(String footer)
  {
    this.voucherFooter = footer;
  }

  //=======================================================================
  private boolean traceing = false;

  private boolean isTrace()
  {
    return traceing;
  }

  private void trace(String line)
  {
    if (traceing)
      System.out.println(line);
  }
  //=======================================================================

  private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws FiskalException
  {
    // With equal minimum and maximum, the value must end up with exactly that many decimals.
    return fixDecimals(name, num, decimals, decimals);
  }

  private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws FiskalException
  {
    // A missing value is rejected and named by its field, for example "Suma".
    if (num == null)
      throw error(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
    num = TngUtilities.fixDecimals(num, minDecimals);
    // The value is first adjusted by TngUtilities.fixDecimals to the minimum decimals; if its
    // scale still exceeds the maximum, the value is rejected rather than rounded.
    if (num.scale() > maxDecinmals)
      throw error(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3", num, name, maxDecinmals));
    return num;
  }

  //=======================================================================
  // zurnal vytlacenych dokladov
  //=======================================================================

  // id posledneho vytlaceneho dokladu pre kopiu
  private String startJournalId = null;
  private int startJournalReportNumber = 0;
  /**
   * Copied from the start values only when a fiscal document ends, so a free-text printout leaves
   * the last copyable document unchanged.
   */
  private String endJournalId = null;
  private int endJournalReportNumber = 0;
  private FileWriter streamJournal;

  /**
   * The yy digits give a directory per year under jrn, named with a 20 prefix.
   */
  private String getJournalDir(String yymmdd)
  {
    return "jrn/20" + yymmdd.substring(0, 2);
  }

  /**
   * One journal file per day, named with the full 20yyMMdd digits.
   */
  private String getJournalName(String yymmdd)
  {
    return "jrn_20" + yymmdd + ".txt";
  }

  private void startJournal(String type, Date date, String id, int cdok) throws FiskalException
  {
    // Any writer left open by a document that failed before endJournal is closed here first.
    closeJournal();

    // A null type means close only; copyDocument uses this.
    if (type == null)
      return;
    // uloz si id dokladu do pamate
    startJournalId = id;
    // The report number is taken from the document's date, which must not be null here because it
    // is also formatted just below.
    startJournalReportNumber = getReportNumber(date);

    String yymmdd = sdfYYMMDD.format(date);

    File dir = new File(getJournalDir(yymmdd));
    if (!dir.exists())
    {
      if (!dir.mkdirs())
        throw error(Nat.x("Nie je možné vytvoriť adresár %1", dir.getAbsolutePath()));
    }

    File file = new File(dir, getJournalName(yymmdd));
    try
    {
      // Opens in append mode, so every document of the day is added to the same file.
      streamJournal = new FileWriter(file, true);
    }
    catch (Throwable e)
    {
      throw error(Nat.x("Chyba pri zápise do žurnálu"), e);
    }
    // readJournalDoc finds a document by the "#START; ID:<id>;" prefix of this marker, so its
    // layout must stay in step with that method.
    writeJournalLine("#START; ID:" + id + "; DOC:" + cdok + "; TYPE:" + type);
  }

  private void endJournal() throws FiskalException
  {
    writeJournalLine("#END");
    try
    {
      streamJournal.flush();
      streamJournal.close();
      streamJournal = null;
    }
    catch (Throwable e)
    {
      throw error(Nat.x("Chyba pri zápise do žurnálu"), e);
    }

    // V PAMATI ZOSTAVA ULOZENE ID DOKLADU, KTOREHO KOPIU VYTLACI copyLastDocument
    if (!ID_NONFISCAL.equals(startJournalId))
    {
      // Only fiscal documents are remembered for copyLastDocument.
      this.endJournalId = startJournalId;
      this.endJournalReportNumber = startJournalReportNumber;
    }
  }

  /**
   * Does nothing while no journal is open, which is how copies and lines outside a document go
   * unjournaled.
   */
  private void writeJournalLine(String line) throws FiskalException
  {
    // nie je otvoreny
    if (streamJournal == null)
      return;
    try
    {
      streamJournal.write(line + "\n");
    }
    catch (Throwable e)
    {
      throw error(Nat.x("Chyba pri zápise do žurnálu"), e);
    }
  }

  private void closeJournal()
  {
    // Closes any open writer without throwing, then drops the reference so that a second call does
    // nothing.
    TngUtilities.closeSafe(streamJournal);
    streamJournal = null;
  }

  private boolean readJournalDoc(int reportNumber, String id, ArrayList<String> docLines) throws FiskalException
  {
    docLines.clear();
    boolean exists = false;
    String startLine = "#START; ID:" + id + ";";
    // The report number must give exactly six digits, or the lookup fails without reading a file.
    String yymmdd = Integer.toString(reportNumber);
    if (yymmdd.length() != 6)
      return false;
    File file = new File(getJournalDir(yymmdd), getJournalName(yymmdd));
    if (!file.exists())
      return false;
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new FileReader(file));
      while (true)
      {
        String line = reader.readLine();
        // A missing file, or an end of file without a match, returns false; a match that runs to
        // the end of the file without #END returns true with the lines read so far.
        if (line == null)
          break;
        if (exists)
        {
          if (line.equals("#END"))
            break;
          // A new start marker inside a document ends the collection; collecting starts over only
          // if that marker has the same id.
          if (line.startsWith("#START;"))
          {
            exists = line.startsWith(startLine);
            docLines.clear();
          }
          else
            docLines.add(line);
        }
        else
          exists = line.startsWith(startLine);
      }
    }
    catch (Throwable e)
    {
      throw error(Nat.x("Chyba pri čítaní žurnálu"), e);
    }
    finally
    {
      TngUtilities.closeSafe(reader);
    }
    // The scan stops at the first #END after a match, so with repeated ids the earliest matching
    // document in the file is returned.
    return exists;
  }
}
