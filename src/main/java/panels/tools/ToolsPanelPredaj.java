/*
 * Runs the sales screen: it lays out the panels and keeps one Voucher that the actions read and
 * change. Typed codes, barcodes, RFID tags, hotkeys, Camarero files and menu lists all end up in
 * insertRow, while the other actions work on the selected row or group. Most changes end in
 * voucherChanged, which refreshes the table, the total and the info panel. actionSave validates
 * the voucher and saves it while the inSaving flag blocks edits, then starts a new voucher. If the
 * save fails, it inserts any items the discount solver collected in autoInsertItems. initialize
 * hands this panel to the table and control panels.
 */
package panels.tools;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import kasa.Appeal;
import kasa.BarcodeItem;
import kasa.Firma;
import kasa.FiskalUtilities;
import kasa.Hotkey;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Stavy;
import kasa.Ucet;
import kasa.Voucher;
import kasa.VoucherCena;
import kasa.VoucherItem;
import kasa.VoucherItemGroup;
import kasa.VoucherSaver;
import kasa.VoucherTovar;
import kasa.Zakaznik;
import kasa.akcie.AkciaNKodMn;
import kasa.akcie.AkcieNSolver;

import library.Nat;
import library.TngUtilities;

import panels.PanelBalenie;
import panels.PanelCena;
import panels.PanelDocuments;
import panels.PanelFirma;
import panels.PanelHromadnySken;
import panels.PanelKarta;
import panels.PanelKupony;
import panels.PanelMedzisucet;
import panels.PanelMnozstvo;
import panels.PanelPicture;
import panels.PanelPoznamkaDoklad;
import panels.PanelPoznamkaPolozka;
import panels.PanelPredavac;
import panels.PanelSada;
import panels.PanelVyrcislo;
import panels.PanelWorker;
import panels.PanelZaruka;
import panels.PanelZasobyInfo;
import panels.PanelZlava;
import panels.PanelZlavaDoklad;
import panels.TngDlg;
import panels.plugin.PanelFoodKredit;
import panels.plugin.PanelFoodLock;
import panels.plugin.PanelFoodMenu;
import panels.plugin.PanelFoodUloz;
import panels.plugin.PanelTalosKredit;
import panels.plugin.PanelZreb;
import panels.plugin.ToolsPanelPredajInfoFood;
import panels.tables.PanelDokladyView;
import panels.tools.predaj.ToolsPanelPredajControl;
import panels.tools.predaj.ToolsPanelPredajInfo;
import panels.tools.predaj.ToolsPanelPredajLayout;
import panels.tools.predaj.ToolsPanelPredajTable;

import plugin.Camarero;
import plugin.Czech;
import plugin.Food;
import plugin.FoodCard;
import plugin.Talos;

import swing.TngSwing;
import swing.TngWaitCursor;
import swing.component.TngScrollPane;

/**
 * Sales panel holding the current voucher; its public action methods are the entry points used by
 * buttons, hotkeys and devices.
 */
public class ToolsPanelPredaj extends ToolsPanel
{
    /**
     * Mirrors Food.isEnabled() as last applied by refreshFoodMode; it decides which info panel is
     * visible and turns off the customer and document-discount actions.
     */
    private boolean isFoodMode = false;
    /**
     * True while a save is in progress; checkSaving and insertRow use it to refuse changes so
     * scanner or hotkey input can't alter a voucher that is being written.
     */
    private boolean inSaving = false;
    /**
     * The one voucher this panel edits; voucherNew resets it in place with newVoucher instead of
     * replacing the object, so references held elsewhere stay valid.
     */
    private Voucher voucher = new Voucher();

    public final ToolsPanelPredajTable jPanelRows = new ToolsPanelPredajTable();
    public final PanelToolsMatrixGrid jPanelHotkeysRight = new PanelToolsMatrixGrid();
    public final PanelToolsMatrixGrid jPanelHotkeysUnder = new PanelToolsMatrixGrid();
    public final PanelToolsMatrixGrid jPanelHotkeysLeft = new PanelToolsMatrixGrid();
    public final ToolsPanelPredajControl jPanelControl = new ToolsPanelPredajControl();
    public final ToolsPanelPredajLayout jPredajLayout = new ToolsPanelPredajLayout();
    public final JPanel jPanelTable = new JPanel();

    private final GridBagLayout gridBagLayout2 = new GridBagLayout();
    private final GridBagLayout gridBagLayout3 = new GridBagLayout();
    private final TngScrollPane jScrollPaneRows = new TngScrollPane();
    private final ToolsPanelPredajInfo jPanelInfo = new ToolsPanelPredajInfo();
    private final ToolsPanelPredajInfoFood jPanelInfoFood = new ToolsPanelPredajInfoFood();
    private final ToolsPanelPredajKupony jPanelKupony = new ToolsPanelPredajKupony();

