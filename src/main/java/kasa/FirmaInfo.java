/*
 * Keeps an ordered, user-configurable list of the 54 FIRMY columns that can be shown for a
 * company, each with a label, a visibility flag and a choice of reading it from the centrala row
 * only or from any row. saveToParams writes each item's visibility and 1-based position under a
 * sub-key named after its column, and loadFromParams rebuilds the defaults before applying those
 * entries. loadVisibleValues copies the visible items and fills the copies from the same row
 * selection that Firma.load uses, leaving the configuration itself unchanged.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import library.Nat;
import library.TngConnection;
import library.TngParams;

public class FirmaInfo
{
	/**
	 * Array order is the display order; every slot holds exactly one item after createDefault or
	 * loadFromParams.
	 */
	private Item[] items;

	/**
	 * A CENTRALA item takes its value only from the row with an empty pobocka; a POBOCKA item
	 * takes it from every row, so the last row read wins.
	 */
	private static final boolean CENTRALA = true;
	private static final boolean POBOCKA = false;

	/**
	 * name is both the FIRMY column read by getObject and the sub-key used in the saved
	 * parameters.
	 */
	public class Item 
	{
		private String name;

		public boolean centrala;
		public String label;
		public boolean visible;
		public String value;

		public Item(String name, boolean centrala, String label, boolean visible)
		{
			this.name = name;
			this.centrala = centrala;
			this.label = label;
			this.visible = visible;
		}

		/**
		 * Works on a copy so loaded values never reach the configuration; the "?" remains when no
		 * returned row supplies a value.
		 */
		private Item duplicateWithUnknownValue()
		{
			Item item = new Item(this.name, this.centrala, this.label, this.visible);
			item.value = "?";
			return item;
		}
	}

	public FirmaInfo()
	{ 
		createDefault();
	}

	public int count()
	{
		return this.items.length;
	}

	public Item getItem(int index)
	{
		return this.items[index];
	}

	/**
	 * Swaps rather than shifts: moving position 0 to 3 exchanges items 0 and 3 and leaves items 1
	 * and 2 in place. Returns false for any index outside the array.
	 */
	public boolean changePosition(int oldPosition, int newPosition)
	{
		if (oldPosition < 0 || oldPosition >= this.items.length) return false;
		if (newPosition < 0 || newPosition >= this.items.length) return false;

		if (oldPosition == newPosition) return true;

		Item c = this.items[newPosition];
		this.items[newPosition] = this.items[oldPosition];
		this.items[oldPosition] = c;

		return true;
	}

	public void setVisibleAll(boolean visible)
	{
		for (int i = 0; i < this.items.length; i++)
		{
			this.items[i].visible = visible;
		}
	}

	public boolean isAnyVisible()
	{
		for (int i = 0; i < this.items.length; i++)
		{
			if (this.items[i].visible) return true;
		}
		return false;
	}

	public void saveToParams(TngParams params)
	{
		// Cleared first so entries from earlier saves do not linger.
		params.clear();

		for (int i = 0; i < this.items.length; i++)
		{
			saveItemToParams(params, this.items[i], i);
		}
	}

	private void saveItemToParams(TngParams params, Item item, int pozicia)
	{
		TngParams p = params.getSubParams(item.name);
		p.setBoolean("Zobrazit", item.visible);
		// Stored 1-based, so the 0 read back for a missing entry is recognised as no position.
		p.setInt("Pozicia", pozicia + 1);
	}

	/**
	 * Items with a valid, unclaimed saved position go into that slot. Items whose position is
	 * missing, out of range or already taken fill the remaining gaps in default order. For
	 * example, if two items both claim position 3, the first keeps slot 2 and the second moves to
	 * the first empty slot. The number of gaps always equals the number of rejected items, so no
	 * slot stays null.
	 */
	public void loadFromParams(TngParams params)
	{
		// Restores default labels and visibility, so columns with no saved entry keep their
		// defaults.
		createDefault();
		
		int count = this.items.length;
		Item[] newItems = new Item[count];
		Item[] badItems = new Item[count];

		int bads = 0;
		for (int i = 0; i < count; i++)
		{
			int position = loadItemFromParam(params, this.items[i]) - 1;
			if ((position < 0) || (position >= count) || newItems[position] != null)
			{
				badItems[bads++] = this.items[i];
				continue; 
			}
			newItems[position] = this.items[i];
		}

		bads = 0;
		for (int i = 0; i < count; i++)
		{
			if (newItems[i] != null) continue;
			newItems[i] = badItems[bads++];
		}

		this.items = newItems;		
	}

	private int loadItemFromParam(TngParams params, Item item)
	{
		TngParams p = params.getSubParams(item.name);
		// A missing Zobrazit entry keeps the default visibility.
		item.visible = p.getBoolean("Zobrazit", item.visible);
		return p.getInt("Pozicia", 0);
	}

	public List<Item> loadVisibleValues(String firma, String pobocka) throws Exception
	{ 
		ArrayList<Item> loaded = new ArrayList<Item>();

		for (int i = 0; i < this.items.length; i++)
		{
			Item item = this.items[i];
			if (!item.visible) continue;

			loaded.add(item.duplicateWithUnknownValue());
		}

		// Uses bound parameters on the local connection. A null pobocka never equals anything in
		// SQL, so only the centrala row is returned in that case.
		TngConnection connection = KasaShare.connectionLocal;

		PreparedStatement st = null;
		try
		{
			String select =
				"SELECT " + 
					"* " +
				"FROM FIRMY " +
				"WHERE " +
					"firma=? AND " +
					"(pobocka=? OR (pobocka IS NULL and do<>'D')) " +
				"ORDER BY pobocka NULLS FIRST";

			st = connection.prepareStatement(select);
			st.setString(1, firma);
			st.setString(2, pobocka);

			st.execute();

			ResultSet rs = st.getResultSet();
			while (rs.next()) 
			{
				String p = rs.getString("pobocka");
				// A null or empty pobocka marks the centrala row, as in Firma.load.
				boolean centrala = p == null || p.length() == 0;

				for (int i = 0; i < loaded.size(); i++)
				{ 
					// Every row is applied to every visible item; setValueFromResultSet decides
					// which rows each item accepts.
					setValueFromResultSet(loaded.get(i), rs, centrala);
				}
			}

			return loaded;
		}
		finally
		{
			connection.close(st);
		}
	}
		
	/**
	 * SQL NULL shows as an empty string. Any exception, such as getObject finding no column with
	 * the item's name, shows as "!" instead of stopping the remaining items.
	 */
	private void setValueFromResultSet(Item item, ResultSet rs, boolean centrala)
	{
		try
		{
			if (item.centrala && !centrala) return;

			Object o = rs.getObject(item.name);
			if (o == null)
			{
				item.value = "";
			}
			else
			{
				item.value = o.toString();
			}
		}
		catch (Exception e)
		{
			item.value = "!";
		}
	}

	/**
	 * The array index, not the statement order, sets the default order, so dicdu at index 5 comes
	 * before icdph at index 6. Only the items created with true start visible.
	 */
	public void createDefault()
	{
		this.items = new Item[54];

		this.items[0] = new Item("firma", POBOCKA, Nat.x("Firma"), true);
		this.items[1] = new Item("pobocka", POBOCKA, Nat.x("Pobočka"), true);

		this.items[2] = new Item("nazov1", POBOCKA, Nat.x("Názov 1"), true);
		this.items[3] = new Item("nazov2", POBOCKA, Nat.x("Názov 2"), true);

		this.items[4] = new Item("ico", CENTRALA, Nat.x("IČO"), true);
		this.items[6] = new Item("icdph", CENTRALA, Nat.x("IČ DPH"), false);
		this.items[5] = new Item("dicdu", CENTRALA, Nat.x("DIČ pre DÚ"), false);
		this.items[7] = new Item("danurad", CENTRALA, Nat.x("Daňový úrad"), false);
		this.items[8] = new Item("do", CENTRALA, Nat.x("Obchodný vzťah"), false);
		this.items[9] = new Item("f", CENTRALA, Nat.x("Právna forma"), false);
		this.items[10] = new Item("druh_statu", CENTRALA, Nat.x("Druh štátu"), false);
		this.items[11] = new Item("register", POBOCKA, Nat.x("Obchodný register"), false);

		this.items[12] = new Item("kluc1", POBOCKA, Nat.x("Kľúč 1"), false);
		this.items[13] = new Item("kluc2", POBOCKA, Nat.x("Kľúč 2"), false);
		this.items[14] = new Item("kluc3", POBOCKA, Nat.x("Kľúč 3"), false);

		this.items[15] = new Item("ulica", POBOCKA, Nat.x("Ulica"), true);
		this.items[16] = new Item("psc", POBOCKA, Nat.x("PSČ"), true);
		this.items[17] = new Item("mesto", POBOCKA, Nat.x("Mesto"), true);

		this.items[18] = new Item("stat", POBOCKA, Nat.x("Štát"), false);
		this.items[19] = new Item("okres", POBOCKA, Nat.x("Okres"), false);
		this.items[20] = new Item("kraj", POBOCKA, Nat.x("Kraj"), false);

		this.items[21] = new Item("telefon", POBOCKA, Nat.x("Telefón"), true);
		this.items[22] = new Item("fax", POBOCKA, Nat.x("Fax"), false);
		this.items[23] = new Item("email", POBOCKA, Nat.x("Email"), true);

		this.items[24] = new Item("lieh_dp", CENTRALA, Nat.x("Lieh distribútor/predajca"), false);
		this.items[25] = new Item("lieh_evc", CENTRALA, Nat.x("Lieh EVČ"), false);
		this.items[26] = new Item("lieh_idd", CENTRALA, Nat.x("Lieh IDD"), false);

		this.items[27] = new Item("zlavapr", POBOCKA, Nat.x("Zľava príjem"), false);
		this.items[28] = new Item("perioda_fap", CENTRALA, Nat.x("Perióda faktúracie"), false);
		this.items[29] = new Item("rozdiel_max_fap", CENTRALA, Nat.x("Maximálny rozdiel za faktúru"), false);
		this.items[30] = new Item("rozdiel_max_pr", CENTRALA, Nat.x("Maximálny rozdiel za dodací list"), false);

		this.items[31] = new Item("dnis", POBOCKA, Nat.x("Splatnosť v dňoch"), true);
		this.items[32] = new Item("zlava", POBOCKA, Nat.x("Zľava predaj"), false);
		this.items[33] = new Item("penale", POBOCKA, Nat.x("Penále"), false);

		this.items[34] = new Item("zakaz_f", CENTRALA, Nat.x("Zákaz vystaviť faktúru"), false);
		this.items[35] = new Item("zakaz_zl", CENTRALA, Nat.x("Zákaz poskytnúť zľavu"), false);

		this.items[36] = new Item("skalias", POBOCKA, Nat.x("Alternatívne názvy tovarov"), false);

		this.items[37] = new Item("odbskup", POBOCKA, Nat.x("Odberateľská skupina"), true);
		this.items[38] = new Item("censkup", POBOCKA, Nat.x("Cenová skupina"), true);

		this.items[39] = new Item("trasa", POBOCKA, Nat.x("Rozvozná trasa"), false);
		this.items[40] = new Item("obchzast", POBOCKA, Nat.x("Obchodný zástupca"), false);

		this.items[41] = new Item("default_dl", POBOCKA, Nat.x("Druh dodacieho listu"), false);
		this.items[42] = new Item("default_df", POBOCKA, Nat.x("Druh vydanej faktúry"), false);
		this.items[43] = new Item("c_kodbuctu", POBOCKA, Nat.x("Bankový účet pre vydané faktúry"), false);
		this.items[44] = new Item("ss", POBOCKA, Nat.x("Špecifický symbol"), false);

		this.items[45] = new Item("evidcis", CENTRALA, Nat.x("Naše evidenčné číslo"), false);
		this.items[46] = new Item("dl_poradie", CENTRALA, Nat.x("Usporiadanie dodacieho listu"), false);

		this.items[47] = new Item("saldo_kon", CENTRALA, Nat.x("Kontrola stavu pohľadávok pri predaji"), false);
		this.items[48] = new Item("saldo_max", CENTRALA, Nat.x("Limit pohľadávok pri predaji"), false);
		this.items[49] = new Item("saldo_mail", CENTRALA, Nat.x("Email pohľadávok po splatnosti"), false);

		this.items[50] = new Item("default_hd", CENTRALA, Nat.x("Zakázať zjednodušený daňový doklad"), false);

		this.items[51] = new Item("adresa", POBOCKA, Nat.x("Adresa pre zaslanie faktúry"), false);

		this.items[52] = new Item("poznamka", POBOCKA, Nat.x("Poznámka"), true);
		this.items[53] = new Item("neaktivna", POBOCKA, Nat.x("Neaktívna"), false);
	}
}
