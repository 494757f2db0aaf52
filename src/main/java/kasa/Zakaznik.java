/*
 * Holds one customer, identified by a card code and optionally linked to an odberatel Firma,
 * loaded from the ECR_ZAK table. load first clears all state and looks for an exact match on xx.
 * If that fails, it tries rows whose xx works as a SQL like pattern for the code, taking the
 * longest first. When the row names a firma, odberatel.load fills the company part. The check,
 * discount and address helpers then read these fields, and a firm odberatel decides over card
 * values for discount and price group. clear, copyFrom and load each touch every field, so a new
 * field must be added to all three.
 */
package kasa;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import library.Filter;
import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import swing.TngSwing;

public class Zakaznik
{
    // Talos functionality.
    public static final char TALOS_REZIM_NONE = 0;
    /**
     * Values load can place in kartaTalosRezim from the first character of the talos_rezim column;
     * '\0' is passed as the default, which equals TALOS_REZIM_NONE.
     */
    public static final char TALOS_REZIM_ZLAVA = 'A';
    public static final char TALOS_REZIM_PLATBA = 'B';


    // Karta.
    private boolean kartaExists;
    /**
     * The code as entered, kept even when no row matches; it may contain like wildcards, see
     * hasKartaWildChars.
     */
    public String kartaKod;
    /**
     * The xx of the matched row, which differs from kartaKod when the row came from the like
     * fallback.
     */
    private String kartaMaska;
    /**
     * Holds a placeholder until a row is read, then the row's nazov, which may be null; null
     * together with kartaExists marks a card isKartaEmpty reports.
     */
    public String kartaMeno;
    public Date kartaNarodeniny;
    /**
     * A zero discount is stored as null through zeroToNull.
     */
    public BigDecimal kartaZlava;
    /**
     * Set by any non-empty zrusit_zlavy value; canZlava reads it only when odberatel is not a
     * firm.
     */
    public boolean kartaZrusitZlavy;
    public boolean kartaZaslatPonuky;
    public String kartaXp;
    public String kartaTelefon;
    public String kartaEmail;
    public String kartaPoznamka;
    public char kartaTalosRezim; // Zero or TALOS_REZIM_*.
    /**
     * Validity bounds checked by kartaCheckForUse; null means no bound on that side.
     */
    public Date kartaPlatnostOd;
    public Date kartaPlatnostDo;

    public String kartaUlica;
    public String kartaPsc;
    public String kartaMesto;
    public String kartaStat;
    public String kartaAdresa;


    // Odberatel.
    public Firma odberatel = new Firma();


    /**
     * Resets every field and clears odberatel in place rather than replacing it, so other holders
     * of that Firma see the cleared state.
     */
    public void clear()
    {
        kartaExists = false;
        kartaKod = null;
        kartaMaska = null;
        kartaMeno = null;
        kartaNarodeniny = null;
        kartaZlava = null;
        kartaZrusitZlavy = false;
        kartaZaslatPonuky = false;
        kartaXp = null;
        kartaTelefon = null;
        kartaEmail = null;
        kartaPoznamka = null;
        kartaTalosRezim = 0;
        kartaPlatnostOd = null;
        kartaPlatnostDo = null;

        kartaUlica = null;
        kartaPsc = null;
        kartaMesto = null;
        kartaStat = null;
        kartaAdresa = null;

        odberatel.clear();
    }

    /**
     * Assigns references, so both customers share the same Date and BigDecimal objects; odberatel
     * goes through its own copyFrom, and a null source clears this one.
     */
    public void copyFrom(Zakaznik z)
    {
        if(z == null) { clear(); return; }

        kartaExists = z.kartaExists;
        kartaKod = z.kartaKod;
        kartaMaska = z.kartaMaska;
        kartaMeno = z.kartaMeno;
        kartaNarodeniny = z.kartaNarodeniny;
        kartaZlava = z.kartaZlava;
        kartaZrusitZlavy = z.kartaZrusitZlavy;
        kartaZaslatPonuky = z.kartaZaslatPonuky;
        kartaXp = z.kartaXp;
        kartaTelefon = z.kartaTelefon;
        kartaEmail = z.kartaEmail;
        kartaPoznamka = z.kartaPoznamka;
        kartaTalosRezim = z.kartaTalosRezim;
        kartaPlatnostOd = z.kartaPlatnostOd;
        kartaPlatnostDo = z.kartaPlatnostDo;

        kartaUlica = z.kartaUlica;
        kartaPsc = z.kartaPsc;
        kartaMesto = z.kartaMesto;
        kartaStat = z.kartaStat;
        kartaAdresa = z.kartaAdresa;

        odberatel.copyFrom(z.odberatel);
    }


