/*
 * Builds and drives a Swing settings form for the FiskalEfox device. The connection can be a
 * serial port or a TCP/IP host, and the drawer choice has three options. A connection combo sits
 * in an inner panel; its item listener shows either the port combo or the host field, which share
 * one grid cell. setData restores the stored params into the fields and keeps a reference to them.
 * doSave clears and rewrites that same object. createFiskal reads those keys with matching
 * defaults and passes either the host or the port to the device, depending on the stored
 * connection index.
 */
package panels.config;

import devices.FiskalEfox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

import library.Nat;
import library.TngParams;
import library.TngPorts;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngCheckBox;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextArea;
import swing.component.TngTextField;

public class PanelConfigFiskalEfox extends TngPanel {
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();

	/**
	 * The inner panel holds the connection combo plus whichever of the port combo or host field is
	 * visible, all in row 0 of the outer grid.
	 */
	private JPanel jPanelConnect = new JPanel();
	private TngLabel jLabelDrawer = new TngLabel();
	private TngLabel jLabelFooter = new TngLabel();
	private TngLabel jLabelDispInfo = new TngLabel();
	private TngLabel jLabelDispEnd = new TngLabel();
	private TngLabel jLabelPozn = new TngLabel();
	private TngLabel jLabelConnect = new TngLabel();

	private TngComboBox jConnect = new TngComboBox();
	private TngComboBox jPort = new TngComboBox();
	private TngTextField jHost = new TngTextField();
	private TngComboBox jDrawer = new TngComboBox();
	private TngTextArea jFooter = new TngTextArea();
	private TngTextArea jDisplayIdle = new TngTextArea();
	private TngTextArea jDisplayClose = new TngTextArea();

	private TngScrollPane jScrollPaneFooter = new TngScrollPane();
	private TngScrollPane jScrollPaneIdle = new TngScrollPane();
	private TngScrollPane jScrollPaneClose = new TngScrollPane();

	private TngCheckBox jZurnal = new TngCheckBox();

	private TngParams params;

	// *****************************************************************************************

	public PanelConfigFiskalEfox() {
		try {
			jbInit();
		} catch (Exception e) {
			TngSwing.exceptionShow(e);
		}
	}

