/*
 * Holds one cash-register document and carries it from editing to storage and the fiscal printer.
 * The document is made of a header, item rows, extra discounts, used coupons, payments and a VAT
 * recap. A new document is reset by newVoucher, filled and repriced through the recalc methods,
 * and stamped by setNewHeaderBeforeSave. saveAndCommit then writes it to pckasadokh, pckasadokp,
 * pckasadokr and pckasadokd in one transaction. After printFiskal, saveFiscalDataAndCommit stores
 * the printer's numbers and moves flgstav on. load reads the same tables back, and shared
 * configuration, the fiscal device and print settings all come from KasaShare.
 */
package kasa;

import devices.Fiskal;
import devices.FiskalDocResult;
import devices.FiskalPay;
import devices.FiskalUpos;
import devices.FiskalVat;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import plugin.Czech;
import plugin.Food;
import plugin.FoodCard;
import plugin.FoodStatistic;
import plugin.TalosVoucher;

import swing.TngProgressable;
import swing.TngSwing;

public class Voucher
{
  /**
   * Constants for discount arithmetic. BIG_100 converts between a percentage and a fraction, and
   * BIG_10000 is 100 × 100, used by calcZlavaPostupne.
   */
  public static final BigDecimal BIG_10 = new BigDecimal("10");
  public static final BigDecimal BIG_100 = new BigDecimal("100");
  public static final BigDecimal BIG_1000 = new BigDecimal("1000");
  public static final BigDecimal BIG_10000 = new BigDecimal("10000");

  /**
   * DANDOKLAD_NONE means no fiscal number is expected, and saveHeader writes it as NULL.
   * DANDOKLAD_MISSING means a fiscal print is needed but has not happened yet, and resolveFlgstav
   * turns that into FLGSTAV_WAIT_FISCAL.
   */
  static final public int DANDOKLAD_NONE     = -1;
  static final public int DANDOKLAD_MISSING  = 0;
  
  /**
   * Single-character states stored in pckasadokh.flgstav. getFlgstavName and getFlgstavFromName
   * map them to the texts below and back.
   */
  static final public char FLGSTAV_WAIT_FISCAL      = 'F';
  static final public char FLGSTAV_WAIT_EXPORT      = 'E';
  static final public char FLGSTAV_EXPORTED         = 'X';
  static final public char FLGSTAV_UNKNOWN          = '?';
  
  static final public String TEXT_WAIT_FISCAL   = Nat.x("Nevytlačené");
  static final public String TEXT_WAIT_EXPORT   = Nat.x("Neexportované");
  static final public String TEXT_EXPORTED      = Nat.x("Exportované");
  /**
   * The leading empty string stands for "no filter"; filterFlgstav returns null for it.
   */
  static final public String[] TEXT_FLGSTAV_ALL_WITH_EMPTY = { "", TEXT_WAIT_FISCAL, TEXT_WAIT_EXPORT, TEXT_EXPORTED };

  /**
   * Document type codes, stored as one character in the typdokladu column. isSingle, needFiscal,
   * calcHotovost and getNewFaktura all branch on them.
   */
  static final public char TYP_PREDAJ_UCTENKA      = 'A';
  static final public char TYP_VYDAJ_FAKTURA_DODLIST = 'B';
  static final public char TYP_VKLAD              = 'C';
  static final public char TYP_VYBER              = 'D';
  static final public char TYP_UNIKASA            = 'E';
  static final public char TYP_UHRADA_FAKTURY     = 'F';
  static final public char TYP_FOOD_KREDIT        = 'G';
  static final public char TYP_SKLAD_PREDAJ       = 'H';
  static final public char TYP_PREDAJ_FAKTURA     = 'I';
  static final public char TYP_VYDAJ_FOOD         = 'J';
  static final public char TYP_MOBILE_TOPUP       = 'K';
  static final public char TYP_ZREB               = 'Z';
  static final public char TYP_UNKNOWN            = '?';
  
  static final public String TEXT_PREDAJ_UCTENKA = Nat.x("Predaj");
  static final public String TEXT_VYDAJ = Nat.x("Výdaj");
  static final public String TEXT_VKLAD = Nat.x("Vklad");
  static final public String TEXT_VYBER = Nat.x("Výber");
  static final public String TEXT_UNIKASA = Nat.x("UniKasa");
  static final public String TEXT_FAKTURA = Nat.x("Úhrada faktúry");
  static final public String TEXT_FOOD_KREDIT = Nat.x("Dobitie kreditu");
  static final public String TEXT_SKLAD_PREDAJ = Nat.x("Sklad - predaj");
  static final public String TEXT_PREDAJ_FAKTURA = Nat.x("Hotovostná faktúra");
  static final public String TEXT_VYDAJ_FOOD = Nat.x("Výdaj FOOD");
  static final public String TEXT_MOBILE_TOPUP = Nat.x("Dobitie mobilu");
  static final public String TEXT_ZREB = Nat.x("Vyplatenie žrebu");
  
  /**
   * The leading empty entry means "no type filter" in filterDokladType. TEXT_VYDAJ maps to
   * TYP_VYDAJ_FAKTURA_DODLIST.
   */
  static final public String[] TEXT_TYP_ALL_WITH_EMPTY = { "", TEXT_PREDAJ_UCTENKA, TEXT_VYDAJ, TEXT_VKLAD,
                                                           TEXT_VYBER, TEXT_UNIKASA, TEXT_FAKTURA, 
                                                           TEXT_FOOD_KREDIT, TEXT_SKLAD_PREDAJ, TEXT_PREDAJ_FAKTURA,
                                                           TEXT_VYDAJ_FOOD, TEXT_MOBILE_TOPUP, TEXT_ZREB };
  
  static final public String DODATOCNE_OPERATION_NAME = Nat.x("Dodatočná tlač dokladu");
  
  static final public String TEXT_PLATBA_CARD = Nat.x("Karta");
  
  /**
   * newVoucher and clearBeforeSave reset both codes to '?'. setNewHeaderBeforeSave does not set
   * typdokladu, so the caller must set it before saving.
   */
  public char typdokladu;
  public char flgstav;
  
  public Pokladnik pokladnik;
  public Zakaznik zakaznik;
  public FoodCard foodCard;
  
  public BigDecimal  zlava;
  public String      censkup;
  public String      poznamka;
  
  public String faktura;
  public String faktvs;
  public String faktss;
  public String faktucet;
  public String faktpovodna;
  
  /**
   * xx is the header key in pckasadokh and the xh value of every row, payment and VAT line written
   * for this document. cdok is the per-day sequence from getNewCdok, and dandoklad is the fiscal
   * document number or one of the DANDOKLAD_ values.
   */
  public String  xx;
  public String  kasa_2;
  public String  sklad;
  public Date    datum;
  public int     cdok;
  public int     dandoklad;
  public String  pkp;
  public String  bkp;
  public String  fik;
  
  /**
   * uzavd and dfisk come from the fiscal result as report number and date. A value of 0 or null is
   * written as NULL by saveHeader.
   */
  public int uzavd;
  public Date dfisk;
  public boolean zmazany;
  
  public String kartatrans;
  
  /**
   * suma is not kept in step with the rows. calcSuma computes the row total but does not assign
   * it, and saveHeader writes this field as it stands.
   */
  public BigDecimal  suma;
  public BigDecimal  zaokruhlenie;
  
  public String zrebkod;
  public String zrebid;
  
  /**
   * Rows are reached only through add, remove and get. Their order matters because recalcSady
   * expects the members of a set to follow their master row directly.
   */
  private ArrayList<VoucherItem> items = new ArrayList<VoucherItem>();
  /**
   * Only the first three lists are cleared by clear; platby may end with a cash "prijate" entry,
   * and vats is filled from the fiscal result or by loadVats.
   */
  public ArrayList<VoucherExtraZlava>  extraZlavy = new ArrayList<VoucherExtraZlava>();
  public ArrayList<VoucherKupon>  kuponyIn = new ArrayList<VoucherKupon>();
  public ArrayList<VoucherPlatba> platby = new ArrayList<VoucherPlatba>();
  public ArrayList<FiskalVat>   vats  = new  ArrayList<FiskalVat>();
  public String xuo;

  /**
   * Product code of the synthetic negative rows built by addItemForPrint. printFiskal recognises
   * it and prints a discount line instead of an item.
   */
  private static final String ITEM_AS_SPECIAL_DISCOUNT = "ITEM_AS_SPECIAL_DISCOUNT";
  
  /**
   * Start of the note written by getPoznamkaForMobile.
   */
  public static final String TOPUPMOBILE_PREFIX = "{POTVRDENE:";

  /**
   * Returns true only when there are no rows, no food card, no customer, no discount and no note.
   * extraZlavy, kuponyIn and platby are not checked.
   */
  public boolean isPure()
  {
    // check if dialog was used as empty

    if (items.size()>0)
    {
      return false;
    }

    if (foodCard!=null)
    {
      return false;
    }

    if (zakaznik!=null)
    {
      return false;
    }

    if (zlava!=null)
    {
      return false;
    }

    if (poznamka!=null)
    {
      return false;
    }

    return true;
  }
  
  /**
   * True for a deposit or withdrawal bound to a customer card. getDokladTypeNameEx uses it to show
   * a separate type name.
   */
  public boolean isTalosKredit()
  {
    return ((typdokladu==TYP_VKLAD || typdokladu==TYP_VYBER) && zakaznik!=null && zakaznik.kartaKod!=null);
  }

  /**
   * Clears the lists, then resets every header field and takes the price group from configuration,
   * so censkup is non-null afterwards. zrebkod and zrebid are left as they are.
   */
  public void newVoucher()
  {
    clear();

    censkup = KasaShare.config.censkup;
    kasa_2 = null;
    sklad = null;

    zlava = null;
    zakaznik = null;
    faktura = null;
    faktvs = null;
    faktss = null;
    faktucet = null;
    faktpovodna = null;
    poznamka = null;

    pokladnik = null;
    cdok = 0;
    datum = null;
    xx = null;
    typdokladu  = TYP_UNKNOWN;
    flgstav = FLGSTAV_UNKNOWN;
    dandoklad  = DANDOKLAD_NONE;
    pkp = null;
    bkp = null;
    fik = null;
    uzavd = 0;
    dfisk = null;
    zmazany = false;
    kartatrans = null;
    suma = null;
    zaokruhlenie = null;
    
    foodCard = null;
    xuo = null;
  }

  private void clear()
  {
    this.items.clear();
    this.extraZlavy.clear();
    this.kuponyIn.clear();
    this.platby.clear();      
    this.vats.clear();
  }
  
  /**
   * Strips identity, fiscal, invoice and payment data so the same rows can be saved again as a new
   * document; storno relies on this. Items, extra discounts, coupons in, customer, discount,
   * censkup, poznamka and faktpovodna are kept, and each row's mnnz is reset.
   */
  public void clearBeforeSave()
  {
    this.kasa_2 = null;
    this.sklad = null;
    this.pokladnik = null;
    this.xuo = null;
    this.datum = null;
    this.cdok = 0;
    this.flgstav = FLGSTAV_UNKNOWN;
    this.dandoklad = DANDOKLAD_NONE;
    this.uzavd = 0;
    this.dfisk = null;
    this.zmazany = false;
    this.xx = null;
    this.suma = null;
    this.zaokruhlenie = null;
    this.kartatrans = null;

    this.faktura = null;
    this.faktvs = null;
    this.faktss = null;
    this.faktucet = null;
    
    this.zrebkod = null;
    this.zrebid = null;
    
    this.platby.clear();      
    this.vats.clear();
    
    resetMnnz();
  }
  
  /**
   * Marks every used coupon as unused again so discount actions can assign them afresh.
   */
  public void clearBeforeAkcieN()
  {
    for(int i=0;i<this.kuponyIn.size();i++)
    {
      this.kuponyIn.get(i).setUnused();
    }
  }

  private void resetMnnz()
  {
    for(int i=0;i<items.size();i++)
    {
      items.get(i).resetNz();
    }
  }
  
  public int count()
  {
    return items.size();
  }

  public void remove(int row)
  {
    items.remove(row);
  }

  public void remove(VoucherItem vi)
  {
    items.remove(vi);
  }
  
  public void add(VoucherItem item)
  {
    items.add(item);
  }
  
  public void add(int index, VoucherItem item)
  {
    items.add(index, item);
  }
  
  public VoucherItem get(int row)
  {
    return items.get(row);
  }

  /**
   * Returns null instead of throwing for a row outside 0..count()-1.
   */
  public VoucherItem getSafe(int row)
  {
    if (row<0 || row>=items.size())
    {
      return null;
    }

    return items.get(row);
  }
  
