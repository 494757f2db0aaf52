/*
 * Shows a selectable price list of active products (table tovary) joined to their prices and main
 * barcode, optionally with stock levels, and returns the code of the chosen product. After
 * construction the caller runs setData, which builds the SQL source from the price group, date,
 * firm and branch, hides price or stock columns that have no data, and refreshes the title.
 * tableInitialize defines the seventeen columns by their IDX_ positions, getFilter turns the
 * filter parameters into an SQL condition, and tableRowValues fills the stock cells row by row. A
 * barcode scan resets the filter to the scanned EAN and refreshes the table, and doSave stores the
 * selected code for getTovar.
 */
package panels.tables;

import design.Design;

import devices.Readers;
import devices.ReadersListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.SwingConstants;

import kasa.Barcode;
import kasa.KasaShare;
import kasa.Stavy;
import kasa.VoucherCena;
import kasa.VoucherTovar;
import kasa.ZasobyInfo;

import library.Filter;
import library.Nat;
import library.TngColumn;
import library.TngColumnSql;
import library.TngConnection;
import library.TngParams;
import library.TngUtilities;

import panels.PanelDocuments;
import panels.PanelPicture;
import panels.PanelZasobyInfo;
import panels.TngDlg;
import panels.buttons.ToolsButtonDefault;

import swing.Icons;
import swing.TngSwing;
import swing.table.TngTableModelSql;
import swing.table.TngTableRow;
import swing.table.TngVisualizer;
import swing.table.TngVisualizerCena;
import swing.table.TngVisualizerMnozstvo;
import swing.table.TngVisualizerPercent;

public class PanelCennikSelect extends PanelTableSelect implements ReadersListener
{
	private ToolsButtonDefault jPicture = new ToolsButtonDefault();
	private ToolsButtonDefault jDocuments = new ToolsButtonDefault();
	private ToolsButtonDefault jZasoby = new ToolsButtonDefault();
	
	/**
	 * Static, so it is shared by every instance; when the panel filters on show and the config
	 * asks to remember the price-list filter, the constructor reuses it and openFilter stores the
	 * edited filter back into it.
	 */
	private static TngParams filterLast = new TngParams();
	private String selectedTovar;
	private String cenaCenskup;
	private String cenaFirma;	
	private String cenaPobocka;
	private String mailTo;
	private Date cenaDatum;
	private String baseTitle;
	private TngConnection connection;
	/**
	 * Non-null only when setData asked for stock levels and Stavy.canCalcStavy allows them; it is
	 * closed in dispose.
	 */
	private Stavy stavy;
	
