/*
 * Drives a plain text printer as a fiscal device and registers sales documents with an Eet object.
 * Every printed line goes through printLine. It first appends the line to a per-day journal file,
 * which startJournal opens and endJournal closes. Then, unless noprint is set, it sends the line
 * to the PrinterText. A sale receipt is built across several calls: voucherStart stores the
 * document identity and a fresh VAT list in fields, voucherItem and voucherDiscount add to that
 * list, and voucherEnd totals, rounds, registers with Eet and prints the returned codes. The
 * device must be opened before it can be joined, and copies are rebuilt by reading a document back
 * from the journal.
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

/**
 * Holds per-connection state (opened, joined, noprint), the receipt being built, the open journal
 * stream and the EET disable timer, so one instance serves one till at a time.
 */
public class FiskalEtrzby implements Fiskal
{
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void open() throws FiskalException {
		// Closing first means a repeated open starts from reset state: journal and printer closed,
		// no joined connection and no EET disable delay.
		close();
		// checkOpen reports a problem by returning it rather than throwing; any non-null value
		// stops the open.
		Throwable error = printer.checkOpen();
		if (error != null)
			throw error(Nat.x("Chyba inicializácie tlačiarne fiškálneho modulu %1",NAME),error);

		// A connection test that throws is ignored, so the device still opens without network;
		// only a response marked fatal aborts the open.
		EetResponse r = null;
		try {
			r = eet.testConnection();
		}
		catch (Throwable e) {
		}
		if (r!=null && r.isErrorFatal()) {
			throw error(Nat.x("Test pripojenia EET prebehol úspešne, ale bola vrátená chyba")+"\n"+r.getError());
		}
		opened = true;
	}

	@Override
	public boolean isOpened() {
		return opened;
	}

	@Override
	public void close() {
		if (opened) {
			// If a connection is still joined, join throws and the exception is only logged;
			// unjoin then closes the printer and clears joined either way.
			try {join("Close");} catch (Throwable ex) {TngUtilities.exceptionLog(ex);}
			unjoin("Close");
		}
		joined = null;
		opened = false;
		lastRegisterSuccess = false;
		disableDelayInSeconds = 0;
		closeJournal();
		if (printer!=null) printer.close();
	}

	@Override
	public void join(String joinName, TngProgressable progress) throws FiskalException {
		join(joinName);
	}

	@Override
	public void join(String joinName) throws FiskalException {
		// A null or empty name is refused because joined==null is what marks "no connection".
		if (joinName==null || joinName.length()==0) {
			throw error(Nat.x("Nie je zadaný názov pripojenia"));
		}
		if (isTrace()) trace(Nat.nox("Vytvorenie spojenia (%1)",joinName));
		// Error code 998 lets callers tell "not opened" apart from other join failures.
		if (!opened) throw error(Nat.x("Fiškálny modul %1 ešte nebol otvorený",NAME),998);
		// Only one connection may exist at a time; a second join with any name fails until unjoin
		// clears joined.
		if (joined!=null) throw error(Nat.x("S fiškálnym modulom %1 nie je možné vytvoriť spojenie (%2), pretože už je vytvorené spojenie (%3)",NAME,joinName,joined));
		joined = joinName;
		// Each new connection starts printing again, so a changeNoPrint(true) from an earlier
		// connection does not carry over.
		noprint = false;
	}

	@Override
	public void unjoin(String unjoinName) {
		if (isTrace()) {
			trace(Nat.nox("Zrušenie spojenia (%1)",unjoinName));
			// A mismatched name is only traced; the connection is dropped regardless of which name
			// is passed.
			if (joined!=null && !joined.equals(unjoinName)) trace(Nat.nox("!Vytvorené spojenie je iné (%1)",joined));
		}
		if (printer!=null) printer.close();
		joined = null;
		if (isTrace()) trace(Nat.nox("Spojenie zrušené (%1)",unjoinName));
	}

	@Override
	public boolean hasCommand(int cmd) {
		return
			cmd==CMD_SET_DATETIME ||
			cmd==CMD_OPEN_DRAWER ||
			cmd==CMD_PRINT_TEXT ||
			cmd==CMD_CASH_IN ||
			cmd==CMD_CASH_OUT ||
			cmd==CMD_VOUCHER ||
			cmd==CMD_INVOICE ||
			cmd==CMD_COPY_LAST ||
			cmd==CMD_COPY_ANY ||
			cmd==CMD_NO_PRINT;
	}

	/**
	 * Returns null when no Eet object has been set.
	 */
	public String getPrevadzka() {
		if (eet==null) return null;
		return eet.getId_provoz();
	}

	//--------------------------------------------------------------------------
	//  Vlastnosti
	//--------------------------------------------------------------------------

	@Override
	public int getTextWidth() {
		return width;
	}

	@Override
	public int getInfoWidth() {
		return width;
	}

	@Override
	public int getVoucherMaxRows() {
		return 0;
	}

	@Override
	public int getQuantityMaxDecimals() {
		return 3;
	}

	@Override
	public int getPriceMaxDecimals() {
		return 4;
	}

