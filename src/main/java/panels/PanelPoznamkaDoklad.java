/*
 * Edits a document note and an original-document reference in a modal dialog, with the note
 * optionally required. runModal passes the current values from two AtomicReference holders to
 * setData, runs the dialog, and writes the results back into the same holders only when the dialog
 * is confirmed, so the references act as in-out parameters. doSave stores the trimmed texts,
 * passed through emptyToNull, in fields, and refuses a missing note when a mandatory message was
 * supplied.
 */
package panels;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.DefaultComboBoxModel;

import kasa.KasaUtilities;

import library.Nat;
import library.TngUtilities;

import swing.TngSwing;
import swing.component.TngComboBox;
import swing.component.TngLabel;
import swing.component.TngTextField;

//================================================================================ PanelPoznamkaDoklad
public class PanelPoznamkaDoklad extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelPoznamka = new TngLabel();
  private TngComboBox jPoznamka = new TngComboBox(250);
  private TngLabel jLabelFaktpovodna = new TngLabel();
  private TngLabel jLabelFaktpovodnaInfo = new TngLabel();
  private TngTextField jFaktpovodna = new TngTextField(30);

  /**
   * Non-null makes the note required, and this text is itself the message shown when the note is
   * missing.
   */
  private String mandatoryText; // ak je mandatory
  private String poznamkaValue;
  private String faktpovodnaValue;

  //------------------------------------------------------------------------------------- <init>
  public PanelPoznamkaDoklad()
  {
    // Unlike the other panels, the constructor handles jbInit failures itself, so runModal needs
    // no try block and still gets a panel.
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  //----------------------------------------------------------------------------------- jbInit
  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    setTitle(Nat.x("Poznámka dokladu"));
    jLabelPoznamka.setText(Nat.x("Poznámka"));
    jLabelFaktpovodna.setText(Nat.x("Pôvodný doklad"));
    jLabelFaktpovodnaInfo.setText(Nat.x("Potrebné zadať pri storne dokladu kvôli kontrolnému výkazu"));

    add(jLabelPoznamka, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 0, 10), 0, 0));
    add(jPoznamka, new GridBagConstraints(1, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    add(jLabelFaktpovodna, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 0, 10), 0, 0));
    add(jFaktpovodna, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(jLabelFaktpovodnaInfo, new GridBagConstraints(1, 2, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

    jPoznamka.setColumns(30);
    jPoznamka.setMaximumRowCount(20);
    // Editable so a note can be typed freely as well as picked from the loaded list.
    jPoznamka.setEditable(true);
    jLabelFaktpovodnaInfo.changeFontRelative(Font.ITALIC, 0.80f);
    setOptimalSize();
  }

  //--------------------------------------------------------------------------------- doSave
  @Override
  public boolean doSave() throws Exception
  {
    // Trimmed text goes through emptyToNull, and only a null result trips the mandatory check
    // below.
    poznamkaValue = TngUtilities.emptyToNull(jPoznamka.getText().trim());
    if (poznamkaValue == null && mandatoryText != null)
    {
      return TngSwing.msgNovalid(mandatoryText, jPoznamka);
    }
    // The original-document field is never required and is read only after the note passes.
    faktpovodnaValue = TngUtilities.emptyToNull(jFaktpovodna.getText().trim());
    return true;
  }

  //----------------------------------------------------------------------------- setData
  private void setData(String mandatoryText, String poznamka, String faktpovodna)
  {
    this.mandatoryText = mandatoryText;
    // The list is reloaded on each call; the note text is set afterwards, since a
    // DefaultComboBoxModel built from a non-empty array selects its first entry.
    jPoznamka.setModel(new DefaultComboBoxModel<>(KasaUtilities.loadPoznamky()));
    jPoznamka.setText(poznamka);
    jFaktpovodna.setText(faktpovodna);
  }

  //------------------------------------------------------------------------------ runModal
  public static boolean runModal(String mandatoryText, AtomicReference<String> refPoznamka, AtomicReference<String> refFaktpovodna)
  {
    PanelPoznamkaDoklad p = new PanelPoznamkaDoklad();
    p.setData(mandatoryText, refPoznamka.get(), refFaktpovodna.get());
    // On cancel neither reference is touched, so the caller keeps its previous values.
    if (!TngDlg.runModal(p, 19))
    {
      return false;
    }
    // Both values are written back exactly as doSave left them after emptyToNull.
    refPoznamka.set(p.poznamkaValue);
    refFaktpovodna.set(p.faktpovodnaValue);
    return true;
  }

} //////////////////////////////////////////////////////////////// PanelPoznamkaDoklad
