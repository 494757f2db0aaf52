/*
 * Keeps at most one in-progress fiscal document as a fixed-width record in
 * jrn/fiskal2_recovery.dat under the working directory, so a document interrupted mid-issue can be
 * found again. open must run first and reads any record left on disk; write stores a new record
 * only when none is pending. commit appends the pending record to a monthly archive
 * fiskal2_yyyyMM.dat chosen by its report date and empties the recovery file, while rollback only
 * empties it. findInArchive and findInArchiveFile scan those archives for a document id with the
 * same parser.
 */
package devices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import library.Nat;
import library.TngUtilities;

/**
 * Objekt podporuje vystavovanie dokladov na fiskálnej tlačiarni.
 * - každý doklad sa zaznamená v LOG, stav LOG za číslo posledného dokladu sa používa na potvrdenie toho, či sa dokument uložil.
 *   LOG tiež slúži pre recovery po páde programu uprostred vystavovania dokladu.
 */
public class FiskalDocRecovery {
    
  private static final String RECOVERY_FILE="fiskal2_recovery.dat";    
    
  /* CASTI */  
  
  private String workingDir; 
  /**
   * Set only at the end of a successful open and cleared by close. checkOpened rejects the record
   * operations while it is false, including after an open whose read threw.
   */
  private boolean recoveryOpened; 
  private File recoveryFile; 
  /**
   * The pending record text exactly as written to disk, CRLF included, or null when nothing is
   * pending. It decides whether write, commit and rollback are allowed.
   */
  private String recoveryData; 
  private String recoveryArchive;
  
  /* OPEN CLOSE */  
  
  public void open(String workingDir) throws Exception {
    close();
    this.workingDir=workingDir;

    File dirJrn=new File(workingDir,"jrn");
    if (!dirJrn.exists()) {
      if (!dirJrn.mkdirs()) throw new Exception(Nat.x("Nie je možné vytvoriť adresár %1",dirJrn.getAbsolutePath())); 
    }

    recoveryFile=new File(dirJrn,RECOVERY_FILE);
    read();
    
    recoveryOpened=true;
  }
  
  public void close() {
    recoveryOpened=false;
    recoveryFile=null;
    recoveryData=null;
    recoveryArchive=null;
  }
  
  /* READ */
  
  private void read() throws Exception {
    RandomAccessFile rafRecovery=null;
    try {
      // Mode "rw" creates the file if it is absent, so a first run sees length 0 and treats that
      // as no pending document.
      rafRecovery=new RandomAccessFile(recoveryFile,"rw");
      String errinfo=Nat.x("Chyba v súbore %1",recoveryFile.getAbsolutePath());

      long size=rafRecovery.length();
      if (size==0) return;
      // Any other length cannot be a full record (DATA_SIZE is 229 bytes with CRLF). The file is
      // logged and deleted, and open continues as if nothing were pending.
      if (size!=DATA_SIZE) {
        TngUtilities.exceptionLog(error(errinfo,Nat.x("Súbor neobsahuje korektné dáta, bude zmazaný")));
        TngUtilities.closeSafe(rafRecovery); 
        rafRecovery=null;
        if (!recoveryFile.delete()) TngUtilities.exceptionLog(new Exception(Nat.x("Súbor %1 sa nepodarilo zmazať",recoveryFile.getAbsolutePath())));
        return;
      }

      byte[] bytes=new byte[DATA_SIZE];
      rafRecovery.readFully(bytes);
      recoveryData=new String(bytes);

      FiskalDocResult doc=new FiskalDocResult();
      // Decoding validates the record and yields its report date. A malformed record throws out of
      // open, leaving the object unopened and the file in place.
      decomposeRecoveryData(errinfo,recoveryData,doc);
      recoveryArchive=getFileArchive(doc.reportDate);
    } finally {  
      TngUtilities.closeSafe(rafRecovery); 
    }
  }
  
