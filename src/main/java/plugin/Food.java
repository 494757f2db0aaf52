/*
 * Static settings of the FOOD module plus the cash-desk logic for selling against the FoodCard
 * attached to a Voucher. While items are entered, changeVoucherItem picks each row's price group
 * from the card and counts the rows already subsidised per px value against the card's remaining
 * limit. validateDoklad checks the total against the card's day and month limits. On payment,
 * doTransact or doKredit insert one fo_trans row into the central database and store the returned
 * key in voucher.kartatrans and in the local pckasadokh row. Basket rows in fo_kosik are saved,
 * reloaded when the card changes and flagged deleted, and menus are read for the canteen held in
 * jedalen. The public static fields are shared state that no method here assigns.
 */
package plugin;

import devices.FiskalPay;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import kasa.DokladBuilder;
import kasa.KasaConfig;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PlatbaDruh;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.VoucherItem;
import kasa.VoucherItemGroup;
import kasa.VoucherPlatba;
import kasa.VoucherTovar;

import library.Filter;
import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import oracle.jdbc.OraclePreparedStatement;

import panels.TngDlg;
import panels.plugin.PanelFoodCard;

import swing.TngSwing;

/**
 * All members are static and the constructor is private, so every method reads the same public
 * configuration fields.
 */
public final class Food
{
    /**
     * Nat.x runs once, when the class is initialised, so this default keeps the text of the
     * language active at that moment.
     */
    public static final String KREDIT_NAZOV_DEF = Nat.x("Dobitie kreditu");

    /**
     * Values for kreditPredaj; isPredajNefiskalny compares kreditPredaj with the literal 1, which
     * equals KREDIT_PREDAJ_UCTENKA, so renumbering these changes that test.
     */
    public static final int KREDIT_PREDAJ_VKLAD = 0;
    public static final int KREDIT_PREDAJ_UCTENKA = 1;

    /**
     * Only isKosikNone, isKosikVydaj, isKosikZuctovanie, canMenu and checkConfig read this flag;
     * the item, limit and transaction methods act on voucher.foodCard alone.
     */
    public static boolean enabled;          // je nastaveny modul FOOD?

    public static int kreditPredaj;         // predaj na kredit: 0-kreditny vklad, 1-uctenka (Tovar dobitie kreditu)
    public static String kreditNazov;       // nazov tovaru dobitie kreditu
    public static BigDecimal kreditCenaJedn;     // jednotkova cena pre predaj kreditu
    public static BigDecimal kreditSadzbaDph;    // sadzba DPH pre predaj kreditu

    public static final int KOSIK_MODE_NONE = 0;
    public static final int KOSIK_MODE_VYDAJ = 1;
    public static final int KOSIK_MODE_ZUCTOVANIE = 2;
    /**
     * Holds one of the KOSIK_MODE values; the isKosik helpers combine it with enabled, so a
     * disabled module reads as no basket whatever this holds.
     */
    public static int kosikMode;

    public static final int DISPLEJ_KARTA_NONE = 0;
    public static final int DISPLEJ_KARTA_STAV = 1;
    public static final int DISPLEJ_KARTA_STAV_MENO = 2;
    /**
     * Any value other than DISPLEJ_KARTA_STAV or DISPLEJ_KARTA_STAV_MENO makes both
     * displejKartaLine methods return null.
     */
    public static int displejKarta;

    public static final int TLAC_KARTA_OSC = 0;
    public static final int TLAC_KARTA_MENO = 1;
    public static final int TLAC_KARTA_OSC_MENO = 2;
    /**
     * Any value other than TLAC_KARTA_MENO or TLAC_KARTA_OSC_MENO falls through to the osc-only
     * branch of getCardOscOrName.
     */
    public static int tlacKarta;

    public static int vytlackyDebet;               // pocet vytlackov
    /**
     * Bound as the fo_miesto key in loadActualMeals; while it is empty canMenu returns false.
     */
    public static String jedalen;


    // =============================================================================


    private Food()
    {
    }

    public static boolean isEnabled()
    {
        return enabled;
    }


    // ------------------------- kosikMode ------------------------------


    public static boolean isKosikNone()
    {
        // Also true when the module is disabled, which makes changeCard return before touching the
        // voucher.
        return !enabled || kosikMode == KOSIK_MODE_NONE;
    }

    public static boolean isKosikVydaj()
    {
        return enabled && kosikMode == KOSIK_MODE_VYDAJ;
    }

    public static boolean isKosikZuctovanie()
    {
        return enabled && kosikMode == KOSIK_MODE_ZUCTOVANIE;
    }

