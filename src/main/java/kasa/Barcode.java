/*
 * Resolves a scanned barcode into product rows from the tovbarcode and tovary tables and appends
 * them as BarcodeItem objects to a list the caller supplies. Codes of 16 or more characters are
 * split into GS1 application identifiers by BarcodeGs1. The GTIN found there is looked up, and
 * each match carries the amount, serial or lot number and date read from the code. Shorter codes
 * are looked up directly, and 13-digit codes starting with 2 are also matched on their 7- and
 * 6-character prefixes so their trailing digits can be read as a weight. Display helpers, a GTIN
 * helper, EAN check-digit routines and an SQL prefix filter round it out.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import library.Filter;
import library.Nat;
import library.TngConnection;
import library.TngUtilities;

/**
 * Pomocne triedy pre citanie ciarovych kodov
 */
public class Barcode {

	/**
	 * The check runs before each add, so an error is raised when another row arrives while the
	 * list already holds 99 items, counting items the caller put in beforehand.
	 */
	private static final int MAX_ITEMS = 100;

	/**
	 * Length alone picks the path: a 13-digit EAN or an 8-digit code always takes the plain
	 * lookup, never the GS1 parser.
	 */
	private static boolean isBarcodeGs1(String barcode) {
		return barcode.length() >= 16;
	}

	/**
	 * A 13-character code with the in-store prefix 2 may carry a weight or count in its trailing
	 * digits.
	 */
	private static boolean isBarcodeWeight(String barcode) {
		return barcode.length() == 13 && barcode.charAt(0) == '2';
	}

	/**
	 * Najde tovary podla ciarovo kodu
	 */
	public static void findTovary(final TngConnection connection, final String barcode, final List<BarcodeItem> items) throws Exception {

		if (isBarcodeGs1(barcode)) {
			BarcodeItem bi = createBarcodeItemFromGs1(barcode);
			if (!bi.hasGtin())
				throw new Exception(Nat.x("Čiarový kód neobsahuje GTIN"));
			findTovaryGs1(connection, bi, items);
		}
		else {
			findTovaryEan(connection, barcode, items);
		}
	}

	/**
	 * Same routing as findTovary, but GS1 data without a GTIN is handed back instead of raising an
	 * error, and items is then left untouched. A null result means the lookup ran and its matches,
	 * possibly none, were appended to items.
	 */
	public static BarcodeItem findTovaryOrItemWithoutGtin(final TngConnection connection, final String barcode, final List<BarcodeItem> items) throws Exception {
		if (isBarcodeGs1(barcode)) {
			BarcodeItem bi = createBarcodeItemFromGs1(barcode);
			if (!bi.hasGtin())
				return bi;
			findTovaryGs1(connection, bi, items);
		}
		else {
			findTovaryEan(connection, barcode, items);
		}
		return null;
	}

	/**
	 * Every matching row gets the amount, serial or lot number and date of the scanned item, since
	 * those come from the code and not from the product record.
	 */
	private static void findTovaryGs1(final TngConnection connection, BarcodeItem bi, final List<BarcodeItem> items) throws Exception {

		Statement st = null;
		try {
			// tovary
			String filter = "B.kod IS NOT NULL AND T.neaktivna IS NULL AND " + Filter.equals("B.barcode", bi.getGtin());
			String sql = "SELECT B.barcode,B.kod,T.nazov,T.mj,B.balenie FROM tovbarcode B JOIN tovary T ON T.xx=B.kod WHERE " + filter + " ORDER BY B.kod";

			st = connection.execStatement(st, sql);
			final ResultSet rs = st.getResultSet();
			while (rs.next()) {
				if (items.size() + 1 >= MAX_ITEMS) {
					throw new Exception(Nat.x("Počet tovarov s čiarovým kódom %1 presiahol %2", bi.getGtin(), MAX_ITEMS));
				}

				String gtin = rs.getString(1);
				BarcodeItem n = new BarcodeItem(gtin);
				n.setTovar(rs.getString(2));
				n.setNazov(rs.getString(3));
				n.setMj(rs.getString(4));
				boolean balenie = "A".equals(rs.getString(5));
				n.setAmount(bi.getAmount()); // namerane mnozstvo
				// When the code carries an amount the package flag is cleared; otherwise the row's
				// 'A' flag decides.
				n.setBalenie(n.hasAmount() ? false : balenie);
				n.setVyrcislo(bi.getVyrcislo());
				n.setZaruka(bi.getZaruka());
				items.add(n);
			}
		}
		finally {
			connection.close(st);
		}
	}

