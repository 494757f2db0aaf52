/*
 * Implements the Fiskal interface as a training device that prints plain text documents through a
 * PrinterText, with no fiscal memory behind them. setPrinter must run before open, because open
 * checks the printer and the text width comes from it. A session runs open, join, document calls,
 * then unjoin or close. A receipt is built across calls: voucherStart stores the document data,
 * voucherItem and voucherDiscount add to a per-rate VAT list, and voucherEnd prints the recap and
 * payments and fills the FiskalDocResult. The report number and report date are derived from the
 * document date, and unsupported commands throw through notImplemented.
 */
package devices;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import library.Nat;
import library.TngUtilities;

import swing.TngProgressable;

/**
 * Holds the connection state (opened, joined) and the state of the receipt being built between
 * voucherStart and voucherEnd.
 */
public class FiskalTraining implements Fiskal {

    // NAZOV FISKALNEJ TLACE
    public static final String NAME = Nat.nox("Training");
    
    // DEFAULTNA HODNOTA VYSTUPU
    public static final String DEF_OUTPUT = Nat.nox("+log/training.txt");
    
    // DEFAULTNA HODNOTA DODAVATELA
    public static final String DEF_DODAVATEL = "";
    
    // KONSTANTA
    private static final String LINE = "------------------------------------------";
    /**
     * Printed by writeFooter as the last line of every document that has a footer; it has the same
     * 42-character length as LINE.
     */
    private static final String FOOTER = "-------------Tangram software-------------";
    /**
     * Used only to turn a date into the six-digit day string that becomes the report number.
     */
    private static final SimpleDateFormat sdfYYMMDD = new SimpleDateFormat("yyMMdd");
    
    // POCET ZNAKOV NA JEDEN RIADOK
    private int width = 42;
    
    // HLAVICKA
    private String dodavatel = DEF_DODAVATEL;
    
    // SPOJENIE
    private String joined;
    /**
     * Set only after printer.checkOpen succeeds, and join refuses to connect while it is false.
     */
    private boolean opened;
    
    // OBJEKT NA TLAC
    private PrinterText printer;
    
