/*
 * Holds the till settings as public fields that the rest of the program reads. loadFromParams
 * fills the store values, prices, limits, filters and switches from a settings sub-tree, giving
 * each missing key a fixed default. loadAdresy fills the supplier addresses from a firm lookup.
 * Neither method touches kasaKod, kasaMode or the device fields.
 */
package kasa;

import java.math.BigDecimal;

import library.TngConnection;
import library.TngParams;
import library.TngUtilities;

/**
 * Configuration of the till. The till code and the central mode are in the local file
 * (PanelConfigDbLocal), the rest in the sub-tree "Nastavenia" (from the central's settings set);
 * the devices are set by PanelConfigDevices.
 */
public class KasaConfig
{
  /**
   * Values of kasaMode that KasaShare tests: 0 skips the central entirely, and 2 keeps the central
   * connection open between uses and starts a background connect.
   */
  public static final int KASA_MODE_BEZ_CENTRALY = 0;
  public static final int KASA_MODE_TRVALE = 2;

  // local file
  public String kasaKod;
  public int kasaMode;

  // store (Nastavenia/Predajna, outside the settings set)
  public String predajnaKod;
  public String predajnaTyp;
  public String sklad;
  public String velkosklad;
  public Adresa adresaCentrala = new Adresa();
  public Adresa adresaPobocka;

  // devices
  public boolean touchPanel;
  public boolean displayNazovPlu;
  public String docPrinter;

  public String censkup;
  public String censkupMin;
  public int krajina;
  public int loginMode;
  public int logoutAuto;
  public int logoutAutoWarning;
  /**
   * syncTime and stavZasob start at the same values that loadFromParams uses for a missing key.
   * Reading them before any load therefore gives the same result as loading settings that lack
   * these keys.
   */
  public int syncTime = -1;
  public int stavZasob = 1;
  public int zaciatokPredaja;
  public int otvoreneUcty;
  public int zlavaVypocet;
  public int zlavnenaCenaDesatiny;
  public int zakaznikEanPozicia;
  public int zakaznikEanDlzka;
  public int importZakaznici;
  public BigDecimal limitUctenka;
  public BigDecimal limitUctenkaHotovost;
  public BigDecimal limitFakturaHotovost;
  public String filterTovary;
  public String filterFirmy;
  public String tlacUcetReportFile;
  public String tovskupMobil;

  public boolean exportDoklady;
  public boolean importBackDaysOn;
  public boolean importCenyAll;
  public boolean importFirmy;
  public boolean importPlatby;
  public boolean importPokladnici;
  public boolean importStavZasob;
  public boolean downloadItems;
  public boolean downloadUpdate;
  public boolean downloadCustom;
  public boolean cakajPoUctenke;
  public boolean pametatFilterCennika;
  public boolean povinnaPlatba;
  public boolean povinnaPoznamkaPriStorne;
  public boolean povinnaPoznamkaPriZlave;
  public boolean povinneVyrcisloSady;
  public boolean povolitZmenitFlgDph;
  public boolean predajDoMinusu;
  public boolean predajPoZaruke;
  public boolean rychleKlavesyPouzi;
  public boolean tlacDuplikatUhradyFa;
  public boolean tlacTerminalPotvrdenka;
  public boolean zadatMnozstvo;
  public boolean zobrazMenoKarta;
  public boolean zobrazZlavaZakaznik;