    public static boolean canMenu()
    {
        return enabled && !TngUtilities.isEmpty(jedalen);
    }


    // ================= kontrola nastavenia ===============================


    public static void checkConfig()
    {
        // Every check below only shows a warning and none stops the others, so a badly configured
        // desk can show several dialogs in a row.
        if (!enabled) return;

        if (KasaShare.config.kasaMode == KasaConfig.KASA_MODE_BEZ_CENTRALY) TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul FOOD, ale nie je nastavené pripojenie centrálnej databázy"));

        if (!KasaShare.readers.isAnyReader()) TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul FOOD, ale nie je nakonfigurovaný skener čipových kariet ani čítačka čiarových kódov"));

        if (KasaShare.config.importFirmy) TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul FOOD, import firiem je zbytočný"));

        if (KasaShare.config.importZakaznici != 0) TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul FOOD, import zákazníkov je zbytočný"));

        if (KasaShare.config.zaciatokPredaja == 2) TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul FOOD, zadanie firmy na začiatku dokladu nebude funkčné"));

        // Only the basket modes clash with open accounts; with KOSIK_MODE_NONE this warning is
        // never shown.
        if (kosikMode != KOSIK_MODE_NONE && KasaShare.config.otvoreneUcty != 0) TngSwing.msgWarning(Nat.x("Pokladnica má aktívny modul FOOD s výdajom do košíka a zároveň otvorené účty"));
    }


    // ======================= TOVAR =====================================

    
    public static boolean validateMn(VoucherItem vi, BigDecimal mn)
    {
        // Items whose px is 0 accept any quantity, including zero and negative values.
        if (vi.tovar.px == 0) return true;

        if (vi.tovar.lenCele)
        {
            // compareTo ignores scale, so a quantity of 1.000 passes here, while BigDecimal.equals
            // would reject it.
            if (mn.compareTo(BigDecimal.ONE)!=0)
            {
                TngSwing.msgNovalid(Nat.x("Položka %1 musí mať množstvo 1", vi.tovar.toString()));
                return false;
            }
        }
        else
        {
            // Rejects zero and negative quantities; the message is shown before false is returned,
            // so callers only need to stop.
            if (mn.signum()<=0)
            {
                TngSwing.msgNovalid(Nat.x("Položka %1 musí mať kladné množstvo", vi.tovar.toString()));
                return false;
            }
        }
        return true;
    }


    // ======================= VoucherItem ================


    public static boolean changeVoucherItem(Voucher voucher, VoucherItem vi, int rowsAbove)
    {
        // Clearing dotaciaPx before any early return means a row re-evaluated without a card, or
        // as a non-food row, stops being counted by calcCountDotovanePx.
        vi.dotaciaPx = 0;

        if (voucher.foodCard==null) return true;

        FoodCard card = voucher.foodCard;

        char px = vi.tovar.px;

        // Non-food rows, corrections with quantity 0 or below and vazba rows take censkupTovar and
        // never get a subsidy mark.
        if (px == 0 || vi.mnozstvo.signum()<=0 || vi.vazba) // mimo jedla a pre korekcie mn<=0 pouzit cenu tovaru
        {
            vi.censkup = card.censkupTovar;
            return true;
        }

        // From here mnozstvo is positive, so getCountPx below always adds exactly 1 for this row.
        vi.censkup = card.censkupJedlo;

        // A card without a subsidy price group sells food at censkupJedlo and skips the limit
        // check.
        if (card.censkupDotacia==null) return true;

        boolean isNew = false;
        // rowsAbove of -1 marks a newly added row, so all current rows are counted; since
        // vi.dotaciaPx was just cleared, vi itself adds nothing even if it is already in the
        // voucher. For an existing row only the rows above it are counted, so earlier rows claim
        // the limit first.
        if (rowsAbove == -1)
        {
            isNew = true;
            rowsAbove = voucher.count();
        }

        int count = calcCountDotovanePx(voucher, px, rowsAbove);
        count += getCountPx(vi);

        // Example: the card has 1 portion of 'A' left and one row above already holds dotaciaPx
        // 'A'; count is 1 + 1 = 2, which exceeds 1, so h holds the limit message.
        String h = checkLimitCount(card, count, px, vi.toString());
        // Over the limit, a new row asks the cashier: No returns false, Yes returns true at
        // censkupJedlo without a subsidy; an existing row stays at censkupJedlo without asking.
        if (h != null)
        {
            if (isNew && !TngSwing.msgAsk(h + ".\n" + Nat.x("Želáte si predať jedlo bez dotácie?")))
            {
                return false;
            }

            return true;
        }

        // Marking the row lets later rows count it toward the same px limit.
        vi.dotaciaPx = px;
        vi.censkup = card.censkupDotacia;
        return true;
    }

