/*
 * Builds the vertical sales side panel and routes operator input into the ToolsPanelPredaj given
 * to initialize. The panel stacks, top to bottom, a total label, the uppercase code field, a
 * function-key grid, the save button, a hotkey grid and a numpad. Key presses in the code field,
 * grid button clicks, reader scans and clicks on the total are each turned into a call on predaj.
 * initialize must run before any event arrives, because every handler calls predaj. createButtons
 * must run before function keys are pressed in the code field, because it sets the fkeys lookup
 * that jKod_keyPressed uses.
 */
package panels.tools.predaj;

import design.Design;

import devices.Readers;
import devices.ReadersListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import kasa.Buttonable;
import kasa.FiskalUtilities;
import kasa.Fkey;
import kasa.Fkeys;
import kasa.Hotkey;
import kasa.Kasa;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PayTerminalUtilities;

import library.Nat;
import library.TngUtilities;

import panels.PanelBarcode;
import panels.PanelHotkeysSubLevel;
import panels.PanelNumpad;
import panels.PanelUhradaFaktury;
import panels.PanelVzorkovnik;
import panels.TngDlg;
import panels.TngPanel;
import panels.tools.PanelToolsMatrixGrid;
import panels.tools.ToolsPanelPredaj;

import plugin.Camarero;
import plugin.Food;
import plugin.FoodCard;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngTextFieldUpperCase;

/**
 * Implementing ReadersListener is how scanned codes arrive here, through codeReaded.
 */
public class ToolsPanelPredajControl extends TngPanel implements ReadersListener {
	private java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();
	private java.awt.GridBagLayout gridBagLayout2 = new java.awt.GridBagLayout();
	private JPanel jPanelHead = new JPanel();
	private TngLabel jSpolu = new TngLabel();
	private FieldKodControl jKod = new FieldKodControl();
	private TngButton jUloz = new TngButton();
	/**
	 * jPanelEmpty is the only row with vertical weight, so it absorbs spare height and pushes the
	 * grids, the save button and the numpad down.
	 */
	public JPanel jPanelEmpty = new JPanel();

	public PanelToolsMatrixGrid jPanelFkeys = new PanelToolsMatrixGrid();
	public PanelToolsMatrixGrid jPanelHotkeys = new PanelToolsMatrixGrid();
	public PanelNumpad jPanelNumpad = new PanelNumpad();

	private ToolsPanelPredaj predaj;
	private GridBagLayout gridBagLayout3 = new GridBagLayout();

	/**
	 * An exception from jbInit is shown to the user rather than thrown, so the panel can come back
	 * only partly laid out.
	 */
	public ToolsPanelPredajControl() {
		try {
			jbInit();
		} catch (Exception e) {
			TngSwing.exceptionShow(e);
		}
	}

	/**
	 * setListeners reads the three hotkey panels of predaj, so predaj must be non-null and already
	 * built when this runs.
	 */
	public void initialize(ToolsPanelPredaj predaj) {
		this.predaj = predaj;
		setListeners();
	}

