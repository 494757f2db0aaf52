/*
 * Books the Talos loyalty movements of one voucher as talos_body rows on the central DB, and
 * undoes or reverses them later. changeAndsave keeps the connection and the ids of the rows it
 * writes in instance fields, so rollbackData only works on the same instance after a
 * changeAndsave. zrusPlatbyAndZlavu is static: it locks its own central connection, commits by
 * itself and adds S rows that cancel the voucher's earlier rows. All amounts pass as signed
 * balance changes, and insertRow splits them into bodyplus or bodyminus.
 */
package plugin;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kasa.KasaShare;
import kasa.Voucher;
import kasa.VoucherExtraZlava;
import kasa.VoucherPlatba;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

/**
 * Central Talos bookings of one voucher: credit top-up/withdrawal and Talos payments become
 * talos_body rows linked by pckasaxx; a cancelled voucher gets reversing rows.
 */
public class TalosVoucher
{
  /**
   * extraKod prefix that marks a Talos discount; removeExtraZlavy drops every entry whose code
   * starts with it.
   */
  private static final String EXTRA_KOD_PREFIX = "{TALOS";

  /**
   * Connection of the last changeAndsave, reused by rollbackData.
   */
  private TngConnection server;
  /**
   * Ids of the rows written through insert by the last changeAndsave; cleared when it starts and
   * after a successful rollbackData.
   */
  private final List<String> inserted = new ArrayList<String>();

  public static boolean hasTalos(Voucher voucher)
  {
    if (voucher.isTalosKredit())
      return true;

    for (VoucherPlatba p : voucher.platby)
    {
      if (p.getTalosCard() != null)
        return true;
    }
    return false;
  }

  /**
   * Writes the bookings in the transaction of server; the caller commits. A payment above the
   * card balance is refused.
   */
  public void changeAndsave(Voucher voucher, TngConnection server) throws Exception
  {
    this.server = server;
    inserted.clear();

    if (voucher.isTalosKredit())
    {
      String karta = voucher.zakaznik.kartaKod;
      // A negative credit voucher is a withdrawal: suma -20 needs a balance of at least 20 and is
      // booked as V with body -20 (bodyminus 20); a positive suma is booked as K in bodyplus.
      if (voucher.suma.signum() < 0)
        checkZostatok(server, karta, voucher.suma.negate());
      insert(server, voucher, karta, voucher.suma.signum() < 0 ? Talos.Pohyb.V : Talos.Pohyb.K, voucher.suma);
    }

    for (VoucherPlatba p : voucher.platby)
    {
      String karta = p.getTalosCard();
      // Skips non-Talos payments and null or zero amounts, so no empty row is written.
      if (karta == null || p.suma == null || p.suma.signum() == 0)
        continue;

      Talos.Pohyb pohyb;
      // The sign is flipped for booking: a payment of 15 becomes body -15 (bodyminus), a refund of
      // -15 becomes +15 as R. Only positive payments are checked against the balance.
      if (p.suma.signum() < 0)
        pohyb = Talos.Pohyb.R;
      else
      {
        // The balance is read through the same connection, so rows inserted earlier in this call
        // already lower it.
        checkZostatok(server, karta, p.suma);
        pohyb = p.isTalosZlava() ? Talos.Pohyb.Z : Talos.Pohyb.P;
      }
      insert(server, voucher, karta, pohyb, p.suma.negate());
    }
  }

  /**
   * Undoes the bookings after a failed save, also when the central side was already committed.
   */
  public void rollbackData()
  {
    if (server == null || inserted.isEmpty())
      return;

    PreparedStatement st = null;
    try
    {
      // The rollback drops uncommitted rows; the DELETE then removes committed ones, and the
      // commit makes that final.
      server.rollback();
      st = server.prepareStatement("DELETE FROM " + server.schemaTable("talos_body") + " WHERE xx=?");
      for (String xx : inserted)
      {
        st.setString(1, xx);
        st.executeUpdate();
      }
      server.commit();
      inserted.clear();
    }
    catch (Throwable e)
    {
      // A failure here is only logged, not thrown, and inserted stays filled.
      server.rollback();
      TngUtilities.exceptionLog(e);
    }
    finally
    {
      server.close(st);
    }
  }

  /**
   * Talos discounts are not carried into a reversed (storno) voucher.
   */
  public static void removeExtraZlavy(Voucher voucher)
  {
    // Runs backwards so remove(i) does not shift entries not yet visited.
    for (int i = voucher.extraZlavy.size() - 1; i >= 0; i--)
    {
      VoucherExtraZlava extra = voucher.extraZlavy.get(i);
      if (extra.extraKod != null && extra.extraKod.startsWith(EXTRA_KOD_PREFIX))
        voucher.extraZlavy.remove(i);
    }
  }

