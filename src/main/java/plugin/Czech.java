package plugin;

import devices.FiskalCzech;
import devices.FiskalDocResult;
import devices.FiskalEtrzby;
import devices.FiskalVat;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Message;
import kasa.Pokladnik;
import kasa.Voucher;

import library.Nat;
import library.Stopwatch;
import library.TngConnection;
import library.TngUtilities;

import panels.PanelWorker;
import panels.config.PanelConfigFiskalEtrzby;

import swing.TngProgressable;
import swing.TngSwing;
import swing.TngWaitCursor;

/** Osobitne funkcie pre ceske zakazniky.
 */
public final class Czech
{

// limit sumy uctenky
public static final BigDecimal DEF_LIMIT_UCTENKA = new BigDecimal("10000.00");

// limit hotovosti na uctenke, nie je nastaveny
public static final BigDecimal DEF_LIMIT_UCTENKA_HOTOVOST = null;

// limit hotovosti na fakture, nie je nastaveny
public static final BigDecimal DEF_LIMIT_FAKTURA_HOTOVOST = null;


private static final String XUO_FIK_EXPORTED = "FIK";
private static final String XUO_FIK_NEED_EXPORT = "FIK_NEEXPORTOVANY";


private Czech() { }


/** Je Ceska republika
 */
public static boolean isCzech()
{
 return KasaShare.config.krajina == 1;
}


/** Ukaze varovanie, ak nastavenie krajiny nesuhlasi s fiskalnym modulom pre Ceska republiku.
 */
public static void checkConfig()
{
 boolean fiskalCR = (KasaShare.fiskal instanceof FiskalCzech) || (KasaShare.fiskal instanceof FiskalEtrzby);
 if (isCzech() && !fiskalCR) TngSwing.msgWarning(Nat.x("Pokladnica má nastavené fiškálne podmienky pre Českú republiku, ale fiškálny modul nie je pre Českú republiku"));
 if (!isCzech() && fiskalCR) TngSwing.msgWarning(Nat.x("Pokladnica nemá nastavené fiškálne podmienky pre Českú republiku, ale fiškálny modul je pre Českú republiku"));
}


/** Pouziva sa EET
 */
public static boolean isEet()
{
 return KasaShare.fiskal instanceof FiskalEtrzby;
}


/** Registracia trzby je vypnuta aplikaciou
 */
public static boolean isRegistraciaOff()
{
 // The cast throws unless the fiscal module is FiskalEtrzby, so callers check isEet first.
 FiskalEtrzby etrzby = (FiskalEtrzby) KasaShare.fiskal;
 return etrzby.eetIsDisabled();
}


/** Docasne vypne registraciu trzby na hodinu
 */
public static void setRegistraciaOffOneHour()
{
 // Users without manager rights return silently and nothing is logged.
 if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER)) return;
 FiskalEtrzby etrzby = (FiskalEtrzby) KasaShare.fiskal;
 // 60 minut
 etrzby.eetSetDisable(60);
 Message.saveAndCommit("EET", 1, Nat.x("Vypnutie registrácie tržby"), Nat.x("Dočasné vypnutie registrácie tržby na hodinu"), true);
}


/** Zapnuta registracia trzby
 */
public static void setRegistraciaOn()
{
 FiskalEtrzby etrzby = (FiskalEtrzby) KasaShare.fiskal;
 if (!etrzby.eetIsDisabled()) return;
 // A failed connection test does not block enabling; the user can still confirm.
 if (!eetTestConnection(false))
  if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zapnúť registráciu tržby aj napriek tomu, že test pripojenia EET neprebehol úspešne?"))) return;
 etrzby.eetSetDisable(0);
 Message.saveAndCommit("EET", 0, Nat.x("Zapnutie registrácie tržby"), Nat.x("Okamžité zapnutie registrácie tržby"), true);
}


/** Otestuje spojenie.
 */
