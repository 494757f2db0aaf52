/*
 * Edits the host, port and terminal ID of a payment terminal, and turns the stored values into a
 * ready terminal object. setData must run before doSave, because doSave clears and rewrites the
 * parameter store that setData kept. createTerminal reads the same three keys, with the same
 * default port of 50000 as the form. It also sets a fixed application ID, a new handler and
 * logging, none of which the form can change.
 */
package panels.config;

import devices.TerminalPrintec;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import kasa.KasaUtilities;

import library.Nat;
import library.TngParams;

import panels.TngPanel;
import panels.terminal.TerminalHandlerKasa;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldInteger;

public class PanelConfigTerminalPrintec extends TngPanel {
	
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private TngLabel jLabelHost = new TngLabel();
	private TngLabel jLabelPort = new TngLabel();
	private TngLabel jLabelTerminalId = new TngLabel();
	private TngTextField jHost = new TngTextField();
	private TngTextFieldInteger jPort = new TngTextFieldInteger();
	/**
	 * The ID field is built with 16 columns, and jbInit sets 16 again, so its width does not
	 * follow the host field.
	 */
	private TngTextField jTerminalId = new TngTextField(16);
	
	public PanelConfigTerminalPrintec() {
		try{ jbInit(); } catch(Exception e) {TngSwing.exceptionShow(e);}
	}
	
	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout1);

		this.setTitle(Nat.x("Konfigurácia platobného terminálu %1",TerminalPrintec.NAME));
		jLabelHost.setText(Nat.x("Host"));
		jLabelPort.setText(Nat.x("Port"));
		jLabelTerminalId.setText(Nat.x("ID terminálu"));
		this.add(jLabelHost, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jHost, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jLabelPort, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jPort, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		// The ID row has no horizontal weight and no fill, so it keeps its preferred width; the
		// host row alone takes spare width.
		this.add(jLabelTerminalId, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jTerminalId, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));

		jHost.setColumns(24);
		jPort.setMinValue(1);
		jPort.setMaxValue(65535);
		jPort.setColumns(4);
		jTerminalId.setColumns(16);
		setOptimalSize();
	}

	@Override
	public boolean doSave() throws Exception {
		// Without a passed service password check, false is returned and the store is left as it
		// was.
		if (!KasaUtilities.verifyServicePassword()) return false;
		// Clearing first means keys not written below do not survive a save.
		params.clear();
		params.setString("Host", jHost.getText());
		params.setInt("Port", jPort.getInteger());
		params.setString("IdTerminal", jTerminalId.getText());
		params.save();
		return true;
	}

	private library.TngParams params;
	public void setData(library.TngParams params) {
		this.params = params;
		jHost.setText(params.getString("Host"));
		// When no port is stored, the field shows 50000, matching createTerminal's default. A
		// missing ID shows whatever getString returns for an absent key.
		jPort.setInteger(params.getInt("Port", 50000));
		jTerminalId.setText(params.getString("IdTerminal"));
	}
	
	public static TerminalPrintec createTerminal(TngParams params) {
		TerminalPrintec printec = new TerminalPrintec();
		printec.setHost(params.getString("Host"));
		printec.setPort(params.getInt("Port", 50000));
		printec.setIdTerminal(params.getString("IdTerminal"));
		// The application ID is a constant and is not stored in the parameters.
		printec.setIdApplication("TANGRAM_KASA");
		printec.setHandler(new TerminalHandlerKasa());
		printec.setLogging(true);
		return printec;
	}
	
}
