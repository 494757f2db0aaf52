/*
 * Shows one document without goods rows through PanelDokladHeader, with two actions. F4 prints a
 * copy, or runs the late print for a document in state F that is not deleted, and F8 cancels such
 * an unprinted document. setData must be called before showing: it resets the updated flag, and
 * refresh sets the header, button text and visibility from the voucher. The late print is routed
 * to the dialog matching the document type, and a successful late print or cancel sets updated so
 * the caller can tell something changed.
 */
package panels.tables;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import kasa.FiskalUtilities;
import kasa.KasaUtilities;
import kasa.Voucher;

import library.Nat;

import panels.PanelUhradaFaktury;
import panels.PanelVklad;
import panels.TngPanel;
import panels.buttons.ToolsButtonDefault;
import panels.plugin.PanelFoodKredit;
import panels.plugin.PanelTalosKredit;
import panels.plugin.PanelZreb;
import panels.terminal.PanelUnikasaTerminal;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButtonCancel;

/**
 * One document without goods rows (deposit, withdrawal, UniKasa, invoice payment, credit, lottery
 * payout): its header, a copy or the late print of an unprinted one (F4), and the cancel of an
 * unprinted one (F8).
 */
public class PanelDokladSingleView extends TngPanel {
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private PanelDokladHeader panelHeader = new PanelDokladHeader();
  private ToolsButtonDefault jCopyOrDodatocne = new ToolsButtonDefault();
  private ToolsButtonDefault jZrus = new ToolsButtonDefault();
  private TngButtonCancel jCancel = new TngButtonCancel();
  private Voucher voucher;
  /**
   * Set after a successful late print or cancel and reset by setData; the caller reads it through
   * isUpdated.
   */
  private boolean updated;

  public PanelDokladSingleView() {
    try {
      jbInit();
    }
    catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Doklad"));
    jCopyOrDodatocne.setIcon(Icons.getIcon("fiscal.png"));
    jCopyOrDodatocne.setHitKey(KeyEvent.VK_F4);
    jCopyOrDodatocne.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jCopyOrDodatocne_actionPerformed();
      }
    });
    jZrus.setText(Nat.x("Zrušiť"));
    jZrus.setIcon(Icons.getIcon("delete.png"));
    jZrus.setHitKey(KeyEvent.VK_F8);
    jZrus.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        zrusDoklad();
      }
    });
    jCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dlgCancelAction();
      }
    });
    add(panelHeader, new GridBagConstraints(0, 0, 4, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
    add(jCopyOrDodatocne, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
    add(jZrus, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
    add(jCancel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  public boolean doBeforeShow() {
    // The dialog has no buttons of its own, so its close (X) and Esc go through this one.
    dlgCloseButton(jCancel);
    return true;
  }

  public void setData(Voucher voucher) {
    this.voucher = voucher;
    updated = false;
    refresh();
  }

  private void refresh() {
    panelHeader.refreshHeader(voucher);
    // State F marks an unprinted document; a deleted one never counts as unprinted and offers
    // neither action.
    boolean unprinted = voucher.flgstav == 'F' && !voucher.zmazany;
    jCopyOrDodatocne.setText(unprinted ? Voucher.DODATOCNE_OPERATION_NAME : Nat.x("Kópia dokladu"));
    jCopyOrDodatocne.setVisible(!voucher.zmazany);
    jZrus.setVisible(unprinted);
    setOptimalSize();
  }

  private void jCopyOrDodatocne_actionPerformed() {
    // The button is hidden for deleted documents, so state F here is the unprinted case from
    // refresh.
    if (voucher.flgstav == 'F') {
      // A refused or failed late print leaves the flag and the view unchanged.
      if (!printDodatocne())
        return;
      updated = true;
      // Refresh re-reads the voucher so the header and buttons match it after the print.
      refresh();
    }
    else {
      // The copy is told whether the sum is negative, together with the numbers that identify the
      // document.
      FiskalUtilities.copyAnyDocument(voucher.typdokladu, voucher.suma.signum() < 0, voucher.uzavd,
          voucher.dandoklad, voucher.datum, voucher.xx);
    }
  }

  /**
   * The late print goes through the dialog that made the document. A deposit or withdrawal with a
   * customer card is a Talos credit.
   */
  private boolean printDodatocne() {
    char t = voucher.typdokladu;
    boolean karta = voucher.zakaznik != null && voucher.zakaznik.isKarta();
    // The card test must come first, because a deposit with a card would otherwise go to
    // PanelVklad; a withdrawal without a card matches nothing and ends at the warning.
    if ((t == Voucher.TYP_VKLAD || t == Voucher.TYP_VYBER) && karta)
      return PanelTalosKredit.runModalDodatocne(voucher);
    if (t == Voucher.TYP_VKLAD)
      return PanelVklad.runModalDodatocne(voucher);
    if (t == Voucher.TYP_UNIKASA)
      return PanelUnikasaTerminal.runModalDodatocne(voucher);
    if (t == Voucher.TYP_UHRADA_FAKTURY)
      return PanelUhradaFaktury.runModalDodatocne(voucher);
    if (t == Voucher.TYP_FOOD_KREDIT)
      return PanelFoodKredit.runModalDodatocne(voucher);
    if (t == Voucher.TYP_ZREB)
      return PanelZreb.runModalDodatocne(voucher);
    return TngSwing.msgWarning(Nat.x("Pre tento typ dokladu nie je možná dodatočná tlač dokladu"));
  }

  private void zrusDoklad() {
    // Nothing changes if the cancel is not done; on success the dialog closes with updated set.
    if (!KasaUtilities.zrusDoklad(voucher))
      return;
    updated = true;
    dlgCancelAction();
  }

  public boolean isUpdated() {
    return updated;
  }

  /**
   * A single document gets no storno document here, so nothing is ever inserted.
   */
  public boolean isInserted() {
    return false;
  }

  public String getInsertedXx() {
    return null;
  }
}
