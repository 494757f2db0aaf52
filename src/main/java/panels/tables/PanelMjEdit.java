package panels.tables;

import kasa.KasaShare;

import library.Nat;
import library.TngColumn;
import library.TngColumnSql;

import swing.TngSwing;
import swing.table.TngTableModelSql;

/**
 * Picks a unit of measure from the units the goods (tovary.mj) use; PanelTovskupEdit offers
 * another column of tovary through texty().
 */
public class PanelMjEdit extends PanelTableSelect {
  private String mj;

  public PanelMjEdit(boolean selectableMode) {
    super(selectableMode,false);
    try {
      this.setTitle(texty()[1]);
      this.setFilterVisible(false);
    }catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  @Override
  public boolean doSave() throws Exception {
    mj=getTable().getSelectedColumnValueAsString(0);
    if((mj==null)||(mj.length()==0))
      return TngSwing.msgNovalid(texty()[3]);
    return true;
  }

  /** column of tovary, title, column header, message when nothing is chosen */
  protected String[] texty() {
    return new String[] {"mj",Nat.x("Merné jednotky"),Nat.x("Merná jednotka"),Nat.x("Nie je zvolená žiadna merná jednotka")};
  }

  public String getMj() {
    return mj;
  }

  @Override
  public void tableInitialize() {
    super.tableInitialize();
    TngTableModelSql tm=getTable().getTableModel();
    tm.setConnection(KasaShare.connectionLocal);
    String[] t=texty();
    TngColumn[] c=new TngColumn[] {
      new TngColumnSql(t[2],"D."+t[0]),
      new TngColumnSql(Nat.x("Počet tovarov"),"D.pocet")
    };
    tm.setColumns(c);
    tm.setSqlTables("(SELECT "+t[0]+",COUNT(*) pocet FROM tovary WHERE "+t[0]+" IS NOT NULL GROUP BY "+t[0]+") D");
    tm.setSqlOrder("D."+t[0]);
  }
}