	private static void findTovaryEan(final TngConnection connection, final String barcode, final List<BarcodeItem> items) throws Exception {

		Statement st = null;
		try {

			// podpora pre EAN kody s vahou
			// 2xxxxx $$$ff
			String filterBarcodes = Filter.equals("B.barcode", barcode);
			String barcodesShow = barcode;
			if (isBarcodeWeight(barcode)) {
				String find_2_5 = barcode.substring(0, 7);
				String find_2_4 = barcode.substring(0, 6);
				barcodesShow += ", " + find_2_5 + ", " + find_2_4;
				filterBarcodes += " or " + Filter.equals("B.barcode", find_2_5) + " or " + Filter.equals("B.barcode", find_2_4);
			}

			// tovary
			String filter = "B.kod IS NOT NULL AND T.neaktivna IS NULL AND (" + filterBarcodes + ")";
			String sql = "SELECT B.barcode,B.kod,T.nazov,T.mj,B.balenie,T.mjcele FROM tovbarcode B JOIN tovary T ON T.xx=B.kod WHERE " + filter + " ORDER BY B.kod";

			st = connection.execStatement(st, sql);
			final ResultSet rs = st.getResultSet();
			while (rs.next()) {
				if (items.size() + 1 >= MAX_ITEMS) {
					throw new Exception(Nat.x("Počet tovarov s čiarovým kódom %1 presiahol %2", barcodesShow, MAX_ITEMS));
				}

				String gtin = rs.getString(1);
				BarcodeItem n = new BarcodeItem(gtin);
				n.setTovar(rs.getString(2));
				n.setNazov(rs.getString(3));
				n.setMj(rs.getString(4));
				boolean balenie = "A".equals(rs.getString(5));
				// A non-empty mjcele makes extractWeightFromBarcode keep the read amount unscaled.
				boolean lenCele = TngUtilities.emptyToNull(rs.getString(6)) != null;

				BigDecimal amount = null;
				// A row whose barcode equals the scanned code is an exact match and gets no
				// amount; only rows found through a prefix have one read from the code.
				if (!barcode.equals(gtin)) {
					amount = extractWeightFromBarcode(barcode, gtin, lenCele);
				}
				n.setAmount(amount);
				n.setBalenie(n.hasAmount() ? false : balenie);
				items.add(n);
			}
		}
		finally {
			connection.close(st);
		}
	}

	/**
	 * Reads the five digits before the check digit, whether the stored prefix has 7 or 6
	 * characters; any other prefix length leaves the amount null and raises the wrong-weight
	 * error. Example: 2001234005007 gives 00500, i.e. 500, which becomes 0.500 unless lenCele is
	 * set, when it stays 500.
	 */
	private static BigDecimal extractWeightFromBarcode(final String barcode, final String gtin, final boolean lenCele) throws Exception {
		BigDecimal amount = null;
		if (gtin.length() == 7) {
			// 2xxxxx    $$$ff => ff (desatinna cast)
			amount = TngUtilities.stringToNumber(barcode.substring(7, 12));
		}
		else if (gtin.length() == 6) {
			// 2xxxxx$$$ff => ff (desatinna cast bez 1-ky)
			amount = TngUtilities.stringToNumber(barcode.substring(7, 12));
		}

		if (amount == null)
			throw new Exception(Nat.x("Čiarový kód má chybnú váhu"));

		// 0 => 1 ks
		if (amount.signum() == 0)
			amount = BigDecimal.ONE;

		if (!lenCele) {
			// ff => f,fff
			amount = amount.movePointLeft(3);
		}

		return amount;
	}

