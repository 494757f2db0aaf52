package kasa;

import library.Nat;
import library.TngParams;

/**
 * One subtotal line: a name and an SQL condition on the goods (tovary T). The meal line (stravny)
 * caps what meal tickets may pay.
 */
public class VoucherSubtotalItem {

	public String nazov;
	public String podmienka;
	public boolean stravny;

	public void setStravny() {
		stravny = true;
		if (nazov == null || nazov.length() == 0) {
			nazov = Nat.x("Stravné");
		}
	}

	public String getInfoName() {
		String n = nazov == null ? "" : nazov;
		return stravny ? n + " (" + Nat.x("stravné") + ")" : n;
	}

	public String getCondition() {
		return podmienka;
	}

	void loadFromParams(TngParams p) {
		nazov = p.getString("Nazov", "");
		podmienka = p.getString("Podmienka", "");
		stravny = p.getBoolean("Stravny", false);
	}

	void saveToParams(TngParams p) {
		p.setString("Nazov", nazov);
		p.setString("Podmienka", podmienka);
		p.setBoolean("Stravny", stravny);
	}

	@Override
	public String toString() {
		return getInfoName();
	}
}
