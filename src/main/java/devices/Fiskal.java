/*
 * Declares the contract a fiscal device driver implements, with no behaviour of its own. open,
 * isOpened and close bound a session, while hasCommand and the width, row and decimal getters
 * describe what the device supports. The remaining methods issue documents, reports, drawer,
 * journal and customer-display actions, and most of them can fail with FiskalException. A receipt
 * is split across voucherStart, voucherItem per line, voucherDiscount and voucherInfo, then
 * voucherEnd, which receives the payments and a FiskalDocResult argument. cashIn, cashOut and
 * invoice take their own FiskalDocResult in the same way.
 */
package devices;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import swing.TngProgressable;

public interface Fiskal {
    
  /**
   * Six zero characters, the same width as the fiscal id field FiskalDocRecovery stores
   * (F03_FISKAL_ID is 6), so this value fits that record without padding.
   */
  static public final String FISKAL_NUMBER_NONE="000000";
 
  /**
   * One-character document type codes. FiskalDocRecovery keeps a document type as a single char in
   * a one-character field, so each of these fits there, and a char widens to the int docType that
   * copyAnyDocument takes.
   */
  static public final char DOC_TYPE_VOUCHER  = 'A';
  static public final char DOC_TYPE_INVOICE  = 'B';
  static public final char DOC_TYPE_CASH_IN  = 'C';
  static public final char DOC_TYPE_CASH_OUT = 'D';
  
  
  static public final String PREFIX_DATETIME="<datetime>";
  static public final String PREFIX_LEFT    ="<left>"; 
  static public final String PREFIX_RIGHT   ="<right>"; 
  static public final String PREFIX_EAN     ="<ean>";
 
  /**
   * Candidate values for the char align parameter of displayLine, since that parameter takes a
   * single char.
   */
  static public final char ALIGN_LEFT   ='L';
  static public final char ALIGN_CENTER ='C';
  static public final char ALIGN_RIGHT  ='R';
 
  /**
   * Command codes numbered 0 to 22 with no gaps or repeats, so each can be told apart as an int,
   * such as the one hasCommand takes.
   */
  static public final int CMD_DISPLAY                     =  0;

  static public final int CMD_OPEN_DRAWER                 =  1;
  static public final int CMD_COPY_LAST                   =  2;
  static public final int CMD_COPY_ANY                    =  3;
  static public final int CMD_PRINT_TEXT                  =  4;

  static public final int CMD_REPORT_DX                   =  5;
  static public final int CMD_REPORT_DZ                   =  6;
  static public final int CMD_REPORT_INTERVAL_DETAILED    =  7;
  static public final int CMD_REPORT_INTERVAL_SUMMARY     =  8;

  static public final int CMD_CASH_IN                     =  9;
  static public final int CMD_CASH_OUT                    = 10;
  
  static public final int CMD_ARCHIVE_JOURNAL             = 11;
  
  static public final int CMD_GET_DATETIME                = 12;
  static public final int CMD_SET_DATETIME                = 13;
  
  static public final int CMD_INVOICE                     = 14;
  static public final int CMD_VOUCHER                     = 15;
  
  static public final int CMD_NEED_REPORT_DZ              = 16;
  static public final int CMD_CAN_PRINT                   = 17;
  static public final int CMD_IS_PRINTED                  = 18;
  static public final int CMD_FREE_MEMORY                 = 19;

  static public final int CMD_GET_WARNINGS                = 20;
  static public final int CMD_CLEAR_WARNINGS              = 21;
  
  static public final int CMD_NO_PRINT                    = 22;

  static public final int ERROR_CODE_TIMEOUT=999;
  static public final int ERROR_CODE_NOT_OPEN=998;

