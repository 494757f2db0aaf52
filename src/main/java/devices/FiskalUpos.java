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
* fiskalny tlaciar cez protokol UPOS
*/

public class FiskalUpos implements Fiskal
{
	/*-------------------------------------------------------------------------------*\
										Konstanty
	\*-------------------------------------------------------------------------------*/

	/** nazov objektu */
	public static final String NAME = Nat.nox("Upos");

	/** defaultne hodnoty parametrov */
	public static final String	DEF_COMPORT_PARAMS		= "";
	public static final boolean	DEF_DRAWER_ENABLED		= false;
	public static final String	DEF_VOUCHER_FOOTER		= null;
	public static final String	DEF_DISPLAY_IDLE		= "<datetime>";
	public static final String	DEF_DISPLAY_CLOSE		= null;

	/*-------------------------------------------------------------------------------*\
										Premenne
	\*-------------------------------------------------------------------------------*/

	/** nespravovane hodnoty */
	private SerialPort serialPort;
	private OutputStream outputStream;
	private InputStream inputStream;
	private TngLogFile log;
	private TngProgressable progress;

	/** nastavovane hodnoty */
	private String	port;
	private boolean drawerEnabled;
	private String[] voucherFooterLines;
	private String[] displayIdleLines;
	private String[] displayCloseLines;
	private String workingDir;
	private boolean logging;

	/** rezervovany joins */
	private String joined;

	/** zistene pri inicializacii */
	private boolean opened;
	private boolean online;
	private String dkpNumber;
	private BigDecimal[] dphLayers;
	private String modelName;
	private String modelType;
	private String firmwareVersion;
	private int displayWidth;

	/** parametre protokola */
	private static final int displayRows = 2;
	private static final int maxLineWidth = 40;

	private static final char ACK = 0x06;
	private static final char NAK = 0x15;
	private static final char ESC = 0x1b;
	private static final char MFB = (char)0xb0;
	private static final char MFB1 = (char)0xb1;
	private static final char MFB2 = (char)0xb2;
	private static final char MFE = (char)0xb3;
	private static final char LF = '\n';

	/** pracovne premenne */
	private StringBuilder command;
	private StringBuilder answer;
	private FiskalDocRecovery recovery;
	private ArrayList<String> voucherWrapLines;

	/*-------------------------------------------------------------------------------*\
									Verejne metody
	\*-------------------------------------------------------------------------------*/

	/**
	* vytvorenie objektu
	*/
	public FiskalUpos()
	{
		log = new TngLogFile();
		command = new StringBuilder(128);
		answer = new StringBuilder(128);
		recovery = new FiskalDocRecovery();
		voucherWrapLines = new ArrayList<String>();

		deinitialize();
		setVoucherFooter(DEF_VOUCHER_FOOTER);
		setDisplayIdle(DEF_DISPLAY_IDLE);
		setDisplayClose(DEF_DISPLAY_CLOSE);
	}

	/**
	* ziskanie nazvu objektu
	* @return text s nazvom objektu
	*/
	@Override
	public String getName()
	{
		return NAME;
	}

	/** nazvy internych spojeni */
	private static String JOIN_OPEN = "Open";
	private static String JOIN_CLOSE = "Close";

	/** pocitadla dokladov */
	private static final String COUNTER_FISCAL = "day_n.printouts_fis";
	private static final String COUNTER_CASH_IN = "day_n.pay_in";
	private static final String COUNTER_CASH_OUT = "day_n.pay_out";

	/**
	* otvorenie zariadenia, start pracovania
	* @exception FiskalException
	*/
	@Override
	public void open() throws FiskalException
	{
		// open
		close();
		if (logging) log.open(new File(workingDir, "log"), "upos");
		try
		{
			recovery.open(workingDir);
			TngPorts.refreshSerialPorts();
		}
		catch (Throwable e) { throw error(Nat.x("Chyba inicializácie fiškálneho modulu %1", NAME), e); }

		// join open and unjoin (spojenie neostane otvorene)
		try
		{
			join(JOIN_OPEN);
			opened = true;
		}
		finally { unjoin(JOIN_OPEN); }
	}

	/**
	* zistenie, ci je zariadenie otvorene
	* @return true, ak je zariadenie uspesne otvorene, else false
	*/
	@Override
	public boolean isOpened()
	{
		return opened;
	}

	/**
	* zatvorenie zariadenia, stop pracovania
	*/
	@Override
	public void close()
	{
		// zrusime spojenie
		if ((opened == true) && (online == true))
		{
			try
			{
				// join close a zatvorenie displeja
				join(JOIN_CLOSE);
				displayClose();
			}
			catch (Throwable e) { TngUtilities.exceptionLog(e); }
			unjoin(JOIN_CLOSE);
		}
		joined = null;
		progress = null;

		// close
		opened = false;
		online = false;
		serialPortClose();
		deinitialize();
		recovery.close();
		log.close();
	}

	/**
	* vytvorenie spojenia do fiskalneho modulu
	* @param joinName - nazov spojenia
	* @exception FiskalException
	*/
	@Override
	public void join(String joinName) throws FiskalException
	{
		join(joinName, null);
	}

	/**
	* vytvorenie spojenia do fiskalneho modulu
	* @param joinName - nazov spojenia
	* @param progress - objekt na zobrazenie progressu
	* @exception FiskalException
	*/
	@Override
	public void join(String joinName, TngProgressable progress) throws FiskalException
	{
		// over vstup a otvorenost
		if ((joinName == null) || (joinName.length() == 0))
			throw error(Nat.x("Nie je zadaný názov pripojenia"));
		log.writeSeparator();
		log.write(Nat.nox("Vytvorenie spojenia (%1)", joinName));
		if ((joinName != JOIN_OPEN) && (opened == false))
			throw error(Nat.x("Fiškálny modul %1 ešte nebol otvorený", NAME), 998);

		// over, ze neexistuje joined
		if (joined != null)
			throw error(Nat.x("S fiškálnym modulom %1 nie je možné vytvoriť spojenie (%2), pretože už je vytvorené spojenie (%3)", NAME, joinName, joined));

		// nastav progres
		this.progress = progress;

		// pre istotu prepoj
		reconnect();

		// zotavenie posledneho dokladu
		if (joinName != JOIN_CLOSE)
			recoveryResolve();

		// vytvor join
		joined = joinName;
	}

	/**
	* zrusenie spojenia
	* @param unjoinName - nazov pripojenia, ktore ide odpojit
	*/
	@Override
	public void unjoin(String unjoinName)
	{
		// over vstup - chyba, ale ignoruj...
		if (log.isOpened())
		{
			log.write(Nat.nox("Zrušenie spojenia (%1)", unjoinName));
			if ((joined != null) && (joined.equals(unjoinName) == false))
				log.write(Nat.nox("!Vytvorené spojenie je iné (%1)", joined));
		}

		// zruš join stavy
		joined = null;
		progress = null;

		// done
		if (log.isOpened())
			log.write(Nat.nox("Spojenie zrušené (%1)", unjoinName));
	}

	/**
	* opatovne vytvorenie komunikacie s fiskalnym modulom
	* @exception FiskalException
	*/
	private void reconnect() throws FiskalException
	{
		if (serialPort != null)
		{
			// over
			if (checkOnline() == true) return;

			// zavri komunikaciu
			online = false;
			serialPortClose();
		}

		// otvor s inicializaciou
		serialPortOpen(port);
		initialize();
	}

	/**
	* test podpory prikazu
	* @param cmd - cmd identifikator
	* @return true, ak je podporovane
	*/
	@Override
	public boolean hasCommand(int cmd)
	{
		// nepodporovane prikazy
		if ((cmd == CMD_NEED_REPORT_DZ) ||
				(cmd == CMD_CLEAR_WARNINGS) ||
				(cmd == CMD_NO_PRINT)
		   ) return false;

		// inak podporujem
		return true;
	}

	/**
	* vrati identifikator fiskalneho modulu
	* @return identifikator modulu (ako v archive)
	*/
	private String getFiskalId()
	{
		if (dkpNumber.length() < 6) return "000000";
		return TngUtilities.strLeft(dkpNumber, 3) + TngUtilities.strRight(dkpNumber, 3);
	}

	/**
	* ziskanie maximalnej sirky textu, ktoru sme schopny spracovat v riadku
	* @return maximalny pocet znakov v riadku
	*/
	@Override
	public int getTextWidth()
	{
		return maxLineWidth;
	}

	/**
	* ziskanie maximalnej sirky textu info v jednom riadku
	* @return maximalny pocet znakov v riadku
	*/
	@Override
	public int getInfoWidth()
	{
		return maxLineWidth;
	}

	/**
	* ziskanie maximalnej velkosti voucher riadkov
	* @return maximalny pocet riadkov
	*/
	@Override
	public int getVoucherMaxRows()
	{
		return 0x100;
	}

	/**
	* ziskanie maximalneho poctu desatinnych cifier, ktore podporuje mnozstvo
	* @return maximalny pocet desatinnych cifier
	*/
	@Override
	public int getQuantityMaxDecimals()
	{
		return 4;
	}

	/**
	* ziskanie maximalneho poctu desatinnych cifier, ktore podporuje cena
	* @return maximalny pocet desatinnych cifier
	*/
	@Override
	public int getPriceMaxDecimals()
	{
		return 4;
	}

	/**
	* zistenie cisla dennej uzavierky = aktualne uzavierky+1
	* @return cislo dennej uzaverky
	* @exception FiskalException
	*/
	@Override
	public int getReportNumber() throws FiskalException
	{
		log.write(Nat.nox("Zistenie čísla dennej uzávierky"));
		sendCmdAndRecvAnswer("");
		int reportNumber = getAnswerInt() + 1;
		log.write(Nat.nox("Číslo dennej uzávierky je %1", reportNumber));
		return reportNumber;
	}

	/**
	* ziskanie datumu dennej uzavierky podla fiskalneho casu
	* @return datum (tzn. rok, mesiac, den)
	* @exception FiskalException
	*/
	@Override
	public Date getReportDate() throws FiskalException
	{
		log.write(Nat.nox("Zistenie dátumu dennej uzávierky"));
		Date datum = getDateTime();
		datum = TngUtilities.dateOnly(datum);
		log.write(Nat.nox("Dátum dennej uzávierky je %1", TngUtilities.dateToStr(datum)));
		return datum;
	}