  /* SITUACIA: die, print, close, open, fiskal, die  */
  public FiskalDocResult getDoc() throws Exception {
    // Decodes a fresh FiskalDocResult from the in-memory record on each call and returns null when
    // nothing is pending; the file is not read again.
    checkOpened();
    if (recoveryData==null) return null;
    FiskalDocResult res=new FiskalDocResult(); 
    String errinfo=Nat.x("Chyba v RECOVERY pamäti"); 
    decomposeRecoveryData(errinfo,recoveryData,res); 
    return res;
  }
  
  /* SITUACIA: ok, print, print, die */
  public void write(FiskalDocResult result) throws Exception {
    checkOpened();
    if (recoveryData!=null) throw new Exception(Nat.x("Treba overiť ukončenie predchádzajúceho dokladu"));
    
    recoveryData=composeRecoveryData(result);
    recoveryArchive=getFileArchive(result.reportDate);

    RandomAccessFile rafRecovery=null;
    try {
      rafRecovery=new RandomAccessFile(recoveryFile,"rw");
      // The fixed-length record starts at offset 0 and fills the file. Closing explicitly and
      // nulling the reference lets a close failure propagate; the finally only cleans up after an
      // earlier failure.
      rafRecovery.writeBytes(recoveryData); 
      rafRecovery.close();
      rafRecovery=null;
    } finally {  
      TngUtilities.closeSafe(rafRecovery); 
    }
  }
  
  /* SITUACIA: ok, print, rollback*/
  public void rollback() throws Exception {
    checkOpened();
    if (recoveryData==null) throw new Exception(Nat.x("Nie je možné zrušiť ukončenie dokladu, keďže žiaden doklad nebol rozpracovaný"));
    // Clears both the file and the memory fields without archiving, so the document never reaches
    // the monthly log.
    clear();
  }   
  
  /* SITUACIA: ok, print, commit*/
  public void commit() throws Exception {
    checkOpened();
    if (recoveryData==null) throw new Exception(Nat.x("Nie je možné potvrdiť ukončenie dokladu, keďže žiaden doklad nebol rozpracovaný"));
    
    RandomAccessFile rafLog=null;
    try {
      File dirJrn=new File(workingDir,"jrn");
      File file=new File(dirJrn,recoveryArchive); 
      
      rafLog=new RandomAccessFile(file,"rw");
      // Seeking to the end appends, so each commit adds one CRLF-terminated line to the month's
      // archive. If this write throws, clear is never reached and the record stays pending.
      rafLog.seek(rafLog.length()); 
      rafLog.writeBytes(recoveryData); 
      rafLog.close();
      rafLog=null;
    } finally {  
      TngUtilities.closeSafe(rafLog); 
    }  

    clear();
  }   
  
  /* CLEAR */
  
  private void clear() throws Exception {
    RandomAccessFile rafRecovery=null;
    try {
      rafRecovery=new RandomAccessFile(recoveryFile,"rw");
      rafRecovery.setLength(0); 
      rafRecovery.close();
      rafRecovery=null;
    } finally {  
      TngUtilities.closeSafe(rafRecovery); 
    }
    recoveryData=null;
    recoveryArchive=null;
  }
  
  
  /* FIND */
  
  public boolean findInArchive(String id, Date reportDate, FiskalDocResult res) throws Exception { 
    String fileArchive=getFileArchive(reportDate);
    
    Date prevDate=TngUtilities.dateAddDays(reportDate,-1);
    String prevFile=getFileArchive(prevDate);
    // When the date from dateAddDays(reportDate,-1) maps to a different archive name, the search
    // starts from that earlier file instead of the reportDate one.
    if (!fileArchive.equals(prevFile)) { 
      reportDate=prevDate;
      fileArchive=prevFile;
    }
    
    File dirJrn=new File(workingDir,"jrn");

    // máme k dispozicii podozrenie, v ktorom súbore sa doklad nachádza, takže treba prehľadať už len súbory tohto mesiaca a nasledujúcich
    for (;;) {
      File file=new File(dirJrn,fileArchive);
      // The scan moves one archive per dateAddMonths step and returns false at the first name with
      // no file, so a missing month ends the search even if later archives exist.
      if (!file.exists()) return false;

      if (findInArchiveFile(file,id,res)) return true;

      reportDate=TngUtilities.dateAddMonths(reportDate,1);
      fileArchive=getFileArchive(reportDate);
    }  
  }
  