    // POMOCNE VALUE PRE UCTENKU
    private ArrayList<String> voucherWrapLines = new ArrayList<>();
    /**
     * voucherStart sets these four fields and voucherEnd reads them; voucherVats collects totals
     * by rate and flag from items and discounts.
     */
    private String voucherId;
    private int voucherCdok;
    private Date voucherDatum;
    private ArrayList<FiskalVat> voucherVats;
    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void open() throws FiskalException {
        // Calling close first means a repeated open drops any active join and closes the printer
        // before checking it again; if the check fails, opened stays false.
        close();
        Throwable error = printer.checkOpen();
        if (error != null) throw error(Nat.x("Chyba inicializácie tlačiarne fiškálneho modulu %1", NAME), error);
        opened = true;
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void close() {
        // Joining under the name "Close" runs the normal join checks; if another join is still
        // active, join throws, the error is only logged, and unjoin below still closes the printer
        // and clears the join.
        if (opened) {
            try {
                join("Close");
            }
            catch (Throwable e) {
                TngUtilities.exceptionLog(e);
            }
            unjoin("Close");
        }
        joined = null;
        opened = false;
        // The printer is closed even when the module was never opened, as long as one has been
        // set.
        if (printer != null) printer.close();
    }

    @Override
    public void join(String joinName, TngProgressable progress) throws FiskalException {
        // The progress callback is ignored because joining here does no device work.
        join(joinName);
    }
    
    @Override
    public void join(String joinName) throws FiskalException {
        // The checks run in order: a non-empty name, then the opened state (error code 998), then
        // a single active join. A second join, even under the same name, throws until unjoin is
        // called.
        if (joinName == null || joinName.length() == 0) throw error(Nat.x("Nie je zadaný názov pripojenia"));
        if (isTrace()) trace(Nat.nox("Vytvorenie spojenia (%1)", joinName));
        if (!opened) throw error(Nat.x("Fiškálny modul %1 ešte nebol otvorený", NAME), 998);
        if (joined != null) throw error(Nat.x("S fiškálnym modulom %1 nie je možné vytvoriť spojenie (%2), pretože už je vytvorené spojenie (%3)", NAME, joinName, joined));
        joined = joinName;
    }

    @Override
    public void unjoin(String unjoinName) {
        if (isTrace()) {
            trace(Nat.nox("Zrušenie spojenia (%1)", unjoinName));
            // A name that does not match only gets a trace line; the join is cleared anyway.
            if (joined != null && !joined.equals(unjoinName)) trace(Nat.nox("!Vytvorené spojenie je iné (%1)", joined));
        }
        // Every unjoin closes the printer, so each join session starts with a freshly closed
        // printer.
        if (printer != null) printer.close();
        joined = null;
        if (isTrace()) trace(Nat.nox("Spojenie zrušené (%1)", unjoinName));
    }

    @Override
    public boolean hasCommand(int cmd) {
        // Only these commands are reported; copies, reports, memory, warnings and the display are
        // not listed, and their methods throw through notImplemented.
        return cmd == CMD_SET_DATETIME
               || cmd == CMD_OPEN_DRAWER
               || cmd == CMD_PRINT_TEXT
               || cmd == CMD_CASH_IN
               || cmd == CMD_CASH_OUT
               || cmd == CMD_VOUCHER
               || cmd == CMD_INVOICE
               ;
    }

    @Override
    public int getTextWidth() {
        return width;
    }

    @Override
    public int getInfoWidth() {
        // MAX. POCET ZNAKOV, KTORE VIE PRIJAT V INFORMACI K POLOZKE NA UCTENKE; 0-NEOBMEDZENY
        return getTextWidth();
    }

    @Override
    public int getVoucherMaxRows() {
        // MAX. POCET RIADKOV POLOZIEK NA UCTENKE; 0-NEOBMEDZENY
        return 0;
    }

    @Override
    public int getQuantityMaxDecimals() {
        // voucherItem accepts quantities with up to three decimal places.
        return 3;
    }

    @Override
    public int getPriceMaxDecimals() {
        // voucherItem accepts unit prices with two to four decimal places.
        return 4;
    }

    @Override
    public int getReportNumber() throws FiskalException {
        return getReportNumber(null);
    }
    
    /**
     * The report number is taken from the date alone, so every document of one day gets the same
     * number and the number grows from day to day within a century.
     */
    private int getReportNumber(Date datum) {
        trace(Nat.nox("Zistenie čísla dennej uzávierky"));
        if (datum == null) datum = new Date();
        // Formatting uses the default time zone, so the day boundary follows the local clock.
        String yymmdd = sdfYYMMDD.format(datum); // NAPR.: 171023
        int reportNumber = TngUtilities.strToInt(yymmdd, 0);
        trace(Nat.nox("Číslo dennej uzávierky je %1", reportNumber));
        return reportNumber;
    }

    @Override
    public Date getReportDate() throws FiskalException {
        return getReportDate(null);
    }
    
    private Date getReportDate(Date datum) {
        trace(Nat.nox("Zistenie dátumu dennej uzávierky"));
        if (datum == null) datum = new Date();
        // The time of day is removed, so all documents from one day share the same report date.
        datum = TngUtilities.dateOnly(datum);
        trace(Nat.nox("Dátum dennej uzávierky je %1", TngUtilities.dateToStr(datum)));
        return datum;
    }

    @Override
    public String getInfo() throws FiskalException {
        trace(Nat.nox("Informácie o fiškálnom module"));
        String info = Nat.x("Typ: %1", NAME);
        info += "\n" + Nat.x("Počet znakov na riadok: %1", getTextWidth());
        info += "\n" + Nat.x("Počet desatín v množstve: %1", getQuantityMaxDecimals());
        info += "\n" + Nat.x("Počet desatín v cene: %1", getPriceMaxDecimals());
        // Reads the output from the printer, so setPrinter must have been called first.
        info += "\n" + Nat.x("Výstup: %1", printer.getOutput());
        return info;
    }

    @Override
    public BigDecimal roundTotal(BigDecimal total) {
        // Totals are returned unchanged; this device does no cash rounding.
        return total;
    }

    @Override
    public boolean hasTax(BigDecimal tax) {
        // Every VAT rate is accepted.
        return true;
    }

    @Override
    public boolean isPrinted(String id, Date datum, FiskalDocResult res) throws FiskalException {
        // Reports no document as already printed.
        return false;
    }

    /**
     * Fills the result with printed=false; the public callers set it to true only after finish
     * succeeds. The type letters used are A for a receipt, B for an invoice payment, C for cash in
     * and D for cash out. With null vats the existing list in res is cleared, so res.vats must
     * already exist; otherwise res takes the receipt's own list by reference.
     */
    private void initDocResult(FiskalDocResult res, String id, char type, int cdok, Date datum, ArrayList<FiskalVat> vats) throws FiskalException {
        res.id=id;
        res.type=type;
        res.printed=false;
        res.canExists=true;
        res.reportNumber=getReportNumber(datum);
        res.reportDate=getReportDate(datum);
        res.docNumber=cdok;
        if (vats == null) {
            res.vats.clear();
        }
        else {
            res.vats=vats;
        }
    }

    @Override
    public void cashIn(String pokladna, String cashier, String info, BigDecimal suma, String id, int cdok, Date datum, FiskalDocResult res) throws FiskalException {
        trace(Nat.nox("Vklad hotovosti, suma: %1, id: %2", suma, id));
        // The amount is normalized to exactly two decimals, and the check that follows rejects
        // zero as well as negative amounts.
        suma = fixDecimals(Nat.x("Vklad"), suma, 2);
        if (suma.signum() < 1) throw error(Nat.x("Suma vkladu je záporná"));
        // The drawer opens before anything is printed; without a drawer the call does nothing.
        openDrawerInternal();
        initDocResult(res, id, 'C', cdok, datum, null);
        writeLineCenter(Nat.nox("VKLAD č.") + cdok);
        writeHeader(pokladna, cashier, datum);
        writeText(info);
        printLine(Nat.nox("Vklad:")+" "+suma.toString());
        writeFooter();
        // If printing or finishing throws, control never reaches the next line, so res.printed
        // stays false.
        finish(true);
        res.printed=true;
    }
    
    @Override
    public void cashOut(String pokladna, String cashier, String info, BigDecimal suma, String id, int cdok, Date datum, FiskalDocResult res) throws FiskalException {
        trace(Nat.nox("Výber hotovosti, suma: %1, id: %2", suma, id));
        // Works like cashIn: two decimals, zero or negative rejected, then the drawer, the result
        // and the printout.
        suma = fixDecimals(Nat.x("Výber"), suma, 2);
        if (suma.signum() < 1) throw error(Nat.x("Suma výberu je záporná"));
        openDrawerInternal();
        initDocResult(res, id, 'D', cdok, datum, null);
        writeLineCenter(Nat.nox("VÝBER č.") + cdok);
        writeHeader(pokladna, cashier, datum);
        writeText(info);
        printLine(Nat.nox("Výber:")+" "+suma.toString());
        writeFooter();
        finish(true);
        res.printed=true;
    }

    @Override
    public void invoice(String pokladna, String cashier, String fa, String info, BigDecimal suma, String id, int cdok, Date datum, List<FiskalPay> platby, FiskalDocResult res) throws FiskalException {
        trace(Nat.nox("Úhrada faktúry, suma: %1, id: %2", suma, id));
        // Unlike cash in and cash out, no sign check is made here, so zero or negative invoice
        // amounts are printed.
        suma = fixDecimals(Nat.x("Úhrada faktúry"), suma, 2);
        openDrawerInternal();
        initDocResult(res, id, 'B', cdok, datum, null);
        // res.docNumber was just set to cdok by initDocResult, so the heading shows the caller's
        // document number.
        writeLineCenter(Nat.nox("ÚHRADA FAKTÚRY č.") + res.docNumber);
        writeHeader(pokladna, cashier, datum);
        writeText(info);
        printLine(Nat.nox("Faktúra:")+" "+fa); 
        printLine(Nat.nox("Suma:")+" "+suma.toString());
        // Prints the payments and any change, measured against the invoice amount.
        writePlatby(suma, platby);
        writeFooter();
        finish(true);
        res.printed=true;
    }
    
    @Override
    public void voucherStart(String pokladna, String cashier, String info, String id, int cdok, Date datum) throws FiskalException {
        trace(Nat.nox("Štart účtenky, id: %1", id));
        // Starting a new receipt replaces the VAT list, so totals from an earlier receipt do not
        // carry over; an earlier result still holds a reference to its own list.
        voucherId = id;
        voucherCdok = cdok;
        voucherDatum = datum;
        voucherVats = new ArrayList<>();
        openDrawerInternal();
        writeLineCenter(Nat.nox("NEFIŠKÁLNY DOKLAD č.")+cdok);
        writeHeader(pokladna, cashier, datum);
        // The separator is printed only when there is info text, so an empty info adds no empty
        // block.
        if (info != null && info.length() != 0) {
            writeText(info);
            writeSeparator();
        }
    }

    @Override
    public void voucherItem(String info, String mj, BigDecimal mn, BigDecimal cena, BigDecimal suma, BigDecimal zlava, BigDecimal dph, char flgDph, boolean printCompress) throws FiskalException {
        // Tracing calls info.replace, so info must not be null while tracing is on.
        if (isTrace()) trace(Nat.nox("Položka: %1, mj: %2, mn: %3, cena: %4, suma: %5, zľava: %6%, dph: %7% %8", info.replace('\n', ' '), mj, mn, cena, suma, zlava, dph, flgDph));
        // Limits are quantity 0..3 decimals, price 2..4, sum exactly 2 and VAT rate 0..2. A value
        // that breaks a limit throws before anything is added to the totals or printed.
        mn = fixDecimals(Nat.x("Množstvo"), mn, 0, getQuantityMaxDecimals());
        suma = fixDecimals(Nat.x("Suma"), suma, 2);
        cena = fixDecimals(Nat.x("Cena"), cena, 2, getPriceMaxDecimals());
        dph = fixDecimals(Nat.x("Sadzba DPH"), dph, 0, 2);
        mj = mj == null ? "" : mj;
        // Only the line sum counts toward the VAT recap; quantity and price are shown on the
        // printout only.
        FiskalVat.addSdph(voucherVats, suma, dph, flgDph);
        String right="";
        if (zlava != null) {
            right += Nat.nox("Zľ.%1% ", TngUtilities.numberToString(zlava));
        }
        // The right side reads as an optional discount percentage, then quantity with unit x price
        // = sum, then the rate and flag, for example Zľ.10% 2ksx1.5=2.7 20% A when the number
        // formatting drops trailing zeros.
        right += TngUtilities.numberToString(mn)+mj+"x"+TngUtilities.numberToString(cena)+"="+TngUtilities.numberToString(suma);
        right += " "+formatDph(dph, flgDph);
        writeText(info);
        // An empty left side lets the amount part sit on its own line below the wrapped item text.
        writeLine("", right);
    }

    @Override
    public void voucherDiscount(String info, BigDecimal suma, BigDecimal dph, char flgDph) throws FiskalException {
        if (isTrace()) trace(Nat.nox("Zľava/Prirážka: %1, suma: %2, dph: %3% %4", info.replace('\n', ' '), suma, dph, flgDph));
        suma = fixDecimals(Nat.x("Suma"), suma, 2);
        dph = fixDecimals(Nat.x("Sadzba DPH"), dph, 0, 2);
        // The discount or surcharge sum is added with its sign to the same rate and flag bucket as
        // the items.
        FiskalVat.addSdph(voucherVats, suma, dph, flgDph);
        String right = TngUtilities.numberToString(suma);
        right += " "+formatDph(dph, flgDph);
        writeText(info);
        writeLine("", right);
}

    @Override
    public void voucherInfo(String info) throws FiskalException {
        if (isTrace()) trace(Nat.nox("Info: %1", info));
        writeText(info);
    }

    @Override
    public void voucherEnd(List<FiskalPay> platby, FiskalDocResult res) throws FiskalException {
        trace(Nat.nox("Koniec účtenky"));
        // The list is sorted before it goes into the result, so the result and the printed recap
        // list the rates in the same order.
        FiskalVat.sort(voucherVats);
        initDocResult(res, voucherId, 'A', voucherCdok, voucherDatum, voucherVats);
        writeSeparator();
        // The amount due is the total gross sum from FiskalVat.calcTotal over all rates.
        BigDecimal total = writeRekapTax(voucherVats);
        writeSeparator();
        writeLine(Nat.nox("K ÚHRADE"), TngUtilities.numberToString(total));
        writePlatby(total, platby);
        writeFooter();
        finish(true);
        res.printed=true;
    }

    private String formatDph(BigDecimal sadzba, char flgDph) {
        // The rate is padded to two characters so that one-digit and two-digit rates line up
        // before "% " and the flag.
        return TngUtilities.strPadRight(TngUtilities.numberToString(sadzba), 2) + "% " + flgDph;
    }
    
    private BigDecimal writeRekapTax(ArrayList<FiskalVat> vats) throws FiskalException {
        writeLineCenter(Nat.nox("REKAPITULÁCIA DPH"));
        writeTaxRow(Nat.nox("Sadzba"), Nat.nox("DPH"), Nat.nox("Bez DPH"), Nat.nox("S DPH"));
        for (int i = 0;i < vats.size();i++) {
            FiskalVat v = vats.get(i);
            writeTaxRow(formatDph(v.sadzba, v.flgDph), TngUtilities.numberToString(v.dan), TngUtilities.numberToString(v.bdph), TngUtilities.numberToString(v.sdph));
        }
        FiskalVat t = FiskalVat.calcTotal(vats);
        writeTaxRow(Nat.nox("Spolu"), TngUtilities.numberToString(t.dan), TngUtilities.numberToString(t.bdph), TngUtilities.numberToString(t.sdph));
        return t.sdph;
    }

    private void writeTaxRow(String sadzba, String dph, String bdph, String sdph) throws FiskalException {
        // Three columns of 10 characters plus two spaces take 32 characters, which leaves 10 for
        // the rate label at a width of 42.
        final int w=10;
        String left = sadzba;
        String right = TngUtilities.strPadRight(dph, w)+" "+TngUtilities.strPadRight(bdph, w)+" "+TngUtilities.strPadRight(sdph, w);
        writeLine(left, right);
    }

    private void writePlatby(BigDecimal total, List<FiskalPay> platby) throws FiskalException {
        // With no payment list, neither payment lines nor change are printed.
        if (platby == null) return;
        BigDecimal pays = BigDecimal.ZERO;
        for (int i = 0;i < platby.size();i++) {
            FiskalPay p = platby.get(i);
            String name = p.getNameWithDescritpion();
            writeLine(name, TngUtilities.numberToString(p.getAmount()));
            pays = pays.add(p.getAmount());
        }
        // Change is the sum of payments minus the total; for example, a total of 8.50 paid with
        // 10.00 prints Vydať 1.50, while exact or short payment prints no change line.
        pays = pays.subtract(total);
        if (pays.signum() > 0) {
            writeLine(Nat.nox("Vydať"), TngUtilities.numberToString(pays));
        }
    }
    
    @Override
    public void copyLastDocument() throws FiskalException {
        notImplemented(Nat.x("Kópia posledného dokladu"));
    }

    @Override
    public void copyAnyDocument(int cmd, int reportNumber, int cdok, Date datum, String id) throws FiskalException {
        notImplemented(Nat.x("Kópia dokladu"));
    }

    @Override
    public boolean openDrawer() throws FiskalException {
        // Returns false without a drawer, so the caller can tell that nothing was opened.
        if (!printer.isDrawer()) return false;
        openDrawerInternal();
        return true;
    }

    public void openDrawerInternal() throws FiskalException {
        // Printing calls this unconditionally, so a printer without a drawer is skipped quietly
        // instead of raising an error.
        if (!printer.isDrawer()) return;
        trace(Nat.nox("Otvorenie zásuvky"));
        try {
            printer.openDrawer();
        }
        catch (Throwable e) {
            throw error(Nat.x("Chyba pri otváraní zásuvky"), e);
        }
    }
    
    @Override
    public Date getDateTime() throws FiskalException {
        trace(Nat.nox("Zistenie aktuálneho času"));
        return new Date();
    }
    
    @Override
    public void setDateTime() throws FiskalException {
        notImplemented(Nat.x("Nastavenie času"));
    }
    
    @Override
    public void printText(String pokladna, String cashier, String text, int flags) throws FiskalException {
        trace(Nat.nox("Nefiškálny doklad"));
        // Each flag is tested on its own bit; the footer is printed only together with the header,
        // and the feed flag decides whether finish feeds.
        boolean drawer = (flags & FLAG_OPEN_DRAWER) != 0;
        boolean header = (flags & FLAG_PRINT_HEADER) != 0;
        boolean feed = (flags & FLAG_FEED_AND_CUT) != 0;
        if (drawer) openDrawerInternal();
        if (header) writeHeader(pokladna, cashier, new Date());
        writeText(text);
        if (header) writeFooter();
        finish(feed);
    }
    
    @Override
    public boolean needReportDZ() throws FiskalException {
        notImplemented(Nat.x("Zistenie potreby vykonať dennú uzávierku"));
        return false;
    }
    
    @Override
    public String canPrint() throws FiskalException {
        notImplemented(Nat.x("Zistenie pripravenosti tlače"));
        return null;
    }
    
    /**
     * Ignored; this device has no no-print mode.
     */
    @Override
    public void changeNoPrint(boolean noprint) {
    }
    
    @Override
    public boolean isFreeMemoryLow(int freeMemory) {
        return false;
    }
    
    @Override
    public int getFreeMemory() throws FiskalException {
        notImplemented(Nat.x("Zistenie voľnej pamäte"));
        return 0;
    }
    
    @Override
    public void getWarnings(List<String> warnings) throws FiskalException {
        notImplemented(Nat.x("Zistenie varovaní"));
    }
    
    @Override
    public void clearWarnings() throws FiskalException {
        notImplemented(Nat.x("Zmazanie varovaní"));
    }
    
    @Override
    public void reportDX(String pokladna, String cashier) throws FiskalException {
        notImplemented(Nat.x("Prehľadová uzávierka"));
    }
    
    @Override
    public void reportDZ(String pokladna, String cashier) throws FiskalException {
        notImplemented(Nat.x("Denná uzávierka"));
    }

    @Override
    public void reportIntervalDetailed(String pokladna, String cashier, Date dateA, Date dateB) throws FiskalException {
        notImplemented(Nat.x("Intervalová uzávierka podrobne"));
    }
    
    @Override
    public void reportIntervalSummary(String pokladna, String cashier, Date dateA, Date dateB) throws FiskalException {
        notImplemented(Nat.x("Intervalová uzávierka sumárne"));
    }

    @Override
    public void archiveJournal() throws FiskalException {
        notImplemented(Nat.x("Archivácia žurnálu"));
    }
    
    @Override
    public int getDisplayWidth() {
        // Zero width and zero rows show there is no customer display.
        return 0;
    }

    @Override
    public int getDisplayRows() {
        return 0;
    }

    @Override
    public void displayIdle() throws FiskalException {
        notImplemented("Display idle");
    }
    
    @Override
    public void displayLine(int position, String line, char align) throws FiskalException {
        notImplemented("Display line");
    }
    
    /**
     * Always throws, so the return statements after its calls are never reached.
     */
    private void notImplemented(String operation) throws FiskalException {
        throw error(Nat.x("Operácia '%1' nie je podporovaná", operation));
    }
    
    /**
     * Each error helper traces the text with a "!" prefix and returns the exception instead of
     * throwing it, so callers write throw error(...).
     */
    private FiskalException error(String text) {
        trace("!"+text);
        return new FiskalException(text);
    }
    
    private FiskalException error(String text, int errorCode) {
        trace("!"+text);
        return new FiskalException(text, errorCode);
    }
    
    private FiskalException error(String text, Throwable e) {
        trace("!"+text+"\n"+e.toString());
        return new FiskalException(text, e);
    }

    private void writeHeader(String pokladna, String cashier, Date datum) throws FiskalException {
        // The first header line puts the cash register on the left and the document time on the
        // right.
        writeLine(Nat.nox("Pokladňa: %1",pokladna),TngUtilities.dateTimeToStr(datum));
        if (cashier != null && cashier.length() != 0) printLine(Nat.nox("Pokladník: %1",cashier));
        // The supplier block appears between two separators only when a supplier text is set.
        if (dodavatel != null && dodavatel.length() != 0) {
            writeSeparator();
            writeText(dodavatel);
        }
        writeSeparator();
    }
    
    private void writeFooter() throws FiskalException {
        printLine(FOOTER);
    }
    
    private void writeSeparator() throws FiskalException {
        printLine(LINE);
    }
    
    private void writeText(String info) throws FiskalException {
        TngUtilities.strWrap(voucherWrapLines, info, getTextWidth());
        for (int i = 0;i < voucherWrapLines.size();i++) printLine(voucherWrapLines.get(i));
    }

    private void writeLine(String left, String right) throws FiskalException {
        // Fits the left and right text into a single line of the printer's text width using
        // TngUtilities.strStretchCutLeft.
        String line = TngUtilities.strStretchCutLeft(left, " ", right, getTextWidth());
        printLine(line);
    }
    
    private void writeLineCenter(String line) throws FiskalException {
        printLine(TngUtilities.strPadCenter(line, getTextWidth()));
    }

    private void printLine(String line) throws FiskalException {
        try {
            // A line starting with <ean> is sent to barcode printing, and the code must be exactly
            // 13 characters. The exception thrown for a bad length is caught below and wrapped
            // like any printer error.
            if (line.startsWith("<ean>")) {
                String ean = line.substring("<ean>".length());
                if (ean.length() != 13) throw new Exception(Nat.x("Chybný čiarový kód %1", ean));
                printer.printEan(ean);
            }
            else {
                printer.printLine(line);
            }
        }
        catch (Exception e) {
            throw error(Nat.x("Chyba pri tlači"), e);
        }
    }
    
    private void finish(boolean feed) throws FiskalException {
        try {
            // Any failure while finishing becomes a FiskalException, so a document that does not
            // finish is never marked printed.
            printer.finish(feed);
        }
        catch (Throwable e) {
            throw error(Nat.x("Chyba pri tlači"), e);
        }
    }

    public void setPrinter(PrinterText printer) {
        this.printer = printer;
        // Width comes from the printer, so every wrap and alignment after this call follows the
        // printer's line length.
        width = printer.getWidth();
    }
    
    public PrinterText getPrinter() {
        return printer;
    }
    
    public void setDodavatel(String dodavatel) {
        this.dodavatel = dodavatel;
    }

    /**
     * Starts as false, and nothing here changes it, so trace and isTrace produce no output.
     */
    private boolean traceing = false;
    private boolean isTrace() {
        return traceing;
    }
    private void trace(String line) {
        if (traceing) System.out.println(line);
    }

    private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws FiskalException {
        return fixDecimals(name, num, decimals, decimals);
    }
    
    /**
     * Null is rejected, the value is normalized to at least minDecimals places, and then a scale
     * above maxDecinmals throws. For a quantity with limits 0..3, a value that still has four
     * decimal places after normalization is rejected.
     */
    private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws FiskalException {
        if (num == null) throw error(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
        num = TngUtilities.fixDecimals(num, minDecimals);
        if (num.scale() > maxDecinmals) throw error(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3", num, name, maxDecinmals));
        return num;
    }
    
}