	/**
	* zistenie informacii o fiskalnom module
	* @return - retazec formatovanych informacii o fiskalnom module
	* @exception FiskalException
	*/
	@Override
	public String getInfo() throws FiskalException
	{
		log.write(Nat.nox("Informácie o fiškálnom module"));
		String model, info;

		//update vsetko, teda realne spojenie a overenie spravnosti modelu a id
		initialize();
		getStatus();

		// builduj informacie
		model = NAME + " " + modelName + " " + modelType;
		info = Nat.x("", model);
		info += "\n" + Nat.x("Firmware: %1", firmwareVersion);
		info += "\n" + Nat.x("Pripojenie: %1", port);
		info += "\n" + Nat.x("Uzávierka: %1 od %2", getReportNumber(), TngUtilities.dateToStr(getReportDate()));
		info += "\n" + Nat.x("Číslo posledného dokladu: %1", getDocNumberLast('A'));
		info += "\n" + Nat.x("", getTextWidth());
		info += "\n" + Nat.x("", "" + displayWidth);
		info += "\n" + infoDphLayers();
		info += "\n" + Nat.x("Počet desatín v množstve: %1", getQuantityMaxDecimals());
		info += "\n" + Nat.x("Počet desatín v cene: %1", getPriceMaxDecimals());
		info += "\n" + Nat.x("", (statusBatteryLow == true) ? Nat.x("slabá"): Nat.x("dobrá"));
		info += "\n" + Nat.x("Rozdiel času: %1", (statusTimeDiff == 0) ? Nat.x("žiaden"): TngUtilities.minutyToStr(statusTimeDiff));
		info += "\n" + Nat.x("Pamäť uzávierok: %1", (statusFmLow == true) ? Nat.x("menej ako 30"): Nat.x(""));
		info += "\n" + Nat.x("Voľná pamäť žurnálov: %1%", getFreeMemory());

		// return
		return info;
	}

	/**
	* overenie vhodnosti celkovej sumy faktury a jej zaokruhlenie podla typu fiskalnej kasy
	* @param total suma
	* @return vrati nezmenenu sumu
	*/
	@Override
	public BigDecimal roundTotal(BigDecimal total)
	{
		return total;
	}

	/**
	* zistenie podpory danovej sadzby
	* @param sadzbaa - sadzba DPH v percentach
	* @return true=sadzbaa je podporovana, false=sadzbaa nie je podporovana
	*/
	@Override
	public boolean hasTax(BigDecimal sadzbaa)
	{
		if (findDphIndex(sadzbaa) >= 0) return true;
		return false;
	}

	/**
	* ziskanie stavu tlace
	* @param rc musi byt vytvoreny a len sa naplni
	* @return true, ak je doklad uspesne ukonceny, else false
	* @exception FiskalException
	*/
	@Override
	public boolean isPrinted(String id, Date datum, FiskalDocResult rc) throws FiskalException
	{
		log.write(Nat.nox("Zistenie ukončenia dokladu %1", id));
		try { rc.printed = recovery.findInArchive(id, datum, rc); }
		catch (Exception e) { throw error(e); }
		if (rc.printed)
			log.write(Nat.nox("Doklad %1 už bol úspešne ukončený", id));
		else
			log.write(Nat.nox("Doklad %1 nebol ukončený", id));
		return rc.printed;
	}

	/**
	* inicializacia DocResultCode
	* @param rc - kod vysledku
	* @exception FiskalException
	*/
	private void initDocResult(FiskalDocResult rc, String id, char type) throws FiskalException
	{
		rc.id = id;
		rc.type = type;
		rc.printed = false;
		rc.canExists = true;
		rc.vats.clear();
		rc.fiskalId = getFiskalId();
		rc.reportNumber = getReportNumber();
		rc.reportDate = getReportDate();
		rc.docNumber = getDocNumberLast(type) + 1;
	}

	/**
	* zistenie cisla posledneho dokladu pre dany typ dokladu
	* @param type - typ dokladu A,B,C,D
	* @return cislo posledneho dokladu daneho typu
	* @exception FiskalException
	*/
	private int getDocNumberLast(char type) throws FiskalException
	{
		// over format
		String counter;
		if (type == 'A')
			counter = "";
		else if (type == 'B')
			counter = "";
		else if (type == 'C')
			counter = "";
		else if (type == 'D')
			counter = "";
		else
			throw error(Nat.x("Typ dokladu %1 je chybný"));

		// zisti a vrat cislo
		log.write(Nat.nox("Zistenie čísla posledného dokladu"));
		sendCmdAndRecvAnswer("" + counter + ESC + MFE);
		int docNumber = getAnswerInt();
		log.write(Nat.nox("Číslo posledného dokladu je %1", docNumber));
		return docNumber;
	}

	/**
	* tlac hotovostneho vkladu
	* @param pokladna - identifikator pokladne
	* @param cashier - identifikator pokladnika
	* @param info - popis vkladu
	* @param suma - suma vkladu
	* @param id - id dokladu
	* @param cdok - cislo dokladu
	* @param datum - dokladu
	* @param rc musi byt vytvoreny a len sa naplni
	* @exception FiskalException
	*/
	@Override
	public void cashIn(String pokladna, String cashier, String info, BigDecimal suma, String id, int cdok, Date datum, FiskalDocResult rc) throws FiskalException
	{
		log.write(Nat.nox("Vklad hotovosti, suma: %1, id: %2", suma, id));

		// over zadanie a vypocitaj format
		suma = fixDecimals(Nat.x("Vklad"), suma, 2);
		if (suma.signum() < 1) throw error(Nat.x("Suma vkladu je záporná"));

		// inicializuj, otvor zasuvku, vstup
		setPokladnaCashierAndReset(pokladna, cashier);
		openDrawerInternal();

		// popis (prvych 10 riadkov)
		String description = descriptionLines(info);

		// zapis transakciu, sumu a popis, koniec
		initDocResult(rc, id, 'C');
		recoveryWrite(rc);
		sendCmdAndRecvAck("" + suma.toString() + ESC + MFB1 + description + ESC + MFE);
		rc.printed = true;
		recoveryCommit();
	}

	/**
	* tlac hotovostneho vyberu
	* @param pokladna - identifikator pokladne
	* @param cashier - identifikator pokladnika
	* @param info - popis vyberu
	* @param suma - suma vyberu
	* @param id - id dokladu
	* @param cdok - cislo dokladu
	* @param datum - dokladu
	* @param rc musi byt vytvoreny a len sa naplni
	* @exception FiskalException
	*/
	@Override
	public void cashOut(String pokladna, String cashier, String info, BigDecimal suma, String id, int cdok, Date datum, FiskalDocResult rc) throws FiskalException
	{
		log.write(Nat.nox("Výber hotovosti, suma: %1, id: %2", suma, id));

		// over zadanie a vypocitaj format
		suma = fixDecimals(Nat.x("Výber"), suma, 2);
		if (suma.signum() < 1) throw error(Nat.x("Suma výberu je záporná"));

		// inicializuj, otvor zasuvku, vstup
		setPokladnaCashierAndReset(pokladna, cashier);
		openDrawerInternal();

		// popis (prvych 10 riadkov)
		String description = descriptionLines(info);

		// zapis transakciu, sumu a popis, koniec
		initDocResult(rc, id, 'D');
		recoveryWrite(rc);
		sendCmdAndRecvAck("" + suma.toString() + ESC + MFB1 + description + ESC + MFE);
		rc.printed = true;
		recoveryCommit();
	}

	/**
	* tlac uhrady faktury (alebo dobropisu)
	* @param pokladna - identifikator pokladne
	* @param cashier - identifikator pokladnika
	* @param fa - identifikator faktury
	* @param info - informacie k doplnujucemu dokladu
	* @param suma - suma uhrady faktury (alebo navratky pre dobropis)
	* @param id - id dokladu
	* @param cdok - cislo dokladu
	* @param datum - dokladu
	* @param platby - zoznam platieb
	* @param rc musi byt vytvoreny a len sa naplni
	* @exception FiskalException
	*/
	@Override
	public void invoice(String pokladna, String cashier, String fa, String info, BigDecimal suma, String id, int cdok, Date datum, List<FiskalPay> platby, FiskalDocResult rc) throws FiskalException
	{
		log.write(Nat.nox("Štart úhrady faktúry %1, id: %2", fa, id));

		// over
		if (suma.signum() == 0) throw error(Nat.x("Suma úhrady je nulová"));

		// inicializuj
		setPokladnaCashierAndReset(pokladna, cashier);
		suma = fixDecimals(Nat.x("Úhrada faktúry"), suma, 2);
		char correction = (suma.signum() >= 0) ? 'a' : 'c';

		// zasuvka
		openDrawerInternal();

		// doklad (vzdy pozitivna hodnota)
		String description = stringToUpos(fa);
		sendCmdAndRecvAck("" + description + LF + (suma.abs()).toString() + LF + correction + ESC + MFE);

		// info rozdelene riadok
		if (info != null && info.length() != 0)
		{
			voucherLine(TngUtilities.strRepeat('-', getInfoWidth()));
			TngUtilities.strWrap(voucherWrapLines, info, getInfoWidth());
			for (int i = 0;  (i < voucherWrapLines.size()) && (i < 10);  i++)
				voucherLine(voucherWrapLines.get(i));
		}

		// platby (nekontrolujeme, ze ci sa naozaj uhradi cela faktura)
		voucherPlatby(platby, suma);

		// doklad rozpracovany + koniec
		initDocResult(rc, id, 'B');
		recoveryWrite(rc);
		log.write(Nat.nox("Koniec úhrady faktúry"));
		sendCmdAndRecvAck("");
		rc.printed = true;
		recoveryCommit();
	}

	/**
	* zacatie vystavovania uctenky
	* @param pokladna - identifikator pokladne
	* @param cashier - identifikator pokladnika
	* @param info - text na zaciatku uctenky
	* @param id - id dokladu
	* @param cdok - cislo dokladu
	* @param datum - dokladu
	* @exception FiskalException
	*/
	@Override
	public void voucherStart(String pokladna, String cashier, String info, String id, int cdok, Date datum) throws FiskalException
	{
		log.write(Nat.nox("Štart účtenky, id: %1", id));
		voucherId = id;
		voucherVats = new ArrayList<FiskalVat>();

		// inicializuj, dodatocne vytlac text, separacna ciara
		setPokladnaCashierAndReset(pokladna, cashier);
		openDrawerInternal();
		sendCmdAndRecvAck("");
		voucherText(info);
		voucherLine(TngUtilities.strRepeat('-', getInfoWidth()));
	}

