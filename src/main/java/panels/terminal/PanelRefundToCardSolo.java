/*
 * Refunds an amount to a bank card without any voucher. doSave takes a positive amount, asks for
 * confirmation, sends it to PayTerminalUtilities.refundToCardSolo, and reports the amount and the
 * authorisation code.
 */
package panels.terminal;

import devices.TerminalResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.KasaShare;
import kasa.PayTerminalUtilities;
import kasa.Pokladnik;

import library.Nat;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextFieldBigDecimal;

/**
 * A refund to a bank card outside a sale: the amount goes straight to the payment terminal.
 */
public class PanelRefundToCardSolo extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelSuma = new TngLabel();
  private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

  public PanelRefundToCardSolo()
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Samostatné vrátenie sumy na bankovú kartu"));
    jLabelSuma.setText(Nat.x("Suma"));
    add(jLabelSuma, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jSuma.setFieldSize(11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    setOptimalSize();
  }

  /** a manager with a ready terminal and printer */
  public boolean isPossible()
  {
    if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER))
      return false;
    return PayTerminalUtilities.checkTerminalAndPrinter();
  }

  @Override
  public boolean doSave() throws Exception
  {
    BigDecimal suma = jSuma.getBigDecimal();
    // Zero and negative amounts are rejected; the refund is entered as a positive number.
    if (suma.signum() <= 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma);
    // Declining the question returns false before the terminal is touched.
    if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte vrátiť sumu %1 na bankovú kartu?", suma)))
      return false;
    TerminalResult res = new TerminalResult();
    if (!PayTerminalUtilities.refundToCardSolo(suma, res))
      return false;
    // Shows res.price when the terminal reported one, otherwise the entered amount.
    TngSwing.msgInfo(Nat.x("Suma %1 bola vrátená na kartu, autorizačný kód %2", res.price != null ? res.price : suma, res.autrCode));
    return true;
  }
}
