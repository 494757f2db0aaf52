/*
 * Loads a meal account by card number or personal number from the central database, normalizes its
 * fields, checks its validity dates and attaches the remaining spending and subsidy limits
 * computed by FoodLimits. Each public loader locks the central connection through KasaShare, runs
 * the private loadCardByOsc that takes a connection, and unlocks it in a finally block. Warnings
 * and caught exceptions are shown to the user and turn into a null result. After loading, the
 * getters build display text and overflow checks from the card fields together with the FoodLimits
 * snapshot held in zostatok.
 */
package plugin;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import kasa.KasaShare;
import kasa.KasaUtilities;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import swing.TngSwing;

public class FoodCard
{
  public String typ;         /* K, D, C */
  public String osc;
  public String kartaId;
  public String meno;
  public String str;
  public String strNazov;
  public String publicMsg;

  public String censkupTovar;
  public String censkupJedlo;
  public String censkupDotacia;

  public Date platiOd;
  public Date platiDo;

  /**
   * Configured money limits: adjust sets them to zero when the database gives null, and to null
   * for cash accounts.
   */
  public BigDecimal limitSumaDen;
  public BigDecimal limitSumaMesiac;
  public int limitCountDotaciaDen;
  public int limitCountDotaciaMesiac;

  /**
   * Remaining limits and today's last transaction time, filled by loadLimitsAndVerify; adjust sets
   * an empty FoodLimits here when none has been loaded yet.
   */
  public FoodLimits zostatok;

  public boolean isKredit ()      { return  "K".equals(typ); }
  public boolean isDebet ()       { return  "D".equals(typ); }
  public boolean isCash ()        { return  "C".equals(typ); }

  public String getOscAndMeno ()  { return osc + " - " + meno; }

  public String getStredisko ()   { return TngUtilities.isEmpty(str) ? "" : str + " - " + strNazov; }

  /**
   * True only when a positive amount exceeds the remaining day limit. Zero or negative amounts and
   * a null limit (cash accounts) never overflow. For example, with 5.00 left, a sum of 6.00
   * overflows and 5.00 does not.
   */
  public boolean isSumaOverflowDay (BigDecimal suma)
  {
    if (suma.signum() < 1 || zostatok.limitAmountDay == null)
      return false;
    return zostatok.limitAmountDay.compareTo (suma) < 0;
  }

  /**
   * Same rule against the remaining month amount, which for debit accounts is the account balance
   * floored at zero.
   */
  public boolean isSumaOverflowMonth (BigDecimal suma)
  {
    if (suma.signum() < 1 || zostatok.limitAmountMonth == null)
      return false;
    return zostatok.limitAmountMonth.compareTo (suma) < 0;
  }

  /**
   * Looks up the personal number assigned to a card number. Unknown cards, cards with an empty
   * personal number and cards marked with the #LOCK value each get a warning and a null result. A
   * found card is loaded with verifyLastTime true, so the recent-use question and the public
   * message both run.
   */
  public static FoodCard loadCardByKartaId (String kartaId)
  {
    TngConnection server = KasaShare.lockConnectionCentral (true);
    if (server == null)
      return null;

    PreparedStatement st = null;
    try
    {
      st = server.prepareStatement ("SELECT osc FROM " + server.schemaTable ("fo_karty") + " WHERE xx=?");
      st.setString (1, kartaId);
      st.execute ();

      ResultSet rs = st.getResultSet();
      if (! rs.next ())
      {
        TngSwing.msgWarning (Nat.x("Neznáma karta"));
        return null;
      }

      String osc = rs.getString (1);
      if (TngUtilities.isEmpty (osc))
      {
        TngSwing.msgWarning (Nat.x("Nepridelená karta"));
        return null;
      }

      if ("#LOCK".equals (osc))
      {
        TngSwing.msgWarning (Nat.x("Zablokovaná karta"));
        return null;
      }

      return loadCardByOsc (server, osc, kartaId, true);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow (e);
      return null;
    }
    finally
    {
      // The statement is closed before the shared connection is unlocked, on every path including
      // the early returns.
      server.close (st);
      KasaShare.unlockConnectionCentral (server);
    }
  }

