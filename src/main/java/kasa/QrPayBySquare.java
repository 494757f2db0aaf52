/*
 * Builds the PAY by square string for a single bank payment order. QrPayData returns null when
 * there is no IBAN or no amount. Otherwise createPayment puts the account from createBankAccount,
 * the amount, currency, due date and the variable and constant symbols into one Payment. That
 * Payment is wrapped in a Pay document, which the bysquare encoder turns into the text for the QR
 * code.
 */
package kasa;

import com.bysquare.BysquareEncoder;
import com.bysquare.IBysquareEncoder;
import com.bysquare.document.pay.BankAccount;
import com.bysquare.document.pay.BankAccounts;
import com.bysquare.document.pay.Pay;
import com.bysquare.document.pay.Payment;
import com.bysquare.document.pay.PaymentOption;
import com.bysquare.document.pay.Payments;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import library.TngUtilities;

// PAY by square
public class QrPayBySquare{

  // ----------------------------------------------------------------------------------------------
  public static String QrPayData (String iban, String bic, BigDecimal amount, String mena, Date splatnost, String vs, String ks) throws Exception{
    // A missing IBAN or amount yields null rather than an exception, so callers must treat null as
    // "no QR data".
    if (TngUtilities.isEmpty (iban)) return null;
    if (amount == null) return null;

    Payment payment = createPayment (iban, bic, amount, mena, splatnost, vs, ks);

    Payments payments = new Payments();
    payments.add (payment);

    Pay pay = new Pay();
    pay.setPayments (payments);

    IBysquareEncoder bySquareEncoder = new BysquareEncoder();
    // The returned string is the encoded document to be rendered as the QR code.
    return bySquareEncoder.encodeDocumentToString (pay);
  }

  // ----------------------------------------------------------------------------------------------
  private static BankAccount createBankAccount (String bankIban, String bankBic){
    BankAccount bankAccount = new BankAccount();
    bankAccount.setIBAN (bankIban);
    bankAccount.setBIC (bankBic);
    return bankAccount;
  }

  // ----------------------------------------------------------------------------------------------
  private static Payment createPayment (String iban, String bic, BigDecimal amount, String currencyCode, Date splatnost, String vs, String ks){
    BankAccounts bankAccounts = new BankAccounts();
    bankAccounts.add (createBankAccount (iban, bic));

    List<PaymentOption> paymentOptions = new ArrayList<>();
    // Only the payment-order option is offered, with a single account.
    paymentOptions.add (PaymentOption.paymentorder);

    Payment payment = new Payment();
    payment.setPaymentOptions (paymentOptions);
    // The amount is passed as a double, so a value such as 12.35 becomes the nearest double and
    // any precision beyond that is lost.
    payment.setAmount (decimalToDouble (amount));
    payment.setCurrencyCode (currencyCode);
    payment.setPaymentDueDate (splatnost);
    payment.setVariableSymbol (vs);
    payment.setConstantSymbol (ks);
    payment.setBankAccounts (bankAccounts);

    return payment;
  }

  // ----------------------------------------------------------------------------------------------
  private static Double decimalToDouble (BigDecimal value){
    // A null value passes through as null instead of throwing.
    return value == null ? null : Double.valueOf (value.doubleValue());
  }
}
