/*
 * Prints the invoice report by reusing the delivery note header and rows and adding payment data:
 * due date, payment symbols, bank account and, for a positive sum, QR payment data. Its settings
 * come from the same TlacDokladov subtree as the delivery note.
 */
package kasa;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import library.ReportFile;
import library.TngParams;
import library.TngUtilities;

import plugin.Czech;

// ----------------------------------------------------------------------------------------------
// Prints the invoice (cash or for an issue) with the QR payment
public class PrintFaktura{

  /**
   * Settings under Nastavenia/TlacDokladov: Faktura (report "FAKTURA_" + file, empty = not configured),
   * FakturaBankUcet (c_fin code; empty = the first bank account), FakturaKs (constant symbol).
   */
  public static String getReportFileName(){
    return getParams().getString("Faktura", "");
  }

  private static TngParams getParams(){
    return PrintDodaciList.getParams();
  }

  public static boolean canPrint(){
    return ReportFile.canPrint (getReportFileName());
  }

  // ----------------------------------------------------------------------------------------------
  public static void print (Voucher voucher, int copies) throws Exception{
    ReportFile rfile = ReportFile.getReportFile ("FAKTURA_", getReportFileName());

    HashMap<String, Object> header = PrintDodaciList.createHeader (voucher);
    List<HashMap<String, Object>> rows = PrintDodaciList.createRows (voucher);

    // Only the invoice sale type counts as paid in cash; this decides the due date and the
    // Hotovost flag.
    boolean hotovost = voucher.typdokladu == Voucher.TYP_PREDAJ_FAKTURA;
    Date splatnost = calcSplatnost (voucher, hotovost);
    // A configured empty constant symbol becomes null; an unset one takes the default shown.
    String ks = TngUtilities.emptyToNull (getParams().getString("FakturaKs", "0008"));

    // Overwrites the value createHeader already put, and the invoice number doubles as the
    // variable symbol.
    header.put ("Faktura", voucher.faktura);
    header.put ("VariabilnySymbol", voucher.faktura);
    header.put ("KonstantnySymbol", ks);
    header.put ("DatumDodania", voucher.datum);
    header.put ("Splatnost", splatnost);
    header.put ("Hotovost", hotovost);
    header.put ("EetInfo", Czech.getEetInfoForPrintFa (voucher));

    // With no configured account and no bank account with an IBAN in c_fin, the bank keys are left
    // out of the header and createQrPay receives null.
    BankUcet bankUcet = loadBankUcet();
    if (bankUcet != null){
      header.put ("BankUcet", bankUcet.nazov);
      header.put ("Iban", bankUcet.iban);
      header.put ("Bic", bankUcet.bic);
      header.put ("UcetOld", bankUcet.ucetOldFormat);
    }

    // The QR payment is printed only for a positive sum
    if (voucher.suma != null && voucher.suma.signum() > 0){
      QrPay qrPay = KasaUtilities.createQrPay (bankUcet, voucher, splatnost, ks);
      header.put ("QrType", qrPay.type);
      header.put ("QrData", qrPay.data);
    }

    rfile.print (KasaShare.config.docPrinter, copies, KasaUtilities.createReportParams(), header, rows);
  }

  // ----------------------------------------------------------------------------------------------
  private static Date calcSplatnost (Voucher voucher, boolean hotovost){
    Date datum = voucher.datum == null ? new Date() : voucher.datum;
    Firma odberatel = voucher.getOdberatel();
    // The due date equals the voucher date for cash, for no customer, or for zero or negative
    // payment days; otherwise Calendar adds the days across month ends, e.g. 28 January plus 10
    // days gives 7 February.
    if (hotovost || odberatel == null || odberatel.dniSplatnosti <= 0) return datum;
    Calendar c = Calendar.getInstance();
    c.setTime (datum);
    c.add (Calendar.DAY_OF_MONTH, odberatel.dniSplatnosti);
    return c.getTime();
  }

  // ----------------------------------------------------------------------------------------------
  private static BankUcet loadBankUcet() throws Exception{
    String kod = TngUtilities.emptyToNull (getParams().getString("FakturaBankUcet", ""));
    if (kod == null){
      // Picks the lowest code among bank-category accounts that have an IBAN; no such row gives
      // null.
      Object o = KasaShare.connectionLocal.queryObject ("SELECT MIN(xx) FROM c_fin WHERE kategoria='B' AND bankiban IS NOT NULL");
      if (o == null) return null;
      kod = o.toString();
    }
    return BankUcet.load (kod, KasaShare.connectionLocal);
  }
}
