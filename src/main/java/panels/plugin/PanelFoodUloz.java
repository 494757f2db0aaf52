/*
 * Modal dialog that finalises a food-card voucher: it shows the total and the card holder's name,
 * organisation and limit read-only, then saves the voucher locally, runs the card transaction,
 * prints if asked and exports. The two static entry points build a panel, load it through setData
 * and run it modally. runModalNew returns whether the voucher was saved, and runModalDodatocne
 * returns whether a transaction or fiscal print changed it. The saved flag and the docPrinted
 * result are shared by save and print, so pressing save again after an exception neither saves
 * twice nor prints twice.
 */
package panels.plugin;

import devices.FiskalDocResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.Voucher;

import library.Nat;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;
import panels.buttons.ToolsButtonDlg;

import plugin.Food;
import plugin.FoodCard;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;

public class PanelFoodUloz extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelSuma = new TngLabel();
  private TngLabel jLabelLimit = new TngLabel();
  private TngLabel jLabelOsc = new TngLabel();
  private TngLabel jLabelStredisko = new TngLabel();
  private TngTextField jMeno = new TngTextField();
  private TngTextField jStredisko = new TngTextField();
  private TngTextField jLimit = new TngTextField();
  private JPanel jPanelButtons = new JPanel();
  private GridBagLayout gridBagLayout3 = new GridBagLayout();
  private ToolsButtonDlg jSaveAndPrint = new ToolsButtonDlg();
  private ToolsButtonDlg jSaveNotPrint = new ToolsButtonDlg();
  private ToolsButtonDlg jCancel = new ToolsButtonDlg();

  /**
   * Voucher being finished; set once in setData and used by every later step.
   */
  private Voucher voucher;
  /**
   * Chooses non-fiscal printing and document type 'J' instead of fiscal printing and type 'A'.
   */
  private boolean nefiskalny;
  /**
   * True once the voucher is stored locally; it starts true for a voucher whose cdok is already
   * nonzero.
   */
  private boolean saved;
  /**
   * Fixed in setData: true when the voucher was already saved before the dialog opened, so the
   * dialog only completes the later steps.
   */
  private boolean dodatocne;
  /**
   * Result of runModalDodatocne; set when the transaction reports a change or fiscal print data is
   * committed.
   */
  private boolean modified;

  public PanelFoodUloz() {
    try {
      jbInit();
    } catch (Exception exception) {
      TngSwing.exceptionShow(exception);
    }
  }

  private void jbInit() throws Exception {
    this.setLayout(gridBagLayout1);
    this.setTitle(Nat.x("Uloženie dokladu"));
    this.jPanelButtons.setOpaque(false);
    this.jPanelButtons.setLayout(gridBagLayout3);
    jLabelSuma.setText(Nat.nox("SPOLU 999999,99"));
    jLabelOsc.setText(Nat.x("Meno"));
    jLabelStredisko.setText(Nat.x("Organizácia"));
    jLabelLimit.setText(Nat.x("Limit"));

    jSaveAndPrint.setHitKey(KeyEvent.VK_F2);
    jSaveAndPrint.setText(Nat.x("<html>Uložiť a<br>vytlačiť</html>"));
    jSaveAndPrint.setIcon(Icons.getIcon("button_ok.png"));
    jSaveAndPrint.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jSave_actionPerformed(true);
      }
    });
    jSaveNotPrint.setHitKey(KeyEvent.VK_F3);
    jSaveNotPrint.setText(Nat.x("<html>Uložiť a<br>netlačiť</html>"));
    jSaveNotPrint.setIcon(Icons.getIcon("button_noprint.png"));
    jSaveNotPrint.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jSave_actionPerformed(false);
      }
    });
    jCancel.setIcon(Icons.getIcon("button_cancel.png"));
    jCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jCancel_actionPerformed();
      }
    });
    jCancel.setHitKey(KeyEvent.VK_ESCAPE);
    jCancel.setHitKeyText("Esc");
    jCancel.setText(Nat.x("Späť"));
    //Buttony
    jPanelButtons.add(jSaveAndPrint, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
    jPanelButtons.add(jSaveNotPrint, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
    jPanelButtons.add(jCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    //Form
    this.add(jLabelOsc, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                               , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jMeno, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0
                                           , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelStredisko, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                                     , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jStredisko, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                                                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jLabelSuma, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0
                                                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
    this.add(jLabelLimit, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
                                                 , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 0, 10), 0, 0));
    this.add(jLimit, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
                                            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.add(jPanelButtons, new GridBagConstraints(0, 3, 4, 1, 1.0, 0.0
                                                   , GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));
    jLabelSuma.changeFontRelative(1, 2.9f);
    jMeno.setReadOnly(true);
    jMeno.setColumns(40);
    jStredisko.setReadOnly(true);
    jLimit.setReadOnly(true);
    jLimit.setColumns(10);
    setOptimalSize();
  }

  /**
   * Example: cdok 0 gives saved and dodatocne false, and the sum is recomputed with rounding
   * cleared; cdok 125 gives both true and keeps the stored sum. The save-without-print button is
   * shown only for non-fiscal vouchers, so a fiscal voucher is always saved through the printing
   * button.
   */
  private void setData(Voucher voucher, boolean nefiskalny){
    this.voucher = voucher;
    modified = false;
    saved = voucher.cdok != 0;
    dodatocne = saved;
    this.nefiskalny = nefiskalny;
    jSaveNotPrint.setVisible(nefiskalny);
    if (saved){   //dodatocne
      setTitle(Voucher.DODATOCNE_OPERATION_NAME);
      // docPrinted is a field initialised at construction, before setData runs, so it is not null
      // here.
      docPrinted.canExists = true;//externe vytvoreny voucher
    } else {
      voucher.suma = voucher.calcSuma();
      voucher.zaokruhlenie = null;
    }
    jLabelSuma.setText(Nat.x("SPOLU") + "  " + TngUtilities.numberToString(voucher.suma));
    showCard();
    FiskalUtilities.displayLines(Nat.x("Spolu"), TngUtilities.numberToString(voucher.suma), Nat.x("Karta"), voucher.foodCard.osc);
  }

  private void showCard(){
    FoodCard card = voucher.foodCard;
    jMeno.setText(card.getOscAndMeno());
    jStredisko.setText(card.getStredisko());
    // The limit is filled in only for a new voucher; for a later completion the field stays empty.
    if (!dodatocne){
      jLimit.setText(card.getLimit());
    }
  }

  private void jCancel_actionPerformed() {
    dlgCancelAction();
  }


  /**
   * A voucher saved in this dialog but not yet transacted or printed asks before closing; an
   * unsaved voucher or one that was saved before the dialog opened closes without asking.
   */
  public boolean doCancel() throws Exception{
    if (saved && !dodatocne){
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol odoslaný alebo vytlačený. Naozaj si želáte pokračovať bez odoslania alebo vytlačenia?"));
    }
    return true;
  }

  /**
   * Set by the pressed button just before dlgOkAction, so doSave knows whether to print.
   */
  private boolean printAfterSave = false;
  private void jSave_actionPerformed(boolean print) {
    printAfterSave = print;
    dlgOkAction();
  }

  /**
   * Steps run in order save, transact, print, export; an exception in one stops the rest.
   */
  public boolean doSave() throws Exception{
    save();
    transact();
    if (printAfterSave) print();
    voucher.exportAfterSave();
    return true;
  }

  /**
   * Returns early for a voucher that is already saved, so a retry or a later completion does not
   * store it again.
   */
  private void save() throws Exception{
    if (saved) return;
    // runModalDodatocne reads this type back: 'J' restores nefiskalny as true.
    voucher.typdokladu = nefiskalny ? 'J' : 'A';
    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    voucher.saveAndCommit(KasaShare.connectionLocal);
    saved = true;
  }

  /**
   * Keeps the print outcome between attempts, so a successful print is not repeated.
   */
  private FiskalDocResult docPrinted = new FiskalDocResult();

  private void print() throws Exception{
    // Non-fiscal printing neither commits fiscal data nor sets modified.
    if (docPrinted.printed) return;
    if (nefiskalny){
      docPrinted.printed = Food.printNonFiscal(voucher, Food.vytlackyDebet);
      return;
    }
    if (dodatocne){
      voucher.setBeforePrintDodatocne();
    }
    FiskalUtilities.printFiskal(voucher, docPrinted, false);
    // Fiscal data is committed only when the printer reports the document printed; otherwise the
    // method returns with modified unchanged.
    if (!docPrinted.printed) return;
    voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted, dodatocne);
    modified = true;
  }

  private void transact() throws Exception {
    // modified changes only when the transaction reports true; a false result leaves it as it was.
    if (Food.doTransact(voucher, dodatocne)) modified = true;
  }

  //static
  public static boolean runModalNew(Voucher voucher, boolean nefiskalny){
    PanelFoodUloz p = new PanelFoodUloz();
    p.setData(voucher, nefiskalny);
    TngDlg.runModal(p, TngDlg.FLAG_NONE);
    // True even when the save succeeded but a later step failed.
    return p.saved;
  }

  public static boolean runModalDodatocne(Voucher voucher){
    PanelFoodUloz p = new PanelFoodUloz();
    boolean nefiskalny = voucher.typdokladu == 'J';
    p.setData(voucher, nefiskalny);
    TngDlg.runModal(p, TngDlg.FLAG_NONE);
    // Reports changes from this run only, since setData resets modified to false.
    return p.modified;
  }

}
