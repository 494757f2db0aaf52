/*
 * Mutable record of one fiscal document's outcome. FiskalDocRecovery writes and reads its id,
 * type, fiscal id, report date and number, document number and vats; the vats list starts empty.
 */
package devices;

import java.util.ArrayList;
import java.util.Date;

public class FiskalDocResult {

  public boolean printed;
  
  public boolean canExists;
  
  public String id;          
  public char type;
  public String fiskalId;  
  public int docNumber;    
  public int reportNumber;
  public Date reportDate;
  public ArrayList<FiskalVat> vats=new ArrayList<FiskalVat>();
  public String pkp;
  public String bkp;
  public String fik;      
  
  public Throwable eet_exception;
  public String eet_error; 
  public String eet_warning;
}
