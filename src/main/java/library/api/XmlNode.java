package library.api;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import library.Nat;

/**
 * XML strom.
 */
public class XmlNode {

  /** Rodič. */
  private final XmlNode parent;
  
  /** Meno. */
  private final String name;
  
  /** Podprvky. */
  private ArrayList<XmlNode> children;
  
  /** Hodnoty. */
  private HashMap<String, String> values;

  /** 
   * Inicializuje koreňový prvok. 
   */
  public XmlNode() {
    // The synthetic root is named "root", so the XmlNodeUtils error messages show that name.
    this.parent = null;
    this.name = "root";
  }

  /**
   * Vytvorí nový prvok.
   * @param parent Rodič.
   * @param name Meno.
   */
  private XmlNode(XmlNode parent, String name) {
    this.parent = parent;
    this.name = name;
  }

  /**
   * Vráti rodiča.
   * @return Rodič.
   */
  public XmlNode getParent() {
    return parent;
  }
  
  /**
   * Vráti meno.
   * @return Meno.
   */
  public String getName() {
    return name;
  }

  /**
   * Prídá podprvok.
   * @param name Meno.
   * @return Pridaný prvok.
   */
  public XmlNode addChild(String name) {  
    XmlNode child = new XmlNode(this, name);
    // The list is created on the first child.
    if (children == null) {
      children = new ArrayList<>();
    }
    children.add(child);
    return child;
  }
  
  /**
   * Zistí, či nemá žiadne podprvky.
   * @return Nie sú žiadne podprvky?
   */
  public boolean noneChildren() {
    return children == null || children.isEmpty();
  }

  /**
   * Vráti podprvky.
   * @return Podprvky.
   */
  public List<XmlNode> getChildren() {
    // Returns null, not an empty list, when no child was added; call noneChildren first. The list
    // returned is the internal one.
    return children;
  }
  
  /**
   * Nastaví textovú hodnotu.
   * @param key Kľúč hodnoty.
   * @param value Hodnota.
   */
  public void setStr(String key, String value) {
    if (values == null) {
      values = new HashMap<>();
    }
    // A second value under the same key replaces the first, so a repeated leaf element keeps only
    // its last text.
    values.put(key, value);
  }
  
  /**
   * Vráti nastavenú textovú hodnotu bez kontroly NULL.
   * @param key Kľúč hodnoty.
   * @return Hodnota alebo NULL, ak hodnota pre daný kľúč neexistuje.
   */
  public String getStr(String key) {
    if (values == null)
      return null;
    
    // A missing key and a key stored with null both give null.
    return values.get(key);
  }
  
  /**
   * Vráti nastavenú textovú hodnotu s kontrolou NULL.
   * @param key Kľúč hodnoty.
   * @return Hodnota alebo chyba pri neexistuje hodnota pre daný kľúč.
   * @throws Exception
   */
  public String getStrNotNull(String key) throws Exception {
    String h = getStr(key);
    if (h == null)
      throw new Exception(Nat.nox("Nezadaná hodnota pre %1", key));
    
    return h;
  }
  
  /**
   * Je prázdna hodnota?
   * @param key Kľúč hodnoty.
   * @return Je prázdna hodnota pre daný kľúč?
   */
  public boolean isValueEmpty(String key) {
    if (values == null)
      return true;

    String h = values.get(key);
    
    // An empty string counts the same as a missing value.
    return h == null || h.isEmpty();
  }
  
  /**
   * Vráti nastavenú číselnú hodnotu.
   * @param key Kľúč hodnoty.
   * @return Hodnota alebo NULL pri neexistuje hodnota pre daný kľúč.
   * @throws Exception Hodnota nie je číslo.
   */
  public BigDecimal getNumber(String key) throws Exception {
    String h = getStr(key);
    if (h == null) // nemá hodnotu
      return null;
    
    try {          
      // The scale is kept, so "2.10" has scale 2; compareTo ignores scale.
      return new BigDecimal(h);
    }
    catch (Exception e) {
      throw new Exception(Nat.nox("Hodnota %1 pre %2 nie je číslo", h, key));
    }  
  }

