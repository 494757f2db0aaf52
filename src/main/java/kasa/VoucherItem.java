/*
 * Models one line of a sales voucher: goods, quantity, base price, VAT flag and rate, and the
 * discount parts that give the discounted unit price and line total. Pricing starts from
 * setCenaNone (no price-list entry), setCena (price-list entry plus group and pre-warranty
 * discounts looked up in the local database) or setCenaForMobile (a given price). Later changes to
 * quantity, VAT flag, price or discount update the inputs and call recalc, which picks the
 * discount by zlavaTyp and derives cena and suma. recalcCenaBezDph fills the net values from the
 * current gross ones, so it must run after recalc, and adjust normalises nulls and decimals. The
 * sada and vazba fields tie the line to the groups that VoucherItemGroup builds.
 */
package kasa;

import design.Design;

import devices.FiskalVat;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Date;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import plugin.Food;

import swing.TngSwing;

public class VoucherItem {
    /**
     * Values of dotaciaPx; getRowColor colours any line whose dotaciaPx is not DOTACIA_NONE like a
     * gift.
     */
    public static final char DOTACIA_NONE = 0;
    public static final char DOTACIA_HLAVNE_JEDLO = 'A';
    public static final char DOTACIA_PRILOHA = 'B';
    
    public VoucherTovar tovar;
    
    /**
     * Filled with a fresh key by the three-argument constructor; the empty constructor leaves it
     * null.
     */
    public String xx;                  // XX polozky v databaze
    
    public String predavac;

    public String censkup;  // ceny A,B,C,D  
    public String akcia;    // akcia, kod akcie
    
    public BigDecimal sadzbaDph;
    /**
     * 'A' selects gross price-list prices in resolveCenaT and the stored rate in recalcCenaBezDph;
     * any other flag selects net prices and a zero rate for net math, and setCena sets a zero rate
     * for 'C' and 'D'.
     */
    public char flgDph = 'A'; // C,D - nulova sadzba DPH
    
    public BigDecimal mnozstvo;     // mn
    /**
     * Set by resetNz to mnozstvo, or to zero for deleted lines and set masters; canUseInAkciaNz
     * only reports whether it is non-zero.
     */
    public BigDecimal mnnz;         // nz mnozstvo (pocet bez zlavy)
    
    /**
     * Codes as calcZlava and checkChangeZlava read them: 'A' no discount, 'B' item discount only,
     * 'C' item and voucher discount combined, 'D' voucher discount only, 'X' gift.
     */
    public char zlavaTypCennik;     // typ zlavy podla cennika
    public char zlavaTyp;           // aktualny typ zlavy
    public boolean zrusitZlavy;     // zrusit vsetky zlavy
    
    /**
     * Built by calcZlavaT from zl_ta, zl_ts and zl_tz, or overwritten by changeZlava.
     */
    public BigDecimal zl_t;   // vysledna tovarova zlava
    public BigDecimal zl_ta;  // tovarova akcna zlava
    public BigDecimal zl_ts;  // tovarova skupinova zlava (zlavy na skupinu tovaru)
    public BigDecimal zl_tz;  // tovarova zlava podla predzarucnej doby
    
    public BigDecimal zlava;   // aktualna vypocitana zlava
    
    public BigDecimal cennik;        // aktualna zakladna cena 
    /**
     * Unit price before discount that recalc works from: chosen by resolveCenaT from the
     * price-list entry, zero after setCenaNone, or set by hand in changeCenaAndZlavaTyp.
     */
    public BigDecimal cena_t;
    public BigDecimal cena;   // vypocitana cena po zlave
    public BigDecimal suma;

    /**
     * Null when no price-list entry was applied; resolveCenaT reads it without a check, so its
     * callers test it first.
     */
    private VoucherCena cenaUsed;   // cena z cennika
    public BigDecimal cennikBezDph;   // bez dph, 5 desatiny
    public BigDecimal cena_tBezDph;   // bez dph, 5 desatiny
    public BigDecimal cenaBezDph;     // bez dph, 5 desatiny
    public BigDecimal sumaBezDph;
        
