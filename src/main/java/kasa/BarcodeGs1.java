package kasa;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import library.Nat;
import library.TngUtilities;

/**
 * Pomocne triedy pre citanie GS1 ciarovych kodov
 */
public final class BarcodeGs1 {

	/**
	 * Indexed by the first digit of an identifier; each row is scanned in listed order.
	 */
	private static AiDef[][] tblDefAis;

	private final static SimpleDateFormat sdfYYMMDD = new SimpleDateFormat("yyMMdd");

	private BarcodeGs1() {
	}

	/** vrati number so zadanymi des miestami */
	public static BigDecimal getAiValueNumberWithPrecision(HashMap<String, String> ais, String ai, String error) throws Exception {

		// The first character gives the decimal places and the rest the digits, so value 3001250
		// from AI 310 yields 1250 moved three places, 1.250. Values under 3 characters throw,
		// while a non-digit first character returns null.
		String h = ais.get(ai);
		if (h == null)
			return null;
		if (h.length() < 3)
			throw new Exception(error);

		int decimals = h.charAt(0) - 48;
		if (decimals < 0 || decimals > 9)
			return null;
		BigDecimal w = TngUtilities.stringToNumber(h.substring(1));
		if (w == null)
			throw new Exception(error);
		w = w.movePointLeft(decimals);
		return w;
	}

	public static BigDecimal getAiValueNumber(HashMap<String, String> ais, String ai, String error) throws Exception {

		String h = ais.get(ai);
		if (h == null)
			return null;
		BigDecimal w = TngUtilities.stringToNumber(h);
		if (w == null)
			throw new Exception(error);
		return w;
	}

	public static Date getAiValueDate(HashMap<String, String> ais, String ai, String error) throws Exception {

		String h = ais.get(ai);
		if (h == null)
			return null;
		if (h.length() != 6)
			throw new Exception(error);

		// 150731
		String dd = h.substring(4, 6);
		// Day 00 stands for a whole month: the value is parsed as the first of that month, then
		// moved to the month's end by dateMonthEnd.
		if (dd.equals("00"))
			h = h.substring(0, 4) + "01"; // prvy den v mesiaci

		Date d = TngUtilities.strToDateTime(h, sdfYYMMDD);
		if (d == null)
			throw new Exception(error);

		if (dd.equals("00"))
			d = TngUtilities.dateMonthEnd(d); // posledny den v mesiaci

		return d;
	}

	/** rozlozi barcode do AI map */
	public static HashMap<String, String> analyseGs1(final String barcode) throws Exception {
		// inicialne data
		createTblDefAis();
		HashMap<String, String> ais = new HashMap<String, String>();

		// rozloz
		int fromIndex = 0;

		// Code identifier symbology ID: fnc1 + agency + modifier
		if (barcode.startsWith("]C1"))
			fromIndex = 3;

		// A leading ]C1 symbology identifier is skipped first. Each addAi call returns the index
		// after the field it consumed, so the loop ends when the text is used up or an exception
		// stops it; a repeated identifier overwrites the earlier value.
		while (fromIndex < barcode.length()) {
			fromIndex = addAi(barcode, fromIndex, ais);
		}

		return ais;
	}