  public static FoodCard loadCardByOsc (String osc, boolean verifyLastTime)
  {
    return loadCardByOsc (osc, null, verifyLastTime);
  }

  /**
   * Reloads the same account and keeps its card number. verifyLastTime is false, so neither the
   * recent-use question nor the public message appears again.
   */
  public static FoodCard reloadCard (FoodCard card)
  {
    return loadCardByOsc (card.osc, card.kartaId, false);
  }

  /**
   * Wraps the connection-taking loader with locking, unlocking and error display. A null
   * connection from the lock yields null with no message from this method.
   */
  private static FoodCard loadCardByOsc (String osc, String kartaId, boolean verifyLastTime)
  {
    TngConnection server = KasaShare.lockConnectionCentral (true);
    if (server == null)
      return null;

    try
    {
      return loadCardByOsc (server, osc, kartaId, verifyLastTime);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow (e);
      return null;
    }
    finally
    {
      KasaShare.unlockConnectionCentral (server);
    }
  }

  /* verifyLastTime = overi, ci karta nebola nedavno pouzita */
  private static FoodCard loadCardByOsc (TngConnection server, String osc, String kartaId, boolean verifyLastTime) throws Exception
  {
    PreparedStatement st = null;
    try
    {
      // The left outer join lets an account with no matching fo_str row still load; its null name
      // is turned into "?" by adjust. Columns 8 to 10 (csnj, csjedlo, cstovar) are read into
      // censkupJedlo, censkupDotacia and censkupTovar, in that order.
      String sql = "SELECT Z.meno,Z.datumz,Z.datumk,Z.str,S.nazov,Z.publicmsg,Z.kartatyp,Z.csnj,Z.csjedlo,Z.cstovar,Z.limtd,Z.limtm,Z.limjd,Z.limjm\n" +
                     "FROM fo_zam Z\n" +
                     "LEFT OUTER JOIN fo_str S ON S.xx=Z.str\n" +
                     "WHERE Z.xx=?";
      st = server.prepareStatement (sql);
      st.setString (1, osc);
      st.execute();

      ResultSet rs = st.getResultSet();
      if (! rs.next())
      {
        TngSwing.msgWarning (Nat.x("Neznáme osobné číslo %1", osc));
        return null;
      }

      FoodCard card = new FoodCard();
      card.osc = osc;
      card.kartaId = kartaId;
      card.meno = rs.getString (1);
      card.platiOd = rs.getDate (2);
      card.platiDo = rs.getDate (3);
      card.str = rs.getString (4);
      card.strNazov = rs.getString (5);
      card.publicMsg = rs.getString (6);
      card.typ = rs.getString (7);
      card.censkupJedlo = rs.getString (8);
      card.censkupDotacia = rs.getString (9);
      card.censkupTovar = rs.getString (10);
      card.limitSumaDen = rs.getBigDecimal (11);
      card.limitSumaMesiac = rs.getBigDecimal (12);
      // getInt returns 0 for a SQL NULL, so a missing count limit allows zero subsidized meals in
      // calcLimit.
      card.limitCountDotaciaDen = rs.getInt (13);
      card.limitCountDotaciaMesiac = rs.getInt (14);

      // adjust must run first. It throws on an unknown account type, and it zero-fills the money
      // limits that resolveLimit subtracts from.
      card.adjust();
      if (card.loadLimitsAndVerify (server, verifyLastTime))
        return card;

      return null;
    }
    finally
    {
      server.close (st);
    }
  }

  private boolean loadLimitsAndVerify (TngConnection server, boolean verifyLastTime) throws Exception
  {
    // One timestamp is shared by the validity check, the limit queries and the recent-use check,
    // so all three judge the same moment.
    long now = System.currentTimeMillis();
    String h = checkValid (now);
    if (h != null)
    {
      TngSwing.msgWarning (h);
      return false;
    }

    // Limits are loaded before checkTime because checkTime reads zostatok.lastDayTransaction.
    zostatok = FoodLimits.loadLimits (server, this, now);

    if (verifyLastTime)
    {
      if (! checkTime (now))
        return false;

      if (publicMsg != null)
        TngSwing.msgInfo (publicMsg);
    }

    return true;
  }

