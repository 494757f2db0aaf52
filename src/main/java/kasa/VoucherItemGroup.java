/*
 * Treats a voucher row and its dependent rows as one unit: either a set, whose master has the
 * "{SET}" code and is followed by rows with the same set number, or a main row followed by
 * consecutive bound (vazba) rows. load walks back from any row of the unit to its master and
 * reload collects the rows after it. The change methods then apply deletion, quantity, discount
 * and seller to the master and subitems together. For sets, actualizeMaster rebuilds the master's
 * price, discount and totals from its non-deleted items. This only works while the rows of a unit
 * stay contiguous with the master first.
 */
package kasa;

import java.math.BigDecimal;
import java.util.Vector;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;

public class VoucherItemGroup {
    public boolean isSada;

    public boolean isVazba;
        
    /**
     * Index of the master at load time; reload reads the master from this index, so it must still
     * point at the master when reload runs.
     */
    public int rowMaster;
    public VoucherItem viMaster;
    public VoucherItem viContext;
    
    public Vector<VoucherItem> subitems = new Vector<VoucherItem>();
    
    /**
     * The master gets the index the next appended row would take, the next free set number,
     * quantity one and the voucher's price group; it is not inserted into the voucher here.
     */
    public static VoucherItemGroup createNewSada(Voucher voucher) {
        VoucherItemGroup vgi = new VoucherItemGroup();
        vgi.isSada = true;
        
        vgi.rowMaster = voucher.count();
        vgi.viMaster = new VoucherItem(VoucherTovar.createTovarSada(), BigDecimal.ONE, voucher.censkup);
        vgi.viMaster.sada = voucher.findLastSada() + 1;
        vgi.viContext = vgi.viMaster;
        
        return vgi;
    }
    
    /**
     * A bound row walks back to the nearest unbound row; if there is none, an error is shown and
     * the row itself is checked as a set. A set row walks back while the set number matches until
     * it finds the master. Example: master at 3 with set 2 and items at 4 and 5, so row 5 gives 3.
     */
    private static int findMasterRow(Voucher voucher, int row) {
        VoucherItem vi = voucher.get(row);
        if (vi.vazba) {
            for (int i = row - 1 ; i >= 0 ; i--) {
                vi = voucher.get(i);
                if (!vi.vazba) return i;
            }
            TngSwing.msgError(Nat.x("Chýba hlavná položka pre viazanú položku"));
            vi = voucher.get(row);
        }
        if (vi.sada != 0) {
            if (vi.isSadaMaster()) return row;
            int sada = vi.sada;
            for (int i = row - 1 ; i >= 0 ; i--) {
                vi = voucher.get(i);
                if (vi.sada != sada) break;
                if (vi.isSadaMaster()) return i;
            }
            TngSwing.msgError(Nat.x("Chýba hlavná položka sady %1", Integer.valueOf(sada)));
        }
        return row;
    }
    
    /**
     * A negative row means no selection and gives null.
     */
    public static VoucherItemGroup load(Voucher voucher, int row) {
        if (row < 0) return null;
        row = findMasterRow(voucher, row);
        
        VoucherItemGroup vig = new VoucherItemGroup();
        
        vig.rowMaster = row;
        vig.reload(voucher);
        
        return vig;
    }
    
    /**
     * Subitems are the rows after the master up to the first row with a different set number, or
     * for a plain row up to the first unbound row; isVazba is true only when at least one bound
     * row follows.
     */
    public void reload(Voucher voucher) {
        subitems.clear();
        
        viMaster = voucher.get(rowMaster);
        if (viMaster.sada != 0) { // sada
            isSada = true;
            int sada = viMaster.sada;
            for (int i = rowMaster + 1 ; i < voucher.count() ; i++) {
                VoucherItem vi = voucher.get(i);
                if (vi.sada != sada) return;
                subitems.add(vi);
            }
        } else { // vazba (nie je sada)
            for (int i = rowMaster + 1 ; i < voucher.count() ; i++) {
                VoucherItem vi = voucher.get(i);
                if (!vi.vazba) break;
                subitems.add(vi);
            }
            isVazba = subitems.size() > 0;
        }
    }
    
    /**
     * Removes subitems from the last to the first, then the master, looking each line up by
     * object.
     */
    public void removeFromVoucher(Voucher voucher) {
        for (int i = subitems.size() - 1; i >= 0; i--) {
            voucher.remove(subitems.get(i));
        }
        voucher.remove(viMaster);
    }
    
    public void changeFlagZmazany(boolean zmazany) {
        viMaster.zmazany = zmazany;
        for (int i = 0 ; i < subitems.size() ; i++) {
            VoucherItem vi = subitems.get(i);
            vi.zmazany = zmazany;
        }
    }
    
    /**
     * Set items keep their share of the set: item quantity divided by the old set quantity (6
     * decimals) times the new one. Example: 2 items per set, going from 1 set to 3 sets gives 6. A
     * plain line and its bound rows all get the same new quantity.
     */
    public void changeMn(BigDecimal mn) {
        if (isSada) {
            BigDecimal mnSadaOld = viMaster.mnozstvo;
            for (int i = 0 ; i < subitems.size() ; i++) {
                VoucherItem vi = subitems.get(i);
                
                BigDecimal mnItem = vi.mnozstvo.divide(mnSadaOld, 6, BigDecimal.ROUND_HALF_UP);
                mnItem = mnItem.multiply(mn);
                mnItem = TngUtilities.trimDecimals(mnItem, 0, 3);
                vi.changeMnozstvo(mnItem);
            }
            viMaster.mnozstvo = mn;
            actualizeMaster();
        } else {
            viMaster.changeMnozstvo(mn);
            for (int i = 0 ; i < subitems.size() ; i++) {
                VoucherItem vi = subitems.get(i);
                vi.changeMnozstvo(mn);
            }
        }
    }
    
