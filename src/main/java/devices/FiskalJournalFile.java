/*
 * Writes text rows to one journal file per fiscal report. The file sits under path in a
 * subdirectory spanning 500 report numbers, and its name is built from a jrnbin or jrntxt prefix,
 * the fiskal id, the report number and the yyyyMMdd report date. open replaces any open stream and
 * must come before write; closeWithFlush or free ends it.
 */
package devices;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import library.Nat;
import library.TngUtilities;

public class FiskalJournalFile {

  private BufferedWriter stream;
  
  public void open(File path,String fiskalId,int reportNumber,Date reportDate,boolean binary,String option) throws Exception {
    closeWithFlush();
    
    String prefix=binary ? "jrnbin" : "jrntxt";
    String rpt=intTo0000(reportNumber);
    String yyyymmdd=TngUtilities.dateTimeToStr(reportDate,new SimpleDateFormat("yyyyMMdd"));
    // Integer division groups reports in blocks of 500: report 1234 gives 1+(1233/500)*500 = 1001,
    // so its directory covers 1001 to 1500.
    int rptFrom=1+(((reportNumber-1)/500)*500);
    String subdir=intTo0000(rptFrom)+"-"+intTo0000(rptFrom+499);

    File dir=new File(path,subdir);
    if (!dir.exists()) {
      if (!dir.mkdirs()) throw new Exception(Nat.x("Nie je možné vytvoriť adresár %1",dir.getAbsolutePath()));   
    }

    File file=new File(dir,prefix+"_"+fiskalId+"_"+rpt+"_"+yyyymmdd+".txt");
    
    // With an option the file is opened for appending, after being cut at the first line that
    // starts with the segment marker. Reopening a segment therefore drops it and every later line
    // before a fresh header is written; without an option the file is overwritten.
    boolean segmented=(option!=null);
    if (segmented) {
      option="#SEGMENT: "+option;
      if (file.exists()) truncateSegment(file,option);
    }

    stream=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,segmented)));
    if (segmented) write(option+"; WRITE: "+TngUtilities.dateTimeToStr(new Date()));
  }
  
  public void closeWithFlush() throws Exception {
    if (stream!=null) {
      stream.flush();
      stream.close();
      stream=null;
    }
  }
     
  public void free() { 
    if (stream!=null) {
      TngUtilities.closeSafe(stream);
      stream=null;
    } 
  }
  
  public void write(String row) throws Exception {
    stream.write(row);
    stream.write('\r');
    stream.write('\n');
  }
  
  private void truncateSegment(File file,String segment) throws Exception { 
    RandomAccessFile raf=new RandomAccessFile(file,"rw");
    try {
      for (;;) {
        // The offset is taken before each readLine, so setLength cuts at the start of the matching
        // line.
        long offset=raf.getFilePointer();
        String row=raf.readLine();
        if (row==null) break;
        if (row.startsWith(segment)) { raf.setLength(offset); break; }  
      }  
    }
    finally {
      TngUtilities.closeSafe(raf);  
    }  
  } 
  
  private String intTo0000(int reportNumber) {
    return TngUtilities.strPadRight(Integer.toString(reportNumber),4,'0');
  }  
}
