/*
 * Wraps each fiscal-module operation that the dialogs need. Each operation calls join with its own
 * label before using the module and calls unjoin in a finally block. Failures are shown to the
 * cashier, except display updates, which only log them. Print operations loop and offer a retry
 * until they succeed or the cashier declines. getFiscalCmd maps document types to module commands;
 * checkPrint and copyAnyDocument use it to decide support.
 */
package kasa;

import devices.Display;
import devices.Fiskal;
import devices.FiskalDocResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import library.Nat;
import library.TngUtilities;

import panels.PanelWorker;

import swing.TngSwing;

/**
 * Calls on the fiscal module (KasaShare.fiskal) for the dialogs: each operation joins the module
 * for its own time and unjoins it on every path. Members named ...InJoin expect the caller's join.
 */
public class FiskalUtilities
{
  /**
   * The command a document type needs; -1 when it needs none (issue, food issue, cash invoice).
   */
  public static int getFiscalCmd(char typdokladu, boolean negative)
  {
    switch (typdokladu)
    {
      case Voucher.TYP_PREDAJ_UCTENKA:
      case Voucher.TYP_SKLAD_PREDAJ:
        return Fiskal.CMD_VOUCHER;
      case Voucher.TYP_VKLAD:
      case Voucher.TYP_UNIKASA:
      case Voucher.TYP_FOOD_KREDIT:
        // For deposit-like types, a negative amount turns the command into its opposite.
        // Withdrawal-like types are mapped the other way round.
        return negative ? Fiskal.CMD_CASH_OUT : Fiskal.CMD_CASH_IN;
      case Voucher.TYP_VYBER:
      case Voucher.TYP_ZREB:
        return negative ? Fiskal.CMD_CASH_IN : Fiskal.CMD_CASH_OUT;
      case Voucher.TYP_UHRADA_FAKTURY:
        return Fiskal.CMD_INVOICE;
      case Voucher.TYP_MOBILE_TOPUP:
        return Fiskal.CMD_PRINT_TEXT;
      default:
        return -1;
    }
  }

  /**
   * Throws when the module cannot print a document of this type now.
   */
  public static void checkPrint(char typdokladu)
    throws
      Exception
  {
    int cmd = getFiscalCmd(typdokladu, false);
    // Types that need no command are accepted without touching the module.
    if (cmd<0)
    {
      return;
    }
    Fiskal fiskal = KasaShare.fiskal;
    if (!fiskal.isOpened())
    {
      throw new Exception(Nat.x("Fiškálny modul %1 nie je otvorený", fiskal.getName()));
    }
    if (!fiskal.hasCommand(cmd))
    {
      throw new Exception(Nat.x("Fiškálny modul %1 nepodporuje doklad typu %2", fiskal.getName(), Voucher.getDokladTypeName(typdokladu)));
    }
    final String join = "Check";
    fiskal.join(join);
    try
    {
      checkPrinterInJoin(fiskal);
    }
    finally
    {
      fiskal.unjoin(join);
    }
  }

  private static void checkPrinterInJoin(Fiskal fiskal)
    throws
      Exception
  {
    // The missing daily closing is checked before canPrint, so that message takes priority.
    if (fiskal.hasCommand(Fiskal.CMD_NEED_REPORT_DZ) && fiskal.needReportDZ())
    {
      throw new Exception(Nat.x("Pred tlačou dokladu je potrebné vykonať dennú uzávierku"));
    }
    if (fiskal.hasCommand(Fiskal.CMD_CAN_PRINT))
    {
      String err = fiskal.canPrint();
      if (err!=null)
      {
        throw new Exception(err);
      }
    }
  }

