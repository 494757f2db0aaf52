package devices;

/**
 * Callbacks of a payment terminal to the till: messages, receipt printing and questions.
 */
public interface TerminalHandler {

	void doError(Throwable e);
	void doError(String error);
	void doInfo(String text);
	/** null = printed, else the error text */
	String doPrint(String document, boolean feed);
	void doPrintImmediate(String document, long timeEnds) throws Exception;
	/** the key of the chosen option, 0 = cancelled or timed out */
	char doAsk(String question, String[] options, String keys, long timeEnds) throws Exception;
	boolean noPrintPay();
}
