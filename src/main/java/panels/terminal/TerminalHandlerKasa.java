/*
 * Implements TerminalHandler so the payment terminal's callbacks reach the cash register's UI and
 * fiscal printer. Errors and messages appear as Swing dialogs, and terminal documents are printed
 * through KasaShare.fiskal, joined and unjoined around each attempt. Questions run on the event
 * thread in a modal PanelAskWithOptions.
 */
package panels.terminal;

import devices.Fiskal;
import devices.TerminalHandler;

import javax.swing.SwingUtilities;

import kasa.FiskalUtilities;
import kasa.KasaShare;

import library.Nat;

import panels.TngDlg;

import swing.TngSwing;

public class TerminalHandlerKasa implements TerminalHandler {

  public void doError(Throwable e) {
    TngSwing.exceptionShow(e);
  }

  public void doError(String error) {
    TngSwing.msgError(error);
  }

  public void doInfo(String text) {
    TngSwing.msgInfo(text);
  }

  /**
   * Returns null after a successful print, or the text of the last exception when the user stops
   * retrying. Without feed a newline is appended and FLAG_NONE is used, while with feed the
   * printer feeds and cuts.
   */
  public String doPrint(String document, boolean feed) {
    String error = null;
    Fiskal fiskal = KasaShare.fiskal;
    if (!feed) document += "\n";
    while (true) {
      try {
        fiskal.join("Terminal Document");
        fiskal.printText(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), document,
                feed ? Fiskal.FLAG_FEED_AND_CUT : Fiskal.FLAG_NONE);
        fiskal.unjoin("Terminal Document");
        error = null;
        break;
      } catch (Throwable e) {
        error = e.toString();
        fiskal.unjoin("Terminal Document");
        TngSwing.exceptionShow(e);
        if (TngSwing.msgAsk(Nat.x("Potvrdenka nebola vytlačená. Opakovať?"))) {
          continue;
        }
        break;
      }
    }
    return error;
  }

  /**
   * Makes a single attempt and lets exceptions reach the caller, but the finally block always
   * releases the device.
   */
  public void doPrintImmediate(String document, long timeEnds) throws Exception {
    Fiskal fiskal = KasaShare.fiskal;
    try {
      fiskal.join("Terminal Immediate Document");
      fiskal.printText(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(),
              document, Fiskal.FLAG_FEED_AND_CUT);
    } finally {
      fiskal.unjoin("Terminal Immediate Document");
    }
  }

  /**
   * invokeAndWait blocks the terminal's thread until the dialog on the event thread closes. The
   * local Result class carries the answer out, because the anonymous Runnable cannot assign to a
   * local variable.
   */
  public char doAsk(final String question, final String[] options, final String keys, final long timeEnds)
          throws Exception {
    class Result {
      char returnOption;
    }
    final Result result = new Result();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        result.returnOption = doAskUnsafe(question, options, keys, timeEnds);
      }
    });
    return result.returnOption;
  }

  private char doAskUnsafe(String question, String[] options, String keys, long timeEnds) {
    PanelAskWithOptions p = new PanelAskWithOptions();
    p.setData(question, options, keys, timeEnds);
    TngDlg.runModal(p, TngDlg.FLAG_CANCEL);
    return p.getSelectedKey();
  }

  /**
   * Returns true when the configuration turns off printing of the terminal confirmation.
   */
  public boolean noPrintPay() {
    return !KasaShare.config.tlacTerminalPotvrdenka;
  }

}
