package devices;

/**
 * One receipt of a payment terminal as kept in the daily journal.
 */
public class TerminalDocument {

	public String time;
	public String body;
	public String type;
	public String autrCode;
	public String error;
	public boolean seller;

	public TerminalDocument() {
	}
}
