/*
 * Lists rows of the talos_body table for a customer's card in a dialog that can be filtered by
 * date range and sklad. runModal locks the central connection, and setData binds the table model
 * to it, limits rows to the card and presets the start date. The connection is released when the
 * dialog closes. tableInitialize defines the columns, getFilter turns filter values into SQL
 * conditions, and tableRowValues replaces code values in each row with descriptions.
 */
package panels.plugin;

import design.Design;

import java.util.Date;

import kasa.KasaShare;
import kasa.Zakaznik;

import library.Nat;
import library.TngColumn;
import library.TngColumnSql;
import library.TngConnection;
import library.TngUtilities;

import panels.TngDlg;
import panels.tables.PanelTableSelect;

import plugin.Talos;

import swing.TngSwing;
import swing.table.TngTableModelSql;
import swing.table.TngTableRow;
import swing.table.TngVisualizerCena;
import swing.table.TngVisualizerDate;

public class PanelTalosView extends PanelTableSelect {

  /**
   * Column positions; each must match the slot its column gets in tableInitialize, since
   * tableRowValues reads row values by these indexes.
   */
  private static final int IDX_DATUM = 0;
  private static final int IDX_POHYB = 1;
  private static final int IDX_BODY = 2;
  private static final int IDX_DARCEK = 3;
  private static final int IDX_F_DARCEK = 4;
  private static final int IDX_SKLAD = 5;
  private static final int IDX_XIO = 6;
  private static final int IDX_POPIS = 7;
  private static final int COLUMNS = 8;
  
  /**
   * SQL expression used both as a column and in the sort order; nulls count as zero, so bodyplus
   * 10 with bodyminus null gives 10.
   */
  private static final String BODY = "(NVL(bodyplus,0)-NVL(bodyminus,0))";
  
  public static final String 
    FILTER_DATUM_OD = "DatumOd"
  , FILTER_DATUM_DO = "DatumDo"
  , FILTER_SKLAD = "Sklad";
  
  
  public PanelTalosView() throws Exception {
    super(false, false);
    jbInit();
  }

  private void jbInit() throws Exception {
  }

  @Override
  public void tableInitialize() {
    super.tableInitialize();
    
    // columns  
    TngColumn[] c = new TngColumn[COLUMNS];
    c[IDX_DATUM] = new TngColumnSql(Nat.x("Dátum"), "datum", new TngVisualizerDate());
    c[IDX_POHYB] = new TngColumnSql(Nat.x("Pohyb"), "pohyb");
    c[IDX_BODY] = new TngColumnSql(Nat.x("Body"), BODY, new TngVisualizerCena());
    c[IDX_DARCEK] = new TngColumnSql(Nat.x("Darček"), "darcek");
    c[IDX_F_DARCEK] = new TngColumnSql(Nat.x("Stav"), "f_darcek");
    c[IDX_SKLAD] = new TngColumnSql(Nat.x("Sklad"), "sklad");
    c[IDX_XIO] = new TngColumnSql(Nat.x("Pokladník"), "xio");
    c[IDX_POPIS] = new TngColumnSql(Nat.x("Popis"), "popis");
    
    // tableModel
    TngTableModelSql tm = getTable().getTableModel();
    tm.setColumns(c);    
  }

  @Override
  protected void tableRowValues(TngTableRow r) {
    
    // over pohyb
    Talos.Pohyb pohyb = TngUtilities.valueOfOrNull(Talos.Pohyb.class, (String)r.values[IDX_POHYB]);
    // Codes that match no Talos.Pohyb constant are shown unchanged.
    if (pohyb != null) { r.values[IDX_POHYB] = pohyb.getDesc(); }
    
    // over stav darčeka
    Talos.Stav stav = TngUtilities.valueOfOrNull(Talos.Stav.class, (String) r.values[IDX_F_DARCEK]);
    if (stav != null) {
      // Rows whose state is E are drawn in the inactive colour.
      if (stav == Talos.Stav.E) { r.foregroundColor = Design.COLOR_NEAKTIVNA; }
        
      // State D on a row without a darcek value shows an empty state cell; every other known state
      // is replaced by its description.
      if (r.values[IDX_DARCEK] == null && stav.equals(Talos.Stav.D)) { r.values[IDX_F_DARCEK] = null; }
      else { r.values[IDX_F_DARCEK] = stav.getDesc(); }
    }
  }

  @Override
  protected boolean openFilter() {
    // The filter dialog edits this panel's filter object, which getFilter reads afterwards.
    PanelTalosFilter p = new PanelTalosFilter(this.filter);
    return TngDlg.runModal(p, 19);
  }

  @Override
  protected String getFilter() {
    // Each non-empty filter value adds one condition through andFilter; with no values set, the
    // result is an empty string.
    StringBuilder h = new StringBuilder();
    String p;
    
    // single quotes are doubled so the values stay inside the SQL literals
    p = filter.getString(FILTER_DATUM_OD);
    if (p != null && p.length() != 0) { andFilter(h, "datum>='" + p.replace("'", "''") + "'"); }

    p = filter.getString(FILTER_DATUM_DO);
    if (p != null && p.length() != 0) { andFilter(h, "datum<='" + p.replace("'", "''") + "'"); }

    p = filter.getString(FILTER_SKLAD);
    if (p != null && p.length() != 0) { andFilter(h, "sklad='" + p.replace("'", "''") + "'"); }
    
    return h.toString();
  }

  private void setData(Zakaznik zakaznik, TngConnection server) {
    // The start date defaults to the date returned for the current period, so the list first shows
    // only rows from that date on.
    Date dateFrom = Talos.getActualPeriodSafe(server);
    filter.setString(FILTER_DATUM_OD, TngUtilities.dateToStr(dateFrom));
    
    String filterZakaznik = null;
    // Rows are limited to the customer's card only when the customer has one; otherwise the main
    // filter stays null.
    if (zakaznik.isKarta()) {
      String info = TngUtilities.strExt(zakaznik.kartaKod, " ", zakaznik.kartaMeno); 
      setTitle(Nat.x("Talos pohyby karty %1", info));
      filterZakaznik = "karta='" + zakaznik.kartaKod.replace("'", "''") + "'";
    }
    
    // table model
    TngTableModelSql tm = getTable().getTableModel();
    tm.setConnection(server);
    tm.setSqlTables(server.schemaTable("talos_body"));
    tm.setSqlFilterMain(filterZakaznik);
    // Newest dates come first, and within one date the smaller values of the BODY expression come
    // first.
    tm.setSqlOrder("datum desc,"+BODY+" asc");
  }
  
  public static void runModal(Zakaznik zak) {
    // If no central connection can be locked, the dialog is not shown; once it is locked, the
    // finally block releases it whether the dialog ends normally or with an error.
    TngConnection server = KasaShare.lockConnectionCentral(true);
    if (server == null) { return; }
    try {
      PanelTalosView p = new PanelTalosView();
      p.setData(zak, server);
      TngDlg.runModal(p, 96);
    }
    catch (Throwable e) { TngSwing.exceptionShow(e); return; }
    finally { KasaShare.unlockConnectionCentral(server); }
  }
  
}
