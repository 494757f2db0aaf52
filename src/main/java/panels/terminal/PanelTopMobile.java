/*
 * Runs the till's mobile top-up dialog. A code can be read by a scanner, typed into the field or
 * picked from the price list. Each code goes through insertBarcode or insertMobile, which check
 * the item and its price, reserve the top-up on the payment terminal and only then add a one-piece
 * line to the voucher. The voucher feeds the table model, the total label and the customer
 * display, so every add or delete refreshes all three. Delete reverts the reservation using the
 * authorisation code stored in the line, cancel unrealizes pending terminal work, and save turns
 * the voucher into a type 'K' document for PanelTopMobileUloz.
 */
package panels.terminal;

import devices.Readers;
import devices.ReadersListener;
import devices.TerminalResult;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import kasa.BarcodeItem;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PayTerminalUtilities;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.VoucherCena;
import kasa.VoucherItem;
import kasa.VoucherTovar;

import library.Nat;
import library.TngColumn;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;
import panels.tables.PanelCennikSelect;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextField;
import swing.table.TngTable;
import swing.table.TngTableModel;
import swing.table.TngTableRow;
import swing.table.TngVisualizerCena;

public class PanelTopMobile extends TngPanel implements ReadersListener {

    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private TngLabel jLabelSuma = new TngLabel();
    private TngLabel jSuma = new TngLabel();
    private TngLabel jLabelBarcode = new TngLabel();
    private TngTextField jBarcode = new TngTextField();
    private ToolsButtonDefault jAdd = new ToolsButtonDefault();
    private ToolsButtonDefault jCennik = new ToolsButtonDefault();
    private ToolsButtonDefault jDelete = new ToolsButtonDefault();

    //--- TABULKA
    private TngTable jTable = new TngTable();
    private TngScrollPane jScrollPane = new TngScrollPane();
    /**
     * Column positions shared by the column array, the row values in the table model and the width
     * array in tableInitialize. COLUMNS is the array length, so a new column needs a new index
     * below it and a new width entry.
     */
    private static final int IDX_KOD = 0;
    private static final int IDX_NAZOV = 1;
    private static final int IDX_SUMA = 2;
    private static final int IDX_VYRCISLO = 3;
    private static final int COLUMNS = 4;

    public PanelTopMobile() throws Exception {
        //---
        jbInit();
    }

