/*
 * Provides a modal dialog that adds, assigns or edits the card record of a Zakaznik, covering
 * personal and address data, an optional link to a firm, a discount and a validity date. runModal
 * checks the cashier's right, locks the central connection and checks the card against the central
 * ECR_ZAK table, then builds the panel, fills it with setData and shows it. On confirmation doSave
 * validates the input, copies the fields into the panel's own Zakaznik through storeToZakaznik,
 * and writes one MERGE to the central connection and then to the local one. The server field and
 * the zakaznik field are shared by every handler, and setData must run before any of them.
 */
package panels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import kasa.Firma;
import kasa.KasaShare;
import kasa.KasaUtilities;
import kasa.Pokladnik;
import kasa.Stat;
import kasa.Zakaznik;

import library.Nat;
import library.TngConnection;
import library.TngUtilities;

import panels.tables.PanelFirmaSelect;
import panels.tables.PanelPscSelect;

import plugin.Czech;

import swing.Icons;
import swing.TngSwing;
import swing.component.TngButton;
import swing.component.TngCheckBox;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextArea;
import swing.component.TngTextField;
import swing.component.TngTextFieldBigDecimal;
import swing.component.TngTextFieldDate;
import swing.component.TngTextFieldUpperCase;

/**
 * The panel works on its own Zakaznik instance, which setData fills through copyFrom, and runModal
 * returns that instance when the dialog is confirmed.
 */
public class PanelKartaEdit extends TngPanel
{
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridBagLayout gridBagLayoutBase = new GridBagLayout();
	private GridBagLayout gridBagLayoutPersonal = new GridBagLayout();
	private GridBagLayout gridBagLayoutZlava = new GridBagLayout();
	private GridBagLayout gridBagLayoutPsc = new GridBagLayout();
	private GridBagLayout gridBagLayoutBtns = new GridBagLayout();
	private TngScrollPane jScrollPanePoznamka = new TngScrollPane();
	private JPanel jPanelBase = new JPanel();
	private JPanel jPanelPersonal = new JPanel();
	private JPanel jPanelZlava = new JPanel();
	private JPanel jPanelPsc = new JPanel();
	private JPanel jPanelBtns = new JPanel();
	private TngLabel jLabelKarta = new TngLabel();
	private TngLabel jLabelFirma = new TngLabel();
	private TngLabel jLabeFirmalNazov = new TngLabel();
	private TngLabel jLabeFirmalCenskup = new TngLabel();
	private TngLabel jLabelMeno = new TngLabel();
	private TngLabel jLabelTelefon = new TngLabel();
	private TngLabel jLabelEmail = new TngLabel();
	private TngLabel jLabelNarodeniny = new TngLabel();
	private TngLabel jLabelUlica = new TngLabel();
	private TngLabel jLabelPsc = new TngLabel();
	private TngLabel jLabelMesto = new TngLabel();
	private TngLabel jLabelStat = new TngLabel();
	private TngLabel jLabelPoznamka = new TngLabel();
	private TngLabel jLabelZlava = new TngLabel();
	private TngLabel jLabelZlavaPerc = new TngLabel();
	private TngLabel jLabelPlatnostDo = new TngLabel();
	private TngTextField jKarta = new TngTextField();
	private TngTextFieldUpperCase jFirma = new TngTextFieldUpperCase(17);
	private TngTextField jFirmaNazov = new TngTextField();
	private TngTextField jFirmaCenskup = new TngTextField();
	private TngButton jBtnFirma = new TngButton();
	private TngTextField jMeno = new TngTextField(40);
	private TngTextField jTelefon = new TngTextField(30);
	private TngTextField jEmail = new TngTextField(60);
	private TngTextFieldDate jNarodeniny = new TngTextFieldDate();
	private TngTextField jUlica = new TngTextField(30);
	private TngTextFieldUpperCase jPsc = new TngTextFieldUpperCase(8);
	private TngTextField jMesto = new TngTextField(30);
	private TngComboBox jStat = new TngComboBox();
	private TngButton jBtnPsc = new TngButton();
	private TngTextArea jPoznamka = new TngTextArea(250);
	private TngTextFieldBigDecimal jFirmaZlava = new TngTextFieldBigDecimal();
	private TngTextFieldBigDecimal jZlava = new TngTextFieldBigDecimal();
	private TngCheckBox jPonuka = new TngCheckBox();
	private TngTextFieldDate jPlatnostDo = new TngTextFieldDate();
	private TngButton jBtnPrint = new TngButton();
	private TngButton jBtnForget = new TngButton();
	private TngCheckBox jConfirm = new TngCheckBox();

