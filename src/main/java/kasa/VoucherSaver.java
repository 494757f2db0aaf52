package kasa;

import java.math.BigDecimal;

import library.Nat;
import library.TngUtilities;

import panels.PanelUlozPredaj;

import plugin.Czech;

import swing.TngSwing;

/**
 * Closes a sale: chooses the document type, fixes the total, rounding and VAT recap, gives the
 * outgoing coupons their codes and hands the voucher to the payment dialog. An issue on an invoice
 * ('B') is stored here directly, since it is not paid at the till.
 */
public class VoucherSaver
{
  public static boolean saveVoucher(Voucher voucher)
  {
    try
    {
      char typ = chooseTypDokladu(voucher);
      if (typ==Voucher.TYP_UNKNOWN)
      {
        return false;
      }

      voucher.changeTypDokladuAndRecalcAll(typ);
      prepareSuma(voucher);

      if (typ==Voucher.TYP_VYDAJ_FAKTURA_DODLIST)
      {
        if (!checkSaldo(voucher))
        {
          return false;
        }
        return saveVydaj(voucher, true);
      }

      voucher.generateKuponyOut();

      return PanelUlozPredaj.runModalNew(voucher);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  /**
   * The voucher was reversed by Voucher.storno; it keeps the original type and negated amounts.
   */
  public static boolean saveStornoVoucher(Voucher voucher, boolean originalHadFaktura)
  {
    try
    {
      prepareSuma(voucher);

      if (voucher.typdokladu==Voucher.TYP_VYDAJ_FAKTURA_DODLIST)
      {
        return saveVydaj(voucher, originalHadFaktura);
      }

      return PanelUlozPredaj.runModalNew(voucher);
    }
    catch (Throwable e)
    {
      TngSwing.exceptionShow(e);
      return false;
    }
  }

  /**
   * A buyer firm may take the goods on an invoice (when it allows delivery notes) or get a cash
   * invoice; a Czech firm that refuses simplified receipts always gets the cash invoice.
   */
  private static char chooseTypDokladu(Voucher voucher)
  {
    Firma odberatel = voucher.getOdberatel();
    if (odberatel==null)
    {
      return Voucher.TYP_PREDAJ_UCTENKA;
    }

    if (odberatel.canDodaciList &&
        TngSwing.msgAsk(Nat.x("Želáte si vystaviť výdaj tovaru na faktúru pre odberateľa %1?", odberatel.toString())))
    {
      return Voucher.TYP_VYDAJ_FAKTURA_DODLIST;
    }

    if (Czech.isCzech() && !odberatel.canSingleVoucherCZ)
    {
      return Voucher.TYP_PREDAJ_FAKTURA;
    }

    if (TngSwing.msgAsk(Nat.x("Želáte si vystaviť hotovostnú faktúru pre odberateľa %1?", odberatel.toString())))
    {
      return Voucher.TYP_PREDAJ_FAKTURA;
    }

    return Voucher.TYP_PREDAJ_UCTENKA;
  }

  /**
   * PanelUlozPredaj reads suma and zaokruhlenie at once; a cash invoice carries its own VAT
   * recap, which the fiscal result hands back.
   */
  private static void prepareSuma(Voucher voucher)
  {
    voucher.suma = voucher.calcSuma();
    voucher.zaokruhlenie = null;

    if (voucher.typdokladu!=Voucher.TYP_VYDAJ_FAKTURA_DODLIST)
    {
      BigDecimal zaokr = KasaShare.fiskal.roundTotal(voucher.suma).subtract(voucher.suma);
      if (zaokr.signum()!=0)
      {
        voucher.zaokruhlenie = zaokr;
      }
    }

    voucher.vats.clear();
    if (voucher.typdokladu==Voucher.TYP_PREDAJ_FAKTURA)
    {
      voucher.vats = voucher.createVatsWithFlgDph();
    }
  }

  /**
   * Credit check of the buyer: saldoKontrola A shows the receivables, B warns and asks when a
   * limit is exceeded, C refuses then. An overdue limit alone warns.
   */
  private static boolean checkSaldo(Voucher voucher)
  {
    Firma firma = voucher.getOdberatel();
    if (firma==null || !firma.needSaldo())
    {
      return true;
    }

    if (!firma.loadSaldo())
    {
      return firma.saldoKontrola!=Firma.SALDO_KONTROLA_ZABLOKUJ;
    }

    String info = Nat.x("Pohľadávky firmy %1: %2, po splatnosti: %3, limit: %4",
                        firma.toString(),
                        TngUtilities.numberToString(firma.saldoPohladavky, 2),
                        TngUtilities.numberToString(firma.saldoPohladavkyPoSplatnosti, 2),
                        TngUtilities.numberToString(firma.saldoMax, 2));

    boolean over = firma.isSaldoOver(voucher.suma) || firma.isSaldoLpsOver();

    if (firma.saldoKontrola==Firma.SALDO_KONTROLA_ZABLOKUJ && over)
    {
      return TngSwing.msgError(info + "\n" + Nat.x("Limit pohľadávok je prekročený, výdaj na faktúru nie je možný"));
    }

    if (over)
    {
      return TngSwing.msgAsk(info + "\n" + Nat.x("Limit pohľadávok je prekročený. Želáte si pokračovať?"));
    }

    if (firma.saldoKontrola==Firma.SALDO_KONTROLA_ZOBRAZ)
    {
      TngSwing.msgInfo(info);
    }

    return true;
  }

  /**
   * Stores the issue document and prints its invoice or delivery note.
   */
  private static boolean saveVydaj(Voucher voucher, boolean withFaktura)
    throws
      Exception
  {
    voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);
    if (withFaktura)
    {
      voucher.faktura = Voucher.getNewFaktura(KasaShare.connectionLocal, voucher.kasa_2, voucher.typdokladu, voucher.datum, voucher.suma);
    }
    voucher.saveAndCommit(KasaShare.connectionLocal);

    if (withFaktura)
    {
      KasaUtilities.printFaktura(voucher, 1);
      if (PrintDodaciList.canPrint())
      {
        KasaUtilities.printDodaciList(voucher, 1);
      }
    }
    else
    {
      KasaUtilities.printDodaciList(voucher, 1);
    }

    voucher.exportAfterSave();
    return true;
  }
}
