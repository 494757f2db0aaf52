/*
 * Shows the products table from the local connection in an editable grid and lets the user add,
 * edit, copy and delete products and narrow the list. tableInitialize defines the columns and the
 * default active-only filter. For every row drawn, tableRowValues looks up the price for the group
 * and date set by setCenskup and fills the non-SQL price columns. getFilter turns the shared
 * filter parameters into an SQL condition; PanelTovarFilter edits those parameters through
 * openFilter, and codeReaded fills them from a scanned barcode. setCenskup should run before rows
 * are drawn, since the price lookup uses its two values.
 */
package panels.tables;

import design.Design;

import devices.Readers;
import devices.ReadersListener;

import java.util.Date;

import kasa.Barcode;
import kasa.KasaShare;
import kasa.VoucherCena;
import kasa.VoucherTovar;
import kasa.akcie.AkcieNCache;

import library.Filter;
import library.Nat;
import library.TngColumn;
import library.TngColumnSql;

import panels.TngDlg;

import swing.TngSwing;
import swing.table.TngTableModelSql;
import swing.table.TngTableRow;
import swing.table.TngVisualizer;
import swing.table.TngVisualizerCena;
import swing.table.TngVisualizerPercent;

/**
 * Editor tovarov
 */
public class PanelTovarEdit extends PanelTableEdit implements ReadersListener
{
    //stlpce
    private static final int IDX_KOD = 0;
    private static final int IDX_NAZOV = 1;
    private static final int IDX_TOVSKUP = 2;
    private static final int IDX_CENA = 3;
    private static final int IDX_AKCIA = 4;
    private static final int IDX_ZLAVA = 5;
    private static final int IDX_ZL_TYP = 6;
    private static final int IDX_SADZBA = 7;
    private static final int IDX_MJ = 8;
    private static final int IDX_OBAL = 9;
    private static final int IDX_CELE = 10;
    private static final int IDX_KATEGORIA = 11;
    private static final int IDX_VYRCISLO = 12;
    private static final int IDX_NEAKTIVNA = 13;
    /**
     * COLUMNS must equal the highest index plus one, because tableInitialize sizes the column
     * array with it and fills every slot from IDX_KOD to IDX_NEAKTIVNA.
     */
    private static final int COLUMNS = 14;

    private String cenaCenskup;         //cenova skupina pre vykreslene riadky
    private Date cenaDatum;             //datum pre cenove vyhladavanie


    //filtre
    public static final String FILTER_KOD = "Kod";
    /**
     * These keys are shared with PanelTovarFilter, which reads and writes the same names in the
     * filter parameters, so a renamed key must change in both places.
     */
    public static final String FILTER_NAZOV = "Nazov";
    public static final String FILTER_TOVSKUP = "Tovskup";
    public static final String FILTER_EAN = "Ean";
    public static final String FILTER_KATEGORIA = "Kategoria";
    public static final String FILTER_NEAKTIVNA = "Neaktivna";


