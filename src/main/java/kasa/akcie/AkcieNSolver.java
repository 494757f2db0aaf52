/*
 * For each promotion active on the voucher date, the solver counts the whole pieces of condition
 * goods still free and works out how many times the promotion fits. It spends those pieces by
 * lowering each line's mnnz. Discounts go in as extra rows grouped by VAT rate, matching input
 * coupons are marked used, and one outgoing coupon is added per fit. The fields voucher and
 * needInsert hold the state of one resolve() call, and promotions run in cache order, so an
 * earlier one uses pieces before a later one sees them.
 */
package kasa.akcie;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import kasa.Voucher;
import kasa.VoucherExtraZlava;
import kasa.VoucherItem;
import kasa.VoucherKupon;

import library.Nat;
import library.TngConnection;

import swing.TngSwing;

/**
 * Applies the N+1 promotions to a voucher before it is saved. Quantities already used by a
 * promotion are taken off VoucherItem.mnnz, so one piece serves one promotion only. The result is
 * a list of extra rows: a discount per VAT rate and the outgoing coupons.
 */
public class AkcieNSolver
{
  private static final BigDecimal BIG_100 = new BigDecimal("100");

  /**
   * Whole pieces of one voucher line still free for promotions.
   */
  private static class Kusy
  {
    final VoucherItem vi;
    int kusy;

    Kusy(VoucherItem vi)
    {
      this.vi = vi;
      // Only whole pieces count: mnnz 2.7 gives 2.
      this.kusy = vi.mnnz.setScale(0, RoundingMode.FLOOR).intValue();
    }

    BigDecimal getCena()
    {
      return vi.cena==null ? BigDecimal.ZERO : vi.cena;
    }
  }

  private Voucher voucher;
  private boolean needInsert;

