/*
 * Loads one goods record, by code, from tovary on a given connection. It fills public fields that
 * voucher code reads, and a sale-oriented variant refuses unknown or inactive goods. It also holds
 * the category codes with their localized names, kept in parallel arrays by index. Static helpers
 * turn a selected category or activity name into a SQL filter fragment.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import swing.TngSwing;

/**
 * Goods record from tovary, as a voucher line uses it.
 */
public class VoucherTovar
{
  /**
   * Same value as VoucherExtraZlava.KOD_SADA, which keeps set masters out of the extra-row filters
   * there.
   */
  public static final String KOD_SADA = "{SET}";

  public static final char KATEG_TOVAR = 'T';
  public static final char KATEG_OBAL = 'O';
  public static final char KATEG_SLUZBA = 'S';
  public static final char KATEG_LICENCIA = 'L';
  public static final char KATEG_VYKON = 'V';

  /**
   * Index i here matches index i of TEXT_KATEG_ALL, and both lookups depend on that order.
   */
  private static final char[] KATEG_ALL = { KATEG_TOVAR, KATEG_OBAL, KATEG_SLUZBA, KATEG_LICENCIA, KATEG_VYKON };

  public static final String TEXT_TOVAR = Nat.x("Tovar");
  public static final String TEXT_OBAL = Nat.x("Obal");
  public static final String TEXT_SLUZBA = Nat.x("Služba");
  public static final String TEXT_LICENCIA = Nat.x("Licencia");
  public static final String TEXT_VYKON = Nat.x("Výkon");

  public static final String[] TEXT_KATEG_ALL = { TEXT_TOVAR, TEXT_OBAL, TEXT_SLUZBA, TEXT_LICENCIA, TEXT_VYKON };
  /**
   * The leading "" maps to no filter, because getKategoriaFromName returns '?' for it and
   * filterKategoria then gives null.
   */
  public static final String[] TEXT_KATEG_ALL_WITH_EMPTY = { "", TEXT_TOVAR, TEXT_OBAL, TEXT_SLUZBA, TEXT_LICENCIA, TEXT_VYKON };

  public static final String TEXT_AKTIVNA = Nat.x("Aktívne");
  public static final String TEXT_NEAKTIVNA = Nat.x("Neaktívne");
  public static final String[] TEXT_AKTIVNA_ALL_WITH_EMPTY = { "", TEXT_AKTIVNA, TEXT_NEAKTIVNA };

  public String kod;
  public String nazov;
  public String nazovPlu;
  public String mj;
  public String ean;
  public String tovskup;
  public String zarzlav;
  public String obal;
  public String colnySadzobnik;

  public BigDecimal sadzbaDph;
  public BigDecimal stavZasob;
  public BigDecimal recyklacnyPoplatok;
  public BigDecimal zaruka;          // warranty in months

  public int balenie;
  public char kategoria = KATEG_TOVAR;
  public char px;                    // FOOD subsidy, 0 - none

  public boolean lenCele;
  public boolean neaktivna;
  public boolean canFlgDphPrenos;
  public boolean skipFlgDphPrenosFiskal;
  public boolean sledovatVyrcislo;

  /**
   * Builds the set master in memory without a database read. It is sold only in whole pieces and
   * never gets tax transfer.
   */
  public static VoucherTovar createTovarSada()
  {
    VoucherTovar t = new VoucherTovar();
    t.kod = KOD_SADA;
    t.nazov = Nat.x("Sada");
    t.mj = Nat.x("ks");
    t.lenCele = true;
    t.canFlgDphPrenos = false;
    return t;
  }

