/*
 * Lets the user pick one branch, or mark several, from the adresa rows on the connection passed to
 * setData. tableInitialize lists every row except those whose xx is '0' or null, ordered by xx. A
 * comma-separated list given to setMarked is split and marked once the panel is shown; after the
 * dialog, getKod returns the chosen code and getMarked the marked values.
 */
package panels.tables;

import library.Nat;
import library.TngColumn;
import library.TngColumnSql;
import library.TngConnection;
import library.TngUtilities;

import swing.TngSwing;
import swing.table.TngTableModelSql;

public class PanelPredajnaSelect extends PanelTableSelect {
  private String selectedKod;
  /**
   * When null, doAfterShow marks nothing.
   */
  private String[] marked;

  public PanelPredajnaSelect(boolean selectableMode,boolean markableMode) {
    super(selectableMode,false,markableMode);
    try {
      jbInit();
    }catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  private void jbInit() throws Exception {
    this.setTitle(Nat.x("Zoznam pobočiek"));
    this.setFilterVisible(false);
  }

  public String getKod() {
    return selectedKod;
  }
  
  public void setData(TngConnection conn) {
    TngTableModelSql tm=getTable().getTableModel();
    tm.setConnection(conn);
  }
  
  public void setMarked(String predajne) {
    marked=TngUtilities.strTokenizeOrNull(predajne,',');
  }
  
  public String getMarked() {
    return getTable().getTableModel().getMarkedValues();
  }
  
  @Override
  public void doAfterShow() {
    super.doAfterShow();
    // Marks are applied only after showing, so setMarked has to run before the panel is displayed.
    if(marked!=null)
      getTable().getTableModel().setMarkRows(marked);
  }
  
  @Override
  public boolean doSave() throws Exception {
    // Keeps the xx value of the selected row for getKod and rejects an empty selection.
    selectedKod=getTable().getSelectedColumnValueAsString(IDX_KOD);
    if((selectedKod==null)||(selectedKod.length()==0))
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená žiadna pobočka"));
    return true;
  }

  private static final int IDX_KOD  =0;
  private static final int IDX_TYP  =1;
  private static final int IDX_NAZOV=2;
  private static final int IDX_MESTO=3;
  private static final int IDX_ULICA=4;
  private static final int COLUMNS  =5;

  @Override
  public void tableInitialize() {
    super.tableInitialize();
    TngTableModelSql tm=getTable().getTableModel();
    TngColumn[] c=new TngColumn[COLUMNS];
    c[IDX_KOD  ]=new TngColumnSql(Nat.x("Pobočka")   ,"xx"   );
    c[IDX_TYP  ]=new TngColumnSql(Nat.x("Typ")       ,"typ"  );
    // Joins nazov1 and nazov2 with a space and trims, so an empty nazov2 leaves no trailing space.
    c[IDX_NAZOV]=new TngColumnSql(Nat.x("Názov")     ,"TRIM(nazov1||' '||nazov2)");
    c[IDX_MESTO]=new TngColumnSql(Nat.x("Mesto")     ,"mesto");
    c[IDX_ULICA]=new TngColumnSql(Nat.x("Ulica")     ,"ulica");
    tm.setColumns(c);
    tm.setSqlTables("adresa");
    tm.setSqlOrder("xx");
    tm.setSqlFilterMain("xx<>'0' and xx is not null");
  }
  
}
