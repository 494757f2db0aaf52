/*
 * Keeps open bills in pckasaucty, one table row per goods row, with the bill's head (card, firm,
 * note, cashier) repeated on each. save writes the voucher's eligible rows under a bill number
 * asked from the user. load asks for a number, reads the rows through loadUcetRows, drops those
 * already in the voucher and prices the rest for the current sale. find locates a bill by goods
 * code, name or barcode through findUcty. Voucher rows carry ucetXx (the table key) and ucet (the
 * bill number), which removeUcetRows, anyRowFromUcet and containsXx use to tell bill rows apart.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import library.Nat;
import library.TngConnection;
import library.TngParams;
import library.TngUtilities;

import panels.PanelPocet;
import panels.TngDlg;
import panels.tables.PanelUcetRowsFilter;

import swing.TngSwing;

/**
 * Open bills (table pckasaucty): goods put aside under a bill number and taken into a sale later.
 * A row stays on its bill until the sale holding it is saved (Voucher.saveRows deletes it), so a
 * row removed from the voucher is simply back on its bill. In the issue mode (otvoreneUcty 2) a
 * bill is taken and returned whole.
 */
public class Ucet
{
  public static final int REZIM_VYDAJ = 2;

  /**
   * loadUcetRows reads these columns by position, so a change in their order must be matched
   * there.
   */
  private static final String COLUMNS = "xx,h_ucet,kod,mn,censkup,cena,zl_typ,predavac,vyr_cislo,zaruka,poznamka,znazov";

  public static boolean isRezimVydaj()
  {
    return KasaShare.config.otvoreneUcty==REZIM_VYDAJ;
  }

