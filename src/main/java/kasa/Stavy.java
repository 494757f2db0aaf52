/*
 * Reads stock quantities (disp) from skdisp for the configured warehouse, for display in goods
 * lists. The connection depends on config.stavZasob and kasaMode: values 1 and 2 use the local
 * connection, 3 in permanent mode locks the central one, and anything else disables lookups.
 * findStav queries one code and barcodesFillStavy queries a batch. An instance prepares its
 * statement on the first getStavy call and reuses it for later codes. close must then be called to
 * free the statement and unlock a central connection.
 */
package kasa;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import library.Filter;
import library.TngConnection;

// Ziskanie stavu zasob pre spadovu ponuku zoznamu zasob (nieje aktualizovany)
public final class Stavy{

  /**
   * These conditions must match getConnectionForStavy, which returns a connection in exactly these
   * cases.
   */
  public static boolean canCalcStavy(){
    if (KasaShare.config.stavZasob == 1) return true;
    if (KasaShare.config.stavZasob == 2) return true;
    if (KasaShare.config.stavZasob == 3 && KasaShare.config.kasaMode == KasaConfig.KASA_MODE_TRVALE) return true;
    return false;
  }

  // ----------------------------------------------------------------------------------------------
  private static TngConnection getConnectionForStavy(){
    if (KasaShare.config.stavZasob == 1) return KasaShare.connectionLocal;

    if (KasaShare.config.stavZasob == 2) return KasaShare.connectionLocal;

    if (KasaShare.config.stavZasob == 3 && KasaShare.config.kasaMode == KasaConfig.KASA_MODE_TRVALE){
      // A central connection is locked here, so every caller releases it in finally or in close
      // whenever it is not the local one.
      return KasaShare.lockConnectionCentral (false);
    }

    return null;
  }

  // ----------------------------------------------------------------------------------------------
  // Priznak ignorujeme aj keby sme ho chceli ukazovat
  public static boolean isIgnored(String kod, char kategoria){
    // A null or empty code, or category S, L or V, means no stock lookup at all.
    if (kod == null || kod.length() == 0) return true;

    if (kategoria == 'S') return true;
    if (kategoria == 'L') return true;
    if (kategoria == 'V') return true;
    return false;
  }

  // ==============================================================================================
  public static BigDecimal findStav (String kod, char kategoria) throws Exception{
    if (isIgnored (kod, kategoria) == true) return null;  // Priznak kategorie SVC ignorujeme aj keby sme ho chceli ukazovat

    TngConnection connection = getConnectionForStavy();
    // Null from this method means the code is ignored or lookups are disabled.
    if (connection == null) return null;

    PreparedStatement ps = null;

    try{
      ps = connection.prepareStatement ("SELECT disp FROM " + connection.schemaTable ("skdisp") + " WHERE kod=? and sklad=?");
      ps.setString (1, kod);
      ps.setString (2, KasaShare.config.sklad);
      ResultSet rs = connection.executeQuery (ps);
      BigDecimal stav = rs.next() ? rs.getBigDecimal (1) : null;
      // A missing row and a NULL disp both become zero, so real results are never null.
      if (stav == null){
        stav = BigDecimal.ZERO;
      }
      return stav;
    }
    finally{
      connection.close (ps);

      // Only a connection other than the local one was locked, so identity decides whether to
      // unlock.
      if (connection != KasaShare.connectionLocal){
        KasaShare.unlockConnectionCentral (connection);
      }
    }
  }

