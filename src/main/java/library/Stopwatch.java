package library;

/**
 * Stopky. Pred prvým start() merajú čas od 1.1.1970, teda "veľmi dlho".
 */
public class Stopwatch {

  private volatile long startMillis = 0;

  public void start() {
    startMillis = System.currentTimeMillis();
  }

  public long getMillis() {
    return System.currentTimeMillis() - startMillis;
  }

  public long getMinutes() {
    return getMillis() / 60000L;
  }
}
