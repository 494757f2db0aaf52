/*
 * Stand-in for the bysquare encoder library (PAY by square), which no registry serves.
 */
package com.bysquare.document.pay;

/** The PAY document: its payments. */
public class Pay {

  private Payments payments = new Payments();

  public Payments getPayments() {
    return payments;
  }

  public void setPayments(Payments payments) {
    this.payments = payments == null ? new Payments() : payments;
  }
}