  // ----------------------------------------------------------------------------------------------
  // Naplni stavy zasob do nacitanych carovych kodov
  public static boolean barcodesFillStavy (ArrayList<BarcodeItem> barcodes) throws Exception{
    TngConnection connection = getConnectionForStavy();
    if (connection == null) return false;

    Statement st = null;

    try{
      ArrayList<String> tovary = new ArrayList<> (barcodes.size());
      for (int i = 0; i < barcodes.size(); i++){
        BarcodeItem b = barcodes.get (i);
        // Each barcode is reset to zero first, so goods without an skdisp row show zero stock.
        b.stavZasob = BigDecimal.ZERO;

        tovary.add (b.getTovar());
      }

      // All codes go into one IN filter, giving a single query for the whole list.
      String filter = Filter.and (Filter.equals ("sklad", KasaShare.config.sklad), Filter.in ("kod", tovary));

      st = connection.execStatement (st, "SELECT kod,disp FROM " + connection.schemaTable ("skdisp") + " WHERE " + filter);

      ResultSet rs = st.getResultSet();
      while (rs.next()){
        String tovar = rs.getString (1);
        BigDecimal stav = rs.getBigDecimal (2);

        // When several barcodes share a tovar, each of them receives the stock.
        for (int i = 0; i < barcodes.size(); i++){
          BarcodeItem b = barcodes.get (i);
          if (tovar.equals (b.getTovar())) b.stavZasob = stav;
        }
      }
    }
    finally{
      connection.close (st);

      if (connection != KasaShare.connectionLocal){
        KasaShare.unlockConnectionCentral (connection);
      }
    }

    // False only when lookups are disabled; rows that were not found leave zero.
    return true;
  }

  // ==============================================================================================
  private TngConnection connection;
  private PreparedStatement st;

  private String sklad;
  private String velkosklad;

  /**
   * Set even when no connection was found, so a disabled configuration is checked only once until
   * close.
   */
  private boolean prepared;

  // ----------------------------------------------------------------------------------------------
  public static boolean isVelkosklad(){
    return KasaShare.config.velkosklad != null;
  }

  // ----------------------------------------------------------------------------------------------
  // Vrati stavy pri velkoskladoch nemusi vratit nastavenu poziciu 1 ak nema poozcu sklad v skdisp
  public void getStavy (String kod, char kategoria, BigDecimal[] stavy) throws Exception{
    // stavy needs at least two slots. Null marks a disabled or ignored lookup, and zero marks
    // stock that was looked up but not found.
    stavy[0] = null;
    stavy[1] = null;

    if (prepared == false) prepare();
    if (st == null) return; // Mame nastaveny priznak, ze sa nema zistovat stav

    if (isIgnored (kod, kategoria) == true) return;  // Priznak kategorie SVC ignorujeme aj keby sme ho chceli ukazovat

    stavy[0] = BigDecimal.ZERO;
    stavy[1] = BigDecimal.ZERO;

    st.setString (1, kod);
    ResultSet rs = connection.executeQuery (st);

    // Without a velkosklad the query returns the local warehouse only, and only its first row is
    // read.
    if (velkosklad == null){
      if (rs.next()){
        stavy[0] = rs.getBigDecimal (1);
      }
      return;
    }

    while (rs.next()){
      BigDecimal stav = rs.getBigDecimal (1);
      String s1 = rs.getString (2);

      // A row for the local sklad goes to slot 0 and any other row, which by the query can only be
      // the velkosklad, goes to slot 1. If only the velkosklad row exists, slot 0 stays zero.
      if (sklad.equals (s1)){
        stavy[0] = stav;
      }
      else{
        stavy[1] = stav;  // Potencialny velkosklad
      }
    }
  }

  // ----------------------------------------------------------------------------------------------
  private void prepare() throws Exception{
    prepared = true;
    st = null;

    // Both warehouse codes are captured once, so configuration changes are seen only after close
    // and a new prepare.
    sklad = KasaShare.config.sklad;
    velkosklad = KasaShare.config.velkosklad;

    connection = getConnectionForStavy();
    if (connection == null) return;  // Mame nastaveny priznak, ze sa nema zistovat stav

    if (velkosklad == null){
      // The warehouse code is written into the SQL text, and only kod is bound as a parameter.
      st = connection.prepareStatement ("SELECT disp FROM " + connection.schemaTable ("skdisp") + " WHERE kod=? and sklad='" + sklad + "'");
    }
    else{
      st = connection.prepareStatement ("SELECT disp,sklad FROM " + connection.schemaTable ("skdisp") + " WHERE kod=? and (sklad='" + sklad + "' OR sklad='" + velkosklad + "')");
    }
  }

  // ----------------------------------------------------------------------------------------------
  public void close(){
    // Clearing the flag makes the next getStavy prepare again and re-read the configuration.
    prepared = false;

    if (connection == null) return;

    connection.close (st);
    st = null;

    if (connection != KasaShare.connectionLocal){
      KasaShare.unlockConnectionCentral (connection);
    }

    connection = null;
  }

}
