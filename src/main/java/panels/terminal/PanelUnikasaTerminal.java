/*
 * A Swing dialog panel for paying a voucher read by barcode through the payment terminal and
 * recording it as a cash document of type 'E'. A scan or the F3 button calls reserve(), which asks
 * the terminal to reserve the barcode and fills in the sum, authorization code and issuer. doSave
 * then stores the payments and an UnikasaInfo note in the voucher and runs, in order, the
 * acquittance, the database save, terminal realization, fiscal printing and export. The saved,
 * acquittanced and realized flags mark finished stages so a repeated doSave does not redo them. An
 * already stored voucher (dodatocne mode) starts with every stage marked done, so only printing
 * remains.
 */
package panels.terminal;

import devices.FiskalDocResult;
import devices.Readers;
import devices.ReadersListener;
import devices.TerminalResult;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.PreparedStatement;

import javax.swing.SwingConstants;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.PayTerminalUtilities;
import kasa.Pokladnik;
import kasa.Voucher;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import panels.PanelPlatby;
import panels.PanelWorker;
import panels.TngDlg;
import panels.TngPanel;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

/**
 * Implements ReadersListener so that scanned barcodes arrive through codeReaded.
 */
public class PanelUnikasaTerminal extends TngPanel implements ReadersListener {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelBarcode = new TngLabel();
  private TngTextField jBarcode = new TngTextField();
  private TngLabel jLabelSuma = new TngLabel();
  private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private TngLabel jLabelAutrCode = new TngLabel();
  private TngTextField jAutrCode = new TngTextField();
  private TngLabel jLabelVydavatel = new TngLabel();
  private TngTextField jVydavatel = new TngTextField();
  private TngButton btnReserve = new TngButton();
  private PanelPlatby platby = new PanelPlatby();

  /**
   * Voucher being built in new mode, or the stored one in dodatocne mode; set only by setData.
   */
  private Voucher voucher;
  /**
   * Stage flags that let a failed doSave be retried without repeating finished steps; modified is
   * what runModalDodatocne reports, and dodatocne means the voucher was stored before this dialog
   * opened.
   */
  private boolean saved;
  private boolean acquittanced;
  private boolean realized;
  private boolean modified;
  private boolean dodatocne;

  public PanelUnikasaTerminal() {
    try {
      jbInit();
    } catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }
  