  /**
   * The code is kept even when the goods do not exist, so a stored row reloads with its code.
   * prenos_dph: null none, 'A' tax transfer, 'F' tax transfer except on a receipt.
   */
  public boolean load(TngConnection connection, String kod)
    throws
      Exception
  {
    this.kod = kod;
    PreparedStatement st = null;
    try
    {
      // The ean column takes the highest main barcode (hlavny='A'), else the smallest barcode of
      // the goods, else null.
      st = connection.prepareStatement(
        "SELECT nazov,nazovplu,mj,druh,obal,kategoria,sadzba_dph,mjcele,vyrcislo,neaktivna,"+
        "zarzlav,balenie,px,recpopl,colsadz,zaruka,prenos_dph,"+
        "nvl((SELECT MAX(barcode) FROM tovbarcode B WHERE B.kod=T.xx AND B.hlavny='A'),(SELECT MIN(barcode) FROM tovbarcode B WHERE B.kod=T.xx))"+
        " FROM tovary T WHERE xx=?");
      st.setString(1, kod);
      ResultSet rs = connection.executeQuery(st);
      if (!rs.next())
      {
        return false;
      }
      // Reading by a running index ties each field to the position of its column in the SELECT
      // list, so both must change together.
      int i = 1;
      nazov = rs.getString(i++);
      nazovPlu = rs.getString(i++);
      mj = rs.getString(i++);
      tovskup = rs.getString(i++);
      obal = rs.getString(i++);
      // A null or empty kategoria is read as KATEG_TOVAR, which filterKategoria mirrors.
      kategoria = TngUtilities.strFirstChar(rs.getString(i++), KATEG_TOVAR);
      sadzbaDph = rs.getBigDecimal(i++);
      // Flag columns count as true for any non-null value, so 'A' and 'N' both mean true.
      lenCele = rs.getString(i++)!=null;
      sledovatVyrcislo = rs.getString(i++)!=null;
      neaktivna = rs.getString(i++)!=null;
      zarzlav = rs.getString(i++);
      // A NULL balenie reads as 0, per JDBC getInt.
      balenie = rs.getInt(i++);
      px = TngUtilities.strFirstChar(rs.getString(i++), (char)0);
      recyklacnyPoplatok = rs.getBigDecimal(i++);
      colnySadzobnik = rs.getString(i++);
      zaruka = rs.getBigDecimal(i++);
      String prenos = rs.getString(i++);
      // For example, 'A' gives canFlgDphPrenos true and skipFlgDphPrenosFiskal false, while 'F'
      // sets both to true.
      canFlgDphPrenos = prenos!=null;
      skipFlgDphPrenosFiskal = "F".equals(prenos);
      ean = rs.getString(i++);
      return true;
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * Loads from the local database; unknown or inactive goods are refused with a message.
   */
  public boolean loadAndCheckForPredaj(String kod)
    throws
      Exception
  {
    if (!load(KasaShare.connectionLocal, kod))
    {
      return TngSwing.msgWarning(Nat.x("Položka %1 neexistuje", kod));
    }
    if (neaktivna)
    {
      return TngSwing.msgWarning(Nat.x("Položka %1 je neaktívna, nie je možné ju predať", toString()));
    }
    return true;
  }

  public VoucherCena findCena(TngConnection connection, String censkup, Date datum, String firma, String pobocka)
    throws
      Exception
  {
    return VoucherCena.findCena(connection, kod, censkup, datum, firma, pobocka);
  }

  /**
   * An empty goods group is never mobile, even when the configured mobile group is empty.
   */
  public boolean isMobile()
  {
    return !TngUtilities.isEmpty(tovskup) && tovskup.equals(KasaShare.config.tovskupMobil);
  }

  public String getNazov(boolean preferPlu)
  {
    if (preferPlu && !TngUtilities.isEmpty(nazovPlu))
    {
      return nazovPlu;
    }
    // Falls back to the code when nazov is null, as it stays after a failed load.
    return nazov==null ? kod : nazov;
  }

  @Override
  public String toString()
  {
    return nazov==null ? kod : kod+" "+nazov;
  }

  public static String getKategoriaName(char kategoria)
  {
    for (int i=0;i<KATEG_ALL.length;i++)
    {
      if (KATEG_ALL[i]==kategoria)
      {
        return TEXT_KATEG_ALL[i];
      }
    }
    // An unknown code such as 'X' gives "X ???".
    return kategoria+" ???";
  }

  /**
   * '?' for an unknown name.
   */
  public static char getKategoriaFromName(String name)
  {
    for (int i=0;i<TEXT_KATEG_ALL.length;i++)
    {
      if (TEXT_KATEG_ALL[i].equals(name))
      {
        return KATEG_ALL[i];
      }
    }
    // A null name never matches, because equals is called on the table entry.
    return '?';
  }

  /**
   * Null for an empty or unknown category name.
   */
  public static String filterKategoria(String name)
  {
    char k = getKategoriaFromName(name);
    if (k=='?')
    {
      return null;
    }
    if (k==KATEG_TOVAR)
    {
      // Rows with a null kategoria also count as goods, matching the default used by load.
      return "(kategoria='T' or kategoria is null)";
    }
    return "kategoria='"+k+"'";
  }

  /**
   * A null neaktivna means active, the same test load uses. Any other name, including "", gives
   * null, meaning no filter.
   */
  public static String filterNeaktivna(String name)
  {
    if (TEXT_AKTIVNA.equals(name))
    {
      return "neaktivna is null";
    }
    if (TEXT_NEAKTIVNA.equals(name))
    {
      return "neaktivna is not null";
    }
    return null;
  }
}
