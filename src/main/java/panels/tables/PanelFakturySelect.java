/*
 * Lists one firm's rows of the saldo table with saldo='P' and a non-zero remainder
 * (msumauc-dsumauc), ordered by due date, so one can be picked for payment. setData must run
 * before the table is loaded, because it supplies the connection, table, main filter and firm
 * code. tableInitialize runs in the superclass constructor before any of those are known, which is
 * why they are set there. doSave reads the chosen row again by its hidden xx key and keeps its
 * values for the getters.
 */
package panels.tables;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import kasa.Firma;

import library.Nat;
import library.TngColumn;
import library.TngColumnSql;
import library.TngConnection;

import swing.TngSwing;
import swing.table.TngTableModelSql;
import swing.table.TngVisualizerCena;
import swing.table.TngVisualizerDate;

/**
 * Open receivables (central table saldo, saldo='P') of one firm, for an invoice payment.
 */
public class PanelFakturySelect extends PanelTableSelect {
  /**
   * Set by setData and used again by doSave for the re-read, so doSave depends on setData having
   * been called.
   */
  private TngConnection server;
  private String firma;
  /**
   * This field and the five below are assigned only after a successful re-read in doSave. Until
   * then they stay null, and a failed doSave keeps the values from the previous success.
   */
  private String fakturaXx;
  private String faktura;
  private String vs;
  private String ss;
  private String ucet;
  private BigDecimal zostatok;

  public PanelFakturySelect(boolean selectableMode) {
    super(selectableMode,false);
    try {
      jbInit();
    }catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  private void jbInit() throws Exception {
    this.setTitle(Nat.x("Saldo - neuhradené faktúry"));
    this.setFilterVisible(false);
  }

  public void setData(Firma firma,TngConnection server) {
    this.server=server;
    TngTableModelSql tm=getTable().getTableModel();
    tm.setConnection(server);
    tm.setSqlTables(server.schemaTable("saldo"));
    // The "<>0" test also keeps rows whose remainder is negative; only rows where msumauc equals
    // dsumauc drop out.
    tm.setSqlFilterMain("saldo='P' and msumauc-dsumauc<>0");
    this.firma=firma.firma;
  }

  @Override
  protected String getFilter(List<Object> params) {
    // The firm code fills the single ? of the returned condition, which the superclass combines
    // with the main filter when it refreshes.
    params.add(firma);
    return "firma=?";
  }

  @Override
  public boolean doSave() throws Exception {
    String xx=getTable().getSelectedColumnValueAsString(IDX_XX);
    if((xx==null)||(xx.length()==0))
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená žiadna faktúra"));
    // The row is read again, so the values are the stored ones and not their display form.
    PreparedStatement st=null;
    try {
      // The remainder is computed again here, just as in the Zostatok column: for example, msumauc
      // 100.00 with dsumauc 30.00 gives 70.00.
      st=server.prepareStatement("SELECT doklad,vs,ss,ucet,msumauc-dsumauc FROM "+server.schemaTable("saldo")+" WHERE xx=?");
      st.setString(1,xx);
      ResultSet rs=st.executeQuery();
      if(!rs.next())
        return TngSwing.msgNovalid(Nat.x("Faktúra %1 neexistuje",xx));
      fakturaXx=xx;
      faktura=rs.getString(1);
      vs=rs.getString(2);
      ss=rs.getString(3);
      ucet=rs.getString(4);
      zostatok=rs.getBigDecimal(5);
    }finally { server.close(st); }
    return true;
  }

  public String getFakturaXx() { return fakturaXx; }
  public String getFaktura() { return faktura; }
  public String getVs() { return vs; }
  public String getSs() { return ss; }
  public String getUcet() { return ucet; }
  public BigDecimal getZostatok() { return zostatok; }

  /**
   * Positions in the column array built by tableInitialize; IDX_XX is the hidden key column that
   * doSave reads from the selection.
   */
  private static final int IDX_XX       =0;
  private static final int IDX_DOKLAD   =1;
  private static final int IDX_VS       =2;
  private static final int IDX_DATUM    =3;
  private static final int IDX_SPLATNOST=4;
  private static final int IDX_SUMA     =5;
  private static final int IDX_UHRADENE =6;
  private static final int IDX_ZOSTATOK =7;
  private static final int COLUMNS      =8;

  @Override
  public void tableInitialize() {
    super.tableInitialize();
    TngTableModelSql tm=getTable().getTableModel();
    TngColumn[] c=new TngColumn[COLUMNS];
    c[IDX_XX       ]=new TngColumnSql(Nat.x("Id")          ,"xx").setHiddenSys();
    c[IDX_DOKLAD   ]=new TngColumnSql(Nat.x("Faktúra")     ,"doklad");
    c[IDX_VS       ]=new TngColumnSql(Nat.x("VS")          ,"vs");
    c[IDX_DATUM    ]=new TngColumnSql(Nat.x("Dátum")       ,"datum",new TngVisualizerDate());
    c[IDX_SPLATNOST]=new TngColumnSql(Nat.x("Splatnosť")   ,"splatnost",new TngVisualizerDate());
    c[IDX_SUMA     ]=new TngColumnSql(Nat.x("Suma")        ,"msumauc",new TngVisualizerCena());
    c[IDX_UHRADENE ]=new TngColumnSql(Nat.x("Uhradené")    ,"dsumauc",new TngVisualizerCena());
    // This column has no table field of its own: the alias zostatok names the expression
    // msumauc-dsumauc.
    c[IDX_ZOSTATOK ]=new TngColumnSql(Nat.x("Zostatok")    ,"zostatok","msumauc-dsumauc",new TngVisualizerCena());
    tm.setColumns(c);
    tm.setSqlOrder("splatnost,doklad");
  }
}
