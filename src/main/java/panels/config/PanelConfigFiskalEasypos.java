/*
 * Builds and drives a Swing settings form for the FiskalEasypos device. The form has a serial port
 * choice, a cash drawer on/off choice, a receipt footer, two display texts and a logging checkbox.
 * setData loads a TngParams into the fields and keeps a reference to it; doSave later clears that
 * same object, writes the fields back under the same keys and saves it. createFiskal reads those
 * keys with the same defaults to configure a device object without any panel. The keys and
 * defaults must therefore stay in step across setData, doSave and createFiskal.
 */
package panels.config;

import devices.FiskalEasypos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;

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

public class PanelConfigFiskalEasypos extends TngPanel {
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private TngLabel jLabelDrawer = new TngLabel();
	private TngLabel jLabelPort = new TngLabel();
	private TngLabel jLabelFooterInfo = new TngLabel();
	private TngLabel jLabelDispInfo = new TngLabel();
	private TngLabel jLabelDispEnd = new TngLabel();
	private TngLabel jLabelPozn = new TngLabel();

	private TngComboBox jPort = new TngComboBox();
	private TngComboBox jDrawer = new TngComboBox();
	private TngTextArea jFooter = new TngTextArea();
	private TngTextArea jDisplayIdle = new TngTextArea();
	private TngTextArea jDisplayClose = new TngTextArea();

	private TngScrollPane jScrollPaneFooter = new TngScrollPane();
	private TngScrollPane jScrollPaneIdle = new TngScrollPane();
	private TngScrollPane jScrollPaneClose = new TngScrollPane();

	private TngCheckBox jZurnal = new TngCheckBox();

	/**
	 * Set only by setData and used by doSave, so setData must run before any save.
	 */
	private TngParams params;

	// *****************************************************************************************

	public PanelConfigFiskalEasypos() {
		// Any exception from building the form is shown through TngSwing instead of being thrown,
		// so construction still returns a panel even if jbInit stopped partway.
		try {
			jbInit();
		} catch (Exception e) {
			TngSwing.exceptionShow(e);
		}
	}

	// *****************************************************************************************

