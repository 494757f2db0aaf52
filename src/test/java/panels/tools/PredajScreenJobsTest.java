/*
 * Each test runs on a fresh database with goods, prices, barcodes and pckasapokl copied, the
 * configuration loaded and ADMIN as cashier, and builds the sale screen through screen(). A 100 ms
 * Swing timer answers dialogs in a fixed priority. A shown JOptionPane goes first, then the
 * quantity dialog, which gets mnozstvo, then the item note dialog, which gets poznamka. Key
 * presses go through KasaShare.fkeys to the control panel, so the tests depend on the default key
 * binding. Tests steer the answers by changing mnozstvo or poznamka, or by stopping the timer.
 */
package panels.tools;

import static kasa.TestDb.edt;
import static kasa.TestDb.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import kasa.KasaShare;
import kasa.Pokladnik;
import kasa.TestDb;
import kasa.Voucher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import panels.PanelMnozstvo;
import panels.PanelPoznamkaPolozka;

import swing.component.TngTextFieldBigDecimal;
import swing.table.TngTableModelSql;

import panels.tables.PanelCennikSelect;

/**
 * The sale screen as Kasa builds it (ToolsPanelPredaj, its layout and ToolsPanelPredajControl) on
 * the Oracle stand-in; its dialogs are answered from a Swing timer as a cashier would.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PredajScreenJobsTest
{
  private Timer cashier;
  private final List<String> messages = new ArrayList<String>();
  /**
   * The quantity the timer enters: "3" is the quantity F9 gives goods 1001 in the first test.
   */
  private String mnozstvo = "3";
  private String poznamka = "";

  @BeforeEach
  void setUp() throws Exception
  {
    TestDb.open();
    TestDb.importTables("tovary", "tovceny", "tovbarcode", "pckasapokl");
    KasaShare.loadOnlyConfig(true);
    KasaShare.setPokladnik(Pokladnik.loadByLogin(KasaShare.connectionLocal, "ADMIN"));
    cashier = new Timer(100, e -> {
      if (answerMessage())
        return;
      PanelMnozstvo mn = findShowing(PanelMnozstvo.class);
      if (mn != null)
      {
        find(mn, TngTextFieldBigDecimal.class, c -> true).setBigDecimal(new BigDecimal(mnozstvo));
        // OK is pressed through invokeLater, so the tick returns first and dlgOkAction runs after
        // the value is in the field.
        SwingUtilities.invokeLater(mn::dlgOkAction);
        return;
      }
      PanelPoznamkaPolozka pp = findShowing(PanelPoznamkaPolozka.class);
      if (pp != null)
      {
        // The editable text field is chosen, so read-only fields in the note dialog are skipped.
        find(pp, JTextField.class, c -> c.isEditable()).setText(poznamka);
        SwingUtilities.invokeLater(pp::dlgOkAction);
      }
    });
    cashier.start();
  }

  @AfterEach
  void tearDown()
  {
    cashier.stop();
  }

  /** A shown message is answered first: yes to a question, OK otherwise. */
  private boolean answerMessage()
  {
    JOptionPane pane = findShowing(JOptionPane.class);
    if (pane == null)
      return false;
    messages.add(String.valueOf(pane.getMessage()));
    pane.setValue(pane.getOptionType() == JOptionPane.YES_NO_OPTION ? JOptionPane.YES_OPTION : JOptionPane.OK_OPTION);
    return true;
  }

  private static <T> T findShowing(Class<T> type)
  {
    for (Window w : Window.getWindows())
    {
      // Only showing JDialogs are searched, in Window.getWindows order, and the first match wins.
      T t = w instanceof JDialog && w.isShowing() ? find(w, type, c -> true) : null;
      if (t != null)
        return t;
    }
    return null;
  }

  /** As Kasa.afterShow and Kasa.configChanged. */
  private static ToolsPanelPredaj screen()
  {
    // The steps mirror the program: initialize builds the components, loadMeasures lays out the
    // screen and configChanged applies the loaded configuration.
    ToolsPanelPredaj p = new ToolsPanelPredaj();
    p.initialize();
    p.jPredajLayout.loadMeasures(p);
    p.configChanged();
    return p;
  }

  private static void key(ToolsPanelPredaj p, int keyCode, int modifiers)
  {
    // The key is mapped to its function through the current layout, as a real key press would be.
    p.jPanelControl.actionFkey(KasaShare.fkeys.findByKey(keyCode, modifiers));
  }

  private static void assertNum(String expected, BigDecimal actual)
  {
    // compareTo ignores scale, so "3" matches 3.000.
    assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
  }

  @Test
  void goodsByCodeAndBarcodeThenQuantityAndDeleteThroughTheFunctionKeys() throws Exception
  {
    edt(() -> {
      ToolsPanelPredaj p = screen();
      // the F-key grid is built before the first key press
      assertTrue(p.jPanelControl.getFKeys().length > 0);
      Voucher v = p.getVoucher();
      assertTrue(p.insertRow("1001"));
      key(p, KeyEvent.VK_F9, 0);
      // A leading # makes the text a barcode, and this one is expected to add goods 1002.
      assertTrue(p.insertRow("#8580000000023"));
      assertEquals("1002", v.get(1).tovar.kod);
      // With both items the total is 1.35. After F10 only 3 units of 1001 remain at 0.36, that is
      // 0.12 each, so 1002 contributed 0.99, the price the price-list test also expects.
      assertNum("1.35", v.calcSuma());
      // F10 removes goods 1002 after a question containing "zmazať", which the timer answers with
      // yes.
      key(p, KeyEvent.VK_F10, 0);
      assertEquals(1, v.count());
      assertNum("3", v.get(0).mnozstvo);
      assertNum("0.36", v.calcSuma());
      assertTrue(messages.get(0).contains("zmazať"), messages.toString());
    });
  }

  @Test
  void unknownCodeAndZeroQuantityAreRefused() throws Exception
  {
    edt(() -> {
      ToolsPanelPredaj p = screen();
      // An unknown code and an unknown barcode are both refused without adding an item, and each
      // message must name what was typed.
      assertTrue(!p.insertRow("9999"));
      assertTrue(!p.insertRow("#1234567890123"));
      assertEquals(0, p.getVoucher().count());
      assertTrue(p.insertRow("1001"));
      assertTrue(messages.toString().contains("9999") && messages.toString().contains("1234567890123"), messages.toString());
      messages.clear();
      // The shared timer is stopped so its quantity 3 cannot interfere, and a local timer answers
      // this F9 instead.
      cashier.stop();
      // the zero quantity is refused with its message, then the cashier cancels
      Timer t = new Timer(100, e -> {
        if (answerMessage())
          return;
        PanelMnozstvo mn = findShowing(PanelMnozstvo.class);
        if (mn != null)
        {
          find(mn, TngTextFieldBigDecimal.class, c -> true).setBigDecimal(BigDecimal.ZERO);
          // On the first tick the dialog gets zero and OK. The refusal message then lands in
          // messages, so later ticks cancel through the TngDlg holding the panel, and the quantity
          // stays 1.
          if (messages.isEmpty())
            SwingUtilities.invokeLater(mn::dlgOkAction);
          else
            SwingUtilities.invokeLater(((panels.TngDlg) SwingUtilities.getWindowAncestor(mn))::buttonCancelAction);
        }
      });
      t.start();
      try
      {
        key(p, KeyEvent.VK_F9, 0);
      }
      finally
      {
        // Stopped in finally so a failing key press leaves no timer running.
        t.stop();
      }
      assertNum("1", p.getVoucher().get(0).mnozstvo);
      assertTrue(messages.toString().contains("Zadajte množstvo"), messages.toString());
    });
  }

  @Test
  void mandatoryNoteOfAChangedPriceIsAskedForAndKept() throws Exception
  {
    // With this flag set, an item whose cenaChanged is true must get a note through Shift+F8.
    KasaShare.config.povinnaPoznamkaPriZlave = true;
    edt(() -> {
      ToolsPanelPredaj p = screen();
      assertTrue(p.insertRow("1001"));
      p.getVoucher().get(0).cenaChanged = true;
      // an empty note is refused with its message, a filled one is kept
      poznamka = "";
      // For the first 700 ms the timer enters an empty note, which is refused with a message.
      // After that, ticks enter "výmena", which is kept on the item.
      Timer fill = new Timer(700, e -> poznamka = "výmena");
      fill.setRepeats(false);
      fill.start();
      key(p, KeyEvent.VK_F8, KeyEvent.SHIFT_MASK);
      assertTrue(messages.toString().contains("musí mať zadanú poznámku"), messages.toString());
      assertEquals("výmena", p.getVoucher().get(0).poznamka);
    });
  }

  @Test
  void priceListModelFiltersGoodsWithPriceAndBarcodeOnTheStandIn() throws Exception
  {
    edt(() -> {
      // as KasaUtilities.cennik with the code typed into the sale screen as the filter
      PanelCennikSelect c = new PanelCennikSelect(true, false);
      c.setData("1", null, null, null, true, KasaShare.connectionLocal, null);
      // The filter works as typed code or EAN. The single row's values are joined so that the
      // code, the price 0.99 and the barcode can all be checked.
      c.setFilterKodOrEan("1002");
      c.tableRefresh();
      TngTableModelSql m = c.getTable().getTableModel();
      assertEquals(1, m.getRowCount());
      String row = "";
      for (int i = 0; i < m.getColumnCount(); i++)
        row += m.getValueAt(0, i) + "|";
      assertTrue(row.contains("1002") && row.contains("0.99") && row.contains("8580000000023"), row);
    });
  }
}