	private void jbInit() throws Exception {
		this.setSize(new Dimension(249, 700));
		this.setLayout(gridBagLayout1);
		this.setOpaque(false);
		jKod.enterNotTransferFocus();
		jKod.actionNotLostFocus();
		jKod.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ToolsPanelPredajControl.this.jKod_actionPerformed();
			}
		});
		jPanelHead.setLayout(gridBagLayout2);
		jPanelHead.setOpaque(false);
		jSpolu.changeFontAbsolute(Font.BOLD, 48);
		jSpolu.setText(Nat.nox("-0,00"));
		jSpolu.setBackground(Color.white);
		jSpolu.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// Only the release with click count 1 acts, so the second release of a double
				// click does not open a second warning or subtotal.
				if (e.getClickCount() == 1) ToolsPanelPredajControl.this.clickedOnSpolu();
			}
		});
		jKod.changeFontAbsolute(Font.PLAIN, 22);
		jPanelHead.add(jSpolu, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		jPanelHead.add(jKod, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		Dimension dim = new Dimension(Design.getDefaultButtonWidth(), Design.getDefaultButtonHeight());
		jUloz.setPreferredSize(dim);
		jUloz.setText(Nat.x("CELKOM"));
		// The '+' hint matches standardKeyAction, which clicks this button on an unmodified numpad
		// VK_ADD.
		jUloz.setHitKeyText("+");
		jUloz.setFocusable(false);
		jUloz.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ToolsPanelPredajControl.this.jUloz_actionPerformed();
			}
		});
		jUloz.setIcon(Icons.getIcon("button_celkom.png"));
		jUloz.changeFontAbsolute(Font.BOLD, 22);
		jUloz.setBackground(new Color(192, 241, 143));
		jUloz.setHorizontalTextPosition(SwingConstants.RIGHT);
		jUloz.setIconTextGap(25);
		jUloz.setHorizontalAlignment(SwingConstants.LEFT);
		jUloz.setMargin(new Insets(0, 20, 0, 0));
		jPanelEmpty.setLayout(gridBagLayout3);
		jPanelEmpty.setOpaque(false);

		// Rows 0 to 5 of gridBagLayout1 hold head, spacer, function keys, save button, hotkeys and
		// numpad; only the spacer has weighty 1.0.
		this.add(jPanelHead, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 3, 0), 0, 0));
		this.add(jPanelEmpty, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
				0, 0, 0, 0), 0, 0));
		this.add(jPanelFkeys, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		this.add(jUloz, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(3, 0, 0, 0), 0, 0));
		this.add(jPanelHotkeys, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(3, 0, 0, 0), 0, 0));
		this.add(jPanelNumpad, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
				new Insets(3, 0, 0, 0), 0, 0));
		// The '.' hint matches standardKeyAction, which maps an unmodified VK_DECIMAL to
		// actionExtFkeys and so to buttonNextPressed on this grid.
		jPanelFkeys.setButtonNextHitkeyText(".");
		
		jPanelFkeys.setName("Function Keys Panel");
		jPanelHotkeys.setName("Hotkeys Panel");
		
		setOptimalSize();
	}

	/**
	 * Holds the message for the last total passed to showSuma, or null when that total passed
	 * every check; clickedOnSpolu branches on it.
	 */
	private String spoluWarning = null;

	/**
	 * The checks run in a fixed order: Food.checkDokladSuma first, then limitUctenka, then
	 * limitUctenkaHotovost, and the first hit sets the colour and warning and returns. A total
	 * that matches both limits therefore gets the limitUctenka warning, and only a total that
	 * passes all three checks gets COLOR_SUMA_OK with a null warning.
	 */
	public void showSuma(FoodCard card, BigDecimal suma) {
		jSpolu.setText(TngUtilities.price(suma));
		spoluWarning = Food.checkDokladSuma(card, suma);
		if (spoluWarning != null) {
			jSpolu.setForeground(Design.COLOR_SUMA_MAXIMUM);
			return;
		}
		if (KasaUtilities.isAbsSumaAbove(suma, KasaShare.config.limitUctenka)) {
			jSpolu.setForeground(Design.COLOR_SUMA_MAXIMUM);
			spoluWarning = Nat.x("Absolútna hodnota sumy za doklad je vyššia ako %1", TngUtilities.price(KasaShare.config.limitUctenka));
			return;
		}
		if (KasaUtilities.isAbsSumaAbove(suma, KasaShare.config.limitUctenkaHotovost)) {
			jSpolu.setForeground(Design.COLOR_SUMA_HOTOVOST);
			spoluWarning = Nat.x("Absolútna hodnota sumy za doklad je vyššia ako %1\na preto bude potrebná kombinovaná platba", TngUtilities.price(KasaShare.config.limitUctenkaHotovost));
			return;
		}
		jSpolu.setForeground(Design.COLOR_SUMA_OK);
	}

	private void clickedOnSpolu() {
		// A click shows the pending warning if there is one; otherwise it triggers the same
		// subtotal action as function 33.
		if (spoluWarning != null) TngSwing.msgWarning(spoluWarning); else predaj.actionMedzisucet();
	}

	private void jUloz_actionPerformed() {
		predaj.actionSave();
	}

	public void focusKod() {
		jKod.requestFocusInWindow();
	}

	public void clearKod() {
		// For a Swing text component, setText(null) empties the field.
		jKod.setText(null);
	}

	public String getKod() {
		return jKod.getText();
	}

	private void jKod_actionPerformed() {
		predaj.actionKod();
	}

	/**
	 * Returns true when the key was handled, so the caller consumes it. It is only reached for
	 * presses with no modifiers.
	 */
	private boolean standardKeyAction(int keyCode) {
		if (keyCode == KeyEvent.VK_UP) {
			predaj.selectPrevRow();
			return true;
		}
		if (keyCode == KeyEvent.VK_DOWN) {
			predaj.selectNextRow();
			return true;
		}
		if (keyCode == KeyEvent.VK_ADD) {
			jUloz.doClick();
			return true;
		}
		if (keyCode == KeyEvent.VK_DECIMAL) {
			actionExtFkeys();
			return true;
		}
		return false;
	}

	/**
	 * Unmodified arrow, numpad plus and numpad decimal keys are handled first. Any other press is
	 * looked up in fkeys by key code and modifiers, and only allowed keys are consumed. Errors,
	 * including one from a lookup made before createButtons set fkeys, are shown rather than
	 * thrown.
	 */
	private void jKod_keyPressed(KeyEvent e) {
		try {
			int keyCode = e.getKeyCode();
			if (e.getModifiers() == 0) if (standardKeyAction(keyCode)) {
				e.consume();
				return;
			}

			Fkey fkey = fkeys.findByKey(e.getKeyCode(), e.getModifiers());
			if (fkey != null && fkey.isAllowed()) {
				e.consume();
				actionFkey(fkey);
			}
		} catch (Throwable er) {
			TngSwing.exceptionShow(er);
		}
	}

	private void jKod_keyTyped(KeyEvent e) { 
		try {
			if (e.getModifiers() != 0) return;
			char keyChar = e.getKeyChar();
			
			// These characters are swallowed so they never enter the code field; numpad '+' and
			// '.' already did their work in jKod_keyPressed.
			if (".,/*-+ ".contains(String.valueOf(keyChar))) {
				e.consume();
				return;
			}
			// With quick keys enabled, unmodified letters are consumed and fire the top-level
			// hotkey for that uppercased letter. A Shift+letter has nonzero modifiers, so it
			// returns early and is typed into the field instead.
			if (KasaShare.config.rychleKlavesyPouzi) if ((keyChar >= 'a' && keyChar <= 'z') || (keyChar >= 'A' && keyChar <= 'Z')) {
				e.consume();
				Hotkey h = findHotkey(Character.toUpperCase(e.getKeyChar()));
				if (h != null) hotkeyAction(h);
			}
		} catch (Throwable er) {
			TngSwing.exceptionShow(er);
		}
	}

	/**
	 * A scan reaches predaj only when it is a barcode and sales is active; every other scan is
	 * reported as unused.
	 */
	public void codeReaded(Object device, String code, int type) {
		if (type == Readers.TYPE_BARCODE && Kasa.isPredajActive()) {
			predaj.actionBarcode(code);		
		} else {
			Readers.showMsgUnusedCode(code);
		}
		
	}

	/**
	 * A code beginning with '#' is cut with strCut by the length of "#" and prefills the barcode
	 * dialog; any other code leaves it empty. Cancelling the dialog returns without adding
	 * anything.
	 */
	public void actionBarcode() {
		String barcode = null;
		String kod = jKod.getText();
		if (kod.startsWith("#")) {
			barcode = TngUtilities.strCut(kod, "#".length());
		}
		PanelBarcode p = new PanelBarcode();
		p.setData(barcode);
		if (!TngDlg.runModal(p, 19)) return;
		predaj.actionBarcode(p.getBarcode());
	}

	public static void actionFaktura() {
		PanelUhradaFaktury.runModalNew();
	}

	public static void actionUniKasa() {
		PayTerminalUtilities.payCheque();
	}

	public static void actionTopMobile() {
		PayTerminalUtilities.topMobile();
	}
 
	/**
	 * All four hotkey grids, including the three owned by predaj, share hotkeysActionPerformed;
	 * only jPanelFkeys goes through fkeysActionPerformed.
	 */
	private void setListeners() {
		jPanelFkeys.setActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e) { 
				fkeysActionPerformed(e);
			} ;
		});
		jPanelHotkeys.setActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e) { 
				hotkeysActionPerformed(e); 
			} ;
		});
		predaj.jPanelHotkeysRight.setActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e) { 
				hotkeysActionPerformed(e); 
			} ;
		});
		predaj.jPanelHotkeysUnder.setActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e) { 
				hotkeysActionPerformed(e); 
			} ;
		});
		predaj.jPanelHotkeysLeft.setActionListener(new ActionListener(){ 
			public void actionPerformed(ActionEvent e) { 
				hotkeysActionPerformed(e); 
			} ;
		});
				
	}
	
	/**
	 * Only events whose source is an Fkey act, and only when that key reports isAllowed.
	 */
	public void fkeysActionPerformed(ActionEvent e) {
		if (e.getSource() instanceof Fkey) {
			Fkey fkey = (Fkey)e.getSource();
			if (fkey != null && fkey.isAllowed()) actionFkey(fkey);					
		}
	}
	
	public void actionExtFkeys() {
		jPanelFkeys.buttonNextPressed();
	}
	
	/**
	 * Dispatches on the integer from getFunction. For example, function 13 runs actionBarcode in
	 * this class and function 26 opens the invoice payment dialog. A code not listed shows an
	 * error naming the fkey.
	 */
	public void actionFkey(Fkey fkey) {
		int f = fkey.getFunction();
		if (f == 0) predaj.actionClearVoucher();else if (f == 9) predaj.actionMnozstvo();else if (f == 34) predaj.actionBalenie();else if (f == 10) predaj.actionDeleteRow();else if (f == 6) predaj.actionCennik();else if (f == 1) predaj.actionKarta();else if (f == 2) predaj.actionFirma();else if (f == 3) predaj.actionZlavaDoklad();else if (f == 7) predaj.actionCena();else if (f == 8) predaj.actionZlava();else if (f == 26) actionFaktura();else if (f == 15) predaj.actionUcetLoad();else if (f == 16) predaj.actionUcetSave();else if (f == 11) predaj.actionVyrcislo();else if (f == 12) predaj.actionZaruka();else if (f == 25) FiskalUtilities.copyLastDocument();else if (f == 24) FiskalUtilities.fiskalOpenDrawer();else if (f == 14) predaj.actionVaha();else if (f == 18) predaj.actionRfid();else if (f == 19) Camarero.activateLastApplication();else if (f == 27) actionUniKasa();else if (f == 28) actionTopMobile();else if (f == 29) predaj.actionFoodKredit();else if (f == 30) predaj.actionFoodZablokuj();else if (f == 38) predaj.actionFoodMenu();else if (f == 4) predaj.actionPoznamkaDoklad();else if (f == 20) predaj.actionPoznamkaPolozka();else if (f == 13) actionBarcode();else if (f == 17) predaj.actionDokladLoad();else if (f == 5) predaj.actionKupony();else if (f == 21) predaj.actionSadaPridaj();else if (f == 22) predaj.actionSadaOprav();else if (f == 23) predaj.actionPredavac();else if (f == 31) predaj.actionTalosDarceky();else if (f == 32) predaj.actionTalosKredit();else if (f == 33) predaj.actionMedzisucet();else if (f == 35) predaj.actionHromadnySken();else if (f == 36) predaj.actionZreb();else if (f == 37) predaj.actionZasobyInfo();else if (f == 39) predaj.actionItemPic();
		else if (f == 40) predaj.actionItemDoc();
		else TngSwing.msgError(Nat.x("Neznáma operácia: %1", fkey.toString()));

	}

	/**
	 * Looks up only top-level hotkeys (null parent); a letter with nothing assigned warns and
	 * returns null.
	 */
	public Hotkey findHotkey(char key) {
		Hotkey h = KasaShare.hotkeys.getHotkeyChild(null, key);
		if (h == null) {
			TngSwing.msgWarning(Nat.x("Rýchly kláves '%1' nemá nastavenú žiadnu akciu", key));
			return null;
		}
		return h;
	}

	/**
	 * Returns null when the modal chooser is cancelled, which makes hotkeyAction stop.
	 */
	public Hotkey showHotkeyChooser(Hotkey hotkey) {
		PanelHotkeysSubLevel hots = new PanelHotkeysSubLevel();
		hots.setData(KasaShare.hotkeys, hotkey);
		if (TngDlg.runModal(hots, 12)) return hots.getHotkey();
		return null;
	}

	public String showVzorkovnikChooser(Hotkey hotkey) {
		return PanelVzorkovnik.runModal(hotkey);
	}

	/**
	 * Key events go to this panel's handlers before the text field sees them. A consumed event
	 * never reaches super.processKeyEvent, so it does not change the text. wizard opens the price
	 * list and returns false.
	 */
	private class FieldKodControl extends TngTextFieldUpperCase {
		protected boolean wizard() {
			predaj.actionCennik();
			return false;
		}

		protected void processKeyEvent(KeyEvent e) {
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				jKod_keyPressed(e);
				if (e.isConsumed()) return;
			}
			if (e.getID() == KeyEvent.KEY_TYPED) {
				jKod_keyTyped(e);
				if (e.isConsumed()) return;
			}
			super.processKeyEvent(e);
		}
	}

	public void hotkeysActionPerformed(ActionEvent e) {
		if (e.getSource() instanceof Hotkey) {
			Hotkey hotkey = (Hotkey)e.getSource();			
			hotkeyAction(hotkey);
		}
	}

	/**
	 * A menu hotkey is first replaced by the child picked in the chooser. Commands then take
	 * priority over samples, and a hotkey with neither does nothing.
	 */
	private void hotkeyAction(Hotkey h) {
		if (h.isMenu()) {
			h = showHotkeyChooser(h);
			if (h == null) return;
		}

		if (h.hasPrikazy()) {
			predaj.applyHotkey(h);		
		} else if (h.hasVzorky()) {
			String kod = showVzorkovnikChooser(h);
			// A null code means the sample chooser was closed without a choice, so no row is
			// inserted.
			if (kod != null) predaj.insertRow(kod);		
		}
		
	}
	
	/**
	 * Both arrays stay null until createButtons runs, and getHotkeys and getFKeys hand them out
	 * directly.
	 */
	private Hotkey [] hotkeysOrdered;
	private Fkey [] fkeysOrdered;
	private Fkeys fkeys;
	
	/**
	 * maxHotkey starts at 64, one below 'A', so when no letter has a hotkey the length is 0 and
	 * the array is empty. For hotkeys on A, C and F, maxHotkey is 'F', the length is 6, and the
	 * slots for B, D and E are null.
	 */
	public void createHotkeyButtons() {
		char maxHotkey = 64;
		for (char c='A'; c <= 'Z'; c++) {
	   		Hotkey h = KasaShare.hotkeys.getHotkeyChild(null, c);
	   		if (h != null) maxHotkey = c;;
		}
		
    	int length = (maxHotkey - 'A') + 1;    	
		hotkeysOrdered = new Hotkey[length];
		for (int i=0; i<length; i++) {
			char c = (char) ('A' + i);
	   		Hotkey h = KasaShare.hotkeys.getHotkeyChild(null, c);
	   		hotkeysOrdered[i] = h;
		}		
	}

	/**
	 * Button slots 0 to 41 are queried; a missing or disallowed key leaves its slot null. The
	 * array is then trimmed just after the last allowed key, so allowed keys at 0, 2 and 5 give
	 * length 6 with nulls at 1, 3 and 4, and no allowed keys give length 0.
	 */
	private void createFKeys() {
		fkeys = KasaShare.fkeys;
		fkeysOrdered = new Fkey[42];
		int lastValid = -1;
		for (int i=0; i<42; i++) {
			Fkey fkey = fkeys.findByButton(i);
			if (fkey != null && fkey.isAllowed())  {
				fkeysOrdered[i] = fkey;
				lastValid = i;
			} else fkeysOrdered[i] = null;
		}		
		fkeysOrdered = Arrays.copyOf(fkeysOrdered, lastValid + 1);
	}
	
	/**
	 * Fills both ordered arrays and the fkeys lookup from the current KasaShare state.
	 */
	public void createButtons() {
		createHotkeyButtons();
		createFKeys();
	}

	public Buttonable[] getHotkeys() {
		return hotkeysOrdered;
	}

	public Buttonable[] getFKeys() {
		return fkeysOrdered;
	}

   
   
};
