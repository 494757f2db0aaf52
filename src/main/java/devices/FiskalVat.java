package devices;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import library.Nat;

/**
 * One VAT recap row: rate, flag ('A' normal, 'B' tax transfer, 'C'/'D' zero rate), net, tax and
 * gross amount.
 */
public class FiskalVat {

  public static final BigDecimal TAX_ZERO = new BigDecimal("0.00");
  public static final BigDecimal PRICE_ZERO = new BigDecimal("0.00");

  private static final BigDecimal BIG_100 = new BigDecimal("100");

  public BigDecimal sadzba;
  public char flgDph;
  public BigDecimal bdph;
  public BigDecimal dan;
  public BigDecimal sdph;

  public FiskalVat(BigDecimal sadzba, char flgDph, BigDecimal bdph, BigDecimal dan, BigDecimal sdph) {
    this.sadzba = sadzba;
    this.flgDph = flgDph;
    this.bdph = bdph;
    this.dan = dan;
    this.sdph = sdph;
  }

  /**
   * Nulls become zero; the rate stays as given, the amounts get two decimals.
   */
  public void adjust() {
    if (sadzba == null) sadzba = BigDecimal.ZERO;
    bdph = scale(bdph);
    dan = scale(dan);
    sdph = scale(sdph);
  }

  private static BigDecimal scale(BigDecimal v) {
    return v == null ? PRICE_ZERO : v.setScale(2, RoundingMode.HALF_UP);
  }

  private static FiskalVat find(List<FiskalVat> vats, BigDecimal sadzba, char flgDph) {
    for (int i = 0; i < vats.size(); i++) {
      FiskalVat v = vats.get(i);
      if (v.flgDph == flgDph && v.sadzba.compareTo(sadzba) == 0) return v;
    }
    FiskalVat v = new FiskalVat(sadzba, flgDph, PRICE_ZERO, PRICE_ZERO, PRICE_ZERO);
    vats.add(v);
    return v;
  }

  /**
   * Adds a gross amount to its (rate, flag) group. The tax is computed from the group's whole
   * gross amount, gross*rate/(100+rate); tax transfer and zero rates carry no tax.
   */
  public static void addSdph(List<FiskalVat> vats, BigDecimal sdph, BigDecimal sadzba, char flgDph) {
    FiskalVat v = find(vats, sadzba == null ? TAX_ZERO : sadzba, flgDph);
    v.sdph = v.sdph.add(scale(sdph));
    if (flgDph == 'A' && v.sadzba.signum() != 0)
      v.dan = v.sdph.multiply(v.sadzba).divide(BIG_100.add(v.sadzba), 2, RoundingMode.HALF_UP);
    else
      v.dan = PRICE_ZERO;
    v.bdph = v.sdph.subtract(v.dan);
  }

  /**
   * Czech coefficient method: the coefficient rate/(100+rate) is rounded to four decimals first.
   */
  public static void addSdphCz(List<FiskalVat> vats, BigDecimal sdph, BigDecimal sadzba, char flgDph) {
    FiskalVat v = find(vats, sadzba == null ? TAX_ZERO : sadzba, flgDph);
    v.sdph = v.sdph.add(scale(sdph));
    if (flgDph == 'A' && v.sadzba.signum() != 0) {
      BigDecimal koef = v.sadzba.divide(BIG_100.add(v.sadzba), 4, RoundingMode.HALF_UP);
      v.dan = v.sdph.multiply(koef).setScale(2, RoundingMode.HALF_UP);
    }
    else
      v.dan = PRICE_ZERO;
    v.bdph = v.sdph.subtract(v.dan);
  }

  /**
   * Flag first, then the rate from the highest.
   */
  public static void sort(List<FiskalVat> vats) {
    Collections.sort(vats, (a, b) -> {
      if (a.flgDph != b.flgDph) return a.flgDph - b.flgDph;
      return b.sadzba.compareTo(a.sadzba);
    });
  }

  /**
   * Column sums; an empty list gives zeros.
   */
  public static FiskalVat calcTotal(List<FiskalVat> vats) {
    FiskalVat t = new FiskalVat(TAX_ZERO, 'A', PRICE_ZERO, PRICE_ZERO, PRICE_ZERO);
    for (int i = 0; i < vats.size(); i++) {
      FiskalVat v = vats.get(i);
      t.bdph = t.bdph.add(scale(v.bdph));
      t.dan = t.dan.add(scale(v.dan));
      t.sdph = t.sdph.add(scale(v.sdph));
    }
    return t;
  }

  public static BigDecimal calcTotalSdph(List<FiskalVat> vats) {
    return calcTotal(vats).sdph;
  }

  public static String getTextFlgDph(char flgDph) {
    if (flgDph == 'B') return Nat.x("Prenos daňovej povinnosti");
    if (flgDph == 'C') return Nat.x("Oslobodené od DPH");
    if (flgDph == 'D') return Nat.x("Nulová sadzba DPH");
    return Nat.x("Štandardná DPH");
  }
}
