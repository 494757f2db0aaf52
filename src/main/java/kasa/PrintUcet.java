/*
 * Prints an account (ucet) as a report. canPrint lets callers check the configured report file
 * first. print builds a header from the account head, its customer and its cashier, plus one row
 * map per item, and prints the requested number of copies on the document printer. Both builders
 * read through KasaShare.connectionLocal.
 */
package kasa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import library.ReportFile;

// ----------------------------------------------------------------------------------------------
// Tlaci Ucet
public class PrintUcet{

  public static boolean canPrint(){
    return ReportFile.canPrint (KasaShare.config.tlacUcetReportFile);
  }

  // ----------------------------------------------------------------------------------------------
  public static void print (int ucet, String ucetZakaznik, int copies) throws Exception{
    // The report is looked up by the fixed prefix UCET_ together with the file name from
    // configuration.
    ReportFile rfile = ReportFile.getReportFile ("UCET_", KasaShare.config.tlacUcetReportFile);

    HashMap<String, Object> header = createHeader (ucet, ucetZakaznik);

    List<HashMap<String, Object>> rows = createRows (ucet);

    // Vytlacim doklad
    rfile.print (KasaShare.config.docPrinter, copies, KasaUtilities.createReportParams(), header, rows);
  }

  // ----------------------------------------------------------------------------------------------
  private static HashMap<String, Object> createHeader (int ucet, String ucetZakaznik) throws Exception{
    UcetHead headUcet = new UcetHead();
    // loadUcetHead fills headUcet in place, and the customer and cashier are then read from that
    // head, so this load must come first.
    Ucet.loadUcetHead (KasaShare.connectionLocal, headUcet, ucet, ucetZakaznik);

    Zakaznik zakaznik = headUcet.getZakaznik (KasaShare.connectionLocal);
    Pokladnik pokladnik = headUcet.getPokladnik (KasaShare.connectionLocal);

    HashMap<String, Object> header = new HashMap<>();

    KasaUtilities.setReportDodavatel (header);
    KasaUtilities.setReportOdberatel (header, zakaznik);

    header.put ("Pokladnica", KasaShare.config.kasaKod);

    // Number, date and note come from the loaded head, not from the ucet argument passed in.
    header.put ("Cislo", headUcet.ucet);
    header.put ("Datum", headUcet.xd);
    header.put ("Vystavil", pokladnik.meno);
    header.put ("Poznamka", headUcet.poznamka);
    return header;
  }

  // ----------------------------------------------------------------------------------------------
  private static List<HashMap<String, Object>> createRows (int ucet) throws Exception{
    // Items are selected by a raw filter string: ucet 125 gives "h_ucet=125". Prices come from the
    // configured price group censkup.
    Vector<VoucherItem> items = Ucet.loadUcetRows (KasaShare.connectionLocal, "h_ucet=" + ucet, KasaShare.config.censkup);

    // The list is presized to the item count and holds one report row per item, in the order
    // loaded.
    List<HashMap<String, Object>> rows = new ArrayList<> (items.size());
    for (int i = 0; i < items.size(); i++){
      rows.add (KasaUtilities.createReportRow (items.get (i)) );
    }

    return rows;
  }
}