    private static String checkLimitCount(FoodCard card, int count, char px, String info)
    {
        // A count of 0 or below never exceeds a limit; the check fails only when fewer portions
        // remain than count, so 2 left with count 2 passes and count 3 fails.
        if (count < 1) return null;

        int zostatok = card.zostatok.getLimitPx(px);
        if (zostatok<count)
        {
            return Nat.x("Prekročený limit pre jedlo [%1] %2", px, info);
        }

        return null;
    }

    public static int calcCountDotovanePx(Voucher voucher, char px, int rows)
    {
        int count = 0;
        // Scans indexes 0 to rows-1 only, and only allowed rows marked with this px; each row adds
        // its sign, so a row of quantity 3 still counts as one portion.
        for (int i = 0; i < rows; i++)
        {
            VoucherItem vi = voucher.get(i);
            if (vi.isAllowed() && vi.dotaciaPx == px)
            {
                count += getCountPx(vi);
            }
        }
        return count;
    }

    public static int getCountPx(VoucherItem vi)
    {
        // Uses only the sign of the quantity, giving 1, -1 or 0 regardless of its size.
        int sgn = vi.mnozstvo.signum();
        if (sgn>0) return 1;
        if (sgn<0) return -1;
        return 0;
    }

    // =============================================================================



    public static boolean validateDoklad(Voucher voucher)
    {
        // Vouchers without a card always pass; otherwise the unrounded calcSuma total is tested
        // and a failure is shown before false is returned.
        if (voucher.foodCard==null) return true;

        BigDecimal suma = voucher.calcSuma();

        String h = checkDokladSuma(voucher.foodCard, suma);
        if (h != null)
        {
            TngSwing.msgWarning(h);
            return false;
        }

        return true;
    }

    public static String checkDokladSuma(FoodCard card, BigDecimal suma)
    {
        if (card==null) return null;

        // The day limit is tested first, so when both limits are exceeded only the day message is
        // returned; null means the sum fits.
        if (card.isSumaOverflowDay(suma))
        {
            return Nat.x("Suma dokladu presiahla zostatok denného limitu FOOD karty");
        }

        if (card.isSumaOverflowMonth(suma))
        {
            // The same month overflow reads as the account balance for debet cards and as the
            // monthly limit for the others.
            if (card.isDebet())
            {
                return Nat.x("Suma dokladu presiahla zostatok účtu FOOD karty");
            }
            else
            {
                return Nat.x("Suma dokladu presiahla zostatok mesačného limitu FOOD karty");
            }
        }

        return null;
    }


    // =============================================================================


    public static boolean isPredajNefiskalny(FoodCard card)
    {
        // Kredit cards are always non-fiscal; debet cards follow kreditPredaj, and every other
        // card is fiscal.
        if (card.isKredit()) return true;

        if (card.isDebet())
        {
            return kreditPredaj == 1;
        }
        else  // isCash
        {
            return false;
        }
    }


    // =============================================================================


    public static String displejKartaLine1(FoodCard card)
    {
        // STAV shows a fixed text, STAV_MENO the card's meno, and any other mode no first line.
        if (displejKarta == DISPLEJ_KARTA_STAV)
        {
            return Nat.x("Predaj na kartu");
        }
        else if (displejKarta == DISPLEJ_KARTA_STAV_MENO)
        {
            return card.meno;
        }
        return null;
    }

    public static String displejKartaLine2(FoodCard card)
    {
        if (displejKarta!=DISPLEJ_KARTA_STAV && displejKarta!=DISPLEJ_KARTA_STAV_MENO) return null;

        // Both display modes show the limit on the second line, except for cash cards, which get
        // no second line.
        if (card.isCash()) return null;

        return Nat.x("Limit")+": "+card.getLimit();
    }


    // =============================================================================


    public static FoodCard readCard()
    {
        // The manager right decides both the panel data and the dialog flags; the method returns
        // whatever card the panel holds once the modal dialog closes.
        boolean canManualFind = KasaShare.hasAccess(Pokladnik.PRAVO_MANAZER);
        PanelFoodCard p = new PanelFoodCard();
        p.setData(canManualFind);

        TngDlg.runModal(p, 0xa | (canManualFind ? 17 : 0));

        return p.getCard();
    }