    /**
     * Konstruktor
     */
    public PanelTovarEdit()
    {
        super(false,false);
    }
    /**
     * Nastavi cenovu skupinu
     */
    public void setCenskup(String censkup)
    {
        cenaCenskup = censkup;
        // The date is taken once here, so every row drawn afterwards is priced as of this call
        // until setCenskup runs again.
        cenaDatum = new Date();
        setTitle(Nat.x("Zoznam tovarov, cenová skupina: %1",censkup));
    }
    /**
     * Inicializuje tabulku
     */
    @Override
    public void tableInitialize()
    {
        super.tableInitialize();
        TngTableModelSql tm = getTable().getTableModel();
        // Both the table query and the per-row price lookup in tableRowValues use this local
        // connection.
        tm.setConnection(KasaShare.connectionLocal);
        TngColumn c[] = new TngColumn[COLUMNS];
        c[IDX_KOD] = new TngColumnSql(Nat.x("Kód"), "xx");
        c[IDX_NAZOV] = new TngColumnSql(Nat.x("Názov"), "nazov");
        c[IDX_TOVSKUP] = new TngColumnSql(Nat.x("Tovskup"), "druh");
        // The price, promotion, discount, discount type and VAT columns are plain TngColumn
        // without an SQL field; they get nothing from the query and are filled row by row in
        // tableRowValues.
        c[IDX_CENA] = new TngColumn(Nat.x("Cena"), new TngVisualizerCena());
        c[IDX_AKCIA] = new TngColumn(Nat.x("Akcia"));
        c[IDX_ZLAVA] = new TngColumn(Nat.x("Zľ.tov."), new TngVisualizerPercent());
        c[IDX_ZL_TYP] = new TngColumn(Nat.x("Zľ.typ"), new TngVisualizer(0));
        c[IDX_SADZBA] = new TngColumn(Nat.x("Dph"), new TngVisualizerPercent());
        c[IDX_MJ] = new TngColumnSql(Nat.x("Mj"), "mj");
        c[IDX_OBAL] = new TngColumnSql(Nat.x("Obal"), "obal",new TngVisualizer(0));
        c[IDX_CELE] = new TngColumnSql(Nat.x("Celé"), "mjcele",new TngVisualizer(0));
        c[IDX_KATEGORIA] = new TngColumnSql(Nat.x("Kat."), "kategoria",new TngVisualizer(0));
        c[IDX_VYRCISLO] = new TngColumnSql(Nat.x("Výr."), "vyrcislo",new TngVisualizer(0));
        c[IDX_NEAKTIVNA] = new TngColumnSql(Nat.x("Neakt."), "neaktivna",new TngVisualizer(0));
        tm.setColumns(c);
        tm.setSqlTables("tovary");
        // Rows come from the tovary table ordered by xx, the same column whose value serves as the
        // product key in edit, copy and delete.
        tm.setSqlOrder("xx");
        //predvolene len aktivne tovary
        filter.setString(FILTER_NEAKTIVNA, VoucherTovar.TEXT_AKTIVNA);
    }
    /**
     * Nastavi hodnoty riadku
     */
    @Override
    protected void tableRowValues(TngTableRow r)
    {
        //neaktivna
        if (r.values[IDX_NEAKTIVNA] != null) {
            // Any non-null neaktivna value colours the row, whatever the value itself is.
            r.foregroundColor = Design.COLOR_NEAKTIVNA;
        }
        //cena
        if (r.values[IDX_KOD] != null) {
            try {
                String kod = r.values[IDX_KOD].toString();
                // A null result leaves the five price columns as they were.
                VoucherCena c = VoucherCena.findCena(KasaShare.connectionLocal, kod, cenaCenskup, cenaDatum, null, null);
                if (c != null) {
                    r.values[IDX_CENA] = c.cenaSdph;
                    r.values[IDX_AKCIA] = c.akcia;
                    r.values[IDX_ZLAVA] = c.zlava;
                    r.values[IDX_ZL_TYP] = c.zlavaTyp;
                    r.values[IDX_SADZBA] = c.sadzbaDph;
                }
            } catch (Throwable e) {
                // Any failure of the lookup, errors included, shows the text error in the price
                // column instead of breaking the drawing; the other price columns keep what they
                // had.
                r.values[IDX_CENA] = "error";
            }
        }
    }
    /**
     * Otvori filter
     */
    @Override
    protected boolean openFilter()
    {
        // The dialog edits the same filter object in place, so getFilter sees the new values after
        // it closes; the returned flag comes straight from the modal run.
        return TngDlg.runModal(new PanelTovarFilter(filter), 19);
    }
    /**
     * Prida zaznam
     */
    @Override
    protected void tableAdd()
    {
        PanelTovarForm form = new PanelTovarForm();
        // Mode 0 with no key opens an empty form; a row is inserted only when the form loads and
        // the dialog returns true, under the id the form reports.
        if (form.setData(0, null, KasaShare.connectionLocal)) {
            if (TngDlg.runModal(form, 19)) {
                getTable().getTableModel().insertRow(form.getId());
            }
        }
    }
    /**
     * Upravi zaznam
     */
    @Override
    protected void tableEdit()
    {
        int row = getTable().getSelectedRow();
        // The key is the code column of the selected row; a blank or null code ends here without
        // opening a form.
        String val = getTable().getColumnValueAsString(row, IDX_KOD);
        if (val == null || val.length() == 0) {
            return;
        }
        PanelTovarForm form = new PanelTovarForm();
        if (form.setData(1, val, KasaShare.connectionLocal)) {
            if (TngDlg.runModal(form, 19)) {
                // The existing row is refreshed at the same index, using the id the form reports
                // after saving.
                getTable().getTableModel().updateRow(row, form.getId());
            }
        }
    }
    /**
     * Kopiruje zaznam
     */
    @Override
    protected void tableCopy()
    {
        String val = getTable().getSelectedColumnValueAsString(IDX_KOD);
        if (val == null || val.length() == 0) {
            return;
        }
        PanelTovarForm form = new PanelTovarForm();
        // Mode 2 loads the selected product into the form, and the saved result is inserted as a
        // new row, leaving the source row in place.
        if (form.setData(2, val, KasaShare.connectionLocal)) {
            if (TngDlg.runModal(form, 19)) {
                getTable().getTableModel().insertRow(form.getId());
            }
        }
    }
    /**
     * Vymaze tovar
     */
    @Override
    protected void tableDelete()
    {
        int row = getTable().getSelectedRow();
        String val = getTable().getColumnValueAsString(row, IDX_KOD);
        if (val == null || val.length() == 0) {
            return;
        }
        // Nothing is deleted unless the user confirms.
        if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte vymazať tovar %1?", val))) {
            return;
        }
        TngTableModelSql tm = getTable().getTableModel();
        boolean rollback = false;
        try {
            //vymaze cenniky az potom tovar
            tm.getConnection().exec("DELETE FROM tovceny WHERE " + Filter.equals("kod", val) + " AND " +
                Filter.equals("censkup", KasaShare.config.censkup));
            // Only prices of the configured price group are removed above. From here on a failure
            // triggers a rollback; if that first delete itself fails, the error is shown without
            // one.
            rollback = true;
            //vymaze ciarove kody
            tm.getConnection().exec("DELETE FROM tovbarcode WHERE " + Filter.equals("kod", val));
            //vymaze tovar
            tm.eraseRow(row);
            // Once eraseRow succeeds the flag is cleared, so a later failure, such as in the cache
            // unload, is shown without a rollback.
            rollback = false;
            //uvolni cache akcii
            AkcieNCache.unload();
        } catch (Exception f) {
            if (rollback) tm.getConnection().rollback();
            TngSwing.exceptionShow(f);
        }
    }
    /**
     * Vyhlada tovar podla nacitaneho kodu
     */
    public void codeReaded(Object device, String code, int type)
    {
        if (type == Readers.TYPE_BARCODE) {
            filter.clear();
            // A scanned barcode replaces every criterion, including the active-only default from
            // tableInitialize, with just the EAN and then reloads the table; other reader types
            // only show a message.
            filter.setString(FILTER_EAN, Barcode.getGtinSafe(code));
            tableRefresh();
        } else Readers.showMsgUnusedCode(code);
    }
    /**
     * Vrati filter
     */
    protected String getFilter()
    {
        String p;
        StringBuilder h = new StringBuilder();
        p = filter.getString(FILTER_KOD);
        // Blank or null values add no condition, so an empty filter field does not narrow the
        // list.
        if (p != null && p.length() != 0) andFilter(h, Filter.startsWith("xx", p));
        p = filter.getString(FILTER_NAZOV);
        // The name text is tried on both nazov and nazovplu; the parentheses keep the or inside
        // this one criterion, so it cannot mix with the and-joined conditions around it.
        if (p != null && p.length() != 0) andFilter(h, "(" +
            Filter.containsInsensitive("nazov", p) + " or " +
            Filter.containsInsensitive("nazovplu", p) + ")"
        );
        p = filter.getString(FILTER_TOVSKUP);
        if (p != null && p.length() != 0) andFilter(h, Filter.startsWith("druh", p));
        p = filter.getString(FILTER_EAN);
        // The EAN condition is built by Barcode against the qualified column tovary.xx.
        if (p != null && p.length() != 0) andFilter(h, Barcode.filterEanStarts(p,"tovary.xx"));
        //kategoria
        andFilter(h, VoucherTovar.filterKategoria(filter.getString(FILTER_KATEGORIA)));
        //neaktivne
        andFilter(h, VoucherTovar.filterNeaktivna(filter.getString(FILTER_NEAKTIVNA)));

        // Category and active state are passed on even when null or empty, so the VoucherTovar
        // helpers decide whether they add a condition; h starts empty and grows only through
        // andFilter.
        return h.toString();
    }
}
