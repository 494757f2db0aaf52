/*
 * Collects an amount and an optional cashback for a VoucherPlatba and charges them through the
 * terminal. runModal calls setData, which stores platba, negative, sumaLimit and vs and fills the
 * fields. The dialog's doSave then checks the sign and the limit, calls the overridable
 * runTerminal with the absolute amount, and writes the result back into platba. Subclasses change
 * only isCashback and runTerminal, so the checks and the write-back are shared. platba is changed
 * only after runTerminal returns true.
 */
package panels.terminal;

import devices.TerminalResult;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import kasa.PayTerminalUtilities;
import kasa.VoucherPlatba;

import library.Nat;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextFieldBigDecimal;

/**
 * Bank card payment through the payment terminal. doSave checks the amount against the remaining
 * sum, runs the terminal and, when the terminal has authorised it, writes the amount (cashback
 * included) and the authorisation into the payment. The refund and meal card dialogs extend it.
 */
public class PanelPlatbaCardPay extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelLimit = new TngLabel();
  private TngLabel jLabelSuma = new TngLabel();
  private TngLabel jLabelCashback = new TngLabel();
  private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();
  private TngTextFieldBigDecimal jCashback = new TngTextFieldBigDecimal();

  /**
   * The payment edited in place. setData shows its suma, and a successful doSave overwrites its
   * suma, cashback and terminal authorisation.
   */
  protected VoucherPlatba platba;
  /**
   * True for refunds: the entered amount must then be below zero, and the charged amount is
   * negated before it is stored.
   */
  protected boolean negative;
  /**
   * Remaining amount allowed for this kind of payment. null means no limit, and it is compared by
   * absolute value, so its sign does not matter.
   */
  protected BigDecimal sumaLimit;
  /**
   * Passed to the terminal by the card payment and card refund calls.
   */
  protected String vs;

  public PanelPlatbaCardPay()
  {
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    jLabelLimit.setText("?");
    jLabelSuma.setText(Nat.x("Suma"));
    jLabelCashback.setText(Nat.x("Cashback"));
    add(jLabelLimit, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
    add(jLabelSuma, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    add(jSuma, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    add(jLabelCashback, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    add(jCashback, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Only jSuma gets the '±' argument; it is the field that must hold negative amounts for
    // refunds, while jCashback is set up without it.
    jSuma.setFieldSize('\u00B1', 11, 2);
    jSuma.setMinDecimals(2);
    jSuma.setColumns(12);
    jCashback.setFieldSize(11, 2);
    jCashback.setMinDecimals(2);
    jCashback.setColumns(12);
    jLabelLimit.changeFontRelative(Font.BOLD, 1.1f);
  }

  /** cashback is offered only with a card payment */
  protected boolean isCashback()
  {
    return true;
  }

  /** runs the terminal for the amount (positive); false when it did not go through */
  protected boolean runTerminal(BigDecimal suma, BigDecimal cashback, TerminalResult res)
  {
    // Example: suma 20.00 with cashback 5.00 asks the terminal for 25.00 in total, of which 5.00
    // is cashback. With no cashback, only suma is sent.
    BigDecimal withCashback = cashback == null ? suma : suma.add(cashback);
    return PayTerminalUtilities.payFromCard(withCashback, cashback, vs, res);
  }

  @Override
  public boolean doSave() throws Exception
  {
    BigDecimal suma = jSuma.getBigDecimal();
    if (suma.signum() == 0)
      return TngSwing.msgNovalid(Nat.x("Zadajte sumu"), jSuma);
    if (!negative && suma.signum() < 0)
      return TngSwing.msgNovalid(Nat.x("Suma musí byť kladná"), jSuma);
    if (negative && suma.signum() > 0)
      return TngSwing.msgNovalid(Nat.x("Suma musí byť záporná"), jSuma);
    // Example: limit 30.00 and an entered refund of -35.00 gives 30.00 < 35.00, so the refund is
    // rejected. An amount equal to the limit passes.
    if (sumaLimit != null && sumaLimit.abs().compareTo(suma.abs()) < 0)
    {
      if (negative)
        return TngSwing.msgNovalid(Nat.x("Suma vrátenia presiahla zostávajúcu sumu vrátenia %1 pre tento druhu platby", TngUtilities.numberToString(sumaLimit)), jSuma);
      return TngSwing.msgNovalid(Nat.x("Suma platby presiahla zostávajúcu sumu %1 pre tento druhu platby", TngUtilities.numberToString(sumaLimit)), jSuma);
    }
    BigDecimal cashback = isCashback() ? jCashback.getBigDecimal() : null;
    // A zero cashback counts as none, so the terminal gets null and platba.cashback is cleared.
    if (cashback != null && cashback.signum() == 0)
      cashback = null;

    TerminalResult res = new TerminalResult();
    // The absolute value is passed, so runTerminal always gets a positive amount, refunds
    // included. On false, nothing in platba has been changed.
    if (!runTerminal(suma.abs(), cashback, res))
      return false;

    // the terminal may have charged another amount than requested
    BigDecimal charged = res.price != null ? res.price : suma.abs();
    // Example: a refund entered as -12.50 with no price from the terminal gives charged 12.50,
    // which is negated back to -12.50.
    if (negative)
      charged = charged.negate();
    platba.cashback = cashback;
    // Example: entered 20.00, cashback 5.00, terminal price 20.00 gives platba.suma 25.00 and
    // platba.cashback 5.00.
    platba.suma = cashback == null ? charged : charged.add(cashback);
    platba.setTerminalAutorization(res.operator, res.customer, res.autrCode);
    return true;
  }

  /**
   * Must run before doSave, which reads platba, negative, sumaLimit and vs. The cashback field
   * always starts empty, and both it and its label are hidden when isCashback is false.
   */
  protected void setData(VoucherPlatba platba, boolean negative, BigDecimal sumaLimit, String vs)
  {
    this.platba = platba;
    this.negative = negative;
    this.sumaLimit = sumaLimit;
    this.vs = vs;
    setTitle(negative ? Nat.x("Vrátenie platby") + " " + platba.getName() : platba.getName());
    jSuma.setBigDecimal(platba.suma);
    jCashback.setBigDecimal(null);
    jLabelCashback.setVisible(isCashback());
    jCashback.setVisible(isCashback());
    // With no limit the label is hidden; otherwise it shows the remaining sum in the refund or the
    // payment wording.
    if (sumaLimit == null)
      jLabelLimit.setVisible(false);
    else if (negative)
      jLabelLimit.setText(Nat.x("Zostávajúca suma pre vrátenie platby tohto druhu je %1", TngUtilities.numberToString(sumaLimit)));
    else
      jLabelLimit.setText(Nat.x("Zostávajúca suma pre platbu tohto druhu je %1", TngUtilities.numberToString(sumaLimit)));
    setOptimalSize();
  }

  /**
   * Opens the dialog for a payment only (negative false); refunds go through the subclass's own
   * runModal.
   */
  public static boolean runModal(VoucherPlatba platba, BigDecimal sumaLimit, String vs)
  {
    PanelPlatbaCardPay p = new PanelPlatbaCardPay();
    p.setData(platba, false, sumaLimit, vs);
    return TngDlg.runModal(p, 19);
  }
}
