/*
 * Holds one company's name, address, contact and tax identifiers as public string fields and
 * renders them as newline-separated text. Both text builders share private helpers that push each
 * line through appendLine, which drops null or empty values, so missing fields leave no blank
 * lines. Business identifiers are added only on request, and the VAT number is cut to its first
 * comma-separated entry.
 */
package kasa;

import library.Nat;

import plugin.Czech;

import static library.TngUtilities.isEmpty;
import static library.TngUtilities.strExt;

// data adresy (firmy)
public class Adresa {

    public String nazov1;
    public String nazov2;
    public String ulica;
    public String mesto;
    public String psc;
    public String telefon;
    public String fax;
    public String email;
    public String ico;
    /**
     * May hold several comma-separated numbers; getIdcdphDefault picks the first one for printing.
     */
    public String icdphs;
    public String dicdu;
    public String liehEvc;  //  evidenčné číslo registrácie v liehovarníckej evidencie


    public void clear ()
    {
        nazov1 = null;
        nazov2 = null;
        ulica = null;
        mesto = null;
        psc = null;
        telefon = null;
        fax = null;
        email = null;
        ico = null;
        icdphs = null;
        dicdu = null;
        liehEvc = null;
    }


    /**
     * A null source clears every field instead of throwing, so callers can copy an absent address
     * directly.
     */
    public void copyFrom ( Adresa z )
    {
        if (z == null){
            clear();
            return;
        }

        nazov1 = z.nazov1;
        nazov2 = z.nazov2;
        ulica = z.ulica;
        mesto = z.mesto;
        psc = z.psc;
        telefon = z.telefon;
        fax = z.fax;
        email = z.email;
        ico = z.ico;
        icdphs = z.icdphs;
        dicdu = z.dicdu;
        liehEvc = z.liehEvc;
    }


    /**
     * Returns the first comma-separated entry, trimmed, or "" for null or empty input; for example
     * " SK1 , CZ2" gives "SK1".
     */
    public String getIdcdphDefault ()
    {
        if (icdphs == null || icdphs.length() == 0)
            return "";

        String h = icdphs.trim();
        int p = h.indexOf(',');
        if (p < 0)
            return h;
        return h.substring(0, p).trim();
    }

    public String getNazovOneLine() { return strExt(nazov1, ", ", nazov2); }

    public String getNazovMultiLine() { return strExt(nazov1, "\n", nazov2); }

    /**
     * Name lines come first, then street, postal code with city, contacts and, when requested,
     * business identifiers.
     */
    public String getNazovAdresaAndData(boolean bussinessData)
    {
        StringBuilder h = new StringBuilder(250);
        appendLine(h, nazov1);
        appendLine(h, nazov2);
        formatAdresa(h);
        formatKontakt(h);
        if (bussinessData)
            formatBussinessData(h);
        return h.toString();
    }

    public String getAdresaAndData(boolean bussinessData)
    {
        StringBuilder h = new StringBuilder(250);
        formatAdresa(h);
        formatKontakt(h);
        if (bussinessData)
            formatBussinessData(h);
        return h.toString();
    }

    
    private void formatAdresa(StringBuilder h)
    {
        appendLine(h, ulica);
        appendLine(h, strExt(psc, " ", mesto));
    }


    private void formatKontakt(StringBuilder h)
    {
        if (!isEmpty(telefon)) appendLine(h, Nat.x("Tel.: %1", telefon));
        if (!isEmpty(fax))     appendLine(h, Nat.x("Fax: %1", fax));
        if (!isEmpty(email))   appendLine(h, Nat.x("Email: %1", email));
    }


    private void formatBussinessData(StringBuilder h)
    {
        if (!isEmpty(ico)) appendLine(h, Nat.x("IČO: %1", ico));

        String icdph = getIdcdphDefault();
        if (!isEmpty(icdph)) appendLine(h, Nat.x("IČ DPH: %1", icdph));

        // The DIČ line is left out whenever Czech.isCzech() returns true.
        if (!isEmpty(dicdu) && !Czech.isCzech())
            appendLine(h, Nat.x("DIČ: %1", dicdu));

        if (!isEmpty(liehEvc))  appendLine(h, Nat.x("EVČ liehu: %1", liehEvc));
    }


    /**
     * Adds a newline only before a line that is not the first, so the result has no leading or
     * trailing newline: nazov1 "A", empty nazov2 and ulica "B" give "A\nB".
     */
    private void appendLine(StringBuilder h, String line)
    {
        if (line == null || line.length() == 0)
            return;

        if (h.length() > 0)
            h.append('\n');

        h.append(line);
    }
}