	/**
	 * add AI define to map
	 * @param barcode data
	 * @param fromIndex first index in barcode
	 * @param ais map with ai defines
	 * @return next ai index
	 */
	private static int addAi(final String barcode, int fromIndex, final HashMap<String, String> ais) throws Exception {
		// A GS separator ends a variable-length field; skipping it lets the next identifier start
		// right after, and a trailing separator just ends parsing.
		if (barcode.charAt(fromIndex) == '\u001d') { // skip separator
			fromIndex++;
		}
		if (fromIndex >= barcode.length())
			return fromIndex;

		// Subtracting 48 turns '0'..'9' into the row index; anything else is reported with its
		// position.
		int main = barcode.charAt(fromIndex) - 48; // '0'
		if (main < 0 || main > 9) {
			// error or unknow
			throw new Exception(Nat.x("Čiarový kód obsahuje na pozícii %1 znak", fromIndex));
		}

		AiDef d;
		AiDef[] tbl = tblDefAis[main];
		for (int i = 0; i < tbl.length; i++) {
			d = tbl[i];
			// First prefix match wins, so an identifier that is a prefix of a longer one in the
			// same row must be listed after it.
			if (barcode.startsWith(d.ai, fromIndex)) {
				int s = fromIndex + d.ai.length();
				// datasize is a maximum: fixed-length fields end there without a separator, and
				// variable-length ones end earlier at a GS. Example: 010401234567890121ABC gives
				// 01 -> 04012345678901 after 14 digits, then 21 -> ABC at the end of the text.
				int e = s + d.datasize;
				if (e > barcode.length())
					e = barcode.length();
				int f = barcode.indexOf('\u001d', fromIndex);
				if (f >= 0 && f < e)
					e = f;

				// data
				String value = barcode.substring(s, e);
				value = value.trim();
				ais.put(d.ai, value);
				return e;
			}
		}

		// The message shows at most the first four remaining characters followed by "...".
		String ai = barcode.substring(fromIndex);
		if (ai.length() > 4)
			ai = ai.substring(0, 4) + "...";
		throw new Exception(Nat.x("Čiarový kód obsahuje na pozícii %1 nepodporovaný AI (%2)", fromIndex, ai));
	}