public static boolean eetTestConnection(boolean showIfSuccess)
{
 boolean ok = false;
 FiskalEtrzby etrzby = (FiskalEtrzby) KasaShare.fiskal;
 try
   {
    TngWaitCursor.setOn();
    etrzby.join("Test EET");
    ok = PanelConfigFiskalEtrzby.testConnection(etrzby.getEet(), showIfSuccess);
    etrzby.unjoin("Test EET");
   } catch (Throwable e) { etrzby.unjoin("Test EET"); TngSwing.exceptionShow(e); }
 TngWaitCursor.setOff();
 return ok;
}


/** Spusti registraciu trzby ak je nejaky neregitrovany.
 * Pred spustenim sa pyta na potvrdenie.
 */
public static void eetRegistraciaWithCheck()
{
 String eetInfo = eetCheckFik();
 if (eetInfo == null) { TngSwing.msgInfo(Nat.x("Nebola zistená žiadna nezaregistrovaná tržba za posledný týždeň")); return; }
 if (!TngSwing.msgAsk(eetInfo + "\n" + Nat.x("Naozaj si želáte vykonať dodatočnú registráciu tržby?"))) return;
 eetRegistraciaWithoutCheck();
}


/** Spusti registraciu trzby ak je nejaky neregitrovany.
 * Bez uvodnej kontroly a potvrdenia.
 */
private static void eetRegistraciaWithoutCheck()
{
 FiskalEtrzby etrzby = (FiskalEtrzby) KasaShare.fiskal;
 if (etrzby.eetIsDisabled()) { TngSwing.msgInfo(Nat.x("Registrácia tržby je dočasne vypnutá")); return; }
 try
  {
   etrzby.join("EET registration");
   PanelWorker w = new PanelWorker(Nat.x("dodatočná registrácia tržby"))
    {
     public void compute() throws Exception
      {
       eetRegistraciaTry(etrzby, this);
      }
    };
   w.execute();
   KasaShare.fiskal.unjoin("EET registration");
  } catch (Throwable er) { KasaShare.fiskal.unjoin("EET registration"); TngSwing.exceptionShow(er); }
}


/** Vykona registraciu trzby.
 * Nacita z databazy doklady za posledny tyzden bez FIK a zaregistruje ich.
 */
private static void eetRegistraciaTry(FiskalEtrzby etrzby, TngProgressable progress) throws Exception
{
 progress.start(Nat.x("dodatočná registrácia tržby"));
 TngConnection connection = KasaShare.connectionLocal;
 Statement st = null;
 PreparedStatement stUpdateFik = null;
 try
  {
   stUpdateFik = connection.prepareStatement("UPDATE pckasadokh SET fik=?,xuo=?,xud=SYSDATE WHERE xx=?");
   // count(*) over() repeats the total row count on every row, so the first row sets the progress
   // maximum. The window starts at midnight seven days ago, and only documents with a PKP and no
   // FIK are taken, newest first.
   st = connection.execStatement(st, "SELECT count(*) over(),xx FROM pckasadokh WHERE datum>=(trunc(sysdate)-7) and pkp is not null and fik is null ORDER BY datum desc,cdok desc" );
   ResultSet rs = st.getResultSet();
   boolean readed = rs.next();
   // The maximum is set only when at least one row exists; with no rows the loop does not run.
   if (readed) progress.setMax(rs.getInt(1));
   int updated = 0;
   while (readed)
    {
     String xx = rs.getString(2);
     // Stopping here leaves the remaining documents without a FIK; the next check finds them
     // again.
     if (!eetRegistraciaDoklad(etrzby, connection, xx, stUpdateFik)) break;        // uzivatel zrusil registraciu
     updated++;
     progress.setProgress(updated);
     readed = rs.next();
    }
   progress.end();
  } finally { connection.close(stUpdateFik); connection.close(st); }
}


/** Vykona registraciu dokladu a ulozi ziskany FIK.
 * Vrati false ak pouzivatel prerusil registraciu.
 */