	@Override
	public int getReportNumber() throws FiskalException {
		return getReportNumber(null);
	}
	/**
	 * The report number is the document date written as yyMMdd and parsed as an int (0 if parsing
	 * fails), so there is one report per day; readJournalDoc turns it back into the journal file
	 * name.
	 */
	private int getReportNumber(Date datum) {
		trace(Nat.nox("Zistenie čísla dennej uzávierky"));
		if (datum==null) datum = new Date();
		String yymmdd = TngUtilities.dateTimeToStr(datum,new SimpleDateFormat("yyMMdd"));
		int h = TngUtilities.strToInt(yymmdd,0);
		trace(Nat.nox("Číslo dennej uzávierky je %1",h));
		return h;
	}

	@Override
	public Date getReportDate() throws FiskalException {
		return getReportDate(null);
	}
	/**
	 * A null date means now; the value is reduced to the day by TngUtilities.dateOnly.
	 */
	private Date getReportDate(Date datum) {
		trace(Nat.nox("Zistenie dátumu dennej uzávierky"));
		if (datum==null) datum = new Date();
		datum = TngUtilities.dateOnly(datum);
		trace(Nat.nox("Dátum dennej uzávierky je %1",TngUtilities.dateToStr(datum)));
		return datum;
	}

	/**
	 * Needs the printer to be set, because the output description comes from it.
	 */
	@Override
	public String getInfo() throws FiskalException {
		trace(Nat.nox("Informácie o fiškálnom module"));
		String r = Nat.x("Typ: %1",NAME);
		r += "\n"+Nat.x("Počet znakov na riadok: %1",getTextWidth());
		r += "\n"+Nat.x("Počet desatín v množstve: %1",getQuantityMaxDecimals());
		r += "\n"+Nat.x("Počet desatín v cene: %1",getPriceMaxDecimals());
		r += "\n"+Nat.x("Zaokrúhlenie: celé koruny na stred");
		r += "\n"+infoDphLayers();
		r += "\n"+Nat.x("Výstup: %1",printer.getOutput());
		return r;
	}

	@Override
	public BigDecimal roundTotal(BigDecimal total) {
		// Null and zero totals are returned untouched, with their original scale.
		if (total==null || total.signum()==0) return total;
		// Rounding works on the magnitude, so negative totals mirror positive ones: -12.50 becomes
		// -13.00 just as 12.50 becomes 13.00.
		boolean negative = total.signum()<0;
		if (negative) total = total.negate();
		total = total.setScale(0,BigDecimal.ROUND_HALF_UP);
		// A nonzero total that rounds to zero is raised to one unit, e.g. 0.30 gives 1.00 and
		// -0.30 gives -1.00, so a real sale never shows a zero amount.
		if (total.signum()==0) total = BigDecimal.ONE;
		if (negative) total = total.negate();
		// The result always has scale 2, e.g. 12.49 returns 12.00.
		total = total.setScale(2,BigDecimal.ROUND_HALF_UP);
		return total;
	}

	//--------------------------------------------------------------------------
	//  Dan
	//--------------------------------------------------------------------------

	private static final BigDecimal SADZBA1 = new BigDecimal("21");
	/**
	 * The three accepted nonzero VAT rates in percent; hasTax, infoDphLayers and eetSetDataVats
	 * each check against these three plus zero.
	 */
	private static final BigDecimal SADZBA2 = new BigDecimal("15");
	private static final BigDecimal SADZBA3 = new BigDecimal("10");

	public static BigDecimal getDphDefault() {
		return SADZBA1;
	}

	@Override
	public boolean hasTax(BigDecimal tax) {
		// compareTo ignores scale, so 21.00 matches SADZBA1 where equals would not.
		if (tax.compareTo(SADZBA1)==0) return true;
		if (tax.compareTo(SADZBA2)==0) return true;
		if (tax.compareTo(SADZBA3)==0) return true;
		if (tax.signum()==0          ) return true;
		return false;
	}

	private String infoDphLayers() {
		StringBuilder h = new StringBuilder(Nat.x("Sadzby DPH:")+" ");
		h.append(SADZBA1.toString()+"%, ");
		h.append(SADZBA2.toString()+"%, ");
		h.append(SADZBA3.toString()+"%, ");
		h.append("0%");
		return h.toString();
	}

	@Override
	public boolean isPrinted(String id, Date datum, FiskalDocResult res) throws FiskalException {
		return false;
	}

	/**
	 * Fills the common result fields; the report number and date come from the document date, or
	 * from now when it is null.
	 */
	private void initDocResult(FiskalDocResult res, String id, char type, int cdok, Date datum, ArrayList<FiskalVat> vats) throws FiskalException {
		res.id            = id;
		res.type          = type;
		res.printed       = false;
		// canExists true makes eetRegisterSend pass false to setData_prvni_zaslani.
		res.canExists     = true;
		res.reportNumber  = getReportNumber(datum);
		res.reportDate    = getReportDate(datum);
		res.docNumber     = cdok;
		// The VAT list is kept when it is already the result's list; null empties the existing
		// list (cash in and out carry no VAT); otherwise the result takes the given list by
		// reference.
		if (res.vats==vats) return;
		if (vats==null) res.vats.clear();
		else            res.vats = vats;
	}

	//--------------------------------------------------------------------------
	//  Tlač
	//--------------------------------------------------------------------------