	/**
	* tlac polozky fiskalneho voucher
	* @param info - nazov polozky
	* @param mj - merna jednotka polozky
	* @param mn - mnozstvo polozky
	* @param cena - cena polozky s DPH 1MJ polozky
	* @param suma - suma polozky, 0.00 = len informacia o polozke
	* @param zlava - zlava polozky v %, null=ziadna
	* @param dph - sadzba DPH v % (0..100)
	* @param flgDph ako tlacit DPH text
	* @param printCompress ak je true, povinne musi zmensit MJ, mn, cena na max sirku dane FM (iba ak je potreba)
	* @exception FiskalException
	*/
	@Override
	public void voucherItem(String info, String mj, BigDecimal mn, BigDecimal cena, BigDecimal suma, BigDecimal zlava, BigDecimal dph, char flgDph, boolean printCompress) throws FiskalException
	{
		if (log.isOpened())
			log.write(Nat.nox("Položka: %1, mj: %2, mn: %3, cena: %4, suma: %5, zľava: %6%, dph: %7% %8",
						info.replace('\n',' '), mj, mn, cena, suma, zlava, dph, flgDph));

		// uprav zaokruhlovacie chyby
		mn = fixDecimals(Nat.x(""), mn, 4);
		suma = fixDecimals(Nat.x("Suma"), suma, 2);
		cena = fixDecimals(Nat.x("Cena"), cena, 2, 4);
		dph = fixDecimals(Nat.x(""), dph, 0, 2);

		// DPH len ako info ('B'), tak pridaj sadzbu do textu
		if (flgDph == 'B')
			info = "" + TngUtilities.numberToString(dph) + "% " + info;

		// pripocitaj do dphs, mimo 'A' sa tlaci s nulovou sadzbou
		FiskalVat.addSdph(voucherVats, suma, dph, flgDph);
		if (flgDph != 'A') dph = FiskalVat.TAX_ZERO;

		// ak je suma nulova, tak len tlac/info
		if (suma.signum() == 0)
		{
			voucherItemNoPrice(info, mj, mn);
			return;
		}

		// najdi dph
		int dphIndex = findDphIndex(dph);
		if (dphIndex < 0) throw error(Nat.x("DPH sadzba %1% nebola nájdená vo fiškálnom module", dph));

		// tlac info text
		voucherText(info);

		// uprav sumu a znamienka mnozstva a ceny
		suma = suma.abs();
		if (cena.signum() < 0) { mn = mn.negate();  cena = cena.negate(); }
		boolean refund = mn.signum() < 0;
		if (refund) mn = mn.negate();

		// uprav mj a zlavu
		mj = ((mj == null) || (mj.length() == 0)) ? " " : mj;
		mj = TngUtilities.strLeft(mj, 30);
		String z = "   ";
		if (zlava != null)
			z += " " + Nat.x("", TngUtilities.numberToString(zlava));

		// cmd
		StringBuilder params = new StringBuilder(128);
		if (refund) params.append('d'); else params.append('D');
		params.append(stringToUpos(z));
		params.append(LF);
		params.append(mn.toString());
		params.append(LF);
		params.append(cena.toString());
		params.append(LF);
		params.append(stringToUpos(mj));
		if (refund) { params.append(LF); params.append('a'); params.append(ESC); params.append(MFB1); params.append('E'); } 
		else { params.append(ESC);  params.append(MFB1); params.append('a'); }
		params.append(suma.abs().toString());
		params.append(ESC);  params.append(MFB2); params.append((char)('A' + dphIndex));
		sendCmdAndRecvAck("" + params.toString() + ESC + MFE);
	}

	/**
	* tlac zlavy fiskalneho voucher = ako polozka, ale mn=1 a cena=suma
	* @param info - nazov zlavy
	* @param suma - suma zlavy
	* @param dph - sadzba DPH v % (0..100)
	* @param flgDph ako tlacit DPH text
	* @exception FiskalException
	*/
	@Override
	public void voucherDiscount(String info, BigDecimal suma, BigDecimal dph, char flgDph) throws FiskalException
	{
		voucherItem(info, null, BigDecimal.ONE, suma, suma, null, dph, flgDph, false);
	}

	/**
	* tlac informacneho textu do fiskalneho vouchera = len tlac textu
	* @param info text riadku bez zmeny
	* @exception FiskalException
	*/
	@Override
	public void voucherInfo(String info) throws FiskalException
	{
		log.write(Nat.nox("Info: %1", info));
		voucherText(info);
	}

	/**
	* tlac polozky fiskalneho voucher (bez ceny) = len info text
	* @param info - nazov polozky
	* @param mj - merna jednotka polozky
	* @param mn - mnozstvo polozky
	* @exception FiskalException
	*/
	private void voucherItemNoPrice(String info, String mj, BigDecimal mn) throws FiskalException
	{
		mn = fixDecimals(Nat.x(""), mn, 0, 4);
		StringBuilder text = new StringBuilder(64);
		text.append(info);
		text.append(' ');
		text.append(TngUtilities.numberToString(mn));
		if ((mj != null) && (mj.length() != 0)) { text.append('\u00a0');  text.append(mj); }
		voucherText(text.toString());
	}

	/**
	* tlac textu do fiskalneho vouchera, zalomeny na riadky
	* @param info text
	* @exception FiskalException
	*/
	private void voucherText(String info) throws FiskalException
	{
		// dlhy text rozdel na riadky
		TngUtilities.strWrap(voucherWrapLines, info, getInfoWidth());
		for (int i = 0;  i < voucherWrapLines.size();  i++)
			voucherLine(voucherWrapLines.get(i));
	}

	/**
	* tlac jedneho riadka fiskalneho vouchera
	* @param line vstupny textu riadku
	* @exception FiskalException
	*/
	private void voucherLine(String line) throws FiskalException
	{
		log.write(Nat.nox("Text:") + " " + line);
		line = TngUtilities.strLeft(line, getInfoWidth());
		line = stringToUpos(line);
		if (line.length() == 0) line = "";
		sendCmdAndRecvAck("" + line + ESC + MFE);
	}

	/**
	* pripravi popis dokladu z textu zalomeneho na riadky
	* @param info text
	* @return vrati popis (najviac 10 riadkov oddelenych LF)
	* @exception FiskalException
	*/
	private String descriptionLines(String info) throws FiskalException
	{
		// rozdel lines soft-wrap
		TngUtilities.strWrap(voucherWrapLines, info, getInfoWidth());
		if (voucherWrapLines.size() == 0) return "";

		// lines UPOS konvertni a daj do buffera
		StringBuilder buff = new StringBuilder(info.length() + 20);
		for (int i = 0;  (i < voucherWrapLines.size()) && (i < 10);  i++)
		{
			String line = voucherWrapLines.get(i);
			if (line.length() == 0) line = "";
			if (i != 0) buff.append(LF);
			buff.append(stringToUpos(line));
		}
		return buff.toString();
	}

	/**
	* ukoncenie vystavovania tlace fiskalneho vouchera
	* @param platby - zoznam platieb
	* @param rc musi byt vytvoreny a len sa naplni
	* @exception FiskalException
	*/
	@Override
	public void voucherEnd(List<FiskalPay> platby, FiskalDocResult rc) throws FiskalException
	{
		log.write(Nat.nox("Koniec účtenky"));

		// doklad rozpracovany
		initDocResult(rc, voucherId, 'A');

		// celkova suma a uhrada podla platieb
		BigDecimal total = FiskalVat.calcTotalSdph(voucherVats);
		sendCmdAndRecvAck("" + total.toString() + ESC + MFE);
		voucherPlatby(platby, total);

		// zavri a uloz dph do potvrdeneho rc
		voucherFooter(voucherFooterLines);
		resolveVoucherVats();
		rc.vats = voucherVats;

		// koniec
		recoveryWrite(rc);
		sendCmdAndRecvAck("");
		rc.printed = true;
		recoveryCommit();
	}

	/**
	* pomocna metoda pre zoradenie dph voucher sadzieb
	* @exception FiskalException
	*/
	private void resolveVoucherVats() throws FiskalException
	{
		FiskalVat.sort(voucherVats);
	}

	/**
	* tlac kopie posledneho dokladu
	* POZOR, NEPREVADZA KONTROLU FISKALNEHO VOUCHERA
	* @exception FiskalException
	*/
	@Override
	public void copyLastDocument() throws FiskalException
	{
		log.write(Nat.nox("Kópia posledného dokladu"));
		reset();
		sendCmdAndRecvAck("");
	}

	/**
	* tlac kopie zadaneho dokladu
	* POZOR, NEPREVADZA KONTROLU FISKALNEHO VOUCHERA
	* @param cmd identifikator prikazu (podporovane su 14 a 15)
	* @param reportNumber cislo dennej uzavierky
	* @param cdok cislo dokladu
	* @param datum datum vystavenia dokladu
	* @param id identifikator dokladu
	* @exception FiskalException
	*/
	@Override
	public void copyAnyDocument(int cmd, int reportNumber, int cdok, Date datum, String id) throws FiskalException
	{
		// over zmyslenost
		if ((cmd != CMD_VOUCHER) && (cmd != CMD_INVOICE))
			throw error(Nat.x("Kópia dokladu pre zvolený typ dokladu nie je podporovaná"));

		sendCmdAndRecvAck("" + Integer.toString(reportNumber) + LF + Integer.toString(cdok) + ESC + MFE);
	}

	/**
	* otvorenie zasuvky
	* @return true, ak je naozaj vykonane otvorenie
	* @exception FiskalException
	*/
	@Override
	public boolean openDrawer() throws FiskalException
	{
		if (drawerEnabled == false) return false;
		openDrawerInternal();
		return true;
	}

	/**
	* otvorenie zasuvky, ak je povolena
	* @exception FiskalException
	*/
	private void openDrawerInternal() throws FiskalException
	{
		if (drawerEnabled == false) return;
		log.write(Nat.nox("Otvorenie zásuvky"));
		sendCmdAndRecvAck("");
	}

	/**
	* zisti fiskalny datum a cas
	* @return datum a cas objekt
	* @exception FiskalException
	*/
	@Override
	public Date getDateTime() throws FiskalException
	{
		log.write(Nat.nox("Zistenie fiškálneho času"));
		sendCmdAndRecvAnswer("");
		String text = getAnswerString(0, 12);
		Date dt = strToDate(text, new SimpleDateFormat(""));
		log.write(Nat.nox("Fiškálny čas je %1", TngUtilities.dateTimeToStr(dt)));
		return dt;
	}

	/**
	* nastav fiskalny datum a cas podla systemoveho casu
	* @exception FiskalException
	*/
	@Override
	public void setDateTime() throws FiskalException
	{
		log.write(Nat.nox("Nastavenie fiškálneho času"));
		SimpleDateFormat sdf = new SimpleDateFormat("");
		String text = sdf.format(new Date());
		sendCmdAndRecvAnswer("" + text + ESC + MFE);
	}

	/**
	* tlac nefiskalneho textu
	* @param text vstupny text, bude delene wordwrapom
	* @param flags volba prace (1=otvorit zasuvku, 2=hlavicka)
	* @exception FiskalException
	*/
	@Override
	public void printText(String pokladna, String cashier, String text, int flags) throws FiskalException
	{
		log.write(Nat.nox("Nefiškálny doklad"));

		// over
		boolean drawer = (flags & FLAG_OPEN_DRAWER) != 0;
		boolean header = (flags & FLAG_PRINT_HEADER) != 0;

		// inicializuj
		setPokladnaCashierAndReset(pokladna, cashier);
		if (drawer) openDrawerInternal();

		// word wrap
		TngUtilities.strWrap(voucherWrapLines, text, 40);

		// zaciatok
		if (header)
		{
			sendCmdAndRecvAck("");
			String sep = TngUtilities.strRepeat('-', 40);
			sendCmdAndRecvAck("" + stringToUpos(sep) + ESC + MFE);
		}
		else
			sendCmdAndRecvAck("");

		// vstup & koniec
		for (int i = 0;  i < voucherWrapLines.size();  i++)
			printLine(voucherWrapLines.get(i));
		sendCmdAndRecvAck("");
	}

