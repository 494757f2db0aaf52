/*
 * Finishes a mobile top-up voucher by showing the total and collecting payments in PanelPlatby. On
 * save it runs fixed steps in order: payments into the voucher, terminal documents, database save,
 * terminal confirmation, then a non-fiscal print and export. A flag for each step makes it run at
 * most once, so a save retried after an exception skips what already succeeded. A voucher that
 * already has a document number opens as an additional operation with every step marked done, so
 * save only prints and exports. runModalNew reports whether the voucher ended up saved.
 */
package panels.terminal;

import devices.FiskalDocResult;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.PreparedStatement;

import javax.swing.JPanel;

import kasa.DokladBuilder;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PayTerminalUtilities;
import kasa.Voucher;
import kasa.VoucherItem;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import panels.PanelPlatby;
import panels.TngDlg;
import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngLabel;

public class PanelTopMobileUloz extends TngPanel {

    //--- komponenty ---------------------------------------------
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private GridBagLayout gridBagLayout2 = new GridBagLayout();
    private JPanel jPanelZakaznik = new JPanel();
    private TngLabel jLabelSuma = new TngLabel();
    private TngLabel jSuma = new TngLabel();
    private PanelPlatby platby = new PanelPlatby();
    private JPanel jPanelButtons = new JPanel();
    private GridBagLayout gridBagLayout3 = new GridBagLayout();

    public PanelTopMobileUloz() throws Exception {
        //---
        jbInit();
    }