private static boolean eetRegistraciaDoklad(FiskalEtrzby etrzby, TngConnection connection, String voucherXx, PreparedStatement stUpdateFik) throws Exception
{
 Voucher voucher = new Voucher();
 voucher.loadHeader(connection, voucherXx);
 voucher.loadVats(connection);
 FiskalDocResult res = new FiskalDocResult();
 res.canExists = true;
 res.id = voucherXx;
 res.vats = voucher.vats;
 etrzby.eetRegisterInit(voucher.kasa_2, voucher.datum, voucher.cdok, voucher.calcSumaWithZaokr(), res);
 // PKP and BKP are computed again from the stored header. A mismatch sets an error and skips the
 // send; getResultFik then stores the error text in place of the FIK.
 if (!res.pkp.equals(voucher.pkp))
   res.eet_error = Nat.x("PKP nesúhlasí, medzičasom zmenený EET, PC time alebo doklad");
 else if (!res.bkp.equals(voucher.bkp))
   res.eet_error = Nat.x("BKP nesúhlasí");
   else etrzby.eetRegisterSend(res);
 eetResultShowErrors(res);
 String fik = getResultFik(res);
 if (fik == null)
  {
   // pytat sa pouzivatela ci pokracovat v registracii
   return !TngSwing.msgAsk(Nat.x("Želáte si prerušiť dodatočnú registráciu tržby?"));
  }
 // ulozi FIK
 stUpdateFik.setString(1, fik);
 // Documents with flgstav 'X' get FIK_NEEXPORTOVANY, so eetExportFikCentrala later copies their
 // FIK to the central server. All others are marked as already exported.
 stUpdateFik.setString(2, voucher.flgstav == 'X' ? XUO_FIK_NEED_EXPORT : XUO_FIK_EXPORTED);
 stUpdateFik.setString(3, voucherXx);
 connection.executeUpdate(stUpdateFik);
 // Each document is committed on its own, so FIKs already obtained stay saved when the user stops
 // the run part way.
 connection.commit();
 return true;
}


/** Vrati FIK.
 * Ak nie je, vrati skrateny text chyby, inak null.
 */
public static String getResultFik(FiskalDocResult res)
{
 if (res.fik != null) return res.fik;
 if (res.eet_error == null) return null;
 String h = Nat.nox("Chyba: %1", res.eet_error);
 // Messages longer than 39 characters are cut to 36 characters plus "...", which is exactly 39.
 if (h.length() > 39) h = TngUtilities.strLeft(h, 36) + "...";
 return h;
}


/** Inicializuje priestor pre odpoved
 */
public static void eetInitResponse(FiskalDocResult docPrinted)
{
 docPrinted.pkp = null;
 docPrinted.bkp = null;
 docPrinted.fik = null;
 docPrinted.eet_error = null;
 docPrinted.eet_warning = null;
 docPrinted.eet_exception = null;
}


/** Zobrazi chyby udalosti registracie.
 */
public static void eetResultShowErrors(FiskalDocResult res)
{
 if (res.eet_error != null) TngSwing.msgError(Nat.x("Registrácia tržby vrátila chybu") + "\n" + res.eet_error);
 if (res.eet_warning != null) TngSwing.msgWarning(Nat.x("Registrácia tržby vrátila varovania") + "\n" + res.eet_warning);
 if (res.eet_exception != null) TngSwing.msgWarning(Nat.x("Registrácia tržby neprebehla") + "\n" + res.eet_exception.toString());
}


/** Skontroluje ci vsetky trzby posledneho tyzdna maju FIK.
 * Vrati popis s najstarsi dokladom.
 * Vrati NULL ak su zaregistrovanev vsetky.
 */