  /**
   * A row counts as coming from a bill when ucetXx is set; the bill number alone is not checked.
   */
  public static boolean anyRowFromUcet(Voucher voucher)
  {
    for (int i=0;i<voucher.count();i++)
    {
      if (voucher.get(i).ucetXx!=null)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Takes the rows of a bill (0 = of every bill) out of the voucher.
   */
  public static void removeUcetRows(Voucher voucher, int ucet)
  {
    // Walks backwards so that removing an item does not shift the indexes still to visit.
    for (int i=voucher.count()-1;i>=0;i--)
    {
      VoucherItem vi = voucher.get(i);
      // Bill 0 stands for every bill; rows without ucetXx are never removed, even when their ucet
      // matches.
      if (vi.ucetXx!=null && (ucet==0 || vi.ucet==ucet))
      {
        voucher.remove(i);
      }
    }
  }

  /**
   * "Otvorené účty: 3 (1, 5, 7)" or null without open bills (or after an error, which is shown).
   */
  public static String getUctyInfo(TngConnection connection)
  {
    try
    {
      return findUctyInfo(connection);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return null;
    }
  }

  private static String findUctyInfo(TngConnection connection) throws Exception
  {
    StringBuilder b = new StringBuilder();
    int count = 0;
    Statement st = null;
    try
    {
      // DISTINCT with ORDER BY gives each bill number once in ascending order; e.g. rows on bills
      // 5, 1, 5, 7 give "1, 5, 7" and a count of 3.
      st = connection.execStatement(st, "SELECT DISTINCT h_ucet FROM pckasaucty ORDER BY h_ucet");
      ResultSet rs = st.getResultSet();
      while (rs.next())
      {
        // The post-increment puts a separator before every number except the first.
        if (count++>0)
        {
          b.append(", ");
        }
        b.append(rs.getInt(1));
      }
    }
    finally
    {
      connection.close(st);
    }
    if (count==0)
    {
      return null;
    }
    return Nat.x("Otvorené účty: %1 (%2)", count, b.toString());
  }

  /**
   * Kept across calls, so the search dialog reopens with the last entered values.
   */
  private static final TngParams filter = new TngParams();

  /**
   * Search of an open bill by the code, name or barcode of its goods (PanelUcetRowsFilter).
   * @return the bill found or chosen from those found, 0 = none or cancelled
   */
  public static int find() throws Exception
  {
    if (!TngDlg.runModal(new PanelUcetRowsFilter(filter), 19))
    {
      return 0;
    }
    String kod = TngUtilities.emptyToNull(filter.getString("Kod"));
    String nazov = TngUtilities.emptyToNull(filter.getString("Nazov"));
    String ean = TngUtilities.emptyToNull(filter.getString("Ean"));
    List<String> kody = new ArrayList<String>();
    // A barcode is first turned into goods codes; a barcode that matches no goods ends the search
    // with a warning instead of searching without a code filter.
    if (ean!=null)
    {
      List<BarcodeItem> items = new ArrayList<BarcodeItem>();
      Barcode.findTovary(KasaShare.connectionLocal, ean, items);
      for (BarcodeItem bi : items)
      {
        kody.add(bi.getTovar());
      }
      if (kody.isEmpty())
      {
        TngSwing.msgWarning(Nat.x("Žiaden účet"));
        return 0;
      }
    }
    List<Integer> ucty = findUcty(kod, nazov, kody);
    if (ucty.isEmpty())
    {
      TngSwing.msgWarning(Nat.x("Žiaden účet"));
      return 0;
    }
    if (ucty.size()==1)
    {
      return ucty.get(0);
    }
    // When several bills are found, the user types one number, and only a number from the found
    // list is accepted; e.g. with [2, 9] found the prompt shows "2, 9", and typing 4 returns 0.
    int ucet = askUcet(Nat.x("Nájdené účty: %1", ucty.toString().replaceAll("[\\[\\]]", "")));
    return ucty.contains(ucet) ? ucet : 0;
  }

  /** the open bills with goods of the code, of the name (a part) and among the codes (null = any) */
  static List<Integer> findUcty(String kod, String nazov, List<String> kody) throws Exception
  {
    List<String> values = new ArrayList<String>();
    // 1=1 lets every optional condition start with AND.
    StringBuilder sql = new StringBuilder("SELECT DISTINCT h_ucet FROM pckasaucty WHERE 1=1");
    if (kod!=null)
    {
      sql.append(" AND kod=?");
      values.add(kod);
    }
    if (nazov!=null)
    {
      // A name matches either the name stored on the row or the catalogue name of its goods, both
      // upper-cased for a case-insensitive substring test; that is why the value is added twice.
      sql.append(" AND (UPPER(znazov) LIKE ? OR kod IN (SELECT xx FROM tovary WHERE UPPER(nazov) LIKE ?))");
      values.add("%"+nazov.toUpperCase()+"%");
      values.add("%"+nazov.toUpperCase()+"%");
    }
    if (kody!=null && !kody.isEmpty())
    {
      // One placeholder per code, e.g. three codes give "kod IN (?,?,?)"; the list is non-empty
      // here, so the repeat count is never negative.
      sql.append(" AND kod IN (?").append(",?".repeat(kody.size()-1)).append(")");
      values.addAll(kody);
    }
    sql.append(" ORDER BY h_ucet");
    List<Integer> ucty = new ArrayList<Integer>();
    PreparedStatement st = KasaShare.connectionLocal.prepareStatement(sql.toString());
    try
    {
      // Values were added in the same order as their ? marks were appended.
      for (int i=0;i<values.size();i++)
      {
        st.setString(i+1, values.get(i));
      }
      ResultSet rs = st.executeQuery();
      while (rs.next())
      {
        ucty.add(rs.getInt(1));
      }
    }
    finally
    {
      st.close();
    }
    return ucty;
  }

  private static int askUcet(String title)
  {
    PanelPocet p = new PanelPocet();
    p.setTitle(title);
    if (!TngDlg.runModal(p, 19))
    {
      return 0;
    }
    return p.getPocet();
  }

  /**
   * Asks the bill number and adds its rows (those not yet in the voucher) priced for this sale.
   * An empty voucher takes the bill's customer too.
   */
  public static boolean load(Voucher voucher)
  {
    try
    {
      // Shows the open bills in the prompt and stops early when there are none; errors reach the
      // catch below and give false.
      String info = findUctyInfo(KasaShare.connectionLocal);
      if (info==null)
      {
        return TngSwing.msgWarning(Nat.x("Žiaden otvorený účet"));
      }
      int ucet = askUcet(Nat.x("Načítanie účtu") + " - " + info);
      if (ucet<=0)
      {
        return false;
      }

      // Rows are priced with the voucher's price group, and those already present (same ucetXx)
      // are dropped, so loading the same bill twice adds only the rows not yet in the voucher.
      Vector<VoucherItem> rows = loadUcetRows(KasaShare.connectionLocal, "h_ucet=?", voucher.censkup, ucet);
      for (int i=rows.size()-1;i>=0;i--)
      {
        if (containsXx(voucher, rows.get(i).ucetXx))
        {
          rows.remove(i);
        }
      }
      if (rows.isEmpty())
      {
        // An unknown bill and a fully loaded one both end here with the same warning.
        return TngSwing.msgWarning(Nat.x("Účet %1 neexistuje alebo už je načítaný", ucet));
      }

      // The bill's customer and note are taken only into a fresh voucher with no items, customer
      // or food card, so an existing customer is never replaced.
      if (voucher.count()==0 && voucher.zakaznik==null && voucher.foodCard==null)
      {
        UcetHead head = new UcetHead();
        loadUcetHead(KasaShare.connectionLocal, head, ucet, null);
        Zakaznik z = head.getZakaznik(KasaShare.connectionLocal);
        if (z!=null)
        {
          voucher.changeZakaznik(z);
        }
        if (voucher.poznamka==null)
        {
          voucher.poznamka = head.poznamka;
        }
      }

      for (int i=0;i<rows.size();i++)
      {
        VoucherItem vi = rows.get(i);
        // Sets the voucher's price group again and reprices, through the voucher's own lookup,
        // each row whose price was not set by hand.
        vi.censkup = voucher.censkup;
        if (!vi.cenaChanged)
        {
          voucher.findAndSetCena(KasaShare.connectionLocal, vi);
        }
        voucher.add(vi);
      }
      return true;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  private static boolean containsXx(Voucher voucher, String xx)
  {
    for (int i=0;i<voucher.count();i++)
    {
      if (xx.equals(voucher.get(i).ucetXx))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Puts the voucher's new rows (not cancelled, not set masters, not from a bill or basket) on a
   * bill, with the voucher's customer and note as the bill's head.
   */
  public static boolean save(Voucher voucher)
  {
    boolean any = false;
    // Checked first so the user is not asked for a bill number when nothing can be saved.
    for (int i=0;i<voucher.count();i++)
    {
      if (canSave(voucher.get(i)))
      {
        any = true;
      }
    }
    if (!any)
    {
      return TngSwing.msgWarning(Nat.x("Doklad nemá žiadne položky, ktoré je možné uložiť na účet"));
    }

    int ucet = askUcet(Nat.x("Uloženie na účet"));
    if (ucet<=0)
    {
      return false;
    }

    TngConnection connection = KasaShare.connectionLocal;
    PreparedStatement st = null;
    boolean ok = false;
    try
    {
      Firma firma = voucher.getOdberatel();
      // xc is fixed at 1 and xid takes the database time; the head columns are repeated on each
      // row so that any row can serve as the head in loadUcetHead.
      st = connection.prepareStatement("INSERT INTO pckasaucty(xx,xc,xio,xid,h_ucet,zakaznik,h_karta,h_firma,h_pobocka,h_poznamka,"+
        "kod,mn,censkup,cena,zl_typ,predavac,vyr_cislo,zaruka,poznamka,znazov) VALUES(?,1,?,SYSDATE,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
      for (int i=0;i<voucher.count();i++)
      {
        VoucherItem vi = voucher.get(i);
        if (!canSave(vi))
        {
          continue;
        }
        int p = 1;
        st.setString(p++, TngConnection.getNewXx());
        // xio records the logged-in cashier and is read back as UcetHead.login.
        st.setString(p++, KasaShare.getPokladnik().login);
        st.setInt(p++, ucet);
        st.setString(p++, null);
        st.setString(p++, voucher.zakaznik!=null && voucher.zakaznik.isKarta() ? voucher.zakaznik.kartaKod : null);
        st.setString(p++, firma==null ? null : firma.firma);
        st.setString(p++, firma==null ? null : firma.pobocka);
        st.setString(p++, voucher.poznamka);
        st.setString(p++, vi.tovar.kod);
        st.setBigDecimal(p++, vi.mnozstvo);
        st.setString(p++, vi.censkup);
        // Only a hand-set price is stored; null makes loadUcetRows price the row afresh when it is
        // loaded.
        st.setBigDecimal(p++, vi.cenaChanged ? vi.cena_t : null);
        st.setString(p++, Character.toString(vi.zlavaTyp));
        st.setString(p++, vi.predavac);
        st.setString(p++, vi.vyrcislo);
        st.setDate(p++, TngConnection.getSqlDateOnly(vi.zaruka));
        st.setString(p++, vi.poznamka);
        st.setString(p++, vi.znazov);
        connection.executeUpdate(st);
      }
      // All rows are committed together; on any failure ok stays false and the finally rolls back,
      // so a bill is never left half saved.
      connection.commit();
      ok = true;
      return true;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
    finally
    {
      if (!ok)
      {
        connection.rollback();
      }
      connection.close(st);
    }
  }

  private static boolean canSave(VoucherItem vi)
  {
    // A row that came from a bill or a basket is never saved again, so saving after loading does
    // not duplicate it.
    return vi.isAllowed() && !vi.isSadaMaster() && vi.ucetXx==null && vi.kosikXx==null;
  }

  /**
   * ucetZakaznik narrows the bill to one food customer when given.
   */
  public static void loadUcetHead(TngConnection connection, UcetHead head, int ucet, String ucetZakaznik)
    throws
      Exception
  {
    head.ucet = ucet;
    head.ucetZakaznik = ucetZakaznik;
    PreparedStatement st = null;
    try
    {
      // The earliest row by xid supplies the head; a missing bill, or no row for the given
      // customer, throws instead of leaving the head empty.
      st = connection.prepareStatement("SELECT xid,xio,h_karta,h_firma,h_pobocka,h_poznamka FROM pckasaucty WHERE h_ucet=?"+
        (ucetZakaznik==null ? "" : " AND zakaznik=?")+" ORDER BY xid");
      st.setInt(1, ucet);
      if (ucetZakaznik!=null)
      {
        st.setString(2, ucetZakaznik);
      }
      ResultSet rs = connection.executeQuery(st);
      if (!rs.next())
      {
        throw new Exception(Nat.x("Účet %1 neexistuje", ucet));
      }
      head.xd = rs.getTimestamp(1);
      head.login = rs.getString(2);
      head.karta = TngUtilities.emptyToNull(rs.getString(3));
      head.firma = TngUtilities.emptyToNull(rs.getString(4));
      head.pobocka = TngUtilities.emptyToNull(rs.getString(5));
      head.poznamka = TngUtilities.emptyToNull(rs.getString(6));
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * The rows matching the filter (with the values of its ? marks), priced from the price group
   * censkup unless a price was set by hand.
   */
  public static Vector<VoucherItem> loadUcetRows(TngConnection connection, String filter, String censkup, Object... params)
    throws
      Exception
  {
    Vector<VoucherItem> rows = new Vector<VoucherItem>();
    PreparedStatement st = null;
    try
    {
      // filter is inserted as SQL text, so callers pass a condition with ? marks and give the
      // values separately; rows come ordered by bill, time and key.
      st = connection.prepareStatement("SELECT "+COLUMNS+" FROM pckasaucty WHERE "+filter+" ORDER BY h_ucet,xid,xx");
      for (int i=0;i<params.length;i++)
      {
        st.setObject(i+1, params[i]);
      }
      ResultSet rs = connection.executeQuery(st);
      while (rs.next())
      {
        int i = 1;
        String xx = rs.getString(i++);
        int ucet = rs.getInt(i++);
        String kod = rs.getString(i++);
        BigDecimal mn = rs.getBigDecimal(i++);
        String rowCenskup = rs.getString(i++);
        BigDecimal cena = rs.getBigDecimal(i++);
        // A missing discount type reads as 'C'.
        char zlavaTyp = TngUtilities.strFirstChar(rs.getString(i++), 'C');

        VoucherTovar tovar = new VoucherTovar();
        tovar.load(connection, kod);
        // A given censkup overrides the row's stored price group; null keeps the stored one.
        VoucherItem vi = new VoucherItem(tovar, mn, censkup==null ? rowCenskup : censkup);
        vi.ucetXx = xx;
        vi.ucet = ucet;
        vi.predavac = rs.getString(i++);
        vi.vyrcislo = rs.getString(i++);
        vi.zaruka = rs.getTimestamp(i++);
        vi.poznamka = rs.getString(i++);
        vi.znazov = rs.getString(i++);

        // A stored price was set by hand and is kept with its discount type; otherwise the group's
        // current price is looked up, and goods with no price stay unpriced.
        if (cena!=null)
        {
          vi.changeCenaAndZlavaTyp(cena, zlavaTyp);
        }
        else
        {
          VoucherCena c = tovar.findCena(connection, vi.censkup, null, null, null);
          if (c!=null)
          {
            vi.setCena(c, 'A', null, false, null, null);
          }
        }
        // The price without VAT is recalculated as for a receipt sale.
        vi.recalcCenaBezDph(Voucher.TYP_PREDAJ_UCTENKA);
        rows.add(vi);
      }
    }
    finally
    {
      connection.close(st);
    }
    return rows;
  }
}
