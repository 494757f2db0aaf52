/*
 * Stand-in for the bysquare encoder library (PAY by square), which no registry serves.
 */
package com.bysquare.document.pay;

public class BankAccount {

  private String iban;
  private String bic;

  public String getIBAN() {
    return iban;
  }

  public void setIBAN(String iban) {
    this.iban = iban == null ? null : iban.replace(" ", "").toUpperCase();
  }

  public String getBIC() {
    return bic;
  }

  public void setBIC(String bic) {
    this.bic = bic;
  }
}
