package panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import swing.TngValidationError;

/**
 * TngDlg leads a TngPanel through show, check, save and cancel; a refused step keeps the dialog open.
 */
@Timeout(30)
class TngDlgTest {

  /** A panel that refuses the first try to save and to cancel, and counts the calls. */
  static class Panel extends TngPanel {
    int shown, validated, saved, cancelled;

    @Override
    public void doAfterShow() {
      shown++;
    }

    @Override
    public void doValidate(TngValidationError errors) {
      validated++;
    }

    @Override
    public boolean doSave() {
      return ++saved > 1;
    }

    @Override
    public boolean doCancel() {
      return ++cancelled > 1;
    }
  }

  /** While the dialog is open, sends it an action twice. */
  private static void pressTwice(Consumer<TngDlg> action) {
    Timer t = new Timer(200, null);
    t.addActionListener(e -> {
      for (Window w : Window.getWindows())
        if (w instanceof TngDlg && w.isShowing()) {
          t.stop();
          action.accept((TngDlg) w);
          SwingUtilities.invokeLater(() -> action.accept((TngDlg) w));
          return;
        }
    });
    t.start();
  }

  @Test
  void okRunsValidateAndSaveUntilSaveSucceeds() throws Exception {
    Panel p = new Panel();
    pressTwice(TngDlg::buttonOkAction);
    boolean[] r = new boolean[1];
    SwingUtilities.invokeAndWait(() -> r[0] = TngDlg.runModal(p, TngDlg.FLAG_OK | TngDlg.FLAG_CANCEL));
    assertTrue(r[0]);
    assertEquals(1, p.shown);
    assertEquals(2, p.validated);
    assertEquals(2, p.saved);
    assertEquals(0, p.cancelled);
  }

  @Test
  void cancelClosesOnlyWhenThePanelAgrees() throws Exception {
    Panel p = new Panel();
    pressTwice(TngDlg::buttonCancelAction);
    boolean[] r = new boolean[1];
    SwingUtilities.invokeAndWait(() -> r[0] = TngDlg.runModal(p, TngDlg.FLAG_OK | TngDlg.FLAG_CANCEL));
    assertFalse(r[0]);
    assertEquals(2, p.cancelled);
    assertEquals(0, p.saved);
  }
}
