/*
 * Represents a payment kind from the c_platby table: a one-character code, a category character,
 * an optional subcategory and a display name. Static helpers turn category characters into
 * localized names and back, and load kinds either by code through the local connection or by a set
 * of categories through a given connection. Cash, received and food card kinds are fixed constants
 * built in code. Equality and hashing use the code alone.
 */
package kasa;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import library.Filter;
import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import swing.TngSwing;

public class PlatbaDruh {

    /**
     * Category characters stored in the druh column. '?' also serves as the fallback when a code
     * or category column is empty, matching DRUH_UNKNOWN.
     */
    public static final char DRUH_CUDZIA_MENA = 'A';
    public static final char DRUH_BANKOVA_KARTA = 'B';
    public static final char DRUH_POUKAZKA = 'C';
    public static final char DRUH_STRAVNY_LISTOK = 'D';
    public static final char DRUH_TALOS = 'E';
    public static final char DRUH_STRAVNA_KARTA = 'F';
    public static final char DRUH_HOTOVOST = '$';
    public static final char DRUH_FOOD_KARTA = '*';
    public static final char DRUH_UNKNOWN = '?';
    public static final String TEXT_CUDZIA_MENA = Nat.x("Cudzia mena");
    public static final String TEXT_BANKOVA_KARTA = Nat.x("Banková karta");
    public static final String TEXT_POUKAZKA = Nat.x("Poukážka");
    public static final String TEXT_STRAVNY_LISTOK = Nat.x("Stravný lístok");
    public static final String TEXT_TALOS = Nat.x("Talos karta");
    public static final String TEXT_STRAVNA_KARTA = Nat.x("Stravná karta");

    /**
     * Same order as the checks in getDruhName, and it holds only the six named categories, not
     * cash or the food card.
     */
    public static final String[] TEXT_DRUHY_ALL = {TEXT_CUDZIA_MENA, TEXT_BANKOVA_KARTA, TEXT_POUKAZKA, TEXT_STRAVNY_LISTOK, TEXT_TALOS, TEXT_STRAVNA_KARTA};

    /**
     * Key of the row in c_platby (column xx) and the only field used by equals and hashCode.
     */
    public char kod;
    public char druh;
    public String poddruh;
    public String nazov;

    /**
     * HOTOVOST and PRIJATE share the code '$', so equals treats them as the same kind even though
     * their names differ.
     */
    public static final PlatbaDruh HOTOVOST = new PlatbaDruh(DRUH_HOTOVOST, DRUH_HOTOVOST, null, Nat.x("Hotovosť"));
    public static final PlatbaDruh PRIJATE = new PlatbaDruh(DRUH_HOTOVOST, DRUH_HOTOVOST, null, Nat.x("Prijaté"));
    public static final PlatbaDruh FOOD_KARTA = new PlatbaDruh(DRUH_FOOD_KARTA, DRUH_FOOD_KARTA, null, Nat.x("FOOD karta"));

    public PlatbaDruh(char kod, char druh, String poddruh, String nazov) {
        this.kod = kod;
        this.druh = druh;
        this.poddruh = poddruh;
        this.nazov = nazov;
    }

    public String toString() {
        return nazov;
    }

    /**
     * Compares codes only, and hashCode returns the code character as an int, so the two stay
     * consistent for hash-based collections.
     */
    public boolean equals(Object o) {
        if (!(o instanceof PlatbaDruh))
            return false;
        return kod == ((PlatbaDruh) o).kod;
    }

    public int hashCode() {
        return kod;
    }

    /**
     * Cash '$' and food card '*' have no entry here and fall through to the unknown-kind text that
     * includes the character.
     */
    public static String getDruhName(char druh) {
        if (druh == DRUH_CUDZIA_MENA)
            return TEXT_CUDZIA_MENA;
        if (druh == DRUH_BANKOVA_KARTA)
            return TEXT_BANKOVA_KARTA;
        if (druh == DRUH_POUKAZKA)
            return TEXT_POUKAZKA;
        if (druh == DRUH_STRAVNY_LISTOK)
            return TEXT_STRAVNY_LISTOK;
        if (druh == DRUH_TALOS)
            return TEXT_TALOS;
        if (druh == DRUH_STRAVNA_KARTA)
            return TEXT_STRAVNA_KARTA;
        return Nat.x("Neznámy druh platby %1", druh);
    }

