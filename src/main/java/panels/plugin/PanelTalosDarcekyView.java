/*
 * Lists the gift records kept in talos_body, joined to gift names and customers, in an editable
 * table dialog that runModal opens on a locked central connection. getFilter turns the filter keys
 * (card, date range, gift text, state, description) into an SQL condition, and a card scan in
 * codeReaded sets the card filter and refreshes. After every refresh, refreshInfoComponent reloads
 * the customer for the card filter from the local connection and shows the header only when that
 * card exists. Adding opens a form and then offers printing, while deleting only cancels rows in
 * state A by marking them E.
 */
package panels.plugin;

import design.Design;

import devices.ReadersListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.SwingConstants;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Zakaznik;

import library.Filter;
import library.Nat;
import library.TngColumn;
import library.TngColumnSql;
import library.TngConnection;
import library.TngUtilities;

import panels.TngDlg;
import panels.buttons.ToolsButtonDefault;
import panels.tables.PanelTableEdit;

import plugin.Talos;

import swing.Icons;
import swing.TngSwing;
import swing.table.TngTableModelSql;
import swing.table.TngTableRow;
import swing.table.TngVisualizerDate;

public class PanelTalosDarcekyView extends PanelTableEdit implements ReadersListener {

	private ToolsButtonDefault jPrintTalosDarcek = new ToolsButtonDefault();

	private PanelTalosDarcekyHeader panelHeader = new PanelTalosDarcekyHeader();
	/**
	 * Customer loaded for the current card filter; tableAdd uses it to prefill the card of a new
	 * gift.
	 */
	private Zakaznik zakaznik = new Zakaznik();

	/**
	 * Positions in the columns array built in tableInitialize; row values are read back by these
	 * indexes in tableRowValues, tableEdit, tableDelete and printing.
	 */
	private static final int IDX_XX = 0;
	private static final int IDX_DATUM = 1;
	private static final int IDX_KARTA = 2;
	private static final int IDX_ZAKAZNIK = 3;
	private static final int IDX_DARCEK = 4;
	private static final int IDX_NAZOV = 5;
	private static final int IDX_F_DARCEK = 6;
	private static final int IDX_POPIS = 7;
	private static final int COLUMNS = 8;

	/**
	 * Keys into the inherited filter; setData and reloadFilter write them, getFilter turns them
	 * into SQL.
	 */
	public static final String FILTER_KARTA = "Karta";
	public static final String FILTER_DATUM_OD = "DatumOd";
	public static final String FILTER_DATUM_DO = "DatumDo";
	public static final String FILTER_DARCEK = "Darcek";
	public static final String FILTER_DARCEK_STAV = "DarcekStav";
	public static final String FILTER_POPIS = "Popis";

	public PanelTalosDarcekyView() throws Exception {
		super(false, false);
		jbInit();
	}

