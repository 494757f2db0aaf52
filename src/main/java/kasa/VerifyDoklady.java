/*
 * Compares the cash documents (pckasadokh) of a local database with those in a central database,
 * one day at a time, and collects the differences into a text report. verify walks each day from
 * dateFrom to dateTo; verifyDay opens one DokladChecker per database and merges their two
 * xx-ordered result sets, using compareXx to decide whether a document is missing on one side or
 * present on both. Documents present on both sides are compared field by field through checkDoklad
 * and checkData. The counters, the error and the report are shared state reset by verify and read
 * afterwards by showResult, so showResult is meaningful only after verify has run.
 */
package kasa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import library.Filter;
import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import panels.PanelWorker;

import swing.TngProgressable;
import swing.TngSwing;

public class VerifyDoklady
{
  /**
   * Inclusive day range walked by verify; both must be set, and a dateFrom later than dateTo stops
   * verify with a recorded error.
   */
  public Date dateFrom;
  public Date dateTo;  
  /**
   * When true, every document found locally but not centrally is updated to flgstav='E' and
   * committed at once, which is the same flag value that countNotExported counts.
   */
  public boolean reexport;
  
  /**
   * Reset to zero at the start of verify, incremented per document by verifyDay and checkDoklad,
   * and summed by showResult.
   */
  public int countMissedOnLocal;
  public int countMissedOnCentral;
  public int countDifferent;
    
  /**
   * Holds the Throwable that aborted the last verify; it is null when the run reached its end.
   */
  Throwable error;

  private StringBuilder log = new StringBuilder();
      
  /**
   * With an error, the exception is shown and the report is still displayed afterwards. Without an
   * error and with all three counters at zero, only an info message appears and the report is
   * skipped.
   */
  public void showResult()
  {
    int total = countMissedOnCentral+countDifferent+countMissedOnLocal;
    
    if (error != null)
      TngSwing.exceptionShow(error);
    else
    if (total == 0)
    {
      TngSwing.msgInfo(Nat.x("Kontrola dokladov nezistila žiadne rozdiely"));
      return;
    }

    if (countMissedOnCentral > 0 && reexport)
      TngSwing.msgInfo(Nat.x("Doklady chýbajúce na centrále boli označené ako neexportované a pri najbližšom exporte budú prenesené do centrály"));
        
    TngSwing.textShow(Nat.x("Výsledok kontroly dokladov"), log.toString(), 0, 0, false);
  }

  /**
   * Counts local documents in the date range whose flgstav is 'E'. This counts documents by their
   * flag, whether or not the last verify marked them.
   */
  public int countNotExported(TngConnection local) throws Exception
  {
    String filter = Filter.dateRange("datum", dateFrom, dateTo);
    
    filter +="\nand flgstav='E'";
    return local.queryInt("select count(*) from pckasadokh where "+filter);
  }  
  
  /**
   * Runs verify inside a PanelWorker and passes the worker itself as the progress sink; showResult
   * is not called here.
   */
  public void verifyWithWorker(final TngConnection local, final TngConnection server) throws Exception
  {
    PanelWorker w = new PanelWorker(Nat.x("kontrola dokladov"))
    {
      @Override
      public void compute() throws Exception
      {
        verify(local, server, this);
      }        
    };
    
    w.execute();
  }

  /**
   * Never throws. Any failure, including the date check below, is caught, stored in error and
   * appended to the report, so callers must inspect error or call showResult.
   */
  public void verify(TngConnection local, TngConnection server, TngProgressable progress)
  {
    countMissedOnLocal = 0;
    countMissedOnCentral = 0;
    countDifferent = 0;
    this.error = null;
    this.log.setLength(0);

    this.log(Nat.x("Kontrola dokladov od %1 do %2", TngUtilities.dateToStr(dateFrom), TngUtilities.dateToStr(dateTo)));
    
    try
    {
      if (dateFrom.getTime() > dateTo.getTime())
        throw new Exception(Nat.x("Dátum od je väčší ako dátum do"));      
    
      // The loop variable starts as a copy, so dateFrom itself is not advanced. Both ends are
      // inclusive: for 1.3. to 3.3. verifyDay runs three times.
      for (Date d=new Date(dateFrom.getTime());d.getTime() <= dateTo.getTime();d = TngUtilities.dateAddDays(d, 1))
        this.verifyDay(local, server, d, progress);
        
      this.log(Nat.x("Kontrola dokladov ukončená"));
    }
    catch (Throwable e)
    {
      this.error = e;
      this.log(Nat.x("Pri kontrole došlo k chybe: %1", TngUtilities.exceptionText(e)));
    }
  }