  /**
   * Normalizes loaded fields in a fixed order: it validates the type, then fills missing names
   * with "?", then sets price group defaults, then fixes the money limits.
   */
  public void adjust() throws Exception
  {
    if (! (isKredit() || isDebet() || isCash()))
      throw new Exception (Nat.x("Osobné číslo %1 má neznámy typ účtu %2", osc, typ));

    osc = TngUtilities.nullToEmpty (osc);
    meno = TngUtilities.emptyToNull (meno);
    if (meno == null)
      meno = "?";

    str = TngUtilities.nullToEmpty (str);
    strNazov = TngUtilities.emptyToNull (strNazov);
    if (strNazov == null)
      strNazov = "?";

    publicMsg = TngUtilities.emptyToNull (publicMsg);

    censkupTovar = TngUtilities.emptyToNull (censkupTovar);
    censkupJedlo = TngUtilities.emptyToNull (censkupJedlo);
    censkupDotacia = TngUtilities.emptyToNull (censkupDotacia);
    // The goods price group takes the configured default before the meal group copies the goods
    // group. A card with neither group therefore uses KasaShare.config.censkup for both.
    if (censkupTovar == null)
      censkupTovar = KasaShare.config.censkup;
    if (censkupJedlo == null)
      censkupJedlo = censkupTovar;
    if (censkupJedlo.equals (censkupDotacia))  // nastavuje censkupDotacia len ak sa lisi od censkupJedlo
      censkupDotacia = null;

    limitSumaDen = KasaUtilities.nullToZero (limitSumaDen);
    limitSumaMesiac = KasaUtilities.nullToZero (limitSumaMesiac);

    if (isCash())
    {
      /* karta cash vobec nevyuziva limitSumaDen a limitSumaMesiac */
      limitSumaDen = null;
      limitSumaMesiac = null;
    }

    // When no limits have been loaded, an empty FoodLimits with all fields null is set;
    // loadLimitsAndVerify later replaces it.
    if (zostatok == null)
      zostatok = new FoodLimits ();  // prazdne limity
  }

  /**
   * Returns a warning text, or null when the account is valid at the given millisecond time. A
   * missing start date always fails, while a missing end date means the account has no end.
   */
  private String checkValid (long time)
  {
    if (platiOd == null)
      return Nat.x("Účet %1 nemá zadaný dátum začiatku platnosti", getOscAndMeno());
    else if (platiOd.getTime() > time)
      return Nat.x("Účet %1 je platný až od %2", getOscAndMeno(), TngUtilities.dateToStr (platiOd));
    else if (platiDo != null && platiDo.getTime() < time)
      return Nat.x("Účet %1 je platný len do %2", getOscAndMeno(), TngUtilities.dateToStr (platiDo));

    return null;
  }

  /**
   * Asks for confirmation when today's last transaction is less than 30 minutes old (30*60*1000
   * ms); a negative answer rejects the card. For example, a last transaction at 12:10 checked at
   * 12:25 is 15 minutes old and triggers the question. With no transaction today, the card passes.
   */
  private boolean checkTime (long time)
  {
    if (isCash() && ! Food.isKosikNone())
      return true;  /* pri cash karte s kosikom sa nedavne pouzitie nepotvrdzuje */

    if (zostatok != null && zostatok.lastDayTransaction != null)
    {
      long diff = time - zostatok.lastDayTransaction.getTime();
      if (diff < 30 * 60 * 1000)
      {
        if (! TngSwing.msgAsk(Nat.x("Účet %1 bol nedávno použitý. Želáte si použiť tento účet znova?", getOscAndMeno())))
          return false;
      }
    }

    return true;
  }

