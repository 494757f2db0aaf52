/*
 * Edits the supplier and footer texts of the FiskalCzech module and the settings of its text
 * printer, held in a TngParams. setData fills the form, and doSave checks the output, runs the
 * doValidateExt hook, rewrites all keys, runs doSaveExt and saves. The static createFiskal and
 * createPrinter build the module and its PrinterText from the same keys. They use the same width
 * default of 42 and index defaults of 0, so the form and the built device agree when a key is
 * missing. Subclasses add their own checks and keys through the two hooks and the protected params
 * and addRow.
 */
package panels.config;

import devices.Fiskal;
import devices.FiskalCzech;
import devices.PrinterText;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;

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

/**
 * Configuration panel for the FiskalCzech module: the supplier and footer texts and the text
 * printer (the same printer keys as PanelConfigFiskalTraining). createFiskal builds the module
 * from the same keys.
 */
public class PanelConfigFiskalCzech extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngTextArea jDodavatel = new TngTextArea();
  private TngTextArea jPaticka = new TngTextArea();
  private TngScrollPane jScrollDodavatel = new TngScrollPane();
  private TngScrollPane jScrollPaticka = new TngScrollPane();
  private TngTextField jOutput = new TngTextField();
  private TngTextFieldInteger jWidth = new TngTextFieldInteger();
  private TngComboBox jCodepage = new TngComboBox();
  private TngComboBox jLanguage = new TngComboBox();
  private TngTextField jBytesFeed = new TngTextField();
  private TngTextField jBytesDrawer = new TngTextField();
  /**
   * Next free grid row; addRow advances it by one, or by two when a hint line is added.
   */
  private int row = 0;

  /**
   * Set by setData and written by doSave, so setData must run first; protected so doSaveExt in a
   * subclass can add its own keys.
   */
  protected TngParams params;

  public PanelConfigFiskalCzech()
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
    setTitle(Nat.x("Konfigurácia fiškálneho modulu %1", FiskalCzech.NAME));
    // The text areas sit inside scroll panes, and the fixed preferred sizes below decide how much
    // room they get in the grid.
    jScrollDodavatel.getViewport().add(jDodavatel, null);
    jScrollPaticka.getViewport().add(jPaticka, null);
    jScrollDodavatel.setPreferredSize(new Dimension(450, 80));
    jScrollPaticka.setPreferredSize(new Dimension(450, 60));
    addRow(Nat.x("Dodávateľ"), jScrollDodavatel, null);
    addRow(Nat.x("Pätička dokladu"), jScrollPaticka, null);
    addRow(Nat.x("Výstup"), jOutput, Nat.x("Port alebo cesta zdieľanej tlačiarne"));
    addRow(Nat.x("Šírka tlače"), jWidth, null);
    addRow(Nat.x("Znaková sada"), jCodepage, null);
    addRow(Nat.x("Tlač čiarového kódu"), jLanguage, null);
    addRow(Nat.x("Orezanie a vysunutie"), jBytesFeed, null);
    addRow(Nat.x("Otvorenie zásuvky"), jBytesDrawer, Nat.x("Esc sekvencie, dekadické kódy oddelené čiarkou"));
    // The selected index is stored as ZnakovaSada and passed to PrinterText.setCodepage, so the
    // order of this list defines the stored values; the same holds for the language list.
    jCodepage.setModel(new DefaultComboBoxModel(PrinterText.getCodepages()));
    jLanguage.setModel(new DefaultComboBoxModel(PrinterText.getLanguages()));
    jWidth.setColumns(4);
    setOptimalSize();
  }

  /** a label and its field in the next row, with an optional small hint below */
  protected void addRow(String label, JComponent field, String hint)
  {
    TngLabel l = new TngLabel();
    l.setText(label);
    // Integer fields keep their column width, with the label centred beside them. Other components
    // fill horizontally, and their labels anchor top-right so they line up with the first line of
    // a multi-line area.
    boolean wide = !(field instanceof TngTextFieldInteger);
    add(l, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, wide ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 1, 5), 0, 0));
    add(field, new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, wide ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, new Insets(0, 0, 1, 0), 0, 0));
    if (hint == null)
      return;
    TngLabel h = new TngLabel();
    h.setText(hint);
    // The hint is set smaller and in italics under its field, with a 6-pixel bottom inset to
    // separate it from the next row.
    h.changeFontRelative(Font.ITALIC, 0.8f);
    add(h, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
  }

  public boolean doSave() throws Exception
  {
    // An empty output stops the save before the subclass hook runs, and params stays unchanged.
    if (jOutput.isEmpty())
      return TngSwing.msgNovalid(Nat.x("Zadajte výstup"), jOutput);
    // The hook runs before clear, so a refusal by a subclass leaves the stored values untouched.
    if (!doValidateExt())
      return false;
    // clear drops every key. A subclass must rewrite its own keys in doSaveExt, which runs after
    // the base keys and before save.
    params.clear();
    params.setString("Dodavatel", jDodavatel.getText());
    params.setString("Paticka", jPaticka.getText());
    params.setString("Vystup", jOutput.getText());
    params.setInt("Sirka", jWidth.getInteger());
    params.setInt("ZnakovaSada", jCodepage.getSelectedIndex());
    params.setInt("JazykTlaciarne", jLanguage.getSelectedIndex());
    params.setString("OrezanieAVysunutie", jBytesFeed.getText());
    params.setString("Otvorenie", jBytesDrawer.getText());
    doSaveExt();
    params.save();
    return true;
  }

  protected boolean doValidateExt() throws Exception
  {
    return true;
  }

  protected void doSaveExt() throws Exception
  {
  }

  public void setData(TngParams params)
  {
    this.params = params;
    jDodavatel.setText(params.getString("Dodavatel", ""));
    jPaticka.setText(params.getString("Paticka", ""));
    jOutput.setText(params.getString("Vystup", ""));
    // Default width 42, the same as in createPrinter, so an unset width shows the value the
    // printer will use.
    jWidth.setInteger(params.getInt("Sirka", 42));
    jCodepage.setSelectedIndex(params.getInt("ZnakovaSada", 0));
    jLanguage.setSelectedIndex(params.getInt("JazykTlaciarne", 0));
    jBytesFeed.setText(params.getString("OrezanieAVysunutie"));
    jBytesDrawer.setText(params.getString("Otvorenie"));
  }

  public static Fiskal createFiskal(TngParams params) throws Exception
  {
    FiskalCzech fiskal = new FiskalCzech();
    // The module is built from the stored keys. Where the supplier or footer is missing, the
    // defaults of FiskalCzech apply instead of empty text.
    fiskal.setDodavatel(params.getString("Dodavatel", FiskalCzech.DEF_DODAVATEL));
    fiskal.setVoucherFooter(params.getString("Paticka", FiskalCzech.DEF_VOUCHER_FOOTER));
    fiskal.setPrinter(createPrinter(params));
    return fiskal;
  }

  protected static PrinterText createPrinter(TngParams params) throws Exception
  {
    PrinterText printer = new PrinterText();
    printer.setOutput(params.getString("Vystup", ""));
    printer.setWidth(params.getInt("Sirka", 42));
    printer.setCodepage(params.getInt("ZnakovaSada", 0));
    printer.setLanguage(params.getInt("JazykTlaciarne", 0));
    // The feed and drawer sequences are stored as the text typed in the form, as comma-separated
    // decimal codes per the hint, and are converted to bytes only here.
    printer.setFeed(TngUtilities.getBytesFromString(params.getString("OrezanieAVysunutie")));
    printer.setDrawer(TngUtilities.getBytesFromString(params.getString("Otvorenie")));
    return printer;
  }
}