  private void jbInit() throws Exception {
    this.setSize(new Dimension(714, 154));
    this.setLayout(gridBagLayout1);
    this.setTitle(Nat.x("Úhrada poštovej poukážky"));
    jLabelBarcode.setText(Nat.x("Čiarový kód"));
    jLabelSuma.setText(Nat.x("Suma"));
    jLabelAutrCode.setText(Nat.x("Autorizačý kód"));
    jLabelVydavatel.setText(Nat.x("Vydavateľ"));
    jSuma.setFieldSize('±', 11, 2);
    jSuma.setMinDecimals(2);
    this.add(jLabelBarcode, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jBarcode, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    this.add(btnReserve, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 3, 0, 0), 0, 0));
    this.add(jLabelSuma, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jSuma, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelAutrCode, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jAutrCode, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelVydavatel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jVydavatel, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.add(platby, new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
    btnReserve.setText(Nat.x("Uhradiť"));
    btnReserve.setHitKey(KeyEvent.VK_F3);
    btnReserve.setIcon(Icons.getIcon("filter.png"));
    btnReserve.setHorizontalAlignment(SwingConstants.CENTER);
    btnReserve.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        reserve();
      }});
    jBarcode.setColumns(20);
    jSuma.setColumns(12);
    // Sum and authorization code come only from the terminal's reservation response in reserve(),
    // never from typing.
    jSuma.setReadOnly(true);
    jAutrCode.setColumns(12);
    jAutrCode.setReadOnly(true);
    jVydavatel.setReadOnly(true);
    platby.initialize(null, true, false);
    platby.setUhrada(BigDecimal.ZERO);
    setOptimalHeight();
  }

  /**
   * Shared by printTry (existsInFiskal, cashIn) and realize; once printed is true, print() returns
   * at once without printing or saving fiscal data.
   */
  private FiskalDocResult docPrinted = new FiskalDocResult();
  private UnikasaInfo unikasa = new UnikasaInfo();

  /**
   * A non-zero cdok marks a stored voucher, so all stage flags start equal to saved. Example: cdok
   * 0 gives all false and a full run; cdok 5 gives all true and only printing. A stored note whose
   * decomposed barcode is null throws IllegalArgumentException.
   */
  private void setData(Voucher voucher) {
    this.voucher = voucher;
    saved = voucher.cdok != 0;
    dodatocne = saved;
    acquittanced = saved;
    realized = saved;
    modified = false;
    if (saved) {
      setTitle(Voucher.DODATOCNE_OPERATION_NAME);
      unikasa.decompose(voucher.poznamka);
      if (unikasa.barcode == null) {
        throw new IllegalArgumentException(Nat.x("Doklad je poškodený"));
      }
      jBarcode.setText(unikasa.barcode);
      jAutrCode.setText(unikasa.autrCode);
      jVydavatel.setText(unikasa.vydavatel);
      jSuma.setBigDecimal(voucher.suma);
      platby.setUhradaAndPlatbyByVoucher(voucher.suma, voucher);
      afterSaved();
      docPrinted.canExists = true;
    }
  }

  /**
   * An unfinished terminal realization takes priority: the user must confirm, and then it is
   * undone. Otherwise the terminal session is ended. In new mode the user is asked again if the
   * voucher was already saved.
   */
  public boolean doCancel () throws Exception {
    if (PayTerminalUtilities.needRealize()) {
      if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť rozpracovanú úhradu poštovej poukážky?"))) {
        return false;
      }
      PayTerminalUtilities.unrealize();
      return true;
    }
    PayTerminalUtilities.endSession();
    if (saved && !dodatocne) {
      return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
    }
    return true;
  }

  /**
   * In dodatocne mode validation and every stage are skipped, and the method goes straight to
   * print().
   */
  public boolean doSave () throws Exception {
    if (!dodatocne) {
      String barcode = jBarcode.getText();
      if (barcode.length() == 0) {
        return TngSwing.msgNovalid(Nat.x("Načítajte čiarový kód poštovej poukážky"), jBarcode);
      }
      final BigDecimal suma = jSuma.getBigDecimal();
      // A zero sum means reserve() has not succeeded yet, because only it fills jSuma.
      if (suma.signum() == 0) {
        return TngSwing.msgNovalid(Nat.x("Spusťte operáciu Uhradiť"), jSuma);
      }
      if (!platby.setPlatbyToVoucher(voucher, suma)) {
        return false;
      }
      unikasa.clear();
      unikasa.barcode = barcode;
      unikasa.autrCode = jAutrCode.getText();
      unikasa.vydavatel = jVydavatel.getText();
      // Matches the type checked by FiskalUtilities.checkBeforePrintDoklad('E') in isPossible.
      voucher.typdokladu = 'E';
      voucher.suma = suma;
      voucher.poznamka = unikasa.compose();
      // The order matters: realize() may call updateUnikasaRealized, which updates the stored row
      // by voucher.xx, so save() must run first.
      saveAcquittance();
      save();
      realize();
    }
    print();
    voucher.exportAfterSave();
    return true;
  }

  private void save() throws Exception {
    // The guard makes a retry after a later failure skip the insert, so the voucher is not stored
    // twice.
    if (saved) return;
    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    voucher.saveAndCommit(KasaShare.connectionLocal);
    saved = true;
    afterSaved();
  }

  /**
   * Locks the barcode, the reserve button and the payments so a saved voucher cannot change.
   */
  private void afterSaved() {
    jBarcode.setReadOnly(true);
    btnReserve.setEnabled(false);
    platby.freezePlatby();
  }

  private void saveAcquittance() {
    if (acquittanced) return;
    PayTerminalUtilities.saveDocumentsAvas();
    acquittanced = true;
  }

  /**
   * realized is set even on failure, so the terminal is asked at most once. The value returned by
   * resolveRealizeError goes into docPrinted.printed, and when it is true print() prints nothing.
   */
  private void realize() {
    if (realized) return;
    if (PayTerminalUtilities.realize()) {
      updateUnikasaRealized();
    } else {
      docPrinted.printed = PayTerminalUtilities.resolveRealizeError(voucher,
              "UNIKASA", Nat.x("Neúspešné potvrdenie úhrady poštovej poukážky"),
              unikasa.autrCode);
    }
    realized = true;
  }

  /**
   * Holds the fiscal device under the "UniKasa" tag and releases it on both paths. It loops until
   * printing succeeds or the user declines a retry. Declining returns without saving fiscal data
   * or setting modified.
   */
  private void print() throws Exception {
    if (docPrinted.printed) return;
    if (dodatocne) voucher.setBeforePrintDodatocne();
    while (true) {
      try {
        KasaShare.fiskal.join("UniKasa");
        printTry();
        FiskalUtilities.getAndShowFreeMemoryInJoin();
        KasaShare.fiskal.unjoin("UniKasa");
        break;
      } catch (Throwable e) {
        KasaShare.fiskal.unjoin("UniKasa");
        TngSwing.exceptionShow(e);
        if (!TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Opakovať?"))) return;
      }
    }
    voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted, dodatocne);
    modified = true;
  }
  /**
   * Runs on a PanelWorker. cashIn is sent only if existsInFiskal finds no matching document, so a
   * retry after a partial success does not print a second receipt.
   */
  private void printTry() throws Exception {
    PanelWorker w = new PanelWorker(Nat.x("tlač dokladu")) {
      public void compute() throws Exception {
        if (!voucher.existsInFiskal(docPrinted)) {
          String info = Nat.x("UniKasa\nAutorizačný kód: %1\nVydavateľ: %2",
                  unikasa.autrCode, unikasa.vydavatel);
          KasaShare.fiskal.cashIn(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(),
                  info, voucher.suma, voucher.xx, voucher.cdok, voucher.datum, docPrinted);
        }
      }};
    w.execute();
  }

  /**
   * Only barcode input is used. Once reserve() has made jBarcode read-only, further scans are
   * refused until the current voucher is finished.
   */
  public void codeReaded(Object device, String code, int type) {
    if (type == Readers.TYPE_BARCODE) {
      if (jBarcode.isEditable()) {
        jBarcode.setText(code);
        reserve();
      } else {
        TngSwing.msgWarning(Nat.x("Spracovať ďalšiu poštovú poukážku je možné až po dokončení práve rozpracovanej poukážky"));
      }
    } else {
      Readers.showMsgUnusedCode(code);
    }
  }

  /**
   * The sum and issuer are cleared before the terminal call, so a failed reservation leaves them
   * empty and doSave rejects the zero sum. A successful reservation locks the barcode, sets the
   * amount due in the payments panel and moves focus to the received amount.
   */
  private void reserve() {
    String barcode = jBarcode.getText();
    if (barcode.length() == 0) {
      jBarcode.requestFocusInWindow();
      TngSwing.msgNovalid(Nat.x("Načítajte čiarový kód poštovej poukážky"));
      return;
    }
    jSuma.empty();
    jVydavatel.empty();
    TerminalResult res = new TerminalResult();
    if (!PayTerminalUtilities.reserveChegue(barcode, res)) {
      jBarcode.requestFocusInWindow();
      return;
    }
    jBarcode.setReadOnly(true);
    btnReserve.setEnabled(false);
    jVydavatel.setText(res.operator);
    jAutrCode.setText(res.autrCode);
    jSuma.setBigDecimal(res.price);
    platby.setUhrada(jSuma.getBigDecimal());
    platby.setFocusToPrijate();
  }

  /**
   * Marks the note as realized and rewrites only its poznamka column in pckasadokh, matched by xx,
   * in its own commit. The statement is closed whether or not this fails. A failure is logged and
   * shown as a warning rather than thrown, because the terminal payment has already gone through.
   */
  private boolean updateUnikasaRealized() {
    unikasa.realized = true;
    voucher.poznamka = unikasa.compose();
    TngConnection connection = KasaShare.connectionLocal;
    PreparedStatement st = null;
    boolean ok = false;
    try {
      st = connection.prepareStatement("UPDATE pckasadokh SET poznamka=? WHERE xx=?");
      st.setString(1, voucher.poznamka);
      st.setString(2, voucher.xx);
      connection.executeUpdate(st);
      connection.commit();
      modified = true;
      ok = true;
    } catch (Throwable e) {
      TngSwing.exceptionShow(e);
    }
    connection.close(st);
    if (!ok) {
      TngUtilities.errorLog(Nat.nox("Nebola zapísaná informácia o potvrdení úhrady poštovej poukážky v doklade %1", voucher.xx));
      TngSwing.msgWarning(Nat.x("Úhrada poštovej poukážky prebehla úspešne, ale do dokladu sa nepodarilo zapísať informáciu o potvrdení"));
    }
    return ok;
  }

  /**
   * Checks run in order: sales permission, terminal, voucher support, and printer readiness for
   * type 'E'. When voucher payment is unsupported, the result of the warning dialog is returned.
   */
  private static boolean isPossible() {
    if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ)) return false;
    if (!PayTerminalUtilities.checkTerminal()) return false;
    if (!PayTerminalUtilities.canPayCheque()) {
      return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje úhradu poštovej poukážky"));
    }
    if (!FiskalUtilities.checkBeforePrintDoklad('E')) {
      return false;
    }
    return true;
  }

  /**
   * Reports whether the new voucher got stored, even if printing did not finish.
   */
  public static boolean runModalNew() {
    if (!isPossible()) return false;
    PanelUnikasaTerminal p = new PanelUnikasaTerminal();
    p.setData(new Voucher());
    TngDlg.runModal(p, 19);
    return p.saved;
  }

  /**
   * Reports whether fiscal data or the realized note was written for the stored voucher.
   */
  public static boolean runModalDodatocne(Voucher voucher) {
    if (!isPossible()) return false;
    PanelUnikasaTerminal p = new PanelUnikasaTerminal();
    p.setData(voucher);
    TngDlg.runModal(p, 3);
    return p.modified;
  }

}
