/*
 * Represents one payment line of a given payment kind: its amount, an optional cashback share that
 * is included in the amount, a description, and optional Talos card data, authorization code and
 * barcode. A description wrapped in braces marks text written by setTalosAutrCode or
 * setTerminalAutorization. The getters strip the braces before showing it. For a terminal bank
 * card, getNameWithDescritpion shows only that text. Talos info or balance text, when set, takes
 * precedence over the description. As a FiskalPay, it exposes its name, amount and kind code.
 */
package kasa;

import devices.FiskalPay;

import java.math.BigDecimal;

import library.Nat;
import library.TngUtilities;

public class VoucherPlatba implements FiskalPay {

	public final PlatbaDruh platbaDruh;
	public BigDecimal suma;
	/**
	 * Super Market Cashbask, meni sa do sumy platby user, v suma je aj
	 * so sumouCashback
	 */
	public BigDecimal cashback;
	public String popis;
	private String talosCard;
	private String talosInfo;
	private String talosZostatok;
	private boolean talosZlava;
	private String autrCode;
	private String barcode;
	private static final String TERMINAL_PREFIX = "{";
	private static final String TERMINAL_POSTFIX = "}";
	/**
	 * Zaloha sumy platby pocas vynulovania talos zlavy
	 */
	private BigDecimal sumaTalosZlavaOriginal;

	@Override
	public String getName() {
		return platbaDruh.nazov;
	}

	public String getDescriptionLong() {
		if (talosInfo != null) {
			return talosInfo;
		}
		return getDescriptionPure();
	}

	public String getDescription() {
		if (talosZostatok != null) {
			return talosZostatok;
		}
		return getDescriptionPure();
	}

	@Override
	public String getNameWithDescritpion() {
		// Terminal-authorized bank card payments show only the stripped terminal text, without the
		// payment kind name.
		if (isTerminalBankCard()) {
			return getDescriptionPure();
		}
		return TngUtilities.strExt(getName(), ": ", getDescription());
	}

	@Override
	public BigDecimal getAmount() {
		return suma;
	}

	@Override
	public char getType() {
		return platbaDruh.druh;
	}

	private boolean isTerminalBankCard() {
		if (!platbaDruh.isBankovaKarta()) {
			return false;
		}
		return popis != null && popis.startsWith(TERMINAL_PREFIX);
	}

	/**
	 * Strips the surrounding braces from terminal text and turns an empty result into null.
	 */
	private String getDescriptionPure() {
		String h = popis;
		if (h != null && h.startsWith(TERMINAL_PREFIX) && h.endsWith(TERMINAL_POSTFIX)) {
			h = h.substring(1, h.length() - 1);
		}
		return TngUtilities.emptyToNull(h);
	}

	/**
	 * Suma platby bez cashbacku
	 **/
	public BigDecimal getSumaWithoutCashback() {
		if (cashback == null) {
			return suma;
		}
		return suma.subtract(cashback);
	}

	public VoucherPlatba(PlatbaDruh platbaDruh, BigDecimal suma, String popis) {
		super();
		this.platbaDruh = platbaDruh;
		this.suma = suma;
		this.popis = popis;
	}

	/**
	 * Copies only the kind, amount and description. Cashback, Talos data, authorization code and
	 * barcode are not carried over.
	 */
	public VoucherPlatba createCopy() {
		return new VoucherPlatba(platbaDruh, suma, popis);
	}


	public static final VoucherPlatba createPrijate(BigDecimal suma) {
		return new VoucherPlatba(PlatbaDruh.PRIJATE, suma, null);
	}

	public boolean isPrijate() {
		return platbaDruh == PlatbaDruh.PRIJATE;
	}

	public void setTalos(String talosCard, String talosInfo, BigDecimal zostatok, boolean talosZlava) {
		this.talosCard = talosCard;
		this.talosInfo = talosInfo;
		this.talosZlava = talosZlava;
		// Stores a formatted balance sentence rather than the number itself. getDescription then
		// returns it in place of the description.
		this.talosZostatok = (zostatok == null) ? null : Nat.x("Nový stav je %1", zostatok);
	}

	public String getTalosCard() {
		return talosCard;
	}

	public boolean isTalosZlava() {
		return platbaDruh.isTalos() && talosZlava;
	}

	/**
	 * Overwrites the description only; the autrCode field stays unset, so hasAutrCode does not
	 * change.
	 */
	public void setTalosAutrCode(String autrCode) {
		this.popis = TERMINAL_PREFIX + "AC:" + autrCode + TERMINAL_POSTFIX;
	}

	public void setDescription(String popis) {
		this.popis = TngUtilities.emptyToNull(popis);
	}

	/**
	 * Tries shorter texts until the description fits in 30 characters, braces included. For
	 * example, brand "VISA" with card "**** **** **** 1234" and code 123456 gives "{VISA:*1234
	 * AC:123456}", which is 22 characters and is kept.
	 */
	public void setTerminalAutorization(String cardBrand, String cardCode, String autrCode) {
		this.autrCode = autrCode;
		if (TngUtilities.isEmpty(cardBrand)) {
			cardBrand = getName();
		}
		cardCode = packCardCode(cardCode);
		popis = TERMINAL_PREFIX + cardBrand + ":" + cardCode + " AC:" + autrCode + TERMINAL_POSTFIX;
		if (popis.length() > 30) {
			popis = TERMINAL_PREFIX + cardBrand + " " + "AC:" + autrCode + TERMINAL_POSTFIX;
			if (popis.length() > 30) {
				popis = TERMINAL_PREFIX + "CARD AC:" + autrCode + TERMINAL_POSTFIX;
			}
		}
	}

	public String getAutrCode() {
		return autrCode;
	}

	public boolean hasAutrCode() {
		return autrCode != null;
	}

	public String getBarcode() {
		return barcode;
	}

	public boolean hasBarcode() {
		return barcode != null;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * Drops spaces and collapses runs of asterisks into one, so "**** 1234" becomes "*1234". An
	 * empty or missing card code yields "***".
	 */
	private String packCardCode(String cardCode) {
		if (TngUtilities.isEmpty(cardCode)) {
			cardCode = "";
		}
		StringBuilder h = new StringBuilder(cardCode.length());
		boolean lastIsAsterisk = false;
		for (int i = 0; i < cardCode.length(); i++) {
			char c = cardCode.charAt(i);
			if (c == ' ') {
				continue;
			}
			if (c == '*' && lastIsAsterisk) {
				continue;
			}
			lastIsAsterisk = c == '*';
			h.append(c);
		}
		if (h.length() == 0) {
			return "***";
		}
		return h.toString();
	}

	/**
	 * Docasne vynuluje sumu talos platby so zlavou, povodnu si zalohuje
	 */
	public void resetTalosPlatbaZlava() {
		// Only Talos payments with a discount are zeroed. The original amount is kept so that
		// unresetTalosPlatbaZlava can restore it.
		if (isTalosZlava()) {
			sumaTalosZlavaOriginal = suma;
			suma = KasaUtilities.SUMA_ZERO;
		}
	}
	
	/**
	 * Relies on an earlier resetTalosPlatbaZlava call to have stored the original amount.
	 */
	public void unresetTalosPlatbaZlava() {
		if (isTalosZlava()) {
			suma = sumaTalosZlavaOriginal;
			sumaTalosZlavaOriginal = null;
		}
	}

}
