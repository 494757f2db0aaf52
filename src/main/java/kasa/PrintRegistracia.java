/*
 * Prints a customer's card registration on the configured document printer. print takes the report
 * named REGISTRACIA and has createHeader fill a header map with the shop's supplier data, the
 * register code and the card's fields. For a customer who is also a business buyer, it adds the
 * company's name, ICO and address. It then prints one copy with no detail rows.
 */
package kasa;

import java.util.HashMap;

import library.ReportFile;

// Tlaci Registraciu pre karty
public class PrintRegistracia{

  // ----------------------------------------------------------------------------------------------
  public static void print(Zakaznik zakaznik) throws Exception{

    // The template name is fixed here, whereas PrintUcet takes its report file name from
    // configuration.
    ReportFile rfile = ReportFile.selectReportFile ("REGISTRACIA");

    HashMap<String, Object> header = createHeader (zakaznik);

    // Vytlacim doklad
    rfile.print (KasaShare.config.docPrinter, 1, KasaUtilities.createReportParams(), header, null);
  }

  // ----------------------------------------------------------------------------------------------
  private static HashMap<String, Object> createHeader (Zakaznik zakaznik){
    // Each key is the name under which the report receives the value, so a renamed key must be
    // renamed in the template too.
    HashMap<String, Object> header = new HashMap<>();

    KasaUtilities.setReportDodavatel (header);

    header.put ("Pokladnica", KasaShare.config.kasaKod);

    // Karta
    header.put ("Karta", zakaznik.kartaKod);
    header.put ("PlatnostOd", zakaznik.kartaPlatnostOd);
    header.put ("PlatnostDo", zakaznik.kartaPlatnostDo);
    header.put ("Meno", zakaznik.kartaMeno);
    header.put ("Narodeniny", zakaznik.kartaNarodeniny);
    header.put ("Tel", zakaznik.kartaTelefon);
    header.put ("Email", zakaznik.kartaEmail);
    header.put ("AdresaKarta", zakaznik.kartaAdresa);
    header.put ("Ponuky", zakaznik.kartaZaslatPonuky);

    // Firma, Ico and AdresaFirma are put only for an odberatel customer, so for other customers
    // these keys are absent rather than mapped to null.
    if (zakaznik.isOdberatel()){
      Firma odberatel = zakaznik.odberatel;
      header.put ("Firma", odberatel.adresa.getNazovMultiLine());
      header.put ("Ico", odberatel.adresa.ico );
      header.put ("AdresaFirma", odberatel.adresa.getAdresaAndData (false));
    }

    return header;
  }

}