  /**
   * Sums suma over allowed rows, skipping set master rows so a set is counted through its member
   * rows. It then adds the extra discounts as stored. For example, rows of 10.00 and 5.50 with an
   * extra discount stored as -1.00 give 14.50.
   */
  public BigDecimal calcSuma()
  {
    BigDecimal suma = KasaUtilities.SUMA_ZERO;

    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);
      if (vi.isAllowed())
      {
        if (!vi.isSadaMaster())
        {
          suma = suma.add(vi.suma);
        }
      }
    }

    suma = suma.add( calcTotalExtraZlavy() );

    return suma;
  }

  /**
   * Computes the same total as calcSuma but without VAT, using sumaBezDph and sumaZlavaBd. It
   * starts from BigDecimal.ZERO rather than SUMA_ZERO, so the scale of the result follows the
   * added values.
   */
  public BigDecimal calcSumaBdph()
  {
    BigDecimal sumaBdph = BigDecimal.ZERO;

    for(int i=0;i<count();i++)
    {
      VoucherItem vi = items.get(i);
      if (vi.isAllowed())
      {
        if (!vi.isSadaMaster())
        {
          sumaBdph = sumaBdph.add(vi.sumaBezDph);
        }
      }
    }
    
    for(int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra = extraZlavy.get(i);
      sumaBdph = sumaBdph.add( extra.sumaZlavaBd );
    }

    return sumaBdph;
  }

  /**
   * Adds sumaZlava of all extra discounts. The result carries their sign, and calcTotalZlava
   * subtracts it.
   */
  public BigDecimal calcTotalExtraZlavy()
  {
    BigDecimal suma = KasaUtilities.SUMA_ZERO;
    
    for(int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava z = extraZlavy.get(i);
      suma = suma.add(z.sumaZlava);
    }

    return suma;
  }

  /**
   * Counts rows not taken from a basket (kosikXx null), including rows that are not allowed.
   */
  public int calcCountAllWithoutKosik()
  {
    int count = 0;
    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);
      if (vi.kosikXx==null)
      {
        count++;
      }
    }

    return count;
  }

  public boolean hasAllowedRowWithoutKosik()
  {
    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);
      if (vi.isAllowed() && vi.kosikXx==null)
      {
        return true;
      }
    }

    return false;
  }

  public boolean hasAllowedRow()
  {
    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);
      if (vi.isAllowed())
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Takes the highest cdok stored for the same calendar date and adds one, so numbering restarts
   * each day.
   */
  private int getNewCdok(TngConnection connection, Date datum)
    throws
      Exception
  {
    int n = connection.queryInt("SELECT MAX(cdok) FROM pckasadokh WHERE datum='"+TngUtilities.dateToStr(datum)+"'");
    return n+1;
  }

  /**
   * Builds an invoice number from the two-digit year, the last three characters of the fiscal id
   * padded to three, a type digit and a four-character sequence. The type digit is 8 for a cash
   * invoice, 7 for a negative issue and 9 for a positive one. For example, fiscal id "ABC1234" and
   * a cash invoice give the prefix yy + "234" + "8"; if the highest stored number ends in "0041",
   * n is 41 and 42 is padded to four characters.
   */
  public static String getNewFaktura(
    TngConnection connection,
    String fiskal,
    char typdokladu,
    Date datum,
    BigDecimal suma)
    throws
      Exception
  {
    String t;
    
    if (typdokladu==TYP_PREDAJ_FAKTURA)
    {
      t = "8";
    }
    else if (typdokladu==TYP_VYDAJ_FAKTURA_DODLIST)
    {
      t = suma.signum()<0 ? "7" : "9";
    }
    else
    {
      // Other document types get no invoice number.
      return null;
    }

    String fis = TngUtilities.strRight(fiskal, 3);
    fis = TngUtilities.strPadRight(fis, 3, '0');

    String yy_fis_t = TngUtilities.dateTimeToStr(datum, new SimpleDateFormat("yy")) + fis + t;

    int    n    = 0;
    String nnnn = null;

    Object o = connection.queryObject("SELECT MAX(faktura) FROM pckasadokh WHERE typdokladu='"+typdokladu+"' AND faktura LIKE '"+yy_fis_t+"%'");
    if (o!=null)
    {
      // nnnn = posledne 4 cislice z o
      nnnn = TngUtilities.strRight(o.toString(), 4);
      
      // A non-numeric tail yields -1 and stops numbering with an error. 9999 is the last number
      // that fits in four digits.
      n = TngUtilities.strToInt(nnnn, -1);
      if (n<0)
      {
        throw new Exception(Nat.x("Číslo poslednej faktúry %1 nie je korektné", o.toString()));
      }

      if (n>=9999)
      {
        throw new Exception(Nat.x("Číslo poslednej faktúry %1 dosiahlo maximálnu hodnotu", o.toString()));
      }
    }

    nnnn = TngUtilities.strPadRight(Integer.toString(n+1), 4, '0');

    return yy_fis_t + nnnn;
  }
  
  /**
   * Runs the export only when the saved state is FLGSTAV_WAIT_EXPORT, so documents still waiting
   * for fiscal print are not exported.
   */
  public void exportAfterSave()
  {
    if (flgstav==FLGSTAV_WAIT_EXPORT)
    {
      KasaUtilities.exportAfterDokladSave();
    }
  }

  /**
   * A deleted document goes straight to export. A document that needs fiscal print but has no
   * number yet waits for fiscal. Once saveFiscalDataAndCommit stores a number other than 0, the
   * same call yields WAIT_EXPORT.
   */
  private char resolveFlgstav()
  {
    if (zmazany)
    {
      return FLGSTAV_WAIT_EXPORT;
    }
    
    if (needFiscal() && dandoklad==DANDOKLAD_MISSING)
    {
      return FLGSTAV_WAIT_FISCAL;
    }
    
    return FLGSTAV_WAIT_EXPORT;
  }

  /**
   * True for every type except the five item-bearing sale and issue types. saveHeader skips food
   * statistics for these.
   */
  public boolean isSingle()
  {
    return (
      (typdokladu!=TYP_PREDAJ_UCTENKA) &&
      (typdokladu!=TYP_PREDAJ_FAKTURA) &&
      (typdokladu!=TYP_VYDAJ_FAKTURA_DODLIST) &&
      (typdokladu!=TYP_VYDAJ_FOOD) &&
      (typdokladu!=TYP_MOBILE_TOPUP));
  }
  
  /**
   * Issues, FOOD issues and mobile top-ups are not printed fiscally, so setNewHeaderBeforeSave
   * gives them DANDOKLAD_NONE and resolveFlgstav never holds them at WAIT_FISCAL.
   */
  public boolean needFiscal()
  {
    if (typdokladu == TYP_VYDAJ_FAKTURA_DODLIST) return false;
    if (typdokladu == TYP_VYDAJ_FOOD) return false;
    if (typdokladu == TYP_MOBILE_TOPUP) return false;

    return true;
  }

  /**
   * Must run before saveAndCommit, because saveHeader and saveRows use datum, xx, kasa_2 and
   * pokladnik.login. checkPrint runs first, so a refusal throws before any header field is
   * changed.
   */
  public void setNewHeaderBeforeSave(TngConnection connection)
    throws
      Exception
  {
    FiskalUtilities.checkPrint(typdokladu);
    
    datum = new Date();
    xx = TngConnection.getNewXx();
    kasa_2 = KasaShare.config.kasaKod;
    sklad = KasaShare.config.sklad;
    
    pokladnik = KasaShare.getPokladnik();
    // cdok is derived from the date just assigned.
    cdok = getNewCdok(connection, datum);

    dandoklad = needFiscal() ? DANDOKLAD_MISSING : DANDOKLAD_NONE;
    uzavd = 0;
    dfisk = null;
    pkp = null;
    bkp = null;
    fik = null;
  }

  public void setBeforePrintDodatocne()
    throws
      Exception
  {
    FiskalUtilities.checkPrint(typdokladu);
  }
  
  /**
   * Minutes since midnight of datum, saved as the cas column. datum must already be set.
   */
  public int getMinutes()
  {
    return TngUtilities.timeDayMinutes(datum.getTime());
  }
  
  /**
   * Loads only the header and asks the device whether a document with this xx and date was
   * printed. If so, it stores the fiscal data as a late print, which also sets xuo and xud.
   * Because vats stays empty, the VAT rows come from the device result.
   */
  public static boolean autoRecovery(TngConnection connection, String voucherXx)
    throws
      Exception
  {
    Voucher voucher = new Voucher();
    voucher.loadHeader(connection, voucherXx);

    FiskalDocResult res = new FiskalDocResult();
    
    if (!KasaShare.fiskal.isPrinted(voucher.xx, voucher.datum, res))
    {
      return false;
    }

    voucher.saveFiscalDataAndCommit(connection, res, true);

    return true;
  }
  
  /**
   * Stores the printer's result on an already saved header and commits. If vats is already filled,
   * it must be the very list held by docPrinted; any other list would mean the VAT recap was saved
   * earlier and would be written twice. canSaveVats is decided before vats is replaced, so VAT
   * rows are inserted only when none were present.
   */
  public void saveFiscalDataAndCommit(TngConnection connection, FiskalDocResult docPrinted, boolean dodatocne)
    throws
      Exception
  {
    if (!docPrinted.printed)
    {
      throw new Exception(Nat.x("Doklad nebol vytlačený"));
    }

    if (!vats.isEmpty() && vats!=docPrinted.vats)
    {
      throw new Exception(Nat.nox("Opätovné uloženie rekapitulácie DPH"));
    }
    
    boolean canSaveVats = vats.isEmpty();
    
    kasa_2 = KasaShare.config.kasaKod;
    dandoklad = docPrinted.docNumber;
    pkp = docPrinted.pkp;
    bkp = docPrinted.bkp;
    fik = Czech.getResultFik(docPrinted);
    
    uzavd = docPrinted.reportNumber;
    dfisk = docPrinted.reportDate;
    
    vats = docPrinted.vats;
    
    // Computed after dandoklad is set, so a successful print moves the state from WAIT_FISCAL to
    // WAIT_EXPORT.
    flgstav = resolveFlgstav();

    String updateDodatocne = "";

    if (dodatocne)
    {
      // For a late print, records the current cashier's login and the database time in xuo and
      // xud.
      updateDodatocne += ",xuo='"+KasaShare.getPokladnik().login+"',xud=SYSDATE";
    }
    
    boolean ok = false;
    
    PreparedStatement st = null;
    try
    {
      st = connection.prepareStatement("UPDATE pckasadokh SET flgstav=?,kasa=?,dandoklad=?,pkp=?,bkp=?,fik=?,uzavd=?,dfisk=?"+updateDodatocne+" WHERE xx='"+xx+"'");
      st.setString(1, Character.toString(flgstav));
      st.setString(2, kasa_2);
      st.setInt(3, dandoklad);
      st.setString(4, pkp);
      st.setString(5, bkp);
      st.setString(6, fik);
      st.setInt(7, uzavd);
      st.setDate(8, TngConnection.getSqlDateOnly(dfisk));
      connection.executeUpdate(st);
      
      // The statement is closed and nulled before saveVats so the finally block does not close it
      // a second time.
      connection.close(st);
      st = null;

      if (canSaveVats)
      {
        saveVats(connection);
      }
      
      connection.commit();

      ok = true;
    }
    finally
    {
      // Any exception before commit rolls back both the header update and any VAT rows inserted.
      if (!ok)
      {
        connection.rollback();
      }
      
      connection.close(st);
    }
  }

  /**
   * Writes the whole document in one transaction on the local connection. It also uses the central
   * connection when Talos data or basket rows are involved. The order is Talos changes, header,
   * payments, rows (which also close baskets on the server), then VATs. The server is committed
   * before the local database.
   */
  public void saveAndCommit(TngConnection local)
    throws
      Exception
  {
    flgstav = resolveFlgstav();
    
    boolean ok = false;

    TalosVoucher talosVoucher = null;
    boolean hasTalos = TalosVoucher.hasTalos(this);
    if (hasTalos)
    {
      talosVoucher = new TalosVoucher();
    }
    
    TngConnection server = null;
    if (talosVoucher!=null || Food.hasRowFromKosik(this))
    {
      // Locked only when needed. When the lock fails, nothing has been written yet.
      server = KasaShare.lockConnectionCentral(true);
      if (server==null)
      {
        throw new Exception(Nat.x("Uloženie dokladu nemôže prebehnúť, teraz sa nedá pripojiť k centrálnej databáze")); 
      }
    }
    
    try
    {
      if (talosVoucher!=null)
      {
      	talosVoucher.changeAndsave(this, server);
      }

      saveHeader(local);
      savePlatby(local);
      saveRows(local,server);
      saveVats(local);

      if (server!=null)
      {
        server.commit();
      }
      local.commit();

      ok = true;
    }
    finally
    {
      // On failure the Talos data, the server and local are all rolled back. The unlock is called
      // in every case, including with a null server.
      if (!ok)
      {
        if (talosVoucher!=null)
        {
          talosVoucher.rollbackData();
        }
        
        if (server!=null)
        {
          server.rollback();
        }
        
        local.rollback();
      }
      
      KasaShare.unlockConnectionCentral(server);
    }
  }

  /**
   * Inserts the header row. With a food card, five card columns are added, and for non-single
   * types eight statistic columns as well. Parameters therefore run to 29, 34 or 42, and the SQL
   * placeholder counts must stay in step with the setter indexes.
   */
  private void saveHeader(TngConnection connection)
    throws
      Exception
  {
    PreparedStatement st = null;
    try
    {
      String foodColumns = "";
      String foodMarks = "";
      
      boolean foodStatistics = false;

      if (foodCard!=null)
      {
        foodColumns = ",kartatyp,kartaosc,kartastr,kartasuma,kartatrans";
        foodMarks = ",?,?,?,?,?";

        if (!isSingle())
        {
          foodStatistics = true;

          foodColumns += ",nsuma,dsuma,da,db,dc,dd,de,df";
          foodMarks += ",?,?,?,?,?,?,?,?";
        }
      }

      // xc is the literal 1 and takes no parameter, so parameter n fills the (n+1)th column.
      String sql =
  "INSERT INTO pckasadokh(xx,xc,xio,xid,kasa,sklad,datum,cas,cdok,typdokladu,flgstav,zmazany,dandoklad,uzavd,dfisk,zl_f,suma,zaokr,hotovost,faktura,faktvs,faktss,faktucet,faktpovodna,poznamka,zrebkod,zrebid,firma,pobocka,kartakod"+foodColumns+")"+
  "\nVALUES(?,1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"+foodMarks+")";

      st = connection.prepareStatement(sql);
      
      st.setString(1, xx);
      st.setString(2, pokladnik.login);
      st.setTimestamp(3, TngConnection.getSqlDateTime(datum));
      st.setString(4, kasa_2);
      st.setString(5, sklad);
      st.setDate(6, TngConnection.getSqlDateOnly(datum));
      st.setInt(7, getMinutes());
      st.setInt(8, cdok);
      st.setString(9, Character.toString(typdokladu));
      st.setString(10, Character.toString(flgstav));
      // Flags are stored as "A" or NULL, and loading tests them with "A".equals.
      st.setString(11, zmazany ? "A" : null);
      // DANDOKLAD_NONE and uzavd 0 become NULL; loadHeader maps a NULL dandoklad back to
      // DANDOKLAD_NONE.
      st.setBigDecimal(12, dandoklad==DANDOKLAD_NONE ? null : new BigDecimal(dandoklad));
      st.setBigDecimal(13, uzavd==0 ? null : new BigDecimal(uzavd));
      st.setDate(14, TngConnection.getSqlDateOnly(dfisk));
      st.setBigDecimal(15, zlava);
      st.setBigDecimal(16, suma );
      st.setBigDecimal(17, zaokruhlenie);
      // Cash part of the total as computed by calcHotovost, or NULL when there is none.
      st.setBigDecimal(18, calcHotovost() );
      st.setString(19, faktura);
      st.setString(20, faktvs);
      st.setString(21, faktss);
      st.setString(22, faktucet);
      st.setString(23, faktpovodna);
      st.setString(24, poznamka);
      
      st.setString(25, zrebkod);
      st.setString(26, zrebid);

      if (zakaznik==null)
      {
        st.setString(27, null);
        st.setString(28, null);
        st.setString(29, null);
      }
      else
      {
        st.setString(27, zakaznik.odberatel.firma);
        st.setString(28, zakaznik.odberatel.pobocka);
        st.setString(29, zakaznik.kartaKod); 
      }
      
      if (foodCard!=null)
      {
        // With a food card, parameter 29 (kartakod) receives the card id, replacing the customer
        // card code set just above. loadHeader relies on this and reads kartakod as the card id
        // when kartaosc is set.
        st.setString(29, foodCard.kartaId);
        st.setString(30, foodCard.typ);
        st.setString(31, foodCard.osc);
        st.setString(32, foodCard.str);
        // The card amount is stored only when the card pays the whole document.
        st.setBigDecimal(33, Food.needFoodPlatba(this) ? suma : null );
        st.setString(34, kartatrans);

        if (foodStatistics)
        {
          FoodStatistic s = FoodStatistic.calcStatistic(this);

          st.setBigDecimal(35, s.amountFull);
          st.setBigDecimal(36, s.amountSubvence);
          st.setInt(37, s.countSubvenceA);
          st.setInt(38, s.countSubvenceB);
          st.setInt(39, s.countSubvenceC);
          st.setInt(40, s.countSubvenceD);
          st.setInt(41, s.countSubvenceE);
          st.setInt(42, s.countSubvenceF);
        }
      }
      
      connection.executeUpdate(st);
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * Saves the payments except a trailing cash "prijate" entry, which is kept only in the header's
   * hotovost column and is rebuilt by loadPlatby. Line numbers xn start at 1.
   */
  private void savePlatby(TngConnection connection)
    throws
      Exception
  {
    int count = getPlatbyCountWithoutPrijate();
    if (count==0)
    {
      return;
    }

    PreparedStatement st = null;
    try
    {
      st = connection.prepareStatement("INSERT INTO pckasadokp(xh,xx,xn,xc,druh,popis,suma) VALUES(?,?,?,1,?,?,?)");

      for(int i=0;i<count;i++)
      {
        VoucherPlatba p = platby.get(i);

        st.setString(1, xx);
        st.setString(2, TngConnection.getNewXx());
        st.setInt(3, i+1);
        st.setString(4, Character.toString(p.platbaDruh.kod));
        st.setString(5, p.popis);
        st.setBigDecimal(6, p.suma);

        connection.executeUpdate(st);
      }
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * After loading, sets the customer firm's VAT flag from the stored rows, so a reloaded document
   * keeps the mode it was saved in.
   */
  private void recognizeFlgDph()
  {
    Firma f = getOdberatel();
    if (f==null)
    {
      return;
    }

    f.flgDph = recognizeFlgDphFromRows();
  }
  
  /**
   * A flag of B, C or D on the first row decides; otherwise any later row with B decides;
   * otherwise the result is A, including for an empty document. For example, rows A then B give B,
   * but rows A then C give A, because C counts only on the first row.
   */
  public char recognizeFlgDphFromRows()
  {
    if (items.isEmpty())
    {
      return 'A';
    }
    
    VoucherItem vi = items.get(0);
    if (vi.flgDph=='B' || vi.flgDph=='C' || vi.flgDph=='D')
    {
      return vi.flgDph;
    }
    
    for(int i=1;i<items.size();i++)
    {
      vi = items.get(i);
      if (vi.flgDph=='B')
      {
        return vi.flgDph;
      }
    }

    return 'A';
  }

  /**
   * Without a firm customer the document is plain VAT, 'A'.
   */
  public char getFlgDph()
  {
    Firma f = getOdberatel();
  	if (f==null)
  	{
  	  return 'A';
  	}
  	
  	return f.flgDph;
  }
  
  public String getTextFlgDph()
  {
    return FiskalVat.getTextFlgDph(getFlgDph());
  }

  /**
   * Maps B (reverse charge) to A. Coupon and extra-discount rows use this default because they are
   * not themselves reverse-charged.
   */
  public char getDefaultFlgDph()
  {
  	char flgDph = getFlgDph();
  	
  	if (flgDph=='B')
  	{
  	  return 'A';
  	}
  	
  	return flgDph;
  }
  
  /**
   * One prepared statement is reused for three kinds of row: items, used coupons and extra
   * discounts. xn keeps counting across them, so rows in pckasadokr are ordered items, coupons,
   * extras. Every kind sets all 35 parameters, because a prepared statement keeps values from the
   * previous row.
   */
  private void saveRows(TngConnection connection, TngConnection server)
    throws
      Exception
  {
    if (items.size()==0)
    {
      return;
    }

    // When the document discount differs from the customer's default, every row is flagged as
    // having a changed price (ina_cena).
    boolean cenyChanged = isZlavaChanged();

    PreparedStatement st = null;
    try
    {
      String sql =
      "INSERT INTO pckasadokr(xh,xx,xn,xc,xio,xid,blok,zmazany,kod,mn,censkup,akcia,zl_typ,sadzba_dph,flg_dph,zlavazakl,ina_cena,zl_ta,zl_ts,zl_tz,zl_t,zlava,cennik,cena_t,cena,suma,cm_cenn,cm_jedn,cm_bdph,cm_suma,vyr_cislo,zaruka,dotacia,znazov,poznamka,predavac,mnnz)"+
      "\nVALUES(?,?,?,1,?,SYSDATE,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      st = connection.prepareStatement(sql);

      int xn = 0;

      for(int i=0;i<items.size();i++)
      {
        VoucherItem vi = items.get(i);

        st.setString(1, xx);
        st.setString(2, vi.xx);
        st.setInt(3, ++xn);
        st.setString(4, pokladnik.login);
        
        st.setInt(5, vi.sada);
        st.setString(6, vi.zmazany ? "A" : null);
        st.setString(7, vi.tovar.kod);
        st.setBigDecimal(8, vi.mnozstvo);
        st.setString(9, vi.censkup);
        st.setString(10, vi.akcia);
        st.setString(11, Character.toString(vi.zlavaTyp));
        st.setBigDecimal(12, vi.sadzbaDph);
        st.setString(13, Character.toString(vi.flgDph));
        st.setBigDecimal(14, null); // zlavazakl
        
        // A set master carries no price or discount of its own; zeros and NULLs are stored so
        // totals come from its member rows.
        if (vi.isSadaMaster())
        {
          st.setString(15, null);
          st.setBigDecimal(16, null);
          st.setBigDecimal(17, null);
          st.setBigDecimal(18, null);
          st.setBigDecimal(19, null);
          st.setBigDecimal(20, null);
          st.setBigDecimal(21, BigDecimal.ZERO);
          st.setBigDecimal(22, BigDecimal.ZERO);
          st.setBigDecimal(23, BigDecimal.ZERO);
          st.setBigDecimal(24, BigDecimal.ZERO);
          st.setBigDecimal(25, BigDecimal.ZERO);
          st.setBigDecimal(26, BigDecimal.ZERO);
          st.setBigDecimal(27, BigDecimal.ZERO);
          st.setBigDecimal(28, BigDecimal.ZERO);
        }
        else
        {
          st.setString(15, cenyChanged || vi.cenaChanged ? "A" : null);
          st.setBigDecimal(16, vi.zl_ta);
          st.setBigDecimal(17, vi.zl_ts);
          st.setBigDecimal(18, vi.zl_tz);
          st.setBigDecimal(19, vi.zl_t);
          st.setBigDecimal(20, vi.zlava);
          st.setBigDecimal(21, vi.cennik);
          st.setBigDecimal(22, vi.cena_t);
          st.setBigDecimal(23, vi.cena);
          st.setBigDecimal(24, vi.suma);
          st.setBigDecimal(25, vi.cennikBezDph);
          st.setBigDecimal(26, vi.cena_tBezDph);
          st.setBigDecimal(27, vi.cenaBezDph);
          st.setBigDecimal(28, vi.sumaBezDph);
        }
        
        st.setString(29, vi.vyrcislo);

        st.setDate(30, TngConnection.getSqlDateOnly(vi.zaruka));
        
        String dotacia = vi.dotaciaPx==0 ? null : Character.toString(vi.dotaciaPx);  
        st.setString(31, dotacia);
        st.setString(32, vi.znazov);
        st.setString(33, vi.poznamka);
        st.setString(34, vi.predavac);
        
        st.setBigDecimal(35, vi.mnnz);
        
        connection.executeUpdate(st);

        // A row taken from a stored account removes that account in the same local transaction.
        if (vi.ucetXx!=null)
        {
          connection.exec("delete from pckasaucty where xx='"+vi.ucetXx+"'");
        }
        
        if (vi.kosikXx!=null)
        {
          // Closes the basket on the central database. saveAndCommit locks the server connection
          // when Food.hasRowFromKosik reports such rows.
          server.exec("update fo_kosik set uzatvorene=SYSDATE where xx='"+vi.kosikXx+"'");
        }
      }

      // Issue documents keep no outgoing coupons, so they are removed before the extra discounts
      // are written below.
      if (typdokladu==TYP_VYDAJ_FAKTURA_DODLIST)
      {
        removeKuponyOut();
      }

      char flgDphDefault = getDefaultFlgDph();

      // Each used coupon becomes a pseudo-row with code "{CP_USED}", quantity 1 and zero prices.
      // The coupon code goes in vyr_cislo and the action name in znazov; free coupons are skipped.
      for(int i=0;i<kuponyIn.size();i++)
      {
        VoucherKupon vp = kuponyIn.get(i);

        if (vp.isFree())
        {
          continue;
        }

        st.setString(1, xx);
        st.setString(2, TngConnection.getNewXx());
        st.setInt(3, ++xn);
        st.setString(4, pokladnik.login);
        st.setInt(5, 0);
        st.setString(6, null);
        st.setString(7, "{CP_USED}");
        st.setBigDecimal(8, BigDecimal.ONE);
        st.setString(9, censkup);
        st.setString(10, vp.getUsedAkcia().kodAkcie);
        st.setString(11, Character.toString('A'));
        st.setBigDecimal(12, BigDecimal.ZERO); // sadzba
        st.setString(13, Character.toString(flgDphDefault));
        st.setBigDecimal(14, null); // zlavazakl
        st.setString(15, "A");
        st.setBigDecimal(16, null);
        st.setBigDecimal(17, null);
        st.setBigDecimal(18, null);
        st.setBigDecimal(19, null);
        st.setBigDecimal(20, null);
        st.setBigDecimal(21, BigDecimal.ZERO);
        st.setBigDecimal(22, BigDecimal.ZERO);
        st.setBigDecimal(23, BigDecimal.ZERO);
        st.setBigDecimal(24, BigDecimal.ZERO);
        st.setBigDecimal(25, BigDecimal.ZERO);
        st.setBigDecimal(26, BigDecimal.ZERO);
        st.setBigDecimal(27, BigDecimal.ZERO);
        st.setBigDecimal(28, BigDecimal.ZERO);
        st.setString(29, vp.kupon);
        st.setString(30, null);
        st.setString(31, null);
        st.setString(32, vp.getUsedAkcia().nazov);
        st.setString(33, null);
        st.setString(34, null);
        st.setString(35, null);
        connection.executeUpdate(st);
      }

      // Each extra discount is stored as a row with zl_typ 'B' and its base in zlavazakl. An
      // outgoing coupon code goes in vyr_cislo. loadRows recognises these by
      // VoucherExtraZlava.isExtraKod.
      for(int i=0;i<extraZlavy.size();i++)
      {
        VoucherExtraZlava extra = extraZlavy.get(i);

        st.setString(1, xx);
        st.setString(2, TngConnection.getNewXx());
        st.setInt(3, ++xn);
        st.setString(4, pokladnik.login);
        st.setInt(5, 0);
        st.setString(6, null);
        st.setString(7, extra.extraKod);
        st.setBigDecimal(8, extra.mnozstvo);
        st.setString(9, censkup);
        st.setString(10, extra.akcia);
        st.setString(11, Character.toString('B'));
        st.setBigDecimal(12, extra.sadzbaDph);
        st.setString(13, Character.toString(flgDphDefault));
        st.setBigDecimal(14, extra.sumaZaklad); // zlavazakl
        st.setString(15, "A");
        st.setBigDecimal(16, null);
        st.setBigDecimal(17, null);
        st.setBigDecimal(18, null);
        st.setBigDecimal(19, extra.zlava);
        st.setBigDecimal(20, extra.zlava);
        st.setBigDecimal(21, extra.cenaJedn);
        st.setBigDecimal(22, extra.cenaJedn);
        st.setBigDecimal(23, extra.cenaJedn);
        st.setBigDecimal(24, extra.sumaZlava);
        st.setBigDecimal(25, extra.cenaJednBd);
        st.setBigDecimal(26, extra.cenaJednBd);
        st.setBigDecimal(27, extra.cenaJednBd);
        st.setBigDecimal(28, extra.sumaZlavaBd);
        st.setString(29, extra.kuponOut);
        st.setString(30, null);
        st.setString(31, null);
        st.setString(32, extra.nazov);
        st.setString(33, null);
        st.setString(34, null);
        st.setString(35, null);
        
        connection.executeUpdate(st);
      }
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * Writes one pckasadokd line per VAT rate, numbered from 1; an empty list writes nothing.
   */
  private void saveVats(TngConnection connection)
    throws
      Exception
  {
    if (vats.size()==0)
    {
      return;
    }

    PreparedStatement st = null;
    try
    {
      st = connection.prepareStatement("INSERT INTO pckasadokd(xh,xx,xn,xc,sadzba_dph,flg_dph,bdph,dph,sdph) VALUES(?,?,?,1,?,?,?,?,?)");
      int xn = 0;
      for(int i=0;i<vats.size();i++)
      {
        FiskalVat vat = vats.get(i);
        st.setString(1, xx);
        st.setString(2, TngConnection.getNewXx());
        st.setInt(3, ++xn);
        st.setBigDecimal(4, vat.sadzba);
        st.setString(5, Character.toString(vat.flgDph));
        st.setBigDecimal(6, vat.bdph);
        st.setBigDecimal(7, vat.dan);
        st.setBigDecimal(8, vat.sdph);
        connection.executeUpdate(st);
      }
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * The order matters: the header sets xx and the customer, which the later queries and
   * recognizeFlgDph need. recalcSady runs last, once every row is present.
   */
  public void load(TngConnection connection, String xx)
    throws
      Exception
  {
    newVoucher();

    loadHeader(connection, xx);
    loadPlatby(connection);
    loadRows(connection);
    loadVats(connection);
    
    recognizeFlgDph();

    recalcSady();
  }

  /**
   * Fields are read by a running column index, so the SELECT list and the reads must stay in the
   * same order. A missing document raises an error, and unknown codes default to '?' for the type
   * and WAIT_EXPORT for the state.
   */
  public void loadHeader(TngConnection connection, String xx)
    throws
      Exception
  {
    this.xx = xx;

    Statement st = null;
    try
    {
      String sql = 
        "SELECT xio,xid,xuo,kasa,sklad,cdok,typdokladu,flgstav,zmazany,dandoklad,uzavd,dfisk,pkp,bkp,fik,zl_f,suma,zaokr,"+
            "faktura,faktvs,faktss,faktucet,faktpovodna,poznamka,zrebkod,zrebid,firma,pobocka,kartakod,kartatyp,kartaosc,kartastr,kartatrans"+
        "\nFROM pckasadokh"+
        "\nWHERE xx='"+xx+"'";

      st = connection.execStatement(st, sql);
      ResultSet rs = st.getResultSet();
      if (!rs.next())
      {
        throw new Exception(Nat.x("Doklad %1 neexistuje", xx));
      }
      int i = 1;

      String xio = rs.getString(i++);
      pokladnik = Pokladnik.loadByLogin(connection, xio);

      datum = rs.getTimestamp(i++);
      
      xuo = rs.getString(i++);
      
      kasa_2 = rs.getString(i++);
      sklad = rs.getString(i++);
      cdok = rs.getInt(i++);
      typdokladu = TngUtilities.strFirstChar(rs.getString(i++), TYP_UNKNOWN);
      flgstav = TngUtilities.strFirstChar(rs.getString(i++), FLGSTAV_WAIT_EXPORT);
      zmazany = "A".equals(rs.getString(i++));
      // getInt returns 0 for NULL, so wasNull separates a stored 0 from "no fiscal number".
      dandoklad = rs.getInt(i++);
      if (dandoklad==0 && rs.wasNull())
      {
        dandoklad = DANDOKLAD_NONE;
      }
      uzavd = rs.getInt(i++);
      dfisk = rs.getTimestamp(i++);
      pkp = rs.getString(i++);
      bkp = rs.getString(i++);
      fik = rs.getString(i++);
      zlava = rs.getBigDecimal(i++);
      suma = TngUtilities.fixDecimals(rs.getBigDecimal(i++), 2);
      zaokruhlenie = TngUtilities.fixDecimals(rs.getBigDecimal(i++), 2);
      faktura = rs.getString(i++);
      faktvs = rs.getString(i++);
      faktss = rs.getString(i++);
      faktucet = rs.getString(i++);
      faktpovodna = rs.getString(i++);
      poznamka = rs.getString(i++);
      zrebkod = rs.getString(i++);
      zrebid = rs.getString(i++);
      String firma = rs.getString(i++);
      String pobocka = rs.getString(i++);
      String kartakod = rs.getString(i++);
      String kartatyp = rs.getString(i++);
      String kartaosc = rs.getString(i++);
      String kartastr = rs.getString(i++);
      kartatrans = rs.getString(i++);

      // A non-null kartaosc means the document was paid with a food card, and kartakod then holds
      // that card's id rather than a customer card.
      if (kartaosc==null)
      {
        // foodCard ma prioritu

        if (kartakod!=null && kartakod.length()>0)
        {
          zakaznik = loadZakaznikKarta(connection, kartakod);
        }
        else
        {
          if (firma!=null && firma.length()>0)
          {
            zakaznik = loadZakaznikFirma(connection, firma, pobocka);
          }
        }
      }
      else
      {
        foodCard = new FoodCard();

        foodCard.typ = kartatyp;
        foodCard.kartaId = kartakod;
        foodCard.osc = kartaosc;
        foodCard.str = kartastr;

        foodCard.adjust();
      }
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * Rebuilds the payment list. Any cash remainder above zero is appended as a "prijate" entry,
   * mirroring savePlatby, which leaves it out. For example, suma 20.00 with no rounding and a
   * 15.00 card payment adds a 5.00 entry. calcHotovost needs typdokladu and suma, so the header
   * must be loaded first.
   */
  private void loadPlatby(TngConnection connection)
    throws
      Exception
  {
    Statement st = null;
    try
    {
      st = connection.execStatement(st, "SELECT druh,popis,suma FROM pckasadokp WHERE xh='"+xx+"' ORDER BY xn");
      ResultSet rs = st.getResultSet();
      while (rs.next())
      {
        int i = 1;

        char druh = TngUtilities.strFirstChar(rs.getString(i++), '?');
        String popis = rs.getString(i++);
        BigDecimal suma = rs.getBigDecimal(i++);
        
        suma = TngUtilities.fixDecimals(suma, 2);

        PlatbaDruh p = PlatbaDruh.load(druh);
        if (p==null)
        {
          // An unknown payment kind is kept under a generic label instead of failing the load.
          p = new PlatbaDruh(druh, '?', null, Nat.x("Platba %1", Character.valueOf(druh)));
        }

        platby.add(new VoucherPlatba(p, suma, popis));
      }

      BigDecimal hot = calcHotovost();
      if (hot!=null && hot.signum()>0)
      {
        platby.add(VoucherPlatba.createPrijate(hot));
      }
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * Reads rows in saved order. Extra-discount rows are sent to extraZlavy instead of items, and
   * "{SET}" with a non-zero set number becomes a set master without a product lookup. Every other
   * code is loaded as a product.
   */
  private void loadRows(TngConnection connection)
    throws
      Exception
  {
    Statement st = null;
    try
    {
      String sql =
        "SELECT kod,xx,mn,censkup,akcia,zl_typ,zl_ta,zl_ts,zl_tz,zl_t,zlava,cennik,cena_t,cena,suma,cm_cenn,cm_jedn,cm_bdph,cm_suma,zlavazakl,sadzba_dph,flg_dph,ina_cena,vyr_cislo,zaruka,dotacia,zmazany,blok,znazov,poznamka"+
        "\nFROM pckasadokr"+
        "\nWHERE xh='"+xx+"'"+
        "\nORDER BY xn";
      st = connection.execStatement(st, sql);
      ResultSet rs = st.getResultSet();
      while (rs.next())
      {
        VoucherItem vi = new VoucherItem();

        int i = 1;
        String kod = rs.getString(i++);
        vi.xx  = rs.getString(i++);
        vi.mnozstvo = rs.getBigDecimal(i++);
        vi.censkup = rs.getString(i++);
        vi.akcia = rs.getString(i++);
        vi.zlavaTyp = TngUtilities.strFirstChar(rs.getString(i++), 'A');
        vi.zlavaTypCennik = vi.zlavaTyp;

        vi.zl_ta = rs.getBigDecimal(i++);
        vi.zl_ts = rs.getBigDecimal(i++);
        vi.zl_tz = rs.getBigDecimal(i++);
        vi.zl_t = rs.getBigDecimal(i++);
        vi.zlava = rs.getBigDecimal(i++);

        vi.cennik = rs.getBigDecimal(i++);
        vi.cena_t = rs.getBigDecimal(i++);
        vi.cena = rs.getBigDecimal(i++);
        vi.suma = rs.getBigDecimal(i++);

        vi.cennikBezDph = rs.getBigDecimal(i++);
        vi.cena_tBezDph = rs.getBigDecimal(i++);
        vi.cenaBezDph = rs.getBigDecimal(i++);
        vi.sumaBezDph = rs.getBigDecimal(i++);

        BigDecimal zlavazakl = rs.getBigDecimal(i++);

        vi.sadzbaDph = rs.getBigDecimal(i++);
        vi.flgDph =  TngUtilities.strFirstChar(rs.getString(i++), 'A');

        vi.cenaChanged = "A".equals(rs.getString(i++));

        vi.vyrcislo = rs.getString(i++);
        vi.zaruka = rs.getTimestamp(i++);
        vi.dotaciaPx = TngUtilities.strFirstChar(rs.getString(i++), (char)0);
        vi.zmazany = "A".equals(rs.getString(i++));
        vi.sada = rs.getInt(i++);
        vi.znazov = rs.getString(i++);
        vi.poznamka = rs.getString(i++);
        
        // Loaded rows are not marked as linked (vazba), which affects findCenaComplex if they are
        // repriced.
        vi.vazba = false;

        if (VoucherExtraZlava.isExtraKod(kod))
        {
          loadExtraZlava(kod, zlavazakl, vi);
          continue;
        }

        if ("{SET}".equals(kod) && vi.sada!=0)
        {
          vi.tovar = VoucherTovar.createTovarSada();
        }
        else
        {
          vi.tovar = new VoucherTovar();
          vi.tovar.load(connection, kod);
        }

        vi.adjust();
        add(vi);
      }
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * Only codes accepted by isExtraZlava become extra discounts; other extra codes are dropped.
   */
  private void loadExtraZlava(String extraKod, BigDecimal extraSumaZaklad, VoucherItem vi)
  {
    if (VoucherExtraZlava.isExtraZlava(extraKod))
    {
      VoucherExtraZlava extra = new VoucherExtraZlava(extraKod, vi.znazov, vi.akcia, vi.vyrcislo, vi.mnozstvo, vi.zlava, vi.sadzbaDph, extraSumaZaklad, vi.suma, vi.sumaBezDph, vi.cena, vi.cenaBezDph);

      extraZlavy.add(extra);
      return;
    }
  }
  
  public void loadVats(TngConnection connection)
    throws
      Exception
  {
    Statement st = null;
    try
    {
      st = connection.execStatement(st, "SELECT sadzba_dph,flg_dph,bdph,dph,sdph FROM pckasadokd WHERE xh='"+xx+"' ORDER BY xn");
      ResultSet rs = st.getResultSet();
      while (rs.next())
      {
        int i = 1;

        BigDecimal sadzba = rs.getBigDecimal(i++);
        char flgDph = TngUtilities.strFirstChar(rs.getString(i++), 'A');
        BigDecimal bdph = rs.getBigDecimal(i++);
        BigDecimal dph = rs.getBigDecimal(i++);
        BigDecimal sdph = rs.getBigDecimal(i++);

        FiskalVat v = new FiskalVat(sadzba, flgDph, bdph, dph, sdph);
        v.adjust();

        vats.add(v);
      }
    }
    finally
    {
      connection.close(st);
    }
  }

  /**
   * Counts the payments entered by hand, leaving out a trailing cash entry.
   */
  public int getPlatbyCountWithoutPrijate()
  {
    int count = platby.size();
    if (getPrijate()!=null)
    {
      count--;
    }

    return count;
  }

  /**
   * Only the last entry can be the cash "prijate" payment.
   */
  public VoucherPlatba getPrijate()
  {
    int count = platby.size();
    if (count==0)
    {
      return null;
    }

    VoucherPlatba p = platby.get(count-1);
    if (!p.isPrijate())
    {
      return null;
    }

    return p;
  }

  /**
   * A null price counts as zero. Without a discount the price is only trimmed; for example, 12.50
   * with 20 gives 12.50 × 0.80 = 10.00.
   */
  public static BigDecimal calcCenaZlav(BigDecimal cena, BigDecimal zlava, int decimals)
  {
    if (cena==null)
    {
      cena = BigDecimal.ZERO;
    }

    if (cena.signum()==0 || zlava==null || zlava.signum()==0)
    {
      return TngUtilities.trimDecimals(cena, 2, decimals);
    }

    BigDecimal ret = zlava.movePointLeft(2);             // 2% -> 0.02
    ret = BigDecimal.ONE.subtract(ret);                  // 0.98
    ret = cena.multiply(ret);                            // 10 * 0.98

    ret = TngUtilities.trimDecimals(ret,2,decimals);

    return ret; // ret=9.8
  }

  /**
   * Combines the document and product discount percentages. Mode 0 adds them, mode 1 applies them
   * one after another, mode 2 takes the larger, and any other mode keeps the document discount.
   * For a document discount of 10 and a product discount of 5, the results are 15, 14.50 and 10. A
   * zero result becomes null, meaning no discount.
   */
  public static BigDecimal calcZlavaFromZlavy(int zlavaVypocet, BigDecimal zlavaDoklad, BigDecimal zlavaTovar)
  {
    if (zlavaTovar==null || zlavaTovar.signum()==0)
    {
      return zlavaDoklad;
    }

    if (zlavaDoklad==null)
    {
      zlavaDoklad = BigDecimal.ZERO;
    }

    if (zlavaVypocet==0)
    {
      zlavaDoklad = zlavaDoklad.add(zlavaTovar);
    }
    else if (zlavaVypocet==1)
    {
      zlavaDoklad = calcZlavaPostupne(zlavaDoklad, zlavaTovar);
    }
    else if (zlavaVypocet==2)
    {
      zlavaDoklad = zlavaDoklad.max(zlavaTovar);
    }

    if (zlavaDoklad.signum()==0)
    {
      zlavaDoklad = null;
    }

    return zlavaDoklad;
  }

  /**
   * Derives the discount percentage between two prices. For example, 10 → 9.80 gives 0.98000, then
   * 98.000, then 2 after trimming. A price rise gives a negative value (10 → 12 gives -20), and
   * missing, zero or equal prices give null.
   */
  public static BigDecimal calcZlavaFromCeny(BigDecimal cenaOld, BigDecimal cenaNew)
  {
    if (cenaOld==null || cenaNew==null)
    {
      return null;
    }

    if (cenaOld.signum()==0)
    {
      return null;
    }
    
    if (cenaOld.compareTo(cenaNew)==0)
    {
      return null;
    }

    BigDecimal ret = cenaNew.divide(cenaOld, 5, BigDecimal.ROUND_HALF_UP);
    ret = ret.movePointRight(2);
    ret = BIG_100.subtract(ret);
    
    ret = TngUtilities.trimDecimals(ret, 0, 2);

    return ret;
  }

  /**
   * Applies discounts one after another: 100 - (100 - f)(100 - t)/100. The product is rounded to
   * an integer before dividing. For example, f 10.5 and t 5.25 give 94.75 × 89.5 = 8480.125, so
   * 1519.875 is rounded to 1520, which gives 15.20.
   */
  private static BigDecimal calcZlavaPostupne(BigDecimal f, BigDecimal t)
  {
    BigDecimal Tx = BIG_100.subtract(t);
    BigDecimal Fx = BIG_100.subtract(f);

    BigDecimal Z = Tx.multiply(Fx);
    Z = BIG_10000.subtract(Z);

    Z = Z.setScale(0, BigDecimal.ROUND_HALF_UP);
    Z = Z.divide(BIG_100, 2, BigDecimal.ROUND_HALF_UP);
    Z = TngUtilities.trimDecimals(Z,0,2);

    return Z;
  }

  /**
   * Returns false without asking the device when the result says the document cannot exist or the
   * device lacks the "is printed" command.
   */
  public boolean existsInFiskal(FiskalDocResult docPrinted)
    throws
      Exception
  {
  	if (!docPrinted.canExists)
  	{
  	  return false;
  	}
  	
    if (!KasaShare.fiskal.hasCommand(Fiskal.CMD_IS_PRINTED))
    {
      return false;
    }
    
    return KasaShare.fiskal.isPrinted(xx, datum, docPrinted);
  }

  /**
   * Sends the document to the device in the order start, items, extra discounts, then end with
   * payments. The progress range is rows plus extras plus one for the end. UPOS devices get set
   * members instead of a recapitulated master row. A failed licence check puts a prefix on every
   * row text.
   */
  public void printFiskal(Fiskal fiskal, TngProgressable progress, FiskalDocResult docPrinted)
    throws
      Exception
  {
    progress.start(Nat.x("tlač dokladu"));
    
    String demo = null;
    if (KasaShare.licence.check()!=null)
    {    
      demo = getUglyString();
    }

    boolean canRapitulateSada = !(KasaShare.fiskal instanceof FiskalUpos);

    fiskal.voucherStart(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), formatHeadInfo(), xx, cdok, datum);

    ArrayList<VoucherItem> printItems = getItemsForPrint(canRapitulateSada, true);
    // Per-row discount percentages are printed only when some row's discount differs from what the
    // header already shows.
    boolean printItemZlava = checkPrintItemZlava(printItems);

    boolean printCompress = KasaShare.voucherPrint.tlacStrucne;
    boolean preferPlu = KasaShare.voucherPrint.tlacNazovPlu;

    int progressPos = 0;

    progress.setMax(printItems.size()+extraZlavy.size()+1);
    
    for(int i=0;i<printItems.size();i++)
    {
      progress.setProgress(progressPos++);

      VoucherItem vi = printItems.get(i);

      if (ITEM_AS_SPECIAL_DISCOUNT.equals(vi.tovar.kod))
      {
        String zlavaNazov = Nat.x("Zľava")+" "+vi.getNazov(preferPlu);
        fiskal.voucherDiscount(nazovWithMn(zlavaNazov, vi.mnozstvo), vi.suma, vi.sadzbaDph, vi.flgDph);
        continue;
      }

      BigDecimal z = printItemZlava ? KasaUtilities.nullToZero(vi.zlava) : null;
      fiskal.voucherItem(formatRowInfo(vi, demo, preferPlu), vi.tovar.mj, vi.mnozstvo, vi.cena, vi.suma, z, vi.sadzbaDph, vi.flgDph, printCompress);
    }
    
    char flgDphDefault = getDefaultFlgDph();

    for (int i=0;i<extraZlavy.size();i++)
    {
      progress.setProgress(progressPos++);

      VoucherExtraZlava extra = extraZlavy.get(i);

      // A zero-amount extra discount is printed as an information line only.
      if (extra.sumaZlava.signum()==0)
      {
        fiskal.voucherInfo(nazovWithMn(extra.nazov, extra.mnozstvo));
      }
      else
      {
        fiskal.voucherDiscount(nazovWithMn(extra.nazov, extra.mnozstvo), extra.sumaZlava, extra.sadzbaDph, flgDphDefault);
      }
    }

    progress.setProgress(progressPos++);

    List<FiskalPay> fiskalPlatby = createFiskalPays();

    // When a food card pays, Food adjusts the payment list before it reaches the device.
    if (Food.needFoodPlatba(this))
    {
      Food.changeFiskalPays(this, fiskalPlatby);
    }

    fiskal.voucherEnd(fiskalPlatby, docPrinted);

    progress.end();
  }

  /**
   * Prefixes the quantity unless its absolute value is 1. For example, 2 gives "2x Name", while -1
   * gives just "Name".
   */
  private String nazovWithMn(String nazov, BigDecimal mnozstvo)
  {
    if (mnozstvo.abs().compareTo(BigDecimal.ONE)!=0)
    {
      return TngUtilities.numberToString(mnozstvo)+"x "+nazov;
    }

    return nazov;
  }

  /**
   * Includes the trailing cash entry, unlike savePlatby.
   */
  public List<FiskalPay> createFiskalPays()
  {
    List<FiskalPay> fiskalPays = new ArrayList<FiskalPay>(platby.size());
    for(int i=0;i<platby.size();i++)
    {
      fiskalPays.add(platby.get(i));
    }

    return fiskalPays;
  }

  /**
   * Header text for the receipt: customer, discount and VAT-mode note, each on a new line, with
   * the remark after a blank line.
   */
  private String formatHeadInfo()
  {
    String info = formatOdberatel();
    info = TngUtilities.strExt(info,"\n",formatZlava());
    info = TngUtilities.strExt(info,"\n",getFlgDphInfo());
    info = TngUtilities.strExt(info,"\n\n",formatPoznamka());

    return info;
  }

  /**
   * True when the rows give flag B or C.
   */
  public boolean isPrenosDanovejPovinnosti()
  {
    char f = recognizeFlgDphFromRows();
    return f=='B' || f=='C';
  }

  private String getFlgDphInfo()
  {
    if (!isPrenosDanovejPovinnosti())
    {
      return null;
    }

    if (Czech.isCzech())
    {
      return Nat.nox("Výši daně je povinen přiznat a odvést příjemce služby");  
    }
    
    return Nat.nox("Prenos daňovej povinnosti");
  }
  
  /**
   * Builds "customer discount" and/or "discount total" according to the two print settings and
   * joins them with a comma.
   */
  private String formatZlava()
  {
    if (!KasaShare.voucherPrint.tlacZlavaZakaznik && !KasaShare.voucherPrint.tlacZlavaSuma)
    {
      return null;
    }

    String zlavaZak = null;
    String zlavaSum = null;

    if (KasaShare.voucherPrint.tlacZlavaZakaznik)
    {
      if (zlava!=null)
      {
        zlavaZak = Nat.x("Zák.zľava: %1%", TngUtilities.numberToString(zlava));
      }
    }

    if (KasaShare.voucherPrint.tlacZlavaSuma)
    {
      BigDecimal zsuma = calcTotalZlava();
      if (zsuma.signum()!=0)
      {
        zlavaSum = Nat.x("Suma zľavy: %1", TngUtilities.numberToString(zsuma));
      }
    }

    return TngUtilities.strExt(zlavaZak, ", ", zlavaSum); 
  }

  /**
   * When the customer discount is printed in the header, it is compared against zero, so any row
   * discount turns per-row printing on. Otherwise rows are compared against the document discount.
   * For example, with a document discount of 5 and this setting off, rows all at 5 give false, but
   * one row at 10 gives true.
   */
  private boolean checkPrintItemZlava(ArrayList<VoucherItem> printItems)
  {
    BigDecimal zlDokView = KasaUtilities.nullToZero(zlava); 
    if (KasaShare.voucherPrint.tlacZlavaZakaznik)
    {
      zlDokView = BigDecimal.ZERO;
    }

    for(int i=0;i<printItems.size();i++)
    {
      VoucherItem vi = printItems.get(i);
      if (vi.isAllowed())
      {
        if (zlDokView.compareTo(KasaUtilities.nullToZero(vi.zlava))!=0)
        {
          return true;
        }
      }
    }
    
    return false;
  }
  
  private String formatPoznamka()
  {
    if (poznamka==null || poznamka.length()==0 || !KasaShare.voucherPrint.tlacPoznamka)
    {
      return null;
    }

    return poznamka;
  }

  /**
   * A food card takes precedence over the customer. tlacZakaznik 0 prints nothing and 1 prints the
   * card code. 2 prints code, name and address, and 3 does the same only for firms where
   * hasLiehEvc is true. Any other value prints nothing.
   */
  private String formatOdberatel()
  {
    if (foodCard!=null)
    {
      return Food.getVoucherCardInfo(this);
    }

    if (zakaznik==null)
    {
      return null;
    }

    if (KasaShare.voucherPrint.tlacZakaznik==0)
    {
      return null;
    }

    String odberatel = null;

    if (KasaShare.voucherPrint.tlacZakaznik==1)
    {
      odberatel = zakaznik.kartaKod;
    }
    else if (KasaShare.voucherPrint.tlacZakaznik==2 ||
             (KasaShare.voucherPrint.tlacZakaznik==3 && zakaznik.odberatel.hasLiehEvc()))
    {
      odberatel = TngUtilities.strExt(zakaznik.kartaKod, " ", zakaznik.kartaMeno);
      
      if (zakaznik.isOdberatel())
      {
        odberatel = TngUtilities.strExt(odberatel, "\n", zakaznik.odberatel.adresa.getNazovAdresaAndData(true)); 
      }
      else
      {
        odberatel = TngUtilities.strExt(odberatel, "\n", zakaznik.kartaAdresa);
      }
    }

    if (odberatel!=null)
    {
      odberatel = Nat.x("Odberateľ:\n%1", odberatel);
    }

    return odberatel;
  }

  /**
   * Joins the enabled print parts in configured order, each followed by a space or a newline, then
   * drops the final separator. For example, code (space) and name (newline) give "K1 Name". When
   * nothing is produced, the product code is used.
   */
  private String formatRowInfo(VoucherItem vi, String demo, boolean preferPlu)
  {
    StringBuilder info = new StringBuilder();

    VoucherPrintItem[] items = KasaShare.voucherPrint.items;

    for(int i=0;i<items.length;i++)
    {
      VoucherPrintItem item = items[i];

      if (item.print)
      {
        String h = formatItem(item, vi, preferPlu);
        if (h!=null && h.length()!=0)
        {
          info.append(h);
          info.append(item.lineBreak ? '\n' : ' ');
        }
      }
    }

    if (info.length()==0)
    {
      info.append(vi.tovar.kod);
    }
    else
    {
      // delete last space or enter
      info.setLength(info.length()-1);
    }

    if (vi.tovar.recyklacnyPoplatok!=null)
    {
      info.append('\n');
      info.append(Nat.x("Recyklačný poplatok %1", vi.tovar.recyklacnyPoplatok));
    }

    String h = info.toString();

    if (demo!=null)
    {
      h = demo + " " + h;
    }
    
    return h;
  }

  /**
   * EAN falls back to the product code when empty. Serial numbers starting with '{' are printed as
   * they are; others get the S/N label.
   */
  private String formatItem(VoucherPrintItem item, VoucherItem vi, boolean preferPlu)
  {
    if (item.isKod())
    {
      return vi.tovar.kod;
    }

    if (item.isEan())
    {
      return TngUtilities.isEmpty(vi.tovar.ean) ? vi.tovar.kod : vi.tovar.ean;
    }
    
    if (item.isNazov())
    {
      return vi.getNazov(preferPlu);
    }

    if (item.isVyrcislo())
    {
      if (TngUtilities.isEmpty(vi.vyrcislo))
      {
        return null;
      }

      if (vi.vyrcislo.charAt(0)=='{')
      {
        // reserved values are printed without the S/N prefix
        return noBreakSpaces(vi.vyrcislo);
      }

      return noBreakSpaces(Nat.x("S/N:%1",vi.vyrcislo));
    }

    return null;
  }

  /**
   * Replaces spaces with character 160, a non-breaking space, so the device keeps the text on one
   * line.
   */
  private String noBreakSpaces(String h)
  {
    return h.replace(' ', (char)160);
  }
  
  /**
   * Builds the prefix used on receipt rows when the licence check reports a problem. The result is
   * upper-cased and ends with a space.
   */
  private String getUglyString()
  {
    // each character is stored shifted by one
    final char[] demoCrypted = new char[] { ')', ')', ')', 'c', 'd', 'l', 'n', ')', ')', ')' };

    StringBuilder d = new StringBuilder();
    for(int i=0;i<demoCrypted.length;i++)
    {
      d.append( (char)(demoCrypted[i]+1) ); 
    }

    return d.toString().toUpperCase() + " ";
  }

  /**
   * For each allowed non-master row, takes the list price times quantity, rounded, minus the
   * actual sum. It then subtracts the extra discounts, whose stored amounts are negative, so they
   * add to the total. For example, 10 × 2 = 20.00 with suma 18.00 gives 2.00, and an extra of
   * -1.00 makes it 3.00.
   */
  private BigDecimal calcTotalZlava()
  {
    BigDecimal h = KasaUtilities.SUMA_ZERO;

    for(int i=0;i<count();i++)
    {
      VoucherItem vi = items.get(i);

      if (vi.isAllowed())
      {
        if (!vi.isSadaMaster())
        {
          BigDecimal zs = KasaUtilities.sumaDecimals( vi.cena_t.multiply(vi.mnozstvo) );

          zs = zs.subtract(vi.suma);

          h = h.add(zs);
        }
      }
    }
    
    h = h.subtract(calcTotalExtraZlavy());
    
    return h;
  }
  
  private Zakaznik loadZakaznikKarta(TngConnection connection, String karta)
    throws
      Exception
  {
    if (karta==null || karta.length()==0)
    {
      return null;
    }
    
    // Also assigns the field directly, besides returning the new customer.
    zakaznik = new Zakaznik();
    zakaznik.load(connection, karta);

    return zakaznik;
  }
  
  private Zakaznik loadZakaznikFirma(TngConnection connection, String firma, String pobocka)
    throws
      Exception
  {
    if (firma==null || firma.length()==0)
    {
      return null;
    }

    zakaznik = new Zakaznik();
    zakaznik.odberatel.load(connection, firma, pobocka);

    return zakaznik;
  }
  
  public BigDecimal getZlava()
  {
    return zlava;
  }
  
  /**
   * True when the customer's card asks for all discounts to be cancelled.
   */
  public boolean zrusitZlavy()
  {
    return zakaznik!=null && zakaznik.isKarta() && zakaznik.kartaZrusitZlavy;
  }

  public Firma getOdberatel()
  {
    if (zakaznik==null)
    {
      return null;
    }

    if (!zakaznik.isOdberatel())
    {
      return null;
    }

    return zakaznik.odberatel;
  }
  
  /**
   * Reads the firm even when the customer is not a firm customer, unlike getOdberatel.
   */
  public String getFirma()
  {
  	return zakaznik==null ? null : zakaznik.odberatel.firma;
  }

  public String getPobocka()
  {
    return zakaznik==null ? null : zakaznik.odberatel.pobocka;
  }
  
  public String getZakaznikKarta()
  {
  	return zakaznik==null ? null : zakaznik.kartaKod;
  }

  public String getOdbskup()
  {
    if (zakaznik==null)
    {
      return null;
    }

    return zakaznik.odberatel.odbskup;
  }

  /**
   * Reprices every row in the document's price group. A failing row is shown to the user and left
   * without a price, and the loop goes on. Sets are recalculated at the end.
   */
  public void recalcCenyAll(TngConnection connection)
  {
    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);

      try
      {
        vi.censkup = censkup;

        Food.changeVoucherItem(this, vi, i);

        findAndSetCena(connection, vi);
      }
      catch (Throwable e)
      {
        TngSwing.exceptionShow(e);
        vi.setCenaNone(resolveFlgDphForItem(vi));
      }
    }

    recalcSady();
  }

  /**
   * Reprices only rows that have neither a list price nor a hand-set price.
   */
  public void recalcCenyUnknown(TngConnection connection)
  {
    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);

      try
      {
        if (vi.cennik!=null || vi.cenaChanged)
        {
          // recalculate only - vi.cennik==null && !vi.cenaChanged;
          continue;
        }
        
        vi.censkup = censkup;

        Food.changeVoucherItem(this, vi, i);

        findAndSetCena(connection, vi);
      }
      catch (Throwable e)
      {
        TngSwing.exceptionShow(e);
        vi.setCenaNone(resolveFlgDphForItem(vi));
      }
    }

    recalcSady();
  }
  
  /**
   * Outside the Czech mode, each row's VAT flag is resolved again because resolveFlgDphForItem
   * depends on the document type. Prices without VAT and sets are then recalculated.
   */
  public void changeTypDokladuAndRecalcAll(char typdokladu)
  {
    this.typdokladu = typdokladu;

    if (!Czech.isCzech())
    {
      for(int i=0;i<items.size();i++)
      {
        VoucherItem vi = items.get(i);
        char flgDph = resolveFlgDphForItem(vi);
        vi.changeFlgdphAndRecalc(flgDph);
      }
    }
    
    recalcCenyBezDphAndSady();
  }
  
  /**
   * Pushes the document discount and the cancel-discount flag into every row, then recalculates
   * the rows and sets.
   */
  public void recalcZlavy()
  {
    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);
      vi.zlavaDoklad = this.zlava;
      vi.zrusitZlavy = zrusitZlavy();
      vi.recalc();
    }

    recalcSady();
  }
  
  private void recalcCenyBezDphAndSady()
  {
    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);
      if (vi.isAllowed())
      {
        vi.recalcCenaBezDph(typdokladu);
      }
    }

    recalcSady();
  }
  
  /**
   * Clears the hand-set flag, then looks up a price. When none is found, the row gets no price and
   * the method returns false.
   */
  public boolean findAndSetCena(TngConnection connection, VoucherItem vi)
    throws
      Exception
  {
    char flgDph = resolveFlgDphForItem(vi);

    vi.cenaChanged = false;
    
    VoucherCena cena = findCenaComplex(connection, vi);
    if (cena==null)
    {
      vi.setCenaNone(flgDph);
      return false;
    }

    vi.setCena(cena, flgDph, getZlava(), zrusitZlavy(), getOdbskup(), datum);

    return true;
  }

  /**
   * Modes A, C and D apply to every row. Under B, set members and products that cannot be
   * reverse-charged fall back to A. In Czech mode the rest are B. Otherwise a receipt whose
   * product has skipFlgDphPrenosFiskal also falls back to A. For example, a firm in mode B, a
   * receipt and a product with that flag give A.
   */
  private char resolveFlgDphForItem(VoucherItem vi)
  {
    char flgDphDoklad = getFlgDph();

    if (flgDphDoklad=='A' || flgDphDoklad=='C' || flgDphDoklad=='D')
    {
      return flgDphDoklad;
    }

    if (flgDphDoklad=='B')
    {
      if (vi.isSadaItem())
      {
        return 'A';
      }

      if (!vi.tovar.canFlgDphPrenos) 
      {
        return 'A';
      }
      
      if (Czech.isCzech())
      {
        return 'B';
      }

      if (typdokladu==TYP_PREDAJ_UCTENKA && vi.tovar.skipFlgDphPrenosFiskal)
      {
      	return 'A';
      }
      
      return 'B';
    }

    return 'A';
  }

  /**
   * Tries the row's price group first, then the main group. A food-card document uses the fallback
   * only for linked rows. Unlinked rows ask the user before the main group's price is used.
   */
  private VoucherCena findCenaComplex(TngConnection connection, VoucherItem vi)
    throws
      Exception
  {
    VoucherCena cena = vi.tovar.findCena(connection, vi.censkup, datum, getFirma(), getPobocka());
    if (cena!=null)
    {
      return cena;
    }

    if (vi.censkup.equals(KasaShare.config.censkup))
    {
      return null;
    }

    if (foodCard!=null && !vi.vazba)
    {
      return null;
    }

    cena = vi.tovar.findCena(connection, KasaShare.config.censkup, datum, getFirma(), getPobocka());
    if (cena==null)
    {
      return null;
    }

    if (vi.vazba)
    {
      return cena;
    }

    if (TngSwing.msgAsk(Nat.x("Tovar %1 nemá cenu v cenovej skupine %2. Želáte si použiť cenu z hlavnej cenovej skupiny?",
                                vi.toString(), vi.censkup)))
    {
      return cena;
    }

    return null;
  }

  /**
   * Builds a non-fiscal printout: one line per allowed row, one per extra discount, then a
   * separator and the total with two decimals.
   */
  public void createNonfiscalDoklad(DokladBuilder doklad)
  {
    String demo = null;
    if (KasaShare.licence.check()!=null)
    {    
      demo = getUglyString();
    }

    BigDecimal suma = BigDecimal.ZERO;

    for(int i=0;i<count();i++)
    {
      VoucherItem vi = get(i);

      if (vi.isAllowed())
      {
        suma = suma.add(vi.suma);
        createNonfiskalDokladRow(doklad, vi, demo);
      }
    }

    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra = extraZlavy.get(i);
      suma = suma.add(extra.sumaZlava);
      createNonfiskalDokladExtraZlava(doklad, extra);
    }

    doklad.addSeparator();
    doklad.addDuo(Nat.x("SPOLU:"), TngUtilities.numberToString(suma,2));
  }

  private void createNonfiskalDokladExtraZlava(DokladBuilder doklad, VoucherExtraZlava extra)
  {
    String left = extra.nazov;
    String right = TngUtilities.numberToString(extra.sumaZlava);
    doklad.addDuo(left,right);
  }
  
  /**
   * Quantity 1 shows only the sum; otherwise the line reads quantity × price = sum, for example
   * "2x3.50=7.00".
   */
  private void createNonfiskalDokladRow(DokladBuilder doklad, VoucherItem item, String demo)
  {
    String  left = item.getNazov(KasaShare.voucherPrint.tlacNazovPlu);

    if (demo!=null)
    {
      left = demo + left;
    }
    
    String  right;

    if (item.mnozstvo.compareTo(BigDecimal.ONE)==0)
    {
      right = TngUtilities.numberToString(item.suma);
    }
    else
    {
      right = TngUtilities.numberToString(item.mnozstvo)+"x"+TngUtilities.numberToString(item.cena)+"="+TngUtilities.numberToString(item.suma);
    }

    doklad.addDuo(left,right);
  }

  public boolean anyCenaChanged()
  {
    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);
      if (vi.isAllowed() && vi.cenaChanged)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * These helpers return SQL WHERE fragments on the stored codes.
   */
  public static String filterWaitFiscal()
  {
    return "flgstav='"+FLGSTAV_WAIT_FISCAL+"'";
  }

  /**
   * An empty name means no filter and returns null; an unknown name filters on '?'.
   */
  public static String filterFlgstav(String name)
  {
    if (name==null || name.length()==0)
    {
      return null;
    }

    char h = getFlgstavFromName(name);
    return "flgstav='"+h+"'";
  }

  public static char getFlgstavFromName(String name)
  {
    if (TEXT_WAIT_FISCAL.equals(name))
    {
      return FLGSTAV_WAIT_FISCAL;
    }
    if (TEXT_WAIT_EXPORT.equals(name))
    {
      return FLGSTAV_WAIT_EXPORT;
    }
    if (TEXT_EXPORTED.equals(name))
    {
      return FLGSTAV_EXPORTED;
    }

    return FLGSTAV_UNKNOWN;
  }

  public static String getFlgstavName(char f)
  {
    if (f==FLGSTAV_WAIT_FISCAL)  return TEXT_WAIT_FISCAL;
    if (f==FLGSTAV_WAIT_EXPORT)  return TEXT_WAIT_EXPORT;
    if (f==FLGSTAV_EXPORTED)     return TEXT_EXPORTED;

    return Nat.x("Neznámy flgstav %1", Character.valueOf(f));
  }

  public static String filterDokladType(String name)
  {
    if (name==null || name.length()==0)
    {
      return null;
    }
    
    char h = getDokladTypeFromName(name);

    return "typdokladu='"+h+"'";
  }
  
  public static char getDokladTypeFromName(String name)
  {
    if (TEXT_PREDAJ_UCTENKA.equals(name))
      return TYP_PREDAJ_UCTENKA;
    else if (TEXT_VYDAJ.equals(name))
      return TYP_VYDAJ_FAKTURA_DODLIST;
    else if (TEXT_VKLAD.equals(name))
      return TYP_VKLAD;
    else if (TEXT_VYBER.equals(name))
      return TYP_VYBER;
    else if (TEXT_UNIKASA.equals(name))
      return TYP_UNIKASA;
    else if (TEXT_FAKTURA.equals(name))
      return TYP_UHRADA_FAKTURY;  
    else if (TEXT_FOOD_KREDIT.equals(name))
      return TYP_FOOD_KREDIT;  
    else if (TEXT_SKLAD_PREDAJ.equals(name))
      return TYP_SKLAD_PREDAJ;  
    else if (TEXT_PREDAJ_FAKTURA.equals(name))
      return TYP_PREDAJ_FAKTURA;  
    else if (TEXT_VYDAJ_FOOD.equals(name))
      return TYP_VYDAJ_FOOD;  
    else if (TEXT_MOBILE_TOPUP.equals(name))
      return TYP_MOBILE_TOPUP;  
    else if (TEXT_ZREB.equals(name))
      return TYP_ZREB;  

    return TYP_UNKNOWN;
  }
  
  public static String getDokladTypeName(char t)
  {
    if (t==TYP_PREDAJ_UCTENKA) return TEXT_PREDAJ_UCTENKA;
    if (t==TYP_VYDAJ_FAKTURA_DODLIST) return TEXT_VYDAJ;
    if (t==TYP_VKLAD) return TEXT_VKLAD;
    if (t==TYP_VYBER) return TEXT_VYBER;
    if (t==TYP_UNIKASA) return TEXT_UNIKASA;
    if (t==TYP_UHRADA_FAKTURY) return TEXT_FAKTURA;
    if (t==TYP_FOOD_KREDIT) return TEXT_FOOD_KREDIT;
    if (t==TYP_SKLAD_PREDAJ) return TEXT_SKLAD_PREDAJ;
    if (t==TYP_PREDAJ_FAKTURA) return TEXT_PREDAJ_FAKTURA;
    if (t==TYP_VYDAJ_FOOD) return TEXT_VYDAJ_FOOD;
    if (t==TYP_MOBILE_TOPUP) return TEXT_MOBILE_TOPUP;
    if (t==TYP_ZREB) return TEXT_ZREB;

    // An unknown code is shown with its character in front of the label.
    return Character.toString(t)+" "+Nat.x("Neznámy typ dokladu");
  }
  
  public String getDokladTypeNameEx()
  {
    if (isTalosKredit())
    {
      return Nat.x("Talos kredit");
    }
    
    return getDokladTypeName(typdokladu);
  }

  /**
   * suma must be set; rounding is added when present.
   */
  public BigDecimal calcSumaWithZaokr()
  {
    BigDecimal sumaZaokr = suma;
    if (zaokruhlenie!=null)
    {
      sumaZaokr = sumaZaokr.add(zaokruhlenie);
    }

    return sumaZaokr;
  }

  /**
   * Cash part of the total: suma plus rounding minus the payments entered by hand. For example,
   * 20.00 with -0.02 rounding and a 10.00 card payment gives 9.98. Issues, food-card payments and
   * a zero remainder give null, and the result can be negative.
   */
  public BigDecimal calcHotovost()
  {
    if (typdokladu==TYP_VYDAJ_FAKTURA_DODLIST)
    {
      return null;
    }

    if (Food.needFoodPlatba(this))
    {
      // foodPlatba riesi celu sumu
      return null;
    }

    BigDecimal sumaZaokr = calcSumaWithZaokr();
    BigDecimal platbySpolu = calcPlatbyWithoutPrijate();

    BigDecimal hotovost = sumaZaokr.subtract(platbySpolu);
    if (hotovost.signum()== 0)
    {
      return null;
    }

    return hotovost;
  }

  private BigDecimal calcPlatbyWithoutPrijate()
  {
    BigDecimal platbySpolu = BigDecimal.ZERO;

    int count = getPlatbyCountWithoutPrijate();
    for (int i=0;i<count;i++)
    {
      VoucherPlatba p = platby.get(i);
      platbySpolu = platbySpolu.add(p.suma);
    }

    return platbySpolu;
  }

  /**
   * Turns the document into its reversal. Quantities and sums are negated and rows get new keys,
   * while unit prices are kept, so 2 × 3.50 = 7.00 becomes -2 × 3.50 = -7.00. The note and the
   * original reference use toString before clearBeforeSave clears datum and cdok. Coupons in,
   * outgoing coupons and Talos extras are removed.
   */
  public void storno()
  {
    poznamka = Nat.x("Storno dokladu %1", toString());
    faktpovodna = KasaShare.config.kasaKod+"/"+toString();

    for(int i=0;i<items.size();i++)
    {
      VoucherItem item = items.get(i);

      item.mnozstvo = storno(item.mnozstvo);

      item.suma = storno(item.suma);
      item.sumaBezDph = storno(item.sumaBezDph);

      item.xx = TngConnection.getNewXx();
    }

    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra = extraZlavy.get(i);

      extra.mnozstvo = storno(extra.mnozstvo);

      extra.sumaZaklad = storno(extra.sumaZaklad);

      extra.sumaZlava = storno(extra.sumaZlava);
      extra.sumaZlavaBd = storno(extra.sumaZlavaBd);
    }

    clearBeforeSave();

    kuponyIn.clear();
    
    removeKuponyOut();

    TalosVoucher.removeExtraZlavy(this);
  }

  private BigDecimal storno(BigDecimal val)
  {
    if (val==null)
    {
      return null;
    }
    else
    {
      return val.negate();
    }
  }

  /**
   * Switches the customer and returns true when prices must be recomputed. That happens when a
   * food card was dropped, the price group changed, a firm was added or removed, or the
   * firm/branch or VAT flag differs. censkup must be non-null for the comparison.
   */
  public boolean changeZakaznik(Zakaznik zakaznik)
  {
    String  origCenskup = censkup;

    Firma origOdberatel = getOdberatel();
    FoodCard origCard = foodCard;

    this.foodCard = null;
    this.zakaznik = zakaznik;

    if (zakaznik!=null && zakaznik.getCenskup()!=null)
    {
      censkup = zakaznik.getCenskup();
    }
    else
    {
      censkup = KasaShare.config.censkup; 
    }

    zlava = zakaznik==null ? null : zakaznik.getZlava();

    if (origCard!=null)
    {
      return true;
    }

    if (!origCenskup.equals(censkup))
    {
      return true;
    }

    Firma actualOdberatel = getOdberatel();

    if (origOdberatel==null && actualOdberatel==null)
    {
      return false;
    }

    if ((origOdberatel==null && actualOdberatel!=null) ||
        (origOdberatel!=null && actualOdberatel==null))
    {
      return true;
    }

    // origOdberatel!=null && actualOdberatel!=null

    if (!origOdberatel.getFirmaPobocka().equals(actualOdberatel.getFirmaPobocka()))
    {
      return true;
    }
    
    if (origOdberatel.flgDph!=actualOdberatel.flgDph)
    {
      return true;
    }

    return false;
  }

  /**
   * A card and a customer exclude each other; the card also decides the price group.
   */
  public void changeCard(FoodCard card)
  {
    this.zakaznik = null;
    this.zlava = null;
    this.foodCard = card;

    if (card!=null)
    {
      censkup = card.censkupTovar;
    }
    else
    {
      censkup = KasaShare.config.censkup;
    }
  }

  /**
   * Highest set number among the rows, or 0 when there are none.
   */
  public int findLastSada()
  {
    int sada = 0;

    for(int i=0;i<items.size();i++)
    {
      VoucherItem item = items.get(i);
      if (item.sada>sada)
      {
        sada = item.sada;
      }
    }

    return sada;
  }
  
  /**
   * Recalculates only the first master row of the given set; set 0 means no set.
   */
  public void recalcSada(int sada)
  {
    if (sada==0)
    {
      return;
    }
    
    VoucherItemGroup vig = new VoucherItemGroup();

    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);

      if (vi.sada!=sada || !vi.isSadaMaster())
      {
        continue;
      }

      vig.rowMaster = i;
      vig.reload(this);
      vig.actualizeMaster();

      break;
    }
  }

  /**
   * After each master, its members are skipped by count, which relies on members directly
   * following their master.
   */
  public void recalcSady()
  {
    VoucherItemGroup vig = new VoucherItemGroup();
    
    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);

      if (!vi.isSadaMaster())
      {
        continue;
      }

      vig.rowMaster = i;
      vig.reload(this);
      vig.actualizeMaster();
      
      i += vig.subitems.size();
    }
  }
  
  /**
   * With recap, set masters are printed and their members skipped; without it, the opposite. Rows
   * that are not allowed are never included.
   */
  public ArrayList<VoucherItem> getItemsForPrint(boolean recap, boolean expandSuma0)
  {
    ArrayList<VoucherItem> list = new ArrayList<VoucherItem>(items.size());
    
    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);

      if (!vi.isAllowed())
      {
        continue;
      }

      if (!recap && vi.isSadaMaster())
      {
        continue;
      }
      
      if (recap && vi.isSadaItem())
      {
        continue;
      }
      
      addItemForPrint(list, vi, expandSuma0);
    }

    return list;
  }
  
  /**
   * A row that is free but has a list price, a quantity and a non-zero full sum is printed as two
   * rows: the full-price row and an equal negative special-discount row. For example, 2 × 1.50
   * gives 3.00 and -3.00. Every other row is added unchanged.
   */
  private void addItemForPrint(List<VoucherItem> list, VoucherItem vi, boolean expandSuma0)
  {
    BigDecimal cenaCennikSd = KasaUtilities.nullToZero(vi.cennik);
    BigDecimal sumaSd = KasaUtilities.calcSumaItem(cenaCennikSd, vi.mnozstvo);

    if (!expandSuma0 || vi.suma.signum()!=0 || vi.mnozstvo.signum()==0 || cenaCennikSd.signum()==0 || sumaSd.signum()==0)
    {
      list.add(vi);
      return;
    }

    BigDecimal cenaCennikBd = KasaUtilities.nullToZero(vi.cennikBezDph);
    BigDecimal sumaBd = KasaUtilities.calcSumaItem(cenaCennikBd, vi.mnozstvo);

    VoucherItem viEx = new VoucherItem();

    viEx.tovar = vi.tovar;
    viEx.predavac = vi.predavac;
    viEx.censkup = vi.censkup;

    viEx.akcia = vi.akcia;

    // viEx.zlavaTyp a viEx.zl_* sa nenastavuju

    viEx.sadzbaDph = vi.sadzbaDph;
    viEx.flgDph = vi.flgDph;

    viEx.mnozstvo = vi.mnozstvo;

    viEx.suma = sumaSd;
    viEx.cennik = cenaCennikSd;
    viEx.cena_t = cenaCennikSd;
    viEx.cena = cenaCennikSd;

    viEx.sumaBezDph = sumaBd;
    viEx.cennikBezDph = cenaCennikBd;
    viEx.cena_tBezDph = cenaCennikBd;
    viEx.cenaBezDph = cenaCennikBd;

    viEx.znazov = vi.znazov;
    viEx.poznamka = vi.poznamka;

    viEx.zaruka  = vi.zaruka;
    viEx.vyrcislo = vi.vyrcislo;

    list.add(viEx);

    // special discount

    VoucherItem vizl = new VoucherItem();

    VoucherTovar tovar = new VoucherTovar();
    tovar.kod = ITEM_AS_SPECIAL_DISCOUNT;
    tovar.nazov = vi.tovar.nazov;
    tovar.nazovPlu = vi.tovar.nazovPlu;

    vizl.tovar = tovar;

    vizl.predavac = vi.predavac;
    vizl.censkup = vi.censkup;

    vizl.akcia = vi.akcia;

    // vizl.zlavaTyp a vizl.zl_* sa nenastavuju

    vizl.sadzbaDph = vi.sadzbaDph;
    vizl.flgDph = vi.flgDph;

    vizl.mnozstvo = vi.mnozstvo;

    vizl.suma = sumaSd.negate();
    vizl.cennik = cenaCennikSd.negate();
    vizl.cena_t = cenaCennikSd.negate();
    vizl.cena = cenaCennikSd.negate();

    vizl.sumaBezDph = sumaBd.negate();
    vizl.cennikBezDph = cenaCennikBd.negate();
    vizl.cena_tBezDph = cenaCennikBd.negate();
    vizl.cenaBezDph = cenaCennikBd.negate();

    list.add(vizl);
  }
  
  /**
   * Groups sums by VAT rate with every entry flagged A. Rows not in mode A are put under the zero
   * rate, and extras follow the document default flag.
   */
  public ArrayList<FiskalVat> createVatsWithoutFlgDph()
  {
    ArrayList<FiskalVat>  rekapVats = new ArrayList<FiskalVat>();

    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);

      if (!vi.isAllowed())
      {
        continue;
      }

      if (vi.isSadaMaster())
      {
        continue;
      }

      BigDecimal sadzbaDph = vi.sadzbaDph;

      if (vi.flgDph!='A')
      {
        sadzbaDph = FiskalVat.TAX_ZERO;
      }

      FiskalVat.addSdph(rekapVats, vi.suma, sadzbaDph, 'A');
    }
    
    char flgDphDefault = getDefaultFlgDph();

    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra = extraZlavy.get(i);

      BigDecimal sadzbaDph = extra.sadzbaDph;

      if (flgDphDefault!='A')
      {
        sadzbaDph = FiskalVat.TAX_ZERO;
      }

      FiskalVat.addSdph(rekapVats, extra.sumaZlava, sadzbaDph, 'A');
    }

    FiskalVat.sort(rekapVats);

    return rekapVats;
  }
  
  /**
   * Groups sums by rate and each row's own VAT flag; extras use the document default flag.
   */
  public ArrayList<FiskalVat> createVatsWithFlgDph()
  {
    ArrayList<FiskalVat>  rekapVats = new ArrayList<FiskalVat>();

    for(int i=0;i<items.size();i++)
    {
      VoucherItem vi = items.get(i);

      if (!vi.isAllowed())
      {
        continue;
      }

      if (vi.isSadaMaster())
      {
        continue;
      }

      FiskalVat.addSdph(rekapVats, vi.suma, vi.sadzbaDph, vi.flgDph);
    }
    
    char flgDphDefault = getDefaultFlgDph();

    for(int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra = extraZlavy.get(i);

      FiskalVat.addSdph(rekapVats, extra.sumaZlava, extra.sadzbaDph, flgDphDefault);
    }

    FiskalVat.sort(rekapVats);

    return rekapVats;
  }

  /**
   * Walks backwards so removing an entry does not skip the next one.
   */
  private void removeKuponyOut()
  {
    for(int i=extraZlavy.size()-1;i>=0;i--)
    {
      VoucherExtraZlava extra = extraZlavy.get(i);
      if (extra.isKuponOut())
      {
        extraZlavy.remove(i);
      }
    }
  }

  public boolean existsKuponForPrint()
  {
    for(int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra = extraZlavy.get(i);
      if (extra.isKuponOut() && !extra.isStorno())
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Prints each outgoing coupon that is not a reversal. If the device cannot print text, a warning
   * is shown instead.
   */
  public void printKupony()
  {
    if (!existsKuponForPrint())
    {
      return;
    }

    if (!KasaShare.fiskal.hasCommand(Fiskal.CMD_PRINT_TEXT))
    {
      TngSwing.msgWarning(Nat.x("Kupóny nie je možné vytlačiť, tlač nie je podporovaná fiškálnym modulom"));
      return;
    }

    for(int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra = extraZlavy.get(i);
      if (extra.isKuponOut() && !extra.isStorno())
      {
        VoucherKupon.printKupon(extra.kuponOut, extra.kuponOutAkcia);
      }
    }
  }

  /**
   * Resets code generation, then assigns a fresh code to every outgoing coupon; other extras keep
   * theirs.
   */
  public void generateKuponyOut()
    throws
      Exception
  {
    if (extraZlavy.isEmpty())
    {
      return;
    }

    VoucherKupon.resetBeforeCreateCodes();

    for (int i=0;i<extraZlavy.size();i++)
    {
      VoucherExtraZlava extra = extraZlavy.get(i);
      if (extra.isKuponOut())
      {
        extra.kuponOut = VoucherKupon.createCode(extra.kuponOutAkcia);
      }
    }
  }

  /**
   * Deposits and withdrawals keep their payment kind as the first entry; an empty list is reported
   * as a damaged document.
   */
  public PlatbaDruh getPlatbaDruhForVkladVyber()
  {
    if (platby.size()==0)
    {
      throw new IllegalArgumentException(Nat.x("Doklad je poškodený"));
    }

    return platby.get(0).platbaDruh;
  }

  /**
   * Cash leaves the list empty; any other kind gets one entry for the full suma.
   */
  public void setPlatbaForVkladVyber(PlatbaDruh platba)
  {
    platby.clear();
    if (platba!=PlatbaDruh.HOTOVOST)
    {
      platby.add(new VoucherPlatba(platba, suma, null));
    }
  }

  /**
   * For example, true gives "{POTVRDENE:ANO}".
   */
  public static String getPoznamkaForMobile(boolean realized)
  {
    return TOPUPMOBILE_PREFIX + (realized ? "ANO" : "NIE") + "}";
  }
  
  public boolean isZlavaChanged()
  {
    return isZlavaChanged(zlava);
  }
  
  /**
   * Compares against the customer's default discount, treating null as zero, so 0 and null count
   * as equal.
   */
  public boolean isZlavaChanged(BigDecimal newZlava)
  {
    BigDecimal origZlava = KasaUtilities.nullToZero(zakaznik==null ? null : zakaznik.getZlava());
    return origZlava.compareTo(KasaUtilities.nullToZero(newZlava))!=0;
  }
  
  /**
   * A variable symbol from the current time to the minute, so two calls in the same minute give
   * the same value.
   */
  public void createNewVs()
  {
    faktvs = new SimpleDateFormat("yyMMddHHmm").format(new Date());
  }
  
  @Override
  public String toString()
  {
    // Type, date and day number, for example "A/<date>/15"; storno uses it to refer to the
    // original document.
    return ""+typdokladu+"/"+TngUtilities.dateToStr(datum)+"/"+cdok;
  }

  /**
   * The card email comes first, then the branch address email, then the head-office email.
   */
  public String getZakaznikMail()
  {
    if (zakaznik==null)
    {
      return null;
    }

    if (!TngUtilities.isEmpty(zakaznik.kartaEmail))
    {
      return zakaznik.kartaEmail;
    }

    Firma f = getOdberatel();
    if (f==null)
    {
      return null;
    }

    if (!TngUtilities.isEmpty(f.adresa.email))
    {
      return f.adresa.email;
    }

    if (!TngUtilities.isEmpty(f.adresaCentrala.email))
    {
      return f.adresaCentrala.email;
    }

    return null;
  }
}