  /**
   * Vráti nastavenú číselnú hodnotu s kontrolou NULL.
   * @param key Kľúč hodnoty.
   * @return Hodnota alebo chyba pri neexistuje hodnota pre daný kľúč
   * alebo je chybná.
   * @throws Exception
   */
  public BigDecimal getNumberNotNull(String key) throws Exception {
    BigDecimal v = getNumber(key);
    if (v == null) {
      throw new Exception(Nat.nox("Nezadaná hodnota pre %1", key));
    }
    return v;
  }

  /**
   * Vráti číslo v dlhom rozsahu.
   * @param key Kľúč hodnoty.
   * @param defValue Predvolená hodnota.
   * @return Číslo.
   * @throws Exception
   */
  public long getLong(String key, long defValue) throws Exception {
    String h = getStr(key);
    if (h == null) {
      return defValue;
    }
    
    try {          
      // Only a plain integer is accepted; "12.0" or " 12" throws.
      return Long.parseLong(h);
    }
    catch (Exception e) {
      throw new Exception(Nat.nox("Hodnota %1 pre %2 nie je celé číslo", h, key));
    }  
  }

  /** Formát prenosu dátumu času. */
  private static final SimpleDateFormat FMT_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  /**
   * Nastaví dátum s časom.
   * @param key Kľúč hodnoty.
   * @param datetime Dátum s časom alebo null.
   */
  public void setDateTime(String key, Date datetime) {
    String h = null;
    if (datetime != null) {
      synchronized (FMT_DATE_TIME) {
        h = FMT_DATE_TIME.format(datetime);
      }
    }
       
    // A null date stores null, which readers treat like a missing key.
    setStr(key, h);    
  }

  /**
   * Vráti nastavený dátum s časom.
   * @param key Kľúč hodnoty.
   * @return Dátum s časom alebo NULL pri neexistuje hodnota pre daný kľúč.
   * @throws Exception Hodnota nie je v správnom formáte.
   */
  public Date getDateTime(String key) throws Exception {
    String h = getStr(key);
    if (h == null) {
      return null;
    }

    try {          
      synchronized (FMT_DATE_TIME) {
        return FMT_DATE_TIME.parse(h);
      }
    }
    catch (Exception e) {
      throw new Exception(Nat.nox("Hodnota %1 pre %2 nie je formátu %3", 
          h, key, FMT_DATE_TIME.toPattern()));
    }  
  }

  /**
   * Vráti nastavený dátum s časom s kontrolou NULL.
   * @param key Kľúč hodnoty.
   * @return Dátum s časom alebo chyba pri neexistuje hodnota pre daný kľúč
   * alebo je chybná.
   * @throws Exception
   */
  public Date getDateTimeNotNull(String key) throws Exception {
    Date v = getDateTime(key);
    if (v == null) {
      throw new Exception(Nat.nox("Nezadaná hodnota pre %1", key));
    }
    return v;
  }

  /**
   * Vráti všetky hodnoty.
   * @return Hodnoty.
   */
  public Map<String, String> getValues() {
    // Null when no value was ever set.
    return values;
  }
  
  /**
   * Nastaví hodnotu, ak je prázdna hodnota pre daný kľúč.
   * @param key Kľúč hodnoty.
   * @param value Nastavovaná hodnota.
   */
  public void setStrIfEmpty(String key, String value) {
    if (isValueEmpty(key)) {
      setStr(key, value);
    }
  }
  
  /**
   * Zmení konce riadkov hodnoty s daným kľúčom z LF (10) na CR LF (13 10).
   * @param key Kľúč daného reťazca.
   */  
  public void changeStrToCenturaCRLF(String key) {
    String value = getStr(key);
    if (value != null) {
      // "a\nb" becomes "a\r\nb"; an existing "\r\n" becomes "\r\r\n".
      value = value.replace("\n", "\r\n");
      setStr(key, value);
    }
  }
  
}