    private void jbInit() throws Exception {
        this.setLayout(gridBagLayout1);
        this.setSize(new Dimension(600, 346));
        this.setTitle(Nat.x("Dobitie mobilov"));
        //--- Inicializacia komponentov ---------------
        jLabelSuma.setText(Nat.x("SPOLU"));
        jLabelSuma.changeFontRelative(1, 2.9f);
        jSuma.changeFontRelative(1, 2.9f);
        jSuma.setText(Nat.nox("9999,99"));
        jLabelBarcode.setText(Nat.x("Čiarový kód"));
        //---
        jScrollPane.getViewport().add(jTable, null);
        //--- Umiestnenie komponentov -----------------
        this.add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        this.add(jSuma, new GridBagConstraints(1, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 40, 0));
        this.add(jLabelBarcode, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
        this.add(jBarcode, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 10), 0, 0));
        this.add(jAdd, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
        this.add(jCennik, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
        this.add(jDelete, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 0), 0, 0));
        this.add(jScrollPane, new GridBagConstraints(0, 2, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        //---------------------------------------------
        jBarcode.addKeyListener(new KeyAdapter() {
            // Forwards every key pressed in the barcode field to the table's own key handling, so
            // the table can react to keys while focus stays in the field.
            public void keyPressed(KeyEvent e) {
                jTable.listenerKeyPressed(e);
            }
        });
        jBarcode.setColumns(20);
        jBarcode.actionNotLostFocus();
        jBarcode.enterNotTransferFocus();
        // Enter in the field and the Add button both submit the current field text through
        // insertBarcode in the same way.
        jBarcode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jBarcode_actionPerformed();
            }
        });
        jAdd.setIcon(Icons.getIcon("add.png"));
        jAdd.setHitKeyText("Enter");
        jAdd.setHorizontalAlignment(SwingConstants.CENTER);
        jAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jAdd_actionPerformed();
            }
        });
        jCennik.setIcon(Icons.getIcon("filter.png"));
        jCennik.setHitKey(KeyEvent.VK_F5);
        jCennik.setHorizontalAlignment(SwingConstants.CENTER);
        jCennik.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jCennik_actionPerformed();
            }
        });
        jDelete.setIcon(Icons.getIcon("delete.png"));
        jDelete.setHitKey(KeyEvent.VK_F8);
        jDelete.setHorizontalAlignment(SwingConstants.CENTER);
        jDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jDelete_actionPerformed();
            }
        });

        //--- Inicializacia tabulky ---------------------------------------------
        jTable.setRowMarkable(false);
        jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        tableInitialize();
    }

    private void tableInitialize() throws Exception {
        TngColumn[] c = new TngColumn[COLUMNS];
        c[IDX_KOD] = new TngColumn(Nat.x("Kód"));
        c[IDX_NAZOV] = new TngColumn(Nat.x("Názov"));
        c[IDX_SUMA] = new TngColumn(Nat.x("Cena"), new TngVisualizerCena());
        c[IDX_VYRCISLO] = new TngColumn(Nat.x("Poznámka"));
        //---
        TngTableModel tm = new TngTableModel() {
            // The model holds no copy of the data: the row count and each row's values are read
            // from the voucher at refresh time, so after voucher.add or voucher.remove a
            // refreshSafe is needed before the table shows the change.
            protected void prepareData() throws Exception {
                countRows = voucher.count();
            }

            protected void getRowValues(TngTableRow r) {
                VoucherItem vi = voucher.get(r.getInternalRow());
                r.values[IDX_KOD] = vi.tovar.kod;
                r.values[IDX_NAZOV] = vi.tovar.nazov;
                r.values[IDX_SUMA] = vi.suma;
                r.values[IDX_VYRCISLO] = vi.vyrcislo;
            }
        };
        tm.setColumns(c);
        jTable.setModel(tm);
        jTable.refreshAndReset();
        // Widths follow the order of the IDX_ constants: code, name, price, note.
        jTable.setColumnsWidth(new int[]{100, 230, 60, 160});
    }

    @Override
    public void codeReaded(Object device, String code, int type) {
        // Only barcode reads are accepted, and any other reader type is reported as an unused
        // code. The field is emptied first, so whatever was typed is discarded in favour of the
        // scanned code.
        if (type == Readers.TYPE_BARCODE) {
            jBarcode.empty();
            insertBarcode(code);
        } else {
            Readers.showMsgUnusedCode(code);
        }
    }

    private void jBarcode_actionPerformed() {
        insertBarcode(jBarcode.getText());
    }

    private void jAdd_actionPerformed() {
        insertBarcode(jBarcode.getText());
    }

    private void jCennik_actionPerformed() {
        // Opens the price list limited to the voucher's price group and the configured mobile
        // product group, and narrowed to the typed EAN when the field is not empty. A cancelled
        // dialog adds nothing and leaves the field text as it is.
        PanelCennikSelect p = new PanelCennikSelect(true, false);
        p.setData(voucher.censkup, false, KasaShare.connectionLocal);
        p.filter.setString("Tovskup", KasaShare.config.tovskupMobil);
        String ean = TngUtilities.emptyToNull(jBarcode.getText());
        if (ean != null) {
            p.filter.setString("Ean", ean);
        }
        if (!TngDlg.runModal(p, 96)) {
            return;
        }
        insertMobile(p.getTovar());
    }

    private boolean insertBarcode(String barcode) {
        try {
            // An empty code shows a message and stops before any lookup, and a null from
            // findBarcode stops without a message here. The finally block runs on every path,
            // including success and exceptions, so focus returns to the field and the field is
            // emptied after each attempt.
            if (barcode.length() == 0) {
                return TngSwing.msgNovalid(Nat.x("Zadajte čiarový kód"));
            }
            BarcodeItem b = KasaUtilities.findBarcode(barcode, voucher);
            if (b == null) {
                return false;
            }
            return insertMobile(b.getTovar());
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return false;
        } finally {
            jBarcode.requestFocusInWindow();
            jBarcode.empty();
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows a warning naming the item and
     * stops. The item must load by code, be marked for mobile top-up and have an EAN, which the
     * terminal reservation uses. It also needs a price in the voucher's price group and a tax rate
     * that passes the fiscal check. Only when all of these pass does topMobile run; exceptions are
     * shown and not rethrown.
     */
    private boolean insertMobile(String kod) {
        try {
            VoucherTovar t = new VoucherTovar();
            if (!t.load(KasaShare.connectionLocal, kod))
                return TngSwing.msgWarning(Nat.x("Položka %1 neexistuje", kod));
            if (!t.isMobile())
                return TngSwing.msgWarning(Nat.x("Položka %1 nie je určená pre dobitie mobilu", kod));
            if (TngUtilities.isEmpty(t.ean))
                return TngSwing.msgWarning(Nat.x("Položka %1 nemá zadaný čiarový kód pre dobitie mobilu", kod));
            VoucherCena cena = t.findCena(KasaShare.connectionLocal, voucher.censkup, null, null, null);
            if (cena == null)
                return TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2", kod, voucher.censkup));
            if (!FiskalUtilities.verifyTax(cena.sadzbaDph))
                return TngSwing.msgWarning(Nat.x("Položka %1 má nepovolenú sadzbu DPH %2%", kod, cena.sadzbaDph));
            //--- pripravene -----------------------------------------------------------
            topMobile(t, cena);

        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        return false;
    }

    /**
     * The terminal reservation comes first: if reserveMobile fails, nothing is added. When the
     * terminal returns a price that differs from the price list, only a warning is raised, and the
     * line is still recorded at the price-list price with quantity one. The authorisation code is
     * kept in the line's note as {AC:code}, which getAutrCode reads back for delete and for the
     * settlement dialog.
     */
    private void topMobile(VoucherTovar t, VoucherCena cena) {
        TerminalResult res = new TerminalResult();
        if (!PayTerminalUtilities.reserveMobile(t.ean, res)) {
            return;
        }
        if (res.price.compareTo(cena.cenaSdph) != 0) {
            TngSwing.msgWarning(Nat.x("Položka %1 má cenu v cenníku %2, ale platobný terminál vrátil cenu %3", t.toString(), TngUtilities.numberToString(cena.cenaSdph), TngUtilities.numberToString(res.price)));
        }
        //--- pridanie polozky na doklad -----------------------------------------

        VoucherItem vi = new VoucherItem(t, BigDecimal.ONE, cena.censkup);
        vi.setCenaForMobile(cena.cenaSdph, cena.sadzbaDph);
        vi.vyrcislo = "{AC:" + res.autrCode + "}";
        voucher.add(vi);
        displayItem(vi);
        updateSuma();
        jTable.getTableModel().refreshSafe();
        jTable.toLastRow();
    }

    /**
     * Returns the text between the "{AC:" prefix and the closing brace of the note, or null when
     * the note lacks that form. The cuts of 4 and 1 match the lengths of "{AC:" and "}", so a note
     * that topMobile built from authorisation code X gives back X.
     */
    public static String getAutrCode(VoucherItem vi) {
        String h = vi.vyrcislo;
        if (!h.startsWith("{AC:")) {
            return null;
        }
        if (!h.endsWith("}")) {
            return null;
        }
        h = TngUtilities.strCut(h, 4);
        h = TngUtilities.strCutEnd(h, 1);
        return h;
    }

    private void jDelete_actionPerformed() {
        int r = jTable.getSelectedRow();
        // With no selection (-1) nothing happens. Otherwise the selected row number is passed
        // straight to voucher.get as the item index.
        if (r < 0) {
            return;
        }
        VoucherItem vi = voucher.get(r);
        String autrCode = getAutrCode(vi);
        // A line without an authorisation code cannot be reverted on the terminal, so it is not
        // removed. For any other line the user must confirm and the terminal revert must succeed.
        // Only then is the line dropped, the total recalculated and the selection put back on the
        // same row number.
        if (autrCode == null)
            TngSwing.msgError(Nat.x("Položka %1 nemá autorizačný kód", vi.tovar));
        else {
            if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť položku %1?", vi.tovar))) {
                return;
            }
            if (!PayTerminalUtilities.revertMobile(vi.tovar.ean, autrCode)) {
                return;
            }
            voucher.remove(vi);
            updateSuma();
            jTable.getTableModel().refreshSafe();
            jTable.setRow(r);
        }
    }

    /**
     * Field initialisers run before the constructor body, so the voucher already exists when
     * jbInit builds the table model that reads it.
     */
    private Voucher voucher = new Voucher();

    /**
     * Called by runModal before the dialog is shown: it starts a fresh voucher and replaces the
     * placeholder total with the real one.
     */
    private void setData() {
        voucher.newVoucher();
        updateSuma();
    }

    /**
     * Sends the item name and amount to the customer display; the name's form follows the
     * displayNazovPlu setting.
     */
    private void displayItem(VoucherItem vi) {
        String nazov = vi.getNazov(KasaShare.config.displayNazovPlu);
        String suma = TngUtilities.numberToString(vi.suma);
        FiskalUtilities.displayLines(nazov, null, null, suma);
    }

    private void updateSuma() {
        BigDecimal suma = voucher.calcSuma();
        jSuma.setText(TngUtilities.numberToString(suma));
    }

    @Override
    public boolean doCancel() throws Exception {
        // While terminal operations still need realizing, closing unrealizes them, asking first
        // only if the voucher has lines. Declining returns false and keeps the dialog open. With
        // nothing pending, closing just ends the terminal session.
        if (PayTerminalUtilities.needRealize()) {
            //--- stornovat ---
            if (voucher.count() > 0) {
                if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť rozpracované položky dobitia mobilu?"))) {
                    return false;
                }
            }
            PayTerminalUtilities.unrealize();
            return true;
        } else {
            PayTerminalUtilities.endSession();
            return true;
        }
    }

    @Override
    public boolean doSave() throws Exception {
        //--- kontrola naskenovaneho kodu
        if (!jBarcode.isEmpty()) {
            insertBarcode(jBarcode.getText());
            return false;
        }
        if (voucher.count() == 0) {
            return TngSwing.msgNovalid(Nat.x("Načítajte čiarový kód položky dobitia mobilu"), jBarcode);
        }
        // The voucher becomes a type 'K' document and is recalculated. It gets the mobile note
        // built with false here, which PanelTopMobileUloz replaces with the true form after the
        // terminal confirms. Its sum is then recalculated from the lines.
        voucher.clearBeforeSave();
        voucher.changeTypDokladuAndRecalcAll('K');
        voucher.poznamka = Voucher.getPoznamkaForMobile(false);
        voucher.suma = voucher.calcSuma();
        //---
        if (!PanelTopMobileUloz.runModalNew(voucher)) {
            return false;
        }
        FiskalUtilities.displayIdle();
        return true;
    }

    //========================================== MODAL ========================================

    private static boolean isPossible() {
        //--- pravo predaja
        if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ)) {
            // Checks run in order and stop at the first failure: sale right, terminal check,
            // top-up support on the terminal and a configured mobile product group. The first two
            // show no message of their own here.
            return false;
        }
        //--- terminal
        if (!PayTerminalUtilities.checkTerminal()) {
            return false;
        }
        //--- compatible --------------------------------------------------
        if (!PayTerminalUtilities.canTopMobile()) {
            return TngSwing.msgWarning(Nat.x("Platobný terminál nepodporuje dobitie mobilov"));
        }
        if (TngUtilities.isEmpty(KasaShare.config.tovskupMobil)) {
            return TngSwing.msgWarning(Nat.x("Nie je nakonfigurovaná tovarová skupina mobilov"));
        }
        // Checked for a type 'K' document, the same type that doSave later creates.
        if (!FiskalUtilities.checkBeforePrintDoklad('K')) {
            return false;
        }
        return true;
    }

    /**
     * Entry point. All errors, including those from the constructor, are shown and not rethrown,
     * so callers get no result.
     */
    public static void runModal() {
        try {
            //--- possible -------------------------------------------------------
            if (!isPossible()) {
                return;
            }
            //--- start ----------------------------------------------------------
            PanelTopMobile p = new PanelTopMobile();
            p.setData();
            TngDlg.runModal(p, 19);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
    }

}
