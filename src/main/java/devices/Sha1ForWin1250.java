package devices;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * SHA-1 over the Windows-1250 bytes of the text passed in; the hash as 40 lower-case hex digits.
 */
public class Sha1ForWin1250 {

	private static final Charset WIN1250 = Charset.forName("windows-1250");
	private final MessageDigest digest;

	public Sha1ForWin1250() throws Exception {
		digest = MessageDigest.getInstance("SHA-1");
	}

	public void update(String text) {
		digest.update(text.getBytes(WIN1250));
	}

	public void update(char c) {
		update(String.valueOf(c));
	}

	public String getHash() {
		StringBuilder h = new StringBuilder(40);
		for (byte b : digest.digest()) h.append(String.format("%02x", b & 0xFF));
		return h.toString();
	}
}
