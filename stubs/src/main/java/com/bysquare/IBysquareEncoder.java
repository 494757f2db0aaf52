/*
 * Stand-in for the bysquare encoder library (PAY by square), which no registry serves.
 * Written from the public PAY by square format description.
 */
package com.bysquare;

import com.bysquare.document.pay.Pay;

public interface IBysquareEncoder {

  /** The text placed in the QR code. */
  String encodeDocumentToString(Pay pay) throws Exception;
}