	@Override
	public void cashIn(String pokladna, String cashier, String info, BigDecimal suma, String id, int cdok, Date datum, FiskalDocResult res) throws FiskalException {
		trace(Nat.nox("Vklad hotovosti, suma: %1, id: %2",suma,id));
		suma = fixDecimals(Nat.x("Vklad"),suma,2);
		// Zero is rejected as well as negative amounts.
		if (suma.signum()<1) throw error(Nat.x("Suma vkladu je záporná"));
		// The drawer opens before anything is journaled or printed.
		openDrawerInternal();
		initDocResult(res,id,'C',cdok,datum,null);
		startJournal("CASH_IN",datum,id,cdok);
		writeLineCenter(Nat.nox("VKLAD č.")+cdok);
		writeHeader(pokladna,cashier,datum);
		writeText(info);
		printLine(Nat.nox("Vklad:")+" "+suma.toString());
		writeFooter();
		// finish runs before endJournal, so on a print error the journal has no #END, res.printed
		// stays false, and the next startJournal or close closes the stream.
		finish(true);
		endJournal();
		res.printed = true;
	}

	@Override
	public void cashOut(String pokladna, String cashier, String info, BigDecimal suma, String id, int cdok, Date datum, FiskalDocResult res) throws FiskalException {
		trace(Nat.nox("Výber hotovosti, suma: %1, id: %2",suma,id));
		suma = fixDecimals(Nat.x("Výber"),suma,2);
		// As in cashIn, a zero amount is refused too.
		if (suma.signum()<1) throw error(Nat.x("Suma výberu je záporná"));
		openDrawerInternal();
		// Type 'D' marks a withdrawal; like a deposit it is not registered with Eet.
		initDocResult(res,id,'D',cdok,datum,null);
		startJournal("CASH_OUT",datum,id,cdok);
		writeLineCenter(Nat.nox("VÝBER č.")+cdok);
		writeHeader(pokladna,cashier,datum);
		writeText(info);
		printLine(Nat.nox("Výber:")+" "+suma.toString());
		writeFooter();
		finish(true);
		endJournal();
		res.printed = true;
	}

	@Override
	public void invoice(String pokladna, String cashier, String fa, String info, BigDecimal suma, String id, int cdok, Date datum, List<FiskalPay> platby, FiskalDocResult res) throws FiskalException {
		trace(Nat.nox("Úhrada faktúry, suma: %1, id: %2",suma,id));
		suma = fixDecimals(Nat.x("Úhrada faktúry"),suma,2);
		openDrawerInternal();
		// Passing res.vats keeps the VAT breakdown the caller placed in the result.
		initDocResult(res,id,'B',cdok,datum,res.vats);
		startJournal("INVOICE",datum,id,cdok);
		writeLineCenter(Nat.nox("ÚHRADA FAKTÚRY č.")+cdok);
		writeHeader(pokladna,cashier,datum);
		writeText(info);
		printLine(Nat.nox("Faktúra: ")+fa);
		writeSeparator();
		BigDecimal totalPure = writeRekapTax(res.vats);
		writeSeparator();
		// The rounding line is the difference between the amount paid and the VAT recap total,
		// e.g. recap 99.60 and suma 100.00 print 0.40; it is left out when the difference is zero.
		BigDecimal round = suma.subtract(totalPure);
		if (round.signum()!=0) writeLine(Nat.nox("Zaokrouhlení"),TngUtilities.numberToString(round));
		writeLine(Nat.nox("K ÚHRADĚ"),TngUtilities.numberToString(suma));
		writePlatby(suma,platby);
		// Registration happens after the amounts are printed; a fatal EET error throws here,
		// leaving the document journaled and printed without codes or footer.
		eetRegisterAndWrite(pokladna,datum,cdok,suma,res);
		writeFooter();
		finish(true);
		endJournal();
		res.printed = true;
	}

	//---- ÚČTENKA -----------------------------------------------------------

	private String           voucherPokladna;
	/**
	 * Receipt state filled by voucherStart and read by voucherItem, voucherDiscount and
	 * voucherEnd; a new voucherStart replaces it, discarding any unfinished receipt.
	 */
	private String           voucherId;
	private int              voucherCdok;
	private Date             voucherDatum;
	private ArrayList<FiskalVat> voucherVats;

	@Override
	public void voucherStart(String pokladna, String cashier, String info, String id, int cdok, Date datum) throws FiskalException {
		trace(Nat.nox("Štart účtenky, id: %1",id));
		voucherPokladna = pokladna;
		voucherId       = id;
		voucherCdok     = cdok;
		voucherDatum    = datum;
		voucherVats     = new ArrayList<FiskalVat>();
		openDrawerInternal();
		startJournal("SALE",datum,id,cdok);
		writeLineCenter(Nat.nox("STVRZENKA - DAŇOVÝ DOKLAD č.")+cdok);
		writeHeader(pokladna,cashier,datum);
		// The info block and its separator appear only when info is not empty.
		if (info!=null && info.length()!=0) {
			writeText(info);
			writeSeparator();
		}
	}