	/**
	 * Keeps the last 13 characters of AI 01, or of AI 02 when 01 is absent, so a 14-digit GTIN
	 * with a leading 0 lines up with a 13-digit EAN stored in tovbarcode.
	 */
	public static BarcodeItem createBarcodeItemFromGs1(String barcode) throws Exception {
		HashMap<String, String> ais = BarcodeGs1.analyseGs1(barcode);

		String gtin = ais.get("01");
		if (gtin == null)
			gtin = ais.get("02");
		gtin = TngUtilities.strRight(gtin, 13);

		// data pre barcode item
		BarcodeItem bi = new BarcodeItem(gtin);

		// A count from AI 37 takes precedence; only when it is missing is a net weight from AI 310
		// read, whose first digit gives the decimal places.
		BigDecimal amount = BarcodeGs1.getAiValueNumber(ais, "37", Nat.x("Čiarový kód má chybný počet kusov v prepravnej jednotke"));
		if (amount == null)
			amount = BarcodeGs1.getAiValueNumberWithPrecision(ais, "310", Nat.x("Čiarový kód má chybnú váhu"));

		String vyrcislo = ais.get("21");
		if (vyrcislo == null)
			vyrcislo = ais.get("10");

		Date zaruka = BarcodeGs1.getAiValueDate(ais, "15", Nat.x("Čiarový kód má chybný dátum minimálnej trnvanlivosti"));
		if (zaruka == null)
			zaruka = BarcodeGs1.getAiValueDate(ais, "17", Nat.x("Čiarový kód má chybný dátum expirácie"));

		bi.setAmount(amount);
		bi.setVyrcislo(vyrcislo);
		bi.setZaruka(zaruka);
		return bi;
	}

	/** replace fnc1 separator by text */
	public static String getBarcodeShow(final String barcode) {
		if (barcode == null || barcode.length() == 0)
			return null;
		String show = TngUtilities.strTruncate(barcode, 128);
		show = show.replace(Character.toString('\u001d'), "[FNC]");
		return show;
	}

	/**
	 * return GTIN safe (if error return data)
	 * @param barcode data
	 * @return gtin or data
	 */
	public static String getGtinSafe(String barcode) {
		// Never throws: any parse failure is swallowed and the display form of the whole code is
		// returned instead. For a weight code only the first 6 characters come back, dropping the
		// weight and check digits.
		if (barcode == null || barcode.length() == 0)
			return null;
		if (isBarcodeGs1(barcode)) {
			String gtin = null;
			try {
				HashMap<String, String> ais = BarcodeGs1.analyseGs1(barcode);
				gtin = ais.get("01");
				if (gtin == null)
					gtin = ais.get("02");
				gtin = TngUtilities.strRight(gtin, 13);
			}
			catch (Throwable e) {
			}
			// get barcode
			if (gtin == null)
				gtin = getBarcodeShow(barcode);

			return gtin;
		}
		else if (isBarcodeWeight(barcode)) {
			// 2xxxxxvvvvvg
			return barcode.substring(0, 6);
		}
		return barcode;
	}

	/**
	 * Needs at least 8 characters, all digits; the digit computed over all but the last character
	 * must equal the last one.
	 */
	public static boolean eanCheck(final String ean) {
		if (ean == null)
			return false;
		final int n = ean.length();
		if (n < 8)
			return false;
		final char checkskum = eanCalcChecksum(ean, n - 1);
		if (checkskum == '\0')
			return false;
		if (checkskum != ean.charAt(n - 1))
			return false;
		return true;
	}

	/**
	 * Weights digits alternately by 3 and 1, counting from the right, so the last digit covered is
	 * weighted by 3.
	 * Example: for 400638133393 the odd-index digits sum to 23 and the others to 20; 23*3+20 = 89,
	 * so the check digit is 10-9 = 1. Returns '\0' for null, empty, zero or oversized size, or a
	 * non-digit.
	 */
	public static char eanCalcChecksum(final String ean, final int size) {
		if (ean == null || ean.length() == 0 || size == 0 || size > ean.length())
			return '\0';

		int a = 0, b = 0, c;
		for (int i = 0; i < size; i++) {
			c = ean.charAt(i) - 48;
			if (c < 0 || c > 9)
				return '\0'; // nie je cislo
			if (((size - i) & 1) == 1)
				a += c;
			else
				b += c;
		}

		int x = (a * 3 + b) % 10;
		if (x > 0)
			x = 10 - x;
		return (char)(x + 48);
	}

	/**
	 * filter pre select for tovbarcode
	 * @param eanStarts ean start text
	 * @param fieldOnKodTovaru field on kod column of tovary
	 */
	public static String filterEanStarts(String eanStarts, String fieldOnKodTovaru) {
		// fieldOnKodTovaru is inserted as SQL text, so it must be a column of the outer query; a
		// product passes when any of its barcodes has the given start.
		return "exists(select null from tovbarcode where kod=" + fieldOnKodTovaru + " and " + Filter.startsWith("barcode", eanStarts) + ")";
	}

}
