/*
 * Runs a modal dialog that pays out a winning Niké lottery ticket at the till, or finishes an
 * earlier payout that was left incomplete. Two barcode scans fill the form: the ticket's product
 * barcode, then the winning code, which is checked with Nike.verify. doSave then stores the
 * voucher locally, confirms the payout with Nike.payout, and prints a fiscal cash-out. It also
 * exports the voucher. The flags saved, realized and docPrinted.printed let a repeated or
 * follow-up run skip the steps already done.
 */
package panels.plugin;

import devices.FiskalDocResult;
import devices.Readers;
import devices.ReadersListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.sql.PreparedStatement;

import javax.swing.SwingConstants;

import kasa.BarcodeItem;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.VoucherTovar;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import panels.PanelWorker;
import panels.TngDlg;
import panels.TngPanel;

import plugin.Nike;
import plugin.ZrebInfo;

import swing.TngMsgException;
import swing.TngSwing;
import swing.TngWaitCursor;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

public class PanelZreb extends TngPanel implements ReadersListener
{
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private TngLabel jLabelHelp = new TngLabel();
    private TngLabel jLabelEan = new TngLabel();
    private TngTextField jEan = new TngTextField();
    private TngLabel jLabeZrebid = new TngLabel();
    private TngTextField jZrebid = new TngTextField(16);
    private TngLabel jLabelZrebkod = new TngLabel();
    private TngTextField jZrebkod = new TngTextField(20);
    private TngLabel jLabelPoznamka = new TngLabel();
    private TngTextField jNazov = new TngTextField();
    private TngLabel jLabelSuma = new TngLabel();
    private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
    /**
     * Voucher being edited. It is set once by setData, and every later step reads or fills it.
     */
    private Voucher voucher;

    /**
     * True once the voucher header is in the local database, either on entry (cdok non-zero) or
     * after save().
     */
    private boolean saved;
    /**
     * True once Nike.payout has succeeded. For a follow-up run it is restored from the flag stored
     * in poznamka, so the payout is never requested twice for the same voucher.
     */
    private boolean realized;
    /**
     * Reported to the caller by runModalDodatocne. It is set after fiscal data or the realized
     * flag has been committed.
     */
    private boolean modified;
    /**
     * Follow-up mode: the voucher was already saved when the panel opened, so doSave skips
     * validation and saving and only completes payout and printing.
     */
    private boolean dodatocne;

