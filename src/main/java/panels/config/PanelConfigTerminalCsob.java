/*
 * Lets a user edit the host and port of a payment terminal, and builds a configured terminal
 * object from the same stored parameters. setData must run before doSave, because doSave clears
 * and rewrites the parameter store that setData kept. createTerminal is static and reads the same
 * "Host" and "Port" keys with the same default port as the form, so the form and the created
 * terminal agree when no port has been saved.
 */
package panels.config;

import devices.TerminalCsob;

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

public class PanelConfigTerminalCsob extends TngPanel {
	
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private TngLabel jLabelHost = new TngLabel();
	private TngLabel jLabelPort = new TngLabel();
	private TngTextField jHost = new TngTextField();
	private TngTextFieldInteger jPort = new TngTextFieldInteger();
	
	/**
	 * If jbInit throws, the exception is shown and not rethrown, so the steps after the failing
	 * one are skipped and the panel is still returned.
	 */
	public PanelConfigTerminalCsob() {
		try{ jbInit(); } catch(Exception e) {TngSwing.exceptionShow(e);}
	}
	
	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout1);

		this.setTitle(Nat.x("Konfigurácia platobného terminálu %1",TerminalCsob.NAME));
		jLabelHost.setText(Nat.x("Host"));
		jLabelPort.setText(Nat.x("Port"));
		this.add(jLabelHost, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jHost, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jLabelPort, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jPort, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));

		jHost.setColumns(24);
		// The port field accepts only 1 to 65535, the valid TCP port range, so 0 cannot be saved.
		jPort.setMinValue(1);
		jPort.setMaxValue(65535);
		jPort.setColumns(4);
		setOptimalSize();
	}

	@Override
	public boolean doSave() throws Exception {
		// Nothing is written unless the service password check passes. The store is then cleared,
		// so only the two keys written here remain after save.
		if (!KasaUtilities.verifyServicePassword()) return false;
		params.clear();
		params.setString("Host", jHost.getText());
		params.setInt("Port", jPort.getInteger());
		params.save();
		return true;
	}

	private library.TngParams params;
	public void setData(library.TngParams params) {
		this.params = params;
		jHost.setText(params.getString("Host"));
		// When no port is stored, the field shows 26917, the same default createTerminal falls
		// back to.
		jPort.setInteger(params.getInt("Port", 26917));
	}
	
	public static TerminalCsob createTerminal(TngParams params) {
		TerminalCsob csob = new TerminalCsob();
		csob.setHost(params.getString("Host"));
		csob.setPort(params.getInt("Port", 26917));
		csob.setHandler(new TerminalHandlerKasa());
		// Each terminal built here gets a new handler and has logging switched on; neither can be
		// set from the form.
		csob.setLogging(true);
		return csob;
	}
	
}
