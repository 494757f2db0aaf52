/*
 * Builds and prints the delivery note report. print picks the report file from the TlacDokladov
 * settings, then fills one header map from the voucher and one row map per printable item.
 * createHeader and createRows are package-visible and reused by PrintFaktura, which adds its own
 * keys to the same header.
 */
package kasa;

import devices.FiskalVat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import library.ReportFile;
import library.TngParams;
import library.TngUtilities;

// ----------------------------------------------------------------------------------------------
// Prints the delivery note
public class PrintDodaciList{

  /**
   * The report file is set under Nastavenia/TlacDokladov/DodaciList (report "DODACILIST_" + file); empty means
   * not configured.
   */
  public static String getReportFileName(){
    return getParams().getString("DodaciList", "");
  }

  /**
   * PrintFaktura uses this too, so both reports read their settings from the same TlacDokladov
   * subtree.
   */
  static TngParams getParams(){
    return KasaShare.getSubParams(KasaShare.PARAMS_NASTAVENIA).getSubParams("TlacDokladov");
  }

  public static boolean canPrint(){
    return ReportFile.canPrint (getReportFileName());
  }

  // ----------------------------------------------------------------------------------------------
  public static void print (Voucher voucher, int copies) throws Exception{
    // The configured name is combined with the prefix DODACILIST_; canPrint gives callers a check
    // before they get here.
    ReportFile rfile = ReportFile.getReportFile ("DODACILIST_", getReportFileName());

    HashMap<String, Object> header = createHeader (voucher);
    List<HashMap<String, Object>> rows = createRows (voucher);

    rfile.print (KasaShare.config.docPrinter, copies, KasaUtilities.createReportParams(), header, rows);
  }

  // ----------------------------------------------------------------------------------------------
  static HashMap<String, Object> createHeader (Voucher voucher){
    HashMap<String, Object> header = new HashMap<>();

    KasaUtilities.setReportDodavatel (header);
    KasaUtilities.setReportOdberatel (header, voucher.zakaznik);

    // A voucher without its own kasa_2 shows the configured cash register code.
    header.put ("Pokladnica", voucher.kasa_2 == null ? KasaShare.config.kasaKod : voucher.kasa_2);
    header.put ("Cislo", voucher.toString());
    header.put ("Doklad", voucher.cdok);
    header.put ("Datum", voucher.datum);
    // A voucher without a cashier shows the one currently logged in.
    header.put ("Vystavil", voucher.pokladnik == null ? KasaShare.getPokladnik().meno : voucher.pokladnik.meno);
    header.put ("Poznamka", voucher.poznamka);
    header.put ("Faktura", voucher.faktura);
    header.put ("FakturaPovodna", voucher.faktpovodna);

    // VAT recap by rates
    ArrayList<FiskalVat> vats = voucher.vats.isEmpty() ? voucher.createVatsWithFlgDph() : voucher.vats;
    // When the voucher holds no VAT lines they are built from its items, so the recap is filled
    // either way; total adds up the rates for SumaBezDph and SumaDph.
    FiskalVat total = FiskalVat.calcTotal (vats);
    StringBuilder rekap = new StringBuilder();
    for (int i = 0; i < vats.size(); i++){
      FiskalVat v = vats.get (i);
      // Each rate becomes one line, "rate% flag" followed by tab-separated base, tax and gross
      // amounts with two decimals; lines are joined by newlines with none trailing.
      if (rekap.length() > 0) rekap.append ('\n');
      rekap.append (TngUtilities.numberToString (v.sadzba)).append ("% ").append (v.flgDph).append ('\t')
           .append (TngUtilities.numberToString (v.bdph, 2)).append ('\t')
           .append (TngUtilities.numberToString (v.dan, 2)).append ('\t')
           .append (TngUtilities.numberToString (v.sdph, 2));
    }
    header.put ("RekapDph", rekap.toString());
    header.put ("SumaBezDph", total.bdph);
    header.put ("SumaDph", total.dan);
    header.put ("Suma", voucher.suma);
    header.put ("Zaokruhlenie", voucher.zaokruhlenie);
    // Null when the voucher has no sum, otherwise the sum including rounding from
    // calcSumaWithZaokr.
    header.put ("SumaSpolu", voucher.suma == null ? null : voucher.calcSumaWithZaokr());
    // The VAT note is printed only when tax liability is transferred.
    header.put ("TextDph", voucher.isPrenosDanovejPovinnosti() ? voucher.getTextFlgDph() : null);
    return header;
  }

  // ----------------------------------------------------------------------------------------------
  static List<HashMap<String, Object>> createRows (Voucher voucher){
    // Set masters are printed instead of their members; extra discounts follow as rows.
    ArrayList<VoucherItem> items = voucher.getItemsForPrint (true, false);
    KasaUtilities.addExtraZlavyToPrintItems (items, voucher);

    // Rows keep the order of getItemsForPrint, with the extra discount rows appended after them.
    List<HashMap<String, Object>> rows = new ArrayList<> (items.size());
    for (int i = 0; i < items.size(); i++){
      rows.add (KasaUtilities.createReportRow (items.get (i)));
    }
    return rows;
  }
}