	/**
	* tlac jedneho riadka printText
	* @param line text riadku
	* @exception FiskalException
	*/
	private void printLine(String line) throws FiskalException
	{
		log.write(Nat.nox("Text:") + " " + line);
		if (line.startsWith(""))
		{
			printEan(line.substring("".length()));
			return;
		}
		sendCmdAndRecvAck("" + stringToUpos(line) + ESC + MFE);
	}

	/**
	* tlac EAN 13 ciarovych kodov
	* @param ean text ean kodu (13 cifier)
	* @exception FiskalException
	*/
	private void printEan(String ean) throws FiskalException
	{
		if (ean.length() != 13) throw error(Nat.x("Chybný čiarový kód %1", ean));
		sendCmdAndRecvAck("" + ean + ESC + MFE);
	}

	/**
	* test potreby vykonania DZ
	* @return true, ak je potrebna uzavierka
	* @exception FiskalException
	*/
	@Override
	public boolean needReportDZ() throws FiskalException
	{
		notImplemented(Nat.x("Zistenie potreby vykonať dennú uzávierku"));
		return false;
	}

	/**
	* vrati text chyby/info pre tlac
	* @return null=ok, else text chyby/info
	* @exception FiskalException
	*/
	@Override
	public String canPrint() throws FiskalException
	{
		log.write(Nat.nox("Zistenie stavu tlačiarne"));
		sendCmdAndRecvAnswer("");
		int w4 = getAnswerWord(10);
		if ((w4 & 0x40) != 0) return Nat.x("Kryt tlačiarne je otvorený");
		if ((w4 & 0x80) != 0) return Nat.x("V tlačiarni je zablokovaný papier");
		if ((w4 & 1) != 0) return Nat.x("");
		return null;
	}

	/**
	* prepnutie rezimu bez tlace (nepodporovane, nic nerobi)
	* @param noprint - rezim bez tlace
	*/
	@Override
	public void changeNoPrint(boolean noprint)
	{
	}

	/**
	* urci, ci je volna pamat fiskalneho modulu mala
	* @param freeMemory volna pamat v 0..100%
	* @return true, ak je volna pamat najviac 10%, else false
	*/
	@Override
	public boolean isFreeMemoryLow(int freeMemory)
	{
		// test
		return (freeMemory <= 10);
	}

	/** stav fiskalneho modulu */
	private static final int freeMemoryTable[] = {};
	private boolean statusBatteryLow;
	private boolean statusFmLow;
	private Date statusTime;
	private Date statusCurrentTime;
	private int statusTimeDiff;

	/**
	* ziskanie volnej pamate
	* @return volna pamat v percentach (0..100)
	* @exception FiskalException
	*/
	@Override
	public int getFreeMemory() throws FiskalException
	{
		log.write(Nat.nox("Zistenie voľnej pamäte"));
		sendCmdAndRecvAnswer("");
		int memoryWord = getAnswerWord(8);
		String low50 = ((memoryWord & 0x4000) != 0) ? Nat.nox("menej ako 50%") : Nat.nox("");
		String low25 = ((memoryWord & 0x8000) != 0) ? Nat.nox("menej ako 25%") : Nat.nox("");
		log.write(Nat.nox("Voľná pamäť je %1 a %2", low50, low25));

		// vystupny index podla najvyssich 2 bitov
		memoryWord >>= (16 - 2);
		int free = freeMemoryTable[memoryWord];
		log.write(Nat.nox("", free));
		return free;
	}

	/**
	* zisti varovania fiskalnej pokladne
	* @param warnings - zoznam varovani, vymaze sa a naplni
	* @exception FiskalException
	*/
	@Override
	public void getWarnings(List<String> warnings) throws FiskalException
	{
		warnings.clear();

		// zisti
		getStatus();

		// vyhodnot
		if (statusFmLow == true) warnings.add(Nat.x("Fiškálny modul potrebuje vymeniť pamäť, zostáva menej ako 30 uzávierok"));
		if (statusBatteryLow == true) warnings.add(Nat.x("Fiškálny modul potrebuje vymeniť záložnú batériu"));
		if (statusTimeDiff > 3)
			warnings.add(Nat.x("", TngUtilities.dateTimeToStr(statusTime), TngUtilities.dateTimeToStr(statusCurrentTime)));
	}

	/**
	* aktualizacia fiskalneho statusu
	* @exception FiskalException
	*/
	private void getStatus() throws FiskalException
	{
		// kapacita FM
		int fmWord;
		log.write(Nat.nox("Zistenie kapacity FM"));
		sendCmdAndRecvAnswer("");
		fmWord = getAnswerWord(8);
		statusFmLow = ((fmWord & 1) != 0);
		if (statusFmLow == true)
			log.write(Nat.nox("Zostáva menej ako 30 uzávierok"));
		else
			log.write(Nat.nox("Zostáva viac ako 30 uzávierok"));

		// baterka
		log.write(Nat.nox("Zistenie stavu záložnej batérie"));
		int batteryWord = getAnswerWord(14);
		statusBatteryLow = ((batteryWord & 0x4000) != 0);
		if (statusBatteryLow == true)
			log.write(Nat.nox(""));
		else
			log.write(Nat.nox(""));

		// rozdiel casu
		statusTimeDiff = aktualizeDateTimeSafe();
	}

	/**
	* porovna fiskalny cas s casom PC a pri rozdiele 3..60 minut nastavi fiskalny cas
	* @return rozdiel v minutach, 0 ak bol cas nastaveny
	* @exception FiskalException
	*/
	private int aktualizeDateTimeSafe() throws FiskalException
	{
		// nacitaj datum fiskalu a cas PC
		statusTime = getDateTime();
		statusCurrentTime = new java.util.Date();
		log.write(Nat.nox("", TngUtilities.dateTimeToStr(statusCurrentTime)));

		// zisti rozdiel
		long diff = (statusCurrentTime.getTime() - statusTime.getTime()) / 1000;
		diff = (diff < 0) ? -diff : diff;
		int minutes = (int)(diff / 60);

		// aktualizuj, ak je to urcene
		log.write(Nat.nox("Rozdiel medzi fiškálnym a PC časom je %1 minút", minutes));
		if ((minutes < 3) || (minutes > 60)) return minutes;

		// nastav fiskal na PC cas
		try { setDateTime(); minutes = 0; }
		catch (Throwable e) { }
		return minutes;
	}

	/**
	* zmazanie varovani (nepodporovane)
	* @exception FiskalException
	*/
	@Override
	public void clearWarnings() throws FiskalException
	{
		notImplemented(Nat.x("Zmazanie varovaní"));
	}

	/**
	* tlac dennej kontrolnej uzavierky (X)
	* @param pokladna - identifikator pokladne
	* @param cashier - identifikator pokladnika
	* @exception FiskalException
	*/
	@Override
	public void reportDX(String pokladna, String cashier) throws FiskalException
	{
		log.write(Nat.nox("Prehľadová uzávierka"));
		setPokladnaCashierAndReset(pokladna, cashier);
		sendCmdAndRecvAck("");
	}

	/**
	* tlac dennej uzavierky (Z) a archivacia zurnalov
	* @param pokladna - identifikator pokladne
	* @param cashier - identifikator pokladnika
	* @exception FiskalException
	*/
	@Override
	public void reportDZ(String pokladna, String cashier) throws FiskalException
	{
		log.write(Nat.nox("Denná uzávierka"));
		setPokladnaCashierAndReset(pokladna, cashier);
		sendCmdAndRecvAck("");
		waitForJournalDone(240000);
		archiveJournal();
	}

	/**
	* cakanie na vytvorenie zurnalu, najviac maxMilis
	* @exception FiskalException
	*/
	private void waitForJournalDone(long maxMilis) throws FiskalException
	{
		// start
		log.write(Nat.nox("Čakanie na vytvorenie žurnálu"));
		long start = System.currentTimeMillis();
		long finish = start + maxMilis;
		sleep(4000);

		// aktivny polling
		while (finish >= System.currentTimeMillis())
		{
			sendCmdAndRecvAnswer("");
			int journalWord = getAnswerWord(20);
			if ((journalWord & 0x1800) == 0)
			{
				log.write(Nat.nox("Čakanie ukončené po %1 ms, žurnál bol vytvorený", System.currentTimeMillis() - start));
				return;
			}
			sleep(500);
		}
		log.write(Nat.nox("Čakanie ukončené po %1 ms, žurnál zatiaľ nebol vytvorený", System.currentTimeMillis() - start));
	}

	/**
	* tlac intervalovej detailnej uzavierky
	* @param pokladna - identifikator pokladne
	* @param cashier - identifikator pokladnika
	* @param dateA - datum start
	* @param dateB - datum end
	* @exception FiskalException
	*/
	@Override
	public void reportIntervalDetailed(String pokladna, String cashier, java.util.Date dateA, java.util.Date dateB) throws FiskalException
	{
		reportInterval(pokladna, cashier, dateA, dateB, true);
	}

	/**
	* tlac intervalovej sumarnej uzavierky
	* @param pokladna - identifikator pokladne
	* @param cashier - identifikator pokladnika
	* @param dateA - datum start
	* @param dateB - datum end
	* @exception FiskalException
	*/
	@Override
	public void reportIntervalSummary(String pokladna, String cashier, java.util.Date dateA, java.util.Date dateB) throws FiskalException
	{
		reportInterval(pokladna, cashier, dateA, dateB, false);
	}

	/**
	* spolocna metoda pre tlac intervalovej uzavierky
	* @param pokladna - identifikator pokladne
	* @param cashier - identifikator pokladnika
	* @param dateA - datum start
	* @param dateB - datum end
	* @param detailed - true=detailna, false=sumarna
	* @exception FiskalException
	*/
	private void reportInterval(String pokladna, String cashier, java.util.Date dateA, java.util.Date dateB, boolean detailed) throws FiskalException
	{
		String det = (detailed == true) ? Nat.nox("podrobne") : Nat.nox("sumárne");
		log.write(Nat.nox("Intervalová uzávierka %1 za %2", det, TngUtilities.dateToStr(dateA) + " - " + TngUtilities.dateToStr(dateB)));

		// uzavierka
		setPokladnaCashierAndReset(pokladna, cashier);
		SimpleDateFormat sdf = new SimpleDateFormat("");
		String startPoint = sdf.format(dateA);
		String endPoint = sdf.format(dateB);
		sendCmdAndRecvAck(""  + ((detailed == true) ? "" : "") + startPoint + ESC + MFB1 + endPoint + ESC + MFE);
	}