    // =============================================================================


    public static boolean printNonFiscal(Voucher voucher, int vytlacky)
    {
        // Zero or negative copies count as success without printing anything.
        if (vytlacky<1) return true;

        // A failed licence check only warns; printing still goes ahead.
        String h = KasaShare.licence.check();
        if (h!=null)
        {
            TngSwing.msgWarning(h+" "+Nat.x("Vytlačený doklad bude obsahovať zmenené názvy položiek"));
        }

        String doklad = createNonfiscalDokladFood(voucher);
        return KasaUtilities.printNonFiscalDoklad(doklad, vytlacky);
    }


    // =============================================================================


    public static String createNonfiscalDokladFood(Voucher voucher)
    {
        DokladBuilder doklad = new DokladBuilder();
        doklad.initializeWidthByFiskal();

        // The voucher writes its own lines first and the card block is appended after a separator;
        // voucher.foodCard must be set, because card is dereferenced below.
        voucher.createNonfiscalDoklad(doklad);

        //---------------------------
        doklad.addSeparator();
        doklad.addCenter(Nat.x("KARTA"));
        FoodCard card = voucher.foodCard;
        doklad.addLeft(getCardOscOrName(card));
        doklad.addLeft(getTransactionInfo(voucher));

        if (!card.isCash())
        {
            // Non-cash cards also print the draw or remaining info, computed from the rounded
            // voucher sum.
            doklad.addLeft(card.getNewCerpanieOrZostatokInfo(voucher.calcSumaWithZaokr()));
        }

        return doklad.toString();
    }

    public static String getVoucherCardInfo(Voucher voucher)
    {
        FoodCard card = voucher.foodCard;

        DokladBuilder doklad = new DokladBuilder();
        doklad.initializeWidthByFiskalVoucherInfo();

        doklad.addLeft(getCardOscOrName(card));

        // Unlike the non-fiscal receipt, this shows either the transaction for cash cards or the
        // balance info for the others, never both.
        if (card.isCash())
        {
            doklad.addLeft(getTransactionInfo(voucher));
        }
        else
        {
            doklad.addLeft(card.getNewCerpanieOrZostatokInfo(voucher.calcSumaWithZaokr()));
        }

        return doklad.toString();
    }


    // ====================================


    public static void changeFiskalPays(Voucher voucher, List<FiskalPay> fiskalPlatby)
    {
        String trans = getTransactionInfo(voucher);

        // The caller's list is changed in place: all prior payments are replaced by one FOOD_KARTA
        // payment of the whole voucher.suma, tagged with the transaction text.
        fiskalPlatby.clear();
        fiskalPlatby.add(new VoucherPlatba(PlatbaDruh.FOOD_KARTA, voucher.suma, trans));
    }


    // ====================================


    public static String getCardOscOrName(FoodCard card)
    {
        // Every variant passes card.str and "/" to TngUtilities.strExt; only OSC_MENO appends " -
        // " and the name.
        if (tlacKarta == TLAC_KARTA_OSC_MENO)
        {
            return TngUtilities.strExt(card.str, "/", card.osc) + " - " + card.meno;
        }
        else if (tlacKarta == TLAC_KARTA_MENO)
        {
            return TngUtilities.strExt(card.str, "/", card.meno);
        }
        else
        {
            return TngUtilities.strExt(card.str, "/", card.osc);
        }
    }

    public static String getTransactionInfo(Voucher voucher)
    {
        // A null kartatrans prints the failure text, so receipts can still be printed when no
        // transaction was stored.
        return Nat.x("Trans:")+" "+(voucher.kartatrans==null ? Nat.x("neúspešná") : voucher.kartatrans);
    }


    // =============================================================================


    public static boolean needFoodPlatba(Voucher voucher)
    {
        // Type 'G' vouchers and cash cards need no FOOD payment; insertTransaction then records a
        // zero amount instead of voucher.suma.
        if (voucher.foodCard==null) return false;
        if (voucher.typdokladu=='G') return false;

        return !voucher.foodCard.isCash();
    }


    // =============================================================================


