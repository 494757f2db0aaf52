package devices;

/**
 * Kitchen order printer: a PrinterText with the goods filter (an SQL condition on tovary; empty
 * = all goods) and the number of printouts.
 */
public class KitchenPrinter
{
  private final PrinterText printer;
  private String filter;
  private int printouts = 1;
  private boolean opened;

  public KitchenPrinter(PrinterText printer)
  {
    this.printer = printer;
  }

  public void setFilter(String filter)
  {
    this.filter = filter;
  }

  public String getFilter()
  {
    return filter;
  }

  public void setPrintouts(int printouts)
  {
    this.printouts = printouts;
  }

  public int getPrintouts()
  {
    return printouts;
  }

  public int getWidth()
  {
    return printer.getWidth();
  }

  public void open() throws Exception
  {
    Throwable error = printer.checkOpen();
    if (error != null)
      throw new Exception(error.getMessage(), error);
    opened = true;
  }

  public boolean isOpened()
  {
    return opened;
  }

  public void close()
  {
    opened = false;
    printer.close();
  }

  public void printLine(String line) throws Exception
  {
    printer.printLine(line);
  }

  /** left text and right-aligned right text on one line; a long left text gets its own line */
  public void printLine(String left, String right) throws Exception
  {
    int space = getWidth() - right.length() - 1;
    if (left.length() > space)
    {
      printer.printLine(left);
      left = "";
    }
    printer.printLine(left + " ".repeat(Math.max(1, getWidth() - left.length() - right.length())) + right);
  }

  public void feed() throws Exception
  {
    printer.finish(true);
  }

  public void end()
  {
    printer.close();
  }
}
