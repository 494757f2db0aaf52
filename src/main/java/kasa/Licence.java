/*
 * Checks a signed licence key against this computer and the current date. check splits the key,
 * verifies the signature over the data part with the built-in public key, then compares the LOCK
 * entry with getLock and the DO date with the clock. It records platnostDo only on success, and
 * checkWithExpireCome and getInfo then read that date. Each of these public queries calls check
 * again, so a changed key or clock is seen on the next call.
 */
package kasa;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeSet;

import library.Nat;
import library.TngUtilities;

/**
 * Licence of the till. The key is "data.signature" (Base64): the data "LOCK=&lt;lock&gt;;DO=dd.MM.yyyy"
 * signed with the maker's private key (ECDSA P-256, SHA-256); only the public key is here.
 * The lock is derived from the computer's name and the addresses of its network cards.
 */
public class Licence
{
  /**
   * Base64 of an X.509-encoded EC public key. publicKey() turns it into a PublicKey on each check.
   */
  private static final String PUBLIC_KEY =
    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEzOAh9hzls3VF3hKHbGwUaezNON38JJmfVBBb6Ybqua2mK1DUnq+HZOeEKl62gzhp2wbXuSv+kYoxA/VJxMRRpQ==";
  private static final int EXPIRE_COME_DAYS = 30;

  private String key;
  private Date platnostDo;

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key == null ? null : key.trim();
  }

  /** null when the licence is valid; otherwise the error text. */
  public String check()
  {
    // Cleared first, so after a failed check platnostDo does not hold the date of an earlier valid
    // key.
    platnostDo = null;
    if (TngUtilities.isEmpty(key))
      return Nat.x("Pokladnica nemá licenciu");
    String lock = null;
    Date datum = null;
    try
    {
      int dot = key.indexOf('.');
      // A key without a dot gives indexOf -1, so substring throws and the catch reports an invalid
      // key. Bad Base64 and an unparsable date end the same way.
      byte[] data = Base64.getDecoder().decode(key.substring(0, dot));
      Signature s = Signature.getInstance("SHA256withECDSA");
      s.initVerify(publicKey());
      s.update(data);
      if (!s.verify(Base64.getDecoder().decode(key.substring(dot + 1))))
        return Nat.x("Licenčný kľúč je neplatný");
      for (String item : new String(data, StandardCharsets.UTF_8).split(";"))
      {
        if (item.startsWith("LOCK=")) lock = item.substring(5);
        // The date has no time part, so it is parsed as the midnight that starts that day in the
        // default time zone.
        if (item.startsWith("DO=")) datum = new SimpleDateFormat("dd.MM.yyyy").parse(item.substring(3));
      }
    }
    catch (Exception e)
    {
      return Nat.x("Licenčný kľúč je neplatný");
    }
    if (lock == null || !lock.equals(getLock()))
      return Nat.x("Licenčný kľúč je určený pre iný zámok");
    // Adding one day keeps the licence valid through the whole named day. It fails from the
    // following midnight on.
    if (datum == null || datum.getTime() + 24L * 3600 * 1000 <= System.currentTimeMillis())
      return Nat.x("Platnosť licencie skončila");
    platnostDo = datum;
    return null;
  }

  /** A warning when the licence expires within 30 days; otherwise null. */
  public String checkWithExpireCome()
  {
    // An invalid licence gives null here. The error itself comes from check, isError or getInfo.
    if (check() != null) return null;
    // Whole days left, rounded down: 30.9 days gives 30 and a warning, while 31.5 gives 31 and no
    // warning.
    long days = (platnostDo.getTime() - System.currentTimeMillis()) / (24L * 3600 * 1000);
    if (days > EXPIRE_COME_DAYS) return null;
    return Nat.x("Platnosť licencie končí %1", TngUtilities.dateToStr(platnostDo));
  }

  public boolean isError()
  {
    return check() != null;
  }

  public String getInfo()
  {
    String h = check();
    if (h != null) return h;
    return Nat.x("Licencia je platná do %1", TngUtilities.dateToStr(platnostDo));
  }

  private static PublicKey publicKey() throws Exception
  {
    return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
  }

  /** Lock of this computer: 16 hex digits in groups of 4. */
  public static String getLock()
  {
    StringBuilder b = new StringBuilder();
    try
    {
      b.append(InetAddress.getLocalHost().getHostName());
      // The TreeSet sorts and removes duplicate addresses, so the lock does not depend on the
      // order in which the interfaces are listed.
      TreeSet<String> macs = new TreeSet<>();
      Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
      while (e != null && e.hasMoreElements())
      {
        byte[] mac = e.nextElement().getHardwareAddress();
        // Interfaces without a hardware address add nothing to the lock.
        if (mac != null) macs.add(Base64.getEncoder().encodeToString(mac));
      }
      for (String mac : macs) b.append(mac);
      byte[] d = MessageDigest.getInstance("SHA-256").digest(b.toString().getBytes(StandardCharsets.UTF_8));
      StringBuilder h = new StringBuilder();
      // Only the first 8 hash bytes are used. A dash goes before bytes 2, 4 and 6, which gives
      // four groups of four hex digits.
      for (int i = 0; i < 8; i++)
      {
        if (i > 0 && i % 2 == 0) h.append('-');
        h.append(String.format("%02X", d[i] & 0xFF));
      }
      return h.toString();
    }
    catch (Exception e)
    {
      // Any failure, for example while resolving the host name, yields this fixed lock string.
      return "0000-0000-0000-0000";
    }
  }
}
