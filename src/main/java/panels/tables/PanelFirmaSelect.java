/*
 * Lists firms and their branches from the local connection. Each row of firmy f is joined to its
 * firm's head row in firmy c, so branches show the head row's ICO. Rows whose head row has do='D'
 * are always left out. In wizard mode a search field adds prefix and substring matches and reloads
 * the table on Enter. doSave turns the chosen firm and branch into one value for getFirmaPobocka.
 */
package panels.tables;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import kasa.KasaShare;

import library.Nat;
import library.TngColumn;
import library.TngColumnSql;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngTextFieldUpperCase;
import swing.table.TngTableModelSql;

/**
 * Picks a firm or branch (firmy f) with the data of its head row (firmy c). setData gives a
 * fixed condition; the wizard adds a search field (code, ICO or part of the name).
 */
public class PanelFirmaSelect extends PanelTableSelect {
  private TngTextFieldUpperCase jSearch = new TngTextFieldUpperCase(50);
  /**
   * Fixed at construction; it decides whether jSearch is added to the panel, is focused after
   * show, and is read by getFilter.
   */
  private boolean wizard;
  private String firmaPobocka;

  public PanelFirmaSelect(boolean selectableMode,boolean wizard) {
    super(selectableMode,false);
    this.wizard=wizard;
    try {
      jbInit();
    }catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  private void jbInit() throws Exception {
    this.setTitle(Nat.x("Zoznam firiem"));
    this.setFilterVisible(false);
    if(wizard) {
      jSearch.setColumns(20);
      // Enter stays in the field, so the action listener can reload the table instead of focus
      // moving on.
      jSearch.enterNotTransferFocus();
      jSearch.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) { tableRefresh(); }
      });
      addQuickComponent(null,jSearch);
    }
  }

  public void setData(String sqlFilter) {
    getTable().getTableModel().setSqlFilterMain(sqlFilter);
  }

  @Override
  public void doAfterShow() {
    super.doAfterShow();
    if(wizard) jSearch.requestFocusInWindow();
  }

  @Override
  protected String getFilter(List<Object> params) {
    StringBuilder h=new StringBuilder();
    andFilter(h,"c.do<>'D'");
    // Without wizard mode the search field is never shown, so its text is ignored and only the
    // do<>'D' condition applies.
    String s=wizard ? jSearch.getText().trim() : "";
    if(s.length()!=0) {
      // the typed text is matched literally: LIKE's own marks in it are escaped
      String p=s.toUpperCase().replace("\\","\\\\").replace("%","\\%").replace("_","\\_")+"%";
      andFilter(h,"(f.firma LIKE ? ESCAPE '\\' or c.ico LIKE ? ESCAPE '\\'"
          +" or UPPER(f.nazov1) LIKE ? ESCAPE '\\' or UPPER(f.nazov2) LIKE ? ESCAPE '\\')");
      Collections.addAll(params,p,p,"%"+p,"%"+p);
    }
    return h.toString();
  }

  @Override
  public boolean doSave() throws Exception {
    String firma=getTable().getSelectedColumnValueAsString(IDX_FIRMA);
    if((firma==null)||(firma.length()==0))
      return TngSwing.msgNovalid(Nat.x("Nie je zvolená žiadna firma"));
    // The firm code and the selected branch column are combined by strExt with "/" as the
    // separator.
    firmaPobocka=TngUtilities.strExt(firma,"/",getTable().getSelectedColumnValueAsString(IDX_POBOCKA));
    return true;
  }

  public String getFirmaPobocka() {
    return firmaPobocka;
  }

  private static final int IDX_FIRMA  =0;
  private static final int IDX_POBOCKA=1;
  private static final int IDX_ICO    =2;
  private static final int IDX_NAZOV  =3;
  private static final int IDX_MESTO  =4;
  private static final int IDX_ULICA  =5;
  private static final int COLUMNS    =6;

  @Override
  public void tableInitialize() {
    super.tableInitialize();
    TngTableModelSql tm=getTable().getTableModel();
    tm.setConnection(KasaShare.connectionLocal);
    TngColumn[] c=new TngColumn[COLUMNS];
    c[IDX_FIRMA  ]=new TngColumnSql(Nat.x("Firma")  ,"f.firma"  );
    c[IDX_POBOCKA]=new TngColumnSql(Nat.x("Pobočka"),"f.pobocka");
    c[IDX_ICO    ]=new TngColumnSql(Nat.x("IČO")    ,"c.ico"    );
    c[IDX_NAZOV  ]=new TngColumnSql(Nat.x("Názov")  ,"TRIM(f.nazov1||' '||f.nazov2)");
    c[IDX_MESTO  ]=new TngColumnSql(Nat.x("Mesto")  ,"f.mesto"  );
    c[IDX_ULICA  ]=new TngColumnSql(Nat.x("Ulica")  ,"f.ulica"  );
    tm.setColumns(c);
    tm.setSqlTables("firmy f,firmy c");
    // c is the head row of the same firm (no branch); branches are listed with its ICO.
    tm.setSqlFilterJoin("c.firma=f.firma and c.pobocka is null");
    tm.setSqlOrder("f.firma,f.pobocka");
  }
}