    public static boolean doTransact(Voucher voucher, boolean dodatocne) throws Exception
    {
        // A voucher without a card, or one that already holds a transaction key, returns false at
        // once, so this path never inserts a second fo_trans row for the same voucher.
        if (voucher.foodCard==null) return false;
        if (voucher.kartatrans!=null) return false;

        do
        {
            // insertTransaction shows its own error and returns null; the loop then asks the
            // cashier whether to try again, and answering No returns false.
            voucher.kartatrans = insertTransaction(voucher);

            if (voucher.kartatrans!=null)
            {
                // The central row is already committed at this point; if this local update throws,
                // voucher.kartatrans stays set, so a later call returns false instead of inserting
                // again.
                KasaShare.connectionLocal.exec("UPDATE pckasadokh SET kartatrans='"+voucher.kartatrans+"' WHERE xx='"+voucher.xx+"'");
                KasaShare.connectionLocal.commit();
                return true;
            }
        }
        while (TngSwing.msgAsk(Nat.x("Transakcia nebola vykonaná. Opakovať?")));

        return false;
    }

    public static boolean doKredit(Voucher voucher) throws Exception
    {
        // Same retry and local-save steps as doTransact, but the central row is written by
        // insertKredit, and there is no foodCard check here.
        if (voucher.kartatrans!=null) return false;

        do
        {
            voucher.kartatrans = insertKredit(voucher);

            if (voucher.kartatrans!=null)
            {
                KasaShare.connectionLocal.exec("UPDATE pckasadokh SET kartatrans='"+voucher.kartatrans+"' WHERE xx='"+voucher.xx+"'");
                KasaShare.connectionLocal.commit();
                return true;
            }
        }
        while (TngSwing.msgAsk(Nat.x("Transakcia nebola vykonaná. Opakovať?")));

        return false;
    }


    // ==========================================


    private static String insertTransaction(Voucher voucher)
    {
        // A null connection yields null, which sends doTransact to its retry question.
        TngConnection server = KasaShare.lockConnectionCentral(true);
        if (server==null) return null;

        OraclePreparedStatement st = null;

        try
        {
            FoodCard card = voucher.foodCard;

            FoodStatistic s = FoodStatistic.calcStatistic(voucher);

            // bez platby FOOD kartou sa zapise nulova suma
            BigDecimal transsuma = needFoodPlatba(voucher) ? voucher.suma : BigDecimal.ZERO;

            // The key comes from fo_trans_seq, formatted to ten digits with FM dropping the sign
            // space, so 42 becomes "0000000042"; xio and xid are filled by the server and
            // RETURNING hands the key back.
            String sql = "INSERT INTO "+server.schemaTable("fo_trans")+"(xx,xio,xid,origmodul,druh,device,pckasaxx,datum,cas,osc,karta,str,suma,nsuma,dsuma,da,db,dc,dd,de,df)\n"+
                         "VALUES(TO_CHAR(fo_trans_seq.NEXTVAL,'FM0000000000'),USER,SYSDATE,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n"+
                         "RETURNING xx INTO ?";

            st = (OraclePreparedStatement) server.prepareStatement(sql);
            st.setString(1, "A");          // origmodul
            st.setString(2, "P");          // predaj
            st.setString(3, voucher.kasa_2);   // device
            st.setString(4, voucher.xx);       // pckasaxx
            st.setDate(5, TngConnection.getSqlDateOnly(voucher.datum));
            st.setInt(6, voucher.getMinutes());
            st.setString(7, card.osc);
            st.setString(8, card.kartaId);
            st.setString(9, card.str);

            // Sales are stored with a negative sign and credits in insertKredit with a positive
            // one; a 12.50 sale becomes -12.50, and a sale without FOOD payment becomes 0.
            st.setBigDecimal(10, transsuma.negate());
            st.setBigDecimal(11, s.amountFull);
            st.setBigDecimal(12, s.amountSubvence);
            st.setInt(13, s.countSubvenceA);
            st.setInt(14, s.countSubvenceB);
            st.setInt(15, s.countSubvenceC);
            st.setInt(16, s.countSubvenceD);
            st.setInt(17, s.countSubvenceE);
            st.setInt(18, s.countSubvenceF);

            // 18 placeholders precede RETURNING, so the return parameter is 19; adding a column
            // shifts this index.
            st.registerReturnParameter(19, Types.VARCHAR);
            st.execute();

            ResultSet rs = st.getReturnResultSet();

            String transaction = null;
            if (rs.next())
            {
                transaction = rs.getString(1);
            }

            // An empty key is thrown inside the try, so it is rolled back and reported like any
            // other failure.
            if (TngUtilities.isEmpty(transaction)) throw new Exception(Nat.x("Prázdne XX transakcie"));
            
            server.commit();

            return transaction;
        }
        catch (Throwable e)
        {
            // Any Throwable, Errors included, is rolled back, shown and turned into null rather
            // than rethrown.
            server.rollback();
            TngSwing.exceptionShow(e);
            return null;
        }
        finally
        {
            // Runs on every path, including the successful return, so the statement is closed and
            // the central lock released.
            server.close(st);
            KasaShare.unlockConnectionCentral(server);
        }
    }