  /**
   * Performs a sorted merge of local and central documents for a single day. The finally block
   * ends progress and closes the update statement and both checkers even when a query or a check
   * throws.
   */
  private void verifyDay(TngConnection local, TngConnection server, Date day, TngProgressable progress) throws Exception
  {
    progress.start(Nat.x("Kontrola dokladov za deň %1", TngUtilities.dateToStr(day)));
    
    DokladChecker dokladLocal = new DokladChecker();
    DokladChecker dokladServer = new DokladChecker();
    PreparedStatement stMarkUnexported = null;
    
    try
    {      
      // The central side is restricted to the kasa values found locally for the day. If filterKasy
      // yields null, the filter falls back to the configured kasa code.
      String filterKasa = this.filterKasy(local, day);

      if (filterKasa == null) filterKasa = "kasa='"+KasaShare.config.kasaKod+"'";
            
      String filterDay = Filter.dateEquals("datum", day);
      // Only local documents with flgstav='X' take part; no equivalent flag filter is applied on
      // the central side.
      String filterExported  = "flgstav='X'"; 
      
      dokladLocal.open(Nat.x("Lokálna databáza"), local, filterDay, filterExported);      

      dokladServer.open(Nat.x("Centrálna databáza"), server, filterDay, filterKasa);      
      
      stMarkUnexported = local.prepareStatement("UPDATE pckasadokh SET flgstav='E' WHERE xx=?");

      boolean first = true;
      // These flags decide which side fetches its next row. A side that is not advanced keeps its
      // current document so it can be compared again against the other side's next row.
      boolean nextLocal = true;
      boolean nextServer = true;
            
      // merge both result sets ordered by xx
      while (true)
      {
        if (nextLocal) dokladLocal.next();
        if (nextServer) dokladServer.next();

        // The total comes from the count(*) over() column and is known only after the first fetch,
        // so the progress maximum is set once, here.
        if (first)
        {
          first = false;
          progress.setMax(dokladLocal.count+dokladServer.count);
        }

        progress.setProgress(dokladLocal.row+dokladServer.row);
                
        // Example trace: local xx a,c and central xx a,b. At a/a the documents are checked and
        // both sides advance. At c/b the result is MISSED_ON_LOCAL for b and only central
        // advances. Central is then at eof, so c becomes MISSED_ON_CENTRAL and local advances.
        // Both sides are now at eof, which gives DONE.
        int c = this.compareXx(dokladLocal, dokladServer);
                        
        if (c == CMP_DONE)
          break;
        else if (c == CMP_EQUALS)
        {
          this.checkDoklad(dokladLocal, dokladServer);
          
          nextLocal = true;
          nextServer = true;
        }
        else if (c == CMP_MISSED_ON_CENTRAL)
        {
          this.log(dokladLocal, Nat.x("doklad chýba v centrálnej databáze"));

          // The mark is committed per document, so documents marked before a later failure stay
          // marked.
          if (this.reexport)
          {
            stMarkUnexported.setString(1, dokladLocal.xx);
            local.executeUpdate(stMarkUnexported);
            local.commit();
          }

          this.countMissedOnCentral++;
          
          nextLocal = true;
          nextServer = false;
        }
        else if (c == CMP_MISSED_ON_LOCAL)
        {
          this.log(dokladServer, Nat.x("doklad chýba v lokálnej databáze"));
          this.countMissedOnLocal++;

          nextLocal = false;
          nextServer = true;
        }
      }

    }
    finally
    {
      progress.end();

      local.close(stMarkUnexported);

      dokladLocal.close();
      dokladServer.close();          
    }
  }

  /**
   * Result codes of compareXx, each of which selects one branch of the merge loop in verifyDay.
   */
  private final static int CMP_DONE = 0;
  private final static int CMP_EQUALS = 1;
  private final static int CMP_MISSED_ON_CENTRAL = 2;
  private final static int CMP_MISSED_ON_LOCAL = 3;

  /**
   * The eof flags are tested before xx, because after eof a checker still holds the last row's xx.
   * A lower xx means the other side has already passed that key, so the document with the lower
   * key is the one missing on the other side.
   */
  private int compareXx(DokladChecker dokladLocal, DokladChecker dokladServer)
  {
    if (dokladLocal.eof && dokladServer.eof)
      return CMP_DONE;
    
    if (dokladLocal.eof) 
      return CMP_MISSED_ON_LOCAL;
    
    if (dokladServer.eof) 
      return CMP_MISSED_ON_CENTRAL;

    int c = dokladLocal.xx.compareTo(dokladServer.xx);
    
    if (c < 0)
      return CMP_MISSED_ON_CENTRAL;
    
    if (c > 0)
      return CMP_MISSED_ON_LOCAL;
    
    return CMP_EQUALS;
  }