    public ToolsPanelPredaj()
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            TngSwing.exceptionShow(ex);
        }
    }

    private void jbInit() throws Exception
    {
        // Grid columns: 0 left hotkeys, 1 table with the under-hotkeys below it, 2 right hotkeys,
        // 3 control panel spanning both rows.
        this.setLayout(gridBagLayout2);
        this.setSize(new Dimension(794, 680));
        // Each time the panel is shown, focus goes to the code field so the cashier can type or
        // scan at once.
        this.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                this_componentShown();
            }
        });
        jPanelTable.setLayout(gridBagLayout3);
        jPanelTable.setOpaque(false);
        jPanelTable.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));

        // jPanelInfo and jPanelInfoFood share cell (0,0); refreshFoodMode keeps only one of them
        // visible. The 45-pixel right inset leaves room at the right edge of the info row.
        jPanelTable.add(jPanelInfo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 45), 0, 0));
        jPanelTable.add(jPanelInfoFood, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Only the row table has vertical weight, so it takes the spare height between the info
        // row and the coupon strip.
        jPanelTable.add(jScrollPaneRows, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanelTable.add(jPanelKupony, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        add(jPanelHotkeysLeft, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
        add(jPanelTable, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(jPanelHotkeysRight, new GridBagConstraints(2, 0, 1, 2, 0.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
        add(jPanelControl, new GridBagConstraints(3, 0, 1, 2, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 2), 0, 0));
        add(jPanelHotkeysUnder, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        jScrollPaneRows.getViewport().add(jPanelRows, null);
        jScrollPaneRows.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Starts in non-food mode; refreshFoodMode switches the panels when Food.isEnabled()
        // differs from isFoodMode.
        jPanelInfoFood.setVisible(false);
    }

    private void this_componentShown()
    {
        jPanelControl.focusKod();
    }

    public Voucher getVoucher()
    {
        return voucher;
    }

    /**
     * Passes this panel to the table and control panels so they can call back into its actions.
     */
    public void initialize()
    {
        jPanelRows.initialize(this);
        jPanelControl.initialize(this);
    }

    /**
     * An empty voucher is reset silently so new settings (food mode, coupons, display) take
     * effect, without the start-of-sale prompts. A voucher with rows is left as it is.
     */
    public void configChanged()
    {
        if (voucher.count() == 0)
            voucherNew(true);
        this.jPredajLayout.configChanged();
        jPanelRows.setRenderers();
    }

    /**
     * Counts rows while leaving out basket rows, so a voucher that holds only basket items does
     * not count as unsaved work.
     */
    public boolean needSave()
    {
        return voucher.calcCountAllWithoutKosik() > 0;
    }

    /**
     * The panel may close when there is nothing to save or when the cashier has the delete right;
     * otherwise the open voucher must be finished first.
     */
    public boolean canClose()
    {
        return !needSave() || KasaShare.hasAccess(Pokladnik.PRAVO_MAZAT);
    }

    /**
     * Common refresh after any change: redraws the rows, clears extraZlavy before computing the
     * sum, then shows that sum in the control panel and in whichever info panel is active.
     */
    private void voucherChanged()
    {
        jPanelRows.refresh();
        voucher.extraZlavy.clear();
        BigDecimal suma = voucher.calcSuma();
        jPanelControl.showSuma(voucher.foodCard, suma);
        if (isFoodMode)
            jPanelInfoFood.showInfo(voucher.foodCard, suma);
        else
            jPanelInfo.showInfo(voucher, suma);
    }

    /**
     * Only acts when food mode really changes, so repeated calls from voucherNew don't touch the
     * visibility of the panels.
     */
    private void refreshFoodMode()
    {
        boolean s = Food.isEnabled();
        if (s == isFoodMode)
            return;
        isFoodMode = s;
        jPanelInfo.setVisible(!isFoodMode);
        jPanelInfoFood.setVisible(isFoodMode);
    }

    public void voucherNew()
    {
        voucherNew(false);
    }

    /**
     * Resets the voucher and the customer display. With silent true it stops there; otherwise it
     * also refreshes time, checks documents, runs the EET auto-registration and the appeal
     * resolver, and then opens the card dialog if zaciatokPredaja is 1 or the company dialog if it
     * is 2.
     */
    private void voucherNew(boolean silent)
    {
        voucher.newVoucher();
        refreshFoodMode();
        jPanelKupony.showKupony(voucher);
        voucherChanged();
        FiskalUtilities.displayIdle();
        if (silent)
            return;
        KasaShare.actualizeTimeAndRestart();
        KasaUtilities.checkDoklady(null);
        Czech.eetRegistraciaAuto();
        Appeal.msgResolver(false);
        if (KasaShare.config.zaciatokPredaja == 1)
            actionKarta();
        if (KasaShare.config.zaciatokPredaja == 2)
            actionFirma();
    }

    /**
     * Used after a finished sale or account save; with loginMode 0 the cashier must log in again
     * for each new voucher.
     */
    private void voucherNewWithRelogin()
    {
        voucherNew();
        if (KasaShare.config.loginMode == 0)
            Kasa.getInstance().relogin();
    }

    /**
     * Not available in food mode. The dialog returns Boolean.FALSE on cancel; any other result,
     * null included, is cast to Zakaznik and applied.
     */
    public void actionFirma()
    {
        if (isFoodMode)
            return;
        if (!checkSaving())
            return;
        Object o = PanelFirma.runModal(voucher.zakaznik, true);
        if (o == Boolean.FALSE)
            return;
        changeZakaznik((Zakaznik) o);
    }

    /**
     * In food mode the card comes from Food.readCard: null aborts, and a card whose osc is null is
     * turned into null, which removes the card. Changing the card recalculates all prices, so
     * manually changed prices are confirmed first.
     */
    public void actionKarta()
    {
        if (!checkSaving())
            return;
        if (isFoodMode)
        {
            if (voucher.anyCenaChanged())
            {
                if (!TngSwing.msgAsk(Nat.x("Doklad obsahuje zmenené ceny položiek. Pri zmene karty sa tieto ceny prepočítajú. Naozaj si želáte zmeniť kartu?")))
                    return;
            }
            FoodCard card = Food.readCard();
            if (card == null)
                return;
            if (card.osc == null)
                card = null;
            changeCard(card);
        }
        else
        {
            Object o = PanelKarta.runModal(voucher.zakaznik);
            if (o == Boolean.FALSE)
                return;
            changeZakaznik((Zakaznik) o);
        }
    }

    //Zľava na celý doklad
    public void actionZlavaDoklad()
    {
        if (isFoodMode)
            return;
        if (!checkSaving())
            return;
        if (voucher.zakaznik != null && !voucher.zakaznik.canZlava())
        {
            TngSwing.msgWarning(Nat.x("%1 nemá povolenú zákaznícku zľavu", voucher.zakaznik.toString()));
            return;
        }
        if (!KasaShare.getAccess(Pokladnik.PRAVO_ZLAVA))
            return;
        PanelZlavaDoklad p = new PanelZlavaDoklad();
        p.setData(voucher);
        if (!TngDlg.runModal(p, 19))
            return;
        voucher.poznamka = p.getPoznamka();
        changeZlavaDoklad(p.getZlava());
    }

    //Poznámka na celý doklad
    public void actionPoznamkaDoklad()
    {
        if (!checkSaving())
            return;
        String mandatoryText = null;
        if (KasaShare.config.povinnaPoznamkaPriZlave)
        {
            if (voucher.isZlavaChanged())
            {
                mandatoryText = Nat.x("Doklad so zmenenou zľavou musí mať zadanú poznámku");
            }
        }
        AtomicReference<String> refPoznamka = new AtomicReference(voucher.poznamka);
        AtomicReference<String> refFaktpovodna = new AtomicReference(voucher.faktpovodna);
        if (!PanelPoznamkaDoklad.runModal(mandatoryText, refPoznamka, refFaktpovodna))
            return;
        voucher.poznamka = refPoznamka.get();
        voucher.faktpovodna = refFaktpovodna.get();
        voucherChanged();
    }

    //Poznámka na jednu položku
    public void actionPoznamkaPolozka()
    {
        if (!insertKod())
            return;
        if (!checkSaving())
            return;
        VoucherItem vi = getSelectedItem();
        if (vi == null)
            return;
        String mandatoryText = null;
        // The storno rule wins over the price rule: a negative-quantity row asks for the storno
        // text even if its price was also changed.
        if (KasaShare.config.povinnaPoznamkaPriStorne && vi.mnozstvo.signum() < 0)
        {
            mandatoryText = Nat.x("Storno položka musí mať zadanú poznámku");
        }
        else if (KasaShare.config.povinnaPoznamkaPriZlave && vi.cenaChanged)
        {
            mandatoryText = Nat.x("Položka so zmenenou cenou musí mať zadanú poznámku");
        }
        AtomicReference<String> refPoznamka = new AtomicReference(vi.poznamka);
        if (!PanelPoznamkaPolozka.runModal(Nat.x("Poznámka položky"), mandatoryText, refPoznamka))
            return;
        vi.poznamka = refPoznamka.get();
        voucherChanged();
    }

    /**
     * If the voucher reports that the customer change needs new prices, every price is
     * recalculated from the price list, which discards manual prices (the cashier is warned
     * first). Otherwise only the discounts are recalculated.
     */
    private void changeZakaznik(Zakaznik zakaznik)
    {
        if (voucher.changeZakaznik(zakaznik))
        {
            if (voucher.anyCenaChanged())
                TngSwing.msgWarning(Nat.x("Doklad obsahuje zmenené ceny položiek, ceny sa prepočítajú podľa cenníka"));
            voucher.recalcCenyAll(KasaShare.connectionLocal);
        }
        else
        {
            voucher.recalcZlavy();
        }
        voucherChanged();
        displayZakaznik();
    }

    /**
     * The card is set on the voucher, passed to Food.changeCard, and then all prices are
     * recalculated, because a card can change the price group.
     */
    private void changeCard(FoodCard card)
    {
        voucher.changeCard(card);
        Food.changeCard(voucher);
        voucher.recalcCenyAll(KasaShare.connectionLocal);
        voucherChanged();
        displayZakaznik();
    }

    private void changeZlavaDoklad(BigDecimal zlava)
    {
        // A zero discount is stored through zeroToNull, so "no discount" and "0 %" end up in the
        // same state.
        voucher.zlava = KasaUtilities.zeroToNull(zlava);
        voucher.recalcZlavy();
        voucherChanged();
        displayZakaznik();
    }

    //Zo skeneru
    public void actionBarcode(String barcode)
    {
        if (CamareroNoeditable())
            return;
        jPanelControl.clearKod();
        insertRow("#" + barcode, BigDecimal.ONE);
    }

    /**
     * An empty code field means the cashier is working with the selected row: this succeeds only
     * if the voucher has rows. Otherwise the code is inserted as a new row, which then becomes the
     * selected last row.
     */
    private boolean insertKod()
    {
        String kod = jPanelControl.getKod();
        if (kod.length() == 0)   //Prázdny kód - pracuje sa s vybraným riadkom v tabuľke
            return voucher.count() > 0;
        return insertRow(kod, BigDecimal.ONE);
    }

    public boolean insertRow(String kod)
    {
        return insertRow(kod, BigDecimal.ONE);
    }

    /**
     * Inserts one product row with quantity mn. Checks run in this order: barcode lookup, saving
     * state, product load, quantity multiplier, stock, Food veto, warranty, price. Only then is
     * the row added, selected and shown on the customer display. A linked package follows it.
     * Returns false on any refusal or exception.
     */
    private boolean insertRow(String kod, BigDecimal mn)
    {
        try
        {
            if (kod == null || kod.length() == 0)
                return false;
            BarcodeItem b = null;
            if (kod.startsWith("#"))  //#2364076679123
            {
                // Strips the one-character "#" prefix and keeps the barcode text.
                String barcode = TngUtilities.strCut(kod, "#".length());
                // Checked before the barcode lookup so the warning names the scanned barcode; the
                // second check further down covers plain codes.
                if (inSaving)
                {
                    TngSwing.msgWarning(Nat.x("Doklad sa uzatvára, nie je možné pridať načítaný čiarový kód %1", barcode));
                    return false;
                }
                b = KasaUtilities.findBarcode(barcode, voucher);
                if (b == null)
                    return false;
                kod = b.getTovar();
            }
            if (inSaving)
            {
                TngSwing.msgWarning(Nat.x("Doklad sa uzatvára, nie je možné pridať tovar %1", kod));
                return false;
            }
            VoucherTovar t = new VoucherTovar();
            // The code field is cleared only after the product loads, so a wrong code stays
            // visible for correction.
            if (!t.loadAndCheckForPredaj(kod))
                return false;
            jPanelControl.clearKod();

            BigDecimal multiplicator = null;
            // Barcode quantity rules: an amount stored in the barcode wins; otherwise a package
            // barcode multiplies by t.balenie. Example: balenie 6 and mn 1 give 6 pieces. A
            // package barcode for a product with balenie 0 is refused.
            if (b != null)
            {
                if (b.hasAmount())
                    multiplicator = b.getAmount();
                else if (b.isBalenie())
                {
                    if (t.balenie == 0)
                    {
                        TngSwing.msgWarning(Nat.x("Položka %1 nemá zadaný počet kusov v balení, preto nie je možný predaj na balenia", kod));
                        return false;
                    }
                    multiplicator = new BigDecimal(t.balenie);
                }
            }
            // Products sold in "kg" with no barcode multiplier take the current scale reading. A
            // missing reading goes through nullToZero, so with no weight the row can be added with
            // quantity 0.
            if (multiplicator == null && isScaleable(t.mj))
                multiplicator = KasaUtilities.nullToZero(KasaUtilities.readWeightImmediate());
            if (multiplicator != null)
                mn = mn.multiply(multiplicator);

            // Stock is loaded when the table shows it or when selling below zero is forbidden;
            // otherwise stavZasob stays unset and checkStavZasobDoMinusu skips the check.
            if (jPanelRows.isStavVisible() || !KasaShare.config.predajDoMinusu)
                calcStavZasob(t);
            // Example: stock 5 and mn 7 leave -2, so the cashier is asked whether to continue;
            // answering no cancels the insert.
            if (!checkStavZasobDoMinusu(t, mn))
            {
                String mP = TngUtilities.numberToString(mn) + " " + t.mj;
                String mS = TngUtilities.numberToString(t.stavZasob) + " " + t.mj;
                if (!TngSwing.msgAsk(Nat.x("Tovar %1 v množstve %2 nie je k dispozícii, na sklade je %3. Želáte si pokračovať v predaji?", kod, mP, mS)))
                    return false;
            }
            VoucherItem vi = createVoucherItem(t, mn);
            if (vi == null)
                return false;
            // Warranty date and serial number come from the barcode. An expired warranty is
            // refused outright unless predajPoZaruke allows it, and then the sale needs
            // confirmation.
            if (b != null)
            {
                vi.zaruka = b.getZaruka();
                vi.vyrcislo = b.getVyrcislo();
                if (vi.dniDoZaruky(voucher.datum) < 0)
                {
                    if (!KasaShare.config.predajPoZaruke)
                    {
                        TngSwing.msgWarning(Nat.x("Záruka tovaru %1 skončila dňa %2.", kod, TngUtilities.dateToStr(b.getZaruka())));
                        return false;
                    }
                    if (!TngSwing.msgAsk(Nat.x("Záruka tovaru %1 skončila dňa %2. Želáte si pokračovať v predaji?", kod, TngUtilities.dateToStr(b.getZaruka()))))
                        return false;
                }
            }
            if (!findCena(vi))
                return false;
            voucher.add(vi);
            voucherChanged();
            selectLastRow();
            displayTovar(vi);
            // A product with an obal code gets its package inserted as a second row with the same
            // quantity.
            if (t.obal != null && t.obal.length() != 0)
                insertObal(t.obal, mn);
            // When no multiplier was applied, or the scale reported zero, and the zadatMnozstvo
            // setting is on, the quantity dialog opens for the new row.
            if ((multiplicator == null || multiplicator.signum() == 0) && KasaShare.config.zadatMnozstvo)
                actionMnozstvo();
            return true;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            return false;
        }
    }

    /**
     * Inserts the package row linked to the product just added. It is flagged vazba, so findCena
     * lets it stay without a price and the group logic treats it as bound.
     */
    private boolean insertObal(String kod, BigDecimal mn) throws Exception
    {
        VoucherTovar t = new VoucherTovar();
        // Unlike products, packages are loaded without the sale checks, and their stock is looked
        // up only when the table shows it.
        if (!t.load(KasaShare.connectionLocal, kod))
        {
            TngSwing.msgWarning(Nat.x("Obal %1 neexistuje", kod));
            return false;
        }
        if (jPanelRows.isStavVisible())
            calcStavZasob(t);
        VoucherItem vi = createVoucherItem(t, mn);
        if (vi == null)
            return false;
        vi.vazba = true;
        if (!findCena(vi))
            return false;
        voucher.add(vi);
        voucherChanged();
        selectLastRow();
        return true;
    }

    /**
     * Builds the row in the voucher's price group. Food.changeVoucherItem can veto it, and then
     * null is returned. The result of validateMn is not checked here.
     */
    private VoucherItem createVoucherItem(VoucherTovar t, BigDecimal mn) throws Exception
    {
        VoucherItem vi = new VoucherItem(t, mn, voucher.censkup);
        if (!Food.changeVoucherItem(voucher, vi, -1))
            return null;
        vi.validateMn(vi.mnozstvo);
        return vi;
    }

    /**
     * stavZasob is cleared first, so a failed lookup leaves null and needCheckStavZasobDoMinusu
     * then skips the stock check.
     */
    private void calcStavZasob(VoucherTovar tovar)
    {
        tovar.stavZasob = null;
        try
        {
            tovar.stavZasob = Stavy.findStav(tovar.kod, tovar.kategoria);
        }
        catch (Exception e)
        {
            TngSwing.exceptionShow(e);
        }
    }

    /**
     * Asked when the voucher cannot find a price: with a food card the sale is refused; a package
     * row passes with a warning; a normal product passes only if the cashier agrees to enter the
     * price by hand.
     */
    private boolean findCena(VoucherItem vi) throws Exception
    {
        if (voucher.findAndSetCena(KasaShare.connectionLocal, vi))
            return true;

        if (voucher.foodCard != null)
        {
            TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2 a preto nemôže byť predaná.", vi.toString(), vi.censkup));
            return false;
        }
        else if (vi.vazba)
        {
            TngSwing.msgWarning(Nat.x("Obal %1 nemá cenu v cenovej skupine %2. Cenu môžete zadať manuálne.", vi.toString(), vi.censkup));
            return true;
        }
        else if (TngSwing.msgAsk(Nat.x("Položka %1 nemá cenu v cenovej skupine %2. Cenu môžete zadať manuálne. Želáte si pokračovať v predaji?", vi.toString(), vi.censkup)))
        {
            return true;
        }
        return false;
    }

    /**
     * Rows outside 0..count-1 are ignored, so moving up from the first row or down from the last
     * row does nothing.
     */
    private void selectRow(int row)
    {
        if (row >= 0 && row < voucher.count())
        {
            jPanelRows.setRowSelectionInterval(row, row);
            Rectangle rect = jPanelRows.getCellRect(row, 0, true);
            jPanelRows.scrollRectToVisible(rect);
        }
    }

    private void selectLastRow()
    {
        selectRow(voucher.count() - 1);
    }

    //Tlačidlo Clear - potenciálne nebezpečná operácia
    public void actionClearVoucher()
    {
        if (!checkSaving())
            return;
        if (CamareroNoeditable())
            return;
        if (voucher.calcCountAllWithoutKosik() == 0)    //Doklad je prázdny (všetky položky zmazané)
        {
            voucherNew();
            return;
        }
        String ucetInfo = "";
        // When rows came from accounts, the confirmation adds a note that they will go back to
        // their accounts.
        if (Ucet.anyRowFromUcet(voucher))
            ucetInfo = " " + Nat.x("Položky načítané z účtov budú vrátené späť na účty.");
        if (KasaShare.hasAccess(Pokladnik.PRAVO_MAZAT))
        {
            if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zmazať rozpracovaný doklad a začať nový doklad?" + ucetInfo)))
                return;
            voucherNew();
        }
        else
        {
            if (!voucher.hasAllowedRowWithoutKosik())
            {
                TngSwing.msgWarning(Nat.x("Doklad už má všetky položky zrušené. Ukončite doklad tlačidlom Celkom [+]."));
                return;
            }
            if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť všetky položky v doklade?" + ucetInfo)))
                return;
            // Account 0 is passed as "all accounts", as the inline comment says; this returns
            // account rows before the remaining rows are marked.
            Ucet.removeUcetRows(voucher, 0);  //Všetky položky
            for (int i = 0; i < voucher.count(); i++)
            {
                VoucherItem vi = voucher.get(i);
                if (vi.kosikXx == null)         //Položky z košíka sa tu nerušia
                    voucher.get(i).zmazany = true;
            }
            voucherChanged();
        }
    }

    //Zmaže / označ za zrušený tovar v riadku / sade / viazaní
    public void actionDeleteRow()
    {
        if (!checkSaving())
            return;
        if (CamareroNoeditable())
            return;

        VoucherItemGroup vig = getSelectedGroup();
        if (vig == null)
            return;
        if (vig.viMaster.ucetXx != null)  //Položka načítaná z účtu
        {
            removeUcetRows(vig);
        }
        else if (vig.viMaster.kosikXx != null)  //Položka načítaná z košíka
        {
            stornoKosikRows(vig);
        }
        else  //Normálna položka
        {
            String operation = Nat.x("zmazať");
            // Without the delete right the row stays in the voucher and only its zmazany flag
            // flips, so a cancelled row can be restored by the same action.
            boolean remove = KasaShare.hasAccess(Pokladnik.PRAVO_MAZAT);
            if (!remove)
                operation = vig.viMaster.zmazany ? Nat.x("obnoviť") : Nat.x("zrušiť");
            if (!askOperation(vig, operation))
                return;
            if (remove)
                vig.removeFromVoucher(voucher);
            else
                vig.changeFlagZmazany(!vig.viMaster.zmazany);
            voucherChanged();
        }
    }

    /**
     * In issue mode every row loaded from the same account goes back to it, after a general
     * question. Otherwise only the selected group is removed, and the question names the account
     * number.
     */
    private void removeUcetRows(VoucherItemGroup vig)
    {
        int ucet = vig.viMaster.ucet;
        if (Ucet.isRezimVydaj())
        {
            if (!TngSwing.msgAsk(Nat.x("Zvolená položka bola načítaná z účtu. Želáte si vrátiť všetky položky načítané z tohto účtu späť na účet?")))
                return;
        }
        else
        {
            if (!askOperation(vig, Nat.x("vrátiť späť na účet %1", ucet)))
                return;
        }
        if (Ucet.isRezimVydaj()) //Položky vrátiť späť na účet
            Ucet.removeUcetRows(voucher, ucet);
        else  //Položku z dokladu zmazať
            vig.removeFromVoucher(voucher);
        voucherChanged();
    }

    /**
     * Food.changeFlagZmazanyInKosik performs the basket change; if it reports failure, the voucher
     * is not refreshed and no success message is shown.
     */
    private void stornoKosikRows(VoucherItemGroup vig)
    {
        String operation = vig.viMaster.zmazany ? Nat.x("obnoviť v košíku") : Nat.x("zrušiť v košíku");
        if (!askOperation(vig, operation))
            return;
        if (!Food.changeFlagZmazanyInKosik(vig, !vig.viMaster.zmazany))
            return;
        TngSwing.msgInfo(Nat.x("Zvolená položka bola úspešne stornovaná v košíku"));
        voucherChanged();
    }

    /**
     * Builds the confirmation for a group. A set reports subitems plus its master: three subitems
     * give a count of 4. A bound group mentions its package.
     */
    private boolean askOperation(VoucherItemGroup vig, String operation)
    {
        String ask;
        if (vig.isSada)
            ask = Nat.x("Želáte si %1 celú sadu %2?\nSada obsahuje viac položiek, spolu %3.", operation, vig.viMaster.toString(), vig.subitems.size() + 1);
        else if (vig.isVazba)
            ask = Nat.x("Želáte si %1 položku %2\ns viazaným obalom?", operation, vig.viMaster.toString());
        else
            ask = Nat.x("Želáte si %1 položku %2?", operation, vig.viMaster.toString());
        return TngSwing.msgAsk(ask);
    }

    //Tlačidlo Kód
    public void actionKod()
    {
        if (CamareroNoeditable())
            return;
        insertKod();
    }

    //Tlačidlo šípka dole
    public void selectNextRow()
    {
        // If the table reports -1 when nothing is selected, moving down selects the first row.
        selectRow(jPanelRows.getSelectedRow() + 1);
    }

    //Tlačidlo šípka hore
    public void selectPrevRow()
    {
        selectRow(jPanelRows.getSelectedRow() - 1);
    }

    /**
     * getSafe is used so that an out-of-range or missing selection gives a null item, which the
     * callers treat as "nothing to do".
     */
    private VoucherItem getSelectedItem()
    {
        int row = jPanelRows.getSelectedRow();
        return voucher.getSafe(row);
    }

    /**
     * Loads the group (set or bound package) around the selected row; callers act on viMaster and
     * its subitems together.
     */
    private VoucherItemGroup getSelectedGroup()
    {
        return VoucherItemGroup.load(voucher, jPanelRows.getSelectedRow());
    }

    /**
     * Gate for editing actions: while a save runs it warns and returns false.
     */
    private boolean checkSaving()
    {
        if (!inSaving)
            return true;
        TngSwing.msgWarning(Nat.x("Doklad sa uzatvára, nie je možné ho teraz meniť"));
        return false;
    }

    //Zmena kód//množstvo/balenie/vážiť
    private VoucherItemGroup beforeChangeMn()
    {
        if (!insertKod())
            return null;
        VoucherItemGroup vig = getSelectedGroup();
        if (vig == null)
            return null;
        if (vig.viMaster.ucetXx != null)
        {
            TngSwing.msgWarning(Nat.x("Nie je možné zmeniť množstvo, pretože zvolená položka bola načítaná z účtu"));
            return null;
        }
        if (vig.viMaster.kosikXx != null)
        {
            TngSwing.msgWarning(Nat.x("Nie je možné zmeniť množstvo, zvolená položka bola načítaná z košíka"));
            return null;
        }
        return vig;
    }

    /**
     * The new quantity is validated against the master row; changing the group keeps the set or
     * package rows in step with the master.
     */
    private boolean changeMn(VoucherItemGroup vig, BigDecimal mn)
    {
        if (!vig.viMaster.validateMn(mn))
            return false;
        vig.changeMn(mn);
        voucherChanged();
        displayTovar(vig.viMaster);
        return true;
    }

    private boolean changeZlava(VoucherItemGroup vig, VoucherItem viChange, BigDecimal zl_t, char zlavaTyp)
    {
        vig.changeZlava(viChange, zl_t, zlavaTyp);
        voucherChanged();
        displayTovar(vig.viMaster);
        return true;
    }

    //Zmena množstva
    public void actionMnozstvo()
    {
        if (!checkSaving())
            return;
        if (CamareroNoeditable())
            return;
        VoucherItemGroup vig = beforeChangeMn();
        if (vig == null)
            return;
        BigDecimal mn = PanelMnozstvo.runModal(vig.viMaster);
        if (mn == null)
            return;
        changeMn(vig, mn);
    }

    //Zmena balenia
    public void actionBalenie()
    {
        if (!checkSaving())
            return;
        if (CamareroNoeditable())
            return;
        VoucherItemGroup vig = beforeChangeMn();
        if (vig == null)
            return;
        BigDecimal mn = PanelBalenie.runModal(vig.viMaster);
        if (mn == null)
            return;
        changeMn(vig, mn);
    }

    /**
     * Price-change rules: set masters and rows limited to voucher discounts are refused. Without a
     * price list price the manager right is needed. A zero list price (gift) is blocked only for
     * type 'X' and passes without an access check. Otherwise the customer must allow discounts and
     * the cashier needs the price right.
     */
    private VoucherItem beforeChangeCena()
    {
        if (!insertKod())
            return null;
        VoucherItem vi = getSelectedItem();
        if (vi == null)
            return null;
        if (vi.isSadaMaster())
        {
            TngSwing.msgWarning(Nat.x("Sada nemá povolenú zmenu ceny"));
            return null;
        }
        if (vi.zlavaTypCennik == 'D')
        {
            TngSwing.msgWarning(Nat.x("Položka %1 nemá povolenú zmenu ceny, pretože má povolenú len dokladovú zľavu", vi.toString()));
            return null;
        }
        if (vi.cennik == null)  //Žiadny cenník nie je nastavený
        {
            if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER))
                return null;
        }
        else if (vi.cennik.signum() == 0) //Dar
        {
            if (vi.zlavaTypCennik == 'X')
            {
                TngSwing.msgWarning(Nat.x("Položka %1 nemá povolenú zmenu ceny, pretože je to darček", vi.toString()));
                return null;
            }
        }
        else
        {
            if (voucher.zakaznik != null && !voucher.zakaznik.canZlava())
            {
                TngSwing.msgWarning(Nat.x("%1 nemá povolenú zmenu ceny", voucher.zakaznik.toString()));
                return null;
            }
            if (!KasaShare.getAccess(Pokladnik.PRAVO_CENA))
                return null;
        }
        return vi;
    }

    /**
     * The row's own check (checkChangeZlava) runs first, then the customer's discount permission,
     * then the discount right.
     */
    private VoucherItem beforeChangeZlava()
    {
        if (!insertKod())
            return null;
        VoucherItem vi = getSelectedItem();
        if (vi == null)
            return null;
        String h = vi.checkChangeZlava();
        if (h != null)
        {
            TngSwing.msgWarning(h);
            return null;
        }
        if (voucher.zakaznik != null && !voucher.zakaznik.canZlava())
        {
            TngSwing.msgWarning(Nat.x("%1 nemá povolenú zmenu zľavy", voucher.zakaznik.toString()));
            return null;
        }
        if (!KasaShare.getAccess(Pokladnik.PRAVO_ZLAVA))
            return null;
        return vi;
    }

    //zľava na položku
    public void actionZlava()
    {
        if (!checkSaving())
            return;
        VoucherItem vi = beforeChangeZlava();
        if (vi == null)
            return;
        // The group is loaded after the checks; the discount is applied to vi within that group.
        VoucherItemGroup vig = getSelectedGroup();
        PanelZlava p = new PanelZlava();
        p.setData(vi);
        if (!TngDlg.runModal(p, 19))
            return;
        vi.poznamka = p.getPoznamka();
        changeZlava(vig, vi, p.getZlava(), p.getZlavaTyp());
    }

    //Zmena ceny položky
    public void actionCena()
    {
        if (!checkSaving())
            return;
        VoucherItem vi = beforeChangeCena();
        if (vi == null)
            return;
        PanelCena p = new PanelCena();
        p.setData(vi);
        if (!TngDlg.runModal(p, 19))
            return;
        vi.poznamka = p.getPoznamka();
        // The set total is recalculated because a subitem price change alters the set price.
        vi.changeCenaAndZlavaTyp(p.getCena(), p.getZlavaTyp());
        voucher.recalcSada(vi.sada);
        voucherChanged();
        displayTovar(vi);
    }

    //Editácia výrobného čísla položky
    public void actionVyrcislo()
    {
        if (!insertKod())
            return;
        if (!checkSaving())
            return;
        actionVyrcisloForce(false);
    }

    /**
     * Edits the serial number of the selected row. With onSave true it is called from validation
     * and the dialog names the item, and a cancel aborts the save.
     */
    private boolean actionVyrcisloForce(boolean onSave)
    {
        VoucherItem vi = getSelectedItem();
        if (vi == null)
            return false;
        PanelVyrcislo p = new PanelVyrcislo();
        String info = null;
        if (onSave)
            info = Nat.x("Položka") + " " + vi.toString();
        p.setData(vi.vyrcislo, vi.tovar.sledovatVyrcislo, info);
        if (!TngDlg.runModal(p, 19))
            return false;
        vi.vyrcislo = p.getVyrcislo();
        voucherChanged();
        return true;
    }

    //Zmena dátumu záruky
    public void actionZaruka()
    {
        if (!insertKod())
            return;
        if (!checkSaving())
            return;
        VoucherItem vi = getSelectedItem();
        if (vi == null)
            return;
        // Recalculation is needed only when the product has a pre-warranty discount (zarzlav),
        // since the price then depends on the warranty date.
        boolean recalcCena = !TngUtilities.isEmpty(vi.tovar.zarzlav);
        if (vi.cenaChanged && recalcCena)
        {
            if (!TngSwing.msgAsk(Nat.x("Položka %1 má zmenenú cenu. Pri zmene záruky sa cena prepočíta podľa cenníka z dôvodu predzáručnej zľavy. Naozaj si želáte zmeniť dátum záruky?", vi.toString())))
                return;
        }
        PanelZaruka p = new PanelZaruka();
        p.setData(vi.zaruka);
        if (!TngDlg.runModal(p, 19))
            return;
        vi.zaruka = p.getZaruka();
        try
        {
            // An exception while repricing is shown, but the new date is kept and the voucher
            // still refreshes.
            if (recalcCena)
                voucher.findAndSetCena(KasaShare.connectionLocal, vi);
        }
        catch (Exception e)
        {
            TngSwing.exceptionShow(e);
        }
        voucherChanged();
        displayTovar(vi);
    }

    //Pridanie sady
    public void actionSadaPridaj()
    {
        // createNewSada makes the group first; the dialog fills it, and a cancel leaves the
        // voucher unchanged.
        if (!checkSaving())
            return;
        VoucherItemGroup vig = VoucherItemGroup.createNewSada(voucher);
        if (!PanelSada.runModal(voucher, vig))
            return;
        voucherChanged();
        selectRow(vig.rowMaster);
        displayTovar(vig.viMaster);
    }

    //Zmena sady
    public void actionSadaOprav()
    {
        if (!checkSaving())
            return;
        if (CamareroNoeditable())
            return;
        VoucherItemGroup vig = beforeChangeSada();
        if (vig == null)
            return;
        if (!PanelSada.runModal(voucher, vig))
            return;
        voucherChanged();
        selectRow(vig.rowMaster);
        displayTovar(vig.viMaster);
    }

    //Hromadný sken
    public void actionHromadnySken()
    {
        if (!checkSaving())
            return;
        // The bulk-scan dialog adds rows straight into the voucher; the view refreshes and selects
        // the last row only when it reports success.
        if (!PanelHromadnySken.runModal(voucher))
            return;
        voucherChanged();
        selectLastRow();
    }

    //Zreb
    public void actionZreb()
    {
        PanelZreb.runModalNew();
    }

    //Zásoby vybraného tovaru
    public void actionZasobyInfo()
    {
        if (!insertKod())
            return;
        if (!checkSaving())
            return;
        VoucherItem vi = getSelectedItem();
        if (vi == null)
            return;
        PanelZasobyInfo.runModal(vi.tovar.kod, vi.tovar.nazov, vi.tovar.kategoria);
    }

    //Zmena predavača v položke
    public void actionPredavac()
    {
        if (!insertKod())
            return;
        if (!checkSaving())
            return;
        VoucherItemGroup vig = getSelectedGroup();
        if (vig == null)
            return;
        PanelPredavac p = new PanelPredavac();
        // The dialog is told whether any row has no seller, so the "rows without seller" option is
        // offered only when it applies.
        p.setData(vig.viMaster.predavac, existsEmptyPredavac());
        if (!TngDlg.runModal(p, 18))
            return;
        String predavac = p.getPredavac();
        int changeMode = p.getChangeMode();
        // Change modes: 0 changes the selected group, 1 every row, 2 only rows with no seller; any
        // other value shows an error, and the voucher refreshes in all cases.
        if (changeMode == 1)  //Všetky položky v doklade
            changePredavacAll(predavac);
        else if (changeMode == 2)    //Položky bez predavača
            changePredavacEmpty(predavac);
        else if (changeMode == 0)
            vig.changePredavac(predavac);
        else
            TngSwing.msgError(Nat.x("Neznáma zmena predavača"));
        voucherChanged();
    }

    private boolean existsEmptyPredavac()
    {
        for (int i = 0; i < voucher.count(); i++)
        {
            if (voucher.get(i).predavac == null)
                return true;
        }
        return false;
    }

    private void changePredavacAll(String predavac)
    {
        for (int i = 0; i < voucher.count(); i++)
            voucher.get(i).predavac = predavac;
    }

    private void changePredavacEmpty(String predavac)
    {
        for (int i = 0; i < voucher.count(); i++)
        {
            VoucherItem vi = voucher.get(i);
            if (vi.predavac == null)
                vi.predavac = predavac;
        }
    }

    /**
     * Only sets can be edited, and not sets loaded from an account; basket origin is not checked
     * here.
     */
    private VoucherItemGroup beforeChangeSada()
    {
        VoucherItemGroup vig = getSelectedGroup();
        if (vig == null)
            return null;
        if (!vig.isSada)
        {
            TngSwing.msgWarning(Nat.x("Zvolená položka nie je v sade"));
            return null;
        }
        if (vig.viMaster.ucetXx != null)
        {
            TngSwing.msgWarning(Nat.x("Nie je možné zmeniť sadu, pretože sada bola načítaná z účtu"));
            return null;
        }
        return vig;
    }

    //Kupóny
    public void actionKupony()
    {
        if (!checkSaving())
            return;
        // The coupon strip below the table is refreshed only when the coupon dialog confirms.
        if (!PanelKupony.runModal(voucher))
            return;
        jPanelKupony.showKupony(voucher);
    }

    //Pre účtovacie doklady
    private boolean validateDokladMn()
    {
        for (int i = 0; i < voucher.count(); i++)
        {
            VoucherItem vi = voucher.get(i);
            if (vi.isAllowed())
            {
                if (!vi.validateMn(vi.mnozstvo))
                {
                    jPanelRows.setRow(i);
                    return false;
                }
                if (vi.mnozstvo.signum() == 0)
                {
                    jPanelRows.setRow(i);
                    TngSwing.msgWarning(Nat.x("Položka %1 nemá zadané množstvo", vi.toString()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Full pre-save check of every allowed row; the row is selected first so a warning points at
     * it. Order: VAT rate, quantity, cumulative stock, notes, zero price, minimum price, VAT mode,
     * serial number, warranty. Then the food checks. Returns on the first refusal.
     */
    private boolean validateDoklad()
    {
        if (voucher.count() == 0)
            return TngSwing.msgWarning(Nat.x("Doklad je prázdny"));
        // Tracks product codes whose combined stock was already checked, so repeated rows of one
        // product trigger one question.
        HashMap<String, String> stavyChecked = new HashMap(voucher.count());
        boolean hasSpecialItems = false;
        for (int i = 0; i < voucher.count(); i++)
        {
            jPanelRows.setRow(i);
            VoucherItem vi = voucher.get(i);
            if (vi.isAllowed())
            {
                if (!FiskalUtilities.verifyTax(vi.sadzbaDph))
                    return TngSwing.msgWarning(Nat.x("Položka %1 má nepovolenú sadzbu DPH %2%", vi.toString(), vi.sadzbaDph));
                if (!vi.validateMn(vi.mnozstvo))
                    return false;
                if (vi.mnozstvo.signum() == 0)
                    return TngSwing.msgWarning(Nat.x("Položka %1 nemá zadané množstvo", vi.toString()));
                if (!checkStavZasobKumulative(stavyChecked, vi.tovar))
                    return false;
                if (KasaShare.config.povinnaPoznamkaPriStorne && vi.mnozstvo.signum() < 0 && missingNotice(vi, i))
                    return TngSwing.msgWarning(Nat.x("Storno položka %1 musí mať zadanú poznámku", vi.toString()));
                if (KasaShare.config.povinnaPoznamkaPriZlave && vi.cenaChanged && missingNotice(vi, i))
                    return TngSwing.msgWarning(Nat.x("Položka so zmenenou cenou %1 musí mať zadanú poznámku", vi.toString()));
                // A zero unit price is refused unless the row has a subsidy (dotaciaPx) or type
                // 'X'; a subsidised row also needs a list price or a manual price.
                if (vi.cena_t.signum() == 0)
                {
                    if (vi.dotaciaPx == 0 && vi.zlavaTyp != 'X')
                        return TngSwing.msgWarning(Nat.x("Položka %1 nemá zadanú jednotkovú cenu", vi.toString()));
                    if (vi.dotaciaPx != 0 && !vi.cenaCennikExists() && !vi.cenaChanged)
                        return TngSwing.msgWarning(Nat.x("Položka %1 nemá cenu v cenovej skupine %2 a jednotková cena nebola zadaná", vi.toString(), vi.censkup));
                }
                // Example: minimum price 2.50 and item price 2.00 trigger the question; accepting
                // sets the price to 2.50, declining aborts the save.
                BigDecimal minCena = checkMinCena(vi.tovar, vi.flgDph);
                if (minCena != null && minCena.compareTo(vi.cena) > 0)
                {
                    if (!TngSwing.msgAsk(Nat.x("Položka %1 má cenu nižšiu ako je minimálna cena %2.\nŽeláte si použiť minimálnu cenu?", vi.toString(), TngUtilities.numberToString(minCena))))
                        return false;
                    changeCenaToMinimal(vi, minCena);
                }
                if (!vi.validateFlgDph(voucher.getFlgDph()))
                    return TngSwing.msgWarning(Nat.x("Položka %1 nemá nastavený správny režim DPH", vi.toString()));
                if (vi.tovar.sledovatVyrcislo && (vi.vyrcislo == null || vi.vyrcislo.length() == 0))  //Výrobné číslo nie je vyplnené
                {
                    if (!actionVyrcisloForce(true))
                        return false;
                }
                // Expired warranty: refused when predajPoZaruke is off; otherwise answering yes
                // ("fix the row") aborts the save and no continues.
                if (vi.dniDoZaruky(voucher.datum) < 0)
                {
                    if (!KasaShare.config.predajPoZaruke)
                    {
                        return TngSwing.msgWarning(Nat.x("Záruka tovaru %1 skončila dňa %2.", vi.toString(), TngUtilities.dateToStr(vi.zaruka)));
                    }
                    if (TngSwing.msgAsk(Nat.x("Záruka tovaru %1 skončila dňa %2. Želáte si opraviť položku?", vi.toString(), TngUtilities.dateToStr(vi.zaruka))))
                        return false;
                }
                if (vi.tovar.canFlgDphPrenos)
                    hasSpecialItems = true;
            }
        }
        return validateDokladFood();
    }

    /**
     * A set subitem without its own note counts as noted when the set master has one.
     */
    private boolean missingNotice(VoucherItem vi, int row)
    {
        if (vi.poznamka != null)
            return false;
        if (!vi.isSadaItem())
            return true;
        VoucherItemGroup vig = VoucherItemGroup.load(voucher, row);
        return vig.viMaster.poznamka == null;
    }

    /**
     * When a basket issue runs without a food card, the card dialog opens; if still no card is
     * set, validation fails.
     */
    private boolean validateDokladFood()
    {
        if (Food.isKosikVydaj() && voucher.foodCard == null)
        {
            this.actionKarta();
            if (voucher.foodCard == null)
                return false;
        }
        return Food.validateDoklad(voucher);
    }

    /**
     * Sums all allowed rows of the product once per code. Example: rows of 3 and 4 with stock 5
     * total 7, which fails. The cashier can choose to fix (false) or continue, which also needs
     * the manager right.
     */
    private boolean checkStavZasobKumulative(HashMap<String, String> stavyChecked, VoucherTovar tovar)
    {
        if (!needCheckStavZasobDoMinusu(tovar))
            return true;
        if (stavyChecked.containsKey(tovar.kod))
            return true;
        stavyChecked.put(tovar.kod, null);
        BigDecimal sumMn = sumMnozstvo(tovar.kod);
        if (checkStavZasobDoMinusu(tovar, sumMn))
            return true;
        String mP = TngUtilities.numberToString(sumMn) + " " + tovar.mj;
        String mS = TngUtilities.numberToString(tovar.stavZasob) + " " + tovar.mj;
        if (TngSwing.msgAsk(Nat.x("Tovar %1 v celkovom množstve %2 nie je k dispozícii, na sklade je %3. Želáte si opraviť položku?", tovar.toString(), mP, mS)))
            return false;
        if (!KasaShare.getAccess(Pokladnik.PRAVO_MANAZER))
            return false;
        return true;
    }

    /**
     * Quantities of zero or less never fail, so storno and return rows are allowed whatever the
     * stock.
     */
    private boolean checkStavZasobDoMinusu(VoucherTovar tovar, BigDecimal mn)
    {
        if (!needCheckStavZasobDoMinusu(tovar))
            return true;
        if (mn.signum() <= 0)
            return true;
        BigDecimal zost = tovar.stavZasob.subtract(mn);
        if (zost.signum() >= 0)
            return true;
        return false;
    }

    /**
     * The check applies only when selling below zero is forbidden, the category is not 'O', and
     * stock was actually loaded.
     */
    private boolean needCheckStavZasobDoMinusu(VoucherTovar tovar)
    {
        if (KasaShare.config.predajDoMinusu)
            return false;
        if (tovar.kategoria == 'O')
            return false;
        if (tovar.stavZasob == null)
            return false;
        return true;
    }

    /**
     * Storno rows hold negative quantities, so they lower the total; cancelled rows are left out
     * through isAllowed.
     */
    private BigDecimal sumMnozstvo(String kod)
    {
        BigDecimal sumMn = BigDecimal.ZERO;
        for (int i = 0; i < voucher.count(); i++)
        {
            VoucherItem vi = voucher.get(i);
            if (vi.isAllowed())
            {
                if (vi.tovar.kod.equals(kod))
                    sumMn = sumMn.add(vi.mnozstvo);
            }
        }
        return sumMn;
    }

    /**
     * Returns the product's price in the configured minimum price group, with VAT when flgDph is
     * 'A' and without VAT otherwise. No group set, no price found, or an exception each give null,
     * which means no limit.
     */
    private BigDecimal checkMinCena(VoucherTovar tovar, char flgDph)
    {
        String censkupMin = KasaShare.config.censkupMin;
        if (censkupMin == null || censkupMin.length() == 0)
            return null;
        try
        {
            VoucherCena cena = tovar.findCena(KasaShare.connectionLocal, censkupMin, voucher.datum, voucher.getFirma(), voucher.getPobocka());
            if (cena == null)
                return null;
            else
                return (flgDph == 'A') ? cena.cenaSdph : cena.cenaBdph;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            return null;
        }
    }

    private void changeCenaToMinimal(VoucherItem vi, BigDecimal minCena)
    {
        // The minimum price is written with type 'A', and the set is recalculated because the row
        // may belong to one.
        vi.changeCenaAndZlavaTyp(minCena, 'A');
        voucher.recalcSada(vi.sada);
        voucherChanged();
    }

    /**
     * Products the discount solver wants added; filled during doSaveOnly and inserted by
     * autoInsert after a failed save.
     */
    private ArrayList<AkciaNKodMn> autoInsertItems = new ArrayList();

    /**
     * inSaving is cleared first because insertRow refuses rows while it is set. Inserting stops at
     * the first failure, and the list is always cleared in finally.
     */
    private void autoInsert()
    {
        inSaving = false;
        int i = 0;
        try
        {
            for (; i < autoInsertItems.size(); i++)
            {
                AkciaNKodMn kmn = autoInsertItems.get(i);
                if (!insertRow(kmn.kodTovaru, kmn.mnozstvo))
                    return;
            }
        }
        finally
        {
            autoInsertItems.clear();
        }
    }

    //Tlačidlo CELKOM [+]
    public void actionSave()
    {
        if (inSaving)
            return;
        autoInsertItems.clear();
        jPanelControl.clearKod();
        if (!validateDoklad())
            return;
        boolean saved = false;
        inSaving = true;
        try
        {
            saved = doSaveOnly();
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
        }
        finally
        {
            inSaving = false;
        }
        if (!saved)
        {
            voucherChanged();
            autoInsert();
            return;
        }
        KasaUtilities.printKitchen(voucher, 0);
        PanelDocuments.runModal(voucher);
        voucherNewWithRelogin();
    }

    /**
     * Order: basket issues go to Food.saveKosik; then the voucher is cleared for saving; a voucher
     * with all rows cancelled is saved as cancelled after confirmation; food payments go through
     * their own dialog; otherwise N-discounts are solved unless discounts are cancelled or a food
     * card is used, and the voucher is saved.
     */
    private boolean doSaveOnly()
    {
        if (Food.isKosikVydaj())
        {
            return Food.saveKosik(voucher);
        }
        voucher.clearBeforeSave();
        voucher.clearBeforeAkcieN();
        if (!voucher.hasAllowedRow()) //Doklad má všetky položky zrušené
        {
            if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte uložiť doklad so zrušenými položkami?")))
                return false;
            return KasaUtilities.saveZrusenyDoklad(voucher);
        }
        if (Food.needFoodPlatba(voucher))
        {
            return PanelFoodUloz.runModalNew(voucher, Food.isPredajNefiskalny(voucher.foodCard));
        }
        if (!voucher.zrusitZlavy() && voucher.foodCard == null)
        {
            AkcieNSolver solver = new AkcieNSolver();
            if (!solver.resolve(KasaShare.connectionLocal, voucher, autoInsertItems))
                return false;
        }
        if (!VoucherSaver.saveVoucher(voucher))
        {
            // After a failed save the document type is reset with '?' and everything is
            // recalculated before editing resumes.
            voucher.changeTypDokladuAndRecalcAll('?');
            return false;
        }
        return true;
    }

    /**
     * Writes name, quantity with "x" and line total of the row to the customer display.
     */
    private void displayTovar(VoucherItem vi)
    {
        String nazov = vi.getNazov(KasaShare.config.displayNazovPlu);
        String mn = TngUtilities.numberToString(vi.mnozstvo) + "x";
        String suma = TngUtilities.numberToString(vi.suma);
        FiskalUtilities.displayLines(nazov, null, mn, suma);
    }

    private void displayZakaznik()
    {
        String line1 = null;
        String line2 = null;
        FoodCard card = voucher.foodCard;
        if (card != null)
        {
            line1 = Food.displejKartaLine1(card);
            line2 = Food.displejKartaLine2(card);
        }
        else
        {
            if (voucher.zakaznik != null)
            {
                if (voucher.zakaznik.isKarta() && KasaShare.config.zobrazMenoKarta)
                    line1 = voucher.zakaznik.kartaMeno;
                else if (voucher.zakaznik.isOdberatel())
                    line1 = voucher.zakaznik.odberatel.adresa.getNazovOneLine();
            }
            if (KasaShare.config.zobrazZlavaZakaznik)
                line2 = Nat.x("Zľava: %1%", TngUtilities.numberToString(KasaUtilities.nullToZero(voucher.getZlava())));
        }
        FiskalUtilities.displayLines(line1, null, line2, null);
    }

    //Cenník v predaji - výber tovaru, zadaný kód slúži ako filter
    public void actionCennik()
    {
        if (!checkSaving())
            return;
        if (CamareroNoeditable())
            return;
        String kodForFilter = TngUtilities.emptyToNull(jPanelControl.getKod());
        String kod = KasaUtilities.cennik(kodForFilter, voucher);
        if (kod == null)
            return;
        insertRow(kod);
    }

    /**
     * Only the unit "kg" (any letter case) triggers a scale reading in insertRow.
     */
    private boolean isScaleable(String mj)
    {
        return mj != null && mj.equalsIgnoreCase("kg");
    }

    // RÝCHLE KLÁVESY
    /**
     *
     * @param hotkey
     * @return true, ak sa všetky povely dokončili bez chyby
     */
    public boolean applyHotkey(Hotkey hotkey)
    {
        if (!checkSaving())
            return false;
        if (CamareroNoeditable())
        {
            return false;
        }
        int countBefore = voucher.count();
        try
        {
            if (applyHotkeyUnsafe(hotkey))
                return true;
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
        }
        //Po chybe zmaž položky vložené počas povelu
        if (voucher.count() == countBefore)
            return false;
        for (int i = voucher.count(); i > countBefore; i--)
            voucher.remove(i - 1);
        voucherChanged();
        selectLastRow();
        return false;
    }

    /**
     * Runs the commands in order, stopping at the first one that reports failure. A code inserts a
     * row; a quantity or discount command acts on the selected group, which after a code is the
     * new last row. A program command runs and waits. Any other command throws.
     */
    private boolean applyHotkeyUnsafe(Hotkey hotkey) throws Exception
    {
        if (hotkey == null || hotkey.commands == null || hotkey.commands.size() == 0)
            return false;
        for (int i = 0; i < hotkey.commands.size(); i++)
        {
            Hotkey.Command cmd = hotkey.commands.get(i);
            if (cmd.isKod())
            {
                if (!insertRow(cmd.getKod()))
                    return false;
            }
            else if (cmd.isMn())
            {
                VoucherItemGroup vig = beforeChangeMn();
                if (vig == null)
                    return false;
                if (!changeMn(vig, cmd.getMn()))
                    return false;
            }
            else if (cmd.isZlava())
            {
                VoucherItem vi = beforeChangeZlava();
                if (vi == null)
                    return false;
                VoucherItemGroup vig = getSelectedGroup();
                // The discount goes to the group master, with the discount type taken from the
                // selected row.
                if (!changeZlava(vig, vig.viMaster, cmd.getZlava(), vi.zlavaTyp))
                    return false;
            }
            else if (cmd.isProgram())
            {
                if (!runProgramAndWait(cmd.getProgram()))
                    return false;
            }
            else
            {
                throw new Exception(Nat.x("Rýchly kláves %1 obsahuje nepodporovaný príkaz %2", hotkey.name, cmd.toString()));
            }
        }
        return true;
    }

    /**
     * Shows the wait cursor until the external program ends; exit code 0 counts as success. A
     * non-zero code, or failure to start, shows an error naming only the file name, and its return
     * value is returned.
     */
    private boolean runProgramAndWait(String program)
    {
        try
        {
            TngWaitCursor.setOn();
            Process p = Runtime.getRuntime().exec(new String[]
            {
                program
            });
            int exitCode = p.waitFor();
            if (exitCode == 0)
                return true;
            return TngSwing.msgError(Nat.x("Program %1 vrátil chybu %2", new File(program).getName(), exitCode));
        }
        catch (Throwable e)
        {
            return TngSwing.msgError(Nat.x("Program %1 sa nedá spustiť", new File(program).getName()) + "\n" + TngUtilities.exceptionText(e));
        }
        finally
        {
            TngWaitCursor.setOff();
        }
    }

    public void actionRfid()
    {
        if (KasaShare.isRfidOpened())
            InsertFromRfid();
    }

    /**
     * The worker's compute fills tags from the RFID reader; the count is checked after execute.
     * Each tag is converted and inserted as a barcode, and tags that fail conversion are reported
     * one by one.
     */
    private void InsertFromRfid()
    {
        if (!checkSaving())
            return;
        try
        {
            Vector<String> tags = new Vector();
            PanelWorker w = new PanelWorker(Nat.x("skenovanie tovarov"))
            {
                public void compute() throws Exception
                {
                    KasaShare.rfid.getVisibeTags(tags);
                }
            };
            w.execute();
            if (tags.size() == 0)
            {
                TngSwing.msgWarning(Nat.x("Skener nenašiel v dosahu žiaden tovar"));
                return;
            }
            for (int i = 0; i < tags.size(); i++)
            {
                String barcode = RfidTagToBarcode(tags.get(i));
                if (barcode == null)
                    TngSwing.msgWarning(Nat.x("RFID tag %1 neobsahuje čiarový kód. Tovar sa nevloží do dokladu.", tags.get(i)));
                else
                    insertRow("#" + barcode);
            }
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
        }
    }

    //Tag má 24 znakov, na pozíciách 8-10 je "FFF" a posledných 13 znakov je čiarový kód
    private String RfidTagToBarcode(String tag)
    {
        if (tag == null || tag.length() != 24)
            return null;
        String h = tag.substring(8, 11);
        if (!h.equals("FFF"))
            return null;

        h = tag.substring(11, 24);
        return h;
    }

    //Načítanie položiek z dokladu
    public void actionDokladLoad()
    {
        if (!checkSaving())
            return;
        if (voucher.count() != 0
                && !TngSwing.msgAsk(Nat.x("Naozaj si želáte pridať položky z dokladu?")))
        {
            return;
        }
        PanelDokladyView p = new PanelDokladyView(true, false);
        p.setData(voucher);
        int countBefore = voucher.count();
        TngDlg.runModal(p, 112);
        if (countBefore == voucher.count())
            return;
        voucher.recalcCenyUnknown(KasaShare.connectionLocal);
        voucherChanged();
        selectLastRow();
    }

    // ÚČTOVNÉ DOKLADY
    //Načítanie účtu / dokladu a položiek do dokladu
    public void actionUcetLoad()
    {
        if (!checkSaving())
            return;
        // The old customer and card are kept so that a change caused by loading (compared by
        // reference) reloads the buyer's balance and the customer display.
        FoodCard cardOld = voucher.foodCard;
        Zakaznik zakaznikOld = voucher.zakaznik;
        if (!Ucet.load(voucher))
            return;
        if (zakaznikOld != voucher.zakaznik || cardOld != voucher.foodCard)
        {
            Firma firma = voucher.getOdberatel();
            if (firma != null && firma.needSaldo())
                firma.loadSaldo();
            displayZakaznik();
        }
        voucher.recalcCenyUnknown(KasaShare.connectionLocal);
        voucherChanged();
        selectLastRow();
    }

    //Uloženie dokladu na účet
    public void actionUcetSave()
    {
        if (inSaving)
            return;
        try
        {
            inSaving = true;
            jPanelControl.clearKod();
            if (!validateDokladMn())
                return;
            if (!Ucet.save(voucher))
                return;
            inSaving = false;
            voucherNewWithRelogin();
        }
        finally
        {
            inSaving = false;
        }
    }

    //FOOD - Nabitie kreditu
    public void actionFoodKredit()
    {
        if (!PanelFoodKredit.runModalNew(voucher.foodCard))
            return;
        if (voucher.count() != 0)  //Počas predaja sa karta znovu načíta
        {
            FoodCard card = FoodCard.reloadCard(voucher.foodCard);
            changeCard(card);
        }
        else
            voucherNew();
    }

    //FOOD - Zablokovanie karty
    public void actionFoodZablokuj()
    {
        PanelFoodLock.runModal();
    }

    //FOOD - Načítanie celého menu
    public void actionFoodMenu()
    {
        if (!checkSaving())
            return;
        if (CamareroNoeditable())
        {
            return;
        }
        // A null list means the menu dialog was cancelled. Each product is inserted on its own,
        // and a failed insert does not stop the rest.
        ArrayList<String> tovary = PanelFoodMenu.runModal();
        if (tovary == null)
            return;
        for (int i = 0; i < tovary.size(); i++)
            insertRow(tovary.get(i));
    }

    //CAMARERO - načítanie dokladu zo súboru
    public void windowActivated()
    {
        if (!Camarero.isEnabled())
            return;
        if (voucher.count() != 0)
            return;
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                loadCamareroFile();
            }
        };
        SwingUtilities.invokeLater(runnable);   //Načítanie až po spracovaní aktuálnych udalostí
    }

    /**
     * The empty-voucher test is repeated because the voucher can change between scheduling and
     * running. The note is set from the first entry's table (up to 3 characters). Then every entry
     * is inserted, and the file is reported as imported without errors only if no insert failed;
     * an exception reports it as failed.
     */
    public void loadCamareroFile()
    {
        if (!checkSaving())
            return;
        File file = null;
        try
        {
            if (voucher.count() != 0)
                return;
            if (!Camarero.beforeLoadCamarero())
                return;
            file = Camarero.getFirstFile();
            if (file == null)
                return;
            Vector<Camarero> tags = new Vector();
            Camarero.parseFile(tags, file);
            int errors = 0;
            if (tags.size() > 0)
            {
                Camarero tag = tags.get(0);
                if (tag.stol != null && tag.stol.length() != 0)
                    voucher.poznamka = Nat.x("Objednávka %1", TngUtilities.strLeft(tag.stol, 3));
                else
                    voucher.poznamka = null;
                voucherChanged();
            }
            for (int i = 0; i < tags.size(); i++)
            {
                Camarero tag = tags.get(i);
                if (!insertRow(tag.tovar, tag.mnozstvo))
                    errors++;
            }
            Camarero.fileImported(file, errors == 0);
        }
        catch (Throwable e)
        {
            TngSwing.exceptionShow(e);
            Camarero.fileImported(file, false);
        }
    }

    /**
     * Returns true (block the action) only in Camarero mode without the delete right; in that case
     * it also warns.
     */
    private boolean CamareroNoeditable()
    {
        if (!Camarero.isEnabled())
            return false;
        if (KasaShare.hasAccess(Pokladnik.PRAVO_MAZAT))
            return false;
        TngSwing.msgWarning(Nat.x("Nie je možné vykonať zvolenú operáciu, pretože nemáte dostatočné práva pre Camarero režim"));
        return true;
    }

    //Zváženie tovaru cez platformovú váhu
    public void actionVaha()
    {
        if (!KasaShare.scaleCasEd.isOpened())
            return;
        if (!checkSaving())
            return;
        if (CamareroNoeditable())
            return;
        VoucherItemGroup vig = beforeChangeMn();
        if (vig == null)
            return;
        BigDecimal weight = null;
        if (KasaShare.scaleCasEd.isProcessShown())
        {
            weight = KasaUtilities.readWeightVisible();
        }
        else
        {
            weight = KasaUtilities.readWeightStable();
        }
        if (weight != null)
            changeMn(vig, weight);
    }

    //TALOS darčeky
    public void actionTalosDarceky()
    {
        // A voucher with rows needs a customer card; an empty voucher passes a null card to
        // Talos.darceky.
        String karta = voucher.getZakaznikKarta();
        if (voucher.count() > 0 && karta == null)
        {
            TngSwing.msgWarning(Nat.x("Nie je zadaná zákaznícka karta"));
            return;
        }
        Talos.darceky(karta);
    }

    //TALOS kredity
    public void actionTalosKredit()
    {
        PanelTalosKredit.runModalNew();
    }

    //Medzisúčet
    public void actionMedzisucet()
    {
        if (!checkSaving())
            return;
        PanelMedzisucet.runModal(voucher);
    }

    //Obrázok položky
    public void actionItemPic()
    {
        if (!insertKod())
            return;
        if (!checkSaving())
            return;
        VoucherItem vi = getSelectedItem();
        if (vi == null)
            return;
        PanelPicture.runModal(vi.tovar.kod, vi.tovar.nazov);
    }

    //Dokumenty položky
    public void actionItemDoc()
    {
        if (!insertKod())
            return;
        if (!checkSaving())
            return;
        VoucherItem vi = getSelectedItem();
        if (vi == null)
            return;
        // The customer e-mail from the voucher is passed along with the product code and name.
        PanelDocuments.runModal(vi.tovar.kod, vi.tovar.nazov, voucher.getZakaznikMail());
    }
}
