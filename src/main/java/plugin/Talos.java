package plugin;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import kasa.DokladBuilder;
import kasa.KasaShare;
import kasa.KasaUtilities;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import panels.plugin.PanelTalosDarcekyView;

import swing.TngSwing;

/**
 * Talos loyalty programme on the central DB: every movement of a card is a talos_body row with
 * bodyplus/bodyminus, the balance is their sum. Gifts are talos_body rows with darcek set.
 */
public final class Talos
{
  /**
   * Movement kinds stored in talos_body.pohyb.
   */
  public enum Pohyb
  {
    K(Nat.x("Vklad kreditu")),
    V(Nat.x("Výber kreditu")),
    P(Nat.x("Platba kartou")),
    R(Nat.x("Vrátenie platby")),
    Z(Nat.x("Zľava")),
    D(Nat.x("Darček")),
    S(Nat.x("Zrušenie dokladu"));

    private final String desc;

    private Pohyb(String desc)
    {
      this.desc = desc;
    }

    public String getDesc()
    {
      return desc;
    }
  }

  /**
   * Gift states stored in talos_body.f_darcek; only A can be cancelled.
   */
  public enum Stav
  {
    A(Nat.x("Aktívny")),
    B(Nat.x("Zmazaný")),
    C(Nat.x("Vydaný")),
    D(Nat.x("Darček")),
    E(Nat.x("Stornovaný"));

    private final String desc;

    private Stav(String desc)
    {
      this.desc = desc;
    }

    public String getDesc()
    {
      return desc;
    }
  }

  private Talos()
  {
  }

  /**
   * Balance of the card on the central DB, null when it cannot be read (the error is shown).
   */
  public static BigDecimal getZostatok(String karta)
  {
    if (karta == null)
      return null;

    TngConnection server = KasaShare.lockConnectionCentral(true);
    if (server == null)
      return null;

    try
    {
      return getZostatok(server, karta);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return null;
    }
    finally
    {
      KasaShare.unlockConnectionCentral(server);
    }
  }

  public static BigDecimal getZostatok(TngConnection server, String karta) throws Exception
  {
    PreparedStatement st = null;
    try
    {
      st = server.prepareStatement("SELECT NVL(SUM(NVL(bodyplus,0)-NVL(bodyminus,0)),0) FROM "
          + server.schemaTable("talos_body") + " WHERE karta=?");
      st.setString(1, karta);
      ResultSet rs = st.executeQuery();
      rs.next();
      BigDecimal zostatok = rs.getBigDecimal(1);
      return zostatok == null ? BigDecimal.ZERO : zostatok;
    }
    finally
    {
      server.close(st);
    }
  }

  /**
   * Start of the current Talos period (talos_obdobie), null when none is defined or on error.
   */
  public static Date getActualPeriodSafe(TngConnection server)
  {
    if (server == null)
      return null;

    PreparedStatement st = null;
    try
    {
      st = server.prepareStatement("SELECT MAX(datum_od) FROM " + server.schemaTable("talos_obdobie")
          + " WHERE datum_od<=SYSDATE");
      ResultSet rs = st.executeQuery();
      if (!rs.next())
        return null;
      return rs.getTimestamp(1);
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
      return null;
    }
    finally
    {
      server.close(st);
    }
  }

  public static void darceky(String karta)
  {
    PanelTalosDarcekyView.runModal(karta);
  }

  /**
   * Prints the gift voucher of the talos_body row xx as a non-fiscal document.
   */
  public static void printDarcek(TngConnection server, String xx, int copies)
  {
    PreparedStatement st = null;
    try
    {
      st = server.prepareStatement("SELECT B.datum,B.karta,Z.nazov,B.darcek,D.nazov,B.bodyminus,B.popis FROM "
          + server.schemaTable("talos_body") + " B LEFT JOIN " + server.schemaTable("talos_darceky")
          + " D ON D.xx=B.darcek LEFT JOIN " + server.schemaTable("ecr_zak") + " Z ON Z.xx=B.karta WHERE B.xx=?");
      st.setString(1, xx);
      ResultSet rs = st.executeQuery();
      if (!rs.next())
      {
        TngSwing.msgWarning(Nat.x("Darček %1 neexistuje", xx));
        return;
      }

      DokladBuilder doklad = new DokladBuilder();
      doklad.initializeWidthByFiskal();
      doklad.addCenter(Nat.x("TALOS DARČEK"));
      doklad.addSeparator();
      doklad.addLeft(Nat.x("Dátum: %1", TngUtilities.dateToStr(rs.getTimestamp(1))));
      doklad.addLeft(Nat.x("Karta: %1", TngUtilities.strExt(rs.getString(2), " ", rs.getString(3))));
      doklad.addLeft(Nat.x("Darček: %1", TngUtilities.strExt(rs.getString(4), " ", rs.getString(5))));
      BigDecimal body = rs.getBigDecimal(6);
      if (body != null)
        doklad.addLeft(Nat.x("Body: %1", TngUtilities.numberToString(body)));
      String popis = rs.getString(7);
      if (popis != null)
        doklad.addLeft(popis);
      doklad.addSeparator();

      KasaUtilities.printNonFiscalDoklad(doklad.toString(), copies);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
    finally
    {
      server.close(st);
    }
  }
}
