package library;

/**
 * A stopwatch. Before the first start() it measures from 1.1.1970, that is "very long".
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