    /**
     * A discount on a set master is passed to every item whose type allows a change; otherwise
     * only the chosen line changes. actualizeMaster then recomputes the set price and does nothing
     * for groups that are not sets.
     */
    public void changeZlava(VoucherItem viChange, BigDecimal zl_t, char zlavaTyp) {
        if (this.isSada && viMaster == viChange) {
            viMaster.zl_t = zl_t;
            for (int i = 0 ; i < subitems.size() ; i++) {
                VoucherItem vi = subitems.get(i);
                if (vi.canChangeZlava()) vi.changeZlava(zl_t, zlavaTyp);
            }
        } else {
            viChange.changeZlava(zl_t, zlavaTyp);
        }
        actualizeMaster();
    }
    
    public void changePredavac(String predavac) {
        viMaster.predavac = predavac;
        for (int i = 0 ; i < subitems.size() ; i++) {
            VoucherItem vi = subitems.get(i);
            vi.predavac = predavac;
        }
    }
    
    /**
     * Deleted items are skipped. The first live item supplies the flag, VAT rate and discount. The
     * discount is kept only if every live item has the same one, otherwise it is derived from the
     * undiscounted and discounted sums. Mixed VAT rates only show an error. Example: item totals
     * 10 and 5 with a set quantity of 3 give a set price of 5.0000.
     */
    public void actualizeMaster() {
        if (!isSada) return;
        
        char flgDph = 'A';
        BigDecimal sadzbaDph = null;
        
        BigDecimal sumCelkSd = BigDecimal.ZERO;
        BigDecimal sumJednSd = BigDecimal.ZERO;
        BigDecimal sumZlavSd = BigDecimal.ZERO;
        BigDecimal sumJednBd = BigDecimal.ZERO;
        BigDecimal sumCelkBd = BigDecimal.ZERO;
        
        BigDecimal zlava = null;
        boolean first = true; // prva nezmazana polozka
        
        for (int i = 0 ; i < subitems.size() ; i++) {
            VoucherItem vi = subitems.get(i);
            if (!vi.isAllowed()) continue;
            
            if (first) {
                first = false;
                flgDph = vi.flgDph;
                sadzbaDph = vi.sadzbaDph;
                zlava = KasaUtilities.nullToZero(vi.zlava);
            } else {
                if (sadzbaDph.compareTo(vi.sadzbaDph) != 0) {
                    TngSwing.msgError(Nat.x("Sada obsahuje položky s rôznou sadzbou DPH"));
                }
                if (zlava != null && zlava.compareTo(KasaUtilities.nullToZero(vi.zlava)) != 0) zlava = null;
            }
            
            sumCelkSd = sumCelkSd.add(vi.suma);
            sumJednSd = sumJednSd.add(calcSuma(vi.mnozstvo, vi.cena_t));
            sumZlavSd = sumZlavSd.add(calcSuma(vi.mnozstvo, vi.cena));

            // Net sums include only items whose net total has been computed by recalcCenaBezDph.
            if (vi.sumaBezDph != null) {
                sumCelkBd = sumCelkBd.add(vi.sumaBezDph);
                sumJednBd = sumJednBd.add(calcSuma(vi.mnozstvo, vi.cena_tBezDph));
            }
        }
        
        // cena za sadu
        viMaster.flgDph = flgDph;
        viMaster.sadzbaDph = sadzbaDph;
        viMaster.suma = sumCelkSd;
        viMaster.sumaBezDph = sumCelkBd;
        viMaster.cena_t = BigDecimal.ZERO;
        viMaster.cena_tBezDph = BigDecimal.ZERO;
        viMaster.cena = BigDecimal.ZERO;
        viMaster.cenaBezDph = BigDecimal.ZERO;
        
        BigDecimal pocet = viMaster.mnozstvo;
        if (pocet.signum() != 0) {
            viMaster.cena = sumCelkSd.divide(pocet, 4, BigDecimal.ROUND_HALF_UP);
            viMaster.cena_t = sumJednSd.divide(pocet, 4, BigDecimal.ROUND_HALF_UP);
            
            if (sumCelkBd != null) {
                viMaster.cenaBezDph = sumCelkBd.divide(pocet, 4, BigDecimal.ROUND_HALF_UP);
                viMaster.cena_tBezDph = sumJednBd.divide(pocet, 4, BigDecimal.ROUND_HALF_UP);
            }
        }
        
        if (zlava == null) {
            zlava = Voucher.calcZlavaFromCeny(sumJednSd, sumZlavSd);
        }
        
        viMaster.zlava = zlava;
        viMaster.zlavaTyp = 'C'; // na povolenie pre dalsiu mozno zmenu
        viMaster.adjust();
    }

    /**
     * A missing quantity or price counts as zero, so one unpriced item does not stop the set sums.
     */
    private BigDecimal calcSuma(BigDecimal mnozstvo, BigDecimal cena) {
        if (mnozstvo == null || cena == null) return BigDecimal.ZERO;
        return mnozstvo.multiply(cena);
    }
}
