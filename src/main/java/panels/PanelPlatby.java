/*
 * Runs the payments part of an order window: a strip of buttons for the loaded payment types, a
 * table of entered payments, a read-only cash remainder and a field for the cash the customer
 * handed over. The amount due comes in through setUhrada, setUhradaAndPlatbyByVoucher or the
 * linked total field. Each payment button opens a dialog through showDialogPlatba, and the result
 * is added to platbyItems. Every change runs recalc, which updates the DOPLATIŤ/VRÁTIŤ label and
 * the customer display. setPlatbyToVoucher writes the list back and validates it. initialize must
 * run first to build the buttons, and freezePlatby locks everything and closes the terminal
 * session.
 */
package panels;

import design.Design;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kasa.FiskalUtilities;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.PayTerminalUtilities;
import kasa.PlatbaDruh;
import kasa.Voucher;
import kasa.VoucherPlatba;
import kasa.Zakaznik;

import library.Nat;
import library.TngColumn;
import library.TngConversion;
import library.TngUtilities;

import panels.plugin.PanelTalosPlatba;
import panels.terminal.PanelPlatbaCardPay;
import panels.terminal.PanelPlatbaCardRefund;
import panels.terminal.PanelPlatbaMealPay;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextFieldBigDecimal;
import swing.table.TngTable;
import swing.table.TngTableModel;
import swing.table.TngTableRow;
import swing.table.TngVisualizerCena;

