/*
 * Edits the gift-list filter held in a shared TngParams. doBeforeShow copies the stored strings
 * into the card, date, gift, state and description fields, and doSave writes the field values back
 * under the same PanelTalosDarcekyView keys. Dates travel as strings through
 * TngUtilities.strToDate and dateToStr, and the state travels as the name of a Talos.Stav
 * constant. The state combo has one extra leading blank entry, so both directions shift the enum
 * ordinal by one. The caller owns the params object and the panel changes it in place.
 */
package panels.plugin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;

import library.Nat;
import library.TngParams;
import library.TngUtilities;

import panels.TngPanel;

import plugin.Talos;

import swing.TngSwing;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextField;
import swing.component.TngTextFieldDate;
import swing.component.TngTextFieldUpperCase;

/**
 * Filter of the Talos gifts: card, date range, gift, state and description.
 */
public class PanelTalosDarcekyFilter extends TngPanel
{
  /**
   * Filter values shared with the caller; doSave overwrites its keys, so the caller sees the new
   * filter after a successful save.
   */
  private TngParams filter;
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelKarta = new TngLabel();
  private TngLabel jLabelDatumOd = new TngLabel();
  private TngLabel jLabelDatumDo = new TngLabel();
  private TngLabel jLabelDarcek = new TngLabel();
  private TngLabel jLabelStav = new TngLabel();
  private TngLabel jLabelPopis = new TngLabel();
  private TngTextFieldUpperCase jKarta = new TngTextFieldUpperCase(20);
  private TngTextFieldDate jDatumOd = new TngTextFieldDate();
  private TngTextFieldDate jDatumDo = new TngTextFieldDate();
  private TngTextField jDarcek = new TngTextField();
  private TngComboBox jStav = new TngComboBox();
  private TngTextField jPopis = new TngTextField();

  public PanelTalosDarcekyFilter(TngParams filter)
  {
    try {
      this.filter = filter;
      // Errors while building the form are shown to the user and not thrown to the caller.
      jbInit();
    } catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Filter darčekov"));
    jLabelKarta.setText(Nat.x("Karta"));
    jLabelDatumOd.setText(Nat.x("Dátum od"));
    jLabelDatumDo.setText(Nat.x("Dátum do"));
    jLabelDarcek.setText(Nat.x("Darček"));
    jLabelStav.setText(Nat.x("Stav"));
    jLabelPopis.setText(Nat.x("Popis"));

    // Index 0 is no state; index i>0 is Talos.Stav.values()[i-1].
    Talos.Stav[] stavy = Talos.Stav.values();
    // One slot more than there are states, for the blank entry meaning no state; for states A and
    // B the items are the blank, then A with its description, then B with its description.
    String[] items = new String[stavy.length + 1];
    items[0] = "";
    for (int i = 0; i < stavy.length; i++)
      items[i + 1] = stavy[i].name() + " - " + stavy[i].getDesc();
    jStav.setModel(new DefaultComboBoxModel(items));

    addRow(0, jLabelKarta, jKarta);
    addRow(1, jLabelDatumOd, jDatumOd);
    addRow(2, jLabelDatumDo, jDatumDo);
    addRow(3, jLabelDarcek, jDarcek);
    addRow(4, jLabelStav, jStav);
    addRow(5, jLabelPopis, jPopis);
    jKarta.setColumns(20);
    jDarcek.setColumns(30);
    jPopis.setColumns(30);
    setOptimalSize();
  }

  private void addRow(int row, TngLabel label, java.awt.Component field)
  {
    this.add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
  }

  @Override
  public boolean doBeforeShow()
  {
    jKarta.setText(filter.getString(PanelTalosDarcekyView.FILTER_KARTA));
    jDatumOd.setDate(TngUtilities.strToDate(filter.getString(PanelTalosDarcekyView.FILTER_DATUM_OD)));
    jDatumDo.setDate(TngUtilities.strToDate(filter.getString(PanelTalosDarcekyView.FILTER_DATUM_DO)));
    jDarcek.setText(filter.getString(PanelTalosDarcekyView.FILTER_DARCEK));
    Talos.Stav stav = TngUtilities.valueOfOrNull(Talos.Stav.class, filter.getString(PanelTalosDarcekyView.FILTER_DARCEK_STAV));
    // Ordinal plus one skips the blank entry, so state B with ordinal 1 selects index 2; when the
    // lookup gives null, the blank at index 0 is selected.
    jStav.setSelectedIndex(stav == null ? 0 : stav.ordinal() + 1);
    jPopis.setText(filter.getString(PanelTalosDarcekyView.FILTER_POPIS));
    return true;
  }

  @Override
  public boolean doSave() throws Exception
  {
    int i = jStav.getSelectedIndex();
    filter.setString(PanelTalosDarcekyView.FILTER_KARTA, jKarta.getText());
    filter.setString(PanelTalosDarcekyView.FILTER_DATUM_OD, TngUtilities.dateToStr(jDatumOd.getDate()));
    filter.setString(PanelTalosDarcekyView.FILTER_DATUM_DO, TngUtilities.dateToStr(jDatumDo.getDate()));
    filter.setString(PanelTalosDarcekyView.FILTER_DARCEK, jDarcek.getText());
    // The reverse shift: index 2 gives Stav.values()[1], which is B, while the blank at index 0
    // stores null for no state.
    filter.setString(PanelTalosDarcekyView.FILTER_DARCEK_STAV, i > 0 ? Talos.Stav.values()[i - 1].name() : null);
    filter.setString(PanelTalosDarcekyView.FILTER_POPIS, jPopis.getText());
    return true;
  }
}
