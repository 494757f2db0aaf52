/*
 * Encrypts and decrypts stored passwords with AES-GCM. encrypt draws a random 12-byte IV, puts it
 * before the ciphertext with its 128-bit tag, and Base64-encodes the whole. decrypt splits that
 * layout apart again. Both derive the same key from the class constant on each call, so text
 * decrypts only with that same constant.
 */
package library;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the passwords stored in the settings: AES-GCM with the program's fixed key,
 * the result is Base64(iv + ciphertext).
 */
public class TngCrypt {

  private static final String APP_KEY = "kasa/TngCrypt/nastavenia";
  private static final int IV_LENGTH = 12;
  private static final SecureRandom random = new SecureRandom();

  private SecretKeySpec key() throws Exception {
    // The AES-128 key is the first 16 bytes of the SHA-256 digest of the constant.
    byte[] h = MessageDigest.getInstance("SHA-256").digest(APP_KEY.getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(Arrays.copyOf(h, 16), "AES");
  }

  public String encrypt(String text) throws Exception {
    if (text == null) return null;
    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
    byte[] e = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
    byte[] out = new byte[iv.length + e.length];
    System.arraycopy(iv, 0, out, 0, iv.length);
    System.arraycopy(e, 0, out, iv.length, e.length);
    return Base64.getEncoder().encodeToString(out);
  }

  public String decrypt(String crypted) throws Exception {
    if (crypted == null) return null;
    byte[] in = Base64.getDecoder().decode(crypted.trim());
    // Input no longer than the IV alone is rejected here. Other damaged or altered data fails the
    // GCM tag check in doFinal with an exception.
    if (in.length <= IV_LENGTH) throw new Exception(Nat.x("Chybne zašifrované heslo"));
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
    return new String(c.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
  }
}