    private void jbInit() throws Exception {
        this.setLayout(gridBagLayout1);
        this.setSize(new Dimension(774, 403));
        this.setTitle(Nat.x("Ukončenie dobitia mobilov"));
        //--- Inicializacia komponentov ---------------
        jLabelSuma.setText(Nat.x("SPOLU"));
        jPanelButtons.setOpaque(false);
        jPanelButtons.setLayout(gridBagLayout3);
        jPanelZakaznik.setLayout(gridBagLayout2);
        jPanelZakaznik.setOpaque(false);
        //---
        this.add(jPanelZakaznik, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
        this.add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        this.add(jSuma, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 40, 0));
        this.add(platby, new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
        this.add(jPanelButtons, new GridBagConstraints(0, 4, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0));
        //---------------------------------------------
        jLabelSuma.changeFontRelative(1, 2.9f);
        jSuma.changeFontRelative(1, 2.9f);
        jSuma.setText(Nat.nox("9999,99"));
        //---
        platby.initialize(null, true, false);
        //---------------------------------------------
        setOptimalHeight();
    }

    private Voucher voucher;
    private boolean saved;      //--- bol ulozeny doklad ?
    private boolean acquittanced;
    private boolean realized;      //-- bola potvrdena operacia platobnym terminalom
    private boolean modified;
    private boolean dodatocne;
    private FiskalDocResult docPrinted = new FiskalDocResult();

    private void setData(Voucher voucher) {
        this.voucher = voucher;
        // A non-zero cdok means the voucher is already stored. In that case all steps count as
        // done, payments are taken from the voucher and frozen, and the print result is marked as
        // possibly existing.
        saved = (voucher.cdok != 0);
        dodatocne = saved;
        acquittanced = saved;
        realized = saved;
        modified = false;
        //---
        if (saved) {
            setTitle(Voucher.DODATOCNE_OPERATION_NAME);
            platby.setUhradaAndPlatbyByVoucher(voucher.suma, voucher);
            //---
            afterSaved();
            docPrinted.canExists = true;
        } else {
            platby.setUhrada(voucher.suma);
        }
        jSuma.setText(TngUtilities.numberToString(voucher.suma));
    }

    @Override
    public boolean doCancel() throws Exception {
        // Asks only when the document was saved during this dialog; a voucher that arrived already
        // saved closes without asking.
        if (saved && !dodatocne) {
            return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
        }
        return true;
    }

    @Override
    public boolean doSave() throws Exception {
        // Payments must pass before anything is written: a false return stops here with nothing
        // saved. After that come the terminal documents, then the database save, then terminal
        // confirmation.
        if (!dodatocne) {
            if (!platby.setPlatbyToVoucher(voucher, null)) {
                return false;
            }
            //---
            saveAcquittance();
            save();
            realize();
        }
        print();
        //---
        voucher.exportAfterSave();
        return true;
    }

    private void save() throws Exception {
        if (saved) {
            return;
        }
        voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
        voucher.saveAndCommit(KasaShare.connectionLocal);
        //---
        saved = true;
        afterSaved();
    }

    private void afterSaved() {
        // Once the document is stored, the payment panel is frozen so its payments no longer
        // change.
        platby.freezePlatby();
    }

    private void saveAcquittance() {
        if (acquittanced) {
            return;
        }
        PayTerminalUtilities.saveDocumentsAvas();
        //---
        acquittanced = true;
    }

    private void realize() {
        if (realized) {
            return;
        }
        // realized is set even when confirmation fails, so confirmation is never attempted twice.
        // On failure, the result of resolveRealizeError goes into docPrinted.printed, and when
        // that result is true, print skips the normal receipt. On success the voucher note is
        // rewritten to its confirmed form.
        if (PayTerminalUtilities.realize()) {
            updateMobileRealized();
        } else {
            docPrinted.printed = PayTerminalUtilities.resolveRealizeError(voucher, "MOBILE", Nat.x("Neúspešné potvrdenie dobitia mobilov"), getAutrCodes());
        }
        //---
        realized = true;
    }

    private void print() throws Exception {
        if (docPrinted.printed) {
            return;
        }
        // Printing is skipped once docPrinted.printed is set, so repeated saves do not print
        // again. A failed print leaves it false, so the next save tries again.
        docPrinted.printed = printNonFiscal(voucher);
    }

    /**
     * Updates only the note column of the row matched by xx and commits at once. Any exception is
     * shown and leaves ok false, and the statement is still closed because the catch takes every
     * Throwable. A false result is logged and the user is told the top-up itself went through;
     * realize ignores the return value.
     */
    private boolean updateMobileRealized() {
        voucher.poznamka = Voucher.getPoznamkaForMobile(true);
        //---
        TngConnection connection = KasaShare.connectionLocal;
        PreparedStatement st = null;
        boolean ok = false;
        try {
            st = connection.prepareStatement("UPDATE pckasadokh SET poznamka=? WHERE xx=?");
            st.setString(1, voucher.poznamka);
            st.setString(2, voucher.xx);
            connection.executeUpdate(st);
            connection.commit();
            ok = true;
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        connection.close(st);
        if (!ok) {
            TngUtilities.errorLog(Nat.nox("Nebola zapísaná informácia o potvrdení dobitia mobilov v doklade %1", voucher.xx));
            TngSwing.msgWarning(Nat.x("Dobitie mobilov prebehlo úspešne, ale do dokladu sa nepodarilo zapísať informáciu o potvrdení"));
        }
        return ok;
    }

    /**
     * Joins the authorisation codes of all lines with commas and skips lines without one. For
     * example, codes A and C with a plain line between them give "A,C", and a voucher with no
     * codes gives an empty string.
     */
    private String getAutrCodes() {
        StringBuilder h = new StringBuilder();
        for (int i = 0; i < voucher.count(); i++) {
            VoucherItem vi = voucher.get(i);
            String autrCode = PanelTopMobile.getAutrCode(vi);
            if (autrCode != null) {
                if (h.length() > 0) {
                    h.append(',');
                }
                h.append(autrCode);
            }
        }
        return h.toString();
    }

    //===================================================================================================
    public static boolean printNonFiscal(Voucher voucher) {
        // A non-null licence check text is shown as a warning, but printing still goes ahead.
        String h = KasaShare.licence.check();
        if (h != null) {
            TngSwing.msgWarning(h + " " + Nat.x("Vytlačený doklad bude obsahovať zmenené názvy položiek"));
        }
        //--- vytlacit doklad ---------------------------------------
        String doklad = createNonfiscalDokladTopMobile(voucher);
        // Returns the print call's result, which print stores in docPrinted.printed.
        return KasaUtilities.printNonFiscalDoklad(doklad, 1);
    }

    private static String createNonfiscalDokladTopMobile(Voucher voucher) {
        DokladBuilder doklad = new DokladBuilder();
        // The receipt has a centred title, the voucher note in its confirmed or unconfirmed form,
        // a separator and then the voucher's own lines.
        doklad.initializeWidthByFiskal();
        //---
        doklad.addCenter(Nat.x("DOBITIE MOBILOV"));
        doklad.addLeft(voucher.poznamka);
        doklad.addSeparator();
        voucher.createNonfiscalDoklad(doklad);
        //---
        return doklad.toString();
    }

    /**
     * Vysledok operacie: true - doklad ulozeny - false - doklad neulozeny
     */
    public static boolean runModalNew(Voucher voucher) {
        try {
            PanelTopMobileUloz p = new PanelTopMobileUloz();
            p.setData(voucher);
            TngDlg.runModal(p, 19);
            // saved is also true for a voucher already stored when the dialog opened. Exceptions,
            // including those from the constructor, give false.
            return p.saved;
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        }
    }

}
