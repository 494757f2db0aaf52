/*
 * Shows postal codes with their city and state in a modal list and returns the chosen code.
 * runModal is the entry point: it builds a selectable panel, sets the connection, runs the dialog
 * and reads selectedPsc. doSave fills selectedPsc only for a non-empty selection.
 */
package panels.tables;

import library.Nat;
import library.TngColumn;
import library.TngColumnSql;
import library.TngConnection;

import panels.TngDlg;

import swing.TngSwing;
import swing.table.TngTableModelSql;

public class PanelPscSelect extends PanelTableSelect {
  private String selectedPsc;
  
  public PanelPscSelect(boolean selectableMode) {
    super(selectableMode,false);
    try {
      jbInit();
    }catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  private void jbInit() throws Exception {
    this.setTitle(Nat.x("Zoznam poštových smerovacích čísiel"));
    this.setFilterVisible(false);
  }

  /**
   * Private, so the connection can be set only through runModal.
   */
  private void setData(TngConnection conn) {
    TngTableModelSql tm=getTable().getTableModel();
    tm.setConnection(conn);
  }
  
  @Override
  public boolean doSave() throws Exception {
    selectedPsc=getTable().getSelectedColumnValueAsString(IDX_PSC);
    if((selectedPsc==null)||(selectedPsc.length()==0))
      return TngSwing.msgNovalid(Nat.x("Nie je zvolené žiadne PSČ"));
    return true;
  }

  private static final int IDX_PSC         = 0;
  private static final int IDX_MESTO       = 1;
  private static final int IDX_STAT        = 2;
  private static final int IDX_STAT_NAZOV  = 3;
  private static final int COLUMNS         = 4;

  @Override
  public void tableInitialize() {
    super.tableInitialize();
    TngTableModelSql tm=getTable().getTableModel();
    TngColumn[] c=new TngColumn[COLUMNS];
    c[IDX_PSC       ]=new TngColumnSql(Nat.x("PSČ")      ,"P.xx"  );
    c[IDX_MESTO     ]=new TngColumnSql(Nat.x("Mesto")    ,"P.mesto");
    c[IDX_STAT      ]=new TngColumnSql(Nat.x("Kód štátu"),"P.stat" );
    c[IDX_STAT_NAZOV]=new TngColumnSql(Nat.x("Názov štátu"),"S.nazov" );
    tm.setColumns(c);
    tm.setSqlTables("c_psc P,c_staty S");
    // Oracle outer join: codes whose stat has no row in c_staty still appear, with an empty state
    // name.
    tm.setSqlFilterJoin("P.stat=S.xx(+)");
    tm.setSqlOrder("P.xx");
  }

  public static String runModal(TngConnection connection) {
    PanelPscSelect p=new PanelPscSelect(true);
    p.setData(connection);
    // A dialog that returns false gives null; otherwise the code stored by doSave is returned.
    if(!TngDlg.runModal(p,96))
      return null;
    return p.selectedPsc;
  }
}
