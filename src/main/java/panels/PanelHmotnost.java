/*
 * Weighs goods. After startReading, a Swing timer polls the shared scale every 300 ms and shows
 * the weight and a status text. It keeps a weight only while the scale reports stable. doSave
 * accepts that stable weight if it is positive and stops polling, and a cancel also stops it. The
 * timer also stops when the window is no longer displayable or a read fails.
 */
package panels;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.Timer;

import kasa.KasaShare;
import kasa.Scale;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngLabel;

/**
 * Weighing: the scale is read repeatedly and the weight shown; OK takes the last stable weight.
 */
public class PanelHmotnost extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jHmotnost = new TngLabel();
  private TngLabel jStav = new TngLabel();
  private Timer timer;
  private BigDecimal hmotnost;
  /**
   * Cleared on every successful read, so only the latest reading counts: an unstable reading after
   * a stable one drops the stable value.
   */
  private BigDecimal stable;

  public PanelHmotnost() {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Váženie"));
    jHmotnost.changeFontAbsolute(Font.BOLD, 36);
    jHmotnost.setText(Nat.nox("-,--- kg"));
    jStav.setText(" ");
    add(jHmotnost, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 5, 20), 0, 0));
    add(jStav, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    setOptimalSize();
  }

  /**
   * Nothing is read until this is called; the Swing timer fires on the event thread, so readWeight
   * can update the labels directly.
   */
  public void startReading() {
    timer = new Timer(300, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        readWeight();
      }
    });
    timer.start();
  }

  private void stopReading() {
    if (timer != null)
      timer.stop();
  }

  private void readWeight() {
    // Stops polling once the window has been disposed without going through save or cancel, so the
    // scale is not read for a closed dialog.
    if (getTopLevelAncestor() != null && !getTopLevelAncestor().isDisplayable()) {
      stopReading();
      return;
    }
    try {
      Scale scale = KasaShare.scaleCasEd.readWeight();
      stable = null;
      // The first matching state wins; a reading that fits none of the four leaves the old status
      // text and keeps stable null.
      if (scale.isOverweight())
        jStav.setText(Nat.x("Váha je preťažená"));
      else if (scale.isUnderweight())
        jStav.setText(Nat.x("Na váhe nie je minimálne požadovaná hmotnosť"));
      else if (scale.isUnstable())
        jStav.setText(Nat.x("Váha nie je stabilizovaná"));
      else if (scale.isStable()) {
        stable = scale.getWeight();
        jStav.setText(Nat.x("Hmotnosť je stabilná"));
      }
      // The weight is shown with three decimals even when it is not stable, so the cashier sees it
      // settle.
      if (scale.getWeight() != null)
        jHmotnost.setText(TngUtilities.numberToString(scale.getWeight(), 3) + " kg");
    }
    catch (Throwable e) {
      // A failure stops the timer for good; the dialog stays open and shows the error text.
      stopReading();
      jStav.setText(Nat.x("Chyba pri vážení tovaru") + ": " + e.getMessage());
    }
  }

  @Override
  public boolean doSave() throws Exception {
    // Zero or negative weights are refused even when the scale reports them as stable.
    if (stable == null || stable.signum() <= 0)
      return TngSwing.msgNovalid(Nat.x("Váha nie je stabilizovaná"));
    hmotnost = stable;
    stopReading();
    return true;
  }

  @Override
  public boolean doCancel() throws Exception {
    stopReading();
    return true;
  }

  public BigDecimal getHmotnost() {
    return hmotnost;
  }
}
