/*
 * Builds the modal panel that finishes a Voucher: it shows the rounded total, subtotals, discount,
 * customer and note, takes the payments, then stores, transacts and prints the voucher.
 * runModalNew and runModalDodatocne create the panel, load it through setData and run it with
 * TngDlg. setData treats a voucher with cdok 0 as new and any other as already stored. doSave runs
 * save, transact and print in that order. The flags saved, dodatocne, modified and exitOnSave,
 * together with docPrinted, let a repeated doSave skip steps that already succeeded.
 */
package panels;

import devices.Fiskal;
import devices.FiskalDocResult;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PrintDodaciList;
import kasa.Voucher;
import kasa.VoucherSubtotal;

import library.Nat;
import library.TngUtilities;

import panels.buttons.ToolsButtonDlg;

import plugin.Czech;
import plugin.Food;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;

public class PanelUlozPredaj extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  private GridBagLayout gridBagLayout3 = new GridBagLayout();
  private JPanel jPanelZakaznik = new JPanel();
  private JPanel jPanelButtons = new JPanel();
  private PanelPlatby platby = new PanelPlatby();
  private TngLabel jLabelSuma = new TngLabel();
  private PanelMedzisucet jMedzisucet = new PanelMedzisucet();
  private TngTextField jZakaznik = new TngTextField();
  private TngTextField jPoznamka = new TngTextField();
  private ToolsButtonDlg jSaveAndPrint = new ToolsButtonDlg();
  private ToolsButtonDlg jSaveNotPrint = new ToolsButtonDlg();
  private ToolsButtonDlg jPrintDl = new ToolsButtonDlg();
  private ToolsButtonDlg jCancel = new ToolsButtonDlg();
  private Voucher voucher;
  /**
   * True once the voucher is in the database, either on entry (non-zero cdok) or after save()
   * commits; runModalNew returns it.
   */
  private boolean saved;
  /**
   * Fixed in setData to the starting value of saved, so it marks a voucher that was opened after
   * it was already stored; such a voucher skips payment entry and save.
   */
  private boolean dodatocne;
  /**
   * Set when transact or the storing of fiscal data changed the voucher; runModalDodatocne returns
   * it.
   */
  private boolean modified;
  /**
   * Set at the end of a successful doSave; any later doSave returns true at once, so the continue
   * button shown by exitMode closes the dialog without saving or printing again.
   */
  private boolean exitOnSave; //pri uspesnom ulozeni

  public PanelUlozPredaj() {
    try {
      // Layout errors are shown instead of thrown, so callers always get a panel, though it may be
      // only partly built.
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setSize(new Dimension(774, 403));
    jPanelZakaznik.setOpaque(false);
    jPanelButtons.setOpaque(false);
    jPanelZakaznik.setLayout(gridBagLayout2);
    jPanelButtons.setLayout(gridBagLayout3);
    jLabelSuma.setText(Nat.nox("SPOLU 999999,99"));
    jZakaznik.setReadOnly(true);
    jZakaznik.setBackground(new Color(230, 230, 235));
    jPoznamka.setReadOnly(true);
    jPoznamka.setBackground(new Color(230, 230, 235));
    jSaveAndPrint.setHitKey(KeyEvent.VK_F2);
    jSaveAndPrint.setText(Nat.x("<html>Uložiť a<br>vytlačiť</html>"));
    jSaveAndPrint.setIcon(Icons.getIcon("button_ok.png"));
    jSaveAndPrint.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // F2 and F3 share one handler and differ only in the print flag.
        jSave_actionPerformed(true);
      }
    });
    jSaveNotPrint.setHitKey(KeyEvent.VK_F3);
    jSaveNotPrint.setText(Nat.x("<html>Uložiť a<br>netlačiť</html>"));
    jSaveNotPrint.setIcon(Icons.getIcon("button_noprint.png"));
    jSaveNotPrint.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jSave_actionPerformed(false);
      }
    });
    jPrintDl.setHitKey(KeyEvent.VK_F4);
    jPrintDl.setText(Nat.x("<html>Dodací list<br>bez faktúry</html>"));
    jPrintDl.setIcon(Icons.getIcon("button_vydaj.png"));
    jPrintDl.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jPrintDl_actionPerformed();
      }
    });
    jCancel.setHitKey(KeyEvent.VK_ESCAPE);
    jCancel.setText(Nat.x("<html>Späť</html>"));
    jCancel.setIcon(Icons.getIcon("button_cancel.png"));
    jCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jCancel_actionPerformed();
      }
    });
    jPanelZakaznik.add(jZakaznik, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelZakaznik.add(jPoznamka, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanelButtons.add(jSaveAndPrint, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
    jPanelButtons.add(jSaveNotPrint, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
    jPanelButtons.add(jPrintDl, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
    jPanelButtons.add(jCancel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
    add(jMedzisucet, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
    add(jPanelZakaznik, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(platby, new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    add(jPanelButtons, new GridBagConstraints(0, 3, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));
    jLabelSuma.setHorizontalAlignment(SwingConstants.LEFT);
    jLabelSuma.changeFontRelative(Font.BOLD, 2.9f);
    platby.initialize(KasaShare.config.limitUctenkaHotovost, false, true);
    setOptimalHeight();
  }

  /**
   * Fiscal print result shared by print() and doSave; once its printed flag is true, print() does
   * nothing and doSave prints the coupons.
   */
  private FiskalDocResult docPrinted = new FiskalDocResult();

  private void setData(Voucher voucher) {
    this.voucher = voucher;
    modified = false;
    exitOnSave = false;
    // cdok 0 means not yet stored; for example, a voucher with cdok 0 gets saved = false and
    // dodatocne = false, while a stored one gets true for both.
    saved = voucher.cdok != 0;
    dodatocne = saved;
    // The no-print button appears only when the fiscal device reports CMD_NO_PRINT.
    jSaveNotPrint.setVisible(KasaShare.fiskal.hasCommand(Fiskal.CMD_NO_PRINT));
    BigDecimal sumZaokr = voucher.calcSumaWithZaokr();
    if (saved) {
      setTitle(Voucher.DODATOCNE_OPERATION_NAME);
      // A stored voucher shows its recorded payments, and afterSaved freezes them so they cannot
      // be edited.
      platby.setUhradaAndPlatbyByVoucher(sumZaokr, voucher);
      afterSaved();
      docPrinted.canExists = true;
    }
    else {
      // Type 'A' gets the receipt title, and every other type gets the cash invoice title.
      if (voucher.typdokladu == 'A')
        setTitle(Nat.x("Uloženie účtenky"));
      else
        setTitle(Nat.x("Uloženie hotovostnej faktúry"));
      platby.setUhrada(sumZaokr);
      // createNewVs runs before setVs reads voucher.faktvs, so the payment panel shows the value
      // just created.
      voucher.createNewVs();
    }
    platby.setZakaznik(voucher.zakaznik);
    platby.setVs(voucher.faktvs);
    showSumaUhrady(sumZaokr);
    showSubtotalsAndSetStravne();
    // Stays hidden until exitMode shows it for an 'A' voucher.
    jPrintDl.setVisible(false);
    showHeader();
    setOptimalHeight();
  }

  private void showSumaUhrady(BigDecimal suma) {
    jLabelSuma.setText(Nat.x("SPOLU") + "  " + TngUtilities.numberToString(suma));
  }

  private void showHeader() {
    String h = "";
    if (voucher.getZlava() != null)
      h = Nat.x("Zľava: %1%", TngUtilities.numberToString(voucher.getZlava()));
    if (voucher.zakaznik != null)
      h = TngUtilities.strExt(h, "; ", voucher.zakaznik.toString());
    jZakaznik.setText(h);
    // Each field is hidden when its text is empty, so a voucher with no discount, customer or note
    // shows neither field.
    jZakaznik.setVisible(!jZakaznik.isEmpty());
    jPoznamka.setText(voucher.poznamka);
    jPoznamka.setVisible(!jPoznamka.isEmpty());
  }

  private void showSubtotalsAndSetStravne() {
    VoucherSubtotal vs = KasaShare.voucherSubtotal;
    // The subtotals come from the shared KasaShare.voucherSubtotal. With no items the panel is
    // hidden and the stravne cap is cleared to null; otherwise the cap is read from jMedzisucet
    // after its setData.
    if (vs.items.size() == 0) {
      jMedzisucet.setVisible(false);
      platby.setStravneMax(null);
      return;
    }
    jMedzisucet.setData(vs, voucher);
    platby.setStravneMax(jMedzisucet.getStravne());
    jMedzisucet.setVisible(true);
  }

  private boolean exitMode() {
    // Returning true lets the dialog close.
    if (!KasaShare.config.cakajPoUctenke)
      return true;
    // Otherwise the buttons are rebuilt for the post-save step: Cancel and no-print are hidden,
    // and save-and-print is relabeled to continue. The method returns false, so the dialog stays
    // open.
    jCancel.setVisible(false);
    jSaveAndPrint.setIcon(Icons.getIcon("button_next.png"));
    jSaveAndPrint.setText(Nat.x("<html>Pokračovať<br>v predaji</html>"));
    jSaveNotPrint.setVisible(false);
    if (PrintDodaciList.canPrint() && voucher.typdokladu == 'A')
      jPrintDl.setVisible(true);
    return false;
  }

  private void jCancel_actionPerformed() {
    dlgCancelAction();
  }

  @Override
  public boolean doCancel() throws Exception {
    // Asks for confirmation only for a voucher stored during this dialog; a voucher that was
    // already stored on entry, or one never saved, closes without asking.
    if (saved && !dodatocne) {
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
    }
    return true;
  }

  private void jPrintDl_actionPerformed() {
    // One copy of the delivery note is printed. exitMode is the only place that shows this button,
    // and it runs only after exitOnSave has become true.
    KasaUtilities.printDodaciList(voucher, 1);
    dlgOkAction();
  }

  /**
   * Chosen by the save button that was pressed. When false, printFiskal gets its no-print flag set
   * and the invoice print for type 'I' is skipped.
   */
  private boolean printAfterSave = false;

  private void jSave_actionPerformed(boolean print) {
    printAfterSave = print;
    dlgOkAction();
  }

  @Override
  public boolean doBeforeShow() {
    dlgCloseButton(jCancel);
    return true;
  }

  @Override
  public boolean doSave() throws Exception {
    if (exitOnSave)
      return true;
    // Payments are copied into the voucher only for a voucher that was not stored before. A false
    // result stops here and leaves nothing stored.
    if (!dodatocne && !platby.setPlatbyToVoucher(voucher, null))
      return false;
    //save
    save();
    //transact
    transact();
    //print
    print();
    if (docPrinted.printed)
      voucher.printKupony(); //vytlacim len ak sa vytlacil doklad
    //end
    voucher.exportAfterSave();
    exitOnSave = true; //v tomto kroku som este ostal v paneli
    // A false result keeps the dialog open in exitMode's layout.
    return exitMode();
  }

  private void save() throws Exception {
    // Returns early once stored, so a retry after a failed print does not store the voucher twice.
    if (saved)
      return;
    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    // A type 'I' voucher needs its faktura number before the commit; the number is derived from
    // kasa_2, the type, the date and the sum.
    if (voucher.typdokladu == 'I')
      voucher.faktura = Voucher.getNewFaktura(KasaShare.connectionLocal, voucher.kasa_2, voucher.typdokladu, voucher.datum, voucher.suma);
    voucher.saveAndCommit(KasaShare.connectionLocal);
    // Set only after the commit returns, so an exception leaves it false and the next attempt
    // saves again.
    saved = true;
    afterSaved();
  }

  private void afterSaved() {
    platby.freezePlatby();
  }

  private void print() throws Exception {
    if (docPrinted.printed)
      return;
    if (dodatocne)
      voucher.setBeforePrintDodatocne();
    if (voucher.typdokladu == 'I') {
      // For invoices, fiskalizeHotovostnaFaktura fills docPrinted. If the printed flag stays
      // false, no fiscal data is stored and a later doSave tries again.
      Czech.fiskalizeHotovostnaFaktura(voucher, docPrinted);
      if (!docPrinted.printed)
        return;
      //ulozenie fiskalnych dat
      voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted, dodatocne);
      modified = true;
      if (printAfterSave)
        docPrinted.printed = KasaUtilities.printFaktura(voucher, 1);
    }
    else {
      // The third argument is true exactly when the no-print button was used.
      FiskalUtilities.printFiskal(voucher, docPrinted, !printAfterSave);
      if (!docPrinted.printed)
        return;
      //ulozenie fiskalnych dat
      voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted, dodatocne);
      modified = true;
    }
  }

  private void transact() throws Exception {
    // Runs on every doSave that passes validation, including repeats, with dodatocne passed
    // through.
    if (Food.doTransact(voucher, dodatocne))
      modified = true;
  }

  public static boolean runModalNew(Voucher voucher) {
    PanelUlozPredaj p = new PanelUlozPredaj();
    p.setData(voucher);
    TngDlg.runModal(p, TngDlg.FLAG_KEYBOARD);
    // Tells the caller whether the voucher ended up stored.
    return p.saved;
  }

  public static boolean runModalDodatocne(Voucher voucher) {
    PanelUlozPredaj p = new PanelUlozPredaj();
    p.setData(voucher);
    TngDlg.runModal(p, TngDlg.FLAG_NONE);
    // Tells the caller whether anything was changed for the already stored voucher.
    return p.modified;
  }

}
