package devices;

import library.Nat;

/**
 * Printec payment terminal. No public protocol of the device is known: it is assumed to speak the
 * plain TCP line protocol described in TerminalAxa, with the terminal and application IDs sent in
 * the greeting "HELLO;idTerminal;idApplication".
 */
public class TerminalPrintec extends TerminalAxa {

	public static final String NAME = Nat.nox("Printec");
	public static final int DEF_PORT = 50000;

	private String idTerminal;
	private String idApplication;

	public TerminalPrintec() {
		port = DEF_PORT;
	}

	public void setIdTerminal(String idTerminal) {
		this.idTerminal = idTerminal;
	}

	public void setIdApplication(String idApplication) {
		this.idApplication = idApplication;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected String getFilePrefix() {
		return "printec";
	}

	@Override
	protected String getHello() {
		return "HELLO;" + (idTerminal == null ? "" : idTerminal) + ";" + (idApplication == null ? "" : idApplication);
	}

	@Override
	public String getInfo() {
		return super.getInfo() + "\n" + Nat.x("ID terminálu: %1", idTerminal);
	}
}
