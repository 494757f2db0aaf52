/*
 * Edits one set inside a sales voucher in a modal dialog: a master voucher item that carries the
 * set's name, serial number and count, followed by its component items. runModal calls setData,
 * which copies the group's non-deleted subitems into sadaItems with each quantity divided by the
 * count, so the table shows quantities for a single set. Items are added by typed or scanned
 * barcode, from the price list, or from hotkeys, and they can be re-quantified or removed; removed
 * originals are remembered separately. doSave validates the head fields, then updateItemsToVoucher
 * writes everything back multiplied by the count, after which prices are recalculated and the
 * group is reloaded.
 */
package panels;

import devices.Readers;
import devices.ReadersListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import kasa.BarcodeItem;
import kasa.Hotkey;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherItemGroup;
import kasa.VoucherTovar;

import library.Nat;
import library.TngColumn;
import library.TngUtilities;

import panels.buttons.ToolsButtonDefault;

import swing.Icons;
import swing.TngSwing;
import swing.TngWaitCursor;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextField;
import swing.component.TngTextFieldInteger;
import swing.component.TngTextFieldUpperCase;
import swing.table.TngTable;
import swing.table.TngTableModel;
import swing.table.TngTableRow;
import swing.table.TngVisualizerMnozstvo;

/**
 * Implements ReadersListener; codeReaded takes the codes it is handed and adds barcode-type codes
 * to the set.
 */
