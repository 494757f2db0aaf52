/*
 * Swing form that edits the stored settings of the UPOS fiscal module: serial port, whether a cash
 * drawer is connected, receipt footer, the texts shown on the display when idle and at the end of
 * a sale, and whether communication is logged. setData keeps the TngParams object and fills the
 * inputs, doSave clears it and writes every input back under fixed keys, and the static
 * createFiskal reads the same keys into a new FiskalUpos. Defaults are written twice, in setData
 * and in createFiskal, and must be kept equal. setData must run before doSave, which uses params.
 */
package panels.config;

import devices.FiskalUpos;

import java.awt.Dimension;
import java.awt.Font;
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

public class PanelConfigFiskalUpos extends TngPanel
{
  // components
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
   * Null until setData assigns it, so doSave before setData throws a NullPointerException.
   */
  private TngParams params;

  public PanelConfigFiskalUpos()
  {
    try
    {
      // Any exception from building the form is shown and not rethrown, so the constructor always
      // returns.
      jbInit();
    }
    catch(Exception e)
    {
      TngSwing.exceptionShow(e); //NOI18N
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Konfigurácia fiškálneho modulu %1", FiskalUpos.NAME));

    jLabelDrawer.setText(Nat.x("Peňažná zásuvka"));
    jLabelPort.setText(Nat.x("Sériový port"));
    jLabelFooterInfo.setText(Nat.x("Pätička účtenky"));
    jLabelDispInfo.setText(Nat.x("Displej info"));
    jLabelDispEnd.setText(Nat.x("Displej koniec"));
    // The form stores these texts as typed; it does not check or interpret the line prefixes named
    // in this hint.
    jLabelPozn.setText(Nat.x("Riadok v Displej info a Displej koniec môže začínať <left>, <right> alebo <datetime>"));
    jLabelPozn.changeFontRelative(Font.ITALIC, 0.8f);
    jZurnal.setText(Nat.x("Zapisovať priebeh komunikácie do log súboru"));

    // An editable combo, so a port that is not in the offered list can still be typed and saved.
    jPort.setEditable(true);
    jPort.setNullable(false);

    jScrollPaneFooter.getViewport().add(jFooter, null);
    jScrollPaneIdle.getViewport().add(jDisplayIdle, null);
    jScrollPaneClose.getViewport().add(jDisplayClose, null);

    // Labels go in column 0 of rows 0, 2 and 4 to 6; rows 1 and 3 stay empty, and the hint and
    // checkbox sit in column 1 of rows 7 and 8.
    add(jLabelPort, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jLabelDrawer, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jLabelFooterInfo, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jLabelDispInfo, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jLabelDispEnd, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jLabelPozn, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));

    // Port and drawer inputs span two columns, like the three text areas, while the hint and
    // checkbox take one.
    add(jPort, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jDrawer, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jZurnal, new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Each of the three scroll panes has weighty 1.0, so extra height is shared among them evenly.
    add(jScrollPaneFooter, new GridBagConstraints(1, 4, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));
    add(jScrollPaneIdle, new GridBagConstraints(1, 5, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));
    add(jScrollPaneClose, new GridBagConstraints(1, 6, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));

    // models and dimensions
    jPort.setModel(new DefaultComboBoxModel(TngPorts.getSerialPorts("115200,N,8,1"))); //NOI18N
    // Index 0 means no drawer and index 1 a connected one; doSave and setData convert between this
    // index and the boolean, so the two entries must keep this order.
    jDrawer.setModel(new DefaultComboBoxModel(new String[]{ Nat.x("Nepripojená"), Nat.x("Pripojená") }));
    jScrollPaneFooter.setMinimumSize(new Dimension(80, 80));
    jScrollPaneFooter.setPreferredSize(new Dimension(450, 80));
    jScrollPaneIdle.setMinimumSize(new Dimension(80, 80));
    jScrollPaneIdle.setPreferredSize(new Dimension(450, 80));
    jScrollPaneClose.setMinimumSize(new Dimension(80, 80));
    jScrollPaneClose.setPreferredSize(new Dimension(450, 80));

    setOptimalSize();
  }

  public boolean doSave() throws Exception
  {
    // No field is checked; an empty port is saved as an empty string.
    params.clear();
    params.setString("ComPort", jPort.getText()); //NOI18N
    // Choosing the second entry, index 1, stores Zasuvka as true; index 0 stores false.
    params.setBoolean("Zasuvka", jDrawer.getSelectedIndex() == 1); //NOI18N
    params.setString("UctenkaPaticka", jFooter.getText()); //NOI18N
    params.setString("DisplejInfo", jDisplayIdle.getText()); //NOI18N
    params.setString("DisplejKoniec", jDisplayClose.getText()); //NOI18N
    params.setBoolean("Zurnal", jZurnal.isSelected()); //NOI18N
    params.save();
    return true;
  }

  public void setData(TngParams params)
  {
    this.params = params;
    // Read with no default, unlike the other keys.
    jPort.setText(params.getString("ComPort")); //NOI18N
    jDrawer.setSelectedIndex(params.getBoolean("Zasuvka", false) ? 1 : 0); //NOI18N
    jFooter.setText(params.getString("UctenkaPaticka", FiskalUpos.DEF_VOUCHER_FOOTER)); //NOI18N
    // The idle display text defaults to "<datetime>", the same default createFiskal uses.
    jDisplayIdle.setText(params.getString("DisplejInfo", "<datetime>")); //NOI18N
    jDisplayClose.setText(params.getString("DisplejKoniec", FiskalUpos.DEF_DISPLAY_CLOSE)); //NOI18N
    jZurnal.setSelected(params.getBoolean("Zurnal", false)); //NOI18N
  }

  /**
   * Static and without checked exceptions; it copies each stored key into one FiskalUpos setter,
   * using the defaults that setData uses.
   */
  public static FiskalUpos createFiskal(TngParams params)
  {
    FiskalUpos fiskal = new FiskalUpos();
    fiskal.setPort(params.getString("ComPort")); //NOI18N
    fiskal.setDrawerEnabled(params.getBoolean("Zasuvka", false)); //NOI18N
    fiskal.setVoucherFooter(params.getString("UctenkaPaticka", FiskalUpos.DEF_VOUCHER_FOOTER)); //NOI18N
    fiskal.setDisplayIdle(params.getString("DisplejInfo", "<datetime>")); //NOI18N
    fiskal.setDisplayClose(params.getString("DisplejKoniec", FiskalUpos.DEF_DISPLAY_CLOSE)); //NOI18N
    fiskal.setLogging(params.getBoolean("Zurnal", false)); //NOI18N
    return fiskal;
  }
}