public class PanelPlatby extends TngPanel {

	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT,3,0);

	private JPanel jPanelPlatby = new JPanel();
	private JPanel jPanelDruhy = new JPanel();
	private TngTable jTable = new TngTable();
	private TngButton jEdit = new TngButton();
	private TngButton jDelete = new TngButton();
	private TngLabel jLabelHotovost = new TngLabel();
	private TngLabel jLabelPrijate = new TngLabel();
	private TngLabel jLabelRozdiel = new TngLabel();
	private TngTextFieldBigDecimal jHotovost = new TngTextFieldBigDecimal();
	private TngTextFieldBigDecimal jPrijate = new TngTextFieldBigDecimal();
	private TngScrollPane jScrollPaneTable = new TngScrollPane();
	private TngScrollPane jScrollPaneDruhy = new TngScrollPane();

	/**
	 * Each index is used both in the TngColumn array and in each row's values array, and COLUMNS
	 * sizes both.
	 */
	private static final int IDX_NAZOV = 0;
	private static final int IDX_SUMA = 1;
	private static final int IDX_CASHBACK = 2;
	private static final int IDX_INFO = 3;
	private static final int COLUMNS = 4;

	/**
	 * Any exception from building the components is shown to the user rather than thrown, so the
	 * panel object is still created.
	 */
	public PanelPlatby() {
		try {
			jbInit();

		} catch (Exception e) {
			TngSwing.exceptionShow(e);
		}
	}
	
	

	/**
	 * The top grid row holds jPanelPlatby across three columns, with the type strip above, the
	 * table on the left and Edit/Delete on the right. Below it are the cash and received rows, and
	 * the large difference label spans both of those rows in column 2.
	 */
	private void jbInit() throws Exception {

		this.setLayout(gridBagLayout1);
		this.setTitle(Nat.x("Platby"));
		this.setSize(new Dimension(589, 333));

		jPanelPlatby.setLayout(gridBagLayout2);
		jPanelPlatby.setOpaque(false);
		jPanelDruhy.setLayout(flowLayout);
		jPanelDruhy.setOpaque(false);

		jLabelHotovost.setText(Nat.x("Hotovosť"));

		jLabelPrijate.setText(Nat.x("Prijatá hotovosť"));

		// The sample text only sizes the label before its font is enlarged; initialize replaces it
		// with a single space.
		jLabelRozdiel.setText(Nat.nox("DOPLATIŤ/VRÁTIŤ 99,99"));
		jLabelRozdiel.changeFontRelative(Font.BOLD, 2.9f);

		jHotovost.setReadOnly(true);
		jHotovost.setColumns(12);
		jHotovost.setMinDecimals(2);
		jPrijate.setFieldSize('+', 8, 2);
		jPrijate.setMinDecimals(2);
		jPrijate.setColumns(12);
		jPrijate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				recalc();
			}
		});
		// Typed letters are first tried as payment-type accelerators. Keys left unconsumed go to
		// the table, which is the only way to navigate it because the table itself is not
		// focusable.
		jPrijate.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				doAkceleratorPlatba(e);
				if (!e.isConsumed()) {
					jTable.listenerKeyPressed(e);
				}
			}
		});

		jEdit.setText(Nat.x("Upraviť"));
		jEdit.setIcon(Icons.getIcon("edit.png"));
		jEdit.setHitKey(KeyEvent.VK_F7);
		jEdit.setHorizontalAlignment(SwingConstants.CENTER);
		jEdit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jEdit_actionPerformed();
			}
		});
		jDelete.setText(Nat.x("Zmazať"));
		jDelete.setIcon(Icons.getIcon("delete.png"));
		jDelete.setHitKey(KeyEvent.VK_F8);
		jDelete.setHorizontalAlignment(SwingConstants.CENTER);
		jDelete.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jDelete_actionPerformed();
			}
		});


		jPanelPlatby.add(jScrollPaneDruhy, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelPlatby.add(jScrollPaneTable, new GridBagConstraints(0, 1, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 6), 0, 0));
		jPanelPlatby.add(jEdit, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
		jPanelPlatby.add(jDelete, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(jPanelPlatby, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));

		this.add(jLabelHotovost, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 10), 0, 0));
		this.add(jHotovost, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));

		this.add(jLabelPrijate, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
		this.add(jPrijate, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.add(jLabelRozdiel, new GridBagConstraints(2, 1, 1, 2, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		jScrollPaneTable.setViewportView(jTable);
		jScrollPaneTable.setPreferredSize(new Dimension(200, 200));
		jTable.setFocusable(false);
		jTable.setRowMarkable(false);
		jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		tableInitialize();

		jScrollPaneDruhy.setViewportView(jPanelDruhy);
		jScrollPaneDruhy.setPreferredSize(new Dimension(200, 80));
		jScrollPaneDruhy.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jScrollPaneDruhy.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		// The strip height is recomputed on every viewport change so that a horizontal scrollbar,
		// once it appears, does not cover the buttons.
		jScrollPaneDruhy.getViewport().addChangeListener(new ChangeListener() { // nestihne sa upravit idealna velkost
			public void stateChanged(ChangeEvent e) {
				resizeScrollPaneDruhy();
			}
		});

		setOptimalHeight();
	}
	

	@Override
	public void doAfterShow() {
		revalidate();
	}

	
	/**
	 * The model reads platbyItems live: prepareData takes the row count and getRowValues maps each
	 * internal row to its payment. Without card-terminal support the cashback column is hidden and
	 * its width is set to 0.
	 */
	public void tableInitialize() {
		TngColumn[] c = new TngColumn[COLUMNS];
		c[IDX_NAZOV] = new TngColumn(Nat.x("Názov"));
		c[IDX_SUMA] = new TngColumn(Nat.x("Suma"), new TngVisualizerCena());
		c[IDX_CASHBACK] = new TngColumn(Nat.x("Cashback"), new TngVisualizerCena());
		c[IDX_INFO] = new TngColumn(Nat.x("Poznámka"));

		TngTableModel tm = new TngTableModel() {
			@Override
			protected void prepareData() throws Exception {
				countRows = platbyItems.size();
			}
			@Override
			protected void getRowValues(TngTableRow r) {
				VoucherPlatba p = platbyItems.get(r.getInternalRow());
				r.values[IDX_NAZOV] = p.getName();
				// The amount column excludes cashback, which is shown separately in the next
				// column.
				r.values[IDX_SUMA] = p.getSumaWithoutCashback();
				r.values[IDX_CASHBACK] = p.cashback;
				r.values[IDX_INFO] = p.getDescriptionLong();
			}
		};
		if (!PayTerminalUtilities.canPayCard()) {
			c[IDX_CASHBACK].setHiddenSys();
		}
		tm.setColumns(c);

		jTable.setModel(tm);
		jTable.refreshAndReset();
		if (PayTerminalUtilities.canPayCard()) {
			jTable.setColumnsWidth(new int[] { 200, 110, 110, 240 });
		} else {
			jTable.setColumnsWidth(new int[] { 300, 100, 0, 300 });
		}
	}



	
	// ----------------------------------------------------------------------------------

	private boolean avas = false;
	/**
	 * Set only by freezePlatby; afterwards recalc and doCancel return immediately, and this class
	 * never clears the flag.
	 */
	private boolean freeze = false;
	private Zakaznik zakaznik = null; 
	private String vs = null;

	/**
	 * Can be negative for a refund; its sign sets the negative flag passed to the dialogs and the
	 * clamping in the limit calculations.
	 */
	private BigDecimal uhrada = KasaUtilities.SUMA_ZERO; // kolko treba zaplatit
	private BigDecimal stravneMax = KasaUtilities.SUMA_ZERO; // kolko kupil v objednavke, 
	// z toho sa dopocita maximum na platbu stravnym listkom/kartou
	private BigDecimal prijate; // co mi zakaznik podal
	/**
	 * Amount due minus the listed payments, without subtracting the received cash; it is checked
	 * against limitHotovost.
	 */
	private BigDecimal hotovost; // kolko zostaplatit v cashi
	private BigDecimal limitHotovost; // prekrocena hranica pre uctovkovav ukladaci hotovosst

	/**
	 * Loaded entries are copies made with createCopy, but setPlatbyToVoucher puts these same
	 * objects into the voucher.
	 */
	private ArrayList<VoucherPlatba> platbyItems = new ArrayList<VoucherPlatba>();

	private static final String ICON_PREFIX = "button_pay_";

	
	/**
	 * Used when the window is committed: it disables every control and the accelerator buttons,
	 * then realizes any pending terminal transactions through closeTerminalSession(true).
	 */
	public void freezePlatby() {
		// z vonka premiestnenie okna z pohladu uzivatela
		this.freeze = true;
		jPrijate.setReadOnly(true);
		jEdit.setEnabled(false);
		jDelete.setEnabled(false);
		jTable.setCellSelectionEnabled(false);
		jTable.clearSelection();
		for (int i=0; i<jPanelDruhy.getComponentCount(); i++) {
			jPanelDruhy.getComponent(i).setEnabled(false);
		}
		closeTerminalSession(true);
	}
	
	
	/**
	 * Rebuilds the payment-type buttons each time, so it can be called again with a different
	 * avas/talos mode. Outside avas mode it aborts any leftover terminal session.
	 */
	public void initialize(BigDecimal limitHotovost, boolean avas, boolean talos) {
		// typicky pri vstupe okna; zoznam druhov plateb
		this.limitHotovost = limitHotovost;
		this.avas = avas;
		initializePanelDruhy(talos);
		setOptimalHeight();
		jLabelRozdiel.setText(" ");
		if (!avas)
			PayTerminalUtilities.abortSession();
	}
	
	
	/**
	 * In avas mode the terminal is left alone. If nothing is awaiting realization the session is
	 * just ended; otherwise it is realized on commit (true) or unrealized on cancel (false).
	 */
	private void closeTerminalSession(boolean realize) {
		if (avas) return;
		if (!PayTerminalUtilities.needRealize()) {
			PayTerminalUtilities.endSession();
		} else {
			if (realize) {
				PayTerminalUtilities.realize();
			} else {
				PayTerminalUtilities.unrealize();
			}
		}
	}




	/**
	 * Refuses to close while any payment carries an authorization code, because such payments must
	 * first be reverted through Delete. Only then are pending terminal operations unrealized.
	 */
	@Override 
	public boolean doCancel() throws Exception {
		// typicky pri vystupe z okna
		if (freeze) return true;
		for (int i=0; i<platbyItems.size(); i++) {
			VoucherPlatba p = platbyItems.get(i);
			if (p.hasAutrCode()) {
				TngSwing.msgWarning(Nat.x("Pred zrušením okna je potrebné zrušiť platby bankovou kartou"));
				return false;
			}
		}
		closeTerminalSession(false);
		return true;
	}


	
	/**
	 * Also resets stravneMax to the whole amount, so setStravneMax only has effect when called
	 * after this. The received-cash field is shown only for a positive amount due.
	 */
	public void setUhrada(BigDecimal uhrada) {
		// v editori objednavky, tahanie z pokladne, pocket, znovuotvorenie
		this.uhrada = uhrada; // celkova uhrada zahrnuje hotovu aj stravnu platbu
		this.stravneMax = uhrada;
		boolean prijateVisible = uhrada.signum()>0;
		jLabelPrijate.setVisible(prijateVisible);
		jPrijate.setVisible(prijateVisible);
		recalc();
	}
	
	
	public void setZakaznik(Zakaznik zakaznik) {
		this.zakaznik = zakaznik;
	}
	
	
	public void setVs(String vs) {
		this.vs = vs;
	}
	

	public void setStravneMax(BigDecimal stravneMax) {
		// v editori objednavky, tahanie objednavky, pocket, znovuotvorenie
		this.stravneMax = stravneMax == null ? this.uhrada : stravneMax;
	}
	
	
	/**
	 * Appends to platbyItems without clearing it. Only the first getPlatbyCountWithoutPrijate
	 * payments are copied; the received-cash record is read separately into jPrijate.
	 */
	public void setUhradaAndPlatbyByVoucher(BigDecimal uhrada, Voucher voucher) {
		// v editori objednavky, tahanie z pokladne, pocket, znovuotvorenie
		int count = voucher.getPlatbyCountWithoutPrijate();
		for (int i=0; i<count; i++) {
			VoucherPlatba p = voucher.platby.get(i);
			platbyItems.add(p.createCopy());
		}
		jTable.getTableModel().refreshSafe();
		jTable.toLastRow();
		
		VoucherPlatba p = voucher.getPrijate();
		if (p == null) {
			jPrijate.setBigDecimal(null);
		} else {
			jPrijate.setBigDecimal(p.suma);
		}
		setUhrada(uhrada);
		// Visibility is set again after setUhrada so that an existing received-cash record keeps
		// the field visible even when the total is zero or negative.
		boolean prijateVisible = uhrada.signum()>0 || p != null;
		jLabelPrijate.setVisible(prijateVisible);
		jPrijate.setVisible(prijateVisible);
		
		setOptimalHeight();
	}
	
	
	/**
	 * With a null newUhrada the current total is kept and only recalculated. The voucher's list is
	 * cleared and refilled before validation, so a false return still leaves the voucher holding
	 * the entered payments.
	 */
	public boolean setPlatbyToVoucher(Voucher voucher, BigDecimal newUhrada) {
		// v dialogu objednavky po kliknuti na OK, z VIEWERA ORDEROV
		if (newUhrada == null) {
			recalc();
		} else {
			setUhrada(newUhrada);
		}
		
		List<VoucherPlatba> platby = voucher.platby;
		platby.clear();
		for (int i=0; i<platbyItems.size(); i++) {
			platby.add(platbyItems.get(i));
		}
		// Received cash is stored as an extra record only when it is non-zero.
		if (prijate.signum() != 0) {
			platby.add(VoucherPlatba.createPrijate(prijate));
		}
		if (KasaUtilities.isAbsSumaAbove(hotovost, limitHotovost)) {
			return TngSwing.msgNovalid(Nat.x("Absolútna hodnota hotovosti je vyššia ako %1",
					TngUtilities.numberToString(limitHotovost, 2)), jPrijate);
		}
		String e = verifyPlatby(platby, uhrada);
		if (e != null) {
			return TngSwing.msgNovalid(e, jPrijate);
		}
		return true;
	}
	
	
	/**
	 * Counts how often the running remainder differs in sign from the total, with zero also
	 * counting as different. Example, total 10: payments 6 and 5 give remainders 4 and -1, so
	 * overflow is 1 and the list is accepted. Payments 6, 5 and 2 give 4, -1 and -3, so overflow
	 * is 2 and the list is rejected. Payments 6 and 3 leave 1 and produce the "still to pay"
	 * message.
	 */
	private String verifyPlatby(List<VoucherPlatba> platby, BigDecimal suma) {
		if (platby == null || suma == null)
			return Nat.x("Chyba pri overovaní platieb");
		// An empty list passes when payment is not mandatory in the config, or when nothing
		// positive is owed.
		if (platby.size() == 0) {
			if (!KasaShare.config.povinnaPlatba) {
				return null; // mozno tam pride kedykolvek
			}
			if (suma.signum() <= 0) return null;
			return Nat.x("Nie je zadaná žiadna platba");
		}
		int overflow = 0;
		BigDecimal p = KasaUtilities.SUMA_ZERO;
		BigDecimal zostatok = suma;
		for (int i=0; i<platby.size(); i++) {
			p = p.add(platby.get(i).suma);
			zostatok = suma.subtract(p);
			if (zostatok.signum() != suma.signum()) overflow++;
		}
		if (overflow > 1) {
			return Nat.x("Niektoré platby sú navyše");
		}
		if (zostatok.signum() > 0) {
			return Nat.x("Zostáva ešte doplatiť %1", TngUtilities.numberToString(zostatok));
		}
		return null;
	}


	

	
	// -------------------------------------------------------------


	private void initializePanelDruhy(boolean talos) {
		// znova precitat platobne druhy podla avas
		try {
			// Builds the set of type codes passed to PlatbaDruh.load: avas mode requests only 'B',
			// and 'E' is added only when talos is enabled.
			String vyber = Character.toString('B');
			if (!avas) {
				vyber += 
						Character.toString('C') + 
						Character.toString('D') + 
						Character.toString('F');
				if (talos)
					vyber += Character.toString('E');
			}
			// Old buttons are removed first so that repeated initialize calls do not duplicate
			// them.
			jPanelDruhy.removeAll();
			List<PlatbaDruh> druhy = PlatbaDruh.load(KasaShare.connectionLocal, vyber.toCharArray());
			for (int i = 0; i < druhy.size(); i++) {
				TngButton platbaButton = createPlatbaButton(druhy.get(i));
				jPanelDruhy.add(platbaButton);
			}
		} catch (Exception e) {
			TngSwing.exceptionShow(e);
		}
		// The whole upper area, including the table, is hidden when no type was loaded, which also
		// happens when loading throws.
		jPanelPlatby.setVisible(jPanelDruhy.getComponentCount() > 0);
	}
	
	
	/**
	 * Height is the strip's preferred height plus the horizontal scrollbar height when that bar is
	 * visible, plus 6. For example, buttons 40 high with a 17-pixel bar give 63. Width 30 is only
	 * a minimum, and the grid's horizontal fill widens it.
	 */
	private void resizeScrollPaneDruhy() {
		int scrollHeight = 0;
		if (jScrollPaneDruhy.getHorizontalScrollBar().isVisible()) 
			scrollHeight = jScrollPaneDruhy.getHorizontalScrollBar().getHeight();
		Dimension p = jPanelDruhy.getPreferredSize();
		Dimension d = new Dimension(30, p.height + scrollHeight + 6);
		// po strate +6 sa vytvori vertikalny scrollbar, ale je to bezpecnejsie
		jScrollPaneDruhy.setMinimumSize(d);
		jScrollPaneDruhy.setPreferredSize(d);
	}


	
	/**
	 * Only keys without modifiers count, and lowercase is folded to uppercase. The first button
	 * whose hit-key text is exactly that letter is clicked, and the event is consumed so the
	 * letter never reaches the amount field.
	 */
	private void doAkceleratorPlatba(KeyEvent e) {
		if (e.getModifiers() != 0)
			return;
		char keyChar = e.getKeyChar();
		keyChar = Character.toUpperCase(keyChar);
		if (keyChar < 'A' || keyChar > 'Z')
			return;
		for (int i=0; i<jPanelDruhy.getComponentCount(); i++) {
			Component c = jPanelDruhy.getComponent(i);
			if (!(c instanceof TngButton))
				continue;
			TngButton btn = (TngButton)jPanelDruhy.getComponent(i);
			String hit = btn.getHitKeyText();
			if (hit == null)
				continue;
			if (hit.length() != 1)
				continue;
			if (hit.charAt(0) == keyChar) {
				e.consume();
				btn.doClick();
				return;
			}
		}
	}

	
	/**
	 * Types whose code is outside A–Z get no hit key and cannot be triggered from the keyboard.
	 */
	private void addPlatbaAkcelerator(TngButton btn, char akcelerator) {
		if (akcelerator < 'A' || akcelerator > 'Z') return;
		btn.setHitKeyText(Character.toString(akcelerator));
	}
	
	
	/**
	 * Clicking the button opens the new-payment flow for this type. If an icon file is found, the
	 * button becomes icon-only and borderless, scaled to a square 4 pixels smaller than the design
	 * button height. Otherwise it keeps its text width. Height always comes from Design.
	 */
	private TngButton createPlatbaButton(final PlatbaDruh druh) {
		TngButton buttonPlatba = new TngButton();
		buttonPlatba.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDialogPlatbaNew(druh);
			}
		});
		buttonPlatba.setMargin(new Insets(0,0,0,0));
		buttonPlatba.setText(druh.nazov);
		addPlatbaAkcelerator(buttonPlatba, druh.kod);
		
		// Subor ikony s nazvom button_pay_[$nazov_platby].png
		// zapisaný ako: button_pay_bankova_karta.png
		String iconName = TngConversion.unicodeToAscii(druh.nazov);
		if (!TngUtilities.isEmpty(iconName)) {
			iconName = iconName.replace(' ', '_').toLowerCase();
		}
		ImageIcon icon = Icons.getIcon(ICON_PREFIX + iconName + ".png");
		int w = buttonPlatba.getPreferredSize().width;
		int h = Design.getIconButtonDim().height;
		if (!Icons.isUnknown(icon)) {
			icon = TngSwing.imageResize(icon, new Dimension(h-4, h-4));
			w = icon.getIconWidth();
			buttonPlatba.setBorder(null);
			buttonPlatba.setText(null);
			buttonPlatba.setIcon(icon);
			buttonPlatba.setContentAreaFilled(false);
		}
		Dimension d = new Dimension(w, h);
		buttonPlatba.setPreferredSize(d);
		buttonPlatba.setMinimumSize(d);
		return buttonPlatba;
	}
	

	public void setFocusToPrijate() {
		jPrijate.requestFocusInWindow();
	}
	
	
	/**
	 * Recalculates before refreshing so the table and labels agree, then returns focus to the
	 * received field. New inserts pass Integer.MAX_VALUE to aim the selection at the appended rows
	 * at the end.
	 */
	private void refreshAndRecalc(int row) {
		recalc();
		jTable.getTableModel().refreshSafe();
		jTable.setRow(row);
		jPrijate.requestFocusInWindow();
	}


	/**
	 * Example: total 25.00, card 10.00, received 20.00 gives a cash remainder of 15.00, and 30.00
	 * against 25.00 shows VRÁTIŤ 5.00. With 10.00 received, 20.00 against 25.00 shows DOPLATIŤ
	 * 5.00. An exact match leaves a blank label.
	 */
	private void recalc() {
		if (freeze) return;
		prijate = jPrijate.getBigDecimal();
		BigDecimal zostatok = BigDecimal.ZERO;
		BigDecimal vratit = BigDecimal.ZERO;
		BigDecimal hotovost = BigDecimal.ZERO;
		BigDecimal platby = BigDecimal.ZERO;
		for (int i=0; i<platbyItems.size(); i++) {
			VoucherPlatba p = this.platbyItems.get(i);
			platby = platby.add(p.suma);
		}
		hotovost = this.uhrada.subtract(platby);
		platby = platby.add(prijate);
		this.hotovost = hotovost;

		jHotovost.setBigDecimal(hotovost);
		// The same limit check blocks saving in setPlatbyToVoucher; here it only colours the
		// value.
		if (KasaUtilities.isAbsSumaAbove(hotovost, limitHotovost)) {
			jHotovost.setForeground(Design.COLOR_WARNING);
		} else {
			jHotovost.setForeground(Color.BLACK);
		}

		String rozdiel = " ";
		Color rozdielColor = Color.BLACK;
		int p = platby.compareTo(uhrada);
		if (p > 0) {
			vratit = platby.subtract(uhrada);
			rozdiel = Nat.x("VRÁTIŤ") + "  " + TngUtilities.numberToString(vratit);
			rozdielColor = Design.COLOR_VRATIT;
		} else if (p < 0) {
			zostatok = uhrada.subtract(platby);
			rozdiel = Nat.x("DOPLATIŤ") + "  " + TngUtilities.numberToString(zostatok);
			rozdielColor = Design.COLOR_DOPLATIT;
		}
		jLabelRozdiel.setText(rozdiel);
		jLabelRozdiel.setForeground(rozdielColor);
		
		displayZostatok(zostatok, vratit);
	}
	
	
	/**
	 * Sends the total plus either the amount still due or the change to the fiscal display. When
	 * the total is exactly covered, the change line shows zero.
	 */
	private void displayZostatok(BigDecimal zostatok, BigDecimal vratit) {
		String left;
		String right;
		if (zostatok.signum() != 0) {
			left = Nat.x("Doplatiť");
			right = TngUtilities.numberToString(zostatok);
		} else {
			left = Nat.x("Vydať");
			right = TngUtilities.numberToString(vratit);
		}
		FiskalUtilities.displayLines(Nat.x("Spolu"), TngUtilities.numberToString(uhrada), left, right);		
	}


	/**
	 * The total is refreshed first so the dialog's limit reflects the current order sum.
	 * Terminal-authorized and scanned payments are locked against editing.
	 */
	private void jEdit_actionPerformed() {
		actualizeUhrada();
		int r = jTable.getSelectedRow();
		if (r < 0) return;
		VoucherPlatba p = platbyItems.get(r);
		if (p.hasAutrCode()) {
			TngSwing.msgWarning(Nat.x("Zrealizovanú platbu %1 nie je možné upraviť", p.getName()));
			return;
		}
		if (p.hasBarcode()) {
			TngSwing.msgWarning(Nat.x("Naskenovanú platbu %1 nie je možné upraviť", p.getName()));
			return;
		}
		if (!showDialogPlatba(p, null)) 
			return;
		refreshAndRecalc(r);
	}

	
	/**
	 * An authorized payment is removed only after the terminal confirms the reversal. A failed
	 * reversal, or an authorized payment that is neither a bank nor a meal card, keeps the row.
	 */
	private void jDelete_actionPerformed() {
		actualizeUhrada();
		int r = jTable.getSelectedRow();
		if (r < 0) return;
		VoucherPlatba p = platbyItems.get(r);
		if (p.hasAutrCode()) {
			if (!TngSwing.msgAsk(Nat.x("Naozaj si želáte zrušiť zrealizovanú platbu %1?", p.getName()))) 
				return;
			boolean reverted = false;
			if (p.platbaDruh.isBankovaKarta()) {
				reverted = PayTerminalUtilities.revertCard(p.getAutrCode(), p.suma);
			} else if (p.platbaDruh.isStravnaKarta()) {
				reverted = PayTerminalUtilities.revertMeal(p.getAutrCode(), p.suma);
			}
			if (!reverted) return;
		}
		platbyItems.remove(p);
		refreshAndRecalc(r);
	}
	
	
	/**
	 * Only one Talos payment is allowed. The insert dialog may return several payments in
	 * platbyNew, for consecutive meal vouchers, and these replace the single prepared object.
	 */
	private void showDialogPlatbaNew(PlatbaDruh druh) {
		actualizeUhrada();
		//Talosky akcia
		if (druh.isTalos()) {
			final int row = findFirstTalosRow();
			if (row >= 0) {
				TngSwing.msgWarning(Nat.x("Platba kartou talos môže byť len jedna"));
				return;
			}
		}
		
		VoucherPlatba p = new VoucherPlatba(druh, null, null);
		List<VoucherPlatba> platbyNew = new ArrayList<VoucherPlatba>();
		if (!showDialogPlatba(p, platbyNew)) 
			return;
		if (platbyNew.isEmpty()) {
			platbyItems.add(p);
		} else {
			platbyItems.addAll(platbyNew);
		}
		refreshAndRecalc(Integer.MAX_VALUE);
	}
	
	
	/**
	 * Branch order matters. A bank card uses the terminal only when card payment is available, and
	 * a negative total selects the refund dialog. A meal card uses the terminal only when meal
	 * payment is available. Any type not handled by a terminal or Talos dialog falls through to
	 * the generic insert or edit dialog.
	 */
	private boolean showDialogPlatba(VoucherPlatba platba, List<VoucherPlatba> platbyNew) {
		// druh a suma nastavena, platbyNew je pre nove vlozenie viacerych stravnych listkov za sebou
		boolean insertMode = platbyNew != null;
		boolean negative = uhrada.signum() == -1;
		BigDecimal sumaLimit = calcSumaLimit(platba);
		// For new payments of types that offer an amount, the field is prefilled with the
		// remaining limit.
		if (insertMode && platba.platbaDruh.ponukniSumu()) {
			platba.suma = sumaLimit;
		}
		if (platba.platbaDruh.isBankovaKarta() && PayTerminalUtilities.canPayCard()) {
			if (negative) {
				return PanelPlatbaCardRefund.runModal(platba, sumaLimit, vs);
			} else {
				return PanelPlatbaCardPay.runModal(platba, sumaLimit, vs);
			}
		} else if (platba.platbaDruh.isStravnaKarta() && PayTerminalUtilities.canPayMeal()) {
			return PanelPlatbaMealPay.runModal(platba, negative, sumaLimit);
		} else if (platba.platbaDruh.isTalos()) {
			return PanelTalosPlatba.runModal(zakaznik, platba, negative, sumaLimit, insertMode);
		}
		if (insertMode) {
				return PanelPlatbaInsert.runModal(platba.platbaDruh, negative, platba.suma, sumaLimit, platbyNew, platbyItems);
		} else {
				return PanelPlatbaEdit.runModal(platba, negative, sumaLimit);
		}
	}
	
	
	/**
	 * An optional external order-total field; once linked, Enter in it and every edit, delete or
	 * new payment re-read the total.
	 */
	private TngTextFieldBigDecimal jSuma = null;
	
	
	public void setFieldSuma(TngTextFieldBigDecimal jSuma) {
		// v editori objednavky, tahanie z pokladne, pocket, znovuotvorenie	
		this.jSuma = jSuma;
		jSuma.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actualizeUhrada();
			}
		});
	}
	
	
	/**
	 * Also overwrites stravneMax with the total, so a meal limit set through setStravneMax is lost
	 * once a total field is linked.
	 */
	private void actualizeUhrada() {
		// objednavka opatovne hodi novu hodnotu
		if (jSuma != null) {
			this.uhrada = jSuma.getBigDecimal();
			this.stravneMax = this.uhrada;
			recalc();
		}
	}
	
	
	/**
	 * For meal vouchers and meal cards the smaller of the two limits by absolute value wins.
	 * Example: total 30, stravneMax 20, an existing meal payment of 15 and a card payment of 5.
	 * The overall limit is 30 - 20 = 10 and the meal limit is 20 - 15 = 5, so 5 is used.
	 */
	private BigDecimal calcSumaLimit(VoucherPlatba platba) {
		BigDecimal stravneLimit = null;
		if (platba.platbaDruh.isStravnyListok() || platba.platbaDruh.isStravnaKarta()) {
			stravneLimit = calcStravneLimit(platba);
		}
		BigDecimal allLimit = calcAllLimit(platba);
		if (stravneLimit == null) {
			return allLimit;
		}
		return allLimit.abs().compareTo(stravneLimit.abs()) <= 0 ? 
				allLimit : stravneLimit;
	}
	

	/**
	 * The payment being edited is skipped so its own amount does not reduce its limit. A remainder
	 * with the opposite sign to the total, meaning it is already overpaid, is clamped to zero. For
	 * example, a total of -10 with -12 paid gives 2, which becomes 0.
	 */
	private BigDecimal calcAllLimit(VoucherPlatba platbaSkip) {
		// zaokruhlena suma nesedi na limit
		boolean negative = uhrada.signum() == -1;
		BigDecimal zaplatene = KasaUtilities.SUMA_ZERO;
		for (int i=0; i<platbyItems.size(); i++) {
			VoucherPlatba p = platbyItems.get(i);
			if (p == platbaSkip) continue;
			zaplatene = zaplatene.add(p.suma);
		}
		BigDecimal limit = uhrada.subtract(zaplatene);
		if (negative && limit.signum() > 0 || 
				!negative && limit.signum() < 0) {
			limit = KasaUtilities.SUMA_ZERO;
		}
		return limit;
	}
	
	
	/**
	 * Same clamping as calcAllLimit, but only meal voucher and meal card payments are counted, and
	 * they are counted against stravneMax.
	 */
	private BigDecimal calcStravneLimit(VoucherPlatba platbaSkip) {
		boolean negative = uhrada.signum() == -1;
		BigDecimal zaplatene = KasaUtilities.SUMA_ZERO;
		for (int i=0; i<platbyItems.size(); i++) {
			VoucherPlatba p = platbyItems.get(i);
			if (!p.platbaDruh.isStravnyListok() && !p.platbaDruh.isStravnaKarta())
				continue;
			if (p == platbaSkip) continue;
			zaplatene = zaplatene.add(p.suma);
		}
		BigDecimal limit = stravneMax.subtract(zaplatene);
		if (negative && limit.signum() > 0 || 
				!negative && limit.signum() < 0) {
			limit = KasaUtilities.SUMA_ZERO;
		}
		return limit;
	}
	
	
	/**
	 * Returns the index of the first payment carrying a Talos card, or -1 when none does.
	 */
	private int findFirstTalosRow() {
		//Talosky akcia
		for (int i=0; i<this.platbyItems.size(); i++) {
			VoucherPlatba p = this.platbyItems.get(i);
			if (p.getTalosCard() != null) 
				return i;
		}
		return -1;
	}

	
}
