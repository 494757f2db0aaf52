package library.api;

/** Informácie o súbore. */
public class FileItem {

  /** Názov súboru. */
  public String name;
  /** Veľkosť súboru (v bajtoch). */
  public long size;
  /** Čas poslednej zmeny súboru (v milisekundách od 1.1.1970). */
  public long time;

}
