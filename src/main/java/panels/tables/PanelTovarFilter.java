/*
 * Dialog panel that edits the product filter parameters shared with PanelTovarEdit. The
 * constructor keeps a reference to the caller's parameter object and builds the form. doBeforeShow
 * copies the current values into the fields, and doSave clears the parameters and writes every
 * field back under the PanelTovarEdit filter keys. A barcode scanned while the dialog is open only
 * fills the EAN field, and it takes effect when the dialog is saved.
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
 * Filter tovarov
 */
public class PanelTovarFilter extends TngPanel implements ReadersListener
{
    /**
     * Owned by the caller and changed in place; PanelTovarEdit reads it in getFilter after the
     * dialog closes.
     */
    private TngParams filter;
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private TngTextFieldUpperCase jNazov = new TngTextFieldUpperCase(50);
    private TngTextFieldUpperCase jKod = new TngTextFieldUpperCase(20);
    private TngTextFieldUpperCase jEan = new TngTextFieldUpperCase(16);
    private TngTextFieldUpperCase jTovskup = new TngTextFieldUpperCase(6);
    private TngComboBox jKategoria = new TngComboBox();
    private TngComboBox jNeaktivna = new TngComboBox();
    private TngLabel jLabelEan = new TngLabel();
    private TngLabel jLabelKategoria = new TngLabel();
    private TngLabel jLabelTovskup = new TngLabel();
    private TngLabel jLabelKod = new TngLabel();
    private TngLabel jLabelNazov = new TngLabel();
    private TngLabel jLabelStav = new TngLabel();
    /**
     * Konstruktor
     */
    public PanelTovarFilter(TngParams filter)
    {
        try {
            this.filter = filter;
            // If building the form throws, the error is shown and the panel stays as far as it
            // got.
            jbInit();
        } catch (Exception e) {
            TngSwing.exceptionShow(e);
        }
    }
    /**
     * Vytvori
     */
    private void jbInit() throws Exception
    {
        setLayout(gridBagLayout1);
        setTitle(Nat.x("Vyhľadanie tovaru"));
        jLabelNazov.setText(Nat.x("Názov tovaru"));
        jLabelKod.setText(Nat.x("Kód tovaru"));
        jLabelEan.setText(Nat.x("Čiarový kód"));
        jLabelKategoria.setText(Nat.x("Kategória"));
        jLabelTovskup.setText(Nat.x("Tovarová skupina"));
        jLabelStav.setText(Nat.x("Stav"));
        // Two-column grid: labels in column 0, right-aligned with a 10-pixel gap, and fields in
        // column 1 on rows 0 to 5 in the order name, code, EAN, group, category, state. Text
        // fields stretch with the dialog width while the combos keep their own width, and only the
        // last row has no bottom inset.
        this.add(jNazov, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jKod, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jEan, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jTovskup, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jLabelEan, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jLabelKategoria, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jLabelTovskup, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jLabelKod, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jLabelNazov, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jKategoria, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jNeaktivna, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jLabelStav, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        //combo
        jKategoria.setModel(new DefaultComboBoxModel<>(VoucherTovar.TEXT_KATEG_ALL_WITH_EMPTY));
        jNeaktivna.setModel(new DefaultComboBoxModel<>(VoucherTovar.TEXT_AKTIVNA_ALL_WITH_EMPTY));
        jNazov.setColumns(40);
        // setOptimalSize runs last, after the fields, labels, combo lists and the widened name
        // field are in place, so the size reflects them.
        setOptimalSize();
    }
    /**
     * Nastavi hodnotu parametrov
     */
    public boolean doBeforeShow()
    {
        // Each field shows the current value of its key, so reopening the dialog shows the last
        // applied filter, including the active-only state set by PanelTovarEdit.
        jKod.setText(filter.getString(PanelTovarEdit.FILTER_KOD));
        jNazov.setText(filter.getString(PanelTovarEdit.FILTER_NAZOV));
        jTovskup.setText(filter.getString(PanelTovarEdit.FILTER_TOVSKUP));
        jEan.setText(filter.getString(PanelTovarEdit.FILTER_EAN));
        jKategoria.setText(filter.getString(PanelTovarEdit.FILTER_KATEGORIA));
        jNeaktivna.setText(filter.getString(PanelTovarEdit.FILTER_NEAKTIVNA));
        return true;
    }
    /**
     * Nastavi parametre podla hodnot
     */
    public boolean doSave() throws Exception
    {
        // Clearing first drops any other keys in the shared object. All six keys are then written,
        // empty texts included, and PanelTovarEdit.getFilter skips empty code, name, group and EAN
        // values.
        filter.clear();
        filter.setString(PanelTovarEdit.FILTER_KOD, jKod.getText());
        filter.setString(PanelTovarEdit.FILTER_NAZOV, jNazov.getText());
        filter.setString(PanelTovarEdit.FILTER_TOVSKUP, jTovskup.getText());
        filter.setString(PanelTovarEdit.FILTER_EAN, jEan.getText());
        filter.setString(PanelTovarEdit.FILTER_KATEGORIA, jKategoria.getText());
        filter.setString(PanelTovarEdit.FILTER_NEAKTIVNA, jNeaktivna.getText());
        // Always returns true, so saving is never refused here.
        return true;
    }
    /**
     * Nacital kod
     */
    public void codeReaded(Object device, String code, int type)
    {
        // Only barcodes are used: the code goes through Barcode.getGtinSafe into the EAN field,
        // and other reader types just show a message.
        if (type == Readers.TYPE_BARCODE) {
            jEan.setText(Barcode.getGtinSafe(code));
        } else Readers.showMsgUnusedCode(code);
    }
}
