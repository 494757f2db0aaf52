/*
 * Models a cashier and what they may do. None and Anybody build the two fixed states, while
 * loadByLogin and loadAll read rows of pckasapokl through the shared private load, which fills the
 * name, the stored hash and the upper-cased right codes. hasAccess answers right checks, and
 * checkHeslo compares a typed password with the stored hash through hash. getPravoNazov turns a
 * right code into a translated label. The kind (nobody, anybody, somebody) is set once by the
 * private constructor and never changes.
 */
package kasa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import library.Nat;
import library.TngConnection;

/**
 * Cashier from the table pckasapokl (xx = login, meno, heslo as SHA-256 in hex, prava = list
 * of right codes separated by commas, neaktivna).
 */
public class Pokladnik
{
  public static final String PRAVO_PREDAJ = "PREDAJ";
  public static final String PRAVO_STORNO = "STORNO";
  public static final String PRAVO_MAZAT = "MAZAT";
  public static final String PRAVO_ZLAVA = "ZLAVA";
  public static final String PRAVO_CENA = "CENA";
  public static final String PRAVO_MANAZER = "MANAZER";
  public static final String PRAVO_KONIEC = "KONIEC";
  public static final String PRAVO_KARTA_PRIDAT = "KARTA_PRIDAT";
  public static final String PRAVO_KARTA_PRIDELIT = "KARTA_PRIDELIT";
  public static final String PRAVO_KARTA_ZMENIT = "KARTA_ZMENIT";

  /**
   * Pairs of right code and Slovak label; getPravoNazov passes the label through Nat.x, and a code
   * missing here is shown as the raw code.
   */
  private static final String[][] PRAVA_NAZVY = {
    { PRAVO_PREDAJ, "predaj" }, { PRAVO_STORNO, "storno" }, { PRAVO_MAZAT, "mazanie položiek" },
    { PRAVO_ZLAVA, "zľava" }, { PRAVO_CENA, "zmena ceny" }, { PRAVO_MANAZER, "manažér" },
    { PRAVO_KONIEC, "ukončenie programu" }, { PRAVO_KARTA_PRIDAT, "pridanie karty" },
    { PRAVO_KARTA_PRIDELIT, "pridelenie karty" }, { PRAVO_KARTA_ZMENIT, "zmena karty" } };

  /**
   * Kinds held in druh; only the private constructor sets it, so each factory method decides the
   * kind.
   */
  private static final int NOBODY = 0;
  private static final int ANYBODY = 1;
  private static final int SOMEBODY = 2;

  public String login;
  public String meno;
  private String heslo;
  /**
   * load stores codes trimmed and upper-cased, so hasAccess matches only when called with the
   * upper-case PRAVO_ constants.
   */
  private final Set<String> prava = new HashSet<>();
  private final int druh;

  private Pokladnik(int druh)
  {
    this.druh = druh;
  }

  /** Nobody is logged in. */
  public static Pokladnik None()
  {
    return new Pokladnik(NOBODY);
  }

  /** Anonymous sale (login mode 2): may sell. */
  public static Pokladnik Anybody()
  {
    Pokladnik p = new Pokladnik(ANYBODY);
    p.login = "*";
    p.meno = Nat.x("Pokladník");
    p.prava.add(PRAVO_PREDAJ);
    p.prava.add(PRAVO_KONIEC);
    return p;
  }

  public boolean isNobody()
  {
    return druh == NOBODY;
  }

  public boolean isAnybody()
  {
    return druh == ANYBODY;
  }

  public boolean isSomebody()
  {
    return druh == SOMEBODY;
  }

  public boolean hasAccess(String pravo)
  {
    // A nobody is refused whatever is in prava; Anybody holds only PREDAJ and KONIEC.
    return !isNobody() && prava.contains(pravo);
  }

  public boolean checkHeslo(String text)
  {
    // Case is ignored, so a stored hex hash in upper or lower case matches. A null stored hash
    // refuses every password, and null text is hashed as empty text.
    return heslo != null && heslo.equalsIgnoreCase(hash(text == null ? "" : text));
  }

  public static String hash(String text)
  {
    try
    {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder b = new StringBuilder();
      // Masking with 0xFF turns the signed byte into 0 to 255, giving two lowercase hex digits per
      // byte, 64 characters for SHA-256.
      for (byte x : d) b.append(String.format("%02x", x & 0xFF));
      return b.toString();
    }
    catch (Exception e)
    {
      // SHA-256 and UTF-8 are required on every Java platform, so this path is not expected in
      // practice.
      throw new IllegalStateException(e);
    }
  }

  public static String getPravoNazov(String pravo)
  {
    for (String[] p : PRAVA_NAZVY)
      if (p[0].equals(pravo)) return Nat.x(p[1]);
    return pravo;
  }

  /**
   * Cashier by login; an unknown login gives a cashier without rights, named as the login.
   */
  public static Pokladnik loadByLogin(TngConnection connection, String login) throws Exception
  {
    // With no matching row the cashier keeps the login as name and has no rights, so callers never
    // get null.
    Pokladnik p = new Pokladnik(SOMEBODY);
    p.login = login;
    p.meno = login;
    PreparedStatement st = connection.prepareStatement("SELECT meno,heslo,prava FROM pckasapokl WHERE xx=?");
    try
    {
      st.setString(1, login);
      ResultSet rs = connection.executeQuery(st);
      if (rs.next()) p.load(rs);
    }
    finally
    {
      connection.close(st);
    }
    return p;
  }

  /** Active cashiers by name (for the choice at login). */
  public static List<Pokladnik> loadAll(TngConnection connection) throws Exception
  {
    List<Pokladnik> list = new ArrayList<>();
    PreparedStatement st = connection.prepareStatement("SELECT xx,meno,heslo,prava FROM pckasapokl WHERE neaktivna IS NULL ORDER BY meno");
    try
    {
      ResultSet rs = connection.executeQuery(st);
      while (rs.next())
      {
        Pokladnik p = new Pokladnik(SOMEBODY);
        p.login = rs.getString(1);
        p.meno = p.login;
        p.load(rs);
        list.add(p);
      }
    }
    finally
    {
      connection.close(st);
    }
    return list;
  }

  private void load(ResultSet rs) throws Exception
  {
    // Reads the last three columns by position, so it serves both queries: with 3 columns it reads
    // 1 to 3, with 4 (xx first) it reads 2 to 4.
    int n = rs.getMetaData().getColumnCount();
    String m = rs.getString(n - 2);
    // A null meno keeps the name the caller set, which is the login.
    if (m != null) meno = m;
    heslo = rs.getString(n - 1);
    String s = rs.getString(n);
    if (s != null)
      for (String x : Arrays.asList(s.split(",")))
        if (!x.trim().isEmpty()) prava.add(x.trim().toUpperCase());
  }

  @Override
  public String toString()
  {
    if (isNobody()) return "";
    return meno == null ? login : meno;
  }
}