	// *****************************************************************************************

	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout1);
		this.setTitle(Nat.x("Konfigurácia fiškálneho modulu %1", FiskalEfox.NAME));

		// A non-opaque panel lets the outer panel's background show through.
		jPanelConnect.setOpaque(false);
		jPanelConnect.setLayout(gridBagLayout2);

		jLabelConnect.setText(Nat.x("Pripojenie"));
		jConnect.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				jConnect_itemStateChanged(e);
			}
		});

		jLabelFooter.setText(Nat.x("Pätička účtenky"));
		jLabelDispInfo.setText(Nat.x("Displej info"));
		jLabelDispEnd.setText(Nat.x("Displej koniec"));
		// The note mentions <datetime>, which is also the literal default idle display text used
		// by setData and createFiskal.
		jLabelPozn.setText(Nat.x("Riadok v Displej info a Displej koniec môže začínať <left>, <right> alebo <datetime>"));
		jLabelPozn.changeFontRelative(2, 0.8f);
		jLabelDrawer.setText(Nat.x("Peňažná zásuvka"));

		jZurnal.setText(Nat.x("Zapisovať priebeh komunikácie do log súboru"));

		jPort.setEditable(true);
		jPort.setNullable(false);

		jScrollPaneFooter.getViewport().add(jFooter, null);
		jScrollPaneIdle.getViewport().add(jDisplayIdle, null);
		jScrollPaneClose.getViewport().add(jDisplayClose, null);

		// jPanelConnect
		jPanelConnect.add(jConnect, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// jHost and jPort occupy the same cell (1, 0). The connection listener keeps exactly one
		// of them visible, so they appear as a single slot.
		jPanelConnect.add(jHost, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelConnect.add(jPort, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.add(jLabelConnect, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jLabelDrawer, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jLabelFooter, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jLabelDispInfo, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jLabelDispEnd, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jLabelPozn, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
		this.add(jPanelConnect, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jDrawer, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jZurnal, new GridBagConstraints(1, 11, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(jScrollPaneFooter, new GridBagConstraints(1, 7, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jScrollPaneIdle, new GridBagConstraints(1, 8, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jScrollPaneClose, new GridBagConstraints(1, 9, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));

		// Index 0 means serial port and index 1 means TCP/IP. The listener, setData and
		// createFiskal all depend on this order.
		jConnect.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Sériový port"), Nat.x("TCP/IP") }));
		// The drawer index is stored as a number and passed as is: 0 means none, 1 means drawer 1
		// and 2 means drawer 2.
		jDrawer.setModel(new DefaultComboBoxModel<>(new String[] { Nat.x("Nepripojená"), Nat.x("Zásuvka 1"), Nat.x("Zásuvka 2") }));
		jPort.setModel(new DefaultComboBoxModel<>(TngPorts.getSerialPorts("115200,N,8,1")));
		jScrollPaneFooter.setMinimumSize(new Dimension(80, 80));
		jScrollPaneFooter.setPreferredSize(new Dimension(450, 80));
		jScrollPaneIdle.setMinimumSize(new Dimension(80, 80));
		jScrollPaneIdle.setPreferredSize(new Dimension(450, 80));
		jScrollPaneClose.setMinimumSize(new Dimension(80, 80));
		jScrollPaneClose.setPreferredSize(new Dimension(450, 80));
		this.setOptimalSize();
	}

	// ********************************************************************************************

	private void jConnect_itemStateChanged(ItemEvent e) {
		// A selection change fires DESELECTED for the old item and SELECTED for the new one;
		// acting only on SELECTED avoids handling each change twice.
		if (e.getStateChange() != ItemEvent.SELECTED)
			return;

		// Only index 1 counts as TCP/IP; 0, or -1 with nothing selected, shows the serial port
		// combo.
		boolean tcpip = (this.jConnect.getSelectedIndex() == 1);
		this.jPort.setVisible(!tcpip);
		this.jHost.setVisible(tcpip);

		// The address pattern hint is filled in only when the host field is empty, so a host the
		// user already entered is never overwritten.
		if (tcpip && this.jHost.isEmpty())
			this.jHost.setText(Nat.nox("aaa.bbb.ccc.ddd[:port]"));
	}

	// *****************************************************************************************

	@Override
	public boolean doSave() throws Exception {
		this.params.clear();
		// Both "ComPort" and "Host" are saved whatever the connection type, so the value for the
		// inactive type survives switching back and forth.
		this.params.setInt("Pripojenie", this.jConnect.getSelectedIndex());
		this.params.setString("ComPort", this.jPort.getText());
		this.params.setString("Host", this.jHost.getText());
		this.params.setInt("Zasuvka", this.jDrawer.getSelectedIndex());
		this.params.setString("UctenkaPaticka", this.jFooter.getText());
		this.params.setString("DisplejInfo", this.jDisplayIdle.getText());
		this.params.setString("DisplejKoniec", this.jDisplayClose.getText());
		this.params.setBoolean("Zurnal", this.jZurnal.isSelected());
		this.params.save();

		return true;
	}

	public void setData(TngParams params) {
		this.params = params;

		// Clearing the selection first guarantees that the next call fires SELECTED even when the
		// stored index equals the one already selected. Without it, the visibility of the port and
		// host fields would not be set when loading index 0.
		this.jConnect.setSelectedIndex(-1);
		// For example, a stored "Pripojenie" of 1 selects TCP/IP, and the listener then hides
		// jPort and shows jHost.
		this.jConnect.setSelectedIndex(params.getInt("Pripojenie", 0));
		this.jPort.setText(params.getString("ComPort"));
		this.jHost.setText(params.getString("Host"));
		this.jDrawer.setSelectedIndex(params.getInt("Zasuvka", 0));
		this.jFooter.setText(params.getString("UctenkaPaticka", FiskalEfox.DEF_VOUCHER_FOOTER));
		this.jDisplayIdle.setText(params.getString("DisplejInfo", "<datetime>"));
		this.jDisplayClose.setText(params.getString("DisplejKoniec", FiskalEfox.DEF_DISPLAY_CLOSE));
		this.jZurnal.setSelected(params.getBoolean("Zurnal", false));
	}

	public static FiskalEfox createFiskal(TngParams params) {
		FiskalEfox fiskal = new FiskalEfox();
		// Any non-zero connection value selects the host: 1 calls setHost, while 0 or a missing
		// key calls setComPort. Only one of the two is given to the device.
		if (params.getInt("Pripojenie", 0) != 0) {
			fiskal.setHost(params.getString("Host"));
		} else {
			fiskal.setComPort(params.getString("ComPort"));
		}

		// The drawer index goes to the device unchanged; for example, "Zásuvka 2" is saved as 2
		// and becomes setDrawerNum(2).
		fiskal.setDrawerNum(params.getInt("Zasuvka", 0));
		fiskal.setVoucherFooter(params.getString("UctenkaPaticka", FiskalEfox.DEF_VOUCHER_FOOTER));
		fiskal.setDisplayIdle(params.getString("DisplejInfo", "<datetime>"));
		fiskal.setDisplayClose(params.getString("DisplejKoniec", FiskalEfox.DEF_DISPLAY_CLOSE));
		fiskal.setLogging(params.getBoolean("Zurnal", false));
		return fiskal;
	}

}
