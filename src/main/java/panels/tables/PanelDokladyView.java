/*
 * Shows the local sales documents from pckasadokh as a read-only table, newest first, and lets the
 * user open one for viewing or, after setData, copy its rows into another voucher. tableInitialize
 * builds the columns and sets today's date as the default range. getFilter turns the shared filter
 * values into an SQL condition. tableRowValues colours each fetched row and, outside Food mode,
 * looks up the firm name. A card read by a device replaces the whole filter and refreshes the
 * table, while tableEdit loads the selected document by its xx value, opens a modal view and then
 * refreshes or inserts the affected row.
 */
package panels.tables;

import design.Design;

import devices.ReadersListener;

import java.math.BigDecimal;
import java.util.Date;

import kasa.Firma;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Voucher;
import kasa.VoucherItem;

import library.Filter;
import library.Nat;
import library.TngColumn;
import library.TngColumnSql;
import library.TngUtilities;

import panels.TngDlg;

import plugin.Czech;
import plugin.Food;

import swing.TngSwing;
import swing.table.TngTableModelSql;
import swing.table.TngTableRow;
import swing.table.TngVisualizer;
import swing.table.TngVisualizerCena;
import swing.table.TngVisualizerDate;
import swing.table.TngVisualizerDateTime;
import swing.table.TngVisualizerPercent;

public class PanelDokladyView extends PanelTableEdit implements ReadersListener {
  /**
   * Indexes into the column array built in tableInitialize and into each row's values array; they
   * must follow the order of c[], and IDX_COUNT sizes that array.
   */
  private static final int IDX_XX          = 0;
  private static final int IDX_DATUM       = 1;
  private static final int IDX_TYP         = 2;
  private static final int IDX_DANDOKLAD   = 3;
  private static final int IDX_SUMA        = 4;
  private static final int IDX_ZLAVA       = 5;
  private static final int IDX_FIRMA       = 6;
  private static final int IDX_POBOCKA     = 7;
  private static final int IDX_FIRMA_NAZOV = 8;
  private static final int IDX_KARTA       = 9;
  private static final int IDX_KARTATYP    = 10;
  private static final int IDX_OSC         = 11;
  private static final int IDX_TRANSAKCIA  = 12;
  private static final int IDX_POKLADNIK   = 13;
  private static final int IDX_CDOK        = 14;
  private static final int IDX_FAKTURA     = 15;
  private static final int IDX_FAKTVS      = 16;
  private static final int IDX_FAKTSS      = 17;
  private static final int IDX_FAKTUCET    = 18;
  private static final int IDX_FAKTPOVODNA = 19;
  private static final int IDX_POZNAMKA    = 20;
  private static final int IDX_UZAVD       = 21;
  private static final int IDX_DFISK       = 22;
  private static final int IDX_KASA        = 23;
  private static final int IDX_FIK         = 24;
  private static final int IDX_BKP         = 25;
  private static final int IDX_PKP         = 26;
  private static final int IDX_ZMAZANY     = 27;
  private static final int IDX_FLGSTAV     = 28;
  private static final int IDX_COUNT       = 29;
  /**
   * Non-null only when Food is disabled; tableRowValues then reloads it for every row to fill the
   * name column, and a null value skips that lookup.
   */
  private Firma firmaLoader;
  // výberové filtre
  public static final String FILTER_DATUM_OD = "DatumOd";
  /**
   * Keys into the shared filter; the date bounds hold strings from TngUtilities.dateToStr, which
   * getFilter compares to datum as quoted text.
   */
  public static final String FILTER_DATUM_DO = "DatumDo";
  public static final String FILTER_UCTENKA_OD = "UctenkaOd";
  public static final String FILTER_UCTENKA_DO = "UctenkaDo";
  public static final String FILTER_UZAVIERKA_OD = "UzavierkaOd";
  public static final String FILTER_UZAVIERKA_DO = "UzavierkaDo";
  public static final String FILTER_TYP = "Typ";
  public static final String FILTER_FIRMA = "Firma";
  public static final String FILTER_KARTA = "Karta";
  public static final String FILTER_OSC = "Osc";
  public static final String FILTER_TRANSAKCIA = "Transakcia";
  public static final String FILTER_FAKTVS = "FaktVs";
  public static final String FILTER_POZNAMKA = "Poznamka";
  public static final String FILTER_FLGSTAV = "Flgstav";
  