    public static String insertKredit(Voucher voucher)
    {
        TngConnection server = KasaShare.lockConnectionCentral(true);
        if (server==null) return null;

        OraclePreparedStatement st = null;

        try
        {
            FoodCard card = voucher.foodCard;

            // Writes only the base columns, with druh "K" and ten placeholders, so the return
            // parameter is 11.
            String sql = "INSERT INTO "+server.schemaTable("fo_trans")+"(xx,xio,xid,origmodul,druh,device,pckasaxx,datum,cas,osc,karta,str,suma)\n"+
                         "VALUES(TO_CHAR(fo_trans_seq.NEXTVAL,'FM0000000000'),USER,SYSDATE,?,?,?,?,?,?,?,?,?,?)\n"+
                         "RETURNING xx INTO ?";

            st = (OraclePreparedStatement) server.prepareStatement(sql);
            st.setString(1, "A");          // origmodul
            st.setString(2, "K");          // kredit
            st.setString(3, voucher.kasa_2);   // device
            st.setString(4, voucher.xx);       // pckasaxx
            st.setDate(5, TngConnection.getSqlDateOnly(voucher.datum));
            st.setInt(6, voucher.getMinutes());
            st.setString(7, card.osc);
            st.setString(8, card.kartaId);
            st.setString(9, card.str);

            st.setBigDecimal(10, voucher.suma);

            st.registerReturnParameter(11, Types.VARCHAR);
            st.execute();

            ResultSet rs = st.getReturnResultSet();

            String transaction = null;
            if (rs.next())
            {
                transaction = rs.getString(1);
            }

            if (TngUtilities.isEmpty(transaction)) throw new Exception(Nat.x("Prázdne XX transakcie"));

            server.commit();

            return transaction;
        }
        catch (Throwable e)
        {
            server.rollback();
            TngSwing.exceptionShow(e);
            return null;
        }
        finally
        {
            server.close(st);
            KasaShare.unlockConnectionCentral(server);
        }
    }


    // =============================================================================


    public static boolean saveKosik(Voucher voucher)
    {
        // Without a card nothing is written and the result of msgWarning is returned.
        if (voucher.foodCard==null) return TngSwing.msgWarning(Nat.x("Ešte nebola načítaná FOOD karta"));

        TngConnection server = KasaShare.lockConnectionCentral(true);
        if (server==null) return false;

        PreparedStatement st = null;
        boolean ok = false;

        try
        {
            String pokladnik = KasaShare.getPokladnik().login;
            String osc = voucher.foodCard.osc;

            // xd stores the server timestamp as text to the millisecond, and datum is SYSDATE cut
            // to the day.
            String sql = "INSERT INTO "+server.schemaTable("FO_KOSIK")+"(xd,datum,xx,xo,kasa,osc,kod,mn,predavac,zmazany) VALUES(TO_CHAR(SYSTIMESTAMP,'YYYY-MM-DD HH24:MI:SS.FF3'),TRUNC(SYSDATE),?,?,?,?,?,?,?,?)";

            st = server.prepareStatement(sql);

            for (int i=0; i<voucher.count(); i++)
            {
                VoucherItem vi = voucher.get(i);
                // Rows that came from the basket already carry kosikXx and are not inserted again.
                if (vi.kosikXx!=null) continue;

                st.setString(1, TngConnection.getNewXx());
                st.setString(2, pokladnik);
                st.setString(3, KasaShare.config.kasaKod);
                st.setString(4, osc);
                st.setString(5, vi.tovar.kod);
                st.setBigDecimal(6, vi.mnozstvo);
                st.setString(7, vi.predavac);
                // The deleted flag is stored as "A" or NULL, matching the test in loadKosik.
                st.setString(8, vi.zmazany ? "A" : null);

                server.executeUpdate(st);

                // FF3 has millisecond resolution, so pausing 5 ms gives each row a later xd, and
                // loadKosik's ORDER BY xd restores the voucher order.
                Thread.sleep(5);  // odlisna casova znacka xd pre poradie poloziek
            }

            server.commit();

            ok = true;
        }
        catch (Throwable e)
        {
            // ok is still false here, so the finally block rolls back before the lock is released.
            TngSwing.exceptionShow(e);
            return ok;
        }
        finally
        {
            if (!ok) server.rollback();
            server.close(st);
            KasaShare.unlockConnectionCentral(server);
        }

        return ok;
    }


