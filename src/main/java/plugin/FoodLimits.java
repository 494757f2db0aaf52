/*
 * Computes an account's remaining limits at a given moment from its non-cancelled rows in
 * fo_trans. loadLimits runs a month query and a day query. It turns their totals into remaining
 * day and month amounts and into remaining subsidized meal counts for each letter A to F, and it
 * records the time of today's last transaction. Debit accounts take their month amount from a
 * running balance query instead, and cash accounts get no money limits.
 */
package plugin;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import library.TngConnection;
import library.TngUtilities;

public class FoodLimits
{
  /**
   * Month usage: the sum of the month's dsuma and nsuma totals.
   */
  public BigDecimal cerpanie;

  public BigDecimal limitAmountDay;
  public BigDecimal limitAmountMonth;

  public Integer limitA;
  public Integer limitB;
  public Integer limitC;
  public Integer limitD;
  public Integer limitE;
  public Integer limitF;

  public Date lastDayTransaction;

  public static FoodLimits loadLimits (TngConnection server, FoodCard card, long now) throws Exception
  {
    Date date = TngUtilities.dateOnly (new Date (now));
    Date monthBegin = TngUtilities.dateMonthBegin (date);
    Date monthEnd = TngUtilities.dateMonthEnd (date);

    FoodStatistic statMonth = loadAccountStatisticMonth (server, card, monthBegin, monthEnd); // obrat za mesiac
    FoodStatistic statDay = loadAccountStatisticDay (server, card, date);                     // obrat za den

    FoodLimits limits = new FoodLimits();
    limits.lastDayTransaction = statDay.lastDayTransaction;

    // Usage is computed for every account type, cash included.
    limits.cerpanie = statMonth.amountFull.add (statMonth.amountSubvence);
    limits.limitAmountDay = BigDecimal.ZERO;
    limits.limitAmountMonth = BigDecimal.ZERO;

    limits.limitA = calcLimit (card, statMonth.countSubvenceA, statDay.countSubvenceA);
    limits.limitB = calcLimit (card, statMonth.countSubvenceB, statDay.countSubvenceB);
    limits.limitC = calcLimit (card, statMonth.countSubvenceC, statDay.countSubvenceC);
    limits.limitD = calcLimit (card, statMonth.countSubvenceD, statDay.countSubvenceD);
    limits.limitE = calcLimit (card, statMonth.countSubvenceE, statDay.countSubvenceE);
    limits.limitF = calcLimit (card, statMonth.countSubvenceF, statDay.countSubvenceF);

    // Credit and debit accounts both start from the configured daily limit; they differ only in
    // how the month amount is found.
    if (card.isDebet())
    {
      limits.limitAmountDay = resolveLimit (card.limitSumaDen, statDay.amountFull, statDay.amountSubvence);
      limits.limitAmountMonth = loadAccountStav (server, card, monthBegin);
      if (limits.limitAmountMonth.signum() < 0)
        limits.limitAmountMonth = BigDecimal.ZERO;
    }

    if (card.isKredit())
    {
      limits.limitAmountDay = resolveLimit (card.limitSumaDen, statDay.amountFull, statDay.amountSubvence);
      limits.limitAmountMonth = resolveLimit (card.limitSumaMesiac, statMonth.amountFull, statMonth.amountSubvence);
    }

    if (card.isCash())
    {
      // cash nema limit
      limits.limitAmountDay = null;
      limits.limitAmountMonth = null;
    }

    return limits;
  }

  /**
   * The remaining amount is the limit minus both spent amounts, floored at zero. For example, a
   * limit of 10.00 with 3.00 and 2.00 spent leaves 5.00, while 3.00 and 8.00 spent gives 0. The
   * limit must not be null; adjust zero-fills it for credit and debit cards.
   */
  private static BigDecimal resolveLimit (BigDecimal limit, BigDecimal amountFull, BigDecimal amountSubvence)
  {
    BigDecimal amount = limit.subtract (amountFull);
    amount = amount.subtract (amountSubvence);
    if (amount.signum() < 0)
      amount = BigDecimal.ZERO;

    return amount;
  }

  /**
   * A subsidy letter allows the smaller of what remains of the month limit and the day limit,
   * never below zero. For example, a month limit of 20 with 18 used leaves 2, and a day limit of 1
   * with 0 used leaves 1, so 1 is allowed.
   */
  private static int calcLimit (FoodCard card, int countSubvenceMonth, int countSubvenceDay)
  {
    int m = card.limitCountDotaciaMesiac - countSubvenceMonth;
    int d = card.limitCountDotaciaDen - countSubvenceDay;
    int r = Math.min (m, d);
    if (r < 0)
      r = 0;

    return r;
  }