	/**
	* dolna hlavicka fiskalneho vouchera
	* @exception FiskalException
	*/
	private void voucherFooter(String[] lines) throws FiskalException
	{
		// over, maximalne co sa zmesti
		if ((lines == null) || (lines.length == 0)) return;
		for (int i = 0;  (i < lines.length) && (i < 11);  i++)
		{
			// centruj
			String line = lines[i];
			if (line.length() < getInfoWidth())
				line = TngUtilities.strPadCenter(line, getInfoWidth());
			else if (line.length() > getInfoWidth())
				line = TngUtilities.strLeft(line, getInfoWidth());

			// tlac
			sendCmdAndRecvAck("" + stringToUpos(line) + ESC + MFE);
		}
	}

	/*-------------------------------------------------------------------------------*\
							Customer display metody
	\*-------------------------------------------------------------------------------*/

	/**
	* dlzka riadka pre displej
	* @return vrati pocet znakov v riadku displeja podla modelu
	* NEVOLA FISKALNU LOG
	*/
	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	* pocet riadkov pre displej
	* @return vrati pocet riadkov displeja
	* NEVOLA FISKALNU LOG
	*/
	@Override
	public int getDisplayRows()
	{
		return displayRows;
	}

	/**
	* zobrazenie idle obsahu, zapnutie zobrazenia v idle stave
	* @exception FiskalException
	*/
	@Override
	public void displayIdle() throws FiskalException
	{
		log.write(Nat.nox("Displej do idle režimu"));
		displayReset(displayIdleLines);
	}

	/**
	* zobrazenie riadku
	* @param position prvy riadok=1
	* @param line text bez LF na konci, dlhsi sa oreze, kratsi sa zarovna
	* @param align zarovnanie 'L', 'C', 'R'
	* @exception FiskalException
	*/
	@Override
	public void displayLine(int position, String line, char align) throws FiskalException
	{
		displayLineExt(position, line, align);
	}

	/**
	* zobrazenie riadku so zarovnanim
	* @param position prvy riadok=1
	* @param line text bez LF na konci
	* @param align zarovnanie 'L', 'C', 'R'
	* @exception FiskalException
	*/
	private void displayLineExt(int position, String line, char align) throws FiskalException
	{
		// over vstup
		log.write(Nat.nox("Zobrazenie riadka na displej, riadok: %1, zarovnanie: %2, text: %3", position, align, line));
		if ((position < 1) || (position > 2))
			throw error(Nat.x("Číslo riadka %1 je mimo rozsah", position));

		// prazdny riadok
		if ((line == null) || (line.length() == 0))
		{
			sendCmdAndRecvAck("" + (position - 1) + "" + ESC + MFE);
			return;
		}

		// uprav zarovnanie, konvertni Unicode-->Latin2
		if (line.length() < displayWidth)
		{
			if (align == 'R')
				line = TngUtilities.strPadRight(line, displayWidth);
			else if (align == 'C')
				line = TngUtilities.strPadCenter(line, displayWidth);
			else
				line = TngUtilities.strPadLeft(line, displayWidth);
		}
		else if (line.length() > displayWidth)
			line = TngUtilities.strLeft(line, displayWidth);
		line = TngConversion.unicodeToLatin2(line);

		// vypis (riadky cislovane od 0)
		sendCmdAndRecvAck("" + (position - 1) + line + ESC + MFE);
	}

	/**
	* zatvorenie zakaznickeho displeja, zobrazi close obsah
	*/
	private void displayClose()
	{
		log.write(Nat.nox("Zatvorenie zákazníckeho displeja"));
		try { displayReset(displayCloseLines); }
		catch (Throwable e) { TngUtilities.exceptionLog(e); }
	}

	/**
	* nastav displej na zadane riadky
	* @exception FiskalException
	*/
	private void displayReset(String[] lines) throws FiskalException
	{
		// nevypise nic
		if ((lines == null) || (lines.length == 0))
		{
			displayClearAll();
			return;
		}

		// ak prvy riadok <datetime>, tak automaticke zobrazovanie
		if (lines[0].startsWith("<datetime>"))
		{
			sendCmdAndRecvAck("");
			return;
		}

		// smaz displej
		displayClearAll();

		// vypis jednotlive riadky (default center)
		for (int i = 0;  (i < lines.length) && (i < displayRows);  i++)
		{
			String line = lines[i];
			if (line.length() == 0) continue;

			char align = 'C';
			if (line.startsWith("<left>"))
			{
				align = 'L';
				line = TngUtilities.strCut(line, "<left>".length());
			}
			else if (line.startsWith("<right>"))
			{
				align = 'R';
				line = TngUtilities.strCut(line, "<right>".length());
			}
			displayLineExt(i + 1, line, align);
		}
	}

	/**
	* vymazanie celeho displeja
	* @exception FiskalException
	*/
	public void displayClearAll() throws FiskalException
	{
		log.write(Nat.nox("Vymazanie celého displeja"));
		for (int i = 0;  i < displayRows;  i++)
			sendCmdAndRecvAck("" + i  + "" + ESC + MFE);
	}

	/*-------------------------------------------------------------------------------*\
										Privatne metody
	\*-------------------------------------------------------------------------------*/

	/**
	* tlac platieb vouchera (len ak je dana nejaka platba)
	* @param platby - zoznam platieb
	* @param total - celkova suma
	* @exception FiskalException
	*/
	private void voucherPlatby(List<FiskalPay> platby, BigDecimal total) throws FiskalException
	{
		log.write(Nat.nox("Platby"));
		if ((platby == null) || (platby.size() == 0)) return;

		// vytlac vsetky platby
		BigDecimal sumaPlatieb = BigDecimal.ZERO;
		for (int i = 0;  i < platby.size();  i++)
		{
			FiskalPay p = platby.get(i);
			BigDecimal sumaAbs = fixDecimals(Nat.x("Platba %1", p.getName()), p.getAmount().abs(), 2);
			sumaPlatieb = sumaPlatieb.add(p.getAmount());

			String text = p.getNameWithDescritpion();
			text = TngUtilities.strLeft(text, getInfoWidth());
			sendCmdAndRecvAck("" + stringToUpos(text) + ESC + MFB1 + "" + sumaAbs.toString() + ESC + MFE);
		}

		// pri nekladnej sume a preplatku vytlac zostatok
		BigDecimal zostatok = total.subtract(sumaPlatieb);
		boolean negativeTotal = (total.signum() < 0);
		if ((total.signum() > 0) || (zostatok.signum() >= 0)) return;
		BigDecimal suma = fixDecimals(Nat.x(""), negativeTotal ? zostatok.negate() : zostatok, 2);
		String description = Nat.x("");
		sendCmdAndRecvAck("" + stringToUpos(description) + ESC + MFB1 + "" + suma.toString() + ESC + MFE);
	}

	/**
	* konverzia string do UPOS textu (nahrada '\' za '/', konverzia do Latin2)
	* @param s - vstupny string
	* @return - opraveny string
	*/
	private String stringToUpos(String s)
	{
		// upravy
		if ((s == null) || (s.length() == 0)) return "";
		s = s.replace('\\', '/');

		// Unicode-->Latin2
		s = TngConversion.unicodeToLatin2(s);
		return s;
	}

	/*-------------------------------------------------------------------------------*\
										Nastav volby
	\*-------------------------------------------------------------------------------*/

	/**
	* nastavenie com portu
	* @param port - nazov portu
	*/
	public void setPort(String port)
	{
		this.port = port;
	}

	/**
	* nastavenie pracovneho adresara pre logy, zotavenie a archiv zurnalov
	* @param workingDir - zadana cesta
	*/
	public void setWorkingDir(String workingDir)
	{
		this.workingDir = workingDir;
	}

	/**
	* zapnutie logovania
	* @param logging - true=zapne, false=nezapne
	*/
	public void setLogging(boolean logging)
	{
		this.logging = logging;
	}

	/**
	* nastavenie pouzitia zasuvky
	* @param drawerEnabled - true=enabled, false=disabled
	*/
	public void setDrawerEnabled(boolean drawerEnabled)
	{
		this.drawerEnabled = drawerEnabled;
	}

	/**
	* nastavenie dolnej hlavicky vouchera cez tokenize do lines array
	* @param footerLines - text
	*/
	public void setVoucherFooter(String footerLines)
	{
		this.voucherFooterLines = TngUtilities.strTokenizeOrNull(footerLines, '\n');
	}

	/**
	* nastavenie idle obsahu displeja cez tokenize do lines array
	* @param idleLines - text
	*/
	public void setDisplayIdle(String idleLines)
	{
		this.displayIdleLines = TngUtilities.strTokenizeOrNull(idleLines, '\n');
	}

	/**
	* nastavenie close obsahu displeja cez tokenize do lines array
	* @param closeLines - text
	*/
	public void setDisplayClose(String closeLines)
	{
		this.displayCloseLines = TngUtilities.strTokenizeOrNull(closeLines, '\n');
	}

	/*-------------------------------------------------------------------------------*\
											Inicializacia
	\*-------------------------------------------------------------------------------*/

	/**
	* overenie online spojenia pred obnovenym pripojenim
	* POZOR: VOLA LEN PROTOKOL
	*/
	private boolean checkOnline()
	{
		// spojazdni command
		log.write(Nat.nox("Overenie spojenia"));
		online = false;
		try
		{
			// odpovede
			sendCmdAndRecvAnswer("");
			String id = getAnswerField(1);
			if (!"software.hal_id".equals(id))
			{
				log.writeError(Nat.nox("Neočakávaná odpoveď, zrejme posunuté pakety"));
				return false;
			}
			log.write(Nat.nox("Spojenie úspešné"));
			return true;
		}
		catch (FiskalException e) {  return false;  }
	}

	/**
	* inicializacia objektu
	* POZOR: VOLA LEN PROTOKOL
	* @exception FiskalException
	*/
	private void initialize() throws FiskalException
	{
		// get and print model name
		log.write(Nat.nox("Zistenie modelu"));
		sendCmdAndRecvAnswer("");
		modelName = getAnswerField(2);
		log.write(Nat.nox("Model je %1", modelName));

		// display
		if ("88".equals(modelName)) {  displayWidth = 20;  }
		else if ("22".equals(modelName)) {  displayWidth = 20;  }
		else if ("".equals(modelName)) {  displayWidth = 24;  }
		else throw error(Nat.x("Model UPOS %1 nie je podporovaný", modelName));

		// get and print model type
		log.write(Nat.nox("Zistenie typu"));
		sendCmdAndRecvAnswer("");
		modelType = getAnswerField(2);
		log.write(Nat.nox("", modelType));

		// get and print firmware version
		log.write(Nat.nox("Zistenie firmware"));
		sendCmdAndRecvAnswer("");
		firmwareVersion = getAnswerField(2);
		log.write(Nat.nox("Firmware je %1", firmwareVersion));

		// DKP
		log.write(Nat.nox("Zistenie DKP"));
		sendCmdAndRecvAnswer("");
		dkpNumber = getAnswerField(1);
		log.write(Nat.nox("", dkpNumber));

		// dph layers
		dphLayers = loadDphLayers();
	}