    // ==========================================


    public static void changeCard(Voucher voucher)
    {
        if (isKosikNone()) return;

        // vymazu sa polozky z kosika
        for (int i=voucher.count()-1; i>=0; i--)
        {
            VoucherItem vi = voucher.get(i);
            if (vi.kosikXx!=null) voucher.remove(vi);
        }

        if (voucher.foodCard==null) return;

        TngConnection server = KasaShare.lockConnectionCentral(true);
        if (server==null) return;

        try
        {
            Vector<VoucherItem> rowsKosik = loadKosik(server, voucher.foodCard.osc, voucher.censkup);

            // Inserting at index i places the loaded basket rows at the top in their stored order,
            // above any rows already entered.
            for (int i=0; i<rowsKosik.size(); i++)
            {
                VoucherItem vi = rowsKosik.get(i);
                voucher.add(i, vi);
            }
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            return;
        }
        finally
        {
            KasaShare.unlockConnectionCentral(server);
        }
    }

    private static Vector<VoucherItem> loadKosik(TngConnection server, String osc, String censkup) throws Exception
    {
        Vector<VoucherItem> rows = new Vector<>();

        Statement st = null;

        try
        {
            // Only open rows of this osc are read (uzatvorene IS NULL), ordered by the xd
            // timestamps that saveKosik made distinct.
            st = server.execStatement(st, "SELECT kod,mn,xx,predavac,zmazany FROM fo_kosik WHERE "+Filter.equals("osc", osc)+" AND uzatvorene IS NULL ORDER BY xd");
            ResultSet rs = st.getResultSet();

            while (rs.next())
            {
                String kod = rs.getString(1);
                BigDecimal mn = rs.getBigDecimal(2);

                VoucherTovar tovar = new VoucherTovar();
                // Each row triggers its own goods lookup on the same central connection.
                tovar.load(server, kod);

                VoucherItem vi = new VoucherItem(tovar, mn, censkup);
                vi.kosikXx = rs.getString(3);
                vi.predavac = rs.getString(4);
                vi.zmazany = "A".equals(rs.getString(5));
                // adjust runs after kosikXx, predavac and zmazany are set, so it sees the final
                // flags.
                vi.adjust();

                rows.add(vi);
            }
            
            return rows;
        }
        finally
        {
            server.close(st);
        }
    }


    // ==========================================


    public static boolean changeFlagZmazanyInKosik(VoucherItemGroup vig, boolean zmazany)
    {
        TngConnection server = KasaShare.lockConnectionCentral(true);
        if (server==null) return false;

        PreparedStatement st = null;
        boolean ok = false;

        try
        {
            // One prepared statement is reused for the master row and every subitem, and all of
            // them are committed together.
            st = server.prepareStatement("UPDATE fo_kosik SET ZMAZANY=? WHERE xx=?");

            VoucherItem vi = vig.viMaster;

            st.setString(1, zmazany ? "A" : null);
            st.setString(2, vi.kosikXx);
            server.executeUpdate(st);

            for (int i=0; i<vig.subitems.size(); i++)
            {
                vi = vig.subitems.get(i);

                st.setString(1, zmazany ? "A" : null);
                st.setString(2, vi.kosikXx);
                server.executeUpdate(st);
            }

            server.commit();

            // The in-memory flags change only after the commit, so a failure leaves both the
            // database (rolled back) and the voucher unchanged.
            vig.changeFlagZmazany(zmazany);
            ok = true;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            return ok;
        }
        finally
        {
            if (!ok) server.rollback();
            server.close(st);
            KasaShare.unlockConnectionCentral(server);
        }

        return ok;
    }


    // ======================= hasRowFromKosik ========================


    public static boolean hasRowFromKosik(Voucher voucher)
    {
        // True as soon as any row carries a basket key.
        for (int i=0; i<voucher.count(); i++)
        {
            VoucherItem vi = voucher.get(i);
            if (vi.kosikXx != null) return true;
        }

        return false;
    }


    // =============================================================================


