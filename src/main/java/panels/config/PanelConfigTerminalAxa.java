/*
 * Edits the host and port of a payment terminal, and builds a terminal client from the same
 * settings. setData shows the stored Host and Port, with the port defaulting to
 * TerminalAxa.DEF_PORT. doSave asks for the service password before replacing and saving the set.
 * createTerminal reads the same keys with the same default and attaches a TerminalHandlerKasa
 * handler with logging switched on.
 */
package panels.config;

import devices.TerminalAxa;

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

/**
 * Configuration panel for the host and port of the TerminalAxa payment terminal, kept in the
 * TngParams passed to setData.
 */
public class PanelConfigTerminalAxa extends TngPanel {

	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private TngLabel jLabelHost = new TngLabel();
	private TngLabel jLabelPort = new TngLabel();
	private TngTextField jHost = new TngTextField();
	private TngTextFieldInteger jPort = new TngTextFieldInteger();
	private TngParams params;

	public PanelConfigTerminalAxa() {
		try{ jbInit(); } catch(Exception e) {TngSwing.exceptionShow(e);}
	}

	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout1);
		this.setTitle(Nat.x("Konfigurácia platobného terminálu %1",TerminalAxa.NAME));
		jLabelHost.setText(Nat.x("Host"));
		jLabelPort.setText(Nat.x("Port"));
		this.add(jLabelHost, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jHost, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jLabelPort, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jPort, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
		jHost.setColumns(24);
		jPort.setColumns(5);
		setOptimalSize();
	}

	@Override
	public boolean doSave() throws Exception {
		// Without the service password nothing changes, and the dialog result is false.
		if (!KasaUtilities.verifyServicePassword()) return false;
		// The set is cleared, so only Host and Port remain.
		params.clear();
		params.setString("Host", jHost.getText());
		params.setInt("Port", jPort.getInteger());
		params.save();
		return true;
	}

	public void setData(TngParams params) {
		this.params = params;
		jHost.setText(params.getString("Host"));
		jPort.setInteger(params.getInt("Port", TerminalAxa.DEF_PORT));
	}

	/**
	 * Works from the stored settings alone, without this panel; nothing is checked here, so an
	 * empty host goes straight to the terminal.
	 */
	public static TerminalAxa createTerminal(TngParams params) {
		TerminalAxa axa = new TerminalAxa();
		axa.setHost(params.getString("Host"));
		axa.setPort(params.getInt("Port", TerminalAxa.DEF_PORT));
		axa.setHandler(new TerminalHandlerKasa());
		axa.setLogging(true);
		return axa;
	}

}