  /**
   * Loads the values from the sub-tree "Nastavenia"; the keys are those that the central's
   * settings set carries (KasaManager/Sady/&lt;sada&gt;/...).
   */
  public void loadFromParams(TngParams p)
  {
    // Store identity lives one level deeper, under Predajna. A missing PredajnaKod gives "0" and a
    // missing HlavnySklad gives "SKL".
    TngParams predajna = p.getSubParams("Predajna");
    predajnaKod = predajna.getString("PredajnaKod", "0");
    sklad = predajna.getString("HlavnySklad", "SKL");
    // Optional texts such as PredajnaTyp and Velkosklad pass through TngUtilities.emptyToNull,
    // unlike PredajnaKod and HlavnySklad, which get a fixed default.
    predajnaTyp = TngUtilities.emptyToNull(predajna.getString("PredajnaTyp"));
    velkosklad = TngUtilities.emptyToNull(predajna.getString("Velkosklad"));

    censkup = p.getString("CenovaSkupina", "1");
    censkupMin = TngUtilities.emptyToNull(p.getString("CenovaSkupinaMin"));
    krajina = p.getInt("Krajina", 0);
    loginMode = p.getInt("PrihlasenieRezim", 0);
    logoutAuto = p.getInt("OdhlasenieAuto", 0);
    logoutAutoWarning = p.getInt("OdhlasenieVarovanie", 0);
    syncTime = p.getInt("SynchronizaciaCas", -1);
    stavZasob = p.getInt("StavZasob", 1);
    zaciatokPredaja = p.getInt("ZaciatokPredaja", 0);
    otvoreneUcty = p.getInt("OtvoreneUcty", 0);
    zlavaVypocet = p.getInt("ZlavaVypocet", 0);
    // Defaults to 2 when the key is missing. Most of the other integer settings here default to 0.
    zlavnenaCenaDesatiny = p.getInt("ZlavnenaCenaDesatiny", 2);
    zakaznikEanPozicia = p.getInt("ZakaznikEanPozicia", 0);
    zakaznikEanDlzka = p.getInt("ZakaznikEanDlzka", 0);
    importZakaznici = p.getInt("ImportZakaznici", 0);
    // The three limits are read with no default given, so a missing key leaves whatever
    // TngParams.getBigDecimal returns for it.
    limitUctenka = p.getBigDecimal("LimitUctenka");
    limitUctenkaHotovost = p.getBigDecimal("LimitUctenkaHotovost");
    limitFakturaHotovost = p.getBigDecimal("LimitFakturaHotovost");
    filterTovary = TngUtilities.emptyToNull(p.getString("FilterTovary"));
    filterFirmy = TngUtilities.emptyToNull(p.getString("FilterFirmy"));
    // TlacUctuReport falls back to an empty string and is not passed through emptyToNull, unlike
    // the other optional texts.
    tlacUcetReportFile = p.getString("TlacUctuReport", "");
    tovskupMobil = TngUtilities.emptyToNull(p.getString("TovskupMobil"));

    // Switches default to false, except ImportPlatby, ImportPokladnici, PredajDoMinusu and
    // PredajPoZaruke, which default to true.
    exportDoklady = p.getBoolean("ExportDokladov", false);
    // Several field names differ from their keys: ImportAktualizacia fills importBackDaysOn,
    // StiahnutPolozky fills downloadItems and RychleKlavesy fills rychleKlavesyPouzi. Search by
    // the key when tracing a setting.
    importBackDaysOn = p.getBoolean("ImportAktualizacia", false);
    importCenyAll = p.getBoolean("ImportCenyVsetky", false);
    importFirmy = p.getBoolean("ImportFirmy", false);
    importPlatby = p.getBoolean("ImportPlatby", true);
    importPokladnici = p.getBoolean("ImportPokladnici", true);
    importStavZasob = p.getBoolean("ImportStavZasob", false);
    downloadItems = p.getBoolean("StiahnutPolozky", false);
    downloadUpdate = p.getBoolean("StiahnutAktualizacie", false);
    downloadCustom = p.getBoolean("StiahnutVlastne", false);
    cakajPoUctenke = p.getBoolean("CakajPoUctenke", false);
    pametatFilterCennika = p.getBoolean("PamatatFilterCennika", false);
    povinnaPlatba = p.getBoolean("PovinnaPlatba", false);
    povinnaPoznamkaPriStorne = p.getBoolean("PovinnaPoznamkaPriStorne", false);
    povinnaPoznamkaPriZlave = p.getBoolean("PovinnaPoznamkaPriZlave", false);
    povinneVyrcisloSady = p.getBoolean("PovinneVyrcisloSady", false);
    povolitZmenitFlgDph = p.getBoolean("PovolitZmenitFlgDph", false);
    predajDoMinusu = p.getBoolean("PredajDoMinusu", true);
    predajPoZaruke = p.getBoolean("PredajPoZaruke", true);
    rychleKlavesyPouzi = p.getBoolean("RychleKlavesy", false);
    tlacDuplikatUhradyFa = p.getBoolean("TlacDuplikatUhradyFa", false);
    tlacTerminalPotvrdenka = p.getBoolean("TlacTerminalPotvrdenka", false);
    zadatMnozstvo = p.getBoolean("ZadatMnozstvo", false);
    zobrazMenoKarta = p.getBoolean("ZobrazMenoKarta", false);
    zobrazZlavaZakaznik = p.getBoolean("ZobrazZlavaZakaznik", false);
  }

  /**
   * Supplier addresses for the documents: the firm (and branch) given as firm/branch
   * from the table FIRMY.
   */
  public void loadAdresy(TngConnection connection, TngParams p)
  {
    // Both addresses are reset first. A firm that is not found, or a lookup that throws, then
    // leaves an empty central address and no branch, rather than the values from an earlier call.
    adresaCentrala = new Adresa();
    adresaPobocka = null;
    try
    {
      Firma f = new Firma();
      // The Dodavatel setting names the firm. The addresses are taken only when load returns true.
      if (f.load(connection, p.getString("Dodavatel")))
      {
        adresaCentrala = f.adresaCentrala;
        // The central address is taken for any found firm, while the branch address is kept only
        // when the firm is a branch.
        if (f.isPobocka()) adresaPobocka = f.adresa;
      }
    }
    catch (Exception e)
    {
      // A failure is only logged, so the caller goes on with the reset addresses.
      TngUtilities.exceptionLog(e);
    }
  }
}
