/*
 * Stand-in for the bysquare encoder library (PAY by square), which no registry serves.
 */
package com.bysquare.document.pay;

import java.util.ArrayList;

public class BankAccounts extends ArrayList<BankAccount> {

  private static final long serialVersionUID = 1L;
}
