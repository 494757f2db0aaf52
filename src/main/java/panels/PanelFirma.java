/*
 * Dialog panel for choosing the company (firma and branch) of a customer, with a search field, a
 * search button and an embedded PanelZakaznik that holds the chosen customer. Search text becomes
 * an SQL filter; a single database match is loaded straight into PanelZakaznik, several matches
 * open PanelFirmaSelect, and empty text opens the selection wizard. Scanned codes arrive through
 * codeReaded and are tried first as a customer card, then as a company code. doSave validates the
 * choice or, for the dialog's custom button, clears it, and runModal returns the result.
 */
package panels;

import devices.ReadersListener;

import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Zakaznik;

import library.Filter;
import library.Nat;
import library.TngUtilities;

import panels.tables.PanelFirmaSelect;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngTextFieldUpperCase;

public class PanelFirma extends TngPanel  implements ReadersListener
{
  private GridBagLayout gridBagLayout1=new GridBagLayout();

  private TngTextFieldUpperCase jSearch=new TngTextFieldUpperCase();
  private TngLabel jLabelSearch=new TngLabel();
  private TngLabel jLabelSearchInfo=new TngLabel();
  private TngButton jBtnSearch=new TngButton();

  /**
   * Holds the chosen customer; search, card reading, doSave and getZakaznik all read or change it.
   */
  private PanelZakaznik panelZakaznik=new PanelZakaznik();


  public PanelFirma()
  {
    jbInit();
  }


