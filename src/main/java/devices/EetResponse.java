package devices;

/**
 * Answer of the EET service: the FIK, or an error with its code (negative = temporary, 0 = the
 * message was only verified, positive = refused), and the warnings.
 */
public class EetResponse {

	public String fik;
	public String warnings;
	public int kod;
	private String error;

	public void setError(int kod, String error) {
		this.kod = kod;
		this.error = error == null ? Integer.toString(kod) : "[" + kod + "] " + error;
	}

	public boolean isError() {
		return error != null;
	}

	public boolean isErrorFatal() {
		return error != null && kod > 0;
	}

	public String getError() {
		return error;
	}

	public boolean hasWarnings() {
		return warnings != null && warnings.length() > 0;
	}
}
