/*
 * Swing form that edits the stored settings of the training fiscal module and builds that module,
 * with its text printer, from those settings. setData keeps the TngParams object and fills each
 * field from a fixed key, or from a default when the key is absent. doSave checks that an output
 * is entered, then rewrites the same keys from the fields and saves. The static createFiskal reads
 * the same keys with the same defaults, so a module built from saved settings matches what the
 * form showed. setData must run before doSave, because params is only assigned there.
 */
package panels.config;

import devices.FiskalTraining;
import devices.PrinterText;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;

import library.Nat;
import library.TngParams;
import library.TngUtilities;

import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngScrollPane;
import swing.component.TngTextArea;
import swing.component.TngTextField;
import swing.component.TngTextFieldInteger;

public class PanelConfigFiskalTraining extends TngPanel
{
  // components
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelDodavatel = new TngLabel();
  private TngLabel jLabelBytesFeed = new TngLabel();
  private TngLabel jLabelBytesDrawer = new TngLabel();
  private TngLabel jLabelDrawerInfo = new TngLabel();
  private TngLabel jLabelOutputInfo = new TngLabel();
  private TngLabel jLabelOutput = new TngLabel();
  private TngLabel jLabelCodepage = new TngLabel();
  private TngLabel jLabelLanguage = new TngLabel();
  private TngLabel jLabelWidth = new TngLabel();
  private TngTextArea jDodavatel = new TngTextArea();
  private TngTextField jBytesFeed = new TngTextField();
  private TngTextField jBytesDrawer = new TngTextField();
  private TngTextField jOutput = new TngTextField();
  private TngComboBox jCodepage = new TngComboBox();
  private TngComboBox jLanguage = new TngComboBox();
  private TngTextFieldInteger jWidth = new TngTextFieldInteger();
  private TngScrollPane jScrollPane1 = new TngScrollPane();

  /**
   * Null until setData assigns it, so calling doSave first throws a NullPointerException.
   */
  private TngParams params;

  public PanelConfigFiskalTraining()
  {
    try
    {
      // Any exception from building the form is shown to the user and not rethrown, so the
      // constructor always returns, possibly with the form only partly built.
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
    setTitle(Nat.x("Konfigurácia fiškálneho modulu %1", FiskalTraining.NAME));

    jLabelDodavatel.setText(Nat.x("Dodávateľ"));
    jLabelCodepage.setText(Nat.x("Znaková sada"));
    jLabelLanguage.setText(Nat.x("Tlač čiarového kódu"));
    jLabelWidth.setText(Nat.x("Šírka tlače"));
    jLabelBytesFeed.setText(Nat.x("Orezanie a vysunutie"));
    jLabelBytesDrawer.setText(Nat.x("Otvorenie zásuvky"));
    jLabelOutput.setText(Nat.x("Výstup"));
    jLabelDrawerInfo.setText(Nat.x("Esc sekvencie, dekadické kódy oddelené čiarkou"));
    jLabelOutputInfo.setText(Nat.x("Port alebo cesta zdieľanej tlačiarne"));
    jLabelDrawerInfo.changeFontRelative(Font.ITALIC, 0.8f);
    jLabelOutputInfo.changeFontRelative(Font.ITALIC, 0.8f);

    // The text area goes into the scroll pane's viewport, and the scroll pane, not the area, is
    // the component added to the grid below.
    jScrollPane1.getViewport().add(jDodavatel, null);

    // Column 0 holds right-aligned labels and column 1 the inputs, in rows 1 to 9; the two italic
    // hint labels sit in column 1 of rows 3 and 9, just under the field they describe. The
    // supplier label is anchored NORTHEAST so it lines up with the top of the multi-line area.
    add(jLabelDodavatel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
    add(jLabelOutput, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jLabelOutputInfo, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));

    add(jLabelWidth, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jLabelCodepage, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jLabelLanguage, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));

    add(jLabelBytesFeed, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(jLabelBytesDrawer, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    add(jLabelDrawerInfo, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));

    // Only the scroll pane has weighty 1.0, so it takes all extra height; the other inputs only
    // stretch sideways, and jWidth keeps its preferred size because its fill is NONE.
    add(jScrollPane1, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 1, 0), 0, 0));
    add(jOutput, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(jWidth, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    add(jCodepage, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jLanguage, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jBytesFeed, new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1, 0), 0, 0));
    add(jBytesDrawer, new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // dimensions
    jScrollPane1.setMinimumSize(new Dimension(80, 80));
    jScrollPane1.setPreferredSize(new Dimension(450, 100));

    // Both combos are filled from PrinterText lists, and only the selected position is saved, so a
    // stored value means a place in these lists, not their text.
    jCodepage.setModel(new DefaultComboBoxModel(PrinterText.getCodepages()));
    jLanguage.setModel(new DefaultComboBoxModel(PrinterText.getLanguages()));
    jWidth.setColumns(4);
    // Width is limited to 20 through 999; the default of 42 used in setData and createPrinter lies
    // inside that range.
    jWidth.setMinValue(20);
    jWidth.setMaxValue(999);

    // Runs after every component and size hint is set, so the sizing sees the finished layout.
    setOptimalSize();
  }