  /**
   * Builds multi-line text in three blocks separated by dashed lines: account data; usage with the
   * remaining subsidy counts A to F; and the price groups with the configured limits.
   */
  public String getInfo()
  {
    String line = "--------------------------------------------------\n";

    StringBuilder h = new StringBuilder();
    add (h, Nat.x("Typ účtu"), getTypNazov());
    add (h, Nat.x("Meno"), getOscAndMeno());
    add (h, Nat.x("Organizácia"), getStredisko());
    add (h, Nat.x("Platí od"), TngUtilities.dateToStr (platiOd));
    add (h, Nat.x("Platí do"), TngUtilities.dateToStr (platiDo));

    h.append (line);

    add (h, Nat.x("Čerpanie za mesiac"), TngUtilities.price (zostatok.cerpanie));
    add (h, Nat.x("Zostavajúci limit dotovaných jedál %1",'A'), Integer.toString (zostatok.limitA));
    add (h, Nat.x("Zostavajúci limit dotovaných jedál %1",'B'), Integer.toString (zostatok.limitB));
    add (h, Nat.x("Zostavajúci limit dotovaných jedál %1",'C'), Integer.toString (zostatok.limitC));
    add (h, Nat.x("Zostavajúci limit dotovaných jedál %1",'D'), Integer.toString (zostatok.limitD));
    add (h, Nat.x("Zostavajúci limit dotovaných jedál %1",'E'), Integer.toString (zostatok.limitE));
    add (h, Nat.x("Zostavajúci limit dotovaných jedál %1",'F'), Integer.toString (zostatok.limitF));
    add (h, Nat.x("Dnešná posledná transakcia"), TngUtilities.dateTimeToStr (zostatok.lastDayTransaction, new SimpleDateFormat ("HH:mm:ss")));

    h.append (line);

    add (h, Nat.x("Cenová skupina pre tovary"), censkupTovar);
    add (h, Nat.x("Cenová skupina pre jedlo"), censkupJedlo);
    add (h, Nat.x("Cenová skupina pre dotácie"), censkupDotacia);
    add (h, Nat.x("Denný limit účtu"), TngUtilities.price(limitSumaDen));
    add (h, Nat.x("Mesačný limit účtu"), TngUtilities.price(limitSumaMesiac));
    add (h, Nat.x("Denný limit dotovaných jedál"), Integer.toString(limitCountDotaciaDen));
    add (h, Nat.x("Mesačný limit dotovaných jedál"), Integer.toString(limitCountDotaciaMesiac));
    return h.toString();
  }

  /**
   * Empty values print as "---", so each label line is always present.
   */
  private void add (StringBuilder builder, String name, String value)
  {
    if (TngUtilities.isEmpty(value))
      value = "---";

    builder.append (name);
    builder.append (": ");
    builder.append (value);
    builder.append ('\n');
  }

  public String getTypNazov()
  {
    if (isKredit())
      return Nat.x("KREDIT");
    if (isDebet())
      return Nat.x("DEBET");
    if (isCash())
      return Nat.x("CASH");

    // An unrecognized type is returned unchanged.
    return typ;
  }

  /**
   * Shows the smaller of the remaining day and month amounts. For example, 5.00 left today and
   * 3.20 left this month shows 3.20. Cash accounts show "---", and a missing limit shows "?".
   */
  public String getLimit()
  {
    if (isCash())
      return "---";

    if (zostatok.limitAmountDay != null && zostatok.limitAmountMonth != null)
    {
      BigDecimal limit = zostatok.limitAmountDay.min (zostatok.limitAmountMonth);
      return TngUtilities.price (limit);
    }

    return "?";
  }

  /**
   * For debit accounts, subtracts the amount from the month balance to show the new balance: 20.00
   * and 4.50 give 15.50. For credit accounts, adds it to this month's usage: 100.00 and 4.50 give
   * 104.50. Cash accounts return null, and a missing base value prints "?".
   */
  public String getNewCerpanieOrZostatokInfo (BigDecimal append)
  {
    String label = null;
    BigDecimal cerpanie = null;

    if (isDebet())
    {
      label = Nat.x("Nový zostatok");
      cerpanie = zostatok.limitAmountMonth;
      append = append.negate ();
    }
    else if (isKredit())
    {
      label = Nat.x("Čerpanie");
      cerpanie = zostatok.cerpanie;
    }
    else
      return null;

    if (cerpanie == null)
      return label + ": ?";

    cerpanie = cerpanie.add (append);
    return label + ": " + TngUtilities.price (cerpanie);
  }
}