    /**
     * Builds a condition true when field starts with karta, or when field, read as a like pattern,
     * matches karta, so mask rows also qualify. For karta O'1 the second part reads 'O''1' like
     * field. A null karta becomes the text null there.
     */
    public static String filterKartaBegin(String field, String karta)
    {
        String f1 = Filter.startsWith(field, karta);
        // Quotes are doubled so the card code stays a single SQL literal.
        String f2 = "'" + String.valueOf(karta).replace("'", "''") + "' like " + field;
        return '(' + f1 + " or " + f2 + ')';
    }


    /**
     * Returns true when a row is found and, if it names a firma, the odberatel also loads. It
     * returns false for an empty code, no match, or a failed odberatel load.
     */
    public boolean load(TngConnection connection, String karta) throws Exception
    {
        clear();
        kartaKod = karta;
        // kartaKod is set before this return so callers can still report the entered code.
        if(karta == null || karta.length() == 0) { return false; }
        // Lets toString show a name when no row matches; isKartaEmpty is unaffected because
        // kartaExists stays false.
        kartaMeno = Nat.x("Neznáma karta");

        PreparedStatement st = null;
        try {
            String columns = "xx,firma,pobocka,nazov,narodeniny,zlava,zrusit_zlavy,zaslat_ponuky,talos_rezim,xp,telefon,email,poznamka,datum_od,datum_do,ulica,psc,mesto,stat,adresa";
            st = connection.prepareStatement("SELECT "+columns+" FROM ECR_ZAK WHERE xx=?");
            st.setString(1, karta);
            st.execute();
            ResultSet rs = st.getResultSet();
            if(!rs.next()) {
                // Fall back to card masks matching the code, the most specific first.
                connection.close(st); st = null;
                // Here the parameter is the text and xx the pattern, so karta 1234 matches rows
                // 123% and 12%. length(xx) desc picks 123%, and xx breaks ties between equal
                // lengths.
                st = connection.prepareStatement("SELECT "+columns+" FROM ECR_ZAK WHERE ? like xx ORDER BY length(xx) desc,xx");
                st.setString(1, karta);
                st.execute();
                rs = st.getResultSet();
                if(!rs.next()) { return false; }
            }

            // Only the first row is read; further matching masks are ignored.
            kartaExists = true;
            kartaMaska = rs.getString(1);
            String firmaKod = TngUtilities.emptyToNull(rs.getString(2));
            String firmaPobocka = TngUtilities.emptyToNull(rs.getString(3));
            kartaMeno = TngUtilities.emptyToNull(rs.getString(4));
            kartaNarodeniny = rs.getTimestamp(5);
            kartaZlava = KasaUtilities.zeroToNull(rs.getBigDecimal(6));
            // Any non-empty value counts as true.
            kartaZrusitZlavy = TngUtilities.emptyToNull(rs.getString(7)) != null;
            kartaZaslatPonuky = TngUtilities.emptyToNull(rs.getString(8)) != null;
            kartaTalosRezim = TngUtilities.strFirstChar(rs.getString(9), '\0');
            kartaXp = TngUtilities.emptyToNull(rs.getString(10));
            kartaTelefon = TngUtilities.emptyToNull(rs.getString(11));
            kartaEmail = TngUtilities.emptyToNull(rs.getString(12));
            kartaPoznamka = TngUtilities.emptyToNull(rs.getString(13));
            kartaPlatnostOd = rs.getTimestamp(14);
            kartaPlatnostDo = rs.getTimestamp(15);
            kartaUlica = TngUtilities.emptyToNull(rs.getString(16));
            kartaPsc = TngUtilities.emptyToNull(rs.getString(17));
            kartaMesto = TngUtilities.emptyToNull(rs.getString(18));
            kartaStat = TngUtilities.emptyToNull(rs.getString(19));
            kartaAdresa = TngUtilities.emptyToNull(rs.getString(20));

            // Removes carriage returns, so CR LF line ends become plain newlines.
            kartaPoznamka = TngUtilities.deleteCharAll(kartaPoznamka, '\r');
            kartaAdresa = TngUtilities.deleteCharAll(kartaAdresa, '\r');

            // Without a firma the card alone is the customer, and odberatel stays as clear() left
            // it.
            if(firmaKod == null) { return true; }

            // Closed before the company load runs its own queries on this connection; null keeps
            // the finally block from closing it again.
            connection.close(st); st = null;

            // If the company fails to load, the card fields stay filled and kartaExists stays
            // true, yet false is returned.
            if(odberatel.load(connection, firmaKod, firmaPobocka)) { return true; }
            return false;
        } finally { connection.close(st); }
    }