  public boolean doSave() throws Exception
  {
    // With no output entered, the result of msgNovalid is returned and nothing is cleared or
    // written.
    if( jOutput.isEmpty() )
      return TngSwing.msgNovalid(Nat.x("Zadajte výstup"), jOutput); //NOI18N

    // Everything in params is removed first, so after saving it holds only the seven keys written
    // below.
    params.clear();
    params.setString("Dodavatel", jDodavatel.getText()); //NOI18N
    params.setString("Vystup", jOutput.getText()); //NOI18N
    params.setInt("Sirka", jWidth.getInteger()); //NOI18N
    // Position in the combo, not its text; the same index goes to PrinterText.setCodepage when the
    // module is built.
    params.setInt("ZnakovaSada", jCodepage.getSelectedIndex()); //NOI18N
    params.setInt("JazykTlaciarne", jLanguage.getSelectedIndex()); //NOI18N
    // Stored exactly as typed; the text is only turned into bytes by createPrinter, so this method
    // does not check that it has the comma-separated decimal form the hint label asks for.
    params.setString("OrezanieAVysunutie", jBytesFeed.getText()); //NOI18N
    params.setString("Otvorenie", jBytesDrawer.getText()); //NOI18N
    params.save();
    return true;
  }

  public void setData(TngParams params)
  {
    this.params = params;
    // Defaults here are an empty supplier, FiskalTraining.DEF_OUTPUT, width 42 and index 0 for
    // both combos; the two byte-sequence keys are read with no default.
    jDodavatel.setText(params.getString("Dodavatel", "")); //NOI18N
    jOutput.setText(params.getString("Vystup", FiskalTraining.DEF_OUTPUT)); //NOI18N
    jWidth.setInteger(params.getInt("Sirka", 42)); //NOI18N
    jCodepage.setSelectedIndex(params.getInt("ZnakovaSada", 0)); //NOI18N
    jLanguage.setSelectedIndex(params.getInt("JazykTlaciarne", 0)); //NOI18N
    jBytesFeed.setText(params.getString("OrezanieAVysunutie")); //NOI18N
    jBytesDrawer.setText(params.getString("Otvorenie")); //NOI18N
  }

  /**
   * Static, so a module can be built from stored settings without creating this panel; it uses the
   * keys and defaults that setData uses.
   */
  public static FiskalTraining createFiskal(TngParams params) throws Exception
  {
    FiskalTraining fiskal = new FiskalTraining();

    fiskal.setDodavatel(params.getString("Dodavatel", "")); //NOI18N

    // The printer is built by the helper below and attached to the module, which gets only the
    // supplier text directly.
    PrinterText printer = createPrinter(params);
    fiskal.setPrinter(printer);

    return fiskal;
  }

  /**
   * Maps each stored key to one PrinterText setter; the cut-and-feed and drawer texts are
   * converted to byte arrays by TngUtilities.getBytesFromString before being passed on.
   */
  private static PrinterText createPrinter(TngParams params) throws Exception
  {
    PrinterText printer = new PrinterText();
    printer.setOutput(params.getString("Vystup", FiskalTraining.DEF_OUTPUT)); //NOI18N
    printer.setWidth(params.getInt("Sirka", 42)); //NOI18N
    printer.setCodepage(params.getInt("ZnakovaSada", 0)); //NOI18N
    printer.setLanguage(params.getInt("JazykTlaciarne", 0)); //NOI18N
    printer.setFeed(TngUtilities.getBytesFromString(params.getString("OrezanieAVysunutie"))); //NOI18N
    printer.setDrawer(TngUtilities.getBytesFromString(params.getString("Otvorenie"))); //NOI18N

    return printer;
  }
}
