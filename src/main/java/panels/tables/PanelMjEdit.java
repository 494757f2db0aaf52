package panels.tables;

import kasa.KasaShare;

import library.Nat;
import library.TngColumn;
import library.TngColumnSql;

import swing.TngSwing;
import swing.table.TngTableModelSql;

/**
 * Picks a unit of measure from the units the goods (tovary.mj) use.
 */
public class PanelMjEdit extends PanelTableSelect {
  private String mj;

  public PanelMjEdit(boolean selectableMode) {
    super(selectableMode,false);
    try {
      this.setTitle(Nat.x("Merné jednotky"));
      this.setFilterVisible(false);
    }catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  @Override
  public boolean doSave() throws Exception {
    mj=getTable().getSelectedColumnValueAsString(0);
    if((mj==null)||(mj.length()==0))
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená žiadna merná jednotka"));
    return true;
  }

  public String getMj() {
    return mj;
  }

  @Override
  public void tableInitialize() {
    super.tableInitialize();
    TngTableModelSql tm=getTable().getTableModel();
    tm.setConnection(KasaShare.connectionLocal);
    TngColumn[] c=new TngColumn[] {
      new TngColumnSql(Nat.x("Merná jednotka"),"D.mj"),
      new TngColumnSql(Nat.x("Počet tovarov"),"D.pocet")
    };
    tm.setColumns(c);
    tm.setSqlTables("(SELECT mj,COUNT(*) pocet FROM tovary WHERE mj IS NOT NULL GROUP BY mj) D");
    tm.setSqlOrder("D.mj");
  }
}