public class PanelSada extends TngPanel implements ReadersListener
// ======================
{
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private GridBagLayout gridBagLayout2 = new GridBagLayout();
    private GridBagLayout gridBagLayout3 = new GridBagLayout();

    private JPanel      jPanelHead     = new JPanel();
    private JPanel      jPanelTools    = new JPanel();
    /**
     * The count, name and serial-number fields are read-only; they change only through setData or
     * the dialogs opened by the buttons beside them (F3, F9 and F4).
     */
    private TngTextFieldInteger jPocet = new TngTextFieldInteger();
    private TngTextField jNazov = new TngTextField(50);
    private TngTextFieldUpperCase jVyrcislo = new TngTextFieldUpperCase(30);
    private ToolsButtonDefault buttonPocet = new ToolsButtonDefault();
    private ToolsButtonDefault buttonNazov = new ToolsButtonDefault();
    private ToolsButtonDefault buttonVyrcislo  = new ToolsButtonDefault();
    private TngLabel jLabelBarcode = new TngLabel();
    private TngTextField jBarcode = new TngTextField();
    private ToolsButtonDefault jAdd = new ToolsButtonDefault();
    private ToolsButtonDefault jCennik = new ToolsButtonDefault();
    private ToolsButtonDefault jRychleKlavesy = new ToolsButtonDefault();
    private ToolsButtonDefault jMnozstvo = new ToolsButtonDefault();
    private ToolsButtonDefault jDelete = new ToolsButtonDefault();
    private ToolsButtonDefault jSuma = new ToolsButtonDefault();
    private TngTable    jTable         = new TngTable();
    private TngScrollPane jScrollPane  = new TngScrollPane();

    /**
     * Column positions shared by the column array in tableInitialize and by each row's values
     * array; COLUMNS sizes both.
     */
    private static final int IDX_KOD  = 0;
    private static final int IDX_NAZOV = 1;
    private static final int IDX_MN   = 2;
    private static final int IDX_MJ   = 3;
    private static final int COLUMNS  = 4;

    /**
     * A failure in jbInit is shown to the user rather than thrown, so the constructor always
     * returns, possibly with a partly built panel.
     */
    public PanelSada()
    // ---------------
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
    // -----------------------------------
    {
        this.setLayout(gridBagLayout1);
        this.setTitle(Nat.x("Sada"));
        jPanelHead.setLayout(gridBagLayout2);
        jPanelHead.setOpaque(false);
        jPanelTools.setLayout(gridBagLayout3);
        jPanelTools.setOpaque(false);

        jLabelBarcode.setText(Nat.x("Čiarový kód"));
        jPocet.setReadOnly(true);
        jNazov.setReadOnly(true);
        jVyrcislo.setReadOnly(true);
        jPocet.setColumns(10);
        jPocet.setInteger(1);
        buttonPocet.setText(Nat.x("Počet"));
        buttonPocet.setHitKey(KeyEvent.VK_F3);
        buttonNazov.setText(Nat.x("Názov"));
        buttonNazov.setHitKey(KeyEvent.VK_F9);
        buttonVyrcislo.setText(Nat.x("Sériové číslo"));
        buttonVyrcislo.setHitKey(KeyEvent.VK_F4);
        jScrollPane.getViewport().add(jTable, null);

        jPanelHead.add(buttonNazov,    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 10), 0, 0));
        jPanelHead.add(jNazov,        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelHead.add(buttonVyrcislo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 10), 0, 0));
        jPanelHead.add(jVyrcislo,     new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        jPanelHead.add(buttonPocet,   new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
        jPanelHead.add(jPocet,        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        jPanelTools.add(jLabelBarcode,    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        jPanelTools.add(jBarcode,    new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        jPanelTools.add(jAdd,            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTools.add(jCennik,           new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTools.add(jRychleKlavesy,           new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTools.add(jMnozstvo,           new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTools.add(jDelete,         new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTools.add(jSuma,         new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jPanelHead,      new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        this.add(jPanelTools,      new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        this.add(jScrollPane,             new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Key presses in the barcode field are forwarded to the table, so the table selection can
        // be moved while typing focus stays in the field.
        jBarcode.addKeyListener(new KeyAdapter()
            { public void keyPressed(KeyEvent e) { jTable.listenerKeyPressed(e); } });
        jBarcode.setColumns(16);
        jBarcode.actionNotLostFocus();
        jBarcode.enterNotTransferFocus();
        // Enter in the barcode field triggers an action, which goes to insertBarcode with the
        // typed text.
        jBarcode.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { jBarcode_actionPerformed(); } });

        jAdd.setIcon(Icons.getIcon("add.png"));
        jAdd.setHitKeyText("Enter");
        jAdd.setHorizontalAlignment(SwingConstants.CENTER);
        jAdd.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { jAdd_actionPerformed(); } });

        jCennik.setIcon(Icons.getIcon("filter.png"));
        jCennik.setHitKey(KeyEvent.VK_F5);
        jCennik.setHorizontalAlignment(SwingConstants.CENTER);
        jCennik.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { jCennik_actionPerformed(); } });

        jRychleKlavesy.setIcon(Icons.getIcon("rychle_klavesy.png"));
        jRychleKlavesy.setHitKey(KeyEvent.VK_F6);
        jRychleKlavesy.setHorizontalAlignment(SwingConstants.CENTER);
        jRychleKlavesy.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { jRychleKlavesy_actionPerformed(); } });

        jMnozstvo.setIcon(Icons.getIcon("edit.png"));
        jMnozstvo.setHitKey(KeyEvent.VK_F7);
        jMnozstvo.setHorizontalAlignment(SwingConstants.CENTER);
        jMnozstvo.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { jMnozstvo_actionPerformed(); } });

        jDelete.setIcon(Icons.getIcon("delete.png"));
        jDelete.setHitKey(KeyEvent.VK_F8);
        jDelete.setHorizontalAlignment(SwingConstants.CENTER);
        jDelete.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { jDelete_actionPerformed(); } });

        jSuma.setIcon(Icons.getIcon("icon_money.png"));
        jSuma.setHitKey(KeyEvent.VK_F10);
        jSuma.setHorizontalAlignment(SwingConstants.CENTER);
        jSuma.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { jSuma_actionPerformed(); } });

        buttonPocet.setHorizontalAlignment(SwingConstants.RIGHT);
        buttonPocet.setMargin(new Insets(0, 20, 0, 10));
        buttonPocet.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { buttonPocet_actionPerformed(); } });
        buttonNazov.setHorizontalAlignment(SwingConstants.RIGHT);
        buttonNazov.setMargin(new Insets(0, 20, 0, 10));
        buttonNazov.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { buttonNazov_actionPerformed(); } });
        buttonVyrcislo.setHorizontalAlignment(SwingConstants.RIGHT);
        buttonVyrcislo.setMargin(new Insets(0, 20, 0, 10));
        buttonVyrcislo.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e) { buttonVyrcislo_actionPerformed(); } });

        // The table cannot take focus, so focus stays in the barcode field; its selection is moved
        // by the forwarded keys and by setRow calls.
        jTable.setRowMarkable(false);
        jTable.setFocusable(false);
        jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        tableInitialize();
        setOptimalSize();
    }

    private void tableInitialize() throws Exception
    // ------------------------------------------
    {
        TngColumn  c[] = new TngColumn[COLUMNS];
        c[IDX_KOD]     = new TngColumn(Nat.x("Kód"));
        c[IDX_NAZOV]   = new TngColumn(Nat.x("Názov"));
        c[IDX_MN]      = new TngColumn(Nat.x("Množstvo"), new TngVisualizerMnozstvo());
        c[IDX_MJ]      = new TngColumn(Nat.x("Mj"));

        // The model keeps no copy of the data: prepareData takes the row count from sadaItems and
        // getRowValues reads the item at the row's internal index, so each change to sadaItems
        // must be followed by refreshSafe before it is shown.
        TngTableModel tm = new TngTableModel()
            {
                protected void prepareData() throws Exception
                {
                    countRows = sadaItems.size();
                }

                protected void getRowValues(TngTableRow r)
                {
                    SadaItem item = sadaItems.get(r.getInternalRow());
                    r.values[IDX_KOD]      = item.tovar.kod;
                    r.values[IDX_NAZOV]    = item.tovar.nazov;
                    // The quantity shown is the one for a single set (mnJedn), not the total that
                    // gets written to the voucher.
                    r.values[IDX_MN]       = item.mnJedn;
                    r.values[IDX_MJ]       = item.tovar.mj;
                }
            };
        tm.setColumns(c);
        jTable.setModel(tm);
        jTable.refreshAndReset();
        jTable.setColumnsWidth(new int[] {180, 326, 80, 40});
    }

    /**
     * Only barcode-type codes are used; others go to Readers.showMsgUnusedCode. The field is
     * emptied first because insertBarcode works on the passed code, and leftover typed text would
     * otherwise be inserted again later by doSave.
     */
    public void codeReaded(Object device, String code, int type)
    // ------------------------------------------------------------
    {
        if (type == Readers.TYPE_BARCODE)
        {
            jBarcode.empty();
            insertBarcode(code);
        }
        else
            Readers.showMsgUnusedCode(code);
    }

    private void jAdd_actionPerformed()
    // ---------------------------------
    {
        insertBarcode(jBarcode.getText());
    }

    private void jCennik_actionPerformed()
    // ------------------------------------
    {
        // Text in the barcode field, if any, is passed to the price list with a "#" prefix as a
        // filter; an empty field passes null. A null result means nothing was picked.
        String kodForFilter = TngUtilities.emptyToNull(jBarcode.getText());
        if (kodForFilter != null)
            kodForFilter = "#"+kodForFilter;
        String kod = KasaUtilities.cennik(kodForFilter, voucher);
        if (kod == null)
            return;

        // A price-list pick opens the quantity dialog straight away; cancelling it adds nothing.
        insertCodeWithQuantity(kod);
    }

    private void jRychleKlavesy_actionPerformed()
    // -------------------------------------------
    {
        Hotkey hotkey = Kasa.getPanelPredaj().jPanelControl.showHotkeyChooser(null);
        if (hotkey == null)
            return;

        // Command hotkeys are replayed in order. A kod command adds the product at quantity 1
        // without asking; an mn command overwrites the quantity of the last item in sadaItems, but
        // only if a kod command has added an item since the previous mn. For example kod A, mn 2,
        // mn 5 leaves A at 2, because the flag is reset after the first mn. Discount commands are
        // skipped; any other command gives a warning and the loop goes on.
        if (hotkey.hasPrikazy())
        {
            boolean changeQuantityLater = false;
            for (int i = 0; i < hotkey.commands.size(); i++)
            {
                Hotkey.Command cmd = hotkey.commands.get(i);

                if (cmd.isKod())
                {
                    if (insertCodeWithoutQuantity(cmd.getKod()))
                        changeQuantityLater = true;
                }
                else if (cmd.isMn())
                {
                    if (changeQuantityLater)
                    {
                        SadaItem item = sadaItems.get(sadaItems.size()-1);
                        item.mnJedn = cmd.getMn();
                    }

                    changeQuantityLater = false;
                }
                else if (cmd.isZlava())
                {
                    // zlava sa v sade ignoruje
                }
                else
                {
                    TngSwing.msgWarning(Nat.x("Rýchly kláves %1 obsahuje nepodporovaný príkaz %2", hotkey.name, cmd.toString()));
                }
            }
        }
        else if (hotkey.hasVzorky())
        {
            // Sample hotkeys open a chooser; the chosen code is added with a quantity dialog, and
            // a cancelled chooser ends the handler.
            String kod = Kasa.getPanelPredaj().jPanelControl.showVzorkovnikChooser(hotkey);
            if (kod == null)
                return;

            insertCodeWithQuantity(kod);
        }

        // Refreshed again here because mn commands change item quantities directly, after
        // addItemAndRefresh has already refreshed.
        jTable.getTableModel().refreshSafe();
        jTable.setRow(Integer.MAX_VALUE);
    }

    private void jMnozstvo_actionPerformed()
    // --------------------------------------
    {
        // The selected row is used as the index into sadaItems; with nothing selected, or a
        // cancelled quantity dialog, the table is left as it was.
        int r = jTable.getSelectedRow();
        if (r >= 0)
        {
            SadaItem item = sadaItems.get(r);
            if (!changeMnozstvo(item))
                return;
            jTable.getTableModel().refreshSafe();
            jTable.setRow(r);
        }
    }

    private void jDelete_actionPerformed()
    // ------------------------------------
    {
        int r = jTable.getSelectedRow();
        if (r >= 0)
        {
            // Only items loaded from the voucher (viOrig set) are remembered, so doSave can delete
            // or flag them; items added in this dialog simply disappear. The selection stays at
            // the same index.
            SadaItem item = sadaItems.remove(r);
            if (item.viOrig != null)
            {
                removedVoucherItems.add(item.viOrig);
            }
            jTable.getTableModel().refreshSafe();
            jTable.setRow(r);
        }
    }

    /**
     * Prices the set without touching the edited voucher: a scratch Voucher gets the customer,
     * food card, price group, discount and date of the real one, then each item at count times
     * per-set quantity, marked sada 1. For example count 2 and an item at 1.5 give 3 in the
     * scratch voucher. Unknown prices are recalculated over the local connection and the total
     * shown; the wait cursor is switched off in finally even if this throws.
     */
    private void jSuma_actionPerformed()
    // -------------------------------------
    {
        TngWaitCursor.setOn();
        try
        {
            int pocet = jPocet.getInteger();
            BigDecimal multiplier = new BigDecimal(pocet);

            Voucher localVoucher = new Voucher();
            localVoucher.zakaznik = voucher.zakaznik;
            localVoucher.foodCard = voucher.foodCard;
            localVoucher.censkup  = voucher.censkup;
            localVoucher.zlava    = voucher.zlava;
            localVoucher.datum    = voucher.datum;

            for (int i = 0; i < sadaItems.size(); i++)
            {
                SadaItem item = sadaItems.get(i);
                BigDecimal mnozstvo = multiplier.multiply(item.mnJedn);
                VoucherItem n = new VoucherItem(item.tovar, mnozstvo, voucher.censkup);
                n.sada = 1;
                localVoucher.add(n);
            }
            localVoucher.recalcCenyUnknown(KasaShare.connectionLocal);
            TngSwing.msgInfo(Nat.x("Celková suma sady je %1", TngUtilities.numberToString(localVoucher.calcSuma())));
        }
        finally
        {
            TngWaitCursor.setOff();
        }
    }

    private void buttonPocet_actionPerformed()
    // ----------------------------------------
    {
        // Opens the count dialog prefilled with the current value; on cancel the field keeps its
        // value, on confirm the new count is copied back. The name and serial-number handlers
        // below work the same way.
        PanelPocet p = new PanelPocet();
        p.setData(jPocet.getInteger());
        if (!TngDlg.runModal(p, 19))
            return;
        jPocet.setInteger(p.getPocet());
    }

    private void buttonNazov_actionPerformed()
    // ----------------------------------------
    {
        PanelNazov p = new PanelNazov();
        p.setData(jNazov.getText(), true);
        if (!TngDlg.runModal(p, 19))
            return;
        jNazov.setText(p.getNazov());
    }

    private void buttonVyrcislo_actionPerformed()
    // -------------------------------------------
    {
        PanelVyrcislo p = new PanelVyrcislo();
        p.setData(jVyrcislo.getText(), false, null);
        if (!TngDlg.runModal(p, 19))
            return;
        jVyrcislo.setText(p.getVyrcislo());
    }

    private void jBarcode_actionPerformed()
    // -------------------------------------------
    {
        insertBarcode(jBarcode.getText());
    }

    /**
     * Shared path for Enter, the add button and reader codes. Empty text gives a warning and
     * false; any exception, including from the barcode lookup, is shown and turns into false. The
     * finally block returns focus to the barcode field whether or not an item was added, so the
     * next code can be entered at once.
     */
    private boolean insertBarcode(String barcode)
    // --------------------------------------------
    {
        try
        {
            if (barcode.length() == 0)
            {
                TngSwing.msgNovalid(Nat.x("Zadajte čiarový kód"));
                return false;
            }

            SadaItem item = createItemByBarcode(barcode);
            if (item == null)
                return false;

            addItemAndRefresh(item);
            return true;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            return false;
        }
        finally
        {
            jBarcode.requestFocusInWindow();
        }
    }

    private boolean insertCodeWithoutQuantity(String code)
    // ----------------------------------------------------
    {
        // Returns whether an item was added; the hotkey loop uses that to decide whether a
        // following mn command applies.
        return insertCode(code, false);
    }

    private boolean insertCodeWithQuantity(String code)
    // -------------------------------------------------
    {
        return insertCode(code, true);
    }

    /**
     * Looks the product up by its code instead of a barcode. With withQuantity the quantity dialog
     * runs before adding, and cancelling it drops the item; errors are shown and give false, and
     * focus goes back to the barcode field.
     */
    private boolean insertCode(String code, boolean withQuantity)
    // -------------------------------------------------------------
    {
        try
        {
            SadaItem item = createItemByCode(code);
            if (item == null)
                return false;

            if (withQuantity)
            {
                if (!changeMnozstvo(item))
                    return false;
            }

            addItemAndRefresh(item);
            return true;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            return false;
        }
        finally
        {
            jBarcode.requestFocusInWindow();
        }
    }

    private void addItemAndRefresh(SadaItem item)
    // -------------------------------------------
    {
        // The first item added to an empty set with no name gives the set its name from the
        // product.
        if (sadaItems.size() == 0 && jNazov.isEmpty())
            jNazov.setText(item.tovar.getNazov(false));

        sadaItems.add(item);
        jTable.getTableModel().refreshSafe();
        jTable.setRow(Integer.MAX_VALUE);
        // The field is emptied after adding, so doSave does not find the same text pending and
        // insert it a second time.
        jBarcode.empty();
    }

    private SadaItem createItemByBarcode(String barcode)
    // --------------------------------------------------
    throws Exception
    {
        // When no barcode item is found, nothing is added.
        BarcodeItem b = KasaUtilities.findBarcode(barcode, voucher);
        if (b == null)
            return null;

        String kod = b.getTovar();
        VoucherTovar t = new VoucherTovar();
        // The product must pass loadAndCheckForPredaj, otherwise nothing is added.
        if (!t.loadAndCheckForPredaj(kod))
            return null;

        // Quantity is 1 by default; an amount carried by the barcode wins; a package barcode uses
        // the pieces per package, e.g. balenie 6 gives 6. A package barcode for a product with
        // balenie 0 gives a warning and no item.
        BigDecimal mn = BigDecimal.ONE;
        if (b.hasAmount())
            mn = b.getAmount();
        else if (b.isBalenie())
        {
            if (t.balenie == 0)
            {
                TngSwing.msgWarning(Nat.x("Položka %1 nemá zadaný počet kusov v balení, preto nie je možný predaj na balenia", kod));
                return null;
            }
            mn = new BigDecimal(t.balenie);
        }
        return new SadaItem(t, mn);
    }

    private SadaItem createItemByCode(String kod)
    // -------------------------------------------
    throws Exception
    {
        // Codes from the price list or a hotkey always start at quantity 1.
        VoucherTovar t = new VoucherTovar();
        if (!t.loadAndCheckForPredaj(kod))
            return null;
        return new SadaItem(t, BigDecimal.ONE);
    }

    private boolean changeMnozstvo(SadaItem item)
    // -------------------------------------------------
    {
        // A temporary VoucherItem with an empty price group only carries the product and current
        // quantity into PanelMnozstvo. A null result means cancel: the item is left unchanged and
        // false returned.
        VoucherItem vi = new VoucherItem(item.tovar, item.mnJedn, "");
        BigDecimal mn = PanelMnozstvo.runModal(vi);
        if (mn == null)
            return false;
        item.mnJedn = mn;
        return true;
    }

    /**
     * One row of the set: tovar is the product, mnJedn the quantity for a single set, and viOrig
     * the voucher item it was loaded from, or null for items added in this dialog.
     */
    private class SadaItem
    // ====================
    {
        VoucherTovar tovar;
        BigDecimal mnJedn;
        VoucherItem viOrig    = null;

        private SadaItem(VoucherTovar tovar, BigDecimal mnJedn)
        // ----------------------------------------------------------
        {
            this.tovar    = tovar;
            this.mnJedn  = mnJedn;
        }

        /**
         * Per-set quantity of a stored subitem: its total divided by the set count, rounded
         * half-up to three decimals, then passed through trimDecimals with 0 and 3. For example a
         * total of 10 in a set of 3 gives 3.333; a zero divider makes divide throw
         * ArithmeticException.
         */
        private SadaItem(VoucherItem vi, BigDecimal divider)
        // ---------------------------------------
        {
            this.viOrig   = vi;
            this.tovar   = vi.tovar;
            BigDecimal mn = vi.mnozstvo.divide(divider, 3, BigDecimal.ROUND_HALF_UP);
            mnJedn  = TngUtilities.trimDecimals(mn, 0, 3);
        }
    }

    /**
     * Set by doSave just before the voucher is modified and returned by runModal.
     */
    private boolean changed;
    private Voucher voucher;
    private VoucherItemGroup vig;
    /**
     * Items as shown, with per-set quantities; removedVoucherItems holds loaded items deleted
     * here, waiting for doSave.
     */
    private ArrayList<SadaItem> sadaItems = new ArrayList<SadaItem>();
    private ArrayList<VoucherItem> removedVoucherItems = new ArrayList<VoucherItem>();

    /**
     * The master's quantity is the set count: the field shows it cut to an int by intValue, while
     * the full BigDecimal is the divider for each subitem. Both lists are cleared so nothing
     * carries over from an earlier load.
     */
    private void setData(Voucher voucher, VoucherItemGroup vig)
    // --------------------------------------------
    {
        changed = false;
        this.voucher = voucher;
        this.vig     = vig;

        BigDecimal pocet = vig.viMaster.mnozstvo;
        jPocet.setInteger(pocet.intValue());
        jNazov.setText(vig.viMaster.znazov);
        jVyrcislo.setText(vig.viMaster.vyrcislo);

        sadaItems.clear();
        removedVoucherItems.clear();
        for (int i = 0; i < vig.subitems.size(); i++)
        {
            VoucherItem vi = vig.subitems.get(i);
            // Subitems flagged zmazany are left out, so they are neither shown nor written again.
            if (!vi.zmazany)
                sadaItems.add(new SadaItem(vi, pocet));
        }

        jTable.getTableModel().refreshSafe();
        jTable.toLastRow();
    }

    /**
     * Checks run in order: pending barcode text, an earlier save, name, count, serial number when
     * the config requires it, and at least one item. Pending text in the barcode field is inserted
     * and the save refused, so the user sees the new item before confirming again.
     */
    public boolean doSave() throws Exception
    // -----------------------------------
    {
        if (!jBarcode.isEmpty())
        {
            insertBarcode(jBarcode.getText());
            return false;
        }

        // changed becomes true before the voucher is touched, so once a save has got that far,
        // even if it then threw, the panel refuses to write again, since the voucher may already
        // hold part of the changes.
        if (changed)
            return TngSwing.msgNovalid(Nat.x("Pri ukladaní sady došlo k chybe"));

        if (jNazov.isEmpty())
            return TngSwing.msgNovalid(Nat.x("Zadajte názov sady"), jNazov);

        int pocet = jPocet.getInteger();
        if (pocet == 0)
            return TngSwing.msgNovalid(Nat.x("Zadajte počet"), jBarcode);

        String vyrcislo = TngUtilities.emptyToNull(jVyrcislo.getText());
        if (KasaShare.config.povinneVyrcisloSady && vyrcislo == null)
            return TngSwing.msgNovalid(Nat.x("Zadajte sériové číslo sady"), jBarcode);

        if (sadaItems.size() == 0)
            return TngSwing.msgNovalid(Nat.x("Sada neobsahuje žiadnu položku"), jBarcode);

        BigDecimal multiplier = new BigDecimal(pocet);
        String nazov = TngUtilities.emptyToNull(jNazov.getText());
        // After writing, prices are recalculated over the local connection and the group reloaded
        // from the voucher so it reflects the new rows.
        changed = true;
        updateItemsToVoucher(multiplier, nazov, vyrcislo);
        voucher.recalcCenyUnknown(KasaShare.connectionLocal);
        vig.reload(voucher);
        return true;
    }

    private void updateItemsToVoucher(BigDecimal multiplier, String nazov, String vyrcislo)
    // --------------------------------------------------------------------------------------
    {
        int sada = vig.viMaster.sada;
        String predavac = vig.viMaster.predavac;
        // Insert position just past the group, e.g. rowMaster 5 with two subitems gives 7; after
        // the row++ below, new items go to 8, 9 and so on.
        int row = vig.rowMaster + vig.subitems.size();

        // The master's quantity holds the set count; its product's sledovatVyrcislo follows the
        // config's serial-number requirement.
        vig.viMaster.mnozstvo = multiplier;
        vig.viMaster.znazov  = nazov;
        vig.viMaster.vyrcislo = vyrcislo;
        vig.viMaster.tovar.sledovatVyrcislo = KasaShare.config.povinneVyrcisloSady;

        // A group without subitems is a new set, so the master itself is inserted at row, which
        // then equals rowMaster.
        if (vig.subitems.size() == 0)
            voucher.add(row, vig.viMaster);
        row++;

        for (int i = 0; i < sadaItems.size(); i++)
        {
            SadaItem item = sadaItems.get(i);
            BigDecimal mnozstvo = multiplier.multiply(item.mnJedn);
            // New items are inserted in order with the master's sada number and predavac. A loaded
            // item is changed only when its new total differs, e.g. per-set 2 with count 3 against
            // a stored 5 calls changeMnozstvo with 6.
            if (item.viOrig == null)
            {
                VoucherItem n = new VoucherItem(item.tovar, mnozstvo, voucher.censkup);
                n.sada = sada;
                n.predavac = predavac;
                voucher.add(row++, n);
            }
            else if (mnozstvo.compareTo(item.viOrig.mnozstvo) != 0)
            {
                item.viOrig.changeMnozstvo(mnozstvo);
            }
        }

        // Removed items are deleted from the voucher when the cashier has PRAVO_MAZAT, otherwise
        // only flagged zmazany and kept.
        boolean del = KasaShare.hasAccess(Pokladnik.PRAVO_MAZAT);
        for (int i = 0; i < removedVoucherItems.size(); i++)
        {
            VoucherItem vi = removedVoucherItems.get(i);
            if (del)
                voucher.remove(vi);
            else
                vi.zmazany = true;
        }
    }

    /**
     * Returns whether doSave reached the writing stage; the dialog's own result is not used.
     */
    public static boolean runModal(Voucher voucher, VoucherItemGroup vig)
    // ------------------------------------------------------------------
    {
        PanelSada p = new PanelSada();
        p.setData(voucher, vig);
        TngDlg.runModal(p, 83);
        return p.changed;
    }
}