  /**
   * Bit values 0, 1, 2 and 4 that can be OR-ed into the int flags of printText. For example
   * FLAG_OPEN_DRAWER|FLAG_FEED_AND_CUT gives 5, and FLAG_NONE leaves every bit clear.
   */
  static public final int FLAG_NONE           = 0;
  static public final int FLAG_OPEN_DRAWER    = 1;
  static public final int FLAG_PRINT_HEADER   = 2;
  static public final int FLAG_FEED_AND_CUT   = 4;
  
  void open() throws FiskalException;
  boolean isOpened();
  void close();
  boolean hasCommand(int cmd);
  
  
  String getName();
  int getTextWidth(); // chars per line
  int getInfoWidth(); // chars per line for getInfo
  int getVoucherMaxRows();
  int getQuantityMaxDecimals();
  int getPriceMaxDecimals();
  
  void join(String fiskalId) throws FiskalException;
  void join(String fiskalId,TngProgressable fiskalJoinDialog) throws FiskalException;
  void unjoin(String fiskalId) ;
  int getReportNumber() throws FiskalException;
  Date getReportDate() throws FiskalException;
  Date getDateTime() throws FiskalException;
  void setDateTime() throws FiskalException;
  String getInfo() throws FiskalException;
  BigDecimal roundTotal(BigDecimal price);
  boolean hasTax(BigDecimal vatRate);
  
  /**
   * isPrinted both returns a boolean and receives a FiskalDocResult, so any details beyond yes or
   * no can only come back through that object.
   */
  boolean isPrinted(String doc, Date date, FiskalDocResult result) throws FiskalException;
  void voucherStart(String cashier,String customer,String sectoken,String sectokenSign,int docNumberOfficial,Date docDatetimeOfficial) throws FiskalException;
  void voucherItem(String divider, String name, BigDecimal price,BigDecimal quantity,BigDecimal pricePerUnit,BigDecimal vatRate,BigDecimal vatPrice,char vatFlag,boolean softKey) throws FiskalException;
  void voucherDiscount(String info, BigDecimal price,BigDecimal vatRate,char vatFlag) throws FiskalException;
  void voucherInfo(String text) throws FiskalException;
  void voucherEnd(List<FiskalPay> payments, FiskalDocResult result) throws FiskalException;
  void copyLastDocument() throws FiskalException;
  void copyAnyDocument(int reportNumber,int docType,int docNumber,Date docDatetime,String docCashier) throws FiskalException;
  void cashIn(String cashier,String customer,String sectoken,BigDecimal price,String info,int docNumber,Date docDatetime,FiskalDocResult result) throws FiskalException;
  void cashOut(String cashier,String customer,String sectoken,BigDecimal price,String info,int docNumber,Date docDatetime,FiskalDocResult result) throws FiskalException;
  void invoice(String cashier,String customer,String customerAddress,String customerVatId,BigDecimal price,String text,int docNumber,Date docDatetime,List<FiskalPay> payments,FiskalDocResult result) throws FiskalException;
  boolean openDrawer() throws FiskalException;
  void printText(String text1,String text2,String footer,int flags) throws FiskalException;
  boolean needReportDZ() throws FiskalException;
  String canPrint() throws FiskalException;
  void changeNoPrint(boolean noPrinter);
  boolean isFreeMemoryLow(int rows);
  int getFreeMemory() throws FiskalException;

  /**
   * Returns nothing, so the warnings can only reach the caller by being added to the supplied
   * list.
   */
  void getWarnings(List<String> warnings) throws FiskalException;
  void clearWarnings() throws FiskalException;

  void reportDX(String cashier,String theKey) throws FiskalException;
  void reportDZ(String cashier,String theKey) throws FiskalException;
  void reportIntervalDetailed(String cashier,String theKey,Date fromDate,Date toDate) throws FiskalException;
  void reportIntervalSummary(String cashier,String theKey,Date fromDate,Date toDate) throws FiskalException;
  
  void archiveJournal() throws FiskalException;
  
  int getDisplayWidth();
  int getDisplayRows();
  void displayIdle() throws FiskalException;
  void displayLine(int row, String text, char align) throws FiskalException;
}