public static String eetCheckFik()
{
 TngWaitCursor.setOn();
 String h;
 Object[] o;
 try
  {
   TngConnection connection = KasaShare.connectionLocal;
   String select = "SELECT count(*),sum(suma),min(datum) FROM pckasadokh WHERE datum>=(trunc(sysdate)-7) and pkp is not null and fik is null";
   // On failure an error text is returned instead of null, so callers show it as if unregistered
   // documents were found.
   o = connection.queryObjects(select);
  } catch (Throwable e) { TngSwing.exceptionShow(e); return Nat.x("Chyba pri zisťovaní nezaregistrovanej tržby"); } finally { TngWaitCursor.setOff(); }

 // najdeny, vytvorit vysledok
 BigDecimal count = (BigDecimal) o[0];
 // nic nenajdeno
 if (count.signum() <= 0) return null;
 BigDecimal sum = TngUtilities.fixDecimals((BigDecimal) o[1], 2);
 Date minDatum = (Date) o[2];
 // kolko dni je doklad nezaregistrovany
 int days = TngUtilities.dateDifferenceDays(new Date(), minDatum);
 String dayInfo = Nat.x("najstarší doklad je dnešný");
 // A days value of 0 means the oldest unregistered document is from today.
 if (days != 0) dayInfo = Nat.x("najstarší zo dňa %1, starý %2 dní", TngUtilities.dateToStr(minDatum), days);
 h = Nat.x("Počet nezaregistrovaných dokladov za posledný týždeň %1, celková suma %2", count, TngUtilities.numberToString(sum)) + ", " + dayInfo;
 return h;
}


/** Exportuje FIK z lokalnej databazy na server centraly.
 * V pripade chyby vyhodi vynimku.
 * @param progress     zobrazenie priebehu
 */
public static synchronized void eetExportFikCentrala(TngConnection local, TngConnection server, TngProgressable progress) throws Exception
{
 progress.start(Nat.x("aktualizácia FIK"));
 Statement st = null;
 PreparedStatement stUpdateXuo = null;
 PreparedStatement stUpdateFik = null;
 try
  {
   // Only documents from the last seven days are exported; older ones flagged FIK_NEEXPORTOVANY
   // stay flagged.
   String filterDoklady = "datum>=(trunc(sysdate)-7) and xuo='" + XUO_FIK_NEED_EXPORT + "'";
   stUpdateXuo = local.prepareStatement("UPDATE pckasadokh SET xuo='" + XUO_FIK_EXPORTED + "' WHERE xx=?");
   stUpdateFik = server.prepareStatement("UPDATE " + server.schemaTable("pckasadokh") + " SET fik=? WHERE xx=?");
   st = local.execStatement(st, "SELECT count(*) over(),xx,fik FROM pckasadokh WHERE " + filterDoklady + " ORDER BY datum desc,cdok desc" );
   ResultSet rs = st.getResultSet();
   boolean readed = rs.next();
   if (readed) progress.setMax(rs.getInt(1));
   int updated = 0;
   while (readed)
    {
     String xx = rs.getString(2);
     String fik = rs.getString(3);
     // uplatni to na server
     stUpdateFik.setString(1, fik);
     stUpdateFik.setString(2, xx);
     // The server row is updated and committed before the local flag changes. If the local update
     // fails, the document keeps FIK_NEEXPORTOVANY and is sent again on the next run, which only
     // rewrites the same FIK on the server.
     server.executeUpdate(stUpdateFik);
     server.commit();
     // a potom to ulozi aj lokalne
     stUpdateXuo.setString(1, xx);
     local.executeUpdate(stUpdateXuo);
     local.commit();
     updated++;
     progress.setProgress(updated);
     readed = rs.next();
    }
   progress.end();
  } finally { server.close(stUpdateFik); local.close(stUpdateXuo); local.close(st); }
}


/** Zaregistruje hotovostnu fakturu.
 * Ak registracia vrati chybu, vyhodi vynimku.
 */
public static void fiskalizeHotovostnaFaktura(Voucher voucher, FiskalDocResult res) throws Exception
{
 eetInitResponse(res);
 res.id = voucher.xx;
 res.vats = voucher.vats;
 res.docNumber = voucher.cdok;
 res.reportDate = voucher.datum;
 // The report number is the date as six digits, two each for year, month and day. It becomes 0 if
 // the text does not parse.
 res.reportNumber = TngUtilities.strToInt(TngUtilities.dateTimeToStr(voucher.datum, new SimpleDateFormat("yyMMdd")), 0);
 if (isEet())
  {
   FiskalEtrzby etrzby = (FiskalEtrzby) KasaShare.fiskal;
   etrzby.eetRegisterInit(voucher.kasa_2, voucher.datum, voucher.cdok, voucher.calcSumaWithZaokr(), res);
   etrzby.eetRegisterSend(res);
   // An error throws before eetResultShowErrors, so it reaches the user only through the
   // exception. Warnings and exceptions are shown and the document still counts as printed.
   if (res.eet_error != null) throw new Exception(Nat.x("Doklad nie je možné zaregistrovať") + "\n" + res.eet_error);
   eetResultShowErrors(res);
  }
 res.printed = true;
}