    public static List<FoodMeal> loadActualMeals(TngConnection server) throws Exception
    {
        PreparedStatement st = null;
        
        try
        {
            // The subquery joins the canteen's druhvydaja1 to druhvydaja6 with chr(1) separators,
            // and INSTR keeps menus whose druhvydaja appears in that string. casvydajz and
            // casvydajk are minutes, divided by 24*60 to add them to the date as fractions of a
            // day: 690 minutes gives 11:30.
            String sql = "SELECT druhvydaja,nazov,popis,datum,casvydajz,casvydajk\n" +
                         "FROM(SELECT M.druhvydaja,M.datum,M.popis,V.nazov,V.casvydajz,V.casvydajk,(M.datum+V.casvydajz/(24*60)) zaciatok,(M.datum+V.casvydajk/(24*60)) koniec\n" +
                         "FROM fo_menuh M\n" +
                         "JOIN fo_druhvydaja V ON V.xx=M.druhvydaja\n" +
                         "WHERE INSTR((select chr(1)||druhvydaja1||chr(1)||druhvydaja2||chr(1)||druhvydaja3||chr(1)||druhvydaja4||chr(1)||druhvydaja5||chr(1)||druhvydaja6||chr(1) miesta from fo_miesto where xx=?),druhvydaja)>0\n" +
                         ")";

            // Only meals whose serving window contains the current server time are returned, the
            // one ending soonest first.
            sql+="WHERE zaciatok<=SYSDATE AND koniec>=SYSDATE ORDER BY koniec";

            st = server.prepareStatement(sql);
            st.setString(1, jedalen);
            st.execute();

            ResultSet rs = st.getResultSet();

            List<FoodMeal> meals = new ArrayList<>();

            while (rs.next())
            {
                FoodMeal m = new FoodMeal();
                m.code = rs.getString(1);
                m.name = rs.getString(2);
                m.notice = rs.getString(3);
                m.date = rs.getDate(4);
                m.minutesStart = rs.getInt(5);
                m.minutesEnd = rs.getInt(6);

                // Strips carriage returns from the description, leaving only line feeds.
                m.notice = TngUtilities.deleteCharAll(m.notice, '\r');  // odstranenie '\r' z popisu
                meals.add(m);
            }

            return meals;
        }
        finally
        {
            server.close(st);
        }
    }


    // ==========================================


    public static List<FoodMenuRow> loadMenuRows(TngConnection server, FoodMeal meal) throws Exception
    {
        PreparedStatement st = null;

        try
        {
            // Each CASE picks the A to F column that matches the row's px, and null for any other
            // value; the LEFT JOIN keeps rows even when no fo_druhvydaja matches, leaving pxnazov
            // null.
            String sql = "SELECT R.px,R.riadok,R.kod,R.nazov,R.popis,R.alergeny,\n"+
                         " CASE WHEN R.px='A' THEN V.panazov\n"+
                         "      WHEN R.px='B' THEN V.pbnazov\n"+
                         "      WHEN R.px='C' THEN V.pcnazov\n"+
                         "      WHEN R.px='D' THEN V.pdnazov\n"+
                         "      WHEN R.px='E' THEN V.penazov\n"+
                         "      WHEN R.px='F' THEN V.pfnazov\n"+
                         "      ELSE null\n"+
                         " END pxnazov,\n"+
                         "CASE WHEN R.px='A' THEN V.papovinny WHEN R.px='B' THEN V.pbpovinny WHEN R.px='C' THEN V.pcpovinny WHEN R.px='D' THEN V.pdpovinny WHEN R.px='E' THEN V.pepovinny WHEN R.px='F' THEN V.pfpovinny ELSE null END pxpovinny\n" +
                         "FROM fo_menuh H\n"+
                         "JOIN fo_menur R ON R.xh=H.xx\n"+
                         "LEFT JOIN fo_druhvydaja V ON V.xx=H.druhvydaja\n"+
                         "WHERE H.datum=? AND H.druhvydaja=? AND R.kod IS NOT NULL ORDER BY R.px,R.riadok";

            st = server.prepareStatement(sql);
            // The date and code come from a FoodMeal, as loadActualMeals builds it, and rows
            // without a kod are left out.
            st.setDate(1, TngConnection.getSqlDateOnly(meal.date));
            st.setString(2, meal.code);
            st.execute();


            ResultSet rs = st.getResultSet();

            List<FoodMenuRow> rows = new ArrayList<>();
            while (rs.next())
            {
                FoodMenuRow r = new FoodMenuRow();
                r.pxCode = rs.getString(1);
                r.number = rs.getInt(2);
                r.code = rs.getString(3);
                r.name = rs.getString(4);
                r.description = rs.getString(5);
                r.allergens = rs.getString(6);
                r.pxName = rs.getString(7);

                rows.add(r);
            }

            return rows;
        }
        finally
        {
            server.close(st);
        }
    }
}