	private void jbInit() throws Exception {
		this.setLayout(gridBagLayout1);
		// The %1 placeholder in the translated title is filled with the device name.
		this.setTitle(Nat.x("Konfigurácia fiškálneho modulu %1", FiskalEasypos.NAME));

		jLabelPort.setText(Nat.x("Sériový port"));
		jLabelFooterInfo.setText(Nat.x("Pätička účtenky"));
		jLabelDispInfo.setText(Nat.x("Displej info"));
		jLabelDispEnd.setText(Nat.x("Displej koniec"));
		jLabelPozn.setText(Nat.x("Riadok v Displej info a Displej koniec môže začínať <left> alebo <right>"));
		jLabelPozn.changeFontRelative(2, 0.8f);
		jLabelDrawer.setText(Nat.x("Peňažná zásuvka"));

		jZurnal.setText(Nat.x("Zapisovať priebeh komunikácie do log súboru"));

		// An editable combo lets the user type a port that the detected list does not offer;
		// doSave reads it with getText, not the selected item.
		jPort.setEditable(true);
		jPort.setNullable(false);

		jScrollPaneFooter.getViewport().add(jFooter, null);
		jScrollPaneIdle.getViewport().add(jDisplayIdle, null);
		jScrollPaneClose.getViewport().add(jDisplayClose, null);

		// create layout
		this.add(jLabelPort, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		// The grid uses rows 0, 3, 5, 6, 7, 8 and 9. GridBagLayout gives the unused rows 1, 2 and
		// 4 no height, so they leave no gaps.
		this.add(jLabelDrawer, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jLabelFooterInfo, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jLabelDispInfo, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jLabelDispEnd, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
		this.add(jLabelPozn, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
		// gridwidth 2 with weightx 1.0 makes the combo span columns 1 and 2 and take all spare
		// width.
		this.add(jPort, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jDrawer, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jZurnal, new GridBagConstraints(1, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// weighty 1.0 on each of the three scroll panes makes them share extra vertical space
		// equally; every other row has weighty 0.
		this.add(jScrollPaneFooter, new GridBagConstraints(1, 5, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jScrollPaneIdle, new GridBagConstraints(1, 6, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));
		this.add(jScrollPaneClose, new GridBagConstraints(1, 7, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));

		// The port list comes from TngPorts using the serial settings string "115200,N,8,1", which
		// means baud rate, parity, data bits and stop bits.
		jPort.setModel(new DefaultComboBoxModel<String>(TngPorts.getSerialPorts("115200,N,8,1")));
		// The item order is meaningful: index 0 means no drawer and index 1 means a connected
		// drawer. doSave and setData translate between these indexes and the boolean "Zasuvka".
		jDrawer.setModel(new DefaultComboBoxModel<String>(new String[] { Nat.x("Nepripojená"), Nat.x("Pripojená") }));
		// Minimum and preferred sizes are set before setOptimalSize so that the size calculation
		// takes them into account.
		jScrollPaneFooter.setMinimumSize(new Dimension(80, 80));
		jScrollPaneFooter.setPreferredSize(new Dimension(450, 80));
		jScrollPaneIdle.setMinimumSize(new Dimension(80, 80));
		jScrollPaneIdle.setPreferredSize(new Dimension(450, 80));
		jScrollPaneClose.setMinimumSize(new Dimension(80, 80));
		jScrollPaneClose.setPreferredSize(new Dimension(450, 80));
		this.setOptimalSize();
	}

	// *****************************************************************************************

	@Override
	public boolean doSave() throws Exception {
		// Clearing first means the stored params end up holding only the six keys written below.
		this.params.clear();
		this.params.setString("ComPort", jPort.getText());
		// For example, picking "Pripojená" gives index 1 and stores true; index 0, or -1 with
		// nothing selected, stores false.
		this.params.setBoolean("Zasuvka", jDrawer.getSelectedIndex() == 1);
		this.params.setString("UctenkaPaticka", jFooter.getText());
		this.params.setString("DisplejInfo", jDisplayIdle.getText());
		this.params.setString("DisplejKoniec", jDisplayClose.getText());
		this.params.setBoolean("Zurnal", jZurnal.isSelected());
		this.params.save();

		// Always reports success; a failure can only surface as an exception from save.
		return true;
	}

	public void setData(TngParams params) {
		this.params = params;
		// "ComPort" is read with no default, unlike the text fields below.
		this.jPort.setText(params.getString("ComPort"));
		this.jDrawer.setSelectedIndex(params.getBoolean("Zasuvka", false) ? 1 : 0);
		this.jFooter.setText(params.getString("UctenkaPaticka", FiskalEasypos.DEF_VOUCHER_FOOTER));
		this.jDisplayIdle.setText(params.getString("DisplejInfo", FiskalEasypos.DEF_DISPLAY_IDLE));
		this.jDisplayClose.setText(params.getString("DisplejKoniec", FiskalEasypos.DEF_DISPLAY_CLOSE));
		this.jZurnal.setSelected(params.getBoolean("Zurnal", false));
	}

	/**
	 * This static method needs no panel, so the device can be built straight from stored params
	 * with the same defaults the form shows.
	 */
	public static FiskalEasypos createFiskal(TngParams params) {
		FiskalEasypos fiskal = new FiskalEasypos();
		fiskal.setPort(params.getString("ComPort"));
		fiskal.setDrawerEnabled(params.getBoolean("Zasuvka", false));
		fiskal.setVoucherFooter(params.getString("UctenkaPaticka", FiskalEasypos.DEF_VOUCHER_FOOTER));
		fiskal.setDisplayIdle(params.getString("DisplejInfo", FiskalEasypos.DEF_DISPLAY_IDLE));
		fiskal.setDisplayClose(params.getString("DisplejKoniec", FiskalEasypos.DEF_DISPLAY_CLOSE));
		fiskal.setLogging(params.getBoolean("Zurnal", false));
		return fiskal;
	}

}