  private void jbInit()
  {
    this.setLayout(gridBagLayout1);
    this.setTitle(Nat.x("Zmena firmy"));

    jLabelSearch.setText(Nat.x("Hľadaj"));

    jLabelSearchInfo.setText(Nat.x("Zadajte časť kódu, názvu alebo IČO"));
    jLabelSearchInfo.changeFontRelative(Font.ITALIC,0.80f);

    jSearch.enterNotTransferFocus();
    jSearch.actionNotLostFocus();
    jSearch.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){search();}});

    jBtnSearch.setText(Nat.x("Vybrať"));
    jBtnSearch.setIcon(Icons.getIcon("filter.png"));
    jBtnSearch.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){search();}});


    this.add(jLabelSearch,new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,0,10),0,0));
    this.add(jSearch,new GridBagConstraints(1,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
    this.add(jLabelSearchInfo,new GridBagConstraints(1,1,1,1,0.0,0.0,GridBagConstraints.SOUTHWEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
    this.add(jBtnSearch,new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(0,3,0,0),0,0));

    this.add(panelZakaznik,new GridBagConstraints(0,2,3,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(8,0,0,0),0,0));
    panelZakaznik.setFirmaMode(true);

    setOptimalSize();
  }


  public boolean doBeforeShow()
  {
    // Turns the dialog's custom button into "Zrušiť firmu"; doSave recognises it as save action 2.
    Container parent=getTopLevelAncestor();
    if (parent instanceof TngDlg)
    {
      TngDlg d=(TngDlg) parent;
      d.jCustom.setIcon(Icons.getIcon("button_nocard.png"));
      d.jCustom.setText(Nat.x("Zrušiť firmu"));
    }

    return true;
  }


  private void setData(Zakaznik zakaznik,boolean useFlgDph)
  {
    panelZakaznik.setFirmaMode(useFlgDph);
    panelZakaznik.copyFrom(zakaznik);
    setOptimalSize();
  }


  public Zakaznik getZakaznik()
  {
    Zakaznik zakaznik=panelZakaznik.getZakaznik();

    // A customer without a company gives null, which runModal passes back to its caller.
    if (!zakaznik.isOdberatel()) return null;

    return zakaznik;
  }


  public boolean doSave()
    throws Exception
  {
    // Custom button: clear the company
    if (((TngDlg) getTopLevelAncestor()).getSaveAction()==2)
    {
      ((TngDlg) getTopLevelAncestor()).setSaved();
      panelZakaznik.clear();
      return true;
    }

    // Leftover search text means a search is still pending, so Enter runs it and keeps the dialog
    // open.
    if (!jSearch.isEmpty())
    {
      search();
      return false;
    }

    Zakaznik zakaznik=panelZakaznik.getZakaznik();

    // In order, the checks require a chosen company, one that exists and one that is active; each
    // failure keeps the dialog open.
    if (!zakaznik.isOdberatel()) return TngSwing.msgNovalid(Nat.x("Je potrebné zvoliť firmu"),jSearch);

    if (!zakaznik.odberatel.existsFirma) return TngSwing.msgNovalid(Nat.x("Firma %1 neexistuje",zakaznik.odberatel.getFirmaPobocka()),jSearch);

    if (zakaznik.odberatel.neaktivna) return TngSwing.msgNovalid(Nat.x("Firma %1 je neaktívna",zakaznik.odberatel.getFirmaPobocka()),jSearch);

    return true;
  }


  private void search()
  {
    // Blank input gives a null filter, which opens the wizard instead of querying.
    String filterSearch=createSearchFilter();

    if (filterSearch==null)
    {
      wizardFirma();
      return;
    }

    try
    {
      // Joins each company row f to the row c with the same firma and no branch, so IČO and the do
      // flag come from that row.
      String filterBase="c.firma=f.firma and c.pobocka is null";
      String filter=TngUtilities.strExt(filterBase," AND ",filterSearch);

      // One query gives the match count and the smallest firma and branch; with exactly one match
      // these are that match's values.
      String sql="SELECT count(*),min(f.firma),min(f.pobocka) FROM firmy f,firmy c WHERE "+filter;

      Object values[]=KasaShare.connectionLocal.queryObjects(sql);
      // An unparsable count is treated as 0.
      int count=TngUtilities.strToInt(values[0].toString(),0);

      if (count==0)
      {
        panelZakaznik.clear();
        TngSwing.msgNovalid(Nat.x("Nebola nájdená žiadna firma"),jSearch);
        return;
      }

      if (count==1)
      {
        String firma=(values[1]==null) ? "" : values[1].toString();
        String pobocka=(values[2]==null) ? "" : values[2].toString();
        String firmaPobocka=TngUtilities.strExt(firma,"/",pobocka);
        changeFirmaPobocka(firmaPobocka);
        return;
      }

      // Several matches are left to the user in PanelFirmaSelect; a cancelled choice changes
      // nothing.
      String firmaPobocka=selectFirma(filterSearch);

      if (firmaPobocka!=null) changeFirmaPobocka(firmaPobocka);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }


  private String createSearchFilter()
  {
    // Matches a prefix of the company code or IČO, or case-insensitive text in either name line,
    // and leaves out rows whose c.do is 'D'.
    String search=jSearch.getText().trim();
    if (search.length()==0) return null;

    String h=Filter.startsWith("f.firma",search);
    h+=" or "+Filter.startsWith("c.ico",search);
    h+=" or "+Filter.containsInsensitive("f.nazov1",search);
    h+=" or "+Filter.containsInsensitive("f.nazov2",search);

    String filter="c.do<>'D' AND ("+h+")";

    return filter;
  }


  private String selectFirma(String filter)
  {
    // Focus is put back on the search field before the selection dialog opens.
    jSearch.requestFocus();

    PanelFirmaSelect p=new PanelFirmaSelect(true,false);
    p.setData(filter);
    if (!TngDlg.runModal(p,96)) return null;

    return p.getFirmaPobocka();
  }


  private void wizardFirma()
  {
    jSearch.requestFocus();

    PanelFirmaSelect p=new PanelFirmaSelect(true,true);
    if (!TngDlg.runModal(p,96)) return;

    changeFirmaPobocka(p.getFirmaPobocka());
  }


  private void changeFirmaPobocka(String firmapobocka)
  {
    panelZakaznik.changeFirmaPobocka(firmapobocka);
    // Clearing the text matters, because doSave treats any text left in the field as a pending
    // search.
    jSearch.setText(null);
  }


  public void codeReaded(Object device,String code,int type)
  {
    // The search field is emptied so stale text does not turn the next save into a search.
    jSearch.empty();
    if (findKarta(code,type))
    {
      Zakaznik zakaznik=panelZakaznik.getZakaznik();

      // A card was found but carries no company, so the user is warned and the company lookup is
      // skipped.
      if (!zakaznik.isOdberatel())
      {
        TngSwing.msgWarning(Nat.x("Bola nájdená zákaznícka karta %1 na meno %2, ale karta nie je na firmu. Kartu treba naskenovať pomocou funkcie Karta a nie funkcie Firma.",zakaznik.kartaKod,zakaznik.kartaMeno));
      }

      return;
    }

    if (findFirma(code)) return;

    TngSwing.msgWarning(Nat.x("Pre kód %1 nebola nájdená žiadna zákaznícka karta ani firma",code));
  }


  private boolean findKarta(String code,int type)
  {
    String karta=KasaUtilities.resolveZakaznikCode(type,code);
    // Codes longer than 20 characters are not tried as cards and go on to the company lookup.
    if (karta.length()>20) return false;

    panelZakaznik.changeKarta(karta);
    Zakaznik zakaznik=panelZakaznik.getZakaznik();

    return zakaznik.kartaExists();
  }


  private boolean findFirma(String code)
  {
    // Loads the code as a firma/branch key into the panel and reports whether such a company
    // exists.
    panelZakaznik.changeFirmaPobocka(code);
    Zakaznik zakaznik=panelZakaznik.getZakaznik();

    return zakaznik.odberatel.existsFirma;
  }




  /**
   * Returns the chosen Zakaznik, null when the result has no company, or Boolean.FALSE when the
   * dialog is cancelled or fails.
   */
  public static Object runModal(Zakaznik zakaznik,boolean useFlgDph)
  {
    try
    {
      PanelFirma p=new PanelFirma();
      p.setData(zakaznik,useFlgDph);
      if (!TngDlg.runModal(p,27)) return Boolean.FALSE;

      return p.getZakaznik();
    }
    catch(Throwable e)
    {
      TngSwing.exceptionShow(e);
      return Boolean.FALSE;
    }
  }
}
