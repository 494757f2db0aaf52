/*
 * Stand-in for the bysquare encoder library (PAY by square), which no registry serves.
 */
package com.bysquare.document.pay;

import java.util.Date;
import java.util.List;

/**
 * Holds one payment's values as plain fields with no checks or defaults; BysquareEncoder.serialize
 * reads them in the order of the format, writes each null as an empty field and ORs the option
 * codes together.
 */
public class Payment {

  private List<PaymentOption> paymentOptions;
  private Double amount;
  private String currencyCode;
  private Date paymentDueDate;
  private String variableSymbol;
  private String constantSymbol;
  private String specificSymbol;
  private String originatorsReferenceInformation;
  private String paymentNote;
  private BankAccounts bankAccounts;
  private String beneficiaryName;
  private String beneficiaryAddressLine1;
  private String beneficiaryAddressLine2;

  public List<PaymentOption> getPaymentOptions() { return paymentOptions; }
  public void setPaymentOptions(List<PaymentOption> paymentOptions) { this.paymentOptions = paymentOptions; }
  public Double getAmount() { return amount; }
  public void setAmount(Double amount) { this.amount = amount; }
  public String getCurrencyCode() { return currencyCode; }
  public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
  public Date getPaymentDueDate() { return paymentDueDate; }
  public void setPaymentDueDate(Date paymentDueDate) { this.paymentDueDate = paymentDueDate; }
  public String getVariableSymbol() { return variableSymbol; }
  public void setVariableSymbol(String variableSymbol) { this.variableSymbol = variableSymbol; }
  public String getConstantSymbol() { return constantSymbol; }
  public void setConstantSymbol(String constantSymbol) { this.constantSymbol = constantSymbol; }
  public String getSpecificSymbol() { return specificSymbol; }
  public void setSpecificSymbol(String specificSymbol) { this.specificSymbol = specificSymbol; }
  public String getOriginatorsReferenceInformation() { return originatorsReferenceInformation; }
  public void setOriginatorsReferenceInformation(String s) { this.originatorsReferenceInformation = s; }
  public String getPaymentNote() { return paymentNote; }
  public void setPaymentNote(String paymentNote) { this.paymentNote = paymentNote; }
  public BankAccounts getBankAccounts() { return bankAccounts; }
  public void setBankAccounts(BankAccounts bankAccounts) { this.bankAccounts = bankAccounts; }
  public String getBeneficiaryName() { return beneficiaryName; }
  public void setBeneficiaryName(String beneficiaryName) { this.beneficiaryName = beneficiaryName; }
  public String getBeneficiaryAddressLine1() { return beneficiaryAddressLine1; }
  public void setBeneficiaryAddressLine1(String s) { this.beneficiaryAddressLine1 = s; }
  public String getBeneficiaryAddressLine2() { return beneficiaryAddressLine2; }
  public void setBeneficiaryAddressLine2(String s) { this.beneficiaryAddressLine2 = s; }
}
