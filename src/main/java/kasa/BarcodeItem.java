/*
 * Carries one barcode match: product data read from the database, plus the amount, serial or lot
 * number and date taken from the scanned code. The has-methods tell which optional values are
 * present.
 */
package kasa;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

public class BarcodeItem {
	private String gtin;

	private String tovar;
	private String nazov;
	private String mj;
	private boolean balenie;

	/**
	 * A non-null amount makes the Barcode lookups clear the package flag.
	 */
	private BigDecimal amount; // mnozstvo
	private String vyrcislo;
	private Date zaruka;

	/**
	 * Public and set outside these setters; ComparatorStavDesc relies on it.
	 */
	public BigDecimal stavZasob; // filter - stavzasob

	public BarcodeItem(String gtin) {
		this.gtin = gtin;
	}

	public void setTovar(String tovar) {
		this.tovar = tovar;
	}

	public void setNazov(String nazov) {
		this.nazov = nazov;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setBalenie(boolean balenie) {
		this.balenie = balenie;
	}

	public void setMj(String mj) {
		this.mj = mj;
	}

	/** set vyrcislo */
	public void setVyrcislo(String vyrcislo) {
		this.vyrcislo = vyrcislo;
	}

	public void setZaruka(Date zaruka) {
		this.zaruka = zaruka;
	}

	public Boolean hasGtin() {
		return gtin != null;
	}

	public String getGtin() {
		return gtin;
	}

	public String getTovar() {
		return tovar;
	}

	public String getNazov() {
		return nazov;
	}

	public String getMj() {
		return mj;
	}

	public boolean isBalenie() {
		return balenie;
	}

	public boolean hasAmount() {
		return amount != null;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public boolean hasVyrcislo() {
		return vyrcislo != null;
	}

	public String getVyrcislo() {
		return vyrcislo;
	}

	public boolean hasZaruka() {
		return zaruka != null;
	}

	public Date getZaruka() {
		return zaruka;
	}

	/**
	 * Orders by stavZasob descending, then by tovar ascending; both items need non-null stavZasob
	 * and tovar, since compareTo is called on them directly.
	 */
	public static class ComparatorStavDesc implements Comparator<BarcodeItem> {
		public ComparatorStavDesc() {
		}

		@Override
		public int compare(BarcodeItem r1, BarcodeItem r2) {
			int c = r2.stavZasob.compareTo(r1.stavZasob);
			if (c != 0)
				return c;
			return r1.getTovar().compareTo(r2.getTovar());
		}
	}

}
