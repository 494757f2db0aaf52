/*
 * Holds the voucher print settings: which customer and cashier details to print, several on/off
 * options, and the order and flags of four line items. Everything is stored in TngParams and read
 * back, with unreadable item positions repaired into a full ordering. The user can reorder items
 * with shift.
 */
package kasa;

import library.Nat;
import library.TngParams;

public class VoucherPrint {

	//Tlac zakaznika - moznost tlacit len kod zakaznika alebo aj s nazvom
	public static final int TLAC_ZAKAZNIK_NONE = 0;
	public static final int TLAC_ZAKAZNIK_CODE = 1;
	public static final int TLAC_ZAKAZNIK_FULL = 2;
	public static final int TLAC_ZAKAZNIK_FULL_LIEH = 3;
	
	//Tlac pokladnika - moznost tlacit len kod pokladnika alebo aj s nazvom
	public static final int TLAC_POKLADNIK_NONE = 0;
	public static final int TLAC_POKLADNIK_CODE = 1;
	public static final int TLAC_POKLADNIK_NAME = 2;
	
	/**
	 * Takes one of the TLAC_ZAKAZNIK_* values. tlacPokladnik below takes one of the
	 * TLAC_POKLADNIK_* values.
	 */
	public int tlacZakaznik = TLAC_ZAKAZNIK_NONE;
	public int tlacPokladnik = TLAC_POKLADNIK_NONE;
	
	//Tlacit nazov plu
	public boolean tlacNazovPlu;
	//Orezavat nazov na 1riadok pri tlaci
	public boolean tlacStrucne;
	//Tlacit poznamku ku voucheru
	public boolean tlacPoznamka;
	//Tlacit zlavu podla zakaznika
	public boolean tlacZlavaZakaznik;
	//Tlacit zlavu podla na celý doklad
	public boolean tlacZlavaSuma;
	
	//Definicia riadkov, poradie a kolko riadkov je na plu. Musia byt neprazdne
	public VoucherPrintItem[] items;
	
	public VoucherPrint() {
		createItemsDefault();
	}

	public void loadFromParams(TngParams params) {
		loadOptionsFromParams(params);
		loadItemsFromParams(params);
	}

	/**
	 * Clears the params first, so keys from earlier saves do not remain.
	 */
	public void saveToParams(TngParams params) {
		params.clear();
		saveOptionsToParams(params);
		saveItemsToParams(params);
	}

	private void loadOptionsFromParams(TngParams params) {
		tlacZakaznik = params.getInt("TlacZakaznik", TLAC_ZAKAZNIK_NONE);
		tlacPokladnik = params.getInt("TlacPokladnik", TLAC_POKLADNIK_CODE);
		// Stored inverted: a stored 0, including a missing key, means the product name is printed.
		tlacNazovPlu = params.getInt("TlacNazovPlu", 0) == 0;
		tlacStrucne = params.getBoolean("TlacStrucne", false);
		tlacPoznamka = params.getBoolean("TlacPoznamka", true);
		tlacZlavaZakaznik = params.getBoolean("TlacZlavaZakaznik", true);
		tlacZlavaSuma = params.getBoolean("TlacZlavaSuma", true);
	}

	private void saveOptionsToParams(TngParams params) {
		params.setInt("TlacZakaznik", tlacZakaznik);
		params.setInt("TlacPokladnik", tlacPokladnik);
		params.setInt("TlacNazovPlu", tlacNazovPlu ? 0 : 1);
		params.setBoolean("TlacStrucne", tlacStrucne);
		params.setBoolean("TlacPoznamka", tlacPoznamka);
		params.setBoolean("TlacZlavaZakaznik", tlacZlavaZakaznik);
		params.setBoolean("TlacZlavaSuma", tlacZlavaSuma);
	}

	/**
	 * Builds the four items, each under a fixed key name, in their default order. Loading always
	 * starts again from this list.
	 */
	public void createItemsDefault() {
		items = new VoucherPrintItem[4]; 
		items[0] = new VoucherPrintItem("Nazov", Nat.x("Názov tovaru"), true, true);
		items[1] = new VoucherPrintItem("Kod", Nat.x("Kód tovaru"), true, false);
		items[2] = new VoucherPrintItem("Ean", Nat.x("Čiarový kód"), false, false);
		items[3] = new VoucherPrintItem("Vyrcislo", Nat.x("Sériové číslo"), true, false);
	}

	private void saveItemsToParams(TngParams params) {
		for (int i = 0; i < items.length; i++) {
			saveItemToParams(params, items[i], i);
		}
	}

	private void saveItemToParams(TngParams params, VoucherPrintItem item, int pozicia) {
		TngParams p = params.getSubParams(item.getName());
		p.setBoolean("Zalomit", item.lineBreak);
		p.setBoolean("Tlacit", item.print);
		// Positions are saved 1-based, so a missing key read back as 0 marks the position as
		// unset.
		p.setInt("Pozicia", pozicia + 1);
	}

	/**
	 * Items whose position is out of range, or already taken, go into a reject list. The rejects
	 * then fill the empty slots in default order, and the two counts are always equal. For
	 * example, positions Nazov=2, Kod=2, Ean=0 and Vyrcislo=1 give the order Vyrcislo, Nazov, Kod,
	 * Ean.
	 */
	private void loadItemsFromParams(TngParams params) {
		createItemsDefault();
		int count = items.length;
		VoucherPrintItem[] newItems = new VoucherPrintItem[count];
		VoucherPrintItem[] badItems = new VoucherPrintItem[count];
		int bads = 0;
		for (int i = 0; i < count; i++) {
			int position = loadItemFromParam(params, items[i]) - 1;
			if (position < 0 || position >= count || newItems[position] != null) {
				badItems[bads++] = items[i];
			} else {
				newItems[position] = items[i];
			}
		}
		bads = 0;
		for (int i = 0; i < count; i++) {
			if (newItems[i] == null) {
				newItems[i] = badItems[bads++];
			}
		}
		items = newItems;
	}

	private int loadItemFromParam(TngParams params, VoucherPrintItem item) {
		TngParams p = params.getSubParams(item.getName());
		// Stored flags override the defaults, and the current values are used when a key is
		// missing.
		item.lineBreak = p.getBoolean("Zalomit", item.lineBreak);
		item.print = p.getBoolean("Tlacit", item.print);
		return p.getInt("Pozicia", 0);
	}

	/**
	 * Swaps the item with its neighbour, where up moves it toward index 0. Returns false when
	 * either index falls outside the array, for example when moving position 0 up.
	 */
	public boolean shift(int position, boolean up) {
		int newPosition = position + (up ? -1 : 1);
		if (position < 0 || position >= items.length) {
			return false;
		}
		if (newPosition < 0 || newPosition >= items.length) {
			return false;
		}
		VoucherPrintItem x = items[newPosition];
		items[newPosition] = items[position];
		items[position] = x;
		return true;
	}

}
