/*
 * Static helpers shared across the program. They format and parse dates with three shared
 * SimpleDateFormat instances, do calendar arithmetic on one shared GregorianCalendar, pad, wrap
 * and split strings, convert hex, scale BigDecimal values and read comma-decimal text, look up
 * command-line arguments and log errors. SimpleDateFormat and GregorianCalendar both hold mutable
 * state, so the formatter methods lock on fastDate and the calendar methods lock on fastCal; any
 * new method touching either must take the same lock. errorLog reads the public statics
 * applicationFull and exceptionLog on every call and folds an entry identical to the previous one
 * into a short marker.
 */
package library;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipFile;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class TngUtilities
{
    /**
     * Public mutable settings. errorLog prefixes each entry with applicationFull when it is
     * non-null, getArgumentString scans applicationArgs, and errorLog appends to the file named by
     * exceptionLog, a relative path resolved against the working directory.
     */
    public static String applicationTitle=null;           
    public static String applicationFull=null;
    public static Image applicationIcon=null;
    public static String[] applicationArgs=null;
    public static String exceptionLog="log/error.log"; 
    
    /**
     * A space that addLines never breaks a line at; it becomes an ordinary space only in the
     * output lines.
     */
    public static final char NO_BREAK_SPACE='\u00A0';
            
    /**
     * 24*3600*1000 = 86,400,000 ms; the L suffix makes the product long. dateDifferenceDays
     * divides by it.
     */
    public static final long MS_PER_DAY=24*3600*1000L;
    
    public static final String DATE_FORMAT="dd.MM.yyyy";
    public static final String DATETIME_FORMAT="dd.MM.yyyy HH:mm:ss";
    public static final String DATETIMEMILLIS_FORMAT="dd.MM.yyyy HH:mm:ss.SSS";
    
    /**
     * Shared formatters; every use of these three is meant to happen while holding the fastDate
     * lock, because SimpleDateFormat keeps parse and format state in the instance.
     */
    private static final SimpleDateFormat fmtDate;
    private static final SimpleDateFormat fmtDateTime;
    private static final SimpleDateFormat fmtDateTimeMillis;
    
    /**
     * fastDate is reused by the long-millis overloads so they avoid allocating a Date, and it also
     * serves as the lock object for the formatters; fastCal is the shared calendar that every
     * calendar method locks on.
     */
    private static final Date fastDate;
    private static final GregorianCalendar fastCal;
    
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one in dateDayName, so index 0 corresponds to
     * Calendar.SUNDAY; unlike months this array is not final and can be replaced.
     */
    public static String[] daysOfWeek; 
    /**
     * Ordered January to December, so a Calendar.MONTH value of 0 to 11 indexes it directly.
     */
    public static final String[] months;
    
    /**
     * Throwable.toString() of a plain java.lang.Exception begins with this prefix;
     * addExceptionInfoRecursive strips it so only the message remains, while subclasses keep their
     * class name.
     */
    private static final String EXCEPTION_IGNORE="java.lang.Exception: ";   
    
    static
    {
      fmtDate = new SimpleDateFormat(DATE_FORMAT);
      fmtDateTime = new SimpleDateFormat(DATETIME_FORMAT);
      fmtDateTimeMillis = new SimpleDateFormat(DATETIMEMILLIS_FORMAT);
      fastDate = new Date();    
      fastCal = new GregorianCalendar();
      // Assigning lastErrorLogged here is legal although it is declared further down, because Java
      // forbids only reading a later static field by simple name, not assigning it.
      lastErrorLogged =null;
      
      daysOfWeek = new String[]{Nat.x("Nedeľa"),Nat.x("Pondelok"),Nat.x("Utorok"),Nat.x("Streda"),
                                Nat.x("Štvrtok"),Nat.x("Piatok"),Nat.x("Sobota")}; 
      
      months = new String[]{Nat.x("Január"),Nat.x("Február"),Nat.x("Marec"),
                            Nat.x("Apríl"),Nat.x("Máj"),Nat.x("Jún"),Nat.x("Júl"),Nat.x("August"),
                            Nat.x("September"),Nat.x("Október"),Nat.x("November"),Nat.x("December")}; 
    }
    
    private TngUtilities()
    {
    }
    
    //----------------------------------------------------------------------------------------------
    // Date/time formatting
    //
    public static String dateToStr(Date date)
    {
      // A null date yields null rather than an exception, the same as the other Date overloads.
      if(date==null) return null;
      synchronized (fastDate) // synchronized to accessing the shared fmt
      {
        return fmtDate.format(date);
      }
    }
    
    public static Date strToDate(String value)
    {
      return strToDateTime(value,fmtDate);
    }
    
    public static Date strToDateTime(String value)
    {
      return strToDateTime(value,fmtDateTime);
    }
    
    /**
     * Shared parser: null, empty text or a null format gives null, and so does any parse failure,
     * because every exception is caught.
     */
    public static Date strToDateTime(String value,SimpleDateFormat sdf)
    {
      try
      {
        if(value==null || value.length()==0 || sdf==null) return null;
        synchronized (fastDate) // synchronized to accessing the shared fmt
        {
          // Non-lenient parsing rejects out-of-range fields such as day 31 in February instead of
          // rolling them into the next month; the setting stays on the passed format afterwards.
          sdf.setLenient(false);
          return sdf.parse(value);
        }
      }
      catch (Exception e)
      {
        return null;
      }
    }
    
    /**
     * Unlike dateToStr(long), zero is not treated as empty here and is formatted as the epoch
     * instant; the lock is required because fastDate is overwritten.
     */
    public static String dateTimeToStr(long millis,SimpleDateFormat sdf)
    {
      synchronized (fastDate) // synchronized to accessing the fastDate with fmt
      {
        fastDate.setTime(millis);
        return sdf.format(fastDate);
      }
    }
    
    public static String dateTimeToStr(Date date,SimpleDateFormat sdf)
    {
      if(date==null) return null;
      return sdf.format(date);
    }

    public static String dateTimeToStr(Date date)
    {
      if(date==null) return null;
      synchronized (fastDate) // synchronized to accessing the shared fmt
      {
        return fmtDateTime.format(date);
      }
    }
    
    /**
     * Zero millis is the marker for "no date" and returns null, so the epoch itself can never be
     * formatted by this overload.
     */
    public static String dateToStr(long millis)
    {
      if(millis==0)return null;
      synchronized (fastDate) // synchronized to accessing the fastDate with fmt
      {
        fastDate.setTime(millis);
        return fmtDate.format(fastDate);
      }
    }
    
    public static String dateTimeToStr(long millis)
    {
        if(millis==0)return null;
        synchronized (fastDate) // synchronized to accessing the fastDate with fmt
        {
          fastDate.setTime(millis);
          return fmtDateTime.format(fastDate);
        }
    }
    
    public static String dateTimeMillisToStr(long millis)
    {
        if(millis==0)return null;
        synchronized (fastDate) // synchronized to accessing the fastDate with fmt
        {
          fastDate.setTime(millis);
          return fmtDateTimeMillis.format(fastDate);
        }
    }

    public static String dateTimeMillisToStr(Date date)
    {
        if(date==null) return null;
        synchronized (fastDate) // synchronized to accessing the shared fmt
        {
          return fmtDateTimeMillis.format(date);
        }
    }
    
    /**
     * Uses the default time zone: a date counts as having a time if any of hour, minute, second or
     * millisecond is nonzero, so exact local midnight returns false.
     */
    public static boolean dateHasTime(Date date)
    {
       synchronized (fastCal) // synchronized to accessing the fastCal
       {
         fastCal.setTime(date);
         if(fastCal.get(Calendar.MILLISECOND)!=0)return true;
         if(fastCal.get(Calendar.SECOND)!=0)return true;
         if(fastCal.get(Calendar.MINUTE)!=0)return true;
         if(fastCal.get(Calendar.HOUR_OF_DAY)!=0)return true;
         return false;
       }
    }
    
    //----------------------------------------------------------------------------------------------
    // Strings
    //
    public static String strExt(String str1,String div,String str2)
    {
      // Nulls are treated as empty, and the divider is inserted only when both sides are
      // non-empty; for example ("a", ",", "") gives "a" and ("a", ",", "b") gives "a,b".
      if(str1==null)str1="";
      if(div==null)div="";
      if(str2==null)str2="";
      // Because empty sides skip the divider, where2 and where3 can chain calls without producing
      // a leading or doubled " and ".
      if(str1.length()==0)return str2;
      if(str2.length()==0)return str1;
      return str1+div+str2;      
    }
    
    public static String strRight(String str,int len)
    {
      if(str==null)return null;
      if(str.length()<len) return str;
      return str.substring(str.length()-len);
    }
    
    public static String strLeft(String str,int len)
    {
      if(str==null)return null;
      if(str.length()<len) return str;
      return str.substring(0,len); 
    }
    
    /**
     * The result is exactly len characters, the last three being dots; for example ("abcdefgh", 6)
     * gives "abc...". len must be at least 3 for the substring to be valid.
     */
    public static String strTruncate(String str,int len)
    {
      if(str==null)return null;
      if(str.length()<=len) return str;
      return str.substring(0,len-3)+"...";      
    }
    
    /**
     * Drops the first len characters by keeping the last length-len; for example ("abcdef", 2)
     * gives "cdef". str must be non-null because its length is read before strRight's null check.
     */
    public static String strCut(String str,int len)
    {
      return strRight(str,str.length()-len);
    }
    
    /**
     * Drops the last len characters; for example ("abcdef", 2) gives "abcd".
     */
    public static String strCutEnd(String str,int len)
    {
      return strLeft(str,str.length()-len);
    }
    
    public static char strFirstChar(String str,char defChar)
    {
      if(str==null || str.length()==0) return defChar;
      return str.charAt(0);
    }
    
    /**
     * Rejects files larger than maxbytes before reading anything. Because the size is at most
     * maxbytes, an int, the cast to int below cannot truncate.
     */
    public static byte[] readFileBytes(File file,int maxbytes) throws Exception    
    {    
      RandomAccessFile rafRecovery=null;
      try
      {
        rafRecovery = new RandomAccessFile(file,"r");
        long size =rafRecovery.length();
        if(size>maxbytes) throw new Exception(Nat.x("Súbor presiahol povolenú veľkosť %1 bytov, obsahuje %2 bytov",maxbytes,size));
        // An empty file returns null rather than an empty array, so callers must null-check.
        if(size==0) return null;
        byte[] bytes = new byte[(int)size];
        rafRecovery.readFully(bytes);
        return bytes;
      }
      finally
      {
        // Runs on every path, including the size exception, so the file handle is always released.
        TngUtilities.closeSafe(rafRecovery);
      }
    } 
    
    /**
     * Swallows every Throwable from close, so it suits finally blocks where a close failure must
     * not hide the original exception.
     */
    public static void closeSafe(Closeable obj)
    {
      if(obj==null) return;
      try
      {
        obj.close();
      }
      catch(Throwable e)
      {
      }
    }
    
    public static void closeSafe(ZipFile zipFile)
    {
      if(zipFile==null) return;
      try
      {
        zipFile.close();
      }
      catch(Throwable e)
      {
      }
    }
    
    /**
     * Whitespace-only text counts as empty, unlike emptyToNull, which only checks length.
     */
    public static boolean isEmpty(String value)
    {
      if(value==null || value.trim().length()==0) return true;
      return false;
    }
    
    public static String randomString(int length)
    {
      if(length<1) return "";
      StringBuilder h  = new StringBuilder(length);
      // r is 26, the number of letters from A to Z.
      int a,r=('Z'-'A')+1;
      for(int i=0;i<length;i++)
      {
        // A value from 0 to 999 modulo 26: 1000 = 26*38 + 12, so remainders 0 to 11 (A to L) occur
        // 39 times in 1000 and the others 38 times.
        a=((int)(1000*Math.random()))%r;
        h.append((char)('A'+a));
      }
      return h.toString();
    }
    
    public static String randomNumbers(int length)
    {
      if(length<1) return "";
      StringBuilder h  = new StringBuilder(length);
      int a,r=('9'-'0')+1;
      for(int i=0;i<length;i++)
      {
        // With r = 10, the 1000 possible values split evenly, 100 per digit.
        a=((int)(1000*Math.random()))%r;
        h.append((char)('0'+a));
      }
      return h.toString();
    }
    
    //--------------------------------------------------------------------------------
    //  Hex to binary
    
    public static int hexCharTo(char hex) throws NumberFormatException 
    {
         if(hex>='0' && hex<='9') return hex-'0';
         if(hex>='A' && hex<='F') return hex-'A'+10;
         throw new NumberFormatException();  
    }
     
    public static int hexCharsToByte(char[] src) throws NumberFormatException 
    {
       // The high nibble comes first: "7F" gives 7*16 + 15 = 127.
       int value=hexCharTo(src[0]);
       value=(value<<4)+hexCharTo(src[1]);
       return value;
    }
    
    public static int hexStringToByte(String src) throws NumberFormatException 
    {
       int value=hexCharTo(src.charAt(0));
       value=(value<<4)+hexCharTo(src.charAt(1));
       return value;
    }
    
    public static int hexStringToDword(String src,int offset) throws NumberFormatException 
    {
       int j=offset;
       // Reads eight characters from offset, most significant first; shifting into an int wraps,
       // so "FFFFFFFF" yields -1.
       int value=hexCharTo(src.charAt(j++));
       value=(value<<4)+hexCharTo(src.charAt(j++));
       value=(value<<4)+hexCharTo(src.charAt(j++));
       value=(value<<4)+hexCharTo(src.charAt(j++));
       value=(value<<4)+hexCharTo(src.charAt(j++));
       value=(value<<4)+hexCharTo(src.charAt(j++));
       value=(value<<4)+hexCharTo(src.charAt(j++));
       value=(value<<4)+hexCharTo(src.charAt(j++));
       return value;
    }

    /**
     * Reads four characters, giving 0 to 65535.
     */
    public static int hexCharsToWord(char[] src) throws NumberFormatException 
    {
       int value=hexCharTo(src[0]);
       value=(value<<4)+hexCharTo(src[1]);
       value=(value<<4)+hexCharTo(src[2]);
       value=(value<<4)+hexCharTo(src[3]);
       return value;
    }
    
    public static int hexCharsToDword(char[] src,int offset) throws NumberFormatException 
    {
       int j=offset;
       int value=hexCharTo(src[j++]);
       value=(value<<4)+hexCharTo(src[j++]);
       value=(value<<4)+hexCharTo(src[j++]);
       value=(value<<4)+hexCharTo(src[j++]);
       value=(value<<4)+hexCharTo(src[j++]);
       value=(value<<4)+hexCharTo(src[j++]);
       value=(value<<4)+hexCharTo(src[j++]);
       value=(value<<4)+hexCharTo(src[j++]);
       return value;
    }

    //--------------------------------------------------------------------------------
    //  Binary to hex
    
    public static char hexCharFrom(int value) 
    {
      // Masking to the low nibble lets callers pass value>>>shift without masking it themselves.
      value=value&0xF;
      if (value<=9) return (char)('0'+value);
      return (char)('A'+(value-10));
    }
    
    public static void hexCharsFromByte(int value,char[] dest) 
    {
      // Only bits 0 to 7 are emitted; for example 0x1AB gives 'A','B' because the higher bits are
      // masked away.
      dest[0]=hexCharFrom(value>>>4);
      dest[1]=hexCharFrom(value>>>0);
    }
    
    public static void hexCharsFromWord(int value,char[] dest) 
    {
      dest[0]=hexCharFrom(value>>>12);
      dest[1]=hexCharFrom(value>>>8);
      dest[2]=hexCharFrom(value>>>4);
      dest[3]=hexCharFrom(value>>>0);
    }
    
    public static void hexCharsFromDword(int value,char[] dest,int offset) 
    {
      int j=offset;
      dest[j++]=hexCharFrom(value>>>28);
      dest[j++]=hexCharFrom(value>>>24);
      dest[j++]=hexCharFrom(value>>>20);
      dest[j++]=hexCharFrom(value>>>16);
      dest[j++]=hexCharFrom(value>>>12);
      dest[j++]=hexCharFrom(value>>>8);
      dest[j++]=hexCharFrom(value>>>4);
      dest[j++]=hexCharFrom(value>>>0);
    }
    
    public static void hexCharsFromInt(StringBuilder buff,int value,int hexdigits) 
    {
      // The shift starts at 4*hexdigits and drops by 4 before each digit, emitting the lowest
      // hexdigits nibbles from most significant down; value 0x1234 with 3 digits uses shifts 8, 4
      // and 0 and appends "234".
      int shift=hexdigits<<2;
      int i;
      for (i=0;i<hexdigits;i++)
      {
        shift-=4;
        buff.append(hexCharFrom(value>>>shift));
      }
    }
    
    /**
     * Uppercases first, so case does not matter; for example "1f" gives 16*1 + 15 = 31. More than
     * eight digits overflows the int.
     */
    public static int hex2decimal(String s) 
    {
        String digits = "0123456789ABCDEF";
        s = s.toUpperCase();
        int val = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int d = digits.indexOf(c);
            val = 16*val + d;
        }
        return val;
    }
    
    //--------------------------------------------------------------------------
    
    public static String where1(String flt1)
    {
        // Empty or null filters give an empty string, so callers can append the result to a query
        // unconditionally.
        if(flt1==null || flt1.length()==0) return "";
        return "\nWHERE "+flt1;
    }

    public static String where2(String flt1,String flt2)
    {
        // The filters are inserted verbatim and joined with " and " without parentheses, so SQL
        // operator precedence applies across them.
        String filter=strExt(flt1," and ",flt2);
        if(filter.length()==0) return "";
        return "\nWHERE "+filter;
    }

    public static String where3(String flt1,String flt2,String flt3)
    {
        String filter=strExt(flt1," and ",flt2);
        filter=strExt(filter," and ",flt3);
        if(filter.length()==0) return "";
        return "\nWHERE "+filter;
    }
    //----------------------------------------------------------------------------------------------
    // Padding
    //
    public static String strPadLeft(String str,int len)
    {
      return strPadLeft(str,len,' ');
    }
    
    /**
     * The fill characters are appended after str, leaving the text left-aligned: ("ab", 5, '.')
     * gives "ab...". Longer strings are returned unchanged, never cut.
     */
    public static String strPadLeft(String str,int len,char c)
    {
      if(str==null)str="";
      int ln=str.length();
      if(ln>=len)return str;
      StringBuffer buff = new StringBuffer(len);
      buff.append(str);
      // m is the number of fill characters needed to reach exactly len.
      int m=len-ln;
      for(int i=0;i<m;i++)
        buff.append(c);
      return buff.toString();
    }
    
    public static String strPadRight(String str,int len)
    {
      return strPadRight(str,len,' ');
    }
    
    /**
     * The fill goes before str, so the text is right-aligned: ("ab", 5, '.') gives "...ab".
     */
    public static String strPadRight(String str,int len,char c)
    {
      if(str==null)str="";
      int ln=str.length();
      if(ln>=len)return str;
      StringBuffer buff = new StringBuffer(len);
      int m=len-ln;
      for(int i=0;i<m;i++)
        buff.append(c);
      buff.append(str);
      return buff.toString();
    }
    
    public static String strPadCenter(String str,int len)
    {
      return strPadCenter(str,len,' ');
    }
  
    /**
     * The left pad is the floor of half the gap and the rest goes on the right: ("ab", 7) gives
     * (7-2)>>1 = 2 spaces, then "ab", then 3 spaces.
     */
    public static String strPadCenter(String str,int len,char c)
    {
      if(str==null)str="";
      int i,ln=str.length();
      if(ln>=len)return str;
      // ln is reused here as the left pad count.
      ln=(len-ln)>>1;
      StringBuffer buff = new StringBuffer(len);
      for(i=0;i<ln;i++)
        buff.append(c);
      buff.append(str);
      for(i=buff.length();i<len;i++)
        buff.append(c);
      return buff.toString();
    }
    
    //----------------------------------------------------------------------------------------------
    // Files
    //
    
    static File getFileAppFull(String subpath)
    {
      // Each branch builds the File from subpath as given, so relative paths resolve against the
      // working directory; subpath must be non-empty because its first character is read.
      if(subpath.charAt(0)=='\\')return new File(subpath); // Windows notation
      if(subpath.charAt(0)=='/')return new File(subpath); // Unix notation
      if(subpath.length()>1&&subpath.charAt(1)==':') return new File(subpath); // Windows disk
      return new File(subpath);
    }
    
    //----------------------------------------------------------------------------------------------
    // Time
    //
    public static String minutyToStr(int minuty)
    {
      return minutyToStr(minuty,2);
    }
    
    /**
     * Negative minutes give null. Hours are zero-padded to hhdigits but never cut or wrapped at
     * 24: 125 gives "02:05" and 1500 gives "25:00".
     */
    public static String minutyToStr(int minuty,int hhdigits)
    {
      if(minuty<0)return null;
      int h=minuty/60,m=minuty-h*60;
      StringBuilder buff=new StringBuilder(8);
      String hh=Integer.toString(h);
      // Zero or a negative count means no padding when hours already have hhdigits or more digits.
      int zeros=hhdigits-hh.length();
      for(int i=0;i<zeros;i++)buff.append('0');
      buff.append(hh);
      buff.append(':');
      if(m<10)buff.append('0');
      buff.append(m);
      return buff.toString();
    }

    public static int strToMinuty(String str)
    {
      // Returns -1 for empty or unparsable input, the same sentinel that minutyToStr treats as
      // invalid.
      if(str==null || str.length()==0) return -1;
      try
      {
        String hh="",mm=str;
        int p=str.indexOf(':');
        // A colon at position 0 is not treated as a separator, so ":30" is parsed whole, fails and
        // returns -1; "2:" gives 120 because an empty part counts as zero.
        if(p>0)
        {
          hh=str.substring(0,p);
          mm=str.substring(p+1); 
        }
        // Minutes are not limited to 59: "1:75" gives 60 + 75 = 135, and "90" without a colon
        // gives 90.
        int h=hh.length()==0?0:Integer.parseInt(hh);
        int m=mm.length()==0?0:Integer.parseInt(mm);
        return h*60+m;
      }
      catch(Exception e)
      {
        return -1;
      }
    }

  //--------------------------------------------------------------------------------
  // Format rounding 2 decimal places  
  public static String round(Float d) 
  {
     // Scales by 100, rounds half up and scales back: 3.14159 gives 314.159, then 314, then 3.14.
     // The loop below pads "2.5" to "2.50". A null Float throws on unboxing.
     long factor = (long) Math.pow(10, 2);
     double val = d*factor;
     long tmp = Math.round(val);
     double doub = (double) tmp / factor;
     String s= String.valueOf(doub);
     // pad to two decimal places
     int pos = s.indexOf(".");
     if (pos==-1){
          s = s + ".00";
     } else {
          int p = s.length()-pos-1;
          for(int i = p;i<2;i++){
               s = s + "0";
          }
     }
     return s;
  }
  
  // Same for int  
  public static String round(int d) 
  {
     long factor = (long) Math.pow(10, 2);
     // An int times a long is computed in long, so no int overflow occurs; the double equals d
     // exactly, and String.valueOf gives text like "5.0".
     double val = d*factor;
     long tmp = Math.round(val);
     double doub = (double) tmp / factor;
     String s= String.valueOf(doub);
     // pad to two decimal places
     int pos = s.indexOf(".");
     if (pos==-1){
          s = s + ".00";
     } else {
          int p = s.length()-pos-1;
          // p is the number of digits after the point, 1 for "5.0", so one zero is appended,
          // giving "5.00".
          for(int i = 0;i<p;i++){
               s = s + "0";
          }
     }
     return s;
  }
  
  //--------------------------------------------------------------------------------
  // Error texts and logging
  public static String exceptionText(Throwable e)
  {
    // A message is kept only when, after trimming, it is longer than 16 characters; shorter or
    // missing messages fall back to toString(), which adds the class name for context.
    if(e==null)return null;
    String text=e.getMessage()==null?null:e.getMessage().trim();
    if(text==null)return e.toString();
    // The returned message is the trimmed text.
    if(text.length()>16)return text;
    return e.toString();
  }

    public static String exceptionTextFull(Throwable e)
    {
        StringBuilder h=new StringBuilder();
        addExceptionInfoRecursive(h,e,0);
        return h.toString();
    }

    private static void addExceptionInfoRecursive(StringBuilder appendTo,Throwable e,int level)
    {
        // The depth cap ends the recursion on very long cause chains, printing levels 0 to 50 and
        // then "...".
        if(level>50)
        {
            appendTo.append("\n...");
            return;
        }
        String h= e.toString().trim();
        // Only plain Exception loses its class name; subclasses such as IOException keep it.
        if(h.startsWith(EXCEPTION_IGNORE))  h=h.substring(EXCEPTION_IGNORE.length());
        appendTo.append(h);
        if(e.getCause()!=null)
        {
            appendTo.append('\n');
            addExceptionInfoRecursive(appendTo,e.getCause(),++level);
        }
    }

    /**
     * Logs the full stack trace, including causes, through errorLog.
     */
    public static void exceptionLog(Throwable e)
    {
        errorLog(exceptionDetails(e));
    }

    //--------------------------------------------------------------------------------
  
  public static String exceptionDetails(Throwable e)
  {
    if(e==null)return null;
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
  
  /**
   * Holds the last entry before the timestamp is added, so a repeat of the same message at a
   * different time still counts as a duplicate.
   */
  private static String lastErrorLogged;
    
  public static void errorLog(String text)
  {
    if(text==null)return ;
    String h ="";
    if (applicationFull!=null) h+=" "+applicationFull;  //nazov
    h+="\n"+text+'\n';
    // A consecutive duplicate is written as just the timestamp plus " -||-", keeping repeated
    // errors short in both stderr and the file.
    if(h.equals(lastErrorLogged))  h=" -||-";
    else lastErrorLogged=h;
    // The timestamp is prepended only after the duplicate check, because a timestamp would make
    // every entry unique.
    h=dateTimeToStr(new Date())+h; // datum+cas
    System.err.println(h);
    strAppendToFileSilent(exceptionLog,h);
  }
  
  public static void strAppendToFileSilent(String fileName,String textToWrite)
  {
    PrintStream s=null;
    try
    {
      File file = new File(fileName);
      File path=file.getParentFile();
      // Missing parent directories are created; if that fails, the method returns silently without
      // writing.
      if(path!=null && !path.isDirectory())
      {
        if(!path.mkdirs())return;
      }
      // Opens in append mode; any failure is printed to stderr and never thrown, so logging cannot
      // interrupt the caller.
      s=new PrintStream(new FileOutputStream(file,true));
      s.println(textToWrite);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    finally
    {
      if(s!=null)s.close();
    }
  }
  
  /**
   * Writes one line, replacing or appending; any failure is rethrown as a plain Exception whose
   * text includes the file name and the original exception.
   */
  public static void printToFile(String fileName,boolean append,String textToWrite) throws Exception
  {
    try
    {
      FileOutputStream fout=new FileOutputStream(fileName,append);
      PrintStream p= new PrintStream(fout);
      p.println(textToWrite);
      fout.close();
    }
    catch(Exception e)
    {
      // The original exception is kept only as text in the message, not as the cause.
      throw new Exception(Nat.x("Chyba pri zápise do súboru %1",fileName)+"\n"+e.toString());
    }
  }
  
  //----------------------------------------------------------------------------------------------
  // Command line arguments
  public static String getArgumentString(String name,String defValue)
  {
    // Matching is case-insensitive and the first match wins. With args {"debug", "Port=8080"},
    // "port" gives "8080" with its original case and "DEBUG" gives "" (present, no value).
    if(applicationArgs==null)return defValue;
    if(name==null || name.length()==0)return defValue;
    name=name.toUpperCase();
    String h;
    String nameStart=name+"=";
    for(int i=0;i<applicationArgs.length;i++)
    {
      h=applicationArgs[i];
      // A bare flag with no "=" returns the empty string, which callers can tell apart from
      // defValue.
      if(h.length()==name.length() && h.toUpperCase().equals(name))return "";
      // Comparing with the "=" included means "PORTX=1" does not match the name "PORT".
      if(h.length()>=nameStart.length() && h.substring(0,nameStart.length()).toUpperCase().equals(nameStart))
      {
        return h.substring(nameStart.length());        
      }
    }
    return defValue;
  }
  
  public static int getArgumentInteger(String name,int defValue)
  {
    // An absent argument, a bare flag ("") or a non-numeric value all give defValue through
    // strToInt.
    String h=getArgumentString(name,null);
    return strToInt(h,defValue);
  }
  
  //----------------------------------------------------------------------------------------------
  // String to basic types
  
  public static int strToInt(Object value,int defValue)
  {
    if(value==null) return defValue;
    return strToInt(value.toString(),defValue);
  }
  
  public static int strToInt(String value,int defValue)
  {
    // No trimming is done: " 5" fails to parse and returns defValue.
    if(value==null || value.length()==0) return defValue;
    try
    {
      return Integer.parseInt(value);
    }
    catch(Exception e)
    {
      return defValue;
    }
  }
  
  //----------------------------------------------------------------------------------------------
  // Date
  public static Date dateOnly(Date date)
  {
    // Returns local midnight of the date in the default time zone.
    synchronized (fastCal) // synchronized to accessing the fastCal with fmt
    {
      fastCal.setTime(date);
      int year=fastCal.get(Calendar.YEAR);
      int month=fastCal.get(Calendar.MONTH);
      int day=fastCal.get(Calendar.DAY_OF_MONTH);

      // Clearing to epoch first resets MILLISECOND, which set(year, month, day, h, m, s) leaves
      // untouched; without it the result could keep stray milliseconds.
      fastCal.setTimeInMillis(0);
      fastCal.set(year,month,day, 0,0,0);
      return fastCal.getTime();
    }
  }
  
  public static String dateDayName(Date date)
  {
      synchronized (fastCal) 
      {
        fastCal.setTime(date);
        return daysOfWeek[fastCal.get(Calendar.DAY_OF_WEEK)-1];
      }
  }
  
  /**
   * Ignores the time of day and compares year and then day of year; the result's magnitude is the
   * difference, not just its sign.
   */
  public static int dateCompare(Date a,Date b) // 0-the same,>0 a is after b,<0 a before b
  {
      // Null sorts before any non-null date, and two nulls are equal.
      if(a== null) return b==null?0:-1;
      if(b== null) return a==null?0:1;
      synchronized (fastCal) // synchronized to accessing the fastCal with fmt
      {
        fastCal.setTime(a);
        int aYear=fastCal.get(Calendar.YEAR);
        int aDays=fastCal.get(Calendar.DAY_OF_YEAR);
          
        fastCal.setTime(b);
        int bYear=fastCal.get(Calendar.YEAR);
        int bDays=fastCal.get(Calendar.DAY_OF_YEAR);
          
        // Returning the year difference first is needed because day-of-year numbers restart each
        // year.
        int d = aYear - bYear;
        if(d!=0) return d;
        return aDays - bDays;
      }
  }
  
  /**
   * Compares hour, minute and second only, ignoring the date and milliseconds; null handling
   * matches dateCompare.
   */
  public static int timeCompare(Date a,Date b)
  {
      if(a== null) return b==null?0:-1;
      if(b== null) return a==null?0:1;
      synchronized (fastCal) 
      {
        fastCal.setTime(a);
        int aHour=fastCal.get(Calendar.HOUR_OF_DAY);
        int aMin=fastCal.get(Calendar.MINUTE);
        int aSec=fastCal.get(Calendar.SECOND); 
        
        fastCal.setTime(b);
        int bHour=fastCal.get(Calendar.HOUR_OF_DAY);
        int bMin=fastCal.get(Calendar.MINUTE);
        int bSec=fastCal.get(Calendar.SECOND); 
          
        int d = aHour - bHour;
        if(d!=0) return d;
        d = aMin - bMin;
        if(d!=0) return d;
        return aSec - bSec;
      }
  }
  
  /**
   * Minutes since local midnight; 14:35 gives 14*60 + 35 = 875.
   */
  public static int timeDayMinutes(long time)
  {
      synchronized (fastCal) 
      {
        fastCal.setTimeInMillis(time);
        int hour=fastCal.get(Calendar.HOUR_OF_DAY);
        int min=fastCal.get(Calendar.MINUTE);
        return hour*60+min;
      }
  }
 
  public static int timeDaySeconds(long time)
  {
      synchronized (fastCal) 
      {
        fastCal.setTimeInMillis(time);
        int hour=fastCal.get(Calendar.HOUR_OF_DAY);
        int min=fastCal.get(Calendar.MINUTE);
        int sec=fastCal.get(Calendar.SECOND); 
        return hour*3600+min*60+sec;
      }
  }
  
  public static Date dateSetMinutes(Date date,int minutes)
  {
      // Splits minutes into hours and minutes: 135 gives 2:15:00. Values of 1440 or more give hour
      // 24+, which a lenient calendar rolls into the next day.
      int hour=minutes/60;
      int min=minutes-hour*60;
      return dateSetTime(date,hour,min,0);
  }
  
  /**
   * Keeps the date's year, month and day and replaces hour, minute and second; milliseconds from
   * the input are kept because MILLISECOND is not reset.
   */
  public static Date dateSetTime(Date date,int hour,int min,int sec)
  {
       synchronized (fastCal) // synchronized to accessing the fastCal with fmt
       {
        fastCal.setTime(date);
        // All of year, month, day, hour, minute and second are set together so the calendar
        // recomputes the time once.
        fastCal.set(fastCal.get(Calendar.YEAR),fastCal.get(Calendar.MONTH),fastCal.get(Calendar.DAY_OF_MONTH), hour,min,sec);
        return fastCal.getTime();
       }
  }
  
  /**
   * Uses a local calendar rather than fastCal, so no lock is needed.
   */
  public static Date dateAddMonths(Date date,int months)
  {
    GregorianCalendar cal =new GregorianCalendar();
    cal.setTime(date);
    // Calendar.add clamps the day to the target month's length, so the 31st plus one month lands
    // on the last day of a shorter month.
    cal.add(Calendar.MONTH,months);
    return cal.getTime();
  }
  
  public static Date dateAddDays(Date date,int days)
  {
       synchronized (fastCal) // synchronized to accessing the fastCal with fmt
       {
          fastCal.setTime(date);
          fastCal.add(Calendar.DAY_OF_MONTH,days);
          return fastCal.getTime();
       }
  }
  
  /**
   * First day of the month at local midnight.
   */
  public static Date dateMonthBegin(Date date)
  {
       synchronized (fastCal) // synchronized to accessing the fastCal with fmt
       {
        fastCal.setTime(date);
        int year=fastCal.get(Calendar.YEAR);
        int month=fastCal.get(Calendar.MONTH);
    
        // The epoch reset clears milliseconds, as in dateOnly.
        fastCal.setTimeInMillis(0);
        fastCal.set(year,month,1, 0,0,0);
        return fastCal.getTime();
       }
  }
  
  /**
   * Last day of the month at midnight, not at the end of that day, so a later time on the same day
   * compares after it.
   */
  public static Date dateMonthEnd(Date date)
  {
       synchronized (fastCal) // synchronized to accessing the fastCal with fmt
       {
        fastCal.setTime(date);
        int year=fastCal.get(Calendar.YEAR);
        int month=fastCal.get(Calendar.MONTH);
        // getActualMaximum yields 28, 29, 30 or 31 for the month currently held in the calendar.
        int lastDay = fastCal.getActualMaximum(Calendar.DAY_OF_MONTH);
    
        fastCal.setTimeInMillis(0);
        fastCal.set(year,month,lastDay, 0,0,0);
        return fastCal.getTime();
       }
  }
  
  /**
   * month is 1-based here; the call below converts it to Calendar's 0-based month.
   */
  public static Date dateCreate(int year,int month,int day)
  {
       synchronized (fastCal) // synchronized to accessing the fastCal with fmt
       {
        fastCal.setTimeInMillis(0);
        // For example (2020, 2, 29) sets Calendar month 1.
        fastCal.set(year,month-1,day, 0,0,0);
        return fastCal.getTime();
       }  
  }
  
  /**
   * Positive when dateA is later; both dates are reduced to local midnight first, so time of day
   * is ignored.
   */
  public static int dateDifferenceDays(Date dateA,Date dateB)
  {
    dateA=TngUtilities.dateOnly(dateA);
    dateB=TngUtilities.dateOnly(dateB);
    // Rounding instead of truncating keeps a 23- or 25-hour day from giving 0 or a fraction.
    long ms=dateA.getTime()-dateB.getTime();
    // rounded, days across a daylight saving change are not 24 hours long
    return (int)Math.round((double)ms/MS_PER_DAY);
  }
  
  //----------------------------------------------------------------------------------------------
  // String list functions
  //
  public static int strCharCount(String str,char div)
  {
    if(str==null)return 0;
    int count=0;
    int length=str.length();
    for(int i=0;i<length;i++)
      if(str.charAt(i)==div)count++;
    return count;
  }
  
  /**
   * Wraps strTokenizeOrNull so empty or null input gives a zero-length array.
   */
  public static String[] strTokenizeNotNull(String str,char div)
  {
    String[] items=strTokenizeOrNull(str,div);
    if(items==null)items=new String[0];
    return items;
  }
  
  public static String[] strTokenizeOrNull(String str,char div)
  {
    // Empty tokens are kept: "a,,b" gives ["a", "", "b"] and "a," gives ["a", ""].
    if(str==null || str.length()==0) return null;
    int count,x;
    count=strCharCount(str,div);
    // The separator count fixes the array size in advance, one more item than separators.
    String[] items=new String[count+1]; 
    if(count==0)
    {
      items[0]=str;
      return items;
    }
    int length=str.length();
    int offset=0;
    x=0;
    // The loop stops once every counted separator is consumed, then the remainder after the last
    // one becomes the final item.
    for(int i=0;i<length && count>0;i++)
    {
      if(str.charAt(i)==div)
      {
        items[x++]=str.substring(offset,i);
        offset=i+1;
        count--;
      }
    }
    // With no trailing text after the last separator, this stores the empty string.
    items[x]=str.substring(offset);
    return items;
  }
  
  //----------------------------------------------------------------------------------------------
  // Other
  //
  
  public static String strRepeat(char c,int count)
  {
    StringBuilder s=new StringBuilder(count);
    for(int i=0;i<count;i++)
    {
      s.append(c);
    }
    return s.toString();
  }
  
  /**
   * Lays out truncated left, between, space fill, then right, to exactly len characters: "Total",
   * ":", "12", 10 gives leftSide 7, "Total:", padded to 8, then "Total:  12".
   */
  public static String strStretchCutLeft(String left,String between,String right,int len)
  {
    if(left==null)left="";
    if(between==null)between="";
    if(right==null)right="";
    int rn=right.length();
    int bn=between.length();
    
    // If right alone fills len, it is returned untruncated and may exceed len.
    if(rn>=len) return right;
    int leftSide=len-(rn+bn);
    // With no room for left, only right is returned, right-aligned with leading spaces by
    // strPadRight.
    if(leftSide<=0)
    {
      return strPadRight(right,len,' ');
    }
    StringBuilder buff = new StringBuilder(len);
    buff.append(left);
    // left is cut to leftSide characters so that between and right still fit.
    if(leftSide<buff.length())buff.setLength(leftSide);
    buff.append(between);
    // The spaces added next push right so it ends exactly at column len.
    leftSide=len-rn;
    while(buff.length()<leftSide)buff.append(' ');
    buff.append(right); 
    return buff.toString();
  }
  
  /**
   * Replaces the list's contents with wrapped lines; each newline-separated paragraph is wrapped
   * separately.
   */
  public static void strWrap(java.util.List<String> lines,String text,int maxWidth)
  {
    lines.clear();
    if(text==null || text.length()==0)return;
    int b,e;
    b=0;
    while(b<text.length())
    {
      // A trailing newline ends the loop without producing an extra empty line, while "a\n\nb"
      // yields an empty line in the middle.
      e=text.indexOf('\n',b);
      if(e<0)e=text.length();
      // e-1 is passed because addLines takes an inclusive end index.
      addLines(lines,text,b,e-1,maxWidth);
      // Skips past the newline to start the next paragraph.
      b=e+1;
    }
  }

  /**
   * Wraps text[begin..end] inclusive at spaces. For "aaa bbb" with width 5, it looks back from
   * index 5 to the space at 3, emits "aaa", restarts at 4 and emits "bbb". Non-breaking spaces are
   * never break points.
   */
  private static void addLines(java.util.List<String> lines,String text,int begin,int end,int maxWidth)
  {
    // Trailing spaces are trimmed first; an all-space or empty paragraph yields one empty line.
    int n,w;
    while(end>=begin && text.charAt(end)==' ')end--;
    if(begin>end)
    {
      lines.add(""); 
      return;
    }
    while(begin<=end)
    {
      // w is the first index past a full-width line; if that lies beyond end, the rest fits on one
      // line.
      w=begin+maxWidth;
      if(w>end)
      {
        String h=text.substring(begin,end+1);
        h=h.replace(TngUtilities.NO_BREAK_SPACE,' ');
        lines.add(h);
        return;
      }
      while(w>=begin && text.charAt(w)!=' ')w--;
      // No space was found, so the word is cut hard at exactly maxWidth characters.
      if(w<begin)w=begin+maxWidth-1;
      // n marks where the next line starts; trailing spaces before the break are then trimmed from
      // this line.
      n=w+1;
      while(w>=begin && text.charAt(w)==' ')w--;
      String h=text.substring(begin,w+1);
      h=h.replace(TngUtilities.NO_BREAK_SPACE,' ');
      lines.add(h);
      // Leading spaces of the following line are skipped below so lines do not start with blanks.
      begin=n;
      while(begin<=end && text.charAt(begin)==' ')begin++;
    }
  }
  
  //--------------------------------------------------------------------
  // Numbers
  //
  
    public static boolean isInteger(BigDecimal num)
    {
       // Null is not an integer; zero in any scale, and any non-positive scale, is integral.
       if(num==null)return false;
       if(num.signum()==0)return true;
       // Otherwise, stripping trailing zeros decides the case: 3.00 becomes 3 (integral), while
       // 2.500 becomes 2.5 (not integral).
       if(num.scale()<=0)return true;
       BigDecimal stripped=num.stripTrailingZeros();
       return stripped.scale()<=0;
    }
    
    
    /**
     * Ensures at least decimals places but never rounds away precision. 1.2300 with 2 gives 1.23,
     * 1.2345 with 2 stays 1.2345, and 1.2000 with 3 gives 1.200.
     */
    public static BigDecimal  fixDecimals(BigDecimal num,int decimals)
    {
       if(num==null)return null;
       if(decimals<0)decimals=0;
       if(num.scale() == decimals) return num;
       // Zero is handled separately so it always comes back with exactly the requested scale.
       if(num.signum()==0)return decimals==0?BigDecimal.ZERO:BigDecimal.ZERO.setScale(decimals,BigDecimal.ROUND_HALF_UP);
       BigDecimal result;
       // Stripping can overshoot below decimals, or even to a negative scale, as 100.00 becomes
       // 1E+2; the padding below restores the scale.
       if(num.scale()>decimals) result=num.stripTrailingZeros();
       else result=num;
       if(result.scale() == decimals) return result;
       if(result.scale() < decimals) return result.setScale(decimals,BigDecimal.ROUND_HALF_UP); // pridaj nuly
       return result;
    }
    
    /**
     * Keeps the scale between min and max, rounding half up above max; a negative max means no
     * upper bound. For example 1.23456 with min 2 and max 3 gives 1.235.
     */
    public static BigDecimal  trimDecimals(BigDecimal num,int minDecimals,int maxDecimals) 
    {
       if(num==null)return null;
       if(minDecimals<0)minDecimals=0;
       // When min exceeds max, the value is rounded at max and then padded to min: 1.2345 with min
       // 4 and max 2 gives 1.23 and then 1.2300.
       if(maxDecimals>=0 && minDecimals>maxDecimals) 
       {
           num=num.setScale(maxDecimals,BigDecimal.ROUND_HALF_UP);
           num=num.setScale(minDecimals,BigDecimal.ROUND_HALF_UP);
           return num;
       }
       num=fixDecimals(num,minDecimals);
       // Rounding happens only after fixDecimals has stripped trailing zeros, so only real digits
       // are rounded.
       if(maxDecimals>=0 && num.scale()>maxDecimals)  num=num.setScale(maxDecimals,BigDecimal.ROUND_HALF_UP);
       return num;
    }
    
    
  //----------------------------------------------------------------------------------
  // Numbers conversions
  
  public static final String DECIMAL_POINT=".";
  public static final String DECIMAL_COMMA=",";
  
  /**
   * Two decimals with a decimal comma, for example 3.5 gives "3,50".
   */
  public static String price(BigDecimal number)
  {
    return numberToString(number,2);
  }

  public static String numberToString(BigDecimal number)
  {
    if(number==null)return null;
    return number.toString().replace(DECIMAL_POINT,DECIMAL_COMMA);
  }
  
  /**
   * A negative decimals keeps the number's own scale; with decimals 0 the text has no point, so
   * the replacement is skipped.
   */
  public static String numberToString(BigDecimal number,int decimals)
  {
    if(number==null)return null;
    if(decimals>=0) number=number.setScale(decimals, BigDecimal.ROUND_HALF_UP);
    String h=number.toString();
    // The point is replaced even for negative decimals, because only zero skips it.
    if(decimals!=0)   h=h.replace(DECIMAL_POINT,DECIMAL_COMMA);
    return h;
  }

    /**
     * Accepts a comma or a point as the decimal mark: "1,5" gives 1.5. Mixed marks like "1.234,5"
     * become "1.234.5", which fails and returns null.
     */
    public static BigDecimal stringToNumber(String text)
    {
        if(text==null || text.length()==0)return null;
        try
        {
            // Every parse failure is caught and turned into null.
            return new BigDecimal(text.replace(TngUtilities.DECIMAL_COMMA,TngUtilities.DECIMAL_POINT));
        }
        catch(Exception e)
        {
            return null;
        }
    }

    //----------------------------------------------------------------------------------

  public static String nullToEmpty(String value)
  {
     if(value==null)return "";
     return value;
  }
  
  public static String emptyToNull(String value)
  {
     if(value!=null && value.length()==0)return null;
     return value;
  }
  
  /**
   * Starts at the first match, and after a deletion i does not advance, so consecutive matches
   * such as "xx" are all removed.
   */
  public static String deleteCharAll(String text,char c)
  {
      if(text==null || text.length()==0)return text;
      int i=text.indexOf(c);
      if(i<0)return text;
      StringBuilder h=new StringBuilder(text);
      while(i<h.length())
      {
          // deleteCharAt shifts the rest left, so the same index is checked again.
          if(h.charAt(i)==c)h.deleteCharAt(i);
          else i++;
      }
      return h.toString();
  }
  
  /**
   * Replaces every character below 0x20, including tab and newline, with c.
   */
  public static String replaceBinaryCharAll(String text,char c)
  {
      if(text==null || text.length()<0)return text;
      StringBuilder h=new StringBuilder(text);
      for(int i=0;i<h.length();i++)
      {
          if(h.charAt(i)<0x20)h.setCharAt(i,c);
      }
      return h.toString();
  }
  
  /**
   * Keeps only ASCII digits: "a1-b2 3" gives "123".
   */
  public static String strDigits(String text)
  {
      if(text==null || text.length()<0)return text;
      StringBuilder h=new StringBuilder(text.length());
      for(int i=0;i<text.length();i++)
      {
          char c=text.charAt(i);
          if(c>='0' && c<='9')  h.append(c);
      }
      return h.toString();
  } 
  
  /**
   * Exact, case-sensitive name match; an unknown name gives null instead of the
   * IllegalArgumentException of Enum.valueOf.
   */
  public static <E extends Enum<E>> E valueOfOrNull(Class<E> enumClass,String name)
  {
    if(name==null)return null;
    E[] v=enumClass.getEnumConstants();
    int i;
    for(i=0;i<v.length;i++)
    {
      if(v[i].name().equals(name))return v[i];
    }
    return null;
  }
        
  /**
   * The enum class comes from enumDefault, so the default must be non-null; unknown or null names
   * return the default.
   */
  public static <E extends Enum<E>> E valueOf(String name,E enumDefault)
  {
    if(name==null)return enumDefault;
    // getDeclaringClass is used instead of getClass so that constants with their own bodies still
    // give the enum type.
    @SuppressWarnings("unchecked") 
    Class<E> enumClass=enumDefault.getDeclaringClass();
    E[] v=enumClass.getEnumConstants();
    int i;
    for(i=0;i<v.length;i++)
    {
      if(v[i].name().equals(name))return v[i];
    }
    return enumDefault;
  }
  
  //------------------------------------------------------------------------------------------------
    // TNG
    public static byte[] getBytesFromString(String bytesString) throws Exception
    {
         // Comma-separated decimal codes, one byte each, surrounding spaces allowed: "65, 66,255"
         // gives {65, 66, -1}. Null or empty input gives null.
         String[] values=TngUtilities.strTokenizeOrNull(bytesString,',');
         if(values==null)return null;
         byte[] bytes=new byte[values.length];
         for(int i=0;i<values.length;i++)
         {
             String h=values[i].trim();
             int c=TngUtilities.strToInt(h,-1);
             // An empty token such as in "1,,2" parses to the -1 default and is rejected along
             // with non-numeric or out-of-range values.
             if(c<0 || c>0xFF)throw new Exception(Nat.x("Chybná hodnota %1 v reťazci dekadických kódov %2",values[i],bytesString));
             // Values from 128 to 255 are stored as negative bytes by the narrowing cast.
             bytes[i]=(byte)c;
         }
         return bytes;
    }

    /**
     * Creates a new TngCrypt for each call and returns its encrypt result; its exceptions
     * propagate.
     */
    public static String encryptPassword(String pswd) throws Exception
    {
        TngCrypt c=new TngCrypt();
        return c.encrypt(pswd);
    }

    /**
     * Null input or any Throwable from decryption yields defPswd; failures are logged through
     * exceptionLog and not rethrown.
     */
    public static String decryptPassword(String pswdCrypted,String defPswd)
    {
        try
        {
            if(pswdCrypted==null) return defPswd;
            TngCrypt c=new TngCrypt();
            return c.decrypt(pswdCrypted);
        }
        catch(Throwable e)
        {
            exceptionLog(e);
            return defPswd;
        }
    }
    
    /**
     * Reads to end of stream, then decodes with the named charset; the stream is not closed here.
     */
    public static String readString(InputStream is,String charset) throws Exception
    {
        byte[] bytes=readBytes(is);
        return new String(bytes,charset);
    }


    /**
     * Copies in 256-byte chunks until read returns -1; the stream is left open for the caller to
     * close.
     */
    public static byte[] readBytes(InputStream is) throws Exception
    {
        final ByteArrayOutputStream bos=new ByteArrayOutputStream();
        final byte[] buf=new byte[256];
        for(;;)
        {
            final int n=is.read(buf);
            if(n<0)return bos.toByteArray();
            bos.write(buf,0,n);
        }
    }

    public static boolean isSourceHttp(String source)
    {
        // Six characters are enough to hold "https:"; source must be non-null because strLeft
        // returns null for null input and toLowerCase is then called.
        final String h=strLeft(source,6).toLowerCase();
        return h.startsWith("http:") || h.startsWith("https:");
    }
}