	/**
	 * Built once; rows 5 and 6 are empty, so any identifier starting with 5 or 6 fails as
	 * unsupported.
	 */
	private static void createTblDefAis() {
		if (tblDefAis != null)
			return;

		tblDefAis = new AiDef[10][];

		tblDefAis[0] = new AiDef[3];
		tblDefAis[0][0] = new AiDef("00", 18);
		tblDefAis[0][1] = new AiDef("01", 14);
		tblDefAis[0][2] = new AiDef("02", 14);

		tblDefAis[1] = new AiDef[6];
		tblDefAis[1][0] = new AiDef("10", 20);
		tblDefAis[1][1] = new AiDef("11", 6);
		tblDefAis[1][2] = new AiDef("12", 6);
		tblDefAis[1][3] = new AiDef("13", 6);
		tblDefAis[1][4] = new AiDef("15", 6);
		tblDefAis[1][5] = new AiDef("17", 6);

		tblDefAis[2] = new AiDef[10];
		tblDefAis[2][0] = new AiDef("20", 2);
		tblDefAis[2][1] = new AiDef("21", 20);
		tblDefAis[2][2] = new AiDef("22", 29);
		tblDefAis[2][3] = new AiDef("240", 30);
		tblDefAis[2][4] = new AiDef("241", 30);
		tblDefAis[2][5] = new AiDef("242", 6);
		tblDefAis[2][6] = new AiDef("250", 30);
		tblDefAis[2][7] = new AiDef("251", 30);
		tblDefAis[2][8] = new AiDef("253", 30);
		tblDefAis[2][9] = new AiDef("254", 20);

		tblDefAis[3] = new AiDef[66];
		tblDefAis[3][0] = new AiDef("30", 8);
		// Registers 310 through 369 as three-character identifiers with 7 data characters: one
		// decimal-places digit and six value digits, as read by getAiValueNumberWithPrecision.
		for (int i = 0; i < 60; i++)
			tblDefAis[3][1 + i] = new AiDef(Integer.toString(310 + i), 7);
		tblDefAis[3][61] = new AiDef("37", 8);
		tblDefAis[3][62] = new AiDef("390", 16);
		tblDefAis[3][63] = new AiDef("391", 19);
		tblDefAis[3][64] = new AiDef("392", 16);
		tblDefAis[3][65] = new AiDef("393", 19);

		tblDefAis[4] = new AiDef[17];
		tblDefAis[4][0] = new AiDef("400", 30);
		tblDefAis[4][1] = new AiDef("401", 30);
		tblDefAis[4][2] = new AiDef("402", 17);
		tblDefAis[4][3] = new AiDef("403", 30);
		tblDefAis[4][4] = new AiDef("410", 13);
		tblDefAis[4][5] = new AiDef("411", 13);
		tblDefAis[4][6] = new AiDef("412", 13);
		tblDefAis[4][7] = new AiDef("413", 13);
		tblDefAis[4][8] = new AiDef("414", 13);
		tblDefAis[4][9] = new AiDef("415", 13);
		tblDefAis[4][10] = new AiDef("420", 20);
		tblDefAis[4][11] = new AiDef("421", 12);
		tblDefAis[4][12] = new AiDef("422", 3);
		tblDefAis[4][13] = new AiDef("423", 12);
		tblDefAis[4][14] = new AiDef("424", 3);
		tblDefAis[4][15] = new AiDef("425", 3);
		tblDefAis[4][16] = new AiDef("426", 3);

		tblDefAis[5] = new AiDef[0];
		tblDefAis[6] = new AiDef[0];

		tblDefAis[7] = new AiDef[5];
		tblDefAis[7][0] = new AiDef("7001", 13);
		tblDefAis[7][1] = new AiDef("7002", 30);
		tblDefAis[7][2] = new AiDef("7003", 10);
		tblDefAis[7][3] = new AiDef("7004", 4);
		tblDefAis[7][4] = new AiDef("703", 30);

		tblDefAis[8] = new AiDef[15];
		tblDefAis[8][0] = new AiDef("8001", 14);
		tblDefAis[8][1] = new AiDef("8002", 20);
		tblDefAis[8][2] = new AiDef("8003", 30);
		tblDefAis[8][3] = new AiDef("8004", 30);
		tblDefAis[8][4] = new AiDef("8005", 6);
		tblDefAis[8][5] = new AiDef("8006", 18);
		tblDefAis[8][6] = new AiDef("8007", 30);
		tblDefAis[8][7] = new AiDef("8008", 12);
		tblDefAis[8][8] = new AiDef("8018", 18);
		tblDefAis[8][9] = new AiDef("8020", 25);
		tblDefAis[8][10] = new AiDef("8100", 6);
		tblDefAis[8][11] = new AiDef("8101", 10);
		tblDefAis[8][12] = new AiDef("8102", 2);
		tblDefAis[8][13] = new AiDef("8110", 30);
		tblDefAis[8][14] = new AiDef("8200", 70);

		tblDefAis[9] = new AiDef[10];
		tblDefAis[9][0] = new AiDef("90", 30);
		tblDefAis[9][1] = new AiDef("91", 30);
		tblDefAis[9][2] = new AiDef("92", 30);
		tblDefAis[9][3] = new AiDef("93", 30);
		tblDefAis[9][4] = new AiDef("94", 30);
		tblDefAis[9][5] = new AiDef("95", 30);
		tblDefAis[9][6] = new AiDef("96", 30);
		tblDefAis[9][7] = new AiDef("97", 30);
		tblDefAis[9][8] = new AiDef("98", 30);
		tblDefAis[9][9] = new AiDef("99", 30);
	}

	/**
	 * The identifier prefix and the maximum number of data characters after it.
	 */
	private static class AiDef {
		private String ai;
		private int datasize;

		public AiDef(String ai, int datasize) {
			this.ai = ai;
			this.datasize = datasize;
		}
	}

	/**
	 * Compose GS1 barcode from GTIN and SERIAL NUMBER
	 * @param gtin GTIN 14 digits
	 * @param serialNumber serial number
	 */
	public static String compose(String gtin, String serialNumber) {
		// AI 01 is fixed at 14 digits, so no separator is needed before AI 21, and the serial,
		// placed last, ends with the text.
		if (gtin.length() != 14)
			throw new IllegalArgumentException(Nat.nox("GTIN %1 has not 14 characters", gtin));
		if (serialNumber != null && serialNumber.length() > 20)
			throw new IllegalArgumentException(Nat.nox("SERIAL NUMBER %1 has more than 20 characters", serialNumber));

		return "01" + gtin + "21" + serialNumber;
	}

}
