/*
 * Shows the current voucher's rows in an eleven-column table whose column positions are fixed by
 * the IDX constants. initialize must run first. It stores the owning ToolsPanelPredaj, builds a
 * model that reads the row count and the values straight from that panel's voucher, and then
 * builds the columns; setRenderers and refresh do nothing until it has run. setRenderers can be
 * called again to rebuild the columns when the settings change.
 */
package panels.tools.predaj;

import kasa.KasaShare;
import kasa.Stavy;
import kasa.Voucher;
import kasa.VoucherItem;

import library.Nat;
import library.TngColumn;

import panels.tools.ToolsPanelPredaj;

import swing.table.TngTable;
import swing.table.TngTableModel;
import swing.table.TngTableRow;
import swing.table.TngVisualizerCena;
import swing.table.TngVisualizerDate;
import swing.table.TngVisualizerMnozstvo;
import swing.table.TngVisualizerPercent;

/**
 * The rows of the voucher on the sale screen. One table row is one voucher row.
 */
public class ToolsPanelPredajTable extends TngTable {
  private static final int IDX_KOD = 0;
  private static final int IDX_NAZOV = 1;
  private static final int IDX_MN = 2;
  private static final int IDX_MJ = 3;
  private static final int IDX_CENA = 4;
  private static final int IDX_ZLAVA = 5;
  private static final int IDX_SUMA = 6;
  private static final int IDX_STAV = 7;
  private static final int IDX_VYRCISLO = 8;
  private static final int IDX_ZARUKA = 9;
  private static final int IDX_PREDAVAC = 10;
  /**
   * COLUMNS must equal the number of IDX constants and the length of the width array in
   * setRenderers.
   */
  private static final int COLUMNS = 11;

  private ToolsPanelPredaj predaj;
  private boolean stavVisible;
  private TngTableModel tm;

  public ToolsPanelPredajTable() {
    setRowMarkable(false);
  }

  public void initialize(ToolsPanelPredaj predaj) {
    // predaj is assigned before the model is created because the model reaches the voucher through
    // getVoucher.
    this.predaj = predaj;
    tm = new TngTableModel() {
      protected void prepareData() throws Exception {
        countRows = getVoucher().count();
      }

      protected void getRowValues(TngTableRow r) {
        // Each table row reads the voucher item at its internal row index; the values are stored
        // by IDX position, and the row colour comes from the item.
        VoucherItem vi = getVoucher().get(r.getInternalRow());
        r.values[IDX_KOD] = vi.tovar.kod;
        r.values[IDX_NAZOV] = vi.getNazov(KasaShare.config.displayNazovPlu);
        r.values[IDX_MN] = vi.mnozstvo;
        r.values[IDX_MJ] = vi.tovar.mj;
        r.values[IDX_CENA] = vi.cena;
        r.values[IDX_ZLAVA] = vi.zlava;
        r.values[IDX_SUMA] = vi.suma;
        r.values[IDX_STAV] = vi.tovar.stavZasob;
        r.values[IDX_VYRCISLO] = vi.vyrcislo;
        r.values[IDX_ZARUKA] = vi.zaruka;
        r.values[IDX_PREDAVAC] = vi.predavac;
        r.foregroundColor = vi.getRowColor();
      }
    };
    setRenderers();
  }

  private Voucher getVoucher() {
    return predaj.getVoucher();
  }

  /**
   * Rebuilds the columns from the settings: stock, serial number, warranty and salesperson are
   * shown only when they are in use.
   */
  public void setRenderers() {
    if (tm == null)
      return;
    // The stock check is cached in stavVisible, so isStavVisible reports what the last rebuild
    // decided.
    stavVisible = Stavy.canCalcStavy();
    TngColumn[] c = new TngColumn[COLUMNS];
    c[IDX_KOD] = new TngColumn(Nat.x("Kód"));
    c[IDX_NAZOV] = new TngColumn(Nat.x("Názov"));
    c[IDX_MN] = new TngColumn(Nat.x("Množstvo"), new TngVisualizerMnozstvo());
    c[IDX_MJ] = new TngColumn(Nat.x("Mj"));
    c[IDX_CENA] = new TngColumn(Nat.x("Cena"), new TngVisualizerCena());
    c[IDX_ZLAVA] = new TngColumn(Nat.x("Zľava"), new TngVisualizerPercent());
    c[IDX_SUMA] = new TngColumn(Nat.x("Spolu"), new TngVisualizerCena());
    c[IDX_STAV] = new TngColumn(Nat.x("Stav"), new TngVisualizerMnozstvo());
    c[IDX_VYRCISLO] = new TngColumn(Nat.x("Sériové číslo"));
    c[IDX_ZARUKA] = new TngColumn(Nat.x("Záruka"), new TngVisualizerDate());
    c[IDX_PREDAVAC] = new TngColumn(Nat.x("Predavač"));
    if (!stavVisible)
      c[IDX_STAV].setHiddenSys();
    // The serial number, warranty and salesperson columns depend on functions 11, 12 and 23 being
    // allowed.
    if (!isAllowed(11))
      c[IDX_VYRCISLO].setHiddenSys();
    if (!isAllowed(12))
      c[IDX_ZARUKA].setHiddenSys();
    if (!isAllowed(23))
      c[IDX_PREDAVAC].setHiddenSys();
    tm.setColumns(c);
    setModel(tm);
    refreshAndReset();
    // Widths follow the IDX order, for example 300 for the name at index 1 and 80 for the
    // salesperson at index 10.
    setColumnsWidth(new int[] {110, 300, 80, 35, 80, 55, 90, 70, 120, 80, 80});
  }

  /**
   * While KasaShare.fkeys is still null, every function counts as not allowed, so the first build
   * hides all three optional columns until setRenderers runs again.
   */
  private static boolean isAllowed(int function) {
    // The function keys are loaded with the configuration, after the first build of the columns.
    return KasaShare.fkeys != null && KasaShare.fkeys.isAllowed(function);
  }

  public boolean isStavVisible() {
    return stavVisible;
  }

  /**
   * Reloads the rows from the voucher and keeps the selected row where it can.
   */
  public void refresh() {
    if (tm == null)
      return;
    // The previous selection is read before the reload; it is -1 when nothing is selected.
    int row = getSelectedRow();
    tm.refreshSafe();
    // For example, with row 5 selected and the voucher shrunk to 3 items, row 2 is selected. No
    // selection or an empty voucher leaves the selection as the reload left it.
    if (row >= 0 && getVoucher().count() > 0)
      setRow(Math.min(row, getVoucher().count() - 1));
  }
}