  /**
   * Sums every non-cancelled amount of a debit account dated from the month start onward. Rows of
   * kind R count only when they are dated on the month start itself, because later ones are
   * excluded. NVL turns an empty result into 0.
   */
  private static BigDecimal loadAccountStav (TngConnection server, FoodCard card, Date dateBegin) throws Exception
  {
    if (! card.isDebet())
      return BigDecimal.ZERO;

    PreparedStatement st = null;
    try
    {
      String sql = "SELECT NVL(SUM(suma),0) FROM fo_trans WHERE osc=? AND datum>=? AND storno IS NULL AND NOT (druh='R' and datum>?)";
      st = server.prepareStatement (sql);
      st.setString (1, card.osc);
      st.setDate (2, TngConnection.getSqlDateOnly(dateBegin));
      st.setDate (3, TngConnection.getSqlDateOnly(dateBegin));
      st.execute();

      ResultSet rs = st.getResultSet ();
      rs.next();
      return rs.getBigDecimal (1);
    }
    finally
    {
      server.close (st);
    }
  }

  private static FoodStatistic loadAccountStatisticMonth (TngConnection server, FoodCard card, Date monthBegin, Date monthEnd) throws Exception
  {
    PreparedStatement st = null;
    try
    {
      // Column 1 (dsuma) goes to amountSubvence and column 2 (nsuma) to amountFull. The letter
      // sums are not wrapped in NVL, but getInt returns 0 for a SQL NULL.
      String sql = "SELECT NVL(SUM(dsuma),0),NVL(sum(nsuma),0),SUM(da),SUM(db),SUM(dc),SUM(dd),SUM(de),SUM(df) FROM fo_trans WHERE osc=? AND datum BETWEEN ? AND ? AND storno IS NULL";
      st = server.prepareStatement (sql);
      st.setString (1, card.osc);
      st.setDate (2, TngConnection.getSqlDateOnly (monthBegin));
      st.setDate (3, TngConnection.getSqlDateOnly (monthEnd));
      st.execute();

      ResultSet rs = st.getResultSet ();
      rs.next();

      FoodStatistic s = new FoodStatistic();
      s.amountSubvence = rs.getBigDecimal (1);
      s.amountFull = rs.getBigDecimal (2);
      s.countSubvenceA = rs.getInt (3);
      s.countSubvenceB = rs.getInt (4);
      s.countSubvenceC = rs.getInt (5);
      s.countSubvenceD = rs.getInt (6);
      s.countSubvenceE = rs.getInt (7);
      s.countSubvenceF = rs.getInt (8);
      return s;
    }
    finally
    {
      server.close (st);
    }
  }

  private static FoodStatistic loadAccountStatisticDay (TngConnection server, FoodCard card, Date date) throws Exception
  {
    PreparedStatement st = null;
    try
    {
      // The last column adds cas divided by 24*60 to the date, so cas counts minutes; a cas of 750
      // gives 12:30 on that day.
      String sql = "SELECT NVL(SUM(dsuma),0),NVL(sum(nsuma),0),SUM(da),SUM(db),SUM(dc),SUM(dd),SUM(de),SUM(df),MAX(datum+NVL(cas,0)/(24*60)) FROM fo_trans WHERE osc=? AND datum=? AND storno IS NULL";
      st = server.prepareStatement (sql);
      st.setString (1, card.osc);
      st.setDate (2, TngConnection.getSqlDateOnly (date));
      st.execute();

      ResultSet rs = st.getResultSet ();
      rs.next();

      FoodStatistic s = new FoodStatistic();
      s.amountSubvence = rs.getBigDecimal (1);
      s.amountFull = rs.getBigDecimal (2);
      s.countSubvenceA = rs.getInt (3);
      s.countSubvenceB = rs.getInt (4);
      s.countSubvenceC = rs.getInt (5);
      s.countSubvenceD = rs.getInt (6);
      s.countSubvenceE = rs.getInt (7);
      s.countSubvenceF = rs.getInt (8);
      s.lastDayTransaction = rs.getTimestamp (9);
      return s;
    }
    finally
    {
      server.close (st);
    }
  }

  /**
   * Maps a letter A to F to its remaining subsidized meal count; any other character gives 0.
   */
  public int getLimitPx (char px)
  {
    if (px == 'A')
      return limitA;
    if (px == 'B')
      return limitB;
    if (px == 'C')
      return limitC;
    if (px == 'D')
      return limitD;
    if (px == 'E')
      return limitE;
    if (px == 'F')
      return limitF;

    return 0;
  }
}
