/*
 * Stand-in for the bysquare encoder library (PAY by square), which no registry serves.
 */
package com.bysquare.document.pay;

/** The PAY document: an optional invoice id and its payments. */
public class Pay {

  private String invoiceId;
  private Payments payments = new Payments();

  public String getInvoiceId() {
    return invoiceId;
  }

  public void setInvoiceId(String invoiceId) {
    this.invoiceId = invoiceId;
  }

  public Payments getPayments() {
    return payments;
  }

  public void setPayments(Payments payments) {
    this.payments = payments == null ? new Payments() : payments;
  }
}