  /**
   * Returns false both when the id is not found and on any other error, which is only logged. An
   * I/O error is thrown unchecked. On false, res holds the last line decoded.
   */
  public boolean findInArchiveFile(File fileArchive,String id, FiskalDocResult res) {
    BufferedReader reader=null;  
    try {
      reader=new BufferedReader(new FileReader(fileArchive)); 
      String filename=fileArchive.getAbsolutePath();
      
      int skippedRows=0;
      for (int row=1;;row++) {
        String line=reader.readLine();
        if (line==null) break;
        // readLine strips the CRLF, so a valid archive line has DATA_SIZE-2, that is 227,
        // characters. Lines of other lengths are counted, not parsed.
        if (line.length()!=DATA_SIZE-2) { skippedRows++; continue; }

        try {
          String errinfo=Nat.x("Chyba v súbore %1 v %2. riadku",filename,row);
          // res is reused for every line, and decomposeRecoveryData clears its vats first. A line
          // that fails to decode is logged and the scan moves on.
          decomposeRecoveryData(errinfo,line,res);  
          if (id.equals(res.id)) return true;
        } catch (Throwable e) {
          TngUtilities.exceptionLog(e);  
        }  
      }  
      
      // This is not an IOException, so the Throwable handler below catches it and only logs it.
      if (skippedRows>0) throw new Exception(Nat.x("V súbore %1 nebol nájdený doklad %2, ale %3 riadkov bolo ignorovaných kvôli nesprávnej dĺžke",filename,id,skippedRows));
            
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (Throwable e) {
      TngUtilities.exceptionLog(e);  
    } finally { 
      closeReader(reader);  
    }
    
    return false;
  }
  
  private void closeReader(BufferedReader reader) {
    if (reader==null) return; 
    try { reader.close(); } catch (Exception eignore) {} 
  }
  
  /* POMOCKE */
  
  private void checkOpened() throws Exception {
    if (!recoveryOpened) throw new Exception(Nat.x("Súbor %1 nebol otvorený",RECOVERY_FILE));
  }
  
  private String getFileArchive(Date reportDate) {
    // Every document of one month shares a file: "fiskal2_", then the four-digit year and
    // two-digit month, then ".dat".
    return "fiskal2_"+sdfYYYYMM.format(reportDate)+".dat";
  }
  private static final SimpleDateFormat sdfYYYYMM=new SimpleDateFormat("yyyyMM"); 
  
  /* DATA FORMAT */
 
  private static final SimpleDateFormat sdfDatum=new SimpleDateFormat("dd.MM.yyyy"); // internal
  
  private static final int F01_DOC_ID=16;        // ID
  private static final int F02_DOC_TYPE=1;       // A, B
  private static final int F03_FISKAL_ID=6;      // fiscal device id
  private static final int F04_REPORT_DATE=10;   // date
  private static final int F05_REPORT_NUMBER=6;  // report number
  private static final int F06_DOC_NUMBER=4;     // document number
  private static final int F07_VATS=1;           // number of FX fields
  
  private static final int FX1_FLGDPH=1;       
  private static final int FX2_SADZBA=5;
  private static final int FX3_BDPH=11; 
  private static final int FX4_DAN=11;  
  private static final int FX5_SDPH=11; 
  
  private static final char DIV_CHAR='|';
  /**
   * Every record reserves four VAT slots however many are used, and the count 0 to 4 fits the
   * one-character F07_VATS field.
   */
  private static final int MAX_VATS=4; 
  
  /**
   * Each field is its width plus one '|' separator, and the trailing 2 is CRLF. The header takes
   * 51 characters and each VAT slot 44, so 51 + 4×44 + 2 = 229.
   */
  private static final int DATA_SIZE=F01_DOC_ID+1+F02_DOC_TYPE+1+F03_FISKAL_ID+1+F04_REPORT_DATE+1+F05_REPORT_NUMBER+1+F06_DOC_NUMBER+1+F07_VATS+1+(MAX_VATS*(FX1_FLGDPH+1+FX2_SADZBA+1+FX3_BDPH+1+FX4_DAN+1+FX5_SDPH+1))+2;
  
  private String composeRecoveryData(FiskalDocResult res) throws Exception {
    // More VAT lines than slots cannot be stored. write fails here, before recoveryData is
    // assigned or anything reaches disk.
    if (res.vats.size()>MAX_VATS) throw new Exception(Nat.x("Počet položiek rekapitulácie DPH pre uloženie do RECOVERY presiahol maximum %1",MAX_VATS));
     
    StringBuilder buffer=new StringBuilder();
    addItem(buffer,"ID",res.id,F01_DOC_ID);
    buffer.append(res.type);
    buffer.append(DIV_CHAR);
    addItem(buffer,"FISKAL",res.fiskalId,F03_FISKAL_ID);
    addItem(buffer,"DATUM",sdfDatum.format(res.reportDate),F04_REPORT_DATE);
    addItem(buffer,"REPORT",Integer.toString(res.reportNumber),F05_REPORT_NUMBER);
    addItem(buffer,"DOC",Integer.toString(res.docNumber),F06_DOC_NUMBER);
    addItem(buffer,"VATS",Integer.toString(res.vats.size()),F07_VATS);
    for (int i=0;i<MAX_VATS;i++) addVat(buffer,res,i);
    buffer.append("\r\n");  
    
    if (buffer.length()!=DATA_SIZE) throw new Exception(Nat.x("Dĺžka riadka pre uloženie do RECOVERY je %1, ale má byť %2",buffer.length(),DATA_SIZE));
    
    return buffer.toString(); 
  } 
  
  private void addVat(StringBuilder buffer,FiskalDocResult res,int i) throws Exception {
    String sadzba=null,flgdph=null,bdph=null,dan=null,sdph=null;
    if (i<res.vats.size()) {
      FiskalVat vat=res.vats.get(i);
      sadzba=vat.sadzba.toString();
      flgdph=Character.toString(vat.flgDph);
      bdph=vat.bdph.toString();
      dan=vat.dan.toString();
      sdph=vat.sdph.toString();
    }
    
    addItem(buffer,"FLGDPH",flgdph,FX1_FLGDPH);
    addItem(buffer,"SADZBA",sadzba,FX2_SADZBA);
    addItem(buffer,"BDPH",bdph,FX3_BDPH);
    addItem(buffer,"DAN",dan,FX4_DAN);
    addItem(buffer,"SDPH",sdph,FX5_SDPH);
  }  
  
  private void addItem(StringBuilder buffer,String name,String value,int size) throws Exception {
    if (value==null) value="";
    // Values are left-aligned and space-padded to the field width; report number 42 in the 6-wide
    // REPORT field becomes "42    |". A null becomes an all-space field, and an overlong value
    // throws instead of being cut.
    int spaces=size-value.length();
    if (spaces<0) throw new Exception(Nat.x("Hodnota '%1' položky %2 pre uloženie do RECOVERY presiahla maximálnu dĺžku %3",value,name,size)); 
    
    buffer.append(value);
    for (int i=0;i<spaces;i++) buffer.append(' ');
    buffer.append(DIV_CHAR);
  }  
  
  /**
   * Read position shared by the cut methods. decomposeRecoveryData resets it to 0, and each
   * cutItem moves it past one field and its separator.
   */
  private int cutOffset;
  
  public void decomposeRecoveryData(String errinfo,String data,FiskalDocResult res) throws Exception {
    cutOffset=0;
    res.vats.clear();

    // The line-ending check applies only to a full-length record such as the recovery file
    // content. Archive lines, read without CRLF, skip it.
    if ((data.length()==DATA_SIZE) && ((data.charAt(DATA_SIZE-2)!='\r') || (data.charAt(DATA_SIZE-1)!='\n'))) throw error(errinfo,Nat.x("Nesprávne ukončenie riadka"));
    
    res.id=cutItem(errinfo,data,"ID",F01_DOC_ID);
    res.type=cutItemChar(errinfo,data,"ID",F02_DOC_TYPE);
    res.fiskalId=cutItem(errinfo,data,"FISKAL",F03_FISKAL_ID);
    res.reportDate=cutItemDate(errinfo,data,"DATUM",F04_REPORT_DATE);
    res.reportNumber=cutItemInt(errinfo,data,"REPORT",F05_REPORT_NUMBER);
    res.docNumber=cutItemInt(errinfo,data,"DOC",F06_DOC_NUMBER);
    int vats=cutItemInt(errinfo,data,"VATS",F07_VATS);
    for (int i=0;i<vats;i++) res.vats.add(cutVat(errinfo,data));
  }
  
  private FiskalVat cutVat(String errinfo,String data) throws Exception {
    char flgdph=cutItemChar(errinfo,data,"FLGDPH",FX1_FLGDPH);
    BigDecimal sadzba=cutItemDecimal(errinfo,data,"SADZBA",FX2_SADZBA);
    BigDecimal bdph=cutItemDecimal(errinfo,data,"BDPH",FX3_BDPH);
    BigDecimal dan=cutItemDecimal(errinfo,data,"DAN",FX4_DAN);
    BigDecimal sdph=cutItemDecimal(errinfo,data,"SDPH",FX5_SDPH);
    
    return new FiskalVat(sadzba,flgdph,bdph,dan,sdph);
  } 
  
  private Date cutItemDate(String errinfo,String data,String name,int size) throws Exception {
    String h=cutItem(errinfo,data,name,size);
    try { 
      // Strict parsing rejects out-of-range parts, such as a day of 32, instead of rolling them
      // into the next month.
      sdfDatum.setLenient(false);
      return sdfDatum.parse(h); 
    }
    catch (Exception e) { throw error(errinfo,Nat.x("Hodnota '%1' položky %2 nie je dátum",h,name)); }
  }  
  
  private int cutItemInt(String errinfo,String data,String name,int size) throws Exception {
    String h=cutItem(errinfo,data,name,size);
    try { return Integer.parseInt(h); }
    catch (Exception e) { throw error(errinfo,Nat.x("Hodnota '%1' položky %2 nie je celé číslo",h,name)); }
  }    
  
  private BigDecimal cutItemDecimal(String errinfo,String data,String name,int size) throws Exception {
    String h=cutItem(errinfo,data,name,size);
    try { return new BigDecimal(h); }
    catch (Exception e) { throw error(errinfo,Nat.x("Hodnota '%1' položky %2 nie je číslo",h,name)); }
  }
  
  private char cutItemChar(String errinfo,String data,String name,int size) throws Exception {
    String h=cutItem(errinfo,data,name,size);
    if (h.length()==1) return h.charAt(0);
    throw error(errinfo,Nat.x("Hodnota '%1' položky %2 nie je typu Char",h,name));
  }  
  
  private String cutItem(String errinfo,String data,String name,int size) throws Exception {
    int end=cutOffset+size;
    // The character right after the field must be the separator, which catches a record whose
    // fields have shifted. Trimming then removes addItem's padding, so blank fields decode as
    // empty strings.
    if (data.charAt(end)!=DIV_CHAR) throw error(errinfo,Nat.x("Nesprávne ukončenie položky %1",name));
    String h=data.substring(cutOffset,end);
    cutOffset=end+1;
    h=h.trim();
    return h;
  }  
  
  
  private Exception error(String errinfo,String detail) {
    return new Exception(errinfo+"\n"+detail);
  }  

}