	@Override
	public void voucherItem(String info, String mj, BigDecimal mn, BigDecimal cena, BigDecimal suma, BigDecimal zlava, BigDecimal dph, char flgDph, boolean printCompress) throws FiskalException {
		if (isTrace()) trace(Nat.nox("Položka: %1, mj: %2, mn: %3, cena: %4, suma: %5, zľava: %6%, dph: %7% %8",info.replace('\n',' '),mj,mn,cena,suma,zlava,dph,flgDph));

		// Each value is scaled by fixDecimals with its minimum and rejected if more decimals
		// remain than the maximum: quantity 0 to 3, price 2 to 4, rate 0 to 2, sum exactly 2.
		mn   = fixDecimals(Nat.x("Množstvo"),mn,       0,3);
		suma = fixDecimals(Nat.x("Suma"),suma,         2);
		cena = fixDecimals(Nat.x("Cena"),cena,         2,4);
		dph  = fixDecimals(Nat.x("Sadzba DPH"),dph,    0,2);
		mj = mj==null?"":mj;
		// The gross line sum is handed with its rate and flag to FiskalVat.addSdphCz, building the
		// list that voucherEnd summarises.
		FiskalVat.addSdphCz(voucherVats, suma, dph, flgDph);
		String right = "";
		// The discount percent prefix appears only when a discount is given.
		if (zlava!=null) {
			right += Nat.nox("Sl.%1% ",TngUtilities.numberToString(zlava));
		}
		// The right side reads quantity, unit, "x", unit price, "=", line sum, then the rate and
		// flag; the item text prints above it on its own wrapped lines.
		right += TngUtilities.numberToString(mn)+mj+"x"+TngUtilities.numberToString(cena)+"="+TngUtilities.numberToString(suma);
		right += " "+formatDph(dph,flgDph);
		writeText(info);
		writeLine("",right);
	}

	@Override
	public void voucherDiscount(String info, BigDecimal suma, BigDecimal dph, char flgDph) throws FiskalException {
		if (isTrace()) trace(Nat.nox("Zľava/Prirážka: %1, suma: %2, dph: %3% %4",info.replace('\n',' '),suma,dph,flgDph));

		suma = fixDecimals(Nat.x("Suma"),suma,         2);
		dph  = fixDecimals(Nat.x("Sadzba DPH"),dph,    0,2);
		// Discounts and surcharges enter the same VAT list as items, so they change the recap and
		// the registered totals.
		FiskalVat.addSdphCz(voucherVats, suma, dph, flgDph);
		String right = TngUtilities.numberToString(suma);
		right += " "+formatDph(dph,flgDph);
		writeText(info);
		writeLine("",right);
	}

	@Override
	public void voucherInfo(String info) throws FiskalException {
		if (isTrace()) trace(Nat.nox("Info: %1",info));
		writeText(info);
	}

	@Override
	public void voucherEnd(List<FiskalPay> platby, FiskalDocResult res) throws FiskalException {
		trace(Nat.nox("Koniec účtenky"));
		// Sorting before initDocResult means the recap, the result and the EET data all use the
		// same order.
		FiskalVat.sort(voucherVats);
		initDocResult(res, voucherId,'A', voucherCdok, voucherDatum, voucherVats);
		writeSeparator();
		BigDecimal totalPure = writeRekapTax(voucherVats);
		writeSeparator();
		// The receipt total is rounded before payment; e.g. a recap of 123.45 gives 123.00 and a
		// rounding line of -0.45, which here is printed even when zero.
		BigDecimal totalRound = roundTotal(totalPure);
		BigDecimal round = totalRound.subtract(totalPure);
		writeLine(Nat.nox("Zaokrouhlení"),TngUtilities.numberToString(round));
		writeLine(Nat.nox("K ÚHRADĚ"),TngUtilities.numberToString(totalRound));
		// Change is computed against the rounded total, not the recap total.
		writePlatby(totalRound,platby);
		eetRegisterAndWrite(voucherPokladna, voucherDatum, voucherCdok, totalRound,res);
		if (voucherFooter!=null && voucherFooter.length()>0) {
			writeSeparator();
			writeText(voucherFooter);
		}
		writeFooter();
		finish(true);
		endJournal();
		res.printed = true;
	}

	/**
	 * Builds the rate column, e.g. rate 21 with flag A gives "21% A"; the rate is padded to two
	 * characters so rows line up.
	 */
	private String formatDph(BigDecimal sadzba, char flgDph) {
		return TngUtilities.strPadRight(TngUtilities.numberToString(sadzba), 2)+"% "+flgDph;
	}

	/**
	 * Prints the heading, one row per VAT entry and a total row from FiskalVat.calcTotal, and
	 * returns the gross total that callers use to work out rounding.
	 */
	private BigDecimal writeRekapTax(ArrayList<FiskalVat> vats) throws FiskalException {
		writeLineCenter(Nat.nox("REKAPITULACE DPH"));
		writeTaxRow(Nat.nox("Sazba"),Nat.nox("DPH"),Nat.nox("Bez DPH"),Nat.nox("S DPH"));
		for (int i=0;i<vats.size();i++) {
			FiskalVat v = vats.get(i);
			writeTaxRow(formatDph(v.sadzba,v.flgDph),TngUtilities.numberToString(v.dan),TngUtilities.numberToString(v.bdph),TngUtilities.numberToString(v.sdph));
		}
		FiskalVat t = FiskalVat.calcTotal(vats);
		writeTaxRow(Nat.nox("Celkem"),TngUtilities.numberToString(t.dan),TngUtilities.numberToString(t.bdph),TngUtilities.numberToString(t.sdph));
		return t.sdph;
	}
	private void writeTaxRow(String sadzba, String dph, String bdph, String sdph) throws FiskalException {
		String left = sadzba;
		// The three amounts are padded to 10 characters each, with single spaces between, giving a
		// 32-character right part.
		String right = TngUtilities.strPadRight(dph,10)+" "+TngUtilities.strPadRight(bdph,10)+" "+TngUtilities.strPadRight(sdph,10);
		writeLine(left,right);
	}

