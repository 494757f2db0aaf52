/*
 * The fields are public and filled by a terminal operation. clear sets all six back to false or
 * null, so one instance can be reused.
 */
package devices;

import java.math.BigDecimal;

/**
 * Outcome of one terminal operation.
 */
public class TerminalResult {

	public boolean success;
	public String autrCode;
	public String operator;
	public String customer;
	public BigDecimal price;
	public String info;

	public TerminalResult() {
	}

	public void clear() {
		success = false;
		autrCode = null;
		operator = null;
		customer = null;
		price = null;
		info = null;
	}
}