/** Vrati informacie EET pre tlac hotovostnej faktury: rezim trzby, BKP a FIK alebo PKP.
 */
public static String getEetInfoForPrintFa(Voucher voucher)
{
 if (voucher.pkp == null) return null;
 String h = Nat.nox("Režim tržby: běžný") + "\nBKP: " + voucher.bkp + "\n";
 // The PKP is printed when the FIK is missing or was obtained by later registration, as marked by
 // either xuo value. The FIK is printed only when xuo holds neither marker. The no-break space
 // keeps "PKP:" on the same line as its value.
 if (XUO_FIK_NEED_EXPORT.equals(voucher.xuo) || XUO_FIK_EXPORTED.equals(voucher.xuo) || voucher.fik == null) h += "PKP:" + '\u00A0' + voucher.pkp;
 else h += "FIK: " + voucher.fik;
 return h;
}


/** Zmeni sumy dokladu.
 * Pri viacerych sadzbach faktury rozdeli sumu podla nich.
 * Inak da jednu alebo default sadzbu.
 */
public static void beforeSafeUhradaFaktury(Voucher voucher, ArrayList<FiskalVat> favvats) throws Exception
{
 if (!isEet()) return;
 voucher.vats.clear();
 // viac sadzieb
 if (favvats != null && favvats.size() > 1)
  {
   FiskalVat total = FiskalVat.calcTotal(favvats);
   for(int i = 0; i < favvats.size(); i++)
    {
     FiskalVat v = favvats.get(i);
     // Each rate's share of the invoice VAT base is applied to the payment amount. For example,
     // bases 60 and 40 out of 100 give factors 0.6 and 0.4, so a payment of 50 splits into 30 and
     // 20.
     BigDecimal koef = v.sdph.divide(total.sdph, 7, BigDecimal.ROUND_HALF_UP);
     BigDecimal sdph = voucher.suma.multiply(koef);
     FiskalVat.addSdph(voucher.vats, sdph, v.sadzba, v.flgDph);
    }
   total = FiskalVat.calcTotal(voucher.vats);
   // Rounding of the split parts can leave a difference. It becomes zaokruhlenie so that suma plus
   // zaokruhlenie still equals the original payment, and an exact zero is stored as null.
   BigDecimal zaokruhlenie = voucher.suma.subtract(total.sdph);
   voucher.suma = total.sdph;
   voucher.zaokruhlenie = KasaUtilities.zeroToNull(zaokruhlenie);
  }
 else
  {
   // jedna sadzba alebo defaultne hodnoty
   BigDecimal sadzba = (favvats == null || favvats.size() == 0) ? getEetDphDefault() :  favvats.get(0).sadzba;
   char flgDph = (favvats == null || favvats.size() == 0) ? 'A' : favvats.get(0).flgDph;
   FiskalVat.addSdph(voucher.vats, voucher.suma, sadzba, flgDph);
   voucher.zaokruhlenie = null;
  }
}


/** Vrati defaultnu sadzbu DPH fiskalneho modulu EET
 */
public static BigDecimal getEetDphDefault()
{
 return FiskalEtrzby.getDphDefault();
}


/** Zobrazi info o EET.
 */