    public String vyrcislo;      // vyrobne cislo
    public String znazov;        // zaznam nazov nastaveny pri vlozeni
    public String poznamka;      // poznamka pri vlozeni
    public Date zaruka;          // zaruka do datumu
    
    
    public boolean zmazany;          // polozka je zmazana
    /**
     * Once true, changeMnozstvo and changeFlgdphAndRecalc stop reloading cena_t from the price
     * list, so a manual price survives quantity and VAT-flag changes.
     */
    public boolean cenaChanged;
    public boolean vazba;            // polozka je nutna k hlavnej polozke
    
    public int sada;                 // cislo sady, 0 - nie je sadova polozka, id sada uniq by Voucher
    // parametre dat z databazy
    public char dotaciaPx;           // 'A' - hlavne jedlo, 'B' - priloha
    public String ucetXx;
    public int ucet;                 // cislo uctu
    public String kosikXx;
    public BigDecimal zlavaDoklad;

    public VoucherItem() {
    }

    /**
     * Gives the line a new key and prices it with setCenaNone('A'), so it starts with a zero base
     * price and totals already computed.
     */
    public VoucherItem(VoucherTovar tovar,BigDecimal mn,String censkup) {
        this.xx = TngConnection.getNewXx();
        this.tovar = tovar;
        this.mnozstvo = mn;
        this.censkup = censkup;
        setCenaNone('A');
    }
    
    /**
     * Resets to a line without a price-list entry: the rate comes from the goods whatever the
     * flag, the base price is zero, zlavaTyp is 'C' and every discount part is cleared before
     * recalc.
     */
    public void setCenaNone(char flgDph) {
        this.flgDph = flgDph;
        this.cenaUsed = null;
        this.akcia = null;

        this.sadzbaDph = KasaUtilities.nullToZero(tovar.sadzbaDph);
        
        this.cennik = null;
        this.cena_t = BigDecimal.ZERO;

        this.cennikBezDph = null;
        
        this.zlavaTypCennik = 'C';        
        this.zlavaTyp = 'C';        
        
        this.zlavaDoklad = null;
        this.zrusitZlavy = false;
        this.zl_ta = null;
        this.zl_ts = null;
        this.zl_tz = null;
        this.zl_t = null;
        
        recalc();
    }

    /**
     * Uses the given price as list, base and final price and computes suma directly without
     * recalc, so zlava keeps its previous value and the net price is cleared.
     */
    public void setCenaForMobile(BigDecimal price, BigDecimal sadzbaDph) {
        this.cenaUsed = null;
        this.zlavaTypCennik = 'A';        
        this.zlavaTyp = 'A';        
        
        this.sadzbaDph = KasaUtilities.nullToZero(sadzbaDph);
        this.flgDph = 'A';
        
        this.cennik = price;
        this.cena_t = price;
        this.cena = price;
        this.suma = KasaUtilities.calcSumaItem(this.cena, this.mnozstvo);
        
        this.cenaBezDph = null;
        
    }

    
    /**
     * Order matters: the price-list fields and flag are set first, then the group and pre-warranty
     * discounts are looked up, calcZlavaT combines the three parts into zl_t, and only then
     * resolveCenaT picks the base price for the current flag and quantity.
     */
    public void setCena(VoucherCena cenaUsed, char flgDph, 
            BigDecimal zlavaDoklad, boolean zrusitZlavy, String odbskupDoklad, java.util.Date datumDoklad) {
        this.cenaUsed = cenaUsed;
        this.censkup = cenaUsed.censkup;
        this.akcia = cenaUsed.akcia;
        
        this.sadzbaDph = (flgDph == 'C' || flgDph == 'D') ? FiskalVat.TAX_ZERO : cenaUsed.sadzbaDph;
        this.flgDph = flgDph;
        
        this.cennik = cenaUsed.cenaSdph;
        this.cennikBezDph = cenaUsed.cenaBdph;
        this.zlavaTypCennik = cenaUsed.zlavaTyp;        
        this.zlavaTyp = cenaUsed.zlavaTyp;        
        
        this.zlavaDoklad = zlavaDoklad;
        this.zrusitZlavy = zrusitZlavy;
        this.zl_ta = cenaUsed.zlava;
        this.zl_ts = findSkupinovaZlavaSafe(odbskupDoklad);
        this.zl_tz = findPredzarucnaZlavaSafe(datumDoklad);
        this.zl_t = calcZlavaT();
        this.cena_t = resolveCenaT();

        recalc();
    }