	/**
	* deinicializacia objektu
	*/
	private void deinitialize()
	{
		dkpNumber = "";
		dphLayers = null;
		displayWidth = 0;
	}

	/** oznacenie danovej vrstvy pre faktury */
	private static final BigDecimal DPH_INVOICE = new BigDecimal("999");

	/**
	* nacitanie danovych vrstiev z fiskalneho modulu
	* @return pole sadzieb DPH, null=neznama sadzba, DPH_INVOICE=vrstva pre faktury
	* @exception FiskalException
	*/
	private BigDecimal[] loadDphLayers() throws FiskalException
	{
		// zisti a nacitaj
		log.write(Nat.nox(""));
		sendCmdAndRecvAnswer("");
		String text = getAnswerString();
		if (text.length() == 0) throw error(Nat.x(""));
		int n = text.charAt(0) - '0';
		if ((n < 1) || (text.length() != (n * 4 + 1)))
			throw error(Nat.x(""));

		// daj info vsetkych danovych vrstiev
		BigDecimal[] dphLayers = new BigDecimal[n];
		for (int i = 0;  i < n;  i++)
		{
			// zisti hodnotu pozicie DPH
			int start = 1 + i * 4;
			String hsadzba = text.substring(start, start + 4);
			if (hsadzba.equals("===="))
			{
				dphLayers[i] = DPH_INVOICE;
				log.write(Nat.nox("", i + 1));
				continue;
			}
			BigDecimal sadzba = TngUtilities.stringToNumber(hsadzba);
			if (sadzba == null)
				log.write(Nat.nox("", i + 1));
			else
			{
				sadzba = sadzba.movePointLeft(2);
				sadzba = TngUtilities.fixDecimals(sadzba, 0);
				log.write(Nat.nox("", i + 1, sadzba.toString()));
			}
			dphLayers[i] = sadzba;
		}
		return dphLayers;
	}

	/**
	* pomocna metoda najdenia danovej vrstvy podla hodnoty dph
	* @param dph - hodnota dph pre hladanie
	* @return index dph v dphLayers, -1=nenajdena
	*/
	private int findDphIndex(BigDecimal dph)
	{
		if (dphLayers == null) return -1;
		for (int i = 0;  i < dphLayers.length;  i++)
		{
			if (dphLayers[i] == null) continue;
			if (dphLayers[i].compareTo(dph) == 0) return i;
		}
		return -1;
	}

	/**
	* prevod dph infa do retazca
	*/
	private String infoDphLayers()
	{
		// ak nie je nic
		if (dphLayers == null) return Nat.x("");

		// postupne
		StringBuilder text = new StringBuilder(Nat.x("") + " ");
		for (int i = 0;  i < dphLayers.length;  i++)
		{
			// oddelovac
			if (i > 0) text.append(", ");

			// info
			if (dphLayers[i] == null)
				text.append('-');
			else if (dphLayers[i] == DPH_INVOICE)
				text.append('F');
			else
			{
				text.append(dphLayers[i].toString());
				text.append('%');
			}
		}
		return text.toString();
	}

	/*-------------------------------------------------------------------------------*\
										Posielanie
	\*-------------------------------------------------------------------------------*/

	/**
	* posli command a over ACK, ak je ina odpoved, tak exception
	* @param cmd - text prikazu
	* @exception FiskalException
	*/
	private void sendCmdAndRecvAck(String cmd) throws FiskalException
	{
		// row answer
		sendCmdAndRecvAnswer(cmd);
		if (answer.charAt(0) == ACK) return;
		throw error(Nat.x("Očakávala sa odpoveď ACK"));
	}

	/**
	* posli command a prijmi odpoved do this.answer
	* @param cmd - text prikazu
	* @exception FiskalException
	*/
	private void sendCmdAndRecvAnswer(String cmd) throws FiskalException
	{
		// send cmd
		sendCmd(cmd);

		// recv
		recvAnswer();
	}

	/*-------------------------------------------------------------------------------*\
										Prijimanie
	\*-------------------------------------------------------------------------------*/

	/** buffer pre odosielane data */
	private byte sendData[] = new byte[128];
	private static final int ANSWER_DATA_START = 4;

	/**
	* metoda pre poslanie commandu do fiskalky
	* @param cmd - text prikazu, znaky sa posielaju ako byty
	* @exception FiskalException
	*/
	private void sendCmd(String cmd) throws FiskalException
	{
		try
		{
			// output
			command.setLength(0);
			command.append(cmd);
			log.writeDataSend(command);
			if (sendData.length < command.length()) sendData = new byte[command.length()];
			for (int i = 0;  i < command.length();  i++)
				sendData[i] = (byte)command.charAt(i);
			outputStream.write(sendData, 0, command.length());
		}
		catch (Throwable e) { throw error(Nat.x("Chyba pri vysielaní"), e); }
	}

	/**
	* metoda pre prijatie odpovede, vrati odpoved alebo exception
	* @exception FiskalException
	*/
	private void recvAnswer() throws FiskalException
	{
		// uloz prijate bytes do answer, ak nie je NAK, tak ok
		recvAnswerBytes();
		if (answer.charAt(0) != NAK) return;

		// pri NAK zisti kod a text chyby, vzdy to je exception
		int errorCode = 0xffff;
		String errorText = Nat.x("");
		try
		{
			errorCode = getErrorCode();
			errorText = getErrorText();
		}
		catch (Throwable e) { }
		if ((errorText.length() > 0) && (".!?".indexOf(errorText.charAt(errorText.length() - 1)) < 0))
			errorText += "";

		// error
		throw error(Nat.x("Fiškálny modul vrátil chybu %1: %2", "" + Integer.toHexString(errorCode), errorText), errorCode);
	}

	/**
	* zisti kod chyby od fiskalneho modulu
	* POZOR: VOLA LEN PROTOKOL
	* @return - kod chyby
	* @exception FiskalException
	*/
	private int getErrorCode() throws FiskalException
	{
		// nacitaj
		log.write(Nat.nox("Zistenie kódu chyby"));
		sendCmd("");
		recvAnswerBytes();

		// result
		int errorCode = getAnswerWord(4);
		log.write(Nat.nox("Kód chyby je: %1", "" + Integer.toHexString(errorCode)));
		return errorCode;
	}

	/**
	* zisti text chyby od fiskalneho modulu
	* POZOR: VOLA LEN PROTOKOL
	* @return - text chyby
	* @exception FiskalException
	*/
	private String getErrorText() throws FiskalException
	{
		// nacitaj
		log.write(Nat.nox("Zistenie textu chyby"));
		sendCmd("");
		recvAnswerBytes();

		// result
		String errorText = getAnswerText();
		log.write(Nat.nox("Text chyby je: %1", errorText));
		return errorText;
	}

	/**
	* vytiahne z posledne prijatej odpovedi string bez prefixu
	* POZOR: VOLA LEN PROTOKOL
	* @return - retazec v poslednej odpovedi
	* @exception FiskalException
	*/
	private String getAnswerString() throws FiskalException
	{
		// over
		if (answer.length() < 4) throw error(Nat.x("Fiškálny modul vrátil neočakávanú odpoveď"));

		// vrati data za 4-bytovou hlavickou
		return answer.substring(4);
	}

	/**
	* vytiahne z posledne prijatej odpovedi string bez prefixu alebo exception
	* POZOR: VOLA LEN PROTOKOL
	* @return - retazec v poslednej odpovedi
	* @exception FiskalException
	*/
	private String getAnswerString(int offset, int length) throws FiskalException
	{
		// over
		int indexStart = 4 + offset;
		int indexEnd = indexStart + length;
		if (answer.length() < indexEnd)
			throw error(Nat.x("Fiškálny modul vrátil neočakávanú odpoveď"));

		// vrati data za 4-bytovou hlavickou
		return answer.substring(indexStart, indexEnd);
	}

	/**
	* vytiahne z posledne prijatej odpovedi string s konverziou z Latin2
	* POZOR: VOLA LEN PROTOKOL
	* @return - retazec v poslednej odpovedi
	* @exception FiskalException
	*/
	private String getAnswerText() throws FiskalException
	{
		// last string
		String text = getAnswerString();

		// convert
		text = TngConversion.latin2ToUnicode(text);
		return text;
	}

	/**
	* vytiahne z posledne prijatej odpovedi field (indexovane od 1)
	* POZOR: VOLA LEN PROTOKOL
	* @return - field v poslednej odpovedi
	* @exception FiskalException
	*/
	private String getAnswerField(int field) throws FiskalException
	{
		// hladaj zadany field
		int tabs = field - 1;
		int pos = 4;
		if ((answer.length() <= 4) && (field == 1)) return "";

		// hladanie
		while ((pos < answer.length()) && (tabs > 0))
		{
			if (answer.charAt(pos) == LF) tabs--;
			pos++;
		}
		if (tabs != 0) throw error(Nat.x("Prijatá odpoveď neobsahuje %1. parameter", field));

		// zisti dlzku
		int end = pos;
		while ((end < answer.length()) && (answer.charAt(end) != LF)) end++;

		// vrati substring
		return answer.substring(pos, end);
	}

	/**
	* vytiahne z posledne prijatej odpovedi cislo alebo exception
	* POZOR: VOLA LEN PROTOKOL
	* @return - cislo v poslednej odpovedi
	* @exception FiskalException
	*/
	private int getAnswerInt() throws FiskalException
	{
		// over
		if ((answer.length() < 7) || (answer.charAt(4) != 1))
			throw error(Nat.x("Prijatá odpoveď neobsahuje formát čísla"));

		// cislo za hlavickou a typom
		int position = 5;
		if (answer.charAt(position) == '+') position++;
		String text = answer.substring(position);
		try { return Integer.parseInt(text); }
		catch (Exception e) { throw error(Nat.x("Prijatá odpoveď neobsahuje číslo")); }
	}

	/**
	* vytiahne word na zadanej pozicii (word obsahuje HI+LO)
	* @param position - zaporny=z konca
	* @return word bez znamienka
	* @throws FiskalException
	*/
	private int getAnswerWord(int position) throws FiskalException
	{
		// offset=zaporny znamena koniec
		if (position < 0)
			position = answer.length() + position;

		// byte >=0 a<256
		if (answer.length() <= position + 1)
			throw error(Nat.x("", position));
		int byteHi = answer.charAt(position);
		int byteLo = answer.charAt(position + 1);
		if ((byteHi < 0) || (byteHi > 255) || (byteLo < 0) || (byteLo > 255))
			throw error(Nat.x("", position));

		// word bez znamienka
		return (byteHi * 256) + byteLo;
	}

