/*
 * Edits a document-list filter held in a TngParams that the constructor receives and that this
 * panel shares with its owner, using keys from PanelDokladyView. doBeforeShow copies the stored
 * values into the fields, and doSave writes them back. In doSave, the four receipt and closing
 * bounds are checked as whole numbers before anything in the filter is changed. addRow lays each
 * label and field (or each from–to pair) on the next GridBag row. codeReaded lets a card reader
 * fill the card field.
 */
package panels.tables;

import devices.ReadersListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;

import kasa.KasaUtilities;
import kasa.Voucher;

import library.Nat;
import library.TngParams;
import library.TngUtilities;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldDate;
import swing.component.TngTextFieldUpperCase;

/**
 * Filter of the document list. The receipt and closing bounds are accepted only as numbers.
 */
public class PanelDokladyFilter extends TngPanel implements ReadersListener {
  /**
   * Same object the owner passed in, so the values that doSave writes are visible to the owner
   * without a copy.
   */
  private TngParams filter;
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngTextFieldDate jDatumOd = new TngTextFieldDate();
  private TngTextFieldDate jDatumDo = new TngTextFieldDate();
  private TngTextField jUctenkaOd = new TngTextField(9);
  private TngTextField jUctenkaDo = new TngTextField(9);
  private TngTextField jUzavierkaOd = new TngTextField(9);
  private TngTextField jUzavierkaDo = new TngTextField(9);
  private TngComboBox jTyp = new TngComboBox();
  private TngComboBox jFlgstav = new TngComboBox();
  private TngTextFieldUpperCase jFirma = new TngTextFieldUpperCase(20);
  private TngTextFieldUpperCase jKarta = new TngTextFieldUpperCase(20);
  private TngTextFieldUpperCase jOsc = new TngTextFieldUpperCase(20);
  private TngTextFieldUpperCase jTransakcia = new TngTextFieldUpperCase(30);
  private TngTextField jFaktVs = new TngTextField(20);
  private TngTextField jPoznamka = new TngTextField(100);
  /**
   * Next free GridBag row for addRow; it grows by one per call, so the order of the addRow calls
   * in jbInit is the top-to-bottom order on screen.
   */
  private int row = 0;

  public PanelDokladyFilter(TngParams filter) {
    try {
      this.filter = filter;
      jbInit();
    }catch (Exception e) { TngSwing.exceptionShow(e); }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Vyhľadanie dokladov"));
    jTyp.setModel(new DefaultComboBoxModel<>(Voucher.TEXT_TYP_ALL_WITH_EMPTY));
    jFlgstav.setModel(new DefaultComboBoxModel<>(Voucher.TEXT_FLGSTAV_ALL_WITH_EMPTY));
    addRow(Nat.x("Dátum od"),jDatumOd,jDatumDo);
    addRow(Nat.x("Účtenka od"),jUctenkaOd,jUctenkaDo);
    addRow(Nat.x("Uzávierka od"),jUzavierkaOd,jUzavierkaDo);
    addRow(Nat.x("Typ dokladu"),jTyp,null);
    addRow(Nat.x("Stav"),jFlgstav,null);
    addRow(Nat.x("Firma"),jFirma,null);
    addRow(Nat.x("Karta"),jKarta,null);
    addRow(Nat.x("Osobné číslo"),jOsc,null);
    addRow(Nat.x("Transakcia"),jTransakcia,null);
    addRow(Nat.x("Variabilný symbol"),jFaktVs,null);
    addRow(Nat.x("Poznámka"),jPoznamka,null);
    // These widths are set after the rows are added but before setOptimalSize, which is the last
    // layout step.
    jUctenkaOd.setColumns(8);
    jUctenkaDo.setColumns(8);
    jUzavierkaOd.setColumns(8);
    jUzavierkaDo.setColumns(8);
    jPoznamka.setColumns(30);
    setOptimalSize();
  }

