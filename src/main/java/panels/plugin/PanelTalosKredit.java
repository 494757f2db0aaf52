/*
 * Dialog that tops up or withdraws Talos card credit: a card scan loads the customer and current
 * balance, and the entered amount with a single payment is stored on a Voucher, saved locally and
 * printed as a fiscal cash-in or cash-out. runModalNew starts with a new voucher, while
 * runModalDodatocne reopens a saved one (cdok not zero) and only prints it. The flags saved,
 * dodatocne and modified steer doCancel, doSave and print: saving happens at most once, printing
 * repeats until it succeeds or the user declines, and fiscal data is stored only after a
 * successful print.
 */
package panels.plugin;

import devices.FiskalDocResult;
import devices.ReadersListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.JPanel;

import kasa.DokladBuilder;
import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PlatbaDruh;
import kasa.Pokladnik;
import kasa.Voucher;
import kasa.Zakaznik;

import library.Nat;
import library.TngUtilities;

import panels.PanelPlatby;
import panels.PanelWorker;
import panels.TngDlg;
import panels.TngPanel;

import plugin.Talos;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;

public class PanelTalosKredit extends TngPanel implements ReadersListener {

	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private JPanel jPanelCard = new JPanel();
	private TngLabel jPicture = new TngLabel();
	private TngLabel jLabelBody = new TngLabel();
	private TngLabel jLabelSuma = new TngLabel();
	private TngTextField jCardInfo = new TngTextField();
	private TngTextFieldBigDecimal jZostatok = new TngTextFieldBigDecimal();
	private TngTextFieldBigDecimal jSuma = new TngTextFieldBigDecimal();

	private PanelPlatby platby = new PanelPlatby();

	private Voucher voucher;
	/**
	 * True once the voucher is stored or came in already stored; runModalNew returns it.
	 */
	private boolean saved;
	/**
	 * Set only after a successful print and stored fiscal data; runModalDodatocne returns it.
	 */
	private boolean modified;
	/**
	 * The voucher was already saved when opened, so doSave skips validation and saving.
	 */
	private boolean dodatocne;
	/**
	 * Balance read when the customer is shown, null with no customer; createInfo adds the new
	 * amount to it.
	 */
	private BigDecimal talosZostatok;