	/**
	* metoda pre prijatie ACK, NAK alebo odpovede
	* @return this.answer je plneny prijatymi bytes
	* @exception FiskalException
	*/
	private void recvAnswerBytes() throws FiskalException
	{
		try
		{
			// recieve 1
			answer.setLength(0);
			readBytes(answer, 1);
			char c = answer.charAt(0);

			// 1B pre ACK/NAK
			if ((c == ACK) || (c == NAK))
				return;

			// ESC: hlavicka a data
			if (c == ESC)
			{
				// hlavicka: 'r' a dlzka dat
				readBytes(answer, 3);

				if (answer.charAt(1) != 'r')
					throw error(Nat.x(""));

				// receive data
				int length = getAnswerWord(2);
				readBytes(answer, length);
				return;
			}

			// chyba
			throw error(Nat.x(""));
		}

		// dump prijatych vysledkov
		finally { log.writeDataRecv(answer); }
	}

	/**
	* metoda na nacitanie zadaneho poctu bytes
	* @param buffer - buffer pre naplnenie
	* @param length - dlzka nacitanych dat
	* @exception FiskalException
	*/
	private void readBytes(StringBuilder buffer, int length) throws FiskalException
	{
		// read bytes
		for (int i = 0;  i < length;  i++)
		{
			// precitaj - ak nie je online, tak cakanie len 500ms
			long timeout = (online == true) ? 30000 : 500;
			online = false;
			int r = readByte(timeout);
			if (r < 0)
				throw error(Nat.x("Fiškálny modul neodpovedá"), 999);

			// inac connect ok, add data
			online = true;
			buffer.append((char)r);
		}
	}

	/**
	* pomocna metoda pre read jedneho byte s timeoutom
	* @param timeout v milisekundach
	* @return int read byte, alebo -1 ak je timeout
	* @exception FiskalException
	*/
	private int readByte(long timeout) throws FiskalException
	{
		try
		{
			// read one a timeout
			long end = System.currentTimeMillis() + timeout;
			while (System.currentTimeMillis() < end)
			{
				int c = inputStream.read();
				if (c >= 0) return c;
				sleep(10);
			}
			return -1;
		}
		catch (IOException e) { throw error(Nat.x("Chyba pri čítaní"), e); }
	}

	/*-------------------------------------------------------------------------------*\
										Serial port
	\*-------------------------------------------------------------------------------*/

	/**
	* otvorenie com portu
	* @param port - nazov portu
	* @exception FiskalException
	*/
	private void serialPortOpen(String port) throws FiskalException
	{
		try
		{
			// info
			log.write(Nat.nox("Otváranie portu") + " " + port);

			// open & check
			serialPort = TngPorts.openSerial(Nat.x("Fiškálny modul %1", NAME), port, "");
			inputStream = serialPort.getInputStream();
			if (inputStream == null) throw new Exception(Nat.x("Sériový port %1 nie je možné otvoriť pre čítanie", port));
			outputStream = serialPort.getOutputStream();
			if (outputStream == null) throw new Exception(Nat.x("Sériový port %1 nie je možné otvoriť pre zápis", port));

			// bez riadenia toku
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		}
		catch (Exception e) {  throw error(e);  }
	}

	private void serialPortClose()
	{
		if (serialPort == null) return;
		log.write(Nat.nox("Zatváranie portu"));
		TngPorts.closeSerial(serialPort);
		serialPort = null;
		inputStream = null;
		outputStream = null;
	}

	/*-------------------------------------------------------------------------------*\
										Pomocne metody
	\*-------------------------------------------------------------------------------*/

	/**
	* sleep
	* @param milis cas v msec
	* @exception FiskalException
	*/
	private void sleep(long milis) throws FiskalException
	{
		try { Thread.sleep(milis); }
		catch (Throwable e) { throw error(e); }
	}

	/**
	* chyba nepodporovanej operacie
	* @param operation nazov nepodporovanej operacie
	* @exception FiskalException
	*/
	private void notImplemented(String operation) throws FiskalException
	{
		throw error(Nat.x("Operácia '%1' nie je podporovaná", operation));
	}

	/**
	* zaloguje chybu a vytvori FiskalException
	* @param e pricina
	*/
	private FiskalException error(Throwable e)
	{
		log.writeError(e);
		return new FiskalException(e);
	}

	/**
	* zaloguje chybu a vytvori FiskalException
	* @param text popis chyby
	*/
	private FiskalException error(String text)
	{
		log.writeError(text);
		return new FiskalException(text);
	}

	/**
	* zaloguje chybu a vytvori FiskalException
	* @param text popis chyby
	* @param errorCode chybovy kod
	*/
	private FiskalException error(String text, int errorCode)
	{
		log.writeError(text);
		return new FiskalException(text, errorCode);
	}

	/**
	* zaloguje chybu a vytvori FiskalException
	* @param text popis chyby
	* @param e pricina
	*/
	private FiskalException error(String text, Throwable e)
	{
		log.writeError(text + "\n" + e.toString());
		return new FiskalException(text, e);
	}

	//--------------------------------------------------------------

	/**
	* uprava desatinnych cifier na zadany pocet
	* @param name nazov hodnoty pre chybove hlasenie
	* @param num hodnota
	* @param decimals pocet desatinnych cifier
	* @exception FiskalException
	*/
	private BigDecimal fixDecimals(String name, BigDecimal num, int decimals) throws FiskalException
	{
		return fixDecimals(name, num, decimals, decimals);
	}

	/**
	* uprava desatinnych cifier, akceptuje rozsah min..max desatinnych miest
	* @param name nazov hodnoty pre chybove hlasenie
	* @param num hodnota
	* @param minDecinmals minimalny pocet desatinnych cifier
	* @param maxDecinmals maximalny pocet desatinnych cifier, pri prekroceni je chyba
	* @exception FiskalException
	*/
	private BigDecimal fixDecimals(String name, BigDecimal num, int minDecinmals, int maxDecinmals) throws FiskalException
	{
		// null not allowed
		if (num == null)
			throw error(Nat.x("", name));

		// uprav decimals
		num = TngUtilities.fixDecimals(num, minDecinmals);
		if (num.scale() > maxDecinmals)
			throw error(Nat.x("Hodnota %1 pre položku %2 presiahla maximálny počet desatinných čísel %3", num, name, maxDecinmals));
		return num;
	}

	/**
	* nastavenie pokladne a pokladnika + STORNO
	* @param pokladna - identifikator pokladne
	* @param cashier - identifikator pokladnika
	* @exception FiskalException
	*/
	private void setPokladnaCashierAndReset(String pokladna, String cashier) throws FiskalException
	{
		// zisti stav, storno dokladu
		reset();

		// nastavenie
		log.write(Nat.nox("Nastavenie pokladne %1 a pokladníka", pokladna, cashier));
		String pokladnaAndCashier = pokladna;
		if ((cashier != null) && (cashier.length() != 0))
			pokladnaAndCashier += "/" + cashier;
		pokladnaAndCashier = TngUtilities.strLeft(pokladnaAndCashier, 21);
		pokladnaAndCashier = stringToUpos(pokladnaAndCashier);
		sendCmdAndRecvAck("" + pokladnaAndCashier + "\n" + "" + ESC + MFE);
	}

	/**
	* storno rozpracovaneho dokladu, ak nejaky existuje
	* @exception FiskalException
	*/
	private void reset() throws FiskalException
	{
		// zisti stav, storno dokladu
		log.write(Nat.nox("Zistenie stavu"));
		sendCmdAndRecvAnswer("");
		int typeOfPrintout = getAnswerWord(4);
		if (typeOfPrintout == 1)
		{
			log.write(Nat.nox("Stornovanie fiškálneho dokladu"));
			sendCmdAndRecvAck("");
		}
		else if (typeOfPrintout == 7)
		{
			log.write(Nat.nox("Stornovanie nefiškálneho dokladu"));
			sendCmdAndRecvAck("" + stringToUpos(Nat.x("")) + ESC + MFE);
			sendCmdAndRecvAck("");
		}
		else if (typeOfPrintout == 22)
		{
			log.write(Nat.nox("Stornovanie refund dokladu"));
			sendCmdAndRecvAck("");
		}
	}

	/*-------------------------------------------------------------------------------*\
										Archive file service
	\*-------------------------------------------------------------------------------*/

	/**
	* format casu suborov na karte
	*/
	private static SimpleDateFormat sdfYYYYMMDDhhmmss = new SimpleDateFormat("");

	/** pocet poslednych uzavierok pre archivaciu */
	private static final int ARCHIVE_REPORTS_SYNC = 30;

	/**
	* archivuje zurnaly z karty do workingDir
	* @exception FiskalException
	*/
	@Override
	public void archiveJournal() throws FiskalException
	{
		log.write(Nat.nox(""));

		// start
		String cardSerial = cardSDInit();
		int reportTo = getReportNumber() - 1;
		if (reportTo < 1) return;
		int reportFrom = reportTo - ARCHIVE_REPORTS_SYNC;
		if (reportFrom < 1) reportFrom = 1;

		// staci to citat raz za 100
		int reportSegmentLast = -1;
		String subdir = null;
		ArrayList<FileSD> files = new ArrayList<FileSD>();

		// kopiruj
		for (int i = reportFrom;  i <= reportTo;  i++)
		{
			// nacitaj zoznam suborov, raz za 100
			int reportSegment = (i / 100) * 100;
			if (reportSegmentLast != reportSegment)
			{
				reportSegmentLast = reportSegment;
				subdir = TngUtilities.strPadRight(Integer.toString(reportSegment), 4, '0') + "-" +
						TngUtilities.strPadRight(Integer.toString(reportSegment + 99), 4, '0');
				cardSDList(files, "" + subdir);
			}

			// copy journal
			archiveJournalFile(files, cardSerial, i, subdir, false);
			archiveJournalFile(files, cardSerial, i, subdir, true);
		}
	}

	/**
	* archivuje subor z karty do workingDir
	* @param files - zoznam suborov na karte
	* @param cardSerial - seriove cislo karty
	* @param reportNumber - cislo dennej uzavierky
	* @param subdir - sub-adresar
	* @param binary - true=binarny subor, false=textovy
	* @exception FiskalException
	*/
	private void archiveJournalFile(ArrayList<FileSD> files, String cardSerial, int reportNumber, String subdir, boolean binary) throws FiskalException
	{
		// over
		String extension = (binary == true) ? ".xml" : "";
		FileSD fileSD = findFile(files, cardSerial, reportNumber, extension);
		if (fileSD == null)
		{
			log.write(Nat.nox("Súbor %1 pre uzávierku %2 nebol nájdený", extension.substring(1).toUpperCase(), reportNumber));
			return;
		}

		// over directory a file
		File dirDisk = new File(workingDir, "");
		dirDisk = new File(dirDisk, subdir);
		if (dirDisk.exists() == false)
			if (dirDisk.mkdirs() == false)
				throw error(Nat.x("Nie je možné vytvoriť adresár %1", dirDisk.getAbsolutePath()));
		File fileDisk = new File(dirDisk, fileSD.getName());
		if (fileDisk.exists() == true) return;

		// kopirovanie
		String which = (binary == true) ? Nat.x("binárneho") : Nat.x("textového");
		String progressText = Nat.x("", which, TngUtilities.dateToStr(fileSD.modified), reportNumber);
		cardSDCopyFile(fileSD, fileDisk, progressText);
	}