	/**
	 * Central connection passed in by runModal, which keeps it locked for the whole life of the
	 * dialog; it is used for the PSČ lookup, the country list and the first of the two saves.
	 */
	private TngConnection server;

	/**
	 * Any exception thrown by jbInit is shown to the user and not rethrown, so a failed build can
	 * still return a partly assembled panel.
	 */
	public PanelKartaEdit()
	{
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			TngSwing.exceptionShow(e);
		}
	}

	/**
	 * Places jPanelBase (card, firm, discount, validity, note) in the left column and
	 * jPanelPersonal in the right, with the confirmation checkbox spanning both columns
	 * underneath.
	 */
	private void jbInit() throws Exception
	{
		setSize(new Dimension(774, 159));

		this.setLayout(gridBagLayout1);
		jPanelBase.setLayout(gridBagLayoutBase);
		jPanelBase.setOpaque(false);

		jPanelPersonal.setLayout(gridBagLayoutPersonal);
		jPanelPersonal.setOpaque(false);

		jPanelZlava.setLayout(gridBagLayoutZlava);
		jPanelZlava.setOpaque(false);

		jPanelPsc.setLayout(gridBagLayoutPsc);
		jPanelPsc.setOpaque(false);

		jPanelBtns.setLayout(gridBagLayoutBtns);
		jPanelBtns.setOpaque(false);

		jLabelKarta.setText(Nat.x("Karta"));
		jLabelFirma.setText(Nat.x("Firma"));
		jLabeFirmalNazov.setText(Nat.x("Názov"));
		jLabeFirmalCenskup.setText(Nat.x("Censkup"));
		jLabelMeno.setText(Nat.x("Meno"));
		jLabelNarodeniny.setText(Nat.x("Narodeniny"));
		jLabelTelefon.setText(Nat.x("Telefón"));
		jLabelEmail.setText(Nat.x("Email"));
		jLabelUlica.setText(Nat.x("Ulica"));
		jLabelPsc.setText(Nat.x("PSČ"));
		jLabelMesto.setText(Nat.x("Mesto"));
		jLabelStat.setText(Nat.x("Štát"));
		jLabelPoznamka.setText(Nat.x("Poznámka"));
		jPonuka.setText(Nat.x("Zaslať ponuky"));
		jLabelZlava.setText(Nat.x("Zľava"));
		jLabelZlavaPerc.setText("%");
		jLabelZlavaPerc.setHorizontalAlignment(SwingConstants.LEFT);
		jLabelPlatnostDo.setText(Nat.x("Platnosť do"));
		jConfirm.setText(Nat.x("Potvrdzujem uvedené zmeny"));

		jBtnFirma.setText(Nat.x("Hľadať"));
		jBtnFirma.setHitKey(KeyEvent.VK_F3);
		jBtnFirma.setIcon(Icons.getIcon("filter.png"));
		jBtnFirma.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				jBtnFirma_actionPerformed();
			}
		});
		// An action on the firm code field reloads and redisplays the firm the same way the search
		// button does.
		jFirma.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				showFirma();
			}
		});

		jBtnPsc.setText(Nat.x("Hľadať"));
		jBtnPsc.setHitKey(KeyEvent.VK_F4);
		jBtnPsc.setIcon(Icons.getIcon("filter.png"));
		jBtnPsc.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				jBtnPsc_actionPerformed();
			}
		});
		// An action on the PSČ field looks the code up at once, so the user does not have to open
		// the picker.
		jPsc.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				loadPsc();
			}
		});

		jBtnForget.setText(Nat.x("Zabudnúť údaje"));
		jBtnForget.setHitKey(KeyEvent.VK_F8);
		jBtnForget.setIcon(Icons.getIcon("delete.png"));
		jBtnForget.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				jBtnForget_actionPerformed();
			}
		});

		jBtnPrint.setText(Nat.x("Tlač formulára"));
		jBtnPrint.setHitKey(KeyEvent.VK_F10);
		jBtnPrint.setIcon(Icons.getIcon("icon_print.png"));
		jBtnPrint.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				jBtnPrint_actionPerformed();
			}
		});

		jScrollPanePoznamka.getViewport().add(jPoznamka, null);

		// jZlava and jFirmaZlava share grid cell (0,0); showFirma keeps exactly one of them
		// visible, so the row shows either the firm's discount or the card's own discount.
		jPanelZlava.add(jZlava, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		jPanelZlava.add(jFirmaZlava, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		jPanelZlava.add(jLabelZlavaPerc, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 1, 30), 0, 0));

		jPanelPsc.add(jPsc, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelPsc.add(jBtnPsc, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));

		// Both buttons get weightx 0.5 so they split the row evenly, and ipady 13 makes them
		// taller than the text fields.
		jPanelBtns.add(jBtnPrint, new GridBagConstraints(0, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 13));
		jPanelBtns.add(jBtnForget, new GridBagConstraints(1, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 13));

		jPanelBase.add(jLabelKarta, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelBase.add(jKarta, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelBase.add(jLabelFirma, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelBase.add(jFirma, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelBase.add(jBtnFirma, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
		jPanelBase.add(jLabeFirmalNazov, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelBase.add(jFirmaNazov, new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelBase.add(jLabeFirmalCenskup, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelBase.add(jFirmaCenskup, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		jPanelBase.add(jLabelZlava, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelBase.add(jPanelZlava, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		jPanelBase.add(jLabelPlatnostDo, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelBase.add(jPlatnostDo, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		jPanelBase.add(jLabelPoznamka, new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(12, 0, 1, 10), 0, 0));
		// The note area spans all three columns and takes both weights, so it absorbs any extra
		// space in the left column; the 80x80 minimum set below keeps it from collapsing.
		jPanelBase.add(jScrollPanePoznamka, new GridBagConstraints(0, 7, 3, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));

		jPanelPersonal.add(jLabelMeno, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelPersonal.add(jMeno, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelPersonal.add(jLabelNarodeniny, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelPersonal.add(jNarodeniny, new GridBagConstraints(1, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		jPanelPersonal.add(jLabelTelefon, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelPersonal.add(jTelefon, new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelPersonal.add(jLabelEmail, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelPersonal.add(jEmail, new GridBagConstraints(1, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelPersonal.add(jLabelUlica, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelPersonal.add(jUlica, new GridBagConstraints(1, 4, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelPersonal.add(jLabelPsc, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelPersonal.add(jPanelPsc, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 1, 0));
		jPanelPersonal.add(jLabelMesto, new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelPersonal.add(jMesto, new GridBagConstraints(1, 6, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelPersonal.add(jLabelStat, new GridBagConstraints(0, 7, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
		jPanelPersonal.add(jStat, new GridBagConstraints(1, 7, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		jPanelPersonal.add(jPanelBtns, new GridBagConstraints(1, 8, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 0, 0));
		jPanelPersonal.add(jPonuka, new GridBagConstraints(1, 9, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 0, 0));

		this.add(jPanelBase, new GridBagConstraints(0, 0, 1, 1, 0.5, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Unlike the left column, the right column fills only horizontally and is anchored
		// NORTHWEST, so its rows stay at the top when the dialog grows taller.
		this.add(jPanelPersonal, new GridBagConstraints(1, 0, 1, 1, 0.5, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 0, 0));
		this.add(jConfirm, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));

		// These fields are read-only because their values come from code: the card code from
		// setData, the firm fields from showFirma, and the validity date only from the forget
		// button.
		jKarta.setReadOnly(true);
		jFirmaNazov.setColumns(35);
		jFirmaNazov.setReadOnly(true);
		jFirmaCenskup.setColumns(7);
		jFirmaCenskup.setReadOnly(true);
		// jFirmaZlava uses the same size settings as jZlava, so the two fields in the shared cell
		// line up when one replaces the other.
		jFirmaZlava.setReadOnly(true);
		jFirmaZlava.setFieldSize(6, 2);
		jFirmaZlava.setColumns(7);
		jZlava.setFieldSize(6, 2);
		jZlava.setColumns(7);
		jPlatnostDo.setReadOnly(true);
		jPsc.setColumns(6);
		jScrollPanePoznamka.setMinimumSize(new Dimension(80, 80));

		setOptimalSize();
	}

	/**
	 * Fills city and country from the c_psc table for the PSČ in the field. When queryObjects
	 * gives null, or the query throws (the error is shown first), mesto and stat stay null, so the
	 * city is written with null and Stat.setStat gets null for the country.
	 */
	private void loadPsc()
	{
		String psc = jPsc.getText();
		String mesto = null;
		String stat = null;
		try
		{
			// apostrophes doubled so the typed value stays a SQL literal
			Object[] o = server.queryObjects("SELECT mesto,stat FROM c_psc WHERE xx='" + String.valueOf(psc).replace("'", "''") + "'");
			if(o != null)
			{
				mesto = (String)o[0];
				stat = (String)o[1];
			}
		}
		catch(Exception e)
		{
			TngSwing.exceptionShow(e);
		}
		jMesto.setText(mesto);
		Stat.setStat(jStat, stat);
	}

	/**
	 * Focus moves back to the PSČ field before the picker opens. A null result means the picker
	 * was cancelled, and the field is then left unchanged; otherwise the chosen code is set and
	 * looked up.
	 */
	private void jBtnPsc_actionPerformed()
	{
		jPsc.requestFocus();
		String psc = PanelPscSelect.runModal(server);
		if(psc == null) return;
		jPsc.setText(psc);
		loadPsc();
	}

	/**
	 * On cancel the firm field is left as it was; otherwise it gets the selected firm-and-branch
	 * code, and showFirma loads and displays that firm.
	 */
	private void jBtnFirma_actionPerformed()
	{
		jFirma.requestFocus();
		PanelFirmaSelect p = new PanelFirmaSelect(true, true);
		if(!TngDlg.runModal(p, 96)) return;
		jFirma.setText(p.getFirmaPobocka());
		showFirma();
	}

	/**
	 * Keeps zakaznik.odberatel in step with the firm code in the field. The firm is reloaded from
	 * the local connection only when the text differs from the key already loaded, so repeated
	 * calls do not query again. Because firma is the working copy's own odberatel, a load changes
	 * the firma/pobocka values that saveToSql later writes. If loading fails, the error is shown
	 * and the display follows whatever state firma has afterwards.
	 */
	private void showFirma()
	{
		Firma firma = zakaznik.odberatel;
		try
		{
			String firmapobocka = jFirma.getText();
			if(!firmapobocka.equals(firma.getFirmaPobocka()))
				firma.load(KasaShare.connectionLocal, firmapobocka);
		}
		catch(Throwable e)
		{
			TngSwing.exceptionShow(e);
		}
		if(firma.isFirma())
		{
			jFirma.setText(firma.getFirmaPobocka());
			jFirmaNazov.setText(firma.adresa.getNazovOneLine());
			jFirmaCenskup.setText(firma.censkup);
			// A firm that does not allow a discount shows an empty discount field rather than its
			// stored value.
			jFirmaZlava.setBigDecimal(firma.canZlava ? firma.zlava : null);
			jFirmaZlava.setVisible(true);
			jZlava.setVisible(false);
		}
		else
		{
			// With no valid firm the firm fields are cleared and the card's own discount field is
			// shown in place of the firm's.
			jFirma.empty();
			jFirmaNazov.empty();
			jFirmaCenskup.empty();
			jFirmaZlava.setVisible(false);
			jZlava.setVisible(true);
		}
	}

	/**
	 * Returns true only after both writes succeed; every failed check returns the result of
	 * msgNovalid for the field named in it.
	 */
	@Override
	public boolean doSave() throws Exception
	{
		// showFirma runs first so that a firm code typed without pressing Enter is still loaded
		// before it is validated and saved.
		showFirma();
		if(zakaznik.isOdberatel())
		{
			if(!zakaznik.odberatel.existsFirma)
				return TngSwing.msgNovalid(Nat.x("Firma neexistuje"), jFirma);
		}
		else
		{
			if(jMeno.isEmpty())
				return TngSwing.msgNovalid(Nat.x("Zadajte meno"), jMeno);
		}
		// validateTel runs for firm customers and for private ones alike.
		if(!validateTel()) return false;
		if(!jConfirm.isSelected())
			return TngSwing.msgNovalid(Nat.x("Pred uložením je potrebné potvrdiť zmeny"), jMeno);
		// storeToZakaznik must come before saveToSql, because saveToSql reads only zakaznik and
		// none of the fields.
		storeToZakaznik();
		// Central is written first. If it throws, the exception propagates and the local write is
		// skipped. Each call commits on its own, so a failure on the local side leaves the central
		// row already committed.
		saveToSql(server);
		saveToSql(KasaShare.connectionLocal);
		zakaznik.setKartaExists();
		return true;
	}

	/**
	 * Copies the form into zakaznik and turns empty text into null. A country of "none" gives a
	 * null code and an address formatted without a country name. Firm customers always get a null
	 * card discount. For the others a zero discount becomes null, so 0.00 is stored as no
	 * discount.
	 */
	private void storeToZakaznik()
	{
		zakaznik.kartaMeno = TngUtilities.emptyToNull(jMeno.getText());
		zakaznik.kartaNarodeniny = jNarodeniny.getDate();
		// getTelPure stores a phone field that holds only the default prefix, for example "+421",
		// as null.
		zakaznik.kartaTelefon = getTelPure();
		zakaznik.kartaEmail = TngUtilities.emptyToNull(jEmail.getText());
		zakaznik.kartaUlica = TngUtilities.emptyToNull(jUlica.getText());
		zakaznik.kartaPsc = TngUtilities.emptyToNull(jPsc.getText());
		zakaznik.kartaMesto = TngUtilities.emptyToNull(jMesto.getText());
		Stat stat = Stat.getSelectedStat(jStat);
		zakaznik.kartaStat = stat.isNone() ? null : stat.kod;
		zakaznik.kartaAdresa = zakaznik.formatAdresa(stat.isNone() ? null : stat.nazov);
		zakaznik.kartaPoznamka = TngUtilities.emptyToNull(jPoznamka.getText());
		zakaznik.kartaZlava = zakaznik.isOdberatel() ? null : KasaUtilities.zeroToNull(jZlava.getBigDecimal());
		zakaznik.kartaPlatnostDo = jPlatnostDo.getDate();
		zakaznik.kartaZaslatPonuky = jPonuka.isSelected();
	}

	/**
	 * Upserts one ECR_ZAK row keyed by the card code xx. A matched row gets its counter xc
	 * incremented and xud/xuo updated, and keeps its existing xp and datum_od through nvl. The
	 * discount column zlava appears only in the insert list, so an update never changes a stored
	 * discount. Parameters 1-17 bind the update branch and 18-35 the insert branch, with the same
	 * values in the same order plus zlava at 35. Any change to a column list means renumbering
	 * both blocks.
	 */
	private void saveToSql(TngConnection connection) throws Exception
	{
		PreparedStatement st = null;
		try
		{
			String cmd = "MERGE INTO " + connection.schemaTable("ECR_ZAK") + " USING DUAL ON (ECR_ZAK.xx=?)";
			cmd += "\nWHEN MATCHED THEN UPDATE SET xc=xc+1,xud=SYSDATE,xuo=?,xp=nvl(xp,?),firma=?,pobocka=?,nazov=?,ulica=?,psc=?,mesto=?,stat=?,adresa=?,telefon=?,email=?,poznamka=?,zaslat_ponuky=?,narodeniny=?,datum_od=nvl(datum_od,TRUNC(SYSDATE)),datum_do=?";
			cmd += "\nWHEN NOT MATCHED THEN INSERT (xc,xid,xx,xio,xp,firma,pobocka,nazov,ulica,psc,mesto,stat,adresa,telefon,email,poznamka,zaslat_ponuky,narodeniny,datum_od,datum_do,zlava) VALUES (1,SYSDATE,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,TRUNC(SYSDATE),?,?)";
			st = connection.prepareStatement(cmd);
			st.setString(1, zakaznik.kartaKod);
			st.setString(2, KasaShare.getPokladnik().login);
			st.setString(3, KasaShare.config.predajnaKod);
			st.setString(4, zakaznik.odberatel.firma);
			st.setString(5, zakaznik.odberatel.pobocka);
			st.setString(6, zakaznik.kartaMeno);
			// The card's name goes into the nazov column; firma and pobocka come from the linked
			// firm, which showFirma loaded.
			st.setString(7, zakaznik.kartaUlica);
			st.setString(8, zakaznik.kartaPsc);
			st.setString(9, zakaznik.kartaMesto);
			st.setString(10, zakaznik.kartaStat);
			st.setString(11, zakaznik.kartaAdresa);
			st.setString(12, zakaznik.kartaTelefon);
			st.setString(13, zakaznik.kartaEmail);
			st.setString(14, zakaznik.kartaPoznamka);
			// The offers flag is stored as "A" when set and as NULL otherwise, not as a boolean.
			st.setString(15, zakaznik.kartaZaslatPonuky ? "A" : null);
			st.setDate(16, TngConnection.getSqlDateOnly(zakaznik.kartaNarodeniny));
			st.setDate(17, TngConnection.getSqlDateOnly(zakaznik.kartaPlatnostDo));
			st.setString(18, zakaznik.kartaKod);
			st.setString(19, KasaShare.getPokladnik().login);
			st.setString(20, KasaShare.config.predajnaKod);
			st.setString(21, zakaznik.odberatel.firma);
			st.setString(22, zakaznik.odberatel.pobocka);
			st.setString(23, zakaznik.kartaMeno);
			st.setString(24, zakaznik.kartaUlica);
			st.setString(25, zakaznik.kartaPsc);
			st.setString(26, zakaznik.kartaMesto);
			st.setString(27, zakaznik.kartaStat);
			st.setString(28, zakaznik.kartaAdresa);
			st.setString(29, zakaznik.kartaTelefon);
			st.setString(30, zakaznik.kartaEmail);
			st.setString(31, zakaznik.kartaPoznamka);
			st.setString(32, zakaznik.kartaZaslatPonuky ? "A" : null);
			st.setDate(33, TngConnection.getSqlDateOnly(zakaznik.kartaNarodeniny));
			st.setDate(34, TngConnection.getSqlDateOnly(zakaznik.kartaPlatnostDo));
			st.setBigDecimal(35, zakaznik.kartaZlava);
			st.execute();
			// Each connection is committed separately, so the two databases are not updated in one
			// transaction.
			connection.commit();
		}
		finally
		{
			// The statement is closed even when prepare, execute or commit throws, and the
			// exception still reaches doSave.
			connection.close(st);
		}
	}

	/**
	 * Although it is declared here, this initializer runs before the constructor body like every
	 * field initializer, so the instance already exists when setData calls copyFrom.
	 */
	private Zakaznik zakaznik = new Zakaznik();

	/**
	 * A customer without a card gets a fresh 12-digit random code. The title follows the same
	 * three cases as checkPravo: a card not yet existing, an existing empty card, and an existing
	 * filled card. Only for an existing card are the stored values loaded and the discount and
	 * validity fields locked. setDefaultValues runs after loading so that defaults fill only
	 * values that were stored empty, and showFirma runs last to pick which discount field is
	 * visible.
	 */
	private void setData(TngConnection server, Zakaznik zak)
	{
		this.server = server;
		zakaznik.copyFrom(zak);
		if(!zakaznik.isKarta())
			zakaznik.kartaKod = TngUtilities.randomNumbers(12);
		jKarta.setText(zakaznik.kartaKod);
		Stat.fillStaty(jStat, server);
		jFirma.setText(zakaznik.odberatel.getFirmaPobocka());
		if(!zakaznik.kartaExists())
		{
			this.setTitle(Nat.x("Pridanie karty"));
		}
		else
		{
			if(zakaznik.isKartaEmpty())
				this.setTitle(Nat.x("Pridelenie karty"));
			else
				this.setTitle(Nat.x("Úprava karty"));
			jMeno.setText(zakaznik.kartaMeno);
			jNarodeniny.setDate(zakaznik.kartaNarodeniny);
			jTelefon.setText(zakaznik.kartaTelefon);
			jEmail.setText(zakaznik.kartaEmail);
			jUlica.setText(zakaznik.kartaUlica);
			jPsc.setText(zakaznik.kartaPsc);
			jMesto.setText(zakaznik.kartaMesto);
			Stat.setStat(jStat, zakaznik.kartaStat);
			jPoznamka.setText(zakaznik.kartaPoznamka);
			if(zakaznik.isOdberatel())
				jFirma.setText(zakaznik.odberatel.getFirmaPobocka());
			jZlava.setBigDecimal(zakaznik.kartaZlava);
			jZlava.setReadOnly(true);
			jPlatnostDo.setDate(zakaznik.kartaPlatnostDo);
			jPlatnostDo.setReadOnly(true);
			jPonuka.setSelected(zakaznik.kartaZaslatPonuky);
		}
		setDefaultValues();
		showFirma();
	}

	/**
	 * Both checks test the stored zakaznik values, not the fields, so a new card always gets the
	 * default phone prefix and country: +420 and CZ when Czech.isCzech(), otherwise +421 and SK.
	 */
	private void setDefaultValues()
	{
		if(TngUtilities.isEmpty(zakaznik.kartaTelefon))
			jTelefon.setText(getDefaultTelPrefix());
		if(TngUtilities.isEmpty(zakaznik.kartaStat))
			Stat.setStat(jStat, Czech.isCzech() ? "CZ" : "SK");
	}

	private String getDefaultTelPrefix()
	{
		return Czech.isCzech() ? "+420" : "+421";
	}

	/**
	 * The phone counts as empty when the field is blank or holds exactly the default prefix, so
	 * the untouched default is neither validated nor saved.
	 */
	private String getTelPure()
	{
		String tel = TngUtilities.emptyToNull(jTelefon.getText());
		if(getDefaultTelPrefix().equals(tel)) tel = null;
		return tel;
	}

	/**
	 * A blank phone is accepted. Otherwise the checks run in order. The first length check counts
	 * spaces, so "+12345 6789" (11 characters) passes it but fails the count of at least 10
	 * digits, since it has only 9. "+421 905 123 456" passes: it has 12 digits and does not start
	 * with "+4210". "+0…" and "+ …" fall to the final else branch.
	 */
	private boolean validateTel()
	{
		String tel = getTelPure();
		if(tel == null) return true;
		if(tel.length() < 11)
			return TngSwing.msgNovalid(Nat.x("Telefónne číslo musí začínať znakom '+' a obsahovať aspoň 10 číslic"), jTelefon);
		if(tel.charAt(0) != '+')
			return TngSwing.msgNovalid(Nat.x("Telefónne číslo musí začínať znakom '+'"), jTelefon);
		if((tel.charAt(1) != '0') && (tel.charAt(1) != ' '))
		{
			int countDigits = 0;
			for(int i = 1; i < tel.length(); i++)
			{
				char c = tel.charAt(i);
				if(c != ' ')
				{
					if(c < '0' || c > '9')
						return TngSwing.msgNovalid(Nat.x("Telefónne číslo môže mať za znakom '+' len číslice a medzery"), jTelefon);
					countDigits++;
				}
			}
			if(countDigits < 10)
				return TngSwing.msgNovalid(Nat.x("Telefónne číslo musí začínať znakom '+' a obsahovať aspoň 10 číslic"), jTelefon);
			if(tel.startsWith("+4200")) return TngSwing.msgNovalid(Nat.x("Telefónne číslo musí mať za predvoľbou +420 číslicu rôznu od 0"), jTelefon);
			if(tel.startsWith("+4210")) return TngSwing.msgNovalid(Nat.x("Telefónne číslo musí mať za predvoľbou +421 číslicu rôznu od 0"), jTelefon);
		}
		else return TngSwing.msgNovalid(Nat.x("Telefónne číslo musí mať za znakom '+' číslicu rôznu od 0"), jTelefon);
		return true;
	}

	/**
	 * Returns true at once when there is no card code or when zak.kartaExists() is true, so the
	 * central table is queried only for a code not yet known to exist. The query gives 1 when the
	 * row's datum_do is before today and 2 when datum_do is null or today or later. Either value
	 * blocks the dialog with a message, and any other value lets it open. A query exception also
	 * blocks the dialog.
	 */
	private static boolean checkExistence(TngConnection server, Zakaznik zak)
	{
		if(!zak.isKarta()) return true;
		if(zak.kartaExists()) return true;
		try
		{
			int h = server.queryInt("SELECT nvl2(datum_do, (case when trunc(datum_do)-trunc(sysdate)<0 then 1 else 2 end),2) FROM " + server.schemaTable("ECR_ZAK") + " WHERE xx='" + String.valueOf(zak.kartaKod).replace("'", "''") + "'");
			if(h == 1) return TngSwing.msgNovalid(Nat.x("Karta %1 existuje na centrále, ale už je neplatná", zak.kartaKod));
			if(h == 2) return TngSwing.msgNovalid(Nat.x("Karta %1 existuje na centrále, treba vykonať import údajov", zak.kartaKod));
		}
		catch(Exception e)
		{
			TngSwing.exceptionShow(e); return false;
		}
		return true;
	}

	/**
	 * Chooses the right to check: adding when the card does not exist, assigning when it exists
	 * but is empty, and changing when it exists with data.
	 */
	private static boolean checkPravo(Zakaznik zak)
	{
		String pravo = Pokladnik.PRAVO_KARTA_PRIDAT;
		if(zak.kartaExists())
		{
			if(zak.isKartaEmpty())
				pravo = Pokladnik.PRAVO_KARTA_PRIDELIT;
			else
				pravo = Pokladnik.PRAVO_KARTA_ZMENIT;
		}
		return KasaShare.getAccess(pravo);
	}

	/**
	 * Only the form fields change here. Nothing is written until doSave, which still requires the
	 * confirmation checkbox. The fixed name text keeps the name check passing, and the cleared
	 * phone passes validateTel as empty. PSČ, city, country and note are left as they are, and the
	 * validity ends today.
	 */
	private void jBtnForget_actionPerformed()
	{
		if(!TngSwing.msgAsk(Nat.x("Citlivé osobné údaje budú zmazané a platnosť karty skončí dnešným dňom.\nNaozaj si želáte zabudnúť údaje?")))
			return;
		jMeno.setText(Nat.nox("Zabudnuté údaje"));
		jNarodeniny.setDate(null);
		jTelefon.setText(null);
		jEmail.setText(null);
		jUlica.setText(null);
		jPonuka.setSelected(false);
		jPlatnostDo.setDate(TngUtilities.dateOnly(new Date()));
	}

	/**
	 * storeToZakaznik runs first so the printed form shows the current unsaved edits; this skips
	 * validation, and the copied values stay in the working copy.
	 */
	private void jBtnPrint_actionPerformed()
	{
		storeToZakaznik();
		KasaUtilities.printRegistraca(zakaznik);
	}

	/**
	 * The access right is checked before the central connection is locked, so a refused user never
	 * takes the lock. Once the lock succeeds, the finally block releases it on every path, whether
	 * the existence check fails, the dialog is cancelled or it is confirmed. The result is null in
	 * each failing or cancelled case; otherwise it is the panel's own Zakaznik as saved by doSave.
	 */
	public static Zakaznik runModal(Zakaznik zak)
	{
		if(!checkPravo(zak)) return null;
		TngConnection server = KasaShare.lockConnectionCentral(true);
		if(server == null) return null;
		try
		{
			if(!checkExistence(server, zak)) return null;
			PanelKartaEdit p = new PanelKartaEdit();
			p.setData(server, zak);
			if(!TngDlg.runModal(p, 19)) return null;
			return p.zakaznik;
		}
		finally
		{
			KasaShare.unlockConnectionCentral(server);
		}
	}
}