  /**
   * Returns false after showing the error dialog, so callers only have to test the result.
   */
  public static boolean checkBeforePrintDoklad(char typdokladu)
  {
    try
    {
      checkPrint(typdokladu);
      return true;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  public static boolean checkBeforePrintText()
  {
    try
    {
      checkPrint(Voucher.TYP_MOBILE_TOPUP);
      return true;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  /**
   * Cashier as printed on documents: nothing, the login or the name (VoucherPrint.tlacPokladnik).
   */
  public static String getFiskalCashier()
  {
    Pokladnik p = KasaShare.getPokladnik();
    if (p==null)
    {
      return null;
    }
    switch (KasaShare.voucherPrint.tlacPokladnik)
    {
      case VoucherPrint.TLAC_POKLADNIK_CODE:
        return p.login;
      case VoucherPrint.TLAC_POKLADNIK_NAME:
        return p.meno;
      default:
        return null;
    }
  }

  /**
   * Prints a non-fiscal text; errors are shown and a retry offered. False when not printed.
   */
  public static boolean fiskalPrintText(String text, int flags)
  {
    Fiskal fiskal = KasaShare.fiskal;
    // When the command is missing, the method returns the result of the warning dialog and does
    // not try to print.
    if (!fiskal.hasCommand(Fiskal.CMD_PRINT_TEXT))
    {
      return TngSwing.msgWarning(Nat.x("Tlač nie je podporovaná fiškálnym modulom"));
    }
    final String join = "Print Text";
    while (true)
    {
      try
      {
        fiskal.join(join);
        try
        {
          fiskal.printText(KasaShare.config.kasaKod, getFiskalCashier(), text, flags);
        }
        finally
        {
          // The unjoin runs before the catch block shows any dialog, so the module is not held
          // while the cashier decides.
          fiskal.unjoin(join);
        }
        return true;
      }
      catch (Throwable e)
      {
        TngSwing.exceptionShow(e);
        if (!TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Opakovať?")))
        {
          return false;
        }
      }
    }
  }

  /**
   * Prints the voucher under a progress dialog, unless a reopened one is found already printed.
   * res.printed stays false when the cashier gives up after an error.
   */
  public static void printFiskal(final Voucher voucher, final FiskalDocResult res, final boolean noPrint)
  {
    final Fiskal fiskal = KasaShare.fiskal;
    final String join = "Voucher";
    while (true)
    {
      try
      {
        fiskal.join(join);
        // No-print mode is switched on only when the module supports it. The same flag decides
        // whether it is switched off again in finally.
        boolean noPrintSet = noPrint && fiskal.hasCommand(Fiskal.CMD_NO_PRINT);
        try
        {
          if (noPrintSet)
          {
            fiskal.changeNoPrint(true);
          }
          PanelWorker worker = new PanelWorker(Nat.x("tlač dokladu"))
          {
            public void compute() throws Exception
            {
              if (!voucher.existsInFiskal(res))
              {
                voucher.printFiskal(fiskal, this, res);
              }
            }
          };
          worker.execute();
          // The free-memory check runs while the join is still held, as its InJoin name requires.
          getAndShowFreeMemoryInJoin();
        }
        finally
        {
          if (noPrintSet)
          {
            fiskal.changeNoPrint(false);
          }
          fiskal.unjoin(join);
        }
        if (res.printed)
        {
          return;
        }
        // A worker run that did not print is turned into an exception, so it reaches the same
        // retry question as a failure.
        throw new Exception(Nat.x("Doklad nebol vytlačený"));
      }
      catch (Throwable e)
      {
        TngSwing.exceptionShow(e);
        // An error that comes after a successful print, such as from the memory check, is shown
        // but does not lead to a retry.
        if (res.printed)
        {
          return;
        }
        if (!TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Opakovať?")))
        {
          return;
        }
        // after a failure the document may have been closed in the module
        res.canExists = true;
      }
    }
  }

  public static void copyLastDocument()
  {
    Fiskal fiskal = KasaShare.fiskal;
    if (!fiskal.hasCommand(Fiskal.CMD_COPY_LAST))
    {
      TngSwing.msgWarning(Nat.x("Kópia posledného dokladu nie je podporovaná fiškálnym modulom"));
      return;
    }
    final String join = "Copy Last";
    try
    {
      fiskal.join(join);
      try
      {
        fiskal.copyLastDocument();
      }
      finally
      {
        fiskal.unjoin(join);
      }
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  public static void copyAnyDocument(char typdokladu, boolean negative, int uzavd, int dandoklad, Date datum, String xx)
  {
    Fiskal fiskal = KasaShare.fiskal;
    int cmd = getFiscalCmd(typdokladu, negative);
    // Types without a command have no fiscal document to copy, so they are reported as
    // unsupported.
    if (cmd<0 || !fiskal.hasCommand(Fiskal.CMD_COPY_ANY))
    {
      TngSwing.msgWarning(Nat.x("Kópia dokladu nie je podporovaná fiškálnym modulom"));
      return;
    }
    final String join = "Copy Document";
    try
    {
      fiskal.join(join);
      try
      {
        fiskal.copyAnyDocument(cmd, uzavd, dandoklad, datum, xx);
      }
      finally
      {
        fiskal.unjoin(join);
      }
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  public static void fiskalOpenDrawer()
  {
    Fiskal fiskal = KasaShare.fiskal;
    if (!fiskal.hasCommand(Fiskal.CMD_OPEN_DRAWER))
    {
      TngSwing.msgWarning(Nat.x("Otvorenie zásuvky nie je podporované fiškálnym modulom"));
      return;
    }
    final String join = "Open Drawer";
    try
    {
      fiskal.join(join);
      try
      {
        if (!fiskal.openDrawer())
        {
          TngSwing.msgWarning(Nat.x("Zásuvka nie je pripojená k fiškálnemu modulu"));
        }
      }
      finally
      {
        fiskal.unjoin(join);
      }
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  /**
   * The left texts are aligned left, the right ones right, on the customer display's first two
   * rows. Display errors never stop a sale, so they are logged, not shown.
   */
  public static void displayLines(String left1, String right1, String left2, String right2)
  {
    Display display = KasaShare.display2;
    try
    {
      if (display!=null && display.isOpened())
      {
        // The customer display is updated first and at its own fixed width. Its errors are logged
        // and do not stop the fiscal-module display.
        display.displayLines(formatDisplayLine(left1, right1, Display.WIDTH), formatDisplayLine(left2, right2, Display.WIDTH));
      }
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }
    Fiskal fiskal = KasaShare.fiskal;
    if (fiskal==null || !fiskal.isOpened() || !fiskal.hasCommand(Fiskal.CMD_DISPLAY))
    {
      return;
    }
    final String join = "Display";
    try
    {
      // The width is read before the join. The second row is written only when the module's
      // display has more than one row.
      int width = fiskal.getDisplayWidth();
      fiskal.join(join);
      try
      {
        fiskal.displayLine(1, formatDisplayLine(left1, right1, width), Fiskal.ALIGN_LEFT);
        if (fiskal.getDisplayRows()>1)
        {
          fiskal.displayLine(2, formatDisplayLine(left2, right2, width), Fiskal.ALIGN_LEFT);
        }
      }
      finally
      {
        fiskal.unjoin(join);
      }
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }
  }

  private static String formatDisplayLine(String left, String right, int width)
  {
    left = left==null ? "" : left;
    right = right==null ? "" : right;
    if (right.length()>width)
    {
      right = right.substring(0, width);
    }
    // At width 20, the left text "Bread" and the right text "1.20" give space 15, so the line is
    // "Bread", 11 spaces and "1.20". With an empty right text, the left text may use the full
    // width.
    int space = width-right.length()-(right.length()>0 ? 1 : 0);
    if (left.length()>space)
    {
      left = left.substring(0, Math.max(space, 0));
    }
    StringBuilder b = new StringBuilder(left);
    while (b.length()+right.length()<width)
    {
      b.append(' ');
    }
    return b.append(right).toString();
  }

  public static void displayIdle()
  {
    Display display = KasaShare.display2;
    try
    {
      if (display!=null && display.isOpened())
      {
        display.displayIdle();
      }
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }
    Fiskal fiskal = KasaShare.fiskal;
    if (fiskal==null || !fiskal.isOpened() || !fiskal.hasCommand(Fiskal.CMD_DISPLAY))
    {
      return;
    }
    final String join = "Display";
    try
    {
      fiskal.join(join);
      try
      {
        fiskal.displayIdle();
      }
      finally
      {
        fiskal.unjoin(join);
      }
    }
    catch (Throwable e)
    {
      TngUtilities.exceptionLog(e);
    }
  }

  /**
   * True when the module has the VAT rate.
   */
  public static boolean verifyTax(BigDecimal sadzbaDph)
  {
    // A null rate is rejected without asking the module.
    if (sadzbaDph==null)
    {
      return false;
    }
    return KasaShare.fiskal.hasTax(sadzbaDph);
  }

  public static void getAndShowFreeMemoryInJoin()
    throws
      Exception
  {
    Fiskal fiskal = KasaShare.fiskal;
    if (!fiskal.hasCommand(Fiskal.CMD_FREE_MEMORY))
    {
      return;
    }
    // The module decides what counts as low; this method only shows the warning.
    int free = fiskal.getFreeMemory();
    if (fiskal.isFreeMemoryLow(free))
    {
      TngSwing.msgWarning(Nat.x("Vo fiškálnom module dochádza pamäť, voľných je %1%", free));
    }
  }

  /**
   * Shows the module's warnings and a missing daily closing.
   */
  public static void fiskalCheckInJoin()
    throws
      Exception
  {
    Fiskal fiskal = KasaShare.fiskal;
    if (fiskal.hasCommand(Fiskal.CMD_GET_WARNINGS))
    {
      ArrayList<String> warnings = new ArrayList<String>();
      fiskal.getWarnings(warnings);
      // Each warning is shown in its own dialog, one after another.
      for (int i=0;i<warnings.size();i++)
      {
        TngSwing.msgWarning(warnings.get(i));
      }
    }
    if (fiskal.hasCommand(Fiskal.CMD_NEED_REPORT_DZ) && fiskal.needReportDZ())
    {
      TngSwing.msgWarning(Nat.x("Fiškálny modul %1 potrebuje vykonať dennú uzávierku", fiskal.getName()));
    }
  }
}