	/**
	 * Lists each payment and prints change only when payments exceed the total, e.g. total 123.00
	 * paid 150.00 gives 27.00; null payments print nothing.
	 */
	private void writePlatby(BigDecimal totalRound, List<FiskalPay> platby) throws FiskalException {
		if (platby==null) return;
		BigDecimal pays = BigDecimal.ZERO;
		for (int i=0;i<platby.size();i++) {
			FiskalPay p = platby.get(i);
			String h = p.getNameWithDescritpion();
			writeLine(h,TngUtilities.numberToString(p.getAmount()));
			pays = pays.add(p.getAmount());
		}
		pays = pays.subtract(totalRound);
		if (pays.signum()>0) writeLine(Nat.nox("Vráceno"),TngUtilities.numberToString(pays));
	}

	@Override
	public void copyLastDocument() throws FiskalException {
		// endJournalId is set only by a completed endJournal of a document that is not free text,
		// so this reprints the last fiscal document finished since start.
		if (endJournalId==null) throw error(Nat.x("Kópia posledného dokladu sa nemôže vytlačiť, od spustenia programu nebol vytlačený žiaden doklad"));
		copyDocument(endJournalReportNumber,endJournalId);
	}

	@Override
	public void copyAnyDocument(int cmd, int reportNumber, int cdok, Date datum, String id) throws FiskalException {
		// Only the report number and id locate the document; the other arguments are not used.
		copyDocument(reportNumber,id);
	}
	private void copyDocument(int reportNumber, String id) throws FiskalException {
		ArrayList<String> docLines = new ArrayList<String>();
		if (!readJournalDoc(reportNumber,id,docLines)) throw error(Nat.x("Kópia dokladu sa nemôže vytlačiť, doklad nebol nájdený"));
		// A null type only closes any open journal, so the copy is printed but never appended to
		// the journal.
		startJournal(null,null,null,0);
		for (int i=0;i<docLines.size();i++) printLine(docLines.get(i));
		// endJournal is not called, so the last-document pointer stays on the original.
		finish(true);
	}

	//--------------------------------------------------------------------------
	//  Prevádzka
	//--------------------------------------------------------------------------