  private static final String INFO_TYP = Nat.x("typ");
  private static final String INFO_CDOK = Nat.x("číslo");
  private static final String INFO_FISKAL = Nat.x("fiškál");
  private static final String INFO_SUMA = Nat.x("suma");
  private static final String INFO_ZAOKR = Nat.x("zaokrúhlenie");
  private static final String INFO_RIADKY = Nat.x("riadky");
  private static final String INFO_ROZPIS = Nat.x("rozpis");
  private static final String INFO_PLATBY = Nat.x("platby");
  
  /**
   * Collects the comma-separated labels of mismatching fields for the current document;
   * checkDoklad clears it for each pair.
   */
  private StringBuilder builderCheckInfo = new StringBuilder();
  
  /**
   * Logs one line and counts one difference per document, however many fields differ, for example
   * rozdiel: suma, riadky.
   */
  private void checkDoklad(DokladChecker dokladLocal, DokladChecker dokladServer) throws Exception
  {
    builderCheckInfo.setLength(0);
    
    this.checkData(INFO_TYP, dokladLocal.typdokladu, dokladServer.typdokladu);
    this.checkData(INFO_CDOK, dokladLocal.cdok, dokladServer.cdok);
    this.checkData(INFO_FISKAL, dokladLocal.fiskal, dokladServer.fiskal);
    this.checkData(INFO_SUMA, dokladLocal.suma, dokladServer.suma);
    this.checkData(INFO_ZAOKR, dokladLocal.zaokr, dokladServer.zaokr);
    this.checkData(INFO_RIADKY, dokladLocal.checksumRiadky, dokladServer.checksumRiadky);
    this.checkData(INFO_ROZPIS, dokladLocal.checksumRozpis, dokladServer.checksumRozpis);
    this.checkData(INFO_PLATBY, dokladLocal.checksumPlatby, dokladServer.checksumPlatby);
        
    if (builderCheckInfo.length() != 0)
    {
      this.log(dokladLocal, Nat.x("rozdiel: %1", builderCheckInfo.toString()));
      countDifferent++;      
    }
  }
    
  /**
   * A null value counts as an empty string, so null against "" is no difference. Example: "10.00"
   * against "10.0" is a difference, because the values are compared as text.
   */
  private void checkData(String info, String val1, String val2)
  {
    if (val1 == null && val2 == null) return;
    if (val1 == null) val1 = "";
    if (val2 == null) val2 = "";
      
    if (val1.equals(val2)) return;
          
    if (builderCheckInfo.length() > 0) builderCheckInfo.append(", ");
    builderCheckInfo.append(info);
  }
    
  /**
   * Collects the distinct local kasa values for the day. More than two values aborts the whole
   * verify.
   */
  private String filterKasy(TngConnection connectionLocal, Date day) throws Exception
  {
    String filterDay = Filter.dateEquals("datum", day);
    
    ArrayList<String> v = new ArrayList<String>();
    
    connectionLocal.addQueryRows(v, "select kasa from pckasadokh where "+filterDay+" group by kasa order by kasa");
    
    if (v.size() > 2)
      throw new Exception(Nat.x("Doklady za deň %1 majú príliš veľa rôznych fiškálov, počet fiškálov: %2", TngUtilities.dateToStr(day), v.size()));
    
    return Filter.in("kasa", v);
  }
  
  private void log(String line)
  {
    this.log.append(line);
    this.log.append('\n');
  }
  
  private void log(DokladChecker doklad, String info)
  {
    this.log(doklad.getInfo()+" -> "+info);
  }  
  
  /**
   * Wraps one query and result set over one database. The call order is open, then repeated next
   * until eof, then close. The current row's columns are copied into fields so that both sides can
   * be compared after each step.
   */
  private class DokladChecker 
  {
    private String connectionInfo;
    private TngConnection connection;
    private Statement statement;
    private ResultSet rs;
    
    /**
     * row counts the rows fetched so far and feeds setProgress; eof is set once the result set is
     * exhausted.
     */
    private int row;
    private boolean eof;

    private int count;
    
    private String xx;
    private Date datum;
    private String typdokladu;
    private String cdok;
    private String fiskal;
    private String suma;
    private String zaokr;
    private String checksumRiadky;
    private String checksumRozpis;
    private String checksumPlatby;