    public void changeFlgdphAndRecalc(char flgDph) {
        // Nothing to do when the flag is unchanged, which also keeps the current totals.
        if (this.flgDph == flgDph) return;
        
        // Without a price-list price the rate comes from the goods, as in setCenaNone.
        this.sadzbaDph = (flgDph == 'C' || flgDph == 'D') ? FiskalVat.TAX_ZERO
                : (cenaUsed != null ? cenaUsed.sadzbaDph : KasaUtilities.nullToZero(tovar.sadzbaDph));
        this.flgDph = flgDph;
        
        // After a manual price or discount change, or without a price-list price, only the VAT
        // rate and flag follow. cena_t and the totals are kept as they are.
        if (this.cenaChanged || this.cenaUsed == null) return; // zmenena cena
        
        this.cena_t = resolveCenaT();
        
        recalc();
    }

    /**
     * Needs cenaUsed to be non-null. Example: a package of 6 and a quantity of 12 gives whole
     * packages, so the package price is used (gross for flag 'A', net otherwise); a quantity of 7
     * gives the unit price.
     */
    private BigDecimal resolveCenaT() {
        boolean flgDphStandard = (this.flgDph == 'A');
        if (this.cenaUsed.canUseCenaBalenie() && isCeleBalenie()) {
            return flgDphStandard ? this.cenaUsed.cenaBalSdph : this.cenaUsed.cenaBalBdph;
        } else {
            return flgDphStandard ? this.cenaUsed.cenaSdph : this.cenaUsed.cenaBdph;
        }
    }
    
    /**
     * No package size (zero or less) never counts as whole packages; otherwise the quantity must
     * divide evenly, so 12 of 6 is true, 13 of 6 is false, and a zero quantity also gives true.
     */
    public boolean isCeleBalenie() {
        if (this.tovar.balenie <= 0) return false;
        BigDecimal bal = new BigDecimal(this.tovar.balenie);
        return ((this.mnozstvo.remainder(bal)).signum()==0);
    }
    
    /**
     * Marks the price as manual, so later quantity or flag changes keep this base price.
     */
    public void changeCenaAndZlavaTyp(BigDecimal cena_t, char zlavaTyp) {
        this.cena_t = cena_t;
        this.zlavaTyp = zlavaTyp;
        this.cenaChanged = true;
        
        recalc();
    }

    /**
     * Returns a message explaining why the item discount may not change, or null when it may; the
     * price-list type is checked before the current type.
     */
    public String checkChangeZlava() {
        if (this.zlavaTypCennik == 'A') return Nat.x("Položka %1 nemá povolenú zmenu tovarovej zľavy, pretože má zákaz zľavy", this.toString());
        
        if (this.zlavaTypCennik == 'D') return Nat.x("Položka %1 nemá povolenú zmenu tovarovej zľavy, pretože má povolenú len dokladovú zľavu", this.toString());
        if (this.zlavaTypCennik == 'X') return Nat.x("Položka %1 nemá povolenú zmenu tovarovej zľavy, pretože je to darček", this.toString());

        if (this.zlavaTyp == 'A') return Nat.x("Položka %1 nemá povolenú zmenu tovarovej zľavy, pretože pri zmene ceny nebola zľava povolená", this.toString());
        
        return null;
    }
    
    /**
     * VoucherItemGroup uses this to skip set items whose discount type forbids a change.
     */
    public boolean canChangeZlava() {
        return (this.zlavaTyp == 'B' || this.zlavaTyp == 'C');
    }
    
    public void changeZlava(BigDecimal zl_t, char zlavaTyp) {
        this.zl_t = zl_t;
        this.zlavaTyp = zlavaTyp;
        this.cenaChanged = true;
        
        recalc();
    }

