/*
 * Builds the dialog for a cash-in voucher (type 'C'), either new or already stored, and sends it
 * to the fiscal device. runModalNew checks access and the device through isPossible, pre-fills the
 * amount with suggestFirst, and runs the dialog; runModalDodatocne does the same for a stored
 * voucher, without a suggestion. doSave validates and stores a new voucher, then print retries the
 * fiscal cashIn inside a join/unjoin pair until it succeeds or the user gives up. The flags saved,
 * dodatocne and modified, together with docPrinted, let steps already done be skipped.
 */
package panels;

import devices.FiskalDocResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.PlatbaDruh;
import kasa.Pokladnik;
import kasa.Voucher;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import swing.TngSwing;
import swing.TngWaitCursor;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

public class PanelVklad extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabel1 = new TngLabel();
  private TngLabel jLabel2 = new TngLabel();
  private TngLabel jLabel3 = new TngLabel();
  private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private TngTextField jPoznamka = new TngTextField(250);
  private TngComboBox jPlatba = new TngComboBox();
  private Voucher voucher;
  private boolean saved;
  private boolean modified;
  private boolean dodatocne;

  public PanelVklad() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    this.setLayout(gridBagLayout1);
    setTitle(Nat.x("Vklad"));
    jLabel1.setText(Nat.x("Suma"));
    jLabel2.setText(Nat.x("Poznámka"));
    jLabel3.setText(Nat.x("Druh platby"));
    this.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jSuma, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabel3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jPlatba, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabel2, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jPoznamka, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Payment kinds are loaded once from the local connection when the panel is built.
    List<PlatbaDruh> platby = PlatbaDruh.loadForVkladVyber(KasaShare.connectionLocal);
    jPlatba.setModel(new DefaultComboBoxModel(platby.toArray()));
    jSuma.setFieldSize('\u00B1', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    jPoznamka.setColumns(40);
    setOptimalSize();
  }

  private FiskalDocResult docPrinted = new FiskalDocResult();

  private void setData(Voucher voucher) {
    this.voucher = voucher;
    modified = false;
    // Non-zero cdok means the voucher is already stored and is shown read-only.
    saved = voucher.cdok != 0;
    dodatocne = saved;
    if (saved) {
      setTitle(Voucher.DODATOCNE_OPERATION_NAME);
      jPoznamka.setText(voucher.poznamka);
      jSuma.setBigDecimal(voucher.suma);
      PlatbaDruh platba = voucher.getPlatbaDruhForVkladVyber();
      // If the stored payment kind is not among the loaded ones, it is appended so it can still be
      // selected and shown.
      if (!jPlatba.setSelectedItem(platba, -1)) {
        jPlatba.addItem(platba);
        jPlatba.setSelectedItem(platba);
      }
      afterSaved();
      docPrinted.canExists = true;
    }
  }

  @Override
  public boolean doCancel() throws Exception {
    if (saved && !dodatocne) {
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
    }
    return true;
  }

  @Override
  public boolean doSave() throws Exception {
    // Only a new voucher is validated and stored. The checks run in order: a zero amount, then a
    // negative amount, then a missing payment kind, and the first failing check's msgNovalid
    // result becomes the result of doSave.
    if (!dodatocne) {
      BigDecimal suma = jSuma.getBigDecimal();
      if (suma.signum() == 0)
        return TngSwing.msgNovalid(Nat.x("Zadajte sumu vkladu"), jSuma);
      if (suma.signum() < 0)
        return TngSwing.msgNovalid(Nat.x("Suma vkladu musí byť kladná"), jSuma);
      PlatbaDruh platba = (PlatbaDruh)jPlatba.getSelectedItem();
      if (platba == null)
        return TngSwing.msgNovalid(Nat.x("Zvoľte druh platby"), jPlatba);
      voucher.typdokladu = 'C';
      voucher.suma = suma;
      // The note is trimmed before it is stored; getInfo later joins it to the payment name.
      voucher.poznamka = jPoznamka.getText().trim();
      voucher.setPlatbaForVkladVyber(platba);
      save();
    }
    //print
    print();
    voucher.exportAfterSave();
    // Returns true even when the user declined to retry a failed print.
    return true;
  }

  private void save() throws Exception {
    // Returns early once stored, so a second doSave does not store the voucher again.
    if (saved)
      return;
    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    voucher.saveAndCommit(KasaShare.connectionLocal);
    saved = true;
    afterSaved();
  }

  private void afterSaved() {
    jSuma.setReadOnly(true);
    jPoznamka.setReadOnly(true);
    jPlatba.setEnabled(false);
  }

  private void print() throws Exception {
    if (docPrinted.printed)
      return;
    if (dodatocne)
      voucher.setBeforePrintDodatocne();
    // Each attempt joins "Cash In", prints, shows free memory and then unjoins. Any Throwable
    // unjoins, shows the error and asks whether to retry. Declining returns without storing fiscal
    // data, so modified stays false.
    while (true) {
      try {
        KasaShare.fiskal.join("Cash In");
        printTry();
        FiskalUtilities.getAndShowFreeMemoryInJoin();
        KasaShare.fiskal.unjoin("Cash In");
      }
      catch (Throwable e) {
        KasaShare.fiskal.unjoin("Cash In");
        TngSwing.exceptionShow(e);
        if (TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Opakovať?")))
          continue;
        return;
      }

      //ulozenie fiskalnych dat
      voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted, dodatocne);
      modified = true;
      return;
    }
  }

  private void printTry() throws Exception {
    // cashIn is sent only when voucher.existsInFiskal(docPrinted) returns false; it passes the
    // cash register code, cashier, info text, amount, xx, cdok and date.
    PanelWorker w = new PanelWorker(Nat.x("tlač dokladu")) {
      @Override
      public void compute() throws Exception {
        if (!voucher.existsInFiskal(docPrinted))
          KasaShare.fiskal.cashIn(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), getInfo(voucher), voucher.suma, voucher.xx, voucher.cdok, voucher.datum, docPrinted);
      }
    };
    w.execute();
  }

  private String getInfo(Voucher voucher) {
    PlatbaDruh p = (PlatbaDruh)jPlatba.getSelectedItem();
    // Payment kind name and voucher note joined with a newline.
    return TngUtilities.strExt(p.nazov, "\n", voucher.poznamka);
  }

  public void suggestFirst() {
    TngConnection connection = KasaShare.connectionLocal;
    TngWaitCursor.setOn();
    try {
      // A suggestion is made only if today has no cash-in of type 'C' with null kartakod.
      int vklady = connection.queryInt("select count(*) from pckasadokh where typdokladu='C' and kartakod is null and datum=trunc(sysdate)");
      if (vklady > 0) //nejaky vklad uz dnes je
        return;
      Date datum = (Date)connection.queryObject("select max(datum) from pckasadokh where datum<=trunc(sysdate)-1");
      if (datum == null)
        return;
      // Cash on the most recent earlier day is taken as the sum of hotovost over all its
      // documents.
      BigDecimal stav = (BigDecimal)connection.queryObject("select sum(hotovost) from pckasadokh where datum='" + TngUtilities.dateToStr(datum) + "'");
      if (stav == null)
        return;
      BigDecimal poslednyVyber = (BigDecimal)connection.queryObject("select hotovost from pckasadokh where typdokladu='D' and hotovost is not null and kartakod is null and datum='" + TngUtilities.dateToStr(datum) + "' order by cdok desc");
      // If that day has a 'D' document with non-null hotovost and null kartakod, the amount is
      // suggested only when the day's sum is zero, and then it is the negated hotovost of that
      // document, taken from the query ordered by cdok descending. For example, a sum of 0 and a
      // hotovost of -500 suggest 500; a sum of 320.50 with such a document suggests nothing.
      if (poslednyVyber != null) {
        if (stav.signum() != 0)
          return;
        stav = poslednyVyber.negate();
      }
      jSuma.setBigDecimal(stav);
    }
    catch (Throwable e) {
      // Any error is shown and the amount field is left unchanged; the finally block always clears
      // the wait cursor.
      TngSwing.exceptionShow(e);
      return;
    }
    finally {
      TngWaitCursor.setOff();
    }
  }

  /**
   * Requires the PRAVO_PREDAJ access right and a successful
   * FiskalUtilities.checkBeforePrintDoklad('C'); if either fails, both runModal methods return
   * false without opening the dialog.
   */
  private static boolean isPossible() {
    //pokladnicne pravo
    if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ))
      return false;
    //fiskalna pokladna
    if (!FiskalUtilities.checkBeforePrintDoklad('C'))
      return false;
    return true;
  }

  public static boolean runModalNew() {
    if (!isPossible())
      return false;
    PanelVklad p = new PanelVklad();
    // A fresh Voucher has cdok 0, so setData leaves the fields editable.
    p.setData(new Voucher());
    p.suggestFirst();
    TngDlg.runModal(p, 19);
    return p.saved;
  }

  public static boolean runModalDodatocne(Voucher voucher) {
    if (!isPossible())
      return false;
    PanelVklad p = new PanelVklad();
    p.setData(voucher);
    TngDlg.runModal(p, 3);
    return p.modified;
  }

}