    /**
     * 1-based column positions matching the select list built in createSelect. Position 6 reads
     * H.kasa into fiskal, and positions 9 to 11 are the R, D and P checksums, in that order.
     */
    private final static int IDX_COUNT = 1;
    private final static int IDX_XX = 2;
    private final static int IDX_DATUM = 3;
    private final static int IDX_TYPDOKLADU = 4;
    private final static int IDX_CDOK = 5;
    private final static int IDX_FISKAL = 6;
    private final static int IDX_SUMA = 7;
    private final static int IDX_ZAOKR = 8;
    private final static int IDX_CHECKSKUM_RIADKY = 9;
    private final static int IDX_CHECKSKUM_ROZPIS = 10;
    private final static int IDX_CHECKSKUM_PLATBY = 11;
    
    private String getInfo()
    {
      return TngUtilities.dateToStr(datum)+"/"+typdokladu+"/"+cdok+"/"+fiskal+
        " suma: "+suma+
        " ("+xx+")";
    }

    private void open(String connectionInfo, TngConnection connection, String filter1, String filter2) throws Exception
    {
      this.connectionInfo = connectionInfo;
      this.connection = connection;
      
      String select = this.createSelect(filter1, filter2);
      
      this.statement= connection.execStatement(select);
      this.rs = statement.getResultSet();

      this.row = 0;
      this.eof = false;
      this.xx = null;
    }

    private void close()
    {
      if (connection != null)
        connection.close(statement);

      this.connection = null;
      this.statement = null;
      this.rs = null;
    }
    
    /**
     * Enforces that keys are non-null, unique and strictly ascending, because the merge in
     * verifyDay relies on that order. Any violation throws and aborts verify.
     */
    private void next() throws Exception
    {
      if (!rs.next())
      {
        eof = true;
        return;
      }

      row++;

      String xxOld = xx;

      this.count = rs.getInt(IDX_COUNT);
      this.xx = rs.getString(IDX_XX);
      this.datum = rs.getTimestamp(IDX_DATUM);
      this.typdokladu = rs.getString(IDX_TYPDOKLADU);
      this.cdok = rs.getString(IDX_CDOK);
      this.fiskal = rs.getString(IDX_FISKAL);
      this.suma = rs.getString(IDX_SUMA);
      this.zaokr = rs.getString(IDX_ZAOKR);

      this.checksumRiadky = rs.getString(IDX_CHECKSKUM_RIADKY);
      this.checksumRozpis = rs.getString(IDX_CHECKSKUM_ROZPIS);
      this.checksumPlatby = rs.getString(IDX_CHECKSKUM_PLATBY);
      
      if (xx == null)
        throw new Exception(Nat.x("%1 obsahuje doklad s nezadaným XX", connectionInfo));

      // Example: the keys b then b throw a duplicate error, and c then b throw an ordering error.
      if (xxOld != null)
      {
        int c = xxOld.compareTo(xx);
        if (c == 0) throw new Exception(Nat.x("%1 obsahuje doklady s rovnakým XX %2", connectionInfo, xx));
        if (c > 0) throw new Exception(Nat.x("%1 nemá usporiadanie XX vzostupne pre %2 a %3", connectionInfo, xxOld, xx));
      }
    }

    private String createSelect(String filter1, String filter2)
    {
      String filter = Filter.and(filter1, filter2);
      
      // The count(*) over() column repeats the total row count on every row, which the merge reads
      // only once.
      String select = "select count(*) over() count,H.xx,H.datum,H.typdokladu,H.cdok,H.kasa,H.suma,H.zaokr,R.checksum,D.checksum,P.checksum from "+connection.schemaTable("pckasadokh")+" H";
      
      // Each child table is reduced per header to a text checksum: row count and sums, joined by
      // '/'. A header with no child rows gets null, which checkData treats as equal to null or ""
      // on the other side.
      select += "\nleft outer join (select xh,(count(*)||'/'||sum(suma)) checksum from "+connection.schemaTable("pckasadokr")+" group by xh) R on R.xh=H.xx";
      select += "\nleft outer join (select xh,(count(*)||'/'||sum(suma)) checksum from "+connection.schemaTable("pckasadokp")+" group by xh) P on P.xh=H.xx";
      select += "\nleft outer join (select xh,(count(*)||'/'||sum(sdph)||'/'||sum(bdph)) checksum from "+connection.schemaTable("pckasadokd")+" group by xh) D on D.xh=H.xx";
      select += "\nwhere "+filter;
      select += "\norder by xx";

      return select;
    }    
  }
}