	/**
	* skopiruje subor z karty do zadaneho suboru na disku
	* @param fileSD zdrojovy subor na karte
	* @param fileDest cielovy subor, adresare musia existovat
	* @param progressText text popisu progressu
	* @exception FiskalException
	*/
	private void cardSDCopyFile(FileSD fileSD, File fileDest, String progressText) throws FiskalException
	{
		log.write(Nat.nox("Kopírovanie súboru %1 do %2", fileSD.path, fileDest.getAbsolutePath()));

		// create FOS
		BufferedOutputStream outStream = null;
		try
		{
			// priprav progres
			if (progress != null)
			{
				progress.start(progressText);
				progress.setMax(fileSD.size);
			}

			// otvor
			File fileWork = new File(fileDest.getPath() + ".tmp");
			outStream = new BufferedOutputStream(new FileOutputStream(fileWork));

			// start
			sendCmdAndRecvAnswer("" + fileSD.path + ESC + MFE);
			int readed = 0;
			while (true)
			{
				// data odpovede
				String answer = getAnswerString();

				// terminator = ukonci
				if (answer.startsWith(""))
				{
					// close stream
					outStream.flush();
					outStream.close();
					outStream = null;

					// cas zmeny podla karty
					if (fileSD.modified != null)
						fileWork.setLastModified(fileSD.modified.getTime());

					// premenuj pracovne na realne
					if (fileWork.renameTo(fileDest) == false)
						throw error(Nat.x("Chyba pri premenovaní súboru %1 na súbor %2", fileWork.getAbsolutePath(), fileDest.getAbsolutePath()));
					return;
				}

				// data = over a zapis
				if (answer.startsWith(""))
				{
					// dlzka & CRC
					int crcPacket = getAnswerWord(-2); // CRC v poslednych 2 bytoch
					int dataOffset = 3;
					int dataSize = answer.length() - 6;
					int crc = Crc16Ansi.calcCrc(0, answer, dataOffset, dataSize);
					if (crcPacket != crc)
						throw error(Nat.x("Nesúhlasí CRC načítaných dát"));

					// zapis a next
					for (int i = 0;  i < dataSize;  i++)
						outStream.write(answer.charAt(dataOffset + i));
					readed += dataSize;
					if (progress != null) progress.setProgress(readed);
					sendCmdAndRecvAnswer("");
					continue;
				}

				// chyba
				throw error(Nat.x("Fiškálny modul vrátil neočakávanú odpoveď pre načítanie obsahu súboru"));
			}
		}
		catch (FiskalException e) { throw e; }
		catch (Throwable e) { throw error(e); }
		finally
		{
			TngUtilities.closeSafe(outStream);
			if (progress != null) progress.end();
		}
	}

	/**
	* vyhlada subor
	* @param files - zoznam suborov na karte
	* @param cardSerial - seriove cislo karty
	* @param reportNumber - cislo dennej uzavierky
	* @param extension - pripona suboru
	* @return najdeny subor, else null = nenasiel
	*/
	private FileSD findFile(ArrayList<FileSD> files, String cardSerial, int reportNumber, String extension)
	{
		// vyhladavaj
		String prefix = cardSerial + "_";
		String postfix = "_" + TngUtilities.strPadRight(Integer.toString(reportNumber), 4, '0') + extension;
		for (int i = 0;  i < files.size();  i++)
		{
			FileSD file = files.get(i);
			String name = file.getName();
			if (name.startsWith(prefix) == false) continue;
			if (name.endsWith(postfix) == false) continue;
			return file;
		}
		return null;
	}

	/**
	* inicializacia SD karty
	* @return cardSerial
	* @exception FiskalException
	*/
	private String cardSDInit() throws FiskalException
	{
		log.write(Nat.nox("Otváranie pamäťovej karty"));
		sendCmdAndRecvAnswer("");
		String field1 = getAnswerField(1);
		if (field1.startsWith("") == false)
			throw error(Nat.x("Prístup k pamäťovej karte vo fiškálnom module bol odmietnutý"));
		String cardSerial = field1.substring(3);
		if (cardSerial.length() == 0)
			throw error(Nat.x("Prístup k pamäťovej karte nie je funkčný pretože ID karty je prázdne"));
		String cardLabel = getAnswerField(2);
		log.write(Nat.nox("Karta id:%1, label:%2", cardSerial, cardLabel));
		return cardSerial;
	}

	/**
	* zisti aktualny obsah adresara
	* @param files - zoznam suborov na karte, bude naplneny
	* @param dir - adresar
	* @exception FiskalException
	*/
	private void cardSDList(ArrayList<FileSD> files, String dir) throws FiskalException
	{
		log.write(Nat.nox("Zistenie obsahu adresára %1 na pamäťovej karte", dir));
		files.clear();

		// iteruj na sub-polozky
		sendCmdAndRecvAnswer("" + dir + ESC + MFE);
		while (cardSDListAnalyse(files, getAnswerString()) == true)
			sendCmdAndRecvAnswer("");
	}

	/**
	* analyzuj obsah aktualneho file listu
	* @param files - cielove file polozky
	* @param answer odpoved
	* @return true=continue, false == stop
	* @exception FiskalException
	*/
	private boolean cardSDListAnalyse(ArrayList<FileSD> files, String answer) throws FiskalException
	{
		// koncovka = koniec
		if ("".equals(answer)) return false;

		// over
		if (answer.startsWith("") == false)
			throw error(Nat.x("Fiškálny modul vrátil neočakávanú odpoveď pre výpis adresára"));

		// find
		int offset = 3;
		StringBuilder field = new StringBuilder();
		while (offset < answer.length())
		{
			FileSD file = new FileSD();

			// isDir
			offset = getNextItem(answer, offset, field);
			file.dir = (field.charAt(0) == 'd');
			file.path = field.substring(1);

			// fileSize
			offset = getNextItem(answer, offset, field);
			file.size = TngUtilities.hexStringToDword(field.toString(), 0);

			// modifyTime
			offset = getNextItem(answer, offset, field);
			file.modified = strToDate(field.toString(), sdfYYYYMMDDhhmmss);

			// dump
			files.add(file);
		}

		// continue polling
		return true;
	}

	/**
	* nacitanie dalsej polozky ukoncenej LF
	* @param text retazec pre citanie
	* @param startIndex index zaciatku polozky
	* @param field vystup item
	* @return index za koncom polozky
	*/
	private int getNextItem(String text, int startIndex, StringBuilder field)
	{
		// start a end
		field.setLength(0);
		int endIndex = text.indexOf(LF, startIndex);
		if (endIndex == -1) return text.length();

		// get
		field.append(text.substring(startIndex, endIndex));
		return endIndex + 1;
	}

	/**
	* polozka zoznamu suborov na karte
	*/
	private class FileSD
	{
		private boolean dir;
		private String path;
		private int size;
		private Date modified;

		/**
		* meno suboru bez cesty
		* @return meno suboru
		*/
		private String getName()
		{
			// null
			if (path == null) return null;
			int d = path.lastIndexOf('/');
			if (d < 0) return path;
			return path.substring(d + 1);
		}
	}

	/*-------------------------------------------------------------------------------*\
											Recovery
	\*-------------------------------------------------------------------------------*/

	/**
	* ulozenie dokladu pred tlacou
	* @param rc musi byt vytvoreny a len sa naplni
	* @exception FiskalException
	*/
	private void recoveryWrite(FiskalDocResult rc) throws FiskalException
	{
		try
		{
			log.write(Nat.nox("Príprava ukončenia dokladu"));
			recovery.write(rc);
		}
		catch (Exception e) { throw error(e); }
	}

	/**
	* potvrdenie ukoncenia dokladu
	* @exception FiskalException
	*/
	private void recoveryCommit() throws FiskalException
	{
		try
		{
			log.write(Nat.nox("Potvrdenie ukončenia dokladu"));
			recovery.commit();
		}
		catch (Exception e) { throw error(e); }
	}

	/**
	* dokoncenie zotavenia rozpracovaneho dokladu (commit alebo rollback)
	* @exception FiskalException
	*/
	private void recoveryResolve() throws FiskalException
	{
		try
		{
			FiskalDocResult rc = recovery.getDoc();
			if (rc == null) return;
			if (log.isOpened())
				log.write(Nat.nox("Zotavenie dokladu, id: %1, typ: %2, fiškál: %3, uzávierka: %4, číslo: %5",
						rc.id, rc.type, rc.fiskalId, rc.reportNumber, rc.docNumber));

			// over
			String rollback = null;
			String fiskalIdActual = getFiskalId();
			int reportNumberActual = getReportNumber();
			int docNumberLast =  getDocNumberLast(rc.type);
			if (fiskalIdActual.equals(rc.fiskalId) == false)
				rollback = Nat.nox("Zotavenie nie je možné, aktuálny fiškál je %1", fiskalIdActual);
			else if (reportNumberActual != rc.reportNumber)
				rollback = Nat.nox("Zotavenie nie je možné, aktuálna uzávierka je %1", reportNumberActual);
			else if (docNumberLast != rc.docNumber)
				rollback = Nat.nox("Zotavenie nie je možné, číslo posledného dokladu je %1", docNumberLast);

			// rollback
			if (rollback != null)
			{
				log.write(rollback);
				recovery.rollback();
			}
			// commit
			else
			{
				log.write(Nat.nox("Dodatočné potvrdenie ukončenia dokladu"));
				recovery.commit();
			}
		}
		catch (Exception e) { throw error(e); }
	}

	/*-------------------------------------------------------------------------------*\
											Pracovne
	\*-------------------------------------------------------------------------------*/

	/**
	* konverzia retazca v pozadovanom formate na datum & cas
	* @param text retazec
	* @param sdf (NIE THREAD SAFE !!!) - DateFormat na parse string
	* @return datum
	* @exception FiskalException
	*/
	private Date strToDate(String text, SimpleDateFormat sdf) throws FiskalException
	{
		Date d = TngUtilities.strToDateTime(text, sdf);
		if (d == null) 
			throw error(Nat.x("Nesprávny formát dátumu a času pre hodnotu %1", text));
		return d;
	}

	/*-------------------------------------------------------------------------------*\
												Voucher: info
	\*-------------------------------------------------------------------------------*/

	/**
	* pracovne premenne pre voucher
	*/
	private String voucherId;
	private ArrayList<FiskalVat> voucherVats;
}
