package kasa;

import java.util.Date;

import library.TngConnection;

/**
 * Head data of an open bill, kept on its rows in pckasaucty.
 */
public class UcetHead
{
  public int ucet;
  public String ucetZakaznik;
  public Date xd;
  public String poznamka;
  public String login;
  public String karta;
  public String firma;
  public String pobocka;

  /**
   * The card wins over the firm; null when the bill has no customer.
   */
  public Zakaznik getZakaznik(TngConnection connection)
    throws
      Exception
  {
    if (karta!=null)
    {
      Zakaznik z = new Zakaznik();
      z.load(connection, karta);
      return z;
    }
    if (firma!=null)
    {
      Zakaznik z = new Zakaznik();
      z.odberatel.load(connection, firma, pobocka);
      return z;
    }
    return null;
  }

  /**
   * The cashier who opened the bill, or the one logged in when unknown.
   */
  public Pokladnik getPokladnik(TngConnection connection)
    throws
      Exception
  {
    Pokladnik p = login==null ? null : Pokladnik.loadByLogin(connection, login);
    return p==null ? KasaShare.getPokladnik() : p;
  }
}
