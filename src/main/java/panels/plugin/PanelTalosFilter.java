/*
 * Edits the date range and store code used to filter a card's Talos movements. The shared
 * TngParams object is read in doBeforeShow and overwritten in doSave under the same keys, so the
 * caller that owns it sees the new filter once the save succeeds. Dates are held in the params as
 * strings and converted with TngUtilities.strToDate and dateToStr, and the store code is stored as
 * the field's text.
 */
package panels.plugin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import library.Nat;
import library.TngParams;
import library.TngUtilities;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngLabel;
import swing.component.TngTextFieldDate;
import swing.component.TngTextFieldUpperCase;

/**
 * Filter of the Talos movements of a card: date range and store.
 */
public class PanelTalosFilter extends TngPanel
{
  /**
   * Filter owned by the caller and changed in place by doSave.
   */
  private TngParams filter;
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelDatumOd = new TngLabel();
  private TngLabel jLabelDatumDo = new TngLabel();
  private TngLabel jLabelSklad = new TngLabel();
  private TngTextFieldDate jDatumOd = new TngTextFieldDate();
  private TngTextFieldDate jDatumDo = new TngTextFieldDate();
  private TngTextFieldUpperCase jSklad = new TngTextFieldUpperCase(10);

  public PanelTalosFilter(TngParams filter)
  {
    try {
      this.filter = filter;
      // Errors while building the form are shown to the user, not thrown to the caller.
      jbInit();
    } catch (Exception e) {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Filter pohybov karty"));
    jLabelDatumOd.setText(Nat.x("Dátum od"));
    jLabelDatumDo.setText(Nat.x("Dátum do"));
    jLabelSklad.setText(Nat.x("Sklad"));
    this.add(jLabelDatumOd, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jDatumOd, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelDatumDo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 10), 0, 0));
    this.add(jDatumDo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    this.add(jLabelSklad, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    this.add(jSklad, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jSklad.setColumns(10);
    setOptimalSize();
  }

  @Override
  public boolean doBeforeShow()
  {
    // Keys are the FILTER_ constants of PanelTalosView.
    jDatumOd.setDate(TngUtilities.strToDate(filter.getString(PanelTalosView.FILTER_DATUM_OD)));
    // A date is parsed from the string form that doSave writes with dateToStr, so both sides must
    // keep the same format.
    jDatumDo.setDate(TngUtilities.strToDate(filter.getString(PanelTalosView.FILTER_DATUM_DO)));
    jSklad.setText(filter.getString(PanelTalosView.FILTER_SKLAD));
    return true;
  }

  @Override
  public boolean doSave() throws Exception
  {
    // Only these three keys are written and the rest of the params is left as it was, unlike the
    // price-list filter, which clears it first.
    filter.setString(PanelTalosView.FILTER_DATUM_OD, TngUtilities.dateToStr(jDatumOd.getDate()));
    filter.setString(PanelTalosView.FILTER_DATUM_DO, TngUtilities.dateToStr(jDatumDo.getDate()));
    filter.setString(PanelTalosView.FILTER_SKLAD, jSklad.getText());
    return true;
  }
}