    /**
     * Inverse of getDruhName, matching the localized texts exactly; any other string, null
     * included, gives '?'.
     */
    public static char getDruhFromName(String name) {
        if (TEXT_CUDZIA_MENA.equals(name))
            return DRUH_CUDZIA_MENA;
        if (TEXT_BANKOVA_KARTA.equals(name))
            return DRUH_BANKOVA_KARTA;
        if (TEXT_POUKAZKA.equals(name))
            return DRUH_POUKAZKA;
        if (TEXT_STRAVNY_LISTOK.equals(name))
            return DRUH_STRAVNY_LISTOK;
        if (TEXT_TALOS.equals(name))
            return DRUH_TALOS;
        if (TEXT_STRAVNA_KARTA.equals(name))
            return DRUH_STRAVNA_KARTA;
        return DRUH_UNKNOWN;
    }

    public boolean isBankovaKarta() {
        return druh == DRUH_BANKOVA_KARTA;
    }

    public boolean isTalos() {
        return druh == DRUH_TALOS;
    }

    public boolean isStravnyListok() {
        return druh == DRUH_STRAVNY_LISTOK;
    }

    public boolean isStravnaKarta() {
        return druh == DRUH_STRAVNA_KARTA;
    }

    /**
     * True only for bank card, Talos card and meal card categories.
     */
    public boolean ponukniSumu() {
        return (druh == DRUH_BANKOVA_KARTA) || (druh == DRUH_TALOS) || (druh == DRUH_STRAVNA_KARTA);
    }

    public static String loadNazov(String kod) {
        // Only the first character of kod is used. When no row exists, load returns null and
        // p.nazov throws; for example kod "B" with no row is caught below and gives "Druh platby
        // B".
        if ((kod == null) || (kod.length() == 0))
            return Nat.x("Žiaden druh platby");
        try {
            PlatbaDruh p = load(kod.charAt(0));
            return p.nazov;
        } catch (Throwable e) {
            return Nat.x("Druh platby %1", kod);
        }
    }

    /**
     * Reads one row by code through KasaShare.connectionLocal and returns null when no row
     * matches. An empty category becomes '?', a missing name gets a generated one, and the
     * statement is closed in finally.
     */
    public static PlatbaDruh load(char kod) throws Exception {
        Statement st = null;
        TngConnection conn = KasaShare.connectionLocal;
        try {
            st = KasaShare.connectionLocal.execStatement(st, "SELECT druh,poddruh,nazov FROM c_platby WHERE xx='" + kod + "'");
            ResultSet rs = st.getResultSet();
            if (!rs.next())
                return null;
            char druh = TngUtilities.strFirstChar(rs.getString(1), '?');
            String poddruh = rs.getString(2);
            String nazov = rs.getString(3);
            if (nazov == null)
                nazov = Nat.x("Platba %1", kod);
            return new PlatbaDruh(kod, druh, poddruh, nazov);
        } finally {
            conn.close(st);
        }
    }

    /**
     * Loads voucher and meal ticket kinds and puts cash at index 0. A load error is shown, and the
     * list then holds cash alone.
     */
    public static List<PlatbaDruh> loadForVkladVyber(TngConnection connection) {
        List<PlatbaDruh> platby = null;
        try {
            platby = load(connection, new char[]{DRUH_POUKAZKA, DRUH_STRAVNY_LISTOK});
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
        }
        if (platby == null)
            platby = new ArrayList<PlatbaDruh>();
        platby.add(0, HOTOVOST);
        return platby;
    }

    /**
     * Filter.in builds the condition on the druh column from the given categories, and rows come
     * back ordered by code. Empty code or category columns become '?'.
     */
    public static List<PlatbaDruh> load(TngConnection connection, char[] druhy) throws Exception {
        ArrayList<PlatbaDruh> platby = new ArrayList<PlatbaDruh>();
        Statement st = null;
        try {
            String filter = Filter.in("druh", druhy);
            String query = "select xx,druh,poddruh,nazov from c_platby where " + filter + " order by xx";
            st = connection.execStatement(query);
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                char kod = TngUtilities.strFirstChar(rs.getString(1), '?');
                char druh = TngUtilities.strFirstChar(rs.getString(2), '?');
                String poddruh = rs.getString(3);
                String nazov = rs.getString(4);
                if (nazov == null)
                    nazov = Nat.x("Druh platby %1", kod);
                platby.add(new PlatbaDruh(kod, druh, poddruh, nazov));
            }
        } finally {
            connection.close(st);
        }
        return platby;
    }
}
