/*
 * Dialog panel that edits three search values, name, code and barcode, in a parameter object owned
 * by the caller. doBeforeShow loads the fields from it, and doSave clears it and writes them back.
 * A scanned barcode only fills the barcode field, and it takes effect when the dialog is saved.
 */
package panels.tables;

import devices.Readers;
import devices.ReadersListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.Barcode;

import library.Nat;
import library.TngParams;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextFieldUpperCase;

/**
 * Filter na ucty
 */
public class PanelUcetRowsFilter extends TngPanel implements ReadersListener
{
    /**
     * The keys Kod, Nazov and Ean are written as literals with the same text as PanelTovarEdit's
     * FILTER_KOD, FILTER_NAZOV and FILTER_EAN constants.
     */
    private TngParams filter;
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private TngTextFieldUpperCase jNazov = new TngTextFieldUpperCase(50);
    private TngTextFieldUpperCase jKod = new TngTextFieldUpperCase(20);
    private TngTextFieldUpperCase jEan = new TngTextFieldUpperCase(16);
    private TngLabel jLabelNazov = new TngLabel();
    private TngLabel jLabelKod = new TngLabel();
    private TngLabel jLabelEan = new TngLabel();
    /**
     * Konstruktor
     */
    public PanelUcetRowsFilter(TngParams filter)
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
        setTitle(Nat.x("Vyhľadanie účtu"));
        jLabelNazov.setText(Nat.x("Názov tovaru"));
        jLabelKod.setText(Nat.x("Kód tovaru"));
        jLabelEan.setText(Nat.x("Čiarový kód"));
        // Labels sit in column 0 and fields in column 1 on rows 0 to 2; text fields stretch with
        // the width, and only the last row drops the bottom inset.
        this.add(jLabelNazov, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jNazov, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jLabelKod, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
        this.add(jKod, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
        this.add(jLabelEan, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        this.add(jEan, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jNazov.setColumns(40);
        setOptimalSize();
    }
    /**
     * Nastavi hodnotu parametrov
     */
    public boolean doBeforeShow()
    {
        jKod.setText(filter.getString("Kod"));
        jNazov.setText(filter.getString("Nazov"));
        jEan.setText(filter.getString("Ean"));
        return true;
    }
    /**
     * Nastavi parametre podla hodnot
     */
    public boolean doSave() throws Exception
    {
        // Clearing removes every other key the caller may have put in the object, so only these
        // three remain after saving, empty texts included.
        filter.clear();
        filter.setString("Kod", jKod.getText());
        filter.setString("Nazov", jNazov.getText());
        filter.setString("Ean", jEan.getText());
        return true;
    }
    /**
     * Nacital kod
     */
    public void codeReaded(Object device, String code, int type)
    {
        // Non-barcode reads only show a message; barcodes go through Barcode.getGtinSafe into the
        // field.
        if (type == Readers.TYPE_BARCODE) {
            jEan.setText(Barcode.getGtinSafe(code));
        } else Readers.showMsgUnusedCode(code);
    }
}