    /**
     * The base price is re-chosen so that crossing a whole-package quantity switches between
     * package and unit price, unless the price was set by hand or there is no price-list entry.
     */
    public void changeMnozstvo(BigDecimal mnozstvo) {
        this.mnozstvo = mnozstvo;

        if (!cenaChanged && this.cenaUsed != null)  {
            this.cena_t = resolveCenaT();
        }

        recalc();
    }
    
    /**
     * cenaBezDph is cleared first so a stale net price is never used until recalcCenaBezDph runs
     * again; cena is rounded to the configured number of discounted-price decimals.
     */
    public void recalc() {
        cenaBezDph = null;
        
        zlava = calcZlava();
        cena = Voucher.calcCenaZlav(cena_t, zlava, KasaShare.config.zlavnenaCenaDesatiny);
        suma = KasaUtilities.calcSumaItem(cena, mnozstvo);
    }

    /**
     * For document types other than 'B' and 'I' the net prices are derived from the gross ones.
     * For 'B' and 'I' the net base price is the price-list net price, but it is recomputed from
     * cena_t when either list price is missing or cena_t differs from the gross list price (for
     * example a package or manual price), and the discount is then applied to that net base at 5
     * decimals.
     */
    public void recalcCenaBezDph(char typDokladu) {
        BigDecimal actualSadzbaDph = (flgDph == 'A') ? sadzbaDph : FiskalVat.TAX_ZERO;
        
        if (typDokladu != 'B' && typDokladu != 'I') {
            cena_tBezDph = KasaUtilities.calcCenaBd5(cena_t, actualSadzbaDph);
            cenaBezDph = KasaUtilities.calcCenaBd5(cena, actualSadzbaDph);
        } else {
            cena_tBezDph = cennikBezDph;
            if (cennikBezDph == null || cennik == null || cennik.compareTo(cena_t) != 0) {
                cena_tBezDph = KasaUtilities.calcCenaBd5(cena_t, actualSadzbaDph);
            }
            cenaBezDph = Voucher.calcCenaZlav(cena_tBezDph, zlava, 5);
        }
        sumaBezDph = KasaUtilities.calcSumaItem(cenaBezDph, mnozstvo);
    }
    
    /**
     * zrusitZlavy overrides every type; 'A', 'X' and any other unknown type give no discount.
     */
    private BigDecimal calcZlava() {
        if (zrusitZlavy) return null;
        
        if (zlavaTyp == 'D') return zlavaDoklad;
        if (zlavaTyp == 'B') return zl_t;
        if (zlavaTyp == 'C') {
            return Voucher.calcZlavaFromZlavy(KasaShare.config.zlavaVypocet, zlavaDoklad, zl_t);
        }
        
        return null;
    }

    /**
     * The group discount is added only when there is no promotion discount, while the pre-warranty
     * discount is always added. Example: 10, 5 and 3 give 13; null, 5 and 3 give 8; all empty
     * gives null.
     */
    private BigDecimal calcZlavaT() {
        BigDecimal z = KasaUtilities.nullToZero(zl_ta);
        if (z.signum() == 0) z = z.add(KasaUtilities.nullToZero(zl_ts));
        z = z.add(KasaUtilities.nullToZero(zl_tz));
        return KasaUtilities.zeroToNull(z);
    }
    
    //--------------------------------------------------------------------------
    
    private BigDecimal findSkupinovaZlavaSafe(String odbskup) {
        // Both the customer group and the goods group are needed for a lookup. Single quotes are
        // doubled before they go into the SQL text, and any error is shown and treated as no
        // discount so pricing continues.
        if (TngUtilities.isEmpty(odbskup) || TngUtilities.isEmpty(tovar.tovskup)) return null;
        try {
            BigDecimal zlava = (BigDecimal) KasaShare.connectionLocal.queryObject("SELECT zlava FROM skzlav WHERE odbskup='" + odbskup.replace("'", "''") + "' and druh='" + tovar.tovskup.replace("'", "''") + "'");
            return KasaUtilities.zeroToNull(zlava);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return null;
        }
    }