	@Override
	public boolean openDrawer() throws FiskalException {
		// Returns false instead of failing when the printer has no drawer.
		if (!printer.isDrawer()) return false;
		openDrawerInternal();
		return true;
	}
	public void openDrawerInternal() throws FiskalException {
		// Silently does nothing without a drawer, so document methods can call it unconditionally.
		if (!printer.isDrawer()) return;
		trace(Nat.nox("Otvorenie zásuvky"));
		try {
			printer.openDrawer();
		}
		catch (Throwable e) {
			throw error(Nat.x("Chyba pri otváraní zásuvky"),e);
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

	//--------------------------------------------------------------------------
	//  Ostatné
	//--------------------------------------------------------------------------

	@Override
	public void printText(String pokladna, String cashier, String text, int flags) throws FiskalException {
		trace(Nat.nox("Nefiškálny doklad"));
		// Each flag is an independent bit: drawer, header and footer, and feed-and-cut.
		boolean drawer = (flags & FLAG_OPEN_DRAWER) != 0;
		boolean header = (flags & FLAG_PRINT_HEADER) != 0;
		boolean feed   = (flags & FLAG_FEED_AND_CUT) != 0;
		if (drawer) openDrawerInternal();
		// The id "---" keeps endJournal from marking free text as the last document for copying.
		startJournal("TEXT",new Date(),"---",0);
		if (header) writeHeader(pokladna,cashier,new Date());
		writeText(text);
		if (header) writeFooter();
		finish(feed);
		endJournal();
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

	@Override
	public void changeNoPrint(boolean noprint) {
		// Lines are still journaled while noprint is true; only printer output and finish are
		// skipped. join resets it to false.
		this.noprint = noprint;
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

	//--------------------------------------------------------------------------
	//  Funkcie
	//--------------------------------------------------------------------------

	@Override
	public int getDisplayWidth() {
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
	 * Always throws a FiskalException naming the operation, so value-returning callers never reach
	 * their return statements.
	 */
	private void notImplemented(String operation) throws FiskalException {
		throw error(Nat.x("Operácia '%1' nie je podporovaná",operation));
	}

	//--------------------------------------------------------------------------
	//  Other
	//--------------------------------------------------------------------------

	private FiskalException error(String text) {
		trace("!"+text);
		return new FiskalException(text);
	}
	private FiskalException error(String text, int errorCode) {
		trace("!"+text);
		return new FiskalException(text,errorCode);
	}
	private FiskalException error(String text, Throwable e) {
		trace("!"+text+"\n"+e.toString());
		return new FiskalException(text,e);
	}

	private void writeText(String info) throws FiskalException {
		// Wraps the text to width into the shared voucherWrapLines list, then prints each piece.
		TngUtilities.strWrap(voucherWrapLines,info,width);
		for (int i=0;i<voucherWrapLines.size();i++) printLine(voucherWrapLines.get(i));
	}

	private void writeLine(String left, String right) throws FiskalException {
		// Builds one width-wide line from a left label and a right value.
		String h = TngUtilities.strStretchCutLeft(left," ",right,width);
		printLine(h);
	}

	private void writeLineCenter(String line) throws FiskalException {
		printLine(TngUtilities.strPadCenter(line,width));
	}

	private void printLine(String line) throws FiskalException {
		// The journal gets the line before the noprint check, so copies match documents even when
		// printing is off.
		writeJournalLine(line);
		if (noprint) return;
		try {
			// A line starting with "<ean>" is printed as a barcode; anything but exactly 13
			// characters after the marker fails like a print error.
			if (line.startsWith("<ean>")) {
				String ean = line.substring("<ean>".length());
				if (ean.length()!=13) throw new Exception(Nat.x("Chybný čiarový kód %1",ean));
				printer.printEan(ean);
			}
			else {
				printer.printLine(line);
			}
		}
		catch (Exception e) {
			throw error(Nat.x("Chyba pri tlači"),e);
		}
	}

	/**
	 * Header formats: date and time are shown right-aligned on the first two header lines.
	 */
	private static final SimpleDateFormat sdfDatum = new SimpleDateFormat("dd.MM.yyyy");
	private static final SimpleDateFormat sdfCas   = new SimpleDateFormat("HH:mm:ss");
	private void writeHeader(String pokladna, String cashier, Date datum) throws FiskalException {
		// Requires eet to be set, since the header's first line shows its id.
		writeLine(Nat.nox("Provozovna: %1",eet.getId_provoz()),sdfDatum.format(datum));
		writeLine(Nat.nox("Pokladna: %1",pokladna)            ,sdfCas.format(datum));
		// The cashier line and the dodavatel block are printed only when non-empty.
		if (cashier!=null && cashier.length()!=0) printLine(Nat.nox("Pokladník: %1",cashier));
		if (dodavatel!=null && dodavatel.length()!=0) {
			writeSeparator();
			writeText(dodavatel);
		}
		writeSeparator();
	}

	private void writeFooter() throws FiskalException {
		printLine(TngUtilities.strRepeat('-',width));
	}

	private void writeSeparator() throws FiskalException {
		printLine(TngUtilities.strRepeat('-',width));
	}

	/**
	 * Skipped in noprint mode; feed decides whether the printer feeds and cuts.
	 */
	private void finish(boolean feed) throws FiskalException {
		if (noprint) return;
		try {
			printer.finish(feed);
		}
		catch(Throwable e) {
			throw error(Nat.x("Chyba pri tlači"),e);
		}
	}

	//--------------------------------------------------------------------------
	//  GET / SET
	//--------------------------------------------------------------------------

	public void setEet(Eet eet) {
		this.eet = eet;
	}
	public Eet getEet() {
		return eet;
	}

	public void setPrinter(PrinterText printer) {
		this.printer = printer;
		// The line width comes from the printer, replacing the default of 42, so the printer must
		// be set before anything is printed.
		width = printer.getWidth();
	}
	public PrinterText getPrinter() {
		return printer;
	}

	public void setDodavatel(String dodavatel) {
		this.dodavatel = dodavatel;
	}

	public void setVoucherFooter(String footer) {
		voucherFooter = footer;
	}

	//--------------------------------------------------------------------------
	//  Other
	//--------------------------------------------------------------------------

	private boolean traceing = false;
	private boolean isTrace() {
		return traceing;
	}
	private void trace(String line) {
		// Trace output goes to standard output only while traceing is true.
		if (traceing) System.out.println(line);
	}

	//-------- Desatinné konverzie --------

	private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws FiskalException {
		return fixDecimals(name,num,decimals,decimals);
	}
	/**
	 * Null values are refused with the item name; the scale is adjusted by
	 * TngUtilities.fixDecimals using the minimum, and a value with more decimals than the maximum
	 * is rejected, not rounded here.
	 */
	private BigDecimal fixDecimals(String name, BigDecimal num, int minDecimals, int maxDecinmals) throws FiskalException {
		if (num==null) throw error(Nat.x("Hodnota pre položku %1 nie je zadaná", name));
		num = TngUtilities.fixDecimals(num,minDecimals);
		if (num.scale()>maxDecinmals) throw error(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3",num,name,maxDecinmals));
		return num;
	}

	//-------- Tlač a žurnál --------

	private String   startJournalId = null;
	/**
	 * Id and report number of the document being written; endJournal copies them to the end*
	 * fields that copyLastDocument uses.
	 */
	private int      startJournalReportNumber = 0;
	private String   endJournalId   = null;
	private int      endJournalReportNumber =0;
	private FileWriter streamJournal;
	private static final long NANOS_IN_SECOND = 1000*1000*1000L;

	/**
	 * One directory per year (jrn/20yy) and one file per day (jrn_20yymmdd.txt), both built from
	 * the six-digit yyMMdd string.
	 */
	private String getJournalDir(String yymmdd) {
		return "jrn/20"+yymmdd.substring(0,2);
	}
	private String getJournalName(String yymmdd) {
		return "jrn_20"+yymmdd+".txt";
	}
	/**
	 * Closes any previous journal; a null type opens none. Otherwise it appends to the day's file
	 * and writes a #START line that readJournalDoc later finds by id.
	 */
	private void startJournal(String type, Date date, String id, int cdok) throws FiskalException {
		closeJournal();
		if (type==null) return;
		startJournalId = id;
		startJournalReportNumber = getReportNumber(date);
		String yymmdd = sdfYYMMDD.format(date);
		File dir  = new File(getJournalDir(yymmdd));
		if (!dir.isDirectory()) if (!dir.mkdirs()) throw error(Nat.x("Nie je možné vytvoriť adresár %1",dir.getAbsolutePath()));
		File file = new File(dir,getJournalName(yymmdd));
		// Opening in append mode lets all documents of a day collect in one file.
		try                        {streamJournal = new FileWriter(file,true);}
		catch (Throwable e)        {throw error(Nat.x("Chyba pri zápise do žurnálu"),e);}
		writeJournalLine("#START; ID:"+id+"; DOC:"+cdok+"; TYPE:"+type);
	}
	/**
	 * Writes the #END marker readJournalDoc stops at, then flushes and closes the stream.
	 */
	private void endJournal() throws FiskalException {
		writeJournalLine("#END");
		try {
			streamJournal.flush();
			streamJournal.close();
			streamJournal = null;
		}
		catch (Throwable e) {
			throw error(Nat.x("Chyba pri zápise do žurnálu"),e);
		}
		if ("---".equals(startJournalId)) return;
		endJournalId           = startJournalId;
		endJournalReportNumber = startJournalReportNumber;
	}
	private void writeJournalLine(String line) throws FiskalException {
		// With no journal open, for example during a copy, lines are not recorded.
		if (streamJournal==null) return;
		try {
			streamJournal.write(line+"\n");
		}
		catch (Throwable e) {
			throw error(Nat.x("Chyba pri zápise do žurnálu"),e);
		}
	}
	private void closeJournal() {
		TngUtilities.closeSafe(streamJournal);
		streamJournal=null;
	}
	/**
	 * Turns the report number back into the file name and collects the lines between the matching
	 * #START and #END. For id "7", the line "#START; ID:7; DOC:..." matches but "#START; ID:70;"
	 * does not, thanks to the semicolon. If another #START comes before #END, the collected lines
	 * are dropped and the search goes on. A match that runs to end of file still returns true with
	 * its lines.
	 */
	private boolean readJournalDoc(int reportNumber, String id, ArrayList<String> docLines) throws FiskalException {
		docLines.clear();
		boolean exists = false;
		String startLine = "#START; ID:"+id+";";
		String yymmdd = Integer.toString(reportNumber);
		// Only six-digit numbers map to a file; anything else means not found.
		if (yymmdd.length()!=6) return false;
		File file = new File(getJournalDir(yymmdd),getJournalName(yymmdd));
		if (!file.exists()) return false;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			while (true) {
				String line = reader.readLine();
				if (line==null) break;
				if (exists) {
					if (line.equals("#END")) break;
					if (line.startsWith("#START;")) { // Entering next document
						exists = line.startsWith(startLine); // Document without #END between
						docLines.clear();
					}
					else {
						docLines.add(line);
					}
				}
				else {
					exists = line.startsWith(startLine);
				}
			}
		}
		catch (Throwable e) {
			throw error(Nat.x("Chyba pri čítaní žurnálu"),e);
		}
		finally {
			TngUtilities.closeSafe(reader);
		}
		return exists;
	}

	//-------- EET --------

	private void eetRegisterAndWrite(String pokladna, Date datum, int cdok, BigDecimal sumaWithZaokr, FiskalDocResult res) throws FiskalException {
		// A fatal EET error throws before any codes are printed. If sending was disabled, failed
		// with an exception or got no fatal answer, the FIK is missing and the PKP is printed in
		// its place.
		eetRegisterInit(   pokladna,datum,cdok,sumaWithZaokr,res);
		eetRegisterSend(res);
		if (res.eet_error!=null) throw error(Nat.x("Doklad nie je možné zaregistrovať")+"\n"+res.eet_error);
		writeText(Nat.nox("Režim tržby běžný"));
		writeText("BKP\u00a0"+res.bkp);
		writeText((res.fik!=null) ? "FIK\u00a0"+res.fik : "PKP\u00a0"+res.pkp);
	}
	/**
	 * Computes PKP and BKP from till, date, document number and rounded total, and stores both in
	 * the result before any sending.
	 */
	public void eetRegisterInit(String pokladna, Date datum, int cdok, BigDecimal sumaWithZaokr, FiskalDocResult res) throws FiskalException {
		try {
			eet.initDataAndCreatePkpAndBkp(pokladna,datum,Integer.toString(cdok),sumaWithZaokr);
			res.pkp=eet.getPkp();
			res.bkp=eet.getBkp();
		}
		catch (Throwable e) {
			throw error(Nat.x("Chyba pri vytváraní PKP a BKP"),e);
		}
	}
	/**
	 * Never throws: the outcome goes into res as fik, eet_error (bad VAT rate, fatal response, no
	 * FIK), eet_warning or eet_exception. lastRegisterSuccess is true only when a FIK arrives.
	 * While disabled it returns with none of these set.
	 */
	public void eetRegisterSend(FiskalDocResult res) {
		lastRegisterSuccess = false;
		if (eetIsDisabled()) return;
		try {
			eet.setData_overeni(false);
			eet.setData_prvni_zaslani(!res.canExists);
			res.eet_error = eetSetDataVats(res.vats);
			if (res.eet_error!=null) return;
			EetResponse r = eet.send("ID:"+res.id);
			if (r.isError()) {
				if (r.isErrorFatal()) {
					res.eet_error   = r.getError();
				}
				else {
					res.eet_warning = r.getError();
				}
				return;
			}
			if (r.fik==null || r.fik.length()==0) {
				res.eet_error = Nat.x("Nebol vrátený FIK ani chyba");
			}
			else {
				res.fik = r.fik;
				lastRegisterSuccess = true;
				if (r.hasWarnings()) res.eet_warning = r.warnings;
			}
		}
		catch (Throwable e) {
			TngUtilities.exceptionLog(e);
			res.eet_exception = e;
		}
	}

	/**
	 * Entries whose flag is not 'A' are moved into the zero-rate group with their whole gross as
	 * the base. The rest are summed per rate: two 21% entries with bases 100 and 50 and tax 21 and
	 * 10.50 give base 150 and tax 31.50. An unknown rate returns an error message instead of
	 * setting data.
	 */
	private String eetSetDataVats(ArrayList<FiskalVat> vats) throws Exception {
		FiskalVat vat1    = null;
		FiskalVat vat2    = null;
		FiskalVat vat3    = null;
		FiskalVat vatZero = null;
		for (int i=0;i<vats.size();i++) {
			FiskalVat v = vats.get(i);
			if (v.flgDph!='A') v = new FiskalVat(FiskalVat.TAX_ZERO,'A', v.sdph,FiskalVat.PRICE_ZERO,v.sdph);
			if (v.sadzba.compareTo(SADZBA1)==0) { // 21
				vat1 = vatCumulate(vat1,v);
			}
			else if (v.sadzba.compareTo(SADZBA2)==0) { // 15
				vat2 = vatCumulate(vat2,v);
			}
			else if (v.sadzba.compareTo(SADZBA3)==0) { // 10
				vat3 = vatCumulate(vat3,v);
			}
			else if (v.sadzba.signum()==0) { // 0
				vatZero = vatCumulate(vatZero,v);
			}
			else {
				return Nat.x("Nepovolená sadzba DPH %1%",v.sadzba);
			}
		}
		// Only groups that occur are passed to eet.
		if (vat1    !=null) {eet.setData_zakl_dan1(vat1.bdph);   eet.setData_dan1(vat1.dan);}
		if (vat2    !=null) {eet.setData_zakl_dan2(vat2.bdph);   eet.setData_dan2(vat2.dan);}
		if (vat3    !=null) {eet.setData_zakl_dan3(vat3.bdph);   eet.setData_dan3(vat3.dan);}
		if (vatZero !=null) {eet.setData_zakl_nepodl_dph(vatZero.bdph);}
		return null;
	}

	private FiskalVat vatCumulate(FiskalVat dest, FiskalVat item) {
		// The first item is copied into a new object, so summing never changes the document's own
		// VAT entries.
		if (dest==null) return new FiskalVat(item.sadzba,'A',item.bdph,item.dan,item.sdph);
		dest.bdph = dest.bdph.add(item.bdph);
		dest.dan  = dest.dan .add(item.dan );
		dest.sdph = dest.sdph.add(item.sdph);
		return dest;
	}

	private long disabledStartNanoTime = 0;
	private int  disableDelayInSeconds = 0;
	/**
	 * Stores the delay in seconds (5 minutes gives 300) and the start time; 0 minutes means
	 * sending is never disabled.
	 */
	public void eetSetDisable(int minutes) {
		disableDelayInSeconds = minutes*60;
		disabledStartNanoTime = System.nanoTime();
	}
	public boolean eetIsDisabled() {
		if (disableDelayInSeconds==0) return false;
		// nanoTime is measured from the start mark; once the delay has passed, the delay is
		// cleared, so later calls return false straight away.
		int seconds = (int)((System.nanoTime()-disabledStartNanoTime)/NANOS_IN_SECOND);
		if (seconds<disableDelayInSeconds) return true;
		disableDelayInSeconds = 0;
		return false;
	}
	public boolean getLastRegisterSuccess() {
		return lastRegisterSuccess;
	}

	//--------------------------------------------------------------------------
	//  CONSTANT
	//--------------------------------------------------------------------------

	public static final String NAME              = Nat.nox("Etržby ČR");
	/**
	 * Empty defaults leave out the dodavatel block in the header and the receipt footer text.
	 */
	public static final String DEF_DODAVATEL     = "";
	public static final String DEF_VOUCHER_FOOTER= "";

	private static final String ID_NONFISCAL     = "---";

	/**
	 * Same yyMMdd pattern as getReportNumber, so a report number always maps back to its journal
	 * file.
	 */
	private static final SimpleDateFormat sdfYYMMDD = new SimpleDateFormat("yyMMdd");

	//--------------------------------------------------------------------------
	//  VARIABLE
	//--------------------------------------------------------------------------

	private int     width                    = 42;
	private String  dodavatel                = DEF_DODAVATEL;
	private String  voucherFooter            = DEF_VOUCHER_FOOTER;
	/**
	 * Name of the current connection, or null when none is joined.
	 */
	private String  joined;
	private boolean opened;
	/**
	 * When true, lines are journaled but not printed.
	 */
	private boolean noprint;

	private PrinterText printer;
	private Eet     eet;
	private boolean lastRegisterSuccess;
	/**
	 * Scratch list reused by every writeText call.
	 */
	private ArrayList<String> voucherWrapLines=new ArrayList<String>();

}
