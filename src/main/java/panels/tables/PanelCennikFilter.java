/*
 * Edits the price-list search filter of name, code, barcode, goods group and category, stored in a
 * shared TngParams under the PanelCennikSelect keys. doBeforeShow fills the fields from the params
 * and disables the category combo when the lock flag is set. doSave clears the params and writes
 * them anew, carrying a locked category and the lock flag across the clear. As a ReadersListener
 * it also takes codes from reader devices and puts a scanned barcode into the barcode field.
 */
package panels.tables;

import devices.Readers;
import devices.ReadersListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;

import kasa.Barcode;
import kasa.VoucherTovar;

import library.Nat;
import library.TngParams;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextFieldUpperCase;

/**
 * Filter of the price list. A category locked by the caller (KategoriaLock) cannot be changed.
 */
public class PanelCennikFilter extends TngPanel implements ReadersListener
{
    /**
     * Shared with the caller and rewritten by doSave, so keys other than the five fields and the
     * lock flag do not survive a save.
     */
    private TngParams filter;
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private TngTextFieldUpperCase jNazov = new TngTextFieldUpperCase(50);
    private TngTextFieldUpperCase jKod = new TngTextFieldUpperCase(20);
    private TngTextFieldUpperCase jEan = new TngTextFieldUpperCase(16);
    private TngTextFieldUpperCase jTovskup = new TngTextFieldUpperCase(6);
    private TngComboBox jKategoria = new TngComboBox();
    private TngLabel jLabelNazov = new TngLabel();
    private TngLabel jLabelKod = new TngLabel();
    private TngLabel jLabelEan = new TngLabel();
    private TngLabel jLabelTovskup = new TngLabel();
    private TngLabel jLabelKategoria = new TngLabel();

    public PanelCennikFilter(TngParams filter)
    {
        try {
            this.filter = filter;
            jbInit();
        } catch (Exception e) {
            TngSwing.exceptionShow(e);
        }
    }

    private void jbInit() throws Exception
    {
        setLayout(gridBagLayout1);
        setTitle(Nat.x("Vyhľadanie tovaru"));
        jLabelNazov.setText(Nat.x("Názov tovaru"));
        jLabelKod.setText(Nat.x("Kód tovaru"));
        jLabelEan.setText(Nat.x("Čiarový kód"));
        jLabelTovskup.setText(Nat.x("Tovarová skupina"));
        jLabelKategoria.setText(Nat.x("Kategória"));
        TngLabel[] labels = {jLabelNazov, jLabelKod, jLabelEan, jLabelTovskup, jLabelKategoria};
        for (int i = 0; i < labels.length; i++)
            this.add(labels[i], new GridBagConstraints(0, i, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jNazov, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jKod, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jEan, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jTovskup, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jKategoria, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jKategoria.setModel(new DefaultComboBoxModel<>(VoucherTovar.TEXT_KATEG_ALL_WITH_EMPTY));
        jNazov.setColumns(40);
        setOptimalSize();
    }

    public boolean doBeforeShow()
    {
        jKod.setText(filter.getString(PanelCennikSelect.FILTER_KOD));
        jNazov.setText(filter.getString(PanelCennikSelect.FILTER_NAZOV));
        jTovskup.setText(filter.getString(PanelCennikSelect.FILTER_TOVSKUP));
        jEan.setText(filter.getString(PanelCennikSelect.FILTER_EAN));
        jKategoria.setText(filter.getString(PanelCennikSelect.FILTER_KATEGORIA));
        // A locked category is shown but cannot be changed here.
        jKategoria.setEnabled(!isKategoriaLock());
        return true;
    }

    private boolean isKategoriaLock()
    {
        // A missing flag counts as not locked.
        return filter.getBoolean(PanelCennikSelect.FILTER_KATEGORIA_LOCK, false);
    }

    public boolean doSave() throws Exception
    {
        boolean lock = isKategoriaLock();
        // Read before the clear, which would otherwise lose the locked value; when locked, the
        // stored category wins over whatever the combo shows.
        String kategoria = lock ? filter.getString(PanelCennikSelect.FILTER_KATEGORIA) : jKategoria.getText();
        // Clearing first drops every key this panel does not write, so no older condition lingers
        // after a save.
        filter.clear();
        filter.setString(PanelCennikSelect.FILTER_KOD, jKod.getText());
        filter.setString(PanelCennikSelect.FILTER_NAZOV, jNazov.getText());
        filter.setString(PanelCennikSelect.FILTER_TOVSKUP, jTovskup.getText());
        filter.setString(PanelCennikSelect.FILTER_EAN, jEan.getText());
        filter.setString(PanelCennikSelect.FILTER_KATEGORIA, kategoria);
        if (lock)
            filter.setBoolean(PanelCennikSelect.FILTER_KATEGORIA_LOCK, true);
        return true;
    }

    public void codeReaded(Object device, String code, int type)
    {
        // Only barcode scans fill the field, and the code goes through Barcode.getGtinSafe first;
        // any other reader type is reported as an unused code and changes nothing.
        if (type == Readers.TYPE_BARCODE)
            jEan.setText(Barcode.getGtinSafe(code));
        else
            Readers.showMsgUnusedCode(code);
    }
}