  /**
   * Reverses on the central DB every Talos booking of a cancelled voucher (once).
   */
  public static void zrusPlatbyAndZlavu(Voucher voucher) throws Exception
  {
    // A central connection is only taken if the voucher has Talos credit or a Talos payment kind.
    boolean talos = voucher.isTalosKredit();
    for (VoucherPlatba p : voucher.platby)
      talos |= p.platbaDruh.isTalos();
    if (!talos)
      return;

    TngConnection server = KasaShare.lockConnectionCentral(true);
    if (server == null)
      throw new Exception(Nat.x("Talos platby dokladu nie je možné zrušiť, teraz sa nedá pripojiť k centrálnej databáze"));

    PreparedStatement st = null;
    boolean ok = false;
    try
    {
      String table = server.schemaTable("talos_body");
      // Returns every non-S row of the voucher, or nothing once any S row exists, so a repeated
      // call inserts nothing.
      st = server.prepareStatement("SELECT karta,NVL(bodyplus,0)-NVL(bodyminus,0) FROM " + table
          + " WHERE pckasaxx=? AND pohyb<>? AND NOT EXISTS (SELECT 1 FROM " + table + " S WHERE S.pckasaxx=? AND S.pohyb=?)");
      st.setString(1, voucher.xx);
      st.setString(2, Talos.Pohyb.S.name());
      st.setString(3, voucher.xx);
      st.setString(4, Talos.Pohyb.S.name());
      ResultSet rs = st.executeQuery();
      List<Object[]> rows = new ArrayList<Object[]>();
      while (rs.next())
        rows.add(new Object[] { rs.getString(1), rs.getBigDecimal(2) });
      // Rows are collected and the query closed before inserting on the same connection.
      server.close(st);
      st = null;

      for (Object[] r : rows)
        insertRow(server, voucher, (String) r[0], Talos.Pohyb.S, ((BigDecimal) r[1]).negate());

      server.commit();
      ok = true;
    }
    finally
    {
      server.close(st);
      // Any exception leaves ok false, so the S rows are rolled back; the exception still
      // propagates and the connection is always unlocked.
      if (!ok)
        server.rollback();
      KasaShare.unlockConnectionCentral(server);
    }
  }

  private static void checkZostatok(TngConnection server, String karta, BigDecimal suma) throws Exception
  {
    BigDecimal zostatok = Talos.getZostatok(server, karta);
    // A balance equal to suma passes; only a smaller one is refused.
    if (zostatok.compareTo(suma) < 0)
      throw new Exception(Nat.x("Zostatok %1 na karte Talos %2 je menší ako suma %3",
          TngUtilities.numberToString(zostatok), karta, TngUtilities.numberToString(suma)));
  }

  private String insert(TngConnection server, Voucher voucher, String karta, Talos.Pohyb pohyb, BigDecimal body)
      throws Exception
  {
    String xx = insertRow(server, voucher, karta, pohyb, body);
    inserted.add(xx);
    return xx;
  }

  /**
   * body is the change of the balance: positive goes to bodyplus, negative to bodyminus.
   */
  private static String insertRow(TngConnection server, Voucher voucher, String karta, Talos.Pohyb pohyb, BigDecimal body)
      throws Exception
  {
    // New row id, returned so insert can record it for rollbackData.
    String xx = TngConnection.getNewXx();
    PreparedStatement st = null;
    try
    {
      st = server.prepareStatement("INSERT INTO " + server.schemaTable("talos_body")
          + "(xx,datum,pohyb,bodyplus,bodyminus,sklad,xio,popis,karta,pckasaxx) VALUES(?,SYSDATE,?,?,?,?,?,?,?,?)");
      st.setString(1, xx);
      st.setString(2, pohyb.name());
      // A zero body writes neither bodyplus nor bodyminus.
      st.setBigDecimal(3, body.signum() > 0 ? body : null);
      st.setBigDecimal(4, body.signum() < 0 ? body.negate() : null);
      st.setString(5, KasaShare.config.sklad);
      st.setString(6, KasaShare.getPokladnik().login);
      st.setString(7, Nat.x("Pokladnica %1 doklad %2", KasaShare.config.kasaKod, voucher.cdok));
      st.setString(8, karta);
      st.setString(9, voucher.xx);
      server.executeUpdate(st);
      return xx;
    }
    finally
    {
      server.close(st);
    }
  }
}
