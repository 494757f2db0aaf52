/*
 * Common contract of payment terminal drivers: open and close manage the link, the can queries
 * tell the till which operations the device offers, and each operation fills a TerminalResult and
 * shows progress on the Consolable.
 */
package devices;

import java.math.BigDecimal;
import java.util.List;

/**
 * Payment terminal. Operations never throw: they report through TerminalResult and the
 * terminal's TerminalHandler.
 */
public interface Terminal {

	boolean isOpened();
	void open() throws Exception;
	void close();
	String getName();
	String getInfo();

	/**
	 * In TerminalAxa, true while codes of the current session await realize or unrealize;
	 * standalone commands such as reports are refused then.
	 */
	boolean needRealize();
	boolean canPayMeal();
	boolean canPayCheque();
	boolean canTopMobile();
	boolean canLastTransaction();
	boolean canActualize();

	void cardPay(BigDecimal valueWithCashback, BigDecimal cashback, String vs, TerminalResult res, Consolable console);
	void cardRefund(BigDecimal value, String vs, TerminalResult res, Consolable console);
	void cardRefundSolo(BigDecimal value, TerminalResult res, Consolable console);
	void cardRevert(String autrCode, BigDecimal value, TerminalResult res, Consolable console);
	void mealPay(BigDecimal value, TerminalResult res, Consolable console);
	void mealRevert(String autrCode, BigDecimal value, TerminalResult res, Consolable console);
	void chegueReserve(String barcode, TerminalResult res, Consolable console);
	void mobileReserve(String barcode, TerminalResult res, Consolable console);
	void mobileRevert(String barcode, String autrCode, TerminalResult res, Consolable console);
	void realize(TerminalResult res, Consolable console);
	void unrealize(Consolable console);

	void lastTransaction(TerminalResult res, Consolable console);
	void testLinkAC(TerminalResult res, Consolable console);
	void testLinkAVAS(TerminalResult res, Consolable console);
	void actualize(TerminalResult res, Consolable console);
	void reportDX(TerminalResult res, Consolable console);
	void reportDZ(TerminalResult res, Consolable console);

	void endSession();
	void abortSession();

	/**
	 * Journal access: saveDocumentsAvas writes receipts held back during the session, and
	 * getDocuments reads the journal of the day that contains the given time in ms.
	 */
	void saveDocumentsAvas() throws Exception;
	String getDocumentLast() throws Exception;
	void getDocuments(long date, List<TerminalDocument> documents) throws Exception;
	String getTypeName(String type);
}