	private void jbInit() throws Exception {
		this.setTitle(Nat.x("Darčeky"));

		this.addInfoComponent(panelHeader);
		panelHeader.setVisible(true);

		this.setCopyVisible(false);

		// ------- print button
		jPrintTalosDarcek.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jPrintTalosDarcek_actionPerformed();
			}
		});

		// F3 prints the selected gift through the same handler as a click.
		jPrintTalosDarcek.setHitKey(KeyEvent.VK_F3);
		jPrintTalosDarcek.setIcon(Icons.getIcon("print.png"));
		jPrintTalosDarcek.setHorizontalAlignment(SwingConstants.CENTER);
		this.addQuickComponent(null, jPrintTalosDarcek);

	}

	/**
	 * Binds the table model to the given connection and presets the date-from filter to the
	 * current Talos period.
	 */
	private void setData(TngConnection dc, String karta) {
		TngTableModelSql tm = getTable().getTableModel();
		tm.setConnection(dc);

		// aby sa defaultne dalo aktualny period
		Date actualPeriod = Talos.getActualPeriodSafe(dc); // ak sa vyskytne
															// chyba, odignoruje
															// sa
		filter.setString(FILTER_DATUM_OD, TngUtilities.dateToStr(actualPeriod));

		// Only a non-null card applies the card filter, and reloadFilter also refreshes the table;
		// with null only the period start is preset.
		if (karta != null) {
			reloadFilter(karta);
		}

	}

	@Override
	public void tableRefresh() {
		// The header is refreshed after the rows so it matches the card filter just used.
		super.tableRefresh();
		refreshInfoComponent();
	}

	@Override
	public void tableInitialize() {
		super.tableInitialize();
		TngTableModelSql tm = getTable().getTableModel();

		TngColumn[] columns = new TngColumn[COLUMNS];
		columns[IDX_XX] = (new TngColumnSql(Nat.x("Kód"), "B.xx")).setHiddenSys();
		columns[IDX_DATUM] = new TngColumnSql(Nat.x("Dátum"), "B.datum", new TngVisualizerDate());
		columns[IDX_KARTA] = (new TngColumnSql(Nat.x("Karta"), "B.karta"));
		columns[IDX_ZAKAZNIK] = (new TngColumnSql(Nat.x("Zákazník"), "Z.nazov"));
		columns[IDX_DARCEK] = (new TngColumnSql(Nat.x("Darček"), "B.darcek"));
		columns[IDX_NAZOV] = (new TngColumnSql(Nat.x("Názov"), "D.nazov"));
		// Shows the state description instead of the stored code; a value that is not a Talos.Stav
		// name is left as stored.
		columns[IDX_F_DARCEK] = (new TngColumnSql(Nat.x("Stav"), "B.f_darcek") {

			@Override
			public void prepareRender() {
				super.prepareRender();
				Talos.Stav stav = getStav(renderString);
				if (stav != null) {
					renderString = stav.getDesc();
				}
			}

		});
		columns[IDX_POPIS] = (new TngColumnSql(Nat.x("Popis"), "B.popis"));

		tm.setColumns(columns);

		// The (+) markers in the join are Oracle outer joins, so a row with no matching gift or
		// customer is still listed with empty name columns.
		tm.setSqlTables("talos_body B,talos_darceky D,ecr_zak Z");
		// Only rows that carry a gift and belong to the configured store are listed.
		tm.setSqlFilterMain("B.darcek IS NOT NULL AND B.sklad='" + KasaShare.config.sklad + "'");
		tm.setSqlFilterJoin("B.darcek=D.xx(+) and B.karta=Z.xx(+)");
		tm.setSqlOrder("B.datum desc");
	}

	@Override
	protected void tableRowValues(TngTableRow r) {
		Talos.Stav stav = getStav(r.values[IDX_F_DARCEK]);
		// A null color leaves the default row color, which getRowColor returns for state A and
		// unknown states.
		r.foregroundColor = getRowColor(stav);
	}

	@Override
	protected boolean openFilter() {
		return TngDlg.runModal(new PanelTalosDarcekyFilter(filter), 19);
	}

	@Override
	protected String getFilter() {
		// Each non-empty filter value adds one condition through andFilter; with no values set the
		// result is an empty string. Example: card 123 and state A give the Filter.startsWith
		// condition on B.karta and B.f_darcek='A'.
		StringBuilder where = new StringBuilder();
		String value;

		value = filter.getString(FILTER_KARTA);
		if (value != null && value.length() != 0) {
			andFilter(where, Filter.startsWith("B.karta", value));
		}

		value = filter.getString(FILTER_DATUM_OD);
		if (value != null && value.length() != 0) {
			andFilter(where, "B.datum>=" + sqlString(value));
		}

		value = filter.getString(FILTER_DATUM_DO);
		if (value != null && value.length() != 0) {
			andFilter(where, "B.datum<=" + sqlString(value));
		}

		value = filter.getString(FILTER_DARCEK);
		if (value != null && value.length() != 0) {
			// Gift text matches either the gift name or the gift code.
			andFilter(where,
					"(" + Filter.containsInsensitive("D.nazov", value) + " or " + Filter.containsInsensitive("B.darcek", value) + ")");
		}

		value = filter.getString(FILTER_DARCEK_STAV);
		if (value != null && value.length() != 0) {
			andFilter(where, "B.f_darcek=" + sqlString(value));
		}

		value = filter.getString(FILTER_POPIS);
		if (value != null && value.length() != 0) {
			andFilter(where, Filter.containsInsensitive("B.popis", value));
		}

		return where.toString();
	}

	/**
	 * Quotes a value as an SQL literal by doubling single quotes, so O'Neil becomes 'O''Neil'.
	 */
	private static String sqlString(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	@Override
	protected void tableAdd() {
		PanelTalosDarcekyForm form = new PanelTalosDarcekyForm();
		// The form is opened with mode 0 and no code; if it cannot load its data nothing is shown.
		if (form.setData(0, null, getTable().getTableModel().getConnection())) {

			if (zakaznik.kartaExists())
				form.setKarta(zakaznik.kartaKod);

			if (TngDlg.runModal(form, 83)) {
				// The new row is inserted by the id the form returns, while printing uses
				// form.getIdxx as the gift code.
				getTable().getTableModel().insertRow(form.getId());
				this.refreshInfoComponent();

				PanelTalosDarcekyPrint printPanel = new PanelTalosDarcekyPrint();
				if (TngDlg.runModal(printPanel, 19)) {
					Talos.printDarcek(this.getTable().getTableModel().getConnection(), form.getIdxx(), printPanel.getCopies());
				}
			}
		}
	}

	@Override
	protected void tableEdit() {
		int row = getTable().getSelectedRow();
		// No selection or an empty key ends the edit without opening the form.
		String kod = getTable().getColumnValueAsString(row, IDX_XX);
		if (kod == null || kod.length() == 0)
			return;

		PanelTalosDarcekyForm form = new PanelTalosDarcekyForm();
		if (form.setData(1, kod, getTable().getTableModel().getConnection())) {
			if (TngDlg.runModal(form, 83)) {
				getTable().getTableModel().updateRow(row, form.getId());
				this.refreshInfoComponent();
			}
		}
	}

	@Override
	protected void tableDelete() {
		int row = getTable().getSelectedRow();
		String kod = getTable().getColumnValueAsString(row, IDX_XX);
		if (TngUtilities.isEmpty(kod))
			return;

		// kontrola stavu A a ostatnych
		Talos.Stav stav = getStav(getTable().getColumnValueAsString(row, IDX_F_DARCEK));

		// moze sa stornovat iba stav A
		if (stav != null && stav == Talos.Stav.A) {
			String darcek = getTable().getColumnValueAsString(row, IDX_DARCEK);
			if (TngSwing.msgAsk(Nat.x("Naozaj si želáte stornovať darček %1?", darcek))) {
				try {
					// The same key condition is used for the update and for reloading the row.
					String id = "B.xx=" + sqlString(kod);
					// Cancelling sets state E and clears both point columns; the commit precedes
					// updateRow so the reloaded row shows state E.
					getTable().getTableModel().getConnection().exec("update talos_body B set B.f_darcek='" + Talos.Stav.E.name() + "',B.bodyplus=null,bodyminus=null where " + id);
					getTable().getTableModel().getConnection().commit();
					getTable().getTableModel().updateRow(row, id);

					this.refreshInfoComponent();

				} catch (Exception e) {
					// A failed update is shown to the user; no rollback is issued here.
					TngSwing.exceptionShow(e);
				}
			}
		} else {
			TngSwing.msgWarning(Nat.x("Stornovať je možné iba darček,ktorý sa nachádza v stave %1", Talos.Stav.A.name() + "-" + Talos.Stav.A.getDesc()));
		}

	}

	@Override
	public void codeReaded(Object device, String code, int type) {
		// The scanned code is turned into a card number that replaces the card filter, then the
		// table is refreshed.
		String karta = KasaUtilities.resolveZakaznikCode(type, code);
		reloadFilter(karta);
	}

	private void reloadFilter(String karta) {
		filter.setString(FILTER_KARTA, karta);
		tableRefresh();
	}

	private Talos.Stav getStav(Object value) {
		if (value == null)
			return null;
		// Null input or a name that is not a Talos.Stav constant yields null.
		return TngUtilities.valueOfOrNull(Talos.Stav.class, value.toString());
	}

	private Color getRowColor(Talos.Stav stav) {
		if (stav == null || stav == Talos.Stav.A)
			return null;
		else if (stav == Talos.Stav.B)
			return Design.COLOR_DELETED;
		else if (stav == Talos.Stav.C)
			return Design.COLOR_VYDAJ;
		else if (stav == Talos.Stav.D)
			return Design.COLOR_DARCEK;
		else if (stav == Talos.Stav.E)
			return Design.COLOR_WARNING;
		else
			return null;

	}

	private void refreshInfoComponent() {
		// An empty or missing card filter leaves zakaznik without a card, which hides the header.
		reloadKarta(filter.getString(FILTER_KARTA));

		panelHeader.setVisible(zakaznik.kartaExists());
		if (zakaznik.kartaExists())
			panelHeader.refreshHeader(zakaznik, getTable().getTableModel().getConnection());

	}

	private void reloadKarta(String karta) {
		try {
			// Clearing first ensures a failed or not found load leaves no previous customer;
			// errors are shown, not thrown.
			zakaznik.clear();
			zakaznik.load(KasaShare.connectionLocal, karta);
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		}
	}

	private void jPrintTalosDarcek_actionPerformed() {
		int row = getTable().getSelectedRow();
		String kod = getTable().getColumnValueAsString(row, IDX_XX);
		if (kod == null || kod.length() == 0)
			return;
		// Prints one copy of the selected gift.
		Talos.printDarcek(this.getTable().getTableModel().getConnection(), kod, 1);
	}

	public static void runModal(String karta) {
		TngConnection dc = KasaShare.lockConnectionCentral(true);

		// No connection could be locked, so nothing is opened.
		if (dc == null)
			return;
		try {
			PanelTalosDarcekyView panel = new PanelTalosDarcekyView();
			panel.setData(dc, karta);
			TngDlg.runModal(panel, 96);
		} catch (Throwable e) {
			TngSwing.exceptionShow(e);
		} finally {
			// The central connection is unlocked even when building the panel or the dialog
			// throws.
			KasaShare.unlockConnectionCentral(dc);
		}

	}

}