  private void addRow(String label,JComponent c1,JComponent c2) {
    TngLabel l=new TngLabel();
    l.setText(label);
    add(l,new GridBagConstraints(0,row,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,1,10),0,0));
    // With no second component, c1 spans grid columns 1 to 3 and fills horizontally. For a from–to
    // pair, c1 keeps its own width in column 1, the "do" label goes in column 2 and c2 goes in
    // column 3.
    add(c1,new GridBagConstraints(1,row,c2==null ? 3 : 1,1,0.0,0.0,GridBagConstraints.WEST,
        c2==null ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE,new Insets(0,0,1,0),0,0));
    if(c2!=null) {
      TngLabel d=new TngLabel();
      d.setText(Nat.x("do"));
      add(d,new GridBagConstraints(2,row,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,10,1,10),0,0));
      // Only this cell has weightx 1.0, so any extra width of a pair row goes to the right of c2
      // rather than stretching the fields.
      add(c2,new GridBagConstraints(3,row,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,1,0),0,0));
    }
    row++;
  }

  @Override
  public boolean doBeforeShow() {
    // Dates are stored as strings in the filter and converted back with strToDate; doSave stores
    // them with dateToStr.
    jDatumOd.setDate(TngUtilities.strToDate(filter.getString(PanelDokladyView.FILTER_DATUM_OD)));
    jDatumDo.setDate(TngUtilities.strToDate(filter.getString(PanelDokladyView.FILTER_DATUM_DO)));
    jUctenkaOd.setText(filter.getString(PanelDokladyView.FILTER_UCTENKA_OD));
    jUctenkaDo.setText(filter.getString(PanelDokladyView.FILTER_UCTENKA_DO));
    jUzavierkaOd.setText(filter.getString(PanelDokladyView.FILTER_UZAVIERKA_OD));
    jUzavierkaDo.setText(filter.getString(PanelDokladyView.FILTER_UZAVIERKA_DO));
    jTyp.setText(filter.getString(PanelDokladyView.FILTER_TYP));
    jFlgstav.setText(filter.getString(PanelDokladyView.FILTER_FLGSTAV));
    jFirma.setText(filter.getString(PanelDokladyView.FILTER_FIRMA));
    jKarta.setText(filter.getString(PanelDokladyView.FILTER_KARTA));
    jOsc.setText(filter.getString(PanelDokladyView.FILTER_OSC));
    jTransakcia.setText(filter.getString(PanelDokladyView.FILTER_TRANSAKCIA));
    jFaktVs.setText(filter.getString(PanelDokladyView.FILTER_FAKTVS));
    jPoznamka.setText(filter.getString(PanelDokladyView.FILTER_POZNAMKA));
    return true;
  }

  /**
   * An empty field gives null; anything else must be a whole number.
   */
  private String readNumber(TngTextField f) throws Exception {
    // A blank or all-space field counts as no bound and gives null when emptyToNull yields null.
    // Any other text is parsed with BigDecimal, so "12.0" gives "12" and "1e3" gives "1000".
    // "12.5" fails toBigIntegerExact with an ArithmeticException, and "abc" fails the parse.
    String s=TngUtilities.emptyToNull(f.getText().trim());
    if(s==null) return null;
    try {
      return new BigDecimal(s).toBigIntegerExact().toString();
    }catch (ArithmeticException|NumberFormatException e) {
      // Both kinds of failure show the same message on the offending field, then rethrow as
      // NumberFormatException so that doSave needs only one catch.
      TngSwing.msgNovalid(Nat.x("Zadajte celé číslo"),f);
      throw new NumberFormatException(s);
    }
  }

  @Override
  public boolean doSave() throws Exception {
    String uctenkaOd,uctenkaDo,uzavierkaOd,uzavierkaDo;
    try {
      // All four numbers are read before filter.clear(). A bad entry therefore returns false and
      // leaves the stored filter exactly as it was.
      uctenkaOd=readNumber(jUctenkaOd);
      uctenkaDo=readNumber(jUctenkaDo);
      uzavierkaOd=readNumber(jUzavierkaOd);
      uzavierkaDo=readNumber(jUzavierkaDo);
    }catch (NumberFormatException e) { return false; }
    // The filter is cleared and every key below is set again, so any key that this method does not
    // write is dropped from the filter.
    filter.clear();
    filter.setString(PanelDokladyView.FILTER_DATUM_OD,TngUtilities.dateToStr(jDatumOd.getDate()));
    filter.setString(PanelDokladyView.FILTER_DATUM_DO,TngUtilities.dateToStr(jDatumDo.getDate()));
    filter.setString(PanelDokladyView.FILTER_UCTENKA_OD,uctenkaOd);
    filter.setString(PanelDokladyView.FILTER_UCTENKA_DO,uctenkaDo);
    filter.setString(PanelDokladyView.FILTER_UZAVIERKA_OD,uzavierkaOd);
    filter.setString(PanelDokladyView.FILTER_UZAVIERKA_DO,uzavierkaDo);
    filter.setString(PanelDokladyView.FILTER_TYP,jTyp.getText());
    filter.setString(PanelDokladyView.FILTER_FLGSTAV,jFlgstav.getText());
    // Text fields are trimmed before storing; the two combo values are stored as getText returns
    // them.
    filter.setString(PanelDokladyView.FILTER_FIRMA,jFirma.getText().trim());
    filter.setString(PanelDokladyView.FILTER_KARTA,jKarta.getText().trim());
    filter.setString(PanelDokladyView.FILTER_OSC,jOsc.getText().trim());
    filter.setString(PanelDokladyView.FILTER_TRANSAKCIA,jTransakcia.getText().trim());
    filter.setString(PanelDokladyView.FILTER_FAKTVS,jFaktVs.getText().trim());
    filter.setString(PanelDokladyView.FILTER_POZNAMKA,jPoznamka.getText().trim());
    return true;
  }

  /**
   * The device argument is not used. The code and its type are resolved by
   * KasaUtilities.resolveZakaznikCode, and the result replaces the card field's text.
   */
  public void codeReaded(Object device,String code,int type) {
    jKarta.setText(KasaUtilities.resolveZakaznikCode(type,code));
  }
}