  public PanelDokladyView(boolean selectableMode,boolean filterOnShow) {
    super(selectableMode,filterOnShow);
    try {
      jbInit();
    }catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  private void jbInit() throws Exception {
    this.setTitle(Nat.x("Zoznam dokladov"));
  }

  @Override
  public void tableInitialize() {
    super.tableInitialize();
    // All queries and the Voucher loads in this panel go through KasaShare.connectionLocal.
    TngTableModelSql tm=getTable().getTableModel();
    tm.setConnection(KasaShare.connectionLocal);
    // Documents cannot be inserted, copied or deleted from this list; rows change only after the
    // modal views opened by tableEdit report an update or insert.
    this.setInsertVisible(false);
    this.setCopyVisible(false);
    this.setDeleteVisible(false);
    TngColumn[] c=new TngColumn[IDX_COUNT];
    // The hidden xx column supplies the value that tableEdit and doSave pass to Voucher.load.
    c[IDX_XX]       =new TngColumnSql(Nat.nox("XX")               ,"xx"               ).setHiddenSys();
    c[IDX_DATUM]    =new TngColumnSql(Nat.x("Dátum a čas")        ,"xid"              ,new TngVisualizerDateTime());
    c[IDX_TYP]      =new TngColumnSql(Nat.x("Typ dokladu")        ,"typdokladu"       ,new TngVisualizer(2)){
                     @Override
                     public void prepareRender() {
                       super.prepareRender();
                       // Only the first character of typdokladu selects the displayed name, with
                       // '?' as the fallback given to strFirstChar.
                       char typdokladu=TngUtilities.strFirstChar((String)renderValue,'?');
                       renderString=Voucher.getDokladTypeName(typdokladu);
                     }
    };
    c[IDX_DANDOKLAD]=new TngColumnSql(Nat.x("Účtenka")            ,"dandoklad"        ,new TngVisualizer(4)){
                     @Override
                     public void prepareRender() {
                       super.prepareRender();
                       // The colour is reset first so a warning colour set for an earlier value
                       // does not stay on a later cell; a document number of zero shows as not
                       // printed.
                       foregroundColor=null;
                       if((renderValue!=null)&&(((BigDecimal)renderValue).signum()==0)) {
                         renderString=Nat.x("Nevytlačené");
                         foregroundColor=Design.COLOR_WARNING;
                       }
                     }};
    // Displays suma plus zaokr, with a missing zaokr counted as 0, so 10.00 with zaokr -0.02 shows
    // 9.98; a null, zero or negative total gets the warning colour.
    c[IDX_SUMA]     =new TngColumnSql(Nat.x("Suma")               ,"suma_celk"        ,"suma+NVL(zaokr,0)"  ,new TngVisualizerCena()){
                     @Override
                     public void prepareRender() {
                       super.prepareRender();
                       foregroundColor=null;
                       BigDecimal v=(BigDecimal)renderValue;
                       if((v==null)||(v.signum()<=0))
                         foregroundColor=Design.COLOR_WARNING;
                     }};
    c[IDX_ZLAVA]    =new TngColumnSql(Nat.x("Z.zľava")            ,"zl_f"             ,new TngVisualizerPercent());
    c[IDX_FIRMA]    =new TngColumnSql(Nat.x("Firma")              ,"firma"            );
    c[IDX_POBOCKA]  =new TngColumnSql(Nat.x("Pobočka")            ,"pobocka"          );
    // Has no SQL expression; tableRowValues fills it from firmaLoader.
    c[IDX_FIRMA_NAZOV]=new TngColumn(Nat.x("Názov")               );
    c[IDX_KARTA]    =new TngColumnSql(Nat.x("Karta")              ,"kartakod"         );
    c[IDX_KARTATYP] =new TngColumnSql(Nat.x("Typ")                ,"kartatyp"         ,new TngVisualizer(0));
    c[IDX_OSC]      =new TngColumnSql(Nat.x("Osč")                ,"kartaosc"         );
    c[IDX_TRANSAKCIA]=new TngColumnSql(Nat.x("Transakcia")        ,"kartatrans"       );
    c[IDX_POKLADNIK]=new TngColumnSql(Nat.x("Pokladník")          ,"xio"              );
    c[IDX_CDOK]=     new TngColumnSql(Nat.x("Doklad")             ,"cdok"             ,new TngVisualizer(4));
    c[IDX_FAKTURA]  =new TngColumnSql(Nat.x("Faktúra")            ,"faktura"          );
    c[IDX_FAKTVS]   =new TngColumnSql(Nat.x("Vs")                 ,"faktvs"           );
    c[IDX_FAKTSS]   =new TngColumnSql(Nat.x("Ss")                 ,"faktss"           );
    c[IDX_FAKTUCET] =new TngColumnSql(Nat.x("Účet")               ,"faktucet"         );
    c[IDX_FAKTPOVODNA]=new TngColumnSql(Nat.x("Pôvodný doklad")   ,"faktpovodna"      );
    c[IDX_POZNAMKA] =new TngColumnSql(Nat.x("Poznámka")           ,"poznamka"         );
    c[IDX_UZAVD]    =new TngColumnSql(Nat.x("Uzávierka")          ,"uzavd"            ,new TngVisualizer(4));
    c[IDX_DFISK]    =new TngColumnSql(Nat.x("Obchodný deň")       ,"dfisk"            ,new TngVisualizerDate());
    c[IDX_KASA]     =new TngColumnSql(Nat.x("Fiškál")             ,"kasa"             );
    c[IDX_FIK]      =new TngColumnSql("FIK"                       ,"fik"              );
    c[IDX_BKP]      =new TngColumnSql("BKP"                       ,"bkp"              );
    // NVL2 shows the first 10 characters of pkp followed by '...', or null when pkp is null.
    c[IDX_PKP]      =new TngColumnSql("PKP"                       ,"pkpshort"         ,"NVL2(pkp,substr(pkp,1,10)||'...',null)",new TngVisualizer(2));
    c[IDX_ZMAZANY]  =new TngColumnSql(Nat.x("Zrušený")            ,"zmazany"          ,new TngVisualizer(0));
    c[IDX_FLGSTAV]  =new TngColumnSql(Nat.x("Stav")               ,"flgstav"          ,new TngVisualizer(2)){
                     @Override
                     public void prepareRender() {
                       super.prepareRender();
                       char flgstav=TngUtilities.strFirstChar((String)renderValue,'?');
                       renderString=Voucher.getFlgstavName(flgstav);
                       foregroundColor=null;
                       // X and E get their own colours; every other state, including the '?'
                       // fallback, gets the warning colour.
                       if(flgstav=='X') {
                         foregroundColor=Design.COLOR_VYDAJ;
                       }else if(flgstav=='E') {
                         foregroundColor=Design.COLOR_DARCEK;
                       }else {
                         foregroundColor=Design.COLOR_WARNING;
                       }
                     }};
    // Food mode shows the card type, osc and transaction columns and hides firm, branch and name;
    // otherwise the reverse, and only then is a Firma created for name lookups.
    if(!Food.isEnabled()) {
      c[IDX_KARTATYP].setHiddenSys ();
      c[IDX_OSC     ].setHiddenSys ();
      c[IDX_TRANSAKCIA].setHiddenSys();
      firmaLoader=new Firma();
    }else {
      c[IDX_FIRMA ].setHiddenSys ();
      c[IDX_POBOCKA].setHiddenSys();
      c[IDX_FIRMA_NAZOV].setHiddenSys();
      firmaLoader=null;
    }
    // The invoice column stays visible only when KasaShare.fkeys allows this function.
    if(!KasaShare.fkeys.isAllowed(26))
      c[IDX_FAKTURA].setHiddenSys();
    // The FIK, BKP and PKP columns are shown only when Czech.isEet reports true.
    if(!Czech.isEet()) {
      c[IDX_FIK].setHiddenSys();
      c[IDX_BKP].setHiddenSys();
      c[IDX_PKP].setHiddenSys();
    }
    tm.setColumns(c);
    tm.setSqlTables("pckasadokh");
    // Sorting by xid, the same value shown as the date-time column, puts the newest documents
    // first.
    tm.setSqlOrder("xid desc");
    // Both date bounds default to today, so the first load lists only today's documents until the
    // filter is changed.
    String datum=TngUtilities.dateToStr(System.currentTimeMillis());
    filter.setString(FILTER_DATUM_OD,datum);
    filter.setString(FILTER_DATUM_DO,datum);
  }

  @Override
  protected void tableRowValues(TngTableRow r) {
    try {
      // Runs for every fetched row; any failure during the lookup writes "error" into the name
      // cell instead of stopping the load.
      if(firmaLoader!=null) {
        String firma=(String)r.values[IDX_FIRMA];
        String pobocka=(String)r.values[IDX_POBOCKA];
        firmaLoader.load(KasaShare.connectionLocal,firma,pobocka);
        r.values[IDX_FIRMA_NAZOV]=firmaLoader.adresa.getNazovOneLine(); 
      }
    }catch(Throwable e) { r.values[IDX_FIRMA_NAZOV]="error"; }
    char typdokladu=TngUtilities.strFirstChar((String)r.values[IDX_TYP],'?');
    if(r.values[IDX_ZMAZANY]!=null) {
      r.foregroundColor=Design.COLOR_DELETED;
    }else if((typdokladu=='B')||(typdokladu=='J')||(typdokladu=='K')) {
      r.foregroundColor=Design.COLOR_VYDAJ;
    }else if((typdokladu!='A')&&(typdokladu!='I')) {
      r.foregroundColor=Design.COLOR_VKLAD_VYBER;
    }
  }

  @Override
  public void codeReaded(Object device,String code,int type) {
    // Clearing first also drops the date range, so a card read searches all dates for documents
    // whose kartakod starts with the resolved code.
    filter.clear();
    filter.setString(FILTER_KARTA,KasaUtilities.resolveZakaznikCode(type,code));
    tableRefresh();
  }
  
  @Override
  protected boolean openFilter() {
    // PanelDokladyFilter edits the same filter object that getFilter reads.
    return TngDlg.runModal(new PanelDokladyFilter(filter),19);
  }

  @Override
  protected String getFilter() {
    // Each non-empty filter value appends one condition through andFilter, while null and empty
    // values add nothing; date bounds are quoted as text and the document and closing bounds go
    // through sqlNumber.
    StringBuilder h=new StringBuilder();
    String p;
    p=filter.getString(FILTER_DATUM_OD);
    if((p!=null)&&(p.length()!=0)) andFilter(h,"datum>="+sqlString(p));
    p=filter.getString(FILTER_DATUM_DO);
    if((p!=null)&&(p.length()!=0)) andFilter(h,"datum<="+sqlString(p));
    p=filter.getString(FILTER_UCTENKA_OD);
    if((p!=null)&&(p.length()!=0)) andFilter(h,"dandoklad>="+sqlNumber(p));
    p=filter.getString(FILTER_UCTENKA_DO);
    if((p!=null)&&(p.length()!=0)) andFilter(h,"dandoklad<="+sqlNumber(p));
    p=filter.getString(FILTER_UZAVIERKA_OD);
    if((p!=null)&&(p.length()!=0)) andFilter(h,"uzavd>="+sqlNumber(p));
    p=filter.getString(FILTER_UZAVIERKA_DO);
    if((p!=null)&&(p.length()!=0)) andFilter(h,"uzavd<="+sqlNumber(p));
    p=filter.getString(FILTER_FIRMA);
    if((p!=null)&&(p.length()!=0)) andFilter(h,Filter.startsWith("firma",p));
    p=filter.getString(FILTER_KARTA);
    if((p!=null)&&(p.length()!=0)) andFilter(h,Filter.startsWith("kartakod",p));
    p=filter.getString(FILTER_OSC);
    if((p!=null)&&(p.length()!=0)) andFilter(h,Filter.startsWith("kartaosc",p));
    p=filter.getString(FILTER_TRANSAKCIA);
    if((p!=null)&&(p.length()!=0)) andFilter(h,Filter.startsWith("kartatrans",p));
    p=filter.getString(FILTER_FAKTVS);
    if((p!=null)&&(p.length()!=0)) andFilter(h,Filter.containsInsensitive("faktvs",p));
    p=filter.getString(FILTER_POZNAMKA);
    if((p!=null)&&(p.length()!=0)) andFilter(h,Filter.containsInsensitive("poznamka",p));
    // Type and state are passed on even when null or empty, and whatever the Voucher helpers
    // return goes to andFilter unchanged.
    andFilter(h,Voucher.filterDokladType(filter.getString(FILTER_TYP)));
    andFilter(h,Voucher.filterFlgstav(filter.getString(FILTER_FLGSTAV)));
    return h.toString();
  }

  private static String sqlString(String s) {
    // Doubles each single quote and wraps the result in quotes, so a'b becomes 'a''b'.
    return "'"+s.replace("'","''")+"'";
  }

  private static String sqlNumber(String s) {
    // Only numeric text passes: " 12.50 " becomes 12.50, while non-numeric text throws
    // NumberFormatException out of getFilter.
    return new BigDecimal(s.trim()).toPlainString();
  }
  
  @Override
  protected void tableEdit() {
    String xx=getTable().getSelectedColumnValueAsString(IDX_XX);
    // With no selected row or an empty xx, nothing is opened.
    if((xx==null)||(xx.length()==0)) return;
    Voucher v=new Voucher();
    try { v.load(KasaShare.connectionLocal,xx);
    }catch(Throwable er) { TngSwing.exceptionShow(er); return; }
    // isSingle chooses between the single-document view and the sale view with its own dialog
    // flags.
    if(v.isSingle()) {
      openDokladSingle(v);
    }else {
      openDokladPredaj(v);
    }
  }

  private void openDokladPredaj(Voucher v) {
    PanelDokladPredajView p=new PanelDokladPredajView();
    p.setTitle(v.getDokladTypeNameEx());
    p.setData(v);
    TngDlg.runModal(p,96);
    // After the modal closes, an update reloads the selected row by its xx value, and an insert
    // adds the new document by the xx the view reports.
    if(p.isUpdated())
      getTable().getTableModel().updateRow(getTable().getSelectedRow(),"xx='"+v.xx+"'");
    if(p.isInserted())
      getTable().getTableModel().insertRow("xx='"+p.getInsertedXx()+"'");
  }
  
  private void openDokladSingle(Voucher v) {
    PanelDokladSingleView p=new PanelDokladSingleView();
    p.setTitle(v.getDokladTypeNameEx());
    p.setData(v);
    TngDlg.runModal(p,TngDlg.FLAG_NONE);
    if(p.isUpdated())
      getTable().getTableModel().updateRow(getTable().getSelectedRow(),"xx='"+v.xx+"'");
    if(p.isInserted())
      getTable().getTableModel().insertRow("xx='"+p.getInsertedXx()+"'");
  }

  /**
   * Only stores the date range and state name; the table is not refreshed here.
   */
  public void setFilterUzavierka(Date datumOd,Date datumDo,String FlgstavName) {
    filter.setString(FILTER_DATUM_OD,TngUtilities.dateToStr(datumOd));
    filter.setString(FILTER_DATUM_DO,TngUtilities.dateToStr(datumDo));
    filter.setString(FILTER_FLGSTAV,FlgstavName);
  }

  /**
   * Target of doSave; it stays null until setData runs, and doSave dereferences it, so setData
   * must come first.
   */
  private Voucher voucher;

  public void setData(Voucher voucher) {
    this.voucher=voucher;
    this.setTitle(Nat.x("Pridať riadky zo zvoleného dokladu"));
  }

  @Override
  public boolean doSave() throws Exception {
    // Used when this list picks a source document: the selection must be non-empty and of type A,
    // I, B or J, and a cancelled document needs confirmation.
    String xx=this.getTable().getSelectedColumnValueAsString(IDX_XX);
    if((xx==null)||(xx.length()==0))
      return TngSwing.msgNovalid(Nat.x("Nie je zvolený žiaden doklad"));
    String typ=this.getTable().getSelectedColumnValueAsString(IDX_TYP);
    char t=TngUtilities.strFirstChar(typ,'?');
    if((t!='A')&&(t!='I')&&(t!='B')&&(t!='J'))
      return TngSwing.msgNovalid(Nat.x("Doklad typu %1 nie je možné pridať do predaja",Voucher.getDokladTypeName(t)));
    Voucher w=new Voucher();
    w.load(KasaShare.connectionLocal,xx);
    if((w.zmazany)&&(!TngSwing.msgAsk(Nat.x("Zvolený doklad je zrušený. Naozaj si želáte pridať riadky z tohto dokladu?"))))
      return false;
    // Starting from the target's last sada, say 3, the first copied master item raises the counter
    // to 4 before actualizeSada, the items after it get 4, and the next master raises it to 5.
    int sada=voucher.findLastSada();
    for(int i=0;i<w.count();i++) {
      VoucherItem vi=w.get(i);
      // z platného dokladu sa preberajú len nezrušené riadky
      if((w.zmazany)||((!w.zmazany)&&(!vi.zmazany))) {
        // Each copy takes the goods and quantity from the source item but the price group of the
        // target voucher.
        VoucherItem n=new VoucherItem(vi.tovar,vi.mnozstvo,voucher.censkup);
        n.vazba=vi.vazba;
        n.sada=vi.sada;
        // The master check runs on the sada value just copied from the source item, so the
        // source's set structure decides when the counter moves.
        if(n.isSadaMaster())
          sada++;
        n.actualizeSada(sada);
        n.znazov=vi.znazov;
        voucher.add(n);
      }
    }
    return true;
  }



}