    /**
     * Picks the tier with the smallest day limit that is still at least the days left to the
     * warranty date. Example: tiers 30, 60 and 90 days with 10, 5 and 2 give 5 for 45 days and
     * null for 100 days.
     */
    private BigDecimal findPredzarucnaZlavaSafe(java.util.Date datumDoklad) {
        if (TngUtilities.isEmpty(tovar.zarzlav)) return null;
        try {
            int days = dniDoZaruky(datumDoklad);
            
            Object[] o = KasaShare.connectionLocal.queryObjects("SELECT dni1,dni2,dni3,zlava1,zlava2,zlava3 FROM c_skzarzlav WHERE xx='"+tovar.zarzlav.replace("'", "''")+"'");
            if (o == null) return null;

            BigDecimal useDays = null;
            BigDecimal useZlava = null;
            BigDecimal fdays = new BigDecimal(days);
            // The row holds three day limits followed by the three matching discounts; tiers with
            // either value null are skipped.
            for (int i = 0; i < 3; i++) {
                BigDecimal nD = (BigDecimal) o[i];
                BigDecimal nZ = (BigDecimal) o[i + 3];
                if (nD == null || nZ == null) continue;
                
                if ((useDays == null || useDays.compareTo(nD) > 0) && fdays.compareTo(nD) <= 0) {
                    useDays = nD;
                    useZlava = nZ;
                }
            }
            
            return KasaUtilities.zeroToNull(useZlava);
        } catch (Throwable e) {
            TngSwing.exceptionShow(e);
            return null;
        }
    }
    
    //--------------------------------------------------------------------------
    
    @Override
    public String toString() {
        // A name set when the line was inserted takes precedence over the goods name.
        if (znazov != null && znazov.length() != 0) return znazov;
        return tovar.toString();
    }

    public boolean isAllowed() {
        return !zmazany;
    }
    
    /**
     * Nulls become zero for quantity, rate and amounts, but zero discounts become null, before
     * every value is passed through the TngUtilities decimal routines with the bounds shown.
     */
    public void adjust() {
        mnozstvo = KasaUtilities.nullToZero(mnozstvo);
        sadzbaDph = KasaUtilities.nullToZero(sadzbaDph);

        cena = KasaUtilities.nullToZero(cena);
        cena_t = KasaUtilities.nullToZero(cena_t);
        suma = KasaUtilities.nullToZero(suma);

        zlava = KasaUtilities.zeroToNull(zlava);
        zl_t = KasaUtilities.zeroToNull(zl_t);
        zl_ta = KasaUtilities.zeroToNull(zl_ta);
        zl_ts = KasaUtilities.zeroToNull(zl_ts);
        zl_tz = KasaUtilities.zeroToNull(zl_tz);

        mnozstvo = TngUtilities.fixDecimals(mnozstvo, 0);
        sadzbaDph = TngUtilities.trimDecimals(sadzbaDph, 0, 2);

        cennik = TngUtilities.trimDecimals(cennik, 2, 5);
        cena = TngUtilities.trimDecimals(cena, 2, 5);
        cena_t = TngUtilities.trimDecimals(cena_t, 2, 5);
        suma = TngUtilities.fixDecimals(suma, 2);

        cennikBezDph = TngUtilities.trimDecimals(cennikBezDph, 2, 5);
        cenaBezDph = TngUtilities.trimDecimals(cenaBezDph, 2, 5);

        zlava = TngUtilities.trimDecimals(zlava, 0, 2);
        zl_t = TngUtilities.trimDecimals(zl_t, 0, 2);
        zl_ta = TngUtilities.trimDecimals(zl_ta, 0, 2);
        zl_ts = TngUtilities.trimDecimals(zl_ts, 0, 2);
        zl_tz = TngUtilities.trimDecimals(zl_tz, 0, 2);
    }
    
    /**
     * Shows a warning and returns false when goods sold only in whole units get a fractional
     * quantity; after that the food plugin has the final say.
     */
    public boolean validateMn(BigDecimal mn) {
        if (tovar.lenCele && !KasaUtilities.isInteger(mn)) {
            TngSwing.msgWarning(Nat.x("Položka %1 musí mať celočíselné množstvo", tovar.toString()));
            return false;
        }
        if (!Food.validateMn(this, mn)) return false;
        
        return true;
    }
    