  /**
   * False stops the save: either an error, or bonus goods the cashier wants added are listed in
   * autoInsert.
   */
  public boolean resolve(TngConnection connection, Voucher voucher, ArrayList<AkciaNKodMn> autoInsert)
  {
    this.voucher = voucher;
    this.needInsert = false;
    try
    {
      // Promotion and outgoing coupon rows from an earlier run are removed first, so a repeated
      // run starts from a voucher without them.
      removeAkcieRows();
      List<AkciaNDef> akcie = AkcieNCache.load(connection);
      Date datum = voucher.datum==null ? new Date() : voucher.datum;
      for (int i=0;i<akcie.size();i++)
      {
        AkciaNDef a = akcie.get(i);
        if (a.isActive(datum))
        {
          resolveAkcia(a, autoInsert);
        }
      }
      // needInsert is set only when the cashier accepts adding bonus goods, so the result is false
      // and the caller finds the codes in autoInsert.
      return !needInsert;
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  private void removeAkcieRows()
  {
    // Walking backwards keeps removals from shifting rows that are still to be checked.
    for (int i=voucher.extraZlavy.size()-1;i>=0;i--)
    {
      VoucherExtraZlava extra = voucher.extraZlavy.get(i);
      if (VoucherExtraZlava.KOD_AKCIA.equals(extra.extraKod) || extra.isKuponOut())
      {
        voucher.extraZlavy.remove(i);
      }
    }
  }

  private List<Kusy> findKusy(AkciaNDef a, boolean bonus)
  {
    ArrayList<Kusy> list = new ArrayList<Kusy>();
    for (int i=0;i<voucher.count();i++)
    {
      VoucherItem vi = voucher.get(i);
      if (!vi.canUseInAkciaAll() || !vi.canUseInAkciaNz() || vi.mnnz.signum()<0 || vi.tovar==null)
      {
        continue;
      }
      // For bonus pieces, a line with zlavaTyp 'A' is left out; condition pieces only need their
      // code among the condition goods.
      if (bonus ? !a.isTovarBonus(vi.tovar.kod) || vi.zlavaTyp=='A' : !a.isTovarN(vi.tovar.kod))
      {
        continue;
      }
      Kusy k = new Kusy(vi);
      if (k.kusy>0)
      {
        list.add(k);
      }
    }
    return list;
  }

  private static int count(List<Kusy> list)
  {
    int n = 0;
    for (Kusy k : list)
    {
      n += k.kusy;
    }
    return n;
  }

  private ArrayList<VoucherKupon> findKupony(AkciaNDef a)
  {
    ArrayList<VoucherKupon> list = new ArrayList<VoucherKupon>();
    for (int i=0;i<voucher.kuponyIn.size();i++)
    {
      VoucherKupon k = voucher.kuponyIn.get(i);
      if (k.isFree() && k.validByMask(a.kuponMaska))
      {
        list.add(k);
      }
    }
    return list;
  }

  private void resolveAkcia(AkciaNDef a, ArrayList<AkciaNKodMn> autoInsert)
  {
    // Quantities are rounded up to whole pieces: 1.5 becomes 2.
    int n = a.mnN.setScale(0, RoundingMode.CEILING).intValue();
    int m = a.mnM.setScale(0, RoundingMode.CEILING).intValue();
    // With a discount but no separate bonus goods, the discounted pieces come from the condition
    // goods themselves, so each fit needs n+m pieces. Example: n=2, m=1 and 7 free pieces give 7/3
    // = 2 fits.
    boolean spolocne = a.hasZlava() && !a.hasTovaryBonus();

    List<Kusy> kusyN = findKusy(a, false);
    int times = count(kusyN)/(spolocne ? n+m : n);

    ArrayList<VoucherKupon> kupony = null;
    if (a.kuponMaska!=null)
    {
      kupony = findKupony(a);
      // With a coupon mask, each fit also needs one free matching input coupon, so 3 fits with 2
      // coupons become 2.
      times = Math.min(times, kupony.size());
    }
    if (times<=0)
    {
      return;
    }

    List<Kusy> kusyB = null;
    int bonusKusy = 0;
    if (a.hasZlava())
    {
      if (spolocne)
      {
        // the cheapest pieces are free, the others are the condition
        kusyN.sort(Comparator.comparing(Kusy::getCena));
        // In the example, the 2 cheapest pieces get the discount and the next 4 are taken as the
        // condition, which leaves 1 piece free.
        bonusKusy = times*m;
        zlava(a, kusyN, bonusKusy);
        take(kusyN, times*n);
      }
      else
      {
        // Condition pieces are taken from the dearest lines and bonus pieces from the cheapest, so
        // the discount falls on the cheapest bonus goods.
        kusyN.sort(Comparator.comparing(Kusy::getCena).reversed());
        take(kusyN, times*n);
        kusyB = findKusy(a, true);
        kusyB.sort(Comparator.comparing(Kusy::getCena));
        int wanted = times*m;
        bonusKusy = Math.min(wanted, count(kusyB));
        // When the voucher holds fewer bonus pieces than were earned, the cashier may add the
        // rest. If accepted, the promotion stops here with its condition pieces already taken,
        // before any discount row is made or any coupon is used.
        if (wanted>bonusKusy && offerInsert(a, wanted-bonusKusy, autoInsert))
        {
          return;
        }
        zlava(a, kusyB, bonusKusy);
      }
    }
    else
    {
      take(kusyN, times*n);
    }

    if (kupony!=null)
    {
      for (int i=0;i<times;i++)
      {
        kupony.get(i).setUsed(a);
      }
    }

    if (a.hasBonusKupon())
    {
      // The outgoing coupon takes the VAT rate of the first condition line in its sorted order.
      BigDecimal sadzba = kusyN.isEmpty() ? BigDecimal.ZERO : kusyN.get(0).vi.sadzbaDph;
      for (int i=0;i<times;i++)
      {
        VoucherExtraZlava kupon = new VoucherExtraZlava(VoucherExtraZlava.KOD_KUPON_OUT, a.nazov, a.kodAkcie, null,
          BigDecimal.ONE, null, sadzba, null, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        kupon.kuponOutAkcia = a;
        voucher.extraZlavy.add(kupon);
      }
    }
  }

  private boolean offerInsert(AkciaNDef a, int chyba, ArrayList<AkciaNKodMn> autoInsert)
  {
    // With no bonus goods code there is nothing to offer, so the discount covers only the pieces
    // that are present.
    String kod = a.getFirstTovarBonus();
    if (kod==null)
    {
      return false;
    }
    if (!TngSwing.msgAsk(Nat.x("Akcia %1: zákazník má nárok na %2 ks tovaru %3 so zľavou %4%. Želáte si pridať tovar do dokladu?",
                                 a.nazov, chyba, kod, a.zlava)))
    {
      return false;
    }
    autoInsert.add(new AkciaNKodMn(kod, new BigDecimal(chyba)));
    needInsert = true;
    return true;
  }

  /**
   * Uses the pieces in list order.
   */
  private static void take(List<Kusy> list, int kusy)
  {
    // List order decides which lines lose pieces; take and zlava both lower Kusy.kusy and mnnz
    // together, so later findKusy calls see the reduced quantity.
    for (Kusy k : list)
    {
      if (kusy<=0)
      {
        return;
      }
      int t = Math.min(kusy, k.kusy);
      k.kusy -= t;
      k.vi.mnnz = k.vi.mnnz.subtract(new BigDecimal(t));
      kusy -= t;
    }
  }

  /**
   * Discounts the first pieces of the list; one extra row per VAT rate.
   */
  private void zlava(AkciaNDef a, List<Kusy> list, int kusy)
  {
    // Pieces are summed per VAT rate and the TreeMap orders the rows by rising rate; s[0] is the
    // piece count and s[1] the price total.
    TreeMap<BigDecimal, BigDecimal[]> sadzby = new TreeMap<BigDecimal, BigDecimal[]>();
    for (Kusy k : list)
    {
      if (kusy<=0)
      {
        break;
      }
      int t = Math.min(kusy, k.kusy);
      if (t<=0)
      {
        continue;
      }
      BigDecimal sadzba = k.vi.sadzbaDph==null ? BigDecimal.ZERO : k.vi.sadzbaDph;
      BigDecimal[] s = sadzby.get(sadzba);
      if (s==null)
      {
        s = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
        sadzby.put(sadzba, s);
      }
      s[0] = s[0].add(new BigDecimal(t));
      s[1] = s[1].add(k.getCena().multiply(new BigDecimal(t)));
      k.kusy -= t;
      k.vi.mnnz = k.vi.mnnz.subtract(new BigDecimal(t));
      kusy -= t;
    }
    for (BigDecimal sadzba : sadzby.keySet())
    {
      BigDecimal mn = sadzby.get(sadzba)[0];
      BigDecimal zaklad = sadzby.get(sadzba)[1].setScale(2, RoundingMode.HALF_UP);
      // Example: 3 pieces at 1.20, rate 20, discount 100: zaklad 3.60, suma -3.60, sumaBd
      // -3.60*100/120 = -3.00, cena -1.20, cenaBd -1.00000.
      BigDecimal suma = zaklad.multiply(a.zlava).divide(BIG_100, 2, RoundingMode.HALF_UP).negate();
      // A discount that rounds to zero adds no row.
      if (suma.signum()==0)
      {
        continue;
      }
      BigDecimal sumaBd = suma.multiply(BIG_100).divide(BIG_100.add(sadzba), 2, RoundingMode.HALF_UP);
      BigDecimal cena = suma.divide(mn, 2, RoundingMode.HALF_UP);
      BigDecimal cenaBd = sumaBd.divide(mn, 5, RoundingMode.HALF_UP);
      voucher.extraZlavy.add(new VoucherExtraZlava(VoucherExtraZlava.KOD_AKCIA, a.nazov, a.kodAkcie, null,
        mn, a.zlava, sadzba, zaklad, suma, sumaBd, cena, cenaBd));
    }
  }
}