    /**
     * Each part is built only when present: the card text from isKarta, the firm text from
     * isOdberatel.
     */
    @Override public String toString()
    {
        String k = null, f = null;
        if(isKarta()) { k = Nat.x("Karta: %1", TngUtilities.strExt(kartaKod, " ", kartaMeno)); }
        if(isOdberatel()) { f = Nat.x("Firma: %1", odberatel); }
        return TngUtilities.strExt(k, "; ", f);
    }


    /**
     * True for any non-empty code, even with no matching row; kartaExists tells whether a row was
     * found.
     */
    public boolean isKarta()
    {
        return kartaKod != null && kartaKod.length() != 0;
    }


    public void setKartaExists()
    {
        kartaExists = true;
    }


    public boolean kartaExists()
    {
        return kartaExists;
    }


    /**
     * False when no row exists at all; true only for a found row without nazov.
     */
    public boolean isKartaEmpty()
    {
        if(!kartaExists) { return false; }
        return kartaMeno == null;
    }


    /**
     * Checks in order: the row exists, the card is not empty, the start date, then the end date.
     * The first failure shows msgNovalid focused on the given component and returns its result;
     * true when all pass.
     */
    public boolean kartaCheckForUse(Component focusKartaKod)
    {
        if(!kartaExists) { return TngSwing.msgNovalid(Nat.x("Karta %1 neexistuje", kartaKod), focusKartaKod); }
        if(isKartaEmpty()) { return TngSwing.msgNovalid(Nat.x("Karta %1 nie je nikomu pridelená", kartaKod), focusKartaKod); }

        if(kartaPlatnostOd != null && TngUtilities.dateDifferenceDays(new Date(), kartaPlatnostOd) < 0) {
            return TngSwing.msgNovalid(Nat.x("Karta %1 bude platná od %2", kartaKod, TngUtilities.dateToStr(kartaPlatnostOd)), focusKartaKod);
        }
        if(kartaPlatnostDo != null && TngUtilities.dateDifferenceDays(kartaPlatnostDo, new Date()) < 0) {
            return TngSwing.msgNovalid(Nat.x("Karta %1 bola platná do %2", kartaKod, TngUtilities.dateToStr(kartaPlatnostDo)), focusKartaKod);
        }

        return true;
    }


    /**
     * With both bounds null it returns a fixed text; otherwise the od and do parts, joined by two
     * spaces when both exist.
     */
    public String getPlatnostInfo()
    {
        if(kartaPlatnostOd == null && kartaPlatnostDo == null) { return Nat.x("neobmedzená"); }
        String h = "";
        if(kartaPlatnostOd != null) { h += Nat.x("od %1", TngUtilities.dateToStr(kartaPlatnostOd)); }
        if(kartaPlatnostDo != null) {
            if(!h.isEmpty()) { h += "  "; }
            h += Nat.x("do %1", TngUtilities.dateToStr(kartaPlatnostDo));
        }
        return h;
    }


    public boolean isOdberatel()
    {
        return odberatel.isFirma();
    }


    /**
     * Looks for %, the like wildcard for any run of characters, and _, the one for a single
     * character.
     */
    public boolean hasKartaWildChars()
    {
        if(kartaKod == null) { return false; }
        return kartaKod.indexOf('%') >= 0 || kartaKod.indexOf('_') >= 0;
    }


    /**
     * Null when discounts are blocked; otherwise a firm's zlava wins over kartaZlava, even when
     * the firm's value is null.
     */
    public BigDecimal getZlava()
    {
        if(!canZlava()) { return null; }
        if(isOdberatel()) { return odberatel.zlava; }
        return kartaZlava;
    }


    /**
     * For a firm only odberatel.canZlava decides, and kartaZrusitZlavy is ignored.
     */
    public boolean canZlava()
    {
        if(isOdberatel()) { return odberatel.canZlava; }
        return !kartaZrusitZlavy;
    }


    /**
     * Only a firm odberatel supplies a price group; a card-only customer gets null.
     */
    public String getCenskup()
    {
        if(isOdberatel()) { return odberatel.censkup; }
        return null;
    }


    /**
     * Builds up to three lines: street, then postcode with city, then statNazov, which is passed
     * in instead of kartaStat. Empty lines are skipped, so with no street and null statNazov only
     * the postcode line remains.
     */
    public String formatAdresa(String statNazov)
    {
        StringBuilder h = new StringBuilder();
        appendLine(h, kartaUlica);
        appendLine(h, TngUtilities.strExt(kartaPsc, " ", kartaMesto));
        appendLine(h, statNazov);
        return h.toString();
    }


    /**
     * A newline goes only between non-empty lines, so the result never starts or ends with one.
     */
    private void appendLine(StringBuilder h, String line)
    {
        if(line == null || line.length() == 0) { return; }
        if(h.length() > 0) { h.append('\n'); }
        h.append(line);
    }
}
