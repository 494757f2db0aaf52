/*
 * Models one coupon code: it finds which cached promotions accept the code by their character
 * masks, remembers the promotion that used it, and builds and prints new coupon codes. Call load
 * before exists, getNazov or getInfo, since all three read the name that load sets. Codes are
 * built as the prefix, three register digits, four coupon digits, a four-digit sequence and an EAN
 * check character. Sequence numbers come from a static per-coupon map that starts from the highest
 * number already stored in the local database.
 */
package kasa;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kasa.akcie.AkciaNDef;
import kasa.akcie.AkcieNCache;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import swing.TngSwing;

public class VoucherKupon {

	/**
	 * Null while the coupon is free, so isFree and setUnused both work only through this field.
	 */
	private AkciaNDef usedAkcia;
	public final String kupon;
	private String nazov;
	private static final char EAN_PREFIX = '9';

	public VoucherKupon(String kupon) {
		this.kupon = kupon;
	}

	public boolean isFree() {
		return usedAkcia == null;
	}

	public void setUnused() {
		usedAkcia = null;
	}

	public void setUsed(AkciaNDef akcia) {
		this.usedAkcia = akcia;
	}

	public AkciaNDef getUsedAkcia() {
		return usedAkcia;
	}

	/**
	 * Keeps the name of the last matching promotion; with two or more matches it becomes a joined
	 * list of promotion codes instead. Returns false when nothing matches.
	 */
	public boolean load(TngConnection connection) throws Exception {
		nazov = null;
		StringBuilder akcieKody = new StringBuilder();
		int f = 0;
		List<AkciaNDef> akcie = AkcieNCache.load(connection);
		for (int i = 0; i < akcie.size(); i++) {
			AkciaNDef akcia = akcie.get(i);
			if (validByMask(akcia.kuponMaska)) {
				f++;
				nazov = akcia.nazov;
				if (akcieKody.length() > 0) {
					akcieKody.append(", ");
				}
				akcieKody.append(akcia.kodAkcie);
			}
		}
		if (f > 1) {
			nazov = Nat.x("Akcie") + " " + akcieKody.toString();
		}
		return nazov != null;
	}

	public boolean exists() {
		return nazov != null;
	}
	
	public String getNazov() {
		return nazov;	
	}

	public String getInfo() {
		return Nat.x("Kupón %1 %2", kupon, nazov);
	}

	/**
	 * Each '?' in the mask matches any character, and every other character must match exactly.
	 * For example, mask "12??" accepts "1234" but rejects "1334" and "123".
	 */
	public boolean validByMask(String kuponMaska) {
		if (kuponMaska == null || kuponMaska.length() != kupon.length()) {
			return false;
		}
		for (int i = 0; i < kuponMaska.length(); i++) {
			char c = kuponMaska.charAt(i);
			if (c != '?') {
				if (c != kupon.charAt(i)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Last sequence number handed out per coupon code, shared by every instance; it is only
	 * rebuilt from the database after resetBeforeCreateCodes clears it.
	 */
	private static HashMap<String, Integer> lastNumbers = new HashMap<String, Integer>();

	public static void resetBeforeCreateCodes() {
		lastNumbers.clear();
	}

	/**
	 * Reads the database only on the first request for a coupon code, then counts up in memory.
	 * The LIKE pattern has 1+3+4+5 = 13 characters, and SUBSTR(…,9,4) takes the four sequence
	 * digits after the first eight. Stored values of 9999 or more are rejected, and an unparseable
	 * value counts as 0.
	 */
	private static int getNextNuber(String kupon, Date dateFrom) throws Exception {
		int number = 0;
		Integer last = lastNumbers.get(kupon);
		if (last != null) {
			number = last;
		} else {
			String filter = "H.datum>='" + TngUtilities.dateToStr(dateFrom) 
				+ "' and R.kod='" + "{CP_PRINT}"
				+ "' and R.vyr_cislo like '9___" + kupon + "_____'";
			Object o = kasa.KasaShare.connectionLocal.queryObject("SELECT MAX(SUBSTR(R.vyr_cislo,9,4)) FROM pckasadokh H,pckasadokr R WHERE H.xx=R.xh and " + filter);
			if (o != null) {
				number = TngUtilities.strToInt(o.toString(), 0);
				if (number < 0) {
					throw new Exception(Nat.x("Číslo %1 posledného kupónu pre kód kupónu %2 nie je korektné", o.toString(), kupon));
				}
				if (number >= 9999) {
					throw new Exception(Nat.x("Číslo %1 posledného kupónu pre kód kupónu %2 dosiahlo maximálnu hodnotu", number, kupon));
				}
			}
		}
		number++;
		lastNumbers.put(kupon, number);
		return number;
	}

	public static String createCode(AkciaNDef akcia) throws Exception {
		String kupon = TngUtilities.strPadRight(Integer.toString(akcia.bonusKuponKod), 4, '0');
		int n4 = getNextNuber(kupon, akcia.datumOd);
		String kasaFull = kasa.KasaShare.config.kasaKod;
		// Uses the last three characters of the register code, parsed as a number (0 if not
		// numeric) and padded back to three characters.
		String kasa3 = TngUtilities.strRight(kasaFull, 3);
		int kk = TngUtilities.strToInt(kasa3, 0);
		kasa3 = TngUtilities.strPadRight(Integer.toString(kk), 3, '0');
		String code = Character.toString(EAN_PREFIX) + kasa3 + kupon + TngUtilities.strPadRight(Integer.toString(n4), 4, '0');
		char checkskum = Barcode.eanCalcChecksum(code, code.length());
		return code + checkskum;
	}

	/**
	 * Returns false if building the slip throws, after showing the error, or if the fiscal print
	 * fails.
	 */
	public static boolean printKupon(String code, AkciaNDef akcia) {
		DokladBuilder doklad = new DokladBuilder();
		try {
			doklad.initializeWidthByFiskal();
			doklad.addCenter(Nat.x("ZĽAVOVÝ KUPÓN"));
			doklad.addSeparator();
			doklad.addText(akcia.bonusKuponText);
			doklad.addEmptyLine();
			doklad.addLeft(Nat.x("Kupón: %1", code));
			doklad.addUnlimit("<ean>" + code);
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
			return false;
		}
		if (!FiskalUtilities.fiskalPrintText(doklad.toString(), 6)) {
			return false;
		}
		return true;
	}
}