    public PanelZreb()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            TngSwing.exceptionShow(e);
        }
    }
    private void jbInit() throws Exception
    {
        this.setSize(new Dimension(714, 154));
        this.setLayout(gridBagLayout1);
        this.setTitle(Nat.x("Vyplatenie výherného žrebu Niké"));
        jLabelHelp.setText(Nat.x("Najprv zoskenujte čiarový kód žrebu a potom výherný čiarový kód"));
        jLabelHelp.setHorizontalAlignment(SwingConstants.LEFT);
        jLabelHelp.changeFontRelative(2, 0.8f);
        jLabelEan.setText(Nat.x("Čiarový kód"));
        jLabeZrebid.setText(Nat.x("Výherný kód"));
        jLabelZrebkod.setText(Nat.x("Kód žrebu"));
        jLabelPoznamka.setText(Nat.x("Názov žrebu"));
        jLabelSuma.setText(Nat.x("Suma výhry"));
        jSuma.setFieldSize('\u00b1', 11, 2);
        jSuma.setMinDecimals(2);
        this.add(jLabelHelp, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
        this.add(jLabelEan, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jEan, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jLabeZrebid, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jZrebid, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jLabelZrebkod, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 1, 10), 0, 0));
        this.add(jZrebkod, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 1, 0), 0, 0));
        this.add(jLabelPoznamka, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jNazov, new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jLabelSuma, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        this.add(jSuma, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jEan.setColumns(16);
        jZrebid.setColumns(16);
        jNazov.setColumns(30);
        jSuma.setColumns(8);
        jEan.setReadOnly(true);
        jZrebid.setReadOnly(true);
        jZrebkod.setReadOnly(true);
        jNazov.setReadOnly(true);
        jSuma.setReadOnly(true);
        this.setOptimalSize();
    }

    /**
     * Result of the fiscal print. It is shared by print, printTry and saveFiscalDataAndCommit, and
     * its printed flag stops a second print.
     */
    private final FiskalDocResult docPrinted = new FiskalDocResult();
    /**
     * Ticket EAN, name and realized flag. They are serialized into voucher.poznamka by compose()
     * and read back by decompose().
     */
    private final ZrebInfo zrebInfo = new ZrebInfo();
    private static final String TOVSKUP_ZREB = "ZREB";

    /**
     * Both new and saved vouchers pass through here; a non-zero cdok selects follow-up mode. In
     * that mode the form is rebuilt from poznamka and the voucher fields. If poznamka holds no
     * EAN, the record cannot be restored and an IllegalArgumentException aborts opening.
     */
    private void setData(Voucher voucher)
    {
        this.voucher = voucher;
        this.saved = (voucher.cdok != 0);
        this.dodatocne = saved;
        this.realized = false;
        this.modified = false;
        if (saved)
        { // Dodatocne
            this.setTitle(Voucher.DODATOCNE_OPERATION_NAME);
            zrebInfo.decompose(voucher.poznamka);
            if (zrebInfo.ean == null) throw new IllegalArgumentException(Nat.x("Doklad je poškodený"));
            realized = zrebInfo.realized;
            jEan.setText(zrebInfo.ean);
            jNazov.setText(zrebInfo.nazov);
            jZrebid.setText(voucher.zrebid);
            jZrebkod.setText(voucher.zrebkod);
            // The voucher stores the payout as a negative amount, so it is negated back for
            // display; for example -50.00 shows as 50.00.
            jSuma.setBigDecimal(voucher.suma.negate());
            jLabelHelp.setVisible(false);
            afterSaved();
            // Tells existsInFiskal that this document may already have reached the fiscal device,
            // so printTry checks before sending it again.
            docPrinted.canExists = true;
        }
    }

    @Override
    public boolean doCancel() throws Exception 
    {
        // Only a voucher saved in this session and not yet printed needs confirmation. Follow-up
        // runs and unsaved new ones close without asking.
        if ((saved) && (!dodatocne))
        { // Bol ulozeny ale nebol vytlaceny => chce si ho ponechat
            return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
        }
        return true;
    }

    @Override
    public boolean doSave() throws Exception
    {
        // The order save, realize, print matters. Saving first creates the header row that
        // updateZrebRealized updates by xx. If the payout throws, the exception leaves doSave
        // before anything is printed.
        if (!dodatocne)
        { // Novy
            if (jZrebkod.isEmpty()) return TngSwing.msgNovalid(Nat.x("Načítajte čiarový kód výherného žrebu"), jZrebkod);
            if (jZrebid.isEmpty()) return TngSwing.msgNovalid(Nat.x("Načítajte výherný kód"), jZrebid);
            zrebInfo.clear();
            zrebInfo.ean = jEan.getText();
            zrebInfo.nazov = jNazov.getText();

            voucher.typdokladu = 'Z';
            voucher.zrebkod = jZrebkod.getText();
            voucher.zrebid = jZrebid.getText();
            // The prize is stored negated because it is money leaving the till; a 50.00 win
            // becomes suma -50.00.
            voucher.suma = jSuma.getBigDecimal().negate();
            voucher.poznamka = zrebInfo.compose();
            save();
        }
        realize();
        print();
        voucher.exportAfterSave();
        return true;
    }

    private void save() throws Exception
    {
        if (saved) return;
        voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
        voucher.saveAndCommit(KasaShare.connectionLocal);
        saved = true;
        afterSaved();
    }

    private void afterSaved()
    {
    }

    private void print() throws Exception
    {
        if (docPrinted.printed) return;
        if (dodatocne) voucher.setBeforePrintDodatocne();
        // Retries until the print succeeds or the user declines. unjoin runs on both paths so the
        // fiscal device is released even after a failure. If the user declines, nothing is
        // recorded and modified stays false.
        while(true)
        {
            try
            {
                KasaShare.fiskal.join("Zreb");
                printTry();
                FiskalUtilities.getAndShowFreeMemoryInJoin();
                KasaShare.fiskal.unjoin("Zreb");
                break; // Zbehlo vse podla planu
            }
            catch (Throwable e)
            {
                KasaShare.fiskal.unjoin("Zreb");
                TngSwing.exceptionShow(e);
                if (!TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Opakovať?")))
                {
                    return;
                }
            }
        }
        // Uspesne sme dakam doklad uz poslali
        voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted, dodatocne);
        modified = true;
    }
    /**
     * Work runs in a PanelWorker. The cash-out is sent only if existsInFiskal reports the document
     * is not already on the device, which guards against duplicate receipts after a retry. The
     * amount is negated back to a positive value.
     */
    private void printTry() throws Exception
    {
        PanelWorker w = new PanelWorker(Nat.x("tlač dokladu"))
        {
            @Override
            public void compute() throws Exception
            {
                  if (!voucher.existsInFiskal(docPrinted))
                  {
                      String info = Nat.x("Vyplatenie žrebu %1", zrebInfo.nazov);
                      KasaShare.fiskal.cashOut(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), info
                                              ,voucher.suma.negate()
                                              ,voucher.xx
                                              ,voucher.cdok
                                              ,voucher.datum
                                              ,docPrinted);
                  }
            }
        };
        w.execute();
    }

    /**
     * The first barcode goes to the ticket code field. The second goes to the winning code, and
     * only while that field is still empty. Scans from any other reader type are reported as
     * unused.
     */
    @Override
    public void codeReaded(Object device, String code, int type)
    {
        if (type == Readers.TYPE_BARCODE)
        {
            if (jZrebkod.isEmpty())
            {
                resolveZrebkod(code);
            }
            else
            {
                if (!jZrebid.isEmpty())
                {
                    TngSwing.msgWarning(Nat.x("Spracovať ďalší žreb je možné až po dokončení práve rozpracovaného žrebu"));
                    return;
                }
                resolveZrebid(code);
            }
        }
        else
        {
            Readers.showMsgUnusedCode(code);
        }
    }

    /**
     * The barcode must map to a product whose group is "ZREB". It returns false when the barcode
     * is not found or an exception occurs, and returns msgWarning's result when the product is
     * missing or in another group. The form fields are filled only when every check passes.
     */
    private boolean resolveZrebkod(String ean)
    { // Zisti z ean artikel a rozpozna ze je to zreb
        try
        {
            BarcodeItem b = KasaUtilities.findBarcode(ean, voucher);
            if (b == null) return false;
            String kod = b.getTovar();
            VoucherTovar t = new VoucherTovar();
            if (!t.load(KasaShare.connectionLocal, kod))
                return TngSwing.msgWarning(Nat.x("Položka %1 neexistuje", kod));
            if (!TOVSKUP_ZREB.equals(t.tovskup))
                return TngSwing.msgWarning(Nat.x("Položka %1 nemá tovarovú skupinu %2", kod, TOVSKUP_ZREB));
            jEan.setText(ean);
            jZrebkod.setText(b.getTovar());
            jNazov.setText(b.getNazov());
            return true;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            return false;
        }

    }

    /**
     * The fields are filled only when verification returns a prize. A TngMsgException is shown as
     * a plain warning, while any other error shows the full exception. The wait cursor is reset in
     * every case.
     */
    private void resolveZrebid(String id)
    { // Overi zreb v externom systeme
        try
        {
            TngWaitCursor.setOn();
            final BigDecimal prize = Nike.verify(KasaShare.config.sklad, id);
            jZrebid.setText(id);
            jSuma.setBigDecimal(prize);
        }
        catch (TngMsgException e)
        {
            TngSwing.msgWarning(e.getMessage());
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
        }
        finally
        {
            TngWaitCursor.setOff();
        }
    }

    /**
     * realized is set before the record update, so a failed update does not trigger a second
     * payout. updateZrebRealized only warns on failure and does not throw, so printing still
     * proceeds.
     */
    private void realize() throws Exception
    {
        if (realized) return;
        try
        {
            TngWaitCursor.setOn();
            Nike.payout(voucher.sklad, voucher.zrebid, voucher.suma.negate());
            realized = true;
            updateZrebRealized();
        }
        finally
        {
            TngWaitCursor.setOff();
        }
    }

    /**
     * Writes the recomposed poznamka, now flagged as realized, into the saved header row. The
     * statement is closed whether or not the update succeeded. A failure is logged and shown,
     * since the payout itself already went through.
     */
    private boolean updateZrebRealized()
    {
        zrebInfo.realized = true;
        voucher.poznamka = zrebInfo.compose();
        TngConnection connection = KasaShare.connectionLocal;
        PreparedStatement st = null;
        boolean ok = false;
        try
        {
            st = connection.prepareStatement("UPDATE pckasadokh SET poznamka=? WHERE xx=?");
            st.setString(1, voucher.poznamka);
            st.setString(2, voucher.xx);
            connection.executeUpdate(st);
            connection.commit();
            modified = true;
            ok = true;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
        }
        connection.close(st);

        if (!ok)
        {
            TngUtilities.errorLog(Nat.nox("Nebola zapísaná informácia o potvrdení výplaty výhry žrebu Niké v doklade %1", voucher.xx));
            TngSwing.msgWarning(Nat.x("Potvrdenie výplaty výhry prebehlo úspešne, ale do dokladu sa nepodarilo zapísať informáciu o potvrdení"));
        }

        return ok;
    }

    /**
     * Both entry points require the sales right and a fiscal device ready to print before any
     * panel is built.
     */
    private static boolean isPossible()
    {
        if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ)) return false;
        if (!FiskalUtilities.checkBeforePrintDoklad('D')) return false;
        return true;
    }

    /** @return dosiahnute zmeny v rodickovskom okne */
    public static boolean runModalNew()
    {
        if (!isPossible()) return false;
        PanelZreb p = new PanelZreb();
        p.setData(new Voucher());
        TngDlg.runModal(p, 19);
        return p.saved;
    }

    /** @return dosiahnute zmeny v rodickovskom okne */
    public static boolean runModalDodatocne(Voucher voucher)
    {
        if (!isPossible()) return false;
        PanelZreb p = new PanelZreb();
        p.setData(voucher);
        TngDlg.runModal(p, 3);
        return p.modified;
    }

}
