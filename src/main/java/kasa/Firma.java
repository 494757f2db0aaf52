/*
 * Represents one customer company, optionally narrowed to a branch, as loaded from the FIRMY
 * table. The row with an empty pobocka (the centrala row) supplies the tax identifiers, the sale
 * restrictions, the receivables-control settings and adresaCentrala. The last row read supplies
 * the price groups, discount, penalty, due days, inactivity flag and the name and contact parts of
 * adresa. Call load first; needSaldo then decides whether loadSaldo should fetch receivable sums
 * over the central connection, and isSaldoOver and isSaldoLpsOver answer false until those sums
 * exist. copyFrom assigns the other object's String and BigDecimal references and copies both
 * addresses through Adresa.copyFrom.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import plugin.Czech;

import swing.TngSwing;

public class Firma 
{
	/**
	 * The zero character means no receivables control; load produces it when saldo_kon yields the
	 * '\0' fallback passed to strFirstChar.
	 */
	public static final char SALDO_KONTROLA_NONE = 0;
	public static final char SALDO_KONTROLA_ZOBRAZ = 'A';
	public static final char SALDO_KONTROLA_UPOZORNI = 'B';
	public static final char SALDO_KONTROLA_ZABLOKUJ = 'C';
	public static final char DRUH_STATU_TUZEMSKO = 'A';
	public static final char DRUH_STATU_EU = 'B';
	public static final char DRUH_STATU_OTHER = 'C';
	private static final String ICDPH_NEPLATCA = "-";

	public boolean existsFirma;
	public String firma;
	public String pobocka;
	public BigDecimal zlava;
	public String censkup;
	public String odbskup;
	public String evidcis;
	public char saldoKontrola;
	public char druhStatu;
	public BigDecimal saldoMax;
	public BigDecimal saldoLps;
	public int saldoDps;
	public BigDecimal penale;
	public int dniSplatnosti;
	public boolean canZlava;
	public boolean canDodaciList;
	public boolean canSingleVoucherCZ;
	public boolean neaktivna;

	public Adresa adresa = new Adresa();
	public Adresa adresaCentrala = new Adresa();

	public BigDecimal saldoPohladavky;
	public BigDecimal saldoZostatok;
	public BigDecimal saldoPohladavkyPoSplatnosti;
	/**
	 * Recomputed at the end of a successful load; clear resets it to the domestic value.
	 */
	public char flgDph = Firma.DRUH_STATU_TUZEMSKO;

	public Firma()
	{
	}

	public void clear()
	{
		existsFirma = false;

		firma = null;
		pobocka = null;
		zlava = null;
		censkup = null;
		odbskup = null;
		evidcis = null;

		druhStatu = Firma.DRUH_STATU_TUZEMSKO;
		saldoKontrola = SALDO_KONTROLA_NONE;
		saldoMax = null;
		saldoLps = null;
		saldoDps = 0;
		penale = null;
		dniSplatnosti = 0;

		canZlava = false;
		canDodaciList = false;
		canSingleVoucherCZ = false;
		neaktivna = false;

		saldoPohladavky = null;
		saldoZostatok = null;
		saldoPohladavkyPoSplatnosti = null;

		flgDph = Firma.DRUH_STATU_TUZEMSKO;

		adresa.clear();
		adresaCentrala.clear();
	}

	/**
	 * A null source resets this object through clear instead of copying.
	 */
	public void copyFrom(Firma z)
	{
		if (z == null)
		{
			clear();
			return;
		}

		existsFirma = z.existsFirma;

		firma = z.firma;
		pobocka = z.pobocka;
		zlava = z.zlava;
		censkup = z.censkup;
		odbskup = z.odbskup;
		evidcis = z.evidcis;

		druhStatu = z.druhStatu;
		saldoKontrola = z.saldoKontrola;
		saldoMax = z.saldoMax;
		saldoLps = z.saldoLps;
		saldoDps = z.saldoDps;
		penale = z.penale;
		dniSplatnosti = z.dniSplatnosti;

		canZlava = z.canZlava;
		canDodaciList = z.canDodaciList;
		canSingleVoucherCZ = z.canSingleVoucherCZ;
		neaktivna = z.neaktivna;

		saldoPohladavky = z.saldoPohladavky;
		saldoZostatok = z.saldoZostatok;
		saldoPohladavkyPoSplatnosti = z.saldoPohladavkyPoSplatnosti;

		flgDph = z.flgDph;

		adresa.copyFrom(z.adresa);
		adresaCentrala.copyFrom(z.adresaCentrala);
	}

	/**
	 * Splits at the first slash, so "F1/02" loads firma "F1" with branch "02", and "F1" loads with
	 * a null branch. "F1/" gives an empty branch, which load treats like no branch, and "/02"
	 * gives an empty firma, which makes load return false.
	 */
	public boolean load(TngConnection connection, String firmapobocka) throws Exception
	{
		String firma = firmapobocka;
		String pobocka = null;
		if (firma != null)
		{
			int p = firma.indexOf('/');
			if (p >= 0)
			{
				pobocka = firma.substring(p + 1);
				firma = firma.substring(0, p);
			}
		}

		return load(connection, firma, pobocka);
	}

	/**
	 * Clears first, so a failed load leaves default values, but the requested firma and pobocka
	 * stay stored. Returns true only when the centrala row exists and, if a branch was asked for,
	 * the branch row also exists.
	 */
	public boolean load(TngConnection connection, String firma, String pobocka) throws Exception
	{
		clear();

		this.firma = firma;
		this.pobocka = pobocka;

		if (firma == null || firma.length() == 0) return false;

		// Set before the query, so the placeholder name remains visible whenever the method
		// returns false after this point.
		this.adresa.nazov1 = Nat.x("Neznáma firma");

		Statement st = null;
		try
		{
			String cEmail = null;
			String cPsc = null;
			String cMesto = null;
			String cUlica = null;
			String cNazov2 = null;
			String cNazov1 = null;
			String cEvidcis = null;
			String cDefault_hd = null;
			String cZakaz_f = null;
			String cZlavatyp = null;
			String cSaldo_kon = null;
			String cDruh_statu = null;
			String cLiehEvc = null;
			String cDicdu = null;
			String cIcdphs = null;
			String cIco = null;

			String iNeaktivna = null;
			String iEmail = null;
			String iPsc = null;
			String iMesto = null;
			String iUlica = null;
			String iNazov2 = null;
			String iNazov1 = null;
			String iOdbskup = null;
			String iCenskup = null;

			BigDecimal cSaldo_max = null;
			BigDecimal cSaldo_lps = null;
			BigDecimal iZlava = null;
			BigDecimal iPenale = null;

			int iDniSplatnosti = 0;
			int cSaldo_dps = 0;

			boolean existsCentrala = false;
			boolean existsPobocka = false;

			// Selects the requested branch row together with the centrala row whose do column is
			// not 'D'. NULLS FIRST puts the centrala row first, so the per-row values read below
			// end up taken from the branch row when it exists.
			st = connection.execStatement(st,
				"SELECT " +
					"pobocka,ico,icdph,dicdu,lieh_evc,druh_statu,saldo_kon,saldo_max,saldo_lps,nvl(saldo_dps,0),zlavatyp,zakaz_f,default_hd,evidcis," +
					"censkup,odbskup,zlava,penale,dnis," +
					"nazov1,nazov2,ulica,mesto,psc,email," +
					"neaktivna " +
				"FROM FIRMY WHERE " +
					"firma='" + escapeSql(firma) + "' AND " +
					"(pobocka='" + escapeSql(pobocka) + "' OR (pobocka IS NULL and do<>'D')) " +
				"ORDER BY pobocka NULLS FIRST");

			ResultSet rs = st.getResultSet();
			while (rs.next()) 
			{
				// A null or empty pobocka marks the centrala row; only that row fills the
				// c-prefixed variables.
				String p = rs.getString(1);
				if (p != null && p.length() != 0)
				{
					existsPobocka = true;
				}
				else
				{
					existsCentrala = true;

					cIco = rs.getString(2);
					cIcdphs = rs.getString(3);
					cDicdu = rs.getString(4);

					cLiehEvc = rs.getString(5);
					cDruh_statu = rs.getString(6);

					cSaldo_kon = rs.getString(7);
					cSaldo_max = rs.getBigDecimal(8);
					cSaldo_lps = rs.getBigDecimal(9);
					cSaldo_dps = rs.getInt(10);

					cZlavatyp = rs.getString(11);
					cZakaz_f = rs.getString(12);
					cDefault_hd = rs.getString(13);
					cEvidcis = rs.getString(14);

					cNazov1 = rs.getString(20);
					cNazov2 = rs.getString(21);
					cUlica = rs.getString(22);
					cMesto = rs.getString(23);
					cPsc = rs.getString(24);
					cEmail = rs.getString(25);
				}

				// Overwritten on every row, so the last row read supplies these values.
				iCenskup = rs.getString(15);
				iOdbskup = rs.getString(16);
				iZlava = rs.getBigDecimal(17);
				iPenale = rs.getBigDecimal(18);
				iDniSplatnosti = rs.getInt(19);

				iNazov1 = rs.getString(20);
				iNazov2 = rs.getString(21);
				iUlica = rs.getString(22);
				iMesto = rs.getString(23);
				iPsc = rs.getString(24);
				iEmail = rs.getString(25);

				iNeaktivna = rs.getString(26);
			}

			boolean pob = pobocka != null && pobocka.length() != 0;
			// Fails when the centrala row is missing, or when a non-empty branch was requested but
			// no row for it came back.
			if (!existsCentrala || pob && !existsPobocka) return false;

			this.existsFirma = true;

			this.censkup = TngUtilities.emptyToNull(iCenskup);
			this.odbskup = TngUtilities.emptyToNull(iOdbskup);
			// Zero amounts become null, so a zero discount or penalty reads the same as none.
			this.zlava = KasaUtilities.zeroToNull(iZlava);
			this.penale = KasaUtilities.zeroToNull(iPenale);
			this.dniSplatnosti = iDniSplatnosti;
			this.neaktivna = TngUtilities.emptyToNull(iNeaktivna) != null;

			this.evidcis = TngUtilities.emptyToNull(cEvidcis);

			this.saldoMax = KasaUtilities.zeroToNull(cSaldo_max);
			this.saldoLps = cSaldo_lps;
			this.saldoDps = cSaldo_dps;

			// Discounts are allowed unless zlavatyp starts with 'A'; 'A' is also the fallback
			// character, so a missing value forbids them.
			this.canZlava = TngUtilities.strFirstChar(cZlavatyp, 'A') != 'A';
			// Delivery notes and simplified vouchers are allowed only while their blocking columns
			// are empty.
			this.canDodaciList = TngUtilities.emptyToNull(cZakaz_f) == null;
			this.canSingleVoucherCZ = TngUtilities.emptyToNull(cDefault_hd) == null;

			this.druhStatu = TngUtilities.strFirstChar(cDruh_statu, 'A');
			this.saldoKontrola = TngUtilities.strFirstChar(cSaldo_kon, '\0');

			this.adresa.nazov1 = TngUtilities.emptyToNull(iNazov1);
			this.adresa.nazov2 = TngUtilities.emptyToNull(iNazov2);
			this.adresa.ulica = TngUtilities.emptyToNull(iUlica);
			this.adresa.mesto = TngUtilities.emptyToNull(iMesto);
			this.adresa.psc = TngUtilities.emptyToNull(iPsc);
			this.adresa.email = TngUtilities.emptyToNull(iEmail);

			// Tax identifiers come only from the centrala row, even into the branch address.
			this.adresa.ico = TngUtilities.emptyToNull(cIco);
			this.adresa.icdphs = TngUtilities.emptyToNull(cIcdphs);
			this.adresa.dicdu = TngUtilities.emptyToNull(cDicdu);
			this.adresa.liehEvc = TngUtilities.emptyToNull(cLiehEvc);

			this.adresaCentrala.nazov1 = TngUtilities.emptyToNull(cNazov1);
			this.adresaCentrala.nazov2 = TngUtilities.emptyToNull(cNazov2);
			this.adresaCentrala.ulica = TngUtilities.emptyToNull(cUlica);
			this.adresaCentrala.mesto = TngUtilities.emptyToNull(cMesto);
			this.adresaCentrala.psc = TngUtilities.emptyToNull(cPsc);
			this.adresaCentrala.email = TngUtilities.emptyToNull(cEmail);

			this.adresaCentrala.ico = TngUtilities.emptyToNull(cIco);
			this.adresaCentrala.icdphs = TngUtilities.emptyToNull(cIcdphs);
			this.adresaCentrala.dicdu = TngUtilities.emptyToNull(cDicdu);
			this.adresaCentrala.liehEvc = TngUtilities.emptyToNull(cLiehEvc);

			// Must run after adresa has been filled, because isDefaultIcdphTuzemsko reads
			// adresa.getIdcdphDefault.
			this.flgDph = isDefaultIcdphTuzemsko() ? DRUH_STATU_EU : DRUH_STATU_TUZEMSKO;

			return true;
		}
		finally
		{
			// Runs on every exit path, including the early false return and any exception from the
			// query.
			connection.close(st);
		}
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	public String toString()
	{
		return TngUtilities.strExt(getFirmaPobocka(), " ", adresa.getNazovOneLine());
	}

	public boolean isFirma()
	{
		return this.firma != null && this.firma.length() != 0;
	}

	public boolean isPobocka()
	{
		return this.pobocka != null && this.pobocka.length() != 0;
	}

	public boolean hasLiehEvc()
	{
		return this.adresa.liehEvc != null && this.adresa.liehEvc.length() != 0;
	}

	public String getFirmaPobocka()
	{
		return TngUtilities.strExt(this.firma, "/", this.pobocka);
	}

	/**
	 * A fetch is needed only when delivery notes are allowed and either a control mode or an
	 * overdue limit (saldoLps) is set.
	 */
	public boolean needSaldo()
	{
		if (!this.canDodaciList) return false;
		if (this.saldoKontrola != SALDO_KONTROLA_NONE) return true;
		if (this.saldoLps != null) return true;
		return false;
	}

	/**
	 * The sums are reset first, so after a failed fetch both limit checks return false. Returns
	 * false when no central connection is available or a query throws; the error is shown to the
	 * user in both cases.
	 */
	public boolean loadSaldo()
	{ 
		this.saldoPohladavky = null;
		this.saldoZostatok = null;
		this.saldoPohladavkyPoSplatnosti = null;

		TngConnection server = KasaShare.lockConnectionCentral(false);		
		if (server == null)
		{
			TngSwing.msgError(Nat.x("V tejto chvíli nie je možné overiť pohľadávky firmy %1",
				this.toString()));
			return false;
		}

		try
		{
			// Counts only items due before today minus saldoDps days; with saldoDps 5, an item due
			// six days ago counts and one due four days ago does not. A null sum, as when no rows
			// match, becomes zero.
			Object o = server.queryObject(
				"SELECT SUM(msumauc-dsumauc) FROM " + server.schemaTable("saldo") + 
				" WHERE " +
					"saldo='P' and " +
					"firma='" + escapeSql(this.firma) + "' and " +
					"splatnost<(TRUNC(SYSDATE)-" + this.saldoDps + ")");

			this.saldoPohladavkyPoSplatnosti = KasaUtilities.nullToZero((BigDecimal)o);

			o = server.queryObject(
				"SELECT SUM(msumauc-dsumauc) FROM " + server.schemaTable("saldo") + 
				" WHERE " +
					"saldo='P' and " +
					"firma='" + escapeSql(this.firma) + "'");

			this.saldoPohladavky = KasaUtilities.nullToZero((BigDecimal)o);

			// A missing limit is stored back as zero, which isSaldoOver then compares against. The
			// remaining amount never drops below zero: a limit of 1000 with receivables of 1200
			// gives 0, not -200.
			this.saldoMax = KasaUtilities.nullToZero(this.saldoMax);
			this.saldoZostatok = this.saldoMax.subtract(this.saldoPohladavky);
			if (this.saldoZostatok.signum() < 0) this.saldoZostatok = BigDecimal.ZERO;

			return true;
		}
		catch (Throwable e)
		{
			TngSwing.exceptionShow(e);
			return false;
		}
		finally
		{
			KasaShare.unlockConnectionCentral(server);		
		}
	}

	/**
	 * True only when current receivables plus suma strictly exceed saldoMax; with a limit of 1000
	 * and receivables of 900, suma 150 gives 1050 and returns true, while suma 100 gives exactly
	 * 1000 and returns false.
	 */
	public boolean isSaldoOver(BigDecimal suma)
	{
		if (this.saldoPohladavky == null || this.saldoMax == null || suma == null) return false;
		suma = suma.add(this.saldoPohladavky);
		return this.saldoMax.compareTo(suma) < 0;
	}

	public boolean isSaldoLpsOver()
	{
		// True when overdue receivables strictly exceed saldoLps.
		if (this.saldoPohladavkyPoSplatnosti == null || this.saldoLps == null) return false;
		return this.saldoLps.compareTo(this.saldoPohladavkyPoSplatnosti) < 0;
	}

	public boolean isDefaultIcdphTuzemsko()
	{
		// The expected prefix is "CZ" when the Czech plugin is active and "SK" otherwise.
		String country = Czech.isCzech() ? "CZ" : "SK";
		String defaultIcDph = this.adresa.getIdcdphDefault();
		return defaultIcDph.startsWith(country);
	}
}
