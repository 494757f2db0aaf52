package panels.tables;

import kasa.KasaShare;

import library.Nat;
import library.TngColumn;
import library.TngColumnSql;

import swing.TngSwing;
import swing.table.TngTableModelSql;

/**
 * Picks a goods group from the groups the goods (tovary.druh) use.
 */
public class PanelTovskupEdit extends PanelTableSelect {
  private String tovskup;

  public PanelTovskupEdit(boolean selectableMode) {
    super(selectableMode,false);
    try {
      this.setTitle(Nat.x("Tovarové skupiny"));
      this.setFilterVisible(false);
    }catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  @Override
  public boolean doSave() throws Exception {
    tovskup=getTable().getSelectedColumnValueAsString(0);
    if((tovskup==null)||(tovskup.length()==0))
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená žiadna tovarová skupina"));
    return true;
  }

  public String getTovskup() {
    return tovskup;
  }

  @Override
  public void tableInitialize() {
    super.tableInitialize();
    TngTableModelSql tm=getTable().getTableModel();
    tm.setConnection(KasaShare.connectionLocal);
    TngColumn[] c=new TngColumn[] {
      new TngColumnSql(Nat.x("Tovarová skupina"),"D.druh"),
      new TngColumnSql(Nat.x("Počet tovarov"),"D.pocet")
    };
    tm.setColumns(c);
    tm.setSqlTables("(SELECT druh,COUNT(*) pocet FROM tovary WHERE druh IS NOT NULL GROUP BY druh) D");
    tm.setSqlOrder("D.druh");
  }
}
