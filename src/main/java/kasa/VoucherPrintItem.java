package kasa;

/**
 * One field of an item line on the fiscal receipt (name, code, EAN or serial number).
 */
public class VoucherPrintItem {

	private final String name;
	public String label;
	public boolean print;
	public boolean lineBreak;

	public VoucherPrintItem(String name, String label, boolean print, boolean lineBreak) {
		this.name = name;
		this.label = label;
		this.print = print;
		this.lineBreak = lineBreak;
	}

	public String getName() {
		return name;
	}

	public boolean isKod() {
		return "Kod".equals(name);
	}

	public boolean isEan() {
		return "Ean".equals(name);
	}

	public boolean isNazov() {
		return "Nazov".equals(name);
	}

	public boolean isVyrcislo() {
		return "Vyrcislo".equals(name);
	}

	@Override
	public String toString() {
		return label;
	}
}