	public PanelCennikSelect(boolean selectableMode, boolean filterOnShow)
	{
		super(selectableMode, filterOnShow);
		
		// inicializacia filtra podla config (perzistentne)
		if (isFilterOnShow() && KasaShare.config.pametatFilterCennika)
			filter = filterLast;
		
		// Errors while building the buttons are shown to the user instead of being thrown, so the
		// panel is still created.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			TngSwing.exceptionShow(e);
		}
	}
	
	private void jbInit() throws Exception
	{
		setTitle(Nat.x("Cenník tovarov"));
		
		jPicture.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jPicture_actionPerformed();
			}
		});
		// Alt+O opens the picture, Alt+U the documents and F3 the stock info for the selected row.
		jPicture.setHitKey(KeyEvent.VK_O, KeyEvent.ALT_MASK);
		jPicture.setIcon(Icons.getIcon("camera.png"));
		jPicture.setHorizontalAlignment(SwingConstants.CENTER);
		
		jDocuments.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jDocuments_actionPerformed();
			}
		});
		jDocuments.setHitKey(KeyEvent.VK_U, KeyEvent.ALT_MASK);
		jDocuments.setIcon(Icons.getIcon("documents.png"));
		jDocuments.setHorizontalAlignment(SwingConstants.CENTER);
		
		jZasoby.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jZasobyInfo_actionPerformed();
			}
		});
		jZasoby.setHitKey(KeyEvent.VK_F3);
		jZasoby.setIcon(Icons.getIcon("zasoby.png"));
		jZasoby.setHorizontalAlignment(SwingConstants.CENTER);
		// The stock info button appears only when ZasobyInfo is enabled.
		jZasoby.setVisible(ZasobyInfo.isEnabled());
		
		addQuickComponent(null, jPicture);
		addQuickComponent(null, jDocuments);
		addQuickComponent(null, jZasoby);
	}
	
	private void jPicture_actionPerformed()
	{
		// Does nothing when no row is selected or the code is empty, as in the two handlers below.
		String kod = getTable().getSelectedColumnValueAsString(IDX_KOD);
		if (kod == null || kod.length() == 0)
			return;
		String nazov = getTable().getSelectedColumnValueAsString(IDX_NAZOV);
		
		PanelPicture.runModal(kod, nazov);
	}
	
	private void jDocuments_actionPerformed()
	{
		String kod = getTable().getSelectedColumnValueAsString(IDX_KOD);
		if (kod == null || kod.length() == 0)
			return;
		String nazov = getTable().getSelectedColumnValueAsString(IDX_NAZOV);
		
		PanelDocuments.runModal(kod, nazov, mailTo);
	}
	
	private void jZasobyInfo_actionPerformed()
	{
		String kod = getTable().getSelectedColumnValueAsString(IDX_KOD);
		if (kod == null || kod.length() == 0)
			return;
		String nazov = getTable().getSelectedColumnValueAsString(IDX_NAZOV);
		String kategString = getTable().getSelectedColumnValueAsString(IDX_KATEGORIA);
		// Uses the first character of the category, or 'T' when the category is empty.
		char kategoria = TngUtilities.strFirstChar(kategString, 'T');
		
		PanelZasobyInfo.runModal(kod, nazov, kategoria);
	}
	
	//
	// ZATVORENIE DIALOGU, AKCIE, ATD
	//
	
	@Override
	public void setTitle(String title)
	{
		baseTitle = title;
		resolveTitle();
	}

	/**
	 * Called from both setTitle and setData, so the title always reflects the latest price
	 * context. With firm "F1" and group "A" the title becomes the base title, then " pre " and the
	 * strExt of firm and branch, then ", cenová skupina: A"; with neither set it stays the base
	 * title.
	 */
	private void resolveTitle()
	{
		String h = baseTitle;
		if (cenaFirma != null && cenaFirma.length() != 0)
		{
			h += " " + Nat.x("pre") + " " + TngUtilities.strExt(cenaFirma, "/", cenaPobocka);
		}
		if (cenaCenskup != null && cenaCenskup.length() != 0)
		{
			h += ", " + Nat.x("cenová skupina: %1", cenaCenskup);
		}
		super.setTitle(h);
	}
	
	// som v selekcnom mode a doSave ma nastavil tuto hodnotu
	public String getTovar()
	{
		return (selectedTovar);
	}
	
	// incializacia filtra/dat pre SELECT MODE
	public void setData(String censkup, boolean showStavZasob, TngConnection connection)
	{
		// Short form for select mode: no date, firm, branch or mail address.
		setData(censkup, null, null, null, showStavZasob, connection, null);
	}
	
	public void setData(String censkup, Date datum, String firma, String pobocka, boolean showStavZasob, TngConnection connection, String mailTo)
	{
		cenaCenskup = censkup;
		cenaDatum = datum;
		cenaFirma = firma;
		cenaPobocka = pobocka;
		this.connection = connection;
		this.mailTo = mailTo;
		// The stock helper is rebuilt on each call and is created only if stock levels were
		// requested and can be calculated.
		stavy = null;
		if (showStavZasob && Stavy.canCalcStavy())
			stavy = new Stavy();
		resolveTitle();
		
		TngTableModelSql tm = getTable().getTableModel();
		String cenyJoin = VoucherCena.createJoin(cenaCenskup, cenaDatum, cenaFirma, cenaPobocka);
		// The LEFT OUTER join keeps products that have no main barcode, and their Čiarový kód cell
		// is empty.
		String barcodeJoin = "\nLEFT OUTER JOIN TOVBARCODE B ON B.kod=T.xx AND B.hlavny IS NOT NULL";
		tm.setSqlTables("tovary T" + cenyJoin + barcodeJoin);
		// Inactive products are excluded and rows are sorted by product code.
		tm.setSqlFilterMain("T.neaktivna IS NULL");
		tm.setSqlOrder("T.xx");
		tm.setConnection(connection);
		
		// Indexes the column array that tableInitialize put into the model, so that array must
		// already be there.
		TngColumn[] c = tm.getColumns();
		// With no price group the price, promotion, discount, discount type and VAT columns have
		// nothing to show and are hidden.
		if (censkup == null)
		{
			c[IDX_CENA].setHiddenSys();
			c[IDX_AKCIA].setHiddenSys();
			c[IDX_ZLAVA].setHiddenSys();
			c[IDX_ZL_TYP].setHiddenSys();
			c[IDX_SADZBA].setHiddenSys();
		}
		if (stavy == null)
		{
			c[IDX_STAV].setHiddenSys();
		}
		// The Veľkosklad column needs both the stock helper and Stavy.isVelkosklad.
		if (stavy == null || !Stavy.isVelkosklad())
		{
			c[IDX_STAV_VS].setHiddenSys();
		}
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		
		if (stavy != null)
			stavy.close();
	}
	
	// nastav filter podla kodu alebo EAN kodu tovaru
	public void setFilterKodOrEan(String kodOrEanFilter)
	{
		if (kodOrEanFilter == null)
			return;
		// "#8590000123456" sets the EAN filter to "8590000123456"; any other text, such as "123",
		// becomes a code prefix filter.
		if (kodOrEanFilter.startsWith("#")) // EAN kval
		{
			String barcode = TngUtilities.strCut(kodOrEanFilter, "#".length());
			filter.setString(FILTER_EAN, barcode);
		}
		else // kratky
		{
			filter.setString(FILTER_KOD, kodOrEanFilter);
		}
	}
	
	public void setFilterObalyOnly()
	{
		filter.setString(FILTER_KATEGORIA, VoucherTovar.TEXT_OBAL);
		// The lock makes codeReaded keep the packaging category when a scan clears the filter.
		filter.setBoolean(FILTER_KATEGORIA_LOCK, true);
	}
	
	@Override
	public boolean doSave() throws Exception
	{
		// The stored code is what getTovar returns; with no selection the value of the
		// invalid-input message is returned instead of true.
		selectedTovar = getTable().getSelectedColumnValueAsString(IDX_KOD);
		if (selectedTovar == null || selectedTovar.length() == 0)
			return (TngSwing.msgNovalid(Nat.x("Nie je zvolený žiaden tovar")));
		
		return (true);
	}
	
	//
	// COLUMN PARAMETERS
	//
	
	private BigDecimal[] stav = new BigDecimal[2];
	/**
	 * Positions in the column array and in each row's values; COLUMNS must equal the number of
	 * positions.
	 */
	private static final int IDX_KOD = 0;
	private static final int IDX_NAZOV = 1;
	private static final int IDX_TOVSKUP = 2;
	private static final int IDX_STAV = 3;
	private static final int IDX_STAV_VS = 4;
	private static final int IDX_CENA = 5;
	private static final int IDX_AKCIA = 6;
	private static final int IDX_ZLAVA = 7;
	private static final int IDX_ZL_CENA = 8;
	private static final int IDX_ZL_TYP = 9;
	private static final int IDX_SADZBA = 10;
	private static final int IDX_EAN = 11;
	private static final int IDX_MJ = 12;
	private static final int IDX_OBAL = 13;
	private static final int IDX_CELE = 14;
	private static final int IDX_KATEGORIA = 15;
	private static final int IDX_VYRCISLO = 16;
	private static final int COLUMNS = 17;
	
	public static final String FILTER_KOD = "Kod";
	public static final String FILTER_NAZOV = "Nazov";
	public static final String FILTER_TOVSKUP = "Tovskup";
	public static final String FILTER_EAN = "Ean";
	public static final String FILTER_KATEGORIA = "Kategoria";
	public static final String FILTER_KATEGORIA_LOCK = "KategoriaLock";
	
	//
	// PANEL TABLE EVENTS
	//
	
	@Override
	public void tableInitialize()
	{
		super.tableInitialize();
		
		TngTableModelSql tm = getTable().getTableModel();
		
		TngColumn[] c = new TngColumn[COLUMNS];
		
		c[IDX_KOD] = new TngColumnSql(Nat.x("Kód"), "T.xx");
		c[IDX_NAZOV] = new TngColumnSql(Nat.x("Názov"), "T.nazov");
		c[IDX_TOVSKUP] = new TngColumnSql(Nat.x("Tovskup"), "T.druh");
		// Not an SQL column: its value is filled in by tableRowValues.
		c[IDX_STAV] = new TngColumn(Nat.x("Stav"), new TngVisualizerMnozstvo()) {
			public void prepareRender()
			{
				super.prepareRender();
				// The warning color is the default and is cleared only for a positive BigDecimal,
				// so zero, negative, empty or error-text cells are highlighted.
				foregroundColor = Design.COLOR_WARNING;
				if (renderValue instanceof BigDecimal)
				{
					BigDecimal stav = (BigDecimal)renderValue;
					if (stav.signum() > 0)
						foregroundColor = null;
				}
			}
		};
		c[IDX_STAV_VS] = new TngColumn(Nat.x("Veľkosklad"), new TngVisualizerMnozstvo());
		c[IDX_STAV_VS].foregroundColor = Color.GRAY;
		c[IDX_CENA] = new TngColumnSql(Nat.x("Cena"), "C.cm_sdph", new TngVisualizerCena());
		c[IDX_AKCIA] = new TngColumnSql(Nat.x("Akcia"), "C.akcia");
		c[IDX_ZLAVA] = new TngColumnSql(Nat.x("Zľ.tov."), "C.zl_t", new TngVisualizerPercent());
		// Computed in SQL by createSqlExpressionForCenaZlavnena under the alias zl_cena.
		c[IDX_ZL_CENA] = new TngColumnSql(Nat.x("Zľ.cena"), "zl_cena", createSqlExpressionForCenaZlavnena(), new TngVisualizerCena());
		c[IDX_ZL_TYP] = new TngColumnSql(Nat.x("Zľ.typ"), "C.zl_typ", new TngVisualizer(0));
		c[IDX_SADZBA] = new TngColumnSql(Nat.x("Dph"), "C.sadzba_dph", new TngVisualizerPercent());
		
		c[IDX_EAN] = new TngColumnSql(Nat.x("Čiarový kód"), "B.barcode");
		c[IDX_MJ] = new TngColumnSql(Nat.x("Mj"), "T.mj");
		c[IDX_OBAL] = new TngColumnSql(Nat.x("Obal"), "T.obal", new TngVisualizer(0));
		c[IDX_CELE] = new TngColumnSql(Nat.x("Celé"), "T.mjcele", new TngVisualizer(0));
		c[IDX_KATEGORIA] = new TngColumnSql(Nat.x("Kat."), "T.kategoria", new TngVisualizer(0));
		c[IDX_VYRCISLO] = new TngColumnSql(Nat.x("Výr."), "T.vyrcislo", new TngVisualizer(0));
		
		tm.setColumns(c);
	}
	
	/**
	 * The sum is NULL when either the price or the discount is NULL, and then the plain price is
	 * used. With price 10.00, discount 15 and 2 decimals configured, the result is
	 * ROUND(10.00*(1-15/100),2) = 8.50; a zero discount also gives the plain price.
	 */
	private String createSqlExpressionForCenaZlavnena()
	{
		int zaokr = KasaShare.config.zlavnenaCenaDesatiny;
		
		return
			"(CASE WHEN C.cm_sdph+C.zl_t IS NOT NULL AND C.zl_t<>0 THEN " +
				"ROUND(C.cm_sdph*(1-C.zl_t/100)," + zaokr + ") " +
				"ELSE C.cm_sdph " +
			"END)";
	}
	
	protected void tableRowValues(TngTableRow r)
	{
		// Rows without a code, or any row when stock display is off, keep empty stock cells.
		if (r.values[IDX_KOD] == null || stavy == null) // stavy sa zistuju len ak su zapnute
			return;
		
		try
		{
			String tovar = r.values[IDX_KOD].toString();
			// Falls back to '?' when the row has no category.
			char kategoria = TngUtilities.strFirstChar((String)r.values[IDX_KATEGORIA], '?');
			// Fills the shared two-element buffer: index 0 goes to Stav and index 1 to Veľkosklad.
			stavy.getStavy(tovar, kategoria, stav);
			r.values[IDX_STAV] = stav[0];
			r.values[IDX_STAV_VS] = stav[1];
		}
		catch (Throwable e)
		{
			// The error text is shown in the Stav cell, which prepareRender then shows in the
			// warning color.
			r.values[IDX_STAV] = e.toString();
		}
	}
	
	protected boolean openFilter()
	{
		// If the filter dialog is cancelled, false is returned and the static copy is left as it
		// was.
		if (!TngDlg.runModal(new PanelCennikFilter(filter), 19))
			return (false);
		
		// perzistentne nastavenie filtra pre EDIT MODE
		if (isFilterOnShow())
			filterLast = filter;
		return (true);
	}
	
	public void codeReaded(Object device, String code, int type) 
	{
		if (type == Readers.TYPE_BARCODE)
		{
			// A scan with type 0 replaces the filter, so only its EAN (and a locked category)
			// applies. Other types are reported as unused.
			boolean lock = filter.getBoolean(FILTER_KATEGORIA_LOCK, false);
			String kategoria = filter.getString(FILTER_KATEGORIA);
			filter.clear();
			// A category locked by the caller (e.g. the packaging picker) stays in force.
			if (lock)
			{
				filter.setString(FILTER_KATEGORIA, kategoria);
				filter.setBoolean(FILTER_KATEGORIA_LOCK, true);
			}
			// The scanned code is converted with Barcode.getGtinSafe before it becomes the EAN
			// filter.
			filter.setString(FILTER_EAN, Barcode.getGtinSafe(code));
			tableRefresh();
		}
		else
			Readers.showMsgUnusedCode(code);
	}
	
	@Override
	protected String getFilter()
	{
		// Each non-empty parameter adds one condition through andFilter: a code prefix on T.xx, a
		// case-insensitive match in nazov or nazovplu, a product-group prefix on T.druh, and an
		// EAN match against T.xx through Barcode.filterEanStarts.
		StringBuilder h = new StringBuilder();
		String p;
		
		p = filter.getString(FILTER_KOD);
		if (p != null && p.length() != 0)
			andFilter(h, Filter.startsWith("T.xx", p));
		p = filter.getString(FILTER_NAZOV);
		if (p != null && p.length() != 0)
			andFilter(h, "(" + Filter.containsInsensitive("T.nazov", p) + " or " + Filter.containsInsensitive("T.nazovplu", p) + ")");
		p = filter.getString(FILTER_TOVSKUP);
		if (p != null && p.length() != 0)
			andFilter(h, Filter.startsWith("T.druh", p));
		p = filter.getString(FILTER_EAN);
		if (p != null && p.length() != 0)
			andFilter(h, Barcode.filterEanStarts(p, "T.xx"));
		
		// The category is always passed, even when it is null; VoucherTovar.filterKategoria
		// decides what condition, if any, that gives.
		andFilter(h, VoucherTovar.filterKategoria(filter.getString(FILTER_KATEGORIA)));
		
		return (h.toString());
	}
}
