/*
 * Represents a bank account from c_fin as a combo-box item and fills a TngComboBox with such
 * items. setUcet builds the list with a leading entry whose kod is null, loads accounts of
 * categories B and D and selects the requested code. When that code is not in the list it appends
 * a placeholder. Items compare by kod alone, which lets a freshly built placeholder find the
 * matching loaded entry. load fetches one account and returns a placeholder on a missing row or
 * error.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

import library.Nat;
import library.TngConnection;

import swing.TngSwing;
import swing.component.TngComboBox;

import static library.TngUtilities.emptyToNull;
import static library.TngUtilities.isEmpty;
import static library.TngUtilities.strExt;

// objekt, ktorý reprezentuje bankový účet na výber v cmb liste

public class BankUcet {

    public String kod;
    public String nazov;
    public String iban;
    public String bic;
    public String ucetOldFormat;    // účet vo formáte: prefix-číslo/kód banky


    public BankUcet ( String kod, String nazov, String iban, String bic, String ucetOldFormat)
    {
        this.kod = kod;
        this.nazov = nazov;
        this.iban = iban;
        this.bic = bic;
        this.ucetOldFormat = ucetOldFormat;
    }


    /**
     * Returns null when nothing is selected, and also for the leading entry, whose kod is null.
     */
    public static String getSelectedKod ( TngComboBox jKodBankUcet )
    {
        BankUcet p = (BankUcet) jKodBankUcet.getSelectedItem();
        if (p == null)
            return null;
        return p.kod;
    }


    // nastavenie položiek účty do zoznamu
    public static void setUcet ( TngComboBox jKodBankUcet, String setKod, TngConnection connection )
    {
        // An empty code is treated as null, which selects the first entry.
        setKod = emptyToNull(setKod);
        final Vector<BankUcet> ucty = new Vector<BankUcet>();
        ucty.add(new BankUcet(null, Nat.x("žiaden"), null, null, null));

        Statement st = null;
        try{
            st = connection.execStatement(st,
                    "SELECT xx,nazov,bankiban,bankswift,bankprefix,bankucet,bankkod FROM c_fin WHERE xx IS NOT NULL " +
                    "AND kategoria IN('B','D') ORDER BY xx");

            ResultSet rs = st.getResultSet();
            while(rs.next()){
                String kod = rs.getString(1);
                String nazov = rs.getString(2);
                String iban = rs.getString(3);
                String bic = rs.getString(4);
                
                String oldprefix = rs.getString(5);
                String olducet = rs.getString(6);
                String oldbankkod = rs.getString(7);
                String ucet = createUcetOldFormat(oldprefix, olducet, oldbankkod);
                ucty.add(new BankUcet(kod, nazov, iban, bic, ucet));
            }
        }catch(Throwable e){
            TngSwing.exceptionShow(e);
        }finally{
            connection.close(st);
        }

        jKodBankUcet.setModel(new DefaultComboBoxModel<BankUcet>(ucty));
        if (setKod == null){
            jKodBankUcet.setSelectedIndex(0);
            return;
        }

        // Through equals, the placeholder matches any loaded entry with the same kod; only when
        // the TngComboBox overload returns false is it appended to ucty and selected.
        BankUcet p = new BankUcet(setKod, Nat.x("Neznámy kód bankového účtu"), null, null, null);
        if (jKodBankUcet.setSelectedItem(p, -1))
            return;

        ucty.add(p);
        jKodBankUcet.setSelectedItem(p);
    }


    // načítanie účtu podľa kodu
    public static BankUcet load ( String kod, TngConnection connection )
    {
	PreparedStatement st = null;
	try{
	    // Reads at most one row, with the code bound as a parameter.
	    st = connection.prepareStatement("SELECT nazov,bankiban,bankswift,bankprefix,bankucet,bankkod FROM c_fin WHERE xx=?");
	    st.setString(1, kod);
	    st.execute();

	    ResultSet rs = st.getResultSet();
	    if (rs.next()){
		String nazov = rs.getString(1);
                String iban = rs.getString(2);
                String bic = rs.getString(3);

                String oldprefix = rs.getString(4);
                String olducet = rs.getString(5);
                String oldbankkod = rs.getString(6);
                String ucet = createUcetOldFormat(oldprefix, olducet, oldbankkod);
		return new BankUcet(kod, nazov, iban, bic, ucet);
	    }
	}catch(Throwable e){
	    TngSwing.exceptionShow(e);
	}finally{
	    connection.close(st);
	}
	// Reached when no row matches or an error was shown, so the caller still receives an object
	// carrying the requested kod.
	return new BankUcet(kod, Nat.x("Neznámy kód bankového účtu"), null, null, null);
    }


    // vráti údaj o bankovom účte v starom formáte
    private static String createUcetOldFormat ( String oldprefix, String olducet, String oldbankkod )
    {
        // Returns null when the account number is empty, whatever the prefix; otherwise prefix
        // "19", number "123456" and bank code "0200" give "19-123456/0200", and each missing part
        // is omitted together with its separator.
        if (isEmpty(olducet))
            return null;
        if (!isEmpty(oldprefix))
            olducet = oldprefix + "-" + olducet;
        if (!isEmpty(oldbankkod))
            olducet += "/" + oldbankkod;
        return olducet;
    }


    // pri výbere v comboboxe zobrazuje sa
    @Override
    public String toString()
    {
        // Combo-box label built from kod and nazov with strExt and a " - " separator.
        String h = nazov;
        return strExt(kod, " - ", h);
    }


    // definovaná a potrebná pre správny výber v setSelectedItem()
    @Override
    public boolean equals ( Object o )
    {
        // A null kod equals only another null kod, so the leading entry matches any item without a
        // code; other fields are ignored.
        if (o instanceof BankUcet){
            BankUcet obj = (BankUcet) o;
            if (kod == null)
                return obj.kod == null;
            return kod.equals(obj.kod);
        }
        return false;
    }
}