	public PanelTalosKredit() {
		try {
			jbInit();
		} catch (Exception e) {
			TngSwing.exceptionShow(e);
		}
	}

	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout1);
		this.setTitle(Nat.x("Talos kredit"));
		this.setSize(new Dimension(741, 400));

		jPanelCard.setOpaque(false);
		jPanelCard.setLayout(gridBagLayout2);
		
		jPicture.setIcon(Icons.getIcon("card_read.png"));
		jLabelBody.setText(Nat.x("Zostatok"));
		jLabelSuma.setText(Nat.x("Suma"));
		
		jPanelCard.add(jCardInfo, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
		jPanelCard.add(jLabelBody, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 10), 0, 0));
		jPanelCard.add(jZostatok, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
		jPanelCard.add(jLabelSuma, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		jPanelCard.add(jSuma, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.add(jPicture, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
		this.add(jPanelCard, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(platby, new GridBagConstraints(0, 4, 5, 1, 1.0, 1.0
				,GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

		jCardInfo.setReadOnly(true);
		jZostatok.setMinDecimals(2);
		jZostatok.setColumns(12);
		jZostatok.setReadOnly(true);
		
		// The amount may be negative: doSave treats a negative sum as a withdrawal.
		jSuma.setFieldSize('±',11,2);
		jSuma.setMinDecimals(2);
		jSuma.setColumns(12);
		

		platby.initialize(KasaShare.config.limitUctenka, false, true);
		platby.setFieldSuma(jSuma);

		setOptimalHeight();
	}

	/**
	 * Collects the fiscal print result; its printed flag makes print a no-op the second time.
	 */
	private FiskalDocResult docPrinted = new FiskalDocResult();
	private Zakaznik zakaznik;

	private void setData(Voucher voucher) {
		this.voucher=voucher;
		modified=false;
		// A new Voucher has cdok 0, so saved and dodatocne both start false; a stored voucher gets
		// its amount and payments loaded and frozen.
		saved=(voucher.cdok!=0);
		dodatocne=saved;
		
		if (saved) {
			setTitle(Voucher.DODATOCNE_OPERATION_NAME);
			zakaznik = voucher.zakaznik;
			jSuma.setBigDecimal(voucher.suma);
			platby.setUhradaAndPlatbyByVoucher(voucher.suma, voucher);
			afterSaved();
			docPrinted.canExists=true;
		}

		showZakaznik();
		setOptimalHeight();
	}

	@Override
	public boolean doCancel() throws Exception {
		// Only a new voucher that was saved asks before closing unprinted; an already saved
		// voucher closes freely.
		if (saved) { // uz je ulozeny ale nie je vytlacený
			if (!dodatocne) { // a nie je to dodatocne
				return TngSwing.msgAsk(Nat.x("Doklad bol uložený, ale nebol vytlačený. Naozaj si želáte pokračovať bez vytlačenia dokladu?"));
			}
		}
		return true;
	}

	@Override
	public boolean doSave() throws Exception {

		if (!dodatocne) {
			if (zakaznik == null) {
				return TngSwing.msgNovalid(Nat.x("Načítajte platobnú kartu Talos"), jSuma);
			}
			
			BigDecimal suma=jSuma.getBigDecimal();
			if (suma.signum()==0)
				return TngSwing.msgNovalid(Nat.x("Zadajte sumu"),jSuma);
			
			if (!platby.setPlatbyToVoucher(voucher, suma))
				return false;
			
			// Checked after the payments are copied into the voucher, since the count comes from
			// voucher.platby.
			if (voucher.platby.size() > 1) {
				return TngSwing.msgNovalid(Nat.x("Dobitie kreditu môže mať len jednu platbu"), jSuma);
			}			
			
			// Example: -20 gives type D and is printed as a cash-out of 20, while 50 gives type C
			// and a cash-in of 50.
			voucher.typdokladu=(suma.signum()<0) ? 'D' : 'C';
			voucher.suma=suma;
			voucher.zakaznik = zakaznik;
			voucher.poznamka = Nat.x("Talos kredit");
			
			save();
		}

		// vytlacit
		print();
		
		voucher.exportAfterSave();

		return true;
	}

	private void save() throws Exception {
		// Guards against storing the voucher twice when doSave runs again after a failed print.
		if (saved) // uz je ulozeny
			return;

		voucher.setNewHeaderBeforeSave(KasaShare.connectionLocal);		
		voucher.saveAndCommit(KasaShare.connectionLocal);

		saved = true;
		afterSaved();
	}

	private void afterSaved() {
		// vypnut ikonku!
		jPicture.setEnabled(false);
		// Locks the amount and payments so the printed document matches what was stored.
		jSuma.setReadOnly(true);
		platby.freezePlatby();
	}

	private void print() throws Exception {
		if (docPrinted.printed)
			return; // uz bol vytlaceny

		if (dodatocne)
			voucher.setBeforePrintDodatocne();

		// opakuje tlac, kym sa nepodari alebo kym pouzivatel neodmietne
		while (true) {
			try {
				// Each attempt joins the fiscal device and unjoins it on both success and failure,
				// so a failed try does not leave it held.
				KasaShare.fiskal.join("Talos credit");

				printTry();

				FiskalUtilities.getAndShowFreeMemoryInJoin();

				KasaShare.fiskal.unjoin("Talos credit");
				break;
			} catch (Throwable e) {
				KasaShare.fiskal.unjoin("Talos credit");
				TngSwing.exceptionShow(e);

				if (!TngSwing.msgAsk(Nat.x("Doklad nebol vytlačený. Opakovať?"))) {
					return;
				}
			}
		}
		
		// Fiscal data is stored only after the loop ends with a successful print.
		voucher.saveFiscalDataAndCommit(KasaShare.connectionLocal, docPrinted, dodatocne); 

		modified = true;
	}

	private void printTry() throws Exception {
		PanelWorker worker = new PanelWorker(Nat.x("tlač dokladu")) {

			@Override
			public void compute() throws Exception {
				// ak uz vo fiskale existuje, netlaci sa znova
				if(!voucher.existsInFiskal(docPrinted)) {
					if (voucher.typdokladu == 'C')
						KasaShare.fiskal.cashIn(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), createInfo(), voucher.suma, voucher.xx, voucher.cdok, voucher.datum, docPrinted);
					else
						KasaShare.fiskal.cashOut(KasaShare.config.kasaKod, FiskalUtilities.getFiskalCashier(), createInfo(), voucher.suma.negate(), voucher.xx, voucher.cdok, voucher.datum, docPrinted);
				}
			}
		};
	
		worker.execute();
	}

	private String createInfo() {
		BigDecimal zostatok=talosZostatok;
		// For a new top-up the shown balance includes the amount: 30 plus 20 prints 50; a missing
		// balance prints "?".
		if (!dodatocne && zostatok!=null)
			zostatok=zostatok.add(voucher.suma);
		
		DokladBuilder doklad = new DokladBuilder();
		doklad.initializeWidthByFiskalVoucherInfo();
		doklad.addCenter(Nat.x("TALOS KREDIT"));
		doklad.addLeft(voucher.zakaznik.toString());

		doklad.addLeft(Nat.x("Zostatok: %1", zostatok == null ? "?" : TngUtilities.numberToString(zostatok)));

		doklad.addLeft(Nat.x("Platba: %1", getPlatbaNazov()));
		return doklad.toString();
	}

	private String getPlatbaNazov() {
		PlatbaDruh druh = PlatbaDruh.HOTOVOST;
		int pocet = voucher.getPlatbyCountWithoutPrijate();
		// Falls back to cash when getPlatbyCountWithoutPrijate reports no payments; otherwise the
		// first entry of voucher.platby names the kind.
		if (pocet > 0) {
			druh = voucher.platby.get(0).platbaDruh;
		}
		return druh.nazov;
	}

	@Override
	public void codeReaded(Object device, String code, int type) {
		String karta = KasaUtilities.resolveZakaznikCode(type, code);
		// Card codes longer than 20 characters are rejected with a warning and the current card is
		// kept.
		if (karta.length() > 20) {
			TngSwing.msgWarning(Nat.x("Načítaný kod zákazníckej karty %1 má viac ako 20 znakov", karta));
			return;
		}
		loadCard(karta);
	}

	private void loadCard(String card) {
		// The previous customer and balance are cleared and shown first, so a failed check or load
		// leaves the dialog without a card.
		zakaznik=null;
		talosZostatok=null;

		showZakaznik();

		try {
			Zakaznik zakaznikNew=new Zakaznik();
			zakaznikNew.load(KasaShare.connectionLocal, card);
			if (!zakaznikNew.kartaCheckForUse(null))
				return;
			
			// A card with Talos mode 0 is refused.
			if (zakaznikNew.kartaTalosRezim==0) {
				TngSwing.msgWarning(Nat.x("Karta %1 nie je karta Talos",card));
				return;
			}
			
			zakaznik=zakaznikNew;

			showZakaznik();

		} catch (Exception e) {
			TngSwing.exceptionShow(e);
		}
	}

	private void showZakaznik() {
		talosZostatok=null;
		
		jCardInfo.empty();
		jZostatok.empty();

		if (zakaznik == null)
			return;

		jCardInfo.setText(zakaznik.toString());
		
		// The balance is read by the card code each time a customer is shown.
		talosZostatok=Talos.getZostatok(zakaznik.kartaKod);
		jZostatok.setBigDecimal(talosZostatok);
	}

	// -----0----- staticke metody -----0-----
	
	private static boolean isPossible() {

		// Requires the sale right and the fiscal check for a type C document before either dialog
		// opens.
		if (!KasaShare.getAccess(Pokladnik.PRAVO_PREDAJ))
			return false;

		if (!FiskalUtilities.checkBeforePrintDoklad('C'))
			return false;

		return true;
	}

	public static boolean runModalNew() {

		if (!isPossible())
			return false;

		PanelTalosKredit p = new PanelTalosKredit();
		p.setData(new Voucher()); // novy voucher, cdok == 0
		TngDlg.runModal(p, 19);

		// True once the voucher was saved, even if printing was then declined.
		return p.saved;
	}
	
	public static boolean runModalDodatocne(Voucher voucher) {
		if (!isPossible())
			return false;
		
		// A reopened voucher must have exactly one payment, matching the rule doSave applies to
		// new ones.
		if (voucher.platby.size()!=1) {
			return TngSwing.msgError(Nat.x("Talos kredit môže mať len jednu platbu"));
		}

		PanelTalosKredit p = new PanelTalosKredit();
		p.setData(voucher);
		TngDlg.runModal(p, 3);

		return p.modified;
	}
}