public static void showEetInfo(Voucher voucher)
{
 char typ = voucher.typdokladu;
 int fiskalCmd = FiskalUtilities.getFiscalCmd(typ, false);
 // && binds tighter than ||. A negative command is accepted only for type 'I', while commands 9
 // and 10 always skip registration.
 if (fiskalCmd < 0 && typ != 'I' || fiskalCmd == 9 || fiskalCmd == 10) { TngSwing.msgInfo(Nat.x("Doklad typu %1 nevyžaduje registráciu", Voucher.getDokladTypeName(typ))); return; }
 if (voucher.zmazany) { TngSwing.msgWarning(Nat.x("Doklad je zrušený")); return; }
 if (voucher.flgstav == 'F') { TngSwing.msgWarning(Nat.x("Doklad nebol vytlačený")); return; }
 if (voucher.pkp == null) { TngSwing.msgWarning(Nat.x("Doklad bol vytlačený na inom fiškálnom module ako %1", KasaShare.fiskal.getName())); return; }
 String info = "FIK: " + ((voucher.fik == null) ? Nat.x("Nezaregistrované") : voucher.fik) + "\n\n" +
               "BKP: " + voucher.bkp + "\n\n" +
               "PKP:" + '\u00A0' + voucher.pkp
               ;
 TngSwing.textShow(Nat.x("Etržby podrobnosti"), info);
}


/** Vrati prevadzku EET, alebo null ak sa EET nepouziva.
 */
public static String getEetPrevadzka()
{
 if (!isEet()) return null;
 FiskalEtrzby etrzby = (FiskalEtrzby) KasaShare.fiskal;
 return etrzby.getPrevadzka();
}


/** Timer pre posledne overenie zaregistrovania trzby.
 */
public static Stopwatch stopwatchVerified = new Stopwatch();


/** Automaticky kontroluje nezaregistrovane trzby a ponukne dodatocnu registraciu.
 */
public static void eetRegistraciaAuto()
{
 if (!isEet()) return;
 if (isRegistraciaOff()) return;
 FiskalEtrzby etrzby = (FiskalEtrzby) KasaShare.fiskal;
 // Nothing is offered while the last registration was not successful.
 if (!etrzby.getLastRegisterSuccess()) return;
 // The check runs at most once every 30 minutes. The stopwatch restarts before the query, so a
 // failed check or a declined prompt also waits the full interval.
 if (stopwatchVerified.getMinutes() < 30) return;
 stopwatchVerified.start();
 String h = eetCheckFik();
 if (h == null) return;
 if (!TngSwing.msgAsk(h + ".\n" + Nat.x("Želáte si vykonať dodatočnú registráciu tržby teraz?"))) return;
 eetRegistraciaWithoutCheck();
}


/** format yyyyMMdd
 */
private static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");


/** Vyrobi string pre QR kod pre platbu vo formate SPD.
 * Vrati null ak chyba iban alebo suma.
 * @param iban cislo uctu
 * @param bic  kod banky
 * @param amount suma
 * @param mena
 * @param splatnost
 * @param vs
 * @param ks
 */
public static String QrPayData(String iban, String bic, BigDecimal amount, String mena, Date splatnost, String vs, String ks)
{
 if (TngUtilities.isEmpty(iban) || amount == null) return null;
 StringBuilder code = new StringBuilder();
 // The header makes the builder non-empty, so every field added later is preceded by '*'. For
 // example the result could read SPD*1.0*ACC:iban+bic*AM:12.50*CC:CZK.
 code.append("SPD*1.0");
 addQrField(code, "ACC", TngUtilities.isEmpty(bic) ? iban : iban + "+" + bic);
 // The amount always has two decimals, so 12.5 becomes 12.50.
 addQrField(code, "AM", amount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
 addQrField(code, "CC", mena);
 addQrField(code, "DT", TngUtilities.dateTimeToStr(splatnost, YYYYMMDD));
 addQrField(code, "X-VS", vs);
 addQrField(code, "X-KS", ks);
 return code.toString();
}


/** Prida do kodu pre qr kod.
 */
private static void addQrField(StringBuilder code, String key, String value)
{
 // Empty or null values are left out entirely, key included.
 if (TngUtilities.isEmpty(value)) return;
 if (code.length() > 0) code.append('*');
 code.append(key);
 code.append(':');
 code.append(value);
}



}
