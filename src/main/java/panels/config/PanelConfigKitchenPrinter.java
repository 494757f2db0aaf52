/*
 * Edits and opens the kitchen printer described by one TngParams set. The panel lays out labeled
 * rows with optional hint lines and fills them in setData. doSave checks the output and the
 * printout count before replacing the whole set and saving it. openPrinter reads the same keys
 * with the same defaults to build a text printer, wraps it in a KitchenPrinter and opens it.
 */
package panels.config;

import devices.KitchenPrinter;
import devices.PrinterText;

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
import swing.component.TngTextField;
import swing.component.TngTextFieldInteger;

/**
 * Configuration panel of the kitchen printer: the text printer (Vystup, Sirka, ZnakovaSada,
 * OrezanieAVysunutie), the goods filter (Filter, an SQL condition on tovary) and the number of
 * printouts (Vytlacky). openPrinter builds and opens it from the same keys.
 */
public class PanelConfigKitchenPrinter extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngTextField jOutput = new TngTextField();
  private TngTextFieldInteger jWidth = new TngTextFieldInteger();
  private TngComboBox jCodepage = new TngComboBox();
  private TngTextField jBytesFeed = new TngTextField();
  private TngTextField jFilter = new TngTextField();
  private TngTextFieldInteger jVytlacky = new TngTextFieldInteger();
  /**
   * Set by setData, which must run before doSave.
   */
  private TngParams params;
  /**
   * Next free grid row; addRow advances it once for the field and once more when there is a hint.
   */
  private int row;

  public PanelConfigKitchenPrinter()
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

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Konfigurácia kuchynskej tlačiarne"));
    addRow(Nat.x("Výstup"), jOutput, Nat.x("Port alebo cesta zdieľanej tlačiarne"), true);
    addRow(Nat.x("Šírka tlače"), jWidth, null, false);
    addRow(Nat.x("Znaková sada"), jCodepage, null, true);
    addRow(Nat.x("Orezanie a vysunutie"), jBytesFeed, Nat.x("Esc sekvencie, dekadické kódy oddelené čiarkou"), true);
    addRow(Nat.x("Filter tovarov"), jFilter, Nat.x("Podmienka SQL nad tabuľkou tovary, prázdna = všetky tovary"), true);
    addRow(Nat.x("Počet výtlačkov"), jVytlacky, null, false);
    // ZnakovaSada stores a position in this list, so changing the order of the list changes what
    // saved settings select.
    jCodepage.setModel(new DefaultComboBoxModel(PrinterText.getCodepages()));
    jOutput.setColumns(30);
    jWidth.setColumns(4);
    jVytlacky.setColumns(2);
    setOptimalSize();
  }

  /**
   * Puts the label in column 0 and the field in column 1, and wide fields stretch horizontally. A
   * hint takes its own row in column 1, in smaller italics with extra space below. For example, on
   * an empty panel a field with a hint uses rows 0 and 1, and the next field lands on row 2.
   */
  private void addRow(String label, java.awt.Component field, String hint, boolean wide)
  {
    TngLabel l = new TngLabel();
    l.setText(label);
    add(l, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(field, new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, wide ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    if (hint == null)
      return;
    TngLabel h = new TngLabel();
    h.setText(hint);
    h.changeFontRelative(Font.ITALIC, 0.8f);
    add(h, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
  }

  public void setData(TngParams params)
  {
    this.params = params;
    jOutput.setText(params.getString("Vystup"));
    // The default width of 42 and the default of 1 printout match openPrinter.
    jWidth.setInteger(params.getInt("Sirka", 42));
    jCodepage.setSelectedIndex(params.getInt("ZnakovaSada", 0));
    jBytesFeed.setText(params.getString("OrezanieAVysunutie"));
    jFilter.setText(params.getString("Filter"));
    jVytlacky.setInteger(params.getInt("Vytlacky", 1));
  }

  @Override
  public boolean doSave() throws Exception
  {
    if (jOutput.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte výstup"), jOutput);
    // At least one printout is required; width, codepage, feed and filter are not checked.
    if (jVytlacky.getInteger() < 1)
      return TngSwing.msgNovalid(Nat.x("Zadajte počet výtlačkov"), jVytlacky);
    // Clearing first drops from the stored set any key not written below.
    params.clear();
    params.setString("Vystup", jOutput.getText());
    params.setInt("Sirka", jWidth.getInteger());
    params.setInt("ZnakovaSada", jCodepage.getSelectedIndex());
    params.setString("OrezanieAVysunutie", jBytesFeed.getText());
    params.setString("Filter", jFilter.getText());
    params.setInt("Vytlacky", jVytlacky.getInteger());
    params.save();
    return true;
  }

  /** an error is shown; the printer is returned even when it did not open */
  public static KitchenPrinter openPrinter(TngParams params)
  {
    PrinterText printer = new PrinterText();
    KitchenPrinter kitchen = new KitchenPrinter(printer);
    try
    {
      printer.setOutput(params.getString("Vystup"));
      printer.setWidth(params.getInt("Sirka", 42));
      printer.setCodepage(params.getInt("ZnakovaSada", 0));
      // The feed text is turned into bytes by getBytesFromString; per its hint, it holds decimal
      // codes separated by commas.
      printer.setFeed(TngUtilities.getBytesFromString(params.getString("OrezanieAVysunutie")));
      kitchen.setFilter(params.getString("Filter"));
      // Stored counts below 1 are raised to 1 here, whereas doSave refuses them.
      kitchen.setPrintouts(Math.max(1, params.getInt("Vytlacky", 1)));
      kitchen.open();
    }
    catch(Throwable e)
    {
      // On any failure the printer is closed before the error is shown, and the same object is
      // still returned below.
      kitchen.close();
      TngSwing.exceptionShow(e);
    }
    return kitchen;
  }
}