    /**
     * A voucher with flag 'B' accepts lines with 'A' or 'B'; any other voucher flag needs the same
     * flag on the line.
     */
    public boolean validateFlgDph(char flgDphDoklad) {
        if (flgDphDoklad == 'B') {
            return (this.flgDph == 'A' || this.flgDph == 'B');
        } else {
            return (this.flgDph == flgDphDoklad);
        }
    }

    /**
     * With no warranty date the result is Integer.MAX_VALUE, so only a tier with a limit at least
     * that large can apply; a null date means today.
     */
    public int dniDoZaruky(java.util.Date datum) {
        if (zaruka == null) return Integer.MAX_VALUE;
        
        if (datum == null) datum = new java.util.Date();
        return TngUtilities.dateDifferenceDays(zaruka, datum);
    }
    
    public String getNazov(boolean preferPlu) {
        if (znazov != null && znazov.length() != 0) return znazov;
        return tovar.getNazov(preferPlu);
    }
    
    /**
     * Only lines that already belong to a set are renumbered.
     */
    public void actualizeSada(int newSada) { // id master sada
        if (sada != 0) sada = newSada;
    }
    
    /**
     * The set master is the line whose goods code is "{SET}"; all other lines with a set number
     * are its items.
     */
    public boolean isSadaMaster() {
        return sada != 0 && "{SET}".equals(tovar.kod);
    }
    
    public boolean isSadaItem() {
        return sada != 0 && !"{SET}".equals(tovar.kod);
    }
    
    /**
     * The first matching state decides the colour: deleted, then assigned to an account or basket,
     * then set item, then subsidy or gift, then zero or negative quantity.
     */
    public Color getRowColor() {
        if (zmazany) return Design.COLOR_DELETED;
        if (ucetXx != null || kosikXx != null) return Design.COLOR_UCET;
        if (isSadaItem()) return Design.COLOR_SADA_ITEM;
        
        if (dotaciaPx != DOTACIA_NONE || this.zlavaTyp == 'X') return Design.COLOR_DARCEK;
        
        if (mnozstvo.signum() <= 0) return Design.COLOR_WARNING;

        return null;
    }
    
    /**
     * Same order of checks on raw row values: any non-null deleted value counts as deleted, the
     * set number and quantity count only when they are BigDecimal, and extra-discount codes get
     * their own colour.
     */
    public static Color getRowColor(Object oZmazany, Object oKod, Object oSada, Object oZl_typ, Object oMn) {
        BigDecimal sada = (oSada instanceof BigDecimal) ? (BigDecimal) oSada : null;
        BigDecimal mn = (oMn instanceof BigDecimal) ? (BigDecimal) oMn : null;
                        
        if (oZmazany != null) return Design.COLOR_DELETED;
        if (sada != null && sada.signum() != 0 && !"{SET}".equals(oKod)) return Design.COLOR_SADA_ITEM;

        if (VoucherExtraZlava.isExtraKod((String) oKod)) return Design.COLOR_EXTRA_ZLAVA;
        
        if (TngUtilities.strFirstChar((String) oZl_typ, 'A') == 'X') return Design.COLOR_DARCEK;
        
        if (mn != null && mn.signum() <= 0) return Design.COLOR_WARNING;
        
        return null;
    }
    
    //--------------------------------------------------------------------------
    
    public void resetNz() {
        if (zmazany || isSadaMaster()) mnnz = BigDecimal.ZERO;
        else mnnz = mnozstvo;
    }
    
    /**
     * mnnz must already be set, for example by resetNz, before this is called.
     */
    public boolean canUseInAkciaNz() {
        if (mnnz.signum() == 0) return false;
        return true;
    }
    
    public boolean canUseInAkciaAll() {
        if (zmazany || isSadaMaster()) return false;
        return true;
    }
    
    public boolean cenaCennikExists() {
        return cenaUsed != null;
    }
}
