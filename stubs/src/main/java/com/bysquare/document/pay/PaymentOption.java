/*
 * Stand-in for the bysquare encoder library (PAY by square), which no registry serves.
 */
package com.bysquare.document.pay;

/** Payment options with their bit codes. */
public enum PaymentOption {
  paymentorder(1), standingorder(2), directdebit(4);

  private final int code;

  PaymentOption(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
