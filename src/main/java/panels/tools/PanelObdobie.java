/*
 * Asks for a date interval and an optional option. runModal presets both dates to today, shows the
 * check box only when an option text is given, and returns the panel after confirmation. doSave
 * fills the public datumOd, datumDo and volba and rejects a missing date or a start after the end.
 */
package panels.tools;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import library.Nat;
import library.TngUtilities;

import panels.TngDlg;
import panels.TngPanel;

import swing.TngSwing;
import swing.component.TngCheckBox;
import swing.component.TngLabel;
import swing.component.TngTextFieldDate;

/**
 * Date interval (from, to) for reports and checks of the tools cards, with an optional option.
 */
public class PanelObdobie extends TngPanel
{
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private TngLabel jLabelOd = new TngLabel();
  private TngLabel jLabelDo = new TngLabel();
  private TngTextFieldDate jOd = new TngTextFieldDate();
  private TngTextFieldDate jDo = new TngTextFieldDate();
  private TngCheckBox jVolba = new TngCheckBox();

  /**
   * Valid only after doSave has succeeded; runModal then strips their time.
   */
  public Date datumOd;
  public Date datumDo;
  public boolean volba;

  public PanelObdobie()
  {
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      TngSwing.exceptionShow(e);
    }
  }

  private void jbInit() throws Exception
  {
    setLayout(gridBagLayout1);
    jLabelOd.setText(Nat.x("Od dátumu"));
    jLabelDo.setText(Nat.x("Do dátumu"));
    jOd.setColumns(10);
    jDo.setColumns(10);
    add(jLabelOd, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 10), 0, 0));
    add(jOd, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
    add(jLabelDo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 4, 10), 0, 0));
    add(jDo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 4, 0), 0, 0));
    add(jVolba, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
  }

  @Override
  public boolean doSave() throws Exception
  {
    datumOd = jOd.getDate();
    datumDo = jDo.getDate();
    if (datumOd == null)
      return TngSwing.msgNovalid(Nat.x("Zadajte dátum od"), jOd);
    if (datumDo == null)
      return TngSwing.msgNovalid(Nat.x("Zadajte dátum do"), jDo);
    // after is strict, so equal dates pass and a one-day interval is allowed.
    if (datumOd.after(datumDo))
      return TngSwing.msgNovalid(Nat.x("Dátum od je po dátume do"), jOd);
    volba = jVolba.isSelected();
    return true;
  }

  /**
   * @param volbaText text of the option, null = without option
   * @return the interval (dates without time) or null on cancel
   */
  public static PanelObdobie runModal(String title, String volbaText)
  {
    PanelObdobie p = new PanelObdobie();
    p.setTitle(title);
    // Both fields start on today's date without time.
    Date today = TngUtilities.dateOnly(new Date());
    p.jOd.setDate(today);
    p.jDo.setDate(today);
    p.jVolba.setVisible(volbaText != null);
    p.jVolba.setText(volbaText);
    p.setOptimalSize();
    // Cancel returns null, so callers must check for null before reading the dates.
    if (!TngDlg.runModal(p, 19))
      return null;
    // The time is stripped only after validation, so doSave compares the dates as the fields
    // returned them.
    p.datumOd = TngUtilities.dateOnly(p.datumOd);
    p.datumDo = TngUtilities.dateOnly(p.datumDo);
    return p;
  }
}
